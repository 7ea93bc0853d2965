package com.galretia.events;

/**
 * Empty implementation of DocumentStateListener.
 */
public class DocumentStateAdapter implements DocumentStateListener {

    public void itemRendered(DocumentStateEvent e) {
    }

    public void itemSynched(DocumentStateEvent e) {
    }

    public void flowSynched(DocumentStateEvent e) {
    }

    public void walletSynched(DocumentStateEvent e) {
    }

    public void flowHistoryUpdated(DocumentStateEvent e) {
    }
}
