package com.galretia.userinterface.models;

import com.galretia.basetype.RSSItem;
import com.galretia.engine.FlowHistoryItem;
import com.galretia.persistentmodel.medias.MediaReference;
import com.galretia.persistentmodel.medias.MediaReferenceFactory;
import com.galretia.utils.FileHelper;

/**
 * A history item of a flow of the wallet editor: the engine's history item, its status and its media.
 */
public final class FlowHistoryItemProperties {

    private FlowHistoryItem item;
    private StatusInfo status = new StatusInfo();
    private MediaReference mediaReference = null;

    public FlowHistoryItemProperties(FlowHistoryItem item) {
        this.item = item;
    }

    /**
     * @param item the engine's history item
     * @param status status to keep (the item was shown before)
     */
    FlowHistoryItemProperties(FlowHistoryItem item, StatusInfo status) {
        this.item = item;
        this.status = status;
    }

    /** @return the engine's history item */
    public FlowHistoryItem getItem() {
        return item;
    }

    /** @return the uid of the item in its flow */
    public int getUid() {
        return item.getUid();
    }

    /** @return the title of the item in the feed */
    public String getTitle() {
        return item.getRssItem().getTitle();
    }

    /** @return the title given by the user, null if none */
    public String getCustomTitle() {
        return item.getCustomTitle();
    }

    public void setCustomTitle(String title) {
        item.setCustomTitle((title == null || title.length() == 0) ? null : title);
    }

    /** @return the 16 pixels icon of the kind of item */
    public String getIcon16Name() {
        return "16-" + item.getRssItem().getIconBaseName();
    }

    /** @return what the feed says of the item (never null) */
    public RSSItem getRssItem() {
        return item.getRssItem();
    }

    /**
     * @return the media of the local file of the item (downloaded episode, media file), null while there is none
     */
    public MediaReference getMediaReference() {
        String file = item.getFile();
        if (file == null || file.length() == 0 || !FileHelper.fileExist(file)) {
            return null;
        }
        if (mediaReference == null || !file.equals(mediaReference.getPath())) {
            mediaReference = new MediaReferenceFactory().newMediaReference(file);
            if (mediaReference != null && item.getCustomTitle() != null) {
                mediaReference.setTitle(item.getCustomTitle());
            }
        }
        return mediaReference;
    }

    public StatusInfo getStatus() {
        return status;
    }

    /** @return true if the item is selected for the synchronisation */
    public boolean isSelected() {
        return item.isSelected();
    }

    public void setSelected(boolean selected) {
        item.setSelected(selected);
    }
}
