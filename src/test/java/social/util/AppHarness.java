package social.util;

import configs.ConfigProperties;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.tomcat.InstanceManager;
import org.apache.tomcat.SimpleInstanceManager;
import org.eclipse.jetty.annotations.ServletContainerInitializersStarter;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.plus.annotation.ContainerInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.xpath.XPath;

/**
 * Starts, once for all the tests, the stand-in server of stubs/ over a copy of its sample data
 * (target/standin-data.xml, which tests may edit) and the web app, with its own web.xml, in an
 * embedded Jetty. The test settings (src/test/resources/configs) name the tests' own users list
 * and database.
 */
public class AppHarness {

	public static final File STANDIN_DATA = new File("target/standin-data.xml");
	public static final File USERS_LIST = new File("target/test-users.xml");

	private static String base;

	/** The base URL of the web app, started on first use. */
	public static synchronized String start() throws Exception {
		if (base != null)
			return base;
		for (int port : new int[] { 80, 443 })
			if (listening(port))
				throw new IllegalStateException("Port " + port + " is taken: stop the running stand-in (stubs/stop.sh)");
		restoreStandIn();
		final Process standIn = new ProcessBuilder("java", "stubs/server/StandInServer.java", STANDIN_DATA.getPath())
				.redirectErrorStream(true).redirectOutput(new File("target/standin.log")).start();
		Runtime.getRuntime().addShutdownHook(new Thread(standIn::destroy));
		long deadline = System.currentTimeMillis() + 120000;
		while (!(listening(80) && listening(443))) {
			if (!standIn.isAlive() || System.currentTimeMillis() > deadline)
				throw new IllegalStateException("The stand-in server did not start: see target/standin.log");
			Thread.sleep(200);
		}

		final Server server = new Server(0);
		WebAppContext context = new WebAppContext("src/main/webapp", "/Tesi2Level");
		context.setParentLoaderPriority(true);
		context.setAttribute("org.eclipse.jetty.containerInitializers",
				Collections.singletonList(new ContainerInitializer(new JettyJasperInitializer(), null)));
		context.setAttribute(InstanceManager.class.getName(), new SimpleInstanceManager());
		context.addBean(new ServletContainerInitializersStarter(context), true);
		server.setHandler(context);
		server.start();
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				server.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}));
		base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/Tesi2Level/";
		return base;
	}

	/** Gives the stand-in its sample data again, undoing the tests' edits. */
	public static void restoreStandIn() throws Exception {
		Files.copy(new File("stubs/sample-data.xml").toPath(), STANDIN_DATA.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	private static boolean listening(int port) {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** A connection to the tests' socialDB, as the test settings name it. */
	public static Connection database() throws Exception {
		ConfigProperties config = new ConfigProperties();
		Class.forName("com.mysql.jdbc.Driver");
		return DriverManager.getConnection(config.getProperty("db_url"), config.getProperty("db_username"),
				config.getProperty("db_password"));
	}

	/** Empties every table of the tests' socialDB. */
	public static void emptyDatabase() throws Exception {
		try (Connection conn = database(); Statement stmt = conn.createStatement()) {
			List<String> tables = new ArrayList<String>();
			ResultSet rs = stmt.executeQuery("SHOW TABLES");
			while (rs.next())
				tables.add(rs.getString(1));
			for (String table : tables)
				stmt.executeUpdate("DELETE FROM " + table);
		}
	}

	/** One integer that a query answers, such as a count or a sum. */
	public static int queryInt(String sql, Object... params) throws Exception {
		try (Connection conn = database(); PreparedStatement stmt = prepare(conn, sql, params)) {
			ResultSet rs = stmt.executeQuery();
			rs.next();
			return rs.getInt(1);
		}
	}

	/** Runs an INSERT or another update on the tests' socialDB. */
	public static void update(String sql, Object... params) throws Exception {
		try (Connection conn = database(); PreparedStatement stmt = prepare(conn, sql, params)) {
			stmt.executeUpdate();
		}
	}

	private static PreparedStatement prepare(Connection conn, String sql, Object... params) throws Exception {
		PreparedStatement stmt = conn.prepareStatement(sql);
		for (int i = 0; i < params.length; i++)
			stmt.setObject(i + 1, params[i]);
		return stmt;
	}

	/** The column of a counter table that names its owner: a user, a video or a slide. */
	public static String ownerColumn(String table) {
		return table.startsWith("fb_") ? "user_id" : table.matches("tt_.*|.._friend|yt_favorite") ? "username"
				: table.startsWith("yt_") ? "video_id" : "slide_id";
	}

	/** The date of n days ago, as the charts write it. */
	public static String daysAgo(int n) {
		return LocalDate.now().minusDays(n).toString();
	}

	/** What an HTTP request answered. */
	public static class Reply {
		public int status;
		public String location;
		public String cookie;
		public String body;
	}

	/**
	 * Sends a GET or a form POST, without following redirects. A relative url is taken from the web
	 * app's base. params are name, value pairs.
	 */
	public static Reply call(String method, String url, String cookie, String... params) throws Exception {
		StringBuilder query = new StringBuilder();
		for (int i = 0; i < params.length; i += 2)
			query.append(i == 0 ? "" : "&").append(URLEncoder.encode(params[i], "UTF-8")).append('=')
					.append(URLEncoder.encode(params[i + 1], "UTF-8"));
		if (!url.contains("://"))
			url = start() + url;
		if (method.equals("GET") && query.length() > 0)
			url += (url.contains("?") ? "&" : "?") + query;
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setInstanceFollowRedirects(false);
		conn.setRequestMethod(method);
		if (cookie != null)
			conn.setRequestProperty("Cookie", cookie);
		if (method.equals("POST")) {
			conn.setDoOutput(true);
			try (OutputStream out = conn.getOutputStream()) {
				out.write(query.toString().getBytes("UTF-8"));
			}
		}
		Reply reply = new Reply();
		reply.status = conn.getResponseCode();
		reply.location = conn.getHeaderField("Location");
		String setCookie = conn.getHeaderField("Set-Cookie");
		reply.cookie = setCookie == null ? cookie : setCookie.split(";")[0];
		InputStream in = reply.status < 400 ? conn.getInputStream() : conn.getErrorStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (in != null) {
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;)
				body.write(buffer, 0, n);
			in.close();
		}
		reply.body = body.toString("UTF-8");
		return reply;
	}

	/** Registers a user through /UserRegistration; profile holds the network flags and names. */
	public static Reply register(String email, String... profile) throws Exception {
		List<String> params = new ArrayList<String>();
		Collections.addAll(params, "name", "Test", "surname", "User", "email", email, "country", "Italy");
		Collections.addAll(params, profile);
		return call("POST", "UserRegistration", null, params.toArray(new String[0]));
	}

	/**
	 * Completes a Facebook registration as a browser does: the token page sends it to the
	 * stand-in's authorize dialog, whose redirect carries the code to /getOautCodeFa.
	 */
	public static Reply completeFacebookRegistration(String facebookId) throws Exception {
		Reply dialog = call("GET", "RequestFacebookUserToken.jsp", null, "facebook_id", facebookId);
		Reply signIn = call("GET", dialog.location, null);
		return call("GET", "getOautCodeFa?" + new URL(signIn.location).getQuery(), null);
	}

	/** Logs in through /UserLogin and gives back the session cookie. */
	public static String login(String email) throws Exception {
		return call("POST", "UserLogin", null, "email", email).cookie;
	}

	/** The users list that the web app wrote. */
	public static Document usersList() throws Exception {
		return new SAXBuilder().build(USERS_LIST);
	}

	/** The access token that the Facebook registration stored for facebookId. */
	public static String accessToken(String facebookId) throws Exception {
		Element token = (Element) XPath.selectSingleNode(usersList(), "//FACEBOOK[@id='" + facebookId + "']/ACCESS_TOKEN");
		return token.getText();
	}

	/** Sets an attribute of the stand-in's data, which it reads again at its next answer. */
	public static void editStandIn(String xpath, String attribute, String value) throws Exception {
		org.w3c.dom.Document data = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(STANDIN_DATA);
		((org.w3c.dom.Element) XPathFactory.newInstance().newXPath().evaluate(xpath, data, XPathConstants.NODE))
				.setAttribute(attribute, value);
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(data), new StreamResult(STANDIN_DATA));
	}
}
