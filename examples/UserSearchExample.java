import com.restfb.types.User;

import java.util.Iterator;

import social.util.facebook.UserSearch;

/**
 * Searches Facebook users by name with social.util.facebook.UserSearch, and prints the names
 * found (ten a page) and whether a next and a previous page exist.
 * Arguments: access token, name, and optionally the offset.
 */
public class UserSearchExample {

	public static void main(String[] args) {
		UserSearch search = new UserSearch(args[0]);
		Iterator<User> users = search.doSearch(args[1], args.length > 2 ? Integer.parseInt(args[2]) : 0);
		while (users.hasNext())
			System.out.println(users.next().getName());
		System.out.println("hasNext=" + search.hasNext() + " hasPrev=" + search.hasPrev());
	}
}
