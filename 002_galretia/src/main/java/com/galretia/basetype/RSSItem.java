package com.galretia.basetype;

import java.io.Serializable;
import java.util.Date;

/**
 * One item (episode, news) of an RSS feed, with its enclosure (attached media) if any.
 */
public class RSSItem implements Serializable {

    private static final long serialVersionUID = 4280374164537102241L;

    private String title;
    private String guid;
    private String summary;
    private String subtitle;
    private String link;
    private Date date;
    /** duration in milliseconds, 0 when unknown */
    private int duration;
    private String enclosureURL;
    private long enclosureLength;
    /** MIME type of the enclosure */
    private String enclosureTypeString;

    public RSSItem() {
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    /**
     * @return the description of the item
     */
    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    /**
     * @return the web page of the item
     */
    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    /**
     * @return the publication date, null when unknown
     */
    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    /**
     * @return the duration in milliseconds, 0 when unknown
     */
    public int getDuration() {
        return duration;
    }

    /**
     * @param duration the duration in milliseconds
     */
    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getEnclosureURL() {
        return enclosureURL;
    }

    public void setEnclosureURL(String enclosureURL) {
        this.enclosureURL = enclosureURL;
    }

    /**
     * @return the size of the enclosure in bytes, 0 when unknown
     */
    public long getEnclosureLength() {
        return enclosureLength;
    }

    public void setEnclosureLength(long enclosureLength) {
        this.enclosureLength = enclosureLength;
    }

    /**
     * @return the MIME type of the enclosure
     */
    public String getEnclosureTypeString() {
        return enclosureTypeString;
    }

    public void setEnclosureTypeString(String enclosureTypeString) {
        this.enclosureTypeString = enclosureTypeString;
    }

    /**
     * @return true if the item has an attached media
     */
    public boolean hasEnclosure() {
        return enclosureURL != null && enclosureURL.length() > 0;
    }

    /**
     * @return the icon name (without size prefix) telling the kind of item: "audio.png",
     *         "video.png", "image.png" for an enclosure of that type, "podcast.png" for another
     *         enclosure, "rss.png" for a text item
     */
    public String getIconBaseName() {
        if (!hasEnclosure())
            return "rss.png";
        String type = (enclosureTypeString == null) ? "" : enclosureTypeString.toLowerCase();
        if (type.startsWith("audio/"))
            return "audio.png";
        if (type.startsWith("video/"))
            return "video.png";
        if (type.startsWith("image/"))
            return "image.png";
        return "podcast.png";
    }
}
