/*
 * Shows an SWT dialog that reads an audio CD, lets the user edit album, artist, genre and track
 * titles, and extracts the checked tracks through a CdRipper, optionally sending each result to
 * the current device. readCD fills cdInfo, the toRip flags and the tree rows inside a
 * ProgressDialog task. startExtractTracks writes the edits back into cdInfo and starts the ripper.
 * The ripper's progress events fill per-track arrays for one combined bar and StatusInfo entries
 * for the status column. When the rip, transform and, if syncing, copy phases all report done, the
 * widgets are re-enabled and a library refresh is fired.
 */
package com.galretia.userinterface.cdrip;

import com.galretia.basetype.DataResultUnit;
import com.galretia.basetype.ItemIdentifier;
import com.galretia.basetype.MediaFileContainer;
import com.galretia.basetype.PlayListTrack;
import com.galretia.basetype.Stream;
import com.galretia.events.ProgressAdapter;
import com.galretia.events.ProgressEvent;
import com.galretia.exceptions.GalreTiaException;
import com.galretia.exceptions.ExceptionCantRipCd;
import com.galretia.exceptions.ExceptionInterrupt;
import com.galretia.interfaces.IExecutionContext;
import com.galretia.interfaces.ISyncable;
import com.galretia.interfaces.ProgressIndicator;
import com.galretia.persistentmodel.DeviceInstance;
import com.galretia.persistentmodel.medias.CdInfo;
import com.galretia.persistentmodel.medias.MP3MediaReference;
import com.galretia.persistentmodel.medias.MediaReference;
import com.galretia.userinterface.dialogs.CloseDialog;
import com.galretia.userinterface.dialogs.ImportAlbumArtDialog;
import com.galretia.userinterface.dialogs.MessageInfoDialog;
import com.galretia.userinterface.dialogs.ProgressDialog;
import com.galretia.userinterface.events.DeviceAdapter;
import com.galretia.userinterface.events.DeviceEvent;
import com.galretia.userinterface.events.DeviceListener;
import com.galretia.userinterface.events.medialibs.AudioLibEvent;
import com.galretia.userinterface.events.medialibs.AudioVideoLibEvent;
import com.galretia.userinterface.events.medialibs.MediaLibEvent;
import com.galretia.userinterface.models.AbstractProgressTask;
import com.galretia.userinterface.models.StatusInfo;
import com.galretia.userinterface.thumbnail.ThumbnailsCache;
import com.galretia.userinterface.uimain.MainEditorUI;
import com.galretia.userinterface.uimain.TrackCopyTask;
import com.galretia.userinterface.util.AlbumArtManager;
import com.galretia.userinterface.util.CursorStock;
import com.galretia.userinterface.util.GCUtils;
import com.galretia.userinterface.util.GroupDD;
import com.galretia.userinterface.util.Skinner;
import com.galretia.userinterface.util.ToolTipTracker;
import com.galretia.userinterface.util.UIUtil;
import com.galretia.utils.AllowedExtensions;
import com.galretia.utils.ApplicationProperties;
import com.galretia.utils.CddbFreeDB;
import com.galretia.utils.DiskProperties;
import com.galretia.utils.FileHelper;
import com.galretia.utils.JNIUtils;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.MessageInfo;
import com.galretia.utils.MessageStack;
import com.galretia.utils.OutputType;
import com.galretia.utils.SystemProperties;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TreeEditor;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

/**
 * The dialog is modeless. The fields below hold the disc data, the widgets, the tick state of each
 * track and the progress counters that the ripper's progress callbacks update.
 */
public class CdRipDialog extends CloseDialog {
	/**
	 * Tree column indexes used with getText and setText. Column 0 holds the track number and
	 * column 4 the duration, so only 1 to 3 are named here; the double-click editor and
	 * collectInfos reach titles and artists through them.
	 */
	private final static int COLTRACK = 1;
	private final static int COLARTIST = 2;
	private final static int COLSTATUS = 3;

	/**
	 * Initial column widths in pixels. The double-click editor computes its hit zones from the
	 * live widths, so a column the user has resized is still hit correctly.
	 */
	private final static int COLNUMDEFAULTWIDTH = 60;
	private final static int COLTITLEDEFAULTWIDTH = 220;
	private final static int COLARTISTEDEFAULTWIDTH = 120;
	private final static int COLLENGTHDEFAULTWIDTH = 80;
	private final static int COMBODEVICESELECTORMINWIDTH = 70;
	private final static int COLPROGRESSTEXTDEFAULTWIDTH = 100;
	/**
	 * Minimum shell size, applied in createDialog once all groups exist.
	 */
	private final static int DIALOGMINWIDTH = 650;
	private final static int DIALOGMINHEIGHT = 550;

	/**
	 * Reset to null at the start of each readCD and rebuilt by its task; updateUI shows zero
	 * counts and empty texts while it is null.
	 */
	private CdInfo cdInfo;
	/**
	 * Recreated by each doCDDBJob call for the disc that was just read.
	 */
	private CddbFreeDB cddbFreeDB;

	// Group Main
	private Composite mainComp;

	// Group Details
	private Text albumText;
	private Text artistText;
	private Label tracksCountLabel;
	private Combo genreCombo;
	private Label totalTimeLabel;
	private Label yearLabel;

	// Group Parameters
	private Combo typeCombo;
	private Combo deviceCombo;

	// Group Tracks
	private Tree tree;
	private ProgressBar progressBarTotal;

	private ToolTipTracker toolTipTracker;

	private Button refreshButton;
	private Button extractButton;
	private Button cancelButton;

	// Album Artwork
	private Label albumArtLabel;

	// Options
	private Button syncToDeviceButton;
	/**
	 * Action the next click on the title column header applies: true ticks every track, false
	 * clears them. It flips after each click, and readCD sets it to false after ticking all
	 * tracks.
	 */
	private boolean bAllSelected = true;

	// List of tracks to rip (check-box)
	private boolean[] toRip = null;

	// Progress on ripping and transforms
	private int totalRipTime = 0;
	private int totalRipCount = 0; // number of tracks to rip

	/**
	 * Last progress value per track for each phase, indexed like toRip. initProgressBarTotal
	 * resizes these arrays to the track count and zeroes them. The matching all*Done flags record
	 * that a whole phase reported completion through an event without an item id.
	 */
	private int[] progressRips = new int[0];
	private boolean allRipsDone = false;
	private int[] progressTransforms = new int[0];
	private boolean allTransformsDone = false;
	private int[] progressCopies = new int[0];
	private boolean allCopiesDone = false;

	// Default value for the sync to device checkbox
	private final static String CDRIPSYNCTODEVICE = "CDRIPSYNCTODEVICE";
	/**
	 * Read once from the application properties, defaulting to false, and written back whenever
	 * the check box changes, so the choice carries over to the next dialog.
	 */
	private boolean syncToDevice = ApplicationProperties.getInstance().getBooleanValue(false, CDRIPSYNCTODEVICE);

	private Vector<TrackCopyTask> vSyncFiles = new Vector<TrackCopyTask>();

	private MainEditorUI topUI;
	/**
	 * One entry per CD track, rebuilt at each extraction start; setProgress updates the entry of
	 * the reported track and updateStatusColumn renders it.
	 */
	private StatusInfo[] statusInfo;
	/**
	 * Device stored in the favorites under the id dd_cdrip. When not syncing it is currentDevice,
	 * so the chosen output format is kept on it and saved with the favorites.
	 */
	private DeviceInstance cdRipFakeDevice;
	/**
	 * Device whose media config receives the output format and which is handed to CdRipper. It is
	 * either cdRipFakeDevice or, when syncing is on, a new DeviceInstance built from the main UI's
	 * current device.
	 */
	private DeviceInstance currentDevice = null;

	/**
	 * Kept so specificClose can cancel a disc read that is still running when the shell closes.
	 */
	private AbstractProgressTask readCDTask = null;

	private CdRipper cdRipper;

	/**
	 * Per-track identifiers reuse its wallet and flow ids together with the track index. The same
	 * value names the sync jobs that stopExtractTracks cancels and that are counted when copies
	 * finish.
	 */
	private ItemIdentifier cdripIID = new ItemIdentifier("cdrip", "cd");

	/**
	 * True from startExtractTracks until every phase ends or the user cancels. While set, plug and
	 * unplug events are ignored, so the device in use is not swapped during a rip.
	 */
	private boolean ripping = false;

	/**
	 * Reacts only to events whose source is the main UI's current device. On plug it enables the
	 * sync check box and, if it is ticked, takes a fresh copy of that device and reloads its
	 * formats. On unplug it turns syncing off and falls back to cdRipFakeDevice. Widget work goes
	 * through syncExec, so it runs on the display thread whichever thread sends the event.
	 */
	private DeviceListener deviceListener = new DeviceAdapter() {
		public void devicePlugged(DeviceEvent ev) {
			if (!ripping && topUI.getCurrentDeviceInstance() == ev.getSource()) {
				if (!getShell().isDisposed()) {
					getShell().getDisplay().syncExec(new Runnable() {
						public void run() {
							syncToDeviceButton.setEnabled(true);
							if (syncToDeviceButton.getSelection()) {
								currentDevice = new DeviceInstance(topUI.getCurrentDeviceInstance());
								updateFormatCombo();
							}
						}
					});
				}
			}
		}

		public void deviceUnplugged(DeviceEvent ev) {
			if (!ripping && topUI.getCurrentDeviceInstance() == ev.getSource()) {
				// The fields change before the UI runnable, so they are reset even when the shell
				// is already disposed and the runnable is skipped.
				syncToDevice = false;
				currentDevice = cdRipFakeDevice;
				if (!getShell().isDisposed()) {
					getShell().getDisplay().syncExec(new Runnable() {
						public void run() {
							syncToDeviceButton.setEnabled(false);
							syncToDeviceButton.setSelection(syncToDevice);
							if (syncToDevice)
								updateFormatCombo();
						}
					});
				}
			}
		}
	};

	/**
	 * Icon file names that updateStatusColumn resolves through UIUtil.getIcon, one per status or
	 * phase shown in the status column.
	 */
	private final static String FLOWSTATUSICON_OK = "16-status-ok.png";
	private final static String FLOWSTATUSICON_ERROR = "16-status-error.png";
	private final static String FLOWSTATUSICON_WARNING = "16-status-warning.png";
	private final static String FLOWSTATUSICON_UNKNOWN = "16-status-unknown.png";
	private final static String FLOWSTATUSICON_WAITING = "16-status-waiting.png";
	private final static String FLOWSTATUSICON_SYNC = "16-sync.png";
	private final static String FLOWSTATUSICON_TRANSFORM = "16-status-transform.png";
	private final static String FLOWSTATUSICON_RIP = "16-status-rip.png";
	private final static String FLOWSTATUSICON_ONDEVICE = "16-status-sync.png";

	/**
	 * Makes the dialog modeless and resizable, then loads or creates the dd_cdrip device. A new
	 * one is added to the favorite device repository and saved at once, so later dialogs find it
	 * through getFavoriteDevice.
	 */
	public CdRipDialog(Shell parent, MainEditorUI topUI) {
		super(parent, LocaleMessageManager.getInstance().getMessage("$ui.CdRipTitle"), "dialog.cdrip");
		this.topUI = topUI;
		this.setModality(SWT.MODELESS);
		this.setWindowTrim(SWT.CLOSE | SWT.TITLE | SWT.RESIZE | SWT.MIN | SWT.MAX);
		this.setNoTopWindow(true);
		cdRipFakeDevice = topUI.getFavoriteDevice("dd_cdrip");
		if (cdRipFakeDevice == null) {
			// Create Fake Device
			cdRipFakeDevice = new DeviceInstance(topUI.getAllRepo());
			cdRipFakeDevice.setId("dd_cdrip");
			topUI.getAllRepo().getFavoriteDeviceRepository().add(cdRipFakeDevice);
			// Save it now
			topUI.getAllRepo().getFavoriteDeviceRepository().save();
		}
		currentDevice = cdRipFakeDevice;
	}

	/**
	 * Builds the tree group first, then a three-column row with album art, details and options;
	 * addListener runs only after every widget it wires exists. The device listener registered
	 * here is removed when the shell is disposed, so no device event reaches disposed widgets.
	 */
	protected final void createDialog(Composite mainComp) {
		this.mainComp = mainComp;

		mainComp.setLayout(new GridLayout(1, false));
		createTreeTracks(mainComp);

		Composite compositeDetails = new Composite(mainComp, SWT.NONE);
		Skinner.getInstance().skinThis(null, compositeDetails);
		GridLayout glDetails = new GridLayout(3, false);
		glDetails.marginWidth = 0;
		glDetails.marginHeight = 0;
		compositeDetails.setLayout(glDetails);
		compositeDetails.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false));

		createGroupThumbnail(compositeDetails);

		createGroupDetails(compositeDetails);
		createGroupParameter(compositeDetails);

		addListener();
		toolTipTracker = ToolTipTracker.getInstance(tree.getShell());
		toolTipTracker.activateHoverHelp(tree);
		this.getShell().setMinimumSize(DIALOGMINWIDTH, DIALOGMINHEIGHT);

		topUI.addDeviceEventListener(deviceListener);

		getShell().addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				topUI.removeDeviceEventListener(deviceListener);
			}
		});
	}

	/**
	 * Creates the drive combo and refresh button on the first row, then the checkable five-column
	 * track tree, then the total progress bar with the extract and cancel buttons. Cancel starts
	 * disabled and is enabled only by updateWidgetsEnabled(false) while work runs.
	 */
	protected final void createTreeTracks(Composite comp) {
		GroupDD gGroup = new GroupDD(comp, SWT.NONE, ".optionnal");
		gGroup.setText(LocaleMessageManager.getInstance().getMessage("$ui.General"));
		gGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		gGroup.getGroup().setLayout(new GridLayout(3, false));

		deviceCombo = new Combo(gGroup.getGroup(), SWT.READ_ONLY);
		Skinner.getInstance().skinThis(null, deviceCombo);
		GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		gd.minimumWidth = COMBODEVICESELECTORMINWIDTH;
		deviceCombo.setLayoutData(gd);

		refreshButton = new Button(gGroup.getGroup(), SWT.PUSH);
		Skinner.getInstance().skinThis(null, refreshButton);
		refreshButton.setText(LocaleMessageManager.getInstance().getMessage("$ui.Refresh"));
		refreshButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));

		int bor = Skinner.getInstance().getStyleBits(".list", comp, SWT.NONE);
		tree = new Tree(gGroup.getGroup(), bor | SWT.V_SCROLL | SWT.CHECK | SWT.NO_BACKGROUND | SWT.FULL_SELECTION);
		Skinner.getInstance().skinThis(".list", tree);
		gd = new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1);
		tree.setLayoutData(gd);
		tree.setHeaderVisible(true);
		TreeColumn column = new TreeColumn(tree, SWT.LEFT);
		column.setWidth(COLNUMDEFAULTWIDTH);
		column = new TreeColumn(tree, SWT.LEFT);
		column.setText(LocaleMessageManager.getInstance().getMessage("$ui.NameHeader"));
		column.setWidth(COLTITLEDEFAULTWIDTH);
		// A click on the title column header ticks or clears every row according to bAllSelected,
		// then flips it for the next click.
		column.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				selectAll(bAllSelected);
				bAllSelected = !bAllSelected;
			}
		});
		column = new TreeColumn(tree, SWT.LEFT);
		column.setText(LocaleMessageManager.getInstance().getMessage("$ui.ArtistHeader"));
		column.setWidth(COLARTISTEDEFAULTWIDTH);
		column = new TreeColumn(tree, SWT.NONE);
		column.setText(LocaleMessageManager.getInstance().getMessage("$ui.Status"));
		column.setWidth(COLPROGRESSTEXTDEFAULTWIDTH);
		column = new TreeColumn(tree, SWT.RIGHT);
		column.setText(LocaleMessageManager.getInstance().getMessage("$ui.Duration"));
		column.setWidth(COLLENGTHDEFAULTWIDTH);

		progressBarTotal = new ProgressBar(gGroup.getGroup(), SWT.SMOOTH);
		Skinner.getInstance().skinThis(null, progressBarTotal);
		progressBarTotal.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		extractButton = new Button(gGroup.getGroup(), SWT.PUSH);
		extractButton.setText(LocaleMessageManager.getInstance().getMessage("$ui.CdRipExtraction"));
		extractButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));

		cancelButton = new Button(gGroup.getGroup(), SWT.PUSH);
		cancelButton.setText(LocaleMessageManager.getInstance().getMessage("$ui.Cancel"));
		cancelButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		cancelButton.setEnabled(false);

	}

	/**
	 * Applies bSelect to both toRip and each row's check box, but only once a disc has been read,
	 * so the array and the tree stay aligned. The title header then names the action of the next
	 * click; after selecting all, for example, it shows the name plus the deselect text. The
	 * extract button follows whether any track is still ticked.
	 */
	private void selectAll(boolean bSelect) {
		if (tree.getItemCount() > 0 && toRip != null) {
			for (int ii = 0; ii < tree.getItemCount(); ii++) {
				toRip[ii] = bSelect;
				tree.getItem(ii).setChecked(bSelect);
			}
		}
		String title = LocaleMessageManager.getInstance().getMessage("$ui.NameHeader");

		if (bSelect) {
			title += " (" + LocaleMessageManager.getInstance().getMessage("$ui.DeselectAllButton") + ")";
		} else {
			title += " (" + LocaleMessageManager.getInstance().getMessage("$ui.SelectAllButton") + ")";
		}

		tree.getColumn(1).setText(title);
		extractButton.setEnabled(isAnyTrackSelected());
	}

	/**
	 * Clicking the image opens ImportAlbumArtDialog pointed at a cache path built from the current
	 * artist and album; on success the file is loaded into cdInfo and the label. The label
	 * disposes its own image along with itself. It starts disabled until updateUI or
	 * updateWidgetsEnabled enables it.
	 */
	private void createGroupThumbnail(Composite comp) {
		GroupDD gthump = new GroupDD(comp, SWT.NONE, ".optionnal");
		gthump.setText(LocaleMessageManager.getInstance().getMessage("$ui.AlbumArt"));
		gthump.setLayoutData(new GridData(SWT.CENTER, SWT.FILL, false, true));
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.verticalSpacing = 0;
		gthump.getGroup().setLayout(gridLayout);

		albumArtLabel = new Label(gthump.getGroup(), SWT.NONE);
		Skinner.getInstance().skinThis(null, albumArtLabel);
		albumArtLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		albumArtLabel.setCursor(CursorStock.getCursor(albumArtLabel.getDisplay(), SWT.CURSOR_HAND));
		albumArtLabel.setToolTipText(LocaleMessageManager.getInstance().getMessage("$ui.ImportAlbumArtTooltip"));
		albumArtLabel.addDisposeListener(new DisposeListener() {

			@Override
			public void widgetDisposed(DisposeEvent e) {
				if (albumArtLabel.getImage() != null) {
					albumArtLabel.getImage().dispose();
				}
			}
		});
		albumArtLabel.addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent e) {
				ImportAlbumArtDialog importAlbumArtDialog = new ImportAlbumArtDialog(getShell());
				// prepare dialog
				String destinationPath = getAlbumArtFilePath();
				importAlbumArtDialog.setDestinationPath(destinationPath);
				importAlbumArtDialog.setAlbum(albumText.getText());
				importAlbumArtDialog.setArtist(artistText.getText());
				importAlbumArtDialog.open();
				if (importAlbumArtDialog.isSuccess()) {
					if (importAlbumArt(destinationPath)) {
						// Nothing
					}
				}
			}
		});
		setImage(ThumbnailsCache.getInstance().getNewEmptyImage(albumArtLabel.getDisplay(), null));
		albumArtLabel.setEnabled(false);
	}

	/**
	 * Builds the album and artist text boxes, the genre combo and a row with the track count,
	 * total time and year labels. The labels start with empty values and are filled by updateUI.
	 */
	protected final void createGroupDetails(Composite comp) {
		GroupDD gGroup = new GroupDD(comp, SWT.NONE, ".optionnal");
		gGroup.setText(LocaleMessageManager.getInstance().getMessage("$ui.Details"));
		gGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		gGroup.getGroup().setLayout(new GridLayout(2, false));

		Label lab = new Label(gGroup.getGroup(), SWT.NONE);
		Skinner.getInstance().skinThis(null, lab);
		lab.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		lab.setText(LocaleMessageManager.getInstance().getMessage("$ui.AlbumHeader"));
		albumText = new Text(gGroup.getGroup(), SWT.BORDER);
		Skinner.getInstance().skinThis(null, albumText);
		albumText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		Label lab2 = new Label(gGroup.getGroup(), SWT.NONE);
		Skinner.getInstance().skinThis(null, lab2);
		lab2.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		lab2.setText(LocaleMessageManager.getInstance().getMessage("$ui.ArtistHeader"));
		artistText = new Text(gGroup.getGroup(), SWT.BORDER);
		Skinner.getInstance().skinThis(null, artistText);
		artistText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// On a single-artist disc, typing an artist rewrites the artist cell of every row; on a
		// various-artists disc each row keeps its own artist.
		artistText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				if (cdInfo != null && !cdInfo.isVarious()) {
					updateAllTracksArtist();
				}
			}
		});

		createGenreCombo(gGroup.getGroup());

		Composite comp2 = new Composite(gGroup.getGroup(), SWT.NONE);
		Skinner.getInstance().skinThis(null, comp2);
		GridData gd = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
		comp2.setLayoutData(gd);
		GridLayout gridLayout = new GridLayout(3, false);
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		comp2.setLayout(gridLayout);

		tracksCountLabel = new Label(comp2, SWT.NONE);
		Skinner.getInstance().skinThis(null, tracksCountLabel);
		tracksCountLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false));
		totalTimeLabel = new Label(comp2, SWT.NONE);
		Skinner.getInstance().skinThis(null, totalTimeLabel);
		totalTimeLabel.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false));
		yearLabel = new Label(comp2, SWT.NONE);
		Skinner.getInstance().skinThis(null, yearLabel);
		yearLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false));
		tracksCountLabel.setText(LocaleMessageManager.getInstance().getMessage("$ui.CdRipTracksCount", new String[] { "" }));
		totalTimeLabel.setText(LocaleMessageManager.getInstance().getMessage("$ui.TotalDuration", new String[] { "" }));
		yearLabel.setText(LocaleMessageManager.getInstance().getMessage("$ui.CdRipYear", new String[] { "" }));
		lab.setText(LocaleMessageManager.getInstance().getMessage("$ui.AlbumHeader"));
	}

	/**
	 * The sync check box starts from the stored preference but is enabled only when the main UI
	 * has a device ready to synchronize; the output format combo follows it.
	 */
	protected final void createGroupParameter(Composite comp) {
		GroupDD gGroup = new GroupDD(comp, SWT.NONE, ".optionnal");
		gGroup.setText(LocaleMessageManager.getInstance().getMessage("$ui.OptionsDialog"));
		gGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true));
		gGroup.getGroup().setLayout(new GridLayout(2, false));

		syncToDeviceButton = new Button(gGroup.getGroup(), SWT.CHECK);
		Skinner.getInstance().skinThis(null, syncToDeviceButton);
		syncToDeviceButton.setText(LocaleMessageManager.getInstance().getMessage("$ui.CdRipSyncToDevice"));
		syncToDeviceButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		syncToDeviceButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Acts only on a real change. The new value is saved as a property, and
				// currentDevice switches to a fresh copy of the main UI's device or back to
				// cdRipFakeDevice. The format list is then rebuilt for that device.
				if (syncToDevice != syncToDeviceButton.getSelection()) {
					syncToDevice = syncToDeviceButton.getSelection();
					ApplicationProperties.getInstance().setValue(CDRIPSYNCTODEVICE, Boolean.toString(syncToDevice));
					if (syncToDevice) {
						currentDevice = new DeviceInstance(topUI.getCurrentDeviceInstance());
					} else {
						currentDevice = cdRipFakeDevice;
					}
					updateFormatCombo();
				}
			}
		});
		DeviceInstance deviceInstance = this.topUI.getCurrentDeviceInstance();
		boolean enabled = deviceInstance != null && deviceInstance.isReadyToSynchronize();
		this.syncToDeviceButton.setSelection(syncToDevice);
		this.syncToDeviceButton.setEnabled(enabled);
		createFormatCombo(gGroup.getGroup());
	}

	/**
	 * The combo keeps a parallel array of container names as its data. A selection writes the
	 * chosen name into currentDevice's media config as the audio output, and saves the favorite
	 * repository only when currentDevice is cdRipFakeDevice.
	 */
	private void createFormatCombo(Composite comp) {
		Label label = new Label(comp, SWT.NONE);
		Skinner.getInstance().skinThis(".label", label);
		label.setText(LocaleMessageManager.getInstance().getMessage("$ui.CdRipOutputFormat"));

		typeCombo = new Combo(comp, SWT.DROP_DOWN | SWT.READ_ONLY);
		Skinner.getInstance().skinThis(".combo", typeCombo);
		typeCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		typeCombo.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				String[] exts = (String[]) typeCombo.getData();
				String outputExtChoice = exts[typeCombo.getSelectionIndex()];
				currentDevice.getMediaConfig().setType(OutputType.Audio);
				currentDevice.getMediaConfig().setAudioFileContainerFormat(outputExtChoice);
				if (currentDevice == cdRipFakeDevice) {
					topUI.getAllRepo().getFavoriteDeviceRepository().save();
				}
			}
		});
	}

	/**
	 * Rebuilds the format list from currentDevice's supported audio containers, keeping only
	 * encodable ones whose extension is allowed. A first pass counts them to size the arrays; the
	 * second fills the container names and their localized labels. The device's stored format is
	 * preselected, or index 0 when it is absent: a stored format X with the list [A, B] selects A
	 * and writes A back into the config. With no usable containers the combo stays empty.
	 */
	private void updateFormatCombo() {
		typeCombo.removeAll();
		MediaFileContainer mediaFC = null;
		MediaFileContainer[] containers;
		// The data is emptied first, so after an early return the selection listener never sees
		// the previous device's names.
		typeCombo.setData(new String[0]);
		Vector vc = this.currentDevice.getDeviceFormat().getSupported(OutputType.Audio);
		if (vc.size() == 0) {
			return;
		}
		int nbElem = 0;
		for (Iterator it = vc.iterator(); it.hasNext();) {
			mediaFC = (MediaFileContainer) it.next();
			if (mediaFC.isEncodable() && AllowedExtensions.isAllowed(mediaFC.getExtension())) {
				nbElem++;
			}
		}
		containers = new MediaFileContainer[nbElem];
		String[] exts = new String[containers.length];
		String[] names = new String[containers.length];
		String deviceContainer = currentDevice.getMediaConfig().getAudioFileContainerFormat();
		int defaultIndex = -1;
		int temp = 0;
		for (Iterator it = vc.iterator(); it.hasNext();) {
			mediaFC = (MediaFileContainer) it.next();
			if (mediaFC.isEncodable() && AllowedExtensions.isAllowed(mediaFC.getExtension())) {
				exts[temp] = mediaFC.getName();
				if (exts[temp].equals(deviceContainer)) {
					defaultIndex = temp;
				}
				names[temp] = LocaleMessageManager.getInstance().getMessage(mediaFC.getName());
				temp++;
			}
		}
		typeCombo.setItems(names);
		typeCombo.setData(exts);
		if (exts.length == 0) {
			return;
		}
		typeCombo.setText(deviceContainer);
		// the device's format may not be in the list: take the first one
		typeCombo.select(defaultIndex < 0 ? 0 : defaultIndex);
		// Writing the shown choice back keeps currentDevice's config in step with the combo, even
		// when the stored format was not in the list.
		String outputExtChoice = exts[typeCombo.getSelectionIndex()];
		currentDevice.getMediaConfig().setType(OutputType.Audio);
		currentDevice.getMediaConfig().setAudioFileContainerFormat(outputExtChoice);
		if (currentDevice == cdRipFakeDevice) {
			topUI.getAllRepo().getFavoriteDeviceRepository().save();
		}

	}

	/**
	 * Builds the genre list from MP3MediaReference.GENRES with duplicates removed, sorted
	 * alphabetically; UIUtil builds the combo with the same strings as both items and values.
	 */
	private void createGenreCombo(Composite comp) {
		String[] val = MP3MediaReference.GENRES;
		Vector vec = new Vector();
		for (int i = 0; i < val.length; i++) {
			if (!vec.contains(val[i])) {
				vec.add(val[i]);
			}
		}
		Collections.sort(vec);
		String[] strs = new String[vec.size()];
		vec.copyInto(strs);
		genreCombo = UIUtil.createCombo(comp, strs, strs, "", "$ui.GenreHeader", true);
		genreCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
	}

	/**
	 * Copies the artist box into the artist column of every row that is still alive. collectInfos
	 * later reads these cells, which is how the album artist reaches each track.
	 */
	private void updateAllTracksArtist() {
		if (tree.getItemCount() == 0) {
			return;
		}
		String title = artistText.getText();
		TreeItem[] items = tree.getItems();
		for (int ii = 0; ii < items.length; ii++) {
			if (!items[ii].isDisposed()) {
				items[ii].setText(COLARTIST, title);
			}
		}
	}

	/**
	 * The cache file name is the cdrip prefix plus AlbumArtManager's name for the artist and
	 * album, so each album gets its own file in the thumbnails cache.
	 */
	private String getAlbumArtFilePath() {
		String albumArtFileName = AlbumArtManager.getInstance().getAlbumArtFileName("cdrip", null, artistText.getText(), albumText.getText());
		return ThumbnailsCache.getInstance().getCachePath() + "cdrip" + "_" + albumArtFileName;
	}

	/**
	 * Returns false and changes nothing when the path is null or no file exists there. Otherwise
	 * it records the path on cdInfo and displays a newly loaded image.
	 */
	private boolean importAlbumArt(String fileName) {
		if (fileName != null && FileHelper.fileExist(fileName)) {
			cdInfo.setAlbumArtPath(fileName);
			Image newImg = new Image(albumArtLabel.getDisplay(), fileName);
			setImage(newImg);
			return true;
		}
		return false;
	}

	/**
	 * Shows img styled as a 96-pixel thumbnail. The previous label image is disposed unless it is
	 * the very image passed in, so an image still in use is not freed. The parent is then laid out
	 * again for the new size.
	 */
	private void setImage(Image img) {

		if (getShell().isDisposed()) {
			return;
		}
		Image oldImg = albumArtLabel.getImage();
		Image newImg = GCUtils.styleThumbnail(getShell().getDisplay(), img, 96, true);
		if (!albumArtLabel.isDisposed()) {
			albumArtLabel.setImage(newImg);
			if (oldImg != null) {
				if (img != oldImg) {
					oldImg.dispose();
					oldImg = null;
				}
			}
			albumArtLabel.getParent().layout();
		}
	}

	/**
	 * Looks up the drive path that refreshDeviceCombo stored under the key index plus _path;
	 * returns null when nothing is selected.
	 */
	private String getSelectedDevicePath() {
		int selidx = deviceCombo.getSelectionIndex();
		if (selidx == -1) {
			return null;
		} else {
			return (String) deviceCombo.getData(selidx + "_path");
		}
	}

	/**
	 * Clears the art, tree and flags, then reads the selected drive in a task shown by a
	 * ProgressDialog. The task builds cdInfo, adds one row per track with a localized track-number
	 * title and its length, runs the disc lookup and, if that succeeds, fetches album art.
	 * Afterwards, whether or not a disc was read, the widgets are re-enabled, updateUI copies
	 * cdInfo into the form and all tracks are ticked.
	 */
	private void readCD() {
		// Reset Artwork label
		Display display = albumArtLabel.getDisplay();
		setImage(ThumbnailsCache.getInstance().getNewEmptyImage(display, null));

		// Resetting these before reading means a failed or absent read leaves an empty form rather
		// than the previous disc.
		cdInfo = null;
		tree.removeAll();
		toRip = null;

		if (getSelectedDevicePath() != null) {
			String s = String.valueOf(deviceCombo.getSelectionIndex());
			final String drivePath = (String) deviceCombo.getData(s + "_path");
			if (drivePath != null) {
				readCDTask = new AbstractProgressTask() {
					protected void execute() {
						setProgressMax(-1);
						progress(LocaleMessageManager.getInstance().getMessage("$ui.CdRipParsing"), 0, 1);
						cdInfo = new CdInfo(drivePath);
						// Sized to the disc's track count so the indexes match the rows created
						// next; every flag is false until selectAll(true) runs after the dialog
						// closes.
						toRip = new boolean[cdInfo.getTrackCount()];
						for (int i = 0; i < toRip.length; i++) {
							toRip[i] = false;
						}

						// Rows are created inside syncExec, so the tree is touched only on the
						// display thread, whichever thread runs the task.
						topUI.getShell().getDisplay().syncExec(new Runnable() {
							public void run() {
								String txt;
								for (int ii = 0; ii < cdInfo.getTrackCount(); ii++) {
									txt = Integer.toString(ii + 1);
									TreeItem ti = new TreeItem(tree, SWT.NONE);
									String title = LocaleMessageManager.getInstance().getMessage("$ui.CdRipTrackNum", new String[] { txt });
									String length = String.valueOf(cdInfo.getTrackLengths()[ii]);
									// The artist and status cells start null; updateUI fills the
									// artist once lookup results are known.
									ti.setText(new String[] { txt, title, null, null, length });
								}
							}
						});
						progress(LocaleMessageManager.getInstance().getMessage("$ui.CdRipCDDB"), 33, 1);

						try {
							// Album art is searched only after a successful lookup, using the
							// first artist name and the album name that the lookup produced.
							boolean doCDDBJob = doCDDBJob(this);
							if (doCDDBJob) {
								progress(LocaleMessageManager.getInstance().getMessage("$ui.CdRipAlbumArt"), 66, 1);
								cdInfo.setAlbumArtPath(searchAlbumArt(cdInfo.getArtistNames()[0], cdInfo.getAlbumName(), this));
							}
							// done
							progress(0, 100, 5);
						} catch (ExceptionInterrupt ie) {
							addException(ie);
							// interrupted
							progress(0, 100, 13);
						}
					}
				};
				// Widgets stay disabled while reading; the task is marked indeterminate to match
				// its progress maximum of -1.
				updateWidgetsEnabled(false);
				readCDTask.setIndeterminate(true);
				ProgressDialog prgdlg = new ProgressDialog(getShell(), LocaleMessageManager.getInstance().getMessage("$ui.CdRipReading"), readCDTask);
				prgdlg.setShowDetails(LocaleMessageManager.getInstance().getMessage("$ui.CdRipReading"), true);
				prgdlg.setWindowTrim(SWT.BORDER | SWT.TITLE);
				prgdlg.setNoTopWindow(true);
				prgdlg.setCentered(true);
				prgdlg.open();

				// A recorded interrupt also cancels the task itself.
				GalreTiaException lastException = prgdlg.getLastException();
				if (lastException != null) {
					if (lastException instanceof ExceptionInterrupt) {
						readCDTask.cancel();
					}
				}
			}
		}

		// Runs even when no drive is selected, so the form reflects the empty state and ticks
		// whatever tracks exist. bAllSelected becomes false so the next header click clears them.
		updateWidgetsEnabled(true);
		updateUI();
		selectAll(true);
		bAllSelected = false;
	}

	/**
	 * Returns true only when a disc with a positive total time was read, the category search
	 * returns 200, the lookup returns 210, and cdInfo then has at least one artist and an album
	 * name. A fresh CddbFreeDB is built for each disc. The progress indicator is passed through to
	 * both searches, which may throw ExceptionInterrupt.
	 */
	private boolean doCDDBJob(ProgressIndicator readCDTask) throws ExceptionInterrupt {
		if (cdInfo == null || cdInfo.getItotalTime() <= 0) {
			return false;
		}

		cddbFreeDB = new CddbFreeDB(cdInfo);
		if (cddbFreeDB.categorySearch(readCDTask) == 200 && cddbFreeDB.doCddbFreeDB(readCDTask) == 210 && cdInfo.getArtistNames().length > 0 && cdInfo.getAlbumName() != null) {
			return true;
		}
		return false;

	}

	/**
	 * Downloads a large image into a fixed cdripalbumart file in the thumbnails cache. The method
	 * returns whatever path AlbumArtManager returns, and the caller stores it as cdInfo's album
	 * art path.
	 */
	private String searchAlbumArt(String artist, String album, ProgressIndicator readCDTask) {
		String getalbumart = ThumbnailsCache.getInstance().getCachePath() + "cdripalbumart" + "_l.jpg";
		return AlbumArtManager.getInstance().downloadMusicImageFromAmazon("", artist, album, getalbumart, AlbumArtManager.ALBUMARTSIZE.LARGE, readCDTask);
	}

	/**
	 * Wires in-place editing, the check boxes and the three buttons; every widget from
	 * createTreeTracks must already exist.
	 */
	protected final void addListener() {
		// Track list (check-boxes and in-place editing)
		final TreeEditor editor = new TreeEditor(tree);
		editor.horizontalAlignment = SWT.LEFT;
		editor.grabHorizontal = true;
		tree.addListener(SWT.MouseDoubleClick, new Listener() {
			public void handleEvent(Event event) {
				// The column is found from the live widths: the title and artist columns are
				// editable, the status and duration columns are not. With widths 60, 220 and 120,
				// columnStart is 280 and columnEnd 400, so x=300 edits the artist, x=100 the title
				// and x=450 is ignored. A click on the number column also edits the title.
				Point pt = new Point(event.x, event.y);
				final TreeItem treeItem = tree.getItem(pt);
				if (treeItem == null || treeItem.isDisposed()) {
					return;
				}
				int columnStart = tree.getColumn(0).getWidth() + tree.getColumn(1).getWidth();
				int columnEnd = columnStart + tree.getColumn(2).getWidth();
				if (pt.x > columnEnd) {
					return;
				}
				final int column = (pt.x > columnStart) ? COLARTIST : COLTRACK;

				// A short-lived Text editor: leaving focus commits, Return commits and closes,
				// Escape closes without committing. Both keys set doit to false so the traverse
				// does not move focus on. Only the cell text changes; collectInfos copies it into
				// cdInfo when extraction starts.
				final Text text = new Text(tree, SWT.NONE);
				Listener textListener = new Listener() {
					public void handleEvent(final Event ev) {
						switch (ev.type) {
							case SWT.FocusOut :
								treeItem.setText(column, text.getText());
								text.dispose();
								break;
							case SWT.Traverse :
								switch (ev.detail) {
									case SWT.TRAVERSE_RETURN :
										treeItem.setText(column, text.getText());
									case SWT.TRAVERSE_ESCAPE :
										text.dispose();
										ev.doit = false;
									default :
										break;
								}
								break;
							default :
								break;
						}
					}
				};
				text.addListener(SWT.FocusOut, textListener);
				text.addListener(SWT.Traverse, textListener);
				editor.setEditor(text, treeItem, column);
				text.setText(treeItem.getText(column));
				text.selectAll();
				text.setFocus();
			}
		});
		// Keeps toRip in step with a toggled check box, matched by row index, and enables extract
		// while at least one track is ticked.
		tree.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				TreeItem ti = (TreeItem) e.item;
				if (e.detail == SWT.CHECK && ti != null && !ti.isDisposed()) {
					boolean bChecked = ti.getChecked();
					toRip[tree.indexOf(ti)] = bChecked;
					extractButton.setEnabled(isAnyTrackSelected());
				}
			}
		});

		extractButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				startExtractTracks();
			}
		});

		cancelButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				stopExtractTracks();
			}
		});

		// Refresh rescans the drives and rereads the first one, since refreshDeviceCombo selects
		// index 0.
		refreshButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				refreshDeviceCombo();
				readCD();
			}
		});

	}

	/**
	 * Stops the ripper and, when syncing, cancels the sync jobs grouped under cdripIID. It then
	 * re-enables the form, resets each status to its initial state and clears the progress arrays
	 * and the bar; clearing ripping lets device events act again.
	 */
	private void stopExtractTracks() {
		if (this.cdRipper != null) {
			this.cdRipper.stop();
		}
		if (this.syncToDevice) {
			SystemProperties.getInstance().getSyncherCopy().cancelChildJobs(cdripIID);
		}
		updateWidgetsEnabled(true);
		updateAllStatus(true);
		initProgressBarTotal();
		ripping = false;
	}

	/**
	 * Sizes the three progress arrays to the current track count, or 0 without a disc, zeroes
	 * them, clears the phase-done flags and redraws the bar.
	 */
	private void initProgressBarTotal() {
		int trackCount = 0;
		if (cdInfo != null)
			trackCount = this.cdInfo.getTrackCount();
		progressRips = new int[trackCount];
		allRipsDone = false;
		progressTransforms = new int[trackCount];
		allTransformsDone = false;
		progressCopies = new int[trackCount];
		allCopiesDone = false;
		for (int i = 0; i < trackCount; i++) {
			this.progressTransforms[i] = 0;
			this.progressRips[i] = 0;
			this.progressCopies[i] = 0;
		}
		updateProgressBarTotal();
	}

	/**
	 * Marks ripping, copies the edits into cdInfo, and resets the progress, statuses and sync job
	 * list. It then sums the length and count of the ticked tracks and marks each ticked track
	 * waiting through setProgress before starting the ripper. For example, ticking tracks of 200
	 * and 100 units gives totalRipTime 300 and totalRipCount 2.
	 */
	private void startExtractTracks() {
		ripping = true;
		collectInfos();
		int trackCount = cdInfo.getTrackCount();
		initProgressBarTotal();
		// Initials status for all track
		statusInfo = new StatusInfo[trackCount];
		for (int i = 0; i < trackCount; i++) {
			statusInfo[i] = new StatusInfo();
		}
		// Flush the files sync job list
		vSyncFiles.clear();
		updateAllStatus(false);

		totalRipTime = 0;
		totalRipCount = 0;
		for (int i = 0; i < toRip.length; i++) {
			if (toRip[i]) {
				totalRipTime += cdInfo.getITrackLengths()[i];
				totalRipCount++;
				// 16: waiting phase
				setProgress(new ItemIdentifier(cdripIID.getWalletId(), cdripIID.getFlowId(), i), 16, 0, 0, null);
			}
		}

		updateWidgetsEnabled(false);
		extractButton.setText(LocaleMessageManager.getInstance().getMessage("$ui.CdRipExtraction"));

		executeRip();
	}

	/**
	 * Reads the possibly edited title and artist cells of each row into cdInfo, along with the
	 * album, album artist and genre. The genre is the selected item when there is one, otherwise
	 * whatever text the combo holds.
	 */
	private void collectInfos() {
		String[] songTitles = new String[cdInfo.getTrackCount()];
		String[] songArtists = new String[cdInfo.getTrackCount()];
		for (int i = 0; i < cdInfo.getTrackCount(); i++) {
			songTitles[i] = tree.getItem(i).getText(COLTRACK);
			songArtists[i] = tree.getItem(i).getText(COLARTIST);
		}
		cdInfo.setTrackNames(songTitles);
		cdInfo.setArtistNames(songArtists);
		cdInfo.setAlbumName(albumText.getText());
		cdInfo.setAlbumArtist(artistText.getText());
		int iIndex = genreCombo.getSelectionIndex();
		String strg;
		if (iIndex >= 0 && iIndex < genreCombo.getItemCount()) {
			strg = genreCombo.getItem(iIndex);
		} else {
			strg = genreCombo.getText();
		}
		cdInfo.setAlbumGenre(strg);
	}

	/**
	 * Copies cdInfo into the form, checking each widget for disposal first. Without a disc, the
	 * counts show 0, the texts are emptied and progress is reset. With a disc, it sets the counts,
	 * time, album, artist and art. Each row then gets its number, the looked-up title or the
	 * localized one, the per-track artist on a various-artists disc or else the album artist, and
	 * its length.
	 */
	private void updateUI() {
		if (cdInfo == null) {
			if (!tracksCountLabel.isDisposed()) {
				tracksCountLabel.setText(LocaleMessageManager.getInstance().getMessage("$ui.CdRipTracksCount", new String[] { "0" }));
			}
			if (!totalTimeLabel.isDisposed()) {
				totalTimeLabel.setText(LocaleMessageManager.getInstance().getMessage("$ui.TotalDuration", new String[] { "0" }));
			}
			if (!yearLabel.isDisposed()) {
				yearLabel.setText(LocaleMessageManager.getInstance().getMessage("$ui.CdRipYear", new String[] { "" }));
			}
			if (!albumText.isDisposed()) {
				albumText.setText(""); //$NON-NLS-1$
			}
			if (!artistText.isDisposed()) {
				artistText.setText(""); //$NON-NLS-1$
			}
			if (!genreCombo.isDisposed()) {
				genreCombo.setText(""); //$NON-NLS-1$
			}
			if (!albumArtLabel.isDisposed()) {
				Display display = albumArtLabel.getDisplay();
				setImage(ThumbnailsCache.getInstance().getNewEmptyImage(display, null));
				albumArtLabel.setEnabled(true);
			}
			initProgressBarTotal();
		} else {
			if (!tracksCountLabel.isDisposed()) {
				tracksCountLabel.setText(LocaleMessageManager.getInstance().getMessage("$ui.CdRipTracksCount", new String[] { String.valueOf(cdInfo.getTrackCount()) }));
			}
			if (!totalTimeLabel.isDisposed()) {
				totalTimeLabel.setText(LocaleMessageManager.getInstance().getMessage("$ui.TotalDuration", new String[] { String.valueOf(cdInfo.getTotalTime()) }));
			}
			if (!yearLabel.isDisposed()) {
				// The year starts empty and is overwritten below only when the disc has one.
				yearLabel.setText(LocaleMessageManager.getInstance().getMessage("$ui.CdRipYear", new String[] { "" }));
			}
			if (cdInfo.getAlbumName() != null && !albumText.isDisposed()) {
				albumText.setText(cdInfo.getAlbumName());
			}
			if (cdInfo.getAlbumArtist() != null && !artistText.isDisposed()) {
				artistText.setText(cdInfo.getAlbumArtist());
			}
			if (!albumArtLabel.isDisposed()) {
				if (cdInfo.getAlbumArtPath() != null) {
					importAlbumArt(cdInfo.getAlbumArtPath());
				}
				albumArtLabel.setEnabled(true);
			}

			for (int ii = 0; ii < cdInfo.getTrackCount(); ii++) {
				String title = String.valueOf(ii + 1);
				String[] songTitles = cdInfo.getTrackNames();
				String tracktitle = LocaleMessageManager.getInstance().getMessage("$ui.CdRipTrackNum", new String[] { title });
				String artist = "";
				if (songTitles != null && songTitles.length > ii) {
					tracktitle = songTitles[ii];
				}
				if (cdInfo.isVarious()) {
					String[] songArtists = cdInfo.getArtistNames();
					if (songArtists != null && songArtists.length > ii)
						artist = songArtists[ii];
				} else {
					artist = cdInfo.getAlbumArtist();
				}
				String length = cdInfo.getTrackLengths()[ii];
				// Rows are updated only if they exist, so a tree with fewer rows than tracks is
				// not overrun.
				if (!tree.isDisposed() && ii < tree.getItemCount()) {
					tree.getItem(ii).setText(new String[] { title, tracktitle, artist, null, length });
				}
			}
			if (cdInfo.getAlbumGenre() != null && !genreCombo.isDisposed()) {
				genreCombo.setText(cdInfo.getAlbumGenre());
			}
			if (cdInfo.getAlbumYear() != null && !yearLabel.isDisposed()) {
				yearLabel.setText(LocaleMessageManager.getInstance().getMessage("$ui.CdRipYear",
				    new String[] { cdInfo.getAlbumYear() }));
			}
		}
		// Repacks the labels row, since the new texts may be wider, then lays out the whole dialog
		// again.
		if (!tracksCountLabel.isDisposed()) {
			tracksCountLabel.getParent().pack();
			tracksCountLabel.getParent().layout();
		}
		if (!mainComp.isDisposed()) {
			mainComp.layout();
		}
	}

	/**
	 * Redraws the status cell of every row from statusInfo; with bInitialize, each entry is first
	 * reset to status 6. statusInfo must hold at least as many entries as the tree has rows.
	 */
	private void updateAllStatus(boolean bInitialize) {
		if (tree == null || tree.isDisposed()) {
			return;
		}
		if (tree.getItemCount() > 0) {
			for (int ii = 0; ii < tree.getItemCount(); ii++) {
				if (bInitialize) {
					// 6: initial state
					statusInfo[ii].setStatus(6);
				}
				TreeItem treeItem = tree.getItem(ii);
				updateStatusColumn(treeItem, statusInfo[ii], "");
			}
		}
	}

	/**
	 * Builds the ripper and starts it. If setup throws ExceptionCantRipCd, its message is shown
	 * and the ripper is not started.
	 */
	private void executeRip() {
		try {
			// check access
			setupCdRipper();
			startRip();
		} catch (ExceptionCantRipCd ecrc) {
			messageError(ecrc.getMessageInfo());
		}
	}

	/**
	 * Chooses the icon and tooltip text from the status, and for status 5 from the phase. Warning
	 * and error add the localized cause and the details on separate lines. The cell text is
	 * outputText; the image and text are set only when they differ, which spares redraws. The
	 * description is stored as item data under TIP_TEXT3.
	 */
	private void updateStatusColumn(TreeItem treeItem, StatusInfo statusInfo, String outputText) {
		String status_descr = null;
		Image statusImage;
		switch (statusInfo.getStatus()) {
			// 1: warning, 2: error
			case 1 :
			case 2 :
				if (statusInfo.getStatus() == 1) {
					statusImage = UIUtil.getIcon(getShell().getDisplay(), FLOWSTATUSICON_WARNING);
					status_descr = LocaleMessageManager.getInstance().getMessage("$ui.Warning");
				} else {
					statusImage = UIUtil.getIcon(getShell().getDisplay(), FLOWSTATUSICON_ERROR);
					status_descr = LocaleMessageManager.getInstance().getMessage("$ui.Error");
				}
				if (statusInfo.getMessageInfo() != null) {
					if (statusInfo.getMessageInfo().getCause() != null && !statusInfo.getMessageInfo().getCause().equals(""))
						status_descr += "\n" + LocaleMessageManager.getInstance().getMessage(statusInfo.getMessageInfo().getCause());
					if (statusInfo.getMessageInfo().getDetails() != null && !statusInfo.getMessageInfo().getDetails().equals(""))
						status_descr += "\n" + statusInfo.getMessageInfo().getDetails();
				}
				break;
			// waiting
			case 4 :
				statusImage = UIUtil.getIcon(getShell().getDisplay(), FLOWSTATUSICON_WAITING);
				status_descr = LocaleMessageManager.getInstance().getMessage("$ui.Waiting");
				break;
			// processing
			case 5 :
				switch (statusInfo.getPhase()) {
					// copy to device
					case 1048576 :
						statusImage = UIUtil.getIcon(getShell().getDisplay(), FLOWSTATUSICON_SYNC);
						status_descr = LocaleMessageManager.getInstance().getMessage("$ui.Copying");
						break;
					// transforms
					case 65536 :
					case 4096 :
						statusImage = UIUtil.getIcon(getShell().getDisplay(), FLOWSTATUSICON_TRANSFORM);
						status_descr = LocaleMessageManager.getInstance().getMessage("$ui.Transforming");
						break;
					// waiting
					case 16 :
						statusImage = UIUtil.getIcon(getShell().getDisplay(), FLOWSTATUSICON_WAITING);
						status_descr = LocaleMessageManager.getInstance().getMessage("$ui.Waiting");
						break;
					// ripping
					case 8388608 :
						statusImage = UIUtil.getIcon(getShell().getDisplay(), FLOWSTATUSICON_RIP);
						status_descr = LocaleMessageManager.getInstance().getMessage("$ui.Ripping");
						break;
					default :
						statusImage = UIUtil.getIcon(getShell().getDisplay(), FLOWSTATUSICON_UNKNOWN);
				}
				break;
			// initial state
			case 6 :
				if (statusInfo.isOnDevice()) {
					statusImage = UIUtil.getIcon(getShell().getDisplay(), FLOWSTATUSICON_ONDEVICE);
					status_descr = LocaleMessageManager.getInstance().getMessage("$ui.OnDevice");
				} else {
					statusImage = UIUtil.getIcon(getShell().getDisplay(), FLOWSTATUSICON_UNKNOWN);
					status_descr = "";
				}
				break;
			default :
				if (statusInfo.isOnDevice()) {
					statusImage = UIUtil.getIcon(getShell().getDisplay(), FLOWSTATUSICON_ONDEVICE);
					status_descr = LocaleMessageManager.getInstance().getMessage("$ui.OnDevice");
				} else {
					// 0: OK
					if (statusInfo.getStatus() == 0) {
						statusImage = UIUtil.getIcon(getShell().getDisplay(), FLOWSTATUSICON_OK);
						status_descr = LocaleMessageManager.getInstance().getMessage("$ui.OK");
					} else {
						statusImage = UIUtil.getIcon(getShell().getDisplay(), FLOWSTATUSICON_UNKNOWN);
						status_descr = "";
					}
				}
		}

		if (statusImage != treeItem.getImage(COLSTATUS)) {
			treeItem.setImage(COLSTATUS, statusImage);
		}
		if (treeItem.getText(COLSTATUS).compareTo(outputText) != 0) {
			treeItem.setText(COLSTATUS, outputText);
		}
		treeItem.setData("TIP_TEXT3", status_descr);
	}

	/**
	 * enabled true means idle. The editing controls work only when a disc has tracks, extract also
	 * needs a ticked track, and sync needs a device ready to synchronize. Cancel is the opposite
	 * of enabled. The close button, refresh and drive combo follow enabled alone, so the dialog
	 * cannot be closed or reread during a task.
	 */
	private void updateWidgetsEnabled(boolean enabled) {
		boolean b = tree.getItemCount() > 0;
		typeCombo.setEnabled(enabled && b);
		tree.setEnabled(enabled && b);
		extractButton.setEnabled(enabled && b && isAnyTrackSelected());
		cancelButton.setEnabled(!enabled);
		artistText.setEnabled(enabled && b);
		albumText.setEnabled(enabled && b);

		genreCombo.setEnabled(enabled && b);
		albumArtLabel.setEnabled(enabled && b);

		DeviceInstance deviceInstance = this.topUI.getCurrentDeviceInstance();
		syncToDeviceButton.setEnabled(enabled && b && deviceInstance != null && deviceInstance.isReadyToSynchronize());
		syncToDeviceButton.setSelection(syncToDevice);
		refreshButton.setEnabled(enabled);

		deviceCombo.setEnabled(enabled);

		getCloseButton().setEnabled(enabled);
	}

	/**
	 * Uses the detailed message dialog when a MessageInfo is available, otherwise a generic error
	 * box.
	 */
	private void messageError(MessageInfo messageInfo) {
		if (messageInfo != null) {
			MessageInfoDialog dialog = new MessageInfoDialog(getShell(), messageInfo);
			dialog.showDialog();
		} else {
			MessageBox dlg = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.OK | SWT.APPLICATION_MODAL);
			dlg.setText(LocaleMessageManager.getInstance().getMessage("$ui.Error"));
			dlg.setMessage(LocaleMessageManager.getInstance().getMessage("$err.CdRipError"));
			dlg.open();
		}
	}

	/**
	 * Fills the drive combo with the detected CD drives on Windows and macOS, and with the GVFS
	 * audio CD mounts elsewhere. Except on macOS, the last character of each path is dropped for
	 * display; for a GVFS mount this is the separator that getMountedAudioCds added. The drive
	 * name from JNIUtils is prefixed when known. The full path is stored under index plus _path
	 * for getSelectedDevicePath, and the first drive is selected.
	 */
	private void refreshDeviceCombo() {
		deviceCombo.removeAll();
		// 32: CD drives
		String[] drivePaths = DiskProperties.getDeviceByType(32);
		if (!SystemProperties.isWindows() && !SystemProperties.isMac()) {
			drivePaths = getMountedAudioCds();
		}
		if (drivePaths != null && drivePaths.length > 0) {
			for (int i = 0; i < drivePaths.length; i++) {
				String driveLetter = drivePaths[i];
				if (!SystemProperties.isMac()) {
					driveLetter = driveLetter.substring(0, driveLetter.length() - 1);
				}
				String driveDisplayName = driveLetter;
				String driveLabel = JNIUtils.akripGetDriveName(drivePaths[i]);
				if (driveLabel != null && driveLabel.length() > 0) {
					if (driveLabel != null && driveLabel.length() > 0) {
						driveDisplayName = driveLabel + " [" + driveLetter + "]";
					} else {
						driveDisplayName = "[" + driveLetter + "]";
					}
				}
				deviceCombo.add(driveDisplayName);
				deviceCombo.setData(String.valueOf(i) + "_path", drivePaths[i]);
			}
			deviceCombo.select(0);
		}
	}

	/**
	 * Linux: the audio CDs GVFS mounts as folders of tracks ("cdda:host=sr0" under
	 * $XDG_RUNTIME_DIR/gvfs, or ~/.gvfs without a runtime folder).
	 */
	private static String[] getMountedAudioCds() {
		String runtime = System.getenv("XDG_RUNTIME_DIR");
		File[] roots = { runtime != null ? new File(runtime, "gvfs") : null, new File(System.getProperty("user.home"), ".gvfs") };
		Vector<String> paths = new Vector<String>();
		for (int i = 0; i < roots.length; i++) {
			// listFiles returns null for a missing or unreadable folder, which the loop condition
			// treats as empty.
			File[] mounts = roots[i] != null ? roots[i].listFiles() : null;
			for (int j = 0; mounts != null && j < mounts.length; j++) {
				// Each match gets a trailing separator, which refreshDeviceCombo strips again for
				// display.
				if (mounts[j].isDirectory() && mounts[j].getName().startsWith("cdda:")) {
					paths.add(FileHelper.ensureLastFSEP(mounts[j].getAbsolutePath()));
				}
			}
		}
		return paths.toArray(new String[paths.size()]);
	}

	/**
	 * Runs once the dialog exists: lists the drives, reads the first disc, then picks the device.
	 * With the sync preference on, a copy of the main UI's device is used when the check box is
	 * enabled. If currentDevice is then missing or not ready to synchronize, the check box and the
	 * flag are cleared while the stored property is left as it is. Finally the format combo is
	 * filled for the chosen device.
	 */
	protected final void dialogCreated() {
		refreshDeviceCombo();
		readCD();
		if (!syncToDevice)
			currentDevice = cdRipFakeDevice;
		else {
			if (this.syncToDeviceButton.isEnabled()) {
				currentDevice = new DeviceInstance(topUI.getCurrentDeviceInstance());
			}
			if (currentDevice == null || !currentDevice.isReadyToSynchronize()) {
				this.syncToDeviceButton.setSelection(false);
				syncToDevice = false;
			}
		}
		updateFormatCombo();
	}

	/**
	 * On close, a disc read that is still running is cancelled and the reference dropped.
	 */
	protected final void specificClose(ShellEvent evt) {
		if (readCDTask != null && readCDTask.isAlive()) {
			readCDTask.cancel();
			readCDTask = null;
		}
	}

	/**
	 * Returns false when no disc has been read.
	 */
	private boolean isAnyTrackSelected() {
		if (toRip != null) {
			for (int i = 0; i < toRip.length; i++) {
				if (toRip[i]) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Refreshes the audio library editor when it is open, otherwise the combined audio-video one;
	 * if neither exists, no event is sent.
	 */
	private void fireMediaLibEvent() {
		MediaLibEvent event = null;
		// Choose the relevant library to be refreshed
		if (topUI.getEditorFromId("AUDIO") != null) {
			event = new AudioLibEvent(this, 0);
		} else if (topUI.getEditorFromId("AUDIOVIDEO") != null) {
			event = new AudioVideoLibEvent(this, 0);
		}

		if (event != null)
			topUI.fireMediaLibEvent(event);
	}

	private void startRip() {
		this.cdRipper.start();
	}

	/**
	 * Creates the ripper for cdInfo, currentDevice and toRip and listens to its events. progress
	 * stores each track's value in the array for its phase and forwards the report to setProgress.
	 * progressDone shows the error of a failed job. Otherwise, a per-track transform result is
	 * moved and possibly sent to the device, a per-track copy may complete the copy phase, and
	 * events without an item id mark a whole phase done.
	 */
	private void setupCdRipper() throws ExceptionCantRipCd {
		this.cdRipper = new CdRipper(cdInfo, currentDevice, toRip);
		this.cdRipper.addTrackProgressEventListener(new ProgressAdapter() {
			// Belongs to this ripper's listener, so the unplugged warning appears at most once per
			// extraction.
			boolean deviceUnpluggedWarning = true;
			public void progress(ProgressEvent e) {
				if (e.getItemId() != null) {
					ItemIdentifier iid = e.getItemId();
					// Used as the track index into the progress arrays and, through setProgress,
					// into statusInfo.
					int index = iid.getFlowHistoryItemId();
					// phases: 8388608 rip, 65536 transform, 1048576 copy to device
					if (e.getProgressPhase() == 8388608) {
						progressRips[index] = (int) e.getProgressValue();
					} else if (e.getProgressPhase() == 65536) {
						progressTransforms[index] = (int) e.getProgressValue();
					} else if (e.getProgressPhase() == 1048576) {
						progressCopies[index] = (int) e.getProgressValue();
					}
					setProgress(iid, e.getProgressPhase(), (int) e.getProgressValue(), e.getProgressType(), e.getExecCtx());
				}
			}
			public void progressDone(ProgressEvent pe, boolean bError) {
				if (bError) {
					if (!tree.isDisposed()) {
						tree.getDisplay().syncExec(new Runnable() {
							public void run() {
								MessageInfo messageInfo = null;
								// Only a recorded exception produces a message; an error without
								// one shows nothing here.
								if (pe.getExecCtx().getLastException() != null) {
									messageInfo = pe.getExecCtx().getLastException().getMessageInfo();
									messageError(messageInfo);
								}
							}
						});
					}
				} else {
					if (pe.getItemId() != null) {
						ItemIdentifier iid = pe.getItemId();
						if (pe.getProgressPhase() == 65536) {
							IExecutionContext execCtx = (IExecutionContext) pe.getExecCtx();
							if (execCtx != null) {
								DataResultUnit finalResult = execCtx.getFinalResult();
								if (finalResult != null) {
									Stream aStream = (Stream) finalResult.getValue();
									// The transformed file is moved into the cdrip folder first,
									// so the device receives the moved file; a failed move yields
									// null and skips the transfer.
									aStream = moveFile(aStream);
									if (currentDevice != null && aStream != null && syncToDevice) {
										// If the device is no longer ready, the user is warned
										// once; cancelling that warning turns syncing off for the
										// remaining tracks.
										if (currentDevice.isReadyToSynchronize()) {
											PlayListTrack playListTrack = new PlayListTrack(execCtx.getPos(), aStream.getMediaReference(), execCtx.getItemId());
											playListTrack.setProgressIndicator(execCtx);
											topUI.transferToDevice(playListTrack, topUI.getCurrentDeviceInstance());
										} else if (deviceUnpluggedWarning) {
											deviceUnpluggedWarning = false;
											warnUserDeviceUnplugged();
										}
									}
								}
							}
						} else if (pe.getProgressPhase() == 1048576) {
							// A per-track copy counts only once all transforms are done. When the
							// sync queue for cdripIID holds a single child and that child is this
							// item, this is taken as the last copy. For example, with three tracks
							// the third copy's done event finds itself alone in the queue and sets
							// allCopiesDone.
							if (syncToDevice && allTransformsDone) {
								Vector childTasks = SystemProperties.getInstance().getSyncherCopy().getChildTasks(cdripIID);
								if (childTasks.size() == 1 && iid.compareTo(((ISyncable) childTasks.get(0)).getItemId()) == 0) {
									allCopiesDone = true;
								}
							}
						}
					} else {
						// Events without an item id report the end of a whole phase.
						if (pe.getProgressPhase() == 8388608) {
							allRipsDone = true;
						} else if (pe.getProgressPhase() == 65536) {
							allTransformsDone = true;
						} else if (pe.getProgressPhase() == 1048576) {
							allCopiesDone = true;
						}
					}
					// Without sync the copy phase is not awaited: once rips and transforms are
					// done with syncToDevice false, ripping ends at once.
					if (allRipsDone && allTransformsDone && (allCopiesDone || !syncToDevice)) {
						ripping = false;
						onEndRipping();
					}
				}
			}
		});

	}

	/**
	 * syncExec blocks the calling thread until the user answers. Any answer but OK turns
	 * syncToDevice off, which stops later transfers and lets the end condition stop waiting for
	 * copies.
	 */
	private void warnUserDeviceUnplugged() {
		if (!getShell().isDisposed()) {
			getShell().getDisplay().syncExec(new Runnable() {
				public void run() {
					MessageBox box = new MessageBox(getShell(), SWT.ICON_WARNING | SWT.CANCEL | SWT.OK | SWT.APPLICATION_MODAL);
					box.setText(LocaleMessageManager.getInstance().getMessage("$ui.Warning"));
					box.setMessage(LocaleMessageManager.getInstance().getMessage("$ui.CdRipUnpluggedDevice"));
					if (box.open() != SWT.OK) {
						syncToDevice = false;
					}
				}
			});
		}
	}

	/**
	 * asyncExec lets the callback return without waiting on the UI. The runnable re-enables the
	 * form, refreshes the media library and resets the progress bar. It reactivates the shell only
	 * if the shell had focus before, so finishing does not pull focus from another window.
	 */
	private void onEndRipping() {
		if (tree.isDisposed()) {
			return;
		}
		tree.getDisplay().asyncExec(new Runnable() {
			public void run() {
				boolean hasFocus = getShell().isFocusControl();
				updateWidgetsEnabled(true);
				fireMediaLibEvent();
				initProgressBarTotal();
				if (hasFocus) {
					getShell().setActive();
				}
			}
		});
	}

	/**
	 * Moves the transformed file into a cdrip folder under the user's documents directory, or
	 * under the application data directory when that is unknown. When the media reference has an
	 * album, a subfolder named by cleanupFileName(album, 30) is added. For example, track01 from
	 * album Blue lands in cdrip/Blue/track01 if the cleanup leaves the name unchanged. An
	 * IOException is pushed to the MessageStack and null is returned; on success, a new Stream for
	 * the moved path is returned.
	 */
	private Stream moveFile(Stream aStream) {
		String path = aStream.getFileReference();
		MediaReference mediaReference = aStream.getMediaReference();
		File file1 = new File(path);
		if (file1 == null)
			return null;
		String docs = SystemProperties.getInstance().getUserDocumentsPath();
		String dest = FileHelper.ensureLastFSEP(docs != null ? docs : SystemProperties.getUserApplicationDataDir()) + "cdrip";

		if (mediaReference != null && mediaReference.getAlbum() != null && mediaReference.getAlbum().length() > 0)
			dest += File.separatorChar + FileHelper.cleanupFileName(mediaReference.getAlbum(), 30);
		FileHelper.checkAndCreate(dest);
		String newPath = dest + File.separatorChar + FileHelper.getFileNameFromPath(path);
		File file2 = new File(newPath);
		if (file2 == null)
			return null;
		try {
			FileHelper.move(file1, file2);
		} catch (IOException e) {
			MessageStack.getInstance().addException(e);
			return null;
		}
		return new Stream(newPath);
	}

	/**
	 * Turns one progress report into a track status and cell text, then redraws that row and the
	 * total bar on the display thread. The text is a percentage, or a short size when the type has
	 * the size flag; a value of 0 or less means waiting. A done report clears the text and sets
	 * status 0, or status 2 with the reported or a generic error. For example, phase 65536 with
	 * value 40 and type 0 gives 40% and status 5; the same phase with the done flag gives status
	 * 0, an empty cell and an unticked row.
	 */
	public final void setProgress(ItemIdentifier iid, final int phase, int progressValue, int progressType, final ProgressIndicator pi) {
		if (tree.isDisposed()) {
			return;
		}
		// progress type flags: 2 size value, 4 done, 8 error
		final boolean bDone = ((progressType & 4) == 4);
		final boolean bError = ((progressType & 8) == 8);
		// Get the String result and the result status from this progress
		String text = "";
		// 5: processing
		int status = 5;
		switch (phase) {
			case 16 :
				text = LocaleMessageManager.getInstance().getMessage("$ui.Waiting");
				break;
			case 65536 :
			case 4096 :
				text = LocaleMessageManager.getInstance().getMessage("$ui.Transforming");
				break;
			case 1048576 :
				text = LocaleMessageManager.getInstance().getMessage("$ui.Copying");
				break;
		}

		if (progressValue > 0) {
			if ((progressType & 2) == 2) {
				text = LocaleMessageManager.getInstance().getShortSize(progressValue);
			} else {
				text = progressValue + "%";
			}
		} else {
			// 4: waiting
			status = 4;
			text = LocaleMessageManager.getInstance().getMessage("$ui.Waiting");
		}

		MessageInfo messageInfo = null;
		// Exceptions management
		if (bDone) {
			if (bError) {
				if (pi != null && pi.getLastException() != null) {
					messageInfo = pi.getLastException().getMessageInfo();
				} else {
					// Falls back to a generic error message when the indicator offers no
					// exception.
					messageInfo = new MessageInfo(2, "ERR-DD-ERR001", "$err.GenericError", null);
				}
				// 2: error
				status = 2;
			} else {
				messageInfo = null;
				// 0: OK
				status = 0;
			}
			text = "";
		}
		// statusInfo must already hold an entry for this index, which startExtractTracks ensures.
		final int indexTrack = iid.getFlowHistoryItemId();
		final StatusInfo trackStatus = statusInfo[indexTrack];
		trackStatus.setStatus(status);
		trackStatus.setPhase(phase);
		trackStatus.setMessageInfo(messageInfo);

		final String statusText = new String(text);
		// The test uses a bit mask, so any phase containing the transform bit counts. toRip is
		// cleared here and the check box inside the UI runnable, which keeps both in step and
		// stops a rerun from extracting the finished track again.
		if (bDone && !bError && (phase & 0x10000) == 0x10000) {
			// Reset checkbox everytime a final transform is done
			toRip[indexTrack] = false;
		}

		if (!tree.isDisposed())
			tree.getDisplay().syncExec(new Runnable() {
				public void run() {
					if (bDone && !bError && (phase & 0x10000) == 0x10000) {
						// Reset checkbox everytime a final transform is done
						tree.getItem(indexTrack).setChecked(false);
					}

					updateStatusColumn(tree.getItem(indexTrack), trackStatus, statusText);
					updateProgressBarTotal();
				}
			});

	}

	// Manage the cumulated progress bar
	private void updateProgressBarTotal() {
		if (progressBarTotal.isDisposed()) {
			return;
		}
		// Ripping contributes up to 100, as each track's percentage weighted by its share of
		// totalRipTime. Transforms, and copies when syncing, each add their per-track percentages
		// averaged over the ticked count. For example, tracks of 300 and 100 units with the first
		// half ripped give 0.75 × 50 = 38; transforms at 100 and 50 give 150 / 2 = 75, so the bar
		// shows 113 of 200.
		int totalRip = 0, totalTransforms = 0, totalCopies = 0;
		// First check progress on each ripping
		for (int ii = 0; ii < progressRips.length; ii++) {
			if (progressRips[ii] > 0) {
				// Only tracks that have reported rip progress are counted, so unticked tracks add
				// nothing.
				float rate = (float) (cdInfo.getITrackLengths()[ii]) / totalRipTime;
				totalRip += Math.round(rate * progressRips[ii]);
			}
		}
		// Secondly check progress on each transforms
		for (int ii = 0; ii < progressTransforms.length; ii++) {
			if (progressTransforms[ii] > 0)
				totalTransforms += progressTransforms[ii];
		}
		// Thirdly check progress on each copies
		if (syncToDevice) {
			for (int ii = 0; ii < progressCopies.length; ii++) {
				if (progressCopies[ii] > 0)
					totalCopies += progressCopies[ii];
			}
		}
		// Skips the averaging when no extraction has set a count, which avoids dividing by zero.
		if (totalRipCount > 0) {
			totalTransforms = Math.round(totalTransforms / totalRipCount);
			totalCopies = Math.round(totalCopies / totalRipCount);
		}
		totalRip += totalTransforms + totalCopies;
		final int progress = totalRip;
		// Update the progress bar
		tree.getDisplay().syncExec(new Runnable() {
			public void run() {
				// The maximum follows the number of phases counted: 200 for rip and transform, 300
				// when copies are included.
				progressBarTotal.setMaximum(100 * (syncToDevice ? 3 : 2));
				progressBarTotal.setSelection(progress);
			}
		});
	}

}
