/*
 * Holds one row of the FQL 'video' table as restfb fills it: each @Facebook field takes the column
 * of the same name, and the getters hand the values out under readable names.
 */
package social.util.facebook.FQL;

import com.restfb.Facebook;

/**
 * Maps a row of the FQL 'video' table.
 */
public class Video {
	
	@Facebook 
	String vid;
	
	@Facebook
	String owner;
	
	@Facebook
	String title;
	
	@Facebook
	String description;
	
	@Facebook
	String thumbnail_link;
	
	/**
	 * A plain number, returned as is by getCreatedTime with no conversion to a date.
	 */
	@Facebook
	long created_time;
	
	@Facebook
	String src;
	

	/**
	 * Joins all seven fields with " - " in declaration order.
	 */
	public String toString() {
    	
        return String.format("%s - %s - %s - %s - %s - %s - %s", vid, owner, title, 
        		description, thumbnail_link, created_time, src);
    }
	
	public String getVideoId (){
		
		return vid;
	}
	
	public String getOwnerId (){
		
		return owner;
	}
	
	public String getVideoTitle (){
		
		return title;
	}
	
	public String getVideoDescription (){
		
		return description;
	}
	
	public long getCreatedTime (){
		
		return created_time;
	}
	
	public String getVideoThumbnailLink (){
		
		return thumbnail_link;
	}
	
	public String getVideoUrl (){
		
		return src;
	}

}
