package com.galretia.persistentmodel;

import com.galretia.utils.FileHelper;
import com.galretia.utils.UIProperties;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import org.w3c.dom.Element;

/**
 * Directory of radios, by category (file "radiodir.xml", see CategoryDirectory):
 * <pre>&lt;RadioDirectory&gt;&lt;Category name="Music"&gt;&lt;Radio id url title html language explicit type format bitrate hidden/&gt;...</pre>
 */
public final class RadioDirectory extends CategoryDirectory<RadioReference> {

    public static final Comparator<RadioReference> TITLECOMPARATOR = new Comparator<RadioReference>() {
        public int compare(RadioReference ref1, RadioReference ref2) {
            return compareText(ref1.getTitle(), ref2.getTitle());
        }
    };

    public static final Comparator<RadioReference> TITLECOMPARATOR_DEC = Collections.reverseOrder(TITLECOMPARATOR);

    public static final Comparator<RadioReference> TYPECOMPARATOR = new Comparator<RadioReference>() {
        public int compare(RadioReference ref1, RadioReference ref2) {
            int result = compareNumber(ref1.getType(), ref2.getType());
            if (result == 0)
                result = compareText(ref1.getFormat(), ref2.getFormat());
            return (result != 0) ? result : compareText(ref1.getTitle(), ref2.getTitle());
        }
    };

    public static final Comparator<RadioReference> TYPECOMPARATOR_DEC = Collections.reverseOrder(TYPECOMPARATOR);

    public static final Comparator<RadioReference> BITRATECOMPARATOR = new Comparator<RadioReference>() {
        public int compare(RadioReference ref1, RadioReference ref2) {
            int result = compareNumber(ref1.getBitrate(), ref2.getBitrate());
            return (result != 0) ? result : compareText(ref1.getTitle(), ref2.getTitle());
        }
    };

    public static final Comparator<RadioReference> BITRATECOMPARATOR_DEC = Collections.reverseOrder(BITRATECOMPARATOR);

    public static final Comparator<RadioReference> RATINGCOMPARATOR = new Comparator<RadioReference>() {
        public int compare(RadioReference ref1, RadioReference ref2) {
            int result = compareText(ref1.getExplicit(), ref2.getExplicit());
            return (result != 0) ? result : compareText(ref1.getTitle(), ref2.getTitle());
        }
    };

    public static final Comparator<RadioReference> RATINGCOMPARATOR_DEC = Collections.reverseOrder(RATINGCOMPARATOR);

    public static final Comparator<RadioReference> LANGCOMPARATOR = new Comparator<RadioReference>() {
        public int compare(RadioReference ref1, RadioReference ref2) {
            int result = compareLanguage(ref1.getLanguage(), ref2.getLanguage());
            return (result != 0) ? result : compareText(ref1.getTitle(), ref2.getTitle());
        }
    };

    public static final Comparator<RadioReference> LANGCOMPARATOR_DEC = Collections.reverseOrder(LANGCOMPARATOR);

    private static RadioDirectory theInstance = null;

    /**
     * @return the radio directory
     */
    public static synchronized RadioDirectory getInstance() {
        if (theInstance == null)
            theInstance = new RadioDirectory();
        return theInstance;
    }

    private RadioDirectory() {
        super("radiodir");
    }

    public void addRadio(String category, RadioReference radio) {
        add(category, radio);
    }

    public void removeRadio(String category, RadioReference radio) {
        remove(category, radio);
    }

    /**
     * @param cats category names
     * @param comparator sort order
     * @return the radios of these categories, each once, sorted
     */
    public Iterator<RadioReference> getSortedRadioIteratorByCategories(String[] cats,
            Comparator<RadioReference> comparator) {
        return getSortedIterator(cats, comparator);
    }

    @Override
    protected String getRootTag() {
        return "RadioDirectory";
    }

    @Override
    protected String getEntryTag() {
        return "Radio";
    }

    @Override
    protected RadioReference readEntry(Element element) {
        String url = UIProperties.replaceServer(element.getAttribute("url"));
        if (url.length() == 0)
            return null;
        RadioReference radio = new RadioReference();
        radio.setStreamURL(url);
        radio.setId(element.getAttribute("id").length() > 0 ? element.getAttribute("id") : FileHelper.md5FromString(url));
        radio.setTitle(element.getAttribute("title"));
        radio.setHtmlURL(element.getAttribute("html"));
        radio.setLanguage(element.getAttribute("language"));
        radio.setExplicit(element.getAttribute("explicit"));
        radio.setFormat(element.getAttribute("format"));
        radio.setHidden(Boolean.parseBoolean(element.getAttribute("hidden")));
        try {
            if (element.getAttribute("type").length() > 0)
                radio.setType(Integer.parseInt(element.getAttribute("type")));
            if (element.getAttribute("bitrate").length() > 0)
                radio.setBitrate(Integer.parseInt(element.getAttribute("bitrate")));
        } catch (NumberFormatException e) {
            // unknown type or bitrate: defaults kept
        }
        return radio;
    }

    @Override
    protected void writeEntry(RadioReference radio, Element element) {
        element.setAttribute("id", radio.getId());
        element.setAttribute("url", radio.getStreamURL());
        element.setAttribute("title", radio.getTitle());
        element.setAttribute("html", radio.getHtmlURL());
        element.setAttribute("language", radio.getLanguage());
        element.setAttribute("explicit", radio.getExplicit());
        element.setAttribute("type", String.valueOf(radio.getType()));
        element.setAttribute("format", radio.getFormat());
        element.setAttribute("bitrate", String.valueOf(radio.getBitrate()));
        element.setAttribute("hidden", String.valueOf(radio.isHidden()));
    }

    @Override
    protected String getEntryId(RadioReference radio) {
        return radio.getId();
    }

    @Override
    protected String getEntryURL(RadioReference radio) {
        return radio.getStreamURL();
    }

    @Override
    protected RadioReference newEntry(String url, String title, String description, String htmlURL) {
        RadioReference radio = new RadioReference();
        radio.setStreamURL(url);
        radio.setId(FileHelper.md5FromString(url));
        radio.setTitle(title);
        radio.setHtmlURL(htmlURL);
        return radio;
    }
}
