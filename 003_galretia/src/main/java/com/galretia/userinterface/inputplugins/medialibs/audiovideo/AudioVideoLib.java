/*
 * Shows the audio and video media library as a virtual SWT tree with eight columns, filling each
 * row on demand from the current media list. isMediaVisible decides which media are listed by
 * checking, in turn, that the file exists on disk, the filter-tree selection, the playlist
 * selection, and the search text plus the type filter. sortMedias reorders the shared media list
 * in place, and the SetData listener reads rows from that same list by index, so the rows follow
 * the sort order. The sort column, sort direction, column order, list visibility and show-all flag
 * are read from ApplicationProperties in init and createListComp, and saveSettings writes them
 * back.
 */
package com.galretia.userinterface.inputplugins.medialibs.audiovideo;

import com.galretia.persistentmodel.medialibs.audiovideo.AudioVideoLibDirectory;
import com.galretia.persistentmodel.medias.MediaReference;
import com.galretia.userinterface.events.medialibs.AudioVideoLibEvent;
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

public final class AudioVideoLib extends MediaLib
{
  /**
   * Column positions in creation order. They must match the order of the addTableColumn calls in
   * createListComp, because changeLanguageNoFill, updateItem and sortMedias index columns with
   * them, and the saved sort column is one of these values.
   */
  private static final int COLTITLE = 0;
  private static final int COLSTATUS = 1;
  private static final int COLARTIST = 2;
  private static final int COLALBUM = 3;
  private static final int COLGENRE = 4;
  private static final int COLTRACKNUM = 5;
  private static final int COLSIZE = 6;
  private static final int COLTYPE = 7;

  /**
   * Size of the columns array, which must equal the eight addTableColumn calls, or the array
   * assignments in createListComp go out of bounds.
   */
  private static final int NBCOLUMNS = 8;

  /**
   * Each column has a default width and a property name, and createListComp passes both to
   * addTableColumn.
   */
  private static final int COLTITLEDEFAULTWIDTH = 400;
  private static final String COLTITLEATTNAME = "ML_TITLECOLSIZE";

  private static final int COLSTATUSDEFAULTWIDTH = 70;
  private static final String COLSTATUSATTNAME = "ML_STATUSCOLSIZE";

  private static final int COLARTISTDEFAULTWIDTH = 150;
  private static final String COLARTISTATTNAME = "ML_ARTISTCOLSIZE";

  private static final int COLALBUMDEFAULTWIDTH = 150;
  private static final String COLALBUMATTNAME = "ML_ALBUMCOLSIZE";

  private static final int COLGENREDEFAULTWIDTH = 100;
  private static final String COLGENREATTNAME = "ML_GENRECOLSIZE";

  private static final int COLTRACKNUMDEFAULTWIDTH = 50;
  private static final String COLTRACKNUMATTNAME = "ML_TRACKNUMCOLSIZE";

  private static final int COLSIZEDEFAULTWIDTH = 70;
  private static final String COLSIZEATTNAME = "ML_SIZECOLSIZE";

  private static final int COLTYPEDEFAULTWIDTH = 75;
  private static final String COLTYPEATTNAME = "ML_TYPECOLSIZE";

  /**
   * Keys under which the sort column index (0 to 7) and the SWT sort direction are stored.
   * createListComp reads them and saveSettings writes them.
   */
  private static final String SORTCOLATTNAME = "ML_SORTCOL";
  private static final String SORTDIRATTNAME = "ML_SORTDIR";

  // Various settings
  public static final String AUDIOVIDEOLIBSHOWALL = "AUDIOVIDEOLIBSHOWALL";
  public static final String AUDIOVIDEOLIBLISTVISIBLE = "AUDIOVIDEOLIBLISTVISIBLE";
  /**
   * Key for the column display order, stored as comma-separated column indexes such as
   * "0,2,1,3,4,5,6,7".
   */
  private static final String AUDIOVIDEOLIBCOLSORDER = "ML_COLSORDER";


  public AudioVideoLib()
  {
    super(SWT.NONE, SWT.UP);
    init(AudioVideoLibDirectory.getInstance());
  }

  public AudioVideoLib(AudioVideoLibDirectory mediaDir)
  {
    super(SWT.NONE, SWT.UP);
    init(mediaDir);
  }

  /**
   * The show-all flag defaults to false when nothing is stored. The list is forced visible when
   * the system lacks the thumbnails feature, whatever the stored value is.
   */
  private void init(AudioVideoLibDirectory mediaDir)
  {
    setMediaDir(mediaDir);
    // Default not show all
    setShowAll(ApplicationProperties.getInstance().getBooleanValue(false, AUDIOVIDEOLIBSHOWALL));
    setListVisible(ApplicationProperties.getInstance().getBooleanValue(true, AUDIOVIDEOLIBLISTVISIBLE) || !SystemProperties.getInstance().hasFeatureThumbnails());
  }

  protected void fillFilterGroup()
  {
    // The three arrays are field labels, type filter values and type labels. The type values "",
    // "1" and "2" pair by position with All types, Audio and Video, and isMediaVisible compares
    // them with String.valueOf(getType()), so "" means no type restriction.
    fillFilterGroup(
      new String[]
      {
        LocaleMessageManager.getInstance().getMessage("$ui.AllFields"),
        LocaleMessageManager.getInstance().getMessage("$ui.NameHeader"),
        LocaleMessageManager.getInstance().getMessage("$ui.ArtistHeader"),
        LocaleMessageManager.getInstance().getMessage("$ui.AlbumHeader"),
        LocaleMessageManager.getInstance().getMessage("$ui.GenreHeader"),
        LocaleMessageManager.getInstance().getMessage("$ui.DateHeader")},
      new String[]
      {
        "",
        String.valueOf(1),
        String.valueOf(2)
      },
      new String[]
      {
        LocaleMessageManager.getInstance().getMessage("$ui.AllTypes"),
        LocaleMessageManager.getInstance().getMessage("$ui.Audio"),
        LocaleMessageManager.getInstance().getMessage("$ui.Video")}
    );
  }

  protected void createListComp(Composite listComp)
  {
    ToolTipTracker toolTip = ToolTipTracker.getInstance(listComp.getShell());
    GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);

    // The tree that will list all medias
    int treeType = Skinner.getInstance().getStyleBits(".list", listComp, SWT.NONE);
    TreeColumn[] columns;

    // SWT.VIRTUAL means rows get no content when they are created, so the SetData listener below
    // must fill them the first time they are shown.
    Tree mediaList = new Tree(listComp, treeType | SWT.V_SCROLL | SWT.MULTI | SWT.NO_BACKGROUND | SWT.FULL_SELECTION | SWT.VIRTUAL);
    setMediaList(mediaList);
    Skinner.getInstance().skinThis(".list", mediaList);
    mediaList.setLayoutData(gd);
    mediaList.setHeaderVisible(true);

    // event.index is the row position in the tree. The size check skips rows past the end of the
    // media list, which can happen when the list shrinks before the tree's item count is updated.
    mediaList.addListener(SWT.SetData, new Listener() {
      public void handleEvent(Event event) {
        TreeItem item = (TreeItem) event.item;
        int index = event.index;
        if(index < getMedias().size()) {
          MediaReference mediaRef = getMedias().get(index);
          updateVirtualItem(item, mediaRef);
        }
      }
    });

    // Each call increments i, so columns[i - 1] is always the column just added. This order fixes
    // the COL constant values.
    int i = 0;
    columns = new TreeColumn[NBCOLUMNS];

    columns[i++] = addTableColumn(mediaList, SWT.NONE, COLTITLEDEFAULTWIDTH, COLTITLEATTNAME);
    columns[i - 1].setText(LocaleMessageManager.getInstance().getMessage("$ui.NameHeader"));

    columns[i++] = addTableColumn(mediaList, SWT.NONE, COLSTATUSDEFAULTWIDTH, COLSTATUSATTNAME);
    columns[i - 1].setText(LocaleMessageManager.getInstance().getMessage("$ui.Status"));

    columns[i++] = addTableColumn(mediaList, SWT.NONE, COLARTISTDEFAULTWIDTH, COLARTISTATTNAME);
    columns[i - 1].setText(LocaleMessageManager.getInstance().getMessage("$ui.ArtistHeader"));

    columns[i++] = addTableColumn(mediaList, SWT.NONE, COLALBUMDEFAULTWIDTH, COLALBUMATTNAME);
    columns[i - 1].setText(LocaleMessageManager.getInstance().getMessage("$ui.AlbumHeader"));

    columns[i++] = addTableColumn(mediaList, SWT.NONE, COLGENREDEFAULTWIDTH, COLGENREATTNAME);
    columns[i - 1].setText(LocaleMessageManager.getInstance().getMessage("$ui.GenreHeader"));

    columns[i++] = addTableColumn(mediaList, SWT.RIGHT, COLTRACKNUMDEFAULTWIDTH, COLTRACKNUMATTNAME);
    columns[i - 1].setText(LocaleMessageManager.getInstance().getMessage("$ui.TrackNumHeader"));

    columns[i++] = addTableColumn(mediaList, SWT.RIGHT, COLSIZEDEFAULTWIDTH, COLSIZEATTNAME);
    columns[i - 1].setText(LocaleMessageManager.getInstance().getMessage("$ui.SizeHeader"));

    columns[i++] = addTableColumn(mediaList, SWT.NONE, COLTYPEDEFAULTWIDTH, COLTYPEATTNAME);
    columns[i - 1].setText(LocaleMessageManager.getInstance().getMessage("$ui.TypeHeader"));

    // The stored value is read with the current value as its fallback. The stored sort column must
    // lie in 0..7, because it indexes columns on the next lines.
    setSortColumn(ApplicationProperties.getInstance().getIntValue(getSortColumn(), SORTCOLATTNAME));
    setSortDir(ApplicationProperties.getInstance().getIntValue(getSortDir(), SORTDIRATTNAME));
    applyColumnsOrder(ApplicationProperties.getInstance().getValue(AUDIOVIDEOLIBCOLSORDER));
    mediaList.setSortColumn(columns[getSortColumn()]);
    mediaList.setSortDirection(getSortDir());

    // A plain selection and a default selection both go to selectionChange, so the selection state
    // is refreshed before any double-click launch.
    mediaList.addSelectionListener(new SelectionAdapter()
    {
      public void widgetSelected(SelectionEvent event)
      {
        selectionChange();
      }

      public void widgetDefaultSelected(SelectionEvent event)
      {
        selectionChange();
      }
    });

    // A double-click only plays when exactly one row is selected, because launchCurrent checks
    // that.
    mediaList.addMouseListener(new MouseAdapter()
    {
      public void mouseDoubleClick(MouseEvent e)
      {
        launchCurrent();
      }
    });

    initContextMenu(mediaList);

    toolTip.activateHoverHelp(mediaList);
  }

  /**
   * SWT's getColumns returns columns in creation order, not display order, so the COL constants
   * still address the right headers after the user drags columns around. The filter labels are
   * then rebuilt and the whole dialog is laid out again so the new text widths take effect.
   */
  protected void changeLanguageNoFill()
  {
    TreeColumn[] columns;

    columns = getMediaList().getColumns();

    columns[COLTITLE].setText(LocaleMessageManager.getInstance().getMessage("$ui.NameHeader"));
    columns[COLSTATUS].setText(LocaleMessageManager.getInstance().getMessage("$ui.Status"));
    columns[COLARTIST].setText(LocaleMessageManager.getInstance().getMessage("$ui.ArtistHeader"));
    columns[COLALBUM].setText(LocaleMessageManager.getInstance().getMessage("$ui.AlbumHeader"));
    columns[COLGENRE].setText(LocaleMessageManager.getInstance().getMessage("$ui.GenreHeader"));
    columns[COLTRACKNUM].setText(LocaleMessageManager.getInstance().getMessage("$ui.TrackNumHeader"));
    columns[COLSIZE].setText(LocaleMessageManager.getInstance().getMessage("$ui.SizeHeader"));
    columns[COLTYPE].setText(LocaleMessageManager.getInstance().getMessage("$ui.TypeHeader"));

    fillFilterGroup();

    getDialogContent().layout(true, true);
  }

  /**
   * A missing file hides the media before any other test, whatever the filters are.
   */
  protected boolean isMediaVisible(MediaReference mediaRef)
  {
    // Check if the media still exist on disk, if not don't show it
    if (!FileHelper.fileExist(mediaRef.getPath()))
    {
      return false;
    }

    boolean res = true;

    // First check if selected in the filter tree
    FilterTree filterTree = getFilterTree();
    if (filterTree != null)
    {
      String album = filterTree.getCurrentAlbum();
      String artist = filterTree.getCurrentArtist();
      String genre = filterTree.getCurrentGenre();
      String folder = filterTree.getCurrentFolder();
      Collection allFolderFiles = getMediaDir().getFiles("Virtual");

      // && binds tighter than ||, so the media passes if it matches any non-null tree selection.
      // Album, artist and genre are compared ignoring case. For example, with only artist "abba"
      // selected, a media whose artist is "ABBA" passes. If nothing is selected in the tree, res
      // stays true.
      if (album != null && mediaRef.getAlbum().equalsIgnoreCase(album) ||
          (artist != null && mediaRef.getArtist().equalsIgnoreCase(artist)) ||
          (genre != null && mediaRef.getGenre().equalsIgnoreCase(genre)) ||
          (folder != null &&
              ((folder.equals("Virtual") && allFolderFiles != null && allFolderFiles.contains(mediaRef)) ||
                  (FileHelper.isParentFolder(new File(folder), new File(mediaRef.getPath())))))
        )
      {
        res = true;
      }
      else if (album != null || artist != null || genre != null || folder != null)
      {
        res = false;
      }
    }

    // Then check if selected in the playlist tree
    PlaylistTree playlistTree = getPlaylistTree();
    // When a playlist is selected, membership in it alone sets res, replacing whatever the
    // filter-tree step decided.
    if (playlistTree != null)
    {
      String playlistName = playlistTree.getCurrentPlayList();
      if (playlistName != null && getPlaylistDir().isMediaInPlaylist(playlistName, mediaRef))
      {
        res = true;
      }
      else if (playlistName != null)
      {
        res = false;
      }
    }

    // Then check if filter match
    if (res)
    {
      // The search filter only runs when the earlier steps kept the media.
      String filterType = getSearchFilter().getFilterTypeValue();

      // The fields follow the same order as the field labels after All fields: name, artist,
      // album, genre and date. The date is formatted with the user's locale so that it can be
      // matched as text.
      String[] filterFields =
        {
          mediaRef.getTitle(),
          mediaRef.getArtist(),
          mediaRef.getAlbum(),
          mediaRef.getGenre(),
          LocaleMessageManager.getInstance().getUserDateTimeString(new Date(mediaRef.getFileDate()))
        };

      // An empty type value accepts every media. Otherwise the type must equal it, so "2" keeps
      // only video.
      if ((getSearchFilter().match(filterFields)) &&
          ((filterType.length() == 0) ||
              (String.valueOf(mediaRef.getType()).equals("" + filterType)))
        )
      {
        res &= true;
      }
      else
      {
        res = false;
      }
    }

    return res;
  }

  protected void updateItem(TreeItem item, MediaReference mediaRef)
  {
    // The icon file name is built step by step. For example, protected audio without a valid
    // license that is hidden becomes "16-item-audio-drm-nolicense-disable.png", and a type other
    // than 1 or 2 gives "16-item-.png" or "16-item--disable.png".
    String imageName = "16-item-";

    // Type 1 is audio, type 2 is video
    if (mediaRef.getType() == 1)
    {
      imageName += "audio";
      if (mediaRef.hasProtection())
      {
        imageName += "-drm";
        if (!mediaRef.hasValidLicense())
        {
          imageName += "-nolicense";
        }
      }
    }
    else if (mediaRef.getType() == 2)
    {
      imageName += "video";
      if (mediaRef.hasProtection())
      {
        imageName += "-drm";
        if (!mediaRef.hasValidLicense())
        {
          imageName += "-nolicense";
        }
      }
    }

    // Tag the item as disabled if necessary.
    if (mediaRef.isHidden())
    {
      imageName += "-disable";

      // Hidden media are also drawn in the system gray colour, in addition to the "-disable" icon.
      item.setForeground(item.getDisplay().getSystemColor(SWT.COLOR_GRAY));
    }

    imageName += ".png";

    // Update the item Text and Images
    item.setImage(COLTITLE, UIUtil.getIcon(getMediaList().getDisplay(), imageName));

    String title = mediaRef.getTitle();
    // An empty title falls back to the file name of the path, for example "/music/a.mp3" shows
    // "a.mp3".
    if (title.equals(""))
    {
      title = new File(mediaRef.getPath()).getName();
    }
    item.setText(COLTITLE, title);
    // Each visible text is also stored under a TIP_TEXT data key on the item, next to the cell
    // text.
    item.setData("TIP_TEXT", title);

    updateItemStatus(item, mediaRef, "");

    String artist = mediaRef.getArtist();
    item.setText(COLARTIST, artist);
    item.setData("TIP_TEXT2", artist);

    String album = mediaRef.getAlbum();
    item.setText(COLALBUM, album);
    item.setData("TIP_TEXT3", album);

    String genre = mediaRef.getGenre();
    item.setText(COLGENRE, genre);
    item.setData("TIP_TEXT4", genre);

    int trackNum = mediaRef.getTrackNum();
    // A track number of 0 or below shows as a blank cell rather than "0".
    if (trackNum > 0)
    {
      item.setText(COLTRACKNUM, "" + trackNum);
    }
    else
    {
      item.setText(COLTRACKNUM, "");
    }

    // The byte count is turned into a short, localized size string before display.
    String size = LocaleMessageManager.getInstance().getShortSize(mediaRef.getFileSize());
    item.setText(COLSIZE, size);
    item.setData("TIP_TEXT6", size);

    String type = "";
    // Gives text such as the localized "Audio" followed by the type name in brackets. Types other
    // than 1 and 2 leave the cell empty.
    switch (mediaRef.getType())
    {
      case 1:
        type = LocaleMessageManager.getInstance().getMessage("$ui.Audio");
        type += " (" + mediaRef.getTypeName() + ")";
        break;
      case 2:
        type = LocaleMessageManager.getInstance().getMessage("$ui.Video");
        type += " (" + mediaRef.getTypeName() + ")";
        break;
    }
    item.setText(COLTYPE, type);
    item.setData("TIP_TEXT7", type);
  }

  protected void sortMedias()
  {
    // Title, status, size and type sorts use the sortOn helpers. The other four columns use local
    // comparators that sort getMedias() in place.
    if (getSortColumn() == COLTITLE)
    {
      sortOnTitle();
    }
    else if (getSortColumn() == COLSTATUS)
    {
      sortOnStatus();
    }
    else if (getSortColumn() == COLSIZE)
    {
      sortOnSize();
    }
    else if (getSortColumn() == COLTYPE)
    {
      sortOnType();
    }
    else if (getSortColumn() == COLARTIST)
    {
      Collections.sort(getMedias(),
        new Comparator<MediaReference>()
        {
          public int compare(MediaReference o1, MediaReference o2)
          {
            // Sorts by artist, then album, then track number. For tracks 3 and 7 of the same
            // album, res is -4, so track 3 comes first when the direction is SWT.UP. Any other
            // direction negates res and reverses the order.
            int res = compareStrings(o1.getArtist(), o2.getArtist());
            if (res == 0)
            {
              res = compareStrings(o1.getAlbum(), o2.getAlbum());
            }
            if (res == 0)
            {
              res = o1.getTrackNum() - o2.getTrackNum();
            }
            if (getSortDir() == SWT.UP)
            {
              return res;
            }
            return -res;
          }
        }
      );
    }
    else if (getSortColumn() == COLALBUM)
    {
      Collections.sort(getMedias(),
        new Comparator<MediaReference>()
        {
          public int compare(MediaReference o1, MediaReference o2)
          {
            // Album ties are broken by track number. Collections.sort is stable, so media still
            // equal keep their previous order.
            int res = compareStrings(o1.getAlbum(), o2.getAlbum());
            if (res == 0)
            {
              res = o1.getTrackNum() - o2.getTrackNum();
            }
            if (getSortDir() == SWT.UP)
            {
              return res;
            }
            return -res;
          }
        }
      );
    }
    else if (getSortColumn() == COLGENRE)
    {
      Collections.sort(getMedias(),
        new Comparator<MediaReference>()
        {
          public int compare(MediaReference o1, MediaReference o2)
          {
            int res = compareStrings(o1.getGenre(), o2.getGenre());
            if (res == 0)
            {
              res = o1.getTrackNum() - o2.getTrackNum();
            }
            if (getSortDir() == SWT.UP)
            {
              return res;
            }
            return -res;
          }
        }
      );
    }
    else if (getSortColumn() == COLTRACKNUM)
    {
      Collections.sort(getMedias(),
        new Comparator<MediaReference>()
        {
          public int compare(MediaReference o1, MediaReference o2)
          {
            // Sorts on track number alone, negated for any direction other than SWT.UP.
            int res = o1.getTrackNum() - o2.getTrackNum();
            if (getSortDir() == SWT.UP)
            {
              return res;
            }
            return -res;
          }
        }
      );
    }
  }

  protected void updateContextMenu()
  {
    // Play items and their separator are only offered for a single selection.
    if (getSelection().size() == 1)
    {
      addPlayItems(getContextMenu());
      new MenuItem(getContextMenu(), SWT.SEPARATOR);
    }

    // The acquire-license item needs MTPLib to be loaded. Synchronize, remove-from-dropped-files
    // and properties are always added, and the other items depend on system feature flags.
    if (MTPLib.isLoaded())
    {
      addAcquireLicenseItem(getContextMenu());
    }
    addSynchronizeItem(getContextMenu());

    if (SystemProperties.getInstance().hasFeatureSendTo())
    {
      addSendToItem(getContextMenu());
    }

    new MenuItem(getContextMenu(), SWT.SEPARATOR);

    if (SystemProperties.getInstance().hasFeatureShowHideMedia())
    {
      addShowHideItem(getContextMenu());
    }

    addRemoveFromDroppedFilesItem(getContextMenu());

    if (SystemProperties.getInstance().hasFeaturePlayList())
    {
      addPlayListItem(getContextMenu());
    }

    addPropertiesItem(getContextMenu());
  }

  protected void saveSettings()
  {
    ApplicationProperties appProperties = ApplicationProperties.getInstance();
    // Save sorting properties
    appProperties.setValue(SORTCOLATTNAME, String.valueOf(getSortColumn()));
    appProperties.setValue(SORTDIRATTNAME, String.valueOf(getSortDir()));
    appProperties.setValue(AUDIOVIDEOLIBLISTVISIBLE, String.valueOf(isListVisible()));
    appProperties.setValue(AUDIOVIDEOLIBSHOWALL, Boolean.toString(isShowAll()));
    // Save columns order
    String colsOrder = Arrays.toString(getMediaList().getColumnOrder()).replace(", ", ",");
    appProperties.setValue(AUDIOVIDEOLIBCOLSORDER,
      colsOrder.substring(1, colsOrder.length() - 1));
  }

  public Vector<String> getAllowedExtensions()
  {
    // Audio extensions come first, then video. A Vector keeps duplicates, so an extension in both
    // lists appears twice.
    Vector<String> allowedExt = new Vector<String>();
    allowedExt.addAll(AllowedExtensions.getAudio());
    allowedExt.addAll(AllowedExtensions.getVideo());
    return allowedExt;
  }

  public Vector<OutputType> getPossibleOutputs()
  {
    // Video is listed before Audio.
    Vector<OutputType> possibleOutputs = new Vector<OutputType>();

    possibleOutputs.add(OutputType.Video);
    possibleOutputs.add(OutputType.Audio);

    return possibleOutputs;
  }

  public void launchCurrent()
  {
    // Zero or several selected rows do nothing. Only one selected row starts the parent's player.
    if (getMediaList().getSelection().length == 1)
    {
      getParentUI().playerPlay();
    }
  }

  public String getManageFolderText()
  {
    return LocaleMessageManager.getInstance().getMessage("$ui.ManageFolders");
  }

  /**
   * Gives code that works with columns by index the status column position, which is 1.
   */
  protected int getCOLSTATUS()
  {
    return COLSTATUS;
  }

  /**
   * Each call builds a new event carrying this library and the given event type.
   */
  public MediaLibEvent getMediaLibEvent(int eventType)
  {
    return new AudioVideoLibEvent(this, eventType);
  }
}
