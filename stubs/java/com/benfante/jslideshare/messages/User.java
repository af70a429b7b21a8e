// Stand-in for the jslideshare library, written from the web app's calls: the answer of
// get_slideshows_by_user.
package com.benfante.jslideshare.messages;

import java.util.List;

public class User {
    private final String name;
    private final List<Slideshow> slideshows;

    public User(String name, List<Slideshow> slideshows) {
        this.name = name;
        this.slideshows = slideshows;
    }

    public String getName() {
        return name;
    }

    public List<Slideshow> getSlideshows() {
        return slideshows;
    }
}
