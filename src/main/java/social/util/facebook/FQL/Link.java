/*
 * Holds one link row that RestFB fills through the @Facebook field names; the getters return each
 * field unchanged, and toString joins the six fields with dashes.
 */
package social.util.facebook.FQL;

import com.restfb.Facebook;

/**
 * Maps a row of the FQL 'link' table.
 */
public class Link {
	
	@Facebook 
	String link_id;
	
	@Facebook
	String owner;
	
	@Facebook
	String owner_comment;
	
	/**
	 * Boxed Long, so getCreatedTime may return null when the key is missing.
	 */
	@Facebook
	Long created_time;
	
	@Facebook
    String title;
	
	@Facebook
    String url;

	public String toString() {
    	
        return String.format("%s - %s - %s - %s - %s - %s", link_id, owner, 
        		owner_comment, created_time, title, url);
    }
	
	public String getLinkId (){
		
		return link_id;
	}
	
	public String getOwnerId (){
		
		return owner;
	}
	
	public String getOwnerComment (){
		
		return owner_comment;
	}
	
	public Long getCreatedTime(){
		
		return created_time;
	}
	
	public String getTitle (){
		
		return title;
	}
	
	public String getUrl (){
		
		return url;
	}
}
