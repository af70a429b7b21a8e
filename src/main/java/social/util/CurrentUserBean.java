package social.util;

/**
 * Holds the logged-in user: name, surname and the profile names of the social networks, read
 * from the 'USER' element of the users list. It is stored in the session as 'currentUser'.
 */
public class CurrentUserBean {

	private String name;
	private String surName;
	private String youTubeUsername;
	private String twitterUsername;
	private String facebookId;
	private String slideShareUsername;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSurName() {
		return surName;
	}

	public void setSurName(String surName) {
		this.surName = surName;
	}

	public String getYouTubeUsername() {
		return youTubeUsername;
	}

	public void setYouTubeUsername(String youTubeUsername) {
		this.youTubeUsername = youTubeUsername;
	}

	public String getTwitterUsername() {
		return twitterUsername;
	}

	public void setTwitterUsername(String twitterUsername) {
		this.twitterUsername = twitterUsername;
	}

	public String getFacebookId() {
		return facebookId;
	}

	public void setFacebookId(String facebookId) {
		this.facebookId = facebookId;
	}

	public String getSlideShareUsername() {
		return slideShareUsername;
	}

	public void setSlideShareUsername(String slideShareUsername) {
		this.slideShareUsername = slideShareUsername;
	}
}
