/*
 * Provides the main-editor pane for the current device: a summary pane and an explorer pane placed
 * in a grid according to the skin's summary position, plus an optional toolbar and a file drop
 * target. mainInterface builds all of this and then registers device event listeners once. Those
 * listeners queue work on the SWT display thread that switches the drop target, sets the connected
 * flag of the shared DeviceActiveAction and redraws the panes. selectionChange copies the
 * explorer's capabilities into that same action and hands it to the top UI. Dropped files are
 * sorted into supported and unsupported paths and imported according to the choice made in
 * ImportFileDialog. The single or double explorer mode is persisted and toggled by rebuilding both
 * panes inside the existing main composite.
 */
package com.galretia.userinterface.devicepane;

import com.galretia.persistentmodel.DeviceInstance;
import com.galretia.userinterface.events.DeviceAdapter;
import com.galretia.userinterface.events.DeviceEvent;
import com.galretia.userinterface.interfaces.IDeviceSummary;
import com.galretia.userinterface.uimain.BrandElementFactory;
import com.galretia.userinterface.uimain.Dropable;
import com.galretia.userinterface.uimain.IMainMenuPart;
import com.galretia.userinterface.uimain.MainEditorUI;
import com.galretia.userinterface.uimain.MainPane;
import com.galretia.userinterface.uimain.UIRepository;
import com.galretia.userinterface.util.PositionType.PositionID;
import com.galretia.userinterface.util.Skinner;
import com.galretia.utils.AllowedExtensions;
import com.galretia.utils.ApplicationProperties;
import com.galretia.utils.SystemProperties;

import java.io.File;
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
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Device UI object
 */
public final class DeviceUI extends MainPane implements Dropable {

	/** Device summary pane */
	private IDeviceSummary summaryPane;

	/** Device explorer pane */
	private DeviceExplorer explorerPane;

	/** Main composite holding the summary and explorer panes */
	private Composite mainComp;

	/** Action for selections update */
	private DeviceActiveAction deviceAction;

	/** Event callback installed ? */
	private boolean deviceEventsInstalled = false;

	/** Device drop target */
	private DropTarget dropTarget;

	/**
	 * True builds a DeviceExplorerDouble and false a DeviceExplorerSimple; the value is read from
	 * application properties at construction and written back on every toggle.
	 */
	private boolean bDoubleMode;

	/**
	 * Application property key under which the explorer mode flag is stored as the string form of
	 * a boolean.
	 */
	public static final String DEVICEPANELDOUBLEMODE = "DEVICEPANELDOUBLEMODE";

	/**
	 * Expanded explorer item strings, captured from the old explorer and reapplied to the new one
	 * when the mode is toggled.
	 */
	private Vector<String> expandedItems;

	private boolean sideTabVisible;

	/**
	 * Sets the same defaults as the other constructor but does not call initObjects, so no
	 * DeviceActiveAction is created by this constructor.
	 */
	public DeviceUI() {
		bDoubleMode = ApplicationProperties.getInstance().getBooleanValue(
				false, DEVICEPANELDOUBLEMODE);
		expandedItems = new Vector<String>();
		sideTabVisible = true;
	}

	/**
	 * Constructor.
	 * 
	 * @param mainEditorUI
	 *            Editor UI
	 * @param parent
	 *            Parent Composite
	 */
	public DeviceUI(final MainEditorUI mainEditorUI, final Composite parent) {
		super(mainEditorUI, parent);
		bDoubleMode = ApplicationProperties.getInstance().getBooleanValue(
				false, DEVICEPANELDOUBLEMODE);
		expandedItems = new Vector<String>();
		sideTabVisible = true;
		// initObjects creates the DeviceActiveAction that selectionChange and the device event
		// handlers update, so it has to exist before either runs.
		initObjects();
	}

	/**
	 * Init internal objects.
	 */
	@Override
	public void initObjects() {
		// The action is given this pane, and DeviceToolBarUI compares the action's source tab with
		// its own pane before changing its buttons.
		deviceAction = new DeviceActiveAction(this);
	}

	/**
	 * Init the asynchronous device event callback
	 */
	private void initCheckDeviceTask() {
		// The flag keeps mainInterface from registering a second listener if it runs again, which
		// would make each device event be handled twice.
		if (!deviceEventsInstalled) {
			getTopUI().addDeviceEventListener(new DeviceAdapter() {
				@Override
				public void devicePlugged(final DeviceEvent aEvent) {
					// Each handler acts only while the shell is alive and only when the event's
					// source, cast to DeviceInstance, is the device currently shown.
					if (!getShell().isDisposed()
							&& getTopUI().isCurrentDevice(
									(DeviceInstance) aEvent.getSource())) {
						// Widget work is queued with asyncExec so it runs on the display thread,
						// whichever thread raised the device event.
						getShell().getDisplay().asyncExec(new Runnable() {
							@Override
							public void run() {
								// A plugged device is marked connected and made a drop target
								// before both panes are refreshed from its new state.
								deviceAction.setConnected(true);
								activateDropTarget();
								if (summaryPane != null) {
									summaryPane.redrawSummary();
								}
								if (explorerPane != null) {
									explorerPane.updateExplorer();
								}
							}
						});
					}
				}

				@Override
				public void deviceUnplugged(final DeviceEvent aEvent) {
					if (!getShell().isDisposed()
							&& getTopUI().isCurrentDevice(
									(DeviceInstance) aEvent.getSource())) {
						getShell().getDisplay().asyncExec(new Runnable() {
							@Override
							public void run() {
								// The drop target is cleared before the connected flag is reset,
								// so nothing can be dropped onto a device that is gone.
								deactivateDropTarget();
								deviceAction.setConnected(false);
								if (summaryPane != null) {
									summaryPane.redrawSummary();
								}
								if (explorerPane != null) {
									explorerPane.updateExplorer();
								}
							}
						});
					}
				}

				@Override
				public void deviceRootsChanged(final DeviceEvent aEvent) {
					if (!getShell().isDisposed()
							&& getTopUI().isCurrentDevice(
									(DeviceInstance) aEvent.getSource())) {
						getShell().getDisplay().asyncExec(new Runnable() {
							@Override
							public void run() {
								if (summaryPane != null) {
									summaryPane.redrawSummary();
								}
								if (explorerPane != null) {
									explorerPane.updateExplorer();
								}
							}
						});
					}
				}

				@Override
				public void deviceReady(final DeviceEvent aEvent) {
					if (!getShell().isDisposed()
							&& getTopUI().isCurrentDevice(
									(DeviceInstance) aEvent.getSource())) {
						getShell().getDisplay().asyncExec(new Runnable() {
							@Override
							public void run() {
								// A ready device re-enables drops and the connected flag but only
								// updates the summary; the explorer is left as it is.
								activateDropTarget();
								deviceAction.setConnected(true);
								if (summaryPane != null) {
									summaryPane.updateSummary();
								}
							}
						});
					}
				}

				@Override
				public void deviceBusy(final DeviceEvent aEvent) {
					if (!getShell().isDisposed()
							&& getTopUI().isCurrentDevice(
									(DeviceInstance) aEvent.getSource())) {
						getShell().getDisplay().asyncExec(new Runnable() {
							@Override
							public void run() {
								// A busy device is treated like an unplugged one for drops and the
								// connected flag, and again only the summary is updated.
								deactivateDropTarget();
								deviceAction.setConnected(false);
								if (summaryPane != null) {
									summaryPane.updateSummary();
								}
							}
						});
					}
				}

				@Override
				public void deviceChangedTransport(final DeviceEvent aEvent) {
					if (!getShell().isDisposed()
							&& getTopUI().isCurrentDevice(
									(DeviceInstance) aEvent.getSource())) {
						getShell().getDisplay().asyncExec(new Runnable() {
							@Override
							public void run() {
								// A transport change affects only the summary, so the explorer is
								// not touched.
								if (summaryPane != null) {
									summaryPane.redrawSummary();
								}
							}
						});
					}
				}

				@Override
				public void deviceContentChanged(final DeviceEvent aEvent) {
					// Content-change events whose data field equals 1 are ignored; any other value
					// triggers a full rescan and an explorer update.
					if (!getShell().isDisposed()
							&& getTopUI().isCurrentDevice(
									(DeviceInstance) aEvent.getSource())
							&& aEvent.data != 1) {
						getShell().getDisplay().asyncExec(new Runnable() {
							@Override
							public void run() {
								// The shell is checked again inside the runnable because it may
								// have been disposed between queueing and running.
								if (!getShell().isDisposed()) {
									rescan();
									updateExplorer();
								}
							}
						});
					}
				}

			});
			deviceEventsInstalled = true;
		}
	}

	@Override
	public void mainInterface(final boolean shouldCreateToolbar) {
		// layout on parent for side tab
		getParent().setLayout(new FormLayout());

		// side tab
		addDefaultSideTabIfNeeded(170, 2);
				
		// toolbar
		if (shouldCreateToolbar) {
			// The toolbar is created before mainComp, so it is attached to the parent ahead of the
			// panes.
			addToolbarUI(new DeviceToolBarUI(getTopUI(), this));
		}

		// main composite
		mainComp = new Composite(getParent(), SWT.NONE);
		Skinner.getInstance().skinThis("device", mainComp);
		final PositionID positionTop = UIRepository.getInstance().getSkin()
				.getDeviceSummaryPosition();
		// With the summary at Top or Bottom the grid has one column and the panes stack
		// vertically; Left, Right and Default give two columns side by side. For example, Right
		// yields two columns holding the explorer first and then the summary.
		int nbColumns = 2;
		if ((positionTop == PositionID.Top)
				|| (positionTop == PositionID.Bottom)) {
			nbColumns = 1;
		}
		final GridLayout oLayout = new GridLayout(nbColumns, false);
		oLayout.marginHeight = 0;
		oLayout.marginWidth = 0;
		mainComp.setLayout(oLayout);

		// build ui
		buildMainComp();

		// side tab if any
		layoutPane();
		// init dnd
		createDropTarget(mainComp);
		// register device event listener
		initCheckDeviceTask();
	}

	/**
	 * Create summary and explorer pane components
	 */
	private void buildMainComp() {
		final PositionID positionTop = UIRepository.getInstance().getSkin()
				.getDeviceSummaryPosition();

		// Creation order sets grid position: the summary comes before the explorer for Default,
		// Top and Left, and after it for Bottom and Right. Any other position creates no summary,
		// so summaryPane keeps its previous value.
		if ((positionTop == PositionID.Default) || (positionTop == PositionID.Top) || (positionTop == PositionID.Left)) {
			summaryPane = newSummaryPane();
			summaryPane.createUI(mainComp);
		}
		// main tab with drop capabilities
		if (bDoubleMode) {
			explorerPane = new DeviceExplorerDouble(getTopUI(), this);
		} else {
			explorerPane = new DeviceExplorerSimple(getTopUI(), this);
		}
		explorerPane.createUI(mainComp);

		if ((positionTop == PositionID.Bottom)
				|| (positionTop == PositionID.Right)) {
			summaryPane = newSummaryPane();
			summaryPane.createUI(mainComp);
		}
	}

	/**
	 * @return the summary of the brand (BrandElementFactory), the generic one when the brand has none
	 */
	private IDeviceSummary newSummaryPane() {
		// A brand-specific summary is used when the factory returns one; a null result falls back
		// to the generic DeviceSummary.
		IDeviceSummary summary = BrandElementFactory.getDeviceSummary(getTopUI(), this);
		return summary != null ? summary : new DeviceSummary(getTopUI(), this);
	}

	/**
	 * {@inheritDoc}
	 */
	protected void fillSideTab(){
		// empty
	}

	/**
	 * Create drop target
	 * 
	 * @param toolBar
	 *            composite receiving the drops
	 */
	protected void createDropTarget(final Composite toolBar) {
		// No transfer types are set here; activateDropTarget and deactivateDropTarget switch them
		// as the device connects and disconnects.
		dropTarget = new DropTarget(toolBar, DND.DROP_DEFAULT | DND.DROP_MOVE);
		dropTarget.addDropListener(new DropTargetAdapter() {
			@Override
			public void dragEnter(final DropTargetEvent event) {
				if (!FileTransfer.getInstance().isSupportedType(
						event.currentDataType)) {
					// only support FileTransfer
					event.detail = DND.DROP_NONE;
				}
			}

			@Override
			public void dragLeave(final DropTargetEvent event) {
				// do nothing
			}

			@Override
			public void dragOver(final DropTargetEvent event) {
				// Drops are refused while the explorer has its own drag in progress, so items
				// dragged out of the device explorer cannot land back on this pane.
				if (explorerPane.getDragStarted()
						|| !FileTransfer.getInstance().isSupportedType(
								event.currentDataType)) {
					event.detail = DND.DROP_NONE;
				}
			}

			@Override
			public void drop(final DropTargetEvent event) {
				if (FileTransfer.getInstance().isSupportedType(
						event.currentDataType)) {
					onDrop(event);
				}
			}
		});
	}

	/**
	 * DnD handler for dropped files
	 * 
	 * @param event
	 *            dnd event
	 */
	public void onDrop(final DropTargetEvent event) {
		String[] toImport = null;
		// The file transfer
		if (FileTransfer.getInstance().isSupportedType(event.currentDataType)) {
			toImport = (String[]) event.data;
		}

		// A null or empty path list ends the drop without opening the import dialog.
		if ((toImport != null) && (toImport.length > 0)) {
			importFiles(event, toImport);
		}
	}

	/**
	 * Retrieve supported medias in tree structure and accumulate in given
	 * vectors.
	 * 
	 * @param aFiles
	 *            array of paths
	 * @param aSupported
	 *            accumulator of supported media
	 * @param aUnsupported
	 *            accumulator of unsupported files
	 */
	private void checkSupportedMedias(final String[] aFiles,
			final Vector<String> aSupported, final Vector<String> aUnsupported) {
		// Null input also covers a directory whose list() call returned null, which ends that
		// branch of the recursion.
		if ((aFiles == null) || (aFiles.length == 0)) {
			return;
		}

		for (int i = 0; i < aFiles.length; i++) {
			File f = new File(aFiles[i]);
			if (f.isDirectory()) {
				// File.list() returns bare names, resolve them against the folder
				String[] children = f.list();
				if (children != null) {
					for (int j = 0; j < children.length; j++) {
						// File.list() gives bare names, so each one is joined to its folder; for
						// example, the child "a.mp3" of folder "/music" becomes "/music/a.mp3".
						children[j] = new File(f, children[j]).getPath();
					}
				}
				checkSupportedMedias(children, aSupported, aUnsupported);
			} else if (AllowedExtensions.isSupported(aFiles[i])) {
				aSupported.add(aFiles[i]);
			} else {
				aUnsupported.add(aFiles[i]);
			}
		}

	}

	/**
	 * Import dropped files according to the user's choice.
	 * 
	 * @param event
	 *            Event source
	 * @param aFiles
	 *            Files to import
	 */
	private void importFiles(final DropTargetEvent event, final String[] aFiles) {
		Vector<String> vMedia = new Vector<String>();
		Vector<String> vNonFreeMedias = new Vector<String>();
		checkSupportedMedias(aFiles, vMedia, vNonFreeMedias);
		// vNonFreeMedias receives the unsupported paths. isMP3 is true when no supported file was
		// found, for example when a dropped folder holds only unsupported files.
		boolean hasNonFreeMedias = vNonFreeMedias.size() > 0;
		boolean isMP3 = vMedia.size() == 0;
		ImportFileDialog o = new ImportFileDialog(getShell(), isMP3);
		int returnValue = o.open();
		if (returnValue == SWT.OK) {
			// The choices handled are "sync", "syncandcopy" and "copy"; any other value, or
			// closing the dialog without OK, imports nothing.
			String action = o.getImportChoice();
			// sync
			if (action.equals("sync")) {
				getTopUI().onDropFiles(event, false, true);
			}

			// sync and copy
			if (action.equals("syncandcopy")) {
				getTopUI().onDropFiles(event, false, true);
				// After syncing through the top UI, only the unsupported paths are pasted into the
				// explorer. The "copy" choice instead pastes every dropped path unchanged, folders
				// included.
				if (hasNonFreeMedias) {
					String[] vMedia2 = new String[vNonFreeMedias.size()];
					for (int i = 0; i < vMedia2.length; i++) {
						vMedia2[i] = vNonFreeMedias.get(i);
					}
					explorerPane.paste(vMedia2, event);
				}
			}
			// copy
			else if (action.equals("copy")) {
				explorerPane.paste(aFiles, event);
			}
		}
	}

	/**
	 * Activate drop target (kept disabled on Mac).
	 */
	private void activateDropTarget() {
		// On Mac the transfer list is cleared instead, so the pane never accepts drops there.
		if (!SystemProperties.isMac()) {
			dropTarget.setTransfer(new Transfer[] { FileTransfer.getInstance() });
		} else {
			deactivateDropTarget();
		}
	}

	/**
	 * Deactivate/disable drop target.
	 */
	private void deactivateDropTarget() {
		dropTarget.setTransfer(new Transfer[] {});
	}

	@Override
	public void changeLanguage() {
		if (summaryPane != null) {
			summaryPane.changeLanguage();
		}
		if (explorerPane != null) {
			explorerPane.changeLanguage();
		}
	}

	@Override
	public boolean canClose() {
		// Closing is refused only when the DLNA feature is present, a summary exists and
		// warnStopDLNAServer returns false.
		if (SystemProperties.getInstance().hasFeatureDLNA() && summaryPane != null) {
			if (!summaryPane.warnStopDLNAServer()) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void close() {
		if (SystemProperties.getInstance().hasFeatureDLNA() && summaryPane != null) {
			summaryPane.stopDLNAServer();
		}
	}

	@Override
	protected void initParameters(final Hashtable<String, String> hash) {
		// empty
	}

	/**
	 * Update tab.
	 */
	public void onTabSwitch() {
		updateTab();
		// The selection is republished after the refresh so the toolbar reflects the explorer as
		// it now stands.
		selectionChange();
	}

	/**
	 * Update tab.
	 */
	public void updateTab() {
		if (summaryPane != null) {
			summaryPane.updateSummary();
		}
		if (explorerPane != null) {
			explorerPane.updateExplorer();
		}
		if (getPaneContent() != null) {
			getPaneContent().layout();
		}
	}

	/**
	 * Update folder tab
	 */
	public void updateExplorer() {
		if (explorerPane != null) {
			explorerPane.updateExplorer();
		}
		if (getPaneContent() != null) {
			getPaneContent().layout();
		}
	}

	/**
	 * Rescan the device explorer.
	 */
	public void rescan() {
		explorerPane.rescan();
	}

	@Override
	public Composite getPaneContent() {
		return mainComp;
	}

	@Override
	public void selectionChange() {
		// Every flag except refresh comes from the current explorer selection, and refresh is
		// always enabled; this needs initObjects and mainInterface to have run, since both the
		// action and the explorer are used directly.
		deviceAction.setDeleteEnabled(explorerPane.canRemoveSelecedItems());
		deviceAction.setRenameEnabled(explorerPane.canRenameSelectedItems());
		deviceAction.setRefreshEnabled(true);
		deviceAction.setCopyEnabled(explorerPane.canCopySelectedItems());
		deviceAction.setPasteEnabled(explorerPane.canPaste());
		getTopUI().selectionChange(deviceAction);
	}

	@Override
	public void playerPause() {
		// player is not displayed on DeviceUI, so no use
	}

	@Override
	public void playerPlay() {
		// player is not displayed on DeviceUI, so no use
	}

	@Override
	public void playerStop() {
		// player is not displayed on DeviceUI, so no use
	}

	@Override
	public void changeDevice(final String aDeviceKey) {
		// A device change redraws both panes for the given key and then lays out the main
		// composite again.
		redrawPane(aDeviceKey);
	}

	@Override
	public void changeDisk() {
		updateTab();
	}

	/**
	 * Redraw all pane for given device key
	 * 
	 * @param aDeviceKey
	 *            device key
	 */
	private void redrawPane(final String aDeviceKey) {
		if (summaryPane != null) {
			summaryPane.redrawSummary(aDeviceKey);
		}
		if (explorerPane != null) {
			explorerPane.updateExplorer(aDeviceKey);
		}
		if (getPaneContent() != null) {
			getPaneContent().layout();
		}
	}

	@Override
	public void selectAll() {
		explorerPane.selectAll();
	}

	public IMainMenuPart getMainMenuPart() {
		return null;
	}

	/**
	 * Expose explorer instance.
	 * 
	 * @return explorer instance
	 */
	public DeviceExplorer getExplorer() {
		return explorerPane;
	}

	/**
	 * Expose summary instance.
	 * 
	 * @return summary instance
	 */
	public IDeviceSummary getSummary() {
		return summaryPane;
	}

	/**
	 * {@inheritDoc}
	 */
	public void deleteCurrent() {
		explorerPane.removeSelectedFiles();
	}

	@Override
	public void renameCurrent() {
		explorerPane.renameSelectedFile();
	}

	@Override
	public void refreshCurrent() {
		rescan();
		updateExplorer();
	}

	@Override
	public boolean isAllowed() {
		return SystemProperties.getInstance().hasFeatureDeviceTab();
	}

	public void dropFiles(final DropTargetEvent anEvent, final boolean isCopy,
			final boolean anInFolder) {
		// not managed here
	}

	@Override
	public void copyCurrent() {
		// Copy and paste are handed to the explorer, which keeps its own clipboard handling.
		explorerPane.copy();

	}

	@Override
	public void pasteClipboard() {
		explorerPane.doPaste();

	}

	public void toggleDeviceExplorerMode() {
		// Order matters here: the expanded items are read before the old explorer's group is
		// disposed, both groups are disposed so buildMainComp can add fresh panes to the same
		// mainComp, and the saved items are applied only after the new explorer exists.
		bDoubleMode = !bDoubleMode;
		ApplicationProperties.getInstance().setValue(DEVICEPANELDOUBLEMODE,
				String.valueOf(bDoubleMode));
		expandedItems = explorerPane.getExpandedItems();
		explorerPane.getMainGroup().dispose();
		summaryPane.getGroupSummary().dispose();
		buildMainComp();
		explorerPane.setExpandedItems(expandedItems);
		// The final update refreshes the new explorer and lays out mainComp so the rebuilt panes
		// become visible.
		updateExplorer();
	}

	public boolean isExplorerDoubleMode() {
		return bDoubleMode;
	}

	@Override
	public void search() {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.galretia.userinterface.uimain.MainPane#isSideTabVisible()
	 */
	@Override
	public boolean isSideTabVisible() {
		return sideTabVisible;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.galretia.userinterface.uimain.MainPane#setSideTabVisible(boolean)
	 */
	@Override
	public void setSideTabVisible(final boolean isSideTabVisible) {
		sideTabVisible = isSideTabVisible;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.galretia.userinterface.uimain.MainPane#getWalletId()
	 */
	@Override
	public String getWalletId() {
		return null;
	}

	public DragSource createDragSource(Control aControl, int aV) {
		// This pane supplies no per-control drag source or drop target through these methods; its
		// only drop target is the one built on mainComp.
		return null;
	}

	public DropTarget createDropTarget(Control aControl, int aV) {
		return null;
	}
}
