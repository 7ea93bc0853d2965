package com.galretia.events;

import com.galretia.exceptions.ExceptionCantSyncFile;

import java.util.Vector;

/**
 * Event sent by a track copy task to ask what to do when the file already exists on the
 * device or when the copy failed. The listeners answer by setting {@link #todo}.
 */
public class TrackCopyEvent {

    /** the copy failed */
    public static final int COPYERROR = 1;
    /** the file already exists on the device */
    public static final int ALREADYEXISTS = 2;

    /** answer: ignore / skip the file */
    public static final int TODO_IGNORE = 0;
    /** answer: retry the copy */
    public static final int TODO_RETRY = 1;
    /** answer: cancel the copy */
    public static final int TODO_CANCEL = 2;
    /** answer: overwrite the existing file */
    public static final int TODO_OVERWRITE = 3;

    /** what the task must do: 0 ignore, 1 retry, 2 cancel, 3 overwrite (ignore when nobody answers) */
    public int todo = TODO_IGNORE;

    private Object source;
    private int type;
    private String fileName = null;
    private ExceptionCantSyncFile exception = null;

    /**
     * @param source the copy task
     * @param type type of the event (ALREADYEXISTS)
     */
    public TrackCopyEvent(Object source, int type) {
        this.source = source;
        this.type = type;
    }

    /**
     * Event of a copy error.
     * @param source the copy task
     * @param ex the copy error
     */
    public TrackCopyEvent(Object source, ExceptionCantSyncFile ex) {
        this(source, COPYERROR);
        this.exception = ex;
    }

    public Object getSource() {
        return source;
    }

    public int getType() {
        return type;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public ExceptionCantSyncFile getException() {
        return exception;
    }

    /**
     * fire the event on each listener of the list.
     */
    public void fire(Vector<TrackCopyEventListener> listeners) {
        for (int i = 0; i < listeners.size(); i++) {
            TrackCopyEventListener listener = listeners.elementAt(i);
            if (type == ALREADYEXISTS)
                listener.alreadyExists(this);
            else
                listener.copyError(this);
        }
    }
}
