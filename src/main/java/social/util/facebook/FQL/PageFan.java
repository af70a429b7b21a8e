/*
 * Holds one page_fan row, pairing a user id with a page id and the page type, as filled by RestFB
 * from the @Facebook field names.
 */
package social.util.facebook.FQL;

import com.restfb.Facebook;

/**
 * Maps a row of the FQL 'page_fan' table.
 */
public class PageFan {
	
	@Facebook 
	String uid;
	
	@Facebook
	String page_id;
	
	@Facebook
	String type;

	public String toString() {
    	
        return String.format("%s - %s - %s ", uid, page_id,
        		type);
    }
	
	public String getUserId (){
		
		return uid;
	}
	
	public String getPageId (){
		
		return page_id;
	}
	
	public String getPageType (){
		
		return type;
	}
	
	

}
