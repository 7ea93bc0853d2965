package com.galretia.userinterface.dialogs;

import com.galretia.userinterface.util.CursorStock;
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
 * Dialog to select list of directories to be used as media folders (options and
 * at open dialogs).
 *
 *
 */
public final class MediaFoldersDialog extends OKCancelDialog
{

    /**
     * Keeps a working copy of the chosen folders in folderList, updated on every checkbox toggle,
     * and rebuilds the result from the tree only when OK is pressed. setFolderList must be called
     * before the dialog is opened, because the tree handlers read folderList.
     */
    static private final int DIALOGMINWIDTH = 300;

    static private final int DIALOGMINHEIGHT = 220;
    static private final int DIALOGWIDTH = 300;
    static private final int DIALOGHEIGHT = 420;

    /**
     * Data key set on a tree item once SWT has filled in any of its virtual children. Recursive
     * walks skip items without it, since their children have no state yet and get it from
     * folderList when they are created.
     */
    static private final String VITEMFLAG = "vitemflag";

    /**
     * The TYPE_ values are bit flags that can be combined with OR. TYPE_ALL is 0, so it cannot be
     * tested with a mask and getRoots handles it on its own. For example, TYPE_AUDIO | TYPE_VIDEO
     * (5) loads the music and videos shortcuts but not pictures.
     */
    static private final int TYPE_ALL = 0;
    
    static private final int TYPE_AUDIO = 1;
    
    static private final int TYPE_PHOTO = 2;
    
    static private final int TYPE_VIDEO = 4;
    
    private Tree tree;

    /**
     * Holds absolute paths plus entries starting with "Virtual". Those entries are not disk
     * folders: the tree ignores them and they are carried over to the result unchanged.
     */
    private HashSet<String> folderList;

    private Set<String> newFolderList;
    
    private boolean showShortcuts = true;

    /**
     * Keys are the shortcut folders. Each value stays null until SWT creates the root item for
     * that folder.
     */
    private HashMap<File, TreeItem> shortcutsItems ;
    
    private int preferedType = TYPE_ALL;

    private static FileFilter folderFilter = new FileFilter()
    {

        public boolean accept(File pathname)
        {
            return pathname.isDirectory();
        }

    };

    public MediaFoldersDialog(Shell parent, String title)
    {
        super(parent, title, "dialog.selectfolders");
        newFolderList = new HashSet<String>();
        shortcutsItems = new HashMap<File, TreeItem>();
    }

    public void setFolderList(Set<String> folderList)
    {
        // Copied so that toggles made in the dialog do not change the caller's set.
        this.folderList = new HashSet<String>(folderList);
        newFolderList.addAll(this.folderList);
    }

    public Set<String> getNewFolderList()
    {
        // Until OK is pressed this still holds the initial set, so a cancelled dialog hands back
        // the input unchanged.
        return newFolderList;
    }

    protected void createDialog(Composite parent)
    {
        getShell().setMinimumSize(DIALOGMINWIDTH, DIALOGMINHEIGHT);

        getOkButton().addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent e)
            {
                // calcnewFolderList
                calcNewFolderList(null);

                // do the job
                setAction(SWT.OK);
                close();
            }
        });
        createUI(parent);
        setSize(DIALOGWIDTH, DIALOGHEIGHT);
    }

    private void createUI(Composite parent)
    {
        GridLayout layout = new GridLayout(1, false);
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        parent.setLayout(layout);

        // Folder Tree creation
        createFolderTree(parent);
    }

    /**
     * uncheck all parent items up
     * 
     * @param parentItem
     */
    private void uncheckParents(TreeItem parentItem)
    {
        // Walks up to the top. Each ancestor becomes checked and grayed if any of its direct
        // children is checked, otherwise it is unchecked. The item passed in is left as it is.
        if (parentItem.getParentItem() != null)
        {
            // test for uncheched children if true, then the parent must be gray
            // checked
            if (isCheckedChild(parentItem.getParentItem()))
            {
                parentItem.getParentItem().setChecked(true);
                parentItem.getParentItem().setGrayed(true);
            }
            else
            {
                // uncheck parent for this folder
                parentItem.getParentItem().setChecked(false);
                parentItem.getParentItem().setGrayed(false);
            }
            // do the same with parent
            uncheckParents(parentItem.getParentItem());
        }
    }

    /**
     * get first folder that is a child of the base folder in the favsToFind set
     * 
     * @param favsToFind
     * @param baseFolder
     * @return
     */
    private File getFavChildFolder(Set<String> favsToFind, File baseFolder)
    {
        // Returns the first match in the set's iteration order. A result equal to baseFolder means
        // the folder itself is listed; callers rely on this to choose between checked and grayed.
        Iterator<String> it = favsToFind.iterator();
        while (it.hasNext())
        {
            String favPath = it.next();
            if ( favPath.startsWith("Virtual") )
                continue;
            File favFolder = new File(favPath);
            if (FileHelper.isParentFolder(baseFolder, favFolder))
            {
                return favFolder;
            }
        }
        return null;
    }

    /**
     * refresh Tree for very first level
     */
    private void refreshTree()
    {
        TreeItem[] subfolders = tree.getItems();
        // Tree data is the File[] of root entries, in the same order as the top-level items.
        File[] refFolderContent = (File[]) tree.getData();
        for (int j = 0; j < subfolders.length; j++)
        {
            checkIfNeeded(subfolders[j], refFolderContent[j]);
            // then refresh recursively
            refreshTreeRecursive(subfolders[j]);
        }

    }

    /**
     * refresh for this tree item if needed
     * 
     * @param folderItem
     * @param selfFolder
     */
    private void checkIfNeeded(TreeItem folderItem, File selfFolder)
    {
        // uncheck parent if needed
        if (selfFolder.isDirectory())
        {
            // Checked if the folder or one of its descendants is listed, grayed if only a
            // descendant is. Ancestors are walked only when this item's state changed, so
            // unchanged items do not re-walk the chain.
            boolean uncheckParent = false;
            File folderFav = getFavChildFolder(folderList, selfFolder);
            if (folderFav != null)
            {
                // was not checked before
                if (folderItem.getChecked() == false)
                    uncheckParent = true;
                folderItem.setChecked(true);
                if (folderFav.compareTo(selfFolder) != 0)
                {
                    // was not gray before
                    if (folderItem.getGrayed() == false)
                        uncheckParent = true;
                    folderItem.setGrayed(true);
                }
            }
            else
            {
                // was checked before
                if (folderItem.getChecked())
                    uncheckParent = true;
                folderItem.setChecked(false);
            }
            // once state has changed, check parent
            if (uncheckParent) uncheckParents(folderItem);
        }
    }

    /**
     * refresh tree recursively
     * 
     * @param parent
     */
    private void refreshTreeRecursive(TreeItem parent)
    {
        // if flag is null all childs are already set
        if (parent.getData(VITEMFLAG) != null)
        {
            TreeItem[] subfolders = parent.getItems();
            File[] refFolderContent = (File[]) parent.getData();
            // recursively
            if (subfolders != null)
            {
                for (int j = 0; j < subfolders.length; j++)
                {
                    checkIfNeeded(subfolders[j], refFolderContent[j]);
                    // then refresh recursively
                    refreshTreeRecursive(subfolders[j]);
                }
            }
        }
    }

    /**
     * set all children checked or unchecked
     * 
     * @param parent
     * @param checked
     */
    private void setCheckedChildren(TreeItem parent, boolean checked)
    {
        // if flag is null all childs are already set
        if (parent.getData(VITEMFLAG) != null)
        {
            TreeItem[] subfolders = parent.getItems();
            // recursively
            if (subfolders != null)
            {
                for (int j = 0; j < subfolders.length; j++)
                {
                    subfolders[j].setChecked(checked);
                    setCheckedChildren(subfolders[j], checked);
                }
            }
        }
    }

    /**
     * get true if have checked children
     * 
     * @param parent
     * @return
     */
    private boolean isCheckedChild(TreeItem parent)
    {
        // Looks at direct children only. A grayed child is also checked, so it counts.
        if (parent != null)
        {
            TreeItem[] subfolders = parent.getItems();
            for (int j = 0; j < subfolders.length; j++)
            {
                if (subfolders[j].getChecked()) return true;
            }
        }
        return false;
    }

    private File[] getRoots()
    {
        // get root folders
        File[] folders = FileHelper.listRoots(124); 
        // Outside Windows, an empty root list falls back to "/" and the user application data
        // folder.
        if (folders.length == 0 && !com.galretia.utils.SystemProperties.isWindows()) // Linux: Unix roots as on Mac
            folders = new File[] { new File("/"), new File(com.galretia.utils.SystemProperties.getUserApplicationDataDir()) };
        
        // and order by name
        List<File> results = Arrays.asList(folders);
        Collections.sort(results);

        
        File myDocuments = null;
        File myMusic = null;
        File myPictures = null;
        File myVideos = null;
        File desktop = null;
        
        if ( showShortcuts )
        {
            if ( this.preferedType == TYPE_ALL )
            {
                myDocuments = JNIUtils.getMyDocumentsFolder();
                myMusic = JNIUtils.getMyMusicFolder();
                myPictures = JNIUtils.getMyPicturesFolder();
                myVideos = JNIUtils.getMyVideosFolder();
                desktop = JNIUtils.getDesktopFolder();
            }
            else
            {
                // With TYPE_PHOTO (2), documents, pictures and desktop are fetched, giving 3
                // shortcuts plus the roots. Shortcuts that come back null are left out.
                myDocuments = JNIUtils.getMyDocumentsFolder(); // always possible
                if ( (this.preferedType & TYPE_AUDIO) == TYPE_AUDIO )
                    myMusic = JNIUtils.getMyMusicFolder();
                if ( (this.preferedType & TYPE_PHOTO) == TYPE_PHOTO )
                    myPictures = JNIUtils.getMyPicturesFolder();
                if ( (this.preferedType & TYPE_VIDEO) == TYPE_VIDEO )
                    myVideos = JNIUtils.getMyVideosFolder();
                desktop = JNIUtils.getDesktopFolder();
            }
        }

        if ( myDocuments == null && myMusic == null && myPictures == null && myVideos == null && desktop == null )
        {
            // no user folder, then return regular
            return results.toArray(new File[0]);
        }
        else
        {
            int nbShortCuts = 0;
            if (myDocuments != null)
                nbShortCuts++;
            if (myMusic != null)
                nbShortCuts++;
            if (myPictures != null)
                nbShortCuts++;
            if (myVideos != null)
                nbShortCuts++;
            if (desktop != null)
                nbShortCuts++;
            // reorder root folders and add the user folders first
            File[] subfolders = new File[folders.length + nbShortCuts];

            // add user folders then add system folders
            int i = 0;
            if (myDocuments != null)
                subfolders[i++] = myDocuments;
            if (myMusic != null)
                subfolders[i++] = myMusic;
            if (myPictures != null)
                subfolders[i++] = myPictures;
            if (myVideos != null)
                subfolders[i++] = myVideos;
            if (desktop != null)
                subfolders[i++] = desktop;

            
            // keep them
            for( int j = 0; j < i; j++ )
                this.shortcutsItems.put(subfolders[j], null);
            
            for (Iterator<File> iterator = results.iterator(); iterator.hasNext();)
            {
                File file = iterator.next();
                subfolders[i++] = file;
            }

            return subfolders;
        }

    }

    private void createFolderTree(Composite parent)
    {
        int treeStyle = Skinner.getInstance().getStyleBits(".tree", parent, SWT.BORDER );
        // SWT.VIRTUAL creates items empty and fills each one on SWT.SetData. Item data and checked
        // state are therefore set lazily, in the handler below.
        tree = new Tree(parent, SWT.CHECK | SWT.VIRTUAL | treeStyle );
        Skinner.getInstance().skinThis(".tree", tree);
        tree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        // associate to data the list of files
        File[] subfolders = getRoots();
        // Set before the item count at the end, because the SetData handler reads the roots from
        // here.
        tree.setData(subfolders);

        // add listener to load new item
        tree.addListener(SWT.SetData, new Listener()
            {
                public void handleEvent(Event event)
                {
                    TreeItem subFolderItem = (TreeItem) event.item;
                    TreeItem parentFolderItem = subFolderItem
                            .getParentItem();
                    File currentFolderFile = null;
                    if (parentFolderItem == null)
                    {
                        // get file content from tree structure
                        File[] refFolderContent = (File[]) tree.getData();
                        // event.index is the item's position among its siblings, which matches the
                        // index into the data array.
                        currentFolderFile = refFolderContent[event.index];
                        // is in list of shortcuts
                        if( shortcutsItems.containsKey(currentFolderFile))
                            shortcutsItems.put( currentFolderFile, subFolderItem);
                        // Roots and shortcuts go through FileHelper.getFileName, because
                        // File.getName() gives no name for a filesystem root such as "/".
                        subFolderItem.setText(FileHelper.getFileName(currentFolderFile));
                    }
                    else
                    {
                        // set flag for child that are loaded
                        File[] refFolderContent = (File[]) parentFolderItem
                                .getData();
                        // Marks the parent as populated, so refreshTree and setCheckedChildren
                        // descend into it.
                        parentFolderItem.setData(VITEMFLAG, Boolean.valueOf(
                                true));

                        // set text from file
                        currentFolderFile = refFolderContent[event.index];
                        subFolderItem.setText(currentFolderFile.getName());
                    }
                    
                    if (currentFolderFile.isDirectory() )
                    {
                        boolean forceItemCount = false;
                        // A newly created item takes its checked and grayed state from folderList.
                        File folderFav = getFavChildFolder(folderList, currentFolderFile);
                        if (folderFav != null)
                        {
                            forceItemCount = true;
                            subFolderItem.setChecked(true);
                            if (folderFav.compareTo(currentFolderFile) != 0)
                                subFolderItem.setGrayed(true);
                        }

                        // load and order item folders (ascending)
                        File[] subfilelist = currentFolderFile.listFiles(folderFilter);
                        if (subfilelist != null && subfilelist.length > 0)
                        {
                            List<File> results = Arrays.asList(subfilelist);
                            Collections.sort(results);
                            // Each item's data holds its sorted subfolders, in the same order as
                            // its child items.
                            subFolderItem.setData(results.toArray(new File[0]));
                            subFolderItem.setItemCount(results.size());
                        }
                        else
                        {
                            if (forceItemCount)
                            {
                                subFolderItem.setItemCount(1);
                            }
                            subFolderItem.setItemCount(0);
                        }
                    }
                }
            });

        // Item check handler
        // for this notification, only if action is not already done
        tree.addListener(SWT.Selection, new Listener()
            {
                public void handleEvent(Event event)
                {
                    // Reacts only to checkbox toggles, not to row selection.
                    if (event.detail == SWT.CHECK)
                    {
                        if (!(event.item instanceof TreeItem))
                    	{
                        	// no file related to this item, this is not normal !
                        	return;
                    	}

                        TreeItem folderItem = (TreeItem) event.item;
                        
                        // gray was managed by default, so delete it
                        folderItem.setGrayed(false);
                        // if parent checked, so uncheck all children
                        setCheckedChildren(folderItem, false);
                        // if uncheck uncheck all parents
                        uncheckParents(folderItem);

                        // and update our list
                        TreeItem parentItem = folderItem.getParentItem();
                        File selfFolder = null;
                        int index = -1;
                        File[] refFolderContent = null;

                        if (parentItem == null)
                        {
                            // this is a root folder
                            index = tree.indexOf(folderItem);
                            refFolderContent = (File[]) tree.getData();
                        }
                        else
                        {
                            // get refFolderContent from parent data
                            index = parentItem.indexOf(folderItem);
                            refFolderContent = (File[]) parentItem.getData();
                        }
                        selfFolder = refFolderContent[index];

                        if (folderItem.getChecked())
                        {
                            String selfFolderPath = selfFolder.getAbsolutePath();
                            // Adds this folder and drops every ancestor path, so the list never
                            // holds a folder together with one of its ancestors. Checking /a/b/c
                            // removes /a/b, /a and /.
                            folderList.add(selfFolderPath);
                            // check all parents to remove them from list
                            File parentFolder = selfFolder.getParentFile();
                            while( parentFolder != null )
                            {
                                String parentFolderPath = parentFolder.getAbsolutePath();
                                folderList.remove(parentFolderPath);
                                parentFolder = parentFolder.getParentFile();
                            }
                        }
                        else
                        {
                            // get all favorites that are included in this path an remove them
                            Vector<String> foldersToRemove = new Vector<String>();
                            Iterator<String> it = folderList.iterator();
                            while (it.hasNext())
                            {
                                // do not consider virtual items
                                String folderPath = it.next();
                                if ( folderPath.startsWith("Virtual") )
                                    continue;
                                File folder = new File(folderPath);
                                if (FileHelper.isParentFolder(selfFolder, folder))
                                {
                                    foldersToRemove.add(folderPath);
                                }
                            }
                            folderList.removeAll(foldersToRemove);
                        }

                        // here we can refresh tree to remove grayed checkboxes
                        refreshTree();

                    }
                }
            });

        // set subfolders to tree
        tree.setItemCount(subfolders.length);
    }

    private void calcNewFolderList(TreeItem parent)
    {
        // Rebuilds the result from the tree's state, then adds back the "Virtual" entries, which
        // no tree item represents.
        CursorStock.startWaitCursor(this.getShell());
        newFolderList.clear();

        calcNewFolderListRecusrive(parent);

        // only keep virtuals from folder list (union)
        Iterator<String> favs = folderList.iterator();

        while( favs.hasNext() )
        {
            String folderItem = favs.next();
            if ( folderItem.startsWith("Virtual") )
            {
                newFolderList.add(folderItem);
            }
        }
        CursorStock.stopWaitCursor(this.getShell());
    }

    private void calcNewFolderListRecusrive(TreeItem parent)
    {
        // only invoked for check boxes
        // only add in list if parent is not check and current is check
        TreeItem[] children = null;
        File[] refFolderContent = null;

        if (parent == null)
        {
            // get all first-level children recursively
            children = tree.getItems();
            refFolderContent = (File[]) tree.getData();
        }
        else
        {
            children = parent.getItems();
            refFolderContent = (File[]) parent.getData();
        }

        for (int i = 0; i < children.length; i++)
        {
            // A checked, non-grayed item adds its own path and its subtree is not visited. A
            // grayed item is searched further down. Unchecked items are skipped.
            if( children[i].getChecked() )
            {
                if (children[i].getGrayed())
                {
                    // not here : search all
                    calcNewFolderListRecusrive(children[i]);
                }
                else
                {
                    File folder = refFolderContent[i];
                    newFolderList.add(folder.getAbsolutePath());
                }
            }
        }
    }


    /**
     * @return the showShortcuts
     */
    public boolean isShowShortcuts()
    {
        return showShortcuts;
    }

    /**
     * @param showShortcuts the showShortcuts to set
     */
    public void setShowShortcuts(boolean showShortcuts)
    {
        this.showShortcuts = showShortcuts;
    }

    /**
     * @return the preferedType
     */
    public int getPreferedType()
    {
        return preferedType;
    }

    /**
     * @param preferedType the preferedType to set
     */
    public void setPreferedType(int preferedType)
    {
        this.preferedType = preferedType;
    }
}
