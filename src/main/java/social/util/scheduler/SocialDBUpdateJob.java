/*
 * Runs one full social database update each time Quartz fires it: reads settings, opens a MySQL
 * connection and parses the users list XML file. It then hands the matching account elements to
 * the YouTube, SlideShare, Twitter and Facebook updaters in that order, all over the same
 * connection. An exception in any step skips every later updater and is only logged, not rethrown,
 * so the scheduler sees the run as completed. Once opened, the connection is closed in the finally
 * block.
 */
package social.util.scheduler;

import com.mysql.jdbc.Connection;

import configs.ConfigProperties;

import java.io.File;
import java.io.IOException;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.filter.ElementFilter;
import org.jdom.filter.Filter;
import org.jdom.input.SAXBuilder;
import org.jdom.xpath.XPath;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

import social.util.facebook.FacebookUp;
import social.util.slideshare.SlideShareUp;
import social.util.twitter.TwitterUp;
import social.util.youtube.YouTubeUp;

public class SocialDBUpdateJob implements Job {
	private Document usersListDocument;

	private SAXBuilder builder;

	private Connection conn;

	@SuppressWarnings("unchecked")
	@Override
	public void execute(JobExecutionContext jec) throws JobExecutionException {
		Logger log = Logger.getLogger("ApplicationLog");
		try {
			ConfigProperties configProperties = new ConfigProperties();
			// Loading the driver class registers it with DriverManager, so the next call can open
			// a MySQL connection.
			Class.forName("com.mysql.jdbc.Driver");
			conn = (Connection) DriverManager.getConnection(configProperties
					.getProperty("db_url"), configProperties
					.getProperty("db_username"), configProperties
					.getProperty("db_password"));

			builder = new SAXBuilder();

			usersListDocument = builder.build(new File(configProperties
					.getProperty("users_list")));
			Element rootUsersList = usersListDocument.getRootElement();
			// Each filter matches elements by name anywhere below the root, and getDescendants
			// hands them to the updater as an iterator.
			Filter filter = new ElementFilter("YOUTUBE", null);
			YouTubeUp.checkUpdate(rootUsersList.getDescendants(filter), conn,
					configProperties);

			filter = new ElementFilter("SLIDESHARE", null);
			SlideShareUp.checkUpdate(rootUsersList.getDescendants(filter),
					conn, configProperties);

			filter = new ElementFilter("TWITTER", null);
			TwitterUp.checkUpdate(rootUsersList.getDescendants(filter), conn,
					configProperties);

			// Only FACEBOOK elements that have an ACCESS_TOKEN child are passed, and this updater
			// gets no configuration.
			FacebookUp.checkUpdate(XPath.selectNodes(rootUsersList,
					"//FACEBOOK[ACCESS_TOKEN]"), conn);
			log.info("All 'socialDB' updates has been executed correctly!");

		} catch (JDOMException e) {
			log
					.error("A JDOMException arises during the 'socialDB' update");
		} catch (IOException e) {
			log
					.error("A IOException arises during the 'socialDB' update");
		} catch (ClassNotFoundException e) {
			log.error("A ClassNotFoundException arises during the 'socialDB' update");
		} catch (SQLException e) {
			log.error("A SQLException arises during the 'socialDB' update");
		} finally {
			try {
				if (conn != null)
					conn.close();
			} catch (SQLException e) {
				log.error("A SQLException arises in closing the 'socialDB' connection");
			}
		}
	}
}
