package com.galretia.basetype;

import com.galretia.persistentmodel.medias.MediaReference;
import com.galretia.persistentmodel.medias.MediaReferenceFactory;

import java.io.InputStream;

/**
 * A media stream: a file reference (or a live stream when the file reference is null)
 * and the media reference describing it.
 */
public final class Stream {

    private String fileReference;
    private MediaReference mediaReference;
    private InputStream liveStream;

    /**
     * @param fileRef path of the file (null for a live stream)
     */
    public Stream(String fileRef) {
        this.fileReference = fileRef;
    }

    public String getFileReference() {
        return fileReference;
    }

    /**
     * Changes the file of the stream; the media reference is built again for the new file.
     */
    public void setFileReference(String fileRef) {
        if (fileRef == null ? fileReference != null : !fileRef.equals(fileReference)) {
            mediaReference = null;
        }
        this.fileReference = fileRef;
    }

    /**
     * @return the media reference of the file, made once and kept (the same instance on each call);
     *         null for a live stream
     */
    public MediaReference getMediaReference() {
        if (mediaReference == null && fileReference != null) {
            mediaReference = new MediaReferenceFactory().newMediaReference(fileReference);
        }
        return mediaReference;
    }

    public void setLiveStream(InputStream stream) {
        this.liveStream = stream;
    }

    /**
     * @return the live stream (output of a transformer writing to a pipe), or null
     */
    public InputStream getLiveStream() {
        return liveStream;
    }
}
