// Stand-in for the jslideshare library, written from the web app's calls: one Slideshow element of
// the SlideShare API v2 answer, with the detailed counts.
package com.benfante.jslideshare.messages;

import com.benfante.jslideshare.SlideShareConnectorImpl;
import com.benfante.jslideshare.SlideShareException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import org.w3c.dom.Element;

public class Slideshow {
    private final long id;
    private final String title, description, permalink, thumbnail;
    private final Date creation;
    private final int views, numComments, numDownloads, numFavorites;

    public Slideshow(Element e) {
        id = Long.parseLong(SlideShareConnectorImpl.text(e, "ID"));
        title = SlideShareConnectorImpl.text(e, "Title");
        description = SlideShareConnectorImpl.text(e, "Description");
        permalink = SlideShareConnectorImpl.text(e, "URL");
        thumbnail = SlideShareConnectorImpl.text(e, "ThumbnailURL");
        try {
            creation = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US).parse(SlideShareConnectorImpl.text(e, "Created"));
        } catch (ParseException x) {
            throw new SlideShareException(-1, "Unreadable Created date of slideshow " + id, x);
        }
        views = count(e, "NumViews");
        numComments = count(e, "NumComments");
        numDownloads = count(e, "NumDownloads");
        numFavorites = count(e, "NumFavorites");
    }

    private static int count(Element e, String name) {
        String v = SlideShareConnectorImpl.text(e, name);
        return v.isEmpty() ? 0 : Integer.parseInt(v);
    }

    public long getId() { return id; }
    public String getTitle() { return title; }
    public String getDescription() { return description; }
    public String getPermalink() { return permalink; }
    public String getThumbnail() { return thumbnail; }
    public Date getCreation() { return creation; }
    public int getViews() { return views; }
    public int getNumComments() { return numComments; }
    public int getNumDownloads() { return numDownloads; }
    public int getNumFavorites() { return numFavorites; }
}
