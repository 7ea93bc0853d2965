package com.galretia.engine;

import com.galretia.basetype.RSSItem;
import com.galretia.utils.XMLHelper;

import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * One item of the history of a flow: an episode or a news of a feed, or the file of a media flow.
 * Saved as an &lt;Item&gt; element under &lt;History&gt; in the wallet documents (.iwt).
 */
public final class FlowHistoryItem {

    public static final String ITEM = "Item";

    /** identifier of the item in its flow (the history item id of its ItemIdentifier) */
    private int uid;

    /** what the feed says of the item (never null) */
    private RSSItem rssItem = new RSSItem();

    /** title given by the user, null if none */
    private String customTitle = null;

    /** selected for the synchronisation */
    private boolean selected = false;

    /** local file of the item (downloaded, written, or the media file itself), "" if none yet */
    private String file = "";

    public FlowHistoryItem(int uid) {
        this.uid = uid;
    }

    /**
     * @param copy item to copy (the RSS item is shared: it is not changed once read)
     */
    public FlowHistoryItem(FlowHistoryItem copy) {
        this.uid = copy.uid;
        this.rssItem = copy.rssItem;
        this.customTitle = copy.customTitle;
        this.selected = copy.selected;
        this.file = copy.file;
    }

    public int getUid() {
        return uid;
    }

    public RSSItem getRssItem() {
        return rssItem;
    }

    public void setRssItem(RSSItem rssItem) {
        this.rssItem = (rssItem == null) ? new RSSItem() : rssItem;
    }

    public String getCustomTitle() {
        return customTitle;
    }

    public void setCustomTitle(String customTitle) {
        this.customTitle = customTitle;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = (file == null) ? "" : file;
    }

    /**
     * @return the title to show: the custom one, else the one of the feed
     */
    public String getTitle() {
        if (customTitle != null && customTitle.length() > 0) {
            return customTitle;
        }
        return rssItem.getTitle();
    }

    /**
     * @param other an item of a newer version of the same feed
     * @return true if both describe the same episode (same guid, else same enclosure, else same title and date)
     */
    public boolean isSameAs(RSSItem other) {
        if (notEmpty(rssItem.getGuid()) && notEmpty(other.getGuid())) {
            return rssItem.getGuid().equals(other.getGuid());
        }
        if (notEmpty(rssItem.getEnclosureURL()) && notEmpty(other.getEnclosureURL())) {
            return rssItem.getEnclosureURL().equals(other.getEnclosureURL());
        }
        return equal(rssItem.getTitle(), other.getTitle()) && equal(rssItem.getDate(), other.getDate());
    }

    private static boolean notEmpty(String value) {
        return value != null && value.length() > 0;
    }

    private static boolean equal(Object a, Object b) {
        return (a == null) ? (b == null) : a.equals(b);
    }

    /**
     * Read an &lt;Item&gt; element.
     */
    public static FlowHistoryItem load(Element element) {
        FlowHistoryItem item = new FlowHistoryItem(XMLHelper.getIntegerAttribute(element, "uid", 0));
        RSSItem rss = new RSSItem();
        rss.setTitle(attribute(element, "title"));
        rss.setGuid(attribute(element, "guid"));
        rss.setSummary(attribute(element, "summary"));
        rss.setSubtitle(attribute(element, "subtitle"));
        rss.setLink(attribute(element, "link"));
        String date = element.getAttribute("date");
        if (date.length() > 0) {
            try {
                rss.setDate(new Date(Long.parseLong(date)));
            }
            catch (NumberFormatException e) {
                rss.setDate(null);
            }
        }
        rss.setDuration(XMLHelper.getIntegerAttribute(element, "duration", 0));
        rss.setEnclosureURL(attribute(element, "url"));
        String length = element.getAttribute("length");
        if (length.length() > 0) {
            try {
                rss.setEnclosureLength(Long.parseLong(length));
            }
            catch (NumberFormatException e) {
                rss.setEnclosureLength(0);
            }
        }
        rss.setEnclosureTypeString(attribute(element, "type"));
        item.rssItem = rss;
        String custom = element.getAttribute("customtitle");
        item.customTitle = (custom.length() > 0) ? custom : null;
        item.selected = XMLHelper.getBooleanAttribute(element, "selected");
        item.file = element.getAttribute("file");
        return item;
    }

    /** @return the attribute, null when it is absent or empty (the RSS items leave unknown fields null) */
    private static String attribute(Element element, String name) {
        String value = element.getAttribute(name);
        return (value.length() > 0) ? value : null;
    }

    /**
     * Write this item as an &lt;Item&gt; element.
     */
    public Element save(Document doc) {
        Element element = doc.createElement(ITEM);
        element.setAttribute("uid", String.valueOf(uid));
        setAttribute(element, "title", rssItem.getTitle());
        setAttribute(element, "guid", rssItem.getGuid());
        setAttribute(element, "summary", rssItem.getSummary());
        setAttribute(element, "subtitle", rssItem.getSubtitle());
        setAttribute(element, "link", rssItem.getLink());
        if (rssItem.getDate() != null) {
            element.setAttribute("date", String.valueOf(rssItem.getDate().getTime()));
        }
        if (rssItem.getDuration() > 0) {
            element.setAttribute("duration", String.valueOf(rssItem.getDuration()));
        }
        setAttribute(element, "url", rssItem.getEnclosureURL());
        if (rssItem.getEnclosureLength() > 0) {
            element.setAttribute("length", String.valueOf(rssItem.getEnclosureLength()));
        }
        setAttribute(element, "type", rssItem.getEnclosureTypeString());
        setAttribute(element, "customtitle", customTitle);
        element.setAttribute("selected", String.valueOf(selected));
        setAttribute(element, "file", file);
        return element;
    }

    private static void setAttribute(Element element, String name, String value) {
        if (value != null && value.length() > 0) {
            element.setAttribute(name, value);
        }
    }
}
