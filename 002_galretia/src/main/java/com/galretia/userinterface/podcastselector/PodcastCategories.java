package com.galretia.userinterface.podcastselector;

import com.galretia.persistentmodel.PodcastDirectory;
import com.galretia.persistentmodel.PodcastReference;
import com.galretia.userinterface.podcastselector.dnd.PodcastReferenceTransfer;
import com.galretia.userinterface.util.CursorStock;
import com.galretia.userinterface.util.SideTab;
import com.galretia.userinterface.util.SideTabItem;
import com.galretia.userinterface.util.Skinner;
import com.galretia.userinterface.util.UIConstant;
import com.galretia.userinterface.util.UIUtil;
import com.galretia.utils.LocaleMessageManager;

import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.DDCLabel;
import org.eclipse.swt.dnd.DDURLTransfer;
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
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Side tab item listing the categories of the podcast directory.
 * <p>
 * Selecting categories shows their podcasts in the podcast list; podcasts (or feed URLs)
 * dropped on a category are added to it; an "Import OPML" link imports a directory file.
 */
public final class PodcastCategories extends SideTabItem {

    /** The height of the import OPML link. */
    private static final int IMPORTBUTTONSIZE = 18;

    /** The tree of the categories. */
    private Tree tree;

    /** The context menu. */
    private Menu contextMenu;

    /** The link to import an OPML file. */
    private DDCLabel importLabel;

    /** The categories shown (system keys). */
    private Vector<String> categories;

    /**
     * Creates a new instance of <code>PodcastCategories</code>.
     *
     * @param mainPaneUI the podcast pane
     * @param twistie the side tab
     */
    public PodcastCategories(PodcastSelectorUI mainPaneUI, SideTab twistie) {
        super(mainPaneUI, twistie);
        categories = new Vector<String>(getPodcastSelector().getCategories());
    }

    private PodcastSelectorUI getPodcastSelectorUI() {
        return (PodcastSelectorUI) getMainPaneUI();
    }

    private PodcastSelector getPodcastSelector() {
        return getPodcastSelectorUI().getPodcastSelector();
    }

    @Override
    public void changeLanguage() {
        tree.getColumn(0).setText(LocaleMessageManager.getInstance().getMessage("$ui.Categories"));
        // the names of the categories are message keys: redraw them all
        fillCategory();
        updateCategoryTreeSelection();
        if (importLabel != null) {
            importLabel.setText(LocaleMessageManager.getInstance().getMessage("$ui.ImportOPMLButton") + " ");
            importLabel.pack();
            importLabel.getParent().layout();
        }
    }

    @Override
    public void createUI() {
        if (!(getControl() instanceof Composite))
            return;
        Composite comp = getControl();
        comp.setLayout(new FormLayout());
        tree = new Tree(comp, SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL | SWT.MULTI);
        Skinner.getInstance().skinThis(".categories", tree);

        FormData treeData = new FormData();
        treeData.top = new FormAttachment(0);
        treeData.bottom = new FormAttachment(100, -IMPORTBUTTONSIZE);
        treeData.left = new FormAttachment(0);
        treeData.right = new FormAttachment(100);
        tree.setLayoutData(treeData);
        tree.setHeaderVisible(false);

        TreeColumn column = new TreeColumn(tree, SWT.NONE, 0);
        column.setMoveable(false);
        column.setResizable(false);
        column.setText(LocaleMessageManager.getInstance().getMessage("$ui.Categories"));

        importLabel = new DDCLabel(comp, SWT.NONE);
        Skinner.getInstance().skinThis(".grayed", importLabel);
        importLabel.setText(LocaleMessageManager.getInstance().getMessage("$ui.ImportOPMLButton") + " ");
        importLabel.setCursor(CursorStock.getCursor(importLabel.getDisplay(), SWT.CURSOR_HAND));
        importLabel.setImage(UIUtil.getIcon(importLabel.getDisplay(), "16-importopml.png"));
        importLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseUp(MouseEvent e) {
                getPodcastSelector().promptImportOPML();
                updateCategoryTree();
            }
        });
        FormData importData = new FormData();
        importData.top = new FormAttachment(100, -IMPORTBUTTONSIZE);
        importData.bottom = new FormAttachment(100);
        importData.right = new FormAttachment(100);
        importLabel.setLayoutData(importData);

        addListeners();
        createDropTarget(tree);
        fillCategory();
        updateCategoryTreeSelection();
    }

    /**
     * Listeners of the tree: resize, double click, context menu, selection, focus.
     */
    private void addListeners() {
        tree.addControlListener(new ControlAdapter() {
            @Override
            public void controlResized(ControlEvent controlEvent) {
                tree.removeControlListener(this);
                sizeColumn();
                tree.addControlListener(this);
            }
        });

        tree.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseDoubleClick(MouseEvent event) {
                final TreeItem item = tree.getItem(new Point(event.x, event.y));
                if (item != null) {
                    item.setExpanded(!item.getExpanded());
                }
            }
        });

        contextMenu = new Menu(tree.getShell(), SWT.POP_UP);
        contextMenu.addMenuListener(new MenuAdapter() {
            @Override
            public void menuShown(MenuEvent e) {
                clearContextMenu();
                Point controlLocation = tree.toControl(e.display.getCursorLocation());
                if (tree.getItem(controlLocation) != null) {
                    updateContextMenu();
                }
            }
        });
        tree.setMenu(contextMenu);

        tree.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                getPodcastSelector().selectCategories(getSelectedCategs());
            }
        });
        attachFocusListeners(tree);
    }

    private void clearContextMenu() {
        if (contextMenu == null || contextMenu.isDisposed())
            return;
        MenuItem[] items = contextMenu.getItems();
        for (int i = 0; i < items.length; i++)
            items[i].dispose();
    }

    private void updateContextMenu() {
        if (tree.getSelectionCount() > 0) {
            MenuItem newItem = new MenuItem(contextMenu, SWT.PUSH);
            UIUtil.setMenuItemTextAccel(newItem, "$ui.DelButton", UIConstant.ACCEL_DEL);
            newItem.setImage(UIUtil.getIcon(contextMenu.getDisplay(), "16-delete.png"));
            newItem.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent event) {
                    getPodcastSelector().delSelectedCategories();
                    updateCategoryTree();
                }
            });
        }
    }

    private void sizeColumn() {
        tree.getColumn(0).pack();
        int minWidth = tree.getClientArea().width;
        if (tree.getColumn(0).getWidth() < minWidth)
            tree.getColumn(0).setWidth(minWidth);
    }

    /**
     * Keep the tree up to date with the categories of the selector.
     */
    private void updateCategoryTree() {
        if (tree == null || tree.isDisposed())
            return;
        Vector<String> newCategories = getPodcastSelector().getCategories();
        if (!newCategories.equals(categories)) {
            categories = new Vector<String>(newCategories);
            fillCategory();
        }
        updateCategoryTreeSelection();
    }

    /**
     * @return the tree of the categories
     */
    public Tree getTree() {
        return tree;
    }

    /**
     * @return the system keys of the categories selected in the tree
     */
    public String[] getSelectedCategs() {
        TreeItem[] selection = tree.getSelection();
        String[] selCategs = new String[selection.length];
        for (int i = 0; i < selection.length; i++) {
            selCategs[i] = categories.get(tree.indexOf(selection[i]));
        }
        return selCategs;
    }

    private void fillCategory() {
        tree.removeAll();
        for (int i = 0; i < categories.size(); i++) {
            String displayName = LocaleMessageManager.getInstance().getMessage(categories.get(i));
            TreeItem newItem = new TreeItem(tree, SWT.NONE);
            newItem.setImage(0, UIUtil.getIcon(tree.getDisplay(), "16-podcast.png"));
            newItem.setText(0, displayName);
        }
    }

    private void updateCategoryTreeSelection() {
        Vector<TreeItem> treeSelection = new Vector<TreeItem>();
        Vector<String> selected = getPodcastSelector().getSelectedCategories();
        for (int i = 0; i < selected.size(); i++) {
            int index = categories.indexOf(selected.get(i));
            if (index >= 0 && index < tree.getItemCount()) {
                treeSelection.add(tree.getItem(index));
            }
        }
        tree.setSelection(treeSelection.toArray(new TreeItem[treeSelection.size()]));
    }

    @Override
    public String getTitle() {
        return LocaleMessageManager.getInstance().getMessage("$ui.PodcastPane");
    }

    @Override
    public boolean hasFocus() {
        if ((tree == null) || tree.isDisposed())
            return false;
        return tree.isFocusControl();
    }

    /**
     * Podcasts dragged from the list, or feed URLs, dropped on a category are added to it.
     */
    private void createDropTarget(final Composite podcastCategories) {
        Transfer[] types = new Transfer[] { PodcastReferenceTransfer.getInstance(),
            DDURLTransfer.getInstance() };
        final DropTarget target = new DropTarget(podcastCategories, DND.DROP_MOVE | DND.DROP_COPY);
        target.setTransfer(types);
        target.addDropListener(new DropTargetAdapter() {
            @Override
            public void dragOver(DropTargetEvent event) {
                if (!(DDURLTransfer.getInstance().isSupportedType(event.currentDataType)
                    || PodcastReferenceTransfer.getInstance().isSupportedType(event.currentDataType)))
                    return;
                event.feedback = DND.FEEDBACK_SCROLL;
                if (event.item != null) {
                    event.feedback |= DND.FEEDBACK_EXPAND | DND.FEEDBACK_SELECT;
                    event.detail = DND.DROP_COPY;
                } else {
                    event.detail = DND.DROP_NONE;
                }
            }

            @Override
            public void drop(DropTargetEvent event) {
                TreeItem item = (TreeItem) event.item;
                if (item == null)
                    return;
                String category = categories.get(tree.indexOf(item));

                if (PodcastReferenceTransfer.getInstance().isSupportedType(event.currentDataType)) {
                    PodcastReference[] podArray = (PodcastReference[]) event.data;
                    PodcastDirectory modelDir = getPodcastSelector().getPodDir();
                    boolean added = false;
                    for (int i = 0; i < podArray.length; i++) {
                        PodcastReference reference = podArray[i];
                        if ((reference != null) && (reference.getRssURL() != null)
                            && (reference.getRssURL().length() > 0)
                            && !modelDir.isInCategory(reference, category)) {
                            modelDir.addPodcast(category, reference);
                            added = true;
                        }
                    }
                    if (added) {
                        modelDir.setChanged(true);
                    }
                } else if (DDURLTransfer.getInstance().isSupportedType(event.currentDataType)) {
                    String[] urls = (String[]) event.data;
                    for (int i = 0; i < urls.length; i++) {
                        String url = urls[i];
                        if ((url != null) && (url.length() > 0) && (!url.equals("invalid_data")))
                            getPodcastSelector().addPodcast(url, category);
                    }
                } else {
                    event.detail = DND.DROP_NONE;
                }
                updateCategoryTree();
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
        if ((tree == null) || tree.isDisposed())
            return true;
        return tree.isEnabled();
    }

    @Override
    public void setEnabled(boolean enable) {
        if ((tree != null) && !tree.isDisposed())
            tree.setEnabled(enable);
        if ((importLabel != null) && !importLabel.isDisposed())
            importLabel.setEnabled(enable);
    }
}
