/*
 * Shows a checkbox tree of folders in which the user picks folders, and returns the chosen set as
 * absolute paths. Entries starting with "Virtual" are passed through unchanged. The top level is a
 * list of optional shortcut folders followed by sorted filesystem roots. Children are created on
 * demand through SWT.VIRTUAL: the SetData listener reads each item's File[] from the parent's data
 * and gives each item its check state. A checkbox click edits folderList, then refreshTree
 * recomputes every created item's state, and OK turns the tree into newFolderList. setFolderList,
 * setShowShortcuts and setPreferedType must be called before the dialog opens, because
 * createDialog reads their values.
 */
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

public final class MediaFoldersDialogMac extends OKCancelDialog {
    /**
     * The minimum size is 300x220, and 300x420 is applied as the initial size once the tree is
     * built.
     */
    private static final int DIALOGMINWIDTH = 300, DIALOGMINHEIGHT = 220;
    private static final int DIALOGWIDTH = 300, DIALOGHEIGHT = 420;
    /**
     * Data key set on a parent item when SetData fills one of its children, so
     * refreshTreeRecursive and setCheckedChildren descend only into items whose children have been
     * created.
     */
    private static final String VITEMFLAG = "vitemflag";

    /**
     * Bit flags combined with OR in preferedType, where TYPE_ALL (0) disables filtering. For
     * example, TYPE_AUDIO | TYPE_VIDEO = 5 shows the music and videos shortcuts along with
     * documents and desktop, and leaves out pictures.
     */
    private static final int TYPE_ALL = 0x0;
    private static final int TYPE_AUDIO = 0x1;
    private static final int TYPE_PHOTO = 0x2;
    private static final int TYPE_VIDEO = 0x4;

    // Composite elements
    private Tree tree;

    // Data
    private HashSet<String> folderList;
    /**
     * Filled with a copy of the initial set by setFolderList and rebuilt only when OK is pressed,
     * so after a cancel it still holds the initial folders.
     */
    private Set<String> newFolderList;

    // Specifiers
    private boolean showShortcuts = true;

    /**
     * The keys are the shortcut folders added by getRoots, and each value stays null until SetData
     * creates the root item for that folder.
     */
    private HashMap<File, TreeItem> shortcutsItems;

    private int preferedType = TYPE_ALL;

    // Constants
    private static final String CHECKEDSTATE = "CHECKEDSTATE";
    /**
     * Per-item state is stored as the strings "true"/"false" because widget updates are posted
     * asynchronously. The handlers read these values instead of the widget, and null means no
     * state has been recorded.
     */
    private static final String GRAYEDSTATE = "GRAYEDSTATE";

    // Accepts only visible directories
    private static FileFilter folderFilter = new FileFilter() {
        @Override
        public boolean accept(File file) {
            // Lets listFiles return only non-hidden directories, so plain files never appear as
            // tree items.
            return file.isDirectory() && !file.isHidden();
        }
    };

    // Constructor
    public MediaFoldersDialogMac(Shell parent, String title) {
        super(parent, title, "dialog.selectfolders");
        newFolderList = new HashSet<>();
        shortcutsItems = new HashMap<>();
    }

    /**
     * folderList is a private copy that checkbox clicks change, and the caller's set is left
     * untouched.
     */
    public void setFolderList(Set<String> set) {
        folderList = new HashSet<>(set);
        newFolderList.addAll(folderList);
    }

    /**
     * Returns the live set rather than a copy.
     */
    public Set<String> getNewFolderList() {
        return newFolderList;
    }

    @Override
    protected void createDialog(Composite composite) {
        getShell().setMinimumSize(DIALOGMINWIDTH, DIALOGMINHEIGHT);

        getOkButton().addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // Passing null makes the walk start at the tree roots, and the result is computed
                // before the shell is disposed while the items still exist.
                calcNewFolderList(null);
                setAction(SWT.OK);
                close();
            }
        });

        createUI(composite);

        // Runs after createUI, so this size replaces whatever size the content would give.
        setSize(DIALOGWIDTH, DIALOGHEIGHT);
    }

    // Create the folder tree
    private void createUI(Composite parent) {
        // Main layout
        GridLayout layout = new GridLayout(1, false);
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        parent.setLayout(layout);

        // Create the folder tree composite
        createFolderTree(parent);
    }

    // Check item
    private void asyncCheckTreeItem(final TreeItem item, final boolean bChecked, final boolean bGrayed) {
        // Posted to the UI thread's queue, so the widget changes only after the current handler
        // returns. Code that needs the new state right away reads CHECKEDSTATE/GRAYEDSTATE
        // instead.
        item.getDisplay().asyncExec(new Runnable() {
            @Override
            public void run() {
                item.setChecked(bChecked);
                item.setGrayed(bGrayed);
            }
        });
    }

    // Grayed item
    private void asyncGrayedTreeItem(final TreeItem item, final boolean bGrayed) {
        item.getDisplay().asyncExec(new Runnable() {
            @Override
            public void run() {
                item.setGrayed(bGrayed);
            }
        });
    }

    // Check item
    private void asyncCheckTreeItem(final TreeItem item, final boolean bChecked) {
        item.getDisplay().asyncExec(new Runnable() {
            @Override
            public void run() {
                item.setChecked(bChecked);
            }
        });
    }

    // Update parents: grayed-checked if a child is checked, unchecked otherwise
    private void uncheckParents(TreeItem item) {
        // Walks up to the top level. Each ancestor becomes gray-checked if any direct child is
        // recorded as checked, and unchecked otherwise. For example, checking /a/b/c makes b
        // gray-checked, and then a gray-checked because b is now "true".
        if (item.getParentItem() != null) {
            if (isCheckedChild(item.getParentItem())) {
                item.getParentItem().setData(CHECKEDSTATE, "true");
                item.getParentItem().setData(GRAYEDSTATE, "true");
                asyncCheckTreeItem(item.getParentItem(), true, true);
            } else {
                item.getParentItem().setData(CHECKEDSTATE, "false");
                item.getParentItem().setData(GRAYEDSTATE, "false");
                asyncCheckTreeItem(item.getParentItem(), false, false);
            }
            uncheckParents(item.getParentItem());
        }
    }

    /**
     * Returns the first non-virtual entry for which FileHelper.isParentFolder(folder, entry)
     * holds, or null if there is none. HashSet order decides which entry wins when several match.
     */
    private File getFavChildFolder(Set<String> folderList, File folder) {
        for (String favFolderStr : folderList) {
            if (favFolderStr.startsWith("Virtual")) {
                // We don't take the virtual folders into consideration
                continue;
            }

            File favFolder = new File(favFolderStr);
            if (FileHelper.isParentFolder(folder, favFolder)) {
                return favFolder;
            }
        }
        return null;
    }

    // Reset check state on a complete tree
    private void refreshTree() {
        TreeItem[] items = tree.getItems();
        // The array stored by createFolderTree lines up index by index with the top-level items.
        File[] itemsFile = (File[]) tree.getData();
        for (int i = 0; i < items.length; i++) {
            checkIfNeeded(items[i], itemsFile[i]);
            refreshTreeRecursive(items[i]);
        }
    }

    private void checkIfNeeded(TreeItem item, File folder) {
        // Entries that are not directories keep whatever state they already have.
        if (!folder.isDirectory())
            return;

        File favFolder = getFavChildFolder(folderList, folder);
        // Do we need to change state
        boolean bChanged = false;
        // Retrieve state
        String sCheckedState = (String) item.getData(CHECKEDSTATE);
        String sGrayedState = (String) item.getData(GRAYEDSTATE);

        if (favFolder != null) {
            // Counts as a change when the item was unchecked before or has never been evaluated.
            if (sCheckedState == null || (sCheckedState != null && sCheckedState.equalsIgnoreCase("false"))) {
                // Checked state has changed
                bChanged = true;
            }

            boolean bGrayed = false;
            if (sGrayedState != null && sGrayedState.equalsIgnoreCase("true")) {
                // Keep the current grayed state
                bGrayed = true;
            }
            // If the matching entry is not this folder itself, the selection lies deeper, so the
            // item is shown gray-checked. For example, folder /Users with entry /Users/me/Music is
            // gray, while a folder equal to its entry stays plainly checked unless it was already
            // gray.
            if (favFolder.compareTo(folder) != 0) {
                // If item is checked and it is not equal of its favorite child
                // we must change its grayed status
                if (!bGrayed) {
                    bChanged = true;
                }
                bGrayed = true;
            }

            asyncCheckTreeItem(item, true, bGrayed);
        } else {
            if (sCheckedState != null && sCheckedState.equalsIgnoreCase("true")) {
                // Checked state has changed
                bChanged = true;
            }
            // Not checked
            item.setData(CHECKEDSTATE, "false");
            asyncCheckTreeItem(item, false);
        }

        // Ancestors are recomputed only when this item's state changed, which keeps a full refresh
        // from walking every parent chain.
        if (bChanged) {
            uncheckParents(item);
        }
    }

    // Reset check state on the subtree of an item
    private void refreshTreeRecursive(TreeItem itemParent) {
        if (itemParent.getData(VITEMFLAG) != null) {
            TreeItem[] items = itemParent.getItems();
            // The parent's data is its sorted File[] of subfolders, aligned by index with its
            // children.
            File[] itemsFile = (File[]) itemParent.getData();
            if (items != null) {
                for (int i = 0; i < items.length; i++) {
                    checkIfNeeded(items[i], itemsFile[i]);
                    refreshTreeRecursive(items[i]);
                }
            }
        }
    }

    // Check state on all children of an item
    private void setCheckedChildren(TreeItem item, boolean bChecked) {
        // Clears or sets every created descendant, recording the state before posting it to the
        // widget.
        if (item.getData(VITEMFLAG) != null) {
            // First we check on the tree
            TreeItem[] items = item.getItems();
            if (items != null) {
                for (int i = 0; i < items.length; i++) {
                    items[i].setData(CHECKEDSTATE, Boolean.toString(bChecked));
                    asyncCheckTreeItem(items[i], bChecked);
                    setCheckedChildren(items[i], bChecked);
                }
            }
        }
    }

    // Return true if one or more children of the item are checked
    private boolean isCheckedChild(TreeItem item) {
        // Only direct children and their recorded state count, and a null item gives false.
        if (item != null) {
            TreeItem[] children = item.getItems();
            for (int i = 0; i < children.length; i++) {
                String checkedState = (String) children[i].getData(CHECKEDSTATE);
                if (checkedState != null && checkedState.equalsIgnoreCase("true"))
                    return true;
            }
        }
        return false;
    }

    /**
     * Puts shortcuts first in a fixed order (documents, music, pictures, videos, desktop) and then
     * the sorted roots, skipping any shortcut that JNIUtils returns as null. With TYPE_PHOTO and
     * every call non-null, the result holds documents, pictures, desktop, then the roots.
     */
    private File[] getRoots() {
        File[] files = FileHelper.listRoots(124);

        List l = Arrays.asList(files);
        // Arrays.asList is backed by the array, so sorting the list also sorts the roots.
        Collections.sort(l);

        File documentsFolder = null;
        File musicFolder = null;
        File imageFolder = null;
        File videoFolder = null;
        File desktopFolder = null;

        // With showShortcuts false every shortcut stays null, and the else branch returns only the
        // roots.
        if (showShortcuts) {
            if (preferedType == TYPE_ALL) {
                documentsFolder = JNIUtils.getMyDocumentsFolder();
                musicFolder = JNIUtils.getMyMusicFolder();
                imageFolder = JNIUtils.getMyPicturesFolder();
                videoFolder = JNIUtils.getMyVideosFolder();
                desktopFolder = JNIUtils.getDesktopFolder();
            } else {
                documentsFolder = JNIUtils.getMyDocumentsFolder();
                if ((preferedType & TYPE_AUDIO) == TYPE_AUDIO)
                    musicFolder = JNIUtils.getMyMusicFolder();
                if ((preferedType & TYPE_PHOTO) == TYPE_PHOTO)
                    imageFolder = JNIUtils.getMyPicturesFolder();
                if ((preferedType & TYPE_VIDEO) == TYPE_VIDEO)
                    videoFolder = JNIUtils.getMyVideosFolder();
                desktopFolder = JNIUtils.getDesktopFolder();
            }
        }

        if (documentsFolder != null || musicFolder != null || imageFolder != null
                || videoFolder != null || desktopFolder != null) {
            // Counts the non-null shortcuts so the array is sized exactly.
            int nDoc = 0;
            if (documentsFolder != null)
                nDoc++;
            if (musicFolder != null)
                nDoc++;
            if (imageFolder != null)
                nDoc++;
            if (videoFolder != null)
                nDoc++;
            if (desktopFolder != null)
                nDoc++;
            File[] roots = new File[files.length + nDoc];

            int i = 0;
            if (documentsFolder != null)
                roots[i++] = documentsFolder;
            if (musicFolder != null)
                roots[i++] = musicFolder;
            if (imageFolder != null)
                roots[i++] = imageFolder;
            if (videoFolder != null)
                roots[i++] = videoFolder;
            if (desktopFolder != null)
                roots[i++] = desktopFolder;

            // Only the shortcut slots, indexes 0 to i-1, are registered before the roots are
            // appended.
            for (int k = 0; k < i; k++)
                shortcutsItems.put(roots[k], null);

            for (Object file : l) {
                roots[i++] = (File) file;
            }

            return roots;
        } else {
            return (File[]) l.toArray(new File[0]);
        }
    }

    // Folder tree
    private void createFolderTree(Composite parent) {
        // SWT.VIRTUAL makes the tree create items on demand and fire SetData to fill them, and
        // SWT.CHECK adds a checkbox to each item.
        int style = SWT.CHECK | SWT.VIRTUAL;
        style |= Skinner.getInstance().getStyleBits(".tree", parent, SWT.BORDER);
        tree = new Tree(parent, style);
        Skinner.getInstance().skinThis(".tree", tree);
        tree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        File[] roots = getRoots();
        tree.setData(roots);

        tree.addListener(SWT.SetData, new Listener() {
            @Override
            public void handleEvent(Event event) {
                // Fills a newly created item: its text, its check state from folderList, and its
                // child count with the sorted subfolders stored as its data.
                TreeItem item = (TreeItem) event.item;
                TreeItem parentItem = item.getParentItem();

                File[] files;
                File file = null;

                if (parentItem == null) {
                    file = ((File[]) tree.getData())[event.index];
                    item.setText(FileHelper.getFileName(file));
                    // We add shortcuts here
                    if (shortcutsItems.containsKey(file))
                        shortcutsItems.put(file, item);
                } else {
                    files = (File[]) parentItem.getData();
                    // Marks the parent as having created children, so refresh and uncheck walks
                    // descend into it.
                    parentItem.setData(VITEMFLAG, Boolean.valueOf(true));
                    file = files[event.index];
                    item.setText(file.getName());
                }

                boolean bFlagedCheck = false;

                if (file.isDirectory()) {
                    File FavChildFolder = getFavChildFolder(folderList, file);
                    if (FavChildFolder != null) {
                        boolean bGrayed = false;
                        String sGrayedState = (String) item.getData(GRAYEDSTATE);
                        if (sGrayedState != null && sGrayedState.equalsIgnoreCase("true")) {
                            bGrayed = true;
                        }
                        bFlagedCheck = true;
                        // The item is grayed when the matching entry lies below it, or when it was
                        // already recorded as grayed.
                        if (FavChildFolder.compareTo(file) != 0) {
                            bGrayed = true;
                        }
                        // Recorded before the asynchronous widget update so later handlers see the
                        // new state.
                        item.setData(CHECKEDSTATE, "true");
                        item.setData(GRAYEDSTATE, Boolean.toString(bGrayed));
                        asyncCheckTreeItem(item, true, bGrayed);
                    }

                    // listFiles returns null for unreadable folders, and those are treated as
                    // having no children.
                    File[] subFolders = file.listFiles(folderFilter);
                    if (subFolders != null && subFolders.length > 0) {
                        List l = Arrays.asList(subFolders);
                        Collections.sort(l);
                        // Setting the item count makes SWT fire SetData for each child later, and
                        // that call indexes this stored array.
                        item.setData(l.toArray(new File[0]));
                        item.setItemCount(l.size());
                    } else {
                        if (bFlagedCheck) {
                            item.setItemCount(1);
                        }
                        item.setItemCount(0);
                    }
                }
            }
        });

        tree.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(Event event) {
                // Handles only checkbox clicks, not plain selection.
                if (event.detail == SWT.CHECK) {
                    if (!(event.item instanceof TreeItem)) {
                        return;
                    }
                    final TreeItem item = (TreeItem) event.item;
                    // Change grayed status
                    item.setData(GRAYEDSTATE, "false");
                    asyncGrayedTreeItem(item, false);

                    String checkedState = (String) item.getData(CHECKEDSTATE);
                    // Toggles from the recorded state: "true" becomes unchecked, and "false" or
                    // null becomes checked.
                    boolean bChecked = true;
                    if (checkedState != null && checkedState.equalsIgnoreCase("true")) {
                        bChecked = false;
                    }
                    item.setData(CHECKEDSTATE, Boolean.toString(bChecked));
                    // We uncheck children
                    setCheckedChildren(item, false);

                    // We update parents
                    uncheckParents(item);

                    // We update folder
                    TreeItem parentItem = item.getParentItem();
                    File f;

                    // Root
                    int idx;
                    File[] files;
                    // The clicked item's folder comes from the parallel array at the item's index
                    // in its parent or in the tree.
                    if (parentItem == null) {
                        idx = tree.indexOf(item);
                        files = (File[]) tree.getData();
                    } else {
                        idx = parentItem.indexOf(item);
                        files = (File[]) parentItem.getData();
                    }

                    // File used
                    f = files[idx];

                    // Adds the folder and removes every ancestor path from folderList. For
                    // example, checking /Users/me/Music while /Users is listed replaces /Users
                    // with the Music path.
                    if (bChecked) {
                        String folder = f.getAbsolutePath();
                        folderList.add(folder);

                        File parentFolder = f.getParentFile();
                        while (parentFolder != null) {
                            folder = parentFolder.getAbsolutePath();
                            folderList.remove(folder);
                            parentFolder = parentFolder.getParentFile();
                        }
                    } else {
                        // Matches are gathered first and removed afterwards, because removing from
                        // a HashSet while iterating it throws ConcurrentModificationException.
                        Vector<String> toBeRem = new Vector<String>();
                        for (String favFolderStr : folderList) {
                            if (favFolderStr.startsWith("Virtual")) {
                                // We don't take the virtual folders into consideration
                                continue;
                            }

                            File favFolder = new File(favFolderStr);
                            if (FileHelper.isParentFolder(f, favFolder)) {
                                toBeRem.add(favFolderStr);
                            }
                        }
                        folderList.removeAll(toBeRem);
                    }
                    // Recomputes every created item from the edited folderList, so sibling and
                    // ancestor states follow the change.
                    refreshTree();
                }
            }
        });
        // Set last, after both listeners are attached, so the SetData calls it triggers are
        // handled.
        tree.setItemCount(roots.length);
    }

    /**
     * Virtual entries have no tree item, so they are copied straight from folderList after the
     * walk.
     */
    private void calcNewFolderList(TreeItem treeitem) {
        newFolderList.clear();
        calcNewFolderListRecusrive(treeitem);

        for (String fol : folderList) {
            if (fol.startsWith("Virtual"))
                newFolderList.add(fol);
        }
    }

    /**
     * Calculate list of folder choosed by checkbox.
     */
    private void calcNewFolderListRecusrive(TreeItem parentItem) {
        TreeItem[] items;
        File[] filesItem;
        // Null means the walk starts from the top-level items and the root array.
        if (parentItem == null) {
            items = tree.getItems();
            filesItem = (File[]) tree.getData();
        } else {
            items = parentItem.getItems();
            filesItem = (File[]) parentItem.getData();
        }
        for (int i = 0; i < items.length; i++) {
            String checkedState = (String) items[i].getData(CHECKEDSTATE);
            String grayedState = (String) items[i].getData(GRAYEDSTATE);
            // With no recorded state, the entries lying under this item's folder are kept from
            // folderList, so favourites in parts of the tree the user never opened still survive.
            if (checkedState == null) {
                // Item not populated yet: keep the favourites lying under it
                for (String fav : folderList) {
                    if (!fav.startsWith("Virtual") && FileHelper.isParentFolder(filesItem[i], new File(fav)))
                        newFolderList.add(fav);
                }
            }
            if (checkedState != null && checkedState.equalsIgnoreCase("true")) {
                // A gray-checked item holds only partial selections, so the walk descends into it.
                // A fully checked item adds its own path and its children are not visited.
                if (grayedState != null && grayedState.equalsIgnoreCase("true")) {
                    calcNewFolderListRecusrive(items[i]);
                } else {
                    File file = filesItem[i];
                    String folder = file.getAbsolutePath();
                    newFolderList.add(folder);
                }
            }
        }
    }

    public boolean isShowShortcuts() {
        return showShortcuts;
    }

    public void setShowShortcuts(boolean showShortcuts) {
        // Read by getRoots while the dialog is being built, so changing it after open has no
        // effect.
        this.showShortcuts = showShortcuts;
    }

    public int getPreferedType() {
        return preferedType;
    }

    public void setPreferedType(int preferedType) {
        // A bit mask of the TYPE_ flags, also read only while the dialog is being built.
        this.preferedType = preferedType;
    }
}
