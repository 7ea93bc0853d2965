/*
 * Holds the flags a device pane uses to decide which actions are available: sync, eject, format,
 * configuration, send-to and select-all, together with whether a sync is running and how many
 * items are selected. Every flag starts false, and the constructor turns on select-all.
 */
package com.galretia.userinterface.devicepane2;

import com.galretia.userinterface.uimain.AbstractActiveAction;
import com.galretia.userinterface.uimain.ISyncActiveAction;
import com.galretia.userinterface.uimain.MainPane;

public final class DeviceActiveAction2 extends AbstractActiveAction implements ISyncActiveAction{

	private boolean	syncEnabled	= false;
	private boolean ejectEnabled = false;
	private boolean formatEnabled = false;
	private boolean configEnabled = false;
	private boolean isSyncing = false;
	private int selectedItems = 0;
	private boolean sendToEnabled;
	
	public DeviceActiveAction2(MainPane mainPane) {
		super(mainPane);
		setSelectAllEnabled(true);
	}

	public boolean isConfigEnabled() {
		return configEnabled;
	}


	public void setConfigEnabled(boolean configurationEnabled) {
		this.configEnabled = configurationEnabled;
	}

	public boolean isEjectEnabled()
	{
		return ejectEnabled;
	}

	public void setEjectEnabled(boolean ejectEnabled)
	{
		this.ejectEnabled = ejectEnabled;
	}

	public boolean isFormatEnabled()
	{
		return formatEnabled;
	}

	public void setFormatEnabled(boolean formatEnabled)
	{
		this.formatEnabled = formatEnabled;
	}

	public boolean isSyncEnabled() {
		return syncEnabled;
	}

	public void setSyncEnabled(boolean syncEnabled) {
		this.syncEnabled = syncEnabled;
	}

	public boolean isSyncing() {
		return isSyncing;
	}

	/**
	 * Besides storing the flag, disables the device selector while a sync runs and re-enables it
	 * when the sync stops, so the two states are always opposite.
	 */
	public void setSyncing(boolean isSyncing) {
		this.isSyncing = isSyncing;
		setDeviceSelectorEnabled( !this.isSyncing );
	}

	public int getSelectedItems()
	{
		return selectedItems;
	}

	/**
	 * A count rather than a flag; callers supply the number of currently selected items.
	 */
	public void setSelectedItems(int selectedItems)
	{
		this.selectedItems = selectedItems;
	}

	public boolean isSendToEnabled()
	{
		return sendToEnabled;
	}

	public void setSendToEnabled ( boolean sendToEnabled )
	{
		this.sendToEnabled = sendToEnabled;
	}
}
