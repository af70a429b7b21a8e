package social.util;

import com.google.gdata.client.youtube.YouTubeService;
import com.google.gdata.data.youtube.UserProfileEntry;

import configs.ConfigProperties;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.jdom.xpath.XPath;

import twitter4j.Twitter;
import twitter4j.TwitterException;

/**
 * UserRegistration servlet is called when a new user completes the registration form. It stores the user data
 * into the users list XML file.
 * 
 *
 */
public class UserRegistration extends HttpServlet {

	private static final long serialVersionUID = 1L;
	
	/*
	 * Set log information used to record servlet information and activities.
	 */
	private Logger log = Logger.getLogger("ApplicationLog");
	
	/*
	 * Configuration properties are used to retrieve application properties.
	 */
	private ConfigProperties configProperties = new ConfigProperties();
	
	/**
	 * Basing on request parameter fill in a XML document following 'UsersList.xml' schema file.
	 * Registrations run one at a time, so that each reads the file that the one before it wrote.
	 */
	protected synchronized void doPost(HttpServletRequest request, 
			HttpServletResponse response) throws ServletException, IOException {
		/* 
		 * Check if 'UsersList.xml' file present
		 */
		File file = new File(configProperties.getProperty("users_list"));
		// Both branches build the same USER element, so a change to its layout must be made in
		// both.
		if (!file.exists())
		{	
			log.info("'UsersList.xml' file not present. Creation of a new one!");
			
			/*
			 *  File 'UsersList.xml' not present. 
			 *  Create a new one and store in it user relative information read from input parameters.
			 */
			try
			{
				/*
				 * Main XML structure
				 */
				Element root = new Element("USERS_LIST");
				Document document = new Document(root);
				
				/*
				 * New user structure
				 */				
				Element user = new Element("USER");
				// The id is the hash of the lowercased email. checkUserRegistration looks a user
				// up by the same hash, so both places must lowercase the same way or duplicates go
				// undetected.
				user.setAttribute("id", HashCode.generateHashCode(request.getParameter("email").toLowerCase()));
				
				/*
				 * Store user name
				 */
				Element name = new Element("NAME");
				name.setText(request.getParameter("name"));
				user.addContent(name);		
				
				/*
				 * Store user surname
				 */
				Element surname = new Element("SURNAME");
				surname.setText(request.getParameter("surname"));
				user.addContent(surname);
				
				/*
				 * Store user email 
				 */
				Element email = new Element("EMAIL");
				email.setText(request.getParameter("email").toLowerCase());
				user.addContent(email);
				
				/*
				 * Store user country
				 */
				Element country = new Element("COUNTRY");
				country.setText(request.getParameter("country"));
				user.addContent(country);
				
				/*
				 * Retrieve user selected social network and insert its data into XML.
				 */
				socialDataRegistration(request, user);
				
				/*
				 * Store new user
				 */					
				root.addContent(user);
				
				/*
				 * Output file
				 */
				XMLOutputter outputter = new XMLOutputter();
				outputter.setFormat(Format.getPrettyFormat());
				// The whole document is written over the configured file in pretty format.
				try (FileOutputStream out = new FileOutputStream(configProperties.getProperty("users_list"))) {
					outputter.output(document, out);
				}
				
				/* 
				 * New user information registration successfully done.
				 */
				log.info("'UsersList.xml' file created. New user information registered!");
				
				/*
				 * Redirect depending on the fact that the new user has selected Facebook or not.
				 */
				if(request.getParameter("addfacebookuser") != null){
					// The addfacebookuser flag also decides whether a FACEBOOK profile was
					// written, so the token page is reached only for users who selected Facebook.
					response.sendRedirect("RequestFacebookUserToken.jsp?facebook_id=" + request.getParameter("facebook_id"));
				}
				else{
					response.sendRedirect("RegistrationUserDone.jsp");
				}
			}
			catch (IOException e) 
			{
				// Only IOException is handled here, and in that case an error is sent instead of a redirect.
				log.error("Problem arise during the creation of the 'UsersList.xml' file. New user data not registered!");
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		}
		else
		{	
			/* 
			 * File 'UsersList.xml' present.
			 * Check if the new user already exists in the file
			 */
			if(checkUserRegistration(request.getParameter("email").toLowerCase()))
			{	
				/* 
				 * Existing user case.
				 */
				log.info("User " + request.getParameter("name") + " " + request.getParameter("surname") + " already present in 'UsersList.xml' file.");
				// This page is also reached when the file cannot be read, since
				// checkUserRegistration reports such a user as already registered.
				response.sendRedirect("RegistrationUserFail.jsp");
			}
			else{	
				/* 
				 * The new user case.
				 * Update the "UsersList.xml" file with the user information.
				 */
				try
				{
					log.info("User " + request.getParameter("name") + " " + request.getParameter("surname") + " not present. " +
							" Registation in progress ...");
					
					SAXBuilder builder = new SAXBuilder();
					// The existing file is parsed in full, the new USER is appended to its root,
					// and the whole document is then written back.
					Document document = builder.build(new File(configProperties.getProperty("users_list")));
						
					Element root = document.getRootElement();
						
					/*
					 * New user structure
					 */				
					Element user = new Element("USER");
					user.setAttribute("id", HashCode.generateHashCode(request.getParameter("email").toLowerCase()));
						
					/*
					 * Storage of user name
					 */
					Element name = new Element("NAME");
					name.setText(request.getParameter("name"));
					user.addContent(name);	
						
					/*
					 * Store user surname
					 */
					Element surname = new Element("SURNAME");
					surname.setText(request.getParameter("surname"));
					user.addContent(surname);
						
					/*
					 * Store user email 
					 */
					Element email = new Element("EMAIL");
					email.setText(request.getParameter("email").toLowerCase());
					user.addContent(email);
						
					/*
					 * Store user country
					 */
					Element country = new Element("COUNTRY");
					country.setText(request.getParameter("country"));
					user.addContent(country);
						
					/*
					 * Store user social network data
					 */
					socialDataRegistration(request, user);
						
					/*
					 * Add user XML representation to main structure
					 */
					root.addContent(user);
						
					/*
					 * Output file
					 */
					XMLOutputter outputter = new XMLOutputter();
					outputter.setFormat(Format.getPrettyFormat());
					try (FileOutputStream out = new FileOutputStream(configProperties.getProperty("users_list"))) {
						outputter.output(document, out);
					}
					
					log.info("'UsersList.xml' file updated. New user information registered!");
				}
				catch (FileNotFoundException f) 
				{
					// As in the creation branch, an error is sent instead of the redirect below.
					log.error("ERROR: Problem arise in opening the 'UsersList.xml' file!");
					response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
					return;
				}
				catch (JDOMException j)
				{
					log.error("ERROR: Problem in managing 'UsersList.xml' file!");
					response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
					return;
				}

				/*
				 * Redirect depending on the fact that the new user has selected Facebook or not.
				 */
				if(request.getParameter("addfacebookuser") != null){
					response.sendRedirect("RequestFacebookUserToken.jsp?facebook_id=" + request.getParameter("facebook_id"));
				}
				else{
					response.sendRedirect("RegistrationUserDone.jsp");
				}
					
			}
		}		
	}
	
	/**
	 * Retrieve from social network the Url of the social profile image given the social name.
	 * 
	 * @param username social profile name of the user
	 * @param socialType social network name
	 * @return Return the url of the image
	 */
	private String getProfileImageUrl(String username, String socialType){
		// Stays null if the lookup fails or socialType is neither "twitter" nor "youtube".
		String url = null;
		
		if(socialType.equals("twitter")){
			try{
				/*
				 * Get Twitter connection instance from servlet context.
				 */
				Twitter twit = (Twitter) getServletContext().getAttribute("TwitterConn");
				url = twit.showUser(username).getProfileImageURL().toString();
				log.info("The url of the Twitter profile image of the user '" + username + "' has been get correctly!");
			}
			catch (TwitterException e) {
				log.warn("Error arises in getting the url of the Twitter profile image of the user '" + username + "'!");
			}
		}
		else if(socialType.equals("youtube")){
			try{
				/*
				 * Get YouTube connection instance from servlet context.
				 */
				YouTubeService myService = (YouTubeService) getServletContext().getAttribute("YouTubeConn");
				
				/*
				 * Retrieve user profile information. If the user doesn't exist exception will throw.
				 */
				String profileUrl = "http://gdata.youtube.com/feeds/api/users/" + encodePathSegment(username);
				// Unlike the validation servlet, the username is passed here without lowercasing.
				UserProfileEntry profileEntry = myService.getEntry(new URL(profileUrl), UserProfileEntry.class);
				url = profileEntry.getThumbnail().getUrl();
				
				log.info("The url of the YouTube profile image of the user '" + username + "' has been get correctly!");
			}
			catch (Exception e) {
				log.warn("Error arises in getting the url of the YouTube profile image of the user '" + username + "'!");
			}
		}
		return url;
	}
	
	/*
	 * Encode a value so that it is used as a single path segment of a URL.
	 */
	private static String encodePathSegment(String segment) throws UnsupportedEncodingException {
		// Same encoding as in the validation servlet: "+" from form encoding becomes "%20" so that
		// spaces are valid in a path segment.
		return URLEncoder.encode(segment, "UTF-8").replace("+", "%20");
	}
	
	/*
	 * Given the user mail checks if it is stored inside the 'UsersList.xml'file,
	 * if it is present the corresponding user is already registered.
	 * If the file cannot be read the user is treated as already registered.
	 */
	private boolean checkUserRegistration(String email){
		boolean present = false;
		
		try
		{
			log.info("Check if the new user is already registered.");
			
			/* 
			 * Open 'UsersList.xml' file
			 */
			SAXBuilder builder = new SAXBuilder();
			Document document = builder.build(new File(configProperties.getProperty("users_list")));
			
			Element root = document.getRootElement();
			
			/*
			 * Search the specific user selecting the portion of the XML file with attribute 'id'
			 * equals to the HashCode obtained from user email
			 */
			Element userElement = (Element) XPath.selectSingleNode(root, "//USER[@id='" + HashCode.generateHashCode(email) + "']");
			/*
			 * If the user is found, it is already registered.
			 */
			if(userElement != null){
				present = true;
			}
		}
		catch (Exception e) 
		{
			log.error("Problem arise in opening the 'UsersList.xml' file.");			
			// Reporting an unreadable file as a registered user sends the caller to the failure
			// page rather than overwriting a file it could not parse.
			return true;
		}
		
		return present;
	}

	/*
	 * Check which social networks (YouTube, Twitter, Facebook, SlideShare) the user selected and populate the 
	 * XML representation with their data.
	 */
	private boolean socialDataRegistration(ServletRequest request, Element user)
	{
		/*
		 * Social networks users collection
		 */
		Element userProfiles = new Element("PROFILES");
		
		/*
		 * Check SlideShare
		 */
		if(request.getParameter("addslideshareuser") != null){
			Element slideshare = new Element("SLIDESHARE");
			// Each add flag alone decides inclusion, and the username parameter is stored as
			// given.
			slideshare.setAttribute("username", request.getParameter("slideshare_username"));
			userProfiles.addContent(slideshare);
		}
		/*
		 * Check Twitter
		 */
		if(request.getParameter("addtwitteruser") != null){
			Element twitter = new Element("TWITTER");
			twitter.setAttribute("username", request.getParameter("twitter_username"));
			Element image = new Element("IMAGE_URL");
			image.setText(this.getProfileImageUrl(request.getParameter("twitter_username"), "twitter"));
			twitter.addContent(image);
			userProfiles.addContent(twitter);
		}
		/*
		 * Check YouTube
		 */
		if(request.getParameter("addyoutubeuser") != null){
			Element youtube = new Element("YOUTUBE");
			youtube.setAttribute("username", request.getParameter("youtube_username"));
			Element image = new Element("IMAGE_URL");
			image.setText(this.getProfileImageUrl(request.getParameter("youtube_username"), "youtube"));
			youtube.addContent(image);
			userProfiles.addContent(youtube);
		}
		/*
		 * Check Facebook
		 */
		if(request.getParameter("addfacebookuser") != null){
			Element facebook = new Element("FACEBOOK");
			facebook.setAttribute("id", request.getParameter("facebook_id"));
			Element image = new Element("IMAGE_URL");
			// The Facebook image URL is built from the id alone, without a network call, unlike
			// Twitter and YouTube.
			image.setText("http://graph.facebook.com/" + request.getParameter("facebook_id") + "/picture");
			facebook.addContent(image);
			userProfiles.addContent(facebook);
		}
		user.addContent(userProfiles);
		
		/*
		 * Set log monitoring data
		 */
		log.info("All the social profiles of the user '" + user.getChild("NAME").getText() + " " + 
				user.getChild("SURNAME").getText() + " have been inserted into the 'USER' XML element");
		
		// Always returns true, and both callers ignore the result.
		return true;
	}
}
