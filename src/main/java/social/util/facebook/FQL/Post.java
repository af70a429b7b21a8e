/*
 * Holds one stream row that RestFB fills by @Facebook field name, including two nested objects:
 * attachment becomes a PostAttachment and likes a Like, each mapped in turn by its own annotated
 * fields. The getters return the fields unchanged, with target_id coming out through
 * getReceiverId.
 */
package social.util.facebook.FQL;

import com.restfb.Facebook;

/**
 * Maps a row of the FQL 'stream' table.
 */
public class Post {
	
	@Facebook 
	String post_id;
	
	@Facebook
	String source_id;
	
	@Facebook
	String actor_id;
	
	@Facebook
	String target_id;
	
	@Facebook
	long created_time;

	@Facebook
	String message;
	
	@Facebook
	PostAttachment attachment;
	
	@Facebook
	Like likes;
	
	@Facebook
	String permalink;
	
    /**
     * The nested objects print through their own toString, or as null when absent.
     */
    public String toString() {
    	
        return String.format("%s - %s - %s - %s - %s - %s - %s - %s -%s", 
        		post_id, source_id, actor_id, target_id, created_time, message, attachment, likes, permalink);
    }
    
    public String getId() {
        return post_id;
    }

    
    public String getSourceId() {
        return source_id;
    }
    
    public Like getLikes() {
    	
    	return likes;
    }
      
    public long getCreatedTime() {
        return created_time;
    }

    public String getMessage() {
        return message;
    }
    
    public String getActorId(){
    	
    	return actor_id;
    }
    
    public String getReceiverId(){
    	
    	return target_id;
    }
    
    
    public PostAttachment getAttachment(){
    	
    	return attachment;
    }

    public String getPermalink(){
    	
    	return permalink;
    }
   
}
