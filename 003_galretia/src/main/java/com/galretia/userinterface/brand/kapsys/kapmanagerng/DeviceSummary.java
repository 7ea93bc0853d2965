package com.galretia.userinterface.brand.kapsys.kapmanagerng;

import com.galretia.basetype.DeviceFormat;
import com.galretia.datadispatcher.brand.kapsys.kapmanagerng.KapsysNGUtils;
import com.galretia.exceptions.ExceptionCantEjectDevice;
import com.galretia.persistentmodel.DeviceInstance;
import com.galretia.persistentmodel.Transport;
import com.galretia.userinterface.brand.kapsys.KapsysUIUtils;
import com.galretia.userinterface.events.DeviceAdapter;
import com.galretia.userinterface.events.DeviceEvent;
import com.galretia.userinterface.events.MainEditorEvent;
import com.galretia.userinterface.events.MainEditorListener;
import com.galretia.userinterface.interfaces.IDeviceSummary;
import com.galretia.userinterface.uimain.CheckFirmwareTask;
import com.galretia.userinterface.uimain.MainEditorUI;
import com.galretia.userinterface.uimain.MainPane;
import com.galretia.userinterface.util.Skinner;
import com.galretia.userinterface.util.UIUtil;
import com.galretia.utils.FileHelper;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.SystemProperties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.DDRoundedBox;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Text;

public final class DeviceSummary implements IDeviceSummary {
	/* Layout constants */
	private static final int BUTTONS_COMP_WIDTH = 220;
	private static final int MARGIN_WIDTH = 20;
	private static final int HORIZONTAL_SPACING = 40;
	private static final int MARGIN_LEFT = 30;
	private static final int TEXT_HORIZONTAL_SPACING = 10;
	/** Links to UI items */
	private MainEditorUI topUI;
	/** Device summary container */
	private Composite summaryContent;
	/** Rounded box for device data */
	private DDRoundedBox textComp;
	/** Label for device image */
	private Label deviceImageLabel;
	/** Label for manufacturer info */
	private Label manufacturerLabel;
	/** Label for model info */
	private Label modelLabel;
	/** Label for wince OS info */
	private Label winceLabel;
	/** Label for firmware info */
	private Label fwVersionLabel;
	/** Label for map info */
	private Label mapVersionLabel;
	/** Label for serial number info */
	private Label serialNumberLabel;
	/** Label for radar version info */
	private Label radarVersionLabel;
	/** Read-only text for manufacturer info */
	private Text propManufacturerText;
	/** Read-only text for model info */
	private Text propModelText;
	/** Read-only text for wince OS info */
	private Text propWinceText;
	/** Read-only text for firmware version */
	private Text propFwVersionText;
	/** Read-only text for map version */
	private Text propMapVersionText;
	/** Read-only text for serial number */
	private Text propSerialNumberText;
	/** Read-only text for radar version */
	private Text propRadarVersionText;
	/** The button to eject the device */
	private Button ejectButton;
	/** The button to save device configuration/info */
	private Button saveButton;
	/** The button to retrieve the device configuration/info */
	private Button restoreButton;
	/** Callback for Eject button */
	private SelectionAdapter onEject;
	/** Callback for Save button */
	private SelectionListener onSave;
	/** Callback for Restore button */
	private SelectionListener onRestore;
	/** Task to update firmware version */
	private CheckFirmwareTask fwTask = null;

	/**
	 * Constructor
	 * 
	 * @param topUI
	 * @param pane
	 */
	public DeviceSummary(MainEditorUI topUI, MainPane pane) {
		this.topUI = topUI;

		// create callbacks
		createCallBacks();

		// add up listeners
		addListeners();

		// check firmware version
		fwTask = new CheckFirmwareTask();

		// create the runnable fired back by the firmware task
		Runnable firmwareCheckCallback = new Runnable() {
			@Override
			public void run() {
				// The firmware task may fire this from a non-UI thread, so the widget update is
				// queued on the display thread. manufacturerLabel is only assigned once createUI
				// has built the pane, so the callback relies on that having happened.
				manufacturerLabel.getDisplay().asyncExec(new Runnable() {
					@Override
					public void run() {
						udpdateFirmwareVersion();
					}
				});
			}
		};

		// config the fw task
		fwTask.initTask(this.topUI, firmwareCheckCallback, null, null, null);
	}

	/**
	 * Add listeners
	 */
	private void addListeners() {
		// add tab selection listener
		topUI.addMainEditorEventListener(new MainEditorListener() {
			@Override
			public void tabChanged(MainEditorEvent event) {
			}

			@Override
			public void deviceChanged(MainEditorEvent event) {
				// Every device change rebuilds the whole pane. The previous widgets are disposed
				// and all widget fields are rebound to new instances, so references to the old
				// ones must not be kept.
				fillDeviceSummaryPane(summaryContent);
			}
		});

		// add up listeners
		topUI.addDeviceEventListener(new DeviceAdapter() {
			@Override
			public void devicePlugged(DeviceEvent e) {
				// The event source is expected to be the DeviceInstance that was plugged.
				devicePluggedCallback((DeviceInstance) e.getSource());
			}

			@Override
			public void deviceUnplugged(DeviceEvent e) {
				deviceUnpluggedCallback((DeviceInstance) e.getSource());
			}
		});
	}

	/**
	 * Callback fired by devicePlugged event
	 * 
	 * @param di
	 */
	private void devicePluggedCallback(final DeviceInstance di) {
		// Posting to a disposed display throws, so events arriving after shutdown are dropped.
		if (topUI.getShell().getDisplay().isDisposed()) {
			return;
		}

		// Queued asynchronously, so the event thread returns at once and the update runs later on
		// the UI thread.
		topUI.getShell().getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				// update info
				updateFirmwareVersion(KapsysNGUtils.getFirmwareVersion(di));
				updateOSVersion(KapsysNGUtils.getOSVersion(di));
				updateMapVersion(KapsysNGUtils.getMapVersion(di));
				updateSerialNumber(KapsysNGUtils.getPID(di));
				updateRadarVersion(KapsysNGUtils.getRadarVersion(di));

				// Restore is enabled only when an archive exists for this particular device.
				updateRestoreButton(di);

				// make layout
				propWinceText.getParent().getParent().layout();
			}
		});
	}

	/**
	 * Callback fired by deviceUnplugged event
	 * 
	 * @param di
	 */
	protected void deviceUnpluggedCallback(final DeviceInstance di) {
		if (topUI.getShell().getDisplay().isDisposed()) {
			return;
		}

		// Unlike the plug callback, this blocks the notifying thread until the texts are updated
		// on the UI thread. Only the firmware, OS and map fields are touched, and a null value
		// shows "...".
		topUI.getShell().getDisplay().syncExec(new Runnable() {
			@Override
			public void run() {
				// update info
				updateFirmwareVersion(KapsysNGUtils.getFirmwareVersion(di));
				updateOSVersion(KapsysNGUtils.getOSVersion(di));
				updateMapVersion(KapsysNGUtils.getMapVersion(di));
			}
		});

	}

	/**
	 * Create callbacks
	 */
	private void createCallBacks() {
		// Eject button
		onEject = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent se) {
				// Eject is refused while a synchronisation is running. The user gets an error box
				// instead of the confirmation.
				if (!topUI.isSyncing(null)) {
					// Ask confirmation before ejecting
					MessageBox mb = new MessageBox(topUI.getShell(), SWT.OK | SWT.CANCEL | SWT.ICON_INFORMATION | SWT.APPLICATION_MODAL);
					mb.setText(LocaleMessageManager.getInstance().getMessage("$ui.EjectDevice"));
					mb.setMessage(LocaleMessageManager.getInstance().getMessage("$ui.EjectDeviceConfirm"));
					int ret = mb.open();
					// Only OK ejects; any other result, closing the box included, does nothing.
					switch (ret) {
					case SWT.OK:
						ejectDevice();
						break;
					case SWT.CANCEL:
						break;
					}
				} else {
					MessageBox mb = new MessageBox(topUI.getShell(), SWT.OK | SWT.ICON_ERROR | SWT.APPLICATION_MODAL);
					mb.setText(LocaleMessageManager.getInstance().getMessage("$ui.EjectDevice"));
					mb.setMessage(LocaleMessageManager.getInstance().getMessage("$ui.DeviceOperationSyncing"));
					mb.open();
				}
			}
		};

		// Save button
		onSave = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent se) {
				DeviceInstance dev;

				// create the backup folder if needed
				String backupPath = KapsysNGUtils.getBackupArchivePath();
				// The backup folder is created before an archive path inside it is built.
				FileHelper.checkAndCreate(backupPath);
				dev = topUI.getCurrentDeviceInstance();
				// The archive name comes from the device, so each device has a single archive that
				// is replaced only after confirmation.
				String backupFileName = backupPath + KapsysNGUtils.getBackupArchiveName(dev);

				// Check for archive existence
				if (FileHelper.fileExist(backupFileName)) {
					// Asks confirmation before replacing
					MessageBox mb = new MessageBox(topUI.getShell(), SWT.OK | SWT.CANCEL | SWT.ICON_QUESTION | SWT.APPLICATION_MODAL);
					mb.setText(LocaleMessageManager.getInstance().getMessage("$mfkapsys.BackupTitle"));
					mb.setMessage(LocaleMessageManager.getInstance().getMessage("$mfkapsys.BackupExisting"));
					int ret = mb.open();
					switch (ret) {
					case SWT.OK:
						// The old archive is deleted first. If that fails, no backup is attempted
						// and an error is shown instead.
						if (FileHelper.fileDelete(backupFileName)) {
							KapsysUIUtils.backupDevice(topUI.getShell(), topUI.getCurrentDeviceInstance(), backupFileName);
						} else {
							mb = new MessageBox(topUI.getShell(), SWT.OK | SWT.ICON_ERROR | SWT.APPLICATION_MODAL);
							mb.setText(LocaleMessageManager.getInstance().getMessage("$mfkapsys.Error"));
							mb.setMessage(LocaleMessageManager.getInstance().getMessage("$mfkapsys.BackupDeleteError"));
							mb.open();
						}
						break;
					case SWT.CANCEL:
						break;
					}
				} else {
					// backup device
					KapsysUIUtils.backupDevice(topUI.getShell(), topUI.getCurrentDeviceInstance(), backupFileName);
				}

			}
		};

		// Restore button
		onRestore = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent se) {
				// create the backup folder if needed
				String backupPath = KapsysNGUtils.getBackupArchivePath();
				FileHelper.checkAndCreate(backupPath);
				DeviceInstance dev = topUI.getCurrentDeviceInstance();
				// If no archive exists, the click does nothing and shows no message, even though
				// the button state may be out of date.
				String backupFileName = backupPath + KapsysNGUtils.getBackupArchiveName(dev);

				// Check for archive existence
				if (FileHelper.fileExist(backupFileName)) {
					// restore device
					KapsysUIUtils.restoreDevice(topUI.getShell(), dev, backupFileName);
				}
			}
		};
	}

	/**
	 * Warning before stopping DLNA Server
	 */
	@Override
	public boolean warnStopDLNAServer() {
		// Always allows the DLNA server to stop without a warning.
		return true;
	}

	/**
	 * Stop the DLNA Server
	 */
	@Override
	public void stopDLNAServer() {

	}

	/**
	 * Create the summary UI
	 * 
	 * @param parent
	 */
	public void createUI(Composite parent) {
		// This container outlives rebuilds; only its children are replaced.
		summaryContent = new Composite(parent, SWT.NONE);
		Skinner.getInstance().skinThis(".summary", summaryContent);
		summaryContent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		GridLayout gl = new GridLayout();
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		summaryContent.setLayout(gl);

		// create Content
		fillDeviceSummaryPane(summaryContent);
	}

	/**
	 * Rebuild the summary pane content inside the given composite
	 */
	private void fillDeviceSummaryPane(Composite parentComposite) {
		// remove any previous content
		if (parentComposite.getChildren() != null && parentComposite.getChildren().length > 0) {
			// Removes whatever an earlier build left, so a rebuild never stacks a second pane
			// under the first.
			Control childrens[] = parentComposite.getChildren();
			for (int i = 0; i < childrens.length; i++) {
				childrens[i].dispose();
			}
		}

		Composite pane = new Composite(parentComposite, SWT.NONE);
		Skinner.getInstance().skinThis(null, pane);
		pane.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		pane.setLayout(new GridLayout(1, false));
		((GridLayout) pane.getLayout()).marginHeight = 0;
		((GridLayout) pane.getLayout()).marginWidth = 0;

		// Create DDRoundedBox
		int style = Skinner.getInstance().getStyleBits(".pane", pane, SWT.BORDER);
		textComp = new DDRoundedBox(pane, style, ".pane", "b1");
		textComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// set title
		DeviceInstance dev = topUI.getCurrentDeviceInstance();
		// Without a current device the box gets a generic title.
		if (dev != null) {
			textComp.setTitle(dev.getLocalizedName());
		} else {
			textComp.setTitle(LocaleMessageManager.getInstance().getMessage("$ui.YourDevice"));
		}

		Composite cTextComp = textComp.getContentComposite();
		Skinner.getInstance().skinThis(".summaryin", cTextComp);
		GridLayout gl = new GridLayout(2, false);
		gl.marginHeight = 0;
		gl.marginWidth = MARGIN_WIDTH;
		gl.horizontalSpacing = HORIZONTAL_SPACING;
		cTextComp.setLayout(gl);

		deviceImageLabel = new Label(cTextComp, SWT.CENTER);
		Skinner.getInstance().skinThis(".image", deviceImageLabel);
		// Spans two rows of the two-column grid, so the image stays to the left of the texts
		// block.
		GridData gdImage = new GridData(SWT.LEFT, SWT.CENTER, false, true, 1, 2);
		deviceImageLabel.setLayoutData(gdImage);

		createTexts(cTextComp);

		// update summary content
		redrawSummary();
		// the new content is laid out when the device changed after the pane was built
		parentComposite.layout();
	}

	/**
	 * This method initializes the read only fields grid
	 * 
	 * @param parent
	 *            the parent composite
	 */
	void createTexts(Composite parent) {
		int gridHAlign = SWT.RIGHT;
		int gridVAlignDir = SWT.CENTER;
		int textGridWidth = 1;
		int textGridAlignDir = SWT.LEFT;

		Composite textsComposite = new Composite(parent, SWT.NONE);
		Skinner.getInstance().skinThis(null, textsComposite);
		textsComposite.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, true));
		GridLayout gl = new GridLayout(2, false);
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		gl.marginLeft = MARGIN_LEFT;
		gl.horizontalSpacing = TEXT_HORIZONTAL_SPACING;
		textsComposite.setLayout(gl);

		// Manufacturer
		manufacturerLabel = new Label(textsComposite, SWT.NONE);
		Skinner.getInstance().skinThis(".proplabel", manufacturerLabel);
		// Each property takes one row: a right-aligned label in column one, and a left-aligned
		// read-only text in column two that grabs the spare width.
		GridData gridData = new GridData(gridHAlign, gridVAlignDir, false, false);
		manufacturerLabel.setLayoutData(gridData);
		manufacturerLabel.setText(LocaleMessageManager.getInstance().getMessage("$ui.Manufacturer"));
		propManufacturerText = new Text(textsComposite, SWT.READ_ONLY);
		Skinner.getInstance().skinThis(".proptext", propManufacturerText);
		GridData textGridData = new GridData(textGridAlignDir, gridVAlignDir, true, false, textGridWidth, 1);
		propManufacturerText.setLayoutData(textGridData);

		// Model
		modelLabel = new Label(textsComposite, SWT.NONE);
		Skinner.getInstance().skinThis(".proplabel", modelLabel);
		modelLabel.setLayoutData(new GridData(gridHAlign, gridVAlignDir, false, false));
		modelLabel.setText(LocaleMessageManager.getInstance().getMessage("$ui.Model"));
		propModelText = new Text(textsComposite, SWT.READ_ONLY);
		Skinner.getInstance().skinThis(".proptext", propModelText);
		propModelText.setLayoutData(new GridData(textGridAlignDir, gridVAlignDir, true, false, textGridWidth, 1));

		// horizontal separator
		Label horizontalSeparator1 = new Label(textsComposite, SWT.SEPARATOR | SWT.HORIZONTAL);
		Skinner.getInstance().skinThis(null, horizontalSeparator1);
		// Spans both columns so the line runs under label and value alike.
		horizontalSeparator1.setLayoutData(new GridData(SWT.FILL, gridVAlignDir, true, false, 2, 1));

		// SerialNumber
		serialNumberLabel = new Label(textsComposite, SWT.NONE);
		Skinner.getInstance().skinThis(".proplabel", serialNumberLabel);
		serialNumberLabel.setLayoutData(new GridData(gridHAlign, gridVAlignDir, false, false));
		serialNumberLabel.setText(LocaleMessageManager.getInstance().getMessage("$ui.SerialNumber"));
		propSerialNumberText = new Text(textsComposite, SWT.READ_ONLY);
		Skinner.getInstance().skinThis(".proptext", propSerialNumberText);
		propSerialNumberText.setLayoutData(new GridData(textGridAlignDir, gridVAlignDir, true, false, textGridWidth, 1));

		// Firmware Version
		fwVersionLabel = new Label(textsComposite, SWT.NONE);
		Skinner.getInstance().skinThis(".proplabel", fwVersionLabel);
		fwVersionLabel.setLayoutData(new GridData(gridHAlign, gridVAlignDir, false, false));
		fwVersionLabel.setText(LocaleMessageManager.getInstance().getMessage("$ui.FirmwareVersion"));
		propFwVersionText = new Text(textsComposite, SWT.READ_ONLY);
		Skinner.getInstance().skinThis(".proptext", propFwVersionText);
		propFwVersionText.setLayoutData(new GridData(textGridAlignDir, gridVAlignDir, true, false, textGridWidth, 1));

		// initial fw version ==> empty fw version
		updateFirmwareVersion(null);

		// Wince OS version
		winceLabel = new Label(textsComposite, SWT.NONE);
		Skinner.getInstance().skinThis(".proplabel", winceLabel);
		winceLabel.setLayoutData(new GridData(gridHAlign, gridVAlignDir, false, false));
		winceLabel.setText(LocaleMessageManager.getInstance().getMessage("$ui.WinceVersion"));
		propWinceText = new Text(textsComposite, SWT.READ_ONLY);
		Skinner.getInstance().skinThis(".proptext", propWinceText);
		propWinceText.setLayoutData(new GridData(textGridAlignDir, gridVAlignDir, true, false, textGridWidth, 1));

		// Map version
		mapVersionLabel = new Label(textsComposite, SWT.NONE);
		Skinner.getInstance().skinThis(".proplabel", mapVersionLabel);
		mapVersionLabel.setLayoutData(new GridData(gridHAlign, gridVAlignDir, false, false));
		mapVersionLabel.setText(LocaleMessageManager.getInstance().getMessage("$ui.MapVersion"));
		propMapVersionText = new Text(textsComposite, SWT.READ_ONLY);
		Skinner.getInstance().skinThis(".proptext", propMapVersionText);
		propMapVersionText.setLayoutData(new GridData(textGridAlignDir, gridVAlignDir, true, false, textGridWidth, 1));

		// Radar version
		radarVersionLabel = new Label(textsComposite, SWT.NONE);
		Skinner.getInstance().skinThis(".proplabel", radarVersionLabel);
		radarVersionLabel.setLayoutData(new GridData(gridHAlign, gridVAlignDir, false, false));
		radarVersionLabel.setText(LocaleMessageManager.getInstance().getMessage("$mfkapsys.RadarVersion"));
		propRadarVersionText = new Text(textsComposite, SWT.READ_ONLY);
		Skinner.getInstance().skinThis(".proptext", propRadarVersionText);
		propRadarVersionText.setLayoutData(new GridData(textGridAlignDir, gridVAlignDir, true, false, textGridWidth, 1));

		// horizontal separator
		Label horizontalSeparator2 = new Label(textsComposite, SWT.SEPARATOR | SWT.HORIZONTAL);
		Skinner.getInstance().skinThis(null, horizontalSeparator2);
		horizontalSeparator2.setLayoutData(new GridData(SWT.FILL, gridVAlignDir, true, false, 2, 1));

		// buttons composite
		Composite buttonsComposite = new Composite(textsComposite, SWT.NONE);
		Skinner.getInstance().skinThis(null, buttonsComposite);
		// Spans both columns, centred, with a fixed width hint of 220. Its own two equal columns
		// let the eject button span the full row above the backup buttons.
		buttonsComposite.setLayoutData(new GridData(SWT.CENTER, SWT.FILL, true, false, 2, 1));
		((GridData) buttonsComposite.getLayoutData()).widthHint = BUTTONS_COMP_WIDTH;
		buttonsComposite.setLayout(new GridLayout(2, true));
		((GridLayout) buttonsComposite.getLayout()).marginHeight = 0;
		((GridLayout) buttonsComposite.getLayout()).marginWidth = 0;

		// eject button
		createEjectButton(buttonsComposite, 2);

		// backup buttons
		createBackupButtons(buttonsComposite);
	}

	/**
	 * Create the Eject button
	 * 
	 * @param parent
	 * @param gridSpan
	 */
	public void createEjectButton(Composite parent, int gridSpan) {
		ejectButton = new Button(parent, SWT.PUSH);
		Skinner.getInstance().skinThis(".ejectButton", ejectButton);
		// eject
		ejectButton.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, gridSpan, 1));
		ejectButton.setText(LocaleMessageManager.getInstance().getMessage("$ui.EjectBut"));
		ejectButton.setImage(UIUtil.getIcon(ejectButton.getDisplay(), "24-eject.png"));
		ejectButton.addSelectionListener(onEject);
	}

	/**
	 * Create backup and restore buttons
	 * 
	 * @param parent
	 */
	private void createBackupButtons(Composite parent) {
		// backup buttons composite
		Composite backupButtonsComposite = new Composite(parent, SWT.NONE);
		Skinner.getInstance().skinThis(null, parent);
		backupButtonsComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
		backupButtonsComposite.setLayout(new GridLayout());
		((GridLayout) backupButtonsComposite.getLayout()).marginHeight = 0;
		((GridLayout) backupButtonsComposite.getLayout()).marginWidth = 0;
		((GridLayout) backupButtonsComposite.getLayout()).verticalSpacing = 0;

		saveButton = new Button(backupButtonsComposite, SWT.PUSH);
		Skinner.getInstance().skinThis(".ejectButton", saveButton);
		saveButton.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
		saveButton.setText(LocaleMessageManager.getInstance().getMessage("$ui.SaveBut"));
		saveButton.addSelectionListener(onSave);

		restoreButton = new Button(backupButtonsComposite, SWT.PUSH);
		Skinner.getInstance().skinThis(".ejectButton", restoreButton);
		restoreButton.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
		restoreButton.setText(LocaleMessageManager.getInstance().getMessage("$ui.RestoreBut"));
		restoreButton.addSelectionListener(onRestore);

		// Restore starts disabled until a device check finds an archive.
		restoreButton.setEnabled(false);
	}

	/**
	 * Create the firmware upgrade button
	 * 
	 * @param parent
	 * @param gridSpan
	 */
	public void createFirmwareUpgradeButton(Composite parent, int gridSpan) {
		// do nothing
	}

	/**
	 * Perform the ejection action
	 */
	private void ejectDevice() {
		DeviceInstance dev = topUI.getCurrentDeviceInstance();
		if (dev != null) {
			// The transport is looked up from the device's transport id; ejecting goes through it.
			Transport transport = topUI.getAllRepo().getTransportRepository().getTransport(dev.getTransportId());
			// eject the device
			try {
				transport.eject(dev);
				// notify unplug the device to update the summary
				topUI.getCheckDeviceTask().notifyUnPlugDevice(dev);
				// display success message
				MessageBox mb = new MessageBox(topUI.getShell(), SWT.OK | SWT.ICON_INFORMATION | SWT.APPLICATION_MODAL);
				mb.setText(LocaleMessageManager.getInstance().getMessage("$ui.EjectDevice"));
				mb.setMessage(LocaleMessageManager.getInstance().getMessage("$ui.EjectDeviceSuccess"));
				mb.open();
			} catch (ExceptionCantEjectDevice e) {
				MessageBox mb = new MessageBox(topUI.getShell(), SWT.OK | SWT.ICON_ERROR | SWT.APPLICATION_MODAL);
				mb.setText(LocaleMessageManager.getInstance().getMessage("$ui.Error"));
				mb.setMessage(LocaleMessageManager.getInstance().getMessage("$ui.EjectDeviceError"));
				mb.open();
				e.printStackTrace();
				return;
			}
		}
	}

	/**
	 * Redraw the complete summary for the current device
	 */
	@Override
	public void redrawSummary() {
		// Uses the current device's id, so the id check in the overload always passes when a
		// device is selected.
		redrawSummary(topUI.getCurrentDevice());
	}

	/**
	 * Redraw the complete summary if the given id is the current device's
	 */
	@Override
	public void redrawSummary(String serialNumber) {
		// Painting of the image's parent is suspended until the summary is filled, so every return
		// path below must call setRedraw(true) again; a return added without it leaves the pane
		// frozen.
		deviceImageLabel.getParent().setRedraw(false);
		DeviceInstance dev = topUI.getCurrentDeviceInstance();
		// The summary is drawn only for the current device and only when the given id matches it;
		// otherwise the image is cleared and the texts are left as they are.
		if (dev == null || serialNumber == null || serialNumber.length() == 0 || !dev.getId().equals(serialNumber)) {
			deviceImageLabel.setImage(null);
			deviceImageLabel.getParent().setRedraw(true);
			return;
		}

		// set the header
		DeviceFormat devFormat = dev.getDeviceFormat();

		// could be null if plugged device is not supported
		if (devFormat == null) {
			deviceImageLabel.getParent().setRedraw(true);
			return;
		}

		if (deviceImageLabel != null) {
			deviceImageLabel.setImage(UIUtil.getIcon(topUI.getShell().getDisplay(), devFormat.getImage()));
		}

		// update summary
		updateSummary(dev, dev.isReadyToSynchronize());
		deviceImageLabel.getParent().setRedraw(true);
	}

	/**
	 * Update the buttons state for the current device
	 * 
	 * @param dev
	 *            : the connected device
	 * @param readyToSynchronize
	 *            : true if the device is in a connected state
	 */
	private void updateButtons(DeviceInstance dev, boolean readyToSynchronize) {
		// The disposed checks guard against a call landing between a rebuild's dispose and the
		// creation of the new buttons.
		if (ejectButton != null && !ejectButton.isDisposed()) {
			ejectButton.setEnabled(readyToSynchronize);
		}
		if (saveButton != null && !saveButton.isDisposed()) {
			saveButton.setEnabled(readyToSynchronize);
		}

		updateRestoreButton(dev);
	}

	/**
	 * Update summary depending on plug state
	 */
	public void updateSummary() {
		// get the current device
		DeviceInstance dev = topUI.getCurrentDeviceInstance();

		// update the summary
		if (dev != null) {
			// With no current device the summary keeps its present contents.
			updateSummary(dev, dev.isReadyToSynchronize());
		}
	}

	/**
	 * Update summary
	 */
	private void updateSummary(DeviceInstance dev, boolean readyToSynchronize) {
		// Texts are updated before buttons; both follow the same ready state.
		updateTextSummary(dev, readyToSynchronize);
		updateButtons(dev, readyToSynchronize);
	}

	/**
	 * Sets labels for "Not connected" state
	 */
	private void emptyTexts() {
		// get not connected message 
		String notConnected = LocaleMessageManager.getInstance().getMessage("$ui.NotConnected");
		// Manufacturer and model are left untouched; only the device-reported fields switch to the
		// not-connected message.
		propFwVersionText.setText(notConnected);
		propMapVersionText.setText(notConnected);
		propSerialNumberText.setText(notConnected);
		propRadarVersionText.setText(notConnected);
		propWinceText.setText(notConnected);
		
	}

	/**
	 * Update event fired if language has changed
	 */
	@Override
	public void changeLanguage() {
		LocaleMessageManager lm = LocaleMessageManager.getInstance();
		// The null checks allow a language change before createUI has built the labels. The
		// remaining fields are refreshed through redrawSummary.
		if (manufacturerLabel != null)
			manufacturerLabel.setText(lm.getMessage("$ui.Manufacturer"));
		if (modelLabel != null)
			modelLabel.setText(lm.getMessage("$ui.Model"));
		if (radarVersionLabel != null)
			radarVersionLabel.setText(lm.getMessage("$mfkapsys.RadarVersion"));

		// rebuild summary content
		redrawSummary();
	}

	/**
	 * Update the Text summary part
	 * 
	 * @param dev
	 */
	private void updateTextSummary(DeviceInstance dev, boolean readyToSynchronize) {
		// Updates arriving after the shell is closed are ignored.
		if (topUI.getShell().isDisposed())
			return;
		// no device instance
		if (dev == null) {
			emptyTexts();
			return;
		}
		DeviceFormat devFormat = dev.getDeviceFormat();
		// no device format
		if (devFormat == null) {
			emptyTexts();
			return;
		}

		// fill manufacturer name and model now
		propManufacturerText.setText(SystemProperties.getInstance().getManufacturerName());
		propModelText.setText(devFormat.getLocalizedBaseName());

		// not connected
		if (!readyToSynchronize) {
			emptyTexts();
			return;
		}
		// show the firmware version known by the firmware task
		udpdateFirmwareVersion();
	}

	/**
	 * Update the firmware info
	 */
	private void udpdateFirmwareVersion() {
		// get the firmware version
		if (propFwVersionText != null && fwTask != null) {
			String fw = fwTask.getCurrentFirmwareVersion();
			// A null or empty value leaves whatever text is already shown, for example "Not
			// connected" or "...".
			if (fw != null && fw.length() > 0) {
				propFwVersionText.setText(fw);
			}
		}
	}

	/**
	 * Update the firmware info
	 * 
	 * @param version
	 */
	@Override
	public void updateFirmwareVersion(final String version) {
		// display firmware version info
		if (propFwVersionText != null) {
			if (version != null) {
				propFwVersionText.setText(version);
			} else {
				// "..." marks a value still unknown. Serial number and radar version use an empty
				// string instead.
				propFwVersionText.setText("...");
			}
		}
	}

	/**
	 * Update the wince OS info
	 * 
	 * @param version
	 */
	@Override
	public void updateOSVersion(final String version) {
		// show wince OS version
		if (propWinceText != null) {
			if (version != null) {
				propWinceText.setText(version);
			} else {
				propWinceText.setText("...");
			}
		}
	}

	/**
	 * Update the map version info
	 * 
	 * @param version
	 */
	@Override
	public void updateMapVersion(final String version) {
		// show map
		if (propMapVersionText != null) {
			if (version != null) {
				propMapVersionText.setText(version);
			} else {
				propMapVersionText.setText("...");
			}
		}
	}

	/**
	 * Update the serial number info
	 * 
	 * @param serialNumber
	 */
	@Override
	public void updateSerialNumber(final String serialNumber) {
		// show serial number
		if (propSerialNumberText != null && !propSerialNumberText.isDisposed()) {
			if (serialNumber != null) {
				propSerialNumberText.setText(serialNumber);
			} else {
				// A missing serial number clears the field instead of showing "...".
				propSerialNumberText.setText("");
			}
		}
	}
	
	/**
	 * Update the ephemeride version info: nothing to show here
	 */
	@Override
	public void updateEphemerideVersion(final String version) {
		
	}
	
	/**
	 * Update the radar version info
	 * 
	 * @param version
	 */
	@Override
	public void updateRadarVersion(final String version) {
		// show radar version
		if (propRadarVersionText != null && !propRadarVersionText.isDisposed()) {
			if (version != null) {
				propRadarVersionText.setText(version);
			} else {
				// A missing radar version clears the field instead of showing "...".
				propRadarVersionText.setText("");
			}
		}
	}

	/**
	 * Set the restore button enabled if a backup archive exists for the device
	 */
	private void updateRestoreButton(DeviceInstance dev) {
		boolean available = false;
		String backupFileName = KapsysNGUtils.getBackupArchivePath() + KapsysNGUtils.getBackupArchiveName(dev);
		if (backupFileName != null) {
			available = FileHelper.fileExist(backupFileName);
		}
		// Assumes createUI has run; restoreButton is null before that.
		restoreButton.setEnabled(available);
	}

	/**
	 * Getter for summarycontent composite
	 */
	@Override
	public Composite getGroupSummary() {
		return summaryContent;
	}

	/**
	 * Getter for Eject button
	 */
	@Override
	public Button getEjectButton() {
		return ejectButton;
	}

	/**
	 * Getter for firmware upgrade button
	 */
	@Override
	public Button getFirmwareUpgradeButton() {
		// No firmware upgrade button is built here, so callers must accept null.
		return null;
	}

	/**
	 * Show the serial number label
	 */
	@Override
	public void showSerialNumberLabel() {
		// The serial number row is always shown, so this request has no effect.
		;

	}

	/**
	 * Hide the serial number label
	 */
	@Override
	public void hideSerialNumberLabel() {
		// The serial number row is always shown, so this request has no effect.
		;

	}

	/**
	 * Show the ephemeride version label
	 */
	@Override
	public void showEphemerideVersionLabel() {
		// No ephemeride row exists in this summary, so this does nothing.
		;

	}

	/**
	 * Hide the ephemeride version label
	 */
	@Override
	public void hideEphemerideVersionLabel() {
		// No ephemeride row exists in this summary, so this does nothing.
		;

	}

	/**
	 * Show the radar version label
	 */
	@Override
	public void showRadarVersionLabel() {
		// The radar row is always shown, so this request has no effect.
		;

	}

	/**
	 * Hide the radar version label
	 */
	@Override
	public void hideRadarVersionLabel() {
		// The radar row is always shown, so this request has no effect.
		;

	}

	/**
	 * Returns the dlna composite
	 * @return null cause there is no dlna content in this version
	 */
	@Override
	public Composite getDlnaComp() {
		// Callers must accept null; no DLNA content is built in this summary.
		return null;
	}
	
	/**
	 * Returns the space composite
	 * @return null
	 */
	@Override
	public Composite getSpaceComp() {
		// Callers must accept null; no space composite is built in this summary.
		return null;
	}
}
