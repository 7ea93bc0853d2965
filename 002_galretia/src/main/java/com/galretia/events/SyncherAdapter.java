package com.galretia.events;

/**
 * Empty implementation of SyncherListener.
 */
public class SyncherAdapter implements SyncherListener {

    public void syncherAddedJob(SyncherEvent event) {
    }

    public void syncherEndJob(SyncherEvent event) {
    }

    public void syncherEmpty(SyncherEvent event) {
    }
}
