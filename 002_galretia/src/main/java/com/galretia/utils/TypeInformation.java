package com.galretia.utils;

import com.galretia.persistentmodel.medias.MediaReference;

/**
 * Conversion of the media type names found in the XML files ("audio", "video", "image")
 * to the media type ids of MediaReference and to OutputType.
 */
public final class TypeInformation {

    private TypeInformation() {
    }

    /**
     * @param name type name (case ignored)
     * @return MediaReference.TYPE_AUDIO, TYPE_VIDEO, TYPE_IMAGE, or TYPE_UNKNOWN
     */
    public static int getId(String name) {
        if (name != null) {
            if (name.equalsIgnoreCase("audio"))
                return MediaReference.TYPE_AUDIO;
            if (name.equalsIgnoreCase("video"))
                return MediaReference.TYPE_VIDEO;
            if (name.equalsIgnoreCase("image"))
                return MediaReference.TYPE_IMAGE;
        }
        return MediaReference.TYPE_UNKNOWN;
    }

    /**
     * @param name type name (case ignored)
     * @return the output type, null if the name is not a known type
     */
    public static OutputType getOutputType(String name) {
        switch (getId(name)) {
        case MediaReference.TYPE_AUDIO:
            return OutputType.Audio;
        case MediaReference.TYPE_VIDEO:
            return OutputType.Video;
        case MediaReference.TYPE_IMAGE:
            return OutputType.Image;
        default:
            return null;
        }
    }
}
