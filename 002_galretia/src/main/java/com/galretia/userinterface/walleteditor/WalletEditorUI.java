/*
 * Shows one wallet, a WalletModel holding flows and their history items, in a WalletFlowTreeTable
 * and a WalletFlows side tab, and drives the menus through WalletActiveAction. The constructor
 * runs initObjects, and mainInterface then builds the widgets and calls openLast, which sets
 * walletModel by loading a file or creating an empty wallet. Refresh, sync and play all work the
 * same way: the wallet or the chosen items are written to a temporary .iwt file, loaded as a
 * DDDocument, given listeners and executed, and then the file is deleted. Listener callbacks pass
 * their UI work to the SWT display with asyncExec or syncExec. Add, move, delete, copy and paste
 * are wrapped in CommandHolder objects and run through the top UI's undo manager.
 */
package com.galretia.userinterface.walleteditor;

import com.galretia.basetype.DataResultUnit;
import com.galretia.basetype.ItemIdentifier;
import com.galretia.basetype.PlayList;
import com.galretia.basetype.PlayListTrack;
import com.galretia.basetype.Stream;
import com.galretia.engine.DDDocument;
import com.galretia.engine.DocumentLoader;
import com.galretia.events.DocumentStateAdapter;
import com.galretia.events.DocumentStateEvent;
import com.galretia.events.ErrorStateAdapter;
import com.galretia.events.ErrorStateEvent;
import com.galretia.events.ProgressAdapter;
import com.galretia.events.ProgressEvent;
import com.galretia.events.SyncherAdapter;
import com.galretia.events.SyncherEvent;
import com.galretia.exceptions.ExceptionInterrupt;
import com.galretia.interfaces.IExecutionContext;
import com.galretia.interfaces.ISyncable;
import com.galretia.persistentmodel.DeviceInstance;
import com.galretia.persistentmodel.FlowReference;
import com.galretia.persistentmodel.PodcastDirectory;
import com.galretia.persistentmodel.medias.MediaReference;
import com.galretia.userinterface.dialogs.MessageInfoDialog;
import com.galretia.userinterface.events.DeviceAdapter;
import com.galretia.userinterface.events.DeviceEvent;
import com.galretia.userinterface.models.FlowHistoryItemProperties;
import com.galretia.userinterface.models.FlowProperties;
import com.galretia.userinterface.models.WalletModel;
import com.galretia.userinterface.models.mainprogress.QueueElement;
import com.galretia.userinterface.players.MP3Player;
import com.galretia.userinterface.uimain.IMainMenuPart;
import com.galretia.userinterface.uimain.ITransferItems;
import com.galretia.userinterface.uimain.MainEditorUI;
import com.galretia.userinterface.uimain.MainPane;
import com.galretia.userinterface.uimain.MainProgressTrackable;
import com.galretia.userinterface.util.CursorStock;
import com.galretia.userinterface.util.Skinner;
import com.galretia.utils.ApplicationProperties;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.MessageInfo;
import com.galretia.utils.MessageStack;
import com.galretia.utils.SystemProperties;

import java.io.File;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Objects;
import java.util.TreeMap;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.MessageBox;

/**
 * Cette classe gère l'interface du wallet.
 * <p>
 * Elle a un agregat de {@link WalletModel} qui modélise le contenu du wallet et
 * contient des méthodes pour manipuler les données (save, load, execute, ...)
 * </p>
 */
public final class WalletEditorUI extends MainPane implements IWalletUI, MainProgressTrackable, ITransferItems {

	protected final static int NOSELECTION = 0;
	protected final static int SELECTIONWALLET = 1;
	protected final static int SELECTIONFLOW = 2;

	// affichage resultats
	private WalletFlowTreeTable walletEditor;
	// gestion de actions et des menus
	private WalletActiveAction walletAction;
	/**
	 * Path the model is saved to. Null means the wallet has no file yet, so saveCurrent falls back
	 * to saveAs.
	 */
	private String currentWalletFile = null;
	/**
	 * Optional file handed to openLast by mainInterface; when it is null, the LASTDOCUMENTFILE
	 * property is used instead.
	 */
	private String walletFile; // wallet a charger
	/**
	 * Rebuilt by initScheduler each time, and the previous instance is stopped first.
	 */
	private Scheduler scheduler; // le scheduler

	/**
	 * Ensures the device listener is registered with the top UI only once, even if
	 * initCheckDeviceTask runs again.
	 */
	private boolean deviceEventsInstalled = false;

	/**
	 * Reset before each document execution and increased by each flow's selected history item
	 * count in flowHistoryUpdated.
	 */
	private int countItemsToRefreshSync = 0;
	/**
	 * Counts the flows whose history has been reported in the current run; it is compared with the
	 * document's flow count.
	 */
	private int countFlowHistoryRefreshed = 0;

	/**
	 * Replaced as a whole by loadWallet and newWallet; it stays null until openLast has run.
	 */
	private WalletModel walletModel;
	private WalletFlows walletFlows; // flux disponibles

	/**
	 * Latest progress runnable per item. A runnable only applies itself while it is still the
	 * stored entry, so a superseded update does nothing.
	 */
	private Hashtable<ItemIdentifier, Runnable> uiUpdateTasks = new Hashtable<ItemIdentifier, Runnable>();

	/**
	 * System.nanoTime of the last progress update passed to the tree for each item; the entry is
	 * removed when the item reports done.
	 */
	private Hashtable<ItemIdentifier, Long> uiUpdateTasksTimes = new Hashtable<ItemIdentifier, Long>();

	/**
	 * In nanoseconds because it is compared with nanoTime differences: 500,000,000 ns is 500 ms.
	 */
	private static final long UPDATEUIDELAY = 500000000L; // 500 ms

	/**
	 * Only stored and returned by the side tab visibility accessors.
	 */
	private boolean sideTabVisible = true;

	/**
	 * Constructeur.
	 */
	public WalletEditorUI() {
	}

	/**
	 * Constructeur.
	 *
	 * @param parentUI the parent UI
	 * @param parent the parent
	 */
	public WalletEditorUI(MainEditorUI parentUI, Composite parent) {
		// The UI widgets are not built here; mainInterface must run before any method that uses
		// walletEditor.
		super(parentUI, parent);
		// basic init
		initObjects();
	}

	/**
	 * The action object must exist before selectionChange runs, because that method uses
	 * walletAction without a null check.
	 */
	@Override
	public void initObjects() {
		// gestion des actions/menu
		walletAction = new WalletActiveAction(this);
		setActiveAction(walletAction);
		getTopUI().setWalletEditor(this);
	}

	/**
	 * Create a thread scheduler and launch.
	 *
	 * @return true if missed schedule
	 */
	public boolean initScheduler(boolean lastRun) {
		// Stopping the old scheduler ensures that only the new schedule list drives
		// ScheduleRefreshTask. This needs walletModel to be set.
		if (scheduler != null) {
			scheduler.stop();
		}
		scheduler = new Scheduler(walletModel.getWallet().getScheduleList());
		boolean isMissedSchedule = false;
		// Only loadWallet passes true. newWallet and editWallet pass false, so for them no missed
		// schedule is ever reported.
		if (lastRun) {
			isMissedSchedule = scheduler.isLastScheduleMissed(walletModel
				.getWallet().getLastSyncDate());
		}
		// The missed flag is passed on to start and also returned, so that loadWallet can skip its
		// immediate history refresh.
		scheduler.start(new ScheduleRefreshTask(scheduler, this),
			isMissedSchedule);
		return isMissedSchedule;
	}

	/**
	 * Check device task launcher.
	 */
	private void initCheckDeviceTask() {
		// All four device events are routed to one handler that redraws the tree.
		if (!deviceEventsInstalled) {
			getTopUI().addDeviceEventListener(new DeviceAdapter() {
				@Override
				public void devicePlugged(DeviceEvent evenement) {
					deviceEventUpdateWalletTree(evenement);
				}

				@Override
				public void deviceUnplugged(DeviceEvent evenement) {
					deviceEventUpdateWalletTree(evenement);
				}

				@Override
				public void deviceRootsChanged(DeviceEvent evenement) {
					deviceEventUpdateWalletTree(evenement);
				}

				@Override
				public void deviceContentChanged(DeviceEvent evenement) {
					deviceEventUpdateWalletTree(evenement);
				}
			});
			deviceEventsInstalled = true;
		}
	}

	private void deviceEventUpdateWalletTree(DeviceEvent evenement) {
		// Events from devices other than the current one are ignored. Disposal is checked again
		// inside the runnable, because the shell may close between posting and running.
		if (!getShell().isDisposed() && getTopUI().isCurrentDevice((DeviceInstance) evenement.getSource())) {
			getShell().getDisplay().asyncExec(new Runnable() {
				public void run() {
					if (!getShell().isDisposed()) {
						updateWalletTree();
					}
				}
			});
		}
	}

	@Override
	public void mainInterface(boolean createToolbar) {

		// Order matters here: the tree must exist before the context menu, the drop targets and
		// openLast use it, and selectionChange comes last because it needs walletModel.
		getParent().setLayout(new FormLayout());

		addDefaultSideTabIfNeeded(170, 2);

		// rajout d'un toolbar
		if (createToolbar) {
			addToolbarUI(new WalletToolBarUI(getTopUI(), this));
		}

		// rajoute l'arbre
		walletEditor = new WalletFlowTreeTable();
		walletEditor.createUI(this, getParent());

		// The side tab may not have built walletFlows yet, so the context menu is only shared when
		// it exists.
		if (walletFlows != null) {
			walletFlows.setContextMenu(walletEditor.getContextMenu());
		}

		addSyncherListener();

		layoutPane();

		// Uses both walletEditor and walletFlows, so it must follow the tree creation above.
		activateDropTargets();

		// Loads the file or, if that fails, creates an empty wallet; walletModel is set after this
		// call.
		openLast(walletFile);

		initCheckDeviceTask();

		updateSideTab();

		selectionChange();
	}

	private void addSyncherListener() {
		// The same listener is attached to both the sync and the copy synchers. It filters jobs by
		// wallet id, so jobs of other wallets are ignored.
		SyncherAdapter
			syncherListener = new SyncherAdapter() {
			@Override
			public void syncherAddedJob(SyncherEvent evenement) {
				ISyncable job = (ISyncable) evenement.getSource();
				if (job != null && job.getItemId() != null
					&& Objects.equals(job.getItemId().getWalletId(), walletModel
						.getWalletId().getWalletId())) {
					// A newly queued job reports its start through setProgress. Type 1 has no done
					// bit (1 & 4 = 0), so this update is throttled.
					setProgress(job.getItemId(),
						16, 0L,
						1,
						job.getExecCtxt());
				}
			}

			@Override
			public void syncherEmpty(SyncherEvent evenement) {
				// The syncher has drained, so checkRefreshSync re-reads whether this wallet is
				// still refreshing or copying.
				checkRefreshSync();
			}

			@Override
			public void syncherEndJob(SyncherEvent evenement) {
				ISyncable job = (ISyncable) evenement.getSource();
				// Only canceled jobs report progress here; a job that ends normally produces no
				// update from this listener.
				if (job != null && job.wasCanceled()) {
					if (job.getItemId() != null
						&& Objects.equals(job.getItemId().getWalletId(), walletModel
							.getWalletId().getWalletId())) {
						// Type 13 has the done bit set (13 & 4 = 4), so setProgress skips the 500
						// ms throttle and clears the item's timestamp.
						setProgress(job.getItemId(),
							16777216, 100L,
							13,
							job.getExecCtxt());
					}
				}
			}
		};
		SystemProperties.getInstance()
			.getSyncherSync().addEventListener(syncherListener);
		SystemProperties.getInstance()
			.getSyncherCopy().addEventListener(syncherListener);
	}

	@Override
	protected void fillSideTab() {
		if (getSideTab() == null) {
			addSideTab(170, 2);
		}
		Composite content = new Composite(getSideTab().getParentForControls(false), SWT.NONE);
		Skinner.getInstance().skinThis(".sideitem", content);
		walletFlows = new WalletFlows(this, getSideTab());
		walletFlows.setControl(content);
		walletFlows.createUI();
		getSideTab().addItem(walletFlows, walletFlows.getTitle(), null, -1);

		walletFlows.getTable().addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evenement) {
				selectionChange();
			}
		});
	}

	/**
	 * Change la langue de toute l'interface Wallet.
	 */
	@Override
	public void changeLanguage() {
		// Needs the tree built by mainInterface.
		walletEditor.changeLanguage();
		selectionChange();
	}

	/**
	 * permet d'indiquer qu'un item a été selectionné dans un des panels ...
	 */
	@Override
	public void selectionChange() {
		// Recomputes every action flag from the tree selection. Rename is turned off first and
		// turned back on only for a single history item. When no tree exists, this falls into the
		// empty-selection branch.
		ItemIdentifier[] current = null;
		boolean currentIsWallet = false;
		boolean currentIsFlow = false;
		if (walletEditor != null) {
			current = walletEditor.getSelectedItems();
		}
		walletAction.setRenameEnabled(false);
		if (current != null && current.length != 0) {
			int selCount = current.length;
			if (selCount == 1) {
				walletAction.setPlayEnabled(false);
				// select single item
				ItemIdentifier firstSelect = current[0];
				// Play is allowed only for one history item, and only when the play syncher is not
				// full and the item is neither playing nor syncing.
				if (firstSelect.isHistoryItem()) {
					if (!(SystemProperties.getInstance().getSyncherPlay().isFull())
						&& !getTopUI().isPlaying(
							firstSelect)
						&& !getTopUI().isSyncing(firstSelect)) {
						walletAction.setPlayEnabled(true);
					}
					walletAction.setRenameEnabled(SystemProperties.getInstance()
						.hasFeaturePodcastCustomTags());
				}
			}
			else {
				walletAction.setPlayEnabled(false);
			}
			walletAction.setSelectedItems(selCount);
			walletAction.setSyncEnabled(selCount > 0);

			// Elements 0, 1 and 2 are read as counts of selected wallet, flow and history item
			// nodes; any value above zero means that kind is present.
			Vector<Integer> prop = walletEditor.getSelectedType();
			currentIsWallet = (prop.elementAt(0).intValue() > 0);
			currentIsFlow = (prop.elementAt(1).intValue() > 0);
			boolean currentIsFlowHistoryItem = (prop.elementAt(2).intValue() > 0);
			// Edition wallet / flow
			walletAction.setEditEnabled(selCount == 1
				&& (currentIsWallet || currentIsFlow));

			// Example: 3 flows with index 2 selected gives up enabled (2 > 0) and down disabled (2
			// < 2 is false). A non-flow selection keeps index -1 and nb 0, so both are disabled.
			int index = -1;
			int nb = 0;
			if (selCount == 1 && current[0].isFlow()) {
				index = walletModel.indexOfFlow(current[0]);
				nb = walletModel.getFlowCount();
			}
			walletAction.setUpEnabled(index > 0 && selCount == 1);
			walletAction.setDownEnabled(index < nb - 1 && selCount == 1);
			// We can delete only flow nodes.
			walletAction.setDeleteEnabled(!currentIsWallet && !currentIsFlowHistoryItem && currentIsFlow);
			walletAction.setFilterEnabled(selCount == 1 && currentIsFlow);
			walletAction.setRefreshEnabled(selCount == 1 && (currentIsWallet || currentIsFlow));

		}
		else {
			walletAction.setSelectedItems(0);
			walletAction.setRefreshEnabled(false);
			walletAction.setSyncEnabled(false);
			walletAction.setEditEnabled(false);
			walletAction.setUpEnabled(false);
			walletAction.setDownEnabled(false);
			walletAction.setDeleteEnabled(false);
			walletAction.setFilterEnabled(false);
			walletAction.setPlayEnabled(false);
		}
		if (walletFlows != null) {
			walletFlows.updateSelection();
		}
		// An empty wallet shows no tree.
		if (walletModel == null || walletModel.getFlowCount() == 0) {
			walletEditor.hideTree();
		}
		else {
			walletEditor.showTree();
		}
		// Passes the updated action object to the top UI so that it can refresh its menus.
		getTopUI().selectionChange(walletAction);
	}

	/**
	 * Crée un nouveau wallet vide.
	 */
	public void newWallet() {
		// Returns without doing anything when warnUserAndCancelAll returns false. In
		// podcatcher-only mode the unsaved-changes prompt is skipped.
		if (!getTopUI().warnUserAndCancelAll()) return;
		if (SystemProperties.getInstance().isPodCatcherOnly() || saveCurrentIfNeeded()) {
			walletModel = new WalletModel();
			walletEditor.displayWallet(walletModel);
			updateSideTab();
			currentWalletFile = null;

			// In podcatcher-only mode the empty wallet is tied to the default file and saved as
			// the last document, so the next start reopens it. Otherwise it has no file, and the
			// first save asks for a path.
			if (SystemProperties.getInstance().isPodCatcherOnly()) {
				currentWalletFile = getDefaultWalletFilePath();
				ApplicationProperties.getInstance().setValue("LASTDOCUMENTFILE", currentWalletFile);
				ApplicationProperties.getInstance().save();
			}

			// Reset scheduler since new wallet has no schedule
			initScheduler(false);
			// Undo history refers to flows of the replaced model, so it is cleared.
			getTopUI().resetUndoRedo();
		}
	}

	/**
	 * Find filename of last opened wallet and load it.
	 */
	private void openLast(String specifyFile) {
		// The field is set before loading. If the path is null or the load fails, an empty wallet
		// is created instead.
		if (specifyFile == null) {
			currentWalletFile = ApplicationProperties.getInstance().getValue(
				"LASTDOCUMENTFILE");
		}
		else {
			currentWalletFile = specifyFile;
		}
		if (!loadWallet(currentWalletFile)) {
			newWallet();
		}
	}

	/**
	 * Ouvre une nouvelle fenêtre pour l'intéraction avec l'utilsateur pour le
	 * chargement d'un nouveau wallet.
	 */
	public void openAnotherWallet() {
		if (!getTopUI().warnUserAndCancelAll()) return;
		if (saveCurrentIfNeeded()) {

			// The file filter labels and extensions come from locale messages.
			FileDialog dlg = new FileDialog(getShell(), SWT.OPEN);
			dlg.setFilterNames(new String[] {
				LocaleMessageManager.getInstance()
					.getMessage("$ui.InfoWalletFiles"),
				LocaleMessageManager.getInstance()
					.getMessage("$ui.AllFiles") });
			dlg.setFilterExtensions(new String[] {
				LocaleMessageManager
					.getInstance().getMessage("$ui.iwt"),
				LocaleMessageManager
					.getInstance().getMessage("$ui.AllFilesSymbol") });
			String fileName = dlg.open();
			if (fileName != null) {
				if (loadWallet(fileName)) {
					// The current path changes only after a successful load, so a failed load
					// keeps the previous file.
					currentWalletFile = fileName;
					ApplicationProperties.getInstance().setValue(
						"LASTDOCUMENTFILE",
						currentWalletFile);
				}
			}
		}
	}

	/**
	 * Save as.
	 *
	 * @return true, if successful
	 */
	public boolean saveAs() {
		// Returns false when the dialog is canceled. The current path and LASTDOCUMENTFILE are
		// changed before the model is written.
		FileDialog dlg = new FileDialog(getShell(), SWT.SAVE);
		dlg.setFilterNames(new String[] {
			LocaleMessageManager.getInstance().getMessage(
				"$ui.InfoWalletFiles")
				+ " ("
				+ LocaleMessageManager.getInstance().getMessage("$ui.iwt")
				+ ")",
			LocaleMessageManager.getInstance().getMessage("$ui.AllFiles") });
		dlg.setFilterExtensions(new String[] {
			LocaleMessageManager.getInstance().getMessage("$ui.iwt"),
			LocaleMessageManager.getInstance().getMessage(
				"$ui.AllFilesSymbol"), });
		String fileName = dlg.open();
		if (fileName == null) return false;
		currentWalletFile = fileName;
		ApplicationProperties.getInstance().setValue(
			"LASTDOCUMENTFILE", currentWalletFile);
		return walletModel.saveToPath(currentWalletFile);
	}

	/**
	 * Sauve le wallet en une fois.
	 *
	 */
	public boolean saveCurrent() {
		if (currentWalletFile == null) return saveAs();
		else return walletModel.saveToPath(currentWalletFile);
	}

	/**
	 * Load wallet.
	 *
	 * @param currentWalletFile the current wallet file
	 */
	public boolean loadWallet(String currentWalletFile) {
		// The parameter hides the field of the same name, so this method never sets
		// currentWalletFile; its callers do that. The file is read into a fresh model.
		if (currentWalletFile == null) return false;
		WalletModel loadedModel = new WalletModel();
		CursorStock.startWaitCursor(getShell());
		boolean result = loadedModel.loadWallet(currentWalletFile);
		CursorStock.stopWaitCursor(getShell());
		// keep the wallet shown if the file can't be read
		if (!result) return false;
		walletModel = loadedModel;

		// When no device is selected, the top UI switches to the wallet's favorite device, if that
		// id is non-empty.
		if (getTopUI().getCurrentDeviceInstance() == null) {
			String walletFavoriteDevice = walletModel.getWallet().getDeviceId();

			if (walletFavoriteDevice != null
				&& walletFavoriteDevice.length() > 0) {
				getTopUI().changeDevice(walletFavoriteDevice, null);
			}
		}

		// Guarded so that a load before the tree exists only swaps the model.
		if (walletEditor != null) {
			walletEditor.displayWallet(walletModel);
		}
		updateSideTab();

		if (SystemProperties.getInstance().isPodCatcherOnly()) {

			// REFRESHONOPEN and SCHEDULEONOPEN both default to true. Example: both true and a
			// missed schedule gives runUpdateHistory = true & !true = false, so no refresh starts
			// now. With SCHEDULEONOPEN false, the result depends only on REFRESHONOPEN.
			boolean runUpdateHistory = (ApplicationProperties.getInstance()
				.getBooleanValue(true, "REFRESHONOPEN"));

			boolean initScheduler = ApplicationProperties.getInstance().getBooleanValue(true, "SCHEDULEONOPEN");
			if (initScheduler) {
				boolean isMissedSchedule = initScheduler(true);

				// rafraichir au prochain schedule
				runUpdateHistory &= !isMissedSchedule;

			}

			if (runUpdateHistory) {
				// Refreshes the whole wallet against the local directory, not a device.
				refreshHistoryCurrent(false);
			}
		}

		// The undo history belonged to the previous model.
		getTopUI().resetUndoRedo();

		return true;
	}

	/**
	 * Check if wallet need save.
	 *
	 * @return true, if successful
	 */
	private boolean needSave() {
		// With no model there is nothing to save.
		if (walletModel != null) return walletModel.isChanged();
		else return false;
	}

	/**
	 * Retourne le path du fichier wallet par défaut.
	 *
	 * @return le path du fichier
	 */
	private String getDefaultWalletFilePath() {
		String path = SystemProperties.getInstance().getUserConfigPath();
		// The file name is appended without a separator, so the config path is expected to end
		// with one.
		return path + "mypodcasts" + ".iwt";
	}

	/**
	 * Can close.
	 *
	 * @return true, if successful
	 */
	@Override
	public boolean canClose() {
		// SAVEWHENCLOSE defaults to 1 and is forced to 1 in podcatcher-only mode. Value 0 asks the
		// user, value 1 saves changes silently unless there is no file yet (then it asks), and any
		// other value closes without saving. A false result keeps the window open.
		int val = ApplicationProperties.getInstance()
			.getIntValue(1, "SAVEWHENCLOSE");
		if (SystemProperties.getInstance().isPodCatcherOnly()) val = 1;

		switch (val) {
			case 0: return saveCurrentIfNeeded();
			case 1:
				if (needSave()) {
					if (currentWalletFile == null) {
						return saveCurrentIfNeeded();
					}
					else {
						return saveCurrent();
					}
				}
				return true;
			default: return true;
		}
	}

	@Override
	public void close() {
		// Save only if needed on exit for Macintosh
		if (SystemProperties.getInstance().isPodCatcherOnly()
			&& SystemProperties.isMac() && needSave()
			&& currentWalletFile != null) {
			saveCurrent();
		}
	}

	/**
	 * si besoin ---> sauve le wallet !!!!
	 *
	 * @return si le sauvetage s'est bien passe
	 */
	public boolean saveCurrentIfNeeded() {
		// No prompt is shown when nothing changed. Yes returns the save result, which is false
		// when the save fails or saveAs is canceled; No discards the changes; Cancel or closing
		// the box returns false.
		if (needSave()) {
			MessageBox box = new MessageBox(getShell(), SWT.APPLICATION_MODAL | SWT.YES | SWT.NO
				| SWT.CANCEL | SWT.ICON_WARNING);
			box.setText(LocaleMessageManager.getInstance().getMessage(
				"$ui.Warning"));
			box.setMessage(LocaleMessageManager.getInstance().getMessage(
				"$ui.WalletNotSaved", new String[] { getWalletName() }));
			switch (box.open()) {
				case SWT.YES:
					if (!saveCurrent()) return false;
					break;
				case SWT.NO: break;
				default: return false;
			}
		}
		return true;
	}

	/**
	 * Get wallet name.
	 *
	 * @return the wallet name
	 */
	public String getWalletName() {
		// The name comes from the tree, so mainInterface must have run.
		return walletEditor.getWalletName();
	}

	/**
	 * Stop all.
	 */
	public void stopAll() {
		// Stops syncing for the whole wallet, then refreshes the action flags.
		getTopUI().stopSync(walletModel.getWalletId());
		selectionChange();
	}

	/**
	 * Lance l'execution du wallet sans sauvegarder les modifications
	 * éventuelles.
	 *
	 * @param listItemForPlay liste des items à jouer (cochés)
	 */
	public void executeForPlay(ItemIdentifier[] listItemForPlay) {
		// Does nothing for a wallet with no flows. The temporary file is named from the current
		// millisecond time.
		if (walletModel.getFlowCount() == 0) {
			return;
		}

		// nom du fichier temporaire ou est sauve le wallet
		String fileBizHome = SystemProperties.getInstance().getTempPath();
		String fileName = fileBizHome + (new Date()).getTime() + ".iwt";

		// Only the listed items are written, and the third argument is false here.
		if (walletModel.saveToPath(listItemForPlay, fileName, false)) {
			DDDocument doc = DocumentLoader.loadDocument(getTopUI().getAllRepo(), fileName);

			// The document is set to play on execute, to refresh, and not to sync. The counters
			// are reset because the flowHistoryUpdated listener compares against them.
			doc.setPlayOnExecute(true);
			setProgressListener(doc);
			setListeners(doc);
			setPlayListeners(doc);
			countFlowHistoryRefreshed = 0;
			countItemsToRefreshSync = 0;
			doc.setForRefresh(true);
			doc.setForSync(false);
			doc.setSyncAllWallet(false);
			// The target is the top UI's favorite device for the player's device id.
			doc.executePlay(getTopUI().getFavoriteDevice(getTopUI().getMPlayer().getDeviceId()));
		}
		else {
			// impossible de sauver le fichier temporaire pour l'execution du
			// wallet

			MessageBox box = new MessageBox(getShell(), SWT.APPLICATION_MODAL | SWT.ICON_ERROR
				| SWT.OK);
			box.setText(LocaleMessageManager.getInstance().getMessage(
				"$ui.Error"));
			box.setMessage(LocaleMessageManager.getInstance().getMessage(
				"$ui.CantSaveTemp", new String[] { fileName, fileBizHome }));
			box.open();
		}

		// suppression du fichier
		new File(fileName).delete();
	}

	/**
	 * Shared runner for sync, refresh and history refresh. When onBizDirectory is true the device
	 * check is skipped, and the run falls back to the dd_local_comp favorite device if no device
	 * is current.
	 */
	public void executeTemp(boolean forSync, ItemIdentifier[] listItemForSync,
		boolean onBizDirectory, boolean planned) {

		if (walletModel.getFlowCount() == 0) {
			return;
		}

		if (!onBizDirectory && !getTopUI().checkCurrentDevice(planned, !planned)) return;

		// nom du fichier temporaire ou est sauve le wallet
		String fileBizHome = SystemProperties.getInstance().getTempPath();
		String fileName = fileBizHome + (new Date()).getTime() + ".iwt";
		// A null or empty list both count as the whole wallet, and only a whole-wallet sync sets
		// syncAllWallet, which controls whether the last sync date is stamped.
		boolean partialSync = (listItemForSync != null && listItemForSync.length > 0);
		if (walletModel.saveToPath(listItemForSync, fileName, onBizDirectory)) {
			// iwt qui sera execute
			DDDocument doc = DocumentLoader.loadDocument(getTopUI().getAllRepo(), fileName);
			doc.setPlayOnExecute(false);
			DeviceInstance deviceForSync = getTargetDeviceInstance();
			if (onBizDirectory && deviceForSync == null) {
				deviceForSync = getTopUI().getFavoriteDevice("dd_local_comp");
			}
			// Progress and state listeners are always attached; sync listeners only for sync runs.
			setProgressListener(doc);
			setListeners(doc);

			// for refresh
			if (!onBizDirectory) {
				// The refreshing flag and status text apply only to device runs, not to runs on
				// the local directory.
				walletAction.setRefreshing(true);
				getTopUI().getStatusBarUI().setText("$ui.StatusBarRefreshing");
			}

			// for synch
			if (forSync) {
				walletAction.setSyncing(true);
				getTopUI().getStatusBarUI().setText("$ui.StatusBarSyncing");
				// The syncing flag is already set, so the menus reflect the sync before the
				// document starts.
				selectionChange();
				setSyncListeners(doc);
			}

			// Reset just before execution so the counts cover this run only.
			countFlowHistoryRefreshed = 0;
			countItemsToRefreshSync = 0;
			doc.setForRefresh(!onBizDirectory);
			doc.setForSync(forSync);
			doc.setSyncAllWallet(forSync && !partialSync);
			doc.execute(deviceForSync);

		}
		else {
			// impossible de sauver le fichier temporaire pour l'execution du
			// wallet
			MessageBox box = new MessageBox(getShell(), SWT.APPLICATION_MODAL | SWT.ICON_ERROR
				| SWT.OK);
			box.setText(LocaleMessageManager.getInstance().getMessage(
				"$ui.Error"));
			box.setMessage(LocaleMessageManager.getInstance().getMessage(
				"$ui.CantSaveTemp", new String[] { fileName, fileBizHome }));
			box.open();
		}
		// suppression du fichier
		new File(fileName).delete();
	}

	private void setProgressListener(DDDocument doc) {
		// Passes every document progress event on to setProgress, which throttles it.
		doc.addEventListener(new ProgressAdapter() {
			@Override
			public void progress(ProgressEvent event) {
				setProgress(event.getItemId(), event.getProgressPhase(),
					event.getProgressValue(), event.getProgressType(),
					(IExecutionContext) event
						.getExecCtx());
			}
		});
	}

	private void setListeners(DDDocument doc) {
		doc.addEventListener(new DocumentStateAdapter() {
			@Override
			public void flowHistoryUpdated(final DocumentStateEvent e) {
				if (getShell().isDisposed()) return;

				getShell().getDisplay().asyncExec(new Runnable() {
					@Override
					public void run() {

						// les history items du flows sont maintenant connus.
						walletModel.setNewFlowHistory(e.getItemId(), e.getExecCtx().getFlowInstance().getHistory());

						walletEditor.updateFlowColumn(e.getItemId().getFlowId(), true);

						// ajout du nombre de fichiers a synchroniser
						int nbTrack = e.getExecCtx().getFlowInstance().getHistory().getSelectedItemUIDs().size();
						if (e.getExecCtx().getDocState().isForSync()) {
							countItemsToRefreshSync += nbTrack;
						}
						else if (e.getExecCtx().getDocState().isForRefresh()) {
							countItemsToRefreshSync += nbTrack;
						}

						// s'il ne reste plus aucun fichier à synchroniser
						// (propriete
						// reinitialisee a chaque lancement)
						countFlowHistoryRefreshed++;
						if (countFlowHistoryRefreshed == e.getExecCtx().getDocState().getFlowCount()
							&& countItemsToRefreshSync == 0
							&& e.getExecCtx().getDocState().isForSync()
							&& e.getExecCtx().getDocState().isSyncAllWallet()) {
							long newSynchroDate = (new Date()).getTime();
							walletModel.getWallet().setLastSyncDate(
								newSynchroDate);
							walletModel.setChanged(true);
						}
					}
				});
			}
		});
	}

	private void setSyncListeners(DDDocument doc) {
		doc.addEventListener(new DocumentStateAdapter() {
			@Override
			public void itemRendered(final DocumentStateEvent event) {
				// A rendered item can change what is allowed, so the menus are recomputed on the
				// display.
				if (!getShell().isDisposed()) {
					getShell().getDisplay().asyncExec(new Runnable() {
						@Override
						public void run() {
							selectionChange();
						}
					});
				}
			}

			@Override
			public void itemSynched(final DocumentStateEvent e) {
				if (e.getItemId().isHistoryItem()) {

					// This flag is cleared before the display runnable runs, not inside it.
					walletModel.setItemForSync(e.getItemId(), false);
					if (!getShell().isDisposed()) {
						getShell().getDisplay().asyncExec(new Runnable() {
							@Override
							public void run() {

								// The model takes the file recorded in the flow history, the
								// item's device status is reset, and its row is redrawn.
								walletModel.setItemFile(e.getItemId(), e.getExecCtx().getFlowInstance().getHistory()
									.getItem(e.getItemId().getFlowHistoryItemId()).getFile());
								walletModel.resetStatusOnDevice(e.getItemId());

								walletEditor.updateFlowHistoryItemColumn(e.getItemId());

							} // run
						});
					} // if
				}
			}

			@Override
			public void flowSynched(DocumentStateEvent e) {
				// Builds the flow's own identifier from the wallet and flow ids. The pod logger is
				// skipped if the flow is gone or has no reference.
				ItemIdentifier flowId = new ItemIdentifier(e.getItemId().getWalletId(),
					e.getItemId().getFlowId());
				FlowProperties flowPropetise = walletModel.getFlow(flowId);
				if (flowPropetise != null
					&& flowPropetise.getFlowRef() != null) {
					PodcastDirectory.getInstance().getPodLogger().podcastSynched(flowPropetise.getFlowRef().getParameter());
				}
			}

			@Override
			public void walletSynched(DocumentStateEvent e) {
				if (getShell().isDisposed()) return;

				// Only a whole-wallet sync updates the last sync date and marks the wallet
				// changed.
				if (e.getExecCtx().getDocState().isSyncAllWallet()) {
					long newSynchroDate = (new Date()).getTime();
					walletModel.getWallet().setLastSyncDate(newSynchroDate);
					walletModel.setChanged(true);
				}
			}
		});
	}

	private void setPlayListeners(DDDocument doc) {
		doc.addEventListener(new DocumentStateAdapter() {
			@Override
			public void itemRendered(final DocumentStateEvent e) {
				if (getShell().isDisposed()) return;

				getShell().getDisplay().asyncExec(new Runnable() {
					@Override
					public void run() {
						// Only a successful run with a final result starts the player; the result
						// value is cast to Stream, and its media reference is played.
						if (e.getExecCtx().isSuccess()) {
							DataResultUnit rc = e.getExecCtx().getFinalResult();
							if (rc != null) {
								Stream s = (Stream) rc.getValue();
								getTopUI().getMPlayer().play(s.getMediaReference());
							}
						}
					}
				});
			}
		});

		doc.addEventListener(new ErrorStateAdapter() {
			@Override
			public void errorOccured(final ErrorStateEvent e) {
				// on affiche le probleme.

				if (e.getException() instanceof ExceptionInterrupt) {
					MessageStack.getInstance().addText("User interrupt");
				}
				else {
					if (getShell().isDisposed()) return;

					getShell().getDisplay().asyncExec(new Runnable() {
						@Override
						public void run() {
							// stopper le player

							getTopUI().playerStopped();

							// avertir l'utilisateur de l'erreur
							MessageInfo info = e.getException().getMessageInfo();
							if (info != null && info.getSeverity() == 2) {
								new MessageInfoDialog(getShell(), info).showDialog();
							}
						}
					});

				}
			}
		});
	}

	/**
	 * Check refresh sync.
	 *
	 * @return true, if successful
	 */
	private boolean checkRefreshSync() {
		// check les refresh en cours
		if (!walletAction.isRefreshing() && !walletAction.isSyncing()) {
			return false;
		}

		ItemIdentifier walletId = walletModel.getWalletId();
		boolean refresh = getTopUI().isRefreshing(walletId);
		walletAction.setRefreshing(refresh);

		boolean sync = getTopUI().isCopying(walletId);
		walletAction.setSyncing(sync);

		if (!refresh && !sync) {

			if (!getShell().isDisposed()) {
				getShell().getDisplay().asyncExec(new Runnable() {
					@Override
					public void run() {
						// mettre à jour les sensible menu
						selectionChange();
						updateWalletTree();
					}
				});
			}
			return false;
		}
		return true;
	}

	// -------------------------- SYNC COMMANDS

	public void syncCurrent(boolean onlySelected, boolean planned) {
		// Sync of the selection or, with onlySelected false and so null items, of the whole wallet
		// on the current device.
		ItemIdentifier[] items = null;
		if (onlySelected) {
			items = walletEditor.getSelectedItems();
		}
		// LANCEMENT
		executeTemp(true, items, false, planned); // synchro normale
	}

	public void refreshCurrent(boolean onlySelected) {
		// Device refresh without sync; null items mean the whole wallet.
		ItemIdentifier[] items = null;
		if (onlySelected) {
			items = walletEditor.getSelectedItems();
		}
		// UNIQUEMENT REFRESH
		executeTemp(false, items, false, false);
	}

	public void refreshHistoryCurrent(boolean onlySelected) {
		// Refresh run against the local directory, with no device check and no sync.
		ItemIdentifier[] items = null;
		if (onlySelected) {
			items = walletEditor.getSelectedItems();
		}
		// EXECUTION SUR DISK DE LA DIRECTORY
		executeTemp(false, items, true, false);
	}

	/**
	 * Update the view of the wallet.
	 */
	@Override
	public void changeDevice(String deviceIdentifier) {
		// The identifier is not used; the tree is simply redrawn for the new device.
		updateWalletTree();
	}

	@Override
	public void changeDisk() {
		updateWalletTree();
	}

	/**
	 * met à jour l'arbre de l'interface afin de refléter le nombre et l'etat des
	 * Devices.
	 */
	private void updateWalletTree() {
		// Make sure that there is a TreeTable to work with
		if (walletEditor != null) {
			walletEditor.updateAllItems();
		}
	}

	/**
	 * Throttles progress per item. Example: updates at 0, 200 and 600 ms give pass, skip (200 <
	 * 500) and pass (600 > 500). Skipped updates are dropped, not queued. A done update always
	 * passes and clears the timestamp, so the next run of the item starts fresh.
	 */
	public void setProgress(final ItemIdentifier itemId,
		final int progressPhase, final long progressValue, final int type, final IExecutionContext exCtxt) {
		// UI updates only every 500 ms to avoid jerkiness

		Long last = uiUpdateTasksTimes.get(itemId);
		long nanoT = System.nanoTime();
		final boolean done = (type & 4) == 4;

		if (last == null || nanoT - last > UPDATEUIDELAY || done) {
			if (done) {
				uiUpdateTasksTimes.remove(itemId);
			}
			else {
				uiUpdateTasksTimes.put(itemId, nanoT);
			}

			if (!getShell().isDisposed()) {
				// replace task in Hashtable
				Runnable task = new Runnable() {
					@Override
					public void run() {
						if (uiUpdateTasks.get(itemId) == this) {
							walletEditor.setProgress(itemId, progressPhase,
								progressValue, type, exCtxt);
						}
					}
				};
				uiUpdateTasks.put(itemId, task);
				// UI update now
				getShell().getDisplay().syncExec(task);
			}
		}
	}

	// -------------------------- FUNCTIONS FOR THE UI

	/**
	 * Edit current.
	 */
	public void editCurrent() {
		// Tab index 0 of the properties dialog, in edit mode.
		editSelected(0, false);
	}

	/**
	 * Edit selected.
	 */
	public boolean editSelected(int tabNum, boolean add) {
		ItemIdentifier[] current = getSelectedItems();

		// Only the first selected item is used; a history item returns false.
		if (current == null || current.length == 0) return false;

		ItemIdentifier ID = current[0];

		// open la bonne fenetre
		if (ID.isWallet()) {
			return editWallet(tabNum, add);
		}
		else if (ID.isFlow()) {
			WalletFlowPropertiesDialog d = new WalletFlowPropertiesDialog(getShell(),
				getTopUI().getAllRepo());
			d.setDefaultTab(tabNum);
			FlowProperties flow = walletModel.getFlow(current[0]);
			if (flow == null) return false;

			d.setFlowModel(flow);
			d.setAddMode(add);

			// A return of 256 from open leaves the model untouched and reports false.
			if (d.open() == 256) return false;

			// Accepting the dialog redraws the flow's row, marks the wallet changed and updates
			// the side tab entry.
			walletEditor.updateFlowColumn(ID.getFlowId(), true);
			walletModel.setChanged(true);
			if (walletFlows != null) {
				walletFlows.updateFlow(flow);
			}
			return true;
		}
		return false;
	}

	/**
	 * Edit wallet.
	 */
	public boolean editWallet(int tabNum, boolean add) {

		// After acceptance the tree is redrawn and the scheduler is rebuilt, since the schedule
		// list may have changed.
		WalletFlowPropertiesDialog d = new WalletFlowPropertiesDialog(getShell(),
			getTopUI().getAllRepo());
		d.setDefaultTab(tabNum);
		d.setWalletModel(walletModel.getWallet());

		if (d.open() == 256) return false;

		walletEditor.updateAllItems();

		initScheduler(false);

		walletModel.setChanged(true);

		return true;
	}

	/**
	 * Edit selected for add mode.
	 */
	public boolean editNew() {
		return editSelected(0, true);
	}

	/**
	 * Schedule current.
	 */
	public void scheduleCurrent() {
		// editSelected with tab index 1.
		editSelected(1, false);
	}

	/**
	 * Filter current.
	 */
	public void filterCurrent() {
		// editSelected with tab index 2.
		editSelected(2, false);
	}

	/**
	 * Edit history current.
	 */
	public void editHistoryCurrent() {
		// editSelected with tab index 3.
		editSelected(3, false);
	}

	/**
	 * Schedule Wallet.
	 */
	public void scheduleWallet() {
		editWallet(1, false);
	}

	@Override
	public void selectAll() {
		walletEditor.selectAll();
	}

	/**
	 * Ajoute un nouveau flow au wallet courant.
	 *
	 * @param sId id a ajouter
	 */
	public void addNewFlow(final String sId) {
		// The id is looked up in the flow repository. An unknown id leaves flow null, so execute
		// returns false. Redo adds the same FlowProperties back with index -1, and undo deletes
		// it.
		CommandHolder command = new CommandHolder(this,
			LocaleMessageManager.getInstance().getMessage("$ui.CmdAddFlow")) {
			private FlowProperties flow;
			@Override
			boolean execute() {
				FlowReference reference = getTopUI().getAllRepo().getFlowRepository().getFlowById(sId);
				if (reference == null) {
					flow = null;
				}
				else {
					flow = addFlow(reference);
				}
				updateSideTab();
				return flow != null;
			}

			@Override
			void rexecute() {
				addFlow(flow, -1);
				updateSideTab();
			}

			@Override
			void unexecute() {
				deleteFlow(flow);
				updateSideTab();
			}
		};
		getTopUI().getUndoManager().execCommand(command);
		getTopUI().updateUndoRedoState();
	}

	/**
	 * Ajoute un nouveau flow au wallet courant.
	 *
	 * @param flowRef flow a ajouter
	 */
	public void addNewFlow(final FlowReference flowRef) {
		// Same as the id-based variant, but the reference is given directly.
		CommandHolder command = new CommandHolder(this,
			LocaleMessageManager.getInstance().getMessage("$ui.CmdAddFlow")) {

			private FlowProperties flow;
			@Override
			boolean execute() {
				flow = addFlow(flowRef);
				updateSideTab();
				return flow != null;
			}

			@Override
			void rexecute() {
				addFlow(flow, -1);
				updateSideTab();
			}

			@Override
			void unexecute() {
				deleteFlow(flow);
				updateSideTab();
			}
		};
		getTopUI().getUndoManager().execCommand(command);
		getTopUI().updateUndoRedoState();
	}

	/**
	 * Pushes the item up.
	 */
	public void upCurrent() {
		moveCurrent(-1);
	}

	/**
	 * Pushes the item down.
	 */
	public void downCurrent() {
		moveCurrent(1);
	}

	/**
	 * Moves the first selected flow by the given direction, and undo moves it back the opposite
	 * way. Example: a flow at index 2 moved with -1 goes to 1, and undo applies +1 to return it to
	 * 2.
	 */
	private void moveCurrent(final int direction) {
		CommandHolder command = new CommandHolder(this,
			LocaleMessageManager.getInstance().getMessage("$ui.CmdMove")) {
			private FlowProperties flow;

			@Override
			boolean execute() {
				ItemIdentifier current[] = walletEditor.getSelectedItems();

				if (current == null || current.length < 1) return false;

				flow = walletModel.getFlow(current[0]);
				if (flow != null) {
					walletEditor.moveElement(flow, direction);
					updateSideTab();
					return true;
				}
				return false;
			}

			@Override
			void rexecute() {
				walletEditor.moveElement(flow, direction);
				updateSideTab();
			}

			@Override
			void unexecute() {
				walletEditor.moveElement(flow, -direction);
				updateSideTab();
			}
		};
		getTopUI().getUndoManager().execCommand(command);
		getTopUI().updateUndoRedoState();
	}

	/**
	 * Delete current.
	 */
	@Override
	public void deleteCurrent() {
		CommandHolder command = new CommandHolder(this,
			LocaleMessageManager.getInstance().getMessage("$ui.CmdDelete")) {
			// Deleted flows keyed by their original index, kept for undo and redo.
			private TreeMap<Integer, FlowProperties> flows = new TreeMap<Integer, FlowProperties>();

			@Override
			public boolean execute() {
				// The clipboard is saved first so that undo can restore it, because it is cleared
				// after the deletion.
				saveClipBoard();
				ItemIdentifier current[] = walletEditor.getSelectedItems();
				if (current == null || current.length < 1) return false;
				int index = walletModel.indexOfFlow(current[0]);

				TreeMap<Integer, FlowProperties> sortedFlows = new TreeMap<Integer, FlowProperties>();
				// Add flows to delete into a sorted map
				for (int i = 0; i < current.length; i++) {
					int curIndex = walletModel.indexOfFlow(current[i]);
					FlowProperties f = walletModel.getFlow(current[i]);
					// Selected wallet or history nodes have no flow and are skipped.
					if (f != null) {
						sortedFlows.put(curIndex, f);
					}
				}

				// Deletion and restoring both go in ascending index order. Example: from
				// A,B,C,D,E, deleting indexes 1 and 3 leaves A,C,E; undo inserts B at 1, then D at
				// 3, which gives A,B,C,D,E again.
				for (Integer iIndex : sortedFlows.keySet()) {
					deleteFlow(sortedFlows.get(iIndex));
					// keep the deleted flow for undo
					flows.put(iIndex, sortedFlows.get(iIndex));
				}
				final int nb = walletModel.getFlowCount();
				if (nb > 0) {
					if (index >= nb) index = nb - 1;

					walletEditor.getTableTree().deselectAll();

					selectionChange();
				}
				getClipboard().clear();
				updateSideTab();
				return true;
			}

			@Override
			public void unexecute() {
				for (Integer intr : flows.keySet()) {
					addFlow(flows.get(intr), intr);
				}
				restoreClipBoard();
				updateSideTab();
			}

			@Override
			public void rexecute() {
				Iterator<FlowProperties> iterator = flows.values().iterator();
				while (iterator.hasNext()) {
					deleteFlow(iterator.next());
				}
				getClipboard().clear();
				updateSideTab();
			}
		};
		getTopUI().getUndoManager().execCommand(command);
		getTopUI().updateUndoRedoState();
	}

	/**
	 * Logs the add to the pod logger when the flow has a reference, then inserts the flow into the
	 * tree at the given index.
	 */
	private void addFlow(FlowProperties f, int index) {
		if (f != null && f.getFlowRef() != null) {
			PodcastDirectory.getInstance().getPodLogger().podcastAdded(f.getFlowRef().getParameter());
		}
		walletEditor.addFlow(f, index);
	}

	/**
	 * Creates the flow properties through the tree from the reference and returns them, or null as
	 * the tree reports.
	 */
	private FlowProperties addFlow(FlowReference flowRef) {
		if (flowRef != null) {
			PodcastDirectory.getInstance().getPodLogger().podcastAdded(flowRef.getParameter());
		}
		return walletEditor.addNewFlow(flowRef);
	}

	/**
	 * f must not be null. Any sync or playback of the flow is stopped before it is removed, so
	 * nothing keeps running for a flow that is gone.
	 */
	private void deleteFlow(FlowProperties f) {
		if (f != null && f.getFlowRef() != null) {
			PodcastDirectory.getInstance().getPodLogger().podcastRemoved(f.getFlowRef().getParameter());
		}
		// Stop all downloads linked to this flow if any
		ItemIdentifier flowId = new ItemIdentifier(walletModel.getWalletId(), f.getUniqueId());
		if (getTopUI().isSyncing(flowId)) {
			getTopUI().stopSync(flowId);
		}
		// Stop the player for this flow if the player is playing currently
		// the flow
		if (getTopUI().isPlaying(flowId)) {
			getTopUI().stopPlaying(flowId);
		}
		// update l'arbre
		walletEditor.deleteFlow(f);
	}

	@Override
	public void copyCurrent() {

		// The clipboard holds the flow id strings of the selected items; a clone is kept so redo
		// can put the same content back.
		CommandHolder command = new CommandHolder(this,
			LocaleMessageManager.getInstance().getMessage("$ui.CmdCopy")) {
			private Vector<String> clipboardRedo;

			@Override
			public boolean execute() {
				saveClipBoard();
				getClipboard().clear();
				ItemIdentifier current[] = walletEditor.getSelectedItems();
				if (current == null || current.length < 1) return false;

				for (int i = 0; i < current.length; i++) {
					getClipboard().add(current[i].getFlowId());
				}
				clipboardRedo = (Vector<String>) getClipboard().clone();
				return true;
			}

			@Override
			public void unexecute() {
				restoreClipBoard();
			}

			@Override
			public void rexecute() {
				setClipboard(clipboardRedo);
			}
		};
		getTopUI().getUndoManager().execCommand(command);
		getTopUI().updateUndoRedoState();
		// Paste is enabled after any copy, including one with an empty selection.
		walletAction.setPasteEnabled(true);
		selectionChange();
	}

	@Override
	public void pasteClipboard() {
		// Each clipboard id is copied as a new flow of the current wallet. Redo runs execute
		// again, which makes fresh copies and replaces the list, so undo removes the copies made
		// most recently.
		CommandHolder command = new CommandHolder(this,
			LocaleMessageManager.getInstance().getMessage("$ui.CmdPaste")) {
			private Vector<FlowProperties> flowAdded = new Vector<FlowProperties>();

			@Override
			public boolean execute() {
				// On ajoute tous les flow du clipboard
				flowAdded.clear();
				for (int i = 0; i < getClipboard().size(); i++) {
					ItemIdentifier itemId = new ItemIdentifier(getWalletModel().getWalletId(),
						getClipboard().get(i));
					FlowProperties f = getWalletModel().copyFlow(itemId);
					addFlow(f, -1);
					flowAdded.add(f);
				}

				selectionChange();
				updateSideTab();
				return true;
			}

			@Override
			public void unexecute() {
				for (int i = 0; i < flowAdded.size(); i++) {
					deleteFlow(flowAdded.get(i));
				}
				updateSideTab();
			}

			@Override
			public void rexecute() {
				execute();
			}
		};
		getTopUI().getUndoManager().execCommand(command);
		getTopUI().updateUndoRedoState();

	}

	/**
	 * Gets the wallet UI action.
	 *
	 * @return the wallet UI action
	 */
	public WalletActiveAction getWalletAction() {
		return walletAction;
	}

	/**
	 * Gets the wallet file.
	 *
	 * @return wallet a charger
	 */
	public String getWalletFile() {
		return walletFile;
	}

	/**
	 * Set wallet file.
	 *
	 * @param fileName wallet file to set
	 */
	public void setWalletFile(String fileName) {
		walletFile = fileName;
	}

	@Override
	protected void initParameters(Hashtable<String, String> parameters) {
	}

	/**
	 * @see com.galretia.userinterface.uimain.MainPane#onTabSwitch()
	 */
	@Override
	public void onTabSwitch() {
		// Menus are recomputed when this pane becomes the visible tab.
		selectionChange();
	}

	@Override
	public Composite getPaneContent() {
		return walletEditor.getPane();
	}

	@Override
	public void playerPlay() {
		// With an MP3Player, a status of 0 or 2 stops playback first, and the status is then read
		// again; the play document runs only if it reads 1. Other players always run it.
		if (getTopUI().getMPlayer() instanceof MP3Player) {
			if (getTopUI().getMPlayer().getStatus() == 0
				|| getTopUI().getMPlayer().getStatus() == 2) {
				playerStop();
			}
			if (getTopUI().getMPlayer().getStatus() == 1) {
				executeForPlay(walletEditor.getSelectedItems());
			}
			getTopUI().playerStarted();
		}
		else {
			executeForPlay(walletEditor.getSelectedItems());
			getTopUI().playerStarted();
		}
		selectionChange();
	}

	@Override
	public void playerPause() {
		getTopUI().getMPlayer().pause();
		getTopUI().playerPaused();
		selectionChange();
	}

	@Override
	public void playerStop() {
		getTopUI().getMPlayer().stop();
		getTopUI().playerStopped();
		// Also kills the play syncher, so queued play jobs end with the player.
		SystemProperties.getInstance().getSyncherPlay().kill();
		selectionChange();
	}

	@Override
	public IMainMenuPart getMainMenuPart() {
		return new WalletMenuPart(this);
	}

	/**
	 * Remove selection items from the target device.
	 *
	 */
	public boolean removeSelectionFromTargetDevice() {

		// Builds a temporary playlist of the selected history items. Track ids come from the
		// position in the selection, so skipped entries still use an index: selecting a flow and
		// then two items gives tracks 1 and 2.
		PlayList pl = new PlayList("dummy");
		ItemIdentifier selItems[] = walletEditor.getSelectedItems();
		if (selItems == null) return false;
		ItemIdentifier currentSelection = null;
		for (int i = 0; i < selItems.length; i++) {
			currentSelection = selItems[i];
			if (currentSelection != null && currentSelection.isHistoryItem()) {
				MediaReference ref = walletModel.getFlowHistoryItem(currentSelection).getMediaReference();
				pl.addTrack(new PlayListTrack(String.valueOf(i), ref, currentSelection));
			}
		}
		return getTopUI().removeFromDevice(pl, getTargetDeviceInstance());
	}

	/**
	 * Renames target. See {@link WalletFlowTreeTable#renameCurrentItem()}
	 */
	@Override
	public void renameCurrent() {
		walletEditor.renameCurrentItem();
	}

	@Override
	public void refreshCurrent() {
		refreshHistoryCurrent(true);
	}

	@Override
	public boolean isAllowed() {
		return SystemProperties.getInstance().hasFeatureWalletTab();
	}

	@Override
	public void search() {

	}

	public QueueElement getQueueElement(ItemIdentifier current) {
		QueueElement ret = null;
		// Returns null for an unknown item. The custom title is used when one is set, otherwise
		// the item's title.
		FlowHistoryItemProperties item = walletModel.getFlowHistoryItem(current);
		if (item != null) {
			String title = item.getCustomTitle();
			if (title == null) {
				title = item.getTitle();
			}
			ret = new QueueElement(item.getMediaReference(), current,
				title, 4, item.getStatus());
		}
		return ret;
	}

	/**
	 * Keeps only the items whose wallet id string matches this wallet, then syncs them to the
	 * current device as an unplanned run.
	 */
	public void transferItems(Vector<ItemIdentifier> items) {
		Vector<ItemIdentifier> itemIds = new Vector<ItemIdentifier>();
        for (ItemIdentifier itemIdentifier : items) {
            if (itemIdentifier.getWalletId().equals(walletModel.getWalletId().getWalletId())) {
                itemIds.add(itemIdentifier);
            }
        }
        executeTemp(true, itemIds.toArray(new ItemIdentifier[]{}), false, false);
	}

	@Override
	public boolean isSideTabVisible() {
		return this.sideTabVisible;
	}

	@Override
	public void setSideTabVisible(boolean visible) {
		this.sideTabVisible = visible;
	}

	/**
	 * Gets the wallet model.
	 *
	 * @return the wallet model
	 */
	public WalletModel getWalletModel() {
		return walletModel;
	}

	public void selectFlows(ItemIdentifier[] flowItemIds) {
		walletEditor.selectFlows(flowItemIds);
	}

	public ItemIdentifier[] getSelectedItems() {
		return walletEditor.getSelectedItems();
	}

	/**
	 * Accepts only text drops, on both the tree and the side tab, and uses one shared listener for
	 * both.
	 */
	public void activateDropTargets() {

		// n'accepte que du texte.

		DropTargetAdapter dropListener = new DropTargetAdapter() {
			@Override
			public void dragEnter(DropTargetEvent event) {
				// A default drop becomes a copy when copy is offered, otherwise the drop is
				// refused. The loop leaves the last offered type as the current one.
				if (event.detail == DND.DROP_DEFAULT) {
					if ((event.operations & DND.DROP_COPY) != 0) {
						event.detail = DND.DROP_COPY;
					}
					else {
						event.detail = DND.DROP_NONE;
					}
				}
				for (int i = 0; i < event.dataTypes.length; i++) {
					event.currentDataType = event.dataTypes[i];
				}
			}

			@Override
			public void drop(DropTargetEvent event) {
				if (event.data == null) // no data to copy, indicate
					// failure in event.detail
				{
					event.detail = DND.DROP_NONE;
					return;
				}
				// on ajoute le champ.
				String fluxName = (String) event.data;
				// The dropped text is used as a flow id, so text that matches no flow adds nothing
				// and the command reports false.
				addNewFlow(fluxName);
			}
		};

		Transfer[] types = new Transfer[] { TextTransfer.getInstance() };
		int operations = DND.DROP_COPY | DND.DROP_MOVE | DND.DROP_LINK;

		walletEditor.setDropTarget(types, operations, dropListener);
		walletFlows.getDropTarget().setTransfer(types);
		walletFlows.getDropTarget().addDropListener(dropListener);
	}

	@Override
	public String getWalletId() {
		return walletModel.getWalletId().getWalletId();
	}

	public void transferSelectionToTargetDevice() {
		// Syncs the selection to the current device as an unplanned run.
		syncCurrent(true, false);
	}

	public String getTargetDevice() {
		return getTopUI().getCurrentDevice();
	}

	public DeviceInstance getTargetDeviceInstance() {
		return getTopUI().getCurrentDeviceInstance();
	}
}
