/*
 * Shows the radio selector's categories as a flat, single-column tree, one item per category key,
 * with each label localized. The tree keeps its own copy of the category list. The item at
 * position i always stands for categories.get(i), and selection reading, selection restoring and
 * dropping all rely on this. Selecting items sends the matching keys to the radio selector.
 * updateCategoryTree rebuilds the items only when the selector's list differs from the copy, then
 * reapplies the selector's selected categories. The context menu deletes the selected categories,
 * and dropping RadioReference data onto an item adds those radios to that category in the
 * directory. createUI must run before any method that touches the tree.
 */
package com.galretia.userinterface.radioselector;

import com.galretia.persistentmodel.RadioReference;
import com.galretia.userinterface.radioselector.dnd.RadioReferenceTransfer;
import com.galretia.userinterface.util.SideTab;
import com.galretia.userinterface.util.SideTabItem;
import com.galretia.userinterface.util.Skinner;
import com.galretia.userinterface.util.UIConstant;
import com.galretia.userinterface.util.UIUtil;
import com.galretia.utils.LocaleMessageManager;

import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

/**
 * The Class RadioCategories.
 */
public final class RadioCategories extends SideTabItem {

    /** The menu. */
    private Menu contextMenu;

    /** The tree. */
    private Tree tree;

    /** The categories. */
    private Vector<String> categories;

    /** The selected categories. */
    private Vector<String> selectedCategories;

    /**
     * Instantiates a new radio categories.
     *
     * @param ui
     *            the ui
     * @param parentTab
     *            the parent tab
     */
    public RadioCategories(RadioSelectorUI ui, SideTab parentTab) {
        super(ui, parentTab);
        // Copied so that updateCategoryTree can later compare the selector's current list against
        // this snapshot.
        categories = new Vector<String>(getRadioSelectorUI().getRadioSelector().getCategories());
        // Stored as returned; updateCategoryTreeSelection reads it each time it restores the tree
        // selection.
        selectedCategories = getRadioSelectorUI().getRadioSelector().getSelectedCategories();
    }

    /**
     * Gets the radio selector ui.
     *
     * @return the radio selector ui
     */
    private RadioSelectorUI getRadioSelectorUI() {
        // Casts the main pane UI to RadioSelectorUI, the type the constructor receives.
        return (RadioSelectorUI) getMainPaneUI();
    }

    /**
     * Change language.
     */
    @Override
    public void changeLanguage() {
        // fillCategory rebuilds every label in the new language even when the list is unchanged.
        // Because that disposes the items, updateCategoryTree then reapplies the selection.
        tree.getColumn(0).setText(LocaleMessageManager.getInstance().getMessage("$ui.Categories")); //$NON-NLS-1$
        fillCategory();
        updateCategoryTree();
    }

    /**
     * Creates the ui.
     */
    @Override
    public void createUI() {

        // When the control is not a Composite nothing is built and tree stays null.
        if (!(getControl() instanceof Composite)) {
            return;
        }
        Composite parent = getControl();
        parent.setLayout(new FillLayout());

        tree = new Tree(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);
        Skinner.getInstance().skinThis(".categories", tree); //$NON-NLS-1$
        // The header is hidden, but the column text is still kept current by changeLanguage.
        tree.setHeaderVisible(false);
        // Categories column
        TreeColumn column = new TreeColumn(tree, SWT.NONE, 0);
        column.setMoveable(false);
        column.setResizable(false);
        column.setText(LocaleMessageManager.getInstance().getMessage("$ui.Categories")); //$NON-NLS-1$

        addListeners();
        createDropTarget(tree);
    }

    /**
     * Adds the listeners.
     */
    private void addListeners() {
        tree.addControlListener(new ControlAdapter() {
            public void controlResized(ControlEvent e) {
                // Detach while resizing so the column sizing does not re-trigger this listener
                tree.removeControlListener(this);
                sizeColumn();
                tree.addControlListener(this);
            }
        });

        tree.addMouseListener(new MouseAdapter() {
            public void mouseDoubleClick(MouseEvent e) {
                // Converts the click point to the item under it; a double-click on empty space
                // does nothing.
                TreeItem item = tree.getItem(new Point(e.x, e.y));
                if (item != null) {
                    item.setExpanded(!item.getExpanded());
                }
            }
        });

        contextMenu = new Menu(tree.getShell(), SWT.POP_UP);
        contextMenu.addMenuListener(new MenuAdapter() {
            public void menuShown(MenuEvent e) {
                // The menu is emptied each time it opens and refilled only when the cursor is over
                // an item, so right-clicking empty space shows an empty menu.
                clearContextMenu();
                // The cursor location is in display coordinates and is converted to tree
                // coordinates before the hit test.
                if (tree.getItem(tree.toControl(e.display.getCursorLocation())) != null) {
                    updateContextMenu();
                }
            }
        });

        tree.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // Tree order matches the categories vector, so the selected items map directly to
                // category keys.
                String selectedCategs[] = getSelectedCategs();
                getRadioSelectorUI().getRadioSelector().selectCategories(selectedCategs);
            }
        });
        tree.setMenu(contextMenu);
        attachFocusListeners(tree);
    }

    /**
     * Clear context menu.
     */
    private void clearContextMenu() {
        if (contextMenu != null && !contextMenu.isDisposed()) {
            MenuItem[] items = contextMenu.getItems();
            for (int i = 0; i < items.length; i++) {
                items[i].dispose();
            }
        }
    }

    /**
     * Update context menu.
     */
    private void updateContextMenu() {
        // The delete entry is offered only when at least one category is selected.
        if (tree.getSelectionCount() > 0) {
            MenuItem mi = new MenuItem(contextMenu, SWT.PUSH);
            UIUtil.setMenuItemTextAccel(mi, "$ui.DelButton", UIConstant.ACCEL_DEL); //$NON-NLS-1$

            mi.setImage(UIUtil.getIcon(contextMenu.getDisplay(), "16-delete.png"));
            mi.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                    getRadioSelectorUI().getRadioSelector().delSelectedCategories();
                    // Refreshes so the deleted categories disappear and the selection is
                    // reapplied.
                    updateCategoryTree();
                }
            });
        }
    }

    /**
     * Sizes the column.
     */
    private synchronized void sizeColumn() {
        // Packs the column to its content, then widens it to the client area if narrower. For
        // example, content 120 and client 300 gives 300, while content 400 stays 400 and the tree
        // scrolls horizontally.
        tree.getColumn(0).pack();
        int width = tree.getClientArea().width;
        if (tree.getColumn(0).getWidth() < width) {
            tree.getColumn(0).setWidth(width);
        }
    }

    /**
     * Update category tree.
     */
    private void updateCategoryTree() {

        Vector<String> newCategories = getRadioSelectorUI().getRadioSelector().getCategories();
        // Vector.equals compares elements in order, so a reordering also triggers a rebuild.
        if (!newCategories.equals(categories)) {
            categories = new Vector<String>(newCategories);
            fillCategory();
        }
        // Runs even when the list is unchanged, so the selector's current selection is always
        // mirrored.
        updateCategoryTreeSelection();

    }

    /**
     * Gets the tree.
     *
     * @return the tree
     */
    public Tree getTree() {
        return tree;
    }

    /**
     * Gets the selected categs.
     *
     * @return the selected categs
     */
    public String[] getSelectedCategs() {
        TreeItem items[] = tree.getSelection();
        String selectedCategs[] = new String[items.length];
        for (int i = 0; i < items.length; i++) {
            int index;
            // The item's position in the tree is used as the index into categories.
            index = tree.indexOf(items[i]);
            selectedCategs[i] = categories.get(index);
        }
        return selectedCategs;
    }

    /**
     * Fill category.
     */
    private void fillCategory() {
        // Every existing item is disposed first, so the tree ends up with exactly one item per
        // category, in list order.
        for (TreeItem item : tree.getItems()) {
            item.dispose();
        }

        Vector<String> categNames = new Vector<String>();

        for (String keyName : categories) {
            // The key is stored in categories; only the localized message is shown.
            String categName = LocaleMessageManager.getInstance().getMessage(keyName);
            TreeItem item = new TreeItem(tree, SWT.NONE);
            item.setImage(0, UIUtil.getIcon(tree.getDisplay(), "16-radio.png"));
            item.setText(categName);
            item.setText(0, categName);
            categNames.add(categName);
        }
    }

    /**
     * Update category tree selection.
     */
    private void updateCategoryTreeSelection() {

        Vector<TreeItem> selection = new Vector<TreeItem>();
        for (String category : selectedCategories) {
            // Maps each selected key to the tree item at the same position in categories.
            int index = categories.indexOf(category);
            selection.add(tree.getItem(index));
        }
        tree.setSelection(selection.toArray(new TreeItem[0]));
    }

    /**
     * Gets the title.
     *
     * @return the title
     */
    @Override
    public String getTitle() {
        return LocaleMessageManager.getInstance().getMessage("$ui.Radios");
    }

    /**
     * Checks for focus.
     *
     * @return true, if successful
     */
    @Override
    public boolean hasFocus() {
        if (tree != null && !tree.isDisposed()) {
            return tree.isFocusControl();
        }
        return false;
    }

    /**
     * Creates the drop target.
     *
     * @param treeComp
     *            the tree comp
     */
    private void createDropTarget(Composite treeComp) {
        // Copy and move are accepted at registration, but dragOver reports only copy over an item.
        int operations = DND.DROP_COPY | DND.DROP_MOVE;
        Transfer[] transformers = new Transfer[] { RadioReferenceTransfer.getInstance() };

        DropTarget target = new DropTarget(treeComp, operations);
        target.setTransfer(transformers);
        target.addDropListener(new DropTargetAdapter() {
            public void dragOver(DropTargetEvent event) {
                if (RadioReferenceTransfer.getInstance().isSupportedType(event.currentDataType)) {
                    // Scrolling feedback is always given. Over an item the item is also
                    // highlighted and expanded and the drop is shown as a copy; elsewhere the drop
                    // is refused.
                    event.feedback = DND.FEEDBACK_SCROLL;
                    TreeItem item = (TreeItem) event.item;
                    if (item != null) {
                        event.feedback |= DND.FEEDBACK_SELECT | DND.FEEDBACK_EXPAND;
                        event.detail = DND.DROP_COPY;
                    } else {
                        event.detail = DND.DROP_NONE;
                    }
                }
            }

            public void drop(DropTargetEvent event) {
                if (RadioReferenceTransfer.getInstance().isSupportedType(event.currentDataType)) {
                    TreeItem item = (TreeItem) event.item;
                    // A drop that lands outside any item is ignored.
                    if (item == null)
                        return;
                    int index = tree.indexOf(item);
                    String category = categories.get(index);

                    // The transferred data is an array of RadioReference; null entries are
                    // skipped.
                    RadioReference[] radio = (RadioReference[]) event.data;

                    for (int i = 0; i < radio.length; i++) {
                        RadioReference radioRef = radio[i];
                        if (radioRef != null) {
                            getRadioSelectorUI().getRadioSelector().getRadioDir().addRadio(category, radioRef);
                        }
                    }
                    // the directory is saved on close only when marked changed
                    getRadioSelectorUI().getRadioSelector().getRadioDir().setChanged(true);
                    // Refreshes the tree and reapplies the selection after the directory has been
                    // changed.
                    updateCategoryTree();
                } else {
                    event.detail = DND.DROP_NONE;
                }
            }
        });
    }

    @Override
    public void update() {
        updateCategoryTree();
    }

    @Override
    public DropTarget getDropTarget() {
        return null;
    }

    @Override
    public boolean isEnabled() {
        // Reports enabled when the tree has not been created yet or has been disposed.
        if (tree != null && !tree.isDisposed()) {
            return tree.isEnabled();
        }
        return true;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Ignored until the tree exists, and after it has been disposed.
        if (tree != null && !tree.isDisposed()) {
            tree.setEnabled(enabled);
        }
    }

}
