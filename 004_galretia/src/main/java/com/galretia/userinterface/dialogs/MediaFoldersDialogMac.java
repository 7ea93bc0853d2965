package com.galretia.userinterface.dialogs;

import com.galretia.userinterface.util.Skinner;
import com.galretia.utils.FileHelper;
import com.galretia.utils.JNIUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * 
 * Dialog for media folder selection (mac version)
 * 
 * MacOS Specific: shortcut folders are added at the top of the folders list:
 *   My Documents, My Music, My Pictures, My Videos and Desktop
 *   (the 'shortcutsItems' map is filled during 'getRoots' and its tree items
 *    are set when the items are created).
 * 
 */
public final class MediaFoldersDialogMac extends OKCancelDialog {

	private static final int DIALOGMINWIDTH = 300;
	private static final int DIALOGMINHEIGHT = 220;
	private static final int DIALOGWIDTH = 300;
	private static final int DIALOGHEIGHT = 420;
	/**
	 * Set on a tree item once one of its children has been filled. The refresh and child-check
	 * recursions only go below items that carry it.
	 */
	private static final String VITEMFLAG = "vitemflag";
	// folder type flags
	private static final int TYPE_ALL = 0;
	/**
	 * Bit flags. preferedType may combine them, e.g. TYPE_AUDIO | TYPE_VIDEO = 5 shows the Music
	 * and Videos shortcuts. TYPE_ALL (0) is tested on its own and shows every shortcut.
	 */
	private static final int TYPE_AUDIO = 1;
	private static final int TYPE_PHOTO = 2;
	private static final int TYPE_VIDEO = 4;
	private Tree tree;
	private HashSet<String> folderList;
	private Set<String> newFolderList;
	private boolean showShortcuts = true;
	/**
	 * Holds every shortcut folder from getRoots. A value stays null until the SetData handler
	 * creates that root item.
	 */
	private HashMap<File, TreeItem> shortcutsItems; //Mac! shortcut folder -> its tree item

	// private data
	private int preferedType = TYPE_ALL; //Mac! type of shortcut folders to display
	// private pool
	private static final String CHECKEDSTATE = "CHECKEDSTATE";
	/**
	 * Item state is kept as item data strings "true"/"false". A null CHECKEDSTATE means no state
	 * was recorded yet.
	 */
	private static final String GRAYEDSTATE = "GRAYEDSTATE";

	/**
	 * Children are folders only; plain files and hidden folders are left out.
	 */
	private static FileFilter folderFilter = new FileFilter() {

		public boolean accept(File f) {
			if (f.isDirectory() && !f.isHidden()) {
				return true;
			}
			return false;
		}

	};
	// ------------------------------Constructor---------------------------------------

	/**
	 * Constructor
	 * 
	 * @param parent
	 * @param message
	 */
	public MediaFoldersDialogMac(Shell parent, String message) {
		super(parent, message, "dialog.selectfolders");
		newFolderList = new HashSet<String>();
		shortcutsItems = new HashMap<File, TreeItem>(); //Mac!
	}

	// ------------------------------Public Methods---------------------------------------

	/**
	 * Set the folder list used to initialize the tree
	 * 
	 * @param folderList
	 */
	public void setFolderList(Set<String> folderList) {
		// Works on a copy, so the caller's set is not changed. newFolderList starts equal to it,
		// so a cancelled dialog returns the initial folders.
		this.folderList = new HashSet<String>(folderList);
		this.newFolderList.addAll(this.folderList);
	}

	public Set<String> getNewFolderList() {
		return this.newFolderList;
	}

	// ------------------------------Abstract/overrided Methods---------------------------------------

	/**
	 * Create the folder list selection dialog
	 * 
	 */
	@Override
	protected void createDialog(Composite parent) {
		this.getShell().setMinimumSize(DIALOGMINWIDTH, DIALOGMINHEIGHT);
		// manage ok button
		this.getOkButton().addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// null starts the walk at the root items.
				calcNewFolderList(null);
				setAction(SWT.OK);
				close();
			}
		});
		createUI(parent);
		this.setSize(DIALOGWIDTH, DIALOGHEIGHT);
	}

	// ------------------------------Private Methods---------------------------------------
	/**
	 * Create the dialog content: the folder selection tree
	 * 
	 * @param parent
	 */
	private void createUI(Composite parent) {
		GridLayout layout = new GridLayout(1, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		parent.setLayout(layout);
		createFolderTree(parent);
	}

	/**
	 * Check the item in the UI thread, waiting for it
	 * 
	 * @param item
	 * @param checked
	 * @param grayed
	 */
	private void asyncCheckTreeItem(final TreeItem item, final boolean checked, final boolean grayed) {
		item.getDisplay().syncExec(new Runnable() {
			public void run() {
				item.setChecked(checked);
				item.setGrayed(grayed);
			}
		});
	}

	/**
	 * Gray the item in the UI thread
	 * 
	 * @param item
	 * @param grayed
	 */
	private void asyncGrayedTreeItem(final TreeItem item, final boolean grayed) {
		item.getDisplay().asyncExec(new Runnable() {
			public void run() {
				item.setGrayed(grayed);
			}
		});
	}

	/**
	 * Check the item in the UI thread
	 * 
	 * @param item
	 * @param checked
	 */
	private void asyncCheckTreeItem(final TreeItem item, final boolean checked) {
		item.getDisplay().asyncExec(new Runnable() {
			public void run() {
				item.setChecked(checked);
			}
		});
	}

	/**
	 * Uncheck parents and grayed them if necessary
	 * 
	 * @param treeItem
	 */
	private void uncheckParents(TreeItem treeItem) {
		// Walks up to the root. Each ancestor becomes checked and grayed if any direct child is
		// recorded as checked, otherwise unchecked; then its own parent is recomputed.
		if (treeItem.getParentItem() != null) {
			boolean isCheckedChild = isCheckedChild(treeItem.getParentItem());
			if (isCheckedChild) {
				treeItem.getParentItem().setData(CHECKEDSTATE, "true");
				treeItem.getParentItem().setData(GRAYEDSTATE, "true");
				asyncCheckTreeItem(treeItem.getParentItem(), true, true);
			} else {
				treeItem.getParentItem().setData(CHECKEDSTATE, "false");
				treeItem.getParentItem().setData(GRAYEDSTATE, "false");
				asyncCheckTreeItem(treeItem.getParentItem(), false, false);
			}
			uncheckParents(treeItem.getParentItem());
		}
	}

	/**
	 * Look if there is a child folder for the givne file
	 * 
	 * @param folderList
	 * @param file
	 * @return
	 */
	private File getFavChildFolder(Set<String> folderList, File file) {
		// Entries starting with "Virtual" are not paths and are skipped. The first match in
		// HashSet order is returned, so which one comes back is unspecified when several match.
		for (Iterator<String> iterator = folderList.iterator(); iterator.hasNext();) {
			String fName = iterator.next();
			if (fName.startsWith("Virtual")) {
				continue;
			}
			File f = new File(fName);
			if (FileHelper.isParentFolder(file, f)) {
				return f;
			}
		}
		return null;
	}

	/**
	 * Refresh the Tree according to the folderList
	 */
	private void refreshTree() {
		// we calc all changes in root items
		TreeItem[] treeItems = tree.getItems();
		// Root files are stored in the same order as the root items, so index i pairs each item
		// with its file.
		File[] files = (File[]) tree.getData();
		for (int i = 0; i < treeItems.length; i++) {
			TreeItem treeItem = treeItems[i];
			File file = files[i];
			checkIfNeeded(treeItem, file);
			// we should do it for the content
			refreshTreeRecursive(treeItem);
		}
	}
	
	
	/**
	 * Check item and apply uncheking mechanism to neighbours if necessary
	 * 
	 * @param treeItem
	 * @param file
	 */
	private void checkIfNeeded(TreeItem treeItem, File file) {
		if (file.isDirectory()) {
			boolean uncheckParents = false;
			File subF = getFavChildFolder(folderList, file);
			String checked = (String) treeItem.getData(CHECKEDSTATE);
			String grayed = (String) treeItem.getData(GRAYEDSTATE);
			if (subF != null) { // S'il y en a une alors on grisera le
				// parent
				boolean childIgnoreParents = false;
				boolean doCheck = true;
				if (checked == null || checked.equalsIgnoreCase("false")) {
					uncheckParents = true;
				}
				childIgnoreParents = grayed != null && grayed.equalsIgnoreCase("true");
				// The saved folder lies below this one rather than being it: show the item grayed.
				// Parents are recomputed if it was not already grayed.
				if (subF.compareTo(file) != 0) {
					if (!childIgnoreParents) {
						uncheckParents = true;
					}
					childIgnoreParents = true;
				}
				asyncCheckTreeItem(treeItem, doCheck, childIgnoreParents);
			} else {
				if (checked != null && checked.equalsIgnoreCase("true")) {
					uncheckParents = true;
				}
				// No saved folder at or below this one. If it had been checked, its parents must
				// drop it too.
				treeItem.setData(CHECKEDSTATE, "false");
				asyncCheckTreeItem(treeItem, false);
			}
			if (uncheckParents) {
				uncheckParents(treeItem);
			}
		}
	}

	/**
	 * Refresh the treeItem and its content according to the folderList
	 * 
	 * @param treeItem
	 */
	private void refreshTreeRecursive(TreeItem treeItem) {
		// Only filled levels are walked. Children not yet shown get their state from the SetData
		// handler when they appear.
		if (treeItem.getData(VITEMFLAG) != null) {
			TreeItem[] treeItems = treeItem.getItems();
			File[] files = (File[]) treeItem.getData();
			if (treeItems != null) { // If no children there is nothing to do
				for (int i = 0; i < treeItems.length; i++) {
					TreeItem item = treeItems[i];
					checkIfNeeded(item, files[i]);
					refreshTreeRecursive(item);
				}
			}
		}
	}

	/**
	 * Set all the items under the given treeItem checked or not
	 * 
	 * @param treeItem
	 * @param check
	 *            True to check false to uncheck
	 */
	private void setCheckedChildren(TreeItem treeItem, boolean check) {
		if (treeItem.getData(VITEMFLAG) != null) {
			TreeItem[] items = treeItem.getItems();
			if (items != null) {
				for (int i = 0; i < items.length; i++) {
					items[i].setData(CHECKEDSTATE, Boolean.toString(check));
					asyncCheckTreeItem(items[i], check);
					setCheckedChildren(items[i], check);
				}
			}
		}
	}

	/**
	 * True if the givne treeItem has at least one checked item
	 * 
	 * @param treeItem
	 * @return
	 */
	private boolean isCheckedChild(TreeItem treeItem) {
		if (treeItem != null) {
			TreeItem[] items = treeItem.getItems();
			for (int i = 0; i < items.length; i++) {
				String checked = (String) items[i].getData(CHECKEDSTATE);
				if (checked != null && checked.equalsIgnoreCase("true")) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Get roots of the file system
	 * 
	 * MacOS specific: create shortcuts for 'My Docs', 'My Music', etc...
	 *
	 * @return
	 */
	private File[] getRoots() {
		File[] rawFiles = FileHelper.listRoots(124);
		// Arrays.asList is backed by rawFiles, so this sort also reorders rawFiles. Only its
		// length is used below.
		List<File> listRoots = Arrays.asList(rawFiles);
		java.util.Collections.sort(listRoots);

		// MacOS: add shortcuts for documents, music, pictures, videos and desktop
		File myDocsFolder = null;
		File myMusicFolder = null;
		File myPicturesFolder = null;
		File myVideosFolder = null;
		File desktopFolder = null;
		if(showShortcuts){
			if(preferedType == TYPE_ALL){
				myDocsFolder = JNIUtils.getMyDocumentsFolder();
				myMusicFolder = JNIUtils.getMyMusicFolder();
				myPicturesFolder = JNIUtils.getMyPicturesFolder();
				myVideosFolder = JNIUtils.getMyVideosFolder();
				desktopFolder = JNIUtils.getDesktopFolder();
			}
			else{
				myDocsFolder = JNIUtils.getMyDocumentsFolder();
				if((preferedType & TYPE_AUDIO) == TYPE_AUDIO){
					myMusicFolder = JNIUtils.getMyMusicFolder();
				}
				if((preferedType & TYPE_PHOTO) == TYPE_PHOTO){
					myPicturesFolder = JNIUtils.getMyPicturesFolder();
				}
				if((preferedType & TYPE_VIDEO) == TYPE_VIDEO){
					myVideosFolder = JNIUtils.getMyVideosFolder();
				}
				desktopFolder = JNIUtils.getDesktopFolder();
			}
		}
		// No shortcuts: the plain sorted roots are returned.
		if(myDocsFolder == null && myMusicFolder == null && myPicturesFolder == null &&
				myVideosFolder == null && desktopFolder == null){
			return listRoots.toArray(new File[0]);
		}
		// we found shortcuts -> add them
		int removedFiles = 0;
		if(myDocsFolder != null){
			removedFiles ++;
		}
		if(myMusicFolder != null){
			removedFiles ++;
		}
		if(myPicturesFolder != null){
			removedFiles ++;
		}
		if(myVideosFolder != null){
			removedFiles ++;
		}
		if(desktopFolder != null){
			removedFiles ++;
		}
		// Shortcuts first, then every root. With 3 shortcuts and 2 roots the length is 5,
		// shortcuts at 0-2 and roots at 3-4.
		File[] orderedFiles = new File[rawFiles.length + removedFiles];
		int i = 0;
		if(myDocsFolder != null){
			orderedFiles[i++] = myDocsFolder;
		}
		if(myMusicFolder != null){
			orderedFiles[i++] = myMusicFolder;
		}
		if(myPicturesFolder != null){
			orderedFiles[i++] = myPicturesFolder;
		}
		if(myVideosFolder != null){
			orderedFiles[i++] = myVideosFolder;
		}
		if(desktopFolder != null){
			orderedFiles[i++] = desktopFolder;
		}
		// -> initialize shortcuts items pool
		for(int j=0; j<i; j++){
			// A value is filled in by the SetData handler when the root item at that index is
			// created.
			shortcutsItems.put(orderedFiles[j], null); // -> full pool with null values, setup values during 'handle event'
		}
		// <- initialize shortcuts items pool

		// from the position of the last shortcut, add all files
		for (File file : listRoots) {
			orderedFiles[i++] = file;
		}
		return orderedFiles;
	}

	/**
	 * Create the folder tree con panel
	 * 
	 * @param parent
	 */
	private void createFolderTree(Composite parent) {
		int style = Skinner.getInstance().getStyleBits(".tree", parent, SWT.BORDER);
		// VIRTUAL creates items only when shown, through the SetData listener; CHECK adds the
		// check boxes.
		style |= SWT.VIRTUAL | SWT.CHECK;
		tree = new Tree(parent, style);
		Skinner.getInstance().skinThis(".tree", tree);
		tree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		File[] unsorted = getRoots();
		// SetData, refresh and selection all index this array by root item position, so its order
		// must match the items.
		tree.setData(unsorted);
		// fill the virtual items on demand
		tree.addListener(SWT.SetData, new Listener() {
			public void handleEvent(Event event) {
				TreeItem item = (TreeItem) event.item;
				TreeItem parentItem = item.getParentItem();
				File file = null;
				if (parentItem == null) {
					file = ((File[]) tree.getData())[event.index];
					if (shortcutsItems.containsKey(file)) { // Mac!!! special folder (Documents, Music, Desktop, etc...)
						shortcutsItems.put(file, item); // remember the tree item of the shortcut
					}
					item.setText(FileHelper.getFileName(file));
				} else {
					File[] files = (File[]) parentItem.getData();
					// Marks the parent as having filled children; see VITEMFLAG.
					parentItem.setData(VITEMFLAG, true);
					file = files[event.index];
					item.setText(file.getName());
				}
				// If it's a file don't try to expand
				if (file.isDirectory()) {
					// if it's in favorite then check it, grayed if only a sub folder is favorite
					boolean fav = false;
					File favChildFolder = getFavChildFolder(folderList, file);
					if (favChildFolder != null) {
						fav = true;
						String grayed = (String) item.getData(GRAYEDSTATE);
						boolean ignore = grayed != null && grayed.equalsIgnoreCase("true");
						// Only a subfolder is saved, so the item is checked but grayed.
						if (favChildFolder.compareTo(file) != 0) {
							ignore = true;
						}
						item.setData(CHECKEDSTATE, "true");
						item.setData(GRAYEDSTATE, Boolean.toString(ignore));
						asyncCheckTreeItem(item, true, ignore);
					}
					// if it's another level then fill
					File[] listFiles = file.listFiles(folderFilter);
					if (listFiles != null && listFiles.length > 0) {
						List<File> filesToAdd = Arrays.asList(listFiles);
						Collections.sort(filesToAdd);
						// Sorted children become the item's data so that child index i maps to
						// files[i].
						item.setData(filesToAdd.toArray(new File[0]));
						item.setItemCount(filesToAdd.size());
					} else {
						if (fav) {
							item.setItemCount(1);
						}
						item.setItemCount(0);
					}
				}
			}
		});
		tree.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				// check children
				if (event.detail == SWT.CHECK) {
					if (!(event.item instanceof TreeItem)) {
						return;
					}
					TreeItem treeItem = (TreeItem) event.item;
					// A user click always clears the gray state first.
					treeItem.setData(GRAYEDSTATE, "false");
					asyncGrayedTreeItem(treeItem, false);
					String checked = (String) treeItem.getData(CHECKEDSTATE);
					boolean doCheckChild = true;
					// Toggle: a recorded "true" becomes unchecked; anything else, including no
					// state, becomes checked.
					if (checked != null && checked.equalsIgnoreCase("true")) {
						doCheckChild = false;
					} else {
						doCheckChild = true;
					}
					treeItem.setData(CHECKEDSTATE, Boolean.toString(doCheckChild));
					// Children are cleared in both directions. A checked folder covers its subtree
					// through its own path.
					setCheckedChildren(treeItem, false);
					uncheckParents(treeItem);
					TreeItem parentItem = treeItem.getParentItem();
					int index;
					File[] files;
					File file = null;
					if (parentItem == null) {
						index = tree.indexOf(treeItem);
						files = (File[]) tree.getData();
					} else {
						index = parentItem.indexOf(treeItem);
						files = (File[]) parentItem.getData();
					}
					file = files[index];
					if (doCheckChild) {
						String fName = file.getAbsolutePath();
						// The checked folder replaces all of its ancestors in folderList, so a
						// saved path and one of its saved ancestors are not both kept.
						folderList.add(fName);
						// make sure no parent
						File parentFile = file.getParentFile();
						while (parentFile != null) {
							String stringD = parentFile.getAbsolutePath();
							folderList.remove(stringD);
							parentFile = parentFile.getParentFile();
						}
					} else {
						// Unchecking drops every saved folder at or below this one. They are
						// collected first because removing while iterating the HashSet would throw
						// ConcurrentModificationException.
						Vector<String> toRemove = new Vector<String>();
						for (Iterator<String> iterator = folderList.iterator(); iterator.hasNext();) {
							String folder = iterator.next();
							if (folder.startsWith("Virtual")) {
								continue;
							}
							File f = new File(folder);
							if (FileHelper.isParentFolder(file, f)) {
								toRemove.add(folder);
							}
						}
						folderList.removeAll(toRemove);
					}
					// Visible check state is recomputed from the updated folderList.
					refreshTree();
				}
			}
		});
		// Must follow setData and the listener registration, because the virtual tree fills root
		// items through SetData using the stored array.
		tree.setItemCount(unsorted.length);
	}

	/**
	 * Calc the new folder list into the 'newFolderList' field
	 * 
	 * @param parent
	 */
	private void calcNewFolderList(TreeItem parent) {
		newFolderList.clear();
		calcNewFolderListRecusrive(parent);
		// "Virtual" entries have no tree item, so they are copied from folderList unchanged.
		for (Iterator<String> iterator = folderList.iterator(); iterator.hasNext();) {
			String folder = iterator.next();
			if (folder.startsWith("Virtual")) {
				newFolderList.add(folder);
			}
		}
	}

	/**
	 * Calc the new folder list into the 'newFolderList' field
	 * 
	 * @param parent
	 */
	private void calcNewFolderListRecusrive(TreeItem parent) {
		TreeItem[] treeItems;
		File[] files;
		if (parent == null) {
			treeItems = tree.getItems();
			files = (File[]) tree.getData();
		} else {
			treeItems = parent.getItems();
			files = (File[]) parent.getData();
		}
		for (int i = 0; i < treeItems.length; i++) {
			TreeItem treeItem = treeItems[i];
			String checked = (String) treeItem.getData(CHECKEDSTATE);
			String grayed = (String) treeItem.getData(GRAYEDSTATE);
			if (checked != null && checked.equalsIgnoreCase("true")) {
				// Checked and grayed means only descendants are saved, so the children are walked
				// instead of adding this folder.
				if (grayed != null && grayed.equalsIgnoreCase("true")) { // then look in depth
					calcNewFolderListRecusrive(treeItem);
				} else { // then use this item
					File file = files[i];
					newFolderList.add(file.getAbsolutePath());
				}
			} else if (checked == null) { // item not filled yet: keep the saved folders below it
				File file = files[i];
				for (Iterator<String> iterator = folderList.iterator(); iterator.hasNext();) {
					String folder = iterator.next();
					if (!folder.startsWith("Virtual") && FileHelper.isParentFolder(file, new File(folder))) {
						newFolderList.add(folder);
					}
				}
			}
		}
	}

	// ------------------------------Getter/Setter---------------------------------------

	/**
	 * Show or hides shortcuts entries
	 * 
	 * @return the showShortcuts
	 */
	public boolean isShowShortcuts() {
		return showShortcuts;
	}

	/**
	 * Show or hides shortcuts entries
	 * 
	 * @param showShortcuts the showShortcuts to set
	 */
	public void setShowShortcuts(boolean showShortcuts) {
		this.showShortcuts = showShortcuts;
	}
	
	/**
	 * @return The 'prefered type' of folders to display in the tree
	 */
	public int getPreferedType() {
		return preferedType;
	}
	
	/**
	 * @param volume To display a particular type of folders
	 */
	public void setPreferedType(int volume) {
		// Expects a combination of the TYPE_ flags; the value is read by getRoots when the tree is
		// created.
		this.preferedType = volume;
	}
}
