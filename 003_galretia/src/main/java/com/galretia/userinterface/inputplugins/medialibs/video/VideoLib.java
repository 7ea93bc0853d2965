package com.galretia.userinterface.inputplugins.medialibs.video;

import com.galretia.persistentmodel.medialibs.video.VideoLibDirectory;
import com.galretia.persistentmodel.medias.MediaReference;
import com.galretia.userinterface.events.medialibs.MediaLibEvent;
import com.galretia.userinterface.events.medialibs.VideoLibEvent;
import com.galretia.userinterface.inputplugins.medialibs.MediaLib;
import com.galretia.userinterface.medialibs.FilterTree;
import com.galretia.userinterface.util.Skinner;
import com.galretia.userinterface.util.ToolTipTracker;
import com.galretia.userinterface.util.UIUtil;
import com.galretia.utils.AllowedExtensions;
import com.galretia.utils.ApplicationProperties;
import com.galretia.utils.FileHelper;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.OutputType;
import com.galretia.utils.SystemProperties;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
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
 * This class manage the video libraries.
 */
public final class VideoLib extends MediaLib
{

   //
   // constants
   //

   /** Index of the title column. */
   private static final int COLTITLE = 0;

   /** Index of the status column. */
   private static final int COLSTATUS = 1;

   /** Index of the size column. */
   private static final int COLSIZE = 2;

   /** Index of the date column. */
   private static final int COLDATE = 3;

   /** Index of the type column. */
   private static final int COLTYPE = 4;

   /** Number of display columns. */
   private static final int NBCOLUMNS = 5;

   /** Default width of the title column. */
   private static final int COLTITLEDEFAULTWIDTH = 400;

   /** Default attribute name for title column size. */
   private static final String COLTITLEATTNAME = "VL_TITLECOLSIZE";

   /** Default width of the status column. */
   private static final int COLSTATUSDEFAULTWIDTH = 70;

   /** Default attribute name for status column size. */
   private static final String COLSTATUSATTNAME = "VL_STATUSCOLSIZE";

   /** Default width of the size column. */
   private static final int COLSIZEDEFAULTWIDTH = 70;

   /** Default attribute name for size column size. */
   private static final String COLSIZEATTNAME = "VL_SIZECOLSIZE";

   /** Default width of the date column. */
   private static final int COLDATEDEFAULTWIDTH = 150;

   /** Default attribute name for date column size. */
   private static final String COLDATEATTNAME = "VL_DATECOLSIZE";

   /** Default width of the type column. */
   private static final int COLTYPEDEFAULTWIDTH = 75;

   /** Default attribute name for type column size. */
   private static final String COLTYPEATTNAME = "VL_TYPECOLSIZE";

   /** Attribute name of the column used to sort medias list. */
   private static final String SORTCOLATTNAME = "VL_SORTCOL";

   /** Attribute name of the direction used to sort medias list. */
   private static final String SORTDIRATTNAME = "VL_SORTDIR";

   /** Attribute name of overall show all attribute for the video library. */
   public static final String VIDEOLIBSHOWALL = "VIDEOLIBSHOWALL";

   /** Attribute name of overall list visible attribute for the video library. */
   public static final String VIDEOLIBLISTVISIBLE = "VIDEOLIBLISTVISIBLE";

   /** Attribute name of columns order for video medias library list. */
   private static final String VIDEOLIBCOLSORDER = "VL_COLSORDER";

   //
   // constructor
   //

   /**
    * Constructor
    */
   public VideoLib()
   {
      super(SWT.NONE, 128);

      this.init(VideoLibDirectory.getInstance());
   }

   /**
    * Constructor
    * 
    * @param libDir directory to use for library content
    */
   public VideoLib(final VideoLibDirectory libDir)
   {
      super(SWT.NONE, 128);

      this.init(libDir);
   }

   /**
    * @param libDir directory to use for library content
    */
   private void init(final VideoLibDirectory libDir)
   {
      this.setMediaDir(libDir);

      // Show-all defaults to off when no value has been saved.
      this.setShowAll(ApplicationProperties.getInstance().getBooleanValue(false,
         VIDEOLIBSHOWALL));

      // The list is forced visible when the thumbnails feature is absent, even if the saved
      // setting says otherwise.
      this.setListVisible(ApplicationProperties.getInstance().getBooleanValue(true,
         VIDEOLIBLISTVISIBLE)
         ||
         !SystemProperties.getInstance().hasFeatureThumbnails());
   }

   /**
    * Update the filter group
    */
   @Override
   protected void fillFilterGroup()
   {

      // fill filter
      final String[] values = new String[]
         {
            LocaleMessageManager.getInstance().getMessage("$ui.AllFields"), // $NON-NLS-1$
            LocaleMessageManager.getInstance().getMessage("$ui.NameHeader"), // $NON-NLS-1$
            LocaleMessageManager.getInstance().getMessage("$ui.DateHeader") // $NON-NLS-1$
         };

      final Vector<String> mediaExtensions = AllowedExtensions.getVideo();

      // Slot 0 of both arrays is the "all types" entry, and the remaining slots hold the
      // extensions in the same order. For example, extensions [avi, mkv] give types ["", "avi",
      // "mkv"] and displayType ["All types", "AVI", "MKV"]. The empty type at slot 0 is what
      // isMediaVisible reads as "no extension filter".
      final String[] types = new String[mediaExtensions.size() + 1];
      final String[] displayType = new String[mediaExtensions.size() + 1];
      types[0] = ""; // $NON-NLS-1$
      displayType[0] = LocaleMessageManager.getInstance().getMessage("$ui.AllTypes"); // $NON-NLS-1$
      for (int i = 1; i < displayType.length; i++)
      {
         types[i] = mediaExtensions.get(i - 1);
         displayType[i] = mediaExtensions.get(i - 1).toUpperCase();
      }

      this.fillFilterGroup(values, types, displayType);
   }

   /**
    * Create the medias list component.
    * 
    * @param medialist container of the list
    */
   @Override
   protected void createListComp(final Composite medialist)
   {
      final ToolTipTracker ttt = ToolTipTracker.getInstance(medialist.getShell());

      final GridData gdMediaList = new GridData(SWT.FILL, SWT.FILL, true, true);

      final int stylebits = Skinner.getInstance().getStyleBits(".list", medialist, SWT.NONE); //$NON-NLS-1$

      final Tree tree = new Tree(medialist, stylebits | SWT.V_SCROLL | SWT.MULTI | SWT.NO_BACKGROUND
         | SWT.FULL_SELECTION | SWT.VIRTUAL);

      Skinner.getInstance().skinThis(".list", tree);//$NON-NLS-1$

      this.setMediaList(tree);

      tree.setLayoutData(gdMediaList);
      tree.setHeaderVisible(true);
      tree.addListener(SWT.SetData, new Listener() {
         //
         // implementation of 'Listener' interface
         //

         @Override
         public void handleEvent(final Event event)
         {
            final TreeItem item = (TreeItem)event.item;
            final int index = event.index;
            // end of update, ignore silently
            if (index < VideoLib.this.getMedias().size())
            {
               final MediaReference media = VideoLib.this.getMedias().get(index);
               // Update the item display
               VideoLib.this.updateVirtualItem(item, media);
            }
         }
      });

      // The columns must be created in the order of the COL constants. getColumns() in
      // changeLanguageNoFill returns them in creation order whatever the user's display order, and
      // the constants index into that array.
      final TreeColumn[] cols = new TreeColumn[NBCOLUMNS];

      cols[COLTITLE] = this.addTableColumn(tree, SWT.NONE, COLTITLEDEFAULTWIDTH, COLTITLEATTNAME);
      cols[COLTITLE].setText(LocaleMessageManager.getInstance().getMessage("$ui.NameHeader")); // $NON-NLS-1$

      cols[COLSTATUS] = this.addTableColumn(tree, SWT.NONE, COLSTATUSDEFAULTWIDTH,
         COLSTATUSATTNAME);
      cols[COLSTATUS].setText(LocaleMessageManager.getInstance().getMessage("$ui.Status")); // $NON-NLS-1$

      cols[COLSIZE] = this.addTableColumn(tree, SWT.RIGHT, COLSIZEDEFAULTWIDTH, COLSIZEATTNAME);
      cols[COLSIZE].setText(LocaleMessageManager.getInstance().getMessage("$ui.SizeHeader")); // $NON-NLS-1$

      cols[COLDATE] = this.addTableColumn(tree, SWT.NONE, COLDATEDEFAULTWIDTH, COLDATEATTNAME);
      cols[COLDATE].setText(LocaleMessageManager.getInstance().getMessage("$ui.DateHeader")); // $NON-NLS-1$

      cols[COLTYPE] = this.addTableColumn(tree, SWT.NONE, COLTYPEDEFAULTWIDTH, COLTYPEATTNAME);
      cols[COLTYPE].setText(LocaleMessageManager.getInstance().getMessage("$ui.TypeHeader")); // $NON-NLS-1$

      // The current sort column and direction serve as defaults when no value has been saved.
      this.setSortColumn(ApplicationProperties.getInstance().getIntValue(this.getSortColumn(),
         SORTCOLATTNAME));
      this.setSortDir(ApplicationProperties.getInstance().getIntValue(this.getSortDir(),
         SORTDIRATTNAME));

      // The saved order is applied only after all NBCOLUMNS columns exist, since it refers to
      // every column by its creation index.
      this.applyColumnsOrder(ApplicationProperties.getInstance().getValue(VIDEOLIBCOLSORDER));

      // The stored sort column is used as an array index here, so a saved value outside 0 to 4
      // throws at this line.
      tree.setSortColumn(cols[this.getSortColumn()]);
      tree.setSortDirection(this.getSortDir());

      tree.addSelectionListener(new SelectionAdapter() {
         //
         // implementation of 'SelectionAdapter' interface
         //

         @Override
         public void widgetSelected(final SelectionEvent e)
         {
            VideoLib.this.selectionChange();
         }

         @Override
         public void widgetDefaultSelected(final SelectionEvent e)
         {
            VideoLib.this.selectionChange();
         }
      });

      tree.addMouseListener(new MouseAdapter() {
         //
         // implementation of 'MouseAdapter' interface
         //

         @Override
         public void mouseDoubleClick(final MouseEvent e)
         {
            VideoLib.this.launchCurrent();
         }
      });

      // The context menu is attached only once the tree and its listeners exist.
      VideoLib.this.initContextMenu(tree);

      ttt.activateHoverHelp(tree);
   }

   /**
    * Change texts of UI without fill (for language change only)
    */
   @Override
   protected void changeLanguageNoFill()
   {
      // update media table headers
      final TreeColumn[] cols = this.getMediaList().getColumns();
      cols[COLTITLE].setText(LocaleMessageManager.getInstance().getMessage("$ui.NameHeader")); // $NON-NLS-1$
      cols[COLSTATUS].setText(LocaleMessageManager.getInstance().getMessage("$ui.Status")); // $NON-NLS-1$
      cols[COLSIZE].setText(LocaleMessageManager.getInstance().getMessage("$ui.SizeHeader")); // $NON-NLS-1$
      cols[COLDATE].setText(LocaleMessageManager.getInstance().getMessage("$ui.DateHeader")); // $NON-NLS-1$
      cols[COLTYPE].setText(LocaleMessageManager.getInstance().getMessage("$ui.TypeHeader")); // $NON-NLS-1$

      // update the filter values
      this.fillFilterGroup();

      // update the view
      this.getDialogContent().layout(true, true);
   }

   /**
    * Check if an item should be visible
    * 
    * @param media media of the item
    */
   @Override
   protected boolean isMediaVisible(final MediaReference media)
   {
      // Check the existence of the file.
      // If the file does not exist, do not show
      // The item in the media list
      final boolean fileExists = FileHelper.fileExist(media.getPath());

      // A media whose file no longer exists is hidden before any filter is evaluated, whatever the
      // folder or search.
      if (!fileExists)
      {
         return false;
      }

      boolean visible = true;

      // evaluate any filter on the current media
      final FilterTree filterTree = this.getFilterTree();
      if (filterTree != null)
      {
         final String f = filterTree.getCurrentFolder();

         // Medias of the Virtual folder
         final Collection<MediaReference> virtualMedias = this.getMediaDir().getFiles(
            "Virtual");

         // Use the current folder to filter the media displayed
         // in the library depending on the folder selected
         // In the Folder Tree View.
         if ((f != null)
            && (f.equals("Virtual")
               && (virtualMedias != null)
            && (virtualMedias.contains(media))
            ||
            FileHelper.isParentFolder(new File(f), new File(media.getPath()))))
         {
            visible = true;
         }
         else
            if (f != null)
            {
               visible = false;
            }

      }

      // Search filter applies only if visibility is not yet set to false by
      // media folder filter
      if (visible)
      {
         final String fileExt = this.getSearchFilter().getFilterTypeValue();

         // Values matched by the search filter
         final String[] filterValues =
            {
               media.getTitle(),
               LocaleMessageManager.getInstance().getUserDateTimeString(
                  new Date(media.getFileDate()))
         };

         // The search matches against the title and the date string shown in the date column. An
         // empty type accepts every extension, and an extension is compared without regard to
         // case.
         if (this.getSearchFilter().match(filterValues)
            && (fileExt.length() == 0 || media.getFileExt().equalsIgnoreCase(fileExt)))
         {
            visible &= true;
         }
         else
         {
            visible = false;
         }
      }

      return visible;
   }

   /**
    * Update virtual item
    * 
    * @param item item to update
    */
   @Override
   protected void updateItem(final TreeItem item, final MediaReference media)
   {
      // icons
      String iconsImages = "16-item-video"; //$NON-NLS-1$
      // Check if is copy protected and update the icon
      if (media.hasProtection())
      {
         //icon with DRM is 16-item-audio-drm.png or video-drm.png
         iconsImages += "-drm"; //$NON-NLS-1$
      }
      // The suffixes are appended in a fixed order, so a protected hidden media uses
      // "16-item-video-drm-disable.png". Hidden items are also drawn in gray.
      if (media.isHidden())
      {
         //icon with disable is 16-item-audio-disable.png or video-disable.png
         iconsImages += "-disable"; //$NON-NLS-1$
         item.setForeground(item.getDisplay().getSystemColor(SWT.COLOR_GRAY));
      }
      iconsImages += ".png"; //$NON-NLS-1$

      // The icon goes in the title column only. The other columns carry text alone.
      item.setImage(COLTITLE, UIUtil.getIcon(this.getMediaList().getDisplay(), iconsImages));

      // media name

      String mediaText = media.getTitle();
      // An empty title falls back to the file name, so the title column is blank only if the file
      // name is too.
      if (mediaText.equals("")) //$NON-NLS-1$
      {
         mediaText = new File(media.getPath()).getName();
      }
      item.setText(COLTITLE, mediaText);
      item.setData("TIP_TEXT", mediaText); // $NON-NLS-1$

      // The status column gets an empty extra text here. updateItemStatus fills it from the media.
      this.updateItemStatus(item, media, ""); //$NON-NLS-1$

      // SIZE
      final String size = LocaleMessageManager.getInstance().getShortSize(media.getFileSize());
      item.setText(COLSIZE, size);
      item.setData("TIP_TEXT2", size); // $NON-NLS-1$

      // Date
      final String date = LocaleMessageManager.getInstance().getUserDateTimeString(
         new Date(media.getFileDate()));
      item.setText(COLDATE, date);
      item.setData("TIP_TEXT3", date); // $NON-NLS-1$

      // Text Type
      String typeText = ""; //$NON-NLS-1$
      // Only type 2 gets a label. Any other type leaves the type column and its tip text empty.
      switch (media.getType())
      {
         // video
         case 2:
            final String mediaLabel = LocaleMessageManager.getInstance().getMessage("$ui.Video");
            typeText = mediaLabel + " (" + media.getTypeName() + ")";
            break;
      }
      item.setText(COLTYPE, typeText);
      item.setData("TIP_TEXT4", typeText); // $NON-NLS-1$

   }

   /**
    * Sort the list of current medias
    */
   @Override
   protected void sortMedias()
   {
      // A sort column outside the five known indices leaves the media order unchanged.
      if (this.getSortColumn() == COLTITLE)
      {
         this.sortOnTitle();
      }
      else
         if (this.getSortColumn() == COLSTATUS)
         {
            this.sortOnStatus();
         }
         else
            if (this.getSortColumn() == COLSIZE)
            {
               this.sortOnSize();
            }
            else
               if (this.getSortColumn() == COLDATE)
               {
                  this.sortOnDate();
               }
               else
                  if (this.getSortColumn() == COLTYPE)
                  {
                     this.sortOnType();
                  }
   }

   /**
    * Update context menu
    */
   @Override
   protected void updateContextMenu()
   {
      // Playback entries appear only for a single selection, which matches launchCurrent playing
      // only when exactly one item is selected.
      if (this.getSelection().size() == 1)
      {
         // playback
         this.addPlayItems(this.getContextMenu());
         // separator
         new MenuItem(this.getContextMenu(), SWT.SEPARATOR);
      }
      // synchronize
      this.addSynchronizeItem(this.getContextMenu());

      if (SystemProperties.getInstance().hasFeatureSendTo())
      {
         this.addSendToItem(this.getContextMenu());
      }

      if (SystemProperties.getInstance().hasFeatureShowHideMedia())
      {
         // separator
         new MenuItem(this.getContextMenu(), SWT.SEPARATOR);

         // show/hide medias
         this.addShowHideItem(this.getContextMenu());
      }

      // Menu item to remove from the library the items
      // which are in the dropped files folder
      this.addRemoveFromDroppedFilesItem(this.getContextMenu());
   }

   /**
    * Save user settings
    */
   @Override
   protected void saveSettings()
   {
      final ApplicationProperties props = ApplicationProperties.getInstance();

      // Sort column and direction are stored as decimal strings so that getIntValue in
      // createListComp can read them back.
      props.setValue(SORTCOLATTNAME, String.valueOf(this.getSortColumn()));
      props.setValue(SORTDIRATTNAME, String.valueOf(this.getSortDir()));

      props.setValue(VIDEOLIBLISTVISIBLE, String.valueOf(this.isListVisible()));

      props.setValue(VIDEOLIBSHOWALL, Boolean.toString(this.isShowAll()));

      // For example, getColumnOrder() {0, 2, 1, 3, 4} gives "[0, 2, 1, 3, 4]", then "[0,2,1,3,4]"
      // after the replace, and "0,2,1,3,4" once the substring drops the brackets.
      String colOrder = Arrays.toString(this.getMediaList().getColumnOrder()).replace(", ", ",");
      colOrder = colOrder.substring(1, colOrder.length() - 1);
      props.setValue(VIDEOLIBCOLSORDER, colOrder);
   }

   /**
    * Returns the authorized file extensions for this type of library
    * 
    * @return the authorized file extensions
    */
   @Override
   public Vector<String> getAllowedExtensions()
   {
      return AllowedExtensions.getVideo();
   }

   /**
    * Returns the possible outputs for the media
    * @return the output types
    */
   @Override
   public Vector<OutputType> getPossibleOutputs()
   {
      final Vector<OutputType> outputs = new Vector<OutputType>();
      outputs.add(OutputType.Video);
      outputs.add(OutputType.Audio);
      return outputs;
   }

   /**
    * Launch current  selected media
    */
   @Override
   public void launchCurrent()
   {
      // play if only one selected
      if (this.getMediaList().getSelection().length == 1)
      {
         this.getParentUI().playerPlay();
      }
   }

   /**
    * Returns the text for the manage folder menu item
    * @return the manage folder text
    */
   @Override
   public String getManageFolderText()
   {
      return LocaleMessageManager.getInstance().getMessage("$ui.ManageFoldersVideo");
   }

   @Override
   protected int getCOLSTATUS()
   {
      // Gives the base class the status column's creation index, which must stay equal to the
      // position where that column is created.
      return COLSTATUS;
   }

   @Override
   public MediaLibEvent getMediaLibEvent(final int eventID)
   {
      // Events for this library carry the VideoLibEvent type so that listeners can tell them apart
      // from other libraries.
      return new VideoLibEvent(this, eventID);
   }

}
