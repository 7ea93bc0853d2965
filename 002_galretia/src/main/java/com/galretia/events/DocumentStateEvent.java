package com.galretia.events;

import com.galretia.basetype.ItemIdentifier;
import com.galretia.interfaces.IExecutionContext;

import java.util.Vector;

/**
 * Event sent by a document (wallet, flow) while it is executed: an item was rendered or
 * synchronised, a flow or the whole wallet was synchronised, the history of a flow was updated.
 */
public class DocumentStateEvent extends StateEvent {

    private static final long serialVersionUID = -6620488331752873062L;

    /** an item (stream) was rendered */
    public static final int ITEMRENDERED = 1;
    /** an item was synchronised with the device */
    public static final int ITEMSYNCHED = 2;
    /** a flow was synchronised */
    public static final int FLOWSYNCHED = 3;
    /** the whole wallet was synchronised */
    public static final int WALLETSYNCHED = 4;
    /** the history of a flow was updated (refreshed) */
    public static final int FLOWHISTORYUPDATED = 5;

    /**
     * @param source the document sending the event
     * @param oid the item (flow, item) the event is about
     * @param type one of ITEMRENDERED, ITEMSYNCHED, FLOWSYNCHED, WALLETSYNCHED, FLOWHISTORYUPDATED
     * @param execCtx execution context of the item
     */
    public DocumentStateEvent(Object source, ItemIdentifier oid, int type, IExecutionContext execCtx) {
        super(source, oid, type, execCtx);
    }

    /**
     * @return the execution context of the item
     */
    public IExecutionContext getExecCtx() {
        return (IExecutionContext) execCtx;
    }

    /**
     * fire the event on each DocumentStateListener of the list, calling the method of its type.
     */
    @Override
    public void fire(Vector<StateListener> listeners) {
        for (int i = 0; i < listeners.size(); i++) {
            if (listeners.elementAt(i) instanceof DocumentStateListener) {
                DocumentStateListener listener = (DocumentStateListener) listeners.elementAt(i);
                switch (getType()) {
                case ITEMRENDERED:
                    listener.itemRendered(this);
                    break;
                case ITEMSYNCHED:
                    listener.itemSynched(this);
                    break;
                case FLOWSYNCHED:
                    listener.flowSynched(this);
                    break;
                case WALLETSYNCHED:
                    listener.walletSynched(this);
                    break;
                case FLOWHISTORYUPDATED:
                    listener.flowHistoryUpdated(this);
                    break;
                default:
                    break;
                }
            }
        }
    }
}
