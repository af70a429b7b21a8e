/*
 * Holds one video_tag row, with the video id, the tagged subject id and the creation time, filled
 * by RestFB from the @Facebook field names and returned unchanged.
 */
package social.util.facebook.FQL;

import com.restfb.Facebook;

/**
 * Maps a row of the FQL 'video_tag' table.
 */
public class VideoTag {
	
	@Facebook 
	String vid;
	
	@Facebook
	String subject;
	
	@Facebook
	long created_time;
	

	public String toString() {
    	
        return String.format("%s - %s - %s ", vid, subject, 
        		created_time);
    }
	
	public String getVideoId (){
		
		return vid;
	}
	
	public String getSubjectTaggedId (){
		
		return subject;
	}
	
	public long getCreatedTime (){
		
		return created_time;
	}
	
	

}
