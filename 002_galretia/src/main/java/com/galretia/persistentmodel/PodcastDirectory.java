package com.galretia.persistentmodel;

import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.SystemProperties;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import org.w3c.dom.Element;

/**
 * Directory of podcasts, by category (file "poddir.xml", see CategoryDirectory):
 * <pre>&lt;PodcastDirectory&gt;&lt;Category name="News"&gt;&lt;Podcast id url title description language explicit html image date type score hidden/&gt;...</pre>
 * It also holds the podcast statistics logger.
 */
public final class PodcastDirectory extends CategoryDirectory<PodcastReference> {

    public static final Comparator<PodcastReference> TITLECOMPARATOR = new Comparator<PodcastReference>() {
        public int compare(PodcastReference ref1, PodcastReference ref2) {
            return compareText(ref1.getTitle(), ref2.getTitle());
        }
    };

    public static final Comparator<PodcastReference> TITLECOMPARATOR_DEC = Collections.reverseOrder(TITLECOMPARATOR);

    public static final Comparator<PodcastReference> DATECOMPARATOR = new Comparator<PodcastReference>() {
        public int compare(PodcastReference ref1, PodcastReference ref2) {
            int result = RSSDirectory.compareDate(ref1.getDate(), ref2.getDate());
            return (result != 0) ? result : compareText(ref1.getTitle(), ref2.getTitle());
        }
    };

    public static final Comparator<PodcastReference> DATECOMPARATOR_DEC = Collections.reverseOrder(DATECOMPARATOR);

    public static final Comparator<PodcastReference> SCORECOMPARATOR = new Comparator<PodcastReference>() {
        public int compare(PodcastReference ref1, PodcastReference ref2) {
            int result = compareNumber(ref1.getScore(), ref2.getScore());
            return (result != 0) ? result : compareText(ref1.getTitle(), ref2.getTitle());
        }
    };

    public static final Comparator<PodcastReference> SCORECOMPARATOR_DEC = Collections.reverseOrder(SCORECOMPARATOR);

    public static final Comparator<PodcastReference> CATEGCOMPARATOR = new Comparator<PodcastReference>() {
        public int compare(PodcastReference ref1, PodcastReference ref2) {
            LocaleMessageManager lmm = LocaleMessageManager.getInstance();
            int result = compareText(lmm.getMessage(ref1.getCategory()), lmm.getMessage(ref2.getCategory()));
            return (result != 0) ? result : compareText(ref1.getTitle(), ref2.getTitle());
        }
    };

    public static final Comparator<PodcastReference> CATEGCOMPARATOR_DEC = Collections.reverseOrder(CATEGCOMPARATOR);

    public static final Comparator<PodcastReference> TYPECOMPARATOR = new Comparator<PodcastReference>() {
        public int compare(PodcastReference ref1, PodcastReference ref2) {
            int result = compareNumber(ref1.getType(), ref2.getType());
            return (result != 0) ? result : compareText(ref1.getTitle(), ref2.getTitle());
        }
    };

    public static final Comparator<PodcastReference> TYPECOMPARATOR_DEC = Collections.reverseOrder(TYPECOMPARATOR);

    public static final Comparator<PodcastReference> LANGCOMPARATOR = new Comparator<PodcastReference>() {
        public int compare(PodcastReference ref1, PodcastReference ref2) {
            int result = compareLanguage(ref1.getLanguage(), ref2.getLanguage());
            return (result != 0) ? result : compareText(ref1.getTitle(), ref2.getTitle());
        }
    };

    public static final Comparator<PodcastReference> LANGCOMPARATOR_DEC = Collections.reverseOrder(LANGCOMPARATOR);

    public static final Comparator<PodcastReference> RATINGCOMPARATOR = new Comparator<PodcastReference>() {
        public int compare(PodcastReference ref1, PodcastReference ref2) {
            int result = compareText(ref1.getExplicit(), ref2.getExplicit());
            return (result != 0) ? result : compareText(ref1.getTitle(), ref2.getTitle());
        }
    };

    public static final Comparator<PodcastReference> RATINGCOMPARATOR_DEC = Collections.reverseOrder(RATINGCOMPARATOR);

    /** custom property holding the key of an encrypted (.xmc) podcast catalogue */
    private static final String CRYPTKEYPROPERTY = "PoddirXMLKey";

    private static PodcastDirectory theInstance = null;

    /** podcast statistics */
    private final PodLogger podLogger = new PodLogger();

    /**
     * @return the podcast directory
     */
    public static synchronized PodcastDirectory getInstance() {
        if (theInstance == null)
            theInstance = new PodcastDirectory();
        return theInstance;
    }

    private PodcastDirectory() {
        super("poddir");
    }

    /**
     * @return the logger sending podcast statistics (added, removed, synchronized)
     */
    public PodLogger getPodLogger() {
        return podLogger;
    }

    public void addPodcast(String category, PodcastReference podcast) {
        add(category, podcast);
    }

    public void removePodcast(String category, PodcastReference podcast) {
        remove(category, podcast);
    }

    public PodcastReference getPodcastByURL(String url) {
        return getByURL(url);
    }

    /**
     * @param cats category names
     * @param comparator sort order
     * @return the podcasts of these categories, each once, sorted
     */
    public Iterator<PodcastReference> getSortedPodcastIteratorByCategories(String[] cats,
            Comparator<PodcastReference> comparator) {
        return getSortedIterator(cats, comparator);
    }

    @Override
    protected String getRootTag() {
        return "PodcastDirectory";
    }

    @Override
    protected String getEntryTag() {
        return "Podcast";
    }

    @Override
    protected PodcastReference readEntry(Element element) {
        PodcastReference podcast = new PodcastReference();
        if (!RSSDirectory.readFeed(podcast, element))
            return null;
        try {
            if (element.getAttribute("type").length() > 0)
                podcast.setType(Integer.parseInt(element.getAttribute("type")));
            if (element.getAttribute("score").length() > 0)
                podcast.setScore(Double.parseDouble(element.getAttribute("score")));
        } catch (NumberFormatException e) {
            // unknown type or score: defaults kept
        }
        return podcast;
    }

    @Override
    protected void writeEntry(PodcastReference podcast, Element element) {
        RSSDirectory.writeFeed(podcast, element);
        element.setAttribute("type", String.valueOf(podcast.getType()));
        element.setAttribute("score", String.valueOf(podcast.getScore()));
    }

    @Override
    protected String getEntryId(PodcastReference podcast) {
        return podcast.getId();
    }

    @Override
    protected String getEntryURL(PodcastReference podcast) {
        return podcast.getRssURL();
    }

    @Override
    protected PodcastReference newEntry(String url, String title, String description, String htmlURL) {
        PodcastReference podcast = new PodcastReference();
        RSSDirectory.fillNewFeed(podcast, url, title, description, htmlURL);
        return podcast;
    }

    @Override
    protected void setEntryCategory(PodcastReference podcast, String category) {
        if (podcast.getCategory().length() == 0)
            podcast.setCategory(category);
    }

    @Override
    protected String getCryptKey() {
        return SystemProperties.getInstance().getCustomProperty(CRYPTKEYPROPERTY);
    }
}
