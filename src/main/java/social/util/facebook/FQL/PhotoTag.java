/*
 * Holds one photo_tag row, with the photo id, the tagged subject id and the creation time, filled
 * by RestFB from the @Facebook field names.
 */
package social.util.facebook.FQL;

import com.restfb.Facebook;

/**
 * Maps a row of the FQL 'photo_tag' table.
 */
public class PhotoTag {
	
	@Facebook 
	String pid;
	
	@Facebook
	String subject;
	
	@Facebook
	long created;
	

	public String toString() {
    	
        return String.format("%s - %s - %s ", pid, subject, 
        		created);
    }
	
	public String getPhotoId (){
		
		return pid;
	}
	
	public String getSubjectTaggedId (){
		
		return subject;
	}
	
	public long getCreatedTime (){
		
		return created;
	}
	
	

}
