package com.galretia.events;

import com.galretia.basetype.ItemIdentifier;
import com.galretia.interfaces.ProgressIndicator;

import java.io.Serializable;
import java.util.Vector;

/**
 * Base class of the state events sent from a listened object (a task, a document...)
 * to the objects (generally GUI) listening to it.<br>
 * An event knows its source, the item it is about, its type and the execution context
 * (the progress indicator of the task) it comes from. Each subclass dispatches itself to
 * the listeners interested in it (see {@link #fire(Vector)}).<br>
 * The source may be null (it is not an EventObject).
 */
public abstract class StateEvent implements Serializable {

    private static final long serialVersionUID = -4379542177260318810L;

    /** object that sent the event */
    protected transient Object source;
    /** item the event is about, may be null */
    protected ItemIdentifier oid;
    /** type of the event, meaning depends on the subclass */
    protected int type;
    /** execution context (progress indicator) the event comes from, may be null */
    protected transient ProgressIndicator execCtx;

    /**
     * @param source object sending the event
     * @param oid item the event is about
     * @param type type of the event
     * @param execCtx execution context of the event
     */
    protected StateEvent(Object source, ItemIdentifier oid, int type, ProgressIndicator execCtx) {
        this.source = source;
        this.oid = oid;
        this.type = type;
        this.execCtx = execCtx;
    }

    /**
     * @return the object that sent the event
     */
    public Object getSource() {
        return source;
    }

    /**
     * @return the type of the event
     */
    public int getType() {
        return type;
    }

    /**
     * @return the identifier of the item the event is about
     */
    public ItemIdentifier getItemId() {
        return oid;
    }

    /**
     * Fire the event on each element of the listener list interested in it.
     */
    public abstract void fire(Vector<StateListener> listeners);
}
