package com.galretia.userinterface.events;

import java.util.EventObject;
import java.util.Vector;

/**
 * Event sent when the selection of a pane changes; the source is the pane.
 */
public class ItemSelectionEvent extends EventObject {

	private static final long serialVersionUID = 2871093958102749630L;

	public ItemSelectionEvent(Object source) {
		super(source);
	}

	/**
	 * Fire the event on each element of the listener list.
	 */
	public void fire(Vector<ItemSelectionListener> listeners) {
		Vector<ItemSelectionListener> copy = new Vector<ItemSelectionListener>(listeners);
		for (int i = 0; i < copy.size(); i++) {
			copy.elementAt(i).selectionChanged(this);
		}
	}
}
