package social.util.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static social.util.AppHarness.queryInt;

import java.nio.file.Files;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.quartz.Scheduler;
import org.quartz.Trigger;
import org.quartz.impl.StdSchedulerFactory;

import social.util.AppHarness;

/**
 * The daily socialDB update, run as the scheduler runs it, for users registered through the web
 * app (Facebook completed through /getOautCodeFa), against the stand-in's data.
 */
public class SocialDBUpdateJobTest {

	@Before
	public void registerUsers() throws Exception {
		AppHarness.start();
		AppHarness.restoreStandIn();
		AppHarness.emptyDatabase();
		AppHarness.USERS_LIST.delete();
		AppHarness.register("alice@example.com", "addtwitteruser", "on", "twitter_username", "AliceTweets",
				"addyoutubeuser", "on", "youtube_username", "alicevideos", "addslideshareuser", "on",
				"slideshare_username", "alicedecks", "addfacebookuser", "on", "facebook_id", "100001");
		// Completes the OAuth round trip that stores alice's Facebook access token in the users
		// list.
		AppHarness.completeFacebookRegistration("100001");
	}

	private static void runUpdate() throws Exception {
		// Calls execute in the test's own thread with a null context, instead of waiting for the
		// trigger.
		new SocialDBUpdateJob().execute(null);
	}

	/** The sum of the rows of a counter table for one owner and one type_value. */
	private static int counted(String table, String owner, String type) throws Exception {
		// COALESCE turns the NULL sum of no matching rows into -1, so a missing row is told apart
		// from rows summing to 0. For example, a tt_state update for alice gives -1 when her
		// status count did not grow. ownerColumn picks user_id for fb_ tables, username for tt_,
		// *_friend and yt_favorite, video_id for the other yt_ tables, and slide_id otherwise.
		return queryInt("SELECT COALESCE(SUM(value),-1) FROM " + table + " WHERE " + AppHarness.ownerColumn(table)
				+ "=? AND type_value=?",
				owner, type);
	}

	/**
	 * The caller names the column here, for tables whose owner column falls outside ownerColumn's
	 * rule, such as fb_post's source_id.
	 */
	private static int rows(String table, String column, String owner) throws Exception {
		return queryInt("SELECT COUNT(*) FROM " + table + " WHERE " + column + "=?", owner);
	}

	@Test
	public void firstRunFillsEveryNetwork() throws Exception {
		runUpdate();
		// YouTube: the videos published before today, with their counters
		assertEquals(3, counted("yt_friend", "alicevideos", "init"));
		assertEquals(3, counted("yt_favorite", "alicevideos", "init"));
		assertEquals(3, rows("yt_video_info", "username", "alicevideos"));
		// Per-video counters are keyed by video id rather than by the YouTube username.
		assertEquals(1520, counted("yt_view", "aliVid00001", "init"));
		assertEquals(3, counted("yt_comment", "aliVid00001", "init"));
		assertEquals(1, counted("yt_video_response", "aliVid00001", "init"));
		// SlideShare: the slideshows created before today
		assertEquals(2, counted("ss_friend", "alicedecks", "init"));
		assertEquals(2, rows("ss_slide_info", "username", "alicedecks"));
		assertEquals(900, counted("ss_view", "3001001", "init"));
		assertEquals(7, counted("ss_comment", "3001001", "init"));
		assertEquals(45, counted("ss_download", "3001001", "init"));
		assertEquals(12, counted("ss_favorite", "3001001", "init"));
		// Twitter
		assertEquals(1, rows("tt_user", "user_id", "1001"));
		assertEquals(1234, counted("tt_state", "AliceTweets", "init"));
		assertEquals(180, counted("tt_following", "AliceTweets", "init"));
		assertEquals(240, counted("tt_follower", "AliceTweets", "init"));
		assertEquals(31, counted("tt_favourite", "AliceTweets", "init"));
		// Facebook: the last 30 days, and the counts
		assertEquals(1, rows("fb_user", "user_id", "100001"));
		assertEquals(3, rows("fb_status", "user_id", "100001"));
		assertEquals(3, rows("fb_post", "source_id", "100001"));
		// fb_comment is counted through a join with its posts; the database was emptied, so the
		// posts are the ones stored for alice.
		assertEquals(3, queryInt("SELECT COUNT(*) FROM fb_comment c JOIN fb_post p ON c.post_id=p.post_id"));
		assertEquals(2, rows("fb_album", "user_id", "100001"));
		assertEquals(2, rows("fb_event_joined", "user_id", "100001"));
		assertEquals(2, rows("fb_link", "user_id", "100001"));
		assertEquals(2, rows("fb_photo_tag", "subject_id", "100001"));
		assertEquals(2, rows("fb_video", "owner_id", "100001"));
		assertEquals(1, rows("fb_video_tag", "subject_id", "100001"));
		assertEquals(6, counted("fb_like", "100001", "init"));
		assertEquals(31, counted("fb_photo", "100001", "init"));
		assertEquals(3, counted("fb_group", "100001", "init"));
		assertEquals(4, counted("fb_page_fan", "100001", "init"));
		assertEquals(2, counted("fb_post_tag_given", "100001", "init"));
		assertEquals(2, counted("fb_post_tag_received", "100001", "init"));
		assertEquals(3, counted("fb_friend", "100001", "init"));
	}

	@Test
	public void secondRunAddsOnlyTheGrowth() throws Exception {
		runUpdate();
		// Each edit raises one count: followers 240 to 250 gives 10, views 1520 to 1600 gives 80,
		// and views 900 to 950 gives 50. Connection 1502 turned into a user target adds one
		// friend.
		AppHarness.editStandIn("//twitter/user[@screenName='AliceTweets']", "followers", "250");
		AppHarness.editStandIn("//youtube/user/video[@id='aliVid00001']", "views", "1600");
		AppHarness.editStandIn("//slideshare/user/slideshow[@id='3001001']", "views", "950");
		AppHarness.editStandIn("//facebook/connection[@target_id='1502']", "target_type", "user");
		runUpdate();
		assertEquals(10, counted("tt_follower", "AliceTweets", "update"));
		assertEquals(80, counted("yt_view", "aliVid00001", "update"));
		assertEquals(50, counted("ss_view", "3001001", "update"));
		assertEquals(1, counted("fb_friend", "100001", "update"));
		// counts that did not grow add nothing
		assertEquals(-1, counted("tt_state", "AliceTweets", "update"));
		assertEquals(-1, counted("yt_comment", "aliVid00001", "update"));
		assertEquals(-1, counted("ss_download", "3001001", "update"));
		assertEquals(-1, counted("fb_group", "100001", "update"));
	}

	@Test
	public void refusalForOneUserLeavesTheOthersUpdated() throws Exception {
		AppHarness.register("giulia@example.com", "addtwitteruser", "on", "twitter_username", "nosuchtweeter",
				"addfacebookuser", "on", "facebook_id", "100002");
		AppHarness.completeFacebookRegistration("100002");
		String list = new String(Files.readAllBytes(AppHarness.USERS_LIST.toPath()), "UTF-8");
		// Swapping giulia's stored token for a forged one in the raw file makes her Facebook calls
		// refused, while alice's entry stays as it was.
		Files.write(AppHarness.USERS_LIST.toPath(), list.replace(AppHarness.accessToken("100002"), "forged").getBytes("UTF-8"));
		runUpdate();
		// giulia's Twitter name is unknown and her token refused, yet alice's counts still match
		// the first-run values.
		assertEquals(0, rows("tt_user", "username", "nosuchtweeter"));
		assertEquals(1234, counted("tt_state", "AliceTweets", "init"));
		assertEquals(0, rows("fb_user", "user_id", "100002"));
		assertEquals(3, counted("fb_friend", "100001", "init"));
	}

	@Test
	public void webAppStartSchedulesTheDailyUpdate() throws Exception {
		// Gets the scheduler by its default name, so it is the one the web app's start created,
		// not a new one.
		Scheduler scheduler = new StdSchedulerFactory().getScheduler();
		assertTrue(scheduler.isStarted());
		assertEquals(SocialDBUpdateJob.class, scheduler.getJobDetail("UpdateSocialDBJob", null).getJobClass());
		Trigger trigger = scheduler.getTrigger("UpdateSocialDBTrigger", null);
		Calendar next = Calendar.getInstance();
		next.setTime(trigger.getNextFireTime());
		// The trigger fires daily at 00:10, so the next fire time is at most one day away.
		assertEquals(0, next.get(Calendar.HOUR_OF_DAY));
		assertEquals(10, next.get(Calendar.MINUTE));
		assertTrue(trigger.getNextFireTime().getTime() - System.currentTimeMillis() <= 24 * 3600 * 1000L);
	}

	@Test
	public void unknownSlideShareUserLeavesTheNextUpdated() throws Exception {
		// giulia's unknown SlideShare name must not keep bob's slideshow from being stored.
		AppHarness.register("giulia@example.com", "addslideshareuser", "on", "slideshare_username", "nosuchdecks");
		AppHarness.register("bob@example.com", "addslideshareuser", "on", "slideshare_username", "bobslides");
		runUpdate();
		assertEquals(1, rows("ss_slide_info", "username", "bobslides"));
	}

	@Test
	public void videoTitleIsStoredAsPublished() throws Exception {
		// The Java literal holds a single backslash, and the query binds the title as a parameter,
		// so the stored title must match exactly.
		AppHarness.editStandIn("//youtube/user/video[@id='aliVid00002']", "title", "AC\\DC cover");
		runUpdate();
		assertEquals(1, queryInt("SELECT COUNT(*) FROM yt_video_info WHERE video_id='aliVid00002' AND title=?", "AC\\DC cover"));
	}

	@Test
	public void failingFeedLeavesTheOtherVideosAndUsersUpdated() throws Exception {
		AppHarness.register("bob@example.com", "addyoutubeuser", "on", "youtube_username", "bobclips");
		// alice's account is gone, so her uploads feed answers 404; the comments feed of bob's first
		// video answers a server error
		AppHarness.editStandIn("//youtube/user[@name='alicevideos']", "name", "alicegone");
		AppHarness.editStandIn("//youtube/user/video[@id='bobVid00001']/comment", "published", "never");
		runUpdate();
		// bob's first video fails on its comments feed and stores nothing, while his second is
		// still stored with its 88 views.
		assertEquals(0, rows("yt_video_info", "video_id", "bobVid00001"));
		assertEquals(1, rows("yt_video_info", "video_id", "bobVid00002"));
		assertEquals(88, counted("yt_view", "bobVid00002", "init"));
	}
}
