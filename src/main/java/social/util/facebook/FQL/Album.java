/*
 * Holds one album row that RestFB fills by matching each @Facebook field name to a JSON key of the
 * query result; the getters hand the fields back unchanged under other names, and toString joins
 * all seven with dashes.
 */
package social.util.facebook.FQL;

import com.restfb.Facebook;

/**
 * Maps a row of the FQL 'album' table.
 */
public class Album {	
	
	@Facebook 
	String aid;
	
	@Facebook
	String name;
	
	/**
	 * Primitive, so a row without this key reads as 0 rather than null.
	 */
	@Facebook
	int size;
	
	@Facebook
    String owner;
	
	@Facebook
    Long created;
	
	@Facebook
    String link;
	
	@Facebook
	String object_id;
	
	
	public String toString() {
    	
        return String.format("%s - %s- %s - %s - %s - %s - %s", aid, name, 
        		size, owner, created, link,object_id);
    }
	
	public String getAlbumId (){
		
		return aid;
	}
	
	public String getAlbumName (){
		
		return name;
	}
	
	public String getOwnerId (){
		
		return owner;
	}
	
	public int getTotalPhoto(){
		
		return size;
	}
	
	public Long getCreationDate(){
		
		return created;
	}
	
	public String getAlbumLink (){
		return link;
	}
	
	public String getObjectId (){
		return object_id;
	}
}
