package com.galretia.userinterface.devicepane;

import com.galretia.basetype.DeviceFormat;
import com.galretia.dlna.DLNAUtils;
import com.galretia.exceptions.GalreTiaException;
import com.galretia.exceptions.ExceptionCantEjectDevice;
import com.galretia.exceptions.ExceptionCantFormatDevice;
import com.galretia.persistentmodel.AllRepositories;
import com.galretia.persistentmodel.DeviceInstance;
import com.galretia.persistentmodel.Transport;
import com.galretia.userinterface.dialogs.ConfigureDeviceDialog;
import com.galretia.userinterface.dialogs.ProgressDialog;
import com.galretia.userinterface.interfaces.IDeviceSummary;
import com.galretia.userinterface.models.AbstractProgressTask;
import com.galretia.userinterface.uimain.CheckFirmwareTask;
import com.galretia.userinterface.uimain.IUIPlugin;
import com.galretia.userinterface.uimain.MainEditorUI;
import com.galretia.userinterface.uimain.UIRepository;
import com.galretia.userinterface.util.GroupDD;
import com.galretia.userinterface.util.PositionType.PositionID;
import com.galretia.userinterface.util.Skinner;
import com.galretia.userinterface.util.UIUtil;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.SystemProperties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Text;

/**
 * Controls which information is shown in the device summary pane of the main window.<br>
 * It manages "Properties area" and "Commands area".<br>
 */
public final class DeviceSummary implements IDeviceSummary {

	private static final int MARGIN = 4;

	private MainEditorUI topUI;

	/**
	 * User Interface of the device pane.
	 */
	private DeviceUI deviceUI;

	private Label manufacturerLabel;

	private Label modelLabel;

	private Label capacityLabel;

	private Label freeSpaceLabel;

	private Label usedSpaceLabel;

	private Label deviceImageLabel;

	private Label dlnaStatusLabel;

	private Label fwVersionLabel;

	private Label serialNumberLabel;

	private Label ephemerideVersionLabel;

	private Label radarVersionLabel;

	private GroupDD groupSummary;

	private Label propManufacturerLabel;

	private Label propModelLabel;

	private Label propFreeSpaceLabel;

	private Label propUsedSpaceLabel;

	private Label propCapacityLabel;

	private Label propDLNAStatusLabel;

	private Text propFwVersionText;

	private Text propSerialNumberText;

	private Text propEphemerideVersionText;
	
	private Text propRadarVersionText;

	private Button configButton;

	private Button ejectButton;

	private Button formatButton;

	private Button firmwareUpgradeButton;

	private Button firmwareDetailsButton;

	private Button dlnaStartButton;

	private Button dlnaStopButton;

	private Label separatorGauge;

	private Composite textComp;

	private Composite spaceComp;

	private Composite dlnaComp;

	private ProgressBar diskGauge;

	private Composite buttonsComp;

	private FormData formDataTexts;

	private FormData formDataSpaceInfos;

	private FormData formDataDLNAStatus;

	private SelectionAdapter onEject;

	private SelectionAdapter onFormat;

	private SelectionAdapter onDLNAStart;

	private SelectionAdapter onDLNAStop;

	private SelectionAdapter onConfig;

	private CheckFirmwareTask fwTask = null;

	// Result of the last firmware check, given to the upgrade button each time it is created.
	private volatile boolean firmwareUpgradeEnabled = false;

	private Label noDeviceLabel;

	private Composite summaryContent;

	public DeviceSummary(MainEditorUI topUI, DeviceUI deviceUI) {
		this.topUI = topUI;
		this.deviceUI = deviceUI;
		createCallBacks();
		// onDLNAStart and onDLNAStop stay null without the DLNA feature. createDLNAButtons is only
		// reached when that feature is on.
		if (SystemProperties.getInstance().hasFeatureDLNA()) {
			createCallBacksDLNA();
		}
		if (SystemProperties.getInstance().hasFeatureFirmwareUpgrader()) {
			// fwTask stays null when the firmware feature is off. Every use in this class checks
			// for null first.
			fwTask = new CheckFirmwareTask();
			final Runnable onFirmwareAvailable = new Runnable() {
				@Override
				public void run() {
					firmwareUpgradeEnabled = true;
					// The flag is set before the widget check, so an upgrade button created later
					// by createButtons still starts in the right state. The button exists only for
					// FILESYS devices with the feature on. It is disposed on every redraw, hence
					// the null and disposed test. Widget calls are posted with asyncExec so they
					// run on the display thread.
					if (firmwareUpgradeButton == null || firmwareUpgradeButton.isDisposed())
						return;
					firmwareUpgradeButton.getDisplay().asyncExec(new Runnable() {
						@Override
						public void run() {
							firmwareUpgradeButton.setEnabled(true);
							udpdateFirmwareVersion();
						}
					});
				}
			};
			final Runnable onFirmwareCheckDone = new Runnable() {
				@Override
				public void run() {
					// Reenable the button
					firmwareUpgradeEnabled = true;
					if (firmwareUpgradeButton == null || firmwareUpgradeButton.isDisposed())
						return;
					firmwareUpgradeButton.getDisplay().asyncExec(new Runnable() {
						@Override
						public void run() {
							firmwareUpgradeButton.setEnabled(true);
							udpdateFirmwareVersion();
						}
					});
				}
			};
			final Runnable onFirmwareCheckFailed = new Runnable() {
				@Override
				public void run() {
					// Disable the button
					firmwareUpgradeEnabled = false;
					if (firmwareUpgradeButton == null || firmwareUpgradeButton.isDisposed())
						return;
					firmwareUpgradeButton.getDisplay().asyncExec(new Runnable() {
						@Override
						public void run() {
							firmwareUpgradeButton.setEnabled(false);
							udpdateFirmwareVersion();
						}
					});
				}
			};
			final Runnable onFirmwareUnavailable = new Runnable() {
				@Override
				public void run() {
					// Disable the buttons
					firmwareUpgradeEnabled = false;
					if (firmwareUpgradeButton == null || firmwareUpgradeButton.isDisposed())
						return;
					firmwareUpgradeButton.getDisplay().asyncExec(new Runnable() {
						@Override
						public void run() {
							// Both buttons are checked again here, because they may have been
							// disposed between posting this runnable and running it. Unlike the
							// other callbacks, this one leaves the version text untouched.
							if (firmwareUpgradeButton != null && !firmwareUpgradeButton.isDisposed())
								firmwareUpgradeButton.setEnabled(false);
							if (firmwareDetailsButton != null && !firmwareDetailsButton.isDisposed())
								firmwareDetailsButton.setEnabled(false);
						}
					});					
				}
			};
			fwTask.initTask(topUI, onFirmwareAvailable,
					onFirmwareCheckDone, onFirmwareCheckFailed, onFirmwareUnavailable);
		}
	}

	private void createCallBacksDLNA() {
		onDLNAStart = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				DeviceInstance currentDeviceInstance = topUI.getCurrentDeviceInstance();
				// When DLNA is already configured, the server starts at once. Otherwise the
				// configuration dialog runs first, and the server starts only if the user
				// confirms. The status is refreshed in both cases.
				if (DLNAUtils.isConfigured()) {
					DLNAUtils.startServer();
				} else {
					ConfigureDeviceDialog dialog = new ConfigureDeviceDialog(
							topUI.getShell(), currentDeviceInstance, AllRepositories.getInstance());
					int dstatus = dialog.open();
					if (dstatus == SWT.OK) {
						AllRepositories.getInstance().getFavoriteDeviceRepository().save();
						currentDeviceInstance.isReadyToSynchronize();
						DLNAUtils.startServer();
					}
				}
				updateSummaryDLNA();
			}
		};

		onDLNAStop = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				stopDLNAServer();
			}
		};
	}

	/**
	 * Create all the callback for the different button.
	 */
	private void createCallBacks() {

		onEject = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				// risky if sync occur, user may unplug device while
				// eject
				if (!topUI.isSyncing(null)) {
					MessageBox messageBox = new MessageBox(topUI.getShell(),
							SWT.APPLICATION_MODAL | SWT.OK | SWT.CANCEL | SWT.ICON_INFORMATION);
					messageBox.setText(LocaleMessageManager.getInstance().getMessage("$ui.EjectDevice"));
					messageBox.setMessage(LocaleMessageManager.getInstance().getMessage("$ui.EjectDeviceConfirm"));
					// Cancel or closing the box leaves the device as it is.
					switch (messageBox.open()) {
					case SWT.OK:
						ejectDevice();
						break;
					}
				} else {
					MessageBox messageBox = new MessageBox(topUI.getShell(),
							SWT.APPLICATION_MODAL | SWT.OK | SWT.ICON_ERROR);
					messageBox.setText(LocaleMessageManager.getInstance().getMessage("$ui.EjectDevice"));
					messageBox.setMessage(LocaleMessageManager.getInstance().getMessage("$ui.DeviceOperationSyncing"));
					messageBox.open();
				}
			}
		};

		onFormat = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				// risky if sync occur, user may unplug device while format
				if (!topUI.isSyncing(null)) {
					MessageBox messageBox = new MessageBox(topUI.getShell(),
							SWT.APPLICATION_MODAL | SWT.OK | SWT.CANCEL | SWT.ICON_INFORMATION);
					messageBox.setText(LocaleMessageManager.getInstance().getMessage("$ui.FormatDevice"));
					messageBox.setMessage(LocaleMessageManager.getInstance().getMessage("$ui.FormatDeviceConfirm"));
					switch (messageBox.open()) {
					case SWT.OK:
						formatDevice();
						break;
					}
				} else {
					MessageBox messageBox = new MessageBox(topUI.getShell(),
							SWT.APPLICATION_MODAL | SWT.OK | SWT.ICON_ERROR);
					messageBox.setText(LocaleMessageManager.getInstance().getMessage("$ui.FormatDevice"));
					messageBox.setMessage(LocaleMessageManager.getInstance().getMessage("$ui.DeviceOperationSyncing"));
					messageBox.open();
				}
			}
		};

		onConfig = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				DeviceInstance currentDeviceInstance = topUI.getCurrentDeviceInstance();
				if (currentDeviceInstance == null)
					return;
				// Configuring the device is the same process as its first usage.
				ConfigureDeviceDialog dialog = new ConfigureDeviceDialog(
						topUI.getShell(), currentDeviceInstance, AllRepositories.getInstance());
				int dstatus = dialog.open();
				// The DLNA notice appears only after a confirmed dialog while the server runs. The
				// repository is saved below whatever the dialog returned.
				if (dstatus == SWT.OK && DLNAUtils.isRunning()) { 
					MessageBox messageBox = new MessageBox(topUI.getShell(),
							SWT.APPLICATION_MODAL | SWT.OK | SWT.ICON_INFORMATION);
					messageBox.setMessage(LocaleMessageManager.getInstance()
							.getMessage("$ui.DLNAMessageConfig"));
					messageBox.open();
				}
				// Save options now (Data added by the device configuration dialog).
				AllRepositories.getInstance().getFavoriteDeviceRepository().save();
			}
		};

		// callback
		for (IUIPlugin plugin : deviceUI.getPlugins()) {
			// Plugin callbacks are created once here, before any button is built.
			plugin.createCallbacks();
		}
	}

	/**
	 * This method shows a warning dialog if DLNA server is running.
	 * @return true if the user continue, false otherwise.
	 */
	public boolean warnStopDLNAServer() {
		// Check if server is running.
		if (!DLNAUtils.isConfigured() || !DLNAUtils.isRunning())
			return true; // continue.
		MessageBox messageBox = new MessageBox(topUI.getShell(),
				SWT.APPLICATION_MODAL | SWT.OK | SWT.CANCEL | SWT.ICON_INFORMATION);
		messageBox.setText(LocaleMessageManager.getInstance().getMessage("$ui.StopServer"));
		messageBox.setMessage(LocaleMessageManager.getInstance().getMessage("$ui.StopServerConfirm"));
		// Any result other than OK, including closing the box, means do not continue.
		switch (messageBox.open()) {
		case SWT.OK:
			return true; // continue.
		}
		return false;
	}

	/**
	 * Stop DLNA server.
	 */
	public void stopDLNAServer() {
		// Check if server is running.
		if (!DLNAUtils.isConfigured() || !DLNAUtils.isRunning())
			return; // cancel
		DLNAUtils.stopServer();
	}

	/**
	 * This method initializes information about device summary.
	 * @param container Parent composite.
	 */
	public void createUI(Composite container) {
		groupSummary = new GroupDD(container, SWT.NONE, ".summary"); //$NON-NLS-1$
		groupSummary.setMarginWidth(1);
		groupSummary.setMarginHeight(1);
		groupSummary.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		groupSummary.setText(LocaleMessageManager.getInstance().getMessage("$ui.DeviceProperties"));
		GridLayout childLayout = new GridLayout();
		childLayout.marginHeight = 0;
		childLayout.marginWidth = 0;
		groupSummary.getGroup().setLayout(childLayout);

		fillDeviceSummaryPane(groupSummary.getGroup());
	}

	private void fillDeviceSummaryPane(Composite container) {

		summaryContent = new Composite(container, SWT.NONE);
		Skinner.getInstance().skinThis(null, summaryContent);
		summaryContent.setLayoutData(new GridData(SWT.CENTER, SWT.FILL, true, true));

		int columnNumber = 1;
		PositionID deviceSummaryPosition = UIRepository.getInstance().getSkin()
				.getDeviceSummaryPosition();
		// Top and Bottom place the image beside the properties in two columns. Left and Right
		// stack everything in one column.
		if (deviceSummaryPosition == PositionID.Top
				|| deviceSummaryPosition == PositionID.Bottom) {
			columnNumber = 2;
		}

		GridLayout layout = new GridLayout(columnNumber, false);
		layout.marginHeight = MARGIN;
		layout.marginWidth = MARGIN;
		summaryContent.setLayout(layout);

		// ----------------------------------------------------------------------
		// Image
		// ----------------------------------------------------------------------

		deviceImageLabel = new Label(summaryContent, SWT.CENTER);
		Skinner.getInstance().skinThis(".image", deviceImageLabel);
		// span 2 because there is a next column
		GridData imageGridData = new GridData(SWT.CENTER, SWT.CENTER, false, true, 1, 2);
		// The last two arguments are a horizontal span of 1 and a vertical span of 2. In the
		// two-column layout, the image sits beside both the properties row and the buttons row.
		deviceImageLabel.setLayoutData(imageGridData);

		// ----------------------------------------------------------------------
		// All properties for devices
		// ----------------------------------------------------------------------

		Composite properties = new Composite(summaryContent, SWT.NONE);
		Skinner.getInstance().skinThis(null, properties);

		properties.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false));
		GridLayout propertiesLayout = new GridLayout(1, false);
		propertiesLayout.marginWidth = 0;
		propertiesLayout.marginHeight = 0;
		properties.setLayout(propertiesLayout);

		// ----------------------------------------------------------------------
		// Separator
		// ----------------------------------------------------------------------

		if (deviceSummaryPosition == PositionID.Left
				|| deviceSummaryPosition == PositionID.Right) {
			final Label separator = new Label(properties, SWT.SEPARATOR | SWT.HORIZONTAL);
			Skinner.getInstance().skinThis(null, separator);
			separator.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		}

		// ----------------------------------------------------------------------
		// Main properties for devices
		// ----------------------------------------------------------------------

		Composite headers = new Composite(properties, SWT.NONE);
		Skinner.getInstance().skinThis(".properties", headers);
		headers.setLayout(new FormLayout());
		GridData headersLayoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
		headers.setLayoutData(headersLayoutData);

		// ----------------------------------------------------------------------
		// Properties texts
		// ----------------------------------------------------------------------

		textComp = new Composite(headers, SWT.NONE);
		Skinner.getInstance().skinThis(null, textComp);
		// This one layout object is also given to spaceComp and dlnaComp, so any change here
		// affects all three. The two columns hold label and value at equal width.
		GridLayout textCompLayout = new GridLayout(2, true);
		textCompLayout.marginHeight = 2;
		textComp.setLayout(textCompLayout);
		createTexts(textComp);

		// ----------------------------------------------------------------------
		// Disk space info
		// ----------------------------------------------------------------------

		spaceComp = new Composite(headers, SWT.NONE);
		Skinner.getInstance().skinThis(null, spaceComp);
		spaceComp.setLayout(textCompLayout);
		createSpaceInfos(spaceComp);

		// ----------------------------------------------------------------------
		// DLNA Server status
		// ----------------------------------------------------------------------

		dlnaComp = new Composite(headers, SWT.NONE);
		Skinner.getInstance().skinThis(null, dlnaComp);
		dlnaComp.setLayout(textCompLayout);
		if (SystemProperties.getInstance().hasFeatureDLNA()) {
			createDLNAStatus(dlnaComp);
		}

		// same layout, and change visible
		formDataTexts = new FormData();
		formDataTexts.left = new FormAttachment(0, 0);
		formDataTexts.right = new FormAttachment(100, 0);
		formDataTexts.top = new FormAttachment(0, 0);
		// The three composites share one FormLayout area. textComp sits on top and ends where
		// spaceComp begins. spaceComp and dlnaComp are both attached from below textComp to the
		// bottom, so they overlap, and updateButtons makes only one of them visible.
		formDataTexts.bottom = new FormAttachment(spaceComp, 0);

		formDataSpaceInfos = new FormData();
		formDataSpaceInfos.left = new FormAttachment(0, 0);
		formDataSpaceInfos.right = new FormAttachment(100, 0);
		formDataSpaceInfos.top = new FormAttachment(textComp, 0);
		formDataSpaceInfos.bottom = new FormAttachment(100, 0);

		formDataDLNAStatus = new FormData();
		formDataDLNAStatus.left = new FormAttachment(0, 0);
		formDataDLNAStatus.right = new FormAttachment(100, 0);
		formDataDLNAStatus.top = new FormAttachment(textComp, 0);
		formDataDLNAStatus.bottom = new FormAttachment(100, 0);

		textComp.setLayoutData(formDataTexts);
		spaceComp.setLayoutData(formDataSpaceInfos);
		dlnaComp.setLayoutData(formDataDLNAStatus);

		// ----------------------------------------------------------------------
		// Separator
		// ----------------------------------------------------------------------

		separatorGauge = new Label(properties, SWT.SEPARATOR | SWT.HORIZONTAL);
		Skinner.getInstance().skinThis(null, separatorGauge);
		separatorGauge.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		// ----------------------------------------------------------------------
		// Buttons
		// ----------------------------------------------------------------------

		buttonsComp = new Composite(summaryContent, SWT.NONE);
		Skinner.getInstance().skinThis(".properties", buttonsComp);
		// The four columns used for Top/Bottom let two span-2 buttons share a row.
		int columns = 2;
		if (deviceSummaryPosition == PositionID.Top
				|| deviceSummaryPosition == PositionID.Bottom) {
			columns += 2;
		}
		buttonsComp.setLayout(new GridLayout(columns, true));
		GridData buttonsCompGridData = new GridData(SWT.FILL, SWT.BOTTOM, false, false);
		buttonsComp.setLayoutData(buttonsCompGridData);

		// This must come last, since it reads every widget created above. If no device is
		// selected, it hides the whole group.
		redrawSummary();
	}

	/**
	 * This method initializes texts composite. <br>
	 * it shows "manufacturer", "model", "Firmware version", "Serial number", ...<br>
	 * @param composite A composite.
	 */
	void createTexts(Composite composite) {
		final GridData labelLayoutData = new GridData(SWT.FILL, SWT.CENTER, false, false);
		final GridData valueLayoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);

		// ----------
		// Manufacturer
		// ----------
		manufacturerLabel = new Label(composite, SWT.NONE);
		Skinner.getInstance().skinThis(null, manufacturerLabel);
		manufacturerLabel.setLayoutData(labelLayoutData);
		manufacturerLabel.setText(LocaleMessageManager.getInstance().getMessage("$ui.Manufacturer"));

		propManufacturerLabel = new Label(composite, SWT.NONE);
		Skinner.getInstance().skinThis(null, propManufacturerLabel);
		propManufacturerLabel.setLayoutData(valueLayoutData);
		propManufacturerLabel.setAlignment(SWT.RIGHT);

		// ----------
		// Model
		// ----------
		modelLabel = new Label(composite, SWT.NONE);
		Skinner.getInstance().skinThis(null, modelLabel);
		modelLabel.setLayoutData(labelLayoutData);
		modelLabel.setText(LocaleMessageManager.getInstance().getMessage("$ui.Model"));

		propModelLabel = new Label(composite, SWT.NONE);
		Skinner.getInstance().skinThis(null, propModelLabel);
		propModelLabel.setLayoutData(valueLayoutData);
		propModelLabel.setAlignment(SWT.RIGHT);

		// ----------
		// Firmware version
		// ----------
		if (SystemProperties.getInstance().hasFeatureFirmwareUpgrader()) {
			fwVersionLabel = new Label(composite, SWT.NONE);
			Skinner.getInstance().skinThis(null, fwVersionLabel);
			fwVersionLabel.setLayoutData(labelLayoutData);
			fwVersionLabel.setText(LocaleMessageManager.getInstance().getMessage("$ui.FirmwareVersion"));

			propFwVersionText = new Text(composite, SWT.READ_ONLY | SWT.RIGHT);
			Skinner.getInstance().skinThis(null, propFwVersionText);
			propFwVersionText.setLayoutData(valueLayoutData);
			// A null argument leaves the firmware field empty until a version is known.
			updateFirmwareVersion(null);
		}

		// ----------
		// Serial number
		// ----------
		serialNumberLabel = new Label(composite, SWT.NONE);
		Skinner.getInstance().skinThis(null, serialNumberLabel);
		// Serial number, ephemeride and radar rows get their own GridData, because the show/hide
		// methods toggle exclude on them. A shared instance would move the other rows too.
		serialNumberLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		serialNumberLabel.setText(LocaleMessageManager.getInstance().getMessage("$ui.SerialNumber"));

		propSerialNumberText = new Text(composite, SWT.READ_ONLY | SWT.RIGHT);
		Skinner.getInstance().skinThis(null, propSerialNumberText);
		propSerialNumberText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// These rows start excluded from the grid until a show method is called.
		hideSerialNumberLabel();

		// ----------
		// Ephemeride version
		// ----------
		ephemerideVersionLabel = new Label(composite, SWT.NONE);
		Skinner.getInstance().skinThis(null, ephemerideVersionLabel);
		ephemerideVersionLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		ephemerideVersionLabel.setText(LocaleMessageManager.getInstance().getMessage("$ui.EphemerideVersion"));

		propEphemerideVersionText = new Text(composite, SWT.READ_ONLY | SWT.RIGHT);
		Skinner.getInstance().skinThis(null, propEphemerideVersionText);
		propEphemerideVersionText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		((GridData)propEphemerideVersionText.getLayoutData()).widthHint = 160;
		hideEphemerideVersionLabel();

		// ----------
		// Radar version
		// ----------
		radarVersionLabel = new Label(composite, SWT.NONE);
		Skinner.getInstance().skinThis(null, radarVersionLabel);
		radarVersionLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		radarVersionLabel.setText(LocaleMessageManager.getInstance().getMessage("$ui.RadarVersion"));

		propRadarVersionText = new Text(composite, SWT.READ_ONLY | SWT.RIGHT);
		Skinner.getInstance().skinThis(null, propRadarVersionText);
		propRadarVersionText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		((GridData)propRadarVersionText.getLayoutData()).widthHint = 160;
		hideRadarVersionLabel();
	}

	/**
	 * This method initializes disk space infos. <br>
	 * it shows "total space", "free space", "used space" and a graphical guage.<br>
	 * @param composite A composite.
	 */
	void createSpaceInfos(Composite composite) {
		final GridData labelLayoutData = new GridData(SWT.FILL, SWT.CENTER, false, false);
		final GridData valueLayoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);

		// ----------
		// Total capacity
		// ----------
		capacityLabel = new Label(composite, SWT.NONE);
		Skinner.getInstance().skinThis(null, capacityLabel);
		capacityLabel.setLayoutData(labelLayoutData);
		capacityLabel.setText(LocaleMessageManager.getInstance().getMessage("$ui.TotalSpace"));

		propCapacityLabel = new Label(composite, SWT.NONE);
		Skinner.getInstance().skinThis(null, propCapacityLabel);
		propCapacityLabel.setLayoutData(valueLayoutData);
		propCapacityLabel.setAlignment(SWT.RIGHT);

		// ----------
		// Free space
		// ----------
		freeSpaceLabel = new Label(composite, SWT.NONE);
		Skinner.getInstance().skinThis(null, freeSpaceLabel);
		freeSpaceLabel.setLayoutData(labelLayoutData);
		freeSpaceLabel.setText(LocaleMessageManager.getInstance().getMessage("$ui.FreeSpace"));

		propFreeSpaceLabel = new Label(composite, SWT.NONE);
		Skinner.getInstance().skinThis(null, propFreeSpaceLabel);
		propFreeSpaceLabel.setLayoutData(valueLayoutData);
		propFreeSpaceLabel.setAlignment(SWT.RIGHT);

		// ----------
		// Used space
		// ----------
		usedSpaceLabel = new Label(composite, SWT.NONE);
		Skinner.getInstance().skinThis(null, usedSpaceLabel);
		usedSpaceLabel.setLayoutData(labelLayoutData);
		usedSpaceLabel.setText(LocaleMessageManager.getInstance().getMessage("$ui.UsedSpace"));

		propUsedSpaceLabel = new Label(composite, SWT.NONE);
		Skinner.getInstance().skinThis(null, propUsedSpaceLabel);
		propUsedSpaceLabel.setLayoutData(valueLayoutData);
		propUsedSpaceLabel.setAlignment(SWT.RIGHT);

		// ----------
		// Diskgauge
		// ----------
		diskGauge = new ProgressBar(composite, SWT.HORIZONTAL | SWT.SMOOTH);
		Skinner.getInstance().skinThis(null, diskGauge);
		// The gauge spans both columns, under the label and value pairs.
		diskGauge.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false, 2, 1));
	}

	/**
	 * This method initializes DLNA Status composite. <br>
	 * it shows the DLNA server status.<br>
	 * @param composite A composite.
	 */
	private void createDLNAStatus(Composite composite) {
		final GridData labelLayoutData = new GridData(SWT.FILL, SWT.TOP, false, false);
		final GridData valueLayoutData = new GridData(SWT.FILL, SWT.TOP, true, false);

		// ----------
		// DLNA server status
		// ----------
		dlnaStatusLabel = new Label(composite, SWT.NONE);
		Skinner.getInstance().skinThis(null, dlnaStatusLabel);
		dlnaStatusLabel.setLayoutData(labelLayoutData);
		dlnaStatusLabel.setText(LocaleMessageManager.getInstance().getMessage("$ui.DLNAServerStatus"));

		propDLNAStatusLabel = new Label(composite, SWT.NONE);
		Skinner.getInstance().skinThis(null, propDLNAStatusLabel);
		propDLNAStatusLabel.setLayoutData(valueLayoutData);
		propDLNAStatusLabel.setAlignment(SWT.RIGHT);
	}

	/**
	 * Create a configuration button.<br>
	 * It's used to change the name of an old device, or change a "sync folder".<br>
	 * @param composite Parent composite.
	 * @param span Horizontal span.
	 */
	private void createConfigurationButton(final Composite composite, int span) {
		configButton = new Button(composite, SWT.PUSH);
		Skinner.getInstance().skinThis(null, configButton);
		GridData ejectLayoutData = new GridData(SWT.FILL, SWT.FILL, true, false, span, 1);
		configButton.setLayoutData(ejectLayoutData);
		configButton.setText(LocaleMessageManager.getInstance().getMessage("$ui.ConfigurationDevice"));
		configButton.setImage(UIUtil.getIcon(configButton.getDisplay(), "24-config.png")); //$NON-NLS-1$
		configButton.addSelectionListener(onConfig);
	}

	/**
	 * Create eject button in a composite.
	 * @param composite Parent composite.
	 * @param span Horizontal span.
	 */
	public void createEjectButton(final Composite composite, int span) {
		ejectButton = new Button(composite, SWT.PUSH);
		Skinner.getInstance().skinThis(".ejectButton", ejectButton);
		GridData ejectLayoutData = new GridData(SWT.FILL, SWT.FILL, true, false, span, 1);
		ejectButton.setLayoutData(ejectLayoutData);
		ejectButton.setText(LocaleMessageManager.getInstance().getMessage("$ui.EjectBut"));
		ejectButton.setImage(UIUtil.getIcon(ejectButton.getDisplay(), "24-eject.png")); //$NON-NLS-1$
		ejectButton.addSelectionListener(onEject);
	}

	/**
	 * Create format button in a composite.
	 * @param composite Parent composite.
	 * @param span Horizontal span.
	 */
	private void createFormatButton(final Composite composite, int span) {
		formatButton = new Button(composite, SWT.PUSH);
		Skinner.getInstance().skinThis(null, formatButton);
		GridData formatLayoutData = new GridData(SWT.FILL, SWT.FILL, true, false, span, 1);
		formatButton.setLayoutData(formatLayoutData);
		formatButton.setText(LocaleMessageManager.getInstance().getMessage("$ui.FormatBut"));
		formatButton.setImage(UIUtil.getIcon(formatButton.getDisplay(), "24-format.png")); //$NON-NLS-1$
		formatButton.addSelectionListener(onFormat);
	}

	/**
	 * Create the button to upgrade the firmware in a composite.
	 * @param composite Parent composite.
	 * @param span Horizontal span.
	 */
	public void createFirmwareUpgradeButton(final Composite composite, int span) {
		if (SystemProperties.getInstance().hasFeatureFirmwareUpgrader()) {
			firmwareUpgradeButton = new Button(composite, SWT.PUSH);
			Skinner.getInstance().skinThis(null, firmwareUpgradeButton);
			GridData fwUpgradeLayoutData = new GridData(SWT.FILL, SWT.CENTER, true, false, span, 1);
			firmwareUpgradeButton.setLayoutData(fwUpgradeLayoutData);
			firmwareUpgradeButton.setText(LocaleMessageManager.getInstance().getMessage("$ui.FirmwareUpgradeBut"));
			firmwareUpgradeButton.setImage(UIUtil.getIcon(firmwareUpgradeButton.getDisplay(), "24-firmware.png")); //$NON-NLS-1$
			// The fwTask check is kept even though this button is only created when the firmware
			// feature is on.
			firmwareUpgradeButton.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						if (fwTask != null)
							fwTask.firmwareUpgrade();
					}
				});
			// Disabled until the firmware check task enables it.
			firmwareUpgradeButton.setEnabled(firmwareUpgradeEnabled);
		}
	}

	/**
	 * Create firmware details button in a composite.
	 * @param composite Parent composite.
	 * @param span Horizontal span.
	 */
	private void createFirmwareDetailsButton(final Composite composite, int span) {
		if (SystemProperties.getInstance().hasFeatureFirmwareUpgrader()) {
			firmwareDetailsButton = new Button(composite, SWT.PUSH);
			Skinner.getInstance().skinThis(null, firmwareDetailsButton);
			GridData detailsLayoutData = new GridData(SWT.FILL, SWT.CENTER, true, false, span, 1);
			firmwareDetailsButton.setLayoutData(detailsLayoutData);
			firmwareDetailsButton.setText(LocaleMessageManager.getInstance().getMessage("$ui.FirmwareDetailsBut"));
			firmwareDetailsButton.setImage(UIUtil.getIcon(firmwareDetailsButton.getDisplay(), "24-firmware.png")); //$NON-NLS-1$
			firmwareDetailsButton.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						showFirmwareDetails(topUI.getCurrentDevice());
					}
				});
		}
	}

	/**
	 * Create DLNA Server buttons in a composite.
	 * <p>The DLNA button Start and Stop .</p>
	 * @param composite Parent composite.
	 */
	private void createDLNAButtons(Composite composite) {
		dlnaStartButton = new Button(composite, SWT.PUSH);
		Skinner.getInstance().skinThis(null, dlnaStartButton);
		GridData dlnaStartLayoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		dlnaStartButton.setLayoutData(dlnaStartLayoutData);
		dlnaStartButton.setText(LocaleMessageManager.getInstance().getMessage("$ui.StartServer"));
		dlnaStartButton.setImage(UIUtil.getIcon(dlnaStartButton.getDisplay(), "24-play.png")); //$NON-NLS-1$
		dlnaStartButton.addSelectionListener(onDLNAStart);

		dlnaStopButton = new Button(composite, SWT.PUSH);
		Skinner.getInstance().skinThis(null, dlnaStopButton);
		GridData dlnaStopLayoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		dlnaStopButton.setLayoutData(dlnaStopLayoutData);
		dlnaStopButton.setText(LocaleMessageManager.getInstance().getMessage("$ui.StopServer"));
		dlnaStopButton.setImage(UIUtil.getIcon(dlnaStopButton.getDisplay(), "24-stop.png")); //$NON-NLS-1$
		dlnaStopButton.addSelectionListener(onDLNAStop);
	}

	/**
	 * Eject device. Method called by the eject button.
	 */
	private void ejectDevice() {
		DeviceInstance currentDeviceInstance = topUI.getCurrentDeviceInstance();
		if (currentDeviceInstance == null)
			return;
		// reference to transport
		Transport transport = topUI.getAllRepo().getTransportRepository().getTransport(
				currentDeviceInstance.getTransportId());
		// launch eject
		try {
			// If the eject fails, the check device task is not told of an unplug, and the summary
			// keeps the device.
			transport.eject(currentDeviceInstance);
			// notify the check device task of the unplug directly
			topUI.getCheckDeviceTask().notifyUnPlugDevice(currentDeviceInstance);
			// notify user of success of eject
			MessageBox messageBox = new MessageBox(topUI.getShell(),
					SWT.APPLICATION_MODAL | SWT.OK | SWT.ICON_INFORMATION);
			messageBox.setText(LocaleMessageManager.getInstance().getMessage("$ui.EjectDevice"));
			messageBox.setMessage(LocaleMessageManager.getInstance().getMessage("$ui.EjectDeviceSuccess"));
			messageBox.open();
		} catch (ExceptionCantEjectDevice e) {
			// notify user of error
			MessageBox messageBox = new MessageBox(topUI.getShell(),
					SWT.APPLICATION_MODAL | SWT.OK | SWT.ICON_ERROR);
			messageBox.setText(LocaleMessageManager.getInstance().getMessage("$ui.Error"));
			messageBox.setMessage(LocaleMessageManager.getInstance().getMessage("$ui.EjectDeviceError"));
			messageBox.open();
			e.printStackTrace();
		}
	}

	/**
	 * Format device. Method called by format button.
	 */
	private void formatDevice() {
		// get current device instance
		final DeviceInstance di = topUI.getCurrentDeviceInstance();

		// get current device's file system
		final DeviceFormat deviceFormat = di != null ? di.getDeviceFormat() : null;
		final String fileSys;
		// A null or empty file system from the device format falls back to the default in
		// SystemProperties. This choice is made even when di is null, but in that case nothing is
		// formatted.
		if (deviceFormat != null && deviceFormat.getFileSys() != null && ! deviceFormat.getFileSys().equals("")) {
			fileSys = deviceFormat.getFileSys();
		} else {
			fileSys = SystemProperties.getInstance().getDefaultFormatFileSys();
		}

		// if not null, launch format
		if (di != null) {
			// reference to transport
			final Transport trans = topUI.getAllRepo().getTransportRepository().getTransport(
					di.getTransportId());

			// do format
			AbstractProgressTask formatTask = new AbstractProgressTask() {

				@Override
				protected void execute() {

					setProgressMax(100);
					progress(0, 0, 1);

					// Check if MTP device has saved description file, if so, keep it.
					boolean hasConfFile = trans.hasConfFile(di); 
					try {
						trans.format(di, this, fileSys);
					} catch (ExceptionCantFormatDevice e) {
						// The exception is recorded instead of thrown. This path returns before
						// the configuration file would be restored.
						addException(e);
						progress(0, 100, 13);
						return;
					}
					progress(0, 100, 5);

					if (hasConfFile) {
						// restore the configuration file on the device
						trans.addConfFile(di);
					}
				}
			};

			// create and launch the operation
			ProgressDialog dialog = new ProgressDialog(topUI.getShell(), LocaleMessageManager
					.getInstance().getMessage("$ui.Formating"), formatTask);
			dialog.setShowDetails(
					LocaleMessageManager.getInstance().getMessage("$ui.FormatValue"), true);
			dialog.setShowSpecial(LocaleMessageManager.getInstance()
					.getMessage("$ui.DoNotDisconnect"),
					topUI.getShell().getDisplay().getSystemColor(SWT.COLOR_RED));
			dialog.setWindowTrim(SWT.BORDER | SWT.TITLE | SWT.CLOSE);
			dialog.setNoTopWindow(true);
			// With cancel disabled, the dialog stays up until the format task ends.
			dialog.setAllowCancel(false);
			dialog.setCentered(true);
			dialog.open();
			// check last exception
			GalreTiaException e1 = dialog.getLastException();
			// The outcome shown to the user depends only on whether the dialog recorded an
			// exception.
			if (e1 != null) {
				// notify user of error
				MessageBox messageBox = new MessageBox(topUI.getShell(),
						SWT.APPLICATION_MODAL | SWT.OK | SWT.ICON_ERROR);
				messageBox.setText(LocaleMessageManager.getInstance().getMessage("$ui.Error"));
				messageBox.setMessage(LocaleMessageManager.getInstance().getMessage("$ui.FormatDeviceError"));
				messageBox.open();
				e1.printStackTrace();
			} else {
				// notify user of success of format
				MessageBox messageBox = new MessageBox(topUI.getShell(),
						SWT.APPLICATION_MODAL | SWT.OK | SWT.ICON_INFORMATION);
				messageBox.setText(LocaleMessageManager.getInstance().getMessage("$ui.FormatDevice"));
				messageBox.setMessage(LocaleMessageManager.getInstance().getMessage("$ui.OperationSucceeded"));
				messageBox.open();
			}
			// refresh explorer
			deviceUI.updateExplorer();
		}
	}

	/**
	 * Open a little dialog to show the details of the firmware of a device.<br>
	 * @param currentDevice The ID of a device (not used).
	 */
	private void showFirmwareDetails(String currentDevice) {
		if (fwTask == null)
			return;
		String[] firmwareDetails = fwTask.getFirmwareDetails();
		new FirmwareDetailsDialog(topUI.getShell(), firmwareDetails).open();
	}

	/**
	 * See {@link #redrawSummary(String)}.
	 */
	public void redrawSummary() {
		redrawSummary(topUI.getCurrentDevice());
	}

	/**
	 * Redraw the summary if the given device ID is selected on.
	 * @param deviceId The ID of the device to display.
	 */
	public void redrawSummary(String deviceId) {
		DeviceInstance currentDeviceInstance = topUI.getCurrentDeviceInstance();
		// With no current device, an empty id, or an id other than the current device's, the pane
		// is hidden. It is also excluded so the parent grid gives it no space. The cast relies on
		// createUI having set a GridData on groupSummary.
		if (currentDeviceInstance == null || deviceId == null
				|| deviceId.length() == 0 || !currentDeviceInstance.getId().equals(deviceId)) {
			deviceImageLabel.setImage(null);
			groupSummary.setVisible(false);
			((GridData) groupSummary.getLayoutData()).exclude = true;
			return;
		}
		// This restores visibility and layout space together, mirroring the branch above.
		if (!groupSummary.isVisible()) {
			groupSummary.setVisible(true);
			((GridData) groupSummary.getLayoutData()).exclude = false;
		}

		DeviceFormat deviceFormat = currentDeviceInstance.getDeviceFormat();
		// This return happens before setRedraw(false), so drawing is never left suspended. The
		// image, buttons and texts then keep whatever they showed before.
		if (deviceFormat == null) {
			return;
		}
		// Drawing is suspended while the buttons are rebuilt and the texts refreshed. Every path
		// after this line must reach setRedraw(true) below. Any new early return placed between
		// the two calls would leave the group undrawn.
		groupSummary.setRedraw(false);

		// Update device picture if we have one
		if (deviceImageLabel != null) {
			deviceImageLabel.setImage(UIUtil.getIcon(topUI.getShell().getDisplay(), deviceFormat.getImage()));
		}

		boolean readyToSynchronize = currentDeviceInstance.isReadyToSynchronize();
		// The buttons must be rebuilt before updateSummary runs. updateButtons enables or disables
		// the fresh widgets, and its isDisposed checks would silently skip the old ones.
		createButtons(currentDeviceInstance, readyToSynchronize);
		updateSummary(currentDeviceInstance, readyToSynchronize);
		groupSummary.setRedraw(true);
	}

	/**
	 * Create buttons (eject, format, submit) for the current device.<br>
	 * It clean up old buttons in the buttons pane and create new ones if needed.<br>
	 * @param instance Device instance descriptor.
	 * @param readyToSynchronize Is the device currently ready to synchronize.
	 */
	private void createButtons(DeviceInstance instance, boolean readyToSynchronize) {
		// clean buttons area
		Control[] children = buttonsComp.getChildren();
		// Every child is disposed, including the buttons plugins added. The button fields then
		// point at disposed widgets until the matching create method runs again. This is why every
		// later use checks isDisposed().
		for (int i = 0; i < children.length; i++) {
			children[i].dispose();
		}

		// by device
		String transportId = instance.getTransportId();
		// Spans assume the two-column grid built in fillDeviceSummaryPane. A span of 2 fills a
		// whole row; eject and format, at span 1 each, share one row. With the four-column grid
		// used for Top/Bottom, two span-2 buttons share a row instead.
		if (transportId.equals("FILESYS") || transportId.equals("WPD")) {
			// configuration button
			createConfigurationButton(buttonsComp, 2);
			// eject button
			createEjectButton(buttonsComp, 1);
			// format button
			createFormatButton(buttonsComp, 1);
			if (transportId.equals("FILESYS") // the Firmware upgrade tool
					&& SystemProperties.getInstance().hasFeatureFirmwareUpgrader()) {  // only for FILESYS and if the firmware upgrade feature is enabled
				// show firmware details button
				createFirmwareDetailsButton(buttonsComp, 2);
				// upgrade firmware button
				createFirmwareUpgradeButton(buttonsComp, 2);
			}
		} else if (transportId.equals("MTP")) {
			// configuration button
			createConfigurationButton(buttonsComp, 2);
			// format button
			createFormatButton(buttonsComp, 2);
		} else if (transportId.equals("WINCE")) {
			// configuration button
			createConfigurationButton(buttonsComp, 2);
		} else if (transportId.equals("DLNA")
				&& SystemProperties.getInstance().hasFeatureDLNA()) {
			// configuration button
			createConfigurationButton(buttonsComp, 2);
			createDLNAButtons(buttonsComp);
		}

		for (IUIPlugin plugin : deviceUI.getPlugins()) {
			// Plugins add their buttons after the built-in ones, into the same grid and with the
			// same transport id.
			plugin.createDeviceSummaryButtons(buttonsComp, transportId);
		}

		// The children were replaced, so the composite has to be laid out again for the new
		// buttons to get positions.
		buttonsComp.layout();
	}

	/**
	 * Update summary buttons according to device type.<br>
	 * Show / Hide DLNA or Space information and update buttons.<br>
	 * @param instance Device instance descriptor.
	 * @param readyToSynchronize true if device is synchronized.
	 */
	private void updateButtons(DeviceInstance instance, boolean readyToSynchronize) {
		if (dlnaComp.isDisposed())
			return;

		// by device
		String transportId = instance.getTransportId();

		// These transport id strings must stay in step with the ones in createButtons and
		// updateTextSummary. Each branch expects the buttons that createButtons made for the same
		// id.
		if (transportId.equals("FILESYS") || transportId.equals("WPD")) {
			// Disk information
			dlnaComp.setVisible(false);
			spaceComp.setVisible(true);
			// buttons
			if (ejectButton != null && !ejectButton.isDisposed())
				ejectButton.setEnabled(readyToSynchronize);
			if (formatButton != null && !formatButton.isDisposed())
				formatButton.setEnabled(readyToSynchronize);
			// The upgrade button is not handled here. Its state comes only from
			// firmwareUpgradeEnabled and the firmware task callbacks.
			if (firmwareDetailsButton != null && !firmwareDetailsButton.isDisposed())
				firmwareDetailsButton.setEnabled(readyToSynchronize && fwTask != null
						&& fwTask.firmwareDetailsIsSupported());
		} else if (transportId.equals("MTP")) {
			// Disk information
			dlnaComp.setVisible(false);
			spaceComp.setVisible(true);
			// buttons
			if (formatButton != null && !formatButton.isDisposed())
				formatButton.setEnabled(readyToSynchronize);
		} else if (transportId.equals("WINCE")) {
			dlnaComp.setVisible(false);
			spaceComp.setVisible(false);
		} else if (transportId.equals("DLNA")
				&& SystemProperties.getInstance().hasFeatureDLNA()) {
			// DLNA information
			dlnaComp.setVisible(true);
			spaceComp.setVisible(false);
			// buttons
			updateSummaryDLNA();
		}

		for (IUIPlugin plugin : deviceUI.getPlugins()) {
			// Plugins adjust their buttons after the built-in state has been applied.
			plugin.updateButtons(instance, readyToSynchronize);
		}
	}

	/**
	 * Call updateSummary with current device and device formater. <br>
	 */
	public void updateSummary() {
		DeviceInstance currentDeviceInstance = topUI.getCurrentDeviceInstance();
		if (currentDeviceInstance != null) {
			updateSummary(currentDeviceInstance,
					currentDeviceInstance.isReadyToSynchronize());
		}
	}

	/**
	 * Update the summary properties of a given device.<br>
	 * The method update the properties pane from the id of the device and formater.<br>
	 * The method check if a callback is available for the transport and if a sync<br>
	 * is on going for the device.<br>
	 * This method should be called synchronously.<br>
	 * @param instance Device instance descriptor.
	 * @param readyToSynchronize true if device is ready to synchronize.
	 */
	private void updateSummary(DeviceInstance instance, boolean readyToSynchronize) {
		updateTextSummary(instance, readyToSynchronize);
		updateButtons(instance, readyToSynchronize);
	}

	/**
	 * Empty summary texts.
	 * @param clearNames true if names should be cleared too.
	 */
	private void emptyTexts(boolean clearNames) {
		// With clearNames false, only manufacturer and model survive. The firmware text, sizes,
		// gauge selection and DLNA status are always cleared.
		if (clearNames) {
			propManufacturerLabel.setText(""); //$NON-NLS-1$
			propModelLabel.setText(""); //$NON-NLS-1$
		}
		if (propFwVersionText != null)
			propFwVersionText.setText(""); //$NON-NLS-1$
		propCapacityLabel.setText(""); //$NON-NLS-1$
		propFreeSpaceLabel.setText(""); //$NON-NLS-1$
		propUsedSpaceLabel.setText(""); //$NON-NLS-1$
		diskGauge.setSelection(0);
		if (propDLNAStatusLabel != null)
			propDLNAStatusLabel.setText(""); //$NON-NLS-1$
	}

	/**
	 * This method updates the "properties area" of the "Device" panel.<br>
	 * For instance :
	 * <ul>
	 * <li>Manufacturer Name</li>
	 * <li>Model name
	 * <li>Firmware Version</li>
	 * <li>Total space</li>
	 * <li>Free space</li>
	 * <li>Used space</li>
	 * <li>Windows Device Disk Gauge</li>
	 * </ul>
	 * @param instance Device instance descriptor.
	 * @param readyToSynchronize true if device is ready to synchronize.
	 */
	private void updateTextSummary(DeviceInstance instance, boolean readyToSynchronize) {

		// Nothing is updated once the main shell is disposed.
		if (topUI.getShell().isDisposed())
			return;

		if (instance == null) {
			emptyTexts(true);
			return;
		}
		DeviceFormat deviceFormat = instance.getDeviceFormat();
		if (deviceFormat == null) {
			emptyTexts(true);
			return;
		}

		// manufacturer and model name
		propManufacturerLabel.setText(deviceFormat.getManufacturer());
		// Names are filled in before the early returns below. WINCE, DLNA and not-ready devices
		// still show manufacturer and model.
		propModelLabel.setText(deviceFormat.getLocalizedBaseName());

		// no space information for WinCE and DLNA devices
		if (instance.getTransportId().equals("WINCE")
				|| (instance.getTransportId().equals("DLNA") && SystemProperties
						.getInstance().hasFeatureDLNA())) {
			emptyTexts(false);
			return;
		}
		// A device that is not ready keeps its names. Version, space, gauge and DLNA status are
		// cleared.
		if (!readyToSynchronize) {
			// nothing we can do
			emptyTexts(false);
			return;
		}

		udpdateFirmwareVersion();

		// A value of -1 means the total is unknown. Other values are in kilobytes and are
		// multiplied by 1000 before being formatted as a size. For example, 2,000,000 KB is passed
		// on as 2,000,000,000.
		long totalSpace = instance.getTotalSpace();
		if (!propCapacityLabel.isDisposed()) {
			if (totalSpace == -1) {
				propCapacityLabel.setText(" N/A"); //$NON-NLS-1$
			} else {
				propCapacityLabel.setText(LocaleMessageManager.getInstance()
						.getShorterSize(totalSpace * 1000));
			}
		}

		long freeSpace = instance.getFreeSpace();
		// An unknown free space hides the gauge and shows " N/A" for both free and used space. The
		// gauge bounds below are still assigned from these values.
		if (freeSpace == -1) {
			if (!propFreeSpaceLabel.isDisposed() && !propUsedSpaceLabel.isDisposed()
					&& !diskGauge.isDisposed()) {
				propFreeSpaceLabel.setText(" N/A"); //$NON-NLS-1$
				propUsedSpaceLabel.setText(" N/A"); //$NON-NLS-1$
				diskGauge.setVisible(false);
			}
		} else {
			if (!diskGauge.isDisposed() && !propFreeSpaceLabel.isDisposed()
					&& !propUsedSpaceLabel.isDisposed() && !diskGauge.isDisposed()) {
				diskGauge.setVisible(true);
				propFreeSpaceLabel.setText(LocaleMessageManager.getInstance()
						.getShorterSize(freeSpace * 1000));
				// Used space is derived as total minus free. For example, 8,000,000 - 3,000,000 =
				// 5,000,000 KB, which is passed on as 5,000,000,000. The same figure opens the
				// gauge tooltip, followed by " / " and the total.
				propUsedSpaceLabel.setText(LocaleMessageManager.getInstance()
						.getShorterSize((totalSpace - freeSpace) * 1000));
				diskGauge.setToolTipText(LocaleMessageManager.getInstance()
						.getShorterSize((totalSpace - freeSpace) * 1000) + " / " + //$NON-NLS-1$
						LocaleMessageManager.getInstance().getShorterSize(totalSpace * 1000));
			}
		}

		if (diskGauge.isDisposed()) {
			return;
		}
		// The bounds are set on every update, because the device's total can differ from the last
		// one shown.
		diskGauge.setMinimum(0);
		// sizes are in kilo bytes because the SWT progress bar accepts int, not long.
		diskGauge.setMaximum((int) (totalSpace));
		diskGauge.setSelection((int) (totalSpace - freeSpace));
	}

	/**
	 * Update the DLNA server buttons and status.
	 */
	private void updateSummaryDLNA() {
		// The start and stop buttons are always in opposite states, following the server state.
		if (DLNAUtils.isRunning()) {
			dlnaStopButton.setEnabled(true);
			dlnaStartButton.setEnabled(false);
			propDLNAStatusLabel.setText(LocaleMessageManager.getInstance()
					.getMessage("$ui.OnLine"));
		} else {
			dlnaStopButton.setEnabled(false);
			dlnaStartButton.setEnabled(true);
			propDLNAStatusLabel.setText(LocaleMessageManager.getInstance()
					.getMessage("$ui.OffLine"));
		}		
	}

	/**
	 * Change the GUI language.
	 */
	public void changeLanguage() {
		// Labels are null-checked because changeLanguage may run before createUI. Most button
		// texts are not reset here. The redrawSummary call below rebuilds the buttons from the
		// current messages.
		LocaleMessageManager i = LocaleMessageManager.getInstance();
		if (noDeviceLabel != null)
			noDeviceLabel.setText(i.getMessage("$ui.DeviceNotPlugged"));
		if (groupSummary != null)
			groupSummary.setText(i.getMessage("$ui.DeviceProperties")); //$NON-NLS-1$
		if (manufacturerLabel != null)
			manufacturerLabel.setText(i.getMessage("$ui.Manufacturer")); //$NON-NLS-1$
		if (modelLabel != null) 
			modelLabel.setText(i.getMessage("$ui.Model")); //$NON-NLS-1$
		if (capacityLabel != null)
			capacityLabel.setText(i.getMessage("$ui.TotalSpace")); //$NON-NLS-1$
		if (freeSpaceLabel != null)
			freeSpaceLabel.setText(i.getMessage("$ui.FreeSpace")); //$NON-NLS-1$
		if (usedSpaceLabel != null)
			usedSpaceLabel.setText(i.getMessage("$ui.UsedSpace")); //$NON-NLS-1$
		if (configButton != null)
			configButton.setText(i.getMessage("$ui.ConfigurationDevice")); //$NON-NLS-1$
		if (dlnaStatusLabel != null)
			dlnaStatusLabel.setText(i.getMessage("$ui.DLNAServerStatus")); //$NON-NLS-1$
		if (ephemerideVersionLabel != null)
			ephemerideVersionLabel.setText(i.getMessage("$ui.EphemerideVersion")); //$NON-NLS-1$
		if (radarVersionLabel != null)
			radarVersionLabel.setText(i.getMessage("$ui.RadarVersion")); //$NON-NLS-1$

		for (IUIPlugin plugin : deviceUI.getPlugins()) {
			plugin.changeLanguage();
		}

		redrawSummary();
	}

	/**
	 * Update the firmware version of the current device.
	 * The method takes the result of the last firmware check
	 *   and updates the device summary with it if it is not empty.
	 */
	private void udpdateFirmwareVersion() {
		String firmwareVersion;
		if (propFwVersionText != null && fwTask != null) {
			firmwareVersion = fwTask.getCurrentFirmwareVersion();
			// A null or empty version leaves the previous text in place.
			// updateFirmwareVersion(String), by contrast, clears the field on null.
			if (firmwareVersion != null && firmwareVersion.length() > 0)
				propFwVersionText.setText(firmwareVersion);
		}
	}

	/**
	 * Update the firmware version of the current device.
	 * This method directly sets the firmware version to the one set as argument.
	 * If null, the firmware version is set to the empty string "".
	 * @param firmwareVersion The firmware version to set. See the description for details.
	 */
	public void updateFirmwareVersion(String firmwareVersion) {
		// The else belongs to the inner if. A null argument clears the field only when the field
		// exists.
		if (propFwVersionText != null)
			if (firmwareVersion != null)
				propFwVersionText.setText(firmwareVersion);
			else
				propFwVersionText.setText("");
	}

	/**
	 * The generic summary shows no OS version.
	 */
	public void updateOSVersion(String version) {
	}

	/**
	 * The generic summary shows no map version.
	 */
	public void updateMapVersion(String version) {
	}

	/**
	 * Update the displayed serial number.
	 * @param propSerialNumber The serial number, or null to clear it.
	 */
	public void updateSerialNumber(String propSerialNumber) {
		if (propSerialNumberText == null || propSerialNumberText.isDisposed())
			return;
		if (propSerialNumber != null)
			propSerialNumberText.setText(propSerialNumber);
		else
			propSerialNumberText.setText("");
	}

	/**
	 * Update the displayed ephemeride version.
	 * @param propEphemerideVersion The ephemeride version, or null to clear it.
	 */
	public void updateEphemerideVersion(String propEphemerideVersion) {
		if (propEphemerideVersionText == null || propEphemerideVersionText.isDisposed())
			return;
		if (propEphemerideVersion != null)
			propEphemerideVersionText.setText(propEphemerideVersion);
		else
			propEphemerideVersionText.setText("");
	}

	/**
	 * Update the displayed radar version.
	 * @param propRadarVersion The radar version, or null to clear it.
	 */
	public void updateRadarVersion(String propRadarVersion) {
		if (propRadarVersionText == null || propRadarVersionText.isDisposed())
			return;
		if (propRadarVersion != null)
			propRadarVersionText.setText(propRadarVersion);
		else
			propRadarVersionText.setText("");
	}

	public GroupDD getGroupSummary() {
		return groupSummary;
	}

	public Composite getDlnaComp() {
		return dlnaComp;
	}

	public Composite getSpaceComp() {
		return spaceComp;
	}

	public Button getEjectButton() {
		return ejectButton;
	}

	public Button getConfigButton() {
		return configButton;
	}

	public Button getFirmwareUpgradeButton() {
		return firmwareUpgradeButton;
	}

	/**
	 * Only the layout data changes, so the effect appears at the parent's next layout. The guard
	 * tests only the label. The value text is created right after it in createTexts, so both exist
	 * together.
	 */
	public void showSerialNumberLabel() {
		if (serialNumberLabel == null || serialNumberLabel.isDisposed())
			return;
		((GridData) serialNumberLabel.getLayoutData()).exclude = false;
		((GridData)propSerialNumberText.getLayoutData()).exclude = false;
	}

	public void hideSerialNumberLabel() {
		if (serialNumberLabel == null || serialNumberLabel.isDisposed())
			return;
		((GridData) serialNumberLabel.getLayoutData()).exclude = true;
		((GridData)propSerialNumberText.getLayoutData()).exclude = true;
	}

	public void showEphemerideVersionLabel() {
		if (ephemerideVersionLabel == null || ephemerideVersionLabel.isDisposed())
			return;
		((GridData) ephemerideVersionLabel.getLayoutData()).exclude = false;
		((GridData)propEphemerideVersionText.getLayoutData()).exclude = false;
	}

	public void hideEphemerideVersionLabel() {
		if (ephemerideVersionLabel == null || ephemerideVersionLabel.isDisposed())
			return;
		((GridData) ephemerideVersionLabel.getLayoutData()).exclude = true;
		((GridData)propEphemerideVersionText.getLayoutData()).exclude = true;
	}

	public void showRadarVersionLabel() {
		if (radarVersionLabel == null || radarVersionLabel.isDisposed())
			return;
		((GridData) radarVersionLabel.getLayoutData()).exclude = false;
		((GridData)propRadarVersionText.getLayoutData()).exclude = false;
	}

	public void hideRadarVersionLabel() {
		if (radarVersionLabel == null || radarVersionLabel.isDisposed())
			return;
		((GridData) radarVersionLabel.getLayoutData()).exclude = true;
		((GridData)propRadarVersionText.getLayoutData()).exclude = true;
	}
}
