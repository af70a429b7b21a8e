/*
 * Holds one user row that RestFB fills from the @Facebook field names; the getters rename the
 * keys, returning pic_square through getPicture and about_me through getDescription, and toString
 * joins all four with dashes.
 */
package social.util.facebook.FQL;

import com.restfb.Facebook;

/**
 * Maps a row of the FQL 'user' table.
 */
public class User {
	
	@Facebook
	String name;
	
	@Facebook
	String pic_square;
	
	@Facebook
	String about_me;
	
	@Facebook
	String profile_url;
	
    public String toString() {
    	
        return String.format("%s - %s - %s - %s", name, pic_square, about_me, profile_url);
    }
    
    public String getName() {
        return name;
    }
    
    public String getPicture() {
        return pic_square;
    }
    
    public String getDescription() {
        return about_me;
    }
    
    public String getProfileUrl() {
        return profile_url;
    }

}
