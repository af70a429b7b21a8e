package social.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Validation of profile names through /SocialUserDataValidation, against the stand-in's users.
 */
public class SocialUserDataValidationTest {

	/**
	 * No session cookie is sent, so validation works without a login, and only the body is
	 * checked, not the status.
	 */
	private static String validate(String socialType, String name) throws Exception {
		return AppHarness.call("POST", "SocialUserDataValidation", null, "fieldToValidate", name, "socialType",
				socialType).body;
	}

	@Test
	public void knownProfilesAreValid() throws Exception {
		assertEquals("<valid>true</valid>", validate("twitter", "AliceTweets"));
		assertEquals("<valid>true</valid>", validate("youtube", "bobclips"));
		assertEquals("<valid>true</valid>", validate("slideshare", "alicedecks"));
	}

	@Test
	public void unknownProfilesAreNotValid() throws Exception {
		assertEquals("<valid>false</valid>", validate("twitter", "nosuchtweeter"));
		assertEquals("<valid>false</valid>", validate("youtube", "nosuchchannel"));
		assertEquals("<valid>false</valid>", validate("slideshare", "nosuchdecks"));
	}
}
