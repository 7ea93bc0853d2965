/*
 * Shows the player's play queue as a one-column virtual SWT table inside a side tab. update()
 * takes the queue from the owning TabBrowserPlayerUI and sets only the row count. The SetData
 * listener then fills each row on demand with the media title, or the file name when there is no
 * title, and marks the queue's current index with a play, stop or pause icon. Double-click and a
 * context menu rebuilt each time it opens let the user jump to a row or remove rows. Removal goes
 * through the queue and then either advances the player or rebuilds the table; the queue reference
 * is set only by that rebuild, so the handlers need update() to have run first.
 */
package com.galretia.userinterface.players;

import com.galretia.persistentmodel.medias.MediaReference;
import com.galretia.userinterface.util.SideTab;
import com.galretia.userinterface.util.SideTabItem;
import com.galretia.userinterface.util.Skinner;
import com.galretia.userinterface.util.UIUtil;
import com.galretia.utils.FileHelper;
import com.galretia.utils.LocaleMessageManager;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * List of Music that are waiting to be played
 */
public final class PlayerPlaylist extends SideTabItem {
    // =========================================================================
    // PRIVATE MEMBERS
    // =========================================================================
    private static final String ICONPLAY = "16-play.png"; //$NON-NLS-1$
    private static final String ICONPAUSE = "16-pause.png"; //$NON-NLS-1$
    private static final String ICONSTOP = "16-stop.png"; //$NON-NLS-1$

    /**
     * Despite its name this is a flat Table, and row i always stands for queue index i because the
     * row count is taken from the queue's playlist size.
     */
    private Table tree;
    private Menu contextMenu;
    /**
     * Shared with the player UI, which owns the queue; this class reads it to render rows and
     * removes entries from it.
     */
    private PlayQueue<MediaReference> playQueue;

    // =========================================================================
    // CONSTRUCTOR
    // =========================================================================
    /**
     * Constructor.
     */
    public PlayerPlaylist(TabBrowserPlayerUI parent, SideTab sideTab) {
        super(parent, sideTab);
    }

    // =========================================================================
    // OVERRIDE M.
    // =========================================================================

    public void createUI() {
        // When the control is not a Composite nothing is built and tree stays null, which is why
        // the public accessors below check for a null or disposed table.
        if (!(getControl() instanceof Composite))
            return;
        Composite parent = getControl();
        parent.setLayout(new FormLayout());
        // VIRTUAL means rows hold no text until SetData asks for them, and MULTI allows the
        // multi-row removal done in deleteCurrent.
        tree = new Table(parent, SWT.VIRTUAL | SWT.MULTI | SWT.V_SCROLL | SWT.FULL_SELECTION);
        Skinner.getInstance().skinThis(".list", tree); //$NON-NLS-1$
        {
            // Attachments at 0 and 100 on all four sides stretch the table over the whole parent.
            FormData data = new FormData();
            data.top = new FormAttachment(0);
            data.bottom = new FormAttachment(100);
            data.left = new FormAttachment(0);
            data.right = new FormAttachment(100);
            tree.setLayoutData(data);
        }

        tree.setHeaderVisible(false);
        // The single column is never resized by the user; its width is set by sizeColumn on every
        // resize of the table.
        TableColumn column = new TableColumn(tree, SWT.NONE);
        column.setMoveable(false);
        column.setResizable(false);

        // Listeners
        addListeners();
    }

    /**
     * Add all listeners.
     */
    private void addListeners() {
        // Resize column when resizing tree
        tree.addControlListener(new ControlAdapter() {
            public void controlResized(ControlEvent e) {
                // The listener is detached while sizing so that any control event raised by
                // changing the column width does not re-enter this handler.
                tree.removeControlListener(this);
                sizeColumn();
                tree.addControlListener(this);
            }
        });

        // Double-click a song to start playing it
        tree.addMouseListener(new MouseAdapter() {
            public void mouseDoubleClick(MouseEvent event) {
                // Only a single selection jumps, and double-clicking the row already current does
                // nothing.
                if (tree.getSelectionCount() == 1) {
                    int currentIndex = playQueue.getIndex();
                    int selectedIndex = tree.indexOf(tree.getSelection()[0]);
                    if (selectedIndex != currentIndex)
                        ((TabBrowserPlayerUI) getMainPaneUI()).playerJumpTo(selectedIndex);
                }
            }
        });

        // List viewer management
        tree.addListener(SWT.SetData, new Listener() {
            public void handleEvent(Event event) {
                TableItem item = (TableItem) event.item;
                // For example a title of null or "" falls back to the file name taken from the
                // media path.
                String text = playQueue.get(event.index).getTitle();
                if (text == null || text.length() == 0) {
                    text = FileHelper.getFileNameFromPath(playQueue.get(event.index).getPath());
                }
                item.setText(text);
                // Only the current row gets an icon here; a status value other than 0, 1 or 2
                // leaves it without one.
                if (playQueue.getIndex() == event.index) {
                    // Player status: 0 playing, 1 stopped, 2 paused
                    switch (((TabBrowserPlayerUI) getMainPaneUI()).getStatus()) {
                        case 0:
                            item.setImage(UIUtil.blendIcon(tree, ICONPLAY));
                            break;
                        case 1:
                            item.setImage(UIUtil.blendIcon(tree, ICONSTOP));
                            break;
                        case 2:
                            item.setImage(UIUtil.blendIcon(tree, ICONPAUSE));
                            break;
                    }
                }
            }
        });

        // Contextual menu
        contextMenu = new Menu(tree.getShell(), SWT.POP_UP);
        // Items are disposed and recreated on every showing so the entries match the selection at
        // that moment.
        contextMenu.addMenuListener(new MenuAdapter() {
            public void menuShown(MenuEvent event) {
                clearContextMenu();
                updateContextMenu();
            }
        });
        // Hides the popup when the shell loses focus so it is not left open over another window.
        tree.getShell().addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent e) {
                contextMenu.setVisible(false);
            }
        });
        // Attached to both the parent and the table so right-clicking empty space also opens it;
        // with nothing selected the menu stays empty.
        tree.getParent().setMenu(contextMenu);
        tree.setMenu(contextMenu);

        // Set focus listeners
        attachFocusListeners(tree);
    }

    /**
     * Init the tree.
     */
    public void initPlayerPlaylist() {
        // Leaves the table with no rows until setItemCount is called again.
        tree.removeAll();
    }

    /**
     * Clear the context menu (delete all MenuItem).
     */
    private void clearContextMenu() {
        if (contextMenu != null && !contextMenu.isDisposed()) {
            MenuItem[] items = contextMenu.getItems();
            for (int i = 0; i < items.length; i++)
                items[i].dispose();
        }
    }

    /**
     * Fill the context menu.
     */
    private void updateContextMenu() {

        if (tree.getSelectionCount() > 0) {

            int currentIndex = playQueue.getIndex();
            // Only the first selected row is considered; Play is offered just when exactly one row
            // is selected and it is not the current one.
            int selectedIndex = tree.indexOf(tree.getSelection()[0]);
            // Play selected item
            if (selectedIndex != currentIndex && tree.getSelection().length == 1) {
                // A final copy is needed because the listener below captures it.
                final int index = selectedIndex;
                MenuItem play = new MenuItem(contextMenu, SWT.PUSH);
                play.setText(LocaleMessageManager.getInstance().getMessage("$ui.Play")); //$NON-NLS-1$
                play.setEnabled(true);
                play.setImage(UIUtil.getIcon(contextMenu.getDisplay(), "16-play.png")); //$NON-NLS-1$
                play.addSelectionListener(new SelectionAdapter () {
                	public void widgetSelected(SelectionEvent event) {
                		((TabBrowserPlayerUI) getMainPaneUI()).playerJumpTo(index);
                	}
                });
                new MenuItem(contextMenu, SWT.SEPARATOR);
            }

            // Remove selected item from playlist
            MenuItem remove = new MenuItem(contextMenu, SWT.PUSH);
            // Delete is offered for any non-empty selection and removes every selected row.
            remove.setText(LocaleMessageManager.getInstance().getMessage("$ui.Delete")); //$NON-NLS-1$
            remove.setEnabled(true);
            remove.addSelectionListener(new SelectionAdapter () {
               	public void widgetSelected(SelectionEvent event) {
               		deleteCurrent();
               	}
            });

        }
    }

    /**
     * Delete currently selected items in the PlayQueue
     */
    public void deleteCurrent() {
        // Table indexes are collected as-is, since they equal queue indexes.
        Vector<Integer> selectedIndexes = new Vector<Integer>();
        for (int i = 0; i < tree.getSelectionCount(); i++)
            selectedIndexes.add(tree.indexOf(tree.getSelection()[i]));

        // If the current item was among those removed while the status is 0 (playing), the player
        // moves on; otherwise the table is rebuilt from the same queue, and only this branch
        // rebuilds it.
        if (removeFromPlayQueue(selectedIndexes)
            && ((TabBrowserPlayerUI) getMainPaneUI()).getStatus() == 0) {
            ((TabBrowserPlayerUI)getMainPaneUI()).playerNext();
        } else {
            buildPlaylistPlaylistTree(playQueue);
        }
    }

    /**
     * Remove from the playQueue media of given indexes
     * 
     * @param indexes The PlayQueue indexes to remove
     * @return true if currently playing item was removed from PlayQueue
     */
    private boolean removeFromPlayQueue(Vector<Integer> indexes) {
        // Sort from high to lower indexes
        Collections.sort(indexes, new Comparator<Integer>() {
            // Descending order keeps pending indexes valid: for selection [1, 3], removing 3 first
            // leaves index 1 on the same item, while removing 1 first would shift the old 3 to 2.
            // Subtraction cannot overflow for non-negative indexes.
            public int compare(Integer o1, Integer o2) {
                return o2 - o1;
            }
        });

        boolean currentRemoved = false;
        for (int selectedIndex : indexes) {
            // The current index is checked before each removal, and one match is enough to make
            // the result true.
            currentRemoved |= (selectedIndex == playQueue.getIndex());
            playQueue.remove(selectedIndex);
        }
        return currentRemoved;
    }

    /**
     * Build/Rebuild playlist tree
     */
    private void buildPlaylistPlaylistTree(PlayQueue<MediaReference> queue) {
        // The table is emptied before the new queue is taken, so stale rows are never shown
        // against it.
        eraseTree();
        this.playQueue = queue;
        List<MediaReference> playlist = this.playQueue.getPlaylist();
        // Setting the count is all the filling done here; the SetData listener supplies text and
        // icons row by row.
        tree.setItemCount(playlist.size());
    }

    /**
     * Erase the tree if it is not empty.
     */
    private void eraseTree() {
        // Erase the tree if it is not empty
        if (tree != null && !tree.isDisposed() && tree.getItemCount() > 0)
            initPlayerPlaylist();
    }

    // =========================================================================
    // OVERRIDE M.
    // =========================================================================
    public void changeLanguage() {
    }

    /**
     * Fill the column with the greatest text's length. Real size depends on
     * usable space in the tree
     */
    private void sizeColumn() {
        // Packs the column to its widest text, then widens it to the client area if narrower:
        // packed 120 in a 300-wide area becomes 300, while packed 400 stays 400.
        tree.getColumn(0).pack();
        int treeClientAreaWidth = tree.getClientArea().width;
        if (tree.getColumn(0).getWidth() < treeClientAreaWidth)
            tree.getColumn(0).setWidth(treeClientAreaWidth);
    }

    /**
     * Deselect all items on the tree.
     */
    public void deselectAll() {
        if (tree != null && !tree.isDisposed())
            tree.deselectAll();
    }

    /**
     * Returns the number of songs highlighted.
     */
    public int getSelectionCount() {
        return tree.getSelectionCount();
    }

    // =========================================================================
    // OVERRIDE M.
    // =========================================================================

    /**
     * Return the title of the tab item.
     */
    public String getTitle() {
        return LocaleMessageManager.getInstance().getMessage("$ui.CurrentlyPlaying"); //$NON-NLS-1$
    }

    /**
     * Return whether the list has the focus.
     */
    public boolean hasFocus() {
        if (tree != null && !tree.isDisposed())
            return tree.isFocusControl();
        return false;
    }

    /**
     * Return the table of the tab item.
     */
    public Table getTree() {
        return tree;
    }

    /**
     * Update the tab item.
     */
    public void update() {
        // Nothing is rebuilt unless the owning pane is a TabBrowserPlayerUI, since the queue comes
        // from it.
        if (getMainPaneUI() instanceof TabBrowserPlayerUI)
            buildPlaylistPlaylistTree(((TabBrowserPlayerUI) getMainPaneUI()).getPlayQueue());
    }

    /**
     * Return the DropTarget for the List.
     */
    public DropTarget getDropTarget() {
        // No drop target is offered for this list.
        return null;
    }

    public boolean isEnabled() {
        if (tree != null && !tree.isDisposed())
            return tree.isEnabled();
        // Reports enabled when no table exists.
        return true;
    }

    /**
     * Set the list to be enabled (true) or disabled (false).
     */
    public void setEnabled(boolean enable) {
        if (tree != null && !tree.isDisposed())
            tree.setEnabled(enable);
    }

}
