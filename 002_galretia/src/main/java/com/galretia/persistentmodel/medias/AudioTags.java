package com.galretia.persistentmodel.medias;

import com.galretia.exceptions.ExceptionCantParseMediaFile;
import com.galretia.exceptions.ExceptionCantWriteMediaFile;
import com.galretia.utils.MessageInfo;
import com.galretia.utils.MessageStack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.AudioHeader;
import org.jaudiotagger.audio.mp4.Mp4TagReader;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.Artwork;
import org.jaudiotagger.tag.reference.GenreTypes;

/**
 * Tag reading and writing shared by the media references, through the jaudiotagger library.
 */
final class AudioTags {

    static {
        // jaudiotagger logs every odd frame it meets: keep the console quiet
        Logger.getLogger("org.jaudiotagger").setLevel(Level.OFF);
    }

    private AudioTags() {
    }

    /**
     * @return the ID3v1 / Winamp genre names, index = ID3 genre number
     */
    static String[] genreNames() {
        GenreTypes genres = GenreTypes.getInstanceOf();
        String[] names = new String[GenreTypes.getMaxGenreId() + 1];
        for (int i = 0; i < names.length; i++) {
            String name = genres.getValueForId(i);
            names[i] = (name == null) ? "" : name;
        }
        return names;
    }

    /**
     * Fills size, date, title (file name) and album (parent folder) from the file itself.
     * @param ref the media to fill
     * @return the media file
     * @throws ExceptionCantParseMediaFile the file does not exist
     */
    static File readFileInfo(MediaReference ref) throws ExceptionCantParseMediaFile {
        File file = new File(ref.getPath());
        if (!file.isFile())
            throw parseError(ref, null);
        ref.setFileSize(file.length());
        ref.setFileDate(file.lastModified());
        if (ref.getTitle() == null || ref.getTitle().length() == 0)
            ref.setTitle(file.getName());
        return file;
    }

    /**
     * Reads a media file with jaudiotagger.
     * @param ref the media to read
     * @param asExt format to read the file as, or null to use its extension
     * @return the read file
     * @throws ExceptionCantParseMediaFile the file cannot be read
     */
    static AudioFile read(MediaReference ref, String asExt) throws ExceptionCantParseMediaFile {
        File file = new File(ref.getPath());
        try {
            if (asExt == null)
                return AudioFileIO.read(file);
            return AudioFileIO.readAs(file, asExt);
        } catch (Exception e) {
            // jaudiotagger throws checked and runtime exceptions on damaged or unknown files
            throw parseError(ref, e);
        }
    }

    /**
     * Reads the tag of an MP4 video (the tag library reads MP4 video tags, not their audio header).
     * @param ref the media to read
     * @return the tag, null if the file has none
     * @throws ExceptionCantParseMediaFile the file cannot be read
     */
    static Tag readMp4Tag(MediaReference ref) throws ExceptionCantParseMediaFile {
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(ref.getPath(), "r");
            return new Mp4TagReader().read(raf);
        } catch (Exception e) {
            throw parseError(ref, e);
        } finally {
            if (raf != null) {
                try {
                    raf.close();
                } catch (IOException e) {
                    MessageStack.getInstance().addException(e);
                }
            }
        }
    }

    /**
     * Copies the tags and the duration of a read file into the media reference.
     * @param ref the media to fill
     * @param tag the tag read (may be null)
     * @param header the audio header read (may be null)
     */
    static void fill(MediaReference ref, Tag tag, AudioHeader header) {
        if (tag != null) {
            String title = first(tag, FieldKey.TITLE);
            if (title.length() > 0)
                ref.setTitle(title);
            String artist = first(tag, FieldKey.ARTIST);
            if (artist.length() == 0)
                artist = first(tag, FieldKey.ALBUM_ARTIST);
            ref.setArtist(artist);
            ref.setAlbum(first(tag, FieldKey.ALBUM));
            ref.setGenre(genreName(first(tag, FieldKey.GENRE)));
            ref.setTrackNum(leadingNumber(first(tag, FieldKey.TRACK)));
            ref.setYear(leadingNumber(first(tag, FieldKey.YEAR)));
            ref.setDescription(first(tag, FieldKey.COMMENT));
            ref.setInlineImage(hasArtwork(tag));
        }
        if (header != null)
            ref.setDuration(header.getTrackLength());
        if (ref.getAlbum() == null || ref.getAlbum().length() == 0)
            ref.setDefaultAlbum();
    }

    /**
     * Reads the tags of an audio file into the media reference. Unreadable files keep the file
     * information (size, date, name) and are marked loaded, so a rescan does not retry them.
     * @param ref the media to fill
     * @param asExt format to read the file as, or null to use its extension
     * @throws ExceptionCantParseMediaFile the tags cannot be read
     */
    static void load(MediaReference ref, String asExt) throws ExceptionCantParseMediaFile {
        readFileInfo(ref);
        ref.setTagsLoaded(true);
        AudioFile audioFile;
        try {
            audioFile = read(ref, asExt);
        } catch (ExceptionCantParseMediaFile e) {
            if (ref.getAlbum() == null || ref.getAlbum().length() == 0)
                ref.setDefaultAlbum();
            throw e;
        }
        fill(ref, audioFile.getTag(), audioFile.getAudioHeader());
    }

    /**
     * Writes the embedded picture of a tag into a file.
     * @param ref the media (for error messages)
     * @param tag the tag holding the picture (may be null)
     * @param dest the image file to create
     * @return true if a picture was written
     */
    static boolean writeArtwork(MediaReference ref, Tag tag, String dest) {
        if (tag == null || dest == null)
            return false;
        Artwork artwork;
        try {
            artwork = tag.getFirstArtwork();
        } catch (RuntimeException e) {
            artwork = null;
        }
        if (artwork == null || artwork.getBinaryData() == null)
            return false;
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(dest);
            out.write(artwork.getBinaryData());
            return true;
        } catch (IOException e) {
            MessageInfo msg = new MessageInfo(2, "ERR-DD-FIL001", "$err.CantOpenFile", dest);
            msg.addDetail(e.getMessage());
            MessageStack.getInstance().addMessage(msg);
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    MessageStack.getInstance().addException(e);
                }
            }
        }
    }

    /**
     * Extracts the embedded picture of an audio file.
     * @param ref the media
     * @param asExt format to read the file as, or null to use its extension
     * @param dest the image file to create
     */
    static void extractArtwork(MediaReference ref, String asExt, String dest) {
        try {
            writeArtwork(ref, read(ref, asExt).getTag(), dest);
        } catch (ExceptionCantParseMediaFile e) {
            MessageStack.getInstance().addException(e);
        }
    }

    /**
     * Sets a text field of a tag, removing it when the value is empty.
     */
    static void set(Tag tag, FieldKey key, String value) throws Exception {
        if (value == null || value.length() == 0)
            tag.deleteField(key);
        else
            tag.setField(key, value);
    }

    /**
     * @return true if the tag holds a picture
     */
    private static boolean hasArtwork(Tag tag) {
        try {
            return tag.getArtworkList() != null && !tag.getArtworkList().isEmpty();
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * @return the first value of a field, trimmed, "" when missing
     */
    private static String first(Tag tag, FieldKey key) {
        try {
            String value = tag.getFirst(key);
            return (value == null) ? "" : value.trim();
        } catch (RuntimeException e) {
            // field not supported by this tag format
            return "";
        }
    }

    /**
     * Translates an ID3 genre reference ("(13)", "13", "(13)Pop") into its name.
     * @param genre the genre value read
     * @return the genre name
     */
    static String genreName(String genre) {
        String value = genre.trim();
        String number = value;
        if (value.startsWith("(") && value.indexOf(')') > 1) {
            String rest = value.substring(value.indexOf(')') + 1).trim();
            if (rest.length() > 0)
                return rest;
            number = value.substring(1, value.indexOf(')'));
        }
        try {
            int id = Integer.parseInt(number);
            if (id >= 0 && id < MP3MediaReference.GENRES.length)
                return MP3MediaReference.GENRES[id];
        } catch (NumberFormatException e) {
            // not a genre number: the text is the genre
        }
        return value;
    }

    /**
     * @return the number at the start of a value ("3/12" gives 3, "2004-05-01" gives 2004), 0 if none
     */
    static int leadingNumber(String value) {
        int end = 0;
        while (end < value.length() && Character.isDigit(value.charAt(end)))
            end++;
        if (end == 0 || end > 9)
            return 0;
        return Integer.parseInt(value.substring(0, end));
    }

    /**
     * @return the exception telling a media file cannot be read
     */
    static ExceptionCantParseMediaFile parseError(MediaReference ref, Exception cause) {
        ExceptionCantParseMediaFile ex = new ExceptionCantParseMediaFile();
        MessageInfo msg = new MessageInfo(2, "ERR-DD-FIL001", "$err.CantOpenFile", ref.getPath());
        if (cause != null) {
            msg.addDetail(String.valueOf(cause.getMessage()));
            ex.initCause(cause);
        }
        ex.setMessageInfo(msg);
        return ex;
    }

    /**
     * @return the exception telling the tags of a media file cannot be written
     */
    static ExceptionCantWriteMediaFile writeError(MediaReference ref, Exception cause) {
        ExceptionCantWriteMediaFile ex = new ExceptionCantWriteMediaFile();
        MessageInfo msg = new MessageInfo(2, "ERR-DD-FIL002", "$err.CantWriteMediaFile", ref.getPath());
        if (cause != null) {
            msg.addDetail(String.valueOf(cause.getMessage()));
            ex.initCause(cause);
        }
        ex.setMessageInfo(msg);
        return ex;
    }
}
