package com.galretia.events;

/**
 * Empty implementation of MainProgressListener.
 */
public class MainProgressAdapter implements MainProgressListener {

    public void allJobFinished(MainProgressEvent evt) {
    }
}
