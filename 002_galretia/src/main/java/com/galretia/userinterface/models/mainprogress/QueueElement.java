package com.galretia.userinterface.models.mainprogress;

import com.galretia.basetype.ItemIdentifier;
import com.galretia.persistentmodel.medias.MediaReference;
import com.galretia.userinterface.models.StatusInfo;

/**
 * An item of the job queue window: what it is, and where it is (waiting, synchronising, copying, done).
 */
public final class QueueElement {

    /** waiting or running on the synchronisation queue */
    public static final int STATE_SYNC = 0;
    /** waiting or running on the copy queue */
    public static final int STATE_COPY = 1;
    /** ended */
    public static final int STATE_DONE = 2;

    private MediaReference mediaReference;
    private ItemIdentifier itemIdentifier;
    private String title;
    private int type;
    private StatusInfo status;
    private int state = STATE_SYNC;
    private boolean success = false;
    private boolean canceled = false;

    /**
     * @param mediaReference the media of the item, may be null
     * @param itemIdentifier the item
     * @param title title to show
     * @param type kind of item (MediaReference type 1 audio, 2 video, 3 image; 4 history item of a wallet)
     * @param status status of the item in its list
     */
    public QueueElement(MediaReference mediaReference, ItemIdentifier itemIdentifier, String title, int type,
            StatusInfo status) {
        this.mediaReference = mediaReference;
        this.itemIdentifier = itemIdentifier;
        this.title = title;
        this.type = type;
        this.status = status;
    }

    public MediaReference getMediaReference() {
        return mediaReference;
    }

    public ItemIdentifier getItemIdentifier() {
        return itemIdentifier;
    }

    public String getTitle() {
        return title;
    }

    public int getType() {
        return type;
    }

    public StatusInfo getStatus() {
        return status;
    }

    public int getState() {
        return state;
    }

    void setState(int state) {
        this.state = state;
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean isCanceled() {
        return canceled;
    }

    void setEnd(boolean success, boolean canceled) {
        this.state = STATE_DONE;
        this.success = success;
        this.canceled = canceled;
    }
}
