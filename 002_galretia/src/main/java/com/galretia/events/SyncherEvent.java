package com.galretia.events;

/**
 * Event sent by a job queue (Syncher): a job was added, a job ended, the queue is empty.<br>
 * The source is the job (an ISyncable) concerned, or the queue itself when it is empty.
 */
public class SyncherEvent {

    /** object the event is about */
    private Object source;

    /**
     * @param source the job concerned by the event
     */
    public SyncherEvent(Object source) {
        this.source = source;
    }

    public Object getSource() {
        return source;
    }
}
