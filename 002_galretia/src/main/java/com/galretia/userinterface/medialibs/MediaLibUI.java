package com.galretia.userinterface.medialibs;

import com.galretia.basetype.DeviceFormat;
import com.galretia.basetype.ItemIdentifier;
import com.galretia.basetype.PlayList;
import com.galretia.basetype.PlayListTrack;
import com.galretia.basetype.TransferOptions;
import com.galretia.engine.DDDocument;
import com.galretia.engine.DocumentLoader;
import com.galretia.events.DocumentStateAdapter;
import com.galretia.events.DocumentStateEvent;
import com.galretia.events.ProgressAdapter;
import com.galretia.events.ProgressEvent;
import com.galretia.events.SyncherAdapter;
import com.galretia.events.SyncherEvent;
import com.galretia.interfaces.IExecutionContext;
import com.galretia.interfaces.ISyncable;
import com.galretia.persistentmodel.DeviceInstance;
import com.galretia.persistentmodel.medialibs.IPlaylistDirectory;
import com.galretia.persistentmodel.medialibs.MediaLibDirectory;
import com.galretia.persistentmodel.medias.MediaReference;
import com.galretia.userinterface.events.DeviceAdapter;
import com.galretia.userinterface.events.DeviceEvent;
import com.galretia.userinterface.events.ItemSelectionEvent;
import com.galretia.userinterface.events.ItemSelectionListener;
import com.galretia.userinterface.events.SideBarAdapter;
import com.galretia.userinterface.events.SideBarEvent;
import com.galretia.userinterface.events.medialibs.MediaLibEvent;
import com.galretia.userinterface.inputplugins.medialibs.MediaLib;
import com.galretia.userinterface.medialibs.mediainfo.MediaDetails;
import com.galretia.userinterface.models.mainprogress.QueueElement;
import com.galretia.userinterface.uimain.Dropable;
import com.galretia.userinterface.uimain.IMainMenuPart;
import com.galretia.userinterface.uimain.ITransferMedias;
import com.galretia.userinterface.uimain.MainEditorUI;
import com.galretia.userinterface.uimain.MainPane;
import com.galretia.userinterface.uimain.MainProgressTrackable;
import com.galretia.userinterface.util.Skinner;
import com.galretia.userinterface.util.SyncTarget;
import com.galretia.utils.ApplicationProperties;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.MessageInfo;
import com.galretia.utils.MessageStack;
import com.galretia.utils.OutputType;
import com.galretia.utils.SystemProperties;
import com.galretia.utils.XMLWriter;

import java.io.File;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.MessageBox;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.bootstrap.DOMImplementationRegistry;

/**
 * User Interface to navigate through Medias
 * This is an abstract class that defines the Medialib 
 * User Interface behavior for playable and perfectPic medialibs
 */
public abstract class MediaLibUI extends MainPane implements Dropable, MainProgressTrackable, ITransferMedias {

	/** To be used as userid mechanism during transfers */
	public static final String USERNAME = "USERNAME"; //$NON-NLS-1$
	/** Identifier for the corresponding flow file */
	public static final String MEDIAFILEFLOWID = "9"; //$NON-NLS-1$
	/** Media partial details minimal height */
	private static final int MEDIADETAILSHEIGHT = 96;
	/** Partial detail of DeviceUI minimal height */
	public static final int SYNCTARGETFIXEDHEIGHT = 128;
		
	/** The medialib component */
	private MediaLib mediaLib;
	/** Flag if this UI was already inited */
	private boolean initialized = false;
	/** Top of the user interface */
	private Composite compMain;
	/** If the current device is supported */
	private boolean supportedDevice = false;
	/** Device event listener is only installed once. */
	private boolean deviceEventsInstalled = false;
    /** Drag and Drop in */
    private MediaLibDragDropListener commonDragDropInitListener;
	/** Current selection listeners */
	private Vector<ItemSelectionListener> eventSelectionListeners = new Vector<ItemSelectionListener>();
	/** Media Details updater */
	private MediaDetails mediaDetails;
	/** UI update tasks UI timing */
	private Hashtable<ItemIdentifier,Runnable> uiUpdateTasks = new Hashtable<ItemIdentifier,Runnable> ();
	/** Last UI update time */
	private Hashtable<ItemIdentifier,Long> uiUpdateTasksTimes = new Hashtable<ItemIdentifier,Long> ();
	/** Update UI delay (nanos) */
	private static final long UPDATEUIDELAY = 500000000;
	
	/**
	 * Create a Media Lib UI in background.
	 */
	public MediaLibUI() {
		super();
	}
	
	/**
	 * Create UI in an existing Composite.
	 * 
	 * @param topEditor - The UI parent.
	 * @param container - the container Composite 
	 */
	public MediaLibUI(MainEditorUI topEditor, Composite container) {
		super(topEditor, container);
		initObjects();
	}

	/**
	 * Initialize UI contents (non UI stuff).
	 * Use lazy initialization pattern when possible.
	 */
	public final void initObjects() {
		//create new active action set
        MediaLibActiveAction actionSet = new MediaLibActiveAction(this);
        //Refresh is always enabled in media lib, we can rescan folders
        actionSet.setRefreshEnabled(true);
        setActiveAction(actionSet);
        commonDragDropInitListener = new MediaLibDragDropListener(this);
	}

	/**
	 * Initialize a new drop target.
	 * 
	 * @param control
	 *            Control to register drop target
	 * @param style
	 *            Style
	 * @return
	 *         The new target
	 */
	public final DropTarget createDropTarget(Control control, int style) {
		// Create the drop target
    	DropTarget target = new DropTarget(control, style);
    	// All drop targets share one listener, which dropFiles uses to tell internal drags from
    	// outside ones. Only file lists are accepted.
    	target.addDropListener(commonDragDropInitListener);
    	target.setTransfer(new Transfer[] {FileTransfer.getInstance()});
		return target;
	}

	/**
	 * Initialize new drag source.
	 * 
	 * @param control
	 *            Control to register drag source
	 * @param style
	 *            Style
	 * @return
	 *         The new source
	 */
	public final DragSource createDragSource(Control control, int style) {
		DragSource source = new DragSource(control, style);
		// Drag sources use the same shared listener as the drop targets.
		source.addDragListener(commonDragDropInitListener);
		source.setTransfer(new Transfer[] {FileTransfer.getInstance()});
		return source;
	}
	
	/**
	 * Ask a prompt and return if user agree to add Drag'n'Dropped elements to the media lib.
	 * 
	 * @return If user really wants to do it.
	 */
	protected final boolean promptDropFiles() {
		MessageBox dialog = new MessageBox(getShell(), SWT.APPLICATION_MODAL | SWT.OK | SWT.CANCEL | SWT.ICON_INFORMATION);
		dialog.setText(LocaleMessageManager.getInstance().getMessage("$ui.AddMediaToLib")); //$NON-NLS-1$
		dialog.setMessage(LocaleMessageManager.getInstance().getMessage("$ui.AddMediaToLibPrompt")); //$NON-NLS-1$

		// Only OK confirms. Cancel or closing the dialog counts as a refusal.
		switch (dialog.open()) {
		case SWT.OK:
			return true;
		default:
			return false;
		}

	}

	
	/**
	 * {@inheritDoc}
	 */
	public final boolean canClose() {
		return true;
	}

	/**
	 * A mechanism to free resources.
	 */
	public final void close() {
		// Syncs are stopped, and the actions refreshed, before the library is saved.
		stopAll();
		mediaLib.saveIfNeeded();
	}
	
	/**
	 * Init Medialib specific listeners.
	 */
	protected abstract void initMediaLibListeners();

	/**
	 * Return all selections.
	 * 
	 * @return Current selection 
	 */
	public final Vector<MediaReference> getSelection() {
		return mediaLib.getFullSelection();
	}

	/**
	 * {@inheritDoc}
	 */
	protected final void initParameters(Hashtable<String, String> parameters) {
		initialized = false;
	}

	/**
	 * {@inheritDoc}
	 */
	public final void changeLanguage() {
		mediaLib.changeLanguage();
	}
	
	/**
	 * {@inheritDoc}
	 */
	public final void onTabSwitch() {
		// initialized only once, at tab switch
		if (!initialized) {
			initialized = true;
			// rescan without blocking.
			// This will check if the Media list is empty or not.
			rescanList(false);
			// When no media folder is defined, the user is asked whether to configure folders. Any
			// answer other than OK leaves them unset.
			if (!mediaLib.getMediaDir().isDefined()) {
				MessageBox dialog = new MessageBox(getShell(), SWT.APPLICATION_MODAL
						| SWT.OK | SWT.CANCEL | SWT.ICON_QUESTION);
				dialog.setText(LocaleMessageManager.getInstance().getMessage("$ui.InitFoldersPromptTitle")); //$NON-NLS-1$
				dialog
						.setMessage(LocaleMessageManager.getInstance().getMessage("$ui.InitFoldersPromptMessage")); //$NON-NLS-1$

				switch (dialog.open()) {
				case SWT.OK:
					mediaLib.promptFolders();
					break;
				}
			}
		}

		// this should set the feature set on tab switch
		selectionChange();
	}
	
	/**
	 * {@inheritDoc}
	 */
	public final void selectionChange() {
		// disable everything while scanning
		if (getMediaLib().isScanning()) {
			getActiveAction().setPlayEnabled(false);
			getActiveAction().setDeleteEnabled(false);
			getActiveAction().setRenameEnabled(false);
			getActiveAction().setSearchEnabled(false);
			((MediaLibActiveAction) getActiveAction()).setSyncEnabled(false);
			((MediaLibActiveAction) getActiveAction()).setConfigFoldersEnabled(false);
			((MediaLibActiveAction) getActiveAction()).setSendToEnabled(false);
		}
		else {
			// Configure Folders is enable only if not scanning
			((MediaLibActiveAction) getActiveAction())
					.setConfigFoldersEnabled(true);

			// Check selection to see what to enable
			Vector selection = getSelection();
			// Check if all tracks are syncing to know if we should disable
			// delete and refresh
			boolean hasSync = false;
			boolean playing = false;
			boolean selectionSynced = true;
			boolean hasItemOnTargetDevice = false;
			// selectionSynced stays true only if every selected item is syncing, so an empty
			// selection also leaves it true. Sync is still blocked by the selectionSize > 0 check.
			for (Iterator iter = selection.iterator(); iter.hasNext();) {
				MediaReference mediaReference = (MediaReference) iter.next();
				ItemIdentifier currentItem = new ItemIdentifier(this.getWalletId(), mediaReference.getId());
				if (currentItem != null) {
					if (getTopUI().isSyncing(currentItem)) {
						hasSync = true;
					}
					else {
						selectionSynced = false;
					}
					if (!playing && getTopUI().isPlaying(currentItem)) {
						playing = true;
					}
				}
				// Once one selected media is found on the current device, the rest are not
				// checked.
				if (!hasItemOnTargetDevice) {
					hasItemOnTargetDevice = mediaLib.checkItemOnCurrentDevice(mediaReference, false);
				}
			}

			// Play a single item only, and only if the play syncher is not full
			int selectionSize = selection.size();
			// Play needs exactly one item that is neither playing nor syncing, and the play
			// syncher must not be full.
			if (selectionSize == 1 && !playing && !hasSync) {
				getActiveAction().setPlayEnabled(
						!SystemProperties.getInstance().getSyncherPlay()
								.isFull());
			}
			else {
				getActiveAction().setPlayEnabled(false);
			}

			// Sync, delete and send to are only enabled if the focus is on the medias
			boolean hasFocus = false;
			// Focus counts only on a live media list, the thumbnail viewer, the filter tree with
			// an album, artist, genre or folder chosen, or the playlist tree with a playlist
			// chosen.
			hasFocus |= getMediaLib().getMediaList() != null
					&& !getMediaLib().getMediaList().isDisposed()
					&& getMediaLib().getMediaList().isFocusControl();
			hasFocus |= getMediaLib().getThumbnailViewer() != null
					&& getMediaLib().getThumbnailViewer().isFocusControl();
			hasFocus |= getMediaLib().getFilterTree() != null
					&& getMediaLib().getFilterTree().hasFocus()
					&& (getMediaLib().getFilterTree().getCurrentAlbum() != null
							|| getMediaLib().getFilterTree()
									.getCurrentArtist() != null
							|| getMediaLib().getFilterTree().getCurrentGenre() != null 
							|| getMediaLib().getFilterTree().getCurrentFolder() != null
							);
			hasFocus |= getMediaLib().getPlaylistTree() != null
					&& getMediaLib().getPlaylistTree().hasFocus()
					&& getMediaLib().getPlaylistTree().getCurrentPlayList() != null;

			// Only enable synchronize if the focus is on the medias
			((MediaLibActiveAction) getActiveAction())
					.setSyncEnabled(selectionSize > 0
							&& hasFocus && !selectionSynced && !playing && supportedDevice);
			((MediaLibActiveAction) getActiveAction()).setSelectedItems(selectionSize);

			// same for delete, and only if not syncing
			getActiveAction().setDeleteEnabled(
					(!hasSync && hasFocus && hasItemOnTargetDevice) || canSpecificallyDelete());

			// same for rename
			getActiveAction().setRenameEnabled(canRename());

			// Search if not scanning
			getActiveAction().setSearchEnabled(
					!getMediaLib().isScanning()
							&& getMediaLib().getMediaDir().countAllMedia() > 0);

			// Send to only allowed if the feature is supported
			((MediaLibActiveAction) getActiveAction())
					.setSendToEnabled(
							((selectionSize > 0 && hasFocus) )
									&& SystemProperties.getInstance().hasFeatureSendTo());
			
		}
				
		// The top UI sees the updated action set before the selection listeners, such as the media
		// details panel, are notified.
		getTopUI().selectionChange(getActiveAction());		
		// Notify the selection listeners
		new ItemSelectionEvent(this).fire(eventSelectionListeners);
	}

	/**
	 * Gives the subclasses a chance to enable the rename subroutine.
	 * 
	 * @return true if we should allow rename.
	 */
	protected abstract boolean canRename();
	
	/**
	 * Gives subclasses a chance to specifically change what should be deleted in a specific context.
	 * 
	 * @return true if delete should call a specific delete method.
	 */
	protected abstract boolean canSpecificallyDelete();
	
	/**
	 * Stop the synchronization of this media lib's items.
	 */
	public final void stopAll() {
		getTopUI().stopSync(new ItemIdentifier(getWalletId()));
		selectionChange();
	}

	/**
	 * Left the play of players to sub classes
	 */
	public abstract void playerPlay();
	
	/** 
	 * Left the pause of players to sub classes
	 */
	public abstract void playerPause();
	
	/**
	 * Left the stop of players to sub classes
	 */
	public abstract void playerStop();

    /**
     * Update UI against device events.
     * 
     * @param newDevice
     *            - Device UI name
     */
    public final void changeDevice(String newDevice) {
    	// Device changes may arrive before a media lib is attached. Until then they are ignored.
    	if (mediaLib != null) {
    		setSupportedDevice(newDevice);
    		mediaLib.updateList();
    	}
    }

    /**
     * Update UI against device events.
     */
    public final void changeDisk() {
    	if (mediaLib != null) {
    		mediaLib.updateList();
    	}
    }
    
    /**
     * Change supported device according to the later.
     * 
     * @param deviceUI
     */
    protected final void setSupportedDevice(String deviceUI) {
    	// The flag is reset first, so a null id or an unknown device always leaves the device
    	// unsupported. The device is supported if it accepts any one of the media lib's possible
    	// outputs.
    	supportedDevice = false;
    	if (deviceUI != null) {
    		DeviceFormat deviceFormat = this.getTopUI().getAllRepo().getDeviceRepository().getDeviceById(deviceUI);
    		if (deviceFormat != null) {
    			for (OutputType type : mediaLib.getPossibleOutputs()) {
    				supportedDevice |= deviceFormat.isSupported(type);
    			}
    		}
    	}
    }
    
    /**
     * Attach UI listeners and stuff all Media Libs need.
     */
    protected final void commonMainInterface() {
    	// update the actions when a side bar item gets or loses focus
    	if (getSideTab() != null)  {
    		getSideTab().addSideBarListener(new SideBarAdapter() {   
        		public void itemReceiveFocus(SideBarEvent e) {
        			selectionChange();
        		}
        		public void itemLooseFocus(SideBarEvent e) {
        			selectionChange();
        		}
        	});
    	}
    	
    	// Syncher listener to update when synchronization is finished.
    	SyncherAdapter listener = new SyncherAdapter() {
    		public void syncherAddedJob(SyncherEvent event) {
    			ISyncable source = (ISyncable) event.getSource();
    			// Only jobs whose item belongs to this wallet are reported, because the same
    			// synchers serve every wallet.
    			if (source != null && source.getItemId() != null && getWalletId().equals(source.getItemId().getWalletId())) {
    				setProgress(source.getItemId(), 16, 0, 1, source.getExecCtxt());
    			}
    		}
    		public void syncherEmpty(SyncherEvent event) {
    			checkRefreshSync();
    		}
    		public void syncherEndJob(SyncherEvent event) {
    			ISyncable source = (ISyncable) event.getSource();
    			// Only cancelled jobs of this wallet report the end state. Normal completion is
    			// reported through the document's own progress events.
    			if (source != null && source.wasCanceled() && source.getItemId() != null && getWalletId().equals(source.getItemId().getWalletId())) {
    				setProgress(source.getItemId(), 16777216, 100, 13, source.getExecCtxt());
    			}
    		}
    	};
    	// The same listener is registered on both the sync and the copy syncher. Each call of
    	// commonMainInterface registers a new one.
    	SystemProperties.getInstance().getSyncherSync().addEventListener(listener);
    	SystemProperties.getInstance().getSyncherCopy().addEventListener(listener);
    	
    	initCheckDeviceTask();
    }
    
    /**
     * Install UI Listeners if not already there.
     */
    private void initCheckDeviceTask() {
    	// Install listeners if not already there.
		if(!deviceEventsInstalled) {
			getTopUI().addDeviceEventListener(new DeviceAdapter() {
				public void devicePlugged(DeviceEvent event) {
					deviceEventUpdateMediaLib(event);
				}
				public void deviceRootsChanged(DeviceEvent event) {
					deviceEventUpdateMediaLib(event);
				}
				public void deviceUnplugged(DeviceEvent event) {
					deviceEventUpdateMediaLib(event);
				}
				public void deviceContentChanged(DeviceEvent event) {
					deviceEventUpdateMediaLib(event);
				}
			});
			deviceEventsInstalled = true;
		}
    }
    
    /**
     * Get the device content when detect a plug or unplug
     * 
     * @param event - the device event
     */
    private void deviceEventUpdateMediaLib(DeviceEvent event) {
    	//Notify UI for updates.
    	if(getShell().isDisposed()) {
    		return;
    	}
		// Update the list when the event is coming from the selected device,
		// otherwise rescan when the local computer changed
		boolean selectedDevice = getTargetDeviceInstance() == (DeviceInstance) event.getSource();
		if (selectedDevice) {			
			// Device events are handled by posting to the UI thread. Disposal is checked again
			// inside the runnable, since the shell may close before it runs.
			getShell().getDisplay().asyncExec(new Runnable() {
				public void run() {
					if (!getShell().isDisposed()) {
						mediaLib.updateList();
						
						//Update the side tab titles
						updateSideTab();
					}
				}
			});
		} else {
			if ((((DeviceInstance) event.getSource()).isLocalComputer())
				&& (event.data != 1) // not synchronizing -> a MediaLib rescan is then needed
				) {
				getShell().getDisplay().asyncExec(new Runnable() {
					public void run() {
						if (!getShell().isDisposed()) {
							rescanList(false);
						}
					}
				});
			}
		}
    }
	
	/**
	 * Play current selection.
	 */
	public abstract void playItems();

	/**
	 * Prepare playlist and play selected medias. 
	 * @param medias Medias to play
	 */
	public abstract void playItems(Collection<MediaReference> medias);
	
	/**
	 * Transfer selection to the selected device.
	 */
	public final void transferSelectionToTargetDevice() {
		transferMediasToTargetDevice(getSelection(), null);
	}

	/**
	 * Transfer medias to the destination device.
	 * 
	 * @param medias
	 *            The files to send.
	 * @param options
	 *            The transfer options.
	 */
	public final void transferMediasToTargetDevice(Collection<MediaReference> medias, TransferOptions options) {
		// A null or empty collection returns at once, before any device check, dialog or temporary
		// file.
		if (medias == null || medias.size() == 0) {
			return;
		}
		
        // Nothing is transferred unless the top UI accepts the current device.
        if (!getTopUI().checkCurrentDevice(false, true)) {
            return;
        }
		
		// Remove if it is hidden but show all is not enable
		Vector selection = new Vector(); 
		// Hidden medias are dropped unless the media lib is in show-all mode. The wallet may
		// therefore be written with no Flow elements at all.
		for (MediaReference flow : medias) {
			if (!flow.isHidden() || mediaLib.isShowAll()) {
				selection.add(flow);
			}
		}
        
		// Create a temporary flow document based on the current selection.
		String tempPath = SystemProperties.getInstance().getTempPath();
		// The temporary document name is the current time in milliseconds plus ".iwt" in the temp
		// path, e.g. "<temp>1700000000000.iwt".
		Date now = new Date();
		String walletPath = tempPath + now.getTime() + ".iwt";
		// The selection is written to a temporary wallet file and then loaded back as a
		// DDDocument. The transfer always runs through that document, never directly on the
		// MediaReferences.
		if (saveAsWallet(walletPath, selection)) {
			
			// Now create an new context loaded from it.
			DDDocument flow = DocumentLoader.loadDocument(getTopUI()
					.getAllRepo(), walletPath);
			
			// Apply the transfer options.
			flow.getDocState().setTransferOptions(options);
			
			// Register for Progress event, register to end
			setProgressListener(flow);
			
			// Set the state to "SYNCING"
			((MediaLibActiveAction) getActiveAction()).setSyncing(true);
			getTopUI().getStatusBarUI().setText("$ui.StatusBarSyncing"); //$NON-NLS-1$
			setSyncListeners(flow);
			// Set the flag "For Refresh"
			flow.setForRefresh(true);
			// Set the flag "For Sync"
			flow.setForSync(true);
			// Execute the new wallet (This should start the thread loop)
			flow.execute(getTargetDeviceInstance());
			selectionChange();
		}
		else {
			MessageBox dialog = new MessageBox(getShell(),
					SWT.APPLICATION_MODAL | SWT.OK | SWT.ICON_ERROR);
			dialog.setText(LocaleMessageManager.getInstance().getMessage(
					"$ui.Error")); //$NON-NLS-1$
            String[] messageArgs = {walletPath, tempPath};
            dialog.setMessage(LocaleMessageManager.getInstance().getMessage(
                    "$ui.CantSaveTemp", messageArgs)); //$NON-NLS-1$
			dialog.open();
		}
		// Delete the temp document
		File wallet = new File(walletPath);
		wallet.delete();
	}
		
	/**
	 * Save a list of Medias as a wallet.
	 * 
	 * @param file
	 *            File to write.
	 * @param medias
	 *            Medias to be exported.
	 * @return Status of operation.
	 */
	protected final boolean saveAsWallet(String file, Collection<MediaReference> medias) {
		boolean isOkSave;
		try {
			DOMImplementationRegistry registry = DOMImplementationRegistry
					.newInstance();

			// A missing registry makes the save fail without writing anything.
			if (registry == null) {
				return false;
			}

			// Create the XML document
			DOMImplementation domimp = (registry
					.getDOMImplementation("XML 1.0")); //$NON-NLS-1$
			Document doc = domimp.createDocument("", "Wallet", null); //$NON-NLS-1$ //$NON-NLS-2$
			// Methods to create temp DOM document
			saveCurrentWallet(doc, medias);
			XMLWriter writer = new XMLWriter();
			writer.setDocument(doc);
			isOkSave = writer.writeDoc(file);
		}
		catch (Exception e) {
			// Any exception while building or writing the document is recorded on the MessageStack
			// and reported as a failed save, not rethrown.
			MessageStack.getInstance().addException(e);
			MessageInfo info = new MessageInfo(2,
					"ERR-DD-XML002", "$err.ProblemSavingXML", file); //$NON-NLS-1$ //$NON-NLS-2$
			info.addDetail(e.getMessage());
			MessageStack.getInstance().addMessage(info);
			isOkSave = false;
		}
		return isOkSave;
	}
	
	/**
	 * Save current Media selection to an XML in a DOM document.
	 * 
	 * @param doc
	 * @param medias
	 */
	protected final void saveCurrentWallet(Document doc, Collection<MediaReference> medias) {
		
		Element rootElement = doc.getDocumentElement();

		// Set the main atributes
		rootElement.setAttribute("uid", getWalletId()); //$NON-NLS-1$
		// lastedit is the current time in milliseconds since the epoch.
		rootElement.setAttribute("lastedit", String.valueOf(new Date() //$NON-NLS-1$
				.getTime()));
		rootElement.setAttribute("name", "Temp Transfer MediaLib"); //$NON-NLS-1$ //$NON-NLS-2$
		rootElement.setAttribute("city", ""); //$NON-NLS-1$ //$NON-NLS-2$
		rootElement.setAttribute("device", getTopUI() //$NON-NLS-1$
				.getCurrentDevice());

		// Grab the userid transfered
		String userId = ApplicationProperties.getInstance().getValue(
				USERNAME);
		// The author attribute is written only when the USERNAME property is set.
		if (userId != null) {
			rootElement.setAttribute("author", userId); //$NON-NLS-1$
		}

		// Iterate over selection
		for (MediaReference media : medias) {
			// Each media becomes a Flow, with refid MEDIAFILEFLOWID, a History child that keeps
			// neither source nor output, and an Input with id "1" that carries the media path.
			Element mediaElement = doc.createElement("Flow"); //$NON-NLS-1$
			mediaElement.setAttribute("uid", media.getId()); //$NON-NLS-1$
			mediaElement.setAttribute("refid",MediaLibUI.MEDIAFILEFLOWID); //$NON-NLS-1$
			mediaElement.setAttribute("name", media.getTitle()); //$NON-NLS-1$
			mediaElement.setAttribute("file","flow_medialib.xml"); //$NON-NLS-1$ //$NON-NLS-2$

			Element history = doc.createElement("History"); //$NON-NLS-1$
			history.setAttribute("KeepSource", Boolean.toString(false)); //$NON-NLS-1$
			history.setAttribute("KeepOutput", Boolean.toString(false)); //$NON-NLS-1$
			history.setAttribute("Refresh", Integer.toString(0)); //$NON-NLS-1$
			mediaElement.appendChild(history);

			rootElement.appendChild(mediaElement);

			Element mediaInput = doc.createElement("Input"); //$NON-NLS-1$
			mediaInput.setAttribute("id", "1"); //$NON-NLS-1$ //$NON-NLS-2$
            mediaInput.setAttribute("value", media.getPath()); //$NON-NLS-1$
			mediaElement.appendChild(mediaInput);
		}
	}
	
	/**
	 * Forward the progress events of a document to the UI.
	 * @param flow
	 */
	protected final void setProgressListener(DDDocument flow) {
		flow.addEventListener(new ProgressAdapter() {
			public void progress(ProgressEvent e) {
				setProgress(e.getItemId(), e.getProgressPhase(), e.getProgressValue(), e.getProgressType(), (IExecutionContext) e.getExecCtx());
			}
		});
	}
	
	/**
	 * Set the synch listeners 
	 * @param flow
	 */
	private void setSyncListeners(DDDocument flow) {
		flow.addEventListener(new DocumentStateAdapter() {
		
			public void itemRendered(DocumentStateEvent e) {
				if (!getShell().isDisposed()) {
					// Document events are posted to the UI thread, and only while the shell is
					// alive.
					getShell().getDisplay().asyncExec(new Runnable() {
						public void run() {
							selectionChange();
						}
					});
				}
			}
		
			public void itemSynched(DocumentStateEvent e) {
				if (!getShell().isDisposed()) {
					getShell().getDisplay().asyncExec(new Runnable() {
						public void run() {
							// The device status of the synced media is reset before the actions
							// are recomputed, so delete and sync see the new state.
							mediaLib.getMediaStatus(e.getItemId().getFlowId()).resetOnDevice();
							selectionChange();
						}
					});
				}
			}
		});
	}
	
	/**
	 * Set progress with troughput.
	 * @param itemId
	 * @param step
	 * @param value
	 * @param format
	 * @param execCtx
	 */
	private void setProgress(final ItemIdentifier itemId, final int step, final long value, final int format, final IExecutionContext execCtx) {
		//get times for this itemid and current time.
		Long savedTime = uiUpdateTasksTimes.get(itemId);
		//current time.
		long now = System.nanoTime();
		//if we have a blocking message, always make it fast.
		boolean forceFastDisplay = ((format & 4) == 4) ;
		
		//Update GUI only if minimum delay elapsed, or force it if necessary
		if (savedTime == null || (now - savedTime > UPDATEUIDELAY) || forceFastDisplay) {
			//if we have a dominant event, stop this event from being redrawn again.
			if (forceFastDisplay){
				// A forced update clears the saved time instead of storing it, so the next update
				// for this item is always shown, whatever its timing.
				uiUpdateTasksTimes.remove(itemId);
			} else {
				// set saved new time.
				uiUpdateTasksTimes.put(itemId, now);
			}
			//check if progressing can be updated
			if (!getShell().isDisposed()) {
				//only the latest task registered for this item updates the progress
				Runnable progressTask = new Runnable() {
    				public void run() {
    					// Only the runnable last stored for this item in uiUpdateTasks pushes the
    					// progress. A task superseded by a newer one from another thread does
    					// nothing.
    					if (uiUpdateTasks.get(itemId) == this) {
    						mediaLib.setProgress(itemId, step, value, format, execCtx);
    					} 
    				}
    			};
    			//save the dominant task.
    			uiUpdateTasks.put(itemId, progressTask);
    			//and execute it.
    			getShell().getDisplay().syncExec(progressTask);
			} 
		} 
	}
	
	/**
	 * Delete the selection on the current device
	 * @return true if removing successful, false otherwise
	 */
	public final boolean removeSelectionFromTargetDevice() {
		// The playlist only bundles the selection for removal. Tracks are numbered "0", "1", "2"
		// in selection order.
		PlayList pl = new PlayList("dummy"); //$NON-NLS-1$
		Vector medias = mediaLib.getFullSelection();
		int count = 0;
		for (Iterator iter = medias.iterator(); iter.hasNext();) {
			MediaReference media = (MediaReference) iter.next();
			ItemIdentifier id = new ItemIdentifier(getWalletId(), media.getId(), 0);			
			PlayListTrack track = new PlayListTrack(String.valueOf(count++), media, id);
			pl.addTrack(track);
		}
		return getTopUI().removeFromDevice(pl, getTargetDeviceInstance());
	}

	/**
	 * Delete a playlist on the current device.
	 * @param playlist - the playlist to delete
	 * @return true if removing successful, false otherwise
	 */
	public final boolean removePlaylistFromCurrentDevice(PlayList playlist) {
		Vector tracks = playlist.getTracks();  
		// remove selection if not empty
		if (tracks != null && tracks.size() > 0) {
			getTopUI().removeFromDevice(playlist, getTargetDeviceInstance());
		}
		return getTopUI().removePlaylistFromDevice(playlist.getName(), getTargetDeviceInstance());
	}

	/**
	 * Select all medias.
	 */
	public final void selectAll() {
		mediaLib.selectAll();		
	}
	
	public abstract IMainMenuPart getMainMenuPart();

	// Used if removeCurrent from main method in UI
	public final void deleteCurrent() {
		if (canSpecificallyDelete()) {
			specificallyDelete();
		} 
		else {
			mediaLib.removeSelectionFromTargetDevice();
		}
	}

	/**
	 * Delete some items that we should do particularly.
	 */
	public abstract void specificallyDelete();
	
	// Used if renameCurrent from main method in UI
	public final void renameCurrent() {
		renameCurrentSelection();
	}

	/**
	 * Rename the current selection.
	 */
	protected abstract void renameCurrentSelection();
	

	// Used if refreshCurrent from main method in UI
	public final void refreshCurrent() {
		rescanList(false);
	}

	// Used if copyCurrent from main method in UI
	public final void copyCurrent() {
	//unimplemented.
	}

	// Used if pasteClipboard from main method in UI
	public final void pasteClipboard() {
	//unimplemented.
	}

	// Used if isAllowed from main method in UI
	public abstract boolean isAllowed();
	
	/**
	 * @return true while the synchronization is still running
	 */
	public final boolean checkRefreshSync() {
		// Check if syncing
		if (
				((MediaLibActiveAction) getActiveAction()).isSyncing()
				) {
			// Update the syncing state from the running sync jobs
			ItemIdentifier walletItem = new ItemIdentifier(getWalletId());
			boolean stillSyncing = getTopUI().isSyncing(walletItem);
			((MediaLibActiveAction) getActiveAction()).setSyncing(stillSyncing);
			if (!stillSyncing) {
				// Recheck disk stuff if necessary
				getShell().getDisplay().asyncExec(new Runnable() {
					public void run() {
						selectionChange();
					}
				});
				// Returns false both when no sync was marked and when the marked sync has just
				// finished. In the latter case the syncing flag is cleared.
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * Getter for compMain.
	 * @return the compMain
	 */
	public final Composite getPaneContent() {
		return compMain;
	}

	/**
	 * Setter for compMain.
	 * @param compMain the compMain to set
	 */
	public final void setPaneContent(Composite compMain) {
		this.compMain = compMain;
	}

	/**
	 * @return Returns the mediaLib.
	 */
	public final MediaLib getMediaLib() {
		return mediaLib;
	}

	/**
	 * @param mediaLib The mediaLib to set.
	 */
	public final void setMediaLib(MediaLib mediaLib) {
		this.mediaLib = mediaLib;
	}

	/**
	 * Drag and drop audio files (coming from Outside) to sync.
	 */
	public final void dropFiles(DropTargetEvent event, boolean isThereConfirmation, boolean isThereSynch){

        //get files list from DropTargetEvent object
    	
        String[] files= null;
        if(FileTransfer.getInstance().isSupportedType(event.currentDataType)){
        	files = (String[])event.data;
            }
        
        //detect the drop operation
        boolean hasLinked = ((event.detail & DND.DROP_LINK) == DND.DROP_LINK);
        boolean hasMoved = ((event.detail & DND.DROP_MOVE) == DND.DROP_MOVE);
        boolean hasCopied = ((event.detail & DND.DROP_COPY) == DND.DROP_COPY);
    
        // check if the files have to be added to the media lib
        boolean isAdding = hasMoved || ((hasLinked || hasCopied) && commonDragDropInitListener.getDragSourceControl() == null);
        	
        //check if the event has been performed on the playlist tree
        // or on current playlist (Link or Move)
        boolean toPlaylist = false;
        String playlist = null;
        if (mediaLib.getPlaylistTree() != null) {
        	// A link onto the playlist tree's own drop target goes to the playlist under the drop
        	// coordinates. Otherwise a move or link goes to the playlist currently selected in the
        	// tree, if there is one.
        	toPlaylist |= hasLinked && (mediaLib.getPlaylistTree().getDropTarget() == event.getSource());
	        if(toPlaylist) {
	        	playlist = mediaLib.getPlaylistTree().getPlaylistName(event.x,event.y);
	        } else {
	        	toPlaylist |= (hasMoved || hasLinked) && (mediaLib.getPlaylistTree().getCurrentPlayList() != null);
	        	if (toPlaylist) {
	        		playlist = mediaLib.getPlaylistTree().getCurrentPlayList();
	        	}
	        }
        }
        	
        // isThereSynch forces a sync. Otherwise only a link dropped on the sync target's drop
        // target syncs.
        boolean toSync = isThereSynch | (hasLinked && mediaLib.getSyncTarget() != null && mediaLib.getSyncTarget().getDropTarget() == event.getSource());

        //if the data was droped in data structure, launch the corresponding behaviour that are linked to this structure      
        if((files != null) && (files.length>0)){
        	// Cancelling the confirmation returns before anything happens, including the sync and
        	// playlist steps. The prompt is shown only when files would be added to the library.
        	if(isThereConfirmation && isAdding && !promptDropFiles()) {
				return;
        	}
        		
        	// main list
        	if (isAdding) {
            	// Files are added to the library before the playlist step, because
            	// droppedToPlaylist looks them up in the media directory and skips any path it
            	// cannot find there.
            	droppedFromOutside(files);
        	
	        	// Set the media selection manually.
	        	if (!toPlaylist) {
	        		Vector medias = mediaLib.getMediaReferencesFromFiles(files);
		        	if (mediaLib.getFilterTree() != null) {
		        		// The filter tree is cleared first so the new selection set on the media
		        		// list is not narrowed by an older filter.
		        		mediaLib.getFilterTree().deselectAll();
		        	}
		        	mediaLib.setSelection(medias);
	        	}
        	}
        	
        	if (toSync) {
	        	droppedForSync(files);
	        }
        	
        	if (toPlaylist) {
	        	
	        	droppedToPlaylist(playlist, files);
	        	
	        	// Set the media selection manually.
	        	if (isAdding && playlist != null) {
	        		Vector medias = mediaLib.getMediaReferencesFromFiles(files);
	        		mediaLib.getPlaylistTree().selectPlaylist(playlist);
		        	mediaLib.setSelection(medias);
	        	}
	        }      

        }
    }
	
	/**
     * Add a new elements coming from out of media lib UI.
     * 
     * @param files - The concerned elements
     */
    private void droppedFromOutside(String[] files){
        
    	boolean hasAdded = false;
    	
    	// Extensions allowed.
    	Vector extensions = mediaLib.getAllowedExtensions();
    	
        for (int i = 0; i < files.length; i++) {
            if (files[i] != null) {
            	File inputFile = new File(files[i]);
            	if(inputFile.isDirectory()) {
            		hasAdded |= mediaLib.addMediaFolder(inputFile.getAbsolutePath(),true);
            	}
            	else {
            		// The extension is the text after the last dot, lower-cased: "Song.MP3" gives
            		// "mp3". A name with no dot is compared whole. Directories are added without
            		// any extension check.
            		if (extensions.contains(files[i].substring(files[i].lastIndexOf('.') + 1).toLowerCase())) {
            			hasAdded |= mediaLib.addMediaFile(inputFile.getAbsolutePath());
            		}
            	}
            }
        }
        // The library event, with a blocking rescan, is fired only if at least one folder or file
        // was accepted.
        if(hasAdded) {
        	// Tell the MediaLib that we have an event, with a blocking rescan.
			MediaLibEvent mediaLibEvent = mediaLib.getMediaLibEvent(0);
			mediaLibEvent.forceBlockingRescan = true;
			getTopUI().fireMediaLibEvent(mediaLibEvent);
        }
            
    }
    
    /**
     * Add them to Sync. 
     * @param files
     */
    private void droppedForSync(String[] files) {
		transferMediasToTargetDevice(mediaLib.getMediaReferencesFromFiles(files), null);
    }
    
    /**
     * Add new elements to the current playlist.
     * 
     * @param currentPl - name of the currentPlaylist 
     * @param files - Elements to be moved to playlist
     */
    private void droppedToPlaylist(String currentPl, String files[]) {
    	MediaLibDirectory mediaDir = mediaLib.getMediaDir();
    	IPlaylistDirectory playlistDir = mediaLib.getPlaylistDir();
    	PlaylistTree plt = mediaLib.getPlaylistTree();
        if(playlistDir != null) {
        	// With no playlist named and none existing, a new playlist is created and the first
        	// one is used. If playlists exist but none was named, currentPl stays null and nothing
        	// is added.
        	if (currentPl == null) {
        		if (playlistDir.getPlaylists().size() == 0) {
        			plt.addNewPlaylist();
        			currentPl = playlistDir.getPlaylists().iterator().next();
        		}
        	}
        	if(currentPl != null) {
        		for (int i = 0; i < files.length; i++) {
        			File inputFile = new File(files[i]);
        			if(inputFile.isDirectory()) {
        				// A dropped directory adds every media the directory knows under that
        				// sub-folder. Null entries are skipped.
        				Collection mediaRefs = mediaDir.getMediasBySubFolder(files[i]);
        				for (Iterator iter = mediaRefs.iterator(); iter.hasNext();) {
							MediaReference media = (MediaReference) iter.next();
							if (media != null) {
								playlistDir.addMediaToPlaylist(currentPl, media);
							}
						}
        			}
        			else {
        				MediaReference track = mediaDir.getMediaFromPath(files[i]);
        				if (track != null) {
        					playlistDir.addMediaToPlaylist(currentPl, track);
        				}
        			}	
        		}
        		playlistDir.save();
        		plt.updatePlaylistName(currentPl);
        		// The media list is refilled only when the target playlist is the one currently
        		// shown.
        		if (currentPl.equals(plt.getCurrentPlayList())) {
        			mediaLib.fillMediaList();
        		}
        	}
        }
    }

    /**
     * Add a listener for current selection change.
     * @param l the listener
     */
    public final void addSelectionEventListener(ItemSelectionListener l) {
    	if (l != null) {
    		eventSelectionListeners.add(l);
    	}
    }


	/**
	 * Add Side Tab. (Title, Description etc ...)
	 */
	protected abstract void addSideTab();	
	
	/**
	 * Fill SideTab with Playlist Tree UI.
	 * The Side Tab does not contain the playlist tree by
	 * default.
	 */
	protected final void addPlaylistTreeToSideTab() {
		
		addSideTab();
		
		// Setup! PlaylistTree has a List, so a composite is necessary.
		Composite compo = new Composite(
				getSideTab().getParentForControls(false), SWT.NONE);
		Skinner.getInstance().skinThis(".sideitem", compo); //$NON-NLS-1$
		
		PlaylistTree plt = new PlaylistTree(this,getSideTab());
		plt.setControl(compo);
		plt.createUI();
		plt.initPlaylistTree();
		
		// Add selection listener to fill MediaList with selection
		plt.getList().addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				mediaLib.fillMediaList();
			}
		});
	    // The playlist tree is added with -1 as its height and then collapsed as the last side
	    // item.
	    getSideTab().addItem(plt, plt.getTitle(), null, -1);
	    getSideTab().setExpanded(getSideTab().getItemCount() - 1, false);
	    getSideTab().addSideBarListener(new SideBarAdapter() {
	    	public void itemReceiveFocus(SideBarEvent e) {
	    		// Focusing the playlist tree clears the filter tree selection, so the media list
	    		// shows the playlist contents and not a filtered set.
	    		if (e.getItem() == mediaLib.getPlaylistTree() && mediaLib.getFilterTree() != null) {
	    			mediaLib.getFilterTree().deselectAll();		    			
	    		}
	    	}
	    });	    
	    // The media lib learns of the tree only after it is fully built and wired.
	    mediaLib.setPlaylistTree(plt);
	}
	
	/**
	 * Add media details on the side bar.
	 */
	protected final void addMediaDetailsToSideTab() {
		
		addSideTab();
		
		// Side bar item container
		Composite compo = new Composite(
				getSideTab().getParentForControls(false), SWT.NONE);
		Skinner.getInstance().skinThis(".sideitem", compo); //$NON-NLS-1$

		// Setup and display media details
		mediaDetails = new MediaDetails(this,getSideTab());
		mediaDetails.setControl(compo);
		mediaDetails.createUI();
		getSideTab().addItem(mediaDetails, mediaDetails.getTitle(), null, MEDIADETAILSHEIGHT);

		// Update details on media change.
		addSelectionEventListener(new ItemSelectionListener() {
			public void selectionChanged(ItemSelectionEvent event) {
				mediaDetails.fillDetails(getSelection());
			}
		});
	}
	
	protected final void addSyncTargetToSideTab() {
		addSideTab();
		Composite compo = new Composite(
				getSideTab().getParentForControls(false), SWT.NONE);
		Skinner.getInstance().skinThis(".sideitem", compo); //$NON-NLS-1$
		
		SyncTarget syncTarget = new SyncTarget(this,getSideTab());
		syncTarget.setControl(compo);
		syncTarget.createUI();
	    getSideTab().addItem(syncTarget, syncTarget.getTitle(), null, SYNCTARGETFIXEDHEIGHT);
	    getMediaLib().setSyncTarget(syncTarget);
	}

	/**
     * @see MainPane#search()
     */
	public final void search(){
		// Show the search bar
		getMediaLib().showFilter(true);
		// Force the set focus
		getMediaLib().getSearchFilter().setFocus();
		selectionChange();
	}

	public final QueueElement getQueueElement(ItemIdentifier id) {
		// Items from other wallets get null.
		if (id.getWalletId().equals(getWalletId())) {
			return getMediaLib().getQueueElement(id);
		}
		return null;
	}

    public final void transferItems(Vector<ItemIdentifier> itemIDs) {
        Vector medias = new Vector();
        for (ItemIdentifier id : itemIDs) {
            //test only items of the corresponding doc.
            if (id.getWalletId().equals(getWalletId())) {
                MediaLibDirectory libdir = getMediaLib().getMediaDir();
                String refid = id.getFlowId();
                MediaReference media = libdir.getMediaFromId(refid);
                if (media != null) {
                    medias.add(media);
                }
            } 
            
        }
        transferMediasToTargetDevice(medias, null);
    }

	// Externals refresh

	/**
	 * Toggle audio or picture list
	 */
	public final void toggleList() {
		if (mediaLib != null) {
			mediaLib.toggleList();
		}
	}

	/**
	 * Rescan comprehension for medialib. 
	 * @param mandatory True if a mandatory need to restart refresh.
	 */
	public final void rescanList(boolean mandatory) {
		getMediaLib().rescanList(mandatory);
	}

	/**
	 * Rescan the medialib and update the list of images
	 * @param mandatory True if a mandatory need to restart refresh.
	 */
	protected final void rescanAndUpdateList(boolean mandatory) {
		getMediaLib().rescanAndUpdateList(mandatory);
	}

	/**
	 * @return the drag and drop listener
	 */
	public final MediaLibDragDropListener getDragDropInitListener() {
		return commonDragDropInitListener;
	}

	public final String getTargetDevice() {
		return getTopUI().getCurrentDevice();
	}

	/**
	 * @return the currentDevice
	 */
	public final DeviceInstance getTargetDeviceInstance() {
		return getTopUI().getCurrentDeviceInstance();
	}
	
	/**
	 * @param media MediaReference
	 * @return true is synchronized
	 */
	public final boolean isSynchronized(final MediaReference media) {
		boolean isSynchronized = false;
		DeviceInstance currentDeviceInstance = getTargetDeviceInstance();
		// Without a current device nothing counts as synchronized.
		if (currentDeviceInstance != null) {
			isSynchronized = currentDeviceInstance.hasItem(media);				
		}
		return isSynchronized;
	}

}
