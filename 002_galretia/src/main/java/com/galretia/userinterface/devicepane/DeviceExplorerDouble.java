package com.galretia.userinterface.devicepane;

import com.galretia.datadispatcher.IFile;
import com.galretia.datadispatcher.MTPFile;
import com.galretia.persistentmodel.DeviceInstance;
import com.galretia.userinterface.dialogs.TextInputDialog;
import com.galretia.userinterface.uimain.MainEditorUI;
import com.galretia.userinterface.util.Skinner;
import com.galretia.userinterface.util.UIConstant;
import com.galretia.userinterface.util.UIUtil;
import com.galretia.utils.ApplicationProperties;
import com.galretia.utils.LocaleMessageManager;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TreeEditor;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TreeEvent;
import org.eclipse.swt.events.TreeListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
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
import org.eclipse.swt.widgets.Sash;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

/**
 * This class use bi-columns for the device explorer pane
 * 
 */
public final class DeviceExplorerDouble extends DeviceExplorer
{
	/* bi-columns */
	private static final int COLFOLDER = 0;

	/**
	 * Serves both as the initial width of the folder column and as the sash position used when no
	 * position has been stored yet.
	 */
	private static final int COLFOLDERDEFAULTWIDTH = 160; // default width of
															// the folder column
															// and sash position

	/*- Properties keys */
	private static final String COLFOLDERATTNAME = "DC_TITLECOLFOLDER"; //$NON-NLS-1$
	private static final String DEVICEPANELSASHEXPLORER = "DEVICEPANELSASHEXPLORER";
	/**
	 * Holds the folder sort direction as the string form of SWT.UP or SWT.DOWN. createTreeFolder
	 * reads it back as an int.
	 */
	public static final String SORTFOLDEDIRATTNAME = "DC_SORTDIRFOLDER"; //$NON-NLS-1$

	/**
	 * The sash is kept at least this far from both the left and the right edge of the pane.
	 */
	private static final int MINIMUNSASHWIDTH = 160;

	/* the "father" composite */
	private Composite mainComp;

	/* the tree of folders */
	private Tree treeFolder;
	private TreeEditor treeFolderEditor;

	/* the tree of files */
	private Tree treeFiles;
	private TreeEditor treeFilesEditor;

	/* the folder to which the displayed files belongs */
	private String selectedFolderID = ""; //$NON-NLS-1$
	/**
	 * Folders are identified by their name, this token and the parent's name, or "TREE" for a
	 * top-level folder. For example, "Music" under "Card" gives "Music_#DD#_Card". The same scheme
	 * is used for the selected folder, the expanded items and the drop checks, so all of them must
	 * build the string the same way.
	 */
	private static final String TOKEN = "_#DD#_"; //$NON-NLS-1$

	/* the selected item in the folder tree */
	private TreeItem selectedFolderItem = null;

	/* context menu for the folder tree */
	private Menu contextMenuFolder;

	/* to know if a drag operation has been launched on the tree */
	private boolean folderDragStarted = false;

	/* the sash allowing the user to resize panels */
	private Sash sash;

	/* the current sort's direction of the folder tree */
	private int folderSortDir = SWT.UP;

	/**
	 * Device explorer constructor
	 * 
	 */
	public DeviceExplorerDouble(MainEditorUI mainEditorUI, DeviceUI deviceUI)
	{
		super(mainEditorUI, deviceUI);
	}

	/**
	 * Create the device explorer panel
	 * 
	 * @param parent
	 *            : the parent's {@link Composite}
	 */
	@Override
	public void createUI(Composite parent)
	{
		// creation of our panel's main composite
		// //////////////////////////////////
		Composite composite = new Composite(parent, SWT.NONE);

		Skinner.getInstance().skinThis(".explorer", composite);

		setMainGroup(composite);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// /////////////////////////////////////////////////////////////////

		fillDeviceExplorerPane(composite);

		// the tree of files context menu
		Menu currentMenu = new Menu(parent.getShell(), SWT.POP_UP);
		// The menu content is item specific, so each menu is cleared and rebuilt every time it is
		// shown rather than built once.
		setContextMenu(currentMenu);
		currentMenu.addMenuListener(new MenuAdapter()
		{
			@Override
			public void menuShown(MenuEvent e)
			{
				clearContextMenu(getContextMenu());
				updateContextMenu(getContextMenu(), e);
			}
		});
		// the tree of folders context menu
		contextMenuFolder = new Menu(parent.getShell(), SWT.POP_UP);
		contextMenuFolder.addMenuListener(new MenuAdapter()
		{
			@Override
			public void menuShown(MenuEvent e)
			{
				clearContextMenu(contextMenuFolder);
				updateContextMenuFolder();
			}
		});

		// explanation in setClipBoardContent
		parent.getShell().addFocusListener(new FocusAdapter()
		{
			@Override
			public void focusLost(FocusEvent e)
			{
				if (getContextMenu() != null && !getContextMenu().isDisposed())
				{
					getContextMenu().setVisible(false);
					contextMenuFolder.setVisible(false);
				}
			}
		});

		// indicate the context menu for each tree(context menu not shared
		// because we want item specific items)
		treeFiles.setMenu(currentMenu);

		treeFolder.setMenu(contextMenuFolder);

		// The drag sources and drop targets must be created after fillDeviceExplorerPane, because
		// both trees are only built there.
		int operations = DND.DROP_MOVE | DND.DROP_COPY;

		createFilesDragSource(treeFiles, getTransfers(), operations);
		createFolderDragSource(treeFolder, getTransfers(), operations);

		createDropTarget(treeFolder, getTransfers(), operations);
		createDropTarget(treeFiles, getTransfers(), operations);

		setListeners();
		setSortListeners();

		// The folder tree gets its own sort listener, because the inherited one is bound to the
		// files tree through getTreeForSortListeners.
		setSortListeners(treeFolder);
	}

	/**
	 * Each click on the folder column header flips the direction, stores it, and rebuilds the
	 * explorer so that every folder list is sorted again.
	 */
	private void setSortListeners(final Tree tree)
	{
		final TreeColumn column = tree.getColumn(0);
		column.addListener(SWT.Selection, new Listener()
		{
			public void handleEvent(Event e)
			{
				if (folderSortDir == SWT.UP)
					folderSortDir = SWT.DOWN;
				else
					folderSortDir = SWT.UP;
				tree.setSortDirection(folderSortDir);
				ApplicationProperties.getInstance().setValue(SORTFOLDEDIRATTNAME, String.valueOf(folderSortDir));
				updateExplorer();
			}
		});
	}

	/**
	 * Sorts by name with compareStrings. SWT.DOWN only negates the comparison, so any other stored
	 * value sorts like SWT.UP. A null vector is left untouched.
	 */
	private void sortFolders(Vector<IFile> vect)
	{
		if (vect == null)
		{
			return;
		}
		// Sort the names
		Collections.sort(vect, new Comparator<IFile>()
		{
			public int compare(IFile obj1, IFile obj2)
			{
				int compare = compareStrings(obj1.getName(), obj2.getName());
				if (folderSortDir == SWT.UP)
					return compare;
				else
					return -compare;

			}
		});
	}

	/**
	 * Sorts the array in place through a temporary vector. Callers rely on the array they passed
	 * being reordered, not on a new array.
	 */
	private void sortFolders(IFile[] tabFiles)
	{
		if (tabFiles == null || tabFiles.length == 0)
		{
			return;
		}
		Vector<IFile> vect = new Vector<IFile>();
		for (int i = 0; i < tabFiles.length; i++)
		{
			vect.add(i, tabFiles[i]);
		}
		sortFolders(vect);
		for (int i = 0; i < tabFiles.length; i++)
		{
			tabFiles[i] = vect.get(i);
		}
	}

	/**
	 * fill the panel with various widgets
	 */
	private void fillDeviceExplorerPane(Composite parent)
	{
		parent.setLayout(new FormLayout());
		// Create the no device plugged message
		createDeviceNotPluggedMessage(parent);

		mainComp = new Composite(parent, SWT.NONE);

		Skinner.getInstance().skinThis(null, mainComp);

		FormData fd = new FormData();
		fd.top = new FormAttachment(0);
		fd.left = new FormAttachment(0);
		fd.right = new FormAttachment(100);
		fd.bottom = new FormAttachment(100);
		mainComp.setLayoutData(fd);
		FormLayout fLayout = new FormLayout();
		fLayout.marginWidth = 0;
		fLayout.marginHeight = 0;
		mainComp.setLayout(fLayout);
		createSash(mainComp);
		createTreeFolder(mainComp);
		createTreeFiles(mainComp);

	}

	// sash
	private void createSash(Composite parentComp)
	{

		sash = new Sash(parentComp, SWT.VERTICAL);

		Skinner.getInstance().skinThis(null, sash);

		FormData fdSash = new FormData();
		// The stored position wins over the default of 160. It is only clamped later, when the
		// user moves the sash.
		int x = ApplicationProperties.getInstance().getIntValue(COLFOLDERDEFAULTWIDTH, DEVICEPANELSASHEXPLORER);
		fdSash.left = new FormAttachment(0, x);

		fdSash.top = new FormAttachment(0, 0);
		fdSash.bottom = new FormAttachment(100, 0);

		sash.setLayoutData(fdSash);

		final Composite parent = parentComp;

		final FormData stepFormData = fdSash;

		sash.addListener(SWT.Selection, new Listener()
		{
			public void handleEvent(Event e)
			{
				// Clamps the drag between the two minimum margins. With a client width of 800 and
				// a sash width of 3, right is 637, so 700 becomes 637 and 50 becomes 160. If the
				// pane is narrower than twice the margin plus the sash, max wins and the result is
				// 160. Writing back into e.x also moves the sash feedback to the clamped place.
				Rectangle sashRect = sash.getBounds();
				Rectangle parentRect = parent.getClientArea();
				int right = parentRect.width - sashRect.width - MINIMUNSASHWIDTH;
				e.x = Math.max(Math.min(e.x, right), MINIMUNSASHWIDTH);
				// The position is only stored and the layout only redone when the sash really
				// moved.
				if (e.x != sashRect.x)
				{
					ApplicationProperties.getInstance().setValue(DEVICEPANELSASHEXPLORER, String.valueOf(e.x));
					stepFormData.left = new FormAttachment(0, e.x);
					parent.layout();
				}

			}
		});
	}

	// Folder Tree
	private void createTreeFolder(Composite parentComp)
	{
		// the tree
		// ////////////////////////////////////////////////////
		int style = SWT.NONE;
		style = Skinner.getInstance().getStyleBits(".tree", parentComp, 0x00000800);

		// Virtual tree: items are created on demand through SWT.SetData (buildFolderTree). Each
		// item's data comes from the "FOLDERS" array of its parent item, or of the tree for
		// top-level items.
		treeFolder = new Tree(parentComp, SWT.VIRTUAL | style);
		Skinner.getInstance().skinThis(null, treeFolder);

		// for the renaming of folders
		treeFolderEditor = new TreeEditor(treeFolder);
		treeFolderEditor.horizontalAlignment = SWT.LEFT;
		treeFolderEditor.grabHorizontal = true;

		// column ///////////////////////////////////////////////
		TreeColumn tFileColumns[] = new TreeColumn[1];
		tFileColumns[COLFOLDER] = addTableColumn(treeFolder, SWT.NONE, COLFOLDERDEFAULTWIDTH, COLFOLDERATTNAME);
		tFileColumns[COLFOLDER].setText(LocaleMessageManager.getInstance().getMessage("$ui.Folders")); //$NON-NLS-1$
		folderSortDir = ApplicationProperties.getInstance().getIntValue(folderSortDir, SORTFOLDEDIRATTNAME);

		treeFolder.setHeaderVisible(true);
		treeFolder.setSortColumn(tFileColumns[COLFOLDER]);
		treeFolder.setSortDirection(folderSortDir);

		treeFolder.addControlListener(new ControlAdapter()
		{
			@Override
			public void controlResized(ControlEvent e)
			{
				try
				{
					// The listener removes itself while it packs and widens the column. Otherwise
					// the width change could fire controlResized again. The column is made at
					// least as wide as the client area.
					treeFolder.removeControlListener(this);
					treeFolder.getColumn(0).pack();
					int width = treeFolder.getClientArea().width;
					if (treeFolder.getColumn(0).getWidth() < width)
					{
						treeFolder.getColumn(0).setWidth(width);
					}
					treeFolder.addControlListener(this);
				}
				catch (NullPointerException ex)
				{
					// do nothing: when construction of the column the
					// control listener is
					// triggered out of the handling device plugged/unplugged
				}
			}
		});

		// set the layout for the folder tree
		FormData fd = new FormData();
		fd.top = new FormAttachment(0, 0);
		fd.left = new FormAttachment(0, 0);
		fd.right = new FormAttachment(sash, 0);
		fd.bottom = new FormAttachment(100, 0);
		treeFolder.setLayoutData(fd);
	}

	// Files Tree
	private void createTreeFiles(Composite parentComp)
	{

		int style = Skinner.getInstance().getStyleBits(".tree", parentComp, 0x00000800);

		// Also virtual, and allows several selected items. Its rows come from the "FILES" array
		// stored on the tree by folderSelected. Row index equals array index.
		treeFiles = new Tree(parentComp, SWT.VIRTUAL | SWT.MULTI | style);
		Skinner.getInstance().skinThis(".tree", treeFiles);

		treeFilesEditor = new TreeEditor(treeFiles);
		treeFilesEditor.horizontalAlignment = SWT.LEFT;
		treeFilesEditor.grabHorizontal = true;

		// column ///////////////////////////////////////////////
		TreeColumn tFileColumns[] = new TreeColumn[4];
		tFileColumns[0] = addTableColumn(treeFiles, SWT.NONE, 250, "DC_TITLECOLSIZE");
		tFileColumns[0].setText(LocaleMessageManager.getInstance().getMessage("$ui.DCNameHeader")); //$NON-NLS-1$

		tFileColumns[1] = addTableColumn(treeFiles, SWT.RIGHT, 70, "DC_SIZECOLSIZE");
		tFileColumns[1].setText(LocaleMessageManager.getInstance().getMessage("$ui.SizeHeader")); //$NON-NLS-1$

		tFileColumns[2] = addTableColumn(treeFiles, SWT.NONE, 150, "DC_DATECOLSIZE");
		tFileColumns[2].setText(LocaleMessageManager.getInstance().getMessage("$ui.DateHeader")); //$NON-NLS-1$

		tFileColumns[3] = addTableColumn(treeFiles, SWT.NONE, 75, "DC_TYPECOLSIZE");
		tFileColumns[3].setText(LocaleMessageManager.getInstance().getMessage("$ui.TypeHeader")); //$NON-NLS-1$

		// The stored sort column is used directly as an index into the four columns, so it must be
		// between 0 and 3.
		int sortDir = ApplicationProperties.getInstance().getIntValue(getSortDir(), "DC_SORTDIR");
		setSortDir(sortDir);

		int sortCol = ApplicationProperties.getInstance().getIntValue(getSortColumn(), "DC_SORTCOL");
		setSortColumn(sortCol);

		treeFiles.setSortColumn(tFileColumns[sortCol]);
		treeFiles.setSortDirection(sortDir);
		treeFiles.setHeaderVisible(true);

		// set the layout for the files tree
		FormData fd = new FormData();
		fd.top = new FormAttachment(0, 0);
		fd.left = new FormAttachment(sash, 0);
		fd.right = new FormAttachment(100, 0);
		fd.bottom = new FormAttachment(100, 0);
		treeFiles.setLayoutData(fd);

	}

	@Override
	protected Tree getTreeForFilesDragSource()
	{
		return treeFiles;
	}

	@Override
	protected Tree getTreeForSortListeners()
	{
		return getTreeForFilesDragSource();
	}

	@Override
	protected Tree getTreeForIconeFolder()
	{
		return treeFolder;
	}

	@Override
	protected Tree getTreeForIconeFile()
	{
		return treeFiles;
	}

	/**
	 * Copy works on the files tree only while it has focus. Otherwise it falls back to the folder
	 * tree.
	 */
	@Override
	protected Tree getTreeForCopy()
	{
		if (treeFiles.isFocusControl())
			return treeFiles;

		return treeFolder;
	}

	/**
	 * Returns the folder that should receive a paste, or null if there is none. In the folder
	 * tree, a single selected folder is used as is, and a selected file is replaced by its parent
	 * folder. In the files tree, the folder whose files are shown is used.
	 */
	@Override
	protected TreeItem getItemForPaste()
	{
		if (treeFolder.isFocusControl())
		{
			TreeItem[] list = treeFolder.getSelection();
			if (list != null && list.length == 1)
			{
				IFile curFile = getFileFromItem(list[0]);
				if (curFile != null)
				{
					if (curFile.isDirectory())
					{
						return list[0];
					}
					else
					{
						TreeItem father = list[0].getParentItem();
						if (father != null)
						{
							IFile fatherFile = getFileFromItem(father);
							if (fatherFile != null && fatherFile.isDirectory())
							{
								return father;
							}
						}
					}
				}
			}
		}
		else
		{
			// Tree of files
			TreeItem item = (TreeItem) treeFiles.getData("TREEITEM");
			if (item != null)
			{
				IFile file = getFileFromItem(item);
				if (file != null && file.isDirectory())
				{
					return item;
				}
			}
		}
		return null;
	}

	/**
	 * Relies on the files tree rows being in the same order as the "FILES" array, so a row's index
	 * picks its IFile. The selected items, files and paths are kept as parallel lists.
	 */
	@Override
	protected void buildSelectedFilesIndexes(TreeItem[] items)
	{
		getVectorSelectedItems().clear();
		getSelectedFilesIndexes().clear();
		setSelectedFiles(null);

		if (items == null || items.length <= 0)
			return;

		computeAllFiles();

		if (getAllFiles() == null || getAllFiles().length <= 0)
			return;

		IFile[] selFiles = new IFile[items.length];
		String[] selFilesPaths = new String[items.length];

		for (int i = 0; i < items.length; i++)
		{
			int index = treeFiles.indexOf(items[i]);

			selFiles[i] = getAllFiles()[index];

			selFilesPaths[i] = selFiles[i].getAbsolutePath();

			getVectorSelectedItems().add(items[i]);
		}
		setSelectedFilesPaths(selFilesPaths);
		setSelectedFiles(selFiles);
	}

	/**
	 * All items are expected to share the parent of the first one. Their indexes are taken within
	 * that parent, and the IFiles are read from that parent's "FOLDERS" array.
	 */
	protected void buildSelectedFolderIndexes(TreeItem[] items)
	{
		getVectorSelectedItems().clear();
		setSelectedFiles(null);
		getSelectedFilesIndexes().clear();

		if (items == null || items.length <= 0)
			return;

		setParentItem(items[0].getParentItem());

		// first pass for the index
		computeAllFolders();
		for (int i = 0; i < items.length; i++)
		{
			int index = getParentItem().indexOf(items[i]);
			// Put the index in the vector
			getSelectedFilesIndexes().add(Integer.valueOf(index));
		}
		// Second pass fro addionnal retrieve
		if (getAllFiles() == null || getAllFiles().length <= 0 || getSelectedFilesIndexes().size() <= 0)
			return;

		IFile[] selFiles = new IFile[getSelectedFilesIndexes().size()];
		String[] selFilesPaths = new String[getSelectedFilesIndexes().size()];
		for (int i = 0; i < getSelectedFilesIndexes().size(); i++)
		{
			selFiles[i] = getAllFiles()[getSelectedFilesIndexes().get(i).intValue()];
			selFilesPaths[i] = selFiles[i].getAbsolutePath();
			getVectorSelectedItems().add(items[i]);
		}
		setSelectedFilesPaths(selFilesPaths);
		setSelectedFiles(selFiles);
	}

	private void createFolderDragSource(Composite targetComp, Transfer[] transfers, int operations)
	{

		DragSource ds = new DragSource(targetComp, operations);
		ds.setTransfer(transfers);
		ds.addDragListener(new DragSourceListener()
		{

			public void dragStart(DragSourceEvent event)
			{
				TreeItem itemToDrag[] = treeFolder.getSelection();

				// Only exactly one non-root folder may be dragged. Any other selection cancels the
				// drag.
				if (itemToDrag != null && itemToDrag.length == 1) // for
				// simplicity
				// we drag and
				// drop one
				// folder a
				// time
				{
					// can't drag or drop root folder
					if (itemToDrag[0].getParentItem() == null)
					{
						event.doit = false;
						return;
					}

					event.doit = true;
					folderDragStarted = true;
					// The dragged item is remembered here, because dragSetData and the drop
					// handlers read it later and a drop may change the tree selection.
					setSelectedFolderItem(itemToDrag[0]); // store selected item
					// for drop
					buildSelectedFolderIndexes(itemToDrag);

				}
				else
				{
					event.doit = false;
				}

			}

			public void dragSetData(DragSourceEvent event)
			{
				String[] data = null;

				TreeItem folderItem = getSelectedFolderItem();

				if (folderItem != null && !folderItem.isDisposed())
				{
					DeviceInstance dInst = getTopUI().getCurrentDeviceInstance();
					if (dInst != null)
					{
						String transportID = dInst.getTransportId();
						// For MTP and WPD transports, no path is handed out: a placeholder goes in
						// instead. The same placeholder is used whenever nothing else was found,
						// so event.data is never left null.
						if (transportID.equals("MTP") || transportID.equals("WPD"))
						{
							data = new String[1];
							data[0] = "invalid_data";
						}
						else
						{
							IFile f = getFileFromItem(folderItem);
							if (f != null)
							{
								data = new String[1];
								data[0] = f.getAbsolutePath();
							}
						}
					}
				}
				if (data == null)
				{
					data = new String[1];
					data[0] = "invalid_data";
				}
				event.data = data;
			}

			public void dragFinished(DragSourceEvent event)
			{
				// Resets the state of the drag whether or not the drop succeeded, so the next drag
				// over the trees starts clean.
				setCtrlDown(false);
				folderDragStarted = false;
				setSelectedFolderItem(null);
			}
		});

	}

	// when a folder is selected, the content of this folder, i.e. files are
	// displayed. Must take into account a folder may (surely) contain folders
	private void folderSelected(TreeItem item)
	{
		if (item == null)
			return;

		TreeItem father = item.getParentItem();
		// The ID is kept so that a rebuild of the virtual folder tree can find this folder again
		// and refresh the files tree (see buildFolderTree).
		selectedFolderID = item.getText() + TOKEN;
		if (father == null)
			selectedFolderID += "TREE"; //$NON-NLS-1$
		else
			selectedFolderID += father.getText();

		IFile[] filesItem = (IFile[]) item.getData("FILES");
		// TREEITEM, FATHER and GRANDFATHER describe the folder shown in the files tree. Paste,
		// drop and the drop checks read them later to find or compare that folder.
		treeFiles.setData("TREEITEM", item);

		treeFiles.setData("FATHER", item.getText());

		if (father == null)
			treeFiles.setData("GRANDFATHER", "TREE"); //$NON-NLS-1$ //$NON-NLS-2$
		else
			treeFiles.setData("GRANDFATHER", father.getText());

		if (filesItem == null || filesItem.length <= 0)
		{
			// no file in this folder
			treeFiles.setData("FILES", null);

			// removeAll comes before setItemCount, so that no row from the previous folder
			// survives. The new rows are then requested lazily from "FILES".
			treeFiles.removeAll();
			treeFiles.setItemCount(0);
		}
		else
		{
			// The files are sorted before they are stored, because row index must match array
			// index.
			sortFiles(filesItem);
			treeFiles.setData("FILES", filesItem);
			// and reinit the count to say there is no item
			treeFiles.removeAll();
			treeFiles.setItemCount(filesItem.length);

		}
	}

	private void setListeners()
	{

		treeFolder.addListener(SWT.SetData, new Listener()
		{
			public void handleEvent(Event event)
			{

				buildFolderTree((TreeItem) event.item, event.index);
			}
		});
		treeFolder.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseDoubleClick(MouseEvent e)
			{
				TreeItem item = treeFolder.getItem(new Point(e.x, e.y));
				if (item != null)
				{
					// setExpanded does not send Expand or Collapse events, so the handlers that
					// run for a user expand are called directly.
					if (item.getExpanded())
					{
						item.setExpanded(false);
						itemCollapsed(item);
					}
					else
					{
						item.setExpanded(true);
						itemExpanded(item);
					}
					IFile file = getFileFromItem(item);
					// Folders are expanded on double-click. Only a non-directory item gets the
					// inline editor.
					if (file != null && !file.isDirectory())
					{
						activateTreeEditor(treeFolderEditor, treeFolder, item);
					}
				}
			}

			@Override
			public void mouseDown(MouseEvent e)
			{
				// give focus to the tree on mouse down
				treeFolder.setFocus();
			}
		});
		treeFolder.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent event)
			{
				TreeItem item = (TreeItem) event.item;
				// The files tree must be refilled before selectionChange, so that it sees the new
				// folder's content.
				folderSelected(item);

				deactivateTreeEditor(treeFolderEditor);
				selectionChange();
			}
		});

		treeFolder.addTreeListener(new TreeListener()
		{
			public void treeCollapsed(TreeEvent e)
			{
				TreeItem collapsedItem = (TreeItem) e.item;
				itemCollapsed(collapsedItem);
			}

			public void treeExpanded(TreeEvent e)
			{
				// explore subdirectories of the expanded item
				TreeItem expandedItem = (TreeItem) e.item;
				itemExpanded(expandedItem);
			}
		});

		treeFolder.addListener(SWT.KeyDown, getKeyDownListener());

		treeFolder.addListener(SWT.KeyUp, getKeyUpListener());

		treeFiles.addListener(SWT.SetData, new Listener()
		{
			public void handleEvent(Event event)
			{
				// the new item and its index to add to the table
				buildFilesTree((TreeItem) event.item, event.index);
			}
		});
		treeFiles.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseDoubleClick(MouseEvent e)
			{
				TreeItem item = treeFiles.getItem(new Point(e.x, e.y));
				activateTreeEditor(treeFilesEditor, treeFiles, item);
			}

			@Override
			public void mouseDown(MouseEvent e)
			{
				// give focus to the tree on mouse down
				treeFiles.setFocus();
			}
		});
		treeFiles.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent event)
			{
				deactivateTreeEditor(treeFilesEditor);
				selectionChange();
			}
		});

		treeFiles.addListener(SWT.KeyDown, getKeyDownListener());

		treeFiles.addListener(SWT.KeyUp, getKeyUpListener());
		
		// inline renaming with F2
		treeFiles.addKeyListener(new KeyAdapter()
		{
			@Override
			public void keyPressed(KeyEvent e)
			{
				if (e.keyCode == SWT.F2)
				{
					// F2 opens a text field over the tree to rename the
					// selected item
					if (treeFiles.getSelectionCount() == 1)
					{
						final TreeItem item = treeFiles.getSelection()[0];
						// The text field covers the item's bounds. Losing focus commits the new
						// name and disposes the field.
						final Text text = new Text(treeFiles, SWT.NONE);
						text.setBounds(item.getBounds());
						text.setText(item.getText());
						text.selectAll();
						text.setFocus();
						// when the user clicks somewhere else the item must be
						// renamed

						text.addFocusListener(new FocusAdapter()
						{
							@Override
							public void focusLost(FocusEvent e)
							{
								// change the item's name
								changeItemText(item, text.getText());
								text.dispose();

							}
						});
						text.addVerifyListener(new VerifyListener()
						{

							public void verifyText(VerifyEvent e)
							{
								// No \*.: etc. in a file name
								e.doit = !UIUtil.isWindowsProhibitedCharacter(e.character);
							}
						});
					}
				}				
			}
			
		});
	}

	/**
	 * The menu is built in a fixed order: Paste, Rename, Delete, then New Folder. With no
	 * selection in the folder tree, Paste and Rename are disabled and the method returns before
	 * New Folder is added.
	 */
	private void updateContextMenuFolder()
	{
		// the little clipboard
		MenuItem item = new MenuItem(contextMenuFolder, SWT.PUSH);
		UIUtil.setMenuItemTextAccel(item, "$ui.Paste", UIConstant.ACCEL_PASTE);
		item.setImage(UIUtil.getIcon(contextMenuFolder.getShell().getDisplay(), "16-paste.png"));
		item.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent arg0)
			{
				doPaste();
			}
		});

		new MenuItem(contextMenuFolder, SWT.SEPARATOR);

		MenuItem item4 = new MenuItem(contextMenuFolder, SWT.PUSH);
		UIUtil.setMenuItemTextAccel(item4, "$ui.RenameButton", SWT.F2);
		item4.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent event)
			{
				renameSelectedFile();
			}
		});
		// Delete the selected item
		MenuItem item3 = new MenuItem(contextMenuFolder, SWT.PUSH);
		UIUtil.setMenuItemTextAccel(item3, "$ui.Delete", UIConstant.ACCEL_DEL);
		item3.setImage(UIUtil.getIcon(contextMenuFolder.getShell().getDisplay(), "16-delete.png"));
		item3.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent event)
			{
				removeSelectedFiles();
			}
		});
		item3.setEnabled(canRemoveSelecedItems());

		// need to update some menu items according to an item selection
		TreeItem[] selectionFolder = treeFolder.getSelection();
		if (selectionFolder == null || selectionFolder.length <= 0)
		{
			item4.setEnabled(false);
			item.setEnabled(false);
			return;
		}
		// the root folder cannot be removed nor renamed
		if (selectionFolder[0].getParentItem() == null)
		{
			item4.setEnabled(false);
		}
		// the right-clic can be done on a folder or on a file
		TreeItem selected = null;
		item.setEnabled(canPaste());

		TreeItem selected_tmp = (TreeItem) treeFiles.getData("TREEITEM");
		if (selected_tmp != null && !selected_tmp.isDisposed())
		{
			selected = selected_tmp;
			// If the folder shown in the files tree has no file behind it, Rename and Paste are
			// disabled.
			if (getFileFromItem(selected) == null)
			{
				item4.setEnabled(false);
				item.setEnabled(false);
			}
		}

		new MenuItem(contextMenuFolder, SWT.SEPARATOR);
		// create a new folder
		MenuItem item5 = new MenuItem(contextMenuFolder, SWT.PUSH);
		item5.setText(UIUtil.stripAccel("$ui.NewFolder"));
		item5.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent event)
			{
				createNewFolder();
			}
		});
	}
	
	/**
	 * The first removed item decides the branch, so all removed items are expected to be of the
	 * same kind. Files refresh the files tree and the shown folder's item. Folders refresh the
	 * children of getParentItem.
	 */
	@Override
	protected void updateAfterRemove(Vector<IFile> vectRemovedItem)
	{
		if (vectRemovedItem.size() == 0)
			return;

		// We can compute the new data for both files and folders
		// in both cases, the rule is the same
		// the new data is the old data less th files/folders removed

		Vector<IFile> vect = new Vector<IFile>();

		// fill the vector with the new data
		computeDataVectorsForRemovingItems(vect, vectRemovedItem);

		// For the files :
		if (vectRemovedItem.get(0).isDirectory() == false)
		{
			IFile[] tabFiles = vectorToArray(vect);

			treeFiles.setData("FILES", tabFiles);

			treeFiles.removeAll();
			treeFiles.setItemCount(tabFiles.length);

			// also update the data stored in the item itself
			TreeItem item = (TreeItem) treeFiles.getData("TREEITEM");

			if (item != null && item.isDisposed() == false)
			{
				// The folder item keeps its own "FILES" copy. Without this update, reselecting the
				// folder would bring the removed files back.
				item.setData("FILES", tabFiles);
			}
		}
		// for the floders also
		else
		{
			// The folder list is sorted before it is stored, so that lazily built items keep name
			// order.
			sortFolders(vect);
			IFile[] tabFolders = vectorToArray(vect);

			getParentItem().setData("FOLDERS", tabFolders);

			getParentItem().removeAll();
			getParentItem().setItemCount(tabFolders.length);
		}

		selectionChange();
	}

	// As updateAfter remove
	@Override
	protected void updateAfterMove(TreeItem parent, Vector<IFile> vectToMove)
	{
		if (vectToMove.size() == 0)
			return;

		if (vectToMove.get(0).isDirectory() == false)
		{
			// For the files :
			updateAfterMoveFiles(parent, vectToMove);
		}
		else
		{
			updateAfterMoveFolders(parent, vectToMove);
		}
	}

	/**
	 * Moves files out of the shown folder into parent. The shown folder loses the moved files, and
	 * the target gains them in sort order. Does nothing if the target is null or disposed.
	 */
	private void updateAfterMoveFiles(TreeItem parent, Vector<IFile> vectToMove)
	{
		// Target cannot be null
		if (parent == null || parent.isDisposed())
			return;

		// Remove all the files
		Vector<IFile> vect = new Vector<IFile>();
		computeDataVectorsForRemovingItems(vect, vectToMove);

		IFile[] filesToTarget = (IFile[]) parent.getData("FILES");
		IFile[] foldersToTarget = (IFile[]) parent.getData("FOLDERS");

		Vector<IFile> vectTarget = new Vector<IFile>();
		Vector<IFile> vectTargetFolder = new Vector<IFile>();

		// fill vector with the new data
		if (filesToTarget != null)
		{
			for (int i = 0; i < filesToTarget.length; i++)
			{
				vectTarget.add(filesToTarget[i]);
			}

			for (int i = 0; i < vectToMove.size(); i++)
			{
				if (vectToMove.get(i).isDirectory() == false)
					vectTarget.add(vectToMove.get(i));
			}
		}
		else
		{
			for (int i = 0; i < vectToMove.size(); i++)
			{
				if (vectToMove.get(i).isDirectory() == false)
					vectTarget.add(vectToMove.get(i));
			}
		}

		if (foldersToTarget != null)
		{
			for (int i = 0; i < foldersToTarget.length; i++)
			{
				vectTargetFolder.add(foldersToTarget[i]);
			}
			for (int i = 0; i < vectToMove.size(); i++)
			{
				if (vectToMove.get(i).isDirectory() == true)
					vectTargetFolder.add(vectToMove.get(i));
			}
		}
		else
		{
			for (int i = 0; i < vectToMove.size(); i++)
			{
				if (vectToMove.get(i).isDirectory() == true)
					vectTargetFolder.add(vectToMove.get(i));
			}
		}

		sortFiles(vectTarget);
		sortFolders(vectTargetFolder);

		//
		// Update Source
		//

		IFile[] tabFiles = vectorToArray(vect);

		treeFiles.setData("FILES", tabFiles);

		treeFiles.removeAll();
		treeFiles.setItemCount(tabFiles.length);
		//		
		// Update Target
		parent.setData("FILES", vectorToArray(vectTarget));
		parent.setData("FOLDERS", vectorToArray(vectTargetFolder));

		parent.removeAll();
		// A folder item's children are folders only. Files are held in its "FILES" data and shown
		// in the files tree.
		parent.setItemCount(vectTargetFolder.size());
		//
		// Extra update you have to upadte the data notified to the tree of
		// files
		//
		TreeItem item = (TreeItem) treeFiles.getData("TREEITEM");
		if (item != null && item.isDisposed() == false)
		{
			item.setData("FILES", tabFiles);
		}

		selectionChange();

		return;
	}

	/**
	 * Moves the single dragged folder from its parent to parent, or to the first top-level item
	 * when parent is null. The dragged folder is taken from getSelectedFolderItem, not from
	 * vectToMove.
	 */
	private void updateAfterMoveFolders(TreeItem parent, Vector<IFile> vectToMove)
	{

		TreeItem target = parent;

		// During the Drag and drop we test if the selection is not root
		// We don't verify here
		TreeItem selectedItem = getSelectedFolderItem();

		if (selectedItem == null || selectedItem.isDisposed())
			return;

		TreeItem selectedItemParent = selectedItem.getParentItem();
		if (selectedItemParent != null && selectedItemParent.isDisposed())
			return;

		IFile[] selectedItemParentTabFiles = (IFile[]) selectedItemParent.getData("FOLDERS");

		// If the parent has no folder there is problem
		if (selectedItemParentTabFiles == null || selectedItemParentTabFiles.length < 1)
			return;

		IFile file = getFileFromItem(selectedItem);
		if (file == null)
			return;

		if (target == null)
		{
			// No request for the drop on a particular item, on right-click for
			// example
			target = treeFolder.getItem(0); // we put by default the folder in
			// the
			// root dir
		}

		if (target != null && target.isDisposed())
			return;

		// Get the data of the destination
		IFile[] tabTargetFolder = (IFile[]) target.getData("FOLDERS");
		IFile[] newDataForTarget = null;
		if (tabTargetFolder == null)
		{
			newDataForTarget = new IFile[1];
			newDataForTarget[0] = file;
		}
		else
		{
			newDataForTarget = new IFile[tabTargetFolder.length + 1];
			for (int i = 0; i < tabTargetFolder.length; i++)
				newDataForTarget[i] = tabTargetFolder[i];
			newDataForTarget[tabTargetFolder.length] = file;
		}

		// Calculate the data for the source
		String fileName = file.getName();
		// The source loses exactly one entry, the one matching the moved folder's name. For
		// example, moving B out of [A, B, C] leaves [A, C]. The compt guard stops writing once the
		// shorter array is full, so a missing name drops the last entry instead of overflowing.
		IFile[] newDataForSource = new IFile[selectedItemParentTabFiles.length - 1];
		int compt = 0;
		for (int i = 0; i < selectedItemParentTabFiles.length; i++)
		{
			if (compt >= newDataForSource.length)
			{
				continue;
			}

			if (!selectedItemParentTabFiles[i].getName().equals(fileName))
			{
				newDataForSource[compt] = selectedItemParentTabFiles[i];
				compt++;
			}
		}

		sortFolders(newDataForTarget);

		boolean targetIsChildOfSelected = false;
		if (selectedItemParent.getParentItem() != null)
		{

			// check whether the target lies below the parent of the moved
			// folder
			for (TreeItem it = target.getParentItem(); it != null; it = it.getParentItem())
			{
				if (it == selectedItemParent)
				{
					targetIsChildOfSelected = true;
					break;
				}
			}
		}
		else
		{
			// The selected is in the root and the new directory selected too
			targetIsChildOfSelected = true;
		}

		// Update the source and the destination
		if (targetIsChildOfSelected == true)
		{
			// We give directly the new data to the target without changing
			// the source
			updateFoldersItemData(target, newDataForTarget);

			// Change the source
			updateFoldersItemData(selectedItemParent, newDataForSource);
		}
		else
		{
			// Change the source
			updateFoldersItemData(selectedItemParent, newDataForSource);
			// Change the dest
			updateFoldersItemData(target, newDataForTarget);
		}

		selectionChange();

		return;
	}

	/**
	 * Replaces an item's child folders. Null or empty clears them. Otherwise the array is sorted
	 * in place and becomes the source for the lazily created children.
	 */
	private void updateFoldersItemData(TreeItem item, IFile[] folders)
	{
		if (folders == null || folders.length < 1)
		{
			item.setData("FOLDERS", null);
			item.removeAll();
			item.setItemCount(0);
		}
		else
		{
			sortFolders(folders);
			item.setData("FOLDERS", folders);
			item.removeAll();
			item.setItemCount(folders.length);
		}
	}

	// As updateAfter remove
	@Override
	protected void updateAfterCopy(TreeItem parent, Vector<IFile> vectToMove)
	{
		// Adds the copied files and folders to parent's data in sort order. Unlike a move, the
		// source is left as it is.
		if (parent == null || parent.isDisposed())
			return;

		IFile[] filesToTarget = (IFile[]) parent.getData("FILES");
		IFile[] foldersToTarget = (IFile[]) parent.getData("FOLDERS");

		Vector<IFile> vectTarget = new Vector<IFile>();
		Vector<IFile> vectTargetFolder = new Vector<IFile>();

		// fill vector with the new data
		if (filesToTarget != null)
		{
			for (int i = 0; i < filesToTarget.length; i++)
			{
				vectTarget.add(filesToTarget[i]);
			}

			for (int i = 0; i < vectToMove.size(); i++)
			{
				if (vectToMove.get(i).isDirectory() == false)
					vectTarget.add(vectToMove.get(i));
			}
		}
		else
		{
			for (int i = 0; i < vectToMove.size(); i++)
			{
				if (vectToMove.get(i).isDirectory() == false)
					vectTarget.add(vectToMove.get(i));
			}
		}

		if (foldersToTarget != null)
		{
			for (int i = 0; i < foldersToTarget.length; i++)
			{
				vectTargetFolder.add(foldersToTarget[i]);
			}
			for (int i = 0; i < vectToMove.size(); i++)
			{
				if (vectToMove.get(i).isDirectory() == true)
					vectTargetFolder.add(vectToMove.get(i));
			}
		}
		else
		{
			for (int i = 0; i < vectToMove.size(); i++)
			{
				if (vectToMove.get(i).isDirectory() == true)
					vectTargetFolder.add(vectToMove.get(i));
			}
		}

		sortFiles(vectTarget);
		sortFolders(vectTargetFolder);

		//
		// update target
		parent.setData("FILES", vectorToArray(vectTarget));
		parent.setData("FOLDERS", vectorToArray(vectTargetFolder));

		parent.removeAll();
		parent.setItemCount(vectTargetFolder.size());
		//
		// update tree of files
		if (parent == treeFiles.getData("TREEITEM"))
		{
			treeFiles.setData("FILES", parent.getData("FILES"));
			treeFiles.removeAll();
			treeFiles.setItemCount(vectTarget.size());
		}
		//
		// If the target is displayed perform also a expand
		// After a copy the items order has changed but the ID
		// remained the same

		// may be a more ellegant solution ?
		TreeItem fatherOfTarget = parent.getParentItem();
		String IDOfTarget = parent.getText() + TOKEN;
		if (fatherOfTarget == null)
			IDOfTarget += "TREE"; //$NON-NLS-1$
		else
			IDOfTarget += fatherOfTarget.getText();

		// Matching by ID rather than by item: after the copy the items have been recreated in a
		// new order, but the ID stays the same.
		if (selectedFolderID.equals(IDOfTarget) == true)
			folderSelected(parent);

		selectionChange();

		return;
	}

	@Override
	protected void myDragOver(DropTargetEvent event)
	{
		if (FileTransfer.getInstance().isSupportedType(event.currentDataType))
		{
			event.feedback = DND.FEEDBACK_SCROLL;
			// detail 0 refuses the drop. It stays refused unless a branch below sets it.
			event.detail = 0;
			TreeItem item = (TreeItem) event.item;

			// Here we handle the auto scroll, so we accept item just at null
			if ((getFilesDragStarted() || folderDragStarted) && item == null && treeFolder.getItemCount() > 1)
			{
				// return, decide nothing
				return;
			}

			// for the root folder item is null
			// if item null when over a directory than target the root
			// directory
			if (item == null)
			{
				// With no item under the cursor, the files tree targets the folder it shows, or
				// the first top-level folder. The folder tree targets the first top-level folder.
				if ((Tree) ((DropTarget) event.getSource()).getControl() == treeFiles)
				{
					item = (TreeItem) treeFiles.getData("TREEITEM");
					if (item == null || item.isDisposed())
					{
						item = treeFolder.getItem(0);
					}
				}
				else if ((Tree) ((DropTarget) event.getSource()).getControl() == treeFolder)
				{
					item = treeFolder.getItem(0);
				}
			}

			// Drags from outside always copy.
			if (getFilesDragStarted() == false && folderDragStarted == false)
			{
				// other drag
				event.detail = DND.DROP_COPY;
				event.feedback = DND.FEEDBACK_SCROLL | DND.FEEDBACK_SELECT | DND.FEEDBACK_EXPAND;
			}
			else if ((getFilesDragStarted() && folderDestIsValidForFiles(item))
					|| (folderDragStarted && folderDestIsValidForFolder(item)))
			{
				// Files or folders have been dragged onto a valid destination
				event.detail = getDetail();
				if (item != null)
					event.feedback |= DND.FEEDBACK_SELECT | DND.FEEDBACK_EXPAND;
			}
		}
	}

    

	@Override
	protected void myDrop(DropTargetEvent event)
	{
		if (FileTransfer.getInstance().isSupportedType(event.currentDataType))
		{
			if (getFilesDragStarted())
			{
				// Files are dropped
				TreeItem destItem = (TreeItem) event.item;
				IFile[] selectedFiles = getSelectedFiles();
				// Dropping on the empty area targets the first top-level folder.
				if (destItem == null)
				{
					// Over the free zone
					destItem = treeFolder.getItem(0);
				}
				// perform the drop
				if (folderDestIsValidForFiles(destItem) == true)
				{
					if (event.detail == DND.DROP_MOVE)
					{
						moveFilesFromItems(selectedFiles, destItem);
					}
					else
					{
						copyFilesFromItems(selectedFiles, destItem);
					}
				}
			}
			else if (folderDragStarted == true)
			{
				// Get the IDs of the drag source and the target
				TreeItem destItem = (TreeItem) event.item;
				TreeItem selectedItemParent = getSelectedFolderItem();
				if (destItem != null && destItem.isDisposed())
					return;

				// A null or disposed dragged item means the drag has already been finished and
				// cleared, so there is nothing to move.
				if (selectedItemParent == null || selectedItemParent.isDisposed())
				{
					// We have finish drag on the drop target
					return;
				}
				IFile file = getFileFromItem(selectedItemParent);
				if (destItem == null)
				{
					destItem = treeFolder.getItem(0);
				}

				// perform the drop
				if (folderDestIsValidForFolder(destItem) == true)
				{
					if (event.detail == DND.DROP_MOVE)
					{
						moveFolderFromItems(file, destItem);
					}
					else
					{
						copyFolderFromItems(file, destItem);
					}
				}
			}
			else
			{
				// drop coming from outside: handled by the parent pane
				getParentPane().onDrop(event);
			}
		}
	}

	

	/**
	 * Expects a selection in the focused tree (see canRenameSelectedItems). The root folder is
	 * never given an editor.
	 */
	@Override
	protected void renameSelectedFile()
	{
		TreeItem item = null;
		if (treeFiles.isFocusControl())
		{
			item = treeFiles.getSelection()[0];
			activateTreeEditor(treeFilesEditor, treeFiles, item);
		}
		else if (treeFolder.isFocusControl())
		{
			item = treeFolder.getSelection()[0];
			if (item != null && item.getParentItem() != null)
			{
				activateTreeEditor(treeFolderEditor, treeFolder, item);
			}
		}
		selectionChange();
	}

	@Override
	protected void changeItemText(TreeItem item, String newText)
	{
		IFile file = getFileFromItem(item);
		// The item text only changes after the device-side rename succeeds. A null or empty name
		// counts as a failure and shows the warning.
		if (file != null && newText != null && !newText.equals("") && file.rename(newText))
		{
			item.setText(newText);
			if (file.isDirectory())
			{
				// also update the other tree where files are displayed
				treeFiles.setData("FATHER", newText);
				TreeItem father = item.getParentItem();

				if (father == null)
					selectedFolderID = newText + TOKEN + "TREE"; //$NON-NLS-1$
				else
					selectedFolderID = newText + TOKEN + father.getText();
			}
		}
		else
		{
			// Error message
			MessageBox message = new MessageBox(getTopUI().getShell(), SWT.APPLICATION_MODAL | SWT.YES | SWT.ICON_WARNING);
			message.setText(LocaleMessageManager.getInstance().getMessage("$ui.Warning"));
			message.setMessage(LocaleMessageManager.getInstance().getMessage("$ui.FailedToRenameFile"));
			message.open();
		}

		selectionChange();
	}

	@Override
	protected void removeSelectedFiles()
	{
		// first compute indexes of the elements to delete in the "father" table
		if (treeFiles.isFocusControl())
		{
			// The selection of the focused tree is turned into IFiles first. removeFilesFromItems
			// then works on that result.
			buildSelectedFilesIndexes(treeFiles.getSelection());
		}
		else if (treeFolder.isFocusControl())
		{
			buildSelectedFolderIndexes(treeFolder.getSelection());
		}
		// work to do only when there at least one file to be removed
		removeFilesFromItems(getSelectedFiles());

	}

	@Override
	protected void createNewFolder()
	{
		// Needs exactly one selected folder, which receives the new one.
		if (treeFolder.getSelectionCount() != 1)
			return;

		TreeItem parentItem = treeFolder.getSelection()[0];
		if (parentItem == null)
		{
			parentItem = treeFolder.getItem(0);
		}
		// get the new item name
		TextInputDialog input = new TextInputDialog(getTopUI().getShell(), LocaleMessageManager.getInstance().getMessage("$ui.NewFolder"));
		input.setLabel(LocaleMessageManager.getInstance().getMessage("$ui.NewFolderLabel"));

		if (parentItem == null || parentItem.isDisposed())
		{
			return;
		}

		// Get the real destination in real IFile
		IFile refFile = getFileFromItem(parentItem);
		if (refFile == null)
			return;

		String folderName;
		if (input.open() == SWT.OK)
		{
			folderName = input.getText();
			IFile newFolder = refFile.createNewFolder(folderName);
			if (newFolder != null)
			{
				Vector<IFile> vect = new Vector<IFile>();
				vect.add(newFolder);

				// Update the GUI for the item
				updateAfterCopy(parentItem, vect);
			}
		}
	}

	@Override
	public void paste(String[] files, DropTargetEvent event)
	{
		TreeItem destItem = (TreeItem) event.item;
		if (destItem == null)
		{
			// Get the control under the event
			Control controlSource = ((DropTarget) event.getSource()).getControl();
			if (controlSource instanceof Tree && (Tree) controlSource == treeFiles)
			{
				destItem = (TreeItem) treeFiles.getData("TREEITEM");
				if (destItem == null || destItem.isDisposed())
				{
					destItem = treeFolder.getItem(0);
					if (destItem == null || destItem.isDisposed())
						return;
				}
			}
			else if ((controlSource instanceof Tree && (Tree) controlSource == treeFolder) || controlSource instanceof Composite)
			{
				// Paste from the free empty zone
				destItem = treeFolder.getItem(0);
				if (destItem == null || destItem.isDisposed())
					return;
			}

		}
		// drop on a file
		IFile destFile = getFileFromItem(destItem);
		// Pasting onto a file targets the folder that contains it.
		if (destFile != null && !destFile.isDirectory())
		{
			TreeItem father = destItem.getParentItem();
			if (father == null) // ie destItem concerns a file which is
			// directly at the root of the storage, should
			// not happen in practice :-)
			{
				return;
			}
			destItem = father;
		}

		if (files == null || files.length <= 0)
		{
			return;
		}

		copyFilesFromFiles(files, destItem);
		// Clean up the data
		getClipBoard().clearContents();

	}

	

	private void moveFolderFromItems(IFile selectedFolder, TreeItem destItem)
	{
		if (selectedFolder == null)
			return;
		IFile[] selectedFiles = new IFile[1];
		selectedFiles[0] = selectedFolder;
		moveFilesFromItems(selectedFiles, destItem);
	}

	private void copyFolderFromItems(IFile selectedFolder, TreeItem destItem)
	{
		if (selectedFolder == null)
			return;
		IFile[] selectedFiles = new IFile[1];
		selectedFiles[0] = selectedFolder;
		copyFilesFromItems(selectedFiles, destItem);
	}

	@Override
	public boolean canCopySelectedItems()
	{
		if (treeFiles.isFocusControl())
		{
			TreeItem[] list = treeFiles.getSelection();
			if (list != null && list.length > 0)
			{
				// files of MTP devices cannot be copied
				IFile file = getFileFromItem(list[0]);
				// Only the first selected item's type is checked.
				if ((file instanceof MTPFile))
					return false;

				return true;
			}
		}
		return false;
	}

	@Override
	public boolean canRenameSelectedItems()
	{
		if (treeFolder.isFocusControl())
		{
			return (treeFolder.getSelectionCount() == 1 && treeFolder.getSelection()[0].getParentItem() != null);
		}
		else if (treeFiles.isFocusControl())
		{
			return (treeFiles.getSelectionCount() == 1);
		}
		return false;
	}

	@Override
	public boolean canRemoveSelecedItems()
	{
		// First check if a text editor is not open on one of the two folder
		// tree
		if (treeFolderEditor.getEditor() != null)
			return false;
		if (treeFilesEditor.getEditor() != null)
			return false;

		if (treeFolder.isFocusControl())
		{
			TreeItem[] list = treeFolder.getSelection();
			if ((list != null && list.length > 0) && list[0].getParentItem() != null)
			{
				return true;
			}
		}
		else if (treeFiles.isFocusControl())
		{
			TreeItem[] list = treeFiles.getSelection();
			return (list != null && list.length > 0);
		}
		return false;
	}

	@Override
	public boolean canPaste()
	{
		return (clipBoardIsEmpty() == false);
	}

	@Override
	public boolean canCreateNewFolder()
	{
		if (treeFiles.isFocusControl())
		{
			TreeItem item = (TreeItem) treeFiles.getData("TREEITEM");
			return (item != null && item.isDisposed() == false);
		}

		// With the folder tree focused, creation is allowed for one selected folder or when there
		// is a single top-level item.
		return (treeFolder.getSelectionCount() == 1 || treeFolder.getItemCount() == 1);

	}

	/**
	 * SetData handler for the folder tree. It fills the item at idx from its parent's "FOLDERS"
	 * and stores that folder's sub-folders and files on the item. A null entry is cleared instead
	 * of shown.
	 */
	private void buildFolderTree(TreeItem parentItem, int idx)
	{
		TreeItem father = parentItem.getParentItem();
		IFile[] folders;
		if (father == null)
		{
			folders = (IFile[]) treeFolder.getData("FOLDERS");
		}
		else
		{
			folders = (IFile[]) father.getData("FOLDERS");
		}

		IFile folder = folders[idx];

		if (folder == null)
		{
			if (father != null)
				father.clear(idx, true);
			else
				treeFolder.clear(idx, true);
		}
		else
		{
			boolean root = false;
			if (father == null)
				root = true;

			setItem(parentItem, folder, idx, root);

			IFile[] subFolders = folder.listFolders();

			// the files of the folder
			IFile[] foldersArray = folder.listOnlyFiles();
			sortFiles(foldersArray);

			if (subFolders != null && subFolders.length > 0)
			{
				// Param the element
				sortFolders(subFolders);
				updateFoldersItemData(parentItem, subFolders);
				// expand last expanded element
				if (father == null)
					parentItem.setExpanded(getExpandedItems().contains(parentItem.getText() + TOKEN + "TREE")); //$NON-NLS-1$
				else
					parentItem.setExpanded(getExpandedItems().contains(parentItem.getText() + TOKEN + father.getText()));
			}

			parentItem.setData("FILES", foldersArray); //$NON-NLS-1$

			// A rebuild disposes the selected item. When the rebuilt folder carries the selected
			// ID, the selection and the files tree are restored.
			if (root && selectedFolderID.equals(folder.getName() + TOKEN + "TREE") //$NON-NLS-1$
					|| (!root && selectedFolderID.equals(folder.getName() + TOKEN + father.getText())))
			{
				// the folder being created had previously been selected by the
				// user, refresh the tables of files
				treeFolder.setSelection(parentItem);
				folderSelected(parentItem);
			}
		}
		selectionChange();
	}

	/**
	 * SetData handler for the files tree. Row idx shows entry idx of the tree's "FILES" array.
	 */
	private void buildFilesTree(TreeItem parentItem, int idx)
	{
		IFile[] files = (IFile[]) treeFiles.getData("FILES");
		IFile file = files[idx];

		if (file == null)
		{
			treeFiles.clear(idx, true);
		}
		else
		{
			setItem(parentItem, file, idx, false);
		}
		selectionChange();
	}

	@Override
	public void specificChangeLanguage()
	{
		// Relies on the four file columns created in createTreeFiles, in the order name, size,
		// date, type.
		TreeColumn[] listFileColumns = treeFiles.getColumns();

		listFileColumns[0].setText(LocaleMessageManager.getInstance().getMessage("$ui.DCNameHeader")); //$NON-NLS-1$
		listFileColumns[1].setText(LocaleMessageManager.getInstance().getMessage("$ui.SizeHeader")); //$NON-NLS-1$
		listFileColumns[2].setText(LocaleMessageManager.getInstance().getMessage("$ui.DateHeader")); //$NON-NLS-1$
		listFileColumns[3].setText(LocaleMessageManager.getInstance().getMessage("$ui.TypeHeader")); //$NON-NLS-1$


		TreeColumn[] listFolderColumns = treeFolder.getColumns();
		listFolderColumns[COLFOLDER].setText(LocaleMessageManager.getInstance().getMessage("$ui.Folders")); //$NON-NLS-1$

		updateExplorer();
	}


	@Override
	protected void showTree()
	{
		this.treeFolder.setVisible(true);
		this.treeFiles.setVisible(true);
		getNoDevicePanel().setVisible(false);
	}

	@Override
    protected void hideTree()
	{
		// The data is cleared together with the items, so that no lazy SetData call can rebuild
		// rows from a device that is gone.
		treeFolder.setData("FOLDERS", null);
		treeFolder.removeAll();
		treeFolder.setItemCount(0);
		treeFiles.setData("FILES", null);
		treeFiles.removeAll();
		treeFiles.setItemCount(0);
		getNoDevicePanel().setVisible(true);
		this.treeFolder.setVisible(false);
		this.treeFiles.setVisible(false);
	}

	@Override
	public void initTree(DeviceInstance instance)
	{
		// With no roots, the trees are left as they are.
		IFile[] entry = instance.getRoots();

		if (entry != null && entry.length > 0)
		{
			sortFolders(entry);
			treeFolder.setData("FOLDERS", entry);
			treeFolder.removeAll();
			treeFolder.setItemCount(entry.length);

			treeFiles.setData("FILES", null);
			treeFiles.removeAll();

			treeFiles.setItemCount(0);
		}
	}

	@Override
	protected void selectAll()
	{

		treeFiles.selectAll();
		treeFiles.setFocus();
		selectionChange();
	}

	private void computeAllFiles()
	{
		setAllFiles((IFile[]) treeFiles.getData("FILES"));
	}

	private void computeAllFolders()
	{
		setAllFiles((IFile[]) getParentItem().getData("FOLDERS"));
	}

	private void setSelectedFolderItem(TreeItem item)
	{
		selectedFolderItem = item;
	}

	private TreeItem getSelectedFolderItem()
	{
		return selectedFolderItem;
	}

	/**
	 * Refuses a null target and the folder the files came from, compared by ID using the FATHER
	 * and GRANDFATHER values stored by folderSelected.
	 */
	private boolean folderDestIsValidForFiles(TreeItem destItem)
	{
		// Check that we don't drop the files on its initial folder
		if (destItem == null)
			return false;

		if (destItem.isDisposed() == false)
		{

			TreeItem parentItem = destItem.getParentItem();
			if (parentItem != null && parentItem.isDisposed())
				return false;
			//
			// The ID of the initial folder
			// name + parent
			//
			String IDSource = (String) treeFiles.getData("FATHER") + TOKEN + (String) treeFiles.getData("GRANDFATHER");

			//
			// ID of the destination folder
			// name + parent name
			//
			String IDTarget = destItem.getText() + TOKEN;

			if (parentItem == null)
				IDTarget += "TREE"; //$NON-NLS-1$
			else
				IDTarget += parentItem.getText();

			// Unicity of the ID, the ID contains the parent order
			// If the parent changes the ID changes
			// All the elements of the tree have a different ID
			if (IDTarget.equals(IDSource) == true)
				return false;
		}
		// All is right
		return true;
	}

	/**
	 * Refuses a target inside a selected folder, the dragged folder itself, and its current
	 * parent, where the move would change nothing. A null target means the first top-level folder.
	 */
	private boolean folderDestIsValidForFolder(TreeItem destItem)
	{
		// Check that we don't drop the files on its initial folder
		TreeItem selectedItem = getSelectedFolderItem();

		if (selectedItem == null || selectedItem.isDisposed())
			return false;

		TreeItem parentItem = selectedItem.getParentItem();
		if (parentItem != null && parentItem.isDisposed())
			return false;

		if (destItem == null)
		{
			destItem = treeFolder.getItem(0); // we put by default the folder in
			// the
			// root dir
		}

		// Cannot drop in a disposed item
		if (destItem != null && destItem.isDisposed())
			return false;

		// Cannot drop in children selected directory
		if (selectedFoldersContainsDestination(getVectorSelectedItems(), destItem) == true)
		{
			return false;
		}

		// The destination is itself
		if (destItem == parentItem || destItem == selectedItem)
			return false;

		return true;
	}

}
