package social.util.facebook.FQL;

import com.restfb.Facebook;

/**
 * Maps the 'attachment' field of a row of the FQL 'stream' table.
 */
public class PostAttachment {
	
	@Facebook 
	String fb_object_type;
	
	@Facebook
	String fb_object_id;
	
	
    public String toString() {
    	
        return String.format("%s - %s", fb_object_type, fb_object_id);
    }
    
    public String getObjectType() {
        return fb_object_type;
    }

    
    public String getObjectId() {
        return fb_object_id;
    }

}
