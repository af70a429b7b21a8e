package social.util.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.restfb.types.User;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

import social.util.AppHarness;

/**
 * Facebook user search, ten a page, with a token from the Facebook registration.
 */
public class UserSearchTest {

	/**
	 * Drains the iterator, so each one can be read only once; every doSearch call hands out a new
	 * one.
	 */
	private static List<String> names(Iterator<User> users) {
		List<String> names = new ArrayList<String>();
		while (users.hasNext())
			names.add(users.next().getName());
		return names;
	}

	@Test
	public void searchesAndPages() throws Exception {
		AppHarness.start();
		// The list is deleted first so it holds only this run's registration when accessToken
		// reads it.
		AppHarness.USERS_LIST.delete();
		AppHarness.register("giulia@example.com", "addfacebookuser", "on", "facebook_id", "100002");
		AppHarness.completeFacebookRegistration("100002");
		String token = AppHarness.accessToken("100002");

		UserSearch search = new UserSearch(token);
		List<String> found = names(search.doSearch("Rossi", 0));
		// Ten from offset 0 plus three from offset 10 gives 13 matching users, so the first page
		// has a next page but no previous one.
		assertEquals(10, found.size());
		for (String name : found)
			assertTrue(name, name.contains("Rossi"));
		assertTrue(search.hasNext());
		assertFalse(search.hasPrev());

		// the same search, on the last page and back on the first
		assertEquals(3, names(search.doSearch("Rossi", 10)).size());
		assertFalse(search.hasNext());
		assertTrue(search.hasPrev());
		// Going back to offset 0 shows that the flags follow the latest call, not the first.
		search.doSearch("Rossi", 0);
		assertTrue(search.hasNext());
		assertFalse(search.hasPrev());
	}

	@Test
	public void refusedTokenFindsNothing() throws Exception {
		AppHarness.start();
		UserSearch search = new UserSearch("123456789012345|forged");
		assertFalse(search.doSearch("Rossi", 0).hasNext());
		assertFalse(search.hasNext());
		assertFalse(search.hasPrev());
	}

}
