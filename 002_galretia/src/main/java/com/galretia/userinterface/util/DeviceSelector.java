package com.galretia.userinterface.util;

import com.galretia.basetype.DeviceFormat;
import com.galretia.datadispatcher.IFile;
import com.galretia.persistentmodel.DeviceInstance;
import com.galretia.userinterface.uimain.AbstractActiveAction;
import com.galretia.userinterface.uimain.IUIPlugin;
import com.galretia.userinterface.uimain.MainEditorUI;
import com.galretia.userinterface.uimain.MainPane;
import com.galretia.userinterface.uimain.UIRepository;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.SystemProperties;

import java.util.Iterator;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;

/**
 * Device chooser of the toolbars: icon and list of the favorite devices (with entries to choose
 * another device and to open the device manager), disk list of multi-disk devices, plug state
 * button and used space bar. A brand UI plugin may drive the state button.
 */
public class DeviceSelector extends Composite {

	private static final String DEVICEICONDIR = "devices/24";
	private static final String DEVICEICONDIR32 = "devices/32";
	private static final String ICONPLUGGED = UIUtil.FLOWSTATUSICON_OK;
	private static final String ICONBUSY = UIUtil.FLOWSTATUSICON_WAITING;
	private static final String ICONUNPLUGGED = UIUtil.FLOWSTATUSICON_ERROR;
	private static final int SPACEBARWIDTH = 60;
	private static final long KILO = 1000L;

	private MainEditorUI topUI;

	private Label deviceIcon;
	private Combo deviceCombo;
	private Combo diskCombo;
	private Label stateButton;
	private ProgressBar spaceBar;

	/** device ids of the combo entries (null for the action entries) */
	private Vector<String> comboIds = new Vector<String>();
	private int chooseEntry = -1;
	private int managerEntry = -1;
	private String deviceId = null;

	private boolean connected = false;
	private boolean busy = false;
	private long usedSpace = 0;
	private long totalSpace = 0;
	private String stateIcon = null;
	private String stateTooltipKey = null;

	private IUIPlugin plugin = null;

	/**
	 * @param topUI the main editor
	 * @param parent the toolbar composite (one grid column)
	 */
	public DeviceSelector(MainEditorUI topUI, Composite parent) {
		super(parent, SWT.NONE);
		this.topUI = topUI;
		Skinner.getInstance().skinThis(".deviceselector", this);
		setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
		GridLayout layout = new GridLayout(5, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		setLayout(layout);

		deviceIcon = new Label(this, SWT.NONE);
		Skinner.getInstance().skinThis(null, deviceIcon);
		deviceIcon.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));

		deviceCombo = new Combo(this, SWT.READ_ONLY);
		Skinner.getInstance().skinThis(".combo", deviceCombo);
		deviceCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		deviceCombo.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				deviceSelected();
			}
		});

		diskCombo = new Combo(this, SWT.READ_ONLY);
		Skinner.getInstance().skinThis(".combo", diskCombo);
		GridData diskData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		diskData.exclude = true;
		diskCombo.setLayoutData(diskData);
		diskCombo.setVisible(false);
		diskCombo.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				DeviceInstance device = getDevice();
				int index = diskCombo.getSelectionIndex();
				if (device != null && index >= 0 && !DeviceSelector.this.topUI.changeDisk(device, index)) {
					diskCombo.select(device.getDiskIndex());
				}
			}
		});

		stateButton = new Label(this, SWT.NONE);
		Skinner.getInstance().skinThis(null, stateButton);
		stateButton.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
		stateButton.addMouseListener(new MouseAdapter() {
			public void mouseUp(MouseEvent e) {
				if (!connected && isEnabled()) {
					DeviceSelector.this.topUI.chooseDevice();
				}
			}
		});

		spaceBar = new ProgressBar(this, SWT.HORIZONTAL | SWT.SMOOTH);
		GridData spaceData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		spaceData.widthHint = SPACEBARWIDTH;
		spaceBar.setLayoutData(spaceData);
		spaceBar.setMinimum(0);
		spaceBar.setMaximum(100);

		fillDevices();
		setId(topUI.getCurrentDevice());
		showDeviceState(false, false, 0, 0);

		plugin = findPlugin();
		if (plugin != null) {
			plugin.initDeviceSelector(this);
		}
	}

	/**
	 * @return number of grid columns the selector takes in its parent
	 */
	public static int getColumnCount() {
		return 1;
	}

	private IUIPlugin findPlugin() {
		int count = UIRepository.getInstance().mainTabsCount();
		for (int i = 0; i < count; i++) {
			MainPane pane = topUI.getEditor(i);
			if (pane != null && pane.getPlugins() != null && !pane.getPlugins().isEmpty()) {
				return pane.getPlugins().get(0);
			}
		}
		return null;
	}

	private DeviceInstance getDevice() {
		if (deviceId == null || topUI.getAllRepo() == null) {
			return null;
		}
		return topUI.getAllRepo().getFavoriteDeviceRepository().getFavoriteDevice(deviceId);
	}

	/**
	 * Fill the device list from the favorite devices.
	 */
	private void fillDevices() {
		deviceCombo.removeAll();
		comboIds.clear();
		chooseEntry = -1;
		managerEntry = -1;
		int visible = 0;
		if (topUI.getAllRepo() != null && topUI.getAllRepo().getFavoriteDeviceRepository() != null) {
			Iterator<DeviceInstance> it = topUI.getAllRepo().getFavoriteDeviceRepository().getFavoriteDevices();
			while (it.hasNext()) {
				DeviceInstance device = it.next();
				if (device.isVisible() && device.getDeviceFormat() != null) {
					deviceCombo.add(device.getLocalizedName());
					comboIds.add(device.getId());
					visible++;
				}
			}
		}
		chooseEntry = deviceCombo.getItemCount();
		deviceCombo.add(LocaleMessageManager.getInstance().getMessage("$ui.ChooseDevice"));
		comboIds.add(null);
		if (SystemProperties.getInstance().hasFeatureDeviceManager() && visible > 1) {
			managerEntry = deviceCombo.getItemCount();
			deviceCombo.add(LocaleMessageManager.getInstance().getMessage("$ui.DeviceMan"));
			comboIds.add(null);
		}
		selectCurrent();
	}

	private void selectCurrent() {
		int index = (deviceId == null) ? -1 : comboIds.indexOf(deviceId);
		if (index >= 0) {
			deviceCombo.select(index);
		} else {
			deviceCombo.deselectAll();
		}
	}

	private void deviceSelected() {
		int index = deviceCombo.getSelectionIndex();
		if (index < 0) {
			return;
		}
		if (index == chooseEntry) {
			selectCurrent();
			topUI.chooseDevice();
		} else if (index == managerEntry) {
			selectCurrent();
			topUI.manageDevices();
		} else {
			String id = comboIds.get(index);
			DeviceInstance device = topUI.getAllRepo().getFavoriteDeviceRepository().getFavoriteDevice(id);
			if (device == null || !topUI.changeDevice(device)) {
				selectCurrent();
			}
		}
	}

	/**
	 * Show the given device as the current one.
	 * 
	 * @param id favorite device id, or null
	 */
	public void setId(String id) {
		checkWidget();
		deviceId = id;
		if (id != null && comboIds.indexOf(id) < 0) {
			fillDevices();
		}
		selectCurrent();
		String icon = DEVICEICONDIR + "-other.png";
		DeviceInstance device = getDevice();
		if (device != null) {
			DeviceFormat format = device.getDeviceFormat();
			if (format != null && format.getIcon32() != null) {
				icon = format.getIcon32();
				if (icon.startsWith(DEVICEICONDIR32)) {
					icon = DEVICEICONDIR + icon.substring(DEVICEICONDIR32.length());
				}
			}
			deviceCombo.setToolTipText(device.getLocalizedName());
		} else {
			deviceCombo.setToolTipText(null);
		}
		deviceIcon.setImage(UIUtil.getIcon(getDisplay(), icon));
		updateDisks();
		layout(true);
	}

	/**
	 * Show the disks of a multi-disk device.
	 */
	private void updateDisks() {
		DeviceInstance device = getDevice();
		IFile[] roots = null;
		if (device != null && connected && SystemProperties.getInstance().hasFeatureMultiDisk()) {
			roots = device.getRoots();
		}
		boolean show = roots != null && roots.length > 1;
		diskCombo.removeAll();
		if (show) {
			for (int i = 0; i < roots.length; i++) {
				String name = roots[i].getName();
				if (name == null || name.length() == 0) {
					name = String.valueOf(i + 1);
				}
				diskCombo.add(name);
			}
			diskCombo.select(device.getDiskIndex());
		}
		diskCombo.setVisible(show);
		((GridData) diskCombo.getLayoutData()).exclude = !show;
	}

	/**
	 * Enable the selector as the current pane allows it.
	 */
	public void update() {
		checkWidget();
		boolean enable = true;
		MainPane pane = topUI.getCurrentEditor();
		if (pane != null) {
			AbstractActiveAction action = pane.getActiveAction();
			if (action != null) {
				enable = action.isDeviceSelectorEnabled();
			}
		}
		deviceCombo.setEnabled(enable);
		diskCombo.setEnabled(enable);
		setEnabled(enable);
	}

	/**
	 * The favorite devices changed: fill the list again.
	 */
	public void favoriteDeviceListChanged() {
		checkWidget();
		fillDevices();
		setId(topUI.getCurrentDevice());
	}

	/**
	 * Show the state of the current device.
	 * 
	 * @param isConnected the device is plugged
	 * @param isBusy a job runs on the device
	 * @param used used space (kB)
	 * @param total total space (kB)
	 */
	public void showDeviceState(boolean isConnected, boolean isBusy, long used, long total) {
		checkWidget();
		boolean connectionChanged = (connected != isConnected);
		connected = isConnected;
		busy = isBusy;
		usedSpace = used;
		totalSpace = total;

		if (plugin == null || !plugin.overrideDevicePlugState()) {
			if (!connected) {
				String icon = ICONUNPLUGGED;
				if (plugin != null && plugin.getDeviceUnPluggedImage() != null) {
					icon = plugin.getDeviceUnPluggedImage();
				}
				setState(icon, "$ui.DeviceNotPlugged");
			} else if (busy) {
				setState(ICONBUSY, "$ui.DeviceOperationSyncing");
			} else {
				setState(ICONPLUGGED, "$ui.StatusBarReady");
			}
		}

		if (connected && total > 0) {
			int percent = (int) Math.max(0, Math.min(100, used * 100 / total));
			spaceBar.setSelection(percent);
			spaceBar.setToolTipText(getSpaceText());
			spaceBar.setVisible(true);
		} else {
			spaceBar.setSelection(0);
			spaceBar.setToolTipText(null);
			spaceBar.setVisible(connected);
		}
		if (connectionChanged) {
			updateDisks();
		}
		layout(true);
	}

	private String getSpaceText() {
		LocaleMessageManager messages = LocaleMessageManager.getInstance();
		return messages.getMessage("$ui.UsedSpace") + " " + messages.getShorterSize(usedSpace * KILO) + "\n"
				+ messages.getMessage("$ui.FreeSpace") + " " + messages.getShorterSize((totalSpace - usedSpace) * KILO) + "\n"
				+ messages.getMessage("$ui.TotalSpace") + " " + messages.getShorterSize(totalSpace * KILO);
	}

	private void setState(String icon, String tooltipKey) {
		stateIcon = icon;
		stateTooltipKey = tooltipKey;
		stateButton.setImage(UIUtil.getIcon(getDisplay(), icon));
		stateButton.setToolTipText(LocaleMessageManager.getInstance().getMessage(tooltipKey));
		layout(true);
	}

	/**
	 * Set the image and tooltip of the state button (brand plugins; any thread).
	 * 
	 * @param icon icon name
	 * @param tooltipKey message id of the tooltip
	 */
	public void updateDeviceStateButton(final String icon, final String tooltipKey) {
		if (isDisposed()) {
			return;
		}
		getDisplay().asyncExec(new Runnable() {
			public void run() {
				if (!isDisposed()) {
					setState(icon, tooltipKey);
				}
			}
		});
	}

	/**
	 * Translate the selector again.
	 */
	public void changeLanguage() {
		checkWidget();
		fillDevices();
		setId(deviceId);
		if (stateIcon != null) {
			setState(stateIcon, stateTooltipKey);
		}
		if (spaceBar.getToolTipText() != null) {
			spaceBar.setToolTipText(getSpaceText());
		}
	}
}
