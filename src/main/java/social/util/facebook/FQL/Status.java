/*
 * Holds one status row that RestFB fills from the @Facebook field names, with getters that return
 * each field as is.
 */
package social.util.facebook.FQL;

import com.restfb.Facebook;

/**
 * Maps a row of the FQL 'status' table.
 */
public class Status {
	
	@Facebook 
	String uid;
	
	@Facebook
	String status_id;
	
	@Facebook
	long time;
	
	@Facebook
	String source;
	
	@Facebook
    String message;
	
    
    public String toString() {
    	
        return String.format("%s - %s - %s -%s - %s", uid, status_id,
        		time, source, message);
    }

    public String getUserId() {
        return uid;
    }

    
    public String getStatusId() {
        return status_id;
    }

    public String getMessage() {
        return message;
    }
    
    /**
     * The primitive time is autoboxed to Long here, so this never returns null; a missing key
     * gives 0.
     */
    public Long getUpTime(){
    	return time;
    }
    
    public String getSource (){
    	
    	return source;
    }
      
}
