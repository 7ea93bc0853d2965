package com.galretia.userinterface.medialibs;

import com.galretia.userinterface.uimain.AbstractActiveAction;
import com.galretia.userinterface.uimain.ISyncActiveAction;
import com.galretia.userinterface.uimain.MainPane;

/**
 * State of the commands of a media library pane (synchronize, send to,
 * manage folders...), read by the menu bar, the toolbars and the context menus.
 */
public final class MediaLibActiveAction extends AbstractActiveAction implements ISyncActiveAction {

	/** Synchronize the selection to the device */
	private boolean syncEnabled = false;
	/** A synchronization of the library is running */
	private boolean syncing = false;
	/** Number of selected medias */
	private int selectedItems = 0;
	/** Send the selection to a send-to plugin */
	private boolean sendToEnabled = false;
	/** Open the media folders dialog */
	private boolean configFoldersEnabled = false;

	/**
	 * @param mainPane the media library pane
	 */
	public MediaLibActiveAction(MainPane mainPane) {
		super(mainPane);
		setSelectAllEnabled(true);
	}

	public boolean isSyncEnabled() {
		return syncEnabled;
	}

	public void setSyncEnabled(boolean syncEnabled) {
		this.syncEnabled = syncEnabled;
	}

	public boolean isSyncing() {
		return syncing;
	}

	/**
	 * The device cannot be changed while the library synchronizes.
	 * 
	 * @param syncing true while synchronizing
	 */
	public void setSyncing(boolean syncing) {
		this.syncing = syncing;
		setDeviceSelectorEnabled(!this.syncing);
	}

	public int getSelectedItems() {
		return selectedItems;
	}

	public void setSelectedItems(int selectedItems) {
		this.selectedItems = selectedItems;
	}

	public boolean isSendToEnabled() {
		return sendToEnabled;
	}

	public void setSendToEnabled(boolean sendToEnabled) {
		this.sendToEnabled = sendToEnabled;
	}

	public boolean isConfigFoldersEnabled() {
		return configFoldersEnabled;
	}

	public void setConfigFoldersEnabled(boolean configFoldersEnabled) {
		this.configFoldersEnabled = configFoldersEnabled;
	}
}
