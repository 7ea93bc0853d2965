package com.galretia.events;

import com.galretia.basetype.ItemIdentifier;
import com.galretia.exceptions.GalreTiaException;
import com.galretia.interfaces.ProgressIndicator;

import java.util.Vector;

/**
 * Event sent when an error occurred on an item during an operation.
 */
public class ErrorStateEvent extends StateEvent {

    private static final long serialVersionUID = 2236451840637251940L;

    /** the only type of this event */
    public static final int ERROR = 0;

    /** the error that occurred */
    private GalreTiaException exception = null;

    public ErrorStateEvent(Object source, ItemIdentifier oid, ProgressIndicator execCtx) {
        super(source, oid, ERROR, execCtx);
    }

    /**
     * @return the execution context of the operation in error
     */
    public ProgressIndicator getExecCtx() {
        return execCtx;
    }

    public GalreTiaException getException() {
        return exception;
    }

    public void setException(GalreTiaException exception) {
        this.exception = exception;
    }

    /**
     * fire the event on each ErrorStateListener of the list.
     */
    @Override
    public void fire(Vector<StateListener> listeners) {
        for (int i = 0; i < listeners.size(); i++) {
            if (listeners.elementAt(i) instanceof ErrorStateListener) {
                ((ErrorStateListener) listeners.elementAt(i)).errorOccured(this);
            }
        }
    }
}
