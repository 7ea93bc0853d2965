package com.galretia.basetype;

import com.galretia.interfaces.ProgressIndicator;
import com.galretia.persistentmodel.medias.MediaReference;

/**
 * One track of a play list: the media, the item it comes from and where it goes on the device.
 */
public final class PlayListTrack {

    private String pos;
    private MediaReference mediaReference;
    private ItemIdentifier iid;
    private String pathOnDevice;
    private ProgressIndicator progressIndicator;

    /**
     * @param pos position of the track in its play list
     * @param mediaReference the media to transfer
     * @param iid identifier of the wallet item / library media the track comes from
     */
    public PlayListTrack(String pos, MediaReference mediaReference, ItemIdentifier iid) {
        this.pos = pos;
        this.mediaReference = mediaReference;
        this.iid = iid;
    }

    public String getPos() {
        return pos;
    }

    public MediaReference getMediaReference() {
        return mediaReference;
    }

    public ItemIdentifier getIId() {
        return iid;
    }

    /**
     * @return the full path of the track on the device, or null to let the transport choose it
     */
    public String getPathOnDevice() {
        return pathOnDevice;
    }

    public void setPathOnDevice(String pathOnDevice) {
        this.pathOnDevice = pathOnDevice;
    }

    public ProgressIndicator getProgressIndicator() {
        return progressIndicator;
    }

    public void setProgressIndicator(ProgressIndicator progressIndicator) {
        this.progressIndicator = progressIndicator;
    }
}
