/*
 * Runs user-name searches through a Graph API client built from an access token; doSearch fetches
 * one page of at most ten users starting at the given offset and records whether a next or
 * previous page exists, which hasNext and hasPrev then report until the following search.
 */
package social.util.facebook;

import com.restfb.Connection;
import com.restfb.DefaultFacebookClient;
import com.restfb.FacebookClient;
import com.restfb.exception.FacebookException;
import com.restfb.exception.FacebookJsonMappingException;
import com.restfb.Parameter;
import com.restfb.types.User;

import java.util.Collections;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * 
 * Searches Facebook users by name, ten results per page.
 */
public class UserSearch {
	private Connection<User> publicSearch;
	private FacebookClient facebook;
	private boolean next = false;
	private boolean prev = false;
	
	
	public UserSearch(String facebookToken) {
		this.facebook = new DefaultFacebookClient(facebookToken);
	}
	
	public Iterator<User> doSearch(String name, int offset) {	
		Logger log = Logger.getLogger("ApplicationLog");
		// Resetting here means a failed fetch returns an empty iterator with both page flags
		// false, not the prior search's state.
		publicSearch = null;
		this.next = false;
		this.prev = false;
		try{
			publicSearch= facebook.fetchConnection("search", User.class, 
					Parameter.with("q", name), 
					Parameter.with("limit", 10),
					Parameter.with("type", "user"),
					Parameter.with("offset", offset));
		}
		catch (FacebookJsonMappingException e) {
			log.error("Problem arise during the search of a new Facebook user id! ");
		}
		catch (FacebookException e){
			log.error("Generic problem arise with Facebook server connection! ");
		}

		// the search failed
		if(publicSearch==null)
			return Collections.<User>emptyList().iterator();
			
		// Page flags come only from the presence of paging URLs in the returned page.
		if(publicSearch.getNextPageUrl()!=null)
			this.next=true;
		if(publicSearch.getPreviousPageUrl()!=null)
			this.prev=true;
		
		return publicSearch.getData().iterator();
		
	}
	
	
	public boolean hasNext(){
		return this.next;
	}
	
	public boolean hasPrev(){
		return this.prev;
		
	}
	
}
