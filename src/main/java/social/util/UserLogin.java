package social.util;

import configs.ConfigProperties;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.xpath.XPath;

/**
 * Logs a registered user in: the user is searched by email in the users list, and the
 * 'currentUser' session attribute read by the charts servlet is filled from its 'USER' element.
 * The answer is a small XML document, as for the profile names validation.
 */
public class UserLogin extends HttpServlet {

	private static final long serialVersionUID = 1L;

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		Logger log = Logger.getLogger("ApplicationLog");
		response.setContentType("text/xml");
		response.setHeader("Cache-Control", "no-cache");
		boolean retValue = false;
		try {
			Element root = new SAXBuilder().build(new File(new ConfigProperties().getProperty("users_list"))).getRootElement();
			Element user = (Element) XPath.selectSingleNode(root, "//USER[@id='"
					+ HashCode.generateHashCode(request.getParameter("email").toLowerCase()) + "']");
			if (user != null) {
				CurrentUserBean currentUser = new CurrentUserBean();
				currentUser.setName(user.getChildText("NAME"));
				currentUser.setSurName(user.getChildText("SURNAME"));
				Element profiles = user.getChild("PROFILES");
				currentUser.setSlideShareUsername(profileName(profiles, "SLIDESHARE", "username"));
				currentUser.setTwitterUsername(profileName(profiles, "TWITTER", "username"));
				currentUser.setYouTubeUsername(profileName(profiles, "YOUTUBE", "username"));
				currentUser.setFacebookId(profileName(profiles, "FACEBOOK", "id"));
				request.getSession().setAttribute("currentUser", currentUser);
				retValue = true;
				log.info("User " + currentUser.getName() + " " + currentUser.getSurName() + " logged in");
			} else {
				log.warn("No user registered with the email '" + request.getParameter("email") + "'");
			}
		} catch (Exception e) {
			log.error("Problem arise in opening the 'UsersList.xml' file.");
		}
		response.getWriter().write("<valid>" + retValue + "</valid>");
	}

	/*
	 * The attribute that names the user on a social network, or null when that profile is absent.
	 */
	private static String profileName(Element profiles, String socialType, String attribute) {
		Element profile = profiles.getChild(socialType);
		return profile == null ? null : profile.getAttributeValue(attribute);
	}
}
