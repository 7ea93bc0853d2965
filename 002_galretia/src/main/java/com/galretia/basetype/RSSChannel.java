package com.galretia.basetype;

import com.galretia.exceptions.ExceptionCantLoadFlowHistory;
import com.galretia.utils.MessageInfo;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.xml.sax.SAXException;

/**
 * An RSS feed as read by the RSS parser: channel description and items.
 */
public class RSSChannel implements Serializable {

    private static final long serialVersionUID = -2339817204664019934L;

    /** newest items first, items without date last */
    private static final Comparator<RSSItem> NEWESTFIRST = new Comparator<RSSItem>() {
        public int compare(RSSItem item1, RSSItem item2) {
            if (item1.getDate() == null)
                return (item2.getDate() == null) ? 0 : 1;
            if (item2.getDate() == null)
                return -1;
            return item2.getDate().compareTo(item1.getDate());
        }
    };

    /**
     * Tags the brand puts in its feeds to name the downloaded files (genre, podcast, artist, album).
     */
    public static class CustomTags implements Serializable {

        private static final long serialVersionUID = 1939426740390526616L;

        private String genre;
        private String podcastName;
        private String artist;
        private String album;

        public String getGenre() {
            return genre;
        }

        public void setGenre(String genre) {
            this.genre = genre;
        }

        public String getPodcastName() {
            return podcastName;
        }

        public void setPodcastName(String podcastName) {
            this.podcastName = podcastName;
        }

        public String getArtist() {
            return artist;
        }

        public void setArtist(String artist) {
            this.artist = artist;
        }

        public String getAlbum() {
            return album;
        }

        public void setAlbum(String album) {
            this.album = album;
        }
    }

    private String title;
    private String link;
    private String description;
    /** language code (2 letters) */
    private String language;
    private String copyright;
    /** address of the channel picture; null until one is found */
    private String image = null;
    private String keywords;
    /** "yes", "clean" or other */
    private String explicit;
    private Date pubDate;
    /** date of the newest item */
    private Date lastDate;
    private ArrayList<RSSItem> rssItems = new ArrayList<RSSItem>();
    private final CustomTags customTags = new CustomTags();
    /** message of the last load failure */
    private MessageInfo error;

    public RSSChannel() {
    }

    /**
     * Records that the feed cannot be loaded and throws the matching exception.
     * @param sender the feed address
     * @param cause the parser failure, or null when the document is not an RSS feed
     * @throws ExceptionCantLoadFlowHistory always
     */
    public void cantLoadFlowHistory(String sender, Exception cause) throws ExceptionCantLoadFlowHistory {
        MessageInfo msg;
        if (cause instanceof SAXException)
            msg = new MessageInfo(2, "ERR-DD-XML001", "$err.MalformedXML", sender);
        else if (cause instanceof IOException)
            msg = new MessageInfo(2, "ERR-DD-FIL001", "$err.CantOpenFile", sender);
        else if (cause != null)
            msg = new MessageInfo(2, "ERR-DD-XML003", "$err.InvalidXMLConfig", sender);
        else
            msg = new MessageInfo(2, "ERR-DD-XML004", "$err.BadRootTag", sender);
        if (cause != null && cause.getMessage() != null)
            msg.addDetail(cause.getMessage());
        error = msg;
        ExceptionCantLoadFlowHistory ex = new ExceptionCantLoadFlowHistory();
        ex.setMessageInfo(msg);
        if (cause != null)
            ex.initCause(cause);
        throw ex;
    }

    /**
     * @return the message of the last load failure, null if none
     */
    public MessageInfo getError() {
        return error;
    }

    /**
     * @return the items, newest first
     */
    public List<RSSItem> getSortedRssItems() {
        List<RSSItem> sorted = new ArrayList<RSSItem>(rssItems);
        Collections.sort(sorted, NEWESTFIRST);
        return sorted;
    }

    /**
     * @return the items in feed order
     */
    public ArrayList<RSSItem> getRssItems() {
        return rssItems;
    }

    public void setRssItems(ArrayList<RSSItem> rssItems) {
        this.rssItems = (rssItems == null) ? new ArrayList<RSSItem>() : rssItems;
    }

    public void addItem(RSSItem item) {
        rssItems.add(item);
    }

    public CustomTags getCustomTags() {
        return customTags;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * @return the web site of the feed
     */
    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getCopyright() {
        return copyright;
    }

    public void setCopyright(String copyright) {
        this.copyright = copyright;
    }

    /**
     * @return the address of the channel picture, null if none
     */
    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getKeywords() {
        return keywords;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    public String getExplicit() {
        return explicit;
    }

    public void setExplicit(String explicit) {
        this.explicit = explicit;
    }

    public Date getPubDate() {
        return pubDate;
    }

    public void setPubDate(Date pubDate) {
        this.pubDate = pubDate;
    }

    /**
     * @return the date of the newest item, null if none has a date
     */
    public Date getLastDate() {
        return lastDate;
    }

    public void setLastDate(Date lastDate) {
        this.lastDate = lastDate;
    }
}
