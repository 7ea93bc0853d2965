/*
 * Shows a device's files as one lazily filled SWT tree and handles browsing, inline rename, new
 * folders, removal, paste and drag and drop. The tree and each folder item store the files to show
 * beneath them under "FILES". Setting an item count makes SWT raise SetData, and buildTree fills
 * each child from its parent's array. After a remove, move or copy, the affected items get a new
 * array, lose their children and get a new count. Drag-over records in insertBetweenFolder whether
 * the pointer is beside an item or inside a folder, and the next drop reads it.
 */
package com.galretia.userinterface.devicepane;

import com.galretia.datadispatcher.IFile;
import com.galretia.datadispatcher.MTPFile;
import com.galretia.persistentmodel.DeviceInstance;
import com.galretia.userinterface.dialogs.TextInputDialog;
import com.galretia.userinterface.uimain.MainEditorUI;
import com.galretia.userinterface.util.Skinner;
import com.galretia.utils.ApplicationProperties;
import com.galretia.utils.LocaleMessageManager;

import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TreeEditor;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TreeEvent;
import org.eclipse.swt.events.TreeListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Device explorer showing the device files in a single virtual tree.
 */
public final class DeviceExplorerSimple extends DeviceExplorer {

	private static final int DIGIT3 = 3;
	private static final int DIGIT4 = 4;
	
	private Tree tree;
	private TreeEditor treeEditor;
	/**
	 * Written on every drag-over from this tree. True means the drop lands beside the hovered
	 * item, so that item's parent is the target; false means it lands inside the hovered folder.
	 * myDrop reads the value left by the last drag-over.
	 */
	private boolean insertBetweenFolder = false;/* false :folder , true :between */

	
	/**
	 * 
	 * @param uiElem parent
	 * @param devicui device ui
	 */
	public DeviceExplorerSimple(MainEditorUI uiElem, DeviceUI devicui) {
		super(uiElem, devicui);
	}
	
	// Create SWT structure
	public void createUI(Composite parent) {
		// Device explorer composite
		Composite myComposite = new Composite(parent, SWT.NONE);
		Skinner.getInstance().skinThis(".explorer", myComposite);
		// save a reference to the main panel
		setMainGroup(myComposite);
		// adjust device explorer composite layout data
		myComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// Create the device explorer content
		fillDeviceExplorerPane(myComposite);
		
		// Create and install context menu on table
		Menu myMenu = new Menu(parent.getShell(), SWT.POP_UP);
		// The popup menu is emptied and rebuilt each time it opens, so its entries follow the
		// selection at that moment.
		setContextMenu(myMenu);
		myMenu.addMenuListener(new MenuAdapter() {
			public void menuShown(MenuEvent e) {
				clearContextMenu(getContextMenu());
				updateContextMenu(getContextMenu(), e);
			}
		});
		
		/* If focus is lost hide contextual menu */
		parent.getShell().addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				if (getContextMenu() != null && !getContextMenu().isDisposed()) {
					getContextMenu().setVisible(false);
				}
			}
		});
		// fillDeviceExplorerPane has to run before this point because it creates the tree that the
		// menu, drag source, drop target and listeners attach to.
		tree.setMenu(myMenu);
		
	    Transfer[] typesFiles = new Transfer[] {FileTransfer.getInstance()};
	    // Both the drag source and the drop target carry only file lists and allow move or copy;
	    // myDragOver narrows the operation for each pointer position.
	    int opFiles = DND.DROP_MOVE | DND.DROP_COPY;
	    
            createFilesDragSource(tree, typesFiles, opFiles);
	    // create file drop target
	    createDropTarget(tree, typesFiles, opFiles);
	    setListeners();
	    setSortListeners();	    
	}

	/**
	 * Builds a form layout in which the not-plugged message and the tree share the composite, with
	 * the tree attached to all four edges; showTree and hideTree switch which of the two is
	 * visible.
	 */
	private void fillDeviceExplorerPane( Composite myComposite) {

		FormLayout formLayout = new FormLayout();
		formLayout.marginWidth = 0;
		formLayout.marginHeight = 0;
		formLayout.spacing = 0;
		myComposite.setLayout(formLayout);
		
		this.createDeviceNotPluggedMessage(myComposite);
		int style = Skinner.getInstance().getStyleBits(".tree", myComposite, SWT.BORDER); 
                // VIRTUAL creates items empty and fills them only when SWT asks through SetData.
                // MULTI allows the multi-item selections that the remove, copy and move paths
                // check for siblings.
                tree = new Tree(myComposite, SWT.VIRTUAL | style | SWT.FULL_SELECTION
                                                | SWT.MULTI);
            Skinner.getInstance().skinThis(".tree", tree);		
		// The editor is anchored left and stretched to the cell width so the inline rename field
		// covers the name cell.
		treeEditor = new TreeEditor(tree);
		treeEditor.horizontalAlignment = SWT.LEFT;
		treeEditor.grabHorizontal = true;
		
		FormData formData = new FormData();
		formData.top = new FormAttachment(0);
		formData.left = new FormAttachment(0);
		formData.bottom = new FormAttachment(100);
		formData.right = new FormAttachment(100);

		tree.setLayoutData(formData);
		
		// The order name, size, date, type is relied on by specificChangeLanguage, which resets
		// headers by index. The numbers are default widths passed along with each column's
		// property key.
		TreeColumn[] columns = new TreeColumn[4];
		columns[0] = addTableColumn(tree, SWT.NONE, 250, "DC_TITLECOLSIZE");
		columns[0].setText(LocaleMessageManager.getInstance().getMessage("$ui.DCNameHeader"));
		columns[1] = addTableColumn(tree, SWT.RIGHT, 70, "DC_SIZECOLSIZE");
		columns[1].setText(LocaleMessageManager.getInstance().getMessage("$ui.SizeHeader"));
		columns[2] = addTableColumn(tree, SWT.NONE, 150, "DC_DATECOLSIZE");
		columns[2].setText(LocaleMessageManager.getInstance().getMessage("$ui.DateHeader"));
		columns[3] = addTableColumn(tree, SWT.NONE, 75, "DC_TYPECOLSIZE");
		columns[3].setText(LocaleMessageManager.getInstance().getMessage("$ui.TypeHeader"));
		// The stored sort column is used as an index into columns, so it must stay between 0 and
		// 3; the current values serve as defaults when nothing is stored.
		setSortColumn(ApplicationProperties.getInstance().getIntValue(getSortColumn(), "DC_SORTCOL"));
		setSortDir(ApplicationProperties.getInstance().getIntValue(getSortDir(), "DC_SORTDIR"));
		tree.setSortColumn(columns[getSortColumn()]);
		tree.setSortDirection(getSortDir());
		tree.setHeaderVisible(true);
	}
	
	/**
	 * Each of these hooks hands the single tree to the shared drag, sort and icon code.
	 */
	@Override
        protected Tree getTreeForFilesDragSource() {
	    return tree;
        }	
	@Override
        protected Tree getTreeForSortListeners() {
	    return tree;
        }

	@Override
        protected Tree getTreeForIconeFolder() {
	    return tree;
        }
	
	@Override
        protected Tree getTreeForIconeFile() {
	    return tree;
        }	
	
	
	/**
	 * Wires the virtual fill callback and the mouse, selection, expand/collapse and key handlers
	 * onto the tree; createUI calls it once, after the tree exists.
	 */
	private void setListeners() {

		// SWT raises SetData with the item to fill and its index within its parent, and buildTree
		// resolves that index against the parent's "FILES" array.
		tree.addListener(SWT.SetData, new Listener() {
			public void handleEvent(Event event) {
				TreeItem item = (TreeItem) event.item;
				buildTree(item, event.index);
			}
		});
		
		// double click
		tree.addMouseListener(new MouseListener() {
			public void mouseDown(MouseEvent e) {
				getMainGroup().setFocus();			
			}

			// A double click toggles a folder's expansion and opens the inline rename editor on a
			// file.
			public void mouseDoubleClick(MouseEvent event) {
				TreeItem item = tree.getItem(new Point(event.x, event.y));
				if (item != null) {
					IFile myFile = getFileFromItem(item);
					if (myFile != null && myFile.isDirectory())	{
					
						// setExpanded does not make SWT send expand or collapse events, so
						// itemCollapsed and itemExpanded are called here directly to keep the same
						// bookkeeping as a click on the arrow.
						if (item.getExpanded()) {
							item.setExpanded(false);
							itemCollapsed(item);
		
						} else {
							item.setExpanded(true);
							itemExpanded(item);
						}						
						
					}
					
                    if(myFile!=null && !myFile.isDirectory() ){
       		        	activateTreeEditor(treeEditor, tree, item);                    	
                    }
				}
			}

			public void mouseUp(MouseEvent e) {
			}

		});
		
		
		tree.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Any selection change closes an open rename editor before the new selection is
				// reported.
				deactivateTreeEditor(treeEditor);
				selectionChange();
			}
		});
		
		tree.addTreeListener(new TreeListener() {
			public void treeCollapsed(TreeEvent event) {
				TreeItem item = (TreeItem) event.item;
				itemCollapsed(item);
			}

			public void treeExpanded(TreeEvent event) {
				TreeItem item = (TreeItem) event.item;
				itemExpanded(item);
			}
		});
		
		tree.addListener(SWT.KeyDown, getKeyDownListener());
		tree.addListener(SWT.KeyUp, getKeyUpListener());
		
	}
	
	/**
	 * Update the files of the parent item after a removal.
	 * 
	 * @param vector removed files
	 */
	protected void updateAfterRemove(Vector<IFile> vector) {
	    // result is filled with the files the parent keeps after the removal and becomes the
	    // parent's new "FILES" array.
	    Vector<IFile> result = new Vector<IFile>();
	    computeDataVectorsForRemovingItems(result, vector);
		
		// check if remove is finished
		if (getParentItem() == null || getParentItem().isDisposed())
			return;
		
		// removeAll drops the stale children and setItemCount makes SWT ask for them again. With
		// no files left, the array is cleared and the count set to zero, so no child is rebuilt.
		if (result.size() > 0) {
			getParentItem().setData("FILES", vectorToArray(result));
			getParentItem().removeAll();
			getParentItem().setItemCount(result.size());
		} else {
			getParentItem().setData("FILES", null);
			getParentItem().removeAll();
			getParentItem().setItemCount(0);
		}
		selectionChange();
	}

	/**
	 * Refreshes both the folder the files left and the destination folder after a move, returning
	 * early if either item is gone.
	 */
	protected void updateAfterMove(TreeItem destItem, Vector<IFile> vector) {
		
	     // get out if move is finished
        if (destItem == null || destItem.isDisposed())
            return;
        // selectedVector ends up holding the source folder's remaining files, and result2 holds
        // the destination's files including the moved ones.
        Vector<IFile> selectedVector = new Vector<IFile>();
        computeDataVectorsForRemovingItems(selectedVector, vector);
        Vector<IFile> result2 = new Vector<IFile>();
        // buildTree sorts every listing it stores, and SetData indexes straight into the array, so
        // an unsorted result2 would show in a different order.
        computeDataVectorsForAddingItems(destItem, vector, result2);
        
        // need to sort before setting data
        sortFiles(result2);
        
		// isInnerItem is set when the source parent is a top-level item or an ancestor of
		// destItem. In that case destItem is refreshed first, because removeAll on the source
		// parent disposes all its descendants, destItem included. Example: moving from A into
		// A/B/C, walking up from C meets B and then A, which matches, so C is updated before A is
		// emptied.
		boolean isInnerItem = false;
		// check if remove is finished
		if (getParentItem() == null || getParentItem().isDisposed())
			return;
		
		// check if parent tree is inner folder	
		
		if (getParentItem().getParentItem() == null) {
			isInnerItem = true;
		} else {
			if (destItem.getParentItem() != null) {
				TreeItem parent = destItem.getParentItem();
				while (parent != null) {
					if (parent == getParentItem()) {
						isInnerItem = true;
						break;
					}
					parent = parent.getParentItem();
				}
			}
		}
		if (isInnerItem) {
			destItem.setData("FILES", vectorToArray(result2));
			destItem.removeAll();
			destItem.setItemCount(result2.size());
			
			getParentItem().setData("FILES", vectorToArray(selectedVector));
			getParentItem().removeAll();
			getParentItem().setItemCount(selectedVector.size());
		} else {
			// Otherwise the source parent is refreshed first and the destination second.
			getParentItem().setData("FILES", vectorToArray(selectedVector));
			getParentItem().removeAll();
			getParentItem().setItemCount(selectedVector.size());
			
			destItem.setData("FILES", vectorToArray(result2));
			destItem.removeAll();
			destItem.setItemCount(result2.size());
		}
		
		selectionChange();
	}

	/**
	 * Refreshes the destination folder after a copy or a new folder: its listing is rebuilt with
	 * the added files, sorted and reloaded lazily.
	 */
	protected void updateAfterCopy(TreeItem destItem, Vector<IFile> vector) {
		
	     // get out if copy is finished
        if (destItem == null || destItem.isDisposed())
            return;		
		
        Vector<IFile> result2 = new Vector<IFile>();
        computeDataVectorsForAddingItems(destItem, vector, result2);
        
        // need to sort before setting data
        sortFiles(result2);

		destItem.setData("FILES", vectorToArray(result2));
		destItem.removeAll();
		destItem.setItemCount(result2.size());
		selectionChange();
	}
	
	/**
	 * Sets drag feedback and the allowed operation while the pointer moves over the tree. detail
	 * starts as DROP_NONE, so the drop is refused unless a check below allows it.
	 */
	protected void myDragOver(DropTargetEvent event) {
		
		 if (FileTransfer.getInstance().isSupportedType(event.currentDataType)) {
	            event.feedback = DND.FEEDBACK_SCROLL;
	            event.detail = DND.DROP_NONE;
		
                // For a drag from this tree over blank space, the drop stays refused when there
                // are several top-level items. With a single top-level item, blank space counts as
                // that item.
                TreeItem destItem = (TreeItem) event.item;
                
                // pointing an empty space
                if ((getFilesDragStarted()) && (destItem == null) && (tree.getItemCount() > 1))  /* 1: not a root but files */
                    return;
                // added to not lose a FeedBack
                if (destItem == null) {
                    destItem = tree.getItem(0);
                }
                
                IFile myFile = getFileFromItem(destItem);
                
                if (getFilesDragStarted()) {
                     
                    // The event's x and y are display coordinates; Display.map turns them into
                    // tree coordinates so they can be compared with the item bounds.
                    Point point = getMainGroup().getDisplay().map(null, tree, event.x, event.y);
                    Rectangle bounds = destItem.getBounds();
                    // Example with bounds.y 100 and height 20. Up to y 105 the drop inserts
                    // before; above 115 it inserts after. In between, a folder is entered, while a
                    // file gets before up to 110 and after beyond that.
                    insertBetweenFolder = true;
                    // Top 25%
                    if (point.y <=  bounds.y + bounds.height /4) {             
                        event.feedback |= DND.FEEDBACK_INSERT_BEFORE;/* 2 */
                    }                   
                    // Bottom 25%
                    else if (point.y > bounds.y + 3*bounds.height/4) {
                        event.feedback |= DND.FEEDBACK_INSERT_AFTER; /* 4 */
                    }                   
                    
                    // Inner folder
                    else if (myFile.isDirectory()) {
                        // Only the middle half of a folder row targets the folder itself, and only
                        // that case clears insertBetweenFolder.
                        event.feedback |= DND.FEEDBACK_EXPAND | DND.FEEDBACK_SELECT; /* 0x11 */
                        insertBetweenFolder = false;
                    } else {
                        // insert before/after for not folder
                        if (point.y <=  bounds.y + bounds.height /2) {
                            event.feedback |= DND.FEEDBACK_INSERT_BEFORE; /* 2 */
                        } else {
                            event.feedback |= DND.FEEDBACK_INSERT_AFTER; /* 4 */
                        }                   
                    }
                    
                    // Beside an item, the target is the hovered item's parent. Inside, it is the
                    // folder, or the parent when the item is a file. getDetail supplies the
                    // operation only when destIsDifferent passes.
                    if (insertBetweenFolder) {
                        if (destIsDifferent(destItem.getParentItem())) {
                            event.detail = getDetail();
                        }
                    } else {
                        IFile file = getFileFromItem(destItem);
                        if (file != null && !file.isDirectory()) {
                            destItem = destItem.getParentItem();
                        }
                        if (destIsDifferent(destItem)) {
                            event.detail = getDetail();
                        }
                    }
                } else {
                    // Files dragged in from outside this tree are always offered as a copy into
                    // the hovered item.
                    event.detail = DND.DROP_COPY;
                    event.feedback = DND.FEEDBACK_EXPAND | DND.FEEDBACK_SCROLL | DND.FEEDBACK_SELECT; 
                }
        }
	
	}

	/**
	 * Performs the drop on the target chosen by the last drag-over: the hovered item's parent when
	 * insertBetweenFolder is set, otherwise the hovered folder. Blank space or a top-level parent
	 * falls back to the first top-level item.
	 */
	protected void myDrop(DropTargetEvent event) {
	
		 if (FileTransfer.getInstance().isSupportedType(event.currentDataType)) {
		 
		        if (getFilesDragStarted()) {
	                
	                TreeItem destItem = (TreeItem) event.item;
	                // added to not lose a FeedBack
	                if (destItem == null) {
	                    destItem = tree.getItem(0);
	                }
	                IFile[] selectedFiles = getSelectedFiles();

	                if (insertBetweenFolder) {
	                    destItem = destItem.getParentItem();
	                }
	                
	                // root have no parent item
	                if (destItem == null) {
	                    destItem = tree.getItem(0);
	                }
	                // The same destIsDifferent check as in drag-over stops drops onto the source
	                // folder or into a dragged folder. DROP_MOVE moves the files; any other detail
	                // copies them.
	                if (destIsDifferent(destItem)) {
	                    if (event.detail == DND.DROP_MOVE) {
	                        moveFilesFromItems(selectedFiles, destItem);
	                    } else {
	                        copyFilesFromItems(selectedFiles, destItem);
	                    }
	                }
		        } else {
	                // copy files from browser to device
	                getParentPane().onDrop(event);                
		        }
		 }
	}

	/**
	 * Opens the inline name editor on the first selected item.
	 */
	protected void renameSelectedFile() {
		TreeItem item = tree.getSelection()[0];
		activateTreeEditor(treeEditor, tree, item);
	}
	
	/**
	 * Asks for a name and creates a folder in the selected folder, in the parent of a selected
	 * file, or in the first top-level item when nothing is selected. More than one selected item
	 * aborts before the dialog is built.
	 */
	protected void createNewFolder() {

	    if(tree.getSelectionCount() > 1) {
		return;
	    }
	    
		TextInputDialog dialog = new TextInputDialog(getTopUI().getShell(),
				LocaleMessageManager.getInstance().getMessage("$ui.NewFolder"));
		
		dialog.setLabel(LocaleMessageManager.getInstance().getMessage("$ui.NewFolderLabel"));
		
		TreeItem item;
		if (tree.getSelectionCount() == 0)
			item = tree.getItem(0);
		else
			item = tree.getSelection()[0];

		if ((item == null) || (item.isDisposed()))
			return;
		
		IFile destFile = getFileFromItem(item);
		if (destFile == null) return;
		
		// A selected file redirects to its folder; a top-level file falls back to the first
		// top-level item.
		if (destFile.isDirectory() == false) {
			item = item.getParentItem();
			if (item == null) item=tree.getItem(0);
			destFile = getFileFromItem(item);
		}
		
		if (dialog.open() == SWT.OK) {				
			IFile file = destFile.createNewFolder(dialog.getText());
			if (file != null) {
				Vector<IFile> vec = new Vector<IFile>();
				vec.add(file);
				// The new folder goes through updateAfterCopy so the target's listing is rebuilt
				// with it included.
				updateAfterCopy(item, vec);		
			}					
		}		
	}



	/**
	 * Copies the clipboard paths into the folder under the drop position, or the first top-level
	 * item when there is none, or the parent of a file. A top-level file as target aborts; the
	 * clipboard is emptied only after a copy.
	 */
	public void paste(String[] sList, DropTargetEvent e) {
		TreeItem item = (TreeItem) e.item;
		
		// Check if the target is suitable
		if (item == null) item = tree.getItem(0);
		IFile  destFile = getFileFromItem(item);
		if (destFile != null && !destFile.isDirectory()) {
			TreeItem parent = item.getParentItem();
			if (parent == null) return;
			item = parent;
		}
		
		if (sList != null && sList.length > 0) {		
			copyFilesFromFiles(sList, item);
			getClipBoard().clearContents();
		}
	}

	
	/**
	 * Changes the label only when IFile.rename returns true; a missing file or a failed rename
	 * shows a warning instead.
	 */
	protected void changeItemText(TreeItem item, String name) {
		IFile file = getFileFromItem(item);

		if (file != null && file.rename(name)) {
                item.setText(name);
            } else {
                MessageBox msgBox = new MessageBox(getTopUI().getShell(), SWT.APPLICATION_MODAL | SWT.YES | SWT.ICON_WARNING);
                msgBox.setText(LocaleMessageManager.getInstance().getMessage("$ui.Warning"));
                msgBox.setMessage(LocaleMessageManager.getInstance().getMessage("$ui.FailedToRenameFile"));
                msgBox.open();
            }
		
		selectionChange();
	}
	
	/**
	 * Removal runs only when all selected items are siblings, because buildSelectedFilesIndexes
	 * maps every item against the first item's parent.
	 */
	protected void removeSelectedFiles() {
		TreeItem[] selected = tree.getSelection();
	    // check if selection is ok
	    if (areSibling(selected)) {
		buildSelectedFilesIndexes(selected);
		this.removeFilesFromItems(getSelectedFiles());
	    }
	}

	// populate a virtual tree item from the files stored on its parent
	private void buildTree(TreeItem item, int index) {
		
		// Sibling files are read from the parent item, or from the tree itself for a top-level
		// item, and index picks the entry.
		TreeItem parent = item.getParentItem();
		IFile[] files = null;
		if (parent == null) files = (IFile[]) tree.getData("FILES");
		else files = (IFile[]) parent.getData("FILES");
		
		IFile file = files[index];
		// A null entry clears the item so SWT asks for it again later.
		if (file == null) {
			if (parent != null)
				parent.clear(index, true);
			else
				tree.clear(index, true);
		} else {
			setItem(item, file, index, (parent == null));
			// set the item as a directory
			if (file.isDirectory()) {
				// populate the child folder
				IFile[] subFiles = file.listFiles();
				// Folders get their sorted children and an item count here, which shows an expand
				// arrow before they are opened; a folder whose listing is null or empty gets
				// neither.
				if (subFiles != null && subFiles.length > 0) {
					sortFiles(subFiles);
					item.setData("FILES", subFiles);
					item.setItemCount(subFiles.length);
					// restore the expanded structure
					if (parent == null) {
						// Expansion is restored from keys of the form name + "_#DD#_" + parent
						// name, with "TREE" as the parent of top-level items; a folder Music under
						// top-level Card looks up "Music_#DD#_Card".
						item.setExpanded(getExpandedItems().contains(item.getText() + "_#DD#_" + "TREE"));
					} else {
						item.setExpanded(getExpandedItems().contains(item.getText() + "_#DD#_" + parent.getText()));
					}
				}
			}
		}
		
		selectionChange();
	}

	/**
	 * Relabels the columns by position after a language switch, then refreshes the explorer.
	 */
	public void specificChangeLanguage() {
		
		TreeColumn[] colls = tree.getColumns();
		colls[0].setText(LocaleMessageManager.getInstance().getMessage("$ui.DCNameHeader"));
		colls[1].setText(LocaleMessageManager.getInstance().getMessage("$ui.SizeHeader"));
		colls[2].setText(LocaleMessageManager.getInstance().getMessage("$ui.DateHeader"));
		colls[3].setText(LocaleMessageManager.getInstance().getMessage("$ui.TypeHeader"));

		updateExplorer();
	}

	protected void showTree() {
		tree.setVisible(true);
		getNoDevicePanel().setVisible(false);
	}

	protected void hideTree() {
		getNoDevicePanel().setVisible(true);
		tree.setVisible(false);
	}
	
	// reset explorer with new files
    public void initTree(DeviceInstance device) {
        
        // Get device roots
        IFile roots[] = device.getRoots();
        // With no roots, the tree keeps whatever it showed before.
        if (roots == null || roots.length <= 0)
            return;
        // repopulate explorer
        tree.setData("FILES", roots);
        // Storing the roots on the tree, clearing it and setting the count makes SetData rebuild
        // the top level.
        tree.removeAll();
        tree.setItemCount(roots.length);
        
    }
	
	protected void selectAll() {
		tree.selectAll();
		tree.setFocus();
		selectionChange();
	}
	
	/**
	 * A target is accepted only if it is not the folder the selection came from, not one of the
	 * selected folders itself and not inside a selected folder.
	 */
	private boolean destIsDifferent(TreeItem destItem) {
		return (destItem != getParentItem() && !containsThisDirectory(getSelectedFiles(), getFileFromItem(destItem)) && 
        		!selectedFoldersContainsDestination(getVectorSelectedItems(), destItem));
	}
	
	protected Tree getTreeForCopy() {
	    return tree;
	}	
	
	/**
	 * Returns the selected folder, or the parent of a selected file when that parent is a folder.
	 * No selection, several selected items or a top-level file give null.
	 */
	protected TreeItem getItemForPaste() {
        TreeItem item = null;
        TreeItem[] selected = tree.getSelection();
        if (selected != null && selected.length == 1) {
            IFile selectedFile = getFileFromItem(selected[0]);
            if (selectedFile != null) {
                if (selectedFile.isDirectory()) {
                    item = selected[0];
                } else {
                    TreeItem parent = selected[0].getParentItem();
                    if (parent != null) {
                        selectedFile = getFileFromItem(parent);
                        if (selectedFile != null && selectedFile.isDirectory()) {
                            item = parent;
                        }
                    }
                }
            }
        }
        return item;		
	}
	
	/**
	 * Rebuilds the selection state: the parent from the first item, each item's index in it, and
	 * the matching file and path from the parent's "FILES" array. All items are assumed to share
	 * that parent, and a top-level selection leaves the state cleared. Example: items at positions
	 * 0 and 3 give indexes [0, 3], so files[1] is allFiles[3].
	 */
	protected void buildSelectedFilesIndexes(TreeItem[] selection) {
        // first of all clear existing selected files and files index
        this.getSelectedFilesIndexes().clear();
        setSelectedFiles(null);
        setSelectedFilesPaths(null);
        this.getVectorSelectedFiles().clear();
        getVectorSelectedItems().clear();
        // set global vars
        if (selection != null && selection.length > 0) {
            // update struct with parent item
            setParentItem(selection[0].getParentItem());
            if (getParentItem() == null) return;		//// root selection	
            computeAllFiles();		
            for (int i = 0; i < selection.length; i++) {
                getSelectedFilesIndexes().add(Integer.valueOf(getParentItem().indexOf(selection[i])));
            }
            if (getAllFiles() == null || getAllFiles().length <= 0 || getSelectedFilesIndexes().size() <= 0)
                return;
            // set selectedFiles
            IFile[] files = new IFile[getSelectedFilesIndexes().size()];
            String[] pathArray = new String[getSelectedFilesIndexes().size()];  
            for (int i = 0; i < getSelectedFilesIndexes().size(); i++) {
                files[i] = getAllFiles()[getSelectedFilesIndexes().get(i).intValue()];
                getVectorSelectedFiles().add(files[i]);
                pathArray[i] = files[i].getAbsolutePath();
                getVectorSelectedItems().add(selection[i]);
            }
            setSelectedFilesPaths(pathArray);
            setSelectedFiles(files);
        }	
	}
	
	/**
	 * Copy is refused when the first item is an MTPFile, and for selections holding folders or
	 * items with different parents.
	 */
	public boolean canCopySelectedItems() {
		TreeItem[] selection = tree.getSelection();
		if (selection == null || selection.length <= 0) return false;
		IFile file = getFileFromItem(selection[0]);
		if (file instanceof MTPFile) return false;
		return (areSibling(selection) && !containsDirectory(selection));
	}


	/**
	 * Only a single item below the top level may be renamed.
	 */
	public boolean canRenameSelectedItems() {
		TreeItem[] selection = tree.getSelection();
		if (selection== null || (selection.length != 1))
			return false;
		return (selection[0].getParentItem() != null);
	}

	/**
	 * Removal is refused while the rename editor is open and for top-level items. The top-level
	 * test uses the first selected item, and areSibling covers the rest.
	 */
	public boolean canRemoveSelecedItems() {        
	    if (treeEditor.getEditor() != null) return false;
	    
	    TreeItem[] selection = tree.getSelection();	
		
	    if (selection == null || selection.length <= 0)
	        return false;
		// root selection == getParentItem() : NULL
		return (selection[0].getParentItem() != null && areSibling(selection));
	}
	
	public boolean canPaste() {
		return (!clipBoardIsEmpty());
	}
	
	public boolean canCreateNewFolder() {
		// A new folder needs one selected item, or a tree with exactly one top-level item, which
		// createNewFolder then uses as the target.
		return ((tree.getSelectionCount() == 1) || (tree.getItemCount() == 1));
	}  
	
	
	/**
	 * Loads the current parent item's files; buildSelectedFilesIndexes calls it only after setting
	 * that parent and checking it is not null.
	 */
	protected void computeAllFiles() {
	    setAllFiles( (IFile[]) getParentItem().getData("FILES"));
	}
	
}
