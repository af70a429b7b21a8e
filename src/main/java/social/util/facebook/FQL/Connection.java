/*
 * Holds one connection row, from source_id to target_id with its target_type, filled by RestFB
 * from the matching @Facebook field names.
 */
package social.util.facebook.FQL;

import com.restfb.Facebook;

/**
 * Maps a row of the FQL 'connection' table.
 */

public class Connection {
	
	@Facebook 
	String source_id;
	
	@Facebook
	String target_id;
	
	@Facebook
	String target_type;
    
    /**
     * Boxed, so it stays null when the row has no update time.
     */
    @Facebook
    Long updated_time;
	
	public String toString() {
    	
        return String.format("%s - %s- %s - %s", source_id, target_id, target_type, updated_time);
    }
	
	public String getSourceId (){
		
		return source_id;
	}
	
	public String getTargetId(){
		
		return target_id;
	}
	
	public String getTargetType(){
		
		return target_type;
	}
	
	public Long getUpdateTime(){
		
		return updated_time;
	}

}
