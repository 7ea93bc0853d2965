/*
 * Shows the current device's files in a lazily filled SWT tree with name, size, date and type
 * columns, and lets the user copy, paste, drag, move, rename, delete and create folders there.
 * When the device is ready, updateExplorer stores the device roots as the tree's FILES data and
 * sets the row count. The virtual tree then calls buildTree through SWT.SetData for each row it
 * needs; buildTree fills the row from its parent's FILES array and, for a folder, stores the
 * folder's sorted children as that row's own FILES array. Copy, drag and delete first call
 * buildSelectedFilesIndexes, which records the common parent item, its files, and the selected
 * files and paths in shared fields that the later drop, move and remove steps read. After a task
 * finishes in a progress dialog, each affected folder gets a recomputed FILES array and is reset
 * with removeAll and setItemCount, so SWT rebuilds its rows; expanded folders are remembered in
 * expandedItems, and column widths and sorting in ApplicationProperties.
 */
package com.galretia.userinterface.devicepane2;

import com.galretia.basetype.TransferOptions;
import com.galretia.datadispatcher.IFile;
import com.galretia.datadispatcher.JavaFile;
import com.galretia.datadispatcher.MTPFile;
import com.galretia.persistentmodel.DeviceInstance;
import com.galretia.persistentmodel.medias.MediaReference;
import com.galretia.userinterface.devicepane.FilesTask.CopyFilesTask;
import com.galretia.userinterface.devicepane.FilesTask.MoveFilesTask;
import com.galretia.userinterface.devicepane.FilesTask.RemoveFilesTask;
import com.galretia.userinterface.dialogs.ProgressDialog;
import com.galretia.userinterface.dialogs.TextInputDialog;
import com.galretia.userinterface.uimain.MainEditorUI;
import com.galretia.userinterface.util.Skinner;
import com.galretia.userinterface.util.UIConstant;
import com.galretia.userinterface.util.UIUtil;
import com.galretia.utils.AllowedExtensions;
import com.galretia.utils.ApplicationProperties;
import com.galretia.utils.FileHelper;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.SystemProperties;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TreeEditor;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TreeEvent;
import org.eclipse.swt.events.TreeListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Every method touches SWT widgets, so instances are driven by events on the display thread. The
 * selection fields filled when a drag or copy starts are read again when the drop and the tree
 * refresh happen.
 */
public final class DeviceFileExplorer implements IDeviceBrowser
{
  /**
   * Column indexes. The same numbers index treeCols in fillDeviceExplorerPane, tree.getColumns()
   * in changeLanguage and the stored sort column, so the columns must keep being created in this
   * order.
   */
  private static final int COLNAME = 0;
  private static final int COLSIZE = 1;
  private static final int COLDATE = 2;
  private static final int COLTYPE = 3;
  private static final int NBCOLUMNS = 4;
  
  /**
   * Default widths paired with the ApplicationProperties keys under which addTableColumn reads
   * each column's width and stores it again on every resize.
   */
  private static final int COLTITLEDEFAULTWIDTH = 250;
  private static final String COLTITLEATTNAME = "DC_TITLECOLSIZE";
  private static final int COLSIZEDEFAULTWIDTH = 70;
  private static final String COLSIZEATTNAME = "DC_SIZECOLSIZE";
  private static final int COLDATEDEFAULTWIDTH = 150;
  private static final String COLDATEATTNAME = "DC_DATECOLSIZE";
  private static final int COLTYPEDEFAULTWIDTH = 75;
  private static final String COLTYPEATTNAME = "DC_TYPECOLSIZE";
  /**
   * Keys for the persisted sort column index and the SWT.UP or SWT.DOWN direction, written by the
   * header click listener and read back in fillDeviceExplorerPane.
   */
  private static final String SORTCOLATTNAME = "DC_SORTCOL";
  private static final String SORTDIRATTNAME = "DC_SORTDIR";
  /**
   * Current sort state read by sortFiles. sortDir holds SWT.UP or SWT.DOWN, but getSortDir ignores
   * it on Mac.
   */
  private int sortDir = SWT.UP;
  private int sortColumn = COLNAME;
  /**
   * Separator in expandedItems keys, between an item's text and its parent's text, or DATAKEYTREE
   * for a root.
   */
  private static final String TOKEN = "_#DD#_";
  /**
   * File kinds returned by getType from the extension: TYPE_UNKNOWN only for a null name, and
   * TYPE_OTHER when no extension list matches.
   */
  private static final int TYPE_UNKNOWN = -1;
  private static final int TYPE_OTHER = 0;
  private static final int TYPE_AUDIO = 1;
  private static final int TYPE_VIDEO = 2;
  private static final int TYPE_IMAGE = 3;
  private static final int TYPE_TEXT = 4;
  
  /**
   * Keys for setData and getData: FILES holds the IFile[] children of the tree or of an item,
   * IFILE holds the IFile that an item shows, and TREE is used as the parent part of root
   * expansion keys.
   */
  private static final String DATAKEYFILES = "FILES";
  private static final String DATAKEYIFILE = "IFILE";
  private static final String DATAKEYTREE = "TREE";

  /**
   * Longest name the inline rename editor accepts.
   */
  private static final int MAXNAMELENGTH = 128;
  /**
   * Divisors for the drag-over hit zones of a row: its top quarter, at or above y + height/4, and
   * its bottom quarter, below y + 3*height/4.
   */
  private static final int DIGIT3 = 3;
  private static final int DIGIT4 = 4;

  private DeviceUI2 deviceUI;
  /**
   * Indexes, within parentItem, of the items last passed to buildSelectedFilesIndexes.
   */
  private Vector<Integer> selectedFilesIndexes = new Vector<Integer>();
  /**
   * These fields are filled together by buildSelectedFilesIndexes: the selected items, their
   * IFiles, their absolute paths and parentItem, their common parent. Drag data, drop checks and
   * removal all read them, so they describe the last selection that was built, which may not be
   * the current one.
   */
  private Vector<TreeItem> vSelectedItems = new Vector<TreeItem>();
  /**
   * FILES array of parentItem at the last buildSelectedFilesIndexes call; the refresh after a
   * remove or move subtracts the processed files from it.
   */
  private IFile[] allFiles = null;
  private IFile[] selectedFiles = null;
  private String[] selectedFilesPaths = null;
  private TreeItem parentItem = null;
  private Vector<IFile> vSelectedFiles = new Vector<IFile>();
  // La cle est le nom du fichier suivi par "_#DD#_" suivi par le nom du fichier parent.
  private Vector<String> expandedItems = new Vector<String>();
  /**
   * True while Ctrl is held over the tree; getDetail turns a drop into a copy instead of a move
   * while it is set.
   */
  private boolean ctrlDown = false;
  /**
   * Set when a drag starts from this tree and cleared when it ends. It tells myDragOver and myDrop
   * that the dragged data is this tree's own selection rather than files from outside.
   */
  private boolean filesDragStarted = false;
  /**
   * System clipboard used by copyCurrent and pasteClipboard; it carries arrays of absolute path
   * strings through FileTransfer.
   */
  private Clipboard clipBoard;
  private Transfer[] transfers = {FileTransfer.getInstance()};
  /**
   * Pop-up menu whose items are disposed and rebuilt each time it is shown, so their enabled state
   * matches the selection at that moment.
   */
  private Menu contextMenu;

  /**
   * Clears ctrlDown only when Ctrl itself is released.
   */
  private Listener keyUpListener = new Listener()
  {
    public void handleEvent(Event event)
    {
      if(event.keyCode == SWT.CTRL)
        ctrlDown = false;
    }
  };
  
  /**
   * Every key press sets ctrlDown again, so pressing another key while Ctrl is held resets it to
   * false.
   */
  private Listener keyDownListener = new Listener()
  {
    public void handleEvent(Event event)
    {
      ctrlDown = event.keyCode == SWT.CTRL;
    }
  };    

  // L'arbre graphique.
  private Tree tree;
  /**
   * Places the inline rename Text over the name cell; activateTreeEditor disposes any previous
   * editor, so at most one is open.
   */
  private TreeEditor treeEditor;
  /**
   * Set by myDragOver. It is true when the pointer is in the insert-before or insert-after zone of
   * a row, so the drop goes to that row's parent. It is false when the pointer is over the middle
   * of a folder, so the drop goes into that folder.
   */
  private boolean insertBetweenFolder = false;
  private Composite mainGroup;
  /**
   * Becomes true once the default disk has been auto-expanded, or once something was already
   * expanded. After that, buildTree restores root expansion from expandedItems instead.
   */
  private boolean defaultExpandInit = false;

  /**
   * The clipboard is bound to the display of the device UI's top shell, which must exist when the
   * explorer is constructed.
   */
  public DeviceFileExplorer(MainEditorUI editorUI, DeviceUI2 deviceUI)
  {
    this.deviceUI = deviceUI;
    clipBoard = new Clipboard(this.deviceUI.getTopUI().getShell().getDisplay());
  }

  /**
   * Makes the tree a drag source for the given transfers. A drag is allowed only when the
   * selection is non-empty and all of its items share one parent.
   */
  protected void createFilesDragSource(Composite arbre,
                                       Transfer[] tabTransfer,
                                       int operations)
  {
    DragSource mydragSource = new DragSource(arbre, operations);
    mydragSource.setTransfer(tabTransfer);

    mydragSource.addDragListener(new DragSourceListener()
    {
      // Quand le drag commence
      public void dragStart(DragSourceEvent event)
      {
        // The selection is captured here through buildSelectedFilesIndexes, so dragSetData and
        // myDrop use the files as they were when the drag began.
        TreeItem[] selection = DeviceFileExplorer.this.tree.getSelection();
        if(selection != null && selection.length >= 1)
        {
          if (areSibling(selection))
          {
            event.doit = true;
            filesDragStarted = true;
            buildSelectedFilesIndexes(selection);
            return;
          }
        }
        // An empty selection, or one that mixes parents, cancels the drag.
        event.doit = false;
      }

      // Quand on depose et qu'il faut passer les donnees.
      public void dragSetData(DragSourceEvent event)
      {
        String[] dataFiles = null;
        // Pour les devices MTP et WPD, les donnees envoyees sont bidon :
        // le drag s'affiche mais les fichiers ne peuvent pas etre deposes.
        DeviceInstance deviceInst = deviceUI.getCurrentDeviceInstance();
        // Without a current device instance, dataFiles stays null and is replaced by the
        // invalid_data entry below.
        if(deviceInst != null)
        {
          if(deviceInst.getTransportId().equals("MTP") || deviceInst.getTransportId().equals("WPD"))
            dataFiles = new String[]{"invalid_data"};
          else
            dataFiles = selectedFilesPaths;
        }

        // An empty path list also becomes the invalid_data entry. This happens when the selection
        // was of roots, because buildSelectedFilesIndexes then left selectedFilesPaths null.
        if(dataFiles == null || dataFiles.length == 0)
          dataFiles = new String[]{"invalid_data"};

        event.data = dataFiles;
      }

      // Runs after a drop or a cancel. It resets the drag and Ctrl state; passing null clears the
      // index, file and item vectors and the file and path arrays, but leaves parentItem as it
      // was.
      public void dragFinished(DragSourceEvent event)
      {
        filesDragStarted = false;
        ctrlDown = false;
        buildSelectedFilesIndexes(null);
      }// dragFinished
    });
  }// createFilesDragSource

  /**
   * Registers the tree as a drop target: dragOver decides the allowed operation and drop performs
   * it.
   */
  private void createDropTarget(Composite arbre, Transfer[] tabTransfer,
                                int operations)
  {
    DropTarget maDropCible = new DropTarget(arbre, operations);
    maDropCible.setTransfer(tabTransfer);

    maDropCible.addDropListener(new DropTargetAdapter()
    {
      public void dragOver(DropTargetEvent evt)
      {
        myDragOver(evt);
      }// dragOver

      public void drop(DropTargetEvent evt)
      {
        myDrop(evt);
        // Reset after every drop, so the next drag is a move unless Ctrl is pressed again.
        ctrlDown = false;
      }// drop
    });
  }// createDropTarget

  /**
   * Adds a header click listener to each column. Clicking the sorted column flips the direction,
   * and clicking another column sorts by it ascending; the choice is saved and the explorer is
   * rebuilt.
   */
  private void setSortListeners()
  {
    for(int i = 0; i < tree.getColumns().length; i++)
    {
      tree.getColumns()[i].addListener(SWT.Selection,new Listener()
        {  
        
        public void handleEvent(Event e)
        {
          TreeColumn currentColumn = (TreeColumn)e.widget;
          int idx = tree.indexOf(currentColumn);
          if(sortColumn == idx)
          {
            if(sortDir == SWT.UP)
              sortDir = SWT.DOWN;
            else
              sortDir = SWT.UP;
          }
          else
          {
            sortColumn = idx;
            sortDir = SWT.UP;
          }
          
          // The header arrow shows the stored direction even on Mac, where getSortDir makes the
          // files sort ascending regardless.
          tree.setSortColumn(currentColumn);
          tree.setSortDirection(sortDir);
          ApplicationProperties.getInstance().setValue(SORTCOLATTNAME,String.valueOf(sortColumn));
          ApplicationProperties.getInstance().setValue(SORTDIRATTNAME,String.valueOf(sortDir));
          
          // Rebuilding through updateExplorer reloads the roots unsorted; buildTree sorts each
          // folder's children as the folder row is filled, so the new order appears as rows are
          // built again.
          updateExplorer();
        }
      });
    }  
  }
  
  /**
   * Disposes every item so that updateContextMenu can rebuild the menu from scratch each time it
   * opens.
   */
  private void clearContextMenu(final Menu menu)
  {
    if(menu == null)
      return;
    MenuItem[] menuItems = menu.getItems();
    for(int i = 0;i < menuItems.length;i++)
      menuItems[i].dispose();
  }

  /**
   * Builds the Copy, Paste, Rename, Delete and New Folder items, then enables each one from its
   * can* check against the tree selection and clipboard at the moment the menu opens.
   */
  private void updateContextMenu(final Menu contextMenu, MenuEvent evt)
  {
    //Copy
    MenuItem mnuitCopy = new MenuItem(contextMenu, SWT.PUSH);
    UIUtil.setMenuItemTextAccel(mnuitCopy, "$ui.Copy", UIConstant.ACCEL_COPY);
    mnuitCopy.setImage(UIUtil.getIcon(contextMenu.getShell().getDisplay(), "16-copy.png"));
    mnuitCopy.addSelectionListener(new SelectionAdapter()
      {
        public void widgetSelected(SelectionEvent event)
        {
          copyCurrent();
        }
      });

    //Paste
    MenuItem mnuitPaste = new MenuItem(contextMenu, SWT.PUSH);
    UIUtil.setMenuItemTextAccel(mnuitPaste, "$ui.Paste", UIConstant.ACCEL_PASTE);
    mnuitPaste.setImage(UIUtil.getIcon(contextMenu.getShell().getDisplay(), "16-paste.png"));
    mnuitPaste.addSelectionListener(new SelectionAdapter()
      {
        public void widgetSelected(SelectionEvent event)
        {
          pasteClipboard();
        }
      });

    //Separator
    new MenuItem(contextMenu, SWT.SEPARATOR);

    //Renommer
    MenuItem mnuitRename = new MenuItem(contextMenu, SWT.PUSH);
    UIUtil.setMenuItemTextAccel(mnuitRename, "$ui.RenameButton", SWT.F2);
    mnuitRename.addSelectionListener(new SelectionAdapter()
      {
        public void widgetSelected(SelectionEvent event)
        {
          renameSelectedFile();
        }
      });

    //Delete
    MenuItem mnuitRemove = new MenuItem(contextMenu, SWT.PUSH);
    UIUtil.setMenuItemTextAccel(mnuitRemove, "$ui.Delete", UIConstant.ACCEL_DEL);
    mnuitRemove.setImage(UIUtil.getIcon(contextMenu.getShell().getDisplay(), "16-delete.png"));
    mnuitRemove.addSelectionListener(new SelectionAdapter()
      {
        public void widgetSelected(SelectionEvent event)
        {
          removeSelectedFiles();
        }
      });
    
    //Separator
    new MenuItem(contextMenu, SWT.SEPARATOR);
    
    //New Folder
    MenuItem mnuitFolder= new MenuItem(contextMenu, SWT.PUSH);
    mnuitFolder.setText(UIUtil.stripAccel("$ui.NewFolder"));
    mnuitFolder.addSelectionListener(new SelectionAdapter()
      {
        public void widgetSelected(SelectionEvent event)
        {
          createNewFolder();
        }
      });

    //Set menu entries status
    mnuitPaste.setEnabled(canPaste());
    mnuitRename.setEnabled(canRenameSelectedItems());
    mnuitCopy.setEnabled(canCopySelectedItems());
    mnuitRemove.setEnabled(canRemoveSelectedItems());
    mnuitFolder.setEnabled(canCreateNewFolder());
  }// updateContextMenu

  /**
   * Copies the vector into a new array in the same order; the result is stored as FILES data.
   */
  private IFile[] vectorToArray(Vector<IFile> vFiles)
  {
    IFile[] theFiles = new IFile[vFiles.size()];
    
    for(int i = 0; i < theFiles.length; i++)
      theFiles[i] = vFiles.get(i);
    return theFiles;
  }

  /**
   * Deletes the files only when a device is ready and the user confirms; an empty array does
   * nothing. The progress dialog is modal, so getVFiles is read only after it closes.
   */
  private void removeFilesFromItems(IFile[] selFiles)
  {
    if(selFiles.length < 1)
      return;
    
    DeviceInstance deviceInst = deviceUI.getCurrentDeviceInstance();
    if (deviceInst == null || !deviceInst.isReadyToSynchronize() || !(deviceUI.getTopUI().confirmRemoveFromDevice(deviceInst)))
      return;
    
    RemoveFilesTask removeFilesTask = new RemoveFilesTask(selFiles);
    ProgressDialog progressDlg =
      new ProgressDialog(
        deviceUI.getTopUI().getShell(),
        LocaleMessageManager.getInstance().getMessage("$ui.DevicePanelDeleteDialogTitle"),
        removeFilesTask);

    progressDlg.setWindowTrim(SWT.DIALOG_TRIM);
    progressDlg.setModality(SWT.APPLICATION_MODAL);
    progressDlg.setNoTopWindow(false);
    progressDlg.setAllowCancel(true);
    progressDlg.setCentered(true);
    progressDlg.setShowDetails("", false);
    
    progressDlg.open();

    // Only the files in getVFiles are taken out of parentItem's FILES. If it is empty, the tree
    // and the device state are left as they are.
    Vector vFiles = removeFilesTask.getVFiles();

    if(vFiles.size() > 0)
    {
      // updateAfterRemove edits parentItem, the parent captured by buildSelectedFilesIndexes, so
      // that call must have run on this same selection.
      updateAfterRemove(vFiles);
      deviceUI.getTopUI().getCheckDeviceTask().notifyContentChanged(deviceInst,false);
    }
  }// removeFilesFromItems

  /**
   * Moves the files into the folder shown by destItem inside a modal, cancellable progress dialog,
   * then refreshes both the source folder and the destination.
   */
  private void moveFilesFromItems(IFile[] selFiles, TreeItem destItem)
  {
    if(selFiles == null)
      return;
    if(selFiles.length < 1)
      return;

    // A null or disposed destination item yields a null file, and the move is skipped.
    IFile destIFile = getFileFromItem(destItem);
    if(destIFile != null)
    {
      DeviceInstance deviceInst = deviceUI.getCurrentDeviceInstance();
      MoveFilesTask moveFilesTask = new MoveFilesTask(selFiles, destIFile);
      ProgressDialog progressDlg =
        new ProgressDialog(
          deviceUI.getTopUI().getShell(),
          LocaleMessageManager.getInstance().getMessage("$ui.DevicePanelMoveDialogTitle"),
          moveFilesTask);

      progressDlg.setWindowTrim(SWT.DIALOG_TRIM);
      progressDlg.setModality(SWT.APPLICATION_MODAL);
      progressDlg.setNoTopWindow(false);
      progressDlg.setAllowCancel(true);
      progressDlg.setCentered(true);
      progressDlg.setShowDetails("", false);
      
      progressDlg.open();

      Vector vFiles = moveFilesTask.getVFiles();
      if(vFiles.size() > 0)
      {
        updateAfterMove(destItem, vFiles);
        deviceUI.getTopUI().getCheckDeviceTask().notifyContentChanged(deviceInst,false);
      }
    }
  }// moveFilesFromItems

  /**
   * Copies into destItem's folder and refreshes only the destination, because the source files
   * stay where they were.
   */
  private void copyFilesFromItems(IFile[] selFiles, TreeItem destItem)
  {
    if(selFiles == null)
      return;
    if(selFiles.length < 1)
      return;

    IFile destIFile = getFileFromItem(destItem);

    if(destIFile != null)
    {
      DeviceInstance deviceInst = deviceUI.getCurrentDeviceInstance();
      Vector vFiles = copyFiles(selFiles, destIFile);
      if(vFiles.size() > 0)
      {
        updateAfterCopy(destItem, vFiles);
        deviceUI.getTopUI().getCheckDeviceTask().notifyContentChanged(deviceInst,false);
      }
    }
  }// copyFilesFromItems

  /**
   * Runs CopyFilesTask in a modal, cancellable progress dialog and returns the task's file vector
   * once the dialog closes. Item copies, paste, external drops and transferSelectionToTargetDevice
   * all go through it.
   */
  private Vector copyFiles(IFile[] selFiles, IFile destIFile)
  {
      CopyFilesTask copyFilesTask = new CopyFilesTask(selFiles, destIFile);
      ProgressDialog progressDlg =
        new ProgressDialog(
          deviceUI.getTopUI().getShell(),
          LocaleMessageManager.getInstance().getMessage("$ui.DevicePanelCopyDialogTitle"),
          copyFilesTask);

      progressDlg.setWindowTrim(SWT.DIALOG_TRIM);
      progressDlg.setModality(SWT.APPLICATION_MODAL);
      progressDlg.setNoTopWindow(false);
      progressDlg.setAllowCancel(true);
      progressDlg.setCentered(true);
      progressDlg.setShowDetails("", false);
      
      progressDlg.open();

      return copyFilesTask.getVFiles();
  }// copyFiles

  /**
   * Wraps each path from the clipboard or a drop in a JavaFile and copies the results into
   * destItem's folder.
   */
  private void copyFilesFromFiles(String[] selFiles, TreeItem destItem)
  {
    IFile[] iselFiles = new IFile[selFiles.length];
    for(int i = 0; i < iselFiles.length; i++)
      iselFiles[i] = new JavaFile(selFiles[i]);

    copyFilesFromItems(iselFiles, destItem);
  }

  // selFiles contient les donnees qui n'ont pas ete supprimees.
  // justDeletedFilesVector les données qui ont ete supprimées.
  private void computeDataVectorsForRemovingItems(Vector<IFile> selFiles,
                                                  Vector<IFile> justDeletedFilesVector)
  {
    // removeAll matches with equals, so every entry equal to a processed file is dropped. When
    // allFiles is null, selFiles stays empty.
    if(allFiles != null)
    {  
      for(int i = 0; i < allFiles.length; i++)
        selFiles.add(allFiles[i]);
      selFiles.removeAll(justDeletedFilesVector);
    }
  }// computeDataVectorsForRemovingItems

  /**
   * A drop is a move by default; holding Ctrl turns it into a copy.
   */
  private int getDetail()
  {
    if(ctrlDown)
      return DND.DROP_COPY;
    else
      return DND.DROP_MOVE;
  }// getDetail

  // Verifie si les items ont tous le meme parent.
  private boolean areSibling(TreeItem[] selItems)
  {
    // A null or empty selection counts as siblings. Otherwise each item's parent is compared by
    // identity with the first item's parent, so several roots, whose parents are all null, are
    // siblings too.
    if(selItems == null || selItems.length <= 0)
      return true;
    TreeItem parentItem = selItems[0].getParentItem();
    for(int i = 1; i < selItems.length; i++)
    {
      if(selItems[i].getParentItem() != parentItem)
        return false;
    }
    return true;
  }// areSibling

  /**
   * Blocks a drop into one of the folders being dragged: returns true if dir equals any selected
   * file.
   */
  private boolean containsThisDirectory(IFile[] selFiles, IFile dir)
  {
    if(selFiles == null || selFiles.length == 0 || dir == null)
      return false;
    for(int i = 0; i < selFiles.length; i++)
      if(selFiles[i].equals(dir))
        return true;
    return false;
  }// containsThisDirectory;

  // On doit verifier que la dest n'est pas un sous dossier du dossier courant.
  // Dans ce cas il ne faut pas coller ni deposer.
  private boolean selectedFoldersContainsDestination(Vector<TreeItem> vSelectedItems,
                                                     TreeItem destinationItem)
  {
    // A null destination counts as contained, and so is refused, when the selected items sit
    // directly under a root. Any other null destination is allowed.
    if(destinationItem == null && this.parentItem != null &&
      this.parentItem.getParentItem() == null)
      return true;
    if(destinationItem == null)
      return false;

    // Si on se rend jusqu'a null, ca veut dire que la selection n'etait pas un de
    // ses ancetres et donc que le collage est pas un sous dossier de la selection.
    TreeItem cp = destinationItem.getParentItem();
    // The walk starts at the destination's parent; the case where the destination itself is
    // selected is caught by containsThisDirectory in destIsDifferent.
    while(cp != null)
    {
      if(vSelectedItems.contains(cp))
        return true;
      cp = cp.getParentItem();
    }
    return false;
  }// selectedFoldersContainsDestination

  // Cette fonction sert pour verifier si on a des directory dans la selection.
  private boolean containsDirectory(TreeItem[] selItems)
  {
    // canCopySelectedItems uses this to refuse copying folders.
    if(selItems != null && selItems.length > 0) 
    {
      for(int i = 0; i < selItems.length; i++)
      {
        IFile file = getFileFromItem(selItems[i]);
        if(file != null && file.isDirectory())
          return true;
      }
    }
    return false;
  }// containsDirectory

  /**
   * Returns the IFile that setItem stored, or null for a null, disposed or not yet built item.
   */
  private IFile getFileFromItem(TreeItem item)
  {
    if(item == null || item.isDisposed())
      return null;
    return (IFile)item.getData(DATAKEYIFILE);
  }// getFileFromItem

  // Vide le cache du device puis met a jour l'explorateur.
  public void rescan()
  {
    // When the device is not ready, only the explorer update runs.
    DeviceInstance deviceInst = deviceUI.getCurrentDeviceInstance();
    if (deviceInst != null && deviceInst.isReadyToSynchronize())
      deviceInst.flushCache();
    updateExplorer();
  }// rescan;

  // Met a jour le fileExplorer.
  public void updateExplorer()
  {
    // The tree is hidden when there is no device, or when the device is not ready to synchronize;
    // in that case the old rows are not reset. selectionChange runs in every case, so the actions
    // follow the new state.
    DeviceInstance deviceInst = deviceUI.getCurrentDeviceInstance();
    if (deviceInst == null)
    { 
      hideTree();
      selectionChange();
      return;
    }  
    
    if (deviceInst.isReadyToSynchronize())
    {
      // initTree replaces the root rows only when getRoots returns at least one root; otherwise
      // the previous rows stay.
      initTree(deviceInst);
      showTree();
    }
    else
      hideTree();
    
    selectionChange();
  }// updateExplorer

  private void selectionChange()
  {
    deviceUI.selectionChange();
  }// selectionChange

  /**
   * Removes the expansion key for this item. For example, a root shown as Card has the key
   * Card_#DD#_TREE, and a child Music under it has Music_#DD#_Card. Keys depend only on display
   * texts, so same-named folders under same-named parents share a key.
   */
  private void itemCollapsed(TreeItem item)
  {
    TreeItem parentItem = item.getParentItem();

    if(parentItem == null)
      expandedItems.remove(item.getText() + TOKEN + DATAKEYTREE);
    else
      expandedItems.remove(item.getText() + TOKEN + parentItem.getText());
  }// itemCollapsed

  /**
   * Adds a key in the same format as itemCollapsed. The tree listener and the double-click handler
   * both call it, so buildTree can restore expansion when rows are rebuilt. Each expansion adds
   * one entry, even if an equal key is already present.
   */
  private void itemExpanded(TreeItem item)
  {
    TreeItem parentItem = item.getParentItem();

    if(parentItem == null)
      expandedItems.add(item.getText() + TOKEN + DATAKEYTREE);
    else
      expandedItems.add(item.getText() + TOKEN + parentItem.getText());
  }// itemExpanded

  // root signifie que l'item n'a pas de parent et index doit quand meme etre pris en compte.
  private void setItem(TreeItem item, IFile file, int index, boolean root)
  {
    // Fills one row with its name, font, stored IFile and icon; size and type are added only for
    // files, and the date for every row except roots. index is the row's position among its
    // siblings and is compared with the device's default disk index only for roots.
    String name = file.getName();

    // A null name is shown as empty text, and the empty string is then used for the type lookups.
    if(name == null)
      name = "";

    item.setText(name);
    // setItem relies on a current device instance; updateExplorer fills the tree only when one
    // exists.
    DeviceInstance deviceInstance = deviceUI.getCurrentDeviceInstance();

    // Je met le drive en caracteres gras si c'est le drive par defaut du
    // device et si il y a au moins un autre disque.
    if(root && SystemProperties.getInstance().hasFeatureMultiDisk()
       && deviceInstance.getDiskIndex() == index
       && item.getParent() != null
       && !item.getParent().isDisposed()
       && item.getParent().getItemCount() > 1)
    {
      FontData fontData = item.getFont().getFontData()[0];
      fontData.setStyle(SWT.BOLD);
      item.setFont(new Font(deviceUI.getTopUI().getShell().getDisplay(),
                            fontData));
    }

    // getFileFromItem reads this back for every action on the row.
    item.setData(DATAKEYIFILE, file);

    // Roots get a device icon, a laptop when the device is the local computer, even when their
    // IFile is not a directory. Folders get the folder icon, and neither gets a size or type.
    if(file.isDirectory() || root)
    {
      if(root)
      {
        String devImage = "16-tab-device.png";
        if(deviceInstance.isLocalComputer())
          devImage = "devices/16-laptop.png";
        item.setImage(0, UIUtil.getIcon(tree.getDisplay(), devImage));
      }
      else
        item.setImage(0, UIUtil.getIcon(tree.getDisplay(), "16-folder.png"));
    }
    else
    {
      // Files get an icon by extension category, a short size string and a type label. For a.txt,
      // if the text list accepts txt, the label is the $ui.Text message followed by " (TXT)".
      item.setImage(0, computeIcon(getType(name)));
      item.setText(COLSIZE, computeString(file.length()));
      item.setText(COLTYPE, computeTypeString(name));
    }

    if(!root)//Pas la date du root, n'a pas de sens
      item.setText(COLDATE, computeString(file.lastModified()));
  }// setItem

  /**
   * Maps a getType value to its icon; TYPE_UNKNOWN, and any value not listed, gets the unknown
   * icon.
   */
  private Image computeIcon(int type)
  {
    switch(type)
    {
      case TYPE_OTHER :
        return UIUtil.getIcon(tree.getDisplay(), "16-item-other.png");
      case TYPE_AUDIO :
        return UIUtil.getIcon(tree.getDisplay(), "16-item-audio.png");
      case TYPE_VIDEO :
        return UIUtil.getIcon(tree.getDisplay(), "16-item-video.png");
      case TYPE_IMAGE :
        return UIUtil.getIcon(tree.getDisplay(), "16-item-image.png");
      case TYPE_TEXT :
        return UIUtil.getIcon(tree.getDisplay(), "16-item-text.png");
      default :
        return UIUtil.getIcon(tree.getDisplay(), "16-item-unknown.png");
    }
  }// computeIcon

  /**
   * The extension is everything after the last dot, or the whole name when there is no dot:
   * "track.mp3" gives "mp3" and "README" gives "README". The lists are tried in the order audio,
   * video, image, text, so an extension found in several lists takes the first match.
   */
  private int getType(String name)
  {
    String extension = "";
    if(name != null)
    {
      extension = name.substring(name.lastIndexOf('.') + 1);
      if(AllowedExtensions.containsAudio(extension,true))
        return TYPE_AUDIO;
      if(AllowedExtensions.containsVideo(extension,true))
        return TYPE_VIDEO;
      if(AllowedExtensions.containsImage(extension,true))
        return TYPE_IMAGE;
      if(AllowedExtensions.containsText(extension,true))
        return TYPE_TEXT;

      return TYPE_OTHER;
    }
    return TYPE_UNKNOWN;
  }// getType

  /**
   * The size is formatted with the locale manager's short size form.
   */
  private String computeString(long size)
  {
    return LocaleMessageManager.getInstance().getShortSize(size);
  }

  private String computeString(Date date)
  {
    return LocaleMessageManager.getInstance().getUserDateTimeString(date);
  }

  /**
   * A name without a dot uses the whole name as its extension, so "README" ends its label with "
   * (README)".
   */
  private String computeTypeString(String name)
  {
    int type = getType(name);
    String extension = "";
    
    if(name != null)
      extension = name.substring(name.lastIndexOf('.') + 1);
    if(extension == null)
      extension ="";

    String typeString = "";

    switch(type)
    {
      case TYPE_OTHER :
        typeString = LocaleMessageManager.getInstance().getMessage("$ui.Other");
        break;
      case TYPE_AUDIO :
        typeString = LocaleMessageManager.getInstance().getMessage("$ui.Audio");
        break;
      case TYPE_VIDEO :
        typeString = LocaleMessageManager.getInstance().getMessage("$ui.Video");
        break;
      case TYPE_IMAGE :
        typeString = LocaleMessageManager.getInstance().getMessage("$ui.Image");
        break;
      case TYPE_TEXT :
        typeString = LocaleMessageManager.getInstance().getMessage("$ui.Text");
        break;
      case TYPE_UNKNOWN :
      default :
        typeString = LocaleMessageManager.getInstance().getMessage("$ui.Unknown");
        break;
    }

    typeString += " (" + extension.toUpperCase() + ")";
    return typeString;
  }// computeTypeString

  /**
   * Case-insensitive comparison that treats null as empty, so a null name sorts first in ascending
   * order.
   */
  private int compareStrings(String s1, String s2)
  {
    if(s1 == null)
      s1 = "";
    if(s2 == null)
      s2 = "";
    return s1.compareToIgnoreCase(s2);
  }// compareStrings

  /**
   * Three-way comparison of file lengths: -1, 0 or 1.
   */
  private int compareLong(long l1, long l2)
  {
    if(l1 < l2)
      return -1;
    if(l1 == l2)
      return 0;
    return 1;
  }// compareLong

  /**
   * A missing date on either side compares equal, so such files fall back to the next key in the
   * size and date sorts.
   */
  private int compareDate(Date d1, Date d2)
  {
    if(d1 == null || d2 == null)
      return 0;
    return d1.compareTo(d2);
  }// compareDate

  /**
   * Sorts the array in place by copying it into a vector, sorting the vector and copying the
   * result back. A null or empty array is left alone.
   */
  private void sortFiles(IFile[] files)
  {
    if(files == null || files.length == 0)
      return;
    Vector<IFile> vFiles = new Vector<IFile>();

    for(int i = 0; i < files.length; i++)
      vFiles.add(i, files[i]);

    sortFiles(vFiles);

    for(int i = 0; i < files.length; i++)
      files[i] = vFiles.get(i);
  }// sortFiles

  /**
   * Picks a comparator from sortColumn and negates its result unless getSortDir is SWT.UP; a
   * stored column outside 0 to 3 leaves the order unchanged. Collections.sort is stable, so files
   * that compare equal keep their listing order.
   */
  private void sortFiles(Vector<IFile> files)
  {
    if(sortColumn == COLNAME)
    {
      // Sort the item on alphabetical order.
      Collections.sort(files, new Comparator<IFile>()
      {
        public int compare(IFile f1, IFile f2)
        {
          // Name only, with no secondary key.
          int comp = compareStrings(f1.getName(), f2.getName());
          if(DeviceFileExplorer.this.getSortDir() == SWT.UP)
            return comp;
          return -comp;
        }
      });
    }
    else
    if(sortColumn == COLSIZE)
    {
      // Sort the item on size.
      Collections.sort(files, new Comparator<IFile>()
      {
        public int compare(IFile f1, IFile f2)
        {
          // Size, then name, then date. For example, two 4 KB files b.txt and A.txt sort A.txt
          // first in ascending order, because names compare case-insensitively.
          int comp = compareLong(f1.length(), f2.length());
          if(comp == 0)
            comp = compareStrings(f1.getName(), f2.getName());
          if(comp == 0)
            comp = compareDate(f1.lastModified(), f2.lastModified());
          if(DeviceFileExplorer.this.getSortDir() == SWT.UP)
            return comp;
          return -comp;
        }
      });
    }
    else
    if(sortColumn == COLDATE)
    {
      // Sort the item on date.
      Collections.sort(files, new Comparator<IFile>()
      {
        public int compare(IFile f1, IFile f2)
        {
          // Date, then name.
          int comp = compareDate(f1.lastModified(), f2.lastModified());
          if(comp == 0)
            comp = compareStrings(f1.getName(), f2.getName());
          if(DeviceFileExplorer.this.getSortDir() == SWT.UP)
            return comp;
          return -comp;
        }
      });
    }
    else
    if(sortColumn == COLTYPE)
    {
      //Sort the item on type.
      Collections.sort(files, new Comparator<IFile>()
      {
        public int compare(IFile f1, IFile f2)
        {
          // Compares the extension text (the part after the last dot, or the whole name), not the
          // localized type label. Files with equal extensions keep their order.
          String name1 = f1.getName().substring(f1.getName().lastIndexOf('.') + 1);
          String name2 = f2.getName().substring(f2.getName().lastIndexOf('.') + 1);
          int comp = compareStrings(name1, name2);
          if(DeviceFileExplorer.this.getSortDir() == SWT.UP)
            return comp;
          return -comp;
        }
      });
    }
  }

  /**
   * Creates a column that cannot be moved; its width comes from getIntValue with width as the
   * default. Every resize writes the new width back under attName.
   */
  private TreeColumn addTableColumn(Tree tree, int style, int width, final String attName)
  {
    TreeColumn tc = new TreeColumn(tree, style);
    tc .setMoveable(false);
    tc.setWidth(ApplicationProperties.getInstance().getIntValue(width, attName));
    tc.addControlListener(new ControlAdapter()
    {
      public void controlResized(ControlEvent e)
      {
        ApplicationProperties.getInstance().setValue(attName,
            Integer.toString(((TreeColumn)e.widget).getWidth()));
      }//controlResized
    });
    return tc;
  }// addTableColumn

  // Fills selFiles with the files already under tiItem, followed by the
  // newly added files.
  private void computeDataVectorsForAddingItems(TreeItem tiItem,
                                                Vector<IFile> justCopiedFiles,
                                                Vector<IFile> selFiles)
  {
    // A null or disposed item leaves selFiles empty.
    if(tiItem == null || tiItem.isDisposed())
      return;

    IFile[] tracks = null;

    // The else branch covers a folder built with no children, whose FILES data buildTree never
    // set.
    tracks = (IFile[])tiItem.getData(DATAKEYFILES);

    if(tracks != null)
    {
      for(int i = 0; i < tracks.length; i++)
        selFiles.add(tracks[i]);

      for(int i = 0; i < justCopiedFiles.size(); i++)
        selFiles.add(justCopiedFiles.get(i));
    }
    else
    {
      for(int i = 0; i < justCopiedFiles.size(); i++)
        selFiles.add(justCopiedFiles.get(i));
    }
  }// computeDataVectorsForAddingItems

  /**
   * Empty means there is no FileTransfer path list on the clipboard, whatever other formats it
   * holds.
   */
  private boolean clipBoardIsEmpty()
  {
    String[] datas = (String[])clipBoard.getContents(FileTransfer.getInstance());
    return (datas == null || datas.length == 0);
  }

  /**
   * Copies only sibling selections, placing their absolute paths on the clipboard as FileTransfer
   * data in place of the old contents. Roots yield no paths because their parentItem is null, so
   * the clipboard is left unchanged for them.
   */
  public void copyCurrent()
  {
    TreeItem[] sel = tree.getSelection();
    if(sel != null && sel.length > 0 && areSibling(sel))
    {
      // Construction des donnees a stocker dans le presse papier.
      buildSelectedFilesIndexes(sel);
      String[] strSelFiles = selectedFilesPaths;

      // Placement des donnees dans le presse papier.
      if(strSelFiles != null && strSelFiles.length > 0)
      {
        clipBoard.clearContents();
        clipBoard.setContents(new Object[]{strSelFiles}, transfers);
      }

      // Clears only the index vector; selectedFiles, the paths and parentItem still describe the
      // copied selection.
      setSelectedFilesIndexes(null);
    }
  }// copyCurrent

  /*************************************************************************************
   * Colle le contenu du presse papier dans le dossier selectionne.
   **************************************************************************************/
  public void pasteClipboard()
  {
    // The destination is the single selected folder, or the parent folder of a single selected
    // file. Any other selection pastes nothing.
    TreeItem destItem = getItemForPaste();

    if(destItem != null && getFileFromItem(destItem) != null)
    {
      // Construction des datas du presse papier.
      String[] strCopyFiles =
        (String[])clipBoard.getContents(FileTransfer.getInstance());

      // The clipboard is cleared after the paste, so each copy can be pasted only once.
      if(strCopyFiles != null && strCopyFiles.length > 0)
      {
        // Copie vers le bon repertoire.
        copyFilesFromFiles(strCopyFiles, destItem);
        clipBoard.clearContents();
      }
    }

    selectionChange();
  }// pasteClipboard

  /**
   * On Mac, files always sort ascending, whatever sortDir holds.
   */
  private int getSortDir()
  {
    if (SystemProperties.isMac())
      return SWT.UP;
    
    return sortDir;
  }
 
  /**
   * null clears the current vector in place. A non-null vector replaces the field and is then
   * shared with the caller.
   */
  private void setSelectedFilesIndexes(Vector<Integer> files)
  {
    if(files == null)
      this.selectedFilesIndexes.clear();
    else
      this.selectedFilesIndexes = files;
  }
  
  /**
   * Opens an inline Text over the item's name after closing any open editor. Enter renames through
   * changeItemText, and Escape or loss of focus closes the editor without renaming.
   */
  private void activateTreeEditor(final TreeItem item)
  {
    Control oldEditor = treeEditor.getEditor();
    if(oldEditor != null)
      oldEditor.dispose();
    
    if(item != null)
    {
      final Text text = new Text(tree, SWT.NONE);
      text.setText(item.getText());
      text.addFocusListener(new FocusAdapter()
        {
          // Losing focus cancels the edit: the Text is dropped and the file name stays unchanged.
          public void focusLost(FocusEvent fe)
          {
            ((Text)treeEditor.getEditor()).dispose();
            deactivateTreeEditor();
          }
        });
      text.addKeyListener(new KeyAdapter()
        {
          public void keyPressed(KeyEvent event)
          {
            Text text = (Text)treeEditor.getEditor();
            switch(event.keyCode)
            {
              // Enter commits the typed name; if the rename fails, a warning is shown and the row
              // keeps its old text.
              case SWT.CR:
                changeItemText(item,text.getText());
                deactivateTreeEditor();
                break;
              case SWT.ESC:
                text.dispose();
                deactivateTreeEditor();
                break;
              default:
                ;
            }
          }
        });

      text.setTextLimit(MAXNAMELENGTH);
      // Keystrokes whose character UIUtil reports as prohibited in Windows file names are
      // rejected.
      text.addVerifyListener(new VerifyListener()
        {
          public void verifyText(VerifyEvent event)
          {
            event.doit = !UIUtil.isWindowsProhibitedCharacter(event.character);
          }
        });
      text.selectAll();
      text.setFocus();
      
      // While an editor is attached, canRemoveSelectedItems returns false; selectionChange
      // refreshes the actions to reflect this.
      treeEditor.setEditor(text, item);
      selectionChange();
    }
  }
  
  /**
   * Disposes and detaches the current editor; does nothing when no editor is open.
   */
  private void deactivateTreeEditor()
  {
    Control oldEditor = treeEditor.getEditor();
    if(oldEditor != null)
    {
      oldEditor.dispose();
      treeEditor.setEditor(null);
    } 
  }
  
  /**
   * Builds the pane: the tree and its columns, a context menu rebuilt on each opening, a drag
   * source and drop target for move and copy, then the tree and header listeners. Returns the
   * composite that holds the tree.
   */
  public Composite createUI(Composite parent)
  {
    GridData gridData;

    // Main group
    mainGroup = new Composite(parent, SWT.NONE);
    Skinner.getInstance().skinThis(".explorer", mainGroup);
    gridData = new GridData(GridData.FILL, GridData.FILL, true, true);
    mainGroup.setLayoutData(gridData);
    fillDeviceExplorerPane(mainGroup);

    //ContextMenu
    contextMenu = new Menu(parent.getShell(), SWT.POP_UP);
    contextMenu.addMenuListener(new MenuAdapter()
      {
        public void menuShown(MenuEvent evt)
        {
          clearContextMenu(contextMenu);
          updateContextMenu(contextMenu, evt);
        }// menuShown;
      });

    // Hide the context menu on lost focus
    parent.getShell().addFocusListener(new FocusAdapter()
      {
        public void focusLost(FocusEvent arg0)
        {
          if(contextMenu != null && !contextMenu.isDisposed())
            contextMenu.setVisible(false);
        }
      });

    // The same menu instance serves every opening; menuShown replaces its items each time.
    tree.setMenu(contextMenu);

    // le Drag & Drop

    final Transfer[] tabTransfers = {FileTransfer.getInstance()};
    // Both move and copy are allowed; getDetail chooses between them from the Ctrl state.
    int operations = DND.DROP_MOVE | DND.DROP_COPY;

    createFilesDragSource(tree, tabTransfers, operations);
    createDropTarget(tree, tabTransfers, operations);

    setListeners();
    setSortListeners();
    
    return mainGroup;
  }// createUI

  /**
   * The tree fills the composite through a FormLayout attached to all four edges. SWT.VIRTUAL
   * means rows are filled only through the SetData listener added in setListeners.
   */
  private void fillDeviceExplorerPane(Composite parent)
  {
    final FormLayout formLayout = new FormLayout();
    formLayout.marginWidth = 0;
    formLayout.marginHeight = 0;
    formLayout.spacing = 0;
    parent.setLayout(formLayout);
    
    int treeLayout = Skinner.getInstance().getStyleBits(".tree",parent,SWT.NONE);

    // L'arbre qui apparaitra seulement si un device est la.
    int style = SWT.VIRTUAL | treeLayout | SWT.FULL_SELECTION | SWT.MULTI;
    tree = new Tree(parent, style);
    Skinner.getInstance().skinThis(".tree",tree);
    treeEditor = new TreeEditor(tree);
    treeEditor.horizontalAlignment = SWT.LEFT;
    treeEditor.grabHorizontal = true;

    final FormData treeFormData = new FormData();
    treeFormData.top = new FormAttachment(0);
    treeFormData.left = new FormAttachment(0);
    treeFormData.bottom = new FormAttachment(100);
    treeFormData.right = new FormAttachment(100);
    tree.setLayoutData(treeFormData);

    TreeColumn[] treeCols= new TreeColumn[NBCOLUMNS];
    treeCols[COLNAME] = addTableColumn(tree, SWT.NONE, COLTITLEDEFAULTWIDTH, COLTITLEATTNAME);
    treeCols[COLNAME].setText(LocaleMessageManager.getInstance().getMessage("$ui.DCNameHeader"));
    treeCols[COLSIZE] = addTableColumn(tree, SWT.RIGHT, COLSIZEDEFAULTWIDTH, COLSIZEATTNAME);
    treeCols[COLSIZE].setText(LocaleMessageManager.getInstance().getMessage("$ui.SizeHeader"));
    treeCols[COLDATE] = addTableColumn(tree, SWT.NONE, COLDATEDEFAULTWIDTH, COLDATEATTNAME);
    treeCols[COLDATE].setText(LocaleMessageManager.getInstance().getMessage("$ui.DateHeader"));
    treeCols[COLTYPE] = addTableColumn(tree, SWT.NONE, COLTYPEDEFAULTWIDTH, COLTYPEATTNAME);
    treeCols[COLTYPE].setText(LocaleMessageManager.getInstance().getMessage("$ui.TypeHeader"));
    // The stored sort column and direction replace the defaults. The column is used directly as an
    // index into treeCols, so a stored value must lie between 0 and 3.
    sortColumn = ApplicationProperties.getInstance().getIntValue(sortColumn, SORTCOLATTNAME);
    sortDir = ApplicationProperties.getInstance().getIntValue(sortDir, SORTDIRATTNAME);
    
    tree.setSortColumn(treeCols[sortColumn]);
    tree.setSortDirection(getSortDir());
    tree.setHeaderVisible(true);
  }// fillDeviceExplorerPane

  /**
   * Wires the SetData callback of the virtual tree and the mouse, selection, expand/collapse, key
   * and focus listeners; createUI calls it after the tree exists.
   */
  private void setListeners()
  {
    // Ajout du listener qui construit a la demande suivant l'evenement SWT.SetData
    // (l'arbre est VIRTUAL : seuls les items necessaires sont construits).
    tree.addListener(SWT.SetData, new Listener()
                                     {
                                       public void handleEvent(Event event)
                                       {
                                         // event.index is the row's position under its parent,
                                         // which is also its index in the parent's FILES array.
                                         buildTree((TreeItem)event.item, event.index);
                                       }
                                     });  
    
    // Listener souris
    tree.addMouseListener(new MouseListener()
    {
      public void mouseDoubleClick(MouseEvent e)
      {
        // Double-clicking a folder toggles it and records the change in expandedItems;
        // double-clicking a row whose IFile is not a directory opens the rename editor.
        TreeItem item = tree.getItem(new Point(e.x, e.y));
        
        if(item != null)
        {
          IFile file = getFileFromItem(item);
          
          // Expand item
          if(file != null && file.isDirectory())
          {    
            if(item.getExpanded())
            {    
              // setExpanded does not fire the tree listener, so expandedItems is updated by hand
              // here.
              item.setExpanded(false);
              itemCollapsed(item);
            }  
            else
            {    
              item.setExpanded(true);
              itemExpanded(item);
            }  
          }  
          
          // Editor
          if(file != null && !file.isDirectory())
            activateTreeEditor(item);
        }  
      }// mouseDoubleClick
      
      public void mouseDown(MouseEvent event)
      {
        // Moving focus to the container also takes focus away from an open rename Text, which
        // cancels the edit.
        mainGroup.setFocus();
      }
    
      public void mouseUp(MouseEvent event)
      {
      }
    });
    
    tree.addSelectionListener(new SelectionAdapter()
    {
      public void widgetSelected(SelectionEvent se)
      {
        // Deactivate tree editor
        deactivateTreeEditor();
        
        // Any selection change closes the rename editor without applying the text, then refreshes
        // the actions.
        selectionChange();
      }
    });
    
    tree.addTreeListener(new TreeListener()
    {
      public void treeCollapsed(TreeEvent event)
      {
        TreeItem item= (TreeItem)event.item;
        itemCollapsed(item);
      }
      public void treeExpanded(TreeEvent event)
      {
        TreeItem item= (TreeItem)event.item;
        itemExpanded(item);
      }
    });
    
    // The key listeners track Ctrl, which decides between copy and move on drop.
    tree.addListener(SWT.KeyDown, keyDownListener);
    tree.addListener(SWT.KeyUp,keyUpListener);
      
    // Menu Focus listener.
    tree.addFocusListener(deviceUI.getFocusListenerHelper());
  }

  /**
   * Rebuilds parentItem from allFiles minus the deleted files, so both fields must still describe
   * the folder the deletion came from. removeAll followed by setItemCount drops every child row,
   * so SWT refills them through SetData.
   */
  private void updateAfterRemove(Vector<IFile> deletedTracks)
  {
    TreeItem tiParent = parentItem;
    Vector<IFile> selFiles = new Vector<IFile>();

    if(tiParent == null || tiParent.isDisposed())
      return;

    // Calcul des fichiers restants dans le parent.
    computeDataVectorsForRemovingItems(selFiles, deletedTracks);
    
    // With nothing left, FILES is cleared, so a later copy into this folder starts its list from
    // the copied files alone.
    if(selFiles.size() > 0)
    {  
      tiParent.setData(DATAKEYFILES, vectorToArray(selFiles));
      tiParent.removeAll();
      tiParent.setItemCount(selFiles.size());
    }
    else
    {  
      tiParent.setData(DATAKEYFILES, null);
      tiParent.removeAll();
      tiParent.setItemCount(0);
    }  
    
    selectionChange();
  }// updateAfterRemove

  /**
   * Removes the moved files from the source folder, parentItem, and appends them to the
   * destination list, which is then sorted; the source list keeps its previous order.
   */
  private void updateAfterMove(TreeItem destItem, Vector<IFile> movedFiles)
  {
    if(destItem == null || destItem.isDisposed())
      return;

    // === On enleve les fichiers du parent.
    Vector<IFile> parentFiles = new Vector<IFile>();
    computeDataVectorsForRemovingItems(parentFiles, movedFiles);

    // === On ajoute les fichiers a l'item destinataire et
    // ensuite on les trie et on les difuse. ===
    Vector<IFile> selFiles = new Vector<IFile>();
    // If destItem never had children stored, its new list holds just the moved files.
    computeDataVectorsForAddingItems(destItem, movedFiles, selFiles);
    sortFiles(selFiles);
    boolean parentBeforeChildren = false;
    if(parentItem == null || parentItem.isDisposed())
      return;
    
    // When one folder lies inside the other, removeAll on the ancestor disposes the descendant's
    // row, so the ancestor must be reset last. If parentItem is a root or an ancestor of destItem,
    // destItem is reset first; otherwise parentItem is.
    if(parentItem.getParentItem() == null)
      parentBeforeChildren = true;
    else
    if(destItem.getParentItem() != null)
    {
      TreeItem cp = destItem.getParentItem();
      
      while(cp != null)
      {
        if(cp == parentItem)
        {
          parentBeforeChildren = true;
          break;
        }
        cp = cp.getParentItem();
      }
    }
    
    if(parentBeforeChildren)
    {
      // Vecteur du destinataire.
      destItem.setData(DATAKEYFILES, vectorToArray(selFiles));
      destItem.removeAll();
      destItem.setItemCount(selFiles.size());
      
      // Vecteur du parent et des enfants;
      parentItem.setData(DATAKEYFILES,vectorToArray(parentFiles));
      parentItem.removeAll();
      parentItem.setItemCount(parentFiles.size());
    }
    else
    {
      parentItem.setData(DATAKEYFILES, vectorToArray(parentFiles));
      parentItem.removeAll();
      parentItem.setItemCount(parentFiles.size());
      
      // Vecteur du destinataire.
      destItem.setData(DATAKEYFILES,vectorToArray(selFiles));
      destItem.removeAll();
      destItem.setItemCount(selFiles.size());
    }
    
    selectionChange();        
  }// updateAfterMove

  /**
   * Appends the copied files to destItem's list, sorts it and rebuilds only that folder's rows.
   * createNewFolder also uses it to add a single new folder.
   */
  private void updateAfterCopy(TreeItem destItem, Vector<IFile> copiedFiles)
  {
    Vector<IFile> selFiles;

    if(destItem == null || destItem.isDisposed())
      return;

    // === On ajoute les fichiers a l'item destinataire et ensuite
    // on les trie et on les difuse. ===
    selFiles = new Vector<IFile>();
    computeDataVectorsForAddingItems(destItem, copiedFiles, selFiles);
    sortFiles(selFiles);
    // Vecteur du destinataire.
    destItem.setData(DATAKEYFILES, vectorToArray(selFiles));
    destItem.removeAll();
    destItem.setItemCount(selFiles.size());
    selectionChange();
  }// updateAfterCopy

  /************************************************************************************
  Fonction qui d&eacute;termine si on a le droit de deposer le dragAndDrop a cet endroit.
  Determine aussi l'effect en fonction de ce qui se passe.
  *************************************************************************************/
  private void myDragOver(DropTargetEvent evt)
  {
    // The drop starts as refused; detail is set only when a valid destination is found.
    if(FileTransfer.getInstance().isSupportedType(evt.currentDataType))
    {
      evt.feedback = DND.FEEDBACK_SCROLL;
      evt.detail = DND.DROP_NONE;

      TreeItem item = (TreeItem)evt.item;

      // For an internal drag over empty space, the drop is refused when there are several roots;
      // with a single root, the empty space maps to that root.
      if(filesDragStarted && item == null && tree.getItemCount() > 1)
        return;

      if(item == null)
        item = tree.getItem(0);

      IFile file = getFileFromItem(item);

      if(filesDragStarted)
      {
        // Display coordinates are mapped into the tree to find where the pointer falls inside the
        // row. For a 20-pixel row at y=100, up to 105 inserts before, above 115 inserts after, and
        // 105 to 115 drops into a folder or, for a file row, splits at 110 into before and after.
        Point point = mainGroup.getDisplay().map(null, tree, evt.x, evt.y);
        Rectangle bounds = item.getBounds();
        insertBetweenFolder = true;
        
        if(point.y <= (bounds.y + (bounds.height / DIGIT4)))
          evt.feedback |= DND.FEEDBACK_INSERT_BEFORE;
        else
        if(point.y > (bounds.y + ((DIGIT3 * bounds.height) / DIGIT4)))
          evt.feedback |= DND.FEEDBACK_INSERT_AFTER;
        else
        {
          if(file.isDirectory())
          {
            insertBetweenFolder = false;
            evt.feedback |= DND.FEEDBACK_EXPAND|DND.FEEDBACK_SELECT;
          }
          else
          {
            if(point.y <= (bounds.y + (bounds.height / 2)))
              evt.feedback |= DND.FEEDBACK_INSERT_BEFORE;
            else
              evt.feedback |= DND.FEEDBACK_INSERT_AFTER;
          } 
        } 

        // A drop into the middle of a row targets that row, or the parent of a file row.
        if(!insertBetweenFolder)
        {
          IFile itemFile = getFileFromItem(item);
          if(itemFile != null && !itemFile.isDirectory())
            item = item.getParentItem();

          if(destIsDifferent(item))
            evt.detail = getDetail();
        }         
        else 
        {
          // Allow drop on parentItem
          TreeItem parentItem = item.getParentItem();
          
          // A drop before or after a row targets that row's parent. For example, between two files
          // in Music the destination is Music, which destIsDifferent refuses when the files came
          // from Music.
          if(destIsDifferent(parentItem))
            evt.detail = getDetail();
        }  
      }
      else
      {
        // Drags from outside this tree are always offered as a copy.
        evt.detail = DND.DROP_COPY;
        evt.feedback = DND.FEEDBACK_EXPAND | DND.FEEDBACK_SCROLL | DND.FEEDBACK_SELECT;
      }  
    }
  }// myDragOver

  /**************************************************************************************
   * Depose les fichiers glisses dans un dossier du device, ou transmet le drop au      *
   * deviceUI s'il ne provient pas de cet arbre.                                          *
  ***************************************************************************************/
  private void myDrop(DropTargetEvent evt)
  {
    // For internal drags, the destination is found with the same rules as in myDragOver, using the
    // insertBetweenFolder flag it left behind, and evt.detail chooses move or copy. Other drops
    // are handed to deviceUI.onDrop.
    if(FileTransfer.getInstance().isSupportedType(evt.currentDataType))
    {
      if(filesDragStarted)
      {
        TreeItem destItem = (TreeItem)evt.item;

        if(destItem == null)
          destItem = tree.getItem(0);

        // selectedFiles was captured at dragStart and is null when the selection was of roots.
        IFile[] localSelFiles = selectedFiles;

        // On depose entre deux item.
        if(insertBetweenFolder)
          destItem = destItem.getParentItem();

        // A between-row drop next to a root has no parent and falls back to the first root.
        if(destItem == null)
          destItem = tree.getItem(0);

        if(destIsDifferent(destItem))
        {
          if(evt.detail == DND.DROP_MOVE)
            moveFilesFromItems(localSelFiles, destItem);
          else
            copyFilesFromItems(localSelFiles, destItem);
        }
      }
      else
        deviceUI.onDrop(evt);
    }
  }// myDrop

  /**
   * Opens the rename editor on the first selected item, so the selection must not be empty.
   */
  public void renameSelectedFile()
  {
    activateTreeEditor(tree.getSelection()[0]);
  }

  /**
   * Creates a folder, named through a text dialog, in the selected folder, in the parent of a
   * selected file, or in the first root when nothing is selected. A selection of more than one
   * item does nothing.
   */
  private void createNewFolder()//Cree un nouveau folder dans le device
  {
    if(tree.getSelectionCount() > 1)//Nouveau folder n'est disponible qu'avec une selection
      return;
    
    TextInputDialog textInputDialog = new TextInputDialog(
        deviceUI.getTopUI().getShell(),
        LocaleMessageManager.getInstance().getMessage("$ui.NewFolder"));
    textInputDialog.setLabel(LocaleMessageManager.getInstance().getMessage("$ui.NewFolderLabel"));
    TreeItem destTreeItem;
    if(tree.getSelectionCount() == 0)
      destTreeItem = tree.getItem(0);//Cree un folder en top level
    else
      destTreeItem = tree.getSelection()[0];
    
    if(destTreeItem == null || destTreeItem.isDisposed())
      return;
    
    IFile destFile = getFileFromItem(destTreeItem);
    if (destFile == null)
      return;
    
    // A file row with no parent falls back to the first root.
    if(!destFile.isDirectory())//Si l'on selectionne un fichier, on cree le dossier dans le parent
    {
      destTreeItem = destTreeItem.getParentItem();
      if(destTreeItem == null)
        destTreeItem = tree.getItem(0);
      destFile = getFileFromItem(destTreeItem);
    }
    
    if(textInputDialog.open() == SWT.OK)
    {
      // A null result leaves the tree unchanged. A new folder is otherwise merged into the sorted
      // list the same way a copied file is.
      IFile iFile = destFile.createNewFolder(textInputDialog.getText());
      if( iFile != null)
      {
        Vector<IFile> vIFile = new Vector<IFile>();
        vIFile.add(iFile);
        updateAfterCopy(destTreeItem, vIFile);
      }
    }
  }// createNewFolder
  
  /**
   * Copies external file paths into the folder under the drop point (the first root for empty
   * space), or into the parent of a file row; a file row without a parent ends the drop. The
   * clipboard is cleared afterwards, as in pasteClipboard.
   */
  public void dropFiles(String[] files,DropTargetEvent evt)
  {
    TreeItem destItem = (TreeItem)evt.item;

    if(destItem == null)
      destItem = tree.getItem(0);

    IFile destIFile = getFileFromItem(destItem);

    if(destIFile != null && !destIFile.isDirectory())
    {
      TreeItem destParent = destItem.getParentItem();
      if(destParent == null)
        return;
      
      destItem = destParent;
    }
    
    if(files != null && files.length > 0)
    {
      copyFilesFromFiles(files, destItem);
      clipBoard.clearContents();
    }
  }// dropFiles
  
  /**
   * Renames the device file. On success only the row text changes: the row's stored IFile is the
   * same object and the list is not sorted again. A missing IFile or a failed rename shows a modal
   * warning.
   */
  private void changeItemText(TreeItem listItem,String newText)
  {
    IFile itemFile = getFileFromItem(listItem);
    if(itemFile == null || !itemFile.rename(newText))
    {
      MessageBox messageBox = new MessageBox(
          deviceUI.getTopUI().getShell(),
          SWT.APPLICATION_MODAL | SWT.YES | SWT.ICON_WARNING);
      messageBox.setText(LocaleMessageManager.getInstance().getMessage("$ui.Warning"));
      messageBox.setMessage(LocaleMessageManager.getInstance().getMessage("$ui.FailedToRenameFile"));
      messageBox.open();
    }
    else
      listItem.setText(newText);
    selectionChange();
  }// changeItemText
  
  /**
   * Deletes only sibling selections. buildSelectedFilesIndexes fixes parentItem and allFiles,
   * which updateAfterRemove later uses to rebuild that folder.
   */
  private void removeSelectedFiles()
  {
    TreeItem[] selItems = tree.getSelection();
    if(areSibling(selItems))
    {
      buildSelectedFilesIndexes(selItems);
      removeFilesFromItems(selectedFiles);
    }
  }//removeSelectedFiles
  
  /************************************************************************************
  Construit l'item a la demande (evenement SWT.SetData) : seuls les items necessaires
  sont crees. Les enfants d'un dossier sont comptes pour que le "+" apparaisse.
  *************************************************************************************/
  private void buildTree(TreeItem item,int index)
  {
    TreeItem treeItem = item;
    TreeItem parentItem = treeItem.getParentItem();
    // Top-level rows read the tree's FILES, which are the roots. Deeper rows read their parent
    // item's FILES, set when that parent was built or rebuilt.
    IFile[] infoList = null;

    // Recuperation du vecteur de fichiers.
    if(parentItem == null)
      infoList = (IFile[])tree.getData(DATAKEYFILES);
    else
      infoList = (IFile[])parentItem.getData(DATAKEYFILES);

    // Construction de l'item.
    IFile file = infoList[index];

    if(file == null)
    {
      if(parentItem != null)
        parentItem.clear(index, true);//Sinon dessinent des items vides !!!
      else
        tree.clear(index, true);
    }
    else
    {
      setItem(treeItem, file, index, (parentItem == null));

      // Generation du sous arbre.
      if(file.isDirectory())
      {
        // Children are listed and sorted when the folder row is built, not when it is expanded.
        // The expander therefore appears only for folders with at least one child, and an empty
        // folder's FILES stays unset.
        IFile [] fileChildren = file.listFiles();
        if(fileChildren != null && fileChildren.length > 0)
        {
          sortFiles(fileChildren);
          treeItem.setData(DATAKEYFILES, fileChildren);
          treeItem.setItemCount(fileChildren.length);
          // On the first builds, roots auto-expand only the device's default disk, and only if
          // nothing is yet recorded as expanded. After that, roots follow expandedItems like other
          // rows.
          if (parentItem == null)
          {
            if (!defaultExpandInit)
            {
              // Si le volume ouvert est bien celui par defaut, qu'il n'y a rien d'autre d'expanded, 
              // je le prend c'est plus joli.
              if (deviceUI.getCurrentDeviceInstance().getDiskIndex() == index && 
                  getExpandedItems().isEmpty()) 
              {
                itemExpanded(treeItem);
                treeItem.setExpanded(true);
                defaultExpandInit = true;
              } 
              // S'il y a deja quelque chose d'expanded, l'expansion par defaut
              // n'est plus necessaire.
              else if (!getExpandedItems().isEmpty())
                defaultExpandInit = true;
            }
            else
              treeItem.setExpanded(expandedItems.contains(treeItem.getText() + TOKEN+ DATAKEYTREE));
          }
          // Verifie si la clé existe dans le tableau et l'applique si vrai
          else
            treeItem.setExpanded(expandedItems.contains(treeItem.getText() + TOKEN + parentItem.getText()));
        }
      }
    }
    // Each row build calls selectionChange, so the action state follows rows as they appear.
    selectionChange();
  }// buildTree

  /************************************************************************************************
  Reset des titres de colonnes localises
  **************************************************************************************************/
  public void changeLanguage()
  {
    // Resets the localized header texts by column index, then rebuilds so type labels and dates
    // are formatted again.
    TreeColumn[] tcs = tree.getColumns();
    tcs[COLNAME].setText(LocaleMessageManager.getInstance().getMessage("$ui.DCNameHeader"));
    tcs[COLSIZE].setText(LocaleMessageManager.getInstance().getMessage("$ui.SizeHeader"));
    tcs[COLDATE].setText(LocaleMessageManager.getInstance().getMessage("$ui.DateHeader"));
    tcs[COLTYPE].setText(LocaleMessageManager.getInstance().getMessage("$ui.TypeHeader"));
    updateExplorer();
  }// changeLanguage

  private void showTree()
  {
    tree.setVisible(true);
  }// showTree

  private void hideTree()
  {
    tree.setVisible(false);
  }// hideTree

  /**
   * Stores the roots as the tree's FILES and sets the row count; buildTree builds the rows lazily.
   * Null or empty roots leave the previous rows in place.
   */
  public void initTree(DeviceInstance portHandler)
  {
    //Obtient les racines du device
    IFile[] roots = portHandler.getRoots();

    if(roots != null && roots.length > 0)
    {
      tree.setData(DATAKEYFILES, roots);
      tree.removeAll();
      tree.setItemCount(roots.length);
    }
  }// initTree

  /**
   * Selects every visible row and refreshes the actions; a selection that mixes parents then
   * disables copy and delete.
   */
  public void selectAll()
  {
    tree.selectAll();
    tree.setFocus();
    selectionChange();
  }// selectAll

  // Renvoie true si destination n'est pas le parent a cause du rebuild.
  // ou si c'est pas un sous directory contenu dans une des selections.
  private boolean destIsDifferent(TreeItem destTreeItem)
  {
    // A destination is valid when it is not the source folder, not one of the dragged folders and
    // not inside one of them.
    return (destTreeItem != this.parentItem &&
            !containsThisDirectory(this.selectedFiles, getFileFromItem(destTreeItem)) &&
            !selectedFoldersContainsDestination(vSelectedItems, destTreeItem));
  }// destIsDifferent

  // Cette fonction sert pour choisir l'item du repertoire de collage.
  private TreeItem getItemForPaste()
  {
    // A file selected under a folder gives that folder; a file whose parent is missing or is not a
    // directory gives no destination.
    TreeItem item = null;
    TreeItem[] sel = tree.getSelection();

    if(sel == null || sel.length != 1)
      return null;

    IFile file = getFileFromItem(sel[0]);
    
    if(file == null)
      return null;
    
    // Si un directory est selectionne on le choisit.
    if(file.isDirectory())
    {
      item = sel[0];
    }
    else
    // Si c'est un fichier seulement l'item parent est valide.
    {
      item = sel[0].getParentItem();
      
      if(item == null)
        return null;
      
      file = getFileFromItem(item);
      
      if(file == null || !file.isDirectory())
        return null;
    } 
    
    return item;
  }// getItemForPaste

  /**
   * Clears every selection field, then, if the items have a parent, stores that parent, its FILES
   * array, the items' indexes, and the matching files, absolute paths and items. Items with no
   * parent, which are roots, leave everything empty. It assumes all items share the first item's
   * parent, which callers check with areSibling.
   */
  private void buildSelectedFilesIndexes(TreeItem[] currentSelItems)
  {
    IFile[] selFiles = null;
    String[] strSelFiles = null;

    this.selectedFilesIndexes.clear();
    this.selectedFiles = null;
    this.selectedFilesPaths = null;
    this.vSelectedFiles.clear();
    this.vSelectedItems.clear();

    if(currentSelItems != null && currentSelItems.length > 0)
    {
      this.parentItem = currentSelItems[0].getParentItem();

      if(this.parentItem == null)
        return;

      computeAllFiles();
      for(int i = 0; i < currentSelItems.length; i++)
        selectedFilesIndexes.add(parentItem.indexOf(currentSelItems[i]));

      if(allFiles != null && allFiles.length > 0 && selectedFilesIndexes.size() > 0)
      {
        // Construction des vecteurs et des quantites de data.
        selFiles = new IFile[selectedFilesIndexes.size()];
        strSelFiles = new String[selectedFilesIndexes.size()];
        for(int i = 0; i < selectedFilesIndexes.size(); i++)
        {
          // Indexes come from parentItem.indexOf, so each row maps to the same position in the
          // parent's FILES array that buildTree used for it. For example, selecting rows 0 and 2
          // takes allFiles[0] and allFiles[2].
          selFiles[i] = allFiles[selectedFilesIndexes.get(i).intValue()];
          vSelectedFiles.add(selFiles[i]);
          strSelFiles[i] = selFiles[i].getAbsolutePath();
          vSelectedItems.add(currentSelItems[i]);
        }
        this.selectedFilesPaths = strSelFiles;
        this.selectedFiles = selFiles;
      }
    }
  }// buildSelectedFilesIndexes

  /**
   * Copy needs a non-empty sibling selection with no folders in it; a selection whose first item
   * holds an MTPFile is refused.
   */
  public boolean canCopySelectedItems()
  {
    TreeItem[] sel = tree.getSelection();
    
    if(sel == null || sel.length <= 0)
      return false;

    IFile firstFile = getFileFromItem(sel[0]);
    if(firstFile instanceof MTPFile )
      return false;

    if(areSibling(sel))
    {
      if(containsDirectory(sel))
        return false;
      return true;
    }
    return false;
  }// canCopySelectedItems

  /**
   * Rename needs exactly one selected item that is not a root.
   */
  public boolean canRenameSelectedItems()
  {
    TreeItem[] sel = tree.getSelection();
    
    if(sel == null || sel.length != 1)
      return false;
    
    // Les racines ne peuvent pas etre renommees.
    if(sel[0].getParentItem() == null)
      return false;
    
    return true;
  }// canRenameSelectedItems

  /**
   * Delete is disabled while the rename editor is open. Otherwise it needs a non-empty sibling
   * selection whose first item is not a root.
   */
  public boolean canRemoveSelectedItems()
  {
    //Desactive la suppression pendant un renommage
    if (treeEditor.getEditor() != null)
      return false;
    
    TreeItem[] sel = tree.getSelection();
    
    if(sel == null || sel.length <= 0)
      return false;
    
    // Les racines ne peuvent pas etre supprimees.
    if(sel[0].getParentItem() == null)
      return false;
    
    return areSibling(sel);
  }// canRemoveSelectedItems

  /**
   * Paste is offered whenever the clipboard holds a path list, even if getItemForPaste then finds
   * no destination.
   */
  public boolean canPaste()
  {
    if(clipBoardIsEmpty())
      return false;
    return true;
  }// canPaste

  /**
   * New Folder is offered with exactly one selected item, or when the tree has a single root,
   * which createNewFolder uses when nothing is selected.
   */
  public boolean canCreateNewFolder()
  {
    if(tree.getSelectionCount() == 1 || tree.getItemCount() == 1)
      return true;
    return false;
  }// canCreateNewFolder

  /**
   * Reads parentItem's FILES array, so parentItem must be non-null here.
   */
  private void computeAllFiles()
  {
    allFiles = (IFile[])parentItem.getData(DATAKEYFILES);
  }// computeAllFiles

  public boolean getDragStarted()
  {
    return this.filesDragStarted;
  }

  /**
   * Returns the live vector, so a caller that changes it changes this explorer's expansion state.
   */
  public Vector<String> getExpandedItems()
  {
    return expandedItems;
  }
  
  /**
   * Replaces the vector of expansion keys; the change applies to rows as they are next built.
   */
  public void setExpandedItems(Vector<String> expandedItems)
  {
    this.expandedItems = expandedItems;
  }

  /**
   * @see com.galretia.userinterface.devicepane2.IDeviceBrowser#updateActiveActionOnSelectionChange(com.galretia.userinterface.devicepane2.DeviceActiveAction2)
   */
  public void updateActiveActionOnSelectionChange(DeviceActiveAction2 within)
  {
    // Every action requires a connected device; sync uses the same rule as copy.
    within.setDeleteEnabled(within.isConnected() && canRemoveSelectedItems());
    within.setRenameEnabled(within.isConnected() && canRenameSelectedItems());
    within.setRefreshEnabled(within.isConnected());
    within.setCopyEnabled(within.isConnected() && canCopySelectedItems());
    within.setPasteEnabled(within.isConnected() && canPaste());
    within.setSyncEnabled(within.isConnected() && canCopySelectedItems());
  }

  /**
   * @see com.galretia.userinterface.devicepane2.IDeviceBrowser#removeSelectionFromTargetDevice()
   */
  public boolean removeSelectionFromTargetDevice()
  {
    // Returns true whether or not anything was deleted.
    removeSelectedFiles();
    return true;
  }

  /**
   * @see com.galretia.userinterface.devicepane2.IDeviceBrowser#transferSelectionToTargetDevice()
   */
  public void transferSelectionToTargetDevice()
  {
    // Copies the selected device files into the user's documents folder, or into the application
    // data directory when no documents path is known. When at least one file was copied, it
    // notifies the target device's content change with true.
    if(!canCopySelectedItems())
      return;
    buildSelectedFilesIndexes(tree.getSelection());
    // Les fichiers vont dans le dossier documents du programme, que les mediatheques parcourent.
    String docs = SystemProperties.getInstance().getUserDocumentsPath();
    // A null result from checkAndCreate cancels the copy.
    String destPath = FileHelper.checkAndCreate(docs != null ? docs : SystemProperties.getUserApplicationDataDir());
    if(destPath != null && copyFiles(selectedFiles, new JavaFile(destPath)).size() > 0)
      deviceUI.getTopUI().getCheckDeviceTask().notifyContentChanged(getTargetDeviceInstance(), true);
  }

  /**
   * @see com.galretia.userinterface.devicepane2.IDeviceBrowser#transferMediasToTargetDevice(java.util.Collection, com.galretia.basetype.TransferOptions)
   */
  public void transferMediasToTargetDevice(Collection<MediaReference> subPanelMediaRefs, TransferOptions options)
  {
  }

  /**
   * @see com.galretia.userinterface.devicepane2.IDeviceBrowser#playerPlay()
   */
  public void playerPlay()
  {
  }//playerPlay

  /**
   * @see com.galretia.userinterface.devicepane2.IDeviceBrowser#getTargetDevice()
   */
  public String getTargetDevice()
  {
    return deviceUI.getTargetDevice();
  }//getTargetDevice

  /**
   * @see com.galretia.userinterface.devicepane2.IDeviceBrowser#getTargetDeviceInstance()
   */
  public DeviceInstance getTargetDeviceInstance()
  {
    return deviceUI.getTargetDeviceInstance();
  }//getTargetDeviceInstance

  /**
   * @see com.galretia.userinterface.devicepane2.IDeviceBrowser#isSynchronized(com.galretia.persistentmodel.medias.MediaReference)
   */
  public boolean isSynchronized(MediaReference mdR)
  {
    // Without a target device, nothing counts as synchronized.
    DeviceInstance deviceInst = getTargetDeviceInstance();
    if (deviceInst != null)
      return deviceInst.hasItem(mdR);
    else
      return false;
  }//isSynchronized

  @Override
  public void addCustomKeyListener(KeyListener keyListener)
  {
  }//addCustomKeyListener
}
