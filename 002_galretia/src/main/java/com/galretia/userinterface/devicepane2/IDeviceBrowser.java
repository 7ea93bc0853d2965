/*
 * Declares what a device content browser offers besides inherited media transfer: building its UI,
 * refresh and rescan, selection, clipboard, rename and drop hooks, playback, and updating action
 * states.
 */
package com.galretia.userinterface.devicepane2;

import com.galretia.userinterface.uimain.ITransferMedias;

import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.widgets.Composite;

/** <p> Browser of the content of a device, shown in the device panel. </p> */
interface IDeviceBrowser extends ITransferMedias {

	void changeLanguage();
	void rescan();
	void updateExplorer();
	/**
	 * The shown implementations install their media library here, and most other methods use that
	 * library, so call this first.
	 */
	Composite createUI(Composite tabFolder);
	void selectAll();
	boolean getDragStarted();
	void renameSelectedFile();
	void pasteClipboard();
	void copyCurrent();
	void dropFiles(String[] str, DropTargetEvent event);
	void updateActiveActionOnSelectionChange(DeviceActiveAction2 activeAction);
	void playerPlay();
	void addCustomKeyListener(KeyListener l);
}
