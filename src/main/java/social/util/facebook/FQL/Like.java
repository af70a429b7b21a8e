package social.util.facebook.FQL;

import com.restfb.Facebook;

/**
 * Maps the result of a count query on the FQL 'like' table.
 */
public class Like {
	
	@Facebook
	int count;
	
    public String toString() {
    	
        return String.format("%s", count);
    }
    
    public int getCount(){
    	
    	return count;
    }
    
}
