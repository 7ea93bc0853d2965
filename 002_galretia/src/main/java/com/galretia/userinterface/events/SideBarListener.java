package com.galretia.userinterface.events;

import java.util.EventListener;

/**
 * Listener of a side tab: shown/hidden, items getting or losing the focus (or expanded/collapsed).
 */
public interface SideBarListener extends EventListener {

	/** The side tab has been shown. */
	void sideTabShown(SideBarEvent event);

	/** The side tab has been hidden. */
	void sideTabHidden(SideBarEvent event);

	/** An item was expanded or got the focus. */
	void itemReceiveFocus(SideBarEvent event);

	/** An item was collapsed or lost the focus. */
	void itemLooseFocus(SideBarEvent event);
}
