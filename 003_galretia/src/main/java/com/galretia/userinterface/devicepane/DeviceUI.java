package com.galretia.userinterface.devicepane;

import com.galretia.persistentmodel.DeviceInstance;
import com.galretia.userinterface.events.DeviceAdapter;
import com.galretia.userinterface.events.DeviceEvent;
import com.galretia.userinterface.interfaces.IDeviceSummary;
import com.galretia.userinterface.uimain.AbstractToolBarUI;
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
 * Device Pane GUI.
 * 
 */
public final class DeviceUI extends MainPane implements Dropable {

    /**
     * Device info
     */
    private DeviceSummary summaryPane;

    /**
     * Explorer
     */
    private DeviceExplorer explorerPane;

    /**
     * Main Composite Depending on UI Skin.
     */
    private Composite mainComp;
    
    /**
     * Device Active Actions, semantic action.
     */
    private DeviceActiveAction deviceAction;

    /**
     * Whether the device event listener has been registered.
     */
    private boolean deviceEventsInstalled = false;

    /**
     * Drop Target
     */
    private DropTarget dropTarget;

    /**
     * Device double mode.
     */
    public static final String DEVICEPANELDOUBLEMODE = "DEVICEPANELDOUBLEMODE";
    /**
     * Read once when the pane is constructed, with false as the default. After that,
     * toggleDeviceExplorerMode keeps it and the stored preference in step.
     */
    private boolean bDoubleMode = ApplicationProperties.getInstance().getBooleanValue(false, DEVICEPANELDOUBLEMODE);
    private Vector<String> expandedItems = new Vector<String>();
    
    private boolean sideTabVisible = true;

    /**
     * Constructor.
     * 
     */
    public DeviceUI() {
    }
    
    /**
     * Constructor.
     * 
     * @param theUI the UI
     * @param main the main
     */
    public DeviceUI(MainEditorUI theUI, Composite main) {
        super(theUI, main);
        // deviceAction is created here. It must exist before selectionChange or any device event
        // runs, because both use it without a null check.
        initObjects();
    }
    
    public void initObjects() {
        deviceAction = new DeviceActiveAction(this);
    }

    /**
     * Check Device Task
     * 
     */
    private void initCheckDeviceTask() {

        // Registers the device listener only once, so calling mainInterface again does not add a
        // second listener that would run every handler twice.
        if (deviceEventsInstalled == false) {
            getTopUI().addDeviceEventListener(new DeviceAdapter() {

                public void devicePlugged(DeviceEvent event) {
                    // Device events are handled by queuing work with asyncExec onto the display
                    // thread, since SWT widgets may only be touched there. Getting the display
                    // from a disposed shell throws, so events that arrive after the shell is gone
                    // are dropped.
                    if (getShell().isDisposed()) return;

                    if (getTopUI().isCurrentDevice((DeviceInstance)event.getSource())) {
                        getShell().getDisplay()
                                  .asyncExec(new Runnable() {

                                      public void run() {
                                          // The connected state is set before the drop target is
                                          // enabled. On unplug and busy the drop target is
                                          // disabled first.
                                          deviceAction.setConnected(true);
                                          activateDropTarget();                                          
                                          if (summaryPane != null)
                                              summaryPane.redrawSummary();
                                          if (explorerPane != null)
                                              explorerPane.updateExplorer();
                                      }
                                  });
                    }
                }

                public void deviceUnplugged(DeviceEvent event) {
                    if (getShell().isDisposed()) return;

                    if (getTopUI().isCurrentDevice((DeviceInstance)event.getSource())) {
                        getShell().getDisplay()
                                  .asyncExec(new Runnable() {

                                      public void run() {
                                          deactivateDropTarget();
                                          deviceAction.setConnected(false);
                                          if (summaryPane != null)
                                              summaryPane.redrawSummary();
                                          if (explorerPane != null)
                                              explorerPane.updateExplorer();
                                      }
                                  });
                    }
                }

                public void deviceRootsChanged(DeviceEvent event) {
                    if (getShell().isDisposed()) return;

                    if (getTopUI().isCurrentDevice((DeviceInstance)event.getSource())) {
                        getShell().getDisplay()
                                  .asyncExec(new Runnable() {

                                      public void run() {
                                          if (summaryPane != null)
                                              summaryPane.redrawSummary();
                                          if (explorerPane != null)
                                              explorerPane.updateExplorer();
                                      }
                                  });
                    }
                }

                public void deviceReady(DeviceEvent event) {
                    if (getShell().isDisposed()) return;

                    if (getTopUI().isCurrentDevice((DeviceInstance)event.getSource())) {
                        getShell().getDisplay()
                                  .asyncExec(new Runnable() {

                                      public void run() {
                                          activateDropTarget();
                                          deviceAction.setConnected(true);
                                          if (summaryPane != null)
                                              summaryPane.updateSummary();
                                      }
                                  });
                    }
                }

                public void deviceBusy(DeviceEvent event) {
                    if (getShell().isDisposed()) return;

                    if (getTopUI().isCurrentDevice((DeviceInstance)event.getSource())) {
                        getShell().getDisplay()
                                  .asyncExec(new Runnable() {

                                      public void run() {
                                          deactivateDropTarget();
                                          deviceAction.setConnected(false);
                                          if (summaryPane != null)
                                              summaryPane.updateSummary();
                                      }
                                  });
                    }
                }

                public void deviceChangedTransport(DeviceEvent event) {
                    if (getShell().isDisposed()) return;
                    if (getTopUI().isCurrentDevice((DeviceInstance)event.getSource())) {
                        getShell().getDisplay()
                                  .asyncExec(new Runnable() {

                                      public void run() {
                                          if (summaryPane != null)
                                              summaryPane.redrawSummary();
                                      }
                                  });
                    }
                }

                public void deviceContentChanged(DeviceEvent pEvent) {

                    if (getShell().isDisposed()) return;
                    // Content-change events whose data equals 1 are ignored, and so are events for
                    // any device other than the current one.
                    if (getTopUI().isCurrentDevice((DeviceInstance)pEvent.getSource()) && pEvent.data != 1) {
                        getShell().getDisplay()
                                  .asyncExec(new Runnable() {

                                      public void run() {
                                          // The shell is checked again because it can be disposed
                                          // between queuing this runnable and running it.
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
    public void mainInterface(boolean withToolbar) {

        // The parent uses a FormLayout. mainComp itself uses a GridLayout whose column count
        // depends on the skin.
        getParent().setLayout(new FormLayout());

        addDefaultSideTabIfNeeded(170, 2);

        // add a toolbar if requested
        if (withToolbar) {
            // The toolbar is added before mainComp is created.
            addToolbarUI(new DeviceToolBarUI(getTopUI(), this));
        }

        mainComp = new Composite(getParent(), SWT.NONE);
        Skinner.getInstance().skinThis("device", mainComp);

        PositionID deviceSummaryPosition = UIRepository.getInstance().getSkin().getDeviceSummaryPosition();

        // Two columns put the summary and the explorer side by side. Top and Bottom stack them in
        // a single column.
        int extendedWith = 2;
        if (deviceSummaryPosition == PositionID.Top || deviceSummaryPosition == PositionID.Bottom) extendedWith = 1;

        GridLayout layout = new GridLayout(extendedWith, false);
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        mainComp.setLayout(layout);

        buildMainComp();

        layoutPane();

        // The drop target must exist before the listener is installed, because the handlers call
        // activateDropTarget and deactivateDropTarget, which use dropTarget without a null check.
        createDropTarget(mainComp);

        initCheckDeviceTask();
    }

    private void buildMainComp() {
        PositionID deviceSummaryPosition = UIRepository.getInstance().getSkin().getDeviceSummaryPosition();

        // Grid cells fill in creation order. The summary is created before the explorer for
        // Default, Top and Left, and after it for Bottom and Right. For any other position no
        // summary is built and summaryPane stays null.
        if (deviceSummaryPosition == PositionID.Default || deviceSummaryPosition == PositionID.Top
            || deviceSummaryPosition == PositionID.Left) {
            summaryPane = new DeviceSummary(getTopUI(), this);
            summaryPane.createUI(mainComp);
        }
        if (bDoubleMode) {
            explorerPane = new DeviceExplorerDouble(getTopUI(), this);
        } else {
            explorerPane = new DeviceExplorerSimple(getTopUI(), this);
        }
        explorerPane.createUI(mainComp);
        if (deviceSummaryPosition == PositionID.Bottom || deviceSummaryPosition == PositionID.Right) {
            summaryPane = new DeviceSummary(getTopUI(), this);
            summaryPane.createUI(mainComp);
        }
    }

    @Override
    protected void fillSideTab() {
    }

    /**
     * Build Drop Target
     * 
     * @param parent the parent composite
     */
    protected void createDropTarget(Composite parent) {

        // No transfer type is set here, so drops are refused until activateDropTarget installs
        // FileTransfer when a device is plugged or ready.
        dropTarget = new DropTarget(parent, DND.DROP_MOVE | DND.DROP_DEFAULT);
        dropTarget.addDropListener(new DropTargetAdapter() {

            /**
             * Drag Enter
             * 
             * @param event the event
             */
            public void dragEnter(DropTargetEvent event) {
                if (!FileTransfer.getInstance()
                                 .isSupportedType(event.currentDataType)) {
                    event.detail = DND.DROP_NONE;
                }
            }

            /**
             * Drag Leave
             * 
             * @param event the event
             */
            public void dragLeave(DropTargetEvent event) {
            }

            /**
             * Drag Over, filter allowed transfered type
             * 
             * @param event the event
             */
            public void dragOver(DropTargetEvent event) {
                if (explorerPane == null) {
                    event.detail = DND.DROP_NONE;
                    return;
                }
                // Refuses the drop while the explorer reports that a drag started from it, so its
                // own items cannot be dropped back onto this pane.
                if (explorerPane.getDragStarted() || !FileTransfer.getInstance()
                                                                  .isSupportedType(event.currentDataType)) {
                    event.detail = DND.DROP_NONE;
                }
            }

            /**
             * On drop of an object
             * 
             * @param event the event
             */
            public void drop(DropTargetEvent event) {
                if (FileTransfer.getInstance()
                                .isSupportedType(event.currentDataType)) {
                    onDrop(event);
                }
            }
        });
    }

    /**
     * On drop of file.
     * 
     * @param event the drop target event
     */
    public void onDrop(DropTargetEvent event) {
        String[] dropFiles = null;
        if (FileTransfer.getInstance()
                        .isSupportedType(event.currentDataType)) {
            dropFiles = (String[])(String[])event.data;
        }
        // A drop of a type other than files, or with no paths, imports nothing.
        if (dropFiles != null && dropFiles.length > 0) {
            importFiles(event, dropFiles);
        }
    }

    /**
     * Check supported medias and populate vector of allowed media.
     * 
     * @param droppedFiles the dropped files
     * @param supported the supported medias
     * @param notSupported the not supported medias
     */
    private void checkSupportedMedias(String[] droppedFiles, Vector<String> supported, Vector<String> notSupported) {
        // Base case for recursion. It also covers list() returning null for a directory that
        // cannot be read.
        if (droppedFiles == null || droppedFiles.length == 0) {
            return;
        }
        // Directories are never added themselves. Only files found at any depth below them are
        // sorted into supported or notSupported.
        for (int i = 0; i < droppedFiles.length; i++) {
            File currentFile = new File(droppedFiles[i]);
            if (currentFile.isDirectory()) {
                // list() only returns names, resolve them against the directory
                String[] children = currentFile.list();
                if (children != null) {
                    for (int j = 0; j < children.length; j++) {
                        // list() returns bare names. Resolving them against the directory gives
                        // the recursive call and isSupported full paths to work with.
                        children[j] = new File(currentFile, children[j]).getPath();
                    }
                }
                checkSupportedMedias(children, supported, notSupported);
            } else {
                if (AllowedExtensions.isSupported(droppedFiles[i])) supported.add(droppedFiles[i]);
                else notSupported.add(droppedFiles[i]);
            }
        }
    }

    /**
     * Import files into the device.
     * 
     * @param event the drop event
     * @param dropFiles the dropped files
     */
    private void importFiles(DropTargetEvent event, String[] dropFiles) {

        // Without an explorer there is nowhere to paste, so the import dialog is not shown.
        if (explorerPane == null) return;
        Vector<String> supported = new Vector<String>();
        Vector<String> notSupported = new Vector<String>();
        checkSupportedMedias(dropFiles, supported, notSupported);
        // Example: dropping one supported file and one unsupported file gives unsupportedMedias
        // true and onlyUnsupportedMedias false. Dropping only unsupported files makes both true.
        boolean unsupportedMedias = notSupported.size() > 0;
        boolean onlyUnsupportedMedias = (supported.size() == 0);
        ImportFileDialog importFileDialog = new ImportFileDialog(getShell(), onlyUnsupportedMedias);
        if (SWT.OK == importFileDialog.open()) {
            String selection = importFileDialog.getImportChoice();
            // "sync" only hands the event to the top UI. "syncandcopy" does the same, then also
            // pastes the unsupported files one by one. "copy" pastes the paths exactly as dropped,
            // directories included. Any other choice does nothing.
            if (selection.equals("sync")) {
                getTopUI().onDropFiles(event, false, true);
            }
            if (selection.equals("syncandcopy")) {
                getTopUI().onDropFiles(event, false, true);
                if (unsupportedMedias) {
                    String[] mediasArray = new String[notSupported.size()];
                    for (int i = 0; i < mediasArray.length; i++) {
                        mediasArray[i] = (String)notSupported.get(i);
                    }
                    explorerPane.paste(mediasArray, event);
                }
            } else if (selection.equals("copy")) {
                explorerPane.paste(dropFiles, event);
            }
        }
    }

    /**
     * Activate Drop Target.
     */
    private void activateDropTarget() {
        // On Mac the transfer list is always emptied, so the pane never accepts file drops there.
        if (!SystemProperties.isMac()) {
            dropTarget.setTransfer(new Transfer[]{ FileTransfer.getInstance() });
        } else { // No Drop Target
            deactivateDropTarget();
        }
    }

    /**
     * Deactiveate Drop Target.
     */
    private void deactivateDropTarget() {
        // An empty transfer array makes the target refuse every drop until the next activation.
        dropTarget.setTransfer(new Transfer[] {});
    }

    @Override
    public void changeLanguage() {
        if (summaryPane != null) summaryPane.changeLanguage();
        if (explorerPane != null) explorerPane.changeLanguage();
    }

    @Override
    public boolean canClose() {
        // Closing is blocked only when DLNA is enabled, a summary exists, and warnStopDLNAServer
        // returns false.
        if (SystemProperties.getInstance().hasFeatureDLNA()) {
            if (summaryPane != null) {
                if (!summaryPane.warnStopDLNAServer()) return false;

            }
        }

        return true;
    }

    @Override
    public void close() {
        // Stops the DLNA server only when the feature is enabled and a summary pane exists.
        if (SystemProperties.getInstance().hasFeatureDLNA())
            if (summaryPane != null) {
                summaryPane.stopDLNAServer();
            }
    }

    @Override
    protected void initParameters(Hashtable<String, String> theInitParameters) {
    }

    @Override
    public void onTabSwitch() {
        // Refreshes summary and explorer first, so the action states computed in selectionChange
        // match the pane's current content.
        updateTab();
        selectionChange();
    }

    public void updateTab() {
        if (summaryPane != null)
            summaryPane.updateSummary();
        if (explorerPane != null)
            explorerPane.updateExplorer();
        // mainComp is null until mainInterface has run, so layout is skipped before then.
        if (getPaneContent() != null)
            getPaneContent().layout();
    }

    public void updateExplorer() {
        if (explorerPane != null)
            explorerPane.updateExplorer();
        if (getPaneContent() != null)
            getPaneContent().layout();
    }

    /**
     * Rescan device content.
     * 
     */
    public void rescan() {
        if (explorerPane != null) {
            explorerPane.rescan();
        }
    }

    @Override
    public Composite getPaneContent() {
        return mainComp;
    }

    @Override
    public void selectionChange() {		
    	
        // Without an explorer, every action except refresh is disabled, and refresh is disabled
        // too.
        deviceAction.setDeleteEnabled(explorerPane != null && explorerPane.canRemoveSelecedItems());
        deviceAction.setRenameEnabled(explorerPane != null && explorerPane.canRenameSelectedItems());
        deviceAction.setRefreshEnabled(explorerPane != null);
        deviceAction.setCopyEnabled(explorerPane != null && explorerPane.canCopySelectedItems());
        deviceAction.setPasteEnabled(explorerPane != null && explorerPane.canPaste());

        getTopUI().selectionChange(deviceAction);
    }

    @Override
    public void playerPause() {
    }

    @Override
    public void playerPlay() {
    }

    @Override
    public void playerStop() {
    }

    @Override
    public void changeDevice(String pDeviceID) {
        redrawPane(pDeviceID);
    }

    @Override
    public void changeDisk() {
        updateTab();
    }

    /**
     * Redraws both parts for the given device ID, then lays out the content so any size changes
     * take effect.
     */
    private void redrawPane(String pDeviceID) {
        if (summaryPane != null)
            summaryPane.redrawSummary(pDeviceID);
        if (explorerPane != null)
            explorerPane.updateExplorer(pDeviceID);
        if (getPaneContent() != null)
            getPaneContent().layout();
    }

    public void selectAll() {
        if (explorerPane != null) explorerPane.selectAll();
    }
    
    public IMainMenuPart getMainMenuPart() {
		return null;
	}

    public DeviceExplorer getExplorer() {
        return explorerPane;
    }

    public IDeviceSummary getSummary() {
        return summaryPane;
    }

    public void deleteCurrent() {
        if (explorerPane != null) explorerPane.removeSelectedFiles();
    }

    public void renameCurrent() {
        if (explorerPane != null) explorerPane.renameSelectedFile();
    }

    public void refreshCurrent() {
        // Content is rescanned before the explorer is redrawn, so the redraw shows the new scan.
        rescan();
        updateExplorer();
    }

    public boolean isAllowed() {
        return SystemProperties.getInstance().hasFeatureDeviceTab();
    }

    public void dropFiles(DropTargetEvent ev, boolean isOkTransfert, boolean isOkConversion) {

    }

    public void copyCurrent() {
        if (explorerPane != null) explorerPane.copy();
    }

    public void pasteClipboard() {
        if (explorerPane != null) explorerPane.doPaste();
    }

    public DropTarget createDropTarget(Control control, int operation) {
        return null;
    }

    public DragSource createDragSource(Control control, int operation) {
        return null;
    }

    public void toggleDeviceExplorerMode() {
        if (explorerPane != null) {
            // The new mode is saved before the rebuild, so it is also used the next time the pane
            // is constructed.
            bDoubleMode = !bDoubleMode;
            ApplicationProperties.getInstance().setValue(DEVICEPANELDOUBLEMODE, String.valueOf(bDoubleMode));
            // Keep memory of the last expanded elements
            expandedItems = explorerPane.getExpandedItems();

            // Both groups are disposed so buildMainComp can recreate them in mainComp in the right
            // grid order for the new explorer type.
            explorerPane.getMainGroup()
                        .dispose();
            summaryPane.getGroupSummary()
                       .dispose();
            buildMainComp();
            // Restores the expansion state taken from the old explorer, so switching modes keeps
            // the same folders open.
            explorerPane.setExpandedItems(expandedItems);
            updateExplorer();
        }
    }

    public boolean isExplorerDoubleMode() {
        return bDoubleMode;
    }

    public void search() {
    }

    public boolean isSideTabVisible() {
        return sideTabVisible;
    }
    
    public void setSideTabVisible(boolean visible) {
        this.sideTabVisible = visible;
    }
    
    public String getWalletId() {
        return null;
    }
    
    @Override
    public AbstractToolBarUI newToolbarUI() {
        return new DeviceToolBarUI(this.getTopUI(), this);
    }
}
