/*
 * Builds the device pane's toolbar: a rescan button, a remove-from-device button, a separator and
 * a check item that toggles the explorer mode, each wired to calls on the owning DeviceUI. Button
 * enablement is not fixed when the items are created. It follows the DeviceActiveAction objects
 * delivered through selectionChange, which DeviceUI publishes when its explorer selection changes.
 * Those updates only reach widgets after populateToolBar has run, because the item fields stay
 * null until then and the update path skips null or disposed items.
 */
package com.galretia.userinterface.devicepane;

import com.galretia.userinterface.uimain.AbstractActiveAction;
import com.galretia.userinterface.uimain.AbstractToolBarUI;
import com.galretia.userinterface.uimain.MainEditorUI;
import com.galretia.userinterface.util.UIUtil;
import com.galretia.utils.LocaleMessageManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * Device toolbar UI
 */
public final class DeviceToolBarUI extends AbstractToolBarUI {

	/** Device UI parent */
	private DeviceUI deviceUI;

	/** ToolItem for rescan directories action */
	private ToolItem itemRescan;

	/** ToolItem for removing the selected files from the device */
	private ToolItem itemRemoveFromDevice;

	/** ToolItem for toggle device explorer mode action */
	private ToolItem itemMode;

	/**
	 * Constructor.
	 * 
	 * @param mainEditorUI
	 *            the main editor UI
	 * @param deviceUI
	 *            the DeviceUI
	 */
	public DeviceToolBarUI(final MainEditorUI mainEditorUI,
			final DeviceUI deviceUI) {
		super(mainEditorUI, deviceUI);
		// A typed reference is kept alongside the superclass copy so selectionChange can compare
		// the action's source tab against this exact pane.
		this.deviceUI = deviceUI;
		setPlayerControls(false);
		setDeviceSelelectorControls(true);
	}

	@Override
	public void selectionChange(final AbstractActiveAction aAction) {
		// Only device actions raised by this toolbar's own pane touch the device buttons; actions
		// from other tabs or of other types skip that step, and the common bar update runs in
		// every case.
		if ((aAction instanceof DeviceActiveAction)
				&& (aAction.getSourceTab() == deviceUI)) {
			selectionChange((DeviceActiveAction) aAction);
		}
		selectionChangeCommonBar(aAction);
	}

	/**
	 * Selection change.
	 * 
	 * @param aAction
	 *            action
	 */
	private void selectionChange(final DeviceActiveAction aAction) {
		// The null and disposed checks let updates arrive before populateToolBar or after the
		// toolbar is torn down without touching a missing widget.
		if ((itemRemoveFromDevice != null) && !itemRemoveFromDevice.isDisposed()) {
			itemRemoveFromDevice.setEnabled(aAction.isDeleteEnabled());
		}
		if ((itemRescan != null) && !itemRescan.isDisposed()) {
			// Remove follows the delete flag the pane derives from the explorer selection, while
			// rescan mirrors the connected flag.
			itemRescan.setEnabled(aAction.isConnected());
		}
	}

	@Override
	public void populateToolBar(final ToolBar toolBar) {

		// rescan device
		itemRescan = new ToolItem(toolBar, SWT.PUSH);
		itemRescan.setImage(UIUtil.getIcon(toolBar.getDisplay(),
				"24-refresh.png"));
		itemRescan.setDisabledImage(UIUtil.getIcon(toolBar.getDisplay(),
				"24-refresh-disabled.png"));
		UIUtil.setHotImage(toolBar, itemRescan, "24-refresh-hot.png");
		itemRescan.setToolTipText(LocaleMessageManager.getInstance()
				.getMessage("$ui.RescanFolders"));
		// Starts disabled and stays so until an action from this pane reports the device
		// connected.
		itemRescan.setEnabled(false);
		itemRescan.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent aEvent) {
				// The rescan is followed by an explorer update so the refreshed contents are shown
				// and the pane is laid out again.
				deviceUI.rescan();
				deviceUI.updateExplorer();
			}
		});

		// delete from device
		itemRemoveFromDevice = new ToolItem(toolBar, SWT.PUSH);
		itemRemoveFromDevice.setImage(UIUtil.getIcon(toolBar.getDisplay(),
				"24-delete.png"));
		itemRemoveFromDevice.setDisabledImage(UIUtil.getIcon(
				toolBar.getDisplay(), "24-delete-disabled.png"));
		UIUtil.setHotImage(toolBar, itemRemoveFromDevice,
				"24-delete-hot.png");
		String toolTip = LocaleMessageManager.getInstance().getMessage(
				"$ui.RemoveFromDevice");
		// The tooltip is chosen once, when the toolbar is populated: with a current device
		// instance it names that device by its localized base name, otherwise the generic remove
		// text stays.
		if (deviceUI.getTopUI().getCurrentDeviceInstance() != null) {
			toolTip = LocaleMessageManager.getInstance().getMessage(
					"$ui.RemoveFrom",
					new String[] { deviceUI.getTopUI()
							.getCurrentDeviceInstance().getLocalizedBaseName() });
		}
		itemRemoveFromDevice.setToolTipText(toolTip);
		itemRemoveFromDevice.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent aEvent) {
				deviceUI.getExplorer().removeSelectedFiles();
			}
		});
		new ToolItem(toolBar, SWT.SEPARATOR);

		// toggle mode
		itemMode = new ToolItem(toolBar, SWT.CHECK);
		itemMode.setImage(UIUtil.getIcon(toolBar.getDisplay(),
				"24-tree.png"));
		UIUtil
				.setHotImage(toolBar, itemMode,
						"24-tree-hot.png");
		itemMode.setToolTipText(LocaleMessageManager.getInstance()
				.getMessage("$ui.ToggleDeviceExplorerMode"));
		// The initial checked state comes from the persisted double-mode flag, so the item matches
		// the explorer built at startup.
		itemMode.setSelection(deviceUI.isExplorerDoubleMode());
		itemMode.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent aEvent) {
				// Each click flips the mode in DeviceUI, which stores the new flag and rebuilds
				// the explorer in place.
				deviceUI.toggleDeviceExplorerMode();
			}
		});
	}
}
