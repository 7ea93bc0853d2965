package com.galretia.userinterface.devicepane;

import com.galretia.datadispatcher.IFile;
import com.galretia.datadispatcher.JavaFile;
import com.galretia.interfaces.IDeviceInstance;
import com.galretia.persistentmodel.DeviceInstance;
import com.galretia.userinterface.devicepane.FilesTask.CopyFilesTask;
import com.galretia.userinterface.devicepane.FilesTask.MoveFilesTask;
import com.galretia.userinterface.devicepane.FilesTask.RemoveFilesTask;
import com.galretia.userinterface.devicepane2.NoDevicePanel;
import com.galretia.userinterface.dialogs.ProgressDialog;
import com.galretia.userinterface.uimain.MainEditorUI;
import com.galretia.userinterface.util.Skinner;
import com.galretia.userinterface.util.UIConstant;
import com.galretia.userinterface.util.UIUtil;
import com.galretia.utils.AllowedExtensions;
import com.galretia.utils.ApplicationProperties;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.SystemProperties;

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
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

/**
 ***********************************************************************
 * Abstract Root class for all panels showing MP3 player content. <br>
 ***********************************************************************
 */
public abstract class DeviceExplorer
{
    /*****************************************
     * Column configuration
     *****************************************/
    public static final int COLNAME = 0;
    /**
     * Column indexes. They also serve as sortColumn values and as the text index used in setItem.
     */
    public static final int COLSIZE = 1;
    public static final int COLDATE = 2;
    public static final int COLTYPE = 3;
    public static final int NBCOLUMNS = 4;

    /**
     * Default width and property key for the title column; each column below has the same kind of
     * pair.
     */
    public static final int COLTITLEDEFAULTWIDTH = 250;
    public static final String COLTITLEATTNAME = "DC_TITLECOLSIZE";

    public static final int COLSIZEDEFAULTWIDTH = 70;
    public static final String COLSIZEATTNAME = "DC_SIZECOLSIZE";

    public static final int COLDATEDEFAULTWIDTH = 150;
    public static final String COLDATEATTNAME = "DC_DATECOLSIZE";

    public static final int COLTYPEDEFAULTWIDTH = 75;
    public static final String COLTYPEATTNAME = "DC_TYPECOLSIZE";

    /**
     * Property key for the saved sort column index.
     */
    public static final String SORTCOLATTNAME = "DC_SORTCOL";

    public static final String SORTDIRATTNAME = "DC_SORTDIR";

    /**
     * Sorting starts ascending on the name column.
     */
    private int sortDir = SWT.UP;

    private int sortColumn = 0;

    /**
     * Separator used inside the expandedItems keys.
     */
    public static final String TOKEN = "_#DD#_"; //$NON-NLS-1$
    
    /**
     * Only a null file name gets this type.
     */
    private static final int TYPE_UNKNOWN = -1;
    
    private static final int TYPE_OTHER = 0;
    
    private static final int TYPE_AUDIO = 1;
    
    private static final int TYPE_VIDEO = 2;
    
    private static final int TYPE_IMAGE = 3;
    
    private static final int TYPE_TEXT = 4;

    // The margin used to display icons on the TreeItems
    public static final int MARGIN = 6;

    // keys for user data attached to tree items
    public static final String DATAKEYFOLDERS = "FOLDERS";

    /**
     * Key of the IFile array read by computeDataVectorsForAddingItems.
     */
    public static final String DATAKEYFILES = "FILES";

    /**
     * Key of the IFile attached to each item by setItem.
     */
    public static final String DATAKEYIFILE = "IFILE";

    public static final String DATAKEYTREEITEM = "TREEITEM";

    public static final String DATAKEYFATHER = "FATHER";

    public static final String DATAKEYGRANDFATHER = "GRANDFATHER";

    /**
     * Stands in for the parent name in the expandedItems key of a top-level item.
     */
    public static final String DATAKEYTREE = "TREE";

    // max length of a file name typed in the tree editor
    private static final int MAXNAMELENGTH = 128;

    //The main UI
    private MainEditorUI topUI;

    //The device pane UI
    private DeviceUI parentPane;

    //The main group
    private Composite mainGroup;

    //The panel used when there is no MP3 player
    private NoDevicePanel noDevicePanel;

    // indexes of the selected files
    private Vector<Integer> selectedFilesIndexes = new Vector<Integer>();

    // selected tree items
    private Vector<TreeItem> vSelectedItems = new Vector<TreeItem>();

    // list of all files in the current explored folder
    private IFile[] allFiles = null;

    // list of selected files in the current explored folder
    private IFile[] selectedFiles = null;

    // same as above, in String format
    private String[] selectedFilesPaths = null;

    // Tree only: parent of the selected item (if any)
    private TreeItem parentItem = null;

    // list of all selected files in the current folder
    private Vector<IFile> vSelectedFiles = new Vector<IFile>();

    // list of all expanded items
    private Vector<String> expandedItems = new Vector<String>();

    //The drop target
    private DropTarget dropTarget;

    // true if CTRL key is down
    private boolean ctrlDown = false;

    // true if files drag is in progress
    private boolean filesDragStarted = false;

    //clipboard
    private Clipboard clipBoard;

    // transfers possible
    private Transfer[] transfers = new Transfer[] { FileTransfer.getInstance() };

    //The context menu 
    private Menu contextMenu;

    // keyUp Listener
    private Listener keyUpListener = new Listener()
    {
        public void handleEvent(Event event)
        {
            if (event.keyCode == SWT.CTRL)
            {
                ctrlDown = false;
            }
        }
    };

    // keyDown Listener
    private Listener keyDownListener = new Listener()
    {
        public void handleEvent(Event event)
        {
            // Any key press overwrites this flag, so pressing another key while CTRL is still held
            // clears it. Only a fresh CTRL press sets it again. getDetail reads the flag to choose
            // between copy and move.
            ctrlDown = (event.keyCode == SWT.CTRL);
        }
    };

    /**********************************************************************
     * Creates a DeviceExplorer<br>
     *
     * @param topUI - MainEditorUI
     * @param parentPane The device pane UI
     *************************************************************************/
    public DeviceExplorer(MainEditorUI topUI, DeviceUI parentPane)
    {
        this.topUI = topUI;
        this.parentPane = parentPane;
        // Each explorer owns one clipboard, created on the shell's display.
        clipBoard = new Clipboard(topUI.getShell().getDisplay());
    }

    /**********************************************************************
     * Update the whole tree after selection of a new file system <br>
     *************************************************************************/
    public final void updateExplorer()
    {
        // Passes the current device name to the String overload, which hides the tree when the
        // name is null or empty.
        updateExplorer(topUI.getCurrentDevice());
    }

    /***********************************************************************************************
     * Create a tab item representing an explorer.<br>
     *
     * @param parent :
     *            the parent composite
     ***********************************************************************************************/
    public abstract void createUI(Composite parent);

    /***********************************************************************************************
     * Create the panel which is visible when no MP3 player is connected
     ***********************************************************************************************/
    protected final void createDeviceNotPluggedMessage(Composite parent)
    {
        //Create the panel
        int style = Skinner.getInstance().getStyleBits(".tree",
                parent, SWT.BORDER);
        noDevicePanel = new NoDevicePanel(parent, style, getParentPane());
        noDevicePanel.pack();

        FormData formData = new FormData();
        // Attaching all four sides at 0 and 100 percent stretches the panel over the whole parent.
        // FormData only takes effect when the parent uses a FormLayout.
        formData.top = new FormAttachment(0);
        formData.left = new FormAttachment(0);
        formData.bottom = new FormAttachment(100);
        formData.right = new FormAttachment(100);
        noDevicePanel.setLayoutData(formData);
    }

    /**********************************************************************
     * Create a Drag source (enables TRANSFER and listener) <br>
     *
     * @param dragOwner
     *           the Drag source owner
     * @param dragTransfer
     *           the type of transfer
     * @param dragEffect
     *           the drag and drop effect
     *************************************************************************/
    protected final void createFilesDragSource(Composite dragOwner,
                                               Transfer[] dragTransfer,
                                               int dragEffect)
    {
        DragSource filesDragSource = new DragSource(dragOwner, dragEffect);
        filesDragSource.setTransfer(dragTransfer);
        filesDragSource.addDragListener(new DragSourceListener()
        {
            public void dragStart(DragSourceEvent event)
            {
                //Check if the selection is valid
                TreeItem[] items = getTreeForFilesDragSource().getSelection();
                // A drag is accepted only when at least one item is selected and all selected
                // items share one parent. Only then are the selection indexes built for
                // dragSetData to read.
                if (items == null || items.length < 1 || !areSibling(items))
                {
                    event.doit = false;
                }
                else
                {
                    //Accept the drag
                    event.doit = true;

                    // save indexes for future operations
                    filesDragStarted = true;
                    // The drag is marked as started before the indexes are built. dragFinished
                    // undoes both, whether or not the drop succeeded.
                    buildSelectedFilesIndexes(items);
                }
            }

            public void dragSetData(DragSourceEvent event)
            {
                // Here you do the convertion to the type which is expected
                String[] data = null;

                //If there is a device, extract the path
                DeviceInstance tab = topUI.getCurrentDeviceInstance();
                // A device is present only when tab is non-null. Its transport id must then be
                // non-null, since equals is called on it directly.
                if (tab != null)
                {
                    // MTP and WPD devices have no file paths to transfer
                    if (tab.getTransportId().equals("MTP") ||
                        tab.getTransportId().equals("WPD"))
                    {
                        data = new String[] { "invalid_data" };
                    }
                    else
                    {
                        data = getSelectedFilesPaths();
                    }
                }

                // security check
                if (data == null || data.length == 0)
                {
                    // With no current device, or no paths built, the same placeholder is sent, so
                    // event.data is never null or empty. A drop target always receives at least a
                    // one-element array.
                    data = new String[] { "invalid_data" };
                }

                //data allocated, just set it
                event.data = data;
            }

            public void dragFinished(DragSourceEvent event)
            {
                // end of drag.
                filesDragStarted = false;
                ctrlDown = false;
                // The drag source passes null once the drag ends, so buildSelectedFilesIndexes
                // implementations must accept a null array.
                buildSelectedFilesIndexes(null);
            }
        });
    }

    /**********************************************************************
     * Create a drop target (enables TRANSFER and listener) <br>
     *
     * @param dragOwner
     *           the Drag source owner
     * @param dropTransfer
     *           the type of transfer
     * @param dropEffect
     *           the drag and drop effect
     *************************************************************************/
    protected final void createDropTarget(Composite dragOwner,
                                          Transfer[] dropTransfer,
                                          int dropEffect)
    {
        //Set up the drop target
        dropTarget = new DropTarget(dragOwner, dropEffect);
        dropTarget.setTransfer(dropTransfer);

        //Add a drop listener
        dropTarget.addDropListener(new DropTargetAdapter()
        {
            public void dragOver(DropTargetEvent event)
            {
                myDragOver(event);
            }

            public void drop(DropTargetEvent event)
            {
                myDrop(event);
                // The flag is cleared after every drop, so the next drag is a move unless CTRL is
                // pressed again.
                ctrlDown = false;
            }
        });
    }

    /**********************************************************************
     * Determines if a drop is allowed<br>
     *
     * @param event
     *************************************************************************/
    protected abstract void myDragOver(DropTargetEvent event);

    /**********************************************************************
     * Performed a drop operation<br>
     *
     * @param event
     *************************************************************************/
    protected abstract void myDrop(DropTargetEvent event);

    /**********************************************************************
     * Add column listeners to all columns <br>
     *************************************************************************/
    protected final void setSortListeners()
    {
        // One listener is added per column on each call. Calling this twice would flip the
        // direction twice per click.
        for (int i = 0; i < getTreeForSortListeners().getColumns().length; i++)
        {
            getTreeForSortListeners().getColumns()[i].addListener(SWT.Selection,
                                                                  new Listener()
                                                                  {
                                                                      public void handleEvent(Event event)
                                                                      {
                                                                          TreeColumn column = (TreeColumn) event.widget;
                                                                          // indexOf gives the column's creation index, and
                                                                          // that index is compared with the COL* constants.
                                                                          // Columns must therefore be created in the order
                                                                          // name, size, date, type.
                                                                          int index = getTreeForSortListeners().indexOf(column);
                                                                          // Clicking the sorted column again flips the
                                                                          // direction. Clicking a new column always starts
                                                                          // ascending.
                                                                          if (sortColumn == index)
                                                                          {
                                                                              //Column already selected, toggle Asc/Desc

                                                                              if (sortDir == SWT.UP)
                                                                              {
                                                                                  setSortDir(SWT.DOWN);
                                                                              }
                                                                              else
                                                                              {
                                                                                  setSortDir(SWT.UP);
                                                                              }
                                                                          }
                                                                          else
                                                                          {
                                                                              //Another column is currently selected: select this colum
                                                                              //and reset the sort direction
                                                                              sortColumn = index;
                                                                              sortDir = SWT.UP;
                                                                          }
                                                                          // The header indicator and the saved settings use
                                                                          // the stored sortDir, not getSortDir.
                                                                          getTreeForSortListeners().setSortColumn(column);
                                                                          getTreeForSortListeners().setSortDirection(sortDir);

                                                                          //Save the sort settings
                                                                          ApplicationProperties.getInstance().setValue(DeviceExplorer.SORTCOLATTNAME,
                                                                                                                       String.valueOf(sortColumn));
                                                                          // Both values are stored as decimal text. The
                                                                          // direction is the raw SWT.UP or SWT.DOWN constant,
                                                                          // so it must be compared with those constants when
                                                                          // read back.
                                                                          ApplicationProperties.getInstance().setValue(DeviceExplorer.SORTDIRATTNAME,
                                                                                                                       String.valueOf(sortDir));

                                                                          //Update the tree
                                                                          updateExplorer();
                                                                      }
                                                                  });
        }
    }

    /**********************************************************************
     * Remove all items of a menu <br>
     *
     * @param menu
     *            Menu to modify
     *************************************************************************/
    protected final void clearContextMenu(Menu menu)
    {
        if (menu != null)
        {
            MenuItem[] items = menu.getItems();
            for (int i = 0; i < items.length; i++)
            {
                // Every item is disposed but the menu is kept, so updateContextMenu can fill it
                // again. A null menu is ignored.
                items[i].dispose();
            }
        }
    }

    /***********************************************************************************************
     * Update the menu items for files<br>
     * (Called when the user context-clicks on a file)
     *
     * @param menu
     *            the menu to update
     * @param event
     *            the menu event
     ***********************************************************************************************/
    protected final void updateContextMenu(Menu menu, MenuEvent event)
    {
        //Create the "Copy" button
        MenuItem copyItem = new MenuItem(menu, SWT.PUSH);
        // Items are appended, not replaced, so the menu must be cleared first or the entries
        // repeat.
        UIUtil.setMenuItemTextAccel(copyItem,
                                    "$ui.Copy", UIConstant.ACCEL_COPY); //$NON-NLS-1$
        copyItem.setImage(UIUtil.getIcon(menu.getShell().getDisplay(),
                                         "16-copy.png"));
        copyItem.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent arg0)
            {
                copy();
            }
        });

        //Create the "Paste" button
        MenuItem pasteItem = new MenuItem(menu, SWT.PUSH);
        UIUtil.setMenuItemTextAccel(pasteItem,
                                    "$ui.Paste", UIConstant.ACCEL_PASTE); //$NON-NLS-1$
        pasteItem.setImage(UIUtil.getIcon(menu.getShell().getDisplay(),
                                          "16-paste.png"));
        pasteItem.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent arg0)
            {
                doPaste();
            }
        });

        //Separator
        new MenuItem(menu, SWT.SEPARATOR);

        //Create the "Rename" button
        MenuItem renameItem = new MenuItem(menu, SWT.PUSH);
        UIUtil.setMenuItemTextAccel(renameItem,
                                    "$ui.RenameButton", SWT.F2); //$NON-NLS-1$
        renameItem.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent event)
            {
                renameSelectedFile();
            }
        });

        //Create the "Delete" button
        MenuItem deleteItem = new MenuItem(menu, SWT.PUSH);
        UIUtil.setMenuItemTextAccel(deleteItem,
                                    "$ui.Delete", UIConstant.ACCEL_DEL); //$NON-NLS-1$
        deleteItem.setImage(UIUtil.getIcon(menu.getShell().getDisplay(),
                                           "16-delete.png"));
        deleteItem.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent arg0)
            {
                removeSelectedFiles();
            }
        });

        //Separator
        new MenuItem(menu, SWT.SEPARATOR);

        //Create the "New Folder" button
        MenuItem newfolderItem = new MenuItem(menu, SWT.PUSH);
        newfolderItem.setText(UIUtil.stripAccel("$ui.NewFolder")); //$NON-NLS-1$
        newfolderItem.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent event)
            {
                createNewFolder();
            }
        });

        //Update selection for the menu items
        pasteItem.setEnabled(canPaste());
        // Enable states are recomputed from the subclass checks each time the menu is rebuilt.
        renameItem.setEnabled(canRenameSelectedItems());
        copyItem.setEnabled(canCopySelectedItems());
        deleteItem.setEnabled(canRemoveSelecedItems());
        newfolderItem.setEnabled(canCreateNewFolder());
    }

    protected abstract Tree getTreeForFilesDragSource();

    protected abstract Tree getTreeForSortListeners();

    protected abstract Tree getTreeForIconeFolder();

    protected abstract Tree getTreeForIconeFile();

    protected abstract Tree getTreeForCopy();

    protected abstract TreeItem getItemForPaste();

    /**********************************************************************
     * Build internal data to represent the selected TreeItem <br>
     *
     * @param items
     *            the selected items
     *************************************************************************/
    protected abstract void buildSelectedFilesIndexes(TreeItem[] items);

    /***********************************************************************************************
     * Fill the internal values according to the given array <br>
     *
     * @param files
     *            Array to use
     ***********************************************************************************************/
    protected final void setAllFiles(IFile[] files)
    {
        // The reference is stored, not copied, so later changes to the caller's array, such as an
        // in-place sortFiles, show here.
        allFiles = files;
    }

    /***********************************************************************************************
     * Get internal list of selected files
     ***********************************************************************************************/
    public final Vector<IFile> getSelectedFilesVector()
    {
        // Returns the same vector as getVectorSelectedFiles.
        return vSelectedFiles;
    }

    /***********************************************************************************************
     * Get internal list of selected files as a list of paths (String)
     ***********************************************************************************************/
    public final String[] getSelectedFilesPaths()
    {
        // Null until setSelectedFilesPaths is called; dragSetData and copy both accept null.
        return selectedFilesPaths;
    }

    /***********************************************************************************************
     * Build an IFile array from a vector<br>
     ***********************************************************************************************/
    protected final IFile[] vectorToArray(Vector<IFile> v)
    {
        // Order is kept, and an empty vector gives an empty array.
        IFile[] ret = new IFile[v.size()];
        for (int i = 0; i < ret.length; i++)
        {
            ret[i] = v.get(i);
        }
        return ret;
    }

    /***********************************************************************************************
     * Remove the selected items (Table or Tree)<br>
     *
     * @param toRemove
     *            Array of items to remove
     ***********************************************************************************************/
    protected final void removeFilesFromItems(IFile[] toRemove)
    {
        // toRemove must not be null. An empty array returns before any confirmation is asked.
        if (toRemove.length < 1)
        {
            return;
        }
        // the actual operation
        IDeviceInstance dev = topUI.getCurrentDeviceInstance();
        // Nothing is removed unless a device is present and ready and the user confirms. Otherwise
        // the method returns without a message.
        if (dev != null && dev.isReadyToSynchronize())
        {
            if (topUI.confirmRemoveFromDevice(dev))
            {
                // remove task
                RemoveFilesTask task = new RemoveFilesTask(toRemove);
                // the progress dialog
                ProgressDialog prog = new ProgressDialog(topUI.getShell(),
                        LocaleMessageManager.getInstance().getMessage(
                                "$ui.DevicePanelDeleteDialogTitle"), //$NON-NLS-1$
                        task);
                prog.setWindowTrim(SWT.DIALOG_TRIM);
                prog.setModality(SWT.APPLICATION_MODAL);
                prog.setNoTopWindow(false);
                prog.setAllowCancel(true);
                prog.setCentered(true);
                prog.setShowDetails("", false); //$NON-NLS-1$
                // The result is read right after open, so the task's file list must be final by
                // the time open returns.
                prog.open();
                // get result
                Vector<IFile> vFiles = task.getVFiles();
                // Only files the task reports as done reach the UI update. If there are none, the
                // tree is left as it is and no change is notified.
                if (vFiles.size() > 0)
                {
                    updateAfterRemove(vFiles);
                    // notify
                    topUI.getCheckDeviceTask().notifyContentChanged(dev, false);
                }
            }
        }
    }

    /***********************************************************************************************
     * Move the files into the files/dir represented by the item. <br>
     *
     * @param toMove
     *            source array
     * @param item
     *            MP3 file representing the dir to move into
     ***********************************************************************************************/
    protected final void moveFilesFromItems(IFile[] toMove,
                                            TreeItem item)
    {
        if (toMove == null)
        {
            return;
        }
        if (toMove.length < 1)
        {
            return;
        }

        // get item
        IFile dest = getFileFromItem(item);

        // dest is null when the item is null, disposed or carries no IFile, and the move is then
        // skipped. No readiness check or confirmation is done here, unlike removal.
        if (dest != null)
        {
            // the actual operation
            DeviceInstance dev = topUI.getCurrentDeviceInstance();
            // move task
            MoveFilesTask task = new MoveFilesTask(toMove, dest);
            // the progress dialog
            ProgressDialog prog = new ProgressDialog(topUI.getShell(),
                    LocaleMessageManager.getInstance().getMessage(
                            "$ui.DevicePanelMoveDialogTitle"), //$NON-NLS-1$
                    task);
            prog.setWindowTrim(SWT.DIALOG_TRIM);
            prog.setModality(SWT.APPLICATION_MODAL);
            prog.setNoTopWindow(false);
            prog.setAllowCancel(true);
            prog.setCentered(true);
            prog.setShowDetails("", false); //$NON-NLS-1$
            prog.open();
            // get result
            Vector<IFile> vFiles = task.getVFiles();
            // Same rule as removal: only the moved files are passed on, and nothing is notified
            // when the list is empty.
            if (vFiles.size() > 0)
            {
                updateAfterMove(item, vFiles);
                // notify
                topUI.getCheckDeviceTask().notifyContentChanged(dev, false);
            }
        }
    }

    /***********************************************************************************************
     * Copy the files into the files/dir represented by the item. <br>
     *
     * @param toCopy
     *            source array
     * @param item
     *            MP3 file representing the dir to copy into
     ***********************************************************************************************/
    protected final void copyFilesFromItems(IFile[] toCopy,
                                            TreeItem item)
    {
        if (toCopy == null)
        {
            return;
        }
        if (toCopy.length < 1)
        {
            return;
        }

        // get item
        IFile dest = getFileFromItem(item);

        // dest is null when the item is null, disposed or carries no IFile, and the copy is then
        // skipped.
        if (dest != null)
        {
            // the actual operation
            DeviceInstance dev = topUI.getCurrentDeviceInstance();
            // copy task
            CopyFilesTask task = new CopyFilesTask(toCopy, dest);
            // the progress dialog
            ProgressDialog prog = new ProgressDialog(topUI.getShell(),
                    LocaleMessageManager.getInstance().getMessage(
                            "$ui.DevicePanelCopyDialogTitle"), //$NON-NLS-1$
                    task);
            prog.setWindowTrim(SWT.DIALOG_TRIM);
            prog.setModality(SWT.APPLICATION_MODAL);
            prog.setNoTopWindow(false);
            prog.setAllowCancel(true);
            prog.setCentered(true);
            prog.setShowDetails("", false); //$NON-NLS-1$
            prog.open();
            // get result
            Vector<IFile> vFiles = task.getVFiles();
            // Only the copied files are passed on, and nothing is notified when the list is empty.
            if (vFiles.size() > 0)
            {
                updateAfterCopy(item, vFiles);
                // notify
                topUI.getCheckDeviceTask().notifyContentChanged(dev, false);
            }
        }
    }

    /***********************************************************************************************
     * Copy the files into the files/dir represented by the item. <br>
     *
     * @param toCopy
     *            source array (paths)
     * @param item
     *            MP3 file representing the dir to copy into
     ***********************************************************************************************/
    protected final void copyFilesFromFiles(String[] toCopy,
                                            TreeItem item)
    {
        // build a reasonable array
        IFile[] filestoCopy = new IFile[toCopy.length];
        for (int i = 0; i < filestoCopy.length; i++)
        {
            // Each path becomes a JavaFile. toCopy must not be null; an empty array reaches
            // copyFilesFromItems and has no effect.
            IFile source = new JavaFile(toCopy[i]);
            filestoCopy[i] = source;
        }
        // use the items, not the files
        copyFilesFromItems(filestoCopy, item);
    }

    /***********************************************************************************************
     * Compute all the IFiles contained by the tree, minus the selected ones
     ***********************************************************************************************/
    protected final void computeDataVectorsForRemovingItems(Vector<IFile> allFiles,
                                                            Vector<IFile> selectedFiles)
    {
        // This appends to the caller's vector and leaves it untouched when no file list was set.
        // The parameter hides the field, hence this.allFiles. removeAll uses equals and drops
        // every occurrence of each selected file. With the field holding [a, b, c] and [b]
        // selected, the caller's vector gains [a, c].
        if (this.allFiles != null)
        {
            //Compute the list of all files that are still in the tree, including the selected ones
            for (int i = 0; i < this.allFiles.length; i++)
            {
                allFiles.add(this.allFiles[i]);
            }

            //Remove the selected files from the list
            allFiles.removeAll(selectedFiles);
        }
    }

    /***********************************************************************************************
     * Remove the selected items (Table or Tree)<br>
     * Do not call actual update of the device (done by the copy/move thread),<br>
     * Just update the UI<br>
     *
     * @param removedSourceFiles
     *            Array of files which have been sucessfully removed
     ***********************************************************************************************/
    protected abstract void updateAfterRemove(Vector<IFile> removedSourceFiles);

    /***********************************************************************************************
     * Move the selected items (Table or Tree)<br>
     * Do not call actual update of the device (done by the copy/move thread),<br>
     * Just update the UI<br>
     *
     * @param destTreeItem
     *            TreeItem, item destination, parent of all moved files
     * @param movedSourceFiles
     *            Array of files which have been sucessfully moved
     ***********************************************************************************************/
    protected abstract void updateAfterMove(TreeItem destTreeItem,
                                            Vector<IFile> movedSourceFiles);

    /***********************************************************************************************
     * Copy the selected items (Table or Tree)<br>
     * Do not call actual update of the device (done by the copy/move thread),<br>
     * Just update the UI<br>
     *
     * @param destTreeItem
     *            TreeItem, item destination, parent of all copied files
     * @param copiedSourceFiles
     *            Array of files which have been sucessfully copied
     ***********************************************************************************************/
    protected abstract void updateAfterCopy(TreeItem destTreeItem,
                                            Vector<IFile> copiedSourceFiles);

    /***********************************************************************************************
     * Get the detail
     ***********************************************************************************************/
    protected final int getDetail()
    {
        // Holding CTRL turns a drop into a copy; otherwise the files are moved. The keyUp
        // listener, the end of every drag and every drop all reset the flag, so the default is a
        // move.
        return ctrlDown ? DND.DROP_COPY : DND.DROP_MOVE;
    }

    /***********************************************************************************************
     * Check that every item i has the same parent than item i-1
     ***********************************************************************************************/
    protected final boolean areSibling(TreeItem[] items)
    {
        // Parents are compared by reference. All top-level items have a null parent item, so they
        // count as siblings of each other. A null or empty array also returns true, which is why
        // callers check the length themselves.
        if (items != null && items.length > 0)
        {
            TreeItem father = items[0].getParentItem();
            for (int i = 1; i < items.length; i++)
            {
                if (items[i].getParentItem() != father)
                {
                    return false;
                }
            }
        }
        return true;
    }

    /***********************************************************************************************
     * Return true if the given array contains the given IFile
     ***********************************************************************************************/
    protected final boolean containsThisDirectory(IFile[] files,
                                                  IFile destination)
    {
        // Each element is compared with equals, so elements must not be null. A null array, an
        // empty array or a null destination gives false.
        if (files != null && files.length != 0 && destination != null)
        {
            for (int i = 0; i < files.length; i++)
            {
                if (files[i].equals(destination))
                {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /***********************************************************************************************
     * Return true if one of the parents of the destination is among the selected items
     ***********************************************************************************************/
    protected final boolean selectedFoldersContainsDestination(Vector<TreeItem> selectedTreeItems,
                                                               TreeItem destination)
    {
        // special case: root item
        if (destination == null && getParentItem() != null &&
            getParentItem().getParentItem() == null)
        {
            // With no destination item, the answer is true whenever the stored parentItem is
            // itself a top-level item, and the selection is not consulted. A null destination with
            // any other parentItem falls through to false below.
            return true;
        }
        if (destination == null)
        {
            return false;
        }
        // look for parents
        TreeItem parent = destination.getParentItem();
        // The walk starts at the destination's parent, so the destination itself is never tested.
        // With folder A selected, a destination at A/B/C finds A two steps up and returns true. A
        // destination of A returns false unless A's own parent is selected.
        while (parent != null)
        {
            if (selectedTreeItems.contains(parent))
            {
                return true;
            }
            parent = parent.getParentItem();
        }
        return false;
    }

    /***********************************************************************************************
     * Return true if the given array contains a directory
     ***********************************************************************************************/
    protected final boolean containsDirectory(TreeItem[] items)
    {
        if (items != null && items.length > 0)
        {
            for (int i = 0; i < items.length; i++)
            {
                IFile f = getFileFromItem(items[i]);

                // item can be null (already deleted)
                if (f != null && f.isDirectory())
                {
                    return true;
                }
            }
        }
        return false;
    }

    /***********************************************************************************************
     * Return the MP3File representing the item, by accessing the UserData<br>
     *
     * @return the MP3FIle representing the item
     ***********************************************************************************************/
    protected final IFile getFileFromItem(TreeItem item)
    {
        // get item
        if (item != null && !item.isDisposed())
        {
            // getData on a disposed widget throws, hence the isDisposed check. An item without
            // DATAKEYIFILE data also yields null. Data stored under that key must be an IFile, or
            // the cast fails.
            return (IFile) item.getData(DATAKEYIFILE);
        }
        else
        {
            return null;
        }
    }

    public final boolean getDragStarted()
    {
        return filesDragStarted;
    }

    /***********************************************************************************************
     * Change the language <br>
     ***********************************************************************************************/
    public final void changeLanguage()
    {
        // Subclass texts are updated first. The panel is null until createDeviceNotPluggedMessage
        // has run.
        specificChangeLanguage();
        if (noDevicePanel != null)
        {
            noDevicePanel.changeLanguage();
        }
    }

    public abstract void specificChangeLanguage();

    public final void rescan()
    {
        // flush the cache of the current device
        DeviceInstance dev = topUI.getCurrentDeviceInstance();
        // Only the cache of a ready device is flushed; the tree is not rebuilt here.
        if (dev != null && dev.isReadyToSynchronize())
        {
            dev.flushCache();
        }
    }

    /*******************************
     * Context menu abstract methods
     *******************************/
    public abstract boolean canRemoveSelecedItems();

    public abstract boolean canRenameSelectedItems();

    public abstract boolean canCopySelectedItems();

    public abstract boolean canPaste();

    public abstract boolean canCreateNewFolder();

    protected abstract void removeSelectedFiles();

    protected abstract void renameSelectedFile();

    protected abstract void createNewFolder();

    /***********************************************************************************************
     * Decide whether the tree (files) is hidden or shown.<br>
     *
     * @param s
     *            the name of the device (or "")
     ***********************************************************************************************/
    public final void updateExplorer(String s)
    {
        // Make sure that something has been passed
        if (s == null || s.equals("")) //$NON-NLS-1$
        {
            // hide the fileTree
            hideTree();
            // selection change: replace the table
            selectionChange();
            return;
        }

        // get the tab
        DeviceInstance dev = topUI.getCurrentDeviceInstance();

        // The name only decides whether the text is empty. The device itself is read from topUI,
        // not looked up from s.
        if (dev == null)
        {
            // hide the tree
            hideTree();
            // selection change: replace the table at the bottom
            selectionChange();
            return;
        }

        // Only a ready device gets initTree and then showTree; every other case hides the tree.
        // selectionChange runs on every path.
        if (dev.isReadyToSynchronize())
        {
            // the device is recognized

            // initialize the tree, then make it visible
            initTree(dev);
            showTree();
        }
        else
        {
            // just hide the tree
            hideTree();
        }

        // selection change: replace the table at the bottom
        selectionChange();
    }

    // update the tree
    protected abstract void initTree(DeviceInstance dev);

    // show the panel containing the Tree or Table
    protected abstract void showTree();

    // hide the panel containing the Tree or Table
    protected abstract void hideTree();

    // The selection has changed: notify the listeners
    protected final void selectionChange()
    {
        // call the parent listener
        parentPane.selectionChange();
    }

    // select all elements in the current explored item
    protected abstract void selectAll();

    /**********************************************************************
     * Handle selection modification and update expandedItems Vector <br>
     *
     * @param item
     *            the collapsed TreeItem
     ***********************************************************************************************/
    protected final void itemCollapsed(TreeItem item)
    {
        // get parent
        TreeItem grandParent = item.getParentItem();

        // Keys are built the same way as in itemExpanded. Vector.remove drops only the first equal
        // entry, so a key that was added twice needs two collapses before it disappears.
        if (grandParent == null)
        {
            // root
            expandedItems.remove(item.getText() + TOKEN + DATAKEYTREE);
        }
        else
        {
            // sub items
            expandedItems.remove(item.getText() + TOKEN + grandParent.getText());
        }
    }

    /**********************************************************************
     * Handle selection modifications and update expandedItems Vector <br>
     *
     * @param item
     *            The expanded TreeItem
     ***********************************************************************************************/
    protected final void itemExpanded(TreeItem item)
    {
        // get parent
        TreeItem grandParent = item.getParentItem();
        // For a top-level "Music" the key is "Music_#DD#_TREE"; for "Rock" under "Music" it is
        // "Rock_#DD#_Music". Only the item and its direct parent take part, so two same-named
        // folders under same-named parents share one key. add does not check for an existing
        // entry, so expanding twice stores the key twice.
        if (grandParent == null)
        {
            // root
            expandedItems.add(item.getText() + TOKEN + DATAKEYTREE);
        }
        else
        {
            // sub items
            expandedItems.add(item.getText() + TOKEN + grandParent.getText());
        }
    }

    /**********************************************************************
     * Set the text and user data into the TreeItem <br>
     *
     * @param item
     *            the TreeItem to set
     * @param file
     *            the file to set
     * @param diskIndex
     *            the disk index (for multidisk)
     * @param setText
     *            true if the item represents a disk of the device, false for
     *            a file or folder (size, type and date columns are then filled)
     *            Note: the default selected disk is rendered in BOLD
     *************************************************************************/
    protected final void setItem(TreeItem item,
                                 IFile file,
                                 int diskIndex,
                                 boolean setText)
    {
        // file must not be null. A null name becomes empty, because setText rejects null. The file
        // is then stored under DATAKEYIFILE, where getFileFromItem reads it back.
        String name = file.getName();
        if (name == null)
        {
            name = ""; //$NON-NLS-1$
        }

        item.setText(name);

        // specific rendering for the default disk
        if (setText && SystemProperties.getInstance().hasFeatureMultiDisk() &&
            topUI.getCurrentDeviceInstance().getDiskIndex() == diskIndex &&
            item.getParent() != null && !item.getParent().isDisposed() &&
            item.getParent().getItemCount() > 1)
        {
            // this disk is the active disk and we have at least one other item
            FontData fd = item.getFont().getFontData()[0];
            // Only a multi-disk device with more than one item in the tree renders the active disk
            // bold; a lone disk stays plain. When setText is true and the multi-disk feature is
            // on, getCurrentDeviceInstance must be non-null, because getDiskIndex is called on it
            // before the tree checks. The first FontData of the item's current font is the one
            // restyled.
            fd.setStyle(SWT.BOLD);
            item.setFont(new Font(topUI.getShell().getDisplay(), fd));
        }

        // set object
        item.setData(DATAKEYIFILE, file);

        // Only plain files get a type icon, a size and a type label. Directories and disk items
        // leave those columns empty. setText true marks a disk even when the IFile is a directory.
        if (file.isDirectory() == false && setText == false)
        {
            // this is a regular file
            item.setImage(0, computeIcon(getType(name)));
            item.setText(COLSIZE, computeString(file.length()));
            item.setText(COLTYPE, computeTypeString(name));
        }
        else
        {
            // display folder
            if (setText)
            {
                // this is a device
                item.setImage(0, UIUtil.getIcon(getTreeForIconeFolder().getDisplay(),
                                                "16-tab-device.png"));
            }
            else
            {
                // this is a dir
                item.setImage(0, UIUtil.getIcon(getTreeForIconeFolder().getDisplay(),
                                                "16-folder.png"));
            }
        }

        // date column for files and folders
        if (!setText)
        {
            // Disk items get no date; files and folders both show lastModified.
            item.setText(COLDATE, computeString(file.lastModified()));
        }
    }

    // return the icon for the given file
    private Image computeIcon(int type)
    {
        switch(type)
        {
            case TYPE_AUDIO:
            {
                return UIUtil.getIcon(getTreeForIconeFile().getDisplay(),
                                                "16-item-audio.png");
            }
            case TYPE_VIDEO:
            {
                return UIUtil.getIcon(getTreeForIconeFile().getDisplay(),
                                                "16-item-video.png");
            }
            case TYPE_IMAGE:
            {
                return UIUtil.getIcon(getTreeForIconeFile().getDisplay(),
                                                "16-item-image.png");
            }
            case TYPE_TEXT:
            {
                return UIUtil.getIcon(getTreeForIconeFile().getDisplay(),
                                                "16-item-text.png");
            }
            case TYPE_OTHER:
            {
                return UIUtil.getIcon(getTreeForIconeFile().getDisplay(),
                               "16-item-other.png");
            }
            default:
            {
                return UIUtil.getIcon(getTreeForIconeFile().getDisplay(),
                               "16-item-unknown.png");
            }
        }
    }

    // return the type category for the given file name
    private int getType(String name)
    {
        String ext = ""; //$NON-NLS-1$
        if (name != null)
        {
            // The extension is everything after the last dot. With no dot, lastIndexOf gives -1,
            // so the whole name is used. "song.mp3" gives "mp3", "README" gives "README", and
            // "name." gives "".
            ext = name.substring(name.lastIndexOf('.') + 1);
            // Categories are tested in this order and the first match wins, so an extension listed
            // in several categories takes the earliest one.
            if (AllowedExtensions.containsAudio(ext, true))
            {
                return TYPE_AUDIO;
            }
            
            if (AllowedExtensions.containsVideo(ext, true))
            {
                return TYPE_VIDEO;
            }
            
            if (AllowedExtensions.containsImage(ext, true))
            {
                return TYPE_IMAGE;
            }
            
            if (AllowedExtensions.containsText(ext, true))
            {
                return TYPE_TEXT;
            }
            
            return TYPE_OTHER;
        }
        else
        {
            // Only a null name gets TYPE_UNKNOWN. setItem replaces null names with "", so items
            // built there always get one of the other types.
            return TYPE_UNKNOWN;
        }
    }

    // return the size text for the given file
    private String computeString(long size)
    {
        return LocaleMessageManager.getInstance().getShortSize(size);
    }

    // return the date text for the given file
    private String computeString(Date date)
    {
        return LocaleMessageManager.getInstance().getUserDateTimeString(date);
    }

    // return the type description for the given file
    private String computeTypeString(String name)
    {
        int type = getType(name);
        String ext = ""; //$NON-NLS-1$
        if (name != null)
        {
            ext = name.substring(name.lastIndexOf('.') + 1);
        }
        if (ext == null)
        {
            ext = ""; //$NON-NLS-1$
        }
        
        switch(type)
        {
            case TYPE_AUDIO:
            {
                // The label is the localized category followed by the upper-cased extension. For
                // example, "track.flac" gives the audio label followed by " (FLAC)".
                return LocaleMessageManager.getInstance().getMessage(
                                                                     "$ui.Audio") + " (" + ext.toUpperCase() + ")"; //$NON-NLS-1$ //$NON-NLS-2$
            }
            case TYPE_VIDEO:
            {
                return LocaleMessageManager.getInstance().getMessage(
                        "$ui.Video") + " (" + ext.toUpperCase() + ")"; //$NON-NLS-1$ //$NON-NLS-2$
            }
            case TYPE_IMAGE:
            {
                return LocaleMessageManager.getInstance().getMessage(
                        "$ui.Image") + " (" + ext.toUpperCase() + ")"; //$NON-NLS-1$ //$NON-NLS-2$
            }
            case TYPE_TEXT:
            {
                return LocaleMessageManager.getInstance().getMessage(
                        "$ui.Text") + " (" + ext.toUpperCase() + ")"; //$NON-NLS-1$ //$NON-NLS-2$
            }
            case TYPE_OTHER:
            {
                return LocaleMessageManager.getInstance().getMessage(
                        "$ui.Other") + " (" + ext.toUpperCase() + ")"; //$NON-NLS-1$ //$NON-NLS-2$
            }
            default:
            {
                return LocaleMessageManager.getInstance().getMessage(
                        "$ui.Unknown") + " (" + ext.toUpperCase() + ")"; //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
    }

    /***************************************************************************************************
     * Compare two strings, ignoring case.<br>
     * return a negative number if s1 < s2<br>
     * return 0 if s1 == s2<br>
     * return a positive number if s1 > s2.<br>
     *<br>
     *@param s1
     *            the first String
     *@param s2
     *            the second String
     *@return a negative, 0 or a positive number
     ***************************************************************************************************/
    protected final int compareStrings(String s1,
                                       String s2)
    {
        String first = s1;
        String second = s2;
        if (s1 == null)
        {
            first = ""; //$NON-NLS-1$
        }
        if (s2 == null)
        {
            second = ""; //$NON-NLS-1$
        }
        // Null names compare as empty strings, so they come first when sorting ascending. For
        // example, null against "a" gives a negative result.
        return first.compareToIgnoreCase(second);
    }

    // Compare two longs
    // Precondition : none.
    // @param long1 : the first long
    // @param long2 : the second long
    // @return : a negative, 0 or a positive number.
    private int compareLong(long long1,
                            long long2)
    {
        // Returns -1, 0 or 1 instead of the difference, because the difference of two file sizes
        // cast to int can overflow. For example, 3000000000 minus 0 cast to int gives -1294967296,
        // which would sort the larger file first.
        if (long1 < long2)
        {
            return -1;
        }
        else if (long1 == long2)
        {
            return 0;
        }
        else
        {
            return 1;
        }
    }

    // Compare two dates
    // Precondition : none.
    // @param date1 : the first date
    // @param date2 : the second date
    // @return : a negative, 0 or a positive number.
    private int compareDate(Date date1,
                            Date date2)
    {
        // A missing date on either side counts as equal, so the order falls back to the next key
        // (the name, in the date column) instead of throwing. In the size column a null date
        // simply leaves the two files tied.
        if (date1 == null || date2 == null)
        {
            return 0;
        }
        return date1.compareTo(date2);
    }

    /***********************************************************************************************
     * Sort the given array according to the column sort/direction
     ***********************************************************************************************/
    protected final void sortFiles(IFile[] files)
    {
        if (files == null || files.length == 0)
        {
            return;
        }
        // Sorting goes through a vector and writes back into the same array, so callers keep their
        // reference and see the new order.
        Vector<IFile> v = new Vector<IFile>();
        for (int i = 0; i < files.length; i++)
        {
            v.add(i, files[i]);
        }
        sortFiles(v);
        // fill again
        for (int i = 0; i < files.length; i++)
        {
            files[i] = v.get(i);
        }
    }

    /***********************************************************************************************
     * Sort the given vector according to the column sort/direction
     ***********************************************************************************************/
    protected final void sortFiles(Vector<IFile> v)
    {
        // A sortColumn outside COLNAME..COLTYPE leaves the vector in its current order.
        // Collections.sort is stable, so ties keep their incoming order. The direction is applied
        // by negating the comparator result.
        if (sortColumn == COLNAME)
        {
            Collections.sort(v, new Comparator<IFile>()
            {
                public int compare(IFile element1,
                                   IFile element2)
                {
                    int i = compareStrings(element1.getName(),
                                           element2.getName());
                    // The comparators call getSortDir, not the field, so on Mac every column sorts
                    // ascending whatever direction was saved.
                    if (getSortDir() == SWT.UP)
                    {
                        return i;
                    }
                    return -i;
                }
            });
        }
        else if (sortColumn == COLSIZE)
        {
            Collections.sort(v, new Comparator<IFile>()
            {
                public int compare(IFile element1,
                                   IFile element2)
                {
                    // compare LENGTH and then NAME
                    int i = compareLong(element1.length(),
                                        element2.length());
                    // maybe same order
                    if (i == 0)
                    {
                        i = compareStrings(element1.getName(),
                                           element2.getName());
                    }
                    // finally compare date
                    if (i == 0)
                    {
                        i = compareDate(element1.lastModified(),
                                        element2.lastModified());
                    }
                    // compute direction
                    if (getSortDir() == SWT.UP)
                    {
                        return i;
                    }
                    return -i;
                }
            });
        }
        else if (sortColumn == COLDATE)
        {
            Collections.sort(v, new Comparator<IFile>()
            {
                public int compare(IFile element1,
                                   IFile element2)
                {
                    // compare DATE and then NAME
                    int i = compareDate(element1.lastModified(),
                                        element2.lastModified());
                    // maybe same order
                    if (i == 0)
                    {
                        i = compareStrings(element1.getName(),
                                           element2.getName());
                    }
                    // compute direction
                    if (getSortDir() == SWT.UP)
                    {
                        return i;
                    }
                    return -i;
                }
            });
        }
        else if (sortColumn == COLTYPE)
        {
            Collections.sort(v, new Comparator<IFile>()
            {
                // Only the extension is compared, so files with equal extensions keep their
                // incoming order. A name without a dot is taken whole, so "README" compares as
                // "README". getName must not return null here.
                public int compare(IFile first,
                                   IFile second)
                {
                    // compare extension
                    String ext1 = first.getName().substring(
                                                           first.getName().lastIndexOf('.') + 1);
                    String ext2 = second.getName().substring(
                                                           second.getName().lastIndexOf('.') + 1);

                    // compute
                    int i = compareStrings(ext1, ext2);
                    
                    // compute direction
                    if (getSortDir() == SWT.UP)
                    {
                        return i;
                    }
                    return -i;
                }
            });
        }
    }

    /***********************************************************************************************
     * Add a new column to a table or a tree
     ***********************************************************************************************/
    protected final TreeColumn addTableColumn(Tree table,
                                            int style,
                                            int width,
                                            final String attName)
    {
        TreeColumn column = new TreeColumn(table, style);
        // Columns cannot be dragged into another order.
        column.setMoveable(false);
        // The width is read from the application properties under attName, with width passed
        // alongside; the COL*DEFAULTWIDTH and COL*ATTNAME constants come in matching pairs. Every
        // resize writes the new width back under the same key.
        column.setWidth(ApplicationProperties.getInstance().getIntValue(width,
                                                                        attName));
        column.addControlListener(new ControlAdapter()
        {
            public void controlResized(ControlEvent event)
            {
                ApplicationProperties.getInstance().setValue(attName,
                                                             Integer.toString(((TreeColumn) event.widget).getWidth()));
            }
        });
        return column;
    }

    /***********************************************************************************************
     * Tree only: extract user data from selected Item, concatenate the data.<br>
     *
     ***********************************************************************************************/
    protected final void computeDataVectorsForAddingItems(TreeItem destFile,
                                                          Vector<IFile> addedSourceFiles,
                                                          Vector<IFile> vFiles)
    {
        // just get back the user data
        if (destFile != null && !destFile.isDisposed())
        {
            // The result is the item's old DATAKEYFILES array followed by the added files, in that
            // order, and duplicates are kept. With old [a, b] and added [c], vFiles becomes [a, b,
            // c]. A null or disposed destination leaves vFiles unchanged.
            IFile[] oldFiles = (IFile[]) destFile.getData(DATAKEYFILES);
            if (oldFiles != null)
            {
                // fill the vector with old data
                for (int i = 0; i < oldFiles.length; i++)
                {
                    vFiles.add(oldFiles[i]);
                }
                // add new ones
                for (int i = 0; i < addedSourceFiles.size(); i++)
                {
                    vFiles.add(addedSourceFiles.get(i));
                }
            }
            else
            {
                // no old data, put added one
                for (int i = 0; i < addedSourceFiles.size(); i++)
                {
                    vFiles.add(addedSourceFiles.get(i));
                }
            }
        }
    }

    /***********************************************************************************************
     * Check clipboard content
     ***********************************************************************************************/
    protected final boolean clipBoardIsEmpty()
    {
        // FileTransfer contents arrive as a String[] of paths. Null means the clipboard holds no
        // file list.
        String[] content = (String[]) clipBoard.getContents(FileTransfer.getInstance());
        return (content == null || content.length == 0);
    }

    /***********************************************************************************************
     * Copy the selected files in the clipboard<br>
     *
     ***********************************************************************************************/
    protected final void copy()
    {
        // Copying only records paths; nothing is written to the device until a paste. Selections
        // from mixed parents are ignored. The selection indexes are cleared afterwards, even when
        // no paths were produced.
        TreeItem[] items = getTreeForCopy().getSelection();
        // Only take into consideration multiple items having the same parent
        if (items != null && items.length > 0 && areSibling(items))
        {
            //Build vector with files
            buildSelectedFilesIndexes(items);

            //Mp3 paths
            String[] paths = getSelectedFilesPaths();

            // fill the clipboard
            if (paths != null && paths.length > 0)
            {
                // The paths replace whatever the clipboard held. They are stored in FileTransfer
                // format, the same format that doPaste and clipBoardIsEmpty read back.
                clipBoard.clearContents();
                clipBoard.setContents(new Object[] { paths }, transfers);
            }
            //Set selection to null
            setSelectedFilesIndexes(null);
        }
    }

    /***********************************************************************************************
     * Paste the content of the clipboard in the current folder<br>
     *
     ***********************************************************************************************/
    public final void doPaste()
    {
        // Pasting always copies, never moves. The clipboard is cleared after a paste, so the same
        // files are not pasted twice. selectionChange runs in every case to refresh the buttons.
        TreeItem itemToPaste = getItemForPaste();
        if (itemToPaste != null && getFileFromItem(itemToPaste) != null)
        {
            // get the files paths from clipBoard
            String[] paths = (String[]) clipBoard.getContents(FileTransfer.getInstance());
            if (paths != null && paths.length > 0)
            {
                // The target's IFile was checked above. copyFilesFromItems looks it up again and
                // does nothing if the item has since been disposed.
                copyFilesFromFiles(paths, itemToPaste);
                // empty the clipboard
                clipBoard.clearContents();
            }
        }

        // update buttons
        selectionChange();
    }

    /***********************************************************************************************
     * Paste the content of the clipboard in the current folder<br>
     *
     ***********************************************************************************************/
    public abstract void paste(String[] pathsList,
                               DropTargetEvent event);

    /*****************
     *** GETTERS/SETTER
     ****************/

    public final int getSortDir()
    {
        // On Mac the direction reported to the comparators is always ascending. The stored sortDir
        // still toggles, is saved, and is shown on the column header.
        if (SystemProperties.isMac())
        {
            return SWT.UP;
        }
        return sortDir;
    }

    public final void setSortDir(int sortDir)
    {
        this.sortDir = sortDir;
    }

    public final int getSortColumn()
    {
        return sortColumn;
    }

    public final void setSortColumn(int sortColumn)
    {
        this.sortColumn = sortColumn;
    }

    public final MainEditorUI getTopUI()
    {
        return topUI;
    }

    public final void setTopUI(MainEditorUI topUI)
    {
        this.topUI = topUI;
    }

    public final DeviceUI getParentPane()
    {
        return parentPane;
    }

    public final void setParentPane(DeviceUI parentPane)
    {
        this.parentPane = parentPane;
    }

    public final Composite getMainGroup()
    {
        return mainGroup;
    }

    public final void setMainGroup(Composite mainGroup)
    {
        this.mainGroup = mainGroup;
    }

    public final NoDevicePanel getNoDevicePanel()
    {
        return noDevicePanel;
    }

    public final Menu getContextMenu()
    {
        return contextMenu;
    }

    public final void setContextMenu(Menu contextMenu)
    {
        this.contextMenu = contextMenu;
    }

    public final Transfer[] getTransfers()
    {
        return transfers;
    }

    public final boolean isCtrlDown()
    {
        return ctrlDown;
    }

    public final void setCtrlDown(boolean ctrlDown)
    {
        this.ctrlDown = ctrlDown;
    }

    public final Listener getKeyUpListener()
    {
        return keyUpListener;
    }

    public final Listener getKeyDownListener()
    {
        return keyDownListener;
    }

    public final boolean getFilesDragStarted()
    {
        return filesDragStarted;
    }

    public final void setFilesDragStarted(boolean filesDragStarted)
    {
        this.filesDragStarted = filesDragStarted;
    }

    public final void setExpandedItems(Vector<String> expandedItems)
    {
        this.expandedItems = expandedItems;
    }

    public final Vector<String> getExpandedItems()
    {
        return expandedItems;
    }

    public final TreeItem getParentItem()
    {
        return parentItem;
    }

    public final void setParentItem(TreeItem parentItem)
    {
        this.parentItem = parentItem;
    }

    public final Vector<Integer> getSelectedFilesIndexes()
    {
        return selectedFilesIndexes;
    }

    public final void setSelectedFilesIndexes(Vector<Integer> selectedFilesIndexes)
    {
        // Null clears the current vector in place instead of dropping it. This setter therefore
        // never makes getSelectedFilesIndexes return null, and anyone holding the old vector sees
        // it emptied. A non-null argument replaces the reference.
        if (selectedFilesIndexes == null)
        {
            this.selectedFilesIndexes.clear();
        }
        else
        {
            this.selectedFilesIndexes = selectedFilesIndexes;
        }
    }

    public final IFile[] getSelectedFiles()
    {
        return selectedFiles;
    }

    public final void setSelectedFiles(IFile[] selectedFiles)
    {
        this.selectedFiles = selectedFiles;
    }

    public final Vector<IFile> getVectorSelectedFiles()
    {
        return vSelectedFiles;
    }

    public final void setVectorSelectedFiles(Vector<IFile> vSelectedFiles)
    {
        this.vSelectedFiles = vSelectedFiles;
    }

    public final IFile[] getAllFiles()
    {
        return allFiles;
    }

    public final void setSelectedFilesPaths(String[] selectedFilesPaths)
    {
        this.selectedFilesPaths = selectedFilesPaths;
    }

    public final Vector<TreeItem> getVectorSelectedItems()
    {
        return vSelectedItems;
    }

    public final void setSelectedItems(Vector<TreeItem> vSelectedItems)
    {
        this.vSelectedItems = vSelectedItems;
    }

    public final Clipboard getClipBoard()
    {
        return clipBoard;
    }

    /**********************************************************************
     * Activate the tree editor to change the text of an item<br>
     * In: the selected item
     **********************************************************************/
    protected final void activateTreeEditor(final TreeEditor treeEditor,
                                            final Tree fileTree,
                                            final TreeItem item)
    {
        // Clean up any previous editor control
        Control oldEditor = treeEditor.getEditor();
        // Any open editor is disposed first, even when item is null, so a null item just closes
        // editing.
        if (oldEditor != null)
        {
            oldEditor.dispose();
        }

        if (item == null)
        {
            return;
        }
        // The control that will be the editor must be a child of the Tree
        Text newEditor = new Text(fileTree, SWT.NONE);
        newEditor.setText(item.getText());
        newEditor.addFocusListener(new FocusAdapter()
        {
            // Losing focus drops the typed text without calling changeItemText.
            public void focusLost(FocusEvent event)
            {
                // a deselection has occured
                ((Text) treeEditor.getEditor()).dispose();
                deactivateTreeEditor(treeEditor);
            }
        });
        newEditor.addKeyListener(new KeyAdapter()
        {
            public void keyPressed(KeyEvent event)
            {
                final Text text = (Text) treeEditor.getEditor();
                switch(event.keyCode)
                {
                    case SWT.CR:
                    {
                        // Enter passes the typed text to changeItemText before the editor is
                        // removed; Escape discards it.
                        changeItemText(item, text.getText());
                        deactivateTreeEditor(treeEditor);
                        break;
                    }
                    case SWT.ESC:
                    {
                        text.dispose();
                        deactivateTreeEditor(treeEditor);
                        break;
                    }
                    default:
                    {
                        //Do nothing
                    }
                }
            }
        });
        // Names longer than MAXNAMELENGTH (128) characters cannot be typed.
        newEditor.setTextLimit(MAXNAMELENGTH);
        newEditor.addVerifyListener(new VerifyListener()
        {
            public void verifyText(VerifyEvent e)
            {
                // do not accept characters prohibited in Windows file names
                e.doit = !UIUtil.isWindowsProhibitedCharacter(e.character);
            }
        });

        // select the all text and set focus to text
        newEditor.selectAll();
        newEditor.setFocus();

        // set up the editor
        treeEditor.setEditor(newEditor, item);

        // notify the UI
        selectionChange();
    }

    /**********************************************************************
     * Change the text of the renamed item<br>
     * In: the item and the new text
     **********************************************************************/
    protected abstract void changeItemText(TreeItem item,
                                           String newText);

    /**********************************************************************
     * Deactivate the tree editor<br>
     * In: the tree editor
     **********************************************************************/
    protected final void deactivateTreeEditor(TreeEditor treeEditor)
    {
        Control oldEditor = treeEditor.getEditor();
        if (oldEditor != null)
        {
            oldEditor.dispose();
            // Detaching makes getEditor return null, so a later activate or deactivate finds
            // nothing to dispose.
            treeEditor.setEditor(null);
        }
    }
}
