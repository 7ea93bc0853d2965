package com.galretia.userinterface.events;

/**
 * Empty implementation of SideBarListener, override what is needed.
 */
public class SideBarAdapter implements SideBarListener {

	public void sideTabShown(SideBarEvent event) {
	}

	public void sideTabHidden(SideBarEvent event) {
	}

	public void itemReceiveFocus(SideBarEvent event) {
	}

	public void itemLooseFocus(SideBarEvent event) {
	}
}
