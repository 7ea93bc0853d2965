package com.galretia.persistentmodel.medias;

import com.galretia.exceptions.ExceptionCantParseMediaFile;
import com.galretia.exceptions.ExceptionCantWriteMediaFile;
import com.galretia.utils.FileHelper;
import com.galretia.utils.MessageStack;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

import org.jaudiotagger.audio.asf.data.AsfHeader;
import org.jaudiotagger.audio.asf.io.AsfHeaderReader;
import org.jaudiotagger.audio.asf.util.TagConverter;

/**
 * Windows Media file (WMA, WMV, ASF): tags are read from the ASF header, and a
 * content encryption object in the header tells a DRM protected file. Tags are not written to the file.
 */
public class ASFMediaReference extends MediaReference {

    private static final int GUIDLENGTH = 16;

    /** ASF header object GUID (75B22630-668E-11CF-A6D9-00AA0062CE6C), as stored */
    private static final byte[] HEADER = bytes(0x30, 0x26, 0xB2, 0x75, 0x8E, 0x66, 0xCF, 0x11,
            0xA6, 0xD9, 0x00, 0xAA, 0x00, 0x62, 0xCE, 0x6C);

    /** content encryption object GUID (2211B3FB-BD23-11D2-B4B7-00A0C955FC6E) */
    private static final byte[] CONTENTENCRYPTION = bytes(0xFB, 0xB3, 0x11, 0x22, 0x23, 0xBD, 0xD2, 0x11,
            0xB4, 0xB7, 0x00, 0xA0, 0xC9, 0x55, 0xFC, 0x6E);

    /** extended content encryption object GUID (298AE614-2622-4C17-B935-DAE07EE9289C) */
    private static final byte[] EXTENDEDCONTENTENCRYPTION = bytes(0x14, 0xE6, 0x8A, 0x29, 0x22, 0x26, 0x17, 0x4C,
            0xB9, 0x35, 0xDA, 0xE0, 0x7E, 0xE9, 0x28, 0x9C);

    /**
     * @param filePath path of the file; ".wmv" is a video, the others audio
     */
    public ASFMediaReference(String filePath) {
        this(filePath, "wmv".equalsIgnoreCase(FileHelper.getFileExtension(filePath)) ? TYPE_VIDEO : TYPE_AUDIO);
    }

    /**
     * @param filePath path of the file
     * @param type TYPE_AUDIO or TYPE_VIDEO
     */
    ASFMediaReference(String filePath, int type) {
        super(filePath);
        setType(type);
    }

    /**
     * Reads title, artist, album, genre, track, year, duration, embedded picture and DRM
     * protection from the ASF header.
     * @param forceReload read the file again even if the tags were already loaded
     */
    @Override
    public void loadTags(boolean forceReload) throws ExceptionCantParseMediaFile {
        if (!forceReload && hasTagsLoaded())
            return;
        File file = AudioTags.readFileInfo(this);
        setTagsLoaded(true);
        setDefaultAlbum();
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(file, "r");
            setProtection(isEncrypted(raf));
            raf.seek(0);
            AsfHeader info = AsfHeaderReader.readInfoHeader(raf);
            raf.seek(0);
            AsfHeader tags = AsfHeaderReader.readTagHeader(raf);
            if (tags != null)
                AudioTags.fill(this, TagConverter.createTagOf(tags), null);
            if (info != null && info.getFileHeader() != null)
                setDuration(info.getFileHeader().getDurationInSeconds());
        } catch (Exception e) {
            // damaged header (the tag library throws checked and runtime exceptions)
            throw AudioTags.parseError(this, e);
        } finally {
            close(raf);
        }
    }

    /**
     * Windows Media tags are not written to the file: the edited values stay in the library.
     */
    @Override
    public void saveTags() throws ExceptionCantWriteMediaFile {
        // read-only format: nothing is written to the file
    }

    /**
     * Writes the picture embedded in the header (WM/Picture) into a file.
     * @param dest the image file to create
     */
    @Override
    public void extractAttachedPicture(String dest) {
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(getPath(), "r");
            AsfHeader tags = AsfHeaderReader.readTagHeader(raf);
            if (tags != null)
                AudioTags.writeArtwork(this, TagConverter.createTagOf(tags), dest);
        } catch (Exception e) {
            MessageStack.getInstance().addException(AudioTags.parseError(this, e));
        } finally {
            close(raf);
        }
    }

    /**
     * @return "video/x-ms-wmv" for a video, "audio/x-ms-wma" for audio
     */
    @Override
    public String getMimeType() {
        return (getType() == TYPE_VIDEO) ? "video/x-ms-wmv" : "audio/x-ms-wma";
    }

    /**
     * Looks for a content encryption object (DRM) among the objects of the ASF header.
     * @param raf the file, at its start
     * @return true if the file is protected
     */
    private static boolean isEncrypted(RandomAccessFile raf) throws IOException {
        byte[] guid = new byte[GUIDLENGTH];
        raf.readFully(guid);
        if (!Arrays.equals(guid, HEADER))
            return false;
        raf.skipBytes(8);
        int count = Integer.reverseBytes(raf.readInt());
        raf.skipBytes(2);
        for (int i = 0; i < count; i++) {
            long start = raf.getFilePointer();
            raf.readFully(guid);
            long size = Long.reverseBytes(raf.readLong());
            if (Arrays.equals(guid, CONTENTENCRYPTION) || Arrays.equals(guid, EXTENDEDCONTENTENCRYPTION))
                return true;
            if (size < GUIDLENGTH + 8)
                return false;
            raf.seek(start + size);
        }
        return false;
    }

    private static void close(RandomAccessFile raf) {
        if (raf != null) {
            try {
                raf.close();
            } catch (IOException e) {
                MessageStack.getInstance().addException(e);
            }
        }
    }

    private static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++)
            result[i] = (byte) values[i];
        return result;
    }
}
