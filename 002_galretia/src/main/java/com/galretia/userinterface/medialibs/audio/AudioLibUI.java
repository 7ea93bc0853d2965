/*
 * Sets up the audio library pane. mainInterface seeds its stored properties, creates the AudioLib
 * model, and builds the side tab, an optional toolbar and the list holder, then lays them out and
 * registers library listeners. fillSideTab adds the filter tree, playlist, details and sync target
 * tabs according to feature flags, and clears the active filters when the side tab is hidden.
 * Rename and delete act only on the playlist tree and depend on its selection and focus. Side tab
 * visibility and sash position are kept in ApplicationProperties under this class's keys.
 */
package com.galretia.userinterface.medialibs.audio;

import com.galretia.dlna.DLNAUtils;
import com.galretia.userinterface.events.SideBarAdapter;
import com.galretia.userinterface.events.SideBarEvent;
import com.galretia.userinterface.events.medialibs.AudioLibListener;
import com.galretia.userinterface.events.medialibs.MediaLibEvent;
import com.galretia.userinterface.inputplugins.medialibs.audio.AudioLib;
import com.galretia.userinterface.medialibs.AudioVideoLibUIAbstract;
import com.galretia.userinterface.medialibs.FilterTree;
import com.galretia.userinterface.medialibs.MediaLibToolBarUI;
import com.galretia.userinterface.medialibs.PlaylistTree;
import com.galretia.userinterface.uimain.IMainMenuPart;
import com.galretia.userinterface.uimain.MainEditorUI;
import com.galretia.userinterface.util.Skinner;
import com.galretia.utils.ApplicationProperties;
import com.galretia.utils.SystemProperties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;

public final class AudioLibUI extends AudioVideoLibUIAbstract {

    /**
     * Property key holding the sash's x position as a string; readers fall back to 170 when it is
     * absent.
     */
    public static final String AUDIOLIBSASHFILTERTREE = "AUDIOLIBSASHFILTERTREE";
    public static final String AUDIOLIBFILTERTREEVISIBLE = "AUDIOLIBFILTERTREEVISIBLE";
    public final static String AUDIOLIBWALLETID = "audiolist";
    /**
     * Creates a new instance of AudioLibUI.
     */
    public AudioLibUI() {
    }

    /**
     * Creates a new instance of AudioLibUI.
     */
    public AudioLibUI(MainEditorUI top, Composite parent) {
        // Call of superclass constructor.
        super(top, parent);
        initObjects();
    }

    /**
     * @see com.galretia.userinterface.medialibs.AudioVideoLibUIAbstract#mainInterface(boolean)
     */
    @Override
    public void mainInterface(boolean withToolbar) {

        // Properties initialization.
        initDefaultParameterProperty("AUDIOLIBLISTVISIBLE");
        initDefaultParameterProperty(AUDIOLIBSASHFILTERTREE);
        initDefaultParameterProperty(AUDIOLIBFILTERTREEVISIBLE);

        // Objects creation
        AudioLib audioLib = new AudioLib();

        // Set early so that the later steps of this method, and the listeners they register, reach
        // this library through getMediaLib().
        setMediaLib(audioLib);

        setSupportedDevice(getTopUI().getCurrentDevice());

        // Main layout
        getParent().setLayout(new FormLayout());

        // Side tab.
        addDefaultSideTabIfNeeded(ApplicationProperties.getInstance().getIntValue(170, AUDIOLIBSASHFILTERTREE), 2);

        // Filter & list sash
        if (getSash() != null) {
            // The sash may not exist, so its position is persisted only when there is one.
            getSash().addControlListener(new ControlAdapter() {
                public void controlMoved(ControlEvent e) {
                    // Every move stores the new x position, which addSideTab and the side tab
                    // setup read back as the initial width.
                    ApplicationProperties.getInstance().setValue(AUDIOLIBSASHFILTERTREE, Integer.toString(getSash().getLocation().x));
                }
            });
        }

        // ToolBar
        if (withToolbar) {
            // The toolbar.
            MediaLibToolBarUI toolBar = new AudioLibToolBarUI(getTopUI(), this);
            // The toolbar is created only when the caller asks for it, so the rest of the pane
            // must work without one.
            addToolbarUI(toolBar);
        }

        Composite listHolder = new Composite(getParent(), SWT.NONE);
        // The holder becomes the pane content and is skinned under "audiolib" before the library
        // draws its list into it.
        setPaneContent(listHolder);
        Skinner.getInstance().skinThis("audiolib", listHolder);

        // Create the library UI inside the holder.
        audioLib.createUI(this, listHolder);

        // Initialize the layout
        layoutPane();

        // Common initialization, after toolbar and contents initializations.
        commonMainInterface();

        // Listeners are registered last, so their rescans and updates act on a list that has
        // already been built.
        initMediaLibListeners();
    }

    /**
     * @see com.galretia.userinterface.medialibs.AudioVideoLibUIAbstract#fillSideTab()
     */
    @Override
    protected void fillSideTab() {

        // Special "Filter Tree" tab
        if (SystemProperties.getInstance().hasFeatureFilterTree()) {
            addFilterTreeToSideTab();
        }

        // Special "Play List" tab
        if (SystemProperties.getInstance().hasFeaturePlayList()) {
            addPlaylistTreeToSideTab();
        }

        // Special "Details" tab
        if (SystemProperties.getInstance().hasFeatureMediaDetails()) {
            addMediaDetailsToSideTab();
        }

        // Special "Sync Target" tab.
        if (SystemProperties.getInstance().hasFeatureSyncTarget()) {
            addSyncTargetToSideTab();
        }

        // When the side tab is hidden, clear the filter and playlist selections and refill the list
        if (getSideTab() != null) {
            // Registered only when a side tab exists; this listener restores the unfiltered list
            // when the tab is closed.
            getSideTab().addSideBarListener (new SideBarAdapter() {
                @Override
                public void  sideTabHidden (SideBarEvent event) {
                    boolean  redraw = false;

                    FilterTree filterTree = getMediaLib().getFilterTree();
                    if (filterTree != null) {
                        // A filter counts as active if any one of album, artist, genre or folder
                        // is selected in the tree.
                        if ((filterTree.getCurrentAlbum() != null) || (filterTree.getCurrentArtist() != null) || (filterTree.getCurrentGenre() != null) || (filterTree.getCurrentFolder() != null)) {
                            filterTree.getTree().deselectAll();
                            redraw = true;
                        }
                    }

                    PlaylistTree playlistTree = getMediaLib().getPlaylistTree();
                    if (playlistTree != null) {
                        if (playlistTree.getCurrentPlayList() != null) {
                            playlistTree.getList().deselectAll();
                            redraw = true;
                        }
                    }
                    // The list is refilled at most once, even when both the filter and the
                    // playlist were cleared, and not at all when neither had a selection. For
                    // example, if only a playlist was selected, there is one refill.
                    if (redraw) {
                        getMediaLib().fillMediaList();
                    }
                }
                @Override
                public void  sideTabShown (SideBarEvent event) {}
            });
        }
    }

    /**
     * @see com.galretia.userinterface.medialibs.AudioVideoLibUIAbstract#addSideTab()
     */
    @Override
    protected void addSideTab() {

        // Side tab (FilterTree + playlist)
        if (getSideTab() == null) {
            // A side tab is created only if none exists yet, using the stored sash position (170
            // by default) as its size, so repeated calls from the tab builders do not add more
            // tabs.
            addSideTab(ApplicationProperties.getInstance().getIntValue(170, AUDIOLIBSASHFILTERTREE), 2);
        }
    }

    // ---------------------------------------------------------------
    // Filter Tree management

    /**
     * Manages the filter tree tab, that is not managed as a plugin.
     */
    private void addFilterTreeToSideTab() {

        // Tab creation.
        addSideTab();

        // Filter Tree
        Composite treeHolder = new Composite(getSideTab().getParentForControls(false), SWT.NONE);
        Skinner.getInstance().skinThis(".sideitem", treeHolder);

        FilterTree tree = new FilterTree(this, getSideTab());
        tree.setControl(treeHolder);
        tree.setAllowPlay(SystemProperties.getInstance().hasFeaturePlayerTab());
        // One feature flag controls the album, artist and genre branches together, while folders
        // have their own flag.
        boolean showContent = SystemProperties.getInstance().hasFeatureFilterTreeTags();
        tree.setUnknownAtEnd(true);
        tree.setShowAlbums(showContent);
        tree.setShowArtists(showContent);
        tree.setShowGenres(showContent);
        tree.setShowFolders(SystemProperties.getInstance().hasFeatureFilterTreeFolder());

        tree.createUI();
        tree.initFilterTree();

        tree.getTree().addSelectionListener (new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                // Each change of selection in the tree refills the media list, which reads the
                // current filter from the tree.
                getMediaLib().fillMediaList();
            }
        });

        getSideTab().addItem(tree, tree.getTitle(), null, SWT.DEFAULT);

        getSideTab().addSideBarListener(new SideBarAdapter() {
            @Override
            public void itemReceiveFocus(SideBarEvent e) {
                // When the filter tree takes focus, any playlist selection is cleared so that the
                // filter and a playlist do not both shape the list.
                if ((e.getItem() == getMediaLib().getFilterTree()) && (getMediaLib().getPlaylistTree() != null)) {
                    getMediaLib().getPlaylistTree().deselectAll();
                }
            }
        });

        // Storing the tree on the library is what lets the hide and focus listeners find it
        // through getFilterTree().
        getMediaLib().setFilterTree(tree);
    }

    @Override
    protected void  initMediaLibListeners () {
        getTopUI().addMediaLibEventListener(new AudioLibListener() {
            public void mediaLibContentAdded(MediaLibEvent event) {
                // The event's flag decides whether the rescan must block.
                rescanAndUpdateList(event.forceBlockingRescan);
            }

            public void mediaLibScanned(MediaLibEvent event) {
                // Media library scan finished, flush DLNA content.
                if (SystemProperties.getInstance().hasFeatureDLNA()) {
                    // The flush only happens when the DLNA feature is enabled; otherwise the end
                    // of a scan has no effect here.
                    DLNAUtils.flush();
                }
            }
        });

    }

    @Override
    public IMainMenuPart getMainMenuPart() {
        // A new menu part is built on every call and none is cached.
        return new AudioLibMenuPart(this);
    }

    @Override
    public void specificallyDelete() {
        // Delete acts only while the playlist list has keyboard focus; in any other case it does
        // nothing.
        if ((getMediaLib().getPlaylistTree() != null) && getMediaLib().getPlaylistTree().getList().isFocusControl()) {
            getMediaLib().getPlaylistTree().deleteSelectedPlaylists();
        }
    }

    @Override
    protected void renameCurrentSelection() {
        if (getMediaLib().getPlaylistTree() != null) {
            // Rename does not check selection or focus itself; canRename is where those conditions
            // are enforced.
            getMediaLib().getPlaylistTree().rename();
        }
    }

    /**
     * @see com.galretia.userinterface.medialibs.MediaLibUIAbstract#isAllowed()
     */
    @Override
    public boolean isAllowed() {
        return SystemProperties.getInstance().hasFeatureMediaTab();
    }

    /**
     * @see com.galretia.userinterface.medialibs.MediaLibUIAbstract#canRename()
     */
    @Override
    protected boolean canRename() {
        if (getMediaLib().getPlaylistTree() != null) {
            // Renaming needs at least one selected playlist and focus on the playlist list.
            return ((getMediaLib().getPlaylistTree().getList().getSelectionCount() > 0) && getMediaLib().getPlaylistTree().getList().isFocusControl());
        }
        return false;
    }

    /**
     * @see com.galretia.userinterface.medialibs.MediaLibUIAbstract#canSpecificallyDelete()
     */
    @Override
    protected boolean canSpecificallyDelete() {
        if ((getMediaLib().getPlaylistTree() != null) && getMediaLib().getPlaylistTree().getList().isFocusControl()) {
            TableEditor treeEditor = getMediaLib().getPlaylistTree().getTreeEditor();
            // Besides selection and focus, deleting also needs the playlist tree's table editor to
            // exist.
            return ((getMediaLib().getPlaylistTree().getList().getSelectionCount() > 0)) && treeEditor != null;
        }
        return false;
    }

    /**
     * @see com.galretia.userinterface.medialibs.MediaLibUIAbstract#getWalletId()
     */
    @Override
    public String  getWalletId() {
        return AUDIOLIBWALLETID;
    }

    @Override
    public boolean  isSideTabVisible () {
        // Returns true when the value has never been stored.
        return ApplicationProperties.getInstance().getBooleanValue(true, AUDIOLIBFILTERTREEVISIBLE);
    }

    @Override
    public void  setSideTabVisible (boolean visible) {
        // The flag is stored as the string "true" or "false", which isSideTabVisible reads back.
        ApplicationProperties.getInstance().setValue(AUDIOLIBFILTERTREEVISIBLE, String.valueOf(visible));
    }

}
