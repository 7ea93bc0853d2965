package com.galretia.persistentmodel;

import com.galretia.basetype.RSSChannel;
import com.galretia.basetype.RSSParserDOM;
import com.galretia.exceptions.ExceptionCantDownloadFile;
import com.galretia.exceptions.ExceptionCantLoadFlowHistory;
import com.galretia.exceptions.ExceptionInterrupt;
import com.galretia.exceptions.GalreTiaException;
import com.galretia.interfaces.ProgressIndicator;
import com.galretia.userinterface.util.GCUtils;
import com.galretia.utils.CacheManager;
import com.galretia.utils.FileHelper;
import com.galretia.utils.MessageInfo;
import com.galretia.utils.SystemProperties;

import java.io.File;
import java.io.Serializable;
import java.util.Date;

import org.eclipse.swt.widgets.Display;

/**
 * An RSS feed of the RSS directory: its address and what is known of it (from the directory file,
 * then from the feed itself once loaded).
 */
public class RSSReference implements Serializable {

    private static final long serialVersionUID = 6135528416722316934L;

    /** size of the list icon */
    private static final int ICONSIZE = 32;

    /** md5 of the feed address */
    private String id = "";
    private String rssURL = "";
    private String title = "";
    private String description = "";
    /** language code (2 letters) */
    private String language = "";
    /** "yes", "clean" or "" */
    private String explicit = "";
    /** web site of the feed */
    private String htmlURL = "";
    /** address of the channel picture */
    private String imageURL = "";
    private Date date;
    private boolean hidden = false;
    /** the feed was loaded in this session */
    private transient boolean loaded = false;
    /** the last load failed */
    private transient boolean error = false;

    public RSSReference() {
    }

    /**
     * Downloads (or takes from the cache) and parses the feed, then copies its description
     * (title, description, language, rating, web site, date, picture) into the reference.
     * @param pi progress of the download, may be null
     * @return the feed read
     * @throws ExceptionCantLoadFlowHistory the feed cannot be downloaded or read
     */
    public RSSChannel loadRSS(ProgressIndicator pi) throws ExceptionCantLoadFlowHistory {
        RSSChannel channel = new RSSChannel();
        try {
            String localFile = CacheManager.getInstance().download(rssURL, pi, false);
            new RSSParserDOM(channel).parse(new File(localFile), rssURL);
        } catch (ExceptionCantDownloadFile e) {
            throw loadFailure(e);
        } catch (ExceptionInterrupt e) {
            throw loadFailure(e);
        } catch (ExceptionCantLoadFlowHistory e) {
            error = true;
            loaded = false;
            throw e;
        }
        fillFromChannel(channel);
        error = false;
        loaded = true;
        return channel;
    }

    /**
     * @return the exception telling the feed cannot be loaded, built from the download failure
     */
    private ExceptionCantLoadFlowHistory loadFailure(GalreTiaException cause) {
        error = true;
        loaded = false;
        ExceptionCantLoadFlowHistory ex = new ExceptionCantLoadFlowHistory();
        MessageInfo msg = cause.getMessageInfo();
        if (msg == null)
            msg = new MessageInfo(2, "ERR-DD-FIL001", "$err.CantOpenFile", rssURL);
        ex.setMessageInfo(msg);
        ex.initCause(cause);
        return ex;
    }

    /**
     * Copies the description of a loaded feed.
     * @param channel the feed read
     */
    protected void fillFromChannel(RSSChannel channel) {
        if (channel.getTitle() != null && channel.getTitle().length() > 0)
            title = channel.getTitle();
        if (channel.getDescription() != null)
            description = channel.getDescription();
        if (channel.getLanguage() != null && channel.getLanguage().length() > 0)
            language = channel.getLanguage();
        if (channel.getExplicit() != null)
            explicit = channel.getExplicit().toLowerCase();
        if (channel.getLink() != null)
            htmlURL = channel.getLink();
        if (channel.getImage() != null)
            imageURL = channel.getImage();
        if (channel.getPubDate() != null)
            date = channel.getPubDate();
        else if (channel.getLastDate() != null)
            date = channel.getLastDate();
    }

    /**
     * @param display the display (the icon is made in its thread)
     * @return the channel picture downloaded (local file), null if none
     */
    public String getBigIconName(Display display) {
        if (imageURL == null || imageURL.length() == 0)
            return null;
        try {
            return CacheManager.getInstance().download(imageURL, null, false);
        } catch (ExceptionCantDownloadFile e) {
            return null;
        } catch (ExceptionInterrupt e) {
            return null;
        }
    }

    /**
     * @param display the display (the icon is made in its thread)
     * @return the channel picture reduced to a 32 pixels icon (local file), null if none
     */
    public String getIconName(final Display display) {
        final String big = getBigIconName(display);
        if (big == null)
            return null;
        final String icon = SystemProperties.getInstance().getPodcachePath() + "d_" + id + "_" + ICONSIZE + ".png";
        if (!FileHelper.fileExist(icon) || new File(icon).lastModified() < new File(big).lastModified()) {
            Runnable scale = new Runnable() {
                public void run() {
                    GCUtils.scaleImage(display, big, icon, ICONSIZE, GCUtils.SKIN);
                }
            };
            if (display == null || display.getThread() == Thread.currentThread())
                scale.run();
            else if (!display.isDisposed())
                display.syncExec(scale);
        }
        return FileHelper.fileExist(icon) ? icon : null;
    }

    /**
     * @return true if the feed was loaded in this session, or its description is known and its cached copy
     * is still valid (as after a restart)
     */
    public boolean isLoaded() {
        return loaded || (hasPropertiesFilled() && CacheManager.getInstance().isCacheValid(rssURL));
    }

    /**
     * @return true if the last load failed
     */
    public boolean isError() {
        return error;
    }

    /**
     * @return true if the description of the feed is known without loading it
     */
    public boolean hasPropertiesFilled() {
        return title != null && title.length() > 0;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    /**
     * @return md5 of the feed address
     */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = (id == null) ? "" : id;
    }

    public String getRssURL() {
        return rssURL;
    }

    public void setRssURL(String rssURL) {
        this.rssURL = (rssURL == null) ? "" : rssURL;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = (title == null) ? "" : title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = (description == null) ? "" : description;
    }

    /**
     * @return the language code (2 letters), "" if unknown
     */
    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = (language == null) ? "" : language;
    }

    /**
     * @return "yes" for explicit content, "clean", or ""
     */
    public String getExplicit() {
        return explicit;
    }

    public void setExplicit(String explicit) {
        this.explicit = (explicit == null) ? "" : explicit;
    }

    /**
     * @return the web site of the feed
     */
    public String getHtmlURL() {
        return htmlURL;
    }

    public void setHtmlURL(String htmlURL) {
        this.htmlURL = (htmlURL == null) ? "" : htmlURL;
    }

    /**
     * @return the address of the channel picture
     */
    public String getImageURL() {
        return imageURL;
    }

    public void setImageURL(String imageURL) {
        this.imageURL = (imageURL == null) ? "" : imageURL;
    }

    /**
     * @return the date of the last publication, null if unknown
     */
    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }
}
