package com.galretia.persistentmodel.medias;

import com.galretia.exceptions.ExceptionCantParseMediaFile;
import com.galretia.exceptions.ExceptionCantWriteMediaFile;
import com.galretia.utils.FileHelper;
import com.galretia.utils.MessageStack;

import java.io.File;
import java.io.IOException;

/**
 * Picture file of the photo library. Its only "tags" are the file information.
 */
public class ImageMediaReference extends MediaReference {

    /**
     * @param filePath path of the picture
     */
    public ImageMediaReference(String filePath) {
        super(filePath);
        setType(TYPE_IMAGE);
    }

    /**
     * Reads size and date; the title is the file name and the album the folder name.
     * @param forceReload read the file again even if it was already read
     */
    @Override
    public void loadTags(boolean forceReload) throws ExceptionCantParseMediaFile {
        if (!forceReload && hasTagsLoaded())
            return;
        AudioTags.readFileInfo(this);
        if (getAlbum() == null || getAlbum().length() == 0)
            setDefaultAlbum();
        setTagsLoaded(true);
    }

    /**
     * Pictures hold no tags: the edited values stay in the library.
     */
    @Override
    public void saveTags() throws ExceptionCantWriteMediaFile {
        // nothing is written to the picture file
    }

    /**
     * The picture is its own image: it is copied to the destination.
     * @param dest the image file to create
     */
    @Override
    public void extractAttachedPicture(String dest) {
        try {
            FileHelper.copy(getPath(), dest);
        } catch (IOException e) {
            MessageStack.getInstance().addException(e);
        }
    }

    /**
     * @return the MIME type of the picture format
     */
    @Override
    public String getMimeType() {
        String ext = (getFileExt() == null) ? "" : getFileExt().toLowerCase();
        if (ext.equals("jpg") || ext.equals("jpeg") || ext.equals("jpe"))
            return "image/jpeg";
        if (ext.equals("tif"))
            return "image/tiff";
        return "image/" + ext;
    }

    /**
     * @return the name of the folder holding the picture
     */
    public String getFolder() {
        File parent = new File(getPath()).getParentFile();
        return (parent == null) ? "" : parent.getName();
    }
}
