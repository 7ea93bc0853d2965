package com.galretia.persistentmodel.medias;

import com.galretia.exceptions.ExceptionCantParseMediaFile;
import com.galretia.exceptions.ExceptionCantWriteMediaFile;

import java.io.File;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.ArtworkFactory;

/**
 * MP3 file: ID3 tags (v1 and v2) are read, and written back by the tag editor.
 */
public class MP3MediaReference extends MediaReference {

    /**
     * ID3v1 / Winamp genre names; the index is the ID3 genre number
     */
    public static final String[] GENRES = AudioTags.genreNames();

    /**
     * @param filePath path of the MP3 file
     */
    public MP3MediaReference(String filePath) {
        super(filePath);
        setType(TYPE_AUDIO);
    }

    /**
     * Reads the ID3 tags (v2 first, else v1), the duration and whether a picture is embedded.
     * @param forceReload read the file again even if the tags were already loaded
     */
    @Override
    public void loadTags(boolean forceReload) throws ExceptionCantParseMediaFile {
        if (!forceReload && hasTagsLoaded())
            return;
        AudioTags.load(this, null);
    }

    /**
     * Writes title, artist, album, genre, track and year as ID3v2 tag, and the album picture
     * when it was changed.
     */
    @Override
    public void saveTags() throws ExceptionCantWriteMediaFile {
        File file = new File(getPath());
        try {
            AudioFile audioFile = AudioTags.read(this, null);
            Tag tag = audioFile.getTagOrCreateAndSetDefault();
            AudioTags.set(tag, FieldKey.TITLE, getTitle());
            AudioTags.set(tag, FieldKey.ARTIST, getArtist());
            AudioTags.set(tag, FieldKey.ALBUM, getAlbum());
            AudioTags.set(tag, FieldKey.GENRE, getGenre());
            AudioTags.set(tag, FieldKey.TRACK, getTrackNum() > 0 ? String.valueOf(getTrackNum()) : null);
            AudioTags.set(tag, FieldKey.YEAR, getYear() > 0 ? String.valueOf(getYear()) : null);
            if (isImageModified() && getImage() != null && new File(getImage()).isFile()) {
                tag.deleteArtworkField();
                tag.setField(ArtworkFactory.createArtworkFromFile(new File(getImage())));
                setInlineImage(true);
            }
            audioFile.commit();
        } catch (Exception e) {
            // unreadable file, tag library error or write failure
            throw AudioTags.writeError(this, e);
        }
        setImageModified(false);
        setFileDate(file.lastModified());
        setFileSize(file.length());
    }

    /**
     * Writes the picture embedded in the ID3 tag (APIC) into a file.
     * @param dest the image file to create
     */
    @Override
    public void extractAttachedPicture(String dest) {
        AudioTags.extractArtwork(this, null, dest);
    }

    /**
     * @return "audio/mpeg"
     */
    @Override
    public String getMimeType() {
        return "audio/mpeg";
    }
}
