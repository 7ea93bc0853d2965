package com.galretia.events;

/**
 * Listener of the errors of an operation.
 */
public interface ErrorStateListener extends StateListener {

    /**
     * An error occurred.
     */
    public void errorOccured(ErrorStateEvent e);
}
