/*
 * Builds the audio/video media library screen: an optional side tab holding a filter tree,
 * playlists and media details, an optional toolbar, and a content pane filled by an AudioVideoLib.
 * mainInterface sets things up in a fixed order: property defaults, the media lib, the side tab,
 * the toolbar, the content card, then layout and event listeners. The filter tree, the playlist
 * tree and the side tab all feed back into the media list through fillMediaList. The sash position
 * and side tab visibility are saved to ApplicationProperties so they are restored on the next
 * build.
 */
package com.galretia.userinterface.medialibs.audiovideo;

import com.galretia.dlna.DLNAUtils;
import com.galretia.userinterface.events.SideBarAdapter;
import com.galretia.userinterface.events.SideBarEvent;
import com.galretia.userinterface.events.medialibs.AudioVideoLibListener;
import com.galretia.userinterface.events.medialibs.MediaLibEvent;
import com.galretia.userinterface.inputplugins.medialibs.audiovideo.AudioVideoLib;
import com.galretia.userinterface.medialibs.AudioVideoLibUIAbstract;
import com.galretia.userinterface.medialibs.FilterTree;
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

public final class AudioVideoLibUI extends AudioVideoLibUIAbstract {
  /**
   * Property key holding the saved sash x position, which sets the side tab width (default 170).
   */
  public static final String AUDIOVIDEOLIBSASHFILTERTREE     = "AUDIOVIDEOLIBSASHFILTERTREE";
  private static final String AUDIOVIDEOLIBFILTERTREEVISIBLE = "AUDIOVIDEOLIBFILTERTREEVISIBLE";
  public static final String AUDIOVIDEOLIBWALLETID           = "audiovideolist";

  public AudioVideoLibUI() {
    super();
  }

  public AudioVideoLibUI(MainEditorUI topUI, final Composite parent) {
    super(topUI, parent);
    initObjects();
  }

  @Override
  public void mainInterface(boolean toolbarVisible) {
    initDefaultParameterProperty("AUDIOVIDEOLIBLISTVISIBLE");
    initDefaultParameterProperty(AUDIOVIDEOLIBSASHFILTERTREE);
    initDefaultParameterProperty(AUDIOVIDEOLIBFILTERTREEVISIBLE);

    AudioVideoLib audioVideoLib = new AudioVideoLib();
    setMediaLib(audioVideoLib);

    // The media lib is set just before this, and the side tab fill below looks up getMediaLib().
    setSupportedDevice(getTopUI().getCurrentDevice());

    getParent().setLayout(new FormLayout());

    // create side tab pane if needed
    addDefaultSideTabIfNeeded(ApplicationProperties.getInstance().getIntValue(170, AUDIOVIDEOLIBSASHFILTERTREE),
        2);

    // at the end of the creation of the side tab, we want to observe the
    // evolution of the control as to save its state
    if(getSash() != null) {
      // Each time the sash moves, its x coordinate is saved, so the side tab reopens at the same
      // width.
      getSash().addControlListener(new ControlAdapter() {
        @Override
        public void controlMoved(ControlEvent ce) {
          ApplicationProperties.getInstance().setValue(AUDIOVIDEOLIBSASHFILTERTREE,
              Integer.toString(getSash().getLocation().x));
        }
      });
    }

    // create toolbar pane
    if(toolbarVisible)
      addToolbarUI(new AudioVideoLibToolBarUI(getTopUI(), this));

    // create composite card
    Composite compositeCard = new Composite(getParent(), SWT.NONE);
    setPaneContent(compositeCard);
    Skinner.getInstance().skinThis("medialib", compositeCard);

    // The card is set as pane content first, so the lib builds its UI inside a pane that is
    // already registered and skinned.
    audioVideoLib.createUI(this, compositeCard);

    layoutPane();
    commonMainInterface();

    // Listeners go in last, after the UI they refresh exists.
    initMediaLibListeners();
  }

  @Override
  protected void fillSideTab() {
    if(SystemProperties.getInstance().hasFeatureFilterTree()) {
      addFilterTreeToSideTab();
    }

    if(SystemProperties.getInstance().hasFeaturePlayList()) {
      addPlaylistTreeToSideTab();
    }

    if(SystemProperties.getInstance().hasFeatureMediaDetails()) {
      addMediaDetailsToSideTab();
    }

    if(getSideTab() != null) {
      getSideTab().addSideBarListener(new SideBarAdapter() {
        @Override
        public void sideTabShown(final SideBarEvent event) {

        }

        // Hiding the side tab clears any filter or playlist selection, so the media list does not
        // stay filtered by controls the user can no longer see.
        @Override
        public void sideTabHidden(final SideBarEvent event) {
          boolean changed = false;

          // then deselects all items in the tree
          final FilterTree filterTree = getMediaLib().getFilterTree();
          if(filterTree != null &&
              (filterTree.getCurrentAlbum() != null || filterTree.getCurrentArtist() != null ||
                  filterTree.getCurrentGenre() != null || filterTree.getCurrentFolder() != null)) {
            filterTree.getTree().deselectAll();
            changed = true;
          }

          // then deselects all playlists
          if(getMediaLib().getPlaylistTree() != null) {
            if(getMediaLib().getPlaylistTree().getCurrentPlayList() != null) {
              getMediaLib().getPlaylistTree().getList().deselectAll();
              changed = true;
            }
          }

          // The list is refilled only when a selection was actually cleared, which skips a
          // needless reload.
          if(changed) {
            getMediaLib().fillMediaList();
          }
        }
      });
    }
  }

  @Override
  protected void addSideTab() {
    // Guard so that callers such as addFilterTreeToSideTab can call this freely without creating a
    // second side tab.
    if(getSideTab() == null)
      addSideTab(ApplicationProperties.getInstance().getIntValue(170, AUDIOVIDEOLIBSASHFILTERTREE), 2);
  }

  private void addFilterTreeToSideTab() {
    addSideTab();

    Composite compositeFilterTree = new Composite(getSideTab().getParentForControls(false), SWT.NONE);
    Skinner.getInstance().skinThis(".sideitem", compositeFilterTree);
    FilterTree tree = new FilterTree(this, getSideTab());
    tree.setControl(compositeFilterTree);
    tree.setAllowPlay(SystemProperties.getInstance().hasFeaturePlayerTab());

    final boolean hasTags = SystemProperties.getInstance().hasFeatureFilterTreeTags();
    // One feature flag turns on the album, artist and genre branches together; folders have their
    // own flag.
    tree.setShowAlbums(hasTags);
    tree.setShowArtists(hasTags);
    tree.setShowGenres(hasTags);
    tree.setShowFolders(SystemProperties.getInstance().hasFeatureFilterTreeFolder());
    tree.createUI();
    tree.initFilterTree();
    // Any change of selection in the tree reloads the media list with the new filter.
    tree.getTree().addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        getMediaLib().fillMediaList();
      }
    });
    getSideTab().addItem(tree, tree.getTitle(), null,
                         -1);
    // When the filter tree gets focus, playlist selections are cleared, so only one of the two
    // sources is active at a time.
    getSideTab().addSideBarListener(new SideBarAdapter() {
      @Override
      public void itemReceiveFocus(SideBarEvent event) {
        if(event.getItem() == getMediaLib().getFilterTree()) {
          if(getMediaLib().getPlaylistTree() != null) {
            getMediaLib().getPlaylistTree().deselectAll();
          }
        }
      }
    });
    // The tree is registered with the lib last, after it is built and its listeners are attached.
    getMediaLib().setFilterTree(tree);
  }

  @Override
  protected void initMediaLibListeners() {
    getTopUI().addMediaLibEventListener(new AudioVideoLibListener() {
      @Override
      public void mediaLibContentAdded(final MediaLibEvent event) {
        // New content triggers a rescan; the event says whether that rescan must block.
        rescanAndUpdateList(event.forceBlockingRescan);
      }

      @Override
      public void mediaLibScanned(MediaLibEvent event) {
        // refresh DLNA list
        if(SystemProperties.getInstance().hasFeatureDLNA()) {
          // After a scan, the DLNA data is flushed so it matches the updated library.
          DLNAUtils.flush();
        }
      }
    });
  }

  @Override
  public IMainMenuPart getMainMenuPart() {
    return new AudioVideoLibMenuPart(this);
  }

  @Override
  public void specificallyDelete() {
    // Deletion only acts when the playlist list has keyboard focus, so a delete key pressed
    // elsewhere does not remove playlists.
    if(getMediaLib().getPlaylistTree() != null) {
      if(getMediaLib().getPlaylistTree().getList().isFocusControl()) {
        getMediaLib().getPlaylistTree().deleteSelectedPlaylists();
      }
    }
  }

  @Override
  protected void renameCurrentSelection() {
    if(getMediaLib().getPlaylistTree() != null) {
      getMediaLib().getPlaylistTree().rename();
    }
  }

  @Override
  public boolean isAllowed() {
    return SystemProperties.getInstance().hasFeatureMediaTab();
  }

  @Override
  protected boolean canRename() {
    if(getMediaLib().getPlaylistTree() != null) {
      // Renaming is allowed only with at least one playlist selected and the playlist list
      // focused.
      return getMediaLib().getPlaylistTree().getList().getSelectionCount() > 0 &&
          getMediaLib().getPlaylistTree().getList().isFocusControl();
    } else {
      return false;
    }
  }

  @Override
  protected boolean canSpecificallyDelete() {
    if(getMediaLib().getPlaylistTree() != null) {
      if(getMediaLib().getPlaylistTree().getList().isFocusControl()) {
        TableEditor treeEditor = getMediaLib().getPlaylistTree().getTreeEditor();
        // Also needs the playlist tree's table editor to exist.
        return getMediaLib().getPlaylistTree().getList().getSelectionCount() > 0 && treeEditor != null;
      }
    }

    return false;
  }

  @Override
  public String getWalletId() {
    return AUDIOVIDEOLIBWALLETID;
  }

  @Override
  public boolean isSideTabVisible() {
    // The side tab is shown by default when no value is saved.
    return ApplicationProperties.getInstance().getBooleanValue(true, AUDIOVIDEOLIBFILTERTREEVISIBLE);
  }

  @Override
  public void setSideTabVisible(boolean value) {
    // Saved as the string "true" or "false", which is what isSideTabVisible reads back.
    ApplicationProperties.getInstance().setValue(AUDIOVIDEOLIBFILTERTREEVISIBLE, String.valueOf(value));
  }

}
