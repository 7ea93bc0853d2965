/*
 * Presents the audio media library as a sortable, filterable SWT tree. The tree is virtual, so
 * rows are filled on demand from the list returned by getMedias(). isMediaVisible decides which
 * media enter that list by combining the folder/filter tree, the playlist tree and the search box.
 * sortMedias orders the list by the current sort column. Column widths, sort column and direction,
 * column order, the show-all flag and the list-visible flag are read from ApplicationProperties at
 * startup and written back by saveSettings. createListComp must create all nine columns before it
 * restores the sort state and the column order.
 */
package com.galretia.userinterface.inputplugins.medialibs.audio;

import com.galretia.persistentmodel.medialibs.audio.AudioLibDirectory;
import com.galretia.persistentmodel.medias.MediaReference;
import com.galretia.userinterface.events.medialibs.AudioLibEvent;
import com.galretia.userinterface.events.medialibs.MediaLibEvent;
import com.galretia.userinterface.inputplugins.medialibs.MediaLib;
import com.galretia.userinterface.medialibs.FilterTree;
import com.galretia.userinterface.medialibs.PlaylistTree;
import com.galretia.userinterface.util.Skinner;
import com.galretia.userinterface.util.ToolTipTracker;
import com.galretia.userinterface.util.UIUtil;
import com.galretia.utils.AllowedExtensions;
import com.galretia.utils.ApplicationProperties;
import com.galretia.utils.FileHelper;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.MTPLib;
import com.galretia.utils.OutputType;
import com.galretia.utils.SystemProperties;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Class managing the audio medias. List, sort search
 */
public final class AudioLib extends MediaLib {

    /**
     * Column indexes. Columns are created in this order, so the same constants index both the
     * local col array and getColumns(). NBCOLUMNS is the column count, 9.
     */
    private static final int COLTITLE = 0;
    private static final int COLSTATUS = 1;
    private static final int COLARTIST = 2;
    private static final int COLALBUM = 3;
    private static final int COLGENRE = 4;
    private static final int COLTRACKNUM = 5;
    private static final int COLSIZE = 6;
    private static final int COLDATE = 7;
    private static final int COLTYPE = 8;
    private static final int NBCOLUMNS = 9;

    /**
     * Default width of each column, paired with the property key that is passed to addTableColumn
     * alongside it.
     */
    private static final int COLTITLEDEFAULTWIDTH = 400;
    private static final String COLTITLEATTNAME = "AL_TITLECOLSIZE";
    private static final int COLSTATUSDEFAULTWIDTH = 70;
    private static final String COLSTATUSATTNAME = "AL_STATUSCOLSIZE";
    private static final int COLARTISTDEFAULTWIDTH = 150;
    private static final String COLARTISTATTNAME = "AL_ARTISTCOLSIZE";
    private static final int COLALBUMDEFAULTWIDTH = 150;
    private static final String COLALBUMATTNAME = "AL_ALBUMCOLSIZE";
    private static final int COLGENREDEFAULTWIDTH = 100;
    private static final String COLGENREATTNAME = "AL_GENRECOLSIZE";
    private static final int COLTRACKNUMDEFAULTWIDTH = 50;
    private static final String COLTRACKNUMATTNAME = "AL_TRACKNUMCOLSIZE";
    private static final int COLSIZEDEFAULTWIDTH = 70;
    private static final String COLSIZEATTNAME = "AL_SIZECOLSIZE";
    private static final int COLDATEDEFAULTWIDTH = 150;
    private static final String COLDATEATTNAME = "AL_DATECOLSIZE";
    private static final int COLTYPEDEFAULTWIDTH = 75;
    private static final String COLTYPEATTNAME = "AL_TYPECOLSIZE";

    /**
     * Keys under which saveSettings stores the sort column and direction, and from which
     * createListComp reads them back.
     */
    private static final String SORTCOLATTNAME = "AL_SORTCOL";
    private static final String SORTDIRATTNAME = "AL_SORTDIR";

    /**
     * Public keys for the show-all and list-visible flags. init reads them and saveSettings writes
     * them.
     */
    public final static String AUDIOLIBSHOWALL = "AUDIOLIBSHOWALL";
    public final static String AUDIOLIBLISTVISIBLE = "AUDIOLIBLISTVISIBLE";
    /**
     * Key for the user's column order, stored as comma-separated indexes with no brackets or
     * spaces, e.g. "0,2,1,3,4,5,6,7,8".
     */
    private final static String AUDIOLIBCOLSORDER = "AL_COLSORDER";

    /**
     * Creates the viewer with the default audio store
     */
    public AudioLib() {
        // Both constructors pass the same arguments to the base class and then run init with the
        // chosen directory.
        super(SWT.NONE, SWT.UP);
        // Uses the shared singleton audio directory as the store.
        init(AudioLibDirectory.getInstance());
    }

    /**
     * Creates the viewer with its database
     *
     * @param amd
     *            the store
     */
    public AudioLib(AudioLibDirectory amd) {
        super(SWT.NONE, SWT.UP);
        init(amd);
    }

    /**
     * Initializes
     *
     * @param store
     *            the store
     */
    private void init(AudioLibDirectory store) {
        // the store
        setMediaDir(store);

        // is show all ?
        setShowAll(ApplicationProperties.getInstance().getBooleanValue(false,
                AUDIOLIBSHOWALL));

        // is list visible ?
        setListVisible(ApplicationProperties.getInstance().getBooleanValue(
                true, AUDIOLIBLISTVISIBLE)
                || !SystemProperties.getInstance().hasFeatureThumbnails());
    }

    /**
     * Fills the filter-types combo box
     */
    @Override
    protected void fillFilterGroup() {
        // the field names in the combo
        String[] fieldValues = {
                LocaleMessageManager.getInstance().getMessage("$ui.AllFields"),
                LocaleMessageManager.getInstance().getMessage("$ui.NameHeader"),
                LocaleMessageManager.getInstance().getMessage("$ui.ArtistHeader"),
                LocaleMessageManager.getInstance().getMessage("$ui.AlbumHeader"),
                LocaleMessageManager.getInstance().getMessage("$ui.GenreHeader"),
                LocaleMessageManager.getInstance().getMessage("$ui.DateHeader") };

        // allowed audio extensions
        Vector<String> vExt = AllowedExtensions.getAudio();

        // allowed audio ext + empty field (=all types) + tooltiptext
        String[] exts = new String[vExt.size() + 1];
        // Both arrays hold one extra slot at index 0 for the "all types" entry.
        String[] tips = new String[vExt.size() + 1];
        // An empty extension means no type filter; isMediaVisible skips the extension check when
        // the selected value has length 0.
        exts[0] = "";
        tips[0] = LocaleMessageManager.getInstance().getMessage("$ui.AllTypes");
        // The loop shifts by one. With allowed extensions ["mp3","ogg"], exts becomes
        // ["","mp3","ogg"] and tips becomes [all-types text,"MP3","OGG"].
        for (int i = 1; i < tips.length; i++) {
            exts[i] = vExt.get(i - 1);
            tips[i] = vExt.get(i - 1).toUpperCase();
        }

        // Hands the field names, extensions and tooltips to the base-class overload, which builds
        // the combo boxes.
        fillFilterGroup(fieldValues, exts, tips);
    }

    /**
     * Builds the list part of the dialog
     *
     * @param compList
     *            the list composite
     */
    @Override
    protected void createListComp(final Composite compList) {
        // The tracker belongs to the shell and is activated on the list at the end of this method.
        // It shows the TIP_TEXT data that updateItem stores on each row.
        ToolTipTracker tipTracker = ToolTipTracker.getInstance(compList
                .getShell());

        GridData spec = new GridData(SWT.FILL, SWT.FILL, true, true);
        // Multi-selection with whole-row highlighting. VIRTUAL means rows are populated only when
        // SWT asks for them through SetData.
        int style = SWT.V_SCROLL | SWT.MULTI | 0x40000
                | SWT.FULL_SELECTION | SWT.VIRTUAL;

        // Skin style bits for ".list" are OR-ed with this method's own style, and the same skin is
        // then applied to the tree.
        Tree mediaList = new Tree(compList, Skinner.getInstance().getStyleBits(
                ".list", compList, 0) | style);
        Skinner.getInstance().skinThis(".list", mediaList);
        setMediaList(mediaList);
        getMediaList().setLayoutData(spec);
        getMediaList().setHeaderVisible(true);

        // In a virtual tree, SWT fires SetData for each row it is about to display. event.index
        // maps directly into getMedias(). An index at or beyond that list's size is ignored, so
        // the row stays empty.
        getMediaList().addListener(SWT.SetData, new Listener() {
            public void handleEvent(Event event) {
                TreeItem item = (TreeItem) event.item;
                int index = event.index;
                if (index < getMedias().size()) {
                    MediaReference md = getMedias().get(index);
                    updateVirtualItem(item, md);
                }
            }
        });

        // creates the columns
        TreeColumn[] col = new TreeColumn[NBCOLUMNS];
        // The columns must be added in index order so that col[] and getColumns() line up with the
        // COL constants.
        col[COLTITLE] = addTableColumn(mediaList, SWT.NONE,
                COLTITLEDEFAULTWIDTH, COLTITLEATTNAME);
        col[COLTITLE].setText(LocaleMessageManager.getInstance().getMessage(
                "$ui.NameHeader"));
        col[COLSTATUS] = addTableColumn(mediaList, SWT.NONE,
                COLSTATUSDEFAULTWIDTH, COLSTATUSATTNAME);
        col[COLSTATUS].setText(LocaleMessageManager.getInstance().getMessage(
                "$ui.Status"));
        col[COLARTIST] = addTableColumn(mediaList, SWT.NONE,
                COLARTISTDEFAULTWIDTH, COLARTISTATTNAME);
        col[COLARTIST].setText(LocaleMessageManager.getInstance().getMessage(
                "$ui.ArtistHeader"));
        col[COLALBUM] = addTableColumn(mediaList, SWT.NONE,
                COLALBUMDEFAULTWIDTH, COLALBUMATTNAME);
        col[COLALBUM].setText(LocaleMessageManager.getInstance().getMessage(
                "$ui.AlbumHeader"));
        col[COLGENRE] = addTableColumn(mediaList, SWT.NONE,
                COLGENREDEFAULTWIDTH, COLGENREATTNAME);
        col[COLGENRE].setText(LocaleMessageManager.getInstance().getMessage(
                "$ui.GenreHeader"));
        // Track number and size are numeric, so they are right-aligned.
        col[COLTRACKNUM] = addTableColumn(mediaList, SWT.RIGHT,
                COLTRACKNUMDEFAULTWIDTH, COLTRACKNUMATTNAME);
        col[COLTRACKNUM].setText(LocaleMessageManager.getInstance().getMessage(
                "$ui.TrackNumHeader"));
        col[COLSIZE] = addTableColumn(mediaList, SWT.RIGHT,
                COLSIZEDEFAULTWIDTH, COLSIZEATTNAME);
        col[COLSIZE].setText(LocaleMessageManager.getInstance().getMessage(
                "$ui.SizeHeader"));
        col[COLDATE] = addTableColumn(mediaList, SWT.NONE, COLDATEDEFAULTWIDTH,
                COLDATEATTNAME);
        col[COLDATE].setText(LocaleMessageManager.getInstance().getMessage(
                "$ui.DateHeader"));
        col[COLTYPE] = addTableColumn(mediaList, SWT.NONE, COLTYPEDEFAULTWIDTH,
                COLTYPEATTNAME);
        col[COLTYPE].setText(LocaleMessageManager.getInstance().getMessage(
                "$ui.TypeHeader"));

        // sets the sorting column and direction (must be after the columns
        // creation)
        setSortColumn(ApplicationProperties.getInstance().getIntValue(
                getSortColumn(), SORTCOLATTNAME));
        // The sort column and direction are restored using the current values as defaults. This
        // runs after column creation because col[] is indexed with the restored column.
        setSortDir(ApplicationProperties.getInstance().getIntValue(getSortDir(),
                SORTDIRATTNAME));
        // Reapplies the saved display order once all nine columns exist.
        applyColumnsOrder(ApplicationProperties.getInstance().getValue(AUDIOLIBCOLSORDER));

        // The stored sort column must lie between 0 and 8; any other value makes the col[] lookup
        // throw.
        getMediaList().setSortColumn(col[getSortColumn()]);
        getMediaList().setSortDirection(getSortDir());

        // A single click and a default selection (for example Enter) both go through
        // selectionChange.
        getMediaList().addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                selectionChange();
            }

            public void widgetDefaultSelected(SelectionEvent event) {
                selectionChange();
            }
        });

        // A double click runs launchCurrent, which only plays when exactly one row is selected.
        mediaList.addMouseListener(new MouseAdapter() {
            public void mouseDoubleClick(MouseEvent event) {
                launchCurrent();
            }
        });

        // Installs the context menu on the tree, then turns on hover tooltips.
        initContextMenu(mediaList);
        tipTracker.activateHoverHelp(mediaList);
    }

    /**
     * Changes the language in the list
     */
    @Override
    protected void changeLanguageNoFill() {
        // getColumns returns columns in creation order, not display order, so the COL constants
        // still index the right columns after the user drags them.
        TreeColumn[] cols = getMediaList().getColumns();
        cols[COLTITLE].setText(LocaleMessageManager.getInstance().getMessage(
                "$ui.NameHeader"));
        cols[COLSTATUS].setText(LocaleMessageManager.getInstance().getMessage(
                "$ui.Status"));
        cols[COLARTIST].setText(LocaleMessageManager.getInstance().getMessage(
                "$ui.ArtistHeader"));
        cols[COLALBUM].setText(LocaleMessageManager.getInstance().getMessage(
                "$ui.AlbumHeader"));
        cols[COLGENRE].setText(LocaleMessageManager.getInstance().getMessage(
                "$ui.GenreHeader"));
        cols[COLTRACKNUM].setText(LocaleMessageManager.getInstance().getMessage(
                "$ui.TrackNumHeader"));
        cols[COLSIZE].setText(LocaleMessageManager.getInstance().getMessage(
                "$ui.SizeHeader"));
        cols[COLDATE].setText(LocaleMessageManager.getInstance().getMessage(
                "$ui.DateHeader"));
        cols[COLTYPE].setText(LocaleMessageManager.getInstance().getMessage(
                "$ui.TypeHeader"));

        // Refills the filter combos so their field names and the all-types tooltip are
        // retranslated. A deep layout then refits widgets to the new text widths.
        fillFilterGroup();
        getDialogContent().layout(true, true);
    }

    /**
     * True if the media is visible
     *
     * @param mediaReference
     *            the media to compare to the filters
     * @return true if the media is visible
     */
    @Override
    protected boolean isMediaVisible(MediaReference mediaReference) {
        // Media whose file no longer exists is hidden before any filter is checked.
        if (!FileHelper.fileExist(mediaReference.getPath())) {
            return false;
        }

        // Starts as visible, so when no tree or playlist selection exists, only the search filter
        // decides.
        boolean ok = true;

        // check the parent folder tree
        FilterTree folderTree = getFilterTree();
        if (folderTree != null) {
            String selAlbum = folderTree.getCurrentAlbum();
            String selArtist = folderTree.getCurrentArtist();
            String selGenre = folderTree.getCurrentGenre();
            String selFolder = folderTree.getCurrentFolder();
            // Media registered under the "Virtual" key. This set is consulted only when the
            // selected folder is literally "Virtual".
            Collection<MediaReference> specialFiles = getMediaDir().getFiles(
                    "Virtual");
            // The selected categories are ORed, so matching any one accepts the media. For
            // example, with album X and artist Y both selected, a track on album X by another
            // artist still passes. A folder matches either by membership in the virtual set or by
            // being an ancestor of the media path.
            if ((selAlbum != null && mediaReference.getAlbum().equalsIgnoreCase(
                    selAlbum))
                    || (selArtist != null && mediaReference.getArtist()
                            .equalsIgnoreCase(selArtist))
                    || (selGenre != null && mediaReference.getGenre()
                            .equalsIgnoreCase(selGenre))
                    || (selFolder != null
                            && ((selFolder.equals("Virtual")
                                    && specialFiles != null && specialFiles
                                    .contains(mediaReference)) || FileHelper
                                    .isParentFolder(new File(selFolder),
                                            new File(mediaReference.getPath()))))) {
                ok = true;
            } else if (selAlbum != null || selArtist != null
                    || selGenre != null || selFolder != null) {
                // Rejects only when at least one category is selected and none matched. With
                // nothing selected, ok is left as it was.
                ok = false;
            }
        }

        // check the parent playlist tree
        PlaylistTree plTree = getPlaylistTree();
        // When a playlist is selected, membership alone decides and replaces the folder-tree
        // result, including turning a rejection back into true.
        if (plTree != null) {
            String plPath = plTree.getCurrentPlayList();
            if (plPath != null
                    && getPlaylistDir().isMediaInPlaylist(plPath,
                            mediaReference)) {
                ok = true;
            } else if (plPath != null) {
                ok = false;
            }
        }

        // check the search
        if (ok) {
            // The selected extension comes from the type combo. An empty string accepts every
            // type.
            String selExt = getSearchFilter().getFilterTypeValue();
            // The date is searched as the user-formatted string, so a date search matches the text
            // as it appears in the date column.
            String[] properties = { mediaReference.getTitle(),
                    mediaReference.getArtist(), mediaReference.getAlbum(),
                    mediaReference.getGenre(),
                    LocaleMessageManager.getInstance().getUserDateTimeString(
                            new Date(mediaReference.getFileDate())) };
            // The media must satisfy both the text search over these five fields and the extension
            // filter; failing either hides it.
            if (getSearchFilter().match(properties)
                    && (selExt.length() == 0 || mediaReference.getFileExt()
                            .equalsIgnoreCase(selExt))) {
                ok &= true;
            } else {
                ok = false;
            }
        }

        return ok;
    }

    /**
     * Updates the given item in the list with data from given media
     *
     * @param item
     *            the item
     * @param mediaReference
     *            the media reference containing the data
     */
    @Override
    protected void updateItem(TreeItem item, MediaReference mediaReference) {
        // icon
        String iconName = "16-item-audio";
        // The icon name is built by suffixes for type 1. For example, a protected, unlicensed,
        // hidden file gives "16-item-audio-drm-nolicense-disable.png".
        if (mediaReference.getType() == 1) {
            if (mediaReference.hasProtection()) {
                iconName += "-drm";
                if (!mediaReference.hasValidLicense())
                    iconName += "-nolicense";
            }
            if (mediaReference.isHidden()) {
                iconName += "-disable";
                // Hidden media is also drawn in system gray.
                item.setForeground(item.getDisplay().getSystemColor(
                        SWT.COLOR_GRAY));
            }

            iconName += ".png";
        }
        item.setImage(COLTITLE, UIUtil.getIcon(getMediaList().getDisplay(),
                iconName));

        // title. If no title, take file name
        String title = mediaReference.getTitle();
        // The title must not be null. An empty title falls back to the file name, which also
        // becomes the tooltip text.
        if (title.equals("")) {
            title = (new File(mediaReference.getPath())).getName();
        }
        item.setText(COLTITLE, title);
        // The tooltip data keys carry the column index as a suffix (TIP_TEXT2 for the artist at
        // index 2, and so on). The title at index 0 has no suffix, and the status and track-number
        // columns get no tooltip key.
        item.setData("TIP_TEXT", title);

        // status icons
        updateItemStatus(item, mediaReference, "");

        // artist
        String artist = mediaReference.getArtist();
        item.setText(COLARTIST, artist);
        item.setData("TIP_TEXT2", artist);

        // album
        String album = mediaReference.getAlbum();
        item.setText(COLALBUM, album);
        item.setData("TIP_TEXT3", album);

        // genre
        String genre = mediaReference.getGenre();
        item.setText(COLGENRE, genre);
        item.setData("TIP_TEXT4", genre);

        // track num
        int trackNum = mediaReference.getTrackNum();
        // Track numbers of zero or below are shown as blank.
        if (trackNum > 0) {
            item.setText(COLTRACKNUM, String.valueOf(trackNum));
        } else {
            item.setText(COLTRACKNUM, "");
        }

        // size
        String size = LocaleMessageManager.getInstance().getShortSize(
                mediaReference.getFileSize());
        item.setText(COLSIZE, size);
        item.setData("TIP_TEXT6", size);

        // date
        String date = LocaleMessageManager.getInstance().getUserDateTimeString(
                new Date(mediaReference.getFileDate()));
        item.setText(COLDATE, date);
        item.setData("TIP_TEXT7", date);

        // type
        String typeText = "";
        // Only type 1 gets a type label, for example "Audio (MP3)" built from the translated word
        // and the type name. Any other type leaves the column blank.
        switch (mediaReference.getType()) {
        case 1:
            typeText = LocaleMessageManager.getInstance()
                    .getMessage("$ui.Audio");
            typeText += " (" + mediaReference.getTypeName() + ")";
            break;
        }
        item.setText(COLTYPE, typeText);
        item.setData("TIP_TEXT8", typeText);
    }

    /**
     * Sorts the "selection" according to the selected column
     */
    @Override
    protected void sortMedias() {
        // Title, status, size, date and type are sorted by base-class helpers. The remaining four
        // columns use the comparators defined below.
        if (getSortColumn() == COLTITLE) {
            sortOnTitle();
        } else if (getSortColumn() == COLSTATUS) {
            sortOnStatus();
        } else if (getSortColumn() == COLSIZE) {
            sortOnSize();
        } else if (getSortColumn() == COLDATE) {
            sortOnDate();
        } else if (getSortColumn() == COLTYPE) {
            sortOnType();
        } else if (getSortColumn() == COLARTIST) {
            // Artist order, then album, then track number, so an artist's albums are grouped and
            // each album plays in track order.
            Collections.sort(getMedias(), new Comparator<MediaReference>() {
                public int compare(MediaReference audioDataReference_1,
                        MediaReference audioDataReference_2) {
                    int res = compareStrings(audioDataReference_1.getArtist(),
                            audioDataReference_2.getArtist());
                    if (res == 0) {
                        res = compareStrings(audioDataReference_1.getAlbum(),
                                audioDataReference_2.getAlbum());
                    }
                    if (res == 0) {
                        // The difference of track numbers gives the sign. For example, track 3
                        // against track 7 gives -4, so track 3 comes first.
                        res = audioDataReference_1.getTrackNum()
                                - audioDataReference_2.getTrackNum();
                    }
                    // SWT.UP keeps ascending order; any other direction negates the result to sort
                    // descending.
                    return (getSortDir() == SWT.UP ? res : -res);
                }
            });
        } else if (getSortColumn() == COLALBUM) {
            // Album order, then track number within the album.
            Collections.sort(getMedias(), new Comparator<MediaReference>() {
                public int compare(MediaReference audioDataReference_1,
                        MediaReference audioDataReference_2) {
                    int res = compareStrings(audioDataReference_1.getAlbum(),
                            audioDataReference_2.getAlbum());
                    if (res == 0) {
                        res = audioDataReference_1.getTrackNum()
                                - audioDataReference_2.getTrackNum();
                    }
                    return (getSortDir() == SWT.UP ? res : -res);
                }
            });
        } else if (getSortColumn() == COLGENRE) {
            // Genre order, then track number. Tracks from different albums with the same genre and
            // track number compare equal.
            Collections.sort(getMedias(), new Comparator<MediaReference>() {
                public int compare(MediaReference audioDataReference_1,
                        MediaReference audioDataReference_2) {
                    int res = compareStrings(audioDataReference_1.getGenre(),
                            audioDataReference_2.getGenre());
                    if (res == 0) {
                        res = audioDataReference_1.getTrackNum()
                                - audioDataReference_2.getTrackNum();
                    }
                    return (getSortDir() == SWT.UP ? res : -res);
                }
            });
        } else if (getSortColumn() == COLTRACKNUM) {
            // Track number only. Equal numbers keep their existing relative order because
            // Collections.sort is stable.
            Collections.sort(getMedias(), new Comparator<MediaReference>() {
                public int compare(MediaReference audioDataReference_1,
                        MediaReference audioDataReference_2) {
                    int res = audioDataReference_1.getTrackNum()
                            - audioDataReference_2.getTrackNum();
                    return (getSortDir() == SWT.UP ? res : -res);
                }
            });
        }
    }

    /**
     * Update the context menu
     */
    @Override
    protected void updateContextMenu() {
        // Play items and their separator are added only when exactly one media is selected.
        if (getSelection().size() == 1) {
            addPlayItems(getContextMenu());
            // separator
            new MenuItem(getContextMenu(), SWT.SEPARATOR);
        }
        // acquire license related items
        if (MTPLib.isLoaded()) {
            // The licence item is offered only when the MTP library has been loaded.
            addAcquireLicenseItem(getContextMenu());
        }
        // synchronize item
        addSynchronizeItem(getContextMenu());
        // send to item (only if feature enabled)
        if (SystemProperties.getInstance().hasFeatureSendTo()) {
            addSendToItem(getContextMenu());
        }
        // separator
        new MenuItem(getContextMenu(), SWT.SEPARATOR);

        // show/hide item (only if feature enabled)
        if (SystemProperties.getInstance().hasFeatureShowHideMedia()) {
            addShowHideItem(getContextMenu());
        }
        // remove from dropped folders item
        addRemoveFromDroppedFilesItem(getContextMenu());

        // playlist related items
        if (SystemProperties.getInstance().hasFeaturePlayList()) {
            addPlayListItem(getContextMenu());
        }

        // properties item
        addPropertiesItem(getContextMenu());
    }

    /**
     * Saves current settings
     */
    @Override
    protected void saveSettings() {
        ApplicationProperties appProps = ApplicationProperties.getInstance();
        appProps.setValue(SORTCOLATTNAME, String.valueOf(getSortColumn()));
        appProps.setValue(SORTDIRATTNAME, String.valueOf(getSortDir()));
        appProps.setValue(AUDIOLIBLISTVISIBLE, String.valueOf(isListVisible()));
        appProps.setValue(AUDIOLIBSHOWALL, Boolean.toString(isShowAll()));
        // Arrays.toString yields "[0, 2, 1]". Replacing ", " with "," and dropping the first and
        // last characters stores "0,2,1". An empty order "[]" becomes "".
        String colOrder = Arrays.toString(getMediaList().getColumnOrder());
        appProps.setValue(AUDIOLIBCOLSORDER, colOrder.replace(", ", ",").substring(1,colOrder.replace(", ", ",").length()-1) );
    }

    /**
     * Gets the extensions of managed medias
     *
     * @return the extensions
     */
    @Override
    public Vector<String> getAllowedExtensions() {
        return AllowedExtensions.getAudio();
    }

    /**
     * Gets the supported outputs
     *
     * @return a vector containing the supported output types
     */
    @Override
    public Vector<OutputType> getPossibleOutputs() {
        // This library supports only audio output.
        Vector<OutputType> possibleOutputs = new Vector<OutputType>();
        possibleOutputs.add(OutputType.Audio);
        return possibleOutputs;
    }

    /**
     * Launches current selection
     */
    @Override
    public void launchCurrent() {
        // Plays only for a single selection, so a multi-row double click or launch does nothing.
        if (getMediaList().getSelection().length == 1) {
            getParentUI().playerPlay();
        }
    }

    /**
     * Gets the specific text that should go in the managefolders dialog box
     *
     * @return the "managefolders" string
     */
    @Override
    public String getManageFolderText() {
        return LocaleMessageManager.getInstance().getMessage(
                "$ui.ManageFoldersAudio");
    }

    /**
     * Exposes the status column index to the base class.
     */
    @Override
    protected int getCOLSTATUS() {
        return COLSTATUS;
    }

    @Override
    public MediaLibEvent getMediaLibEvent(int selectedIndex) {
        return new AudioLibEvent(this, selectedIndex);
    }

}
