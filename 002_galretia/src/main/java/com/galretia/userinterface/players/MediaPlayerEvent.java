package com.galretia.userinterface.players;

import java.util.EventObject;
import java.util.Vector;

/**
 * Event sent by a media player: 0 = stopped.
 */
public class MediaPlayerEvent extends EventObject {

    private static final long serialVersionUID = 4475360519911870543L;

    /** The player stopped */
    public static final int STOPPED = 0;

    private int type;

    public MediaPlayerEvent(Object source, int type) {
        super(source);
        this.type = type;
    }

    public int getType() {
        return type;
    }

    /**
     * Fire the event on each listener of the list.
     *
     * @param listeners the listeners
     */
    public void fire(Vector<MediaPlayerListener> listeners) {
        Vector<MediaPlayerListener> copy = new Vector<MediaPlayerListener>(listeners);
        for (int i = 0; i < copy.size(); i++) {
            MediaPlayerListener listener = copy.elementAt(i);
            switch (type) {
            case STOPPED:
                listener.playerStopped(this);
                break;
            default:
                break;
            }
        }
    }
}
