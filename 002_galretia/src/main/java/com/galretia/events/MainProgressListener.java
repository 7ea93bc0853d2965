package com.galretia.events;

import java.util.EventListener;

/**
 * Listener of the main progress model.
 */
public interface MainProgressListener extends EventListener {

    /**
     * All the queued jobs are finished.
     */
    public void allJobFinished(MainProgressEvent evt);
}
