/*
 * Builds and drives an SWT main window: it lays out a shell with either a tab folder of panes or a
 * single pane, a side pane joined by a draggable sash, and a status bar, then relays language,
 * skin, layout, tab and device changes to every pane. mainInterface must run once after the
 * constructor before most other methods, because it creates the editors and editorTabs arrays, the
 * tab folder, the status bar and the device-check task that later calls rely on. The current
 * device is kept only as an id and resolved through the favorite device repository on each use. A
 * timer task reports plugged, unplugged, busy and ready devices, which update every toolbar and
 * can switch, pause or resume copying. Listeners on the sync and copy synchers turn finished sync
 * jobs into copy jobs, open the queue dialog and refresh devices once both queues drain.
 */
package com.galretia.userinterface.uimain;

import com.galretia.basetype.DataResultUnit;
import com.galretia.basetype.DeviceFormat;
import com.galretia.basetype.ItemIdentifier;
import com.galretia.basetype.PlayList;
import com.galretia.basetype.PlayListTrack;
import com.galretia.basetype.Stream;
import com.galretia.events.SyncherAdapter;
import com.galretia.events.SyncherEvent;
import com.galretia.events.TrackCopyEvent;
import com.galretia.events.TrackCopyEventListener;
import com.galretia.interfaces.IDeviceInstance;
import com.galretia.interfaces.IExecutionContext;
import com.galretia.interfaces.IMainEditorElement;
import com.galretia.interfaces.ISyncable;
import com.galretia.persistentmodel.AllRepositories;
import com.galretia.persistentmodel.DeviceInstance;
import com.galretia.persistentmodel.medias.MediaReference;
import com.galretia.userinterface.dialogs.ConfigureDeviceDialog;
import com.galretia.userinterface.dialogs.DeviceManagerDialog;
import com.galretia.userinterface.dialogs.DeviceSelectionDialog;
import com.galretia.userinterface.dialogs.HelpDialog;
import com.galretia.userinterface.dialogs.MessageInfoDialog;
import com.galretia.userinterface.dialogs.ProgressDialog;
import com.galretia.userinterface.dialogs.PromptOverwriteDialog;
import com.galretia.userinterface.dialogs.QueueDialog;
import com.galretia.userinterface.events.DeviceAdapter;
import com.galretia.userinterface.events.DeviceEvent;
import com.galretia.userinterface.events.DeviceListener;
import com.galretia.userinterface.events.MainEditorEvent;
import com.galretia.userinterface.events.MainEditorListener;
import com.galretia.userinterface.events.medialibs.MediaLibEvent;
import com.galretia.userinterface.events.medialibs.MediaLibListener;
import com.galretia.userinterface.models.AbstractProgressTask;
import com.galretia.userinterface.models.mainprogress.MainProgress;
import com.galretia.userinterface.models.mainprogress.QueueElement;
import com.galretia.userinterface.players.IMediaPlayer;
import com.galretia.userinterface.players.MediaPlayerEvent;
import com.galretia.userinterface.players.MediaPlayerListener;
import com.galretia.userinterface.players.PlayerFactory;
import com.galretia.userinterface.util.DDTabFolder;
import com.galretia.userinterface.util.DDTabItem;
import com.galretia.userinterface.util.PositionType;
import com.galretia.userinterface.util.Skin;
import com.galretia.userinterface.util.Skinner;
import com.galretia.userinterface.util.UIUtil;
import com.galretia.userinterface.walleteditor.UndoRedoManager;
import com.galretia.userinterface.walleteditor.WalletEditorUI;
import com.galretia.userinterface.walleteditor.WalletFlowPane;
import com.galretia.userinterface.walleteditor.WalletTrayMenu;
import com.galretia.utils.ApplicationProperties;
import com.galretia.utils.FileHelper;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.MessageInfo;
import com.galretia.utils.MessageStack;
import com.galretia.utils.SystemProperties;
import com.galretia.utils.UIProperties;

import java.io.File;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Sash;
import org.eclipse.swt.widgets.Shell;

/**
 * One instance owns one shell and all panes drawn in it; the editors array, currentTab and
 * currentDevice are shared by the tab, device and syncher handlers below.
 */
public final class MainEditorUI {
	
	/**
	 * ApplicationProperties key holding the side pane size in pixels; installSashEvent writes it
	 * when the sash is dragged and setFormAttachement reads it back.
	 */
	private static final String FLOWPANESIZE = "FLOWPANESIZE";
	/**
	 * Written by arrangeLayout as "true" or "false" and read at the end of mainInterface with a
	 * default of true.
	 */
	public static final String SHOWFLOWPANE = "SHOWFLOWPANE";
	public static final String SHOWTOOLBAR = "SHOWTOOLBAR";
	public static final String SKINID = "SKINID";
	/**
	 * Holds the current device id; changeDevice writes it and mainInterface reads it to restore
	 * the device at startup.
	 */
	public static final String LASTDEVICE = "LASTDEVICE";
	
	/**
	 * Starting size of the side pane on most systems; on Mac the next value is used, and either
	 * one gives way to a stored FLOWPANESIZE and is raised to the pane's size limit.
	 */
	public static final int DEFAULTPANESIZE = 74;
	public static final int DEFAULTPANESIZEMAC = 80;
	
	/**
	 * Tab ids matched case-insensitively by getTabIndex against MainTab ids and sub-tab ids;
	 * TABDEVICE is the tab whose title and icon follow the current device.
	 */
	public static final String TABWALLET = "WALLET";
	public static final String TABPODCASTS = "PODCASTS";
	public static final String TABAUDIOVIDEOLIB = "AUDIOVIDEO";
	public static final String TABAUDIOLIB = "AUDIO";
	public static final String TABVIDEOLIB = "VIDEO";
	public static final String TABPHOTOLIB = "PHOTO";
	public static final String TABFILELIB = "FILE";
	public static final String TABDEVICE = "DEVICE";
	public static final String TABPLAYER = "PLAYER";
	
	private AllRepositories allRepo;
	private WalletEditorUI walletEditor;
	/**
	 * Panes by tab position; positions are compacted, so a tab whose pane is not allowed or fails
	 * to load takes no slot. With 5 configured tabs and the second one refused, slots 0 to 3 hold
	 * tabs 0, 2, 3 and 4, and slot 4 stays null.
	 */
	private MainPane[] editors;
	// Main tab of each pane of editors (same positions as the tab items)
	private MainTab[] editorTabs;
	private Sash sash;
	private FormData fdSash;
	private MainMenuBar menuBarUI;
	private AbstractShortPane favoritePaneUI;
	private MainStatusBar statusBarUI;
	private Composite mainPane;
	private WalletTrayMenu trayMenu;
	private SystemTrayNotification trayNotification;
	private UndoRedoManager undoMgr = new UndoRedoManager();
	private Shell shell;
	private String walletFile;
	/**
	 * Replaced by mainInterface with whether any main tab is configured; getTabIndex, switchTab
	 * and the tab title updates do nothing while it is false.
	 */
	private boolean tabbedInterface = true;
	private DDTabFolder tabFolder;
	private PlayerActiveAction playerAction = new PlayerActiveAction();
	private IMediaPlayer mPlayer;
	/**
	 * Index into editors of the selected top-level pane; getCurrentEditor and selectionChange read
	 * it.
	 */
	private int currentTab = 0;
	private DeviceSelectorActiveAction devSelAction = new DeviceSelectorActiveAction();
	// Favorite device id
	private String currentDevice = null;
	/**
	 * Period of the device check; startCheckDeviceTask also waits this long before the first
	 * scheduled run.
	 */
	private static final long CHECKDEVICEINTERVAL = 10*1000;
	private static final boolean HELPDIALOG=true;
	/**
	 * A java.util.Timer runs its tasks on a background thread, so device events can reach this
	 * class off the SWT UI thread.
	 */
	private Timer checkDeviceTimer=new Timer();
	private CheckDeviceTask checkDeviceTimerTask;
	/**
	 * Guards scheduling, because Timer.schedule throws IllegalStateException for a task that is
	 * already scheduled.
	 */
	private boolean checkDeviceTimerStarted=false;
	/**
	 * Id of the device that was current when copying was paused; a plug event for the same id
	 * resumes the paused copy queue.
	 */
	private String deferDeviceId = null;

	// Listeners

	private Vector<MediaLibListener> eventMediaLibListeners = new Vector<MediaLibListener>();
	private Vector<MainEditorListener> eventMainEditorListeners = new Vector<MainEditorListener>();

	// Private objects to handle interdialog state
	private QueueDialog queueDialog = null;
	
	// Local device
	private DeviceInstance localDevice;

	/**
	 * The object that listen copy tracks event. A dialog is displayed in order
	 * to prompt user for an action.
	 */
		private TrackCopyEventListener trackCopyEventListener = new TrackCopyEventListener() {

		/**
		 * An error occurs while the task was running. A dialog is displayed
		 * with the error message and the user can choose to cancel, abort,
		 * retry or ignore.
		 */
		public void copyError(final TrackCopyEvent event) {

			if (SystemProperties.getInstance().hasFeaturePromptWhenError()
					&& (event.getException() != null))
				getShell().getDisplay().syncExec(new Runnable() {

					public void run() {
						MessageInfoDialog dlg = new MessageInfoDialog(
								getShell(), SWT.CANCEL | SWT.ABORT | SWT.RETRY | SWT.IGNORE,
								event.getException().getMessageInfo());
						dlg.showDialog();
						switch (dlg.getResult()) {
						case SWT.CANCEL:
						case SWT.ABORT:
							event.todo = 2;
							break;
						case SWT.RETRY:
							event.todo = 1;
							break;
						case SWT.IGNORE:
							event.todo = 0;
							break;
						default:
							break;
						}
					}
				});
		}

		/**
		 * The file already exists in the destination device. The user is
		 * prompted to overwrite or not.
		 */
		public void alreadyExists(final TrackCopyEvent event) {

			if (SystemProperties.getInstance().hasFeaturePromptForOverwrite())

				getShell().getDisplay().syncExec(new Runnable() {

					/*
					 * (non-Javadoc)
					 * 
					 * @see java.lang.Runnable#run()
					 */
					public void run() {
						switch (new PromptOverwriteDialog(getShell(), event
								.getFileName()).open()) {
						case SWT.OK:
							event.todo = 3;
							break;
						case SWT.CANCEL:
							event.todo = 2;
							break;
						case SWT.IGNORE:
							event.todo = 0;
							break;
						default:
							break;
						}
					}
				});
		}
	};

	/**
	 * Only stores its arguments and creates the media player; no widget exists until mainInterface
	 * is called.
	 */
	public MainEditorUI(Shell composite, AllRepositories repositories,
			String filename) {
		super();
		allRepo = repositories;
		shell = composite;
		walletFile = filename;
		initMediaPlayer();
	}

	public AllRepositories getAllRepo() {
		return allRepo;
	}

	// Listeners

	public void addMainEditorEventListener(MainEditorListener eventListener) {
		// A null listener is ignored; Vector.add keeps duplicates, so a listener added twice is
		// notified twice.
		if (eventListener != null) {
			eventMainEditorListeners.add(eventListener);
		}
	}

	public void removeMainEditorEventListener(MainEditorListener eventListener) {
		if (eventListener != null) {
			eventMainEditorListeners.remove(eventListener);
		}
	}

	/**
	 * Requires checkDeviceTimerTask, which is created by initCheckDeviceTask inside mainInterface;
	 * calling this earlier fails on a null task.
	 */
	public void addDeviceEventListener(DeviceListener newListener) {
		checkDeviceTimerTask.addEventListener(newListener);
	}

	public void removeDeviceEventListener(DeviceListener removedListener) {
		checkDeviceTimerTask.removeEventListener(removedListener);
	}

	// Add a MediaLib listener
	public void addMediaLibEventListener(MediaLibListener mediaLibListener) {
		if (mediaLibListener != null) {
			eventMediaLibListeners.add(mediaLibListener);
		}
	}

	// Remove a MediaLib listener
	public void removeMediaLibEventListener(MediaLibListener mediaLibListener) {
		if (mediaLibListener != null) {
			eventMediaLibListeners.remove(mediaLibListener);
		}
	}
	// Media Lib event

	public void fireMediaLibEvent(MediaLibEvent event) {
		// Fires to a snapshot of nothing special: the event is handed the live listener Vector.
		event.fire(eventMediaLibListeners);
	}

	/**
	 * Refreshes texts from the repositories outward to the menu, side pane, tray, tabs, status bar
	 * and every pane; updateDeviceTabTitle runs last so the device tab ends up with the current
	 * device's name and icon instead of the generic tab title.
	 */
	public void changeLanguage() {
		getAllRepo().changeLanguage();
		if (menuBarUI != null) {
			menuBarUI.changeLanguage();
		}
		if (favoritePaneUI != null) {
			favoritePaneUI.changeLanguage();
		}
		if (trayMenu != null) {
			trayMenu.changeLanguage();
		}

		changeTabLanguage();

		if (statusBarUI != null) {
			statusBarUI.changeLanguage();
		}

		// Needs editors, so this method is usable only after mainInterface.
		for (int i = 0; i < editors.length; i++) {
			if (editors[i] != null) {
				if (editors[i].getSideTab() != null) {
					editors[i].getSideTab().changeLanguage();
				}
				editors[i].changeLanguage();
				if (editors[i].getToolbarUI() != null) {
					editors[i].getToolbarUI().changeLanguage();
				}
			}
		}
		updateDeviceTabTitle();
	}

	/**
	 * Update all tab titles from Language
	 */
	public void changeTabLanguage() {
		// Tab items and editors share positions, so item i is refreshed only when pane i exists.
		if (tabbedInterface) {
			UIRepository uiRepo = UIRepository.getInstance();
			for (int i = 0; i < uiRepo.mainTabsCount(); i++) {
				if (editors[i] != null) {
					tabFolder.getItem(i).updateTabTitleAndIcon(false);
				}
			}
		}
	}
	
	/**
	 * Wraps the id and optional transport in a new DeviceInstance; a null id passes null on, which
	 * the next method treats as a request for the default favorite device.
	 */
	public boolean changeDevice(String idFavoriteDevice, String transportId) {
		DeviceInstance devInst = null;
		if (idFavoriteDevice != null) {
			devInst = new DeviceInstance(getAllRepo());
			devInst.setId(idFavoriteDevice);
			if (transportId != null) {
				devInst.setTransportId(transportId);
			}
		}
		return changeDevice(devInst);
	}

	public boolean changeDevice(DeviceInstance devInst) {

		// Nothing changes when the ids are equal, e.g. "abc" to "abc", or when both are null; the
		// method then returns false without prompting.
		String lastDevice = getCurrentDevice();
		String newDevice = null;
		if (devInst != null) {
			newDevice = devInst.getId();
		}
		if (((newDevice != null) && (lastDevice != null) && (newDevice
				.compareTo(lastDevice) == 0))
				|| ((newDevice == null) && (lastDevice == null))) {
			return false;
		}
		// If jobs are running and the user refuses to cancel them, the device stays as it is.
		if (!warnUserAndCancelAll()) {
			return false;
		}

		// A null request falls back to the default favorite id, which can itself be null and leave
		// no current device.
		if (newDevice == null) {
			newDevice = getAllRepo().getFavoriteDeviceRepository()
					.getDefaultDeviceId();
		} else {
			// A device that is not yet a favorite but has a known device format is added to
			// favorites with its transport and saved. favoriteDeviceListChanged can itself switch
			// to the default device when the old one is gone, but the assignment below then sets
			// newDevice as current anyway.
			if (getAllRepo().getFavoriteDeviceRepository().getFavoriteDevice(newDevice) == null) {
				if (getAllRepo().getDeviceRepository().getDeviceById(newDevice) != null) {
					getAllRepo().getFavoriteDeviceRepository().add(devInst);
					getAllRepo().getFavoriteDeviceRepository().save();
					favoriteDeviceListChanged();
				}
			}
		}

		// Persisted so the next start restores this device in mainInterface.
		currentDevice = newDevice;
		ApplicationProperties.getInstance().setValue(LASTDEVICE, currentDevice);
		
		updateDeviceTabTitle();
		// The selector shows the device as connected only when it resolves to a favorite that is
		// ready to synchronize.
		updateDeviceSelector((getCurrentDeviceInstance() != null)
				&& getCurrentDeviceInstance().isReadyToSynchronize(), false);

		notifyDeviceChanged();

		return true;
	}

	/**
	 * Returns false for a null device, an unchanged index, a refusal to cancel running jobs or an
	 * index that setDiskIndex rejects; on success the favorites are saved and every pane is told
	 * through changeDisk.
	 */
	public boolean changeDisk(DeviceInstance devInst, int diskIndex) {
		if (devInst == null) {
			return false;
		}
		if (devInst.getDiskIndex() == diskIndex) {
			return false;
		}
		if (!warnUserAndCancelAll()) {
			return false;
		}

		if (!devInst.setDiskIndex(diskIndex)) {
			return false;
		}

		// Save
		getAllRepo().getFavoriteDeviceRepository().save();

		updateDeviceSelector((getCurrentDeviceInstance() != null)
				&& getCurrentDeviceInstance().isReadyToSynchronize(), false);

		for (int i = 0; i < editors.length; i++) {
			if (editors[i] != null) {
				editors[i].changeDisk();
			}
		}

		return true;
	}

	/**
	 * Matches by id ignoring case; false when either side is null or has no id.
	 */
	public boolean isCurrentDevice(DeviceInstance devInst) {
		if (devInst == null) {
			return false;
		}

		if (getCurrentDeviceInstance() == null) {
			return false;
		}

		String favID = devInst.getId();
		String currentFavID = getCurrentDeviceInstance().getId();

		if ((favID != null) && (currentFavID != null)) {
			if (favID.equalsIgnoreCase(currentFavID)) {
				return true;
			}
		}

		return false;
	}
	
	/**
	 * Gives the device tab the current device's localized name and a device icon sized like the
	 * tab's own icon; nothing happens without tabs or with skin tab style 4.
	 */
	public void updateDeviceTabTitle() {
		if (!tabbedInterface) {
			return;
		}
		if (UIRepository.getInstance().getSkin().getTabStyle()==4) {
			return;
		}
		int tabIndex = getTabIndex(TABDEVICE);
		if (tabIndex > -1) {
			DDTabItem ti = tabFolder.getItem(tabIndex);
			MainTab tab = ti.getTab();
			DeviceInstance currentDevInst = getCurrentDeviceInstance();
			String title = "";
			String iconName = null;
			String iconPath = tab.getIcon();
			// The icon size comes from the height of the tab's icon and must be 16, 24, 32 or 64,
			// otherwise 24 is used; a 48-pixel icon thus maps to "devices/24".
			int itemSize = 24;
			if (iconPath != null) {
				Image img = UIUtil.getIcon(tabFolder.getControl().getDisplay(), iconPath);
				itemSize = img.getBounds().height;
				if ((itemSize != 16) && (itemSize != 24) && 
					(itemSize != 32) && (itemSize != 64)) {
					itemSize = 24;
				}
			}
			String iconDirPart = "devices/" + itemSize;
			if (currentDevInst != null) {
				title = currentDevInst.getLocalizedBaseName();
				iconName = currentDevInst.getDeviceFormat().getIcon32();
				
				if (iconName != null) {
					// Replace the devices/32 prefix with the directory of the tab icon size
					if (iconName.indexOf("devices/32") == 0) {
						iconName = iconDirPart + iconName.substring("devices/32".length());
					}
				}
			} else {
				// Without a current device the tab gets a message key as title and an icon such as
				// "devices/24-other.png".
				title = "$ui.DeviceTabTitle";
				iconName = iconDirPart + "-other.png";
			}
			tab.setTitle(title);
			tab.setIcon(iconName);
			ti.updateTabTitleAndIcon(false);			
		}		
	}

	/**
	 * Update the title and icon of a tab.
	 * 
	 * @param name Tab id
	 * @param title Title label
	 * @param icon Icon png
	 */
	public void updateTabTitleAndIcon(String name, String title, String icon) {
		// A sub-tab id resolves to the position of its parent tab, so the parent tab's title and
		// icon are the ones replaced.
		if (!tabbedInterface) {
			return;
		}
		int tabIndex = getTabIndex(name);
		if (tabIndex > -1) {
			DDTabItem ti = tabFolder.getItem(tabIndex);
			MainTab tab = ti.getTab();
			tab.setTitle(title);
			tab.setIcon(icon);
			ti.updateTabTitleAndIcon(false);
		}
	}

	/**
	 * Create a main editor from a MainTab
	 * 
	 * @param mainTab
	 * @param i
	 * @param createTab
	 * @return 0 if ok, else -1
	 */
	private int drawMainPane(MainTab mainTab, int i, boolean createTab) {
		// The pane class is loaded by name and needs a public no-argument constructor. The order
		// matters: the top UI is set before initObjects, parameters and sub-tabs before the
		// widgets, and the parent last. Reflection failures are pushed to the MessageStack and
		// return -1, as does a pane that is not allowed.
		try {
			MainPane pane = (MainPane) Class.forName(mainTab.getClassName()).newInstance();
			// The slot is cleared so mainInterface draws the next tab at this same position.
			if (!pane.isAllowed()) {
				editors[i] = null;
				return -1;
			}

			// Filled from this UI
			pane.setTopUI(this);

			// editors and editorTabs are filled at the same index so getEditorTab(i) describes
			// getEditor(i).
			editors[i] = pane;
			editorTabs[i] = mainTab;
			pane.initObjects();

			// Set parameters before init UI
			pane.setParameters(mainTab.getParameters());

			if (pane instanceof ISubTabs) {
				((ISubTabs) pane).setSubTabs(mainTab.getSubTabs());
			}

			if (createTab) {
				// The tab's composite is skinned under "main." plus the tab id, e.g.
				// "main.WALLET".
				Composite tabComp = new Composite(tabFolder.getComposite(), SWT.NONE);
				Skinner.getInstance().skinThis("main." + mainTab.getId(), tabComp);

				// Final UI
				pane.setParent(tabComp);
				DDTabItem item = new DDTabItem(tabFolder, SWT.NONE, i, mainTab, tabComp);
				tabFolder.addTab(item);
			} else {
				// Without tabs the pane sits in a composite directly on the shell, kept in
				// mainPane for setFormAttachement and arrangeLayout.
				mainPane = new Composite(shell, SWT.NONE);
				Skinner.getInstance().skinThis("main", mainPane);
				// Final UI
				pane.setParent(mainPane);
			}

			 if (walletEditor != null) { // a top-level wallet tab, or one of the sub-tabs just made
				walletEditor.setWalletFile(walletFile);
			 }
			return 0;
		} catch (InstantiationException ex) {
			MessageStack.getInstance().addException(ex);
		} catch (IllegalAccessException e) {
			MessageStack.getInstance().addException(e);
		} catch (ClassNotFoundException e) {
			MessageStack.getInstance().addException(e);
		}
		return -1;
	}

	/**
	 * Keeps the play, pause and stop action state in step with the player.
	 */
	public void playerStarted() {
		getPlayerAction().setPlaying(true);
		getPlayerAction().setPaused(false);
	}

	public void playerPaused() {
		getPlayerAction().setPaused(true);
	}

	public void playerStopped() {
		getPlayerAction().setPlaying(false);
		getPlayerAction().setPaused(false);
	}

	/**
	 * Goes to the innermost current editor, so a container pane with sub-tabs forwards to its
	 * selected sub-tab.
	 */
	public void play() {
		getCurrentEditor().playerPlay();
	}

	public void pause() {
		getCurrentEditor().playerPause();
	}

	public void stop() {
		getCurrentEditor().playerStop();
	}

	/**
	 * Picks the side pane in this order: the configured class when the side pane feature is on,
	 * then a WalletFlowPane when a wallet editor exists, and an EmptyFlowPane otherwise, so the
	 * result is never null. initPane is run on the shell before it is returned.
	 */
	private AbstractShortPane getFavPaneUI() {
		AbstractShortPane favPaneUI = null;
		if (SystemProperties.getInstance().hasFeatureFavPaneTab()) {
			if (UIRepository.getInstance().getFavPane() != null) {
				try {
					favPaneUI = (AbstractShortPane) Class.forName(
							UIRepository.getInstance().getFavPane()
									.getClassName()).newInstance();
					if (favPaneUI != null) {
						favPaneUI.setParentUI(this);
					}
				} catch (ClassNotFoundException e) {
					MessageStack.getInstance().addException(e);
				} catch (InstantiationException e) {
					MessageStack.getInstance().addException(e);
				} catch (IllegalAccessException e) {
					MessageStack.getInstance().addException(e);
				}
			}
			if ((favPaneUI == null) && (walletEditor != null)) {
				// Default flow pane for wallet
				favPaneUI = new WalletFlowPane(this);
			}
		}
		if (favPaneUI == null) {
			favPaneUI = new EmptyFlowPane(this);
		}
		if (favPaneUI != null) {
			favPaneUI.initPane(shell);
		}
		return favPaneUI;
	}

	/**
	 * Builds the whole window and must run once before other calls. Steps run in a required order:
	 * panes first, then the side pane, status bar and attachments that refer to them, then device
	 * listeners, the restored device, pane UIs, menus, tab selection and finally the device check
	 * timer and layout.
	 */
	public void mainInterface(AbstractToolBarUI toolbarUI) {
		boolean toolbarOk;

		// These are the data managed by this editor
		shell.setLayout(new FormLayout());
		Skinner.getInstance().skinThis("shell", shell);

		UIRepository uiRepo = UIRepository.getInstance();

		// Menu UI
		trayMenu = new WalletTrayMenu(shell);
		trayNotification=new SystemTrayNotification(shell);
		menuBarUI = new MainMenuBar(this);

		// Both arrays take the configured tab count; trailing slots stay null when tabs are
		// refused.
		editors = new MainPane[uiRepo.mainTabsCount()];
		editorTabs = new MainTab[uiRepo.mainTabsCount()];
		tabbedInterface = uiRepo.mainTabsCount() > 0 ? true : false;

		// Create tab folders or not
		if (tabbedInterface) {
			int tabStyle = SWT.NONE;
			Skin skin = UIRepository.getInstance().getSkin();
			if (skin != null) {
				tabStyle = UIRepository.getInstance().getSkin().getTabStyle();
			}
			tabFolder = new DDTabFolder(shell, SWT.NO_BACKGROUND, tabStyle);
			Skinner.getInstance().skinThis("main", tabFolder.getComposite());
			int pos = 0;
			// pos only advances when a pane was drawn, which keeps tab items and editors at
			// matching positions.
			for (int i = 0; i < uiRepo.mainTabsCount(); i++) {
				if (drawMainPane(uiRepo.getMainTab(i), pos, true) == 0) {
					pos++;
				}
			}
			// User clicks change currentTab and notify listeners only when the chosen position
			// holds a pane and differs from the current one.
			tabFolder.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent event) {
					DDTabItem item = tabFolder.getTabItem(event.item);
					int pos = tabFolder.indexOf(item);
					// GTK posts a selection of the tab already shown (switchTab notified it)
					if ((pos > -1) && (editors[pos] != null) && (pos != currentTab)) {
						currentTab = pos;
						notifyTabSwitch(pos);
					}
				}
			});

		} else {
			// Without tabs only the first configured main tab is drawn.
			drawMainPane(uiRepo.getMainTab(0), 0, false);
		}

		// Built after the panes because getFavPaneUI falls back to the wallet flow pane only when
		// walletEditor is already set.
		favoritePaneUI = getFavPaneUI();

		// Status bar
		statusBarUI = new MainStatusBar(this);
		Composite statusBar = statusBarUI.getPane();
		FormData fdStatus = new FormData();
		fdStatus.left = new FormAttachment(0, 0);
		fdStatus.right = new FormAttachment(100, 0);
		fdStatus.bottom = new FormAttachment(100, 0);
		statusBar.setLayoutData(fdStatus);

		// Size and attach
		setFormAttachement();

		// Checks timer
		initCheckDeviceTask();

		// Panes build their toolbars only when the skin gives the toolbar a position.
		toolbarOk = (UIRepository.getInstance().getSkin().getToolbarPosition() != PositionType.PositionID.None);

		// Register listeners for synchers
		addSynchersListeners();

		// Initialize local device
		initLocalDevice();

		// Try to get the last used device
		String id = ApplicationProperties.getInstance().getValue(LASTDEVICE);
		if ((id != null) && (currentDevice == null)) {
			changeDevice(id, null);
		}

		// Each drawn pane registers its device listeners and then builds its UI.
		for (int i = 0; i < editors.length; i++) {
			if (editors[i] != null) {
				// Init listeners
				editors[i].initDeviceChangeListeners();
				editors[i].mainInterface(toolbarOk);
			}
		}
		// Unless the skin's menu bar style is 2, the menu bar is assembled from each pane's menu
		// part plus the menu parts of its sub-tabs.
		if (uiRepo.getSkin().getMenuBarStyle() != 2) {
			// Add menu parts for the whole editor
			for (int i = 0; i < editors.length; i++) {
				if (editors[i] != null) {
					menuBarUI.addMainMenuPart(editors[i].getMainMenuPart());
					if (editors[i] instanceof ISubTabs) {
						Iterator<IMainMenuPart> it = ((ISubTabs) editors[i]).getMenuParts().iterator();
						while (it.hasNext()) {
							menuBarUI.addMainMenuPart(it.next());
						}
					}
				}
			}
			menuBarUI.createMenuBar();
		}
		// With still no device, the first visible favorite whose id maps to a known device format
		// becomes current with that format's default transport.
		if ((getCurrentDevice() == null)
				&& (getAllRepo() != null)
				&& (getAllRepo().getFavoriteDeviceRepository() != null)) {
			Iterator<DeviceInstance> it = getAllRepo().getFavoriteDeviceRepository()
					.getFavoriteDevices();
			while (it.hasNext()) {
				DeviceInstance dev = it.next();
				if (dev.isVisible()) {
					String devId = dev.getId();
					DeviceFormat devFormat = null;
					if (devId != null) {
						devFormat = getAllRepo().getDeviceRepository()
								.getDeviceById(devId);
						if (devFormat != null) {
							String defaultTransport = devFormat
									.getDefaultTransportID();
							changeDevice(devId, defaultTransport);
							break;
						}
					}
				}
			}
		}

		// installEvent needs mPlayer, which the constructor created.
		installEvent();

		// Opens the first configured main tab; switchTab also notifies the tab listeners.
		switchTab(uiRepo.getMainTab(0).getId(), null);

		// Add elements for drag and drop
		IMainEditorElement editorElt = BrandElementFactory
				.getMainEditorElement();
		if (editorElt != null) {
			editorElt.addElement(this);
		}
		
		// Register device check task
		startCheckDeviceTask();

		// The side pane shows only with the side pane feature, and then if the stored flag is true
		// (default true) or the pane cannot be hidden.
		boolean showFlowPane = (SystemProperties.getInstance().hasFeatureFavPaneTab())
				&& ((ApplicationProperties.getInstance().getBooleanValue(true, SHOWFLOWPANE))
				|| !favoritePaneUI.isHideable());
		arrangeLayout(ApplicationProperties.getInstance().getBooleanValue(true, SHOWTOOLBAR), 
			showFlowPane);
		
		// Forces a layout of the current pane's parent after arrangeLayout changed attachments.
		getCurrentEditor().getParent().layout();
		
	}

	/**
	 * Runs once; the id comes from the UI property "localDevice" or a built-in default, an
	 * existing favorite is reused, otherwise a new favorite is added and saved.
	 */
	private void initLocalDevice() {
		if (localDevice == null) {
			String localDeviceId = UIProperties.getInstance().getValue(
					"localDevice");
			if (localDeviceId == null) {
				localDeviceId = "dd_local_comp";
			}
			localDevice = getFavoriteDevice(localDeviceId);
			if (localDevice == null) {
				localDevice = new DeviceInstance(allRepo);
				localDevice.setId(localDeviceId);
				allRepo.getFavoriteDeviceRepository().add(localDevice);
				allRepo.getFavoriteDeviceRepository().save();
			}
			String userDataDir = SystemProperties.getInstance().getUserDocumentsPath();
			if (userDataDir == null) {
				userDataDir = SystemProperties.getUserApplicationDataDir();
			}
			String transportPath = null;
			// On Windows the transport root is the drive of the user's documents directory, e.g.
			// "C:\Users\x\Documents" gives "C:\"; on Mac it is "/Users/", and elsewhere, or on
			// Windows without any user directory, it is the file separator.
			if ((userDataDir != null) && SystemProperties.isWindows()) {
				File workFile = new File(userDataDir);
				String rootName = workFile.getAbsolutePath();
				transportPath = rootName.substring(0, rootName.indexOf(File.separatorChar) + 1);
			} else if (SystemProperties.isMac()) {
				transportPath = "/Users/";
			} else {
				transportPath = File.separator;
			}
			localDevice.updateTransportDataDir(transportPath);
		}
	}

	/**
	 * Rebuilds the sash and all FormData of the main area, side pane and sash for the skin's side
	 * pane position (left by default); reSkin calls it again, so the old sash is disposed first.
	 */
	private void setFormAttachement() {
		fdSash = new FormData();
		Skin skin = UIRepository.getInstance().getSkin();
		Composite statusBar = statusBarUI.getPane();
		PositionType.PositionID favPosition = PositionType.PositionID.Left;
		if (skin != null) {
			favPosition = skin.getFavoritePosition();
		}
		if (sash != null) {
			sash.dispose();
		}
		// A side pane above or below needs a horizontal sash; left or right needs a vertical one.
		if ((favPosition == PositionType.PositionID.Bottom) || (favPosition == PositionType.PositionID.Top)) {
			sash = new Sash(shell, SWT.HORIZONTAL);
		} else {
			sash = new Sash(shell, SWT.VERTICAL);
		}
		// A pane that cannot be resized gets a sash that cannot be dragged.
		sash.setEnabled(favoritePaneUI.isResizable());
		Skinner.getInstance().skinThis("sash", sash);

		FormData fd = new FormData();
		fd.top = new FormAttachment(0, 0);
		// The main area is attached to the sash only on the side pane's side and to the shell or
		// status bar on the others.
		if (favPosition==PositionType.PositionID.Left) {
			fd.left = new FormAttachment(sash, 0);
		} else {
			fd.left = new FormAttachment(0, 0);
		}
		if (favPosition==PositionType.PositionID.Right) {
			fd.right = new FormAttachment(sash, 0);
		} else {
			fd.right = new FormAttachment(100, 0);
		}
		if (favPosition==PositionType.PositionID.Bottom) {
			fd.bottom = new FormAttachment(sash, 0);
		} else {
			fd.bottom = new FormAttachment(statusBar, 0);
		}
		if (favPosition==PositionType.PositionID.Top) {
			fd.top = new FormAttachment(sash, 0);
		} else {
			fd.top = new FormAttachment(0, 0);
		}
		Composite aComp = mainPane;
		if (tabbedInterface) {
			aComp = tabFolder.getComposite();
		}

		aComp.setLayoutData(fd);
		fd = new FormData();

		// The side pane fills the strip between the shell edge and the sash on its own side,
		// always stopping above the status bar.
		if (favPosition==PositionType.PositionID.Right) {
			fd.left = new FormAttachment(sash, 0);
			fd.right = new FormAttachment(100, 0);
			fd.top = new FormAttachment(0, 0);
			fd.bottom = new FormAttachment(statusBar, 0);
		} else if (favPosition==PositionType.PositionID.Bottom) {
			fd.left = new FormAttachment(0, 0);
			fd.right = new FormAttachment(100, 0);
			fd.top = new FormAttachment(sash, 0);
			fd.bottom = new FormAttachment(statusBar, 0);
		} else if (favPosition==PositionType.PositionID.Top) {
			fd.left = new FormAttachment(0, 0);
			fd.right = new FormAttachment(100, 0);
			fd.top = new FormAttachment(0, 0);
			fd.bottom = new FormAttachment(sash, 0);
		} else {
			fd.left = new FormAttachment(0, 0);
			fd.right = new FormAttachment(sash, 0);
			fd.top = new FormAttachment(0, 0);
			fd.bottom = new FormAttachment(statusBar, 0);
		}
		favoritePaneUI.getPane().setLayoutData(fd);

		int sashSize = DEFAULTPANESIZE;
		if (SystemProperties.isMac()) {
			sashSize = DEFAULTPANESIZEMAC;
		}
		// A stored size replaces the default, then a size below the pane's limit, or any size for
		// a fixed pane, is replaced by the limit; stored 74 with limit 100 gives 100.
		sashSize = ApplicationProperties.getInstance().getIntValue(sashSize, FLOWPANESIZE);
		if ((sashSize < favoritePaneUI.getSizeLimit()) || !favoritePaneUI.isResizable()) {
			sashSize = favoritePaneUI.getSizeLimit();
		}
		// The sash sits sashSize pixels from the pane's edge: left uses (0, 74), so the sash
		// starts at x=74, while right uses (100, -74), so its right edge is 74 pixels from the
		// shell's right edge.
		if (favPosition==PositionType.PositionID.Right) {
			fdSash.left = null;
			fdSash.right = new FormAttachment(100, -sashSize);
			fdSash.top = new FormAttachment(0, 0);
			fdSash.bottom = new FormAttachment(statusBar, 0);
		} else if (favPosition==PositionType.PositionID.Bottom) {
			fdSash.left = new FormAttachment(0, 0);
			fdSash.right = new FormAttachment(100, 0);
			fdSash.top = null;
			fdSash.bottom = new FormAttachment(statusBar, -sashSize);
		} else if (favPosition==PositionType.PositionID.Top) {
			fdSash.left = new FormAttachment(0, 0);
			fdSash.right = new FormAttachment(100, 0);
			fdSash.top = new FormAttachment(0, sashSize);
			fdSash.bottom = null;
		} else {
			fdSash.left = new FormAttachment(0, sashSize);
			fdSash.right = null;
			fdSash.top = new FormAttachment(0, 0);
			fdSash.bottom = new FormAttachment(statusBar, 0);
		}
		sash.setLayoutData(fdSash);

		// Each call adds a selection listener to the newly created sash, which holds the current
		// fdSash.
		installSashEvent();
	}
	
	/**
	 * Called once from mainInterface to attach all syncher listeners: sync results become copy
	 * jobs, failures open the queue dialog, drained queues refresh devices, and job starts and
	 * ends feed the progress model.
	 */
	private void addSynchersListeners() {
		
		/**
		 * When synchro of playlists or podcasts are finished, its streams must be
		 * copied to the current device.
		 */
		
		SystemProperties.getInstance().getSyncherSync().addEventListener(new SyncherAdapter() {
			
			// A sync job that ended uncancelled, with a successful context and a final result, has
			// its Stream wrapped in a PlayListTrack at the context's position with the job's item
			// id and sent through transferToDevice to the context's device.
			public void syncherEndJob (SyncherEvent event) {
								
				// if job has not been canceled
				if (!((ISyncable) event.getSource()).wasCanceled())	{
					// Get execution context 
					IExecutionContext execCtxt = ((ISyncable) event.getSource()).getExecCtxt();
					if (execCtxt!=null && execCtxt.isSuccess()) {
						
						DataResultUnit result = execCtxt.getFinalResult();
						if (result != null) {
							Stream stream = (Stream) result.getValue();
							MediaReference mr = stream.getMediaReference();
							PlayListTrack t = new PlayListTrack(execCtxt.getPos(), mr,
									((ISyncable) event.getSource()).getItemId());
							t.setProgressIndicator(execCtxt);
							// Copy the stream to the destination device
							IDeviceInstance destDevice = execCtxt.getDevice();
							transferToDevice(t, destDevice);
						}
					}
				}
			}
		});

		/**
		 * Add event listeners in order to display the QueueDialog automatically.
		 */
		final MainEditorUI topUI = this;
		// Shared by both dialog runnables so they cannot open two queue dialogs at once; the
		// runnables run on the UI thread through asyncExec.
		final Object dialogLock=new Object();
		if (SystemProperties.getInstance().hasFeatureForceTransferPopup()) {
			SyncherAdapter callQueueAdd = new SyncherAdapter() {
				
				private Runnable openQueueDialogTask=new Runnable() {
					/*
					 * (non-Javadoc)
					 * 
					 * @see java.lang.Runnable#run()
					 */
					public void run() {
						// An open dialog makes further added-job events do nothing.
						synchronized (dialogLock) {
							if (shell.isDisposed()) {
								return;
							}
							if (queueDialog != null) {
								return;
							}
							queueDialog=new QueueDialog(topUI);
							queueDialog.setModality(SWT.APPLICATION_MODAL);
							queueDialog.setFullMode(false);
							queueDialog.open();
							// Cleared once open() returns so a later job can open the dialog
							// again.
							queueDialog=null;							
						}	
					}
				};			

				// Called from the syncher side; asyncExec posts the dialog without blocking the
				// caller.
				public void syncherAddedJob(SyncherEvent event) {
					if ((shell != null) && !shell.isDisposed()) {
						shell.getDisplay().asyncExec(openQueueDialogTask);
					}
				}
			};
			SystemProperties.getInstance().getSyncherSync()
					.addEventListener(callQueueAdd);

			SyncherAdapter callQueueEnd = new SyncherAdapter() {
				
				private Runnable openQueueDialogTask=new Runnable() {
					/*
					 * (non-Javadoc)
					 * 
					 * @see java.lang.Runnable#run()
					 */
					public void run() {
						// A dialog already showing is switched to full mode; otherwise a new one
						// opens in full mode.
						if (!shell.isDisposed() && queueDialog != null) {
							queueDialog.switchMode(true);
						} else {
							synchronized (dialogLock) {
								if (shell.isDisposed()) {
									return;
								}
								if (queueDialog != null) {
									return;
								}
								queueDialog = new QueueDialog(topUI);
								queueDialog.setModality(SWT.APPLICATION_MODAL);
								queueDialog.setFullMode(true);
								queueDialog.open();
								queueDialog = null;
							}
						}
					}
				};			

				public void syncherEndJob(SyncherEvent event) {
					ISyncable syncable=(ISyncable) event.getSource();
					// Only a job that failed and was not cancelled opens or expands the queue
					// dialog.
					if ((shell != null) && !shell.isDisposed()
							&& !syncable.getExecCtxt().isSuccess()
							&& !syncable.wasCanceled()) {
						shell.getDisplay().asyncExec(openQueueDialogTask);
					}
				}
			};
			// Registered on both synchers so failed sync and copy jobs are handled the same way.
			SystemProperties.getInstance().getSyncherSync().addEventListener(callQueueEnd);
			SystemProperties.getInstance().getSyncherCopy().addEventListener(callQueueEnd);
		}
		
		/**
		 * When copy to device is finished, we should refresh the destination device.
		 */
		SyncherAdapter refreshDevice = new SyncherAdapter() {
			// syncherTrigger records that some job was added since the last refresh, and devices
			// gathers the destinations of the copy tasks added meanwhile.
			private boolean syncherTrigger=false;
			private Set<IDeviceInstance> devices=new HashSet<IDeviceInstance>();

			public void syncherAddedJob(SyncherEvent event) {
				syncherTrigger=true;
				if (event.getSource() instanceof TrackCopyTask) {
					devices.add(((TrackCopyTask) event.getSource()).getDevice());
				}
			}

			// Acts only once neither syncher has jobs (checkRefreshSync also resets the status bar
			// then) and a job was added since the last run; the set is copied and cleared before
			// the loop so a device added meanwhile is kept for the next round.
			public void syncherEmpty(SyncherEvent event) {
				if (!checkRefreshSync() && syncherTrigger) {
					syncherTrigger=false;

					Set<IDeviceInstance> devicesClone = new HashSet<IDeviceInstance>(devices);
					devices.clear();
					Iterator<IDeviceInstance> it = devicesClone.iterator();
					while (it.hasNext()) {
						IDeviceInstance dev = it.next();
						// Only devices ready to synchronize are told their content changed.
						if ((dev != null) && dev.isReadyToSynchronize()) {
							checkDeviceTimerTask.notifyContentChanged(dev, true);
						}
					}
				    MainProgress.getInstance().allJobFinished();
				}
			}
		};		
		SystemProperties.getInstance().getSyncherSync().addEventListener(refreshDevice);
		SystemProperties.getInstance().getSyncherCopy().addEventListener(refreshDevice);

		/*
		 * When slow sync job is finished end progressbar and add elements to queue window
		 */
		SyncherAdapter updateStatus = new SyncherAdapter() {

			// Every added sync job starts the status bar progress; a queue element exists only for
			// history items known to a trackable pane.
			public void syncherAddedJob(SyncherEvent event) {
				// Display the status bar
				statusBarUI.startProgressBar();
				ISyncable consumer = (ISyncable) event.getSource();
				QueueElement element = getQueueElement(consumer);
				if (element != null) {
					MainProgress.getInstance().addSyncJob(element);
				}
			}

			// Reports the job's success and cancel flags to the progress model by item identifier.
			public void syncherEndJob(SyncherEvent event) {
				ISyncable consumer = (ISyncable) event.getSource();
				QueueElement element = getQueueElement(consumer);
				if (element != null) {
					MainProgress.getInstance().endSyncJob(element
							.getItemIdentifier(),
							consumer.getExecCtxt().isSuccess(),
							consumer.wasCanceled());
				}
			}

		};
		SystemProperties.getInstance().getSyncherSync().addEventListener(updateStatus);

		/*
		 * When slow copy job is finished end progressbar and add elements to queue window
		 */
		SyncherAdapter updateStatusCopy = new SyncherAdapter() {

			// Same as the sync listener above, but feeds the copy side of the progress model.
			public void syncherAddedJob(SyncherEvent event) {
				// Display the status bar
				statusBarUI.startProgressBar();
				ISyncable consumer = (ISyncable) event.getSource();
				QueueElement element = getQueueElement(consumer);
				if (element != null) {
					MainProgress.getInstance().addCopyJob(element);
				}
			}

			public void syncherEndJob(SyncherEvent event) {
				ISyncable consumer = (ISyncable) event.getSource();
				QueueElement element = getQueueElement(consumer);
				if (element != null) {
					MainProgress.getInstance().endCopyJob(element
							.getItemIdentifier(),
							consumer.getExecCtxt().isSuccess(),
							consumer.wasCanceled());
				}
			}

		};
		SystemProperties.getInstance().getSyncherCopy().addEventListener(updateStatusCopy);
	}

	/**
	 * Retrieve the queue element of the item being synchronized.
	 * 
	 * @param syncable
	 * @return
	 */
	private QueueElement getQueueElement(ISyncable syncable){
		// Returns null for a missing job or context, for items that are not history items and when
		// no MainProgressTrackable pane knows the item; the first pane that returns an element
		// wins.
		if ((syncable==null) || (syncable.getExecCtxt()==null) ) {
			return null; 
		}
		QueueElement element=null;
		ItemIdentifier itemIdentifier=syncable.getItemId();
		if (itemIdentifier.isHistoryItem() ){
			for (int i = 0; (i < editors.length) && (element==null); i++) {
				if ((editors[i] != null) && (editors[i] instanceof MainProgressTrackable)) {
					element=((MainProgressTrackable) editors[i]).getQueueElement(itemIdentifier);
					if ( element != null) {
						break;
					}
				}
			}						
		}
		return element;
	}
	/**
	 * Checks whether the synchronisation is running.
	 * 
	 * @return True if the synchronisation is active, false otherwise.
	 */
	private boolean checkRefreshSync() {
		return checkRefreshSync(null);
	}

	/**
	 * Checks whether any synchronisation is running and resets the status bar
	 * otherwise.
	 * 
	 * @param itemIdentifier ItemIdentifier of the item.
	 * @return True if the synchronisation is active, false otherwise.
	 */
	private boolean checkRefreshSync(ItemIdentifier itemIdentifier) {
		// Returns true while either syncher reports jobs; otherwise the progress bar is restarted
		// in SWT.NORMAL, stopped, and the status text set to the ready message.
		boolean refreshing = isRefreshing(null);
		boolean copying = isCopying(null);
		if (refreshing||copying) {
			return true;
		}
		statusBarUI.startProgressBar(SWT.NORMAL);
		statusBarUI.stopProgressBar();
		statusBarUI.setText("$ui.StatusBarReady");
		return false;
	}
	
	private void installSashEvent() {

		// The pane's size limit is read once here and clamps every drag.
		final int limit = favoritePaneUI.getSizeLimit();
		sash.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				int offset = 0;
				Rectangle sashRect = sash.getBounds();
				Rectangle shellRect = shell.getClientArea();
				Rectangle statusRect = statusBarUI.getPane().getClientArea();
				Skin skin = UIRepository.getInstance().getSkin();
				PositionType.PositionID favPosition = PositionType.PositionID.Left;
				if (skin != null) {
					favPosition = skin.getFavoritePosition();
				}
				// A drag is clamped between limit and the shell size minus the sash and limit.
				// Left: shell width 800, sash 4, limit 60 gives nMax 736, so x=20 becomes 60 and
				// x=750 becomes 736. Right: x=700 gives offset 700-796=-96, stored as 96 and
				// reused by setFormAttachement as (100, -96).
				if (favPosition==PositionType.PositionID.Bottom) {
					int nMax = shellRect.height - sashRect.height
							- statusRect.height - limit;
					e.y = Math.max(Math.min(e.y, nMax), limit);
					offset=e.y- (shellRect.height - statusRect.height - sashRect.height);
					// Changing the offset of the fdSash attachment in place moves the sash once
					// shell.layout runs.
					fdSash.bottom.offset = offset;
				} else if (favPosition == PositionType.PositionID.Top) {
					int nMax = shellRect.height - sashRect.height
							- statusRect.height - limit;
					e.y = Math.max(Math.min(e.y, nMax), limit);
					offset = e.y;
					fdSash.top.offset = offset;
				} else {
					int nMax = shellRect.width - sashRect.width - limit;
					e.x = Math.max(Math.min(e.x, nMax), limit);
					if (favPosition==PositionType.PositionID.Right) {
						offset = e.x - (shellRect.width - sashRect.width);
						fdSash.right.offset = offset;
					} else {
						offset = e.x;
						fdSash.left.offset = offset;
					}
				}
				// Stored as an absolute value, so right and bottom layouts keep a positive size.
				ApplicationProperties.getInstance().setValue(FLOWPANESIZE,
						Integer.toString(Math.abs(offset)));
				shell.layout();

			}
		});
	}

	private void installEvent() {

		// Stop events arrive from the player; syncExec resets the play state and refreshes the
		// current editor's selection on the UI thread.
		mPlayer.addEventListener(new MediaPlayerListener() {

			/*
			 * (non-Javadoc)
			 * 
			 * @see
			 * com.galretia.userinterface.players.MediaPlayerListener#playerStopped
			 * (com.galretia.userinterface.players.MediaPlayerEvent)
			 */
			public void playerStopped(MediaPlayerEvent event) {
				if (!getShell().isDisposed()) {
					getShell().getDisplay().syncExec(new Runnable() {

						public void run() {
							getPlayerAction().setPlaying(false);
							getPlayerAction().setPaused(false);
							getCurrentEditor().selectionChange();
						}
					});
				}
			}
		});
	}

	public WalletEditorUI getWalletEditor() {
		return walletEditor;
	}

	public void setWalletEditor(WalletEditorUI walletEditor) {
		this.walletEditor = walletEditor;
	}

	/**
	 * Updates the current editor's toolbar and the menu bar; a container pane with sub-tabs is
	 * refreshed only when its own active action differs from the one given.
	 */
	public void selectionChange(AbstractActiveAction action) {
		if (getCurrentEditor().getToolbarUI() != null) {
			getCurrentEditor().getToolbarUI().selectionChange(action);
		}
		if (menuBarUI != null) {
			menuBarUI.selectionChange(action);
		}
		if ((editors[currentTab] != null)
				&& (editors[currentTab] instanceof ISubTabs)) {
			if (editors[currentTab].getActiveAction() != action) {
				editors[currentTab].selectionChange();
			}
		}
	}

	/**
	 * Shows or hides the side pane and sash and stores both flags. Showing reattaches only the
	 * side facing the side pane to the sash; hiding stretches the main area to the shell edges and
	 * the status bar. Every pane then shows or hides its toolbar before the shell is laid out.
	 */
	public void arrangeLayout(boolean viewToolbar, boolean viewFavorite) {
		Composite aComp = mainPane;
		if (tabbedInterface) {
			aComp = tabFolder.getComposite();
		}
		if (viewFavorite) {
			Skin skin = UIRepository.getInstance().getSkin();
			PositionType.PositionID favPosition = PositionType.PositionID.Left;
			if (skin != null) {
				favPosition = skin.getFavoritePosition();
			}
			FormData fd = (FormData) aComp.getLayoutData();
			if (favPosition==PositionType.PositionID.Left) {
				fd.left = new FormAttachment(sash, 0);
			}
			if (favPosition==PositionType.PositionID.Right) {
				fd.right = new FormAttachment(sash, 0);
			}
			if (favPosition==PositionType.PositionID.Bottom) {
				fd.bottom = new FormAttachment(sash, 0);
			}
			if (favPosition==PositionType.PositionID.Top) {
				fd.top = new FormAttachment(sash, 0);
			}
			aComp.setLayoutData(fd);
			favoritePaneUI.getPane().setVisible(true);
			sash.setVisible(true);
		} else {
			favoritePaneUI.getPane().setVisible(false);
			sash.setVisible(false);
			FormData fd = (FormData) aComp.getLayoutData();
			fd.top = new FormAttachment(0, 0);
			fd.left = new FormAttachment(0, 0);
			fd.right = new FormAttachment(100, 0);
			fd.bottom = new FormAttachment(statusBarUI.getPane(), 0);
			aComp.setLayoutData(fd);
		}
		ApplicationProperties.getInstance().setValue(SHOWFLOWPANE, String.valueOf(viewFavorite));
		for (int i = 0; i < editors.length; i++) {
			if (editors[i] != null) {
				editors[i].arrangeLayout(viewToolbar);
			}
		}
		ApplicationProperties.getInstance().setValue(SHOWTOOLBAR, String.valueOf(viewToolbar));
		shell.layout(true);

	}

	public MainStatusBar getStatusBarUI() {
		return statusBarUI;
	}

	public UndoRedoManager getUndoManager() {
		return undoMgr;
	}

	/**
	 * Keeps the menu's undo and redo items in step with the manager after each change.
	 */
	public void updateUndoRedoState() {
		menuBarUI.updateUndoRedoState();
	}

	public MainMenuBar getMenuBar() {
		return menuBarUI;
	}

	public Shell getShell() {
		return shell;
	}

	public void undo() {
		getUndoManager().undo();
		updateUndoRedoState();
	}

	public void redo() {
		getUndoManager().redo();
		updateUndoRedoState();
	}

	/**
	 * Refuses to close while the user keeps running jobs or while any pane's canClose returns
	 * false; otherwise closes without further prompts.
	 */
	public boolean close() {

		// Do not allow closing if any thread is active.
		if (!warnUserCancelAll()) {
			return false;
		}
		// Subtabs can be in conflict with changes
		for (int i = 0; i < editors.length; i++) {
			if (editors[i] != null) {
				if (!editors[i].canClose()) {
					return false;
				}
			}
		}

		closeNow();
		return true;
	}

	/**
	 * Shuts down without asking: sync and copy jobs are cancelled and the copy syncher killed, the
	 * play queue is cleared before the player state is reset, all three synchers are killed and
	 * then every pane closes.
	 */
	public void closeNow() {
		// Interrupt active thread
		stopAll();
		
		// First clear the queue
		SystemProperties.getInstance().getSyncherPlay().cancelChildJobs(null);

		// Then stop the player (Interrupt active player thread)
		playerStopped();

		// Kill all threads
		SystemProperties.getInstance().getSyncherSync().kill();
		SystemProperties.getInstance().getSyncherCopy().kill();
		SystemProperties.getInstance().getSyncherPlay().kill();

		for (int i = 0; i < editors.length; i++) {
			if (editors[i] != null) {
				editors[i].close();
			}
		}
	}

	public boolean isTabbedInterface() {
		return tabbedInterface;
	}

	/**
	 * Get the position of the tabs
	 * 
	 * @param tabId
	 * @return
	 */
	private int getTabIndex(String tabId) {
		// Returns the first position whose tab id matches ignoring case or whose container pane
		// knows the id as a sub-tab; always -1 without tabs, so switchTab and getEditorFromId then
		// fail.
		if (tabbedInterface) {
			for (int i = 0; i < editors.length; i++) {
				if ((editorTabs[i] != null) && (editorTabs[i].getId().compareToIgnoreCase(tabId) == 0)) {
					return i;
				}
				if ((editors[i] != null) && editors[i] instanceof ISubTabs) {
					if (((ISubTabs) editors[i]).getEditorFromId(tabId) != null) {
						return i;
					}
				}
			}
		}
		return -1;
	}

	/**
	 * A sub-tab id selects its parent tab and lets the container switch inside it with the
	 * parameters; a plain pane gets non-null parameters directly. Listeners are notified even when
	 * the tab was already current.
	 */
	public boolean switchTab(String tabId, Hashtable<String, String> parameters) {
		int pos = getTabIndex(tabId);
		if (pos > -1) {
			currentTab = pos;
			if (tabbedInterface) {
				tabFolder.setSelection(pos);
			}
			if (editors[pos] instanceof ISubTabs) {
				((ISubTabs) editors[pos]).switchTab(tabId, parameters);
			} else {
				if (parameters != null) {
					editors[pos].setParameters(parameters);
				}
			}
			notifyTabSwitch(pos);
			return true;
		}
		return false;
	}

	/**
	 * Listeners receive the position in detail before the pane's own onTabSwitch runs.
	 */
	private void notifyTabSwitch(int selection) {
		if (editors[selection] != null) {
			// Event type 0: tab switched
			MainEditorEvent event = new MainEditorEvent(this, 0);
			event.detail = selection;
			event.fire(eventMainEditorListeners);
			editors[selection].onTabSwitch();
		}
	}

	private void notifyDeviceChanged() {
		// Event type 1: device changed
		MainEditorEvent event = new MainEditorEvent(this, 1);
		event.fire(eventMainEditorListeners);
	}

	public void selectAll() {
		getCurrentEditor().selectAll();

	}

	/**
	 * Returns the selected sub-tab of a container pane, or the pane itself when it has none
	 * selected.
	 */
	public MainPane getCurrentEditor() {
		if ((editors[currentTab] != null)
				&& (editors[currentTab] instanceof ISubTabs)) {
			MainPane currentEditor = ((ISubTabs) editors[currentTab]).getCurrentEditor();
			if (currentEditor != null) {
				return currentEditor;
			}
		}
		return editors[currentTab];
	}

	public MainPane getEditor(int pos) {
		if ((pos >= 0) && (pos < editors.length)) {
			return editors[pos];
		}
		return null;
	}

	/**
	 * @param pos position of a pane (as in getEditor)
	 * @return the main tab of the pane at this position, or null
	 */
	public MainTab getEditorTab(int pos) {
		if ((pos >= 0) && (pos < editorTabs.length)) {
			return editorTabs[pos];
		}
		return null;
	}

	/**
	 * Resolves to the matching sub-tab editor when the id names one, otherwise to the top-level
	 * pane at that position.
	 */
	public MainPane getEditorFromId(String id) {
		int pos = getTabIndex(id);
		if (pos > -1) {
			if ((editors[pos] != null) && editors[pos] instanceof ISubTabs) {
				MainPane editor = ((ISubTabs) editors[pos]).getEditorFromId(id);
				if (editor != null) {
					return editor;
				}
			}
			return editors[pos];
		}
		return null;
	}

	public PlayerActiveAction getPlayerAction() {
		return playerAction;
	}

	public IMediaPlayer getMPlayer() {
		return mPlayer;
	}

	/**
	 * A previous player is stopped before PlayerFactory supplies a new one, which is linked back
	 * to this UI.
	 */
	public void initMediaPlayer() {
		if (mPlayer != null) {
			mPlayer.stop();
		}
		mPlayer = PlayerFactory.newPlayer();
		mPlayer.setMainUI(this);
	}

	public DeviceSelectorActiveAction getDevSelAction() {
		return devSelAction;
	}

	/**
	 * Looks the id up in favorites each time; null when no device is current or it left the
	 * favorites.
	 */
	public DeviceInstance getCurrentDeviceInstance() {
		return getAllRepo().getFavoriteDeviceRepository()
				.getFavoriteDevice(currentDevice);
	}

	public String getCurrentDevice() {
		return currentDevice;
	}

	public DeviceInstance getLocalDevice() {
		return localDevice;
	}
	
	/**
	 * Needs a current device instance.
	 */
	public void setTransportId(String transportId) {
		getCurrentDeviceInstance().setTransportId(transportId);
	}

	/**
	 * Refresh the favorite device lists and select the default device if the
	 * current one is no longer a favorite.
	 */
	public void favoriteDeviceListChanged() {
		// Refreshes every toolbar's device list, then switches to the default favorite with its
		// format's default transport when no current device remains a favorite.
		for (int i = 0; i < editors.length; i++) {
			if ((editors[i] != null) && (editors[i].getToolbarUI() != null)) {
				editors[i].getToolbarUI().favoriteDeviceListChanged();
			}
		}

		if ((getCurrentDeviceInstance() == null)
				|| (getAllRepo().getFavoriteDeviceRepository()
						.getFavoriteDevice(getCurrentDeviceInstance().getId()) == null)) {
			String id = getAllRepo().getFavoriteDeviceRepository()
					.getDefaultDeviceId();
			String transport = null;
			if (id != null) {
				transport = getAllRepo().getDeviceRepository().getDeviceById(id)
						.getDefaultTransportID();
			}
			changeDevice(id, transport);
		}
	}

	/**
	 * A connected device is shown with used space as total minus free, e.g. total 8000 and free
	 * 3000 give 5000 of 8000; a disconnected one shows zeros.
	 */
	private void updateDeviceSelector(boolean connected, boolean busy) {
		if (connected) {
			DeviceInstance devInstance = getCurrentDeviceInstance();
			long total = devInstance.getTotalSpace();
			asyncShowDeviceState(connected, busy, total
					- devInstance.getFreeSpace(), total, devInstance
					.getDiskIndex());
		} else {
			asyncShowDeviceState(connected, busy, 0, 0, -1);
		}
	}
	
	/**
	 * Created once; the handlers below run from the timer task's checks, so UI work goes through
	 * syncExec or asyncExec.
	 */
	private void initCheckDeviceTask() {
		if ( checkDeviceTimerTask == null ) {
			checkDeviceTimerTask=new CheckDeviceTask(allRepo);
			checkDeviceTimerStarted=false;
			// Update the device panel
			addDeviceEventListener(new DeviceAdapter() {

				@Override
				public void devicePlugged(DeviceEvent device) {
					final DeviceInstance di = (DeviceInstance)device.getSource();
					if (isCurrentDevice(di)) {
						updateDeviceSelector(true, false);
						if (hasDeferSync(di.getId())) {
							resumeDeferSync();
						} else {
							resetDeferSync();
						}
					} else if (!isSyncing(null)){
						boolean doSet = false;
						if ((getCurrentDeviceInstance() == null)
									|| (di.getId() != null)
										&& !getCurrentDeviceInstance().isReadyToSynchronize()) {
								doSet = true;							
						}
						if (doSet && !getShell().isDisposed()) {
							getShell().getDisplay().syncExec(new Runnable(){
								/*
								 * (non-Javadoc)
								 * @see java.lang.Runnable#run()
								 */
								public void run(){
									changeDevice(di);
								}
							});
						}
					}					
					// The tray shows the plug notice for every plugged device, current or not.
					trayNotification.devicePlugged(di.getLocalizedBaseName(), allRepo.getTransportRepository().getTransport(di.getTransportId()).getName(), true);
				}

				@Override
				public void deviceUnplugged(DeviceEvent device) {
					// Unplugging the current device during a sync pauses copying and remembers the
					// device so its return can resume it.
					final DeviceInstance dev=(DeviceInstance)device.getSource();
					if (isCurrentDevice(dev)) {
						updateDeviceSelector(false, false);
						if (isSyncing(null)) {
							deferSync();
						}
					}
					trayNotification.deviceUnPlugged(dev.getLocalizedBaseName(),true);
				}

				@Override
				public void deviceRootsChanged(DeviceEvent device) {
					DeviceInstance dev = (DeviceInstance)device.getSource();
					if (isCurrentDevice(dev)) {
						updateDeviceSelector(true, false);
					}
				}

				@Override
				public void deviceBusy(DeviceEvent device) {
					if (isCurrentDevice((DeviceInstance)device.getSource())) {
						updateDeviceSelector(true, true);
					}
				}

				@Override
				public void deviceReady(DeviceEvent device) {
					if (isCurrentDevice((DeviceInstance)device.getSource())) {
						updateDeviceSelector(true, false);
					}
				}
			});
		}
	}

	/**
	 * Scheduled at most once, first after ten seconds and then every CHECKDEVICEINTERVAL, with an
	 * immediate checkNow; configureDevice calls it again with no effect once started.
	 */
	private void startCheckDeviceTask() {
		initCheckDeviceTask();
		if (!checkDeviceTimerStarted) {
			checkDeviceTimer.schedule(checkDeviceTimerTask, 10*1000, CHECKDEVICEINTERVAL);
			checkDeviceTimerStarted=true;
			checkDeviceTimerTask.checkNow();
		}
	}	

	/**
	 * Posts to the UI thread so the timer thread can call it; does nothing once the shell is
	 * disposed.
	 */
	public void asyncShowDeviceState(final boolean bIsPlugged,
			final boolean bIsBusy, final long occupiedSpace, final long totalSpace,
			final int diskIndex) {

		if (!getShell().isDisposed()) {
			getShell().getDisplay().asyncExec(new Runnable() {

				public void run() {
					
					for (int i = 0; i < editors.length; i++) {
						if ((editors[i] != null)
								&& (editors[i].getToolbarUI() != null)) {
							
							editors[i].getToolbarUI()
									.showDeviceState(bIsPlugged,
											bIsBusy, occupiedSpace, totalSpace);
						}
					}

				}
			});
		}
	}

	/**
	 * The device list is refreshed whether or not the dialog returns OK, since favorites may have
	 * been removed in it. Choosing the current id returns true; an existing favorite keeps its own
	 * instance and transport, while any other id is paired with its format's default transport.
	 */
	public boolean chooseDevice() {

		DeviceSelectionDialog favdlg = new DeviceSelectionDialog(getShell(), getAllRepo());
        
		if (favdlg.open() == SWT.OK) {
			
            // Update the user interface (for instance, delete the removed device from the combo).
            favoriteDeviceListChanged();
            
            String deviceId = favdlg.getDeviceId();
            
            if (deviceId == null) {
				return false;
			}
            
			if (deviceId.equals(currentDevice)) {
				return true;
			}

			DeviceInstance favDev = allRepo.getFavoriteDeviceRepository()
					.getFavoriteDevice(deviceId);
			if (favDev != null) {
				return changeDevice(favDev);
			}
			return changeDevice(deviceId, allRepo.getDeviceRepository()
					.getDeviceById(deviceId).getDefaultTransportID());
		}
        
        // No device has been selected. However, a device could have been removed from favorites.
        // So, update the user interface (for instance, delete the removed device from the combo).
        favoriteDeviceListChanged();
        
		return false;
	}

	public void manageDevices() {
		DeviceManagerDialog dmd = new DeviceManagerDialog(getShell(),
				getAllRepo());
		if (dmd.open() == SWT.OK) {
			favoriteDeviceListChanged();
		}
	}

	/**
	 * Returns false without a current device; after the dialog the check task is started if needed
	 * and favorites are saved only when the device is configured.
	 */
	public boolean configureDevice() {
		DeviceInstance devInstance = getCurrentDeviceInstance();
		if (devInstance == null) {
			return false;
		}

		new ConfigureDeviceDialog(getShell(), devInstance, getAllRepo()).open();
		startCheckDeviceTask();
		if (devInstance.isConfigured()) {
			getAllRepo().getFavoriteDeviceRepository().save();
			return true;
		}
		return false;
	}

	/*
	 * Syncher thread control
	 */
	public boolean isRefreshing(ItemIdentifier itemIdentifier) {
		return SystemProperties.getInstance().getSyncherSync().hasChildJobs(itemIdentifier);
	}

	public boolean isCopying(ItemIdentifier itemIdentifier) {
		return SystemProperties.getInstance().getSyncherCopy().hasChildJobs(itemIdentifier);
	}

	/**
	 * True while either the sync or the copy syncher reports jobs for the item.
	 */
	public boolean isSyncing(ItemIdentifier itemIdentifier) {
		return isRefreshing(itemIdentifier) || isCopying(itemIdentifier);
	}

	// Cancel jobs
	public void stopRefresh(ItemIdentifier itemIdentifier) {
		SystemProperties.getInstance().getSyncherSync().cancelChildJobs(itemIdentifier);
	}

	public void stopCopy(ItemIdentifier itemIdentifier) {
		SystemProperties.getInstance().getSyncherCopy().cancelChildJobs(itemIdentifier);
	}

	public void stopSync(ItemIdentifier itemIdentifier) {
		stopRefresh(itemIdentifier);
		stopCopy(itemIdentifier);
	}

	// Player thread control

	public boolean isPlaying(ItemIdentifier itemIdentifier) {
		return SystemProperties.getInstance().getSyncherPlay().hasChildJobs(itemIdentifier);
	}

	public void stopPlaying(ItemIdentifier itemIdentifier) {
		SystemProperties.getInstance().getSyncherPlay().cancelChildJobs(itemIdentifier);
	}

	/**
	 * Cancels sync and copy jobs, then clears any deferral and kills the copy syncher.
	 */
	public void stopAll() {
		stopSync(null);
		resetDeferSync();
	}

	/**
	 * Enqueue a {@link TrackCopyTask} for one stream to the destination device.
	 * 
	 * @param track Track to be copied.
	 * @param destDevice Destination device.
	 */
	public void transferToDevice(final PlayListTrack track,
			final IDeviceInstance destDevice) {
		// For a device that is not ready the copy syncher is paused before the job is queued, with
		// the current device's id recorded, so the copy waits until that device is plugged again.
		if (!destDevice.isReadyToSynchronize()) {
			deferSync();
		}

		TrackCopyTask task = new TrackCopyTask(destDevice, track);
		// The listener lets the copy task ask the user on errors and on files that already exist.
		task.addTrackCopyEventListener(trackCopyEventListener);
		// Execute the copy job
		SystemProperties.getInstance().getSyncherCopy().executeJob(task);
	}

	/**
	 * Display a confirm dialog to remove or not a playlist from device.
	 * 
	 * @return true if we can remove, false if the user abort.
	 */
	public boolean confirmRemoveFromDevice(IDeviceInstance destDevice) {
		// Modal OK/cancel warning naming the device; true only for OK.
		MessageBox confirm = new MessageBox(getShell(), SWT.OK | SWT.CANCEL
				| SWT.ICON_WARNING | SWT.APPLICATION_MODAL);
		confirm.setText(LocaleMessageManager.getInstance().getMessage(
				"$ui.DevicePanelDeleteDialogTitle"));
		confirm.setMessage(LocaleMessageManager.getInstance().getMessage(
				"$ui.DevicePanelConfirmDeleteMessage",
				new String[] { destDevice.getLocalizedBaseName() }));
		return confirm.open() == SWT.OK;
	}

	/**
	 * Remove the tracks of a PlayList from a device.
	 * 
	 * @param playList
	 * @param di
	 * @return true if the removal was not canceled
	 */
	public boolean removeFromDevice(final PlayList playList,
			final IDeviceInstance di) {
		// Needs a ready device and the user's confirmation; the task marks the device busy,
		// removes the playlist's tracks one by one until interrupted, then clears the busy flag
		// and reports the content change. Returns true unless the progress dialog ends with
		// cancel.
		if ((di == null) || !di.isReadyToSynchronize()) {
			return false;
		}

		if (!confirmRemoveFromDevice(di)) {
			return false;
		}

		AbstractProgressTask task = new AbstractProgressTask() {
			/*
			 * (non-Javadoc)
			 * @see com.galretia.userinterface.models.AbstractProgressTask#execute()
			 */
			protected void execute() {
				if (checkDeviceTimerTask != null) {
					checkDeviceTimerTask.setDeviceBusy(di, true);
				}
				setProgressMax(playList.size());
				progress(0, 0, 1);
				Iterator<PlayListTrack> it = playList.getTracks().iterator();
				while (it.hasNext()) {
					if (isInterrupted()) {
						break;
					}
					PlayListTrack pl = it.next();
					di.remove(pl);
					progressInc(1);
				}
				progress(0, 100, 5);
				if (checkDeviceTimerTask != null) {
					checkDeviceTimerTask.setDeviceBusy(di, false);
					checkDeviceTimerTask.notifyContentChanged(di, true);
				}
			}
		};
		ProgressDialog progressDialog = new ProgressDialog(getShell(),
				LocaleMessageManager.getInstance().getMessage("$ui.DevicePanelDeleteDialogTitle"), 
				task);
		progressDialog.setCentered(true);

		return progressDialog.open() != SWT.CANCEL;
	}

	/**
	 * Remove a playlist file from a device.
	 * 
	 * @param fileName
	 * @param di
	 * @return
	 */
	public boolean removePlaylistFromDevice(final String fileName,
			final IDeviceInstance di) {
		// Does nothing for a null or unready device.
		if ((di == null) || !di.isReadyToSynchronize()) {
			return false;
		}
		di.removePlayListFile(fileName);
		return false;
	}

	/**
	 * 
	 * @param silent
	 * @param needConfig
	 */
	public boolean checkCurrentDevice(boolean silent, boolean needConfig) {
		{
			// Three checks in order: a device is selected, it is configured, and, when needConfig
			// is true, it is ready. Silent mode only writes the status bar; otherwise the user may
			// choose or configure a device, and failures show a warning dialog.
			if (getCurrentDeviceInstance() == null) {
				if (silent) {
					statusBarUI.setText("$ui.SynchroAbortedNoDeviceSelected");
					return false;
				} else {
					if (!chooseDevice()) {
						MessageBox dialog = new MessageBox(getShell(),
								SWT.OK | SWT.ICON_WARNING | SWT.APPLICATION_MODAL);
						dialog.setText(LocaleMessageManager.getInstance()
								.getMessage("$ui.Warning"));
						dialog.setMessage(LocaleMessageManager.getInstance()
								.getMessage(
										"$ui.SynchroAbortedNoDeviceSelected"));
						dialog.open();
						statusBarUI
								.setText("$ui.SynchroAbortedNoDeviceSelected");
						return false;
					}
				}
			}
			DeviceInstance devInstance = getCurrentDeviceInstance();
			if (!devInstance.isConfigured()) {
				// The configuration dialog is offered only when not silent and the device config
				// feature is on; in every other case a status message ends the check.
				if (!silent && SystemProperties.getInstance().hasFeatureAllowDeviceConfig()) {
					if (!configureDevice()) {
						MessageBox dialog = new MessageBox(getShell(),
								SWT.OK | SWT.ICON_WARNING | SWT.APPLICATION_MODAL);
						dialog.setText(LocaleMessageManager.getInstance()
								.getMessage("$ui.Warning"));
						dialog.setMessage(LocaleMessageManager.getInstance()
								.getMessage(
										"$ui.SynchroAbortedDeviceNotConfigured"));
						dialog.open();

						statusBarUI
								.setText("$ui.SynchroAbortedDeviceNotConfigured");
						return false;
					}
				} else {
					statusBarUI.setText(LocaleMessageManager.getInstance()
							.getMessage("$ui.SynchroAbortedDeviceNotConfigured"));
					return false;
				}
			}
			if (needConfig) {
				if (!devInstance.isReadyToSynchronize()) {
					if (silent) {
						statusBarUI
								.setText("$ui.SynchroAbortedDeviceNotReady");
						return false;
					} else {
						MessageBox dialog = new MessageBox(getShell(),
								SWT.OK | SWT.ICON_WARNING | SWT.APPLICATION_MODAL);
						dialog.setText(LocaleMessageManager.getInstance()
								.getMessage("$ui.Warning"));
						dialog.setMessage(LocaleMessageManager.getInstance()
								.getMessage(
										"$ui.SynchroAbortedDeviceNotReady"));
						dialog.open();
						statusBarUI
								.setText("$ui.SynchroAbortedDeviceNotReady");
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * Warn the user with a pop-up if some thread are running. If user click to
	 * cancel all thread will be stop.
	 * 
	 * @return true if all thread from API are not running.
	 */
	public boolean warnUserAndCancelAll() {
		// When nothing runs, or the user confirms, every job is stopped and true is returned.
		if (warnUserCancelAll()) {
			stopAll();
			return true;
		}
		return false;
	}

	/**
	 * Warn the user with a pop-up if one thread are running. return true if all
	 * thread from API are not running or user agreed to cancel all.
	 * 
	 * @return true if all thread are not running
	 */
	private boolean warnUserCancelAll() {
		// Asks only while jobs are running; any answer but cancel lets the caller go on.
		if (isSyncing(null)) {
			MessageBox dialog = new MessageBox(getShell(), SWT.OK | SWT.CANCEL
					| SWT.ICON_WARNING | SWT.APPLICATION_MODAL);
			dialog.setText(LocaleMessageManager.getInstance().getMessage(
					"$ui.Warning"));
			dialog.setMessage(LocaleMessageManager.getInstance().getMessage(
					"$ui.WarningWalletCloseRunning"));

			if (dialog.open() == SWT.CANCEL) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Forgets the deferred device and kills the copy syncher.
	 */
	public void resetDeferSync() {
		deferDeviceId = null;
		SystemProperties.getInstance().getSyncherCopy().kill();
	}

	private void resumeDeferSync() {
		deferDeviceId = null;
		SystemProperties.getInstance().getSyncherCopy().resume();
	}

	/**
	 * Records the current device, not a job's destination, as the one whose return resumes
	 * copying.
	 */
	private void deferSync() {
		deferDeviceId = getCurrentDevice();
		SystemProperties.getInstance().getSyncherCopy().pause();
	}

	/**
	 * Compares ignoring case; false when no copy is deferred.
	 */
	private boolean hasDeferSync(String id) {
		return (deferDeviceId != null)
				&& (deferDeviceId.compareToIgnoreCase(id) == 0);
	}

	public void resetUndoRedo() {
		getUndoManager().reset();
		getMenuBar().updateUndoRedoState();
	}

	public AbstractShortPane getFavoritePaneUI() {
		return favoritePaneUI;
	}

	/**
	 * Needs the tab folder, so it applies only to the tabbed interface; the skin is reloaded, the
	 * sash and attachments rebuilt, the side pane texts refreshed and the shell reskinned.
	 */
	public void reSkin() {
		Skinner skinner = Skinner.getInstance();
		skinner.loadSkin();
		tabFolder.changeTabStyle(UIRepository.getInstance().getSkin().getTabStyle());
		setFormAttachement();
		if (favoritePaneUI != null) {
			favoritePaneUI.changeLanguage();
		}
		
		skinner.reSkin(shell);
	}

	/**
	 * Every Dropable pane receives the drop, not only the current one.
	 */
	public void onDropFiles(DropTargetEvent event, boolean addToPlaylist, 
			boolean addAsAlbum) {
		// Call all main panels who implements this interface
		for (int i=0; i<editors.length; i++) {
			if ((editors[i] != null) && (editors[i] instanceof Dropable)) {
				((Dropable)editors[i]).dropFiles(event, addToPlaylist, addAsAlbum);
			}
		}
	}

	public CheckDeviceTask getCheckDeviceTask() {
		return checkDeviceTimerTask;
	}

	/**
	 * Looks for docDir + name + "_" + language + ".pdf", then the English file: language "fr"
	 * tries doc_fr.pdf and then doc_en.pdf. docDir is joined without a separator. Without a file
	 * or directory an error dialog is shown.
	 */
	public void launchHelp(boolean overview) {
		
		// Help file name
		String helpFile = "doc";
		if (overview) {
			helpFile = "overview";
		}
		// Current locale language
		String language = LocaleMessageManager.getInstance().getLocale().getLanguage();
		// Get directory from system properties
		String docDir = SystemProperties.getInstance().getDocumentationPath();
		String helpURL = null;

		boolean found = true;
		if (docDir != null) {
			// Try to get file in language directory
			helpURL = docDir + helpFile + "_" + language + ".pdf";
			if (!FileHelper.fileExist(helpURL)) {
				// Try default file (in english)
				if (!language.equalsIgnoreCase("en")) {
					helpURL = docDir + helpFile + "_en.pdf";
					if (!FileHelper.fileExist(helpURL)) {
						found = false;
					}
				} else {
					found = false;
				}
			}
		} else {
			found = false;
		}
		if (found) {
			HelpDialog hlpDlg = new HelpDialog(getShell());
			hlpDlg.setHelpURL(helpURL);
			hlpDlg.open();
		} else {
			MessageInfo info = new MessageInfo(2, "ERR-DD-DOC001", "$err.DocNotFound");
			if (info != null) {
				new MessageInfoDialog(getShell(), info).showDialog();
			}
		}
	}

	public void search() {
		getCurrentEditor().search();
	}

	/**
	 * Every MainProgressTrackable pane receives the items, not only the current one.
	 */
	public void transferItems(Vector<ItemIdentifier> itemIdentifier) {
		// Call all main panels who implements this interface
		for (int i = 0; i < editors.length; i++) {
			if ((editors[i] != null)
					&& (editors[i] instanceof MainProgressTrackable)) {
				((MainProgressTrackable) editors[i]).transferItems(itemIdentifier);
			}
		}		
	}

	public SystemTrayNotification getTrayNotification() {
		return trayNotification;
	}

	public int getCurrentTab() {
		return currentTab;
	}

	/**
	 * Searches favorites first and favorite player devices second; a null id returns null.
	 */
	public DeviceInstance getFavoriteDevice(String deviceId) {
		DeviceInstance device = null;
		String id = deviceId;
		if (id != null) {
			device = allRepo.getFavoriteDeviceRepository().getFavoriteDevice(id);
			if (device == null) {
				device = allRepo.getFavoritePlayerDeviceRepository()
						.getFavoriteDevice(id);
			}
		}
		return device;
	}
}
