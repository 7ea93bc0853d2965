package com.galretia.persistentmodel.medias;

/**
 * A file or text attached to a media: lyrics of a song, subtitles of a video.<br>
 * The type tells how the attachment is held ("file": data is the path of the attached file),
 * the content tells what it is ("lyrics", "subtitle").<br>
 * Two attachments are equal when type, content and data are equal, so a rescan of the
 * library does not add the same attachment again.
 */
public final class MediaAttachment {

    /** how the attachment is held, e.g. "file" */
    private final String type;

    /** what the attachment is, e.g. "lyrics" or "subtitle" */
    private final String content;

    /** the attachment itself, e.g. the path of the attached file */
    private String data;

    /**
     * @param type how the attachment is held, e.g. "file"
     * @param content what the attachment is, e.g. "lyrics" or "subtitle"
     */
    public MediaAttachment(String type, String content) {
        this.type = type;
        this.content = content;
    }

    /**
     * @return how the attachment is held
     */
    public String getType() {
        return type;
    }

    /**
     * @return what the attachment is
     */
    public String getContent() {
        return content;
    }

    /**
     * @return the attachment data (path of the attached file)
     */
    public String getData() {
        return data;
    }

    /**
     * @param data the attachment data (path of the attached file)
     */
    public void setData(String data) {
        this.data = data;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof MediaAttachment))
            return false;
        MediaAttachment other = (MediaAttachment) obj;
        return same(type, other.type) && same(content, other.content) && same(data, other.data);
    }

    @Override
    public int hashCode() {
        int hash = (type == null) ? 0 : type.hashCode();
        hash = hash * 31 + ((content == null) ? 0 : content.hashCode());
        hash = hash * 31 + ((data == null) ? 0 : data.hashCode());
        return hash;
    }

    private static boolean same(String a, String b) {
        return (a == null) ? (b == null) : a.equals(b);
    }

    @Override
    public String toString() {
        return type + "/" + content + ": " + data;
    }
}
