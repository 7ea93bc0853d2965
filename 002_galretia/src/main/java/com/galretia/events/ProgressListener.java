package com.galretia.events;

/**
 * Listener of the progress of an operation.
 */
public interface ProgressListener extends StateListener {

    /**
     * The operation progressed.
     */
    public void progress(ProgressEvent e);

    /**
     * The operation is finished.
     * @param bError true if it ended on an error or was cancelled
     */
    public void progressDone(ProgressEvent e, boolean bError);
}
