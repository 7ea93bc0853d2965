package com.galretia.persistentmodel.medias;

import com.galretia.persistentmodel.RadioReference;
import com.galretia.utils.AllowedExtensions;

import java.util.Collection;

/**
 * Builds the media reference matching a file: MP3, Windows Media, other audio, video or picture,
 * among the extensions a library accepts.
 */
public class MediaReferenceFactory {

    /** accepted audio extensions (null: none) */
    private final Collection<String> audioExtensions;

    /** accepted video extensions (null: none) */
    private final Collection<String> videoExtensions;

    /** accepted picture extensions (null: none) */
    private final Collection<String> imageExtensions;

    /**
     * Factory accepting every audio, video and picture extension the application knows.
     */
    public MediaReferenceFactory() {
        this(AllowedExtensions.getAudio(), AllowedExtensions.getVideo(), AllowedExtensions.getImage());
    }

    /**
     * @param audioExtensions accepted audio extensions, null for none
     * @param videoExtensions accepted video extensions, null for none
     * @param imageExtensions accepted picture extensions, null for none
     */
    public MediaReferenceFactory(Collection<String> audioExtensions, Collection<String> videoExtensions,
            Collection<String> imageExtensions) {
        this.audioExtensions = audioExtensions;
        this.videoExtensions = videoExtensions;
        this.imageExtensions = imageExtensions;
    }

    /**
     * Creates the reference of a media file, typed by its extension.
     * @param path path of the media file
     * @return the media reference, or null if the extension is not accepted
     */
    public MediaReference newMediaReference(String path) {
        if (path == null)
            return null;
        String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
        if (contains(audioExtensions, ext)) {
            if (ext.equals("mp3"))
                return new MP3MediaReference(path);
            if (ext.equals("wma") || ext.equals("asf"))
                return new ASFMediaReference(path, MediaReference.TYPE_AUDIO);
            return new AudioMediaReference(path);
        }
        if (contains(videoExtensions, ext)) {
            if (ext.equals("wmv") || ext.equals("asf"))
                return new ASFMediaReference(path, MediaReference.TYPE_VIDEO);
            return new VideoMediaReference(path);
        }
        if (contains(imageExtensions, ext))
            return new ImageMediaReference(path);
        return null;
    }

    /**
     * Creates the reference of a radio stream: its path is the stream URL, its title the radio title.
     * @param radio the radio to play
     * @return the media reference of the stream
     */
    public MediaReference newMediaReference(RadioReference radio) {
        MediaReference ref;
        // radio types: 3 video, the others sound
        if (radio.getType() == 3)
            ref = new VideoMediaReference(radio.getStreamURL());
        else
            ref = new AudioMediaReference(radio.getStreamURL());
        ref.setTitle(radio.getTitle());
        if (radio.getFormat() != null && radio.getFormat().length() > 0)
            ref.setTypeName(radio.getFormat().toUpperCase());
        // a stream has no tags to read
        ref.setTagsLoaded(true);
        return ref;
    }

    /**
     * @return true if the extension is in the list (case and leading dot ignored)
     */
    private static boolean contains(Collection<String> extensions, String ext) {
        if (extensions == null)
            return false;
        for (String candidate : extensions) {
            if (candidate == null)
                continue;
            String value = candidate.startsWith(".") ? candidate.substring(1) : candidate;
            if (value.equalsIgnoreCase(ext))
                return true;
        }
        return false;
    }
}
