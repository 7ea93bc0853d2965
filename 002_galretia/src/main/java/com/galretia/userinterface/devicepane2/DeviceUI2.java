/*
 * Shows the device tab, which holds a browser for the selected device, a panel when no device is
 * ready, or, for media libraries, a panel for devices whose transport is not a file system. The
 * `type` field picks which explorer `buildMainComp` creates, so it must be set before
 * `mainInterface` runs. Device events from the top UI are filtered by `isCurrentDevice` and handed
 * to the display thread with `asyncExec`. There they turn file drops on or off, rescan the device
 * and refresh the enabled actions. When `forceDeviceInstance` is set, it replaces the top UI's
 * current device in every device lookup. Dropped files, eject and format all go through the
 * device's `Transport` or the active explorer.
 */
package com.galretia.userinterface.devicepane2;

import com.galretia.basetype.DeviceFormat;
import com.galretia.basetype.ItemIdentifier;
import com.galretia.basetype.TransferOptions;
import com.galretia.exceptions.GalreTiaException;
import com.galretia.exceptions.ExceptionCantEjectDevice;
import com.galretia.exceptions.ExceptionCantFormatDevice;
import com.galretia.persistentmodel.DeviceInstance;
import com.galretia.persistentmodel.Transport;
import com.galretia.persistentmodel.medias.MediaReference;
import com.galretia.userinterface.devicepane.ImportFileDialog;
import com.galretia.userinterface.dialogs.ProgressDialog;
import com.galretia.userinterface.events.DeviceAdapter;
import com.galretia.userinterface.events.DeviceEvent;
import com.galretia.userinterface.models.AbstractProgressTask;
import com.galretia.userinterface.models.mainprogress.QueueElement;
import com.galretia.userinterface.uimain.Dropable;
import com.galretia.userinterface.uimain.IMainMenuPart;
import com.galretia.userinterface.uimain.ITransferMedias;
import com.galretia.userinterface.uimain.MainEditorUI;
import com.galretia.userinterface.uimain.MainPane;
import com.galretia.userinterface.uimain.MainProgressTrackable;
import com.galretia.userinterface.uimain.UIRepository;
import com.galretia.userinterface.util.PositionType;
import com.galretia.userinterface.util.Skinner;
import com.galretia.utils.AllowedExtensions;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.SystemProperties;

import java.io.File;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.MessageBox;

/**
 * Hosts a single `IDeviceBrowser`, to which most menu actions are forwarded unchanged. The class
 * itself shows or hides the panels and enables the actions.
 */
public final class DeviceUI2 extends MainPane implements Dropable,
		ITransferMedias, MainProgressTrackable {

	/**
	 * The values `type` can take. `initParameters` picks one of them from the "type" parameter,
	 * and the default 0 means the plain file explorer.
	 */
	public static final int TYPE_FILEBROWSER = 0;

	/**
	 * Only the strings "audiolib", "videolib" and "photolib" select these, matched in any letter
	 * case.
	 */
	public static final int TYPE_AUDIOLIB = 1;
	public static final int TYPE_VIDEOLIB = 2;
	public static final int TYPE_PHOTOLIB = 3;

	/**
	 * ***** Properties used for parameters
	 */
	// Type can be audiolib, videolib or photolib
	private static final String PARAMTYPE = "type";

	/**
	 * Parameter whose value is a favorite device id. `initParameters` resolves it to
	 * `forceDeviceInstance` through `getFavoriteDevice`.
	 */
	private static final String PARAMFORCEDEVICE = "forceDevice";

	/**
	 * ***** Properties
	 */
	private IDeviceBrowser explorerPane;
	/**
	 * Holds the explorer UI. It is hidden whenever the no-device panel or the
	 * unsupported-transport panel is shown.
	 */
	private Composite mainComp; // Main component
	private Composite deviceBrowserComp; // Delegate browser component
	/**
	 * Stops a second `DeviceAdapter` from being registered if `mainInterface` runs more than once.
	 */
	private boolean deviceEventsInstalled = false;
	/**
	 * Created in `createDropTarget`. `activateDropTarget` and `deactivateDropTarget` turn drops on
	 * and off by swapping its transfer types.
	 */
	private DropTarget dropTarget;

	private int type = TYPE_FILEBROWSER; // Type of browser (File, Audio ...)

	// device instance when device is forced (containers, wallet...)
	private DeviceInstance forceDeviceInstance = null;

	/**
	 * Built as "device" plus "_"-joined suffixes, with the type text appended as given. For
	 * example, a type of "AudioLib" and a forced device id of 7 give "device_AudioLib_7". It must
	 * equal the wallet id of an `ItemIdentifier` for `getQueueElement` and `transferItems` to
	 * accept that identifier.
	 */
	private String walletId = "device";

	/**
	 * Both panels are siblings of `mainComp` in the same parent and use `FormData` to cover that
	 * parent completely.
	 */
	private NoDevicePanel noDevicePanel;
	/**
	 * Created only for media library explorers. `updatePane` treats null here as meaning a file
	 * browser, or a library with a file-system transport.
	 */
	private UnsupportedTransportPanel unsupportedTransportPanel;

	/**
	 * This constructor skips `initObjects`, so no `DeviceActiveAction2` is installed.
	 */
	public DeviceUI2() {
		super();
	}

	public DeviceUI2(MainEditorUI ui, Composite comp) {
		super(ui, comp);
		initObjects();
	}

	@Override
	public void initObjects() {
		// `selectionChange` only updates format, eject and config when the active action is a
		// `DeviceActiveAction2`, as installed here.
		DeviceActiveAction2 action = new DeviceActiveAction2(this);
		action.setRefreshEnabled(true);
		setActiveAction(action);
	}

	/**
	 * Registers one listener for device events. Each callback runs off the UI thread, so it checks
	 * that the shell is still open and that the event concerns this pane's device. It then queues
	 * the work with `asyncExec`, and checks again there because the shell may close before the
	 * runnable runs.
	 */
	private void initCheckDeviceTask() {

		// Install device events listener
		if (!deviceEventsInstalled) {

			getTopUI().addDeviceEventListener(new DeviceAdapter() {
				@Override
				public void devicePlugged(DeviceEvent e) {
					// Events for any other device are ignored. When a device is forced, only that
					// exact instance counts.
					if (!getShell().isDisposed()
							&& isCurrentDevice((DeviceInstance) e.getSource())) {
						getShell().getDisplay().asyncExec(new Runnable() {
							public void run() {
								if (!getShell().isDisposed()) {
									// On plug, the device is marked connected, drops are allowed,
									// and the contents are rescanned before actions are refreshed.
									getActiveAction().setConnected(true);
									activateDropTarget();
									rescanDevice();
									selectionChange();
								}
							}
						});
					}
				}

				@Override
				public void deviceUnplugged(DeviceEvent e) {
					if (!getShell().isDisposed()
							&& isCurrentDevice((DeviceInstance) e.getSource())) {
						getShell().getDisplay().asyncExec(new Runnable() {
							public void run() {
								if (!getShell().isDisposed()) {
									// On unplug, drops are turned off before the action is marked
									// disconnected, and the now-missing device is rescanned so
									// `updatePane` can show the no-device panel.
									deactivateDropTarget();
									getActiveAction().setConnected(false);
									rescanDevice();
									selectionChange();
								}
							}
						});
					}
				}

				@Override
				public void deviceRootsChanged(DeviceEvent e) {
					// A change of roots leaves the connection state and the drop target alone, and
					// only rescans.
					if (!getShell().isDisposed()
							&& isCurrentDevice((DeviceInstance) e.getSource())) {
						getShell().getDisplay().asyncExec(new Runnable() {
							public void run() {
								if (!getShell().isDisposed()) {
									rescanDevice();
									selectionChange();
								}
							}
						});
					}
				}

				@Override
				public void deviceReady(DeviceEvent e) {
					// A device that becomes ready gets drops and a connected state back, without a
					// rescan.
					if (!getShell().isDisposed()
							&& isCurrentDevice((DeviceInstance) e.getSource())) {
						getShell().getDisplay().asyncExec(new Runnable() {
							public void run() {
								if (!getShell().isDisposed()) {
									activateDropTarget();
									getActiveAction().setConnected(true);
									selectionChange();
								}
							}
						});
					}
				}

				@Override
				public void deviceBusy(DeviceEvent e) {
					// A busy device is treated like a disconnected one for drops and actions, but
					// its contents are not rescanned.
					if (!getShell().isDisposed()
							&& isCurrentDevice((DeviceInstance) e.getSource())) {
						getShell().getDisplay().asyncExec(new Runnable() {
							public void run() {
								if (!getShell().isDisposed()) {
									deactivateDropTarget();
									getActiveAction().setConnected(false);
									selectionChange();
								}
							}
						});
					}
				}

				@Override
				public void deviceChangedTransport(DeviceEvent e) {
					if (!getShell().isDisposed()
							&& isCurrentDevice((DeviceInstance) e.getSource())) {
						getShell().getDisplay().asyncExec(new Runnable() {
							public void run() {
								if (!getShell().isDisposed()) {
									rescanDevice();
									selectionChange();
								}
							}
						});
					}
				}

				@Override
				public void deviceContentChanged(DeviceEvent e) {
					// Content-change events whose `data` equals 1 do not trigger a rescan.
					if (!getShell().isDisposed()
							&& isCurrentDevice((DeviceInstance) e.getSource())
							&& e.data != 1) {
						getShell().getDisplay().asyncExec(new Runnable() {
							public void run() {
								if (!getShell().isDisposed()) {
									rescanDevice();
									selectionChange();
								}
							}
						});
					}
				}
			});

			// Set only after `addDeviceEventListener` returns, so a failure there leaves it false.
			deviceEventsInstalled = true;
		}
	}

	@Override
	public void mainInterface(boolean init) {

		// The parent uses `FormLayout` so that the two overlay panels, attached at 0 and 100
		// percent, can fill it.
		getParent().setLayout(new FormLayout());
		addDefaultSideTabIfNeeded(170, 2);

		mainComp = new Composite(getParent(), SWT.NULL);

		// Add custom border
		Skinner.getInstance().skinThis("device", mainComp);

		// The skin's device summary position decides the number of grid columns: one for Top or
		// Bottom, two for any other position.
		PositionType.PositionID position = UIRepository.getInstance().getSkin()
				.getDeviceSummaryPosition();

		// Initialize grid layout of the tab
		// 1 single column for the top/bottom position
		// 2 columns for the other positions
		int layoutNbColums = 2;
		if (position == PositionType.PositionID.Top || position == PositionType.PositionID.Bottom) {
			layoutNbColums = 1;
		}
		GridLayout layout = new GridLayout(layoutNbColums, false);
		// Zero margins and spacing let the explorer fill `mainComp` edge to edge.
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 0;
		mainComp.setLayout(layout);

		// `buildMainComp` creates `noDevicePanel`, which `layoutPane` and later `updatePane` calls
		// rely on.
		buildMainComp();
		layoutPane();

		// The drop target must exist before the device listener is installed, because its
		// callbacks call `activateDropTarget` and `deactivateDropTarget` on it.
		createDropTarget(mainComp);
		initCheckDeviceTask();
	}

	/**
	 * Builds the explorer, the overlay panels and the browser component, then applies the current
	 * device state. `type` is only ever assigned one of the four constants, so the switch always
	 * sets `explorerPane`.
	 */
	private void buildMainComp() {

		// Create explorer and library component
		switch (type) {
			case TYPE_FILEBROWSER:
				explorerPane = new DeviceFileExplorer(getTopUI(), this);
				break;
			case TYPE_AUDIOLIB:
				explorerPane = new DeviceAudioLibExplorer(getTopUI(), this);
				break;
			case TYPE_VIDEOLIB:
				explorerPane = new DeviceVideoLibExplorer(getTopUI(), this);
				break;
			case TYPE_PHOTOLIB:
				explorerPane = new DevicePhotoLibExplorer(getTopUI(), this);
				break;
		}

		// **** Create no selected device panel
		// Use the same border as explorer
		int noDeviceStyle = Skinner.getInstance().getStyleBits(".explorer.tree",
				mainComp.getParent(), SWT.NULL);

		// Placed in `mainComp`'s parent, not in `mainComp`, so it can stay visible while
		// `mainComp` is hidden.
		noDevicePanel = new NoDevicePanel(mainComp.getParent(), noDeviceStyle, this);
		noDevicePanel.pack();

		// Fit to parent
		FormData data = new FormData();
		data.top = new FormAttachment(0);
		data.left = new FormAttachment(0);
		data.bottom = new FormAttachment(100);
		data.right = new FormAttachment(100);
		noDevicePanel.setLayoutData(data);

		// ***** Create unsupported Transport comp
		if (explorerPane instanceof DeviceMediaLibExplorer) {
			// Use the same border as explorer
			int unSupportedTransportStyle = Skinner.getInstance().getStyleBits(
					".explorer.tree", mainComp.getParent(), SWT.NULL);

			unsupportedTransportPanel = new UnsupportedTransportPanel(
					mainComp.getParent(), unSupportedTransportStyle);
			unsupportedTransportPanel.pack();

			// Fit to parent
			FormData data2 = new FormData();
			data2.top = new FormAttachment(0);
			data2.left = new FormAttachment(0);
			data2.bottom = new FormAttachment(100);
			data2.right = new FormAttachment(100);
			unsupportedTransportPanel.setLayoutData(data2);
		}

		// Create device browser component and switch visible its Layout
		deviceBrowserComp = explorerPane.createUI(mainComp);

		// Runs after both panels exist, because `updatePane` dereferences `noDevicePanel` without
		// a null check.
		updatePane();

		explorerPane.updateExplorer();
	}

	@Override
	protected void fillSideTab() {
	}

	// Create drop target for UI Main
	protected void createDropTarget(Composite comp) {
		// Accepts move and default drop operations. Which data types are accepted is decided by
		// the transfers that activate and deactivate install.
		dropTarget = new DropTarget(comp, DND.DROP_MOVE | DND.DROP_DEFAULT);
		dropTarget.addDropListener(new DropTargetAdapter() {
			@Override
			public void dragEnter(DropTargetEvent event) {
				// Anything other than a file list is refused as soon as the drag enters.
				if (!FileTransfer.getInstance().isSupportedType(
						event.currentDataType)) {
					event.detail = DND.DROP_NONE;
				}
			}

			public void dragLeave(DropTargetEvent event) {
			}

			public void dragOver(DropTargetEvent event) {
				// Don't allow internal drag&drop
				if (explorerPane.getDragStarted()) {
					event.detail = DND.DROP_NONE;
				}

				if (!FileTransfer.getInstance().isSupportedType(
						event.currentDataType)) {
					event.detail = DND.DROP_NONE;
				}
			}

			public void drop(DropTargetEvent event) {
				if (FileTransfer.getInstance().isSupportedType(
						event.currentDataType)) {
					onDrop(event);
				}
			}
		});
	}

	/**
	 * When some media are dropped on target
	 */
	public void onDrop(DropTargetEvent event) {
		// Only a `FileTransfer` payload is read, and it arrives as an array of paths. A null or
		// empty array leads to no import.
		String[] mediaToImport = null;

		if (FileTransfer.getInstance()
				.isSupportedType(event.currentDataType)) {
			mediaToImport = (String[]) event.data;
		}

		if (mediaToImport != null && mediaToImport.length > 0) {
			importFiles(event, mediaToImport);
		}
	}

	/**
	 * Check if media is supported and sort them in supported/unsupported list
	 *
	 * @param sourceMedias
	 * @param supportedFiles
	 *            : Vector to fill with supported medias
	 * @param unsupportedFiles
	 *            : Vector to fill with unsupported medias
	 */
	private void checkSupportedMedias(String[] sourceMedias,
			Vector<String> supportedFiles, Vector<String> unsupportedFiles) {

		// Base case for the recursion, reached for an empty or unreadable directory, whose listing
		// is null.
		if (sourceMedias == null || sourceMedias.length == 0) {
			return;
		}

		// Check supported formats for drag and dropped medias
		for (int i = 0; i < sourceMedias.length; i++) {
			File f = new File(sourceMedias[i]);
			// A directory is walked recursively. `File.list` returns bare names, so each one is
			// rebuilt against its directory. For example, dropping "/m" containing "a.mp3" and
			// "sub" checks "/m/a.mp3" by extension and recurses into "/m/sub".
			if (f.isDirectory()) {
				// Resolve children against their directory
				String[] children = f.list();
				if (children != null) {
					for (int j = 0; j < children.length; j++) {
						children[j] = new File(f, children[j]).getPath();
					}
				}
				checkSupportedMedias(children, supportedFiles, unsupportedFiles);
			} else {
				if (AllowedExtensions.isSupported(sourceMedias[i])) {
					supportedFiles.add(sourceMedias[i]);
				} else {
					unsupportedFiles.add(sourceMedias[i]);
				}
			}
		}
	}

	// when files are dropped on the ui
	private void importFiles(final DropTargetEvent event, String[] mediaToImport) {

		// Separate supported and unsupported files
		Vector<String> supportedFiles = new Vector<String>();
		Vector<String> unsupportedFiles = new Vector<String>();
		checkSupportedMedias(mediaToImport, supportedFiles, unsupportedFiles);

		// The import dialog hides its sync button when nothing supported was found. Copying the
		// unsupported leftovers only happens when some exist.
		boolean showUnsupportedCheckbox = unsupportedFiles.size() > 0;
		boolean hideSyncButton = supportedFiles.size() == 0;

		// Test if the device is selected as target
		if (forceDeviceInstance != null && forceDeviceInstance.isLocalComputer()) {
			explorerPane.dropFiles(mediaToImport, event);
		} else {
			ImportFileDialog mediaDropDialog = new ImportFileDialog(getShell(),
					hideSyncButton);
			if (mediaDropDialog.open() == SWT.OK) {
				String callback = mediaDropDialog.getImportChoice();

				// For "sync", the top UI handles the whole drop event. "syncandcopy" does the same
				// and then also copies the unsupported paths through the explorer. "copy" copies
				// the original dropped list unchanged. Any other choice, or a cancelled dialog,
				// does nothing.
				if (callback.equals("sync")) {
					getTopUI().onDropFiles(event, false, true);
				}

				if (callback.equals("syncandcopy")) {
					// Import supported files
					getTopUI().onDropFiles(event, false, true);

					// Copy unsupported files to target device
					if (showUnsupportedCheckbox) {
						// Copies the unsupported vector into an array, because `dropFiles` takes
						// `String[]`.
						String[] unsupportedMedias = new String[unsupportedFiles
								.size()];
						for (int i = 0; i < unsupportedMedias.length; i++) {
							unsupportedMedias[i] = unsupportedFiles.get(i);
						}
						explorerPane.dropFiles(unsupportedMedias, event);
					}

				} else if (callback.equals("copy")) {
					explorerPane.dropFiles(mediaToImport, event);
				}
			}
		}

	}

	private void activateDropTarget() {
		// On macOS, drops are never turned on here, so a plug event leaves them disabled.
		if (!SystemProperties.isMac()) {
			dropTarget.setTransfer(new Transfer[] { FileTransfer.getInstance() });
		} else {
			deactivateDropTarget();
		}
	}

	private void deactivateDropTarget() {
		// An empty transfer array means no data type matches, so every drop is refused.
		dropTarget.setTransfer(new Transfer[] {});
	}

	/**
	 * Each part is checked for null because language changes can arrive before `mainInterface` has
	 * built them.
	 */
	public void changeLanguage() {
		if (noDevicePanel != null) {
			noDevicePanel.changeLanguage();
		}

		if (unsupportedTransportPanel != null) {
			unsupportedTransportPanel.changeLanguage();
		}

		if (explorerPane != null) {
			explorerPane.changeLanguage();
		}

	}

	public boolean canClose() {
		return true;
	}

	public void close() {
	}

	@Override
	protected void initParameters(Hashtable<String, String> parameters) {
		// Reads the pane's own stored parameters. An unknown type string leaves the file browser
		// in place and `walletId` unchanged.
		if (getParameters() != null) {
			if (getParameters().containsKey(PARAMTYPE)) {
				String t = getParameters().get(PARAMTYPE);

				if (t.equalsIgnoreCase("audiolib")) {
					type = TYPE_AUDIOLIB;
					walletId += "_" + t;
				} else if (t.equalsIgnoreCase("videolib")) {
					type = TYPE_VIDEOLIB;
					walletId += "_" + t;
				} else if (t.equalsIgnoreCase("photolib")) {
					type = TYPE_PHOTOLIB;
					walletId += "_" + t;
				}
			}

			if (getParameters().containsKey(PARAMFORCEDEVICE)) {
				String deviceId = getParameters().get(PARAMFORCEDEVICE);
				// If the id names no favorite device, `forceDeviceInstance` stays null and the
				// pane follows the top UI's current device.
				forceDeviceInstance = getTopUI().getFavoriteDevice(deviceId);
				if (forceDeviceInstance != null) {
					walletId += "_" + forceDeviceInstance.getId();
				}
			}
		}
	}

	public void onTabSwitch() {
		selectionChange();
	}

	/**
	 * Switches panels first, then has the explorer reread the device, then relays out `mainComp`
	 * so size changes show.
	 */
	private void rescanDevice() {
		updatePane();
		if (explorerPane != null) {
			explorerPane.rescan();
		}
		if (getPaneContent() != null) {
			getPaneContent().layout();
		}
	}

	/**
	 * Update pane : show the panel matching the current device state.
	 */
	public void updatePane() {

		// Picks exactly one visible layer: the no-device panel, the unsupported-transport panel or
		// `mainComp`. For example, a ready MTP device in an audio library shows the unsupported
		// panel. The same device when busy shows the no-device panel. A ready "FILESYS" device
		// shows `mainComp`.
		DeviceInstance deviceInstance = getCurrentDeviceInstance();

		// No current device => Display No Device Pane
		if (deviceInstance == null) {
			noDevicePanel.setVisible(true);
			if (unsupportedTransportPanel != null) {
				unsupportedTransportPanel.setVisible(false);
			}
			mainComp.setVisible(false);
			return;
		}

		// If unsupportedTransportPanel is instanciated, this is a mediaLib and
		// we need to check if the transport of the selected device
		// is supported
		if (unsupportedTransportPanel != null
				&& !deviceInstance.getTransportId().equals("FILESYS")
				&& !deviceInstance.getTransportId().equals("LOCALFILESYS")) {
			if (deviceInstance.isReadyToSynchronize()) {
				noDevicePanel.setVisible(false);
				if (unsupportedTransportPanel != null) {
					unsupportedTransportPanel.changeDevice(deviceInstance);
					unsupportedTransportPanel.setVisible(true);
				}
				mainComp.setVisible(false);
			} else {
				noDevicePanel.setVisible(true);
				if (unsupportedTransportPanel != null) {
					unsupportedTransportPanel.setVisible(false);
				}
				mainComp.setVisible(false);
			}

		} else { // File browser or file system mediaLib

			// A file browser, or a library on a file-system transport, shows its explorer only
			// while the device is ready to synchronize.
			if (deviceInstance.isReadyToSynchronize()) {
				noDevicePanel.setVisible(false);
				if (unsupportedTransportPanel != null) {
					unsupportedTransportPanel.setVisible(false);
				}
				mainComp.setVisible(true);
			} else { // is busy, not ready to sync
				noDevicePanel.setVisible(true);
				if (unsupportedTransportPanel != null) {
					unsupportedTransportPanel.setVisible(false);
				}
				mainComp.setVisible(false);
			}
		}

	}

	/**
	 * Return the delegate visible component
	 */
	@Override
	public Composite getPaneContent() {
		// `rescanDevice` relays this out, and `selectionChange` and `updatePane` toggle its
		// visibility.
		return mainComp;
	}

	/**
	 * Update the activeActions when selection has changed
	 */
	public void selectionChange() {

		// Initialize properties for active action
		if (getActiveAction() instanceof DeviceActiveAction2) {

			boolean format = false;
			boolean eject = false;

			DeviceInstance deviceInstance = getCurrentDeviceInstance();

			// ** Switch visible component:
			// 1. Hide NoDevicePanel or MediLib Explorer
			if (noDevicePanel != null && !noDevicePanel.isDisposed()) {
				// Repeats the visibility rule from `updatePane` for the no-device panel, but
				// toggles `deviceBrowserComp` instead of `mainComp`.
				noDevicePanel.setVisible(deviceInstance == null
						|| !deviceInstance.isReadyToSynchronize());
			}

			if (deviceBrowserComp != null && !deviceBrowserComp.isDisposed()) {
				deviceBrowserComp.setVisible(deviceInstance != null
						&& deviceInstance.isReadyToSynchronize());
			}

			mainComp.layout();

			// Update active action
			if (deviceInstance != null) {
				boolean isReadyToSync = deviceInstance.isReadyToSynchronize();
				String transportId = deviceInstance.getTransportId();

				// Capabilities by transport. "FILESYS" and "WPD" allow format and eject, "MTP"
				// allows format only, and any other transport allows neither. In every case they
				// are allowed only while the device is ready to synchronize.
				if (transportId.equals("FILESYS") || transportId.equals("WPD")) {
					format = isReadyToSync;
					eject = isReadyToSync;
				} else if (transportId.equals("MTP")) {
					format = isReadyToSync;
				}

			}

			((DeviceActiveAction2) getActiveAction()).setFormatEnabled(format);

			((DeviceActiveAction2) getActiveAction()).setEjectEnabled(eject);

			((DeviceActiveAction2) getActiveAction()).setConfigEnabled(deviceInstance != null);

			// Runs after the flags above are set, so the explorer can adjust the action based on
			// its own selection.
			explorerPane
					.updateActiveActionOnSelectionChange((DeviceActiveAction2) getActiveAction());
		}

		getTopUI().selectionChange(getActiveAction());
	}

	@Override
	public void playerPlay() {
		explorerPane.playerPlay();

	}

	@Override
	public void playerPause() {

		// Pause and stop go to the top UI's player and then refresh actions. Stop also kills the
		// `SystemProperties` sync player.
		getTopUI().getMPlayer().pause();
		getTopUI().playerPaused();

		selectionChange();
	}

	@Override
	public void playerStop() {

		getTopUI().getMPlayer().stop();
		getTopUI().playerStopped();
		SystemProperties.getInstance().getSyncherPlay().kill();

		selectionChange();
	}

	@Override
	public void changeDevice(String device) {

		// The device argument is ignored. The rescan uses whatever `getCurrentDeviceInstance` now
		// returns.
		rescanDevice();

		selectionChange();
	}

	@Override
	public void changeDisk() {
		rescanDevice();

		selectionChange();
	}

	@Override
	public void selectAll() {
		explorerPane.selectAll();
	}

	@Override
	public IMainMenuPart getMainMenuPart() {
		return null;
	}

	public IDeviceBrowser getExplorer() {
		return explorerPane;
	}

	public void deleteCurrent() {
		explorerPane.removeSelectionFromTargetDevice();
	}

	public void renameCurrent() {
		explorerPane.renameSelectedFile();
	}

	public void refreshCurrent() {
		rescanDevice();
	}

	public boolean isAllowed() {
		// The tab is allowed only when `SystemProperties` reports the device tab feature.
		return SystemProperties.getInstance().hasFeatureDeviceTab();
	}

	public void dropFiles(DropTargetEvent event, boolean copyMode, boolean allowLink) {
	}

	@Override
	public void copyCurrent() {
		explorerPane.copyCurrent();

	}

	@Override
	public void pasteClipboard() {
		explorerPane.pasteClipboard();
	}

	public void search() {
		// Search only applies to media library explorers: it shows their filter bar and focuses
		// the search field.
		if (explorerPane instanceof DeviceMediaLibExplorer) {
			((DeviceMediaLibExplorer) explorerPane).getMediaLib().showFilter(true);
			((DeviceMediaLibExplorer) explorerPane).getMediaLib().getSearchFilter().setFocus();
			selectionChange();
		}
	}

	@Override
	public boolean isSideTabVisible() {
		return false;
	}

	@Override
	public void setSideTabVisible(boolean sideVisible) {

	}

	@Override
	public String getWalletId() {
		return this.walletId;
	}

	/**
	 * Remove all selected medias from device
	 */
	public boolean removeSelectionFromTargetDevice() {
		// Returns the explorer's result as is.
		return explorerPane.removeSelectionFromTargetDevice();
	}

	/**
	 * Transfer all selected medias to device
	 */
	public void transferSelectionToTargetDevice() {
		explorerPane.transferSelectionToTargetDevice();
	}

	/**
	 * Transfer the given medias to device
	 */
	public void transferMediasToTargetDevice(Collection<MediaReference> mediaList,
			TransferOptions option) {

		// Forwards the list and options unchanged. `transferItems` passes null options.
		explorerPane.transferMediasToTargetDevice(mediaList, option);
	}

	/**
	 * Eject current DeviceInstance
	 */
	public void ejectDevice() {
		// Looks up the transport by the device's transport id and ejects through it. Only on
		// success does it report an unplug to the check-device task, which can in turn reach this
		// pane's own `deviceUnplugged` handler. A failed eject shows an error box and prints the
		// trace.
		DeviceInstance deviceInstance = getCurrentDeviceInstance();

		if (deviceInstance != null) {
			Transport trans = getTopUI().getAllRepo().getTransportRepository()
					.getTransport(deviceInstance.getTransportId());

			try {
				trans.eject(deviceInstance);
				getTopUI().getCheckDeviceTask().notifyUnPlugDevice(deviceInstance);

				MessageBox msgEjectDone = new MessageBox(getTopUI().getShell(),
						SWT.OK | SWT.APPLICATION_MODAL | SWT.ICON_INFORMATION);
				msgEjectDone.setText(LocaleMessageManager.getInstance().getMessage(
						"$ui.EjectDevice"));
				msgEjectDone.setMessage(LocaleMessageManager.getInstance().getMessage(
						"$ui.EjectDeviceSuccess"));
				msgEjectDone.open();

			} catch (ExceptionCantEjectDevice e) {
				MessageBox msgEjectError = new MessageBox(getTopUI().getShell(),
						SWT.OK | SWT.APPLICATION_MODAL | SWT.ICON_ERROR);
				msgEjectError.setText(LocaleMessageManager.getInstance().getMessage("$ui.Error"));
				msgEjectError.setMessage(LocaleMessageManager.getInstance()
						.getMessage("$ui.EjectDeviceError"));
				msgEjectError.open();

				e.printStackTrace();
			}

		}
	}

	/**
	 * Format current DeviceInstance
	 */
	public void formatDevice() {
		// The file system comes from the device's own format when it is set and non-empty.
		// Otherwise the `SystemProperties` default is used, even when there is no current device,
		// in which case nothing is formatted.
		final DeviceInstance instance = getCurrentDeviceInstance();
		final DeviceFormat deviceFormat = (instance != null) ? instance.getDeviceFormat() : null;
		String tmpFileSys;

		if (deviceFormat != null && deviceFormat.getFileSys() != null
				&& !deviceFormat.getFileSys().equals("")) {
			tmpFileSys = deviceFormat.getFileSys();
		} else {
			tmpFileSys = SystemProperties.getInstance().getDefaultFormatFileSys();
		}

		final String fileSys = tmpFileSys;

		if (instance != null) {
			final Transport trans = getTopUI().getAllRepo()
					.getTransportRepository().getTransport(instance.getTransportId());

			// Format this device
			AbstractProgressTask tsk = new AbstractProgressTask() {

				@Override
				protected void execute() {
					setProgressMax(100L);
					progress(0, 0L, 1);

					boolean previousConfFileExists = trans.hasConfFile(instance);

					try {
						trans.format(instance, this, fileSys);
					} catch (ExceptionCantFormatDevice ex) {
						addException(ex);
						progress(0, 100L, 13);
						return;
					}

					progress(0, 100L, 5);

					if (previousConfFileExists) {
						trans.addConfFile(instance);
					}
				}
			};

			// The dialog cannot be cancelled and stays untied from the top window. The outcome is
			// read from `getLastException` after `open` returns.
			ProgressDialog mainDialog = new ProgressDialog(getTopUI().getShell(),
					LocaleMessageManager.getInstance().getMessage("$ui.Formating"), tsk);
			mainDialog.setShowDetails(LocaleMessageManager.getInstance().getMessage(
					"$ui.FormatValue"), true);
			mainDialog.setShowSpecial(LocaleMessageManager.getInstance().getMessage(
					"$ui.DoNotDisconnect"), getTopUI().getShell().getDisplay().getSystemColor(
							SWT.COLOR_RED));
			mainDialog.setWindowTrim(SWT.CLOSE | SWT.TITLE | SWT.BORDER);
			mainDialog.setNoTopWindow(true);
			mainDialog.setAllowCancel(false);
			mainDialog.setCentered(true);
			mainDialog.open();

			// Check whether the format failed
			final GalreTiaException lastException = mainDialog.getLastException();
			if (lastException != null) {
				MessageBox msgErrorFormat = new MessageBox(getTopUI().getShell(), SWT.OK
						| SWT.APPLICATION_MODAL | SWT.ICON_ERROR);
				msgErrorFormat.setText(LocaleMessageManager.getInstance().getMessage("$ui.Error"));
				msgErrorFormat.setMessage(LocaleMessageManager.getInstance().getMessage(
						"$ui.FormatDeviceError"));
				msgErrorFormat.open();

				lastException.printStackTrace();

			} else {
				MessageBox msgFormatDone = new MessageBox(getTopUI().getShell(), SWT.OK
						| SWT.APPLICATION_MODAL | SWT.ICON_INFORMATION);
				msgFormatDone.setText(LocaleMessageManager.getInstance().getMessage(
						"$ui.FormatDevice"));
				msgFormatDone.setMessage(LocaleMessageManager.getInstance().getMessage(
						"$ui.OperationSucceeded"));
				msgFormatDone.open();
			}

			// Rescans after both success and failure, so the pane reflects the device's new
			// contents.
			rescanDevice();

		}
	}

	/**
	 * **** Delegate methods
	 */
	public DeviceInstance getCurrentDeviceInstance() {
		// A forced device always takes priority over the top UI's selection, here and in
		// `getCurrentDevice`.
		if (forceDeviceInstance != null) {
			return forceDeviceInstance;
		}

		return getTopUI().getCurrentDeviceInstance();
	}

	public String getCurrentDevice() {
		if (forceDeviceInstance != null) {
			return forceDeviceInstance.getId();
		}

		return getTopUI().getCurrentDevice();
	}

	/**
	 * Only a forced local-computer device delegates the free-space and busy checks to the top UI.
	 * Every other case reports true.
	 */
	public boolean checkTargetDevice(boolean checkFreeSpace, boolean checkIsBusy) {

		// Delegate to main ui if target is device
		if (forceDeviceInstance != null && forceDeviceInstance.isLocalComputer()) {
			return getTopUI().checkCurrentDevice(checkFreeSpace, checkIsBusy);
		}

		return true;
	}

	/**
	 * Target and source swap when the forced device is the local computer: the top UI's current
	 * device becomes the target. Otherwise the local device is the target.
	 * `getTargetDeviceInstance` follows the same rule.
	 */
	public String getTargetDevice() {
		if (forceDeviceInstance != null && forceDeviceInstance.isLocalComputer()) {
			return getTopUI().getCurrentDevice();
		}

		return getTopUI().getLocalDevice().getId();
	}

	public DeviceInstance getTargetDeviceInstance() {
		if (forceDeviceInstance != null && forceDeviceInstance.isLocalComputer()) {
			return getTopUI().getCurrentDeviceInstance();
		}

		return getTopUI().getLocalDevice();
	}

	public boolean isSynchronized(MediaReference item) {
		boolean ret = false;
		// An item counts as synchronized when the target device already holds it. A null target
		// gives false.
		DeviceInstance targetDevice = getTargetDeviceInstance();
		if (targetDevice != null) {
			ret = targetDevice.hasItem(item);
		}

		return ret;
	}

	/**
	 * Return true if wallet is attached to the given DeviceInstance
	 */
	private boolean isCurrentDevice(DeviceInstance devInstance) {
		if (forceDeviceInstance != null) {
			return devInstance == forceDeviceInstance;
		}

		return getTopUI().isCurrentDevice(devInstance);
	}

	/**
	 * Answers only for identifiers from this pane's wallet when a media library is shown. Every
	 * other case returns null.
	 */
	public QueueElement getQueueElement(ItemIdentifier identifier) {
		if (identifier.getWalletId().equals(getWalletId())
				&& explorerPane instanceof DeviceMediaLibExplorer) {
			return ((DeviceMediaLibExplorer) explorerPane).getMediaLib()
					.getQueueElement(identifier);
		}

		return null;
	}

	/**
	 * Keeps identifiers from this wallet, maps each flow id to a media reference in the library,
	 * and skips ids that resolve to nothing. The transfer then runs with null options, even if the
	 * list ends up empty.
	 */
	public void transferItems(Vector<ItemIdentifier> idItems) {

		if (explorerPane instanceof DeviceMediaLibExplorer) {

			Vector<MediaReference> selectedMedias = new Vector<MediaReference>();
			MediaReference md;
			String flowId;

			for (ItemIdentifier sel : idItems) {

				if (sel.getWalletId().equals(getWalletId())) {
					// Test if drag start from media explorer
					flowId = sel.getFlowId();

					md = ((DeviceMediaLibExplorer) explorerPane).getMediaLib().getMediaDir()
							.getMediaFromId(flowId);
					if (md != null) {
						selectedMedias.add(md);
					}
				}
			}

			transferMediasToTargetDevice(selectedMedias, null);

		}

	}

	public void toggleList() {
		// Toggling the list view only applies to media library explorers.
		if (explorerPane instanceof DeviceMediaLibExplorer) {
			DeviceMediaLibExplorer medLibDeviceExp = (DeviceMediaLibExplorer) explorerPane;
			medLibDeviceExp.getMediaLib().toggleList();
		}
	}

	/**
	 * @return the type
	 */
	public int getExplorerType() {
		return type;
	}

	/**
	 * Neither factory creates anything. The only drop target comes from
	 * `createDropTarget(Composite)`.
	 */
	public DragSource createDragSource(Control ctrl, int operations) {
		return null;
	}

	public DropTarget createDropTarget(Control ctrl, int operations) {
		return null;
	}

}
