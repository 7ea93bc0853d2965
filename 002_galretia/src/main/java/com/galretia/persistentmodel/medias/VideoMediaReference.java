package com.galretia.persistentmodel.medias;

import com.galretia.basetype.MediaFileContainer;
import com.galretia.basetype.Stream;
import com.galretia.dataoutputs.tools.FFmpegInfoTool;
import com.galretia.exceptions.ExceptionCantParseMediaFile;
import com.galretia.exceptions.ExceptionCantWriteMediaFile;
import com.galretia.userinterface.thumbnail.FFmpegThumbnailTool;
import com.galretia.utils.MessageStack;

/**
 * Video file (or video stream). MP4 family files have their tags read; the others only
 * their file information. Tags are not written to the file.
 */
public class VideoMediaReference extends MediaReference {

    /**
     * @param filePath path of the video file (or URL of the stream)
     */
    public VideoMediaReference(String filePath) {
        super(filePath);
        setType(TYPE_VIDEO);
    }

    /**
     * Reads size, date, duration and, for MP4/M4V/MOV files, title, artist, album and picture.
     * @param forceReload read the file again even if the tags were already loaded
     */
    @Override
    public void loadTags(boolean forceReload) throws ExceptionCantParseMediaFile {
        if (!forceReload && hasTagsLoaded())
            return;
        AudioTags.readFileInfo(this);
        setTagsLoaded(true);
        if (getAlbum() == null || getAlbum().length() == 0)
            setDefaultAlbum();
        if (isMP4())
            AudioTags.fill(this, AudioTags.readMp4Tag(this), null);
        // the tag library does not read the header of MP4 videos: ffmpeg gives the duration
        MediaFileContainer info = new FFmpegInfoTool().getFileContainer(new Stream(getPath()));
        if (info != null)
            setDuration(Math.round(info.getStreamDuration()));
    }

    /**
     * Video tags are not written to the file: the edited values stay in the library.
     */
    @Override
    public void saveTags() throws ExceptionCantWriteMediaFile {
        // read-only format: nothing is written to the file
    }

    /**
     * Writes the cover embedded in an MP4 file, else a frame of the video, into an image file.
     * @param dest the image file to create
     */
    @Override
    public void extractAttachedPicture(String dest) {
        if (hasInlineImage() && isMP4()) {
            try {
                if (AudioTags.writeArtwork(this, AudioTags.readMp4Tag(this), dest))
                    return;
            } catch (ExceptionCantParseMediaFile e) {
                MessageStack.getInstance().addException(e);
            }
        }
        FFmpegThumbnailTool.generateThumbnail(dest, this, null);
    }

    /**
     * @return the MIME type of the video format
     */
    @Override
    public String getMimeType() {
        String ext = (getFileExt() == null) ? "" : getFileExt().toLowerCase();
        if (ext.equals("avi"))
            return "video/x-msvideo";
        if (ext.equals("mp4") || ext.equals("m4v"))
            return "video/mp4";
        if (ext.equals("mov"))
            return "video/quicktime";
        if (ext.equals("mpg") || ext.equals("mpeg"))
            return "video/mpeg";
        if (ext.equals("flv"))
            return "video/x-flv";
        if (ext.equals("mkv"))
            return "video/x-matroska";
        if (ext.equals("3gp"))
            return "video/3gpp";
        return "video/" + ext;
    }

    /**
     * @return true for the MP4 family (the tag library reads their tags)
     */
    private boolean isMP4() {
        String ext = (getFileExt() == null) ? "" : getFileExt().toLowerCase();
        return ext.equals("mp4") || ext.equals("m4v") || ext.equals("mov");
    }
}
