package com.galretia.userinterface.uimain;

import com.galretia.basetype.TransferOptions;
import com.galretia.persistentmodel.medias.MediaReference;

import java.util.Collection;

/**
 * A pane that can transfer medias to its target device.
 */
public interface ITransferMedias extends ITransferItems {

    /**
     * Copy medias to the target device.
     *
     * @param medias the medias
     * @param options transfer options, or null for the defaults of the device
     */
    void transferMediasToTargetDevice(Collection<MediaReference> medias, TransferOptions options);

    /**
     * @param media a media
     * @return true if the media is on the target device
     */
    boolean isSynchronized(MediaReference media);
}
