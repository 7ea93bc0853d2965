package com.galretia.utils;

import java.util.Vector;

/**
 * File extensions (without the dot) of the media handled by the application.<br>
 * The default lists are the media the libraries import and transcode; the full lists
 * (<code>all</code> = true) add the formats only recognised (shown on devices, played by
 * devices, or detected in a container). The lists hold the usual spellings of an extension;
 * the tests ignore case and accept every alias form of an extension (jpeg/jpg/jpe...).
 */
public final class AllowedExtensions {

    private static final String[] AUDIO = { "mp3", "wma", "wav", "ogg", "aac", "m4a", "flac", "aiff", "aif" };
    private static final String[] AUDIO_MORE = { "mp2", "ac3", "amr", "m4b", "m4p", "ape", "mpc", "au", "ra" };
    private static final String[] VIDEO = { "avi", "mpg", "mpeg", "mp4", "wmv", "mov", "3gp", "flv", "mkv", "m4v", "asf", "divx", "vob" };
    private static final String[] VIDEO_MORE = { "mtv", "smv", "amv", "ts", "ogm", "rm", "3g2" };
    private static final String[] IMAGE = { "jpg", "jpeg", "png", "gif", "bmp", "tif", "tiff" };
    private static final String[] TEXT = { "txt" };
    private static final String[] TEXT_MORE = { "lrc", "srt", "sub", "smi", "ssa", "htm", "html", "xml" };
    private static final String[] AUDIO_SUBTITLE = { "lrc", "txt" };
    private static final String[] VIDEO_SUBTITLE = { "srt", "sub", "smi", "ssa" };

    /** extensions written differently for the same format: first one is the canonical form */
    private static final String[][] ALIASES = {
        { "jpg", "jpeg", "jpe" },
        { "tif", "tiff" },
        { "mpg", "mpeg", "mpe" },
        { "aiff", "aif" },
        { "htm", "html" }
    };

    private AllowedExtensions() {
    }

    /* lists --------------------------------------------------------- */

    public static Vector<String> getAudio() {
        return getAudio(false);
    }

    /**
     * @param all true to add the formats only recognised
     */
    public static Vector<String> getAudio(boolean all) {
        return toVector(AUDIO, all ? AUDIO_MORE : null);
    }

    public static Vector<String> getVideo() {
        return getVideo(false);
    }

    /**
     * @param all true to add the formats only recognised
     */
    public static Vector<String> getVideo(boolean all) {
        return toVector(VIDEO, all ? VIDEO_MORE : null);
    }

    public static Vector<String> getImage() {
        return toVector(IMAGE, null);
    }

    /**
     * @return extensions of the lyrics files attached to an audio file
     */
    public static Vector<String> getAudioSubtitle() {
        return toVector(AUDIO_SUBTITLE, null);
    }

    /**
     * @return extensions of the subtitle files attached to a video file
     */
    public static Vector<String> getVideoSubtitle() {
        return toVector(VIDEO_SUBTITLE, null);
    }

    /* tests --------------------------------------------------------- */

    public static boolean containsAudio(String ext) {
        return containsAudio(ext, false);
    }

    public static boolean containsAudio(String ext, boolean all) {
        return contains(AUDIO, ext) || (all && contains(AUDIO_MORE, ext));
    }

    public static boolean containsVideo(String ext) {
        return containsVideo(ext, false);
    }

    public static boolean containsVideo(String ext, boolean all) {
        return contains(VIDEO, ext) || (all && contains(VIDEO_MORE, ext));
    }

    public static boolean containsImage(String ext) {
        return contains(IMAGE, ext);
    }

    public static boolean containsImage(String ext, boolean all) {
        return contains(IMAGE, ext);
    }

    public static boolean containsText(String ext, boolean all) {
        return contains(TEXT, ext) || (all && contains(TEXT_MORE, ext));
    }

    /**
     * @param ext extension of a target container (encoding output)
     * @return true if the application may produce files of this format:
     *         a known audio or video format whose codec is not forbidden by the product
     */
    public static boolean isAllowed(String ext) {
        if (!containsAudio(ext, true) && !containsVideo(ext, true))
            return false;
        return !SystemProperties.getInstance().isCodecForbidden(canonical(ext));
    }

    /**
     * @param path path of a file
     * @return true if the file is an audio, video or image media the application handles
     */
    public static boolean isSupported(String path) {
        if (path == null)
            return false;
        int dot = path.lastIndexOf('.');
        if (dot < 0)
            return false;
        String ext = path.substring(dot + 1);
        return containsAudio(ext) || containsVideo(ext) || containsImage(ext);
    }

    /**
     * @return true if both extensions name the same format (case and alias forms ignored)
     */
    public static boolean compareExtension(String ext1, String ext2) {
        if (ext1 == null || ext2 == null)
            return false;
        return canonical(ext1).equals(canonical(ext2));
    }

    /* helpers ------------------------------------------------------- */

    private static String canonical(String ext) {
        String lower = ext.toLowerCase();
        if (lower.startsWith("."))
            lower = lower.substring(1);
        for (int i = 0; i < ALIASES.length; i++) {
            for (int j = 0; j < ALIASES[i].length; j++) {
                if (ALIASES[i][j].equals(lower))
                    return ALIASES[i][0];
            }
        }
        return lower;
    }

    private static boolean contains(String[] list, String ext) {
        if (ext == null || ext.length() == 0)
            return false;
        String c = canonical(ext);
        for (int i = 0; i < list.length; i++) {
            if (list[i].equals(c))
                return true;
        }
        return false;
    }

    private static Vector<String> toVector(String[] list, String[] more) {
        Vector<String> v = new Vector<String>();
        for (int i = 0; i < list.length; i++)
            v.add(list[i]);
        if (more != null) {
            for (int i = 0; i < more.length; i++)
                v.add(more[i]);
        }
        return v;
    }
}
