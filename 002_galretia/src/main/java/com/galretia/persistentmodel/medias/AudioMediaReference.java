package com.galretia.persistentmodel.medias;

import com.galretia.exceptions.ExceptionCantParseMediaFile;
import com.galretia.exceptions.ExceptionCantWriteMediaFile;

import org.jaudiotagger.audio.SupportedFileFormat;

/**
 * Audio file other than MP3 and WMA (Ogg, FLAC, MP4/M4A, WAV, AIFF...), or an audio stream
 * (radio). Tags are read when the format is known; they are not written to the file.
 */
public class AudioMediaReference extends MediaReference {

    /**
     * @param filePath path of the audio file (or URL of the stream)
     */
    public AudioMediaReference(String filePath) {
        super(filePath);
        setType(TYPE_AUDIO);
    }

    /**
     * Reads size, date and, for the formats the tag library knows, the tags and the duration.
     * @param forceReload read the file again even if the tags were already loaded
     */
    @Override
    public void loadTags(boolean forceReload) throws ExceptionCantParseMediaFile {
        if (!forceReload && hasTagsLoaded())
            return;
        if (isTagFormat(getFileExt())) {
            AudioTags.load(this, null);
        } else {
            AudioTags.readFileInfo(this);
            setTagsLoaded(true);
            if (getAlbum() == null || getAlbum().length() == 0)
                setDefaultAlbum();
        }
    }

    /**
     * Tags of these formats are not written to the file: the edited values stay in the library.
     */
    @Override
    public void saveTags() throws ExceptionCantWriteMediaFile {
        // read-only format: nothing is written to the file
    }

    /**
     * Writes the embedded picture (if any) into a file.
     * @param dest the image file to create
     */
    @Override
    public void extractAttachedPicture(String dest) {
        if (isTagFormat(getFileExt()))
            AudioTags.extractArtwork(this, null, dest);
    }

    /**
     * @return the MIME type of the audio format
     */
    @Override
    public String getMimeType() {
        String ext = (getFileExt() == null) ? "" : getFileExt().toLowerCase();
        if (ext.equals("ogg") || ext.equals("oga"))
            return "audio/ogg";
        if (ext.equals("m4a") || ext.equals("m4b") || ext.equals("m4p") || ext.equals("aac") || ext.equals("mp4"))
            return "audio/mp4";
        if (ext.equals("aif") || ext.equals("aiff") || ext.equals("aifc"))
            return "audio/aiff";
        return "audio/" + ext;
    }

    /**
     * @return true if the tag library reads this file extension
     */
    private static boolean isTagFormat(String ext) {
        if (ext == null)
            return false;
        SupportedFileFormat[] formats = SupportedFileFormat.values();
        for (int i = 0; i < formats.length; i++) {
            if (formats[i].getFilesuffix().equalsIgnoreCase(ext))
                return true;
        }
        return false;
    }
}
