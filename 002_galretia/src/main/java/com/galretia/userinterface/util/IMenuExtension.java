package com.galretia.userinterface.util;

import com.galretia.userinterface.uimain.MainEditorUI;

import org.eclipse.swt.widgets.Menu;

/**
 * Optional plugin adding items to the Help menu.
 */
public interface IMenuExtension {

	/**
	 * Add the items of the extension to the help menu.
	 * 
	 * @param helpMenu the help menu
	 * @param topUI the main editor
	 */
	void extendHelpMenu(Menu helpMenu, MainEditorUI topUI);
}
