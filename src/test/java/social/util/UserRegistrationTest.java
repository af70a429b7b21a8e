/*
 * Registers users through the servlet and reads back the users list it wrote, checking the stored
 * profiles, the redirect pages and the Facebook step that ends in a stored access token. Emails
 * are matched without regard to case, so a second registration of one email fails. Registrations
 * sent at once must all land in the list. The list is deleted before each test; the database is
 * left as it is.
 */
package social.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.jdom.Element;
import org.jdom.xpath.XPath;
import org.junit.Before;
import org.junit.Test;

/**
 * Registration through /UserRegistration, and its Facebook completion through the token page,
 * the stand-in's authorize dialog and /getOautCodeFa.
 */
public class UserRegistrationTest {

	@Before
	public void noUsersList() throws Exception {
		AppHarness.start();
		AppHarness.USERS_LIST.delete();
	}

	@Test
	public void registersUserWithAllNetworksThenCompletesFacebook() throws Exception {
		// With the Facebook flag set the reply is a redirect to the token page carrying the id,
		// instead of the done page.
		AppHarness.Reply reply = AppHarness.register("Alice@Example.com", "addtwitteruser", "on", "twitter_username",
				"AliceTweets", "addyoutubeuser", "on", "youtube_username", "alicevideos", "addslideshareuser", "on",
				"slideshare_username", "alicedecks", "addfacebookuser", "on", "facebook_id", "100001");
		assertEquals(302, reply.status);
		assertTrue(reply.location, reply.location.endsWith("/RequestFacebookUserToken.jsp?facebook_id=100001"));

		// The id is the hash of the lowercased email, and EMAIL is stored lowercased too.
		Element user = (Element) XPath.selectSingleNode(AppHarness.usersList(),
				"/USERS_LIST/USER[@id='" + HashCode.generateHashCode("alice@example.com") + "']");
		assertEquals("alice@example.com", user.getChildText("EMAIL"));
		Element profiles = user.getChild("PROFILES");
		assertEquals("alicedecks", profiles.getChild("SLIDESHARE").getAttributeValue("username"));
		assertEquals("http://a0.twimg.com/profile_images/1001/alice_normal.jpg",
				profiles.getChild("TWITTER").getChildText("IMAGE_URL"));
		assertEquals("http://i.ytimg.com/i/alicevideos/1.jpg", profiles.getChild("YOUTUBE").getChildText("IMAGE_URL"));
		assertEquals("http://graph.facebook.com/100001/picture", profiles.getChild("FACEBOOK").getChildText("IMAGE_URL"));

		// Follows the token page, the authorize dialog and /getOautCodeFa in turn, each time via
		// the Location header, since call never follows redirects.
		reply = AppHarness.completeFacebookRegistration("100001");
		assertEquals(302, reply.status);
		assertTrue(reply.location, reply.location.endsWith("/RegistrationUserDone.jsp"));
		// Only the start of the token is compared.
		assertTrue(AppHarness.accessToken("100001").startsWith("123456789012345|"));
	}

	@Test
	public void alreadyRegisteredEmailFails() throws Exception {
		AppHarness.register("bob@example.com", "addtwitteruser", "on", "twitter_username", "bob_tweets");
		// A different email registers even though Bob's profile is already in the list.
		AppHarness.Reply reply = AppHarness.register("carla@example.com", "addyoutubeuser", "on", "youtube_username",
				"carlatube");
		assertTrue(reply.location, reply.location.endsWith("/RegistrationUserDone.jsp"));

		reply = AppHarness.register("BOB@example.com", "addslideshareuser", "on", "slideshare_username", "bobslides");
		// BOB differs from bob only in case, so it fails and the list keeps 2 users.
		assertTrue(reply.location, reply.location.endsWith("/RegistrationUserFail.jsp"));
		List<?> users = XPath.selectNodes(AppHarness.usersList(), "//USER");
		assertEquals(2, users.size());
	}

	@Test
	public void concurrentRegistrationsAreAllKept() throws Exception {
		AppHarness.register("first@example.com", "addtwitteruser", "on", "twitter_username", "AliceTweets");
		ExecutorService pool = Executors.newFixedThreadPool(6);
		List<Future<AppHarness.Reply>> replies = new ArrayList<Future<AppHarness.Reply>>();
		for (int i = 0; i < 6; i++) {
			final String email = "user" + i + "@example.com";
			// All six use the Twitter name AliceTweets: one profile name can belong to several
			// users, and only the emails differ.
			replies.add(pool.submit(() -> AppHarness.register(email, "addtwitteruser", "on", "twitter_username", "AliceTweets")));
		}
		// get() waits for each registration, so all six are finished before the list is read.
		for (Future<AppHarness.Reply> reply : replies)
			assertTrue(reply.get().location, reply.get().location.endsWith("/RegistrationUserDone.jsp"));
		pool.shutdown();
		// 7 is the first user plus the six concurrent ones. Each entry under /proc/self/fd is an
		// open descriptor of this JVM, which also runs Jetty, so none may resolve to the users
		// list.
		assertEquals(7, XPath.selectNodes(AppHarness.usersList(), "//USER").size());
		// the users list is closed after each write
		for (File fd : new File("/proc/self/fd").listFiles())
			assertFalse(fd.getCanonicalPath().equals(AppHarness.USERS_LIST.getCanonicalPath()));
	}
}
