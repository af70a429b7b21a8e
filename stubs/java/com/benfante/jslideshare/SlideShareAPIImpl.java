// Stand-in for the jslideshare library, written from the web app's calls: the two SlideShare API v2
// calls that SlideShareUp and SocialUserDataValidation make.
package com.benfante.jslideshare;

import com.benfante.jslideshare.messages.Slideshow;
import com.benfante.jslideshare.messages.User;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SlideShareAPIImpl {
    private final SlideShareConnectorImpl connector;

    public SlideShareAPIImpl(SlideShareConnectorImpl connector) {
        this.connector = connector;
    }

    /** The user's slideshows, with their counts (get_slideshows_by_user, detailed=1). */
    public User getSlideshowByUser(String username) {
        Map<String, String> p = new LinkedHashMap<String, String>();
        p.put("username_for", username);
        p.put("detailed", "1");
        Element root = connector.get("get_slideshows_by_user", p);
        List<Slideshow> shows = new ArrayList<Slideshow>();
        for (Element e : children(root, "Slideshow")) shows.add(new Slideshow(e));
        return new User(SlideShareConnectorImpl.text(root, "Name"), shows);
    }

    /** The usernames of the user's contacts (get_user_contacts). */
    public List<String> getUserContacts(String username) {
        Map<String, String> p = new LinkedHashMap<String, String>();
        p.put("username_for", username);
        List<String> names = new ArrayList<String>();
        for (Element e : children(connector.get("get_user_contacts", p), "Contact")) names.add(SlideShareConnectorImpl.text(e, "Username"));
        return names;
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> l = new ArrayList<Element>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && n.getNodeName().equals(name)) l.add((Element) n);
        return l;
    }
}
