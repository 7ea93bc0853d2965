/*
 * Builds and wires the video library pane, following the same steps as the photo pane. It creates
 * a VideoLib and a side tab with a persisted sash position, adds an optional VideoLibToolBarUI,
 * creates the skinned content composite that VideoLib fills, then lays out the pane and registers
 * library event listeners. It differs from the photo pane in three ways: playing from the filter
 * tree follows the player tab feature, the pane is allowed by the media tab feature, and playback
 * comes from AudioVideoLibUIAbstract rather than empty hooks here.
 */
package com.galretia.userinterface.medialibs.video;

import com.galretia.dlna.DLNAUtils;
import com.galretia.userinterface.events.SideBarAdapter;
import com.galretia.userinterface.events.SideBarEvent;
import com.galretia.userinterface.events.medialibs.MediaLibEvent;
import com.galretia.userinterface.events.medialibs.VideoLibListener;
import com.galretia.userinterface.inputplugins.medialibs.video.VideoLib;
import com.galretia.userinterface.medialibs.AudioVideoLibUIAbstract;
import com.galretia.userinterface.medialibs.FilterTree;
import com.galretia.userinterface.uimain.IMainMenuPart;
import com.galretia.userinterface.uimain.MainEditorUI;
import com.galretia.userinterface.util.Skinner;
import com.galretia.utils.ApplicationProperties;
import com.galretia.utils.SystemProperties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;

public final class VideoLibUI extends AudioVideoLibUIAbstract {

    /**
     * Holds the sash x position as a decimal string; reads fall back to 170 when nothing is
     * stored.
     */
    public static final String VIDEOLIBSASHFILTERTREE = "VIDEOLIBSASHFILTERTREE";

    @SuppressWarnings("UnusedDeclaration")
    private static final String VIDEOLIBFILTERTREEVISIBLE = "VIDEOLIBFILTERTREEVISIBLE";
    public static final String VIDEOLIBWALLETID = "videolist";

    public VideoLibUI() {
    }

    public VideoLibUI(MainEditorUI topUI, Composite parent) {
        super(topUI, parent);
        initObjects();
    }

    public void mainInterface(boolean needToolBar) {
        initDefaultParameterProperty("VIDEOLIBLISTVISIBLE");
        // All three keys are passed here before any of them is read further down.
        initDefaultParameterProperty(VIDEOLIBSASHFILTERTREE);
        initDefaultParameterProperty(VIDEOLIBFILTERTREEVISIBLE);

        // medialib management
        VideoLib mediaLib = new VideoLib();
        // Set before the side tab and listeners are built, because the filter tree code and the
        // side tab listener reach the library through getMediaLib().
        setMediaLib(mediaLib);
        setSupportedDevice(getTopUI().getCurrentDevice());
        getParent().setLayout(new FormLayout());

        // sidetab
        addDefaultSideTabIfNeeded((ApplicationProperties.getInstance().getIntValue(170, VIDEOLIBSASHFILTERTREE)), 2);
        if (getSash() != null)
            getSash().addControlListener(new ControlAdapter() {
                public void controlMoved(ControlEvent e) {
                    ApplicationProperties.getInstance().setValue(VIDEOLIBSASHFILTERTREE, Integer.toString(getSash().getLocation().x));
                }
            });
        if (needToolBar) {
            addToolbarUI(new VideoLibToolBarUI(getTopUI(), this));
        }
        // The content composite becomes the pane content and is skinned before VideoLib builds its
        // widgets inside it.
        Composite composite = new Composite(getParent(), SWT.NONE);
        setPaneContent(composite);
        Skinner.getInstance().skinThis("videolib", composite); // NON-NLS
        mediaLib.createUI(this, composite);

        layoutPane();
        commonMainInterface();
        initMediaLibListeners();
    }

    @Override
    protected void fillSideTab() {
        // The tree is added when either filter feature is on; whether folders are shown is decided
        // separately inside addFilterTreeToSideTab.
        boolean hasFiltertree = SystemProperties.getInstance().hasFeatureFilterTree() || SystemProperties.getInstance().hasFeatureFilterTreeFolder();
        if (hasFiltertree) {
            addFilterTreeToSideTab();
        }
        if (SystemProperties.getInstance().hasFeatureMediaDetails()) {
            addMediaDetailsToSideTab();
        }
        // getSideTab() can still be null here, so the listener is attached only when a side tab
        // exists.
        if (getSideTab() != null) {
            getSideTab().addSideBarListener(new SideBarAdapter() {
                public void sideTabHidden(SideBarEvent event) {
                    // When the tab is hidden while a folder is selected, the tree selection is
                    // cleared and the list is refilled, so the list no longer reflects a selection
                    // in the hidden tree.
                    if ((getMediaLib().getFilterTree() != null) && (getMediaLib().getFilterTree().getCurrentFolder() != null)) {
                        getMediaLib().getFilterTree().getTree().deselectAll();
                        getMediaLib().fillMediaList();
                    }
                }

                public void sideTabShown(SideBarEvent event) {
                }
            });
        }
    }

    @Override
    protected void addSideTab() {
        // The guard prevents a second side tab when one already exists.
        if (getSideTab() == null) {
            addSideTab(ApplicationProperties.getInstance().getIntValue(170, VIDEOLIBSASHFILTERTREE), 2);
        }
    }

    private void addFilterTreeToSideTab() {
        addSideTab();
        // Filter tree content
        Composite filterTreeUi = new Composite(this.getSideTab().getParentForControls(false), SWT.NONE);
        Skinner.getInstance().skinThis(".sideitem", filterTreeUi); // NON-NLS
        FilterTree filterTree = new FilterTree(this, this.getSideTab());
        filterTree.setControl(filterTreeUi);
        // Playing from the tree is allowed only when the player tab feature is on, whereas the
        // photo tree never allows it.
        boolean playerTab = SystemProperties.getInstance().hasFeaturePlayerTab();
        filterTree.setAllowPlay(playerTab);
        filterTree.setShowAlbums(false);
        filterTree.setShowArtists(false);
        filterTree.setShowGenres(false);
        filterTree.setShowFolders(SystemProperties.getInstance().hasFeatureFilterTreeFolder());
        // createUI and initFilterTree must run before getTree() gets its listener.
        filterTree.createUI();
        filterTree.initFilterTree();
        filterTree.getTree().addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                getMediaLib().fillMediaList();
            }
        });
        this.getSideTab().addItem(filterTree, filterTree.getTitle(), null, -1);
        // Handing the tree to the library lets fillMediaList and the side tab listener see it
        // through getFilterTree().
        getMediaLib().setFilterTree(filterTree);
    }

    protected void initMediaLibListeners() {
        // When content is added, the list is rescanned, blocking if the event asks for it. After a
        // scan, DLNA data is flushed only when the DLNA feature is on.
        getTopUI().addMediaLibEventListener(new VideoLibListener() {
            public void mediaLibContentAdded(final MediaLibEvent event) {
                rescanAndUpdateList(event.forceBlockingRescan);
            }

            public void mediaLibScanned(MediaLibEvent event) {
                if (SystemProperties.getInstance().hasFeatureDLNA()) {
                    DLNAUtils.flush();
                }
            }
        });
    }

    public IMainMenuPart getMainMenuPart() {
        return new VideoLibMenuPart(this);
    }

    public void specificallyDelete() {
    }


    protected void renameCurrentSelection() {
    }

    /**
     * Gated by the media tab feature, whereas the photo pane uses the image tab feature.
     */
    public boolean isAllowed() {
        return SystemProperties.getInstance().hasFeatureMediaTab();
    }

    /**
     * Both return false, in line with the empty renameCurrentSelection and specificallyDelete.
     */
    protected boolean canRename() {
        return false;
    }

    protected boolean canSpecificallyDelete() {
        return false;
    }

    public String getWalletId() {
        return VIDEOLIBWALLETID;
    }

    /**
     * Defaults to visible when nothing is stored; setSideTabVisible stores "true" or "false".
     */
    public boolean isSideTabVisible() {
        return ApplicationProperties.getInstance().getBooleanValue(true, VIDEOLIBFILTERTREEVISIBLE);
    }

    public void setSideTabVisible(boolean visible) {
        ApplicationProperties.getInstance().setValue(VIDEOLIBFILTERTREEVISIBLE, String.valueOf(visible));
    }
}
