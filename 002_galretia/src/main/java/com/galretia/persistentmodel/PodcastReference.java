package com.galretia.persistentmodel;

import com.galretia.basetype.RSSChannel;
import com.galretia.basetype.RSSItem;

/**
 * A podcast of the podcast directory: an RSS feed whose items carry media files.
 */
public class PodcastReference extends RSSReference {

    private static final long serialVersionUID = -3712869405734591104L;

    /** kinds of media: 1 audio, 2 image, 3 video, 4 mixed; 0 unknown */
    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_AUDIO = 1;
    public static final int TYPE_IMAGE = 2;
    public static final int TYPE_VIDEO = 3;
    public static final int TYPE_MIXED = 4;

    /** category the podcast was listed in */
    private String category = "";

    private int type = TYPE_UNKNOWN;

    /** popularity, 0 to 1 */
    private double score = 0;

    public PodcastReference() {
    }

    /**
     * Also finds the kind of media of the podcast from the enclosures of its items.
     * @param channel the feed read
     */
    @Override
    protected void fillFromChannel(RSSChannel channel) {
        super.fillFromChannel(channel);
        boolean audio = false;
        boolean video = false;
        boolean image = false;
        boolean other = false;
        for (RSSItem item : channel.getRssItems()) {
            if (!item.hasEnclosure())
                continue;
            String mime = (item.getEnclosureTypeString() == null) ? "" : item.getEnclosureTypeString().toLowerCase();
            if (mime.startsWith("audio/"))
                audio = true;
            else if (mime.startsWith("video/"))
                video = true;
            else if (mime.startsWith("image/"))
                image = true;
            else
                other = true;
        }
        int kinds = (audio ? 1 : 0) + (video ? 1 : 0) + (image ? 1 : 0) + (other ? 1 : 0);
        if (kinds > 1)
            type = TYPE_MIXED;
        else if (audio)
            type = TYPE_AUDIO;
        else if (video)
            type = TYPE_VIDEO;
        else if (image)
            type = TYPE_IMAGE;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = (category == null) ? "" : category;
    }

    /**
     * @return 1 audio, 2 image, 3 video, 4 mixed, 0 unknown
     */
    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * @return the popularity of the podcast, 0 to 1
     */
    public double getScore() {
        return score;
    }

    public void setScore(double score) {
        this.score = score;
    }
}
