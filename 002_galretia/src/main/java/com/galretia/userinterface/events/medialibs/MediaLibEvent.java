package com.galretia.userinterface.events.medialibs;

import java.util.EventObject;
import java.util.Vector;

/**
 * Event of a media library: 0 = content added, 2 = library scanned.
 * The main editor keeps one listener list for all the libraries, so each
 * subclass only reaches the listeners of its own library type.
 */
public class MediaLibEvent extends EventObject {

	private static final long serialVersionUID = 1739845920673628361L;

	/** Medias added to the library */
	public static final int CONTENTADDED = 0;
	/** Library scanned */
	public static final int SCANNED = 2;

	private int eventCode;

	/** The listeners must rescan the library in a blocking way */
	public boolean forceBlockingRescan = false;

	public MediaLibEvent(Object source, int eventCode) {
		super(source);
		this.eventCode = eventCode;
	}

	public int getEventCode() {
		return eventCode;
	}

	/**
	 * @param listener a listener of the shared list
	 * @return true if the listener must receive this event
	 */
	protected boolean isListenerFor(MediaLibListener listener) {
		return true;
	}

	/**
	 * Fire the event on each element of the listener list that listens to this library type.
	 */
	public void fire(Vector<MediaLibListener> listeners) {
		Vector<MediaLibListener> copy = new Vector<MediaLibListener>(listeners);
		for (int i = 0; i < copy.size(); i++) {
			MediaLibListener listener = copy.elementAt(i);
			if (!isListenerFor(listener)) {
				continue;
			}
			switch (eventCode) {
			case CONTENTADDED:
				listener.mediaLibContentAdded(this);
				break;
			case SCANNED:
				listener.mediaLibScanned(this);
				break;
			default:
				break;
			}
		}
	}
}
