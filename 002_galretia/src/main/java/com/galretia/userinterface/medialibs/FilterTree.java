package com.galretia.userinterface.medialibs;

import com.galretia.datadispatcher.JavaFile;
import com.galretia.persistentmodel.medias.MediaReference;
import com.galretia.userinterface.medialibs.audio.AudioLibUI;
import com.galretia.userinterface.medialibs.photo.PhotoLibUI;
import com.galretia.userinterface.medialibs.video.VideoLibUI;
import com.galretia.userinterface.util.CursorStock;
import com.galretia.userinterface.util.SideTab;
import com.galretia.userinterface.util.SideTabItem;
import com.galretia.userinterface.util.Skinner;
import com.galretia.userinterface.util.UIUtil;
import com.galretia.utils.FileHelper;
import com.galretia.utils.LocaleMessageManager;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.DDCLabel;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

/**
 * UI component to put in the left part of the MediaLib that insure filter
 * selection (Artist, Albums, Folder, Virtual Folder).
 */
public final class FilterTree extends SideTabItem {

    /** Height reserved below the tree for the manage folders label */
    private static final int ADDBUTTONSIZE = 18;


	/**
     * Album names shown under the albums node
     */
	private final Vector<String> vAlbum = new Vector<String>();

    /**
     * Artist names shown under the artists node
     */
	private final Vector<String> vArtist = new Vector<String>();

    /**
     * Genre names shown under the genres node
     */
	private final Vector<String> vGenre = new Vector<String>();
    /**
     * Folders shown under the folders node
     */
    private final Vector<String> vFolder = new Vector<String>();

    /** Currently filtered medias */
    private Collection<MediaReference> vMedias = null;

    /** Key used for storing a folder in a tree item */
    private static final String DATAKEYFOLDER = "folder";

    /** Key used for storing an arrays of folders in a tree item */
    private static final String DATAKEYFOLDERS = "folders";

    /** The icon used for albums in the tree */
    private static final String ICONALBUM = "16-album.png";

    /** The icon used for artists in the tree */
    private static final String ICONARTIST = "16-artist.png";

    /** The icon used for genres in the tree */
    private static final String ICONGENRE = "16-genre.png";

    /** The icon used for folders in the tree */
    private static final String ICONFOLDER = "16-foldertree.png";


    /** The root item for albums */
	private TreeItem albumsTreeItem;

    /** The root item for artists */
	private TreeItem artistsTreeItem;

    /** The root item for genres */
	private TreeItem genresTreeItem;

    /** The root item for folders */
	private TreeItem foldersTreeItem;

    /** The SWT Tree used by the component. */
    private Tree tree;

    /** Text used for missing album/artist/Genre */
    private String sUnknow = "<" + LocaleMessageManager.getInstance().getMessage(
            "$ui.Unknown") + ">";

    /** Text used for the virtual folder */
    private String sDroppedFiles = "<" + LocaleMessageManager.getInstance().getMessage(
            "$ui.DroppedFilesFolderName") + ">";


    /** Manage folders label below the tree */
    private DDCLabel manageFoldersLabel;


	//-----------------------------------------------------
	// keep in memory the current selection
    /** The currently selected album */
	private String album = null;

    /** The currently selected artist */
	private String artist = null;

    /** The currently selected genre */
	private String genre = null;

    /** The currently selected folder */
	private String folder = null;

    /** Ensures the correct sort of folders (without taking the full paths
     * into account) */
    private Comparator<String> folderSortComparator = new Comparator<String>() {
        // Folders are compared by their last path component only, so "/x/b" sorts before "/a/c".
        // The trailing separator is stripped first so that "/a/b/" and "/a/b" yield the same name.
        // The paths must be non-empty, because charAt would be called with -1.
        public int compare(String obj1, String obj2) {
            String s1 = obj1;
            if (s1.charAt(s1.length() -1) == File.separatorChar) {
                s1 = s1.substring(0, s1.length() -1);
            }
            s1 = FileHelper.getFileNameFromPath(s1);
            String s2 = obj2;
            if (s2.charAt(s2.length() -1) == File.separatorChar) {
                s2 = s2.substring(0, s2.length() -1);
            }
            s2 = FileHelper.getFileNameFromPath(s2);
            return s1.compareTo(s2);
        }
    };

    /** Ensures the correct sort of albums, ignoring case */
    private Comparator<String> ignoreCaseComparator = new Comparator<String>() {
        // Case is ignored, so "abc" and "ABC" compare equal. Collections.sort is stable and keeps
        // such entries in their collected order.
        public int compare(String obj1, String obj2) {
            return obj1.compareToIgnoreCase(obj2);
        }
    };

    /** The menu to show when the context menu is requested */
    private Menu contextMenu;

    /** By default, "Unknown" values are at the beginning of the filtertree.
     * Set this to true to put them at the end. */
    private boolean unknownAtEnd = false;

    /** Should the "albums" category be in the filter tree or not. Default is FALSE. */
    private boolean showAlbums = false;

    /** Should the "artists" category be in the filter tree or not. Default is FALSE. */
    private boolean showArtists = false;

    /** Should the "genres" category be in the filter tree or not. Default is FALSE. */
    private boolean showGenres = false;

    /** Should the "folders" category be in the filter tree or not. Default is TRUE. */
    private boolean showFolders = true;

    /** Should the "play" context menu item be added or not */
	private boolean allowPlay = true;

    /** Should the "sync" context menu item be added or not */
	private boolean allowSync = true;

    /**
     * Slot indexes into savedSelection, one per category.
     */
    private static final int ALBUM_INDEX = 0;
    private static final int ARTIST_INDEX = 1;
    private static final int GENRE_INDEX = 2;
    private static final int FOLDER_INDEX = 3;

    /**
     * One slot per category, indexed by the constants above. null means nothing of that kind was
     * selected.
     */
    private String[] savedSelection = new String[] { null, null, null, null };

	/**
	 * Creates a FilterTree
	 * 
	 * @param oParent
	 *            the media library UI this tree filters
	 * @param parentSideTab
	 *            the side tab holding this item
	 */
    public FilterTree(MediaLibUI oParent, SideTab parentSideTab) {
        super(oParent, parentSideTab);
	}


    /**
     * Returns the MediaLibUI objec this object is attached to.
     */
    private MediaLibUI getMediaLibUI() {
        return (MediaLibUI) getMainPaneUI();
    }

    /**
     * Called by the framework upon startup.
     */
    @Override
    public void createUI() {
        if (!(getControl() instanceof Composite))
            return;

        Composite filterTabArea = getControl();
        filterTabArea.setLayout(new FormLayout());

        // With SWT.VIRTUAL, child items are created empty and filled on demand by the SetData
        // listener. vAlbum, vArtist, vGenre and the DATAKEYFOLDERS arrays must therefore be filled
        // before setItemCount is called.
        tree = new Tree(filterTabArea, SWT.VIRTUAL | SWT.FULL_SELECTION);
        Skinner.getInstance().skinThis(".tree", tree);
        tree.getHorizontalBar().setEnabled(false);
        tree.getHorizontalBar().setVisible(false);
        FormData formData;
        formData = new FormData();
        formData.top = new FormAttachment(0);
        // The tree stops ADDBUTTONSIZE (18) pixels above the bottom, leaving exactly the band in
        // which the manage folders label is attached.
        formData.bottom = new FormAttachment(100, -ADDBUTTONSIZE);
        formData.left = new FormAttachment(0);
        formData.right = new FormAttachment(100);
        tree.setLayoutData(formData);
        tree.setHeaderVisible(false);
        // A single column is used so that sizeColumn can widen it to the client area, letting the
        // FULL_SELECTION highlight span the whole width.
        TreeColumn column = new TreeColumn(tree, SWT.NONE);
        column.setMoveable(false);
        column.setResizable(false);

        manageFoldersLabel = new DDCLabel(filterTabArea, SWT.NONE);
        Skinner.getInstance().skinThis(".grayed", manageFoldersLabel);
        setManageFoldersLabelText();
        manageFoldersLabel.setCursor(CursorStock.getCursor(manageFoldersLabel.getDisplay(),
                SWT.CURSOR_HAND));
        manageFoldersLabel.setImage(UIUtil.getIcon(manageFoldersLabel.getDisplay(),
                "16-mediafolders.png"));

        manageFoldersLabel.addMouseListener(new MouseAdapter() {
            public void mouseUp(MouseEvent arg0) {
                getMediaLibUI().getMediaLib().promptFolders();
            }
        });

        formData = new FormData();
        formData.top = new FormAttachment(100, -ADDBUTTONSIZE);
        formData.bottom = new FormAttachment(100);
        formData.right = new FormAttachment(100);
        manageFoldersLabel.setLayoutData(formData);


        addListeners();
        createDragSource(tree, DND.DROP_LINK);
    }

	/**
     * Adds all necessary listeners to support filter tree interaction.
     */
    private void addListeners() {
        tree.addControlListener(new ControlAdapter() {
            public void controlResized(ControlEvent e) {
                // detach while sizing so the column resize does not
                // trigger this listener again
                tree.removeControlListener(this);
                // sizeColumn changes the column width, so the listener is removed around it to
                // avoid being called again from inside itself.
                sizeColumn();
                tree.addControlListener(this);
            }
        });

        tree.addMouseListener(new MouseAdapter() {
            public void mouseDoubleClick(MouseEvent e) {
                TreeItem item = tree.getItem(new Point(e.x, e.y));
                if (item != null) {
                    item.setExpanded(!item.getExpanded());
                }
            }
        });
        // event.index is the item's position under its parent. Album, artist and genre items take
        // their text from the vector at that index, so each vector must match its root's item
        // count. Folder items read the array stored under DATAKEYFOLDERS on the parent. An index
        // beyond that array leaves the item blank.
        tree.addListener(SWT.SetData, new Listener() {
            public void handleEvent(Event event) {
                TreeItem item = (TreeItem) event.item;
                if (item.getParentItem() == albumsTreeItem) {
                    item.setText(vAlbum.get(event.index));
                    item.setImage(UIUtil.getIcon(tree.getDisplay(),
                            ICONALBUM));
                }
                else if (item.getParentItem() == artistsTreeItem) {
                    item.setText(vArtist.get(event.index));
                    item.setImage(UIUtil.getIcon(tree.getDisplay(),
                            ICONARTIST));
                }
                else if (item.getParentItem() == genresTreeItem) {
                    item.setText(vGenre.get(event.index));
                    item.setImage(UIUtil.getIcon(tree.getDisplay(),
                            ICONGENRE));
                }
                else if (showFolders) {
                    if (item.getParentItem() != null) {
                        int nFolderOffset = event.index;
                        String[] folders = (String[])item
                                .getParentItem().getData(DATAKEYFOLDERS);
                        if (folders != null && nFolderOffset < folders.length) {
                            String folder = folders[nFolderOffset];
                            if (folder.equals("Virtual")) {
                                item.setData(DATAKEYFOLDER, "Virtual");
                                item.setText(sDroppedFiles);
                                item.setImage(UIUtil.getIcon(tree
                                        .getDisplay(), ICONFOLDER));
                            }
                            else {
                                // A real folder is scanned when it is first shown.
                                // updateFolderItem lists its subfolders and sets the child count,
                                // so deeper levels fill lazily as they are expanded.
                                updateFolderItem(item, folder);
                            }
                        }
                    }
                }
            }
        });

        contextMenu = new Menu(tree.getShell(), SWT.POP_UP);
        contextMenu.addMenuListener(new MenuAdapter() {
            public void menuShown(MenuEvent e) {
                clearContextMenu();
                boolean bTreeItemFocus = false;
                // Items are only added when the cursor is over a tree item. A right-click on empty
                // space shows an empty menu.
                Point oCurrentRelativeCursorLocation = tree.toControl(e.display.getCursorLocation());
                if (tree.getItem(oCurrentRelativeCursorLocation) != null) {
                    bTreeItemFocus = true;
                }
                if (bTreeItemFocus) {
                    updateContextMenu();
                }
            }
        });
        tree.getShell().addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent e) {
                contextMenu.setVisible(false);
            }
        });
        tree.setMenu(contextMenu);

        attachFocusListeners(tree);
    }

    /**
     * Updates an item attached to a folder based upon its current content.
     */
    private void updateFolderItem(TreeItem item, String folder) {
        // The trailing separator is required by the prefix matching in selectFolder and by the
        // value stored under DATAKEYFOLDER. For example, "/m/a" becomes "/m/a/".
        folder = FileHelper.ensureLastFSEP(folder);
        item.setData(DATAKEYFOLDER, folder);
        JavaFile jFolder = new JavaFile(folder);
        if (jFolder != null) {
            JavaFile[] jSubfolders = jFolder.listFolders();
            // Only subfolders holding at least one currently filtered media are kept. If none
            // match, the children are removed. If listFolders returns null or an empty array, the
            // existing child count is left unchanged.
            if (jSubfolders != null && jSubfolders.length > 0) {
                Vector<String> subpaths = new Vector<String>(jSubfolders.length); 
                for (int i = 0; i < jSubfolders.length; i++) {
                    if (folderContainsMedias(jSubfolders[i].getAbsolutePath())) {
                        subpaths.add(jSubfolders[i].getAbsolutePath());
                    }
                }
                if (subpaths.size() > 0) {
                    String[] realSubpaths = subpaths.toArray(new String[subpaths.size()]);
                    item.setData(DATAKEYFOLDERS, realSubpaths);
                    item.setItemCount(realSubpaths.length);
                }
                else {
                    item.removeAll();
                    item.setItemCount(0);
                }
            }
        }
        // The trailing separator is dropped before the last name is taken, so "/m/a/" is shown as
        // "a".
        item.setText(FileHelper.getFileNameFromPath(folder.substring(0, folder.length() -1)));
        item.setImage(UIUtil.getIcon(tree.getDisplay(), ICONFOLDER));
    }

    /**
     * Utility to clear the context menu of its items.
     */
    private void clearContextMenu() {
        if (contextMenu != null && !contextMenu.isDisposed()) {
            MenuItem[] existingItems = contextMenu.getItems();
            for (int i = 0; i < existingItems.length; i++) {
                existingItems[i].dispose();
            }
        }
    }

    /**
     * Utility to add items to the context menu.
     */
    private void updateContextMenu() {
        // populate with: Play, Sync
        if (allowPlay || allowSync) {
            // Play and Sync are offered only for a single selected child item. Category roots get
            // no entries.
            if (tree.getSelectionCount() == 1 &&
                    tree.getSelection()[0].getParentItem() != null) {

                if (allowPlay) {
                    MenuItem miPlay = new MenuItem(contextMenu, SWT.PUSH);
                    miPlay.setText(LocaleMessageManager.getInstance().getMessage(
                            "$ui.Play"));
                    miPlay.setImage(UIUtil.getIcon(getMainPaneUI().getTopUI().getShell()
                            .getDisplay(), "16-play.png"));
                    miPlay.setEnabled(true);
                    miPlay.addSelectionListener(new SelectionAdapter() {
                        public void widgetSelected(SelectionEvent arg0) {
                            ((MediaLibUI)getMainPaneUI()).playItems(getMediasForSelection());
                        }
                    });
                }

                if (allowSync) {
                    // The separator appears only when both entries are present.
                    if (allowPlay) {
                        new MenuItem(contextMenu, SWT.SEPARATOR);
                    }
                    MenuItem miSync = new MenuItem(contextMenu, SWT.PUSH);
                    miSync.setText(LocaleMessageManager.getInstance().getMessage(
                            "$ui.Synchronize"));
                    miSync.setImage(UIUtil.getIcon(getMainPaneUI().getTopUI().getShell()
                            .getDisplay(), "16-sync.png"));
                    miSync.setEnabled(true);
                    miSync.addSelectionListener(new SelectionAdapter() {
                        public void widgetSelected(SelectionEvent arg0) {
                            ((MediaLibUI)getMainPaneUI()).transferMediasToTargetDevice(getMediasForSelection(), null);
                        }
                    });
                }
            }
        }
    }


    /**
     * Returns TRUE if the passed folder contains currently displayed medias.
     */
    private boolean folderContainsMedias(String folderPath) {
        // Every media is scanned for each subfolder, so the cost grows with media count times
        // subfolder count. A null or empty media collection gives false.
        if (vMedias != null && vMedias.size() > 0) {
            Iterator<MediaReference> iter = vMedias.iterator();
            while (iter.hasNext()) {
                MediaReference ref = iter.next();
                if (FileHelper.isParentFolder(new File(folderPath), new File(ref.getPath()))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
	 * initFilterTree Create the root nodes
	 */
	public void initFilterTree() {
        // destroy the root since we will recreate them
        if (albumsTreeItem != null && !albumsTreeItem.isDisposed()) {
            albumsTreeItem.dispose();
        }
        if (artistsTreeItem != null && !artistsTreeItem.isDisposed()) {
            artistsTreeItem.dispose();
        }
        if (genresTreeItem != null && !genresTreeItem.isDisposed()) {
            genresTreeItem.dispose();
        }
        if (foldersTreeItem != null && !foldersTreeItem.isDisposed()) {
            foldersTreeItem.dispose();
        }

        // The vectors are cleared together with the roots so that SetData never reads names left
        // over from a previous build.
        vAlbum.clear();
        vArtist.clear();
        vGenre.clear();
        vFolder.clear();

        // recreate the enabled branches
        if (showAlbums) {
		    albumsTreeItem = new TreeItem(tree, 0);
            albumsTreeItem.setText(LocaleMessageManager.getInstance().getMessage(
                    "$ui.Albums"));
            albumsTreeItem.setImage(UIUtil.getIcon(tree.getDisplay(),
                    ICONALBUM));
        }
        if (showArtists) {
		    artistsTreeItem = new TreeItem(tree, 0);
            artistsTreeItem.setText(LocaleMessageManager.getInstance().getMessage(
                    "$ui.Artists"));
            artistsTreeItem.setImage(UIUtil.getIcon(tree.getDisplay(),
                    ICONARTIST));
        }
        if (showGenres) {
		    genresTreeItem = new TreeItem(tree, 0);
            genresTreeItem.setText(LocaleMessageManager.getInstance().getMessage(
                    "$ui.Genres"));
            genresTreeItem.setImage(UIUtil.getIcon(tree.getDisplay(),
                    ICONGENRE));
        }
        if (showFolders) {
            foldersTreeItem = new TreeItem(tree, 0);
            foldersTreeItem.setText(LocaleMessageManager.getInstance().getMessage(
                    "$ui.Folders"));
            foldersTreeItem.setImage(UIUtil.getIcon(tree.getDisplay(),
                    ICONFOLDER));
        }

        if (tree.getItemCount() > 0)
            tree.getItem(0).setExpanded(true);
	}

    /**
     * <p>
     * Build trees nodes based on the passed medias and folders
     * </p>
     */
    private void buildFilterTree(Collection<MediaReference> medias, Set<String> folders) {
        // These media are kept for folderContainsMedias and getMediasForSelection until the next
        // build.
        vMedias = medias;

        int index = 0;

        // The selection must be saved before eraseTree runs, because eraseTree disposes the root
        // items and with them every selected child, after which the getters would only return
        // null.
        saveSelection();
        eraseTree();
        // collect the distinct album, artist and genre names
        if (showAlbums || showArtists || showGenres) {
            Vector<String> vAlb = new Vector<String>();
            Vector<String> vArt = new Vector<String>();
            Vector<String> vGen = new Vector<String>();

            Iterator<MediaReference> iter = medias.iterator();
            while (iter.hasNext()) {
                MediaReference ref = iter.next();

                String album = ref.getAlbum();
                String artist = ref.getArtist();
                String genre = ref.getGenre();

                // Empty values are skipped here because the unknown entry covers them. Duplicates
                // are removed case-sensitively with contains, so "Abba" and "ABBA" both appear.
                if (showAlbums && !album.equalsIgnoreCase("")) { //$NON-NLS-1$
                    if (!vAlb.contains(album)) {
                        vAlb.add(album);
                    }
                }
                if (showArtists && !artist.equalsIgnoreCase("")) { //$NON-NLS-1$
                    if (!vArt.contains(artist)) {
                        vArt.add(artist);
                    }
                }
                if (showGenres && !genre.equalsIgnoreCase("")) { //$NON-NLS-1$
                    if (!vGen.contains(genre)) {
                        vGen.add(genre);
                    }
                }
            }

            if (showAlbums) {
                // Add the Albums' name
                Collections.sort(vAlb, ignoreCaseComparator);
                // The unknown entry is always added, even when every media has a value, and the
                // count in the root label includes it. For example, 3 distinct albums show as
                // "Albums (4)".
                if (!unknownAtEnd) {
                    vAlbum.add(sUnknow);  // toujours en premier
                }
				vAlbum.addAll(vAlb);
                if (unknownAtEnd) {
                    vAlbum.add(sUnknow); // toujours en dernier
                }

                // build the tree, it will be handled by 'SetData' event
                albumsTreeItem.setItemCount(vAlbum.size());
                albumsTreeItem.setText(LocaleMessageManager.getInstance().getMessage(
                        "$ui.Albums") + " (" + vAlbum.size() + ")");
            }

            if (showArtists) {
                // Add the artists' name
                Collections.sort(vArt, ignoreCaseComparator);
                if (!unknownAtEnd) {
                    vArtist.add(sUnknow); // toujours en premier
                }
				vArtist.addAll(vArt);
                if (unknownAtEnd) {
                    vArtist.add(sUnknow); // toujours en dernier
                }

                // build the tree, it will be handled by 'SetData' event
                artistsTreeItem.setItemCount(vArtist.size());
                artistsTreeItem.setText(LocaleMessageManager.getInstance().getMessage(
                        "$ui.Artists") + " (" + vArtist.size() + ")");
            }

            if (showGenres) {
                // Add the genres' name
                Collections.sort(vGen, ignoreCaseComparator);
                if (!unknownAtEnd) {
                    vGenre.add(sUnknow); // toujours en premier
                }
				vGenre.addAll(vGen);
                if (unknownAtEnd) {
                    vGenre.add(sUnknow); // toujours en dernier
                }

                // build the tree, it will be handled by 'SetData' event
                genresTreeItem.setItemCount(vGenre.size());
                genresTreeItem.setText(LocaleMessageManager.getInstance().getMessage(
                        "$ui.Genres") + " (" + vGenre.size() + ")");
            }
        }

        if (showFolders) {
		    // add folders to the list, the virtual folder always comes first
            Vector<String> folz = new Vector<String>(folders);
			String folder = null;
			for (int i = 0 ; i < folz.size() ; i++) {
				folder = folz.get(i);
				if (!folder.startsWith("Virtual")) {
					vFolder.add(folder);
				}
			}
            Collections.sort(vFolder, folderSortComparator);
			vFolder.add(0, "Virtual");
			if (vFolder.size() > 0) {
                // This array is stored on the root and read by SetData and selectFolder. Its order
                // must match the child item indexes.
                String[] subfolders = new String[vFolder.size()];
                index = 0;
                Iterator<String> iter = vFolder.iterator();
                while (iter.hasNext()) {
                    subfolders[index] = iter.next();
                    index++;
                }
                foldersTreeItem.setData(DATAKEYFOLDERS, subfolders);
                foldersTreeItem.setItemCount(subfolders.length);
            }
            else {
                foldersTreeItem.removeAll();
                foldersTreeItem.setItemCount(0);
            }
        }

        // if previous selection, restore it
        restoreSelection();
    }

    /**
     * Selects the passed album. Notifies listeners of the selection if
     * this selection changes from the previous one.
     */
    private void selectAlbum(String album) {
        // A null value or a missing or disposed branch returns without notifying. An empty string
        // stands for the unknown entry, mirroring getCurrentAlbum. A name that no longer exists
        // after a rebuild selects the branch root instead.
        if (album == null || albumsTreeItem == null ||
                albumsTreeItem.isDisposed()) {
            return;
        }
        albumsTreeItem.setExpanded(true);
        if (album.equals("")) { //$NON-NLS-1$
            album = sUnknow;
        }
        int index = vAlbum.indexOf(album);
        // The index is also checked against the item count, since the vector and the virtual item
        // count are set separately.
        if (index > -1 && index < albumsTreeItem.getItemCount()) {
            TreeItem item = albumsTreeItem.getItem(index);
            tree.select(item);
            tree.showItem(item);
        }
        else {
            tree.select(albumsTreeItem);
        }
        notifyIfSelectionChanges();
    }

    /**
     * Selects the passed artist. Notifies listeners of the selection if
     * this selection changes from the previous one.
     */
    private void selectArtist(String artist) {
        if (artist == null || artistsTreeItem == null ||
                artistsTreeItem.isDisposed()) {
            return;
        }
        artistsTreeItem.setExpanded(true);
        if (artist.equals("")) { //$NON-NLS-1$
            artist = sUnknow;
        }
        int index = vArtist.indexOf(artist);
        if (index > -1 && index < artistsTreeItem.getItemCount()) {
            TreeItem item = artistsTreeItem.getItem(index);
            tree.select(item);
            tree.showItem(item);
        }
        else {
            tree.select(artistsTreeItem);
        }
        notifyIfSelectionChanges();
    }

    /**
     * Selects the passed genre. Notifies listeners of the selection if
     * this selection changes from the previous one.
     */
    private void selectGenre(String genre) {
        if (genre == null || genresTreeItem == null ||
                genresTreeItem.isDisposed()) {
            return;
        }
        genresTreeItem.setExpanded(true);
        if (genre.equals("")) { //$NON-NLS-1$
            genre = sUnknow;
        }
        int index = vGenre.indexOf(genre);
        if (index > -1 && index < genresTreeItem.getItemCount()) {
            TreeItem item = genresTreeItem.getItem(index);
            tree.select(item);
            tree.showItem(item);
        }
        else {
            tree.select(genresTreeItem);
        }
        notifyIfSelectionChanges();
    }

    /**
     * Utility to send tree selection change notifications.
     */
    private void notifyIfSelectionChanges() {
        // The getters rewrite the remembered fields, so each old value is read before its getter
        // runs. A category counts as changed when exactly one of old and new is null, or when both
        // are set and differ. When both are null, nothing is sent.
        boolean notify = false;

        // the getters refresh the remembered selection, so read the old values first
        String oldAlbum = album;
        String currentAlbum = getCurrentAlbum();
        notify |= (oldAlbum != null && !oldAlbum.equals(currentAlbum))
            || (currentAlbum != null && !currentAlbum.equals(oldAlbum));
        String oldArtist = artist;
        String currentArtist = getCurrentArtist();
        notify |= (oldArtist != null && !oldArtist.equals(currentArtist))
            || (currentArtist != null && !currentArtist.equals(oldArtist));
        String oldGenre = genre;
        String currentGenre = getCurrentGenre();
        notify |= (oldGenre != null && !oldGenre.equals(currentGenre))
            || (currentGenre != null && !currentGenre.equals(oldGenre));
        String oldFolder = folder;
        String currentFolder = getCurrentFolder();
        notify |= (oldFolder != null && !oldFolder.equals(currentFolder))
            || (currentFolder != null && !currentFolder.equals(oldFolder));

        if (notify) {
            Event e = new Event();
            e.widget = tree;
            // A synthetic SWT.Selection event is sent with the tree as its widget, so ordinary
            // selection listeners on the tree receive it.
            tree.notifyListeners(SWT.Selection, e);
        }
    }

    /**
     * Selects the passed folder ("Virtual" for the virtual folder) in the
     * folder tree. Notifies folder listeners of the selection if this selection
     * changes from the previous one.
     */
    public void selectFolder(String folder) {
        // Walks the root folder entries. An exact match is selected, and a prefix match descends
        // recursively. If nothing matches, the folders root is selected.
        if (folder == null || foldersTreeItem == null ||
                foldersTreeItem.isDisposed()) {
            return;
        }

        String folderx = folder;
        if (folderx != "Virtual") {
            folderx = FileHelper.ensureLastFSEP(folderx);
        }
        foldersTreeItem.setExpanded(true);
        String[] rootFolders = (String[])foldersTreeItem.getData(DATAKEYFOLDERS);
        for (int i = 0; i < rootFolders.length; i++) {
            TreeItem item = foldersTreeItem.getItem(i);
            if (folderx == "Virtual" &&
                    rootFolders[i] == "Virtual") {
                tree.select(item);
                tree.showItem(item);
                return;
            }
            else {
                // Both sides end with a separator, so a prefix match is a true parent match.
                // "/m/a/" is not a prefix of "/m/ab/x/", but "/m/ab/" is.
                String rootpath = FileHelper.ensureLastFSEP(rootFolders[i]);
                if (folderx.equals(rootpath)) {
                    tree.select(item);
                    tree.showItem(item);
                    notifyIfSelectionChanges();
                    return;
                }
                else if (folderx.startsWith(rootpath)) {
                    boolean found = selectFolder(item, rootpath, folderx);
                    if (found) {
                        return;
                    }
                }
            }
        }

        // not found: select the folders root
        tree.select(foldersTreeItem);
        notifyIfSelectionChanges();
    }

    /**
     * Recursive helper to select the passed folder. Notifies folder listeners
     * of the selection if this selection changes from the previous one.
     */
    private boolean selectFolder(TreeItem curItem, String curItemText,
            String folder) {
        // Children of an item that has not been displayed yet have no DATAKEYFOLDER or
        // DATAKEYFOLDERS data. The item is scanned here first, otherwise its subfolder list would
        // read as null and the search would stop.
        if (curItem.getData(DATAKEYFOLDER)== null) {
            updateFolderItem(curItem, curItemText);
        }
        curItem.setExpanded(true);

        String[] folders = (String[])curItem.getData(DATAKEYFOLDERS);
        for (int i = 0; folders != null && i < folders.length; i++) {
            TreeItem item = curItem.getItem(i);
            String itemText = FileHelper.ensureLastFSEP(folders[i]);
            if (folder.equals(itemText)) {
                tree.select(item);
                tree.showItem(item);
                notifyIfSelectionChanges();
                return true;
            }
            else if (folder.startsWith(itemText)) {
                boolean found = selectFolder(item, itemText, folder);
                if (found) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * To be called when the tree rebuilds completely, i.e after
     * buildFilterTree. Newly made nodes are collapsed, need to restore
     * selection.
     */
    private void restoreSelection() {
        // A single selected item belongs to only one category, so at most one slot is non-null.
        // The slots are restored in the order albums, artists, genres, folders, and each select
        // replaces the tree's previous selection.
        if (showAlbums) {
            if (savedSelection[ALBUM_INDEX] != null) {
                selectAlbum(savedSelection[ALBUM_INDEX]);
            }
        }
        if (showArtists) {
            if (savedSelection[ARTIST_INDEX] != null) {
                selectArtist(savedSelection[ARTIST_INDEX]);
            }
        }
        if (showGenres) {
            if (savedSelection[GENRE_INDEX] != null) {
                selectGenre(savedSelection[GENRE_INDEX]);
            }
        }
        if (showFolders) {
            if (savedSelection[FOLDER_INDEX] != null) {
                selectFolder(savedSelection[FOLDER_INDEX]);
            }
        }
    }

    /**
     * Saves the current selection. Must be called before tree or items are made
     * invalid, e.g setItemCount.
     */
    private void saveSelection() {
        // Each getter also overwrites its matching field (album, artist, genre, folder). Saving
        // therefore resets the baseline that notifyIfSelectionChanges compares against, so
        // restoring the same item after a rebuild sends no notification.
        savedSelection[ALBUM_INDEX] = getCurrentAlbum();
        savedSelection[ARTIST_INDEX] = getCurrentArtist();
        savedSelection[GENRE_INDEX] = getCurrentGenre();
        savedSelection[FOLDER_INDEX] = getCurrentFolder();
    }

    /**
     * Returns the SWT Tree used within this component.
     */
    public Tree getTree() {
        return tree;
    }

	/**
	 * Remove all items from the tree
	 */
	private void eraseTree() {
        // initFilterTree runs only when the tree already has items. On an empty tree, the roots
        // are left untouched.
        if (tree != null && !tree.isDisposed() && tree.getItemCount() > 0) {
            initFilterTree();
        }
	}

	/**
	 * getCurrentAlbum Returns the album selected, "" if the "unknow album"
	 * option was choosen
	 * 
	 * @return String
	 */
	public String getCurrentAlbum() {
        TreeItem[] selectedItem = tree.getSelection();

        // must be a single selection
        if (selectedItem.length == 1) {
            TreeItem parent = selectedItem[0].getParentItem();
            // must share the albumsTreeItem parent
            if (parent != null && parent == albumsTreeItem) {
                // The unknown label is matched by its displayed text and reported as "", the value
                // that media with no album carry.
                if (sUnknow.compareTo(selectedItem[0].getText()) == 0) {
                    album = ""; //$NON-NLS-1$
                    return album;
                }
                album = selectedItem[0].getText();
                return album; 
            }
        }
        album = null;
        return null;
	}
    
	/**
	 * Returns the artist selected, "" if the "unknow artist" option was choosen
	 * No selection will return null
	 * 
	 * @return String
	 */
	public String getCurrentArtist() {
        TreeItem[] selectedItem = tree.getSelection();

        // must be a single selection
        if (selectedItem.length == 1) {
            TreeItem parent = selectedItem[0].getParentItem();
            // must share the artistsTreeItem parent
            if (parent != null && parent == artistsTreeItem) {
                if (sUnknow.compareTo(selectedItem[0].getText()) == 0) {
                    artist = ""; //$NON-NLS-1$
                    return artist;
                }
                artist = selectedItem[0].getText();
                return artist; 
            }
        }
        artist = null;
        return null;
	}
    
	/**
	 * Returns the genre selected, "" if the "unknow genre" option was choosen
	 * 
	 * @return String
	 */
	public String getCurrentGenre() {
        TreeItem[] selectedItem = tree.getSelection();

        // must be a single selection
        if (selectedItem.length == 1) {
            TreeItem parent = selectedItem[0].getParentItem();
            // must share the genresTreeItem parent
            if (parent != null && parent == genresTreeItem) {
                if (sUnknow.compareTo(selectedItem[0].getText()) == 0) {
                    genre = ""; //$NON-NLS-1$
                    return genre;
                }
                genre = selectedItem[0].getText();
                return genre; 
            }
        }
        genre = null;
        return null;
	}

    /**
     * Returns the currently selected folder. "Virtual" for the virtual folder.
     */
    public String getCurrentFolder() {
        TreeItem[] selectedItem = tree.getSelection();

        // must be a single selection
        if (selectedItem.length == 1) {
            // Only folder children carry DATAKEYFOLDER. Selecting the folders root, or any item of
            // another category, yields null.
            if (selectedItem[0].getData(DATAKEYFOLDER) != null) {
                folder = (String)selectedItem[0].getData(DATAKEYFOLDER);
                return folder;
            }
        }
        folder = null;
        return null;
    }

    /**
     * Sets the manage folders label text according to the kind of media
     * library.
     */
    private void setManageFoldersLabelText() {
        // The label key depends on the kind of library, and the generic key is used for any other
        // kind. Two spaces are appended after the text.
        MediaLibUI mlui = getMediaLibUI();
        String label = "$ui.ManageFolders";
        if (mlui instanceof AudioLibUI) {
            label = "$ui.ManageFoldersAudio";
        }
        else if (mlui instanceof VideoLibUI) {
            label = "$ui.ManageFoldersVideo";
        }
        else if (mlui instanceof PhotoLibUI) {
            label = "$ui.ManageFoldersImages";
        }
        manageFoldersLabel.setText(LocaleMessageManager.getInstance().getMessage(
                    label) + "  ");
    }

    /**
     * called by the application host when the language changes
     * this provides a chance for the development to react to changes
     * of language by updating any language-dependent UI text.
     */
    @Override
    public void changeLanguage() {
        // Text used for missing album/artist/Genre
        sUnknow = "<" + LocaleMessageManager.getInstance().getMessage(
                "$ui.Unknown") + ">";

        // Text used for the virtual folder
        sDroppedFiles = "<" + LocaleMessageManager.getInstance().getMessage(
                "$ui.DroppedFilesFolderName") + ">";

        // The counts reuse the current vector sizes, so the root labels stay consistent with the
        // last build.
        if (albumsTreeItem != null && !albumsTreeItem.isDisposed()) {
            albumsTreeItem.setText(LocaleMessageManager.getInstance().getMessage(
                    "$ui.Albums") + " (" + vAlbum.size() + ")");
        }
        if (artistsTreeItem != null && !artistsTreeItem.isDisposed()) {
            artistsTreeItem.setText(LocaleMessageManager.getInstance().getMessage(
                    "$ui.Artists") + " (" + vArtist.size() + ")");
        }
        if (genresTreeItem != null && !genresTreeItem.isDisposed()) {
            genresTreeItem.setText(LocaleMessageManager.getInstance().getMessage(
                    "$ui.Genres") + " (" + vGenre.size() + ")");
        }
        if (foldersTreeItem != null && !foldersTreeItem.isDisposed()) {
            foldersTreeItem.setText(LocaleMessageManager.getInstance().getMessage(
                    "$ui.Folders"));
        }

        setManageFoldersLabelText();
        // The label is packed and its parent laid out again so the label's size follows the new
        // text length.
        manageFoldersLabel.pack();
    	manageFoldersLabel.getParent().layout();
    }

    /**
     * Sets the column width. 
     */
    private void sizeColumn() {
        // The column is first packed to its content width and then widened to the client area if
        // it is narrower. Content wider than the area keeps its packed width.
        tree.getColumn(0).pack();
        int clientWidth = tree.getClientArea().width;
        if (tree.getColumn(0).getWidth() < clientWidth) {
            tree.getColumn(0).setWidth(clientWidth);
        }
    }

    /**
     * Returns TRUE if the ALBUMS category is shown in the filter tree.
     */
    public boolean isShowAlbums() {
        return showAlbums;
    }

    /**
     * Determines if the ALBUMS category is shown in the filter tree.
     */
    public void setShowAlbums(boolean showAlbums) {
        // These setters only change flags. They take effect when initFilterTree recreates the
        // roots.
        this.showAlbums = showAlbums;
    }

    /**
     * Returns TRUE if the ARTISTS category is shown in the filter tree.
     */
    public boolean isShowArtists() {
        return showArtists;
    }

    /**
     * Determines if the ARTISTS category is shown in the filter tree.
     */
    public void setShowArtists(boolean showArtists) {
        this.showArtists = showArtists;
    }

    /**
     * Returns TRUE if the FOLDERS category is shown in the filter tree.
     */
    public boolean isShowFolders() {
        return showFolders;
    }

    /**
     * Determines if the FOLDERS category is shown in the filter tree.
     */
    public void setShowFolders(boolean showFolders) {
        this.showFolders = showFolders;
    }

    /**
     * Returns TRUE if the GENRES category is shown in the filter tree.
     */
    public boolean isShowGenres() {
        return showGenres;
    }

    /**
     * Determines if the GENRES category is shown in the filter tree.
     */
    public void setShowGenres(boolean showGenres) {
        this.showGenres = showGenres;
    }

    /**
     * Clears any filter tree selection.
     */
    public void deselectAll() {
        if (tree != null && !tree.isDisposed()) {
            tree.deselectAll();
            notifyIfSelectionChanges();
        }
    }

	/**
	 * Returns a Vector of object filtered from the medias files Vector based on
	 * the tree selection.
	 */
    private Vector<MediaReference> getMediasForSelection() {
        // Categories are tried in the order album, artist, folder, genre, and the first non-null
        // one decides. Matching uses exact equals, so "" (unknown) matches media with an empty
        // value. vMedias must have been set by buildFilterTree before this runs.
        Vector<MediaReference> medias = new Vector<MediaReference>();
        String album;
        String artist;
        String genre;
        if ((album = getCurrentAlbum()) != null) {
            Iterator<MediaReference> iter = vMedias.iterator();
            while (iter.hasNext()) {
                MediaReference ref = iter.next();
                if (ref.getAlbum().equals(album)) {
                    medias.add(ref);
                }
            }
        }
        else if ((artist = getCurrentArtist()) != null) {
            Iterator<MediaReference> iter = vMedias.iterator();
            while (iter.hasNext()) {
                MediaReference ref = iter.next();
                if (ref.getArtist().equals(artist)) {
                    medias.add(ref);
                }
            }
        }
        else if (getCurrentFolder() != null) {
            if (tree.getSelectionCount() > 0) {
                TreeItem item = tree.getSelection()[0];
                if (item != null && !item.isDisposed()) {
                    String folder = (String) item.getData(DATAKEYFOLDER);
                    Iterator<MediaReference> iter = vMedias.iterator();
                    while (iter.hasNext()) {
                        MediaReference ref = iter.next();
                        // The last path element of the media is removed before the prefix test, so
                        // media in subfolders of the selected folder are included too.
                        String path =
                            FileHelper.removeLastFolder(ref.getPath());
                        if (path.startsWith(folder)) {
                            medias.add(ref);
                        }
                    }
                }
            }
        }
        else if ((genre = getCurrentGenre()) != null) {
            Iterator<MediaReference> iter = vMedias.iterator();
            while (iter.hasNext()) {
                MediaReference ref = iter.next();
                if (ref.getGenre().equals(genre)) {
                    medias.add(ref);
                }
            }
        }

        return medias;
    }

    /**
     * Creates and prepares the drag source on the passed control for the
	 * UI specifics. Using this is the recommended method.
	 * 
	 * @param comp
	 *            the component to attach
     * @param operations
     *            must be chosen from the SWT DND static fields (COPY, LINK..)
	 */
	private void createDragSource(Composite comp, int operations) {
        // The media library UI may return null, in which case this tree offers no drag.
        DragSource drgsrc = getMediaLibUI().createDragSource(comp, operations);

        //
        // create drag-and-drop source
        if (drgsrc != null) {
            drgsrc.addDragListener(new DragSourceAdapter() {
                public void dragStart(DragSourceEvent event) {
                    String currentAlbum = getCurrentAlbum();
                    String currentArtist = getCurrentArtist();
                    String currentGenre = getCurrentGenre();
                    String currentFolder = getCurrentFolder();

                    String anything = null;
                    if (currentAlbum != null) {
                        anything = currentAlbum;
                    } else if (currentArtist != null) {
                        anything = currentArtist;
                    } else if (currentGenre != null) {
                        anything = currentGenre;
                    } else if (currentFolder != null) {
                        anything = currentFolder;
                    }

                    // A drag only starts when a child item of some category is selected. Otherwise
                    // it is refused and the shared drag init listener is told to cancel.
                    event.doit = (anything == null ? false : true);
                    if (!event.doit) {
                        getMediaLibUI().getDragDropInitListener().
                            cancelCurrentDrag();
                    }
                }

                public void dragSetData(DragSourceEvent event) {
                    // Provide the data of the requested type.
                    String[] paths = null; 
                    Vector<String> vPaths = new Vector<String>();

                    Iterator<MediaReference> iter = getMediasForSelection().iterator();
                    while (iter.hasNext()) {
                        MediaReference ref = iter.next();
                        vPaths.add(ref.getPath());
                    }

                    if (vPaths.size() > 0) {
                        paths = vPaths.toArray(new String[vPaths.size()]);
                    }
                    // When the selection matches no media, a single placeholder entry is sent
                    // instead of null or an empty array.
                    if (paths == null) {
                        // keep the OLE side happy with SOME data
                        paths = new String[] {"invalid_data"};
                    }
                    event.data = paths;
                }
            });
        }
	}

    /**
     * Returns TRUE if the Play context menu item is enabled.
     */
	public boolean isAllowPlay() {
		return allowPlay;
	}

    /**
     * Set to TRUE to enable the Play context menu item.
     */
	public void setAllowPlay(boolean allowPlay) {
		this.allowPlay = allowPlay;
	}

    /**
     * Returns TRUE if the Sync context menu item is enabled.
     */
	public boolean isAllowSync() {
		return allowSync;
	}

    /**
     * Set to TRUE to enable the Sync context menu item.
     */
	public void setAllowSync(boolean allowSync) {
		this.allowSync = allowSync;
	}

    /**
     * Returns the title to use in the side tab decorator. 
     */
    @Override
    public String getTitle() {
        return LocaleMessageManager.getInstance().getMessage(
                "$ui.Categories");
    }

    /**
     * Returns TRUE if this item has the focus. 
     */
    @Override
    public boolean hasFocus() {
        if (tree != null && !tree.isDisposed()) {
            return tree.isFocusControl();
        }
        return false;
    }

    /** Returns TRUE if the "Unknown" values should be at the end of the tree.
     * They are at the beginning by default. */
    public boolean isUnknownAtEnd() {
        return unknownAtEnd;
    }

    /** Set to true to put the "Unknown" value at the end of the tree.
     * They are at the beginning by default. */
    public void setUnknownAtEnd(boolean atEnd) {
        unknownAtEnd = atEnd;
    }

    /**
     * Rebuilds the filter tree with information from the media library. 
     */
    @Override
    public void update() {
        // Every update rebuilds the whole tree from all media and folders of the library.
        buildFilterTree(getMediaLibUI().getMediaLib().getMediaDir().getAllMedia(),
                getMediaLibUI().getMediaLib().getMediaDir().getFolders());
    }

    /**
     * Returns null, this item provides no drop target.
     */
    @Override
    public DropTarget getDropTarget() {
        return null;
    }

    /**
     * Reports enabled until the tree exists or after it is disposed.
     */
    @Override
    public boolean isEnabled() {
        boolean enabled = true;
        if (tree != null && !tree.isDisposed()) {
            enabled = tree.isEnabled();
        }
        return enabled;
    }

    @Override
    public void setEnabled(final boolean enabled) {
        if (tree != null && !tree.isDisposed()) {
            tree.setEnabled(enabled);
        }
        // The label is enabled and disabled together with the tree.
        if (manageFoldersLabel != null && !manageFoldersLabel.isDisposed()) {
            manageFoldersLabel.setEnabled(enabled);
        }
    }

}
