/*
 * Holds one stream_tag row that RestFB fills from the @Facebook field names; getTagObjId returns
 * target_id and getUserActorId returns actor_id, so the getter names differ from the keys.
 */
package social.util.facebook.FQL;

import com.restfb.Facebook;

/**
 * Maps a row of the FQL 'stream_tag' table.
 */
public class StreamTag {
	
	@Facebook 
	String post_id;
	
	@Facebook
	String actor_id;
	
	@Facebook
	String target_id;
	
	
    public String toString() {
    	
        return String.format("%s - %s - %s ", post_id, actor_id,
        		target_id);
    }
    
    public String getPostId (){
    	
    	return post_id;
    }
    
    public String getTagObjId(){
    	
    	return target_id;
    }
    
    public String getUserActorId(){
    	
    	return actor_id;
    }
    
       
}
