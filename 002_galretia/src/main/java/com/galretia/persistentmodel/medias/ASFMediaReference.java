package com.galretia.persistentmodel.medias;

import com.galretia.exceptions.ExceptionCantParseMediaFile;
import com.galretia.exceptions.ExceptionCantWriteMediaFile;
import com.galretia.utils.FileHelper;
import com.galretia.utils.MessageStack;

import java.io.File;

import org.jaudiotagger.audio.asf.data.AsfHeader;
import org.jaudiotagger.audio.asf.io.AsfHeaderReader;
import org.jaudiotagger.audio.asf.util.TagConverter;

/**
 * Windows Media file (WMA, WMV, ASF): tags are read from the ASF header, and the
 * content-encryption object tells a DRM protected file. Tags are not written to the file.
 */
public class ASFMediaReference extends MediaReference {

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
        AsfHeader header;
        try {
            header = AsfHeaderReader.readHeader(file);
        } catch (Exception e) {
            setDefaultAlbum();
            throw AudioTags.parseError(this, e);
        }
        if (header == null) {
            setDefaultAlbum();
            throw AudioTags.parseError(this, null);
        }
        setProtection(header.getEncryptionChunk() != null);
        AudioTags.fill(this, TagConverter.createTagOf(header), null);
        if (header.getFileHeader() != null)
            setDuration(header.getFileHeader().getDurationInSeconds());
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
        try {
            AsfHeader header = AsfHeaderReader.readHeader(new File(getPath()));
            if (header != null)
                AudioTags.writeArtwork(this, TagConverter.createTagOf(header), dest);
        } catch (Exception e) {
            MessageStack.getInstance().addException(AudioTags.parseError(this, e));
        }
    }

    /**
     * @return "video/x-ms-wmv" for a video, "audio/x-ms-wma" for audio
     */
    @Override
    public String getMimeType() {
        return (getType() == TYPE_VIDEO) ? "video/x-ms-wmv" : "audio/x-ms-wma";
    }
}
