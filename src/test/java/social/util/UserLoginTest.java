/*
 * Before each test, empties the database and the users list and registers one user with only a
 * Twitter profile. A login with that email must answer true and give a cookie under which the
 * charts servlet reads that user's Twitter rows.
 */
package social.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * Log-in through /UserLogin: the session's user is the one that the charts are built for.
 */
public class UserLoginTest {

	@Before
	public void registerUser() throws Exception {
		AppHarness.start();
		AppHarness.emptyDatabase();
		// Deleting the list leaves Carla as its only user.
		AppHarness.USERS_LIST.delete();
		AppHarness.register("carla@example.com", "addtwitteruser", "on", "twitter_username", "CarlaT");
	}

	@Test
	public void registeredUserLogsIn() throws Exception {
		// A different case still matches, because UserLogin lowercases the email before hashing it
		// into the USER id.
		AppHarness.Reply reply = AppHarness.call("POST", "UserLogin", null, "email", "Carla@Example.com");
		assertEquals("<valid>true</valid>", reply.body);
		AppHarness.update("INSERT INTO tt_state (username,value,date,type_value) VALUES ('CarlaT',5,?,'init')",
				AppHarness.daysAgo(1));
		String chart = AppHarness.call("GET", "ChartsDataGeneratorDispatcher", reply.cookie, "charts_type",
				"all_tt_user_charts").body;
		// The series shows up only if the session user carries the Twitter name CarlaT registered
		// above.
		assertTrue(chart, chart.startsWith(AppHarness.daysAgo(1) + "\ntt_state\n"));
	}

	@Test
	public void unknownEmailDoesNotLogIn() throws Exception {
		// No USER id matches, so no session user is set and the answer is false.
		assertEquals("<valid>false</valid>", AppHarness.call("POST", "UserLogin", null, "email", "nobody@example.com").body);
	}
}
