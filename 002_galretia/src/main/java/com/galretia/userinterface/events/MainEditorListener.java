package com.galretia.userinterface.events;

import java.util.EventListener;

/**
 * Listener of the main editor: tab switch and current device change.
 */
public interface MainEditorListener extends EventListener {

	/** The current tab has changed (event.detail = tab index). */
	void tabChanged(MainEditorEvent event);

	/** The current device has changed. */
	void deviceChanged(MainEditorEvent event);
}
