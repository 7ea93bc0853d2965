package com.galretia.events;

import java.util.EventListener;

/**
 * Listener of a job queue (Syncher).
 */
public interface SyncherListener extends EventListener {

    /** a job was added to the queue */
    public void syncherAddedJob(SyncherEvent event);

    /** a job of the queue ended (done, failed or cancelled) */
    public void syncherEndJob(SyncherEvent event);

    /** the queue has no more job */
    public void syncherEmpty(SyncherEvent event);
}
