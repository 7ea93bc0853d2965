/*
 * Adds KAPSYS-brand controls to the device summary pane and keeps them in step with device plug
 * events and sync progress: a configure button, a sync button that doubles as a cancel button, and
 * a status label above a progress bar. A static flag read once at class load picks one of two sync
 * back ends, KapsyncBridge or the KapServer singleton, and every start, stop and listener
 * registration branches on it. createCallbacks has to run before createDeviceSummaryButtons,
 * because the buttons attach the adapters it creates. Back-end callbacks route widget work through
 * Display.syncExec. The flags syncStarted and downloadDataStarted make updateButtons leave the
 * controls alone while work is running.
 */
package com.galretia.userinterface.brand.kapsys.kapmanager;

import com.galretia.datadispatcher.brand.kapsys.KapsysUtils;
import com.galretia.datadispatcher.brand.kapsys.kapmanager.Downloader;
import com.galretia.datadispatcher.brand.kapsys.kapmanager.KapServer;
import com.galretia.datadispatcher.brand.kapsys.kapmanager.KapsyncBridge;
import com.galretia.datadispatcher.brand.kapsys.kapmanager.KaptenSettings;
import com.galretia.events.ProgressAdapter;
import com.galretia.events.ProgressEvent;
import com.galretia.interfaces.IDeviceInstance;
import com.galretia.persistentmodel.DeviceInstance;
import com.galretia.userinterface.brand.kapsys.KapsysUIUtils;
import com.galretia.userinterface.brand.kapsys.events.KapsyncAdapter;
import com.galretia.userinterface.brand.kapsys.events.KapsyncEvent;
import com.galretia.userinterface.devicepane.DeviceUI;
import com.galretia.userinterface.dialogs.XMLDialog;
import com.galretia.userinterface.events.DeviceAdapter;
import com.galretia.userinterface.events.DeviceEvent;
import com.galretia.userinterface.events.MainEditorEvent;
import com.galretia.userinterface.events.MainEditorListener;
import com.galretia.userinterface.uimain.IUIPlugin;
import com.galretia.userinterface.uimain.MainEditorUI;
import com.galretia.userinterface.uimain.MainPane;
import com.galretia.userinterface.uimain.SystemTrayNotification;
import com.galretia.userinterface.util.CursorStock;
import com.galretia.userinterface.util.DeviceSelector;
import com.galretia.userinterface.util.Skinner;
import com.galretia.userinterface.util.UIUtil;
import com.galretia.userinterface.webbrowser.WebBrowserUI;
import com.galretia.utils.FileHelper;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.SystemProperties;
import com.galretia.utils.UIProperties;

import java.io.File;
import java.util.HashMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.w3c.dom.NodeList;

public final class UIPlugin implements IUIPlugin {

	/**
	 * Height hint in pixels for the composite that holds the status label and progress bar, so the
	 * area keeps its height while the bar is excluded from layout.
	 */
	private static final int STATUS_LABEL_HEIGHT = 46;
	
	/**
	 * URL loaded into the MYKAPSYS browser on unplug. It is built once at class load from the
	 * KapServer property, so changing that property takes effect only after a restart.
	 */
	private static final String LOGOFFURL = UIProperties.getInstance().getValue("KapServer") + "modules/movie/scenes/home/index.php?fuseAction=logout";
	
	/**
	 * Chooses the sync back end for the whole class. It is true only when the useKapsyncBridge
	 * property exists and equals "true" ignoring case; any other value, or none, selects
	 * KapServer.
	 */
	protected static final boolean KAPSYNCBRIDGE =  UIProperties.getInstance().getValue("useKapsyncBridge")!=null && UIProperties.getInstance().getValue("useKapsyncBridge").equalsIgnoreCase("true");

	/**
	 * Host pane whose top UI supplies the shell, the editors, the current device and the event
	 * registries used throughout.
	 */
	private MainPane mainPane;

	private Button configKapsysButton;
	private Button syncKapsysButton;

	/**
	 * Action listener currently attached to syncKapsysButton. updateSyncKapsysButton removes it
	 * before attaching the next one, so at most one sync or cancel action is attached at a time,
	 * alongside the disabling listener added at creation.
	 */
	private SelectionAdapter currentAdapter = null;

	/**
	 * Actions swapped onto or attached to the buttons: onSyncKapsys starts a sync, onCancelKapsys
	 * stops it, and onConfigKapsys opens the settings dialog. All three are built in
	 * createCallbacks.
	 */
	private SelectionAdapter onConfigKapsys;
	private SelectionAdapter onSyncKapsys;
	private SelectionAdapter onCancelKapsys;
	/**
	 * Last localized caption and tooltip of the sync button, first read in the constructor and
	 * then overwritten by each updateSyncKapsysButton call on a live button.
	 */
	private String syncButtonText;
	private String syncButtonTooltip;
	/**
	 * Mirrors the enabled state set by updateSyncKapsysButton or by a click. updateButtons ANDs
	 * into it, so enabling the summary never re-enables a sync button that was disabled.
	 */
	private boolean syncButtonEnabled = false;


	/**
	 * Created by the first start call and added to the shell only once. It shuts down the back end
	 * when the shell is disposed.
	 */
	private DisposeListener shellDisposeListener;

	/**
	 * Last status message for syncProgressLabel. It is kept so that a newly created label starts
	 * with it, and so that updateStatusInfo with an empty key shows it again.
	 */
	private String statusText = "";
	private ProgressBar syncProgressBar;
	private Label syncProgressLabel;

	/**
	 * Tray notifier taken from the top UI. It announces sync start and end when an editor other
	 * than DEVICE is in front.
	 */
	private SystemTrayNotification trayNotification = null;
	
	/**
	 * syncStarted is true between onSyncStarted and onSyncEnded; downloadDataStarted is true
	 * between downloadDataStarted() and downloadDataEnded(). While either is set, updateButtons
	 * returns at once, and changeLanguage leaves the Cancel caption in place while a sync runs.
	 */
	private boolean syncStarted = false;
	private boolean downloadDataStarted = false;

	/**
	 * Only caches the localized sync caption and tooltip and the tray notifier; no widgets are
	 * created here.
	 */
	public UIPlugin(MainPane mainPane) {
		this.mainPane = mainPane;

		syncButtonText = LocaleMessageManager.getInstance().getMessage("$mfkapsys.SynchronizeButton");
		syncButtonTooltip = LocaleMessageManager.getInstance().getMessage("$mfkapsys.SynchronizeToolTip");

		trayNotification = mainPane.getTopUI().getTrayNotification();
	}

	/**
	 * Creates the plugin specific device summary panel buttons
	 */
	 public void createDeviceSummaryButtons( Composite parent, String brandId ) {

		 // Runs only for the KAPSYS brand inside a DeviceUI. The eject and config buttons are
		 // created with span 1 each; the firmware upgrade button is created but excluded from
		 // layout, so the separator, sync button and progress area below use span 2.
		 if( mainPane instanceof DeviceUI && brandId.equals( "KAPSYS")) {

			((DeviceUI) mainPane).getSummary().showSerialNumberLabel();
			((DeviceUI) mainPane).getSummary().showEphemerideVersionLabel();
			((DeviceUI) mainPane).getSummary().showRadarVersionLabel();

			((DeviceUI) mainPane).getSummary().createEjectButton( parent, 1);

			 this.createConfigKapsysButton( parent, 1);
			 
			((DeviceUI) mainPane).getSummary().createFirmwareUpgradeButton( parent, 2);
			((GridData) ((DeviceUI) mainPane).getSummary().  getFirmwareUpgradeButton().getLayoutData()).exclude=true;
			
			// The sync button picks up currentAdapter here, so createCallbacks must already have
			// set it or the button gets no sync action.
			this.createSyncKapsysButton( parent, 2);
			this.createSyncProgressButtons( parent, 2);
		 }
	 }


	 /**
	  * Creates the callbacks and the listeners required for the KapsysUIPlugin
	  */
	 public void createCallbacks() {

		 // Config button
		 onConfigKapsys = new SelectionAdapter() {

			 @Override
			 public void widgetSelected(SelectionEvent arg0) {
				 // Config action. It opens an XMLDialog whose fields are described by
				 // kapsyssettingsuiparameters.xml in the config folder and filled from the
				 // device's stored settings. Values are saved back only after OK, and only when
				 // the dialog returns a non-empty map.
				 DeviceInstance devInstance = mainPane.getTopUI().getCurrentDeviceInstance();

				 // With no device, or a device that is not ready to synchronize, the click does
				 // nothing.
				 if (devInstance == null || !devInstance.isReadyToSynchronize()) {
					 return;
				 }

				 XMLDialog xmlDialog = new XMLDialog(mainPane.getShell(), LocaleMessageManager.getInstance().getMessage("$mfkapsys.KaptenSetup"));
				 xmlDialog.setCentered(true);

			 	String xmlPath = SystemProperties.getInstance().getConfigPath()+"kapsyssettingsuiparameters.xml";
				NodeList params = KaptenSettings.getNodeList(xmlPath);

				HashMap values = KaptenSettings.readSettings(devInstance);

				// If either source is missing or empty the form cannot be built, so an error
				// dialog is shown instead of an empty dialog.
				if (params == null || params.getLength()==0 || values.size()==0) {
					KapsysUIUtils.showUnableToBuildDialog(mainPane.getShell());
					return;
				}

				xmlDialog.setParameters(params, values);

				// Cancel or close leaves the stored settings untouched.
				if (xmlDialog.open() == SWT.OK) {
					values = xmlDialog.getParameters();
					if (values != null && values.size() >0) {
						KaptenSettings.saveSettings(devInstance, values);
					}
				 }
			}
		 };

		 // Sync Kapsys Button
		 onSyncKapsys = new SelectionAdapter() {

			 @Override
			 public void widgetSelected(SelectionEvent event) {
				 // The button and the MYKAPSYS tab path both go through startSync, which
				 // dispatches on KAPSYNCBRIDGE.
				 startSync(false);
			 }
		 };

		 // The sync button starts in sync mode; createSyncKapsysButton installs this adapter when
		 // it builds the button.
		 currentAdapter = onSyncKapsys;
	 
		 // Switching to the MYKAPSYS tab starts a sync for a ready device. If a registered user
		 // dismisses the password prompt, KapServer is stopped, the button is reset to Synchronize
		 // and the offline status is forced instead.
		 mainPane.getTopUI().addMainEditorEventListener( new MainEditorListener(){
	
			public void tabChanged(MainEditorEvent e) {
				MainEditorUI topUI = mainPane.getTopUI();
				
				if (topUI.getCurrentEditor()==topUI.getEditorFromId("MYKAPSYS")) {
					
					DeviceInstance devInstance = mainPane.getTopUI().getCurrentDeviceInstance();
					
					if (devInstance == null || !devInstance.isReadyToSynchronize()){
						return;
					}
					
					String kn = KapsysUtils.getKN(KapsysUtils.getDataDir(devInstance));			
					// isUserRegistered returns an int and only 1 counts as registered. Any other
					// code skips the password check and goes straight to startSync.
					boolean isUserRegistered = KapServer.isUserRegistered(kn) == 1;
					
					if (isUserRegistered && KapsysUIUtils.readPassword(false, topUI.getShell())==null){
						KapServer.getInstance().stopServer();
						updateSyncKapsysButton("$mfkapsys.SynchronizeButton", "$mfkapsys.SynchronizeToolTip", true, onSyncKapsys);
						updateStatusInfo("$mfkapsys.DevicePluggedOffline", true);
						return;
					}	
					startSync(true);
				}
				
			}

			// Device changes need no action from this listener.
			public void deviceChanged(MainEditorEvent e) {}
		 });
		 
		 // Cancel Sync Button
		 onCancelKapsys = new SelectionAdapter() {

			 @Override
			 public void widgetSelected(SelectionEvent arg0) {
				// Cancel action that asks the active back end to stop. It does not reset the
				// button or progress bar itself; onSyncEnded does that when an end event arrives.
				final DeviceInstance devInstance = mainPane.getTopUI().getCurrentDeviceInstance();

				 if ( KAPSYNCBRIDGE)  {
					 KapsyncBridge.stopSync(devInstance);
				 }
				 else {
					KapServer.getInstance().stopServer();
				 }
			 }
		 }; 

		 // Treat all Kapsys specific device events
		 mainPane.getTopUI().addDeviceEventListener(new DeviceAdapter() {

			 @Override
			 public void devicePlugged(DeviceEvent e) {
				 // Plug handling is skipped once the display is disposed, because syncExec cannot
				 // run on it. Otherwise, on the UI thread, it enables the sync button, shows the
				 // offline hint without forcing it, and refreshes firmware, serial, ephemeris and
				 // radar values from the plugged device.
				 if (mainPane.getShell().getDisplay().isDisposed()) {
					 return;
				 }

				 mainPane.getShell().getDisplay().syncExec(new Runnable() {
					 public void run() {
						 
						updateSyncKapsysButton("$mfkapsys.SynchronizeButton", "$mfkapsys.SynchronizeToolTip", true, onSyncKapsys);
						// forceUpdate false: the status changes only while KapsyncBridge reports
						// no running sync.
						updateStatusInfo("$mfkapsys.DevicePluggedOffline", false);
						DeviceInstance devInstance = (DeviceInstance) e.getSource();

						((DeviceUI) mainPane).getSummary().updateFirmwareVersion( KapsysUtils.readFirmwareVersion( devInstance));
									
						String datadir = KapsysUtils.getDataDir(devInstance);
						
	 					((DeviceUI) mainPane).getSummary().updateSerialNumber( KapsysUtils.getBDADDR( datadir));
						((DeviceUI) mainPane).getSummary().updateEphemerideVersion( KapsysUtils.getEphemerideVersion(datadir));
						((DeviceUI) mainPane).getSummary().updateRadarVersion( KapsysUtils.getRadarVersion(datadir));

						// The MYKAPSYS browser goes back to its start URL and is marked first use
						// before the refresh.
						WebBrowserUI mykapsysEditor = (WebBrowserUI) mainPane.getTopUI().getEditorFromId("MYKAPSYS"); 
						if (mykapsysEditor != null && mykapsysEditor.getBrowser() != null) {
							mykapsysEditor.getBrowser().setUrl(mykapsysEditor.getStartURL());
							mykapsysEditor.setFirstUse(true);
							mykapsysEditor.refresh();
						}
						
						// The downloader is built from the top UI's current device, not from the
						// event source. While downloadFiles runs the download flag is set, so
						// updateButtons cannot re-enable eject or config; downloadDataEnded clears
						// the flag, restores the buttons and blanks the progress.
						Downloader d = new Downloader( 
								KapsysUtils.getDataDir(
										mainPane.getTopUI().getCurrentDeviceInstance()) );
						
						if( d.needsDownload()) {
							downloadDataStarted();
							d.downloadFiles(UIPlugin.this);
							downloadDataEnded();
						}
					 }
				 });
			 }

			 @Override
			 public void deviceUnplugged(DeviceEvent e) {
				 // Unplug handling runs on the UI thread. It disables the sync button, shows the
				 // not-plugged hint, re-reads the summary values, sends MYKAPSYS to the logout URL
				 // and refreshes EASYSTORE and SUPPORT.
				 if (mainPane.getShell().getDisplay().isDisposed()) {
					 return;
				 }

				 mainPane.getShell().getDisplay().syncExec(new Runnable() {
					 public void run() {
						updateSyncKapsysButton("$mfkapsys.SynchronizeButton", "$mfkapsys.SynchronizeToolTip", false, onSyncKapsys);
						updateStatusInfo("$ui.DeviceNotPluggedHint", false);
						
						DeviceInstance devInstance = (DeviceInstance) e.getSource();

						((DeviceUI) mainPane).getSummary().updateFirmwareVersion( KapsysUtils.readFirmwareVersion( devInstance));
			
						String datadir = KapsysUtils.getDataDir(devInstance);
						
	 					((DeviceUI) mainPane).getSummary().updateSerialNumber( KapsysUtils.getBDADDR( datadir));
						((DeviceUI) mainPane).getSummary().updateEphemerideVersion( KapsysUtils.getEphemerideVersion(datadir));
						((DeviceUI) mainPane).getSummary().updateRadarVersion( KapsysUtils.getRadarVersion(datadir));
							
						WebBrowserUI mykapsysEditor = (WebBrowserUI) mainPane.getTopUI().getEditorFromId("MYKAPSYS"); 
						if (mykapsysEditor != null && mykapsysEditor.getBrowser() != null) {
							mykapsysEditor.getBrowser().setUrl(LOGOFFURL);
							mykapsysEditor.refresh();
						}
						
						WebBrowserUI easysotreEditor = (WebBrowserUI) mainPane.getTopUI().getEditorFromId("EASYSTORE");
						if(easysotreEditor!=null && easysotreEditor.getBrowser()!=null)
							easysotreEditor.refresh();
						
						WebBrowserUI supportEditor = (WebBrowserUI) mainPane.getTopUI().getEditorFromId("SUPPORT"); 
						if(supportEditor !=null && supportEditor.getBrowser()!=null)
							supportEditor.refresh();
					 }
				 });
				 
				// This runs after syncExec returns, on the thread that delivered the event. It
				// kills or stops the back end for the top UI's current device.
				DeviceInstance devInstance =  mainPane.getTopUI().getCurrentDeviceInstance();
				 if ( KAPSYNCBRIDGE) {
					 KapsyncBridge.killKapsync(devInstance);
				 }
				 else {
					 KapServer.getInstance().stopServer();
				 }
			 }
		 });
		 // Each call to createCallbacks adds another set of back-end listeners.
		 addListener();
	 }

	/**
	 * Starts a synchronization of the current device
	 * @param force not used
	 */
	private void startSync(boolean force){
		// Reads the current device at call time and hands it to the back end chosen by
		// KAPSYNCBRIDGE; the boolean from startKapsyncBridge is dropped.
		DeviceInstance devInstance = mainPane.getTopUI().getCurrentDeviceInstance();
		 if ( KAPSYNCBRIDGE) {
			 startKapsyncBridge(mainPane.getShell(), devInstance);
		 }
		 else {
			 startKapServer(mainPane.getShell(), devInstance);
		 }
	}
	
	/**
	 * Updates the device summary buttons, unless a sync or a download is running
	 * @param devInstance the device instance
	 * @param b whether the buttons are enabled
	 */
	public void updateButtons(DeviceInstance devInstance, boolean b) {
		
		// While a sync or download is running the request is ignored, so eject and config stay
		// disabled until onSyncEnded or downloadDataEnded re-enables them.
		if (syncStarted || downloadDataStarted) {
			return;
		}
		
		((DeviceUI) mainPane).getSummary().getDlnaComp().setVisible(false);
		((DeviceUI) mainPane).getSummary().getSpaceComp().setVisible(true);
		
		// Each button may be absent, because they are created only for the KAPSYS brand.
		if (((DeviceUI) mainPane).getSummary().getEjectButton() != null) {
			((DeviceUI) mainPane).getSummary().getEjectButton().setEnabled(b);
			
		}
		if (configKapsysButton != null) {
			configKapsysButton.setEnabled(b);
		}
		if (syncKapsysButton != null) {
			// The AND keeps a sync button disabled once it was disabled. With syncButtonEnabled
			// false and b true the result stays false, and b false always disables. Only
			// updateSyncKapsysButton can set the flag back to true.
			syncButtonEnabled = syncButtonEnabled & b;
			syncKapsysButton.setEnabled(syncButtonEnabled);
		}
	}

	/**
	 * Same image that initDeviceSelector shows when a device is unplugged.
	 */
	public String getDeviceUnPluggedImage() {
		return "24-connectdevice.png";
	}

	/**
	 * init Device Selector
	 * @param deviceSelector
	 */
	public void initDeviceSelector(DeviceSelector deviceSelector) {
		// Plug and unplug only switch the selector between the not-connected and connect-device
		// icons; the back-end events handled by addDeviceSelectorListener move it to connected or
		// sync in progress.
		addDeviceSelectorListener(deviceSelector);
		
		mainPane.getTopUI().addDeviceEventListener(new DeviceAdapter() {

			@Override
			public void devicePlugged(DeviceEvent e) {
				// A null selector turns plug events into no-ops.
				if (deviceSelector == null) {
					return;
				}
				deviceSelector.updateDeviceStateButton("24-notconnected.png", "$mfkapsys.DevicePluggedOffline");
			}

			@Override
			public void deviceUnplugged(DeviceEvent e) {
				if (deviceSelector == null) {
					return;
				}
				deviceSelector.updateDeviceStateButton("24-connectdevice.png", "$ui.DeviceNotPluggedHint");
			}
		});
	}


	public boolean overrideDevicePlugState() {
		return true;
	}

	//========================================================================== 
	// Widget creation helpers
	//========================================================================== 

	private void createConfigKapsysButton(Composite parent, int width) {

		// Skinned under the .configKap key and spanning width columns. onConfigKapsys must already
		// exist, because SWT rejects a null listener.
		configKapsysButton = new Button(parent, SWT.PUSH);
	
		Skinner.getInstance().skinThis(".configKap", configKapsysButton);
		configKapsysButton.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, width, 1));

		configKapsysButton.setText( LocaleMessageManager.getInstance().getMessage("$ui.Configure"));
		configKapsysButton.setImage( UIUtil.getIcon(configKapsysButton.getDisplay(), "24-config.png"));
		configKapsysButton.addSelectionListener( onConfigKapsys);
	}

/**
 * Adds a horizontal separator, then the sync button. The first listener disables the button on any
 * click, so a second click cannot start another sync before the back end answers. The action
 * listener is swapped separately through updateSyncKapsysButton, and only a later call to that
 * method re-enables the button.
 */
private void createSyncKapsysButton(Composite parent, int width) {
		
		//separator label to separate from top button 
		final Label aLabel = new Label( parent, SWT.SEPARATOR | SWT.HORIZONTAL);
		Skinner.getInstance().skinThis(null, aLabel );
		aLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, width, 1));
		
		
		syncKapsysButton = new Button( parent, SWT.PUSH);

		Skinner.getInstance().skinThis(".syncKap", syncKapsysButton);
		syncKapsysButton.setLayoutData( new GridData(SWT.FILL, SWT.FILL, true, false, width, 1));

		syncKapsysButton.setImage( UIUtil.getIcon(mainPane.getShell().getDisplay(), "24-selectionsync.png"));
		syncKapsysButton.addSelectionListener( new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				syncButtonEnabled = false;
				syncKapsysButton.setEnabled(syncButtonEnabled);
			}
		});
		
		// Sets caption, tooltip, enabled state and the adapter that createCallbacks installed, all
		// in one call.
		updateSyncKapsysButton(syncButtonText, syncButtonTooltip, true, currentAdapter);
	}

	/**
	 * Builds a zero-margin, one-column composite anchored to the bottom with STATUS_LABEL_HEIGHT
	 * as its height hint, holding the status label above a progress bar. The bar starts hidden and
	 * excluded from layout; onSyncStarted shows it, and onSyncEnded or downloadDataEnded hides it
	 * again.
	 */
	private void createSyncProgressButtons(Composite parent, int width) {

		Composite syncProgressGroup = new Composite( parent, SWT.NONE);
		GridLayout gLayout = new GridLayout( 1, false);
		gLayout.marginWidth = 0;
		gLayout.marginHeight = 0;
	
		syncProgressGroup.setLayout(gLayout);
		GridData gData = new GridData( SWT.FILL, SWT.BOTTOM, true, true, width, 1);
		gData.heightHint = STATUS_LABEL_HEIGHT;
		syncProgressGroup.setLayoutData(gData);
		Skinner.getInstance().skinThis(null, syncProgressGroup);

		syncProgressLabel = new Label( syncProgressGroup, SWT.CENTER);
		Skinner.getInstance().skinThis(null, syncProgressLabel );
		syncProgressLabel.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, width, 1));
		// statusText may already hold a message, because updateStatusInfo stores text even when
		// the label does not exist yet.
		syncProgressLabel.setText(statusText);

		syncProgressBar = new ProgressBar( syncProgressGroup, SWT.NONE);
		Skinner.getInstance().skinThis(null, syncProgressBar);
		syncProgressBar.setLayoutData( new GridData( SWT.FILL, SWT.BOTTOM, true, false, width, 1));
		syncProgressBar.setToolTipText(LocaleMessageManager.getInstance().getMessage("$mfkapsys.ProgressToolTip"));
		((GridData) syncProgressBar.getLayoutData()).exclude = true;
		syncProgressBar.setVisible(false);

		// Lays out the parent again so the new controls get their sizes.
		parent.layout();
	}

	/**
	 * Listeners go to one back end only, matching KAPSYNCBRIDGE.
	 */
	private void addListener(){
		
		if ( KAPSYNCBRIDGE) {
			addKapsyncBridgeListeners();
		}
		else {
			addKapServerListeners();
		}
		
	}
	
	/**
	 * KapServer progress is shown synchronously on the UI thread for each update, with the maximum
	 * fixed at 100.
	 */
	private void addKapServerListeners() {
		
		KapServer.getInstance().addProgressListener(new ProgressAdapter() {
			@Override
			public void progress(final ProgressEvent progress) {
				if (mainPane.getShell().getDisplay().isDisposed()) {
					return;
				}

				mainPane.getShell().getDisplay().syncExec(new Runnable() {
					public void run() {
						// With a maximum of 100, a progress value of 42 fills 42 percent of the
						// bar.
						showProgress(progress.getProgressDescription(), progress.getProgressValue(), 100);
					}
				});
			}
			// Ignored; the bar is hidden by onSyncEnded when a kapsync end event arrives.
			public void progressDone(ProgressEvent progress, boolean isCanceled) {}
		});
		
		// Login results store the register status for the current device before any disposal
		// check: 0 for a new user and for a rejection, 1 for OK, 3 for a bad password. Dialogs and
		// button changes then follow on the UI thread.
		KapServer.getInstance().addKapsyncListener(new KapsyncAdapter(){
			@Override
			public void noConnectionE01(KapsyncEvent evt) {
				mainPane.getShell().getDisplay().syncExec(new Runnable() {
					public void run() {
						KapsysUIUtils.showNoConnectionDialog(mainPane.getShell());
						updateStatusInfo("$mfkapsys.DevicePluggedOffline", true);
					}
				});
			}
		
			@Override
			public void serverError(KapsyncEvent evt) {
				mainPane.getShell().getDisplay().syncExec(new Runnable() {
					public void run() {
						KapsysUIUtils.showContactSupportDialog(mainPane.getShell());
						updateStatusInfo("$mfkapsys.DevicePluggedOffline", true);
					}
				});
			}
		
			@Override
			public void loginNewUser(KapsyncEvent evt) {
				// The status is stored even when the display is already gone.
				KaptenSettings.setRegisterStatus( mainPane.getTopUI().getCurrentDeviceInstance(), 0);

				if (mainPane.getShell().getDisplay().isDisposed()) {
					return;
				}

				mainPane.getShell().getDisplay().syncExec(new Runnable() {
					public void run() {
						// When launchRegister returns false, the server is stopped and the button
						// reset; when it returns true, the server keeps running.
						if (!KapsysUIUtils.launchRegister(mainPane.getTopUI().getCurrentDeviceInstance(), mainPane.getShell())){
							stopKapServer();
							updateSyncKapsysButton("$mfkapsys.SynchronizeButton", "$mfkapsys.SynchronizeToolTip", true, onSyncKapsys);
						}
					}
				});
			}
			@Override
			public void loginOK(KapsyncEvent evt) {
				KaptenSettings.setRegisterStatus( mainPane.getTopUI().getCurrentDeviceInstance(), 1);

				if (mainPane.getShell().getDisplay().isDisposed()) {
					return;
				}

				mainPane.getShell().getDisplay().syncExec(new Runnable() {
					public void run() {
						// For KapServer, a successful login puts the UI into sync mode: Cancel
						// button, visible bar, and eject and config locked.
						onSyncStarted();

						updateStatusInfo("$mfkapsys.SyncInProgress", true);
					}
				});
			}

		
			@Override
			public void loginRejected(KapsyncEvent evt) {	
				KaptenSettings.setRegisterStatus( mainPane.getTopUI().getCurrentDeviceInstance(), 0);

				if (mainPane.getShell().getDisplay().isDisposed()) {
					return;
				}

				mainPane.getShell().getDisplay().syncExec(new Runnable() {
					public void run() {
						KapsysUIUtils.showContactSupportDialog(mainPane.getShell());
						updateSyncKapsysButton("$mfkapsys.SynchronizeButton", "$mfkapsys.SynchronizeToolTip", true, onSyncKapsys);
						updateStatusInfo("$mfkapsys.DevicePluggedOnline", false);
					}
				});
			}

			@Override
			public void loginBadPassword(KapsyncEvent evt) {
				// The rejection dialog appears only when a password was already held, so a first
				// prompt is not preceded by an error. A new password is pushed to the running
				// server; a dismissed prompt stops the server and forces the offline status.
				KaptenSettings.setRegisterStatus(mainPane.getTopUI().getCurrentDeviceInstance(), 3);				
				if (mainPane.getShell().getDisplay().isDisposed()) {
					return;
				}

				mainPane.getShell().getDisplay().syncExec(new Runnable() {
					public void run() {
						if (KapsysUIUtils.getPassword()!=null) {
							KapsysUIUtils.showPasswordRejectedDialog(mainPane.getShell());
						}						
						String pwd = KapsysUIUtils.readPassword(true, mainPane.getShell());
						if (pwd != null){
							KapServer.getInstance().setPassword(pwd);
						}else{
							KapServer.getInstance().stopServer();
							updateSyncKapsysButton("$mfkapsys.SynchronizeButton", "$mfkapsys.SynchronizeToolTip", true, onSyncKapsys);
							updateStatusInfo("$mfkapsys.DevicePluggedOffline", true);
						}
					}
				});
			}

			@Override
			public void loginError(KapsyncEvent evt) {
				if (mainPane.getShell().getDisplay().isDisposed()) {
					return;
				}

				mainPane.getShell().getDisplay().syncExec(new Runnable() {
					public void run() {										
						KapsysUIUtils.showContactSupportDialog(mainPane.getShell());
					}
				});				
			}

			@Override
			public void loginRetry(KapsyncEvent evt) {
				// nothing

			}

			// A detail of 0 to 3 is stored as the register status unchanged, and any other value
			// is stored as 1. For example, detail 2 stores 2 and detail 7 stores 1.
			public void registerFinished(KapsyncEvent evt, boolean error) {
				if ((evt.detail==0) || (evt.detail==1) || (evt.detail==2) || (evt.detail==3))
					KaptenSettings.setRegisterStatus( mainPane.getTopUI().getCurrentDeviceInstance(), evt.detail);
				else {
					//finished OK
					KaptenSettings.setRegisterStatus( mainPane.getTopUI().getCurrentDeviceInstance(), 1);
				}
			}

			// loginOK and syncStarted both call onSyncStarted; here the online status is set
			// without forcing.
			@Override
			public void syncStarted(KapsyncEvent evt) {
				if (mainPane.getShell().isDisposed()) {
					return;
				}

				mainPane.getShell().getDisplay().syncExec(new Runnable() {
					public void run() {					
						onSyncStarted();
						updateStatusInfo("$mfkapsys.DevicePluggedOnline", false);
					}
				});
			}

			// Finish, interrupt and tree upload all end sync mode the same way and force the
			// online status.
			@Override
			public void syncFinished(KapsyncEvent evt, boolean b) {
				if (mainPane.getShell().isDisposed()) {
					return;
				}

				mainPane.getShell().getDisplay().syncExec(new Runnable() {
					public void run() {
						onSyncEnded();
						updateStatusInfo("$mfkapsys.DevicePluggedOnline", true);
					}
				});
			}

			@Override
			public void interrupted(KapsyncEvent evt) {
				if (mainPane.getShell().isDisposed()) {
					return;
				}

				mainPane.getShell().getDisplay().syncExec(new Runnable() {
					public void run() {
						onSyncEnded();
						updateStatusInfo("$mfkapsys.DevicePluggedOnline", true);
					}
				});

			}

			@Override
			public void treeUploadFinished(KapsyncEvent evt, boolean b) {
				if (mainPane.getShell().isDisposed()) {
					return;
				}

				mainPane.getShell().getDisplay().syncExec(new Runnable() {
					public void run() {
						onSyncEnded();
						updateStatusInfo("$mfkapsys.DevicePluggedOnline", true);
					}
				});

			}

		});
		
		
	}
	
	/**
	 * Error events from the bridge reset the button to Synchronize and set the offline status
	 * without forcing, so that status appears only while no bridge sync runs. E03 disables the
	 * button and shows the not-plugged hint instead.
	 */
	private void addKapsyncBridgeListeners() {
		
		KapsyncBridge.addKapsyncListener( 	new KapsyncAdapter(){
			@Override
			public void noConnectionE01(KapsyncEvent evt) {
				if (mainPane.getShell().getDisplay().isDisposed()) {
					return;
				}

				mainPane.getShell().getDisplay().syncExec(new Runnable() {
					public void run() {
						KapsysUIUtils.showNoConnectionDialog(mainPane.getShell());
						updateSyncKapsysButton("$mfkapsys.SynchronizeButton", "$mfkapsys.SynchronizeToolTip", true, onSyncKapsys);
						updateStatusInfo("$mfkapsys.DevicePluggedOffline", false);					}
				});
			}

			@Override
			public void noServerE02(KapsyncEvent evt) {
				if (mainPane.getShell().getDisplay().isDisposed()) {
					return;
				}

				mainPane.getShell().getDisplay().syncExec(new Runnable() {
					public void run() {
						KapsysUIUtils.showNoConnectionDialog(mainPane.getShell());
						updateSyncKapsysButton("$mfkapsys.SynchronizeButton", "$mfkapsys.SynchronizeToolTip", true, onSyncKapsys);
						updateStatusInfo("$mfkapsys.DevicePluggedOffline", false);					}
				});
			}

			@Override
			public void noKapsysE03(KapsyncEvent evt) {
				if (mainPane.getShell().getDisplay().isDisposed()) {
					return;
				}

				mainPane.getShell().getDisplay().syncExec(new Runnable() {
					public void run() {
						updateSyncKapsysButton("$mfkapsys.Synchronize", "$mfkapsys.SynchronizeToolTip", false, onSyncKapsys);
						updateStatusInfo("$ui.DeviceNotPluggedHint", false);
					}
				});
			}

			@Override
			public void supportContactE04(KapsyncEvent evt) {
				if (mainPane.getShell().getDisplay().isDisposed()) {
					return;
				}

				mainPane.getShell().getDisplay().syncExec(new Runnable() {
					public void run() {
						KapsysUIUtils.showContactSupportDialog(mainPane.getShell());
						updateSyncKapsysButton("$mfkapsys.SynchronizeButton", "$mfkapsys.SynchronizeToolTip", true, onSyncKapsys);
						updateStatusInfo("$mfkapsys.DevicePluggedOffline", false);
					}
				});
			}

			@Override
			public void registerStatus0E05(KapsyncEvent evt) {
				if (mainPane.getShell().getDisplay().isDisposed()) {
					return;
				}

				mainPane.getShell().getDisplay().syncExec(new Runnable() {
					public void run() {
						updateSyncKapsysButton("$mfkapsys.SynchronizeButton", "$mfkapsys.SynchronizeToolTip", true, onSyncKapsys);
						updateStatusInfo("$mfkapsys.DevicePluggedOffline", false);
					}
				});			
			}

			@Override
			public void registerStatus2E06(KapsyncEvent evt) {
				// For register statuses 2 and 3 the bridge process is killed before the display
				// check, so it stops even when the UI is gone.
				KapsyncBridge.killKapsync(mainPane.getTopUI().getCurrentDeviceInstance());
				if (mainPane.getShell().getDisplay().isDisposed()) {
					return;
				}

				mainPane.getShell().getDisplay().syncExec(new Runnable() {
					public void run() {
						KapsysUIUtils.showContactSupportDialog(mainPane.getShell());
						updateSyncKapsysButton("$mfkapsys.SynchronizeButton", "$mfkapsys.SynchronizeToolTip", true, onSyncKapsys);
						updateStatusInfo("$mfkapsys.DevicePluggedOffline", false);	
					}
				});
			}

			@Override
			public void registerStatus3E07(KapsyncEvent evt) {
				KapsyncBridge.killKapsync(mainPane.getTopUI().getCurrentDeviceInstance());
				if (mainPane.getShell().getDisplay().isDisposed()) {
					return;
				}

				mainPane.getShell().getDisplay().syncExec(new Runnable() {
					public void run() {
						KapsysUIUtils.showPasswordRejectedDialog(mainPane.getShell());
						updateSyncKapsysButton("$mfkapsys.SynchronizeButton", "$mfkapsys.SynchronizeToolTip", true, onSyncKapsys);
						updateStatusInfo("$mfkapsys.DevicePluggedOffline", false);									
						}
				});
			}

			@Override
			public void synchroOKE11(KapsyncEvent evt) {
				if (mainPane.getShell().getDisplay().isDisposed()) {
					return;
				}

				mainPane.getShell().getDisplay().syncExec(new Runnable() {
					public void run() {
						onSyncEnded();
						updateStatusInfo("$mfkapsys.DevicePluggedOnline", true);
					}
				});		
			}

			// Each progress event enters sync mode again. When data is present it is read as
			// [current, maximum, text]; for example {30, 120, "x"} sets the bar to 30 of 120 and
			// the label to "x". A null or empty array only refreshes the sync state.
			@Override
			public void syncInProgressE12(final KapsyncEvent evt) {
				if (mainPane.getShell().getDisplay().isDisposed()) {
					return;
				}

				mainPane.getShell().getDisplay().syncExec(new Runnable() {
					public void run() {
						onSyncStarted();
							Object[] ret = (Object[]) evt.getData();
							if( ret != null && ret.length != 0) {
								showProgress( (String)ret[2], ((Integer)ret[0]).intValue() , ((Integer)ret[1]).intValue());
							}
						}
					});

			}

			@Override
			public void syncCancelledE13(KapsyncEvent evt) {
				if (mainPane.getShell().getDisplay().isDisposed()) {
					return;
				}

				 mainPane.getShell().getDisplay().syncExec(new Runnable() {
					public void run() {
						onSyncEnded();
						updateStatusInfo("$mfkapsys.DevicePluggedOnline", true);
					}
				});		
			}

			@Override
			public void syncErrorE14(KapsyncEvent evt) {
				if (mainPane.getShell().getDisplay().isDisposed()) {
					return;
				}

				mainPane.getShell().getDisplay().syncExec(new Runnable() {
					public void run() {
						onSyncEnded();
						// An empty key keeps the previous statusText while still forcing the label
						// to lay out again.
						updateStatusInfo("", true);
					}
				});			
			}
		});
	}

	/**
	 * Mirrors back-end events onto the selector's icon and hint, calling updateDeviceStateButton
	 * directly rather than through syncExec.
	 */
	private void addDeviceSelectorListener(final DeviceSelector deviceSelector) {
		
		if ( KAPSYNCBRIDGE) {
			KapsyncBridge.addKapsyncListener(new KapsyncAdapter() {

				@Override
				public void noConnectionE01(final KapsyncEvent evt) {
					deviceSelector.updateDeviceStateButton("24-notconnected.png", "$mfkapsys.DevicePluggedOffline");					
				}

				@Override
				public void noServerE02(final KapsyncEvent evt) {
					deviceSelector.updateDeviceStateButton("24-notconnected.png", "$mfkapsys.DevicePluggedOffline");					
				}

				@Override
				public void noKapsysE03(KapsyncEvent evt) {
					deviceSelector.updateDeviceStateButton("24-connectdevice.png", "$ui.DeviceNotPluggedHint");					
				}

				@Override
				public void supportContactE04(final KapsyncEvent evt) {
					deviceSelector.updateDeviceStateButton("24-notconnected.png", "$mfkapsys.DevicePluggedOffline");					
				}

				@Override
				public void registerStatus0E05(KapsyncEvent evt) {
					deviceSelector.updateDeviceStateButton("24-notconnected.png", "$mfkapsys.DevicePluggedOffline");					
				}

				@Override
				public void registerStatus2E06(KapsyncEvent evt) {
					deviceSelector.updateDeviceStateButton("24-notconnected.png", "$mfkapsys.DevicePluggedOffline");					
				}

				@Override
				public void registerStatus3E07(KapsyncEvent evt) {
					deviceSelector.updateDeviceStateButton("24-notconnected.png", "$mfkapsys.DevicePluggedOffline");					
				}

				
				@Override
				public void synchroOKE11(KapsyncEvent evt) {
					// Success, cancel and error all return the icon to connected.
					deviceSelector.updateDeviceStateButton("24-connected.png", "$mfkapsys.DevicePluggedOnline");	
				}

				@Override
				public void syncInProgressE12(final KapsyncEvent evt) {					
					deviceSelector.updateDeviceStateButton("24-sync_in_progress.png", "$mfkapsys.SyncInProgress");					
				}

				@Override
				public void syncCancelledE13(KapsyncEvent evt) {
					deviceSelector.updateDeviceStateButton("24-connected.png", "$mfkapsys.DevicePluggedOnline");	
				}

				@Override
				public void syncErrorE14(KapsyncEvent evt) {
					deviceSelector.updateDeviceStateButton("24-connected.png", "$mfkapsys.DevicePluggedOnline");	
				}
				
				
				
			});
		}
		else {
			// For KapServer, loginOK is the event that shows sync in progress, and interrupted
			// leaves the icon unchanged.
			KapServer.getInstance().addKapsyncListener( new KapsyncAdapter(){

				@Override
				public void noConnectionE01(final KapsyncEvent evt) {
					deviceSelector.updateDeviceStateButton("24-notconnected.png", "$mfkapsys.DevicePluggedOffline");
				}

				@Override
				public void serverError(final KapsyncEvent evt) {
					deviceSelector.updateDeviceStateButton("24-notconnected.png", "$mfkapsys.DevicePluggedOffline");
				}

				@Override
				public void loginOK(KapsyncEvent evt) {
					deviceSelector.updateDeviceStateButton("24-sync_in_progress.png", "$mfkapsys.SyncInProgress");
				}

				@Override
				public void interrupted(KapsyncEvent evt) {
					}

				@Override
				public void syncFinished(KapsyncEvent evt, boolean b) {
					deviceSelector.updateDeviceStateButton("24-connected.png", "$mfkapsys.DevicePluggedOnline");
				}

				@Override
				public void treeUploadFinished(KapsyncEvent evt, boolean b) {
					deviceSelector.updateDeviceStateButton("24-connected.png", "$mfkapsys.DevicePluggedOnline");
				}
			});
		}
	}

	/**
	 * The tray is notified only when the DEVICE editor is not in front. The sync button becomes
	 * Cancel, bound to onCancelKapsys. The bar is included in layout and shown, and eject and
	 * config are disabled; syncStarted is set before that, so a later updateButtons call cannot
	 * re-enable them.
	 */
	private void onSyncStarted() {
		if (mainPane.getTopUI().getCurrentEditor() != mainPane.getTopUI().getEditorFromId("DEVICE")) {
			KapsysUIUtils.notifySyncStarted(trayNotification, mainPane.getTopUI().getCurrentDeviceInstance());
		}
		updateSyncKapsysButton("$mfkapsys.CancelButton", "$mfkapsys.CancelToolTip", true, onCancelKapsys);
		((GridData) syncProgressBar.getLayoutData()).exclude = false;
		syncProgressBar.setVisible( true);
		((DeviceUI) mainPane).getSummary().getGroupSummary().layout();
		Button eb = ((DeviceUI) mainPane).getSummary().getEjectButton();
		syncStarted = true;
		if (eb != null && !eb.isDisposed()) {
			eb.setEnabled(false);
		}
		if (configKapsysButton!=null && !configKapsysButton.isDisposed()) {
			configKapsysButton.setEnabled(false);
		}
	}

	/**
	 * Disables the sync button but keeps its Synchronize action, sets the download flag, and
	 * disables eject and config; the progress bar is not shown here.
	 */
	private void downloadDataStarted(){
		updateSyncKapsysButton("$mfkapsys.SynchronizeButton", "$mfkapsys.SynchronizeToolTip", false, onSyncKapsys);
		Button eb = ((DeviceUI) mainPane).getSummary().getEjectButton();
		downloadDataStarted = true;
		if (eb != null && !eb.isDisposed()) {
			eb.setEnabled(false);
		}
		if (configKapsysButton!=null && !configKapsysButton.isDisposed()) {
			configKapsysButton.setEnabled(false);
		}
	}
	
	/**
	 * Clears syncStarted first, then undoes each change made by onSyncStarted, including the tray
	 * notice when DEVICE is not in front.
	 */
	private void onSyncEnded() {
		syncStarted = false;
		if (mainPane.getTopUI().getCurrentEditor() != mainPane.getTopUI().getEditorFromId("DEVICE")) {
			KapsysUIUtils.notifySyncEnded(trayNotification, mainPane.getTopUI().getCurrentDeviceInstance());  
		}
		updateSyncKapsysButton("$mfkapsys.SynchronizeButton", "$mfkapsys.SynchronizeToolTip", true, onSyncKapsys);
		((GridData) syncProgressBar.getLayoutData()).exclude = true;
		syncProgressBar.setVisible( false);
		Button eb = ((DeviceUI) mainPane).getSummary().getEjectButton();
		if (eb != null && !eb.isDisposed()) {
			eb.setEnabled(true);
		}
		if (configKapsysButton!=null && !configKapsysButton.isDisposed()) {
			configKapsysButton.setEnabled(true);
		}
		((DeviceUI) mainPane).getSummary().getGroupSummary().layout();
	}
	
	/**
	 * Clears the download flag, restores the buttons and hides the bar, then blanks the label and
	 * bar through showProgress with empty text and a zero maximum.
	 */
	private void downloadDataEnded(){
		downloadDataStarted = false;
		updateSyncKapsysButton("$mfkapsys.SynchronizeButton", "$mfkapsys.SynchronizeToolTip", true, onSyncKapsys);
		((GridData) syncProgressBar.getLayoutData()).exclude = true;
		syncProgressBar.setVisible( false);
		Button eb = ((DeviceUI) mainPane).getSummary().getEjectButton();
		if (eb != null && !eb.isDisposed()) {
			eb.setEnabled(true);
		}
		if (configKapsysButton!=null && !configKapsysButton.isDisposed()) {
			configKapsysButton.setEnabled(true);
		}
		showProgress("", 0, 0);
		((DeviceUI) mainPane).getSummary().getGroupSummary().layout();
	}

	/**
	 * Without forceUpdate the call does nothing while KapsyncBridge reports a running sync, so
	 * plug messages cannot overwrite live progress text. The key is translated only when
	 * non-empty; null or "" reuses the previous statusText. The text is stored even when the label
	 * is missing.
	 */
	protected void updateStatusInfo(String statusStr, boolean forceUpdate) {
		if (forceUpdate || !KapsyncBridge.syncStarted() ) {
			if (statusStr!=null && statusStr.length() > 0) {
				statusText = LocaleMessageManager.getInstance().getMessage(statusStr);
			}
			// the label exists only when the summary shows the Kapsys buttons (transport KAPSYS)
			if (syncProgressLabel == null || syncProgressLabel.isDisposed()) {
				return;
			}
			syncProgressLabel.setText(statusText);
			syncProgressLabel.getParent().layout();
			
			((DeviceUI) mainPane).getSummary().getGroupSummary().layout();
		}
	}

	/**
	 * Swaps caption, tooltip, enabled state and action in one step. The old adapter is removed
	 * before the new one is added, so Synchronize and Cancel are never both attached, and a null
	 * onClickFunc leaves no action attached. Nothing is stored when the button is missing or
	 * disposed.
	 */
	private void updateSyncKapsysButton(String buttonText, String tipText, boolean buttonState, SelectionAdapter onClickFunc) {

		if ( syncKapsysButton != null && !syncKapsysButton.isDisposed()) {

			syncButtonText = LocaleMessageManager.getInstance().getMessage(buttonText);
			syncButtonTooltip = LocaleMessageManager.getInstance().getMessage(tipText);
			
			syncKapsysButton.setText( syncButtonText );
			syncKapsysButton.setToolTipText( syncButtonTooltip );

			if (currentAdapter != null) {
				syncKapsysButton.removeSelectionListener( currentAdapter );
			}

			syncKapsysButton.setEnabled( buttonState );
			syncButtonEnabled = buttonState;
			currentAdapter = onClickFunc;

			if (currentAdapter != null)
				syncKapsysButton.addSelectionListener( currentAdapter);
		}
	}

	/**
	 * Updates only when both the label and the bar exist. The maximum is set before the selection,
	 * and the long values are cast to int.
	 */
	public void showProgress(final String statusText, final long progressVal, final long maxVal) {
		if (syncProgressLabel != null && !syncProgressLabel.isDisposed() && syncProgressBar != null && !syncProgressBar.isDisposed()) {

			this.statusText = statusText;
			syncProgressLabel.setText(this.statusText);
			syncProgressLabel.getParent().layout();

			syncProgressBar.setMaximum((int) maxVal);
			syncProgressBar.setSelection((int) progressVal);
		}
	}

	/**
	 * Returns false when a sync cannot start: empty data folder, registration declined, no
	 * password, or a password that could not be written. If the bridge is already running, only a
	 * new sync is requested; otherwise the process is launched.
	 */
	public boolean startKapsyncBridge(Shell shell, final IDeviceInstance devInstance) {
		
		String dataDir = KapsysUtils.getDataDir(devInstance);
		if (dataDir == null || dataDir.length() == 0) {
			System.err.println("ERROR startKapsyncBridge: datadir = "+dataDir);
			return false;
		}

		// nettoie le dossier in du kapsys
		final File in = new File(dataDir + "system/in/");
		if(in.exists())
			FileHelper.cleanFolder(in.getAbsolutePath(), false,"");

		// The listener keeps the device from the first call; later calls leave it in place.
		if (shellDisposeListener == null) {
			shellDisposeListener = new DisposeListener() {
				public void widgetDisposed(DisposeEvent e) {
					KapsyncBridge.killKapsync(devInstance);
				}
			};

			shell.addDisposeListener(shellDisposeListener);
		}
		if (KaptenSettings.getRegisterStatus(devInstance)==-1) {
			//initialize the settings when no register status is stored yet
			KaptenSettings.saveSettings(devInstance, new HashMap<String, String>());
		}
		
		String pwd = null;

		int regStatus = KaptenSettings.getRegisterStatus(devInstance);

		// nouveau utilisateur: register 
		if (regStatus == 0) {
			// After a successful registration the status becomes 1 and the password prompt is
			// shown with true; declining registration resets the button and aborts.
			if (KapsysUIUtils.launchRegister(devInstance, shell)){
				KaptenSettings.setRegisterStatus( devInstance, 1);
				pwd = KapsysUIUtils.readPassword(true, shell);
			}else{
				updateSyncKapsysButton("$mfkapsys.SynchronizeButton", "$mfkapsys.SynchronizeToolTip", true, onSyncKapsys);
				return false;
			}
		} else {
			// register deja fait => lecture du mot de passe
			pwd = KapsysUIUtils.readPassword(false, shell);
		}

		// arret operation si pas de mot de passe
		if (pwd == null) {
			updateSyncKapsysButton("$mfkapsys.SynchronizeButton", "$mfkapsys.SynchronizeToolTip", true, onSyncKapsys);
			return false;
		}

		// ecriture pwd
		if (!KapsyncBridge.writePassword(devInstance, pwd)) {
			System.err.println("ERROR: startKapsyncBridge: impossible to write pwd.");
			KapsysUIUtils.showContactSupportDialog(shell);
			updateSyncKapsysButton("$mfkapsys.SynchronizeButton", "$mfkapsys.SynchronizeToolTip", true, onSyncKapsys);
			return false;
		}

		// Sync Server already running
		if( KapsyncBridge.isRunning()){
			KapsyncBridge.startSync(devInstance);
			KapsysUIUtils.notifySyncStarted(trayNotification, devInstance);
			return true;
		}

		// A wait cursor is shown while the process is launched.
		CursorStock.startWaitCursor(shell);
		KapsyncBridge.startKapsync(devInstance);
		CursorStock.stopWaitCursor(shell);
		return true;
	}
	
	public void stopKapServer(){
		KapServer.getInstance().stopServer();
	}
	
	/**
	 * Does no registration or password prompt itself. It checks the device, requires a kn of
	 * exactly 19 characters read from the data folder, configures the singleton with kn, data
	 * folder and any cached password, then starts it. The login events then drive registration and
	 * password prompts through the listeners.
	 */
	public void startKapServer(Shell shell, DeviceInstance devInstance) {
		
		if (devInstance == null || !devInstance.isReadyToSynchronize()) {
			return;
		}
		
		String dataDir = KapsysUtils.getDataDir(devInstance);

		if (dataDir == null || dataDir.length() == 0) {
			System.err.println("ERROR startKapServer: datadir = "+dataDir);
			return;
		}
		
		String kn = KapsysUtils.getKN(dataDir);

		// A missing kn, or one of any other length, shows the device-missing dialog and resets the
		// button.
		if (kn == null || kn.length() != 19) {
			System.err.println("ERROR launchRegister: kn = "+kn);
			KapsysUIUtils.showDeviceMissingDialog(shell);
			updateSyncKapsysButton("$mfkapsys.SynchronizeButton", "$mfkapsys.SynchronizeToolTip", true, onSyncKapsys);
			return;
		}
		
		final KapServer kapServer = KapServer.getInstance();
		kapServer.setKnId(kn);

		// As with the bridge, the listener is added once and stops this singleton when the shell
		// is disposed.
		if (shellDisposeListener == null) {
			shellDisposeListener = new DisposeListener() {
				public void widgetDisposed(DisposeEvent e) {
					kapServer.stopServer();
				}
			};

			shell.addDisposeListener(shellDisposeListener);
		}

		kapServer.setDatadir(dataDir);
		
		// A null cached password is not sent; the loginBadPassword handler prompts for one.
		String pwd = KapsysUIUtils.getPassword();
		if (pwd != null){
			kapServer.setPassword(pwd);	
		}
		
		kapServer.startServer();		
	}

	/**
	 * Picks a message family by substring of the file name. Any of ephemeris, ephe, .ee, Ephemeris
	 * or Ephe selects Ephemeride; otherwise radar or Radar selects Radar; otherwise no popup is
	 * shown. For example, "Radar_db.bin" with success false gives
	 * $mfkapsys.RadarNotificationFailure with an error icon.
	 */
	public void popupDownloadEnded(String file_name, boolean success) {
		if( file_name == null)
			return;

		String lang = "$mfkapsys.";

		if( file_name.contains("ephemeris") || file_name.contains("ephe") || file_name.contains(".ee") || file_name.contains("Ephemeris") || file_name.contains("Ephe") ) {
			lang += "Ephemeride";
		}
		else if( file_name.contains("radar") || file_name.contains("Radar")){
			lang+="Radar";
		}
		
		if (!lang.equals("$mfkapsys.")) {
			String messageKey = lang + "Notification";
			if(success)
				messageKey+="Success";
			else
				messageKey+="Failure";

			int messageType = success ? SWT.ICON_INFORMATION : SWT.ICON_ERROR;

			// The box is opened through asyncExec, so this method returns before the user
			// dismisses the modal dialog.
			final MessageBox messageBox = new MessageBox(mainPane.getTopUI().getShell(), SWT.OK | messageType | SWT.APPLICATION_MODAL);
			messageBox.setText(LocaleMessageManager.getInstance().getMessage("$ui.UpdateNotification"));
			messageBox.setMessage(LocaleMessageManager.getInstance().getMessage(messageKey));
			mainPane.getTopUI().getShell().getDisplay().asyncExec(new Runnable(){
				public void run() {
					messageBox.open();
				}
			});
		}

		// Update des valeur dans l'encart info du device
		mainPane.getShell().getDisplay().asyncExec(new Runnable() {
			public void run() {
				// Version values are refreshed for every file name, including unrecognised ones,
				// and are read from the device that is current when the runnable runs.
				DeviceInstance devInstance = mainPane.getTopUI().getCurrentDeviceInstance();
				
				if (devInstance == null || !devInstance.isReadyToSynchronize()) {
					return;
				}

				String datadir = KapsysUtils.getDataDir(devInstance);
				
				((DeviceUI) mainPane).getSummary().updateEphemerideVersion( KapsysUtils.getEphemerideVersion(datadir));
				((DeviceUI) mainPane).getSummary().updateRadarVersion( KapsysUtils.getRadarVersion(datadir));
			}
		});

	}

	/**
	 * Re-reads the version labels and relabels the config button and, unless a sync runs, the sync
	 * button. During a sync the Cancel caption keeps its old language until onSyncEnded resets it.
	 * With no current device nothing is updated, not even the buttons.
	 */
	@Override
	public void changeLanguage() {
		DeviceInstance devInstance = mainPane.getTopUI().getCurrentDeviceInstance();
		
		if (devInstance == null) {
			return;
		}

		String datadir = KapsysUtils.getDataDir(devInstance);
		
		((DeviceUI) mainPane).getSummary().updateEphemerideVersion( KapsysUtils.getEphemerideVersion(datadir));
		((DeviceUI) mainPane).getSummary().updateRadarVersion( KapsysUtils.getRadarVersion(datadir));

		configKapsysButton.setText(LocaleMessageManager.getInstance().getMessage("$ui.Configure"));
		if (!syncStarted) {
			syncButtonText = LocaleMessageManager.getInstance().getMessage("$mfkapsys.SynchronizeButton");
			syncKapsysButton.setText(syncButtonText);
		}
	}

	/**
	 * Always false for this plugin.
	 */
	public boolean isShowDeviceExplorer(){
		return false;
	}
}
