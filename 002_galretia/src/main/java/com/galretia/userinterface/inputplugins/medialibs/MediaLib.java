package com.galretia.userinterface.inputplugins.medialibs;

import com.galretia.basetype.ItemIdentifier;
import com.galretia.basetype.TransferOptions;
import com.galretia.datadispatcher.IFile;
import com.galretia.datadispatcher.JavaFile;
import com.galretia.events.ProgressAdapter;
import com.galretia.events.ProgressEvent;
import com.galretia.interfaces.ProgressIndicator;
import com.galretia.persistentmodel.DeviceInstance;
import com.galretia.persistentmodel.medialibs.IPlaylistDirectory;
import com.galretia.persistentmodel.medialibs.MediaLibDirectory;
import com.galretia.persistentmodel.medias.ASFMediaReference;
import com.galretia.persistentmodel.medias.MediaReference;
import com.galretia.userinterface.devicepane.FilesTask.AcquireLicenseTask;
import com.galretia.userinterface.devicepane.FilesTask.RemoveFilesTask;
import com.galretia.userinterface.dialogs.MediaFoldersDialog;
import com.galretia.userinterface.dialogs.MediaFoldersDialogMac;
import com.galretia.userinterface.dialogs.MediaTagsDialog;
import com.galretia.userinterface.dialogs.ProgressDialog;
import com.galretia.userinterface.events.medialibs.MediaLibEvent;
import com.galretia.userinterface.medialibs.FilterTree;
import com.galretia.userinterface.medialibs.PlaylistTree;
import com.galretia.userinterface.models.StatusInfo;
import com.galretia.userinterface.models.mainprogress.MainProgress;
import com.galretia.userinterface.models.mainprogress.QueueElement;
import com.galretia.userinterface.players.MP3Player;
import com.galretia.userinterface.sendto.ISendToPlugin;
import com.galretia.userinterface.thumbnail.ThumbnailViewer;
import com.galretia.userinterface.uimain.Dropable;
import com.galretia.userinterface.uimain.ISyncActiveAction;
import com.galretia.userinterface.uimain.ITransferMedias;
import com.galretia.userinterface.uimain.MainPane;
import com.galretia.userinterface.util.CursorStock;
import com.galretia.userinterface.util.Skinner;
import com.galretia.userinterface.util.SyncTarget;
import com.galretia.userinterface.util.UIConstant;
import com.galretia.userinterface.util.UIUtil;
import com.galretia.userinterface.util.controls.SearchFilter;
import com.galretia.utils.ApplicationProperties;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.MTPLib;
import com.galretia.utils.MessageInfo;
import com.galretia.utils.OutputType;
import com.galretia.utils.SystemProperties;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Base class for any media library. It supports media lists or thumbnails view and asynchronous media files scan.
 */
public abstract class MediaLib
{
	/**
	 * Default space between elements on the panel.
	 */
	public static final int MARGIN = 5;

	/**
	 * Medias currently displayed, in display order; index i is the media shown at row i of the
	 * virtual tree, so every indexOf on the tree maps straight into this vector.
	 */
	private final Vector<MediaReference> medias = new Vector<MediaReference>();

	/**
	 * Selected medias, kept in the order they were first selected; getSelection() hands out this
	 * same vector, so callers see later changes.
	 */
	private final Vector<MediaReference> selMedias = new Vector<MediaReference>();

	/**
	 * Maps devices statuses to medias ids.
	 */
	private final Hashtable<String, StatusInfo> statusByMedia = new Hashtable<String, StatusInfo>();

	/**
	 * Sort direction and sort column index.
	 */
	private int sortDir, sortColumn;

	private MediaLibDirectory mediaDir;

	private Tree mediaList;

	private Menu contextMenu;

	private Composite dialogContent;

	private MainPane parentUI;

	private boolean showAll;

	private boolean showFilter;

	private SearchFilter searchFilter;

	private Composite thumbComp;

	private FormData fdList;

	/**
	 * Layout data of the thumbnail viewer panel.
	 */
	private FormData fdThumb;

	private Composite listComp;

	private boolean listVisible = true;

	private FormData fdFilterComp;

	private FormData fdDirComp;

	private MediaLibScanTask scanTask;

	private ThumbnailViewer thumbnailViewer;

	private FilterTree filterTree;

	private PlaylistTree playlistTree;

	private SyncTarget syncTarget;

	private NoMediaPanel noMediaPanel;

	private BackgroundScanPanel backgroundScanPanel;

	private boolean scanning;

	/**
	 * Backups filled by saveView() before the list is rebuilt and consumed by restoreView()
	 * afterwards.
	 */
	private Vector<MediaReference> selMediasBackup;

	private int scrollPosBackup;

	/**
	 * Sort state seen by the last restoreView(); starts at 0, so the first refill scrolls to the
	 * top unless the initial sort is column 0 with direction 0.
	 */
	private int sortColumnBackup;

	private int sortDirBackup;

	private boolean allowLocalDelete = false;

	private boolean allowSyncTo;

	/**
	 * Maps item identifiers to internal reference row of the displayed medias items.
	 */
	private Hashtable<ItemIdentifier, Integer> progressCacheMap = new Hashtable<ItemIdentifier, Integer>();

	/**
	 * Creates a media library.
	 * 
	 * @param pSortColumn Default sorting column identifier.
	 * @param pSortDir Default sorting direction (flag SWT.DOWN or SWT.UP).
	 */
	public MediaLib(int pSortColumn, int pSortDir)
	{
		// pSortDir is expected to be SWT.UP or SWT.DOWN; any other value sorts like SWT.DOWN in
		// the comparators below.
		sortColumn = pSortColumn;
		sortDir = pSortDir;
	}

	/**
	 * Creates the dialog UI.
	 * 
	 * @param parent
	 * @param pDialogContent
	 */
	public final void createUI(MainPane parent, Composite pDialogContent)
	{
		this.dialogContent = pDialogContent;
		this.parentUI = parent;

		FormLayout layout = new FormLayout();
		this.dialogContent.setLayout(layout);

		fdFilterComp = new FormData();
		// The filter group must be created before the directory group: the layout below and
		// showFilter() find them as children 0 and 1 of dialogContent.
		createFilterGroup(this.dialogContent, fdFilterComp);

		fdDirComp = new FormData();
		createDirectoryGroup(this.dialogContent, fdDirComp);

		fdFilterComp.top = new FormAttachment(0);
		fdFilterComp.left = new FormAttachment(0);
		// Child 1 is the directory composite created just above.
		fdFilterComp.bottom = new FormAttachment(this.dialogContent.getChildren()[1], 1);
		fdFilterComp.right = new FormAttachment(100);

		fdDirComp.top = new FormAttachment(0);
		fdDirComp.left = new FormAttachment(0);
		fdDirComp.bottom = new FormAttachment(100);
		fdDirComp.right = new FormAttachment(100);

		// When the search bar is switchable it starts hidden; otherwise it is always shown.
		showFilter(!(SystemProperties.getInstance().hasFeatureSearchSwitchable()));

		fillFilterGroup();

		// Texts are set without refilling the list, since no scan has run yet.
		changeLanguageNoFill();

		if (this.mediaList != null)
		{
			mediaList.addFocusListener(parentUI.getFocusListenerHelper());
		}
		if (this.thumbComp != null)
		{
			thumbComp.addFocusListener(parentUI.getFocusListenerHelper());
		}
		if (this.searchFilter != null)
		{
			searchFilter.addFocusListener(parentUI.getFocusListenerHelper());
		}

		if (getParentUI() instanceof Dropable)
		{
			initDragAndDrop((Dropable) getParentUI());
		}

		// Publishes the initial, empty selection to the parent and the thumbnail viewer.
		selectionChange();
	}

	/**
	 * Sets up file drops on the list and on the no-media panel, and file drags out of the list.
	 * Each target or source may be null, in which case that part is skipped.
	 */
	private void initDragAndDrop(Dropable d)
	{
		// This drop target manages drops of files.
		DropTarget target = d.createDropTarget(mediaList, DND.DROP_MOVE);
		if (target != null)
		{
			target.addDropListener(new DropTargetAdapter()
			{
				@Override
				public void dragOver(DropTargetEvent event)
				{
					if (FileTransfer.getInstance().isSupportedType(event.currentDataType))
					{
						// No insertion feedback: a drop anywhere on the list means the same thing.
						event.feedback = DND.FEEDBACK_NONE;
						event.detail = DND.DROP_MOVE;
					}
				}
			});
		}

		// This drop target manages drops of files specifically on the message panel display when there is no media.
		DropTarget target1 = d.createDropTarget(noMediaPanel, DND.DROP_MOVE);
		if (target1 != null)
		{
			target1.addDropListener(new DropTargetAdapter()
			{
				@Override
				public void dragOver(DropTargetEvent event)
				{
					if (FileTransfer.getInstance().isSupportedType(event.currentDataType))
					{
						event.feedback = DND.FEEDBACK_NONE;
						// Drops are refused while a scan runs.
						if (!isScanning())
							event.detail = DND.DROP_MOVE;
						else
							event.detail = DND.DROP_NONE;
					}
				}
			});
		}

		// This source is for dragging the currently selected medias out (file transfer only).
		DragSource source = d.createDragSource(mediaList, DND.DROP_LINK | DND.DROP_COPY);
		if (source != null)
		{
			source.addDragListener(new DragSourceAdapter()
			{
				public void dragSetData(DragSourceEvent event)
				{
					String[] files = null;
					// Uses the full selection, so a drag can carry every displayed media when a
					// filter or playlist node has focus.
					Vector sel = getFullSelection();
					if (sel != null && sel.size() > 0)
					{
						files = new String[sel.size()];
						for (int i = 0; i < sel.size(); i++)
						{
							MediaReference mr = (MediaReference) sel.get(i);
							files[i] = mr.getPath();
						}
					}
					// We must send at least one file to avoid a fatal error on Linux.
					if (files == null || files.length == 0)
					{
						files = new String[] { "invalid_data" };
					}

					event.data = files;
				}
			});
		}

		if (thumbnailViewer != null)
		{
			thumbnailViewer.initDragAndDrop(d);
		}
	}

	protected final void createFilterGroup(Composite parent, FormData filterFormData)
	{
		searchFilter = new SearchFilter(parent, SWT.NONE);
		searchFilter.setLayoutData(filterFormData);
	}

	/**
	 * Fills the search filter and adds its listeners.
	 */
	protected final void fillFilterGroup(String[] pTypes, String[] pFields, String[] pFieldValues)
	{
		// The filter fields must be set before fillFilter() builds the control from them.
		searchFilter.setFilterFields(pTypes, true);
		searchFilter.setFilterTypeValues(pFields, pFieldValues);

		searchFilter.fillFilter();

		searchFilter.addModifyListener(new ModifyListener()
		{
			public void modifyText(ModifyEvent event)
			{
				// Text edits are latched through UIUtil, so typing does not refill the list on
				// every keystroke.
				UIUtil.latchedExec(searchFilter, new Runnable()
				{
					public void run()
					{
						fillMediaList();
					}
				});
			}
		});
		searchFilter.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent event)
			{
				// A selection change in the filter refills at once.
				fillMediaList();
			}
		});
	}

	protected abstract void fillFilterGroup();

	protected abstract void sortMedias();

	/**
	 * Creates the components of the main part of the dialog (the comp)
	 * 
	 * @param parent
	 * @param thumbnailViewFormData
	 */
	protected final void createDirectoryGroup(Composite parent, FormData thumbnailViewFormData)
	{
		// dirComp holds the list, the optional thumbnail panel and the message panels, all stacked
		// on the full area; visibility decides which one shows.
		Composite dirComp = new Composite(parent, SWT.NONE);
		Skinner.getInstance().skinThis(null, dirComp);
		dirComp.setLayoutData(thumbnailViewFormData);
		dirComp.setLayout(new FormLayout());
		listComp = new Composite(dirComp, SWT.NONE);
		Skinner.getInstance().skinThis(null, listComp);
		GridLayout dirLayout = new GridLayout(1, false);
		dirLayout.marginWidth = 0;
		dirLayout.marginHeight = 0;
		listComp.setLayout(dirLayout);
		createListComp(listComp);
		setSortListeners();
		// The list starts visible, and the thumbnail panel starts hidden; listVisible keeps the
		// two mutually exclusive.
		listComp.setVisible(this.listVisible);
		if (SystemProperties.getInstance().hasFeatureThumbnails())
		{
			buildThumbnailsPanel(dirComp);
		}

		createMessagePanel(dirComp);

		fdList = new FormData();
		fdList.left = new FormAttachment(0, 0);
		fdList.right = new FormAttachment(100, 0);
		fdList.top = new FormAttachment(0, 0);
		fdList.bottom = new FormAttachment(100, 0);
		listComp.setLayoutData(fdList);
		if (thumbComp != null)
		{
			fdThumb = new FormData();
			fdThumb.left = new FormAttachment(0, 0);
			fdThumb.right = new FormAttachment(100, 0);
			fdThumb.top = new FormAttachment(0, 0);
			fdThumb.bottom = new FormAttachment(100, 0);
			thumbComp.setLayoutData(fdThumb);
		}
	}

	private void createMessagePanel(Composite dirComp)
	{
		int nStyles = SWT.NONE;
		// Message panels use the same skin style bits as the list so they blend into the same
		// area.
		nStyles = Skinner.getInstance().getStyleBits(".list", dirComp, nStyles);
		// Display the panel displaying a message saying there is no media in the media lib.
		noMediaPanel = new NoMediaPanel(dirComp, nStyles, this);
		noMediaPanel.pack();
		FormData formData = new FormData();
		formData.top = new FormAttachment(0);
		formData.left = new FormAttachment(0);
		formData.bottom = new FormAttachment(100);
		formData.right = new FormAttachment(100);
		noMediaPanel.setLayoutData(formData);

		if (SystemProperties.getInstance().hasFeatureBackgroundMediaLibScan())
		{
			nStyles = SWT.NONE;
			nStyles = Skinner.getInstance().getStyleBits(".list", dirComp, nStyles);
			// Display the panel displaying a message saying the media lib is being scanned in the background.
			backgroundScanPanel = new BackgroundScanPanel(dirComp, nStyles, this);
			backgroundScanPanel.pack();
			FormData formData2 = new FormData();
			formData2.top = new FormAttachment(0);
			formData2.left = new FormAttachment(0);
			formData2.bottom = new FormAttachment(100);
			formData2.right = new FormAttachment(100);
			backgroundScanPanel.setLayoutData(formData2);
		}
	}

	/**
	 * This panel display a message saying there is no media into the library.
	 * 
	 * @param aVisible
	 */
	private void setNoMediaMessageVisible(boolean aVisible)
	{
		// Showing one message panel hides the other and the viewer; a call with false never
		// recurses, so the two methods cannot loop.
		noMediaPanel.setVisible(aVisible);
		noMediaPanel.layout();
		if (aVisible)
		{
			setBackgroundScanMessageVisible(false);
			hideMediaLib();
		}
	}

	/**
	 * This panel display a message saying the media lib is being scanned in the background.
	 * 
	 * @param aVisible
	 */
	private void setBackgroundScanMessageVisible(boolean aVisible)
	{
		// The background scan panel exists only with this feature; without it this method does
		// nothing.
		if (SystemProperties.getInstance().hasFeatureBackgroundMediaLibScan())
		{
			backgroundScanPanel.setVisible(aVisible);
			backgroundScanPanel.layout();
			if (aVisible)
			{
				setNoMediaMessageVisible(false);
				hideMediaLib();
			}
		}
	}

	protected abstract void createListComp(Composite listComp2);

	/**
	 * Creates a movable column whose width is read from, and saved back to, the application
	 * property globalProp, with columnDefault used when no value is stored. Moving a column saves
	 * settings.
	 */
	protected final TreeColumn addTableColumn(Tree table, int columnStyle, int columnDefault, String globalProp)
	{
		TreeColumn tc = new TreeColumn(table, columnStyle);
		tc.setMoveable(true);
		tc.setWidth(ApplicationProperties.getInstance().getIntValue(columnDefault, globalProp));
		final String g = globalProp;
		tc.addControlListener(new ControlAdapter()
		{
			public void controlResized(ControlEvent evt)
			{
				// Saved on every resize event, so the last width is kept without an explicit save.
				ApplicationProperties.getInstance().setValue(g, Integer.toString(((TreeColumn) evt.widget).getWidth()));
			}
		});
		tc.addListener(SWT.Move, new Listener()
		{
			public void handleEvent(Event evt)
			{
				saveSettings();
			}
		});
		return tc;
	}

	/**
	 * Applies a comma-separated column order such as "1,0". Entries that are not numbers or are
	 * out of range are ignored, and the rest of the array is filled with indexes counting up from
	 * the number of valid entries. With 4 columns, "1,0" gives [1,0,2,3]. A null or empty order
	 * leaves the columns unchanged.
	 */
	protected final void applyColumnsOrder(String order)
	{
		if (order != null && order.length() > 0)
		{
			int nbcols = mediaList.getColumnCount();
			String[] stringIndices = order.split(",");
			int index = 0;
			int[] intIndices = new int[nbcols];
			for (int i = 0; i < stringIndices.length; i++)
			{
				int col = -1;
				try
				{
					col = Integer.parseInt(stringIndices[i]);
				}
				catch (NumberFormatException ne)
				{
					col = -1;
				}
				if (col > -1 && col < nbcols)
				{
					intIndices[index++] = col;
				}
			}
			if (index < nbcols)
			{
				for (int i = index; i < nbcols; i++)
				{
					intIndices[index++] = i;
				}
			}
			mediaList.setColumnOrder(intIndices);
		}
	}

	/**
	 * Update the media folders list by prompting the user through a dialog.
	 */
	public final void promptFolders()
	{
		int ok = SWT.CANCEL;
		Set newdirs = null;
		if (SystemProperties.isMac())
		{
			// The Mac and other platforms use different dialog classes with the same calls.
			MediaFoldersDialogMac dirs = new MediaFoldersDialogMac(mediaList.getShell(), getManageFolderText());
			dirs.setFolderList(mediaDir.getFolders());
			ok = dirs.open();
			newdirs = dirs.getNewFolderList();
		}
		else
		{
			MediaFoldersDialog dirs = new MediaFoldersDialog(mediaList.getShell(), getManageFolderText());
			dirs.setFolderList(mediaDir.getFolders());
			ok = dirs.open();
			newdirs = dirs.getNewFolderList();
		}

		// The folders are updated and rescanned only on OK; cancel discards the dialog's list.
		if (ok == SWT.OK)
		{
			mediaDir.updateFolders(newdirs);
			rescanList(false);
		}
	}

	public abstract String getManageFolderText();

	/**
	 * Promp user a dialog to search for new medias.
	 */
	public final void promptAddFile()
	{
		// Builds the file dialog filters: slot 0 combines all allowed extensions, then one slot
		// per extension, then "all files". With extensions mp3 and wma: "*.mp3;*.wma", "*.mp3",
		// "*.wma", all files, giving 4 slots for 2 extensions.
		Vector extensions = getAllowedExtensions();
		String[] filterExts = new String[extensions.size() + 2];
		String[] filterNames = new String[extensions.size() + 2];
		int index = 1;
		String generalFilter = "";
		Iterator iter = extensions.iterator();
		while (iter.hasNext())
		{
			String extension = (String) iter.next();
			filterExts[index] = "*." + extension;
			filterNames[index] = "(*." + extension + ")";
			// A separator is added only before the second and later extensions.
			if (index > 1)
				generalFilter = generalFilter + ";";
			generalFilter = generalFilter + "*." + extension;
			index++;
		}
		filterExts[0] = generalFilter;
		filterNames[0] = LocaleMessageManager.getInstance().getMessage("$ui.MediaFiles") + " (" + generalFilter + ")";

		filterExts[index] = LocaleMessageManager.getInstance().getMessage("$ui.AllFilesSymbol");
		filterNames[index] = LocaleMessageManager.getInstance().getMessage("$ui.AllFiles");
		index++;

		FileDialog fd = new FileDialog(parentUI.getShell(), SWT.OPEN | SWT.MULTI);
		fd.setFilterNames(filterNames);
		fd.setFilterExtensions(filterExts);
		String file = fd.open();
		if (file != null)
		{
			String[] fileNames = fd.getFileNames();
			for (int i = 0; i < fileNames.length; i++)
			{
				File f = new File(fd.getFilterPath() + File.separatorChar + fileNames[i]);
				// A name without a dot yields the whole name as its extension, so such files are
				// rejected unless that name is itself an allowed extension.
				String ext = fileNames[i].substring(fileNames[i].lastIndexOf('.') + 1);
				// The check is repeated here because the "all files" filter lets any file be
				// picked.
				if (f.exists() && getAllowedExtensions().contains(ext.toLowerCase()))
				{
					mediaDir.addFile(f.getAbsolutePath());
				}
			}
			// The library is rescanned once, whatever number of files was added.
			rescanList(false);
		}
	}

	/**
	 * If the scan task is running then stop it.
	 */
	public final void stopScanTask()
	{
		if (scanTask != null && scanTask.isRunning())
		{
			scanTask.cancel();
		}
	}

	/**
	 * Scan the folders of the media library asynchronously to add new medias.
	 * 
	 * @param forceForeground
	 */
	public final void rescanList(boolean forceForeground)
	{
		// Foreground scan when forced or when the background scan feature is off.
		if (forceForeground || (!SystemProperties.getInstance().hasFeatureBackgroundMediaLibScan()))
		{
			scanList(false);
		}
		else
		{
			scanListBackground(false);
		}
	}

	/**
	 * Scan the folders of the media library asynchronously to add new medias and then check status of the medias on the
	 * current target device.
	 * 
	 * @param forceForeground
	 */
	public final void rescanAndUpdateList(boolean forceForeground)
	{
		if (forceForeground || (!SystemProperties.getInstance().hasFeatureBackgroundMediaLibScan()))
		{
			scanList(true);
		}
		else
		{
			scanListBackground(true);
		}

	}

	/**
	 * Scan the folders of the media library asynchronously.
	 * 
	 * @param bForceCheckOnDevice If true then also check medias on phone.
	 */
	private void scanList(final boolean bForceCheckOnDevice)
	{
		// Only one scan task at a time: a second request while one runs is ignored, not queued.
		if (scanTask != null && scanTask.isRunning())
		{
			// Allows one scan task to be once.
			return;
		}

		// Without a live list and shell there is nowhere to show progress, so nothing is scanned.
		if (mediaList == null || mediaList.isDisposed() || mediaList.getShell() == null
				|| mediaList.getShell().isDisposed())
		{
			// Mode impossible à gérer
			return;
		}

		// Set before selectionChange() so that the parent UI, through isScanning(), sees the scan
		// in progress.
		scanning = true;

		selectionChange();

		// All inputs that could change the list or the selection stay disabled until the scan
		// ends.
		mediaList.setEnabled(false);
		searchFilter.setEnabled(false);

		if (filterTree != null)
			filterTree.setEnabled(false);
		if (playlistTree != null)
			playlistTree.setEnabled(false);
		if (syncTarget != null)
			syncTarget.setEnabled(false);

		scanTask = new MediaLibScanTask(mediaDir);
		ProgressDialog progress = new ProgressDialog(mediaList.getShell(), LocaleMessageManager.getInstance()
				.getMessage("$ui.ScanningFolders"), scanTask);
		progress.setShowDetails("", false);
		progress.setCentered(true);
		// open() returns once the dialog closes; a cancel result stops the task.
		int res = progress.open();
		if (res == SWT.CANCEL)
		{
			stopScanTask();
		}
		scanning = false;
		// Progress dialog is now not needed anymore because the scan task is over.

		if (bForceCheckOnDevice)
		{
			// Forces a fresh on-device check for every known media on the next display.
			for (StatusInfo currentStatusInfo : statusByMedia.values())
				currentStatusInfo.resetOnDevice();
		}

		// Refresh display
		fillMediaList();

		mediaList.setEnabled(true);
		searchFilter.setEnabled(true);

		getParentUI().updateSideTab();

		if (filterTree != null)
			filterTree.setEnabled(true);
		if (playlistTree != null)
			playlistTree.setEnabled(true);
		if (syncTarget != null)
			syncTarget.setEnabled(true);

		// Listeners are notified only after the list has been refilled and the controls enabled
		// again.
		getParentUI().getTopUI().fireMediaLibEvent(getMediaLibEvent(2));
	}

	public abstract MediaLibEvent getMediaLibEvent(int pEventCode);

	/**
	 * Scan the folders of the media library asynchronously and in background.
	 * 
	 * @param bForceCheckOnDevice If true the check the synchronization status of the medias on the current target
	 *            device.
	 */
	private void scanListBackground(final boolean bForceCheckOnDevice)
	{
		// Same guards as scanList(), but the scan runs on the task, and the UI is restored in
		// progressDone.
		if (scanTask != null && scanTask.isRunning())
		{
			// Allows one scan task to be once.
			return;
		}

		if (mediaList == null || mediaList.isDisposed() || mediaList.getShell() == null
				|| mediaList.getShell().isDisposed())
		{
			// Mode impossible à gérer
			return;
		}

		scanning = true;

		selectionChange();

		mediaList.setEnabled(false);
		searchFilter.setEnabled(false);

		if (filterTree != null)
		{
			filterTree.setEnabled(false);
		}
		if (playlistTree != null)
		{
			playlistTree.setEnabled(false);
		}
		if (syncTarget != null)
		{
			syncTarget.setEnabled(false);
		}

		// The background scan panel replaces the viewer while the task runs.
		setBackgroundScanMessageVisible(true);
		scanTask = new MediaLibScanTask(mediaDir);
		backgroundScanPanel.scanStarted();
		scanTask.addEventListener(new ProgressAdapter()
		{
			public void progress(ProgressEvent aEvent)
			{
				// Events without a description are not shown; a disposed shell means the UI is
				// gone.
				if ((aEvent.getProgressDescription() != null) && (!getParentUI().getShell().isDisposed()))
				{
					// syncExec makes the scan wait until the panel has shown each progress step;
					// the panel may already be disposed when the runnable runs.
					getParentUI().getShell().getDisplay().syncExec(new Runnable()
					{
						public void run()
						{
							if (!backgroundScanPanel.isDisposed())
							{
								backgroundScanPanel.scanProgress(aEvent);
							}
						}
					});
				}
			}

			public void progressDone(ProgressEvent aEvent, boolean aAborted)
			{
				if (!getParentUI().getShell().isDisposed())
				{
					// asyncExec queues the UI restore without making the finishing task wait; this
					// runs for aborted scans too.
					getParentUI().getShell().getDisplay().asyncExec(new Runnable()
					{
						public void run()
						{
							scanning = false;
							if (bForceCheckOnDevice)
							{
								// updateList() resets the on-device flags before refilling, which
								// the foreground scan does inline.
								updateList();
							}
							else
							{
								// Refresh display
								fillMediaList();
							}

							mediaList.setEnabled(true);
							searchFilter.setEnabled(true);

							getParentUI().updateSideTab();

							if (filterTree != null)
							{
								filterTree.setEnabled(true);
							}
							if (playlistTree != null)
							{
								playlistTree.setEnabled(true);
							}
							if (syncTarget != null)
							{
								syncTarget.setEnabled(true);
							}
							getParentUI().getTopUI().fireMediaLibEvent(getMediaLibEvent(2));
						}
					});
				}
			}
		});
		scanTask.start();
		// The scanTask is run asynchronously.
		return;
	}

	/**
	 * Update the on device status of the list of medias.
	 */
	public final void updateList()
	{
		// The next display re-checks each media against the target device.
		for (StatusInfo currentStatusInfo : statusByMedia.values())
		{
			currentStatusInfo.resetOnDevice();
		}
		fillMediaList();
	}

	/**
	 * Checks whether a media is visible. A media should never be added in infrastructure if not visible for the user.
	 * 
	 * @param mref
	 * @return true if the media is visible for this media lib.
	 */
	protected abstract boolean isMediaVisible(MediaReference mref);

	/**
	 * Hide the viewer UI (because there is no media).
	 */
	private void hideMediaLib()
	{
		// Only an actually shown filter is hidden, since showFilter(false) may also reset the
		// search and refill.
		if (showFilter)
		{
			showFilter(false);
		}

		listComp.setVisible(false);
		if (thumbComp != null)
			thumbComp.setVisible(false);
	}

	/**
	 * Show the viewer UI (because there are medias).
	 */
	private void showMediaLib()
	{
		// With a switchable search bar its visibility is left to the user.
		if (!SystemProperties.getInstance().hasFeatureSearchSwitchable())
		{
			showFilter(true);
		}

		// The list or the thumbnails show, never both, as selected by listVisible.
		listComp.setVisible(listVisible);
		if (thumbComp != null)
		{
			thumbComp.setVisible(!listVisible);
		}
		setNoMediaMessageVisible(false);
		setBackgroundScanMessageVisible(false);
	}

	/**
	 * Updates visible medias in media list.
	 */
	public final void fillMediaList()
	{
		// Rebuilds the displayed medias from the library: visible, not in error, and not hidden
		// unless showAll. Selection and scroll position are kept across the rebuild.
		if (mediaList.isDisposed())
			return;

		CursorStock.startWaitCursor(mediaList.getShell());

		mediaList.setRedraw(false);
		// Must run before removeAll(), while the old top item still exists.
		saveView();
		mediaList.removeAll();
		medias.removeAllElements();
		int nbMedias = 0;
		Iterator iter = mediaDir.getAllMedia().iterator();
		// The choice of panel is based on the whole library having any media, not on how many pass
		// the filters, so a fully filtered list still shows the (empty) viewer.
		if ((SystemProperties.getInstance().hasFeatureBackgroundMediaLibScan()) && (scanning))
		{
			setBackgroundScanMessageVisible(true);
		}
		else if (!iter.hasNext())
		{
			setNoMediaMessageVisible(true);
		}
		else
		{
			showMediaLib();
		}
		while (iter.hasNext())
		{
			MediaReference mr = (MediaReference) iter.next();
			if (mr != null && isMediaVisible(mr) && !mr.isError())
			{
				if ((!showAll) && mr.isHidden())
				{
					continue;
				}
				nbMedias++;
				medias.add(mr);
			}
		}
		sortMedias();
		// The tree is virtual: only the row count is set here, and rows are filled on demand from
		// medias.
		mediaList.setItemCount(nbMedias);
		restoreView();
		mediaList.setRedraw(true);

		CursorStock.stopWaitCursor(mediaList.getShell());
	
		// Refresh also thumbnails viewer
		if (SystemProperties.getInstance().hasFeatureThumbnails() && this.thumbnailViewer != null)
		{
			CursorStock.startWaitCursor(thumbComp.getShell());
			thumbnailViewer.setThumbs(getMedias());
			CursorStock.stopWaitCursor(thumbComp.getShell());
		}
		// Runs after every refill, also persisting the current sort and view settings.
		saveSettings();
	}

	protected abstract void updateItem(TreeItem item, MediaReference mref);

	protected final void updateItemStatus(TreeItem item, MediaReference mref, String status)
	{
		// Refreshes the cached on-device state before the status column is drawn.
		checkItemOnCurrentDevice(mref, false);
		if (item != null)
			UIUtil.updateStatusColumn(item, getCOLSTATUS(), getMediaStatus(mref), status);
		if (this.thumbnailViewer != null)
		{
			thumbnailViewer.updateItemStatus(mref, status);
		}
	}

	protected abstract int getCOLSTATUS();

	/**
	 * Fills a virtual row on demand. A media no longer visible to this library is removed from
	 * medias, which shifts the index of every later row.
	 */
	protected final void updateVirtualItem(final TreeItem item, final MediaReference mref)
	{
		if (!isMediaVisible(mref))
		{
			// GTK aborts when an item is disposed while it is being filled: remove it just after
			item.getDisplay().asyncExec(new Runnable()
			{
				public void run()
				{
					if (!item.isDisposed())
					{
						medias.remove(mref);
						item.dispose();
					}
				}
			});
		}
		else
		{
			updateItem(item, mref);
		}
	}

	/**
	 * Return the StatusInfo corresponding to the current device and the passed media. If no info exist, then create an
	 * empty status.
	 * 
	 * @param mref
	 * @return StatusInfo for the given media and current device.
	 */
	public final StatusInfo getMediaStatus(MediaReference mref)
	{
		// An entry is created on first lookup and kept by media id, so statuses survive list
		// refills and apply to all rows of that media.
		StatusInfo sinfo = statusByMedia.get(mref.getId());
		if (sinfo == null)
		{
			sinfo = new StatusInfo();
			statusByMedia.put(mref.getId(), sinfo);
		}
		return sinfo;
	}

	/**
	 * Return the StatusInfo corresponding to the current device and the passed media. If no info exist, then create an
	 * empty status.
	 * 
	 * @param mrefId
	 * @return StatusInfo for the given media and current device.
	 */
	public final StatusInfo getMediaStatus(String mrefId)
	{
		StatusInfo sinfo = statusByMedia.get(mrefId);
		if (sinfo == null)
		{
			sinfo = new StatusInfo();
			statusByMedia.put(mrefId, sinfo);
		}
		return sinfo;
	}

	/**
	 * Return the StatusInfo corresponding to the current device and the passed media. If no info exist, then create an
	 * empty status.
	 * 
	 * @param pIndex
	 * @return StatusInfo for the given media and current device.
	 */
	public final StatusInfo getMediaStatus(int pIndex)
	{
		// pIndex is a row of the displayed list; out of range throws from Vector.get.
		MediaReference mfi = medias.get(pIndex);
		StatusInfo sinfo = statusByMedia.get(mfi.getId());
		if (sinfo == null)
		{
			sinfo = new StatusInfo();
			statusByMedia.put(mfi.getId(), sinfo);
		}
		return sinfo;
	}

	/**
	 * Checks if a media is on the phone.<BR>
	 * For performance reason, the check is done only if the phone is connected or when bForce=true. The status of the
	 * current StatusInfo is used if there is no force.
	 * 
	 * @param mref
	 * @param bForce : to force check of item on device even if a previous check has already been done for this item.
	 * @return true if and only if the asset exists on the phone.
	 */
	public final boolean checkItemOnCurrentDevice(MediaReference mref, boolean bForce)
	{
		// Without a target device the media is always reported as not on the device, and the
		// cached state is overwritten.
		DeviceInstance device = null;
		if (getParentUI() instanceof ITransferMedias)
		{
			device = ((ITransferMedias) getParentUI()).getTargetDeviceInstance();
		}

		StatusInfo sinfo = getMediaStatus(mref);
		if (device == null)
		{
			sinfo.setOnDevice(false);
			return false;
		}
		// The cached result is reused until resetOnDevice() or a forced check, since asking the
		// device is costly.
		if (sinfo.isTestedOnDevice() && !bForce)
		{
			return sinfo.isOnDevice();
		}
		else
		{
			boolean onDevice = false;
			if (parentUI instanceof ITransferMedias)
			{
				onDevice = ((ITransferMedias) parentUI).isSynchronized(mref);
			}
			sinfo.setOnDevice(onDevice);
			return onDevice;
		}
	}

	/**
	 * When the selection changes in the media library then change the panel status both on the media lib and the main
	 * panel.
	 */
	public final void selectionChange()
	{
		// The internal selection is rebuilt from the tree before the parent and the thumbnail
		// viewer read it.
		updateSelectionFromUI();
		getParentUI().selectionChange();

		if (thumbnailViewer != null)
		{
			thumbnailViewer.selectionChange();
		}
	}

	/*
	 * Saves data if it has changed.
	 * 
	 * @return boolean Always true.
	 */
	public final boolean saveIfNeeded()
	{
		// Always returns true, saved or not.
		if (mediaDir.isChanged())
		{
			mediaDir.save();
		}
		return true;
	}

	protected final void setSortListeners()
	{
		// Clicking the current sort column flips the direction; clicking another column sorts it
		// up. The column index is its creation index, not its displayed position.
		for (int i = 0; i < mediaList.getColumns().length; i++)
		{
			mediaList.getColumns()[i].addListener(SWT.Selection, new Listener()
			{
				public void handleEvent(Event e)
				{
					TreeColumn tColState = (TreeColumn) e.widget;
					int index = mediaList.indexOf(tColState);

					if (sortColumn == index)
					{
						if (sortDir == SWT.UP)
							sortDir = SWT.DOWN;
						else
							sortDir = SWT.UP;
					}
					else
					{
						sortColumn = index;
						sortDir = SWT.UP;
					}
					mediaList.setSortColumn(tColState);
					mediaList.setSortDirection(sortDir);

					saveSortColumn(sortColumn, sortDir);

					fillMediaList();
				}
			});
		}
	}

	/**
	 * Compares two strings considering them null if needed.
	 * 
	 * @param s1
	 * @param s2
	 * @return
	 */
	protected final int compareStrings(String s1, String s2)
	{
		String str1 = s1;
		String str2 = s2;
		// Null is sorted like the empty string, and comparison ignores case, so null, "" come
		// before "a" and "A" is equal to "a".
		if (s1 == null)
			str1 = "";
		if (s2 == null)
			str2 = "";
		return str1.compareToIgnoreCase(str2);
	}

	/**
	 * Returns the list of medias that are currently selected in the main panel. Note that this method must be
	 * externally called, for instance by the parent UI, to be synchronized externally. Currently this method should be
	 * called ONLY by the parent method, typically a selection listener.
	 * 
	 * @return The <code>Vector</code> of <code>MediaReference</code> objects.
	 */
	public final Vector<MediaReference> getSelection()
	{
		return selMedias;
	}

	/**
	 * Keeps medias that stay selected in their old order and appends newly selected ones. With
	 * [A,B] selected and the tree now selecting [B,C], the result is [B,C]; with the tree
	 * selecting [B] only, it is [B].
	 */
	protected final void updateSelectionFromUI()
	{
		if (!mediaList.isDisposed())
		{
			Vector newSel = new Vector();
			TreeItem[] items = mediaList.getSelection();
			for (int i = 0; i < items.length; i++)
			{
				int index = mediaList.indexOf(items[i]);
				newSel.add(medias.get(index));
			}
			boolean changed = !selMedias.containsAll(newSel);
			selMedias.retainAll(newSel);
			if (changed)
			{
				newSel.removeAll(selMedias);
				selMedias.addAll(newSel);
			}
		}

	}

	public final void updateUIFromSelection()
	{
		if (!mediaList.isDisposed())
		{
			// Medias that are no longer displayed are dropped from the selection.
			TreeItem[] items = new TreeItem[selMedias.size()];
			int i = 0;
			for (Iterator iter = selMedias.iterator(); iter.hasNext();)
			{
				MediaReference mfi = (MediaReference) iter.next();
				int index = medias.indexOf(mfi);
				if (index < 0)
				{
					iter.remove();
					items[i++] = null;
				}
				else
				{
					items[i++] = mediaList.getItem(index);
				}
			}
			mediaList.setSelection(items);
		}
	}

	private void saveView()
	{
		// A copy, since selMedias is cleared and refilled by setSelection().
		selMediasBackup = new Vector<MediaReference>(selMedias);
		TreeItem topItem = mediaList.getTopItem();
		if (topItem != null)
			scrollPosBackup = mediaList.indexOf(topItem);
		else
			scrollPosBackup = 0;
	}

	private void restoreView()
	{
		if (selMediasBackup != null)
		{
			setSelection(selMediasBackup);
		}
		// After a sort change the list scrolls to the top; otherwise the old top row index is
		// restored if it still exists.
		if (sortColumnBackup != sortColumn || sortDirBackup != sortDir)
		{
			if (mediaList.getItemCount() > 0)
			{
				TreeItem item = mediaList.getItem(0);
				mediaList.setTopItem(item);
			}
		}
		else
		{
			if (scrollPosBackup >= 0 && scrollPosBackup < mediaList.getItemCount())
			{
				TreeItem item = mediaList.getItem(scrollPosBackup);
				mediaList.setTopItem(item);
			}
		}
		sortColumnBackup = sortColumn;
		sortDirBackup = sortDir;
	}

	public final void setSelection(Vector<MediaReference> refs)
	{
		if (!mediaList.isDisposed())
		{
			// Only the selMedias list is updated here, the UI follows through updateUIFromSelection().
			selMedias.clear();
			// refs is copied in, so the caller's vector is not kept.
			selMedias.addAll(refs);
			updateUIFromSelection();
			if (thumbnailViewer != null)
			{
				// The thumbnail viewer is scrolled to the first given media only.
				if (refs.size() > 0)
				{
					int index = medias.indexOf(refs.get(0));
					if (index > -1)
					{
						thumbnailViewer.scrollTo(index);
					}
				}
			}
			selectionChange();
		}
	}

	public final void forceFocus()
	{
		// No focus change during a scan, since the viewer is then disabled or hidden.
		if (!isScanning())
		{
			if (listVisible)
				mediaList.forceFocus();
			else
			{
				if (thumbnailViewer != null)
					thumbnailViewer.forceFocus();
			}
		}
	}

	private void updateSelectedItems()
	{
		if (!mediaList.isDisposed())
		{
			fillMediaList();
		}
	}

	/**
	 * Linear search over the displayed medias by flow id; returns null when the media is filtered
	 * out or hidden.
	 */
	protected final MediaReference getMediaReferenceFromItemId(ItemIdentifier itemId)
	{
		MediaReference mref = null;
		for (Iterator i = medias.iterator(); i.hasNext();)
		{
			MediaReference m = (MediaReference) i.next();
			if (itemId.getFlowId().compareTo(m.getId()) == 0)
			{
				mref = m;
				break;
			}
		}
		return mref;
	}

	protected final void addPlayItems(Menu menu)
	{
		Vector selMedias = getSelection();
		// Play controls are offered only for a single selected media.
		if (selMedias.size() != 1)
		{
			return;
		}

		// With this player the parent's play, pause and stop actions are used; other players are
		// driven through the play syncher by item identifier.
		if (parentUI.getTopUI().getMPlayer() instanceof MP3Player)
		{
			MenuItem play = new MenuItem(menu, SWT.PUSH);
			play.setText(UIUtil.stripAccel(("$ui.Play")));
			play.setImage(UIUtil.getIcon(menu.getDisplay(), "16-play.png"));
			play.addSelectionListener(new SelectionAdapter()
			{
				public void widgetSelected(SelectionEvent e)
				{
					parentUI.playerPlay();
				}
			});
			play.setEnabled(parentUI.getActiveAction().isPlayEnabled());
			if (parentUI.getActiveAction().isPlaying())
			{
				MenuItem pause = new MenuItem(menu, SWT.PUSH);
				pause.setText(UIUtil.stripAccel(("$ui.Pause")));
				pause.setImage(UIUtil.getIcon(menu.getDisplay(), "16-pause.png"));
				pause.addSelectionListener(new SelectionAdapter()
				{
					public void widgetSelected(SelectionEvent e)
					{
						parentUI.playerPause();
					}
				});
				MenuItem stop = new MenuItem(menu, SWT.PUSH);
				stop.setText(UIUtil.stripAccel(("$ui.Stop")));
				stop.setImage(UIUtil.getIcon(menu.getDisplay(), "16-stop.png"));
				stop.addSelectionListener(new SelectionAdapter()
				{
					public void widgetSelected(SelectionEvent e)
					{
						parentUI.playerStop();
					}
				});
			}
		}
		else
		{
			// The item identifier pairs the parent's wallet id with the media id, as used by the
			// play and sync jobs.
			final ItemIdentifier iid = new ItemIdentifier(getParentUI().getWalletId(),
					((MediaReference) selMedias.get(0)).getId());
			if (parentUI.getTopUI().isPlaying(iid))
			{
				MenuItem stop = new MenuItem(menu, SWT.PUSH);
				stop.setText(UIUtil.stripAccel(("$ui.Stop")));
				stop.setImage(UIUtil.getIcon(menu.getDisplay(), "16-stop.png"));
				stop.addSelectionListener(new SelectionAdapter()
				{
					public void widgetSelected(SelectionEvent e)
					{
						SystemProperties.getInstance().getSyncherPlay().cancelChildJobs(iid);
					}
				});
			}
			else
			{
				MenuItem play = new MenuItem(menu, SWT.PUSH);
				play.setText(UIUtil.stripAccel(("$ui.Play")));
				play.setImage(UIUtil.getIcon(menu.getDisplay(), "16-play.png"));
				play.addSelectionListener(new SelectionAdapter()
				{
					public void widgetSelected(SelectionEvent e)
					{
						parentUI.playerPlay();
					}
				});
				play.setEnabled(parentUI.getActiveAction().isPlayEnabled());
			}
		}
	}

	protected final void addSendToItem(Menu menu)
	{
		MenuItem sendto = new MenuItem(menu, SWT.CASCADE);
		sendto.setText(UIUtil.stripAccel(("$ui.SendTo")));
		sendto.setImage(UIUtil.getIcon(menu.getDisplay(), "16-sendto.png"));
		sendto.setMenu(UIUtil.createSendToMenu(menu.getShell(), getPossibleOutputs(), new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				((ISendToPlugin) (e.widget.getData())).sendTo(getSelection());
			}
		}));
	}

	/**
	 * Adds sync, sync-to, stop-refresh, remove-from-device and local delete entries. Synchronize
	 * is shown unless every selected media is already syncing; stop refresh is shown if any is.
	 */
	protected final void addSynchronizeItem(Menu menu)
	{
		TreeItem[] selItems = mediaList.getSelection();
		boolean hasSyncingItem = false;
		boolean allSyncingItem = true;
		for (int i = 0; i < selItems.length; i++)
		{
			int index = mediaList.indexOf(selItems[i]);
			MediaReference mref = medias.get(index);
			ItemIdentifier iid = new ItemIdentifier(getParentUI().getWalletId(), mref.getId());
			if (iid != null)
			{
				if (parentUI.getTopUI().isSyncing(iid))
				{
					hasSyncingItem = true;
				}
				else
				{
					allSyncingItem = false;
				}
			}
		}

		if (!allSyncingItem && parentUI instanceof ITransferMedias)
		{
			MenuItem sync = new MenuItem(menu, SWT.PUSH);
			sync.setText(UIUtil.stripAccel(("$ui.Synchronize")));
			sync.setImage(UIUtil.getIcon(menu.getDisplay(), "16-sync.png"));
			sync.addSelectionListener(new SelectionAdapter()
			{
				public void widgetSelected(SelectionEvent e)
				{
					((ITransferMedias) parentUI).transferMediasToTargetDevice(getSelection(), null);
				}
			});
			if (parentUI.getActiveAction() instanceof ISyncActiveAction)
			{
				sync.setEnabled(((ISyncActiveAction) parentUI.getActiveAction()).isSyncEnabled());
			}
			// Sync-to sends the same selection to a folder chosen in a directory dialog; a
			// cancelled dialog sends nothing.
			if (allowSyncTo)
			{
				MenuItem syncto = new MenuItem(menu, SWT.PUSH);
				syncto.setText(UIUtil.stripAccel(("$ui.SynchronizeTo")));
				syncto.setImage(UIUtil.getIcon(menu.getDisplay(), "16-sync.png"));
				syncto.addSelectionListener(new SelectionAdapter()
				{
					public void widgetSelected(SelectionEvent e)
					{
						String folder = new DirectoryDialog(parentUI.getShell(), SWT.OPEN).open();
						if (folder != null)
						{
							TransferOptions options = new TransferOptions();
							options.setDestinationFolder(folder);
							((ITransferMedias) parentUI).transferMediasToTargetDevice(getSelection(), options);
						}
					}
				});
			}
		}

		if (hasSyncingItem)
		{
			MenuItem sync = new MenuItem(menu, SWT.PUSH);
			sync.setText(UIUtil.stripAccel(("$ui.StopRefresh")));
			sync.setImage(UIUtil.getIcon(menu.getDisplay(), "16-stop-refresh.png"));
			sync.addSelectionListener(new SelectionAdapter()
			{
				public void widgetSelected(SelectionEvent e)
				{
					// The selection is read again at click time, not at menu build time.
					TreeItem[] selItems = mediaList.getSelection();
					for (int i = 0; i < selItems.length; i++)
					{
						int index = mediaList.indexOf(selItems[i]);
						MediaReference mref = medias.get(index);
						ItemIdentifier iid = new ItemIdentifier(getParentUI().getWalletId(), mref.getId());
						if (iid != null)
						{
							parentUI.getTopUI().stopSync(iid);
						}
					}
				}
			});
		}

		if (parentUI instanceof ITransferMedias)
		{
			MenuItem remFile = new MenuItem(menu, SWT.PUSH);

			String r = LocaleMessageManager.getInstance().getMessage("$ui.RemoveFromDevice");
			DeviceInstance devInstance = ((ITransferMedias) parentUI).getTargetDeviceInstance();
			if (devInstance != null)
			{
				// The device name goes into the text when a target device exists.
				r = LocaleMessageManager.getInstance().getMessage("$ui.RemoveFrom",
						new String[] {devInstance.getLocalizedBaseName()});
			}

			UIUtil.setMenuItemTextAccel(remFile, r, UIConstant.ACCEL_DEL);
			remFile.setImage(UIUtil.getIcon(menu.getDisplay(), "16-delete.png"));
			remFile.addSelectionListener(new SelectionAdapter()
			{
				public void widgetSelected(SelectionEvent evt)
				{
					removeSelectionFromTargetDevice();
				}
			});
			remFile.setEnabled(parentUI.getActiveAction().isDeleteEnabled());
		}

		if (allowLocalDelete)
		{
			MenuItem delFile = new MenuItem(menu, SWT.PUSH);
			UIUtil.setMenuItemTextAccel(delFile, "$ui.Delete", 0);
			delFile.setImage(UIUtil.getIcon(menu.getDisplay(), "16-delete.png"));
			delFile.addSelectionListener(new SelectionAdapter()
			{
				public void widgetSelected(SelectionEvent evt)
				{
					deleteSelectedFiles();
				}
			});
		}
	}

	protected final void addShowHideItem(Menu menu)
	{
		// A mixed selection gets both the show and the hide entries. vMediaRef is the live
		// selection vector, so the actions work on the selection at click time.
		final Vector vMediaRef = getSelection();
		int toShow = 0, toHide = 0;
		for (Iterator iter = vMediaRef.iterator(); iter.hasNext();)
		{
			MediaReference mfi = (MediaReference) iter.next();
			if (mfi.isHidden())
				toShow++;
			else
				toHide++;
		}

		if (toShow > 0)
		{
			MenuItem mitem = new MenuItem(menu, SWT.PUSH);
			mitem.setText(UIUtil.stripAccel(("$ui.ShowMedia")));
			mitem.addSelectionListener(new SelectionAdapter()
			{
				public void widgetSelected(SelectionEvent e)
				{
					setHiddenAttribute(vMediaRef, false);
				}
			});
		}
		if (toHide > 0)
		{
			MenuItem mitem = new MenuItem(menu, SWT.PUSH);
			mitem.setText(UIUtil.stripAccel(("$ui.HideMedia")));
			mitem.addSelectionListener(new SelectionAdapter()
			{
				public void widgetSelected(SelectionEvent e)
				{
					setHiddenAttribute(vMediaRef, true);
				}
			});
		}
	}

	protected final void addPropertiesItem(Menu menu)
	{
		final Vector vMediaRef = getSelection();
		MenuItem mitem = new MenuItem(menu, SWT.PUSH);
		mitem.setText(UIUtil.stripAccel(("$ui.PropertiesMenu")));
		mitem.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				MediaTagsDialog d = new MediaTagsDialog(getParentUI().getShell());
				d.setMedias(vMediaRef);
				if (d.open() == SWT.OK)
				{
					fillMediaList();
				}
			}
		});
	}

	protected final void addRemoveFromDroppedFilesItem(Menu menu)
	{
		final Vector vMediaRef = getSelection();
		/*
		 * If the droppedFiles category is not displayed, then nothing to add.
		 */
		if (getFilterTree() == null || vMediaRef.size() == 0)
			return;

		// The entry is only offered while the dropped files folder is the current filter folder.
		if (getFilterTree().getCurrentFolder() == "Virtual")
		{
			MenuItem mitem = new MenuItem(menu, SWT.CASCADE);
			mitem.setText(UIUtil.stripAccel(("$ui.RemoveFromDroppedFiles")));
			mitem.setEnabled(true);
			mitem.addSelectionListener(new SelectionAdapter()
			{
				public void widgetSelected(SelectionEvent e)
				{
					// Delete medias from VirtualFolder.
					deleteMediasFromDroppedFiles(vMediaRef);
					fillMediaList();
				}
			});
		}
	}

	protected final void addPlayListItem(Menu menu2)
	{
		final Vector vMediaRef = getSelection();
		/*
		 * If the playlist category is not displayed, then nothing to add.
		 */
		if ((getPlaylistTree() == null) || (vMediaRef.size() == 0))
		{
			return;
		}

		// With no current playlist, offers adding to any playlist; inside a playlist, offers
		// removal from it.
		if (getPlaylistTree().getCurrentPlayList() == null)
		{
			Set playlist = getPlaylistDir().getPlaylists();
			if (playlist.size() == 0)
			{
				return;
			}

			MenuItem menu1 = new MenuItem(menu2, SWT.CASCADE);
			menu1.setText(UIUtil.stripAccel(("$ui.AddToPlaylist")));
			menu1.setEnabled(true);

			Menu menu = new Menu(getParentUI().getShell(), SWT.DROP_DOWN);
			menu1.setMenu(menu);

			MenuItem mitem[] = new MenuItem[playlist.size()];
			// The array is filled from its end, but menu items appear in iteration order; the
			// click handler finds the playlist by the item's text.
			int i = playlist.size() - 1;
			for (Iterator iter = playlist.iterator(); iter.hasNext(); i--)
			{
				String str = (String) iter.next();
				mitem[i] = new MenuItem(menu, SWT.PUSH);
				mitem[i].setText(str);
				mitem[i].setEnabled(true);
				mitem[i].addSelectionListener(new SelectionAdapter()
				{
					public void widgetSelected(SelectionEvent e)
					{
						MenuItem menu = (MenuItem) e.widget;
						String mitemName = menu.getText();

						for (int index = 0; index < vMediaRef.size(); index++)
						{
							getPlaylistDir().addMediaToPlaylist(mitemName, (MediaReference) vMediaRef.get(index));
						}
						// Saved once after all medias are added, then only that playlist's node is
						// refreshed.
						getPlaylistDir().save();
						getPlaylistTree().updatePlaylistName(mitemName);
					}
				});
			}
		}
		else
		{
			MenuItem mitem = new MenuItem(menu2, SWT.CASCADE);
			mitem.setText(UIUtil.stripAccel(("$ui.RemoveFromPlaylist")));
			mitem.setEnabled(true);
			mitem.addSelectionListener(new SelectionAdapter()
			{
				public void widgetSelected(SelectionEvent e)
				{
					deleteMediasFromPlaylist(vMediaRef);
					fillMediaList();
				}
			});
		}
	}

	/**
	 * Shown when any selected media is protected, and enabled only when at least one of them lacks
	 * a valid license.
	 */
	protected final void addAcquireLicenseItem(Menu menu)
	{
		final TreeItem[] selItems = getMediaList().getSelection();
		if (selItems == null || selItems.length == 0)
			return;

		boolean hasProtection = false;
		boolean hasInvalidLic = false;
		boolean hasNonASFFiles = false;
		for (int i = 0; i < selItems.length; i++)
		{
			int index = mediaList.indexOf(selItems[i]);
			if (index > -1)
			{
				MediaReference mref = medias.get(index);
				if (mref != null && mref.hasProtection())
				{
					hasNonASFFiles |= !(mref instanceof ASFMediaReference);
					hasProtection = true;
					if (!mref.hasValidLicense())
					{
						hasInvalidLic = true;
					}
				}
			}
		}
		// Si une seule sélectionnée qui n'est pas du mtp alors desactiver.
		if (selItems.length == 1 && hasInvalidLic && hasNonASFFiles)
		{
			hasInvalidLic = false;
		}

		if (hasProtection)
		{
			MenuItem mitem = new MenuItem(menu, SWT.PUSH);
			mitem.setText(UIUtil.stripAccel(("$ui.AcquireLicense")));
			mitem.addSelectionListener(new SelectionAdapter()
			{
				public void widgetSelected(SelectionEvent e)
				{
					acquireLicense(selItems);
				}
			});
			mitem.setEnabled(hasInvalidLic);
		}
	}

	/**
	 * Medias are flagged first, then the list is refilled so hidden medias vanish unless showAll
	 * is set; the directory is only marked changed, saving is left to saveIfNeeded().
	 */
	private void setHiddenAttribute(Vector<MediaReference> vMediaRef, boolean pHiddenAttribute)
	{
		for (Iterator iter = vMediaRef.iterator(); iter.hasNext();)
		{
			MediaReference mfi = (MediaReference) iter.next();
			mfi.setHidden(pHiddenAttribute);
		}

		fillMediaList();

		/*
		 * File attribute has changed, command saving.
		 */
		getMediaDir().setChanged(true);
	}

	/**
	 * Records the progress of one job in the media's status, forwards it as a progress event, then
	 * refreshes the matching row if it is displayed. progressType bits: 2 shows a size instead of
	 * a percent, 4 marks an error notification, 8 with it takes the error now.
	 */
	public final void setProgress(ItemIdentifier itemId, int phase, long progress, int progressType,
			ProgressIndicator indicator)
	{
		StatusInfo sinfo = getMediaStatus(itemId.getFlowId());
		String progressText = "";
		int statusFlag = 4;
		MessageInfo msgInfo = null;

		/*
		 * Get displayed text.
		 */
		switch (phase)
		{
			case 16 :
				progressText = LocaleMessageManager.getInstance().getMessage("$ui.Waiting");
				break;

			case 256 :
				progressText = LocaleMessageManager.getInstance().getMessage("$ui.Downloading");
				break;

			case 4096 :
				progressText = LocaleMessageManager.getInstance().getMessage("$ui.Transforming");
				break;

			case 65536 :
				progressText = LocaleMessageManager.getInstance().getMessage("$ui.Transforming");
				break;

			case 1048576 :
				progressText = LocaleMessageManager.getInstance().getMessage("$ui.Copying");
				break;

		}

		/*
		 * For welll known values, use the localized string, else use the progress as a number.
		 */
		if (progress > 0)
		{
			statusFlag = 5;
			if ((progressType & 2) == 2)
			{
				/*
				 * This report is informational only. The final value will be reported on complete.
				 */
				progressText = LocaleMessageManager.getInstance().getShortSize(progress);
			}
			else
			{
				progressText = progress + "%";
			}
		}

		/*
		 * progress Have it transformed to a status if needed.
		 */
		boolean errorNotification = ((progressType & 4) == 4);
		// An error notification always clears the progress text.
		if (errorNotification)
		{
			/*
			 * If an error is notified, use it immediatly to display the status.
			 */
			if ((progressType & 8) == 8)
			{
				/*
				 * Set status according to MessageType.
				 */
				if (indicator.getLastException() != null)
				{
					msgInfo = indicator.getLastException().getMessageInfo();
				}
				else
				{
					/*
					 * Put an unknown error message id. This case is not suppose to happend.
					 */
					msgInfo = new MessageInfo(2, "ERR-DD-ERR001", "$err.GenericError", null);
				}
				statusFlag = 2;
			}
			else
			{
				/*
				 * Error will be set when complete event will arrive.
				 */
				msgInfo = null;
				statusFlag = 0;
			}

			/*
			 * Clear progress display.
			 */
			progressText = "";
		}

		/*
		 * Build the status and set it in status informations of the media.
		 */
		sinfo.setMessageInfo(msgInfo);
		sinfo.setStatus(statusFlag);
		sinfo.setPhase(phase);

		/*
		 * Send the message.
		 */
		ProgressEvent ev = new ProgressEvent(itemId, itemId, indicator);
		ev.setProgressValue(progress);
		ev.setProgressDescription(progressText);
		ev.setProgressPhase(phase);
		ev.setProgressType(progressType);

		MainProgress.getInstance().fireProgressEvent(ev);

		/*
		 * Update display. This method is no more used to add a new media. Only status is used. Thus refresh items only
		 * for refresh purpose. Create a cache as a map intitemReference -> ItemIdentifier
		 */
		if (getMediaList().isDisposed())
			return;

		TreeItem item = null;
		MediaReference mref = null;
		int mediaRef = getIndexOfMediaReference(itemId);
		if (mediaRef > -1)
		{
			mref = getMedias().get(mediaRef);
			item = getMediaList().getItem(mediaRef);
		}

		if (item != null && !item.isDisposed())
		{
			// A row with no text has not been filled yet, so it is filled whole instead of only
			// updating its status.
			if (item.getText(0) == null || item.getText(0).equals(""))
			{
				updateVirtualItem(item, mref);
			}
			else
			{
				/*
				 * Update icon also if a copy has been finished.
				 */
				if (errorNotification & ((phase & 1048576) == 1048576))
				{
					updateItem(item, mref);
				}
				else
				{
					updateItemStatus(item, mref, progressText);
				}
			}
		}
	}

	/**
	 * Returns the row of the media with this flow id, or -1. A cached row is used only while it
	 * still holds that media, since refills and sorts move rows.
	 */
	public final int getIndexOfMediaReference(ItemIdentifier itemId)
	{
		/*
		 * Try an easy win with cached value.
		 */
		if (progressCacheMap.containsKey(itemId))
		{
			int cachedPosition = progressCacheMap.get(itemId).intValue();
			if (cachedPosition >= 0
					&& cachedPosition < getMedias().size()
					&& (itemId.getFlowId().compareTo(
							getMedias().get(cachedPosition).getId()) == 0))
			{
				return cachedPosition;
			}
			else
			{
				/*
				 * Remove the cached value is not synchronized.
				 */
				progressCacheMap.remove(itemId);
			}
		}

		/*
		 * Search and cache the value is not yet in cache.
		 */
		Iterator iter = getMedias().iterator();
		int iteratorCount = 0;
		while (iter.hasNext())
		{
			// Only rows that exist in the tree are searched.
			if (iteratorCount < getMediaList().getItemCount())
			{
				MediaReference mref = (MediaReference) iter.next();
				if (itemId.getFlowId().compareTo(mref.getId()) == 0)
				{
					progressCacheMap.put(itemId, iteratorCount);
					return iteratorCount;
				}
			}
			else
			{
				break;
			}
			iteratorCount++;
		}
		return -1;
	}

	/**
	 * Updates custom items into the context menu.
	 */
	protected abstract void updateContextMenu();

	/**
	 * Removes from the target device the selected media references.
	 */
	public final void removeSelectionFromTargetDevice()
	{
		// Statuses are reset only when the parent reports the removal as done.
		if (parentUI instanceof ITransferMedias)
			if (((ITransferMedias) parentUI).removeSelectionFromTargetDevice())
			{
				TreeItem[] items = mediaList.getSelection();
				for (int i = 0; i < items.length; i++)
				{
					int index = mediaList.indexOf(items[i]);
					// Status 3 is set and the on-device check reset, so the next display asks the
					// device again.
					StatusInfo stInfo = getMediaStatus(medias.get(index));
					stInfo.setStatus(3);
					stInfo.resetOnDevice();
				}
				updateSelectedItems();
			}
	}

	private void deleteSelectedFiles()
	{
		Vector vMediaRef = getSelection();
		IFile[] files = new IFile[vMediaRef.size()];
		int i = 0;
		for (Iterator iter = vMediaRef.iterator(); iter.hasNext();)
		{
			MediaReference mfi = (MediaReference) iter.next();
			files[i++] = new JavaFile(mfi.getPath());
		}

		// Nothing to do for an empty selection.
		if (files.length < 1)
			return;

		DeviceInstance device = parentUI.getTopUI().getCurrentDeviceInstance();
		/*
		 * If the device is not set or if it is not possible to synchronize, then do nothing.
		 */
		if (device == null)
		{
			return;
		}

		if (!device.isReadyToSynchronize())
		{
			return;
		}

		// Removal needs a device ready to synchronize and the user's confirmation.
		if (!parentUI.getTopUI().confirmRemoveFromDevice(device))
		{
			return;
		}

		/*
		 * If the confirm has been accepted, then send the event to the interface.
		 */
		RemoveFilesTask removeFiles = new RemoveFilesTask(files);
		ProgressDialog removeDialog = new ProgressDialog(parentUI.getTopUI().getShell(),
				LocaleMessageManager.getInstance().getMessage("$ui.DevicePanelDeleteDialogTitle"), removeFiles);
		removeDialog.setWindowTrim(SWT.TITLE | SWT.CLOSE | SWT.BORDER);
		removeDialog.setModality(SWT.APPLICATION_MODAL);
		removeDialog.setNoTopWindow(false);
		removeDialog.setAllowCancel(true);
		removeDialog.setCentered(true);
		removeDialog.setShowDetails("", false);
		removeDialog.open();

		// Statuses are reset once the dialog closes, whatever its result.
		for (Iterator iter = vMediaRef.iterator(); iter.hasNext();)
		{
			MediaReference mfi = (MediaReference) iter.next();
			StatusInfo stInfo = getMediaStatus(mfi);
			stInfo.setStatus(3);
			stInfo.resetOnDevice();
		}
		updateSelectedItems();
	}

	public final void showAllMedia(boolean pShowAll)
	{
		// Refills only when the flag actually changes.
		if (isShowAll() != pShowAll)
		{
			setShowAll(pShowAll);
			fillMediaList();
		}
	}

	/**
	 * Activates/deactivates the media library filter panel UI.
	 * 
	 * @param pShowFilterPanel
	 */
	public final void showFilter(boolean pShowFilterPanel)
	{
		// Hiding the filter puts the viewer at the top and clears any active search, so a hidden
		// filter never restricts the list.
		this.showFilter = pShowFilterPanel;
		searchFilter.setVisible(this.showFilter);
		if (!showFilter)
		{
			fdDirComp.top = new FormAttachment(0);
			fdDirComp.left = new FormAttachment(0);
			fdDirComp.bottom = new FormAttachment(100);
			fdDirComp.right = new FormAttachment(100);
			dialogContent.layout();

			if (!searchFilter.isEmpty())
			{
				searchFilter.resetSearch();
				fillMediaList();
			}
		}
		else
		{
			// Child 0 is the search filter created first in createUI().
			fdDirComp.top = new FormAttachment(dialogContent.getChildren()[0]);
			fdDirComp.left = new FormAttachment(0);
			fdDirComp.bottom = new FormAttachment(100);
			fdDirComp.right = new FormAttachment(100);

			dialogContent.layout();
		}
	}

	public final void selectAll()
	{
		mediaList.selectAll();
		mediaList.setFocus();
		selectionChange();
	}

	/**
	 * Create the context menu for the medialist element.
	 * 
	 */
	protected final void initContextMenu(Control comp)
	{
		contextMenu = new Menu(parentUI.getShell(), SWT.POP_UP);

		contextMenu.addMenuListener(new MenuAdapter()
		{
			public void menuShown(MenuEvent evt)
			{
				// The menu is rebuilt on every opening and stays empty without a selection.
				MediaLib.this.clearContextMenu();
				// Only fill the menu when medias are selected.
				if (getSelection().size() > 0)
					updateContextMenu();
			}
		});
		// Hides the context menu when the shell loses the focus.
		parentUI.getShell().addFocusListener(new FocusAdapter()
		{
			public void focusLost(FocusEvent event)
			{
				contextMenu.setVisible(false);
			}
		});

		comp.setMenu(contextMenu);
	}

	/**
	 * @return Returns the contextMenu.
	 */
	public final Menu getContextMenu()
	{
		return contextMenu;
	}

	/**
	 * @param pContextMenu The contextMenu to set.
	 */
	public final void setContextMenu(Menu pContextMenu)
	{
		this.contextMenu = pContextMenu;
	}

	/**
	 * Remove any existing menuitem into the context menu.
	 */
	protected final void clearContextMenu()
	{
		if (getContextMenu() != null && !getContextMenu().isDisposed())
		{
			MenuItem[] items = getContextMenu().getItems();
			for (int i = 0; i < items.length; i++)
			{
				items[i].dispose();
			}
		}
	}

	public final Composite getDialogContent()
	{
		return dialogContent;
	}

	public final MainPane getParentUI()
	{
		return parentUI;
	}

	/**
	 * @return Returns the medias.
	 */
	public final Vector<MediaReference> getMedias()
	{
		return medias;
	}

	/**
	 * @return Returns the media library directory.
	 */
	public final MediaLibDirectory getMediaDir()
	{
		return mediaDir;
	}

	/**
	 * @return Returns the media library directory as a playlist directory.
	 */
	public final IPlaylistDirectory getPlaylistDir()
	{
		return mediaDir;
	}

	/**
	 * @param pMediaDir The media library directory to set.
	 */
	public final void setMediaDir(MediaLibDirectory pMediaDir)
	{
		this.mediaDir = pMediaDir;
	}

	/**
	 * @return Returns the mediaList.
	 */
	public final Tree getMediaList()
	{
		return mediaList;
	}

	/**
	 * @param pMediaList The mediaList to set.
	 */
	public final void setMediaList(Tree pMediaList)
	{
		this.mediaList = pMediaList;
	}

	/**
	 * @return Returns the sortColumn.
	 */
	public final int getSortColumn()
	{
		return sortColumn;
	}

	/**
	 * @param pSortColumn The sortColumn to set.
	 */
	public final void setSortColumn(int pSortColumn)
	{
		this.sortColumn = pSortColumn;
	}

	/**
	 * @return Returns the sortDir.
	 */
	public final int getSortDir()
	{
		// On the Mac the sort direction is always reported as SWT.UP, whatever sortDir holds.
		if (SystemProperties.isMac())
		{
			return SWT.UP;
		}
		return sortDir;
	}

	/**
	 * @param pSortDir The sortDir to set.
	 */
	public final void setSortDir(int pSortDir)
	{
		this.sortDir = pSortDir;
	}

	/**
	 * Refresh texts with the selected language.
	 */
	public final void changeLanguage()
	{
		if (noMediaPanel != null)
			noMediaPanel.changeLanguage();
		if (backgroundScanPanel != null)
			backgroundScanPanel.changeLanguage();

		fillMediaList();
		changeLanguageNoFill();
	}

	/**
	 * Refresh texts with the selected language into the libs.
	 */
	protected abstract void changeLanguageNoFill();

	/**
	 * Does nothing; the sort state is stored by saveSettings() instead.
	 */
	protected final void saveSortColumn(int pSortColumn, int pSortOrder)
	{
	}

	protected abstract void saveSettings();

	public final boolean addMediaFolder(String path, boolean subdirs)
	{
		return mediaDir.addFolder(path, subdirs);
	}

	public final boolean addMediaFile(String path)
	{
		return mediaDir.addFile(path);
	}

	/**
	 * Maps dropped paths to library medias: a folder gives all its medias under that sub-folder, a
	 * file is kept only with an allowed extension and when the library already knows it. Null
	 * paths are skipped.
	 */
	public final Vector<MediaReference> getMediaReferencesFromFiles(String[] pFileNames)
	{
		Vector vResult = new Vector();

		Vector extensions = getAllowedExtensions();
		for (int fileCounter = 0; fileCounter < pFileNames.length; fileCounter++)
		{
			String path = pFileNames[fileCounter];
			if (path != null)
			{
				File file = new File(path);
				if (file.isDirectory())
				{
					Vector vMedias = getMediaDir().getMediasBySubFolder(file.getAbsolutePath());
					vResult.addAll(vMedias);
				}
				else
				{
					String ext = path.substring(path.lastIndexOf('.') + 1);
					if (extensions.contains(ext.toLowerCase()))
					{
						MediaReference media = getMediaDir().getMediaFromPath(file.getAbsolutePath());
						if (media != null)
						{
							vResult.add(media);
						}
					}
				}
			}
		}

		return vResult;
	}

	/**
	 * Returns the allowed extensions for the kind of media accepted by this library.
	 * 
	 * @return
	 */
	public abstract Vector<String> getAllowedExtensions();

	/**
	 * Returns the possible outputs of this library.
	 * 
	 * @return
	 */
	public abstract Vector<OutputType> getPossibleOutputs();

	/**
	 * @return Returns the showAll.
	 */
	public final boolean isShowAll()
	{
		return showAll;
	}

	/**
	 * @param pShowAll The showAll to set.
	 */
	public final void setShowAll(boolean pShowAll)
	{
		this.showAll = pShowAll;
	}

	/**
	 * Launches the currently first selected item.
	 */
	public abstract void launchCurrent();

	/**
	 * SWT.UP sorts ascending in every comparator below, any other direction descending.
	 */
	protected final void sortOnTitle()
	{
		Collections.sort(medias, new Comparator<MediaReference>()
		{
			public int compare(MediaReference column1, MediaReference column2)
			{
				int cmp = compareStrings(column1.getTitle(), column2.getTitle());
				return (getSortDir() == SWT.UP) ? cmp : -cmp;
			}
		});
	}

	protected final void sortOnStatus()
	{
		Collections.sort(medias, new Comparator<MediaReference>()
		{
			public int compare(MediaReference column1, MediaReference column2)
			{
				// For SWT.UP, medias not on the device come before those on it; this may query the
				// device for medias not yet checked.
				int cmp = 0;
				boolean status1 = checkItemOnCurrentDevice(column1, false);
				boolean status2 = checkItemOnCurrentDevice(column2, false);
				if (status1 && !status2)
					cmp = 1;
				else if (!status1 && status2)
					cmp = -1;
				else
					return 0;
				return (getSortDir() == SWT.UP) ? cmp : -cmp;
			}
		});
	}

	protected final void sortOnSize()
	{
		Collections.sort(medias, new Comparator<MediaReference>()
		{
			public int compare(MediaReference column1, MediaReference column2)
			{
				int cmp = Long.compare(column1.getFileSize(), column2.getFileSize());
				return (getSortDir() == SWT.UP) ? cmp : -cmp;
			}
		});
	}

	protected final void sortOnDate()
	{
		Collections.sort(medias, new Comparator<MediaReference>()
		{
			public int compare(MediaReference column1, MediaReference column2)
			{
				// With SWT.UP, older files come first.
				int cmp = -1;
				if (getSortDir() == SWT.UP)
					cmp = 1;
				if (column1.getFileDate() < column2.getFileDate())
					return -1 * cmp;
				if (column1.getFileDate() == column2.getFileDate())
					return 0;
				else
					return 1 * cmp;
			}
		});
	}

	protected final void sortOnType()
	{
		Collections.sort(medias, new Comparator<MediaReference>()
		{
			public int compare(MediaReference column1, MediaReference column2)
			{
				// Sorted by type, then by file extension within the same type.
				int cmp = column1.getType() - column2.getType();
				if (cmp == 0)
					cmp = compareStrings((column1.getFileExt()), (column2.getFileExt()));
				return (getSortDir() == SWT.UP) ? cmp : -cmp;
			}
		});
	}

	/**
	 * Collects the selected protected medias without a valid license, prompts for them, then
	 * re-reads each one's license from its file and refreshes only rows whose validity changed.
	 * Disposed and unknown rows are skipped.
	 */
	protected final void acquireLicense(TreeItem[] selItems)
	{
		Vector vMediaRefToAcquireLicense = new Vector();
		for (int i = 0; i < selItems.length; i++)
		{
			if (!selItems[i].isDisposed())
			{
				int index = mediaList.indexOf(selItems[i]);
				if (index > -1)
				{
					MediaReference mref = medias.get(index);
					if (mref != null && mref.hasProtection() && !mref.hasValidLicense())
					{
						vMediaRefToAcquireLicense.add(mref);
					}
				}
			}
		}

		if (vMediaRefToAcquireLicense.size() > 0)
		{
			promptAcquireLicense(vMediaRefToAcquireLicense);
		}

		for (int i = 0; i < selItems.length; i++)
		{
			if (!selItems[i].isDisposed())
			{
				int index = mediaList.indexOf(selItems[i]);
				if (index > -1)
				{
					MediaReference mref = medias.get(index);
					if (mref != null && mref.hasProtection() && !mref.hasValidLicense())
					{
						boolean mrefLV = mref.hasValidLicense();
						boolean licenseValidity = MTPLib.hasValidLicense(mref.getPath());
						if (mrefLV != licenseValidity)
						{
							mref.setValidLicense(licenseValidity);
							updateItem(selItems[i], mref);
						}
					}
				}
			}
		}
	}

	private void promptAcquireLicense(Vector<MediaReference> pVMediaRefToAcquireLicense)
	{
		AcquireLicenseTask acquireLicense = new AcquireLicenseTask(getParentUI().getTopUI(),
				pVMediaRefToAcquireLicense);
		ProgressDialog removeDialog = new ProgressDialog(getParentUI().getTopUI().getShell(), LocaleMessageManager
				.getInstance().getMessage("$ui.AcquireLicense"), acquireLicense);
		removeDialog.setWindowTrim(SWT.TITLE | SWT.CLOSE | SWT.BORDER);
		removeDialog.setModality(SWT.MODELESS);
		removeDialog.setNoTopWindow(false);
		removeDialog.setAllowCancel(true);
		removeDialog.setCentered(true);
		removeDialog.setShowDetails("", false);
		removeDialog.open();
	}

	/**
	 * @return the searchFilter
	 */
	public final SearchFilter getSearchFilter()
	{
		return searchFilter;
	}

	/**
	 * @return true if the filter panel is displayed.
	 */
	public final boolean isShowFilter()
	{
		return showFilter;
	}

	/**
	 * Returns a queue element built from the given asset id.
	 * 
	 * @param pItemId
	 * @return
	 */
	public final QueueElement getQueueElement(ItemIdentifier pItemId)
	{
		/*
		 * Get the corrsponding assetid.
		 */
		QueueElement newElement = null;
		// Returns null when the media is not among the displayed medias.
		MediaReference mref = getMediaReferenceFromItemId(pItemId);
		if (mref != null)
		{
			newElement = new QueueElement(mref, pItemId, mref.getTitle(), mref.getType(), getMediaStatus(mref));
		}
		return newElement;
	}

	/**
	 * @return the thumbnailViewer
	 */
	public final ThumbnailViewer getThumbnailViewer()
	{
		return thumbnailViewer;
	}

	/**
	 * @param pThumbnailViewer the thumbnailViewer to set
	 */
	protected final void setThumbnailViewer(ThumbnailViewer pThumbnailViewer)
	{
		this.thumbnailViewer = pThumbnailViewer;
	}


	protected final void buildThumbnailsPanel(Composite dirComp)
	{
		int nStyles = SWT.NONE;
		nStyles = Skinner.getInstance().getStyleBits(".list", dirComp, nStyles);
		thumbComp = new Composite(dirComp, nStyles);
		Skinner.getInstance().skinThis(null, thumbComp);

		// Only one of the list and thumbnail panels is visible at a time.
		thumbComp.setVisible(!listVisible); // mutually exclusive with
		// listComp
		thumbnailViewer = new ThumbnailViewer(this);
		thumbnailViewer.createUI(thumbComp);
	}

	/**
	 * Positions to the given index.
	 * 
	 * @param pIndex
	 */
	public final void scrollTo(int pIndex)
	{
		// Out-of-range indexes are ignored.
		if (pIndex < 0 || pIndex >= getMedias().size())
			return;

		if (getMediaList() != null && !getMediaList().isDisposed())
		{
			TreeItem item = getMediaList().getItem(pIndex);
			getMediaList().showItem(item);
		}
		if (this.thumbnailViewer != null)
			this.thumbnailViewer.scrollTo(pIndex);
	}

	/**
	 * @return the listVisible
	 */
	public final boolean isListVisible()
	{
		return listVisible;
	}

	/**
	 * @param pListVisible the listVisible to set
	 */
	public final void setListVisible(boolean pListVisible)
	{
		this.listVisible = pListVisible;
	}

	/**
	 * Shows one of the two components : list or thumbnails.
	 */
	public final void toggleList()
	{
		if (thumbComp == null)
			return;

		// With an empty library neither viewer is shown, but the mode is still toggled and saved.
		int nbElem = getMediaDir().countAllMedia();
		boolean displayed = (nbElem > 0);
		boolean hasFocus = false;
		if (listVisible && displayed)
		{
			hasFocus = getMediaList().isFocusControl();
		}
		else if (displayed)
		{
			hasFocus = getThumbnailViewer().isFocusControl();
		}
		// The thumbnails view is only available with the thumbnails feature.
		listVisible = (!listVisible) || (!SystemProperties.getInstance().hasFeatureThumbnails());

		// During a scan the visibility is left alone; the scan end shows the chosen view.
		if (!isScanning())
		{
			listComp.setVisible(listVisible && displayed);
			thumbComp.setVisible(!listVisible && displayed);
		}
		if (listVisible && displayed)
		{
			// The focus moves to the new view only if the old view had it.
			if (hasFocus && !isScanning())
			{
				listComp.setFocus();
			}
			listComp.getParent().setTabList(new Control[] {listComp});
		}
		else if (displayed)
		{
			if (hasFocus && !isScanning())
			{
				thumbComp.forceFocus();
			}
			thumbComp.getParent().setTabList(new Control[] {thumbComp});
		}
		getParentUI().getParent().layout(true, true);
		saveSettings();
	}

	/**
	 * @return the filterTree
	 */
	public final FilterTree getFilterTree()
	{
		return filterTree;
	}

	/**
	 * @param pFilterTree the filterTree to set
	 */
	public final void setFilterTree(FilterTree pFilterTree)
	{
		this.filterTree = pFilterTree;
	}

	/**
	 * @return the playlistTree
	 */
	public final PlaylistTree getPlaylistTree()
	{
		return playlistTree;
	}

	/**
	 * @param pPlaylistTree the playlistTree to set
	 */
	public final void setPlaylistTree(PlaylistTree pPlaylistTree)
	{
		this.playlistTree = pPlaylistTree;
	}

	/**
	 * Removes the given medias from the current playlist.
	 * 
	 * @param pVMediaRef
	 */
	public final void deleteMediasFromPlaylist(Vector<MediaReference> pVMediaRef)
	{
		// Does nothing when no playlist is current; the directory is saved once after all
		// removals.
		String playListName = getPlaylistTree().getCurrentPlayList();
		if (playListName != null)
		{
			for (Iterator iter = pVMediaRef.iterator(); iter.hasNext();)
			{
				MediaReference mfi = (MediaReference) iter.next();
				getPlaylistDir().removeMediaFromPlaylist(playListName, mfi);
			}
			getPlaylistDir().save();

			updatePlaylistName(playListName);
		}
	}

	public final void deleteMediasFromDroppedFiles(Vector<MediaReference> pVMediaRef)
	{
		for (Iterator iter = pVMediaRef.iterator(); iter.hasNext();)
		{
			MediaReference mfi = (MediaReference) iter.next();
			getMediaDir().removeMediaFromDroppedFiles(mfi);
		}
		// Saved once after all medias are removed.
		getMediaDir().save();
	}

	public final void updatePlaylistName(String playListName)
	{
		if (getPlaylistTree() != null)
		{
			getPlaylistTree().updatePlaylistName(playListName);
		}

	}

	/**
	 * @return the thumbComp
	 */
	public final Composite getThumbComp()
	{
		return thumbComp;
	}

	/**
	 * Gets the combined list of all selected medias.
	 * 
	 * @return
	 */
	public final Vector<MediaReference> getFullSelection()
	{
		// The real selection wins. With nothing selected and the focus on the filter tree with a
		// current album, artist, genre or folder, or on the playlist tree with a current playlist,
		// all displayed medias are returned; otherwise an empty vector.
		Vector vMediaRef = getSelection();
		if (getSelection().isEmpty())
		{
			if ((thumbComp == null || !thumbComp.isFocusControl())
					&& (mediaList == null || !mediaList.isFocusControl()))
			{
				if (getFilterTree() != null && getFilterTree().hasFocus())
				{
					if (getFilterTree().getCurrentAlbum() != null || getFilterTree().getCurrentArtist() != null
							|| getFilterTree().getCurrentGenre() != null || getFilterTree().getCurrentFolder() != null)
					{
						vMediaRef = getMedias();
					}
					else
					{
						vMediaRef = new Vector<MediaReference>();
					}
				}
				else if (getPlaylistTree() != null && getPlaylistTree().hasFocus())
				{
					if (getPlaylistTree().getCurrentPlayList() != null)
					{
						vMediaRef = getMedias();
					}
					else
					{
						vMediaRef = new Vector<MediaReference>();
					}
				}
				else
				{
					// Nothing is selected
					vMediaRef = new Vector<MediaReference>();
				}
			}
		}
		return vMediaRef;
	}

	/**
	 * @return the scanning
	 */
	public final boolean isScanning()
	{
		return scanning;
	}

	/**
	 * @return the syncTarget
	 */
	public final SyncTarget getSyncTarget()
	{
		return syncTarget;
	}

	/**
	 * @param pSyncTarget the syncTarget to set
	 */
	public final void setSyncTarget(SyncTarget pSyncTarget)
	{
		this.syncTarget = pSyncTarget;
	}

	/**
	 * @param pListener
	 */
	public final void addCustomKeyListener(KeyListener pListener)
	{
		mediaList.addKeyListener(pListener);
		if (this.thumbnailViewer != null)
		{
			this.thumbnailViewer.addCustomKeyListener(pListener);
		}
	}

	/**
	 * @return whether local files removal is allowed.
	 */
	public final boolean isAllowLocalDelete()
	{
		return allowLocalDelete;
	}

	/**
	 * Indicates whether the library allows files deletion locally (not on target device).
	 * 
	 * @param pAllowDelete
	 */
	public final void setAllowLocalDelete(boolean pAllowDelete)
	{
		this.allowLocalDelete = pAllowDelete;
	}

	public boolean isAllowSyncTo()
	{
		return allowSyncTo;
	}

	public void setAllowSyncTo(boolean allowSyncTo)
	{
		this.allowSyncTo = allowSyncTo;
	}
}
