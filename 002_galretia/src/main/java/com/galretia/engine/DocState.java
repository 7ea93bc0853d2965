package com.galretia.engine;

import com.galretia.basetype.PlayList;
import com.galretia.basetype.TransferOptions;

/**
 * State of a document being executed: what it is executed for (refresh, sync, play),
 * its transfer options and the playlist its tracks go into on the device.
 */
public final class DocState {

    private boolean forRefresh = false;
    private boolean forSync = false;
    private boolean syncAllWallet = false;
    private boolean playOnExecute = false;
    private int flowCount = 0;
    private TransferOptions transferOptions = null;
    private PlayList playList = null;

    /** @return true if the selected items are fetched (downloaded, rendered) */
    public boolean isForRefresh() {
        return forRefresh;
    }

    public void setForRefresh(boolean forRefresh) {
        this.forRefresh = forRefresh;
    }

    /** @return true if the rendered items are copied to the device */
    public boolean isForSync() {
        return forSync;
    }

    public void setForSync(boolean forSync) {
        this.forSync = forSync;
    }

    /** @return true if the whole wallet is synchronised (not a selection) */
    public boolean isSyncAllWallet() {
        return syncAllWallet;
    }

    public void setSyncAllWallet(boolean syncAllWallet) {
        this.syncAllWallet = syncAllWallet;
    }

    /** @return true if the rendered items are played */
    public boolean isPlayOnExecute() {
        return playOnExecute;
    }

    public void setPlayOnExecute(boolean playOnExecute) {
        this.playOnExecute = playOnExecute;
    }

    /** @return the number of flows of the document */
    public int getFlowCount() {
        return flowCount;
    }

    void setFlowCount(int flowCount) {
        this.flowCount = flowCount;
    }

    /** @return the transfer options (destination folder, playlist name), may be null */
    public TransferOptions getTransferOptions() {
        return transferOptions;
    }

    public void setTransferOptions(TransferOptions transferOptions) {
        this.transferOptions = transferOptions;
        this.playList = null;
    }

    /**
     * @return the playlist the copied tracks are added to, null when the transfer options name none
     */
    public synchronized PlayList getPlayList() {
        if (playList == null && transferOptions != null && transferOptions.getPlaylistName() != null
                && transferOptions.getPlaylistName().length() > 0) {
            playList = new PlayList(transferOptions.getPlaylistName());
        }
        return playList;
    }
}
