package social.util.facebook;

import configs.ConfigProperties;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import javax.servlet.ServletException;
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

/**
 * Servlet implementation class getOautCodeFa
 * This is the last step for Facebook user registration process
 * It retrieves the access_token to store in the UsersList.xml
 */


public class getOautCodeFa extends HttpServlet 
{
	private static final long serialVersionUID = 1L;
	
	
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
	{
		Logger log = Logger.getLogger("ApplicationLog");
		try
		{

			ConfigProperties configProperties = new ConfigProperties();
			
			/*
			 * Insert the new 'access_token' for the user related to the incoming 'code' returned by Facebook
			 */
			
			// Loading the UsersList document
			SAXBuilder builder = new SAXBuilder();
			Document UsersListDoc = builder.build(new File(configProperties.getProperty("users_list")));
			Element RootUsersList = UsersListDoc.getRootElement();
			
			/*
			 * Sending the http request for getting the Facebook Oauth Access Token
			 */
			URL fb_oauth_request = new URL("https://graph.facebook.com/oauth/access_token?client_id=" + configProperties.getProperty("fb_api_key") + "&redirect_uri=" + "http://app-host.example/Tesi2Level/getOautCodeFa?facebook_id=" + request.getParameter("facebook_id") + "&client_secret=" + configProperties.getProperty("fb_api_secret") + "&code=" + request.getParameter("code"));
			URLConnection fb_oauth_connection = fb_oauth_request.openConnection();		
			
			// Converting http response to a String
			BufferedReader read = new BufferedReader(new InputStreamReader(fb_oauth_connection.getInputStream()));
			String fb_oauth_response = "";
			String buf;
			while((buf = read.readLine())!=null)
				{ fb_oauth_response = fb_oauth_response + buf; }
			read.close();
			
			/*
			 * Completing the registration procedure for Facebook
			 * Getting the UserNode corresponding to the facebook id and add the 'access_token'
			 */
			
			// The facebook id is bound as an XPath variable so it cannot alter the expression
			XPath facebookUserPath = XPath.newInstance("//FACEBOOK[@id=$facebookId]");
			facebookUserPath.setVariable("facebookId", String.valueOf(request.getParameter("facebook_id")));
			Element NewFacebookUser = (Element)facebookUserPath.selectSingleNode(RootUsersList);
			Element NewUserAccessToken = new Element("ACCESS_TOKEN");
			
			// Insert inside node 'FACEBOOK' the new 'access_token' retrieved
			NewUserAccessToken.setText(fb_oauth_response.substring(13, fb_oauth_response.length()));
			NewFacebookUser.addContent(NewUserAccessToken);
			
			XMLOutputter outputter = new XMLOutputter();
			outputter.setFormat(Format.getPrettyFormat());
			FileOutputStream usersListOut = new FileOutputStream(configProperties.getProperty("users_list"));
			outputter.output(UsersListDoc, usersListOut);
			usersListOut.close();
					
			
			/*
			 * Log the new Facebook registration
			 * and redirect to 'RegistrationUserDone' page
			 */
			log.info("The new Facebook access token related to the user with id '" + request.getParameter("facebook_id") + "' has been registered!");
			response.sendRedirect("RegistrationUserDone.jsp");
		} catch(FileNotFoundException exn)	{ log.error("Problem arises in opening the Social Network Config file!");
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		} catch(JDOMException exn)			{ log.error("Problem arises in managing the 'UsersList.xml' file!");
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR); } 
	}
}
