/*
 * Checks the text the charts servlet sends for a logged-in user, built over rows written straight
 * into the tests' database. Before each test the database is emptied, a one-user list is written
 * and a login gives the session cookie that every chart request carries. Each series reads as
 * first day, table, title line, the daily values, then total, max, min, mean and the day of the
 * last row, series ending in ';' and the whole answer in CRLF. Counter tables get an 'init' row
 * (drawn as 0) and 'update' rows; upload, post and comment tables count rows per day.
 */
package social.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static social.util.AppHarness.daysAgo;
import static social.util.AppHarness.update;

import java.io.FileWriter;
import java.io.Writer;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;

/**
 * The chart data of a logged-in user, over rows put into the tests' socialDB. Each series runs
 * day by day from its first row to yesterday, with zeros for the days without rows.
 */
public class ChartsDataGeneratorDispatcherTest {

	/**
	 * Already lowercase: UserLogin lowercases the typed email before hashing it, so the USER id
	 * below must be the hash of the lowercase form.
	 */
	private static final String EMAIL = "charts@example.com";

	private String cookie;

	@Before
	public void logIn() throws Exception {
		AppHarness.start();
		AppHarness.emptyDatabase();
		// Written by hand instead of through registration, with one profile per network and
		// Facebook id 999, which the fb_ rows below use as their owner.
		try (Writer out = new FileWriter(AppHarness.USERS_LIST)) {
			out.write("<USERS_LIST><USER id=\"" + HashCode.generateHashCode(EMAIL) + "\"><NAME>Chart</NAME>"
					+ "<SURNAME>Reader</SURNAME><EMAIL>" + EMAIL + "</EMAIL><COUNTRY>Italy</COUNTRY><PROFILES>"
					+ "<SLIDESHARE username=\"ss_chart\"/><TWITTER username=\"tt_chart\"/>"
					+ "<YOUTUBE username=\"yt_chart\"/><FACEBOOK id=\"999\"/></PROFILES></USER></USERS_LIST>");
		}
		cookie = AppHarness.login(EMAIL);
	}

	/**
	 * Puts charts_type and its value first, then copies the extra name, value pairs after them;
	 * e.g. ("x", "video_id", "v1") becomes charts_type, x, video_id, v1.
	 */
	private String chart(String type, String... params) throws Exception {
		String[] all = new String[params.length + 2];
		all[0] = "charts_type";
		all[1] = type;
		System.arraycopy(params, 0, all, 2, params.length);
		return AppHarness.call("GET", "ChartsDataGeneratorDispatcher", cookie, all).body;
	}

	/**
	 * The owner column comes from AppHarness.ownerColumn: tt_state and ss_friend use username,
	 * yt_view video_id, ss_comment slide_id, fb_friend user_id.
	 */
	private static void counter(String table, Object owner, Object value, int daysAgo, String type) throws Exception {
		update("INSERT INTO " + table + " (" + AppHarness.ownerColumn(table) + ",value,date,type_value) VALUES (?,?,?,?)", owner, value,
				daysAgo(daysAgo), type);
	}

	@Test
	public void twitterHistory() throws Exception {
		counter("tt_state", "tt_chart", 100, 6, "init");
		counter("tt_state", "tt_chart", 3, 4, "update");
		counter("tt_state", "tt_chart", 5, 2, "update");
		String body = chart("all_tt_user_charts");
		// 6 and 4 days ago, the gap of 5 days ago, then 3 and 2 days ago, the tail of yesterday;
		// total, max, min (0: some days have no row), mean over the 5 days since the init day, last
		assertTrue(body, body.startsWith(daysAgo(6) + "\ntt_state\nStatus updates,,,Updates\n0,0,3,0,5,0\n"
				+ "8,5,0,1.6," + daysAgo(2) + ";"));
	}

	@Test
	public void youTubeHistory() throws Exception {
		update("INSERT INTO yt_video_info (video_id,username,title,date_up) VALUES ('v1','yt_chart','One',?),"
				+ "('v2','yt_chart','Two',?)", daysAgo(10), daysAgo(8));
		counter("yt_view", "v1", 100, 4, "init");
		counter("yt_view", "v2", 50, 4, "init");
		counter("yt_view", "v1", 10, 3, "update");
		counter("yt_view", "v2", 5, 3, "update");
		counter("yt_view", "v1", 4, 2, "update");
		String body = chart("all_yt_user_charts");
		// Uploads count over all ten days, 2/10 = 0.2. Views of both videos add up per day, 10+5 =
		// 15 three days ago, and the mean is 19/3 = 6.33 over the days after the init day.
		assertTrue(body, body.startsWith(daysAgo(10) + "\nyt_video_info\nVideos uploads,,,Videos\n1,0,1,0,0,0,0,0,0,0\n"
				+ "2,1,0,0.2," + daysAgo(8) + ";" + daysAgo(4) + "\nyt_view\nVideos views,,,Views\n0,15,4,0\n"
				+ "19,15,0,6.33," + daysAgo(2) + ",more_details;"));
	}

	@Test
	public void slideShareHistory() throws Exception {
		update("INSERT INTO ss_slide_info (slide_id,username,title,date_up) VALUES (11,'ss_chart','One',?)", daysAgo(3));
		counter("ss_friend", "ss_chart", 20, 5, "init");
		counter("ss_friend", "ss_chart", 4, 2, "update");
		String body = chart("all_ss_user_charts");
		// One upload three days ago gives 1,0,0 and a mean of 1/3 = 0.33; the friendship series is
		// the last, so its line ends the answer.
		assertTrue(body, body.startsWith(daysAgo(3) + "\nss_slide_info\nSlideshows uploads,,,Slideshows\n1,0,0\n"
				+ "1,1,0,0.33," + daysAgo(3) + ";"));
		assertTrue(body, body.endsWith(daysAgo(5) + "\nss_friend\nUser friendships,,,Friendships\n0,0,0,4,0\n"
				+ "4,4,0,1," + daysAgo(2) + ";\r\n"));
	}

	@Test
	public void facebookHistory() throws Exception {
		update("INSERT INTO fb_post (post_id,source_id,created) VALUES ('p1','999',?),('p2','999',?),('p3','999',?)",
				daysAgo(4), daysAgo(4), daysAgo(2));
		counter("fb_friend", "999", 10, 5, "init");
		counter("fb_friend", "999", 2, 3, "update");
		// An exact match: with no fb_comment rows no comments series appears. Posts average over
		// all four days, 3/4 = 0.75; friends over the four after the init day, 2/4 = 0.5.
		assertEquals(daysAgo(4) + "\nfb_post_done\nPosts done updates,,,Posts\n2,0,1,0\n3,2,0,0.75," + daysAgo(2) + ";"
				+ daysAgo(5) + "\nfb_friend\nFriends updates,,,Friends\n0,0,2,0,0\n2,2,0,0.5," + daysAgo(3) + ";\r\n",
				chart("all_fb_user_charts"));
	}

	@Test
	public void facebookCommentsToPosts() throws Exception {
		update("INSERT INTO fb_post (post_id,source_id,created) VALUES ('p1','999',?)", daysAgo(4));
		update("INSERT INTO fb_comment (post_id,source_id,created) VALUES ('p1','7',?),('p1','8',?),('p1','7',?)",
				daysAgo(3), daysAgo(3), daysAgo(2));
		String body = chart("all_fb_user_charts");
		// Only comments on a post by source 999 count, from the first comment's day: two three
		// days ago, one two days ago, mean 3/3 = 1. The leading ';' shows it is not the first
		// series.
		assertTrue(body, body.contains(";" + daysAgo(3) + "\nfb_post_comment\nComments to posts,,,Comments\n2,1,0\n"
				+ "3,2,0,1," + daysAgo(2) + ";"));
	}

	@Test
	public void youTubeDetailsAndSingleVideo() throws Exception {
		update("INSERT INTO yt_video_info (video_id,username,title,video_link,video_thumb,date_up) VALUES "
				+ "('v1','yt_chart','One, two','l1','t1',?),('v2','yt_chart','Two','l2','t2',?)", daysAgo(9), daysAgo(9));
		counter("yt_view", "v1", 100, 5, "init");
		counter("yt_view", "v1", 6, 3, "update");
		counter("yt_view", "v2", 50, 4, "init");
		counter("yt_view", "v2", 9, 2, "update");
		// The comma in 'One, two' comes out as a space, so the title cannot split the
		// comma-separated line; v1's mean is 6/4 = 1.5, v2's 9/3 = 3.
		String v1 = daysAgo(5) + "\nv1_yt_view\ntest_title,,,Views\n0,0,6,0,0\nOne  two,l1,t1,6,6,0,1.5," + daysAgo(3) + ";";
		String v2 = daysAgo(4) + "\nv2_yt_view\ntest_title,,,Views\n0,0,9,0\nTwo,l2,t2,9,9,0,3," + daysAgo(2) + ";";
		// All the user's videos come in one answer, each series named by its video id and expected
		// with v2 before v1.
		assertEquals(v2 + v1 + "\r\n", chart("user_yt_views_charts"));
		// A single video gets the fixed name 'Views_table' and a title of its own, with the same
		// values as its series in the list above.
		assertEquals(daysAgo(5) + "\nViews_table\nVideo views,,,Views\n0,0,6,0,0\nOne  two,l1,t1,6,6,0,1.5," + daysAgo(3)
				+ ";\r\n", chart("user_yt_single_video_charts", "video_id", "v1"));
	}

	@Test
	public void slideShareDetailsAndSingleSlide() throws Exception {
		update("INSERT INTO ss_slide_info (slide_id,username,title,slide_link,slide_thumb,date_up) VALUES "
				+ "(11,'ss_chart','Deck','l11','t11',?)", daysAgo(9));
		counter("ss_comment", 11, 2, 4, "init");
		counter("ss_comment", 11, 3, 2, "update");
		String comments = daysAgo(4) + "\n11_ss_comment\ntest_title,,,Comments\n0,0,3,0\nDeck,l11,t11,3,3,0,1,"
				+ daysAgo(2) + ";";
		assertEquals(comments + "\r\n", chart("user_ss_comments_charts"));
		// The slide id is sent as a string parameter and must parse as a number; mean 3/3 = 1 over
		// the days after the init day.
		assertEquals(daysAgo(4) + "\nComments_table\nSlide comments,,,Comments\n0,0,3,0\nDeck,l11,t11,3,3,0,1,"
				+ daysAgo(2) + ";\r\n", chart("user_ss_single_slide_charts", "slide_id", "11"));
	}

	@Test
	public void requestsThatCannotBeAnsweredGetAnError() throws Exception {
		// No charts_type, then no session cookie so no current user, then a slide id that is not a
		// number: each ends in status 500.
		assertEquals(500, AppHarness.call("GET", "ChartsDataGeneratorDispatcher", cookie).status);
		assertEquals(500, AppHarness.call("GET", "ChartsDataGeneratorDispatcher", null, "charts_type", "all_tt_user_charts").status);
		assertEquals(500, AppHarness.call("GET", "ChartsDataGeneratorDispatcher", cookie, "charts_type",
				"user_ss_single_slide_charts", "slide_id", "eleven").status);
	}

	/** A chart read while the default zone is Rome's, where the clocks went forward on 2025-03-30 and 2026-03-29. */
	private String chartInRome(String type, String... params) throws Exception {
		// The web app runs in this JVM's Jetty, so changing the default zone here changes how the
		// servlet turns dates into days; finally puts the old zone back even if the call throws.
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Rome"));
		try {
			return chart(type, params);
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void gapsOverDaylightSavingChangeKeepTheirZeros() throws Exception {
		// The driver maps DATE to midnight in the default zone, so a gap over the change is an hour
		// short of whole days: the days in it still get their zeros.
		update("INSERT INTO tt_state (username,value,date,type_value) VALUES ('tt_chart',100,'2026-03-27','init'),"
				+ "('tt_chart',5,'2026-03-30','update')");
		String body = chartInRome("all_tt_user_charts");
		// The tails are not compared, since the series run on to yesterday and their length
		// depends on when the test runs.
		assertTrue(body, body.startsWith("2026-03-27\ntt_state\nStatus updates,,,Updates\n0,0,0,5,0"));

		update("INSERT INTO yt_video_info (video_id,username,title,video_link,video_thumb,date_up) VALUES "
				+ "('v1','yt_chart','One','l1','t1','2025-03-20')");
		update("INSERT INTO yt_view (video_id,value,date,type_value) VALUES ('v1',100,'2025-03-29','init'),"
				+ "('v1',5,'2025-04-01','update')");
		body = chartInRome("user_yt_single_video_charts", "video_id", "v1");
		// The series starts at the first view row, not at the upload day nine days earlier.
		assertTrue(body, body.startsWith("2025-03-29\nViews_table\nVideo views,,,Views\n0,0,0,5,0,"));

		update("INSERT INTO fb_post (post_id,source_id,created) VALUES ('p1','999','2025-03-29'),('p2','999','2025-03-31')");
		body = chartInRome("all_fb_user_charts");
		// Posts start counting on their first row's day, so the two posts two days apart give
		// 1,0,1 across the change.
		assertTrue(body, body.startsWith("2025-03-29\nfb_post_done\nPosts done updates,,,Posts\n1,0,1,"));
	}
}
