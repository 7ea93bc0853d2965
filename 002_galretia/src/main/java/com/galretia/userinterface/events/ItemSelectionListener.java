package com.galretia.userinterface.events;

import java.util.EventListener;

/**
 * Listener of the item selection of a pane.
 */
public interface ItemSelectionListener extends EventListener {

	/** The selection changed. */
	void selectionChanged(ItemSelectionEvent event);
}
