package com.galretia.persistentmodel;

import com.galretia.utils.FileHelper;
import com.galretia.utils.UIProperties;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;

import org.w3c.dom.Element;

/**
 * Directory of RSS news feeds, by category (file "rssdir.xml", see CategoryDirectory):
 * <pre>&lt;RSSDirectory&gt;&lt;Category name="News"&gt;&lt;RSS id url title description language explicit html image date hidden/&gt;...</pre>
 */
public final class RSSDirectory extends CategoryDirectory<RSSReference> {

    public static final Comparator<RSSReference> TITLECOMPARATOR = new Comparator<RSSReference>() {
        public int compare(RSSReference ref1, RSSReference ref2) {
            return compareText(ref1.getTitle(), ref2.getTitle());
        }
    };

    public static final Comparator<RSSReference> TITLECOMPARATOR_DEC = Collections.reverseOrder(TITLECOMPARATOR);

    public static final Comparator<RSSReference> DATECOMPARATOR = new Comparator<RSSReference>() {
        public int compare(RSSReference ref1, RSSReference ref2) {
            int result = compareDate(ref1.getDate(), ref2.getDate());
            return (result != 0) ? result : compareText(ref1.getTitle(), ref2.getTitle());
        }
    };

    public static final Comparator<RSSReference> DATECOMPARATOR_DEC = Collections.reverseOrder(DATECOMPARATOR);

    public static final Comparator<RSSReference> RATINGCOMPARATOR = new Comparator<RSSReference>() {
        public int compare(RSSReference ref1, RSSReference ref2) {
            int result = compareText(ref1.getExplicit(), ref2.getExplicit());
            return (result != 0) ? result : compareText(ref1.getTitle(), ref2.getTitle());
        }
    };

    public static final Comparator<RSSReference> RATINGCOMPARATOR_DEC = Collections.reverseOrder(RATINGCOMPARATOR);

    public static final Comparator<RSSReference> LANGCOMPARATOR = new Comparator<RSSReference>() {
        public int compare(RSSReference ref1, RSSReference ref2) {
            int result = compareLanguage(ref1.getLanguage(), ref2.getLanguage());
            return (result != 0) ? result : compareText(ref1.getTitle(), ref2.getTitle());
        }
    };

    public static final Comparator<RSSReference> LANGCOMPARATOR_DEC = Collections.reverseOrder(LANGCOMPARATOR);

    private static RSSDirectory theInstance = null;

    /**
     * @return the RSS directory
     */
    public static synchronized RSSDirectory getInstance() {
        if (theInstance == null)
            theInstance = new RSSDirectory();
        return theInstance;
    }

    private RSSDirectory() {
        super("rssdir");
    }

    public void addRSS(String category, RSSReference rss) {
        add(category, rss);
    }

    public void removeRSS(String category, RSSReference rss) {
        remove(category, rss);
    }

    public RSSReference getRSSByURL(String url) {
        return getByURL(url);
    }

    /**
     * @param cats category names
     * @param comparator sort order
     * @return the feeds of these categories, each once, sorted
     */
    public Iterator<RSSReference> getSortedRSSIteratorByCategories(String[] cats, Comparator<RSSReference> comparator) {
        return getSortedIterator(cats, comparator);
    }

    @Override
    protected String getRootTag() {
        return "RSSDirectory";
    }

    @Override
    protected String getEntryTag() {
        return "RSS";
    }

    @Override
    protected RSSReference readEntry(Element element) {
        RSSReference rss = new RSSReference();
        return readFeed(rss, element) ? rss : null;
    }

    @Override
    protected void writeEntry(RSSReference rss, Element element) {
        writeFeed(rss, element);
    }

    @Override
    protected String getEntryId(RSSReference rss) {
        return rss.getId();
    }

    @Override
    protected String getEntryURL(RSSReference rss) {
        return rss.getRssURL();
    }

    @Override
    protected RSSReference newEntry(String url, String title, String description, String htmlURL) {
        RSSReference rss = new RSSReference();
        fillNewFeed(rss, url, title, description, htmlURL);
        return rss;
    }

    /**
     * Reads the attributes shared by RSS feeds and podcasts.
     * @return false if the element has no address
     */
    static boolean readFeed(RSSReference feed, Element element) {
        String url = UIProperties.replaceServer(element.getAttribute("url"));
        if (url.length() == 0)
            return false;
        feed.setRssURL(url);
        feed.setId(element.getAttribute("id").length() > 0 ? element.getAttribute("id") : FileHelper.md5FromString(url));
        feed.setTitle(element.getAttribute("title"));
        feed.setDescription(element.getAttribute("description"));
        feed.setLanguage(element.getAttribute("language"));
        feed.setExplicit(element.getAttribute("explicit"));
        feed.setHtmlURL(element.getAttribute("html"));
        feed.setImageURL(element.getAttribute("image"));
        feed.setHidden(Boolean.parseBoolean(element.getAttribute("hidden")));
        try {
            if (element.getAttribute("date").length() > 0)
                feed.setDate(new Date(Long.parseLong(element.getAttribute("date"))));
        } catch (NumberFormatException e) {
            feed.setDate(null);
        }
        return true;
    }

    /**
     * Writes the attributes shared by RSS feeds and podcasts.
     */
    static void writeFeed(RSSReference feed, Element element) {
        element.setAttribute("id", feed.getId());
        element.setAttribute("url", feed.getRssURL());
        element.setAttribute("title", feed.getTitle());
        element.setAttribute("description", feed.getDescription());
        element.setAttribute("language", feed.getLanguage());
        element.setAttribute("explicit", feed.getExplicit());
        element.setAttribute("html", feed.getHtmlURL());
        element.setAttribute("image", feed.getImageURL());
        element.setAttribute("date", feed.getDate() == null ? "" : String.valueOf(feed.getDate().getTime()));
        element.setAttribute("hidden", String.valueOf(feed.isHidden()));
    }

    /**
     * Fills a feed found in an OPML file.
     */
    static void fillNewFeed(RSSReference feed, String url, String title, String description, String htmlURL) {
        feed.setRssURL(url);
        feed.setId(FileHelper.md5FromString(url));
        feed.setTitle(title);
        feed.setDescription(description);
        feed.setHtmlURL(htmlURL);
    }

    /**
     * Compares two dates, unknown first.
     */
    static int compareDate(Date date1, Date date2) {
        if (date1 == null)
            return (date2 == null) ? 0 : -1;
        if (date2 == null)
            return 1;
        return date1.compareTo(date2);
    }
}
