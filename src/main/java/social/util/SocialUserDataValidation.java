package social.util;

import com.benfante.jslideshare.SlideShareAPIImpl;
import com.google.gdata.client.youtube.YouTubeService;
import com.google.gdata.data.youtube.UserProfileEntry;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

import twitter4j.Twitter;

/**
 * This servlet class verifies the validity of user's social profile names and answers with
 * a small XML document.
 * 
 *
 */
public class SocialUserDataValidation extends HttpServlet {

	private static final long serialVersionUID = 1L;
	
    /**
     * Verify if the social profile name input by user in the registration page really exists or not by connecting with social network
     * to which is related.
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
	    	
    	/*
    	 * Set log information
    	 */
    	Logger log = Logger.getLogger("ApplicationLog");
    	
    	/*
    	 * Set response type and caching behaviour
    	 */
    	response.setContentType("text/xml");
        response.setHeader("Cache-Control", "no-cache");
    	
        /*
         * Get social profile name that needs to be validate and related social network name.
         */
     	String valueToCheck = request.getParameter("fieldToValidate");
     	String socialType = request.getParameter("socialType");
     	// The result starts as valid and only a failed lookup in one of the three branches sets it
     	// to false, so a socialType matching none of them is answered as valid.
     	boolean retValue = true;
     	
     	// The socialType parameter is required: it is compared with equals below, so a missing one
     	// throws NullPointerException before any response is written.
     	log.info("Requested the validation of the profile '" + valueToCheck + "' related to '" + socialType + "'");
     	
     	if(socialType.equals("slideshare")){
     		try{
     			/*
     			 * Get Slideshare connection instance from servlet context.
     			 */
     			SlideShareAPIImpl ssapi = (SlideShareAPIImpl) getServletContext().getAttribute("SlideShareConn");
     			/*
     			 * Get the user Slideshow from Slideshare. If no Slideshow found for the user, exception will throw.
     			 */
     			ssapi.getSlideshowByUser(valueToCheck.toLowerCase());
     			log.info("The profile provided '" + valueToCheck + "' related to SlideShare exists!");
     		}
     		catch (Exception e) {
     			// Any exception counts as a missing profile, including a network failure or an
     			// absent connection attribute in the servlet context.
     			retValue = false;
    			log.warn("The profile provided '" + valueToCheck + "' related to SlideShare doesn't exist!");
    		}
     	}
     	if(socialType.equals("twitter")){
    		try{
    			/*
    			 * Get Twitter connection instance from servlet context.
    			 */
    			Twitter twit = (Twitter) getServletContext().getAttribute("TwitterConn");
    			/*
    			 * Retrieve user's Twitter information. If the user doesn't exist exception will throw.
    			 */
    			twit.showUser(valueToCheck.toLowerCase());
    			log.warn("The profile provided '" + valueToCheck + "' related to Twitter exists!");
    		}
    		catch (Exception e) {
    			retValue = false;
    			log.warn("The profile provided '" + valueToCheck + "' related to Twitter doesn't exist!");
    		}
    	}
    	if(socialType.equals("youtube")){
    		try{
    			/*
    			 * Get YouTube connection instance from servlet context.
    			 */
    			YouTubeService myService = (YouTubeService) getServletContext().getAttribute("YouTubeConn");
    			
    			/*
    			 * Retrieve user profile information. If the user doesn't exist exception will throw.
    			 */
    			String profileUrl = "http://gdata.youtube.com/feeds/api/users/" + encodePathSegment(valueToCheck.toLowerCase());
    			// The entry is never read; only whether getEntry throws decides the answer.
    			myService.getEntry(new URL(profileUrl), UserProfileEntry.class);
    		}
    		catch (Exception e) {
            	retValue = false;
            	log.warn("The profile provided '" + valueToCheck + "' related to YouTube doesn't exist!");
            }
    	}
     	
     	/*
		 * Write response in the XML page.
		 */
		if (retValue) {
			// The body is the bare element with no XML declaration.
			response.getWriter().write("<valid>true</valid>");
		}
		else {
			response.getWriter().write("<valid>false</valid>");
		}
    }

    /*
     * Encode a value so that it is used as a single path segment of a URL.
     */
    private static String encodePathSegment(String segment) throws UnsupportedEncodingException {
    	// URLEncoder produces form encoding, where a space becomes "+", which a path would keep as
    	// a literal plus. For example, "john doe" becomes "john+doe" and then "john%20doe". A "+"
    	// in the input is already "%2B" at this point, so the replace does not touch it.
    	return URLEncoder.encode(segment, "UTF-8").replace("+", "%20");
    }
}
