package com.galretia.persistentmodel;

import java.io.Serializable;

/**
 * A radio of the radio directory: its stream address and description.
 */
public class RadioReference implements Serializable {

    private static final long serialVersionUID = 2551608797349011347L;

    /** md5 of the stream address */
    private String id = "";
    private String title = "";
    private String streamURL = "";
    /** web site of the radio */
    private String htmlURL = "";
    /** language code (2 letters) */
    private String language = "";
    /** "yes", "clean" or "" */
    private String explicit = "";
    /** 1 audio, 2 image, 3 video, 4 mixed */
    private int type = 1;
    /** stream format, e.g. "MP3" */
    private String format = "";
    /** bitrate in kbps, 0 if unknown */
    private int bitrate = 0;
    private boolean hidden = false;

    public RadioReference() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = (id == null) ? "" : id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = (title == null) ? "" : title;
    }

    public String getStreamURL() {
        return streamURL;
    }

    public void setStreamURL(String streamURL) {
        this.streamURL = (streamURL == null) ? "" : streamURL;
    }

    public String getHtmlURL() {
        return htmlURL;
    }

    public void setHtmlURL(String htmlURL) {
        this.htmlURL = (htmlURL == null) ? "" : htmlURL;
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
     * @return 1 audio, 2 image, 3 video, 4 mixed
     */
    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * @return the stream format, e.g. "MP3"
     */
    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = (format == null) ? "" : format;
    }

    /**
     * @return the bitrate in kbps, 0 if unknown
     */
    public int getBitrate() {
        return bitrate;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }
}
