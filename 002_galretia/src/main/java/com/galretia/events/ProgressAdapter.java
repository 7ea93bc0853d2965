package com.galretia.events;

/**
 * Empty implementation of ProgressListener, to override the needed methods only.
 */
public class ProgressAdapter implements ProgressListener {

    public void progress(ProgressEvent e) {
    }

    public void progressDone(ProgressEvent e, boolean bError) {
    }
}
