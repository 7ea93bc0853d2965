/*
 * Adds previous and next drop-down buttons to the player toolbar and keeps them in step with the
 * player. A click on the button body calls the player's previous or next action. A click on the
 * arrow builds a popup listing queue entries from the current index forward for next or backward
 * for previous, and choosing an entry jumps the player to the queue index stored on it.
 * selectionChange enables or disables the buttons from player actions whose source tab is this
 * player, then always hands the action to the common toolbar handling.
 */
package com.galretia.userinterface.players;

import com.galretia.persistentmodel.medias.MediaReference;
import com.galretia.userinterface.uimain.AbstractActiveAction;
import com.galretia.userinterface.uimain.AbstractToolBarUI;
import com.galretia.userinterface.uimain.MainEditorUI;
import com.galretia.userinterface.util.UIUtil;
import com.galretia.utils.LocaleMessageManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * Tool bar for player
 */
public final class TabBrowserPlayerToolBarUI extends AbstractToolBarUI {
    // ========================================================================
    // PRIVATE MEMBERS
    // ========================================================================
    private TabBrowserPlayerUI playerUI;
    private ToolItem itemNext;
    private ToolItem itemPrevious;
    private ToolItem itemPlaylist;
    /**
     * Kept so the menu from the last arrow click can be disposed before a new one is built.
     */
    private Menu nextMenu;
    private Menu previousMenu;

    // ==========================================================================
    // CONSTRUCTOR
    // ==========================================================================

    /**
     * Constructor with parent UI and parent tab
     */
    public TabBrowserPlayerToolBarUI(MainEditorUI parent, TabBrowserPlayerUI tabBrowserUI) {
        super(parent, tabBrowserUI);
        this.playerUI = tabBrowserUI;
        setPlayerControls(true);
    }

    // ==========================================================================
    // OVERRIDE M.
    // ==========================================================================
    public void populateToolBar(final ToolBar bar) {
        //manage previous button
        itemPrevious = new ToolItem(bar, SWT.DROP_DOWN);
        itemPrevious.setImage(UIUtil.blendIcon(bar, "24-back.png")); //$NON-NLS-1$
        itemPrevious.setDisabledImage(UIUtil.blendIcon(bar, "24-back-disabled.png")); //$NON-NLS-1$
        UIUtil.setHotImage(bar, itemPrevious, "24-back-hot.png"); //$NON-NLS-1$
        itemPrevious.setToolTipText(LocaleMessageManager.getInstance().getMessage("$ui.Previous")); //$NON-NLS-1$
        itemPrevious.addSelectionListener(new SelectionAdapter(){
            public void widgetSelected(final SelectionEvent e) {
                // SWT.ARROW in detail means the drop-down arrow part of the item was clicked
                // rather than the button itself.
                if (e.detail != SWT.ARROW) {
                    playerUI.playerPrevious();
                } else {
                    showPreviousMenu();
                }
            }
        });

        //manage next button
        itemNext = new ToolItem(bar, SWT.DROP_DOWN);
        itemNext.setImage(UIUtil.blendIcon(bar, "24-forward.png")); //$NON-NLS-1$
        itemNext.setDisabledImage(UIUtil.blendIcon(bar, "24-forward-disabled.png")); //$NON-NLS-1$
        UIUtil.setHotImage(bar, itemNext, "24-forward-hot.png"); //$NON-NLS-1$
        itemNext.setToolTipText(LocaleMessageManager.getInstance().getMessage("$ui.Next")); //$NON-NLS-1$
        itemNext.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(final SelectionEvent e) {
                if (e.detail != SWT.ARROW) {
                    playerUI.playerNext();
                } else {
                    showNextMenu();
                }
            }
        });
    }

    private void showNextMenu() {
        // Disposing the old menu stops menus and their items from piling up on repeated arrow
        // clicks.
        if (nextMenu != null) {
            nextMenu.dispose();
        }
        final ToolBar parent = itemNext.getParent();
        nextMenu = new Menu(parent);

        PlayQueue currentQueue = playerUI.getPlayQueue();
        // With current index 2 and a queue of size 5 the menu lists indexes 2, 3 and 4, with the
        // current entry first.
        int i = currentQueue.getIndex();
        while (i < currentQueue.size()) {
            String path = ((MediaReference) currentQueue.get(i)).getPath();
            final MenuItem next = new MenuItem(nextMenu, SWT.CHECK);
            next.setText(path);
            // The index is stored as item data and read back in the listener, because the loop
            // variable changes and cannot be captured.
            next.setData(i);
            next.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                    int jumpToIndex = (Integer)((MenuItem)e.widget).getData();
                    playerUI.playerJumpTo(jumpToIndex);
                }
            });
            // Only the entry at the current index is shown checked.
            next.setSelection(i == playerUI.getPlayQueue().getIndex());
            i++;
        }

        // The menu is placed at the bottom-left corner of the button, mapped from toolbar
        // coordinates to display coordinates.
        Rectangle bounds = itemNext.getBounds();
        int x = bounds.x;
        int y = bounds.y + bounds.height;
        Point pt = parent.getDisplay().map(parent, null, x, y);
        nextMenu.setLocation(pt.x, pt.y);
        nextMenu.setVisible(true);
    }

    private void showPreviousMenu() {
        if (previousMenu != null) {
            previousMenu.dispose();
        }
        final ToolBar parent = itemPrevious.getParent();
        previousMenu = new Menu(parent);

        PlayQueue currentQueue = playerUI.getPlayQueue();
        // With current index 2 the menu lists indexes 2, 1 and 0, counting down to the start of
        // the queue.
        int i = currentQueue.getIndex();
        while (i >= 0) {
            String path = ((MediaReference) currentQueue.get(i)).getPath();
            final MenuItem previous = new MenuItem(previousMenu, SWT.CHECK);
            previous.setText(path);
            previous.setData(i);
            previous.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                    int jumpToIndex = (Integer)((MenuItem)e.widget).getData();
                    playerUI.playerJumpTo(jumpToIndex);
                }
            });
            previous.setSelection(i == playerUI.getPlayQueue().getIndex());
            i--;
        }

        Rectangle bounds = itemPrevious.getBounds();
        int x = bounds.x;
        int y = bounds.y + bounds.height;
        Point pt = parent.getDisplay().map(parent, null, x, y);
        previousMenu.setLocation(pt.x, pt.y);
        previousMenu.setVisible(true);
    }

    /**
     * Something has been changed, perform update.
     */
    public void selectionChange(final AbstractActiveAction action) {
        // Button state changes only for player actions from this player's tab; common bar handling
        // runs for every action.
        if (action instanceof TabBrowserPlayerActiveAction
                && action.getSourceTab() == playerUI) {
            selectionChange((TabBrowserPlayerActiveAction) action);
        }
        selectionChangeCommonBar(action);
    }

    /**
     * Something has been changed, perform update.
     */
    private void selectionChange(final TabBrowserPlayerActiveAction action) {
        // Each item is checked for null and disposal because actions can arrive before
        // populateToolBar has created it or after the toolbar is gone.
        if (itemNext != null && !itemNext.isDisposed())
            itemNext.setEnabled(action.isNextEnabled());
        if (itemPrevious != null && !itemPrevious.isDisposed())
            itemPrevious.setEnabled(action.isPreviousEnabled());
        if (itemPlaylist != null && !itemPlaylist.isDisposed())
            itemPlaylist.setEnabled(action.isShowPlaylistEnabled());
    }

}//end class
