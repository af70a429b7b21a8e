/*
 * Holds one comment row that RestFB fills through the @Facebook field names, exposing them under
 * getter names that differ from the keys, e.g. fromid through getFromUserId and text through
 * getMessage.
 */
package social.util.facebook.FQL;

import com.restfb.Facebook;

/**
 * Maps a row of the FQL 'comment' table.
 */
public class Comment {
	
	@Facebook 
	String object_id;
	
	@Facebook
	String post_id;
	
	@Facebook
	String fromid;
	
	@Facebook
	long time;
	
	@Facebook
    String text;

	
	public String toString() {
    	
        return String.format("%s - %s - %s - %s -%s", object_id, post_id, fromid, time, text);
    }
	
	public String getObjectId (){
		
		return object_id;
	}
	
	public String getPostId(){
		
		return post_id;
	}
	
	public String getFromUserId(){
		
		return fromid;
	}
	
	public long getCreatedTime(){
		
		return time;
	}
	
	public String getMessage(){
		
		return text;
	}
}
