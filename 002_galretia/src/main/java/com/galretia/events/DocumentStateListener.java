package com.galretia.events;

/**
 * Listener of the execution of a document.
 */
public interface DocumentStateListener extends StateListener {

    /** an item (stream) was rendered */
    public void itemRendered(DocumentStateEvent e);

    /** an item was synchronised with the device */
    public void itemSynched(DocumentStateEvent e);

    /** a flow was synchronised */
    public void flowSynched(DocumentStateEvent e);

    /** the whole wallet was synchronised */
    public void walletSynched(DocumentStateEvent e);

    /** the history of a flow was updated */
    public void flowHistoryUpdated(DocumentStateEvent e);
}
