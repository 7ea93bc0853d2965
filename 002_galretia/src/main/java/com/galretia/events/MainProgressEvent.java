package com.galretia.events;

/**
 * Event sent by the main progress model (the queue of the sync and copy jobs),
 * e.g. when all the jobs are finished.
 */
public class MainProgressEvent {

    /** object the event is about */
    private Object source;

    /**
     * @param source the main progress model sending the event
     */
    public MainProgressEvent(Object source) {
        this.source = source;
    }

    public Object getSource() {
        return source;
    }
}
