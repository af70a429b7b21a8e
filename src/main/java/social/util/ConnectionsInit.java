/*
 * Sets up, when the web app starts, the shared connections that servlets read back from the
 * servlet context, and closes the database one when it stops. contextInitialized makes one
 * ConfigProperties, opens the JDBC connection, builds the SlideShare, Twitter and YouTube clients
 * from their settings, and stores each under a fixed attribute name. contextDestroyed reads back
 * only 'DBConnection'. A failed database open or YouTube login is only logged, so start-up goes
 * on.
 */
package social.util;

import com.benfante.jslideshare.SlideShareAPIImpl;
import com.benfante.jslideshare.SlideShareConnectorImpl;
import com.google.gdata.client.youtube.YouTubeService;

import configs.ConfigProperties;

import java.sql.Connection;
import java.sql.DriverManager;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.log4j.Logger;

import twitter4j.TwitterFactory;

/**
 * Puts into the servlet context the connections that the servlets read: 'DBConnection',
 * 'SlideShareConn', 'TwitterConn' and 'YouTubeConn'. They are built from the application
 * properties as the socialDB update job builds its own.
 */
public class ConnectionsInit implements ServletContextListener {

	/**
	 * Same logger name as the servlets use, so start-up errors land in the same log.
	 */
	private Logger log = Logger.getLogger("ApplicationLog");

	public void contextInitialized(ServletContextEvent event) {
		ServletContext context = event.getServletContext();
		ConfigProperties configProperties = new ConfigProperties();
		try {
			// Loading the MySQL driver class registers it with DriverManager before db_url is
			// resolved; if loading or connecting throws, 'DBConnection' is never set and servlets
			// reading it get null.
			Class.forName("com.mysql.jdbc.Driver");
			context.setAttribute("DBConnection", DriverManager.getConnection(configProperties.getProperty("db_url"),
					configProperties.getProperty("db_username"), configProperties.getProperty("db_password")));
		} catch (Exception e) {
			log.error("Problem arises in opening the connection to the 'socialDB'!");
		}
		// Both clients are stored unconditionally; nothing in this method checks the keys against
		// the services.
		context.setAttribute("SlideShareConn", new SlideShareAPIImpl(new SlideShareConnectorImpl(
				configProperties.getProperty("ss_api_key"), configProperties.getProperty("ss_shared_secret"))));
		context.setAttribute("TwitterConn", new TwitterFactory().getOAuthAuthorizedInstance(
				configProperties.getProperty("tt_consumer_key"), configProperties.getProperty("tt_consumer_secret")));
		YouTubeService youTubeService = new YouTubeService(configProperties.getProperty("yt_client_id"),
				configProperties.getProperty("yt_developer_key"));
		// The service is stored further down whether this login succeeds or throws, so
		// 'YouTubeConn' is always present.
		try {
			youTubeService.setUserCredentials(configProperties.getProperty("yt_username"),
					configProperties.getProperty("yt_password"));
		} catch (Exception e) {
			log.error("Problem arises in the authentication of the YouTube's account!");
		}
		context.setAttribute("YouTubeConn", youTubeService);
		log.info("Social networks and 'socialDB' connections initialized");
	}

	public void contextDestroyed(ServletContextEvent event) {
		try {
			// The attribute is absent when the open at start-up failed, hence the null check
			// before closing.
			Connection conn = (Connection) event.getServletContext().getAttribute("DBConnection");
			if (conn != null)
				conn.close();
		} catch (Exception e) {
			log.error("Problem arises in closing the connection to the 'socialDB'!");
		}
	}
}
