package com.galretia.events;

/**
 * Empty implementation of ErrorStateListener.
 */
public class ErrorStateAdapter implements ErrorStateListener {

    public void errorOccured(ErrorStateEvent e) {
    }
}
