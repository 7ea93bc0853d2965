package com.galretia.userinterface.events;

import java.util.EventObject;
import java.util.Vector;

/**
 * Event sent by the main editor: 0 = tab switched (detail = tab index), 1 = current device changed.
 */
public class MainEditorEvent extends EventObject {

	private static final long serialVersionUID = -6312905467280735711L;

	/** The current tab changed */
	public static final int TABCHANGED = 0;
	/** The current device changed */
	public static final int DEVICECHANGED = 1;

	private int type;

	/** Tab index for a tab change */
	public int detail = 0;

	public MainEditorEvent(Object source, int type) {
		super(source);
		this.type = type;
	}

	public int getType() {
		return type;
	}

	/**
	 * Fire the event on each element of the listener list.
	 */
	public void fire(Vector<MainEditorListener> listeners) {
		Vector<MainEditorListener> copy = new Vector<MainEditorListener>(listeners);
		for (int i = 0; i < copy.size(); i++) {
			MainEditorListener listener = copy.elementAt(i);
			switch (type) {
			case TABCHANGED:
				listener.tabChanged(this);
				break;
			case DEVICECHANGED:
				listener.deviceChanged(this);
				break;
			default:
				break;
			}
		}
	}
}
