/*
 * Shows the RSS selector's categories as a one-column tree inside a side tab, with an optional
 * "import OPML" label under it. The tree is rebuilt from a copied list of category keys, and each
 * top-level item's index is the index of its key in that list, which is how selection, deletion
 * and drops map back to categories. Selecting items forwards the chosen keys to the selector. A
 * context menu deletes the selection, and drops of RSS references or URLs add feeds to the
 * category under the pointer. createUI must run before changeLanguage, update or
 * getSelectedCategs, which all use the tree.
 */
package com.galretia.userinterface.rssselector;

import com.galretia.persistentmodel.RSSDirectory;
import com.galretia.persistentmodel.RSSReference;
import com.galretia.userinterface.rssselector.dnd.RSSReferenceTransfer;
import com.galretia.userinterface.util.CursorStock;
import com.galretia.userinterface.util.SideTab;
import com.galretia.userinterface.util.SideTabItem;
import com.galretia.userinterface.util.Skinner;
import com.galretia.userinterface.util.UIConstant;
import com.galretia.userinterface.util.UIUtil;
import com.galretia.utils.LocaleMessageManager;

import java.util.Iterator;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.DDCLabel;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DDURLTransfer;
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
 * Represents the RSS Categories.
 * 
 * 
 */
public final class RSSCategories extends SideTabItem {
  // ^ ================================= Constants ===================================

  /** The dimension of the import OPML button. */
  private static final int IMPORTBUTTONSIZE = 18;

  // ^ ================================= Fields ======================================

  /** The tree of the categories. */
  private Tree tree;

  /** The context menu. */
  private Menu contextMenu;

  /** The button to import. */
  private DDCLabel importLabel;

  /** The categories. */
  private Vector<String> categories;

  /** The currently selected categories. */
  private Vector<String> selectedCategories;

  /** <code>true</code> if the ImportOPML button should be displayed. */
  private boolean showImportOPMLButton = true;

  // ^ ================================= Constructors ================================

  /**
   * Creates a new instance of <code>RSSCategories</code>.
   * 
   * @param mainPaneUI the main user interface.
   * @param twistie the twistie to display.
   */
  public RSSCategories(RSSSelectorUI mainPaneUI, SideTab twistie) {
    super(mainPaneUI, twistie);
    // A private copy of the selector's categories. updateCategoryTree compares against it to
    // detect changes, and its order fixes which tree item stands for which category key.
    categories = new Vector<String>(getRSSSelectorUI().getRSSSelector().getCategories());
    // Stored as returned, without the copy used for categories. updateCategoryTreeSelection reads
    // it on every refresh.
    selectedCategories = getRSSSelectorUI().getRSSSelector().getSelectedCategories();
  }

  // ^ ================================= Functionalities =============================

  private RSSSelectorUI getRSSSelectorUI() {
    return (RSSSelectorUI) getMainPaneUI();
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.galretia.userinterface.util.SideTabItem#changeLanguage()
   */
  public void changeLanguage() {
    // Throws if createUI has not built the tree yet.
    tree.getColumn(0).setText(
        LocaleMessageManager.getInstance().getMessage("$ui.Categories"));
    // fillCategory rebuilds every item so display names are translated again. updateCategoryTree
    // then re-applies the selection, which disposing the old items loses.
    fillCategory();
    updateCategoryTree();
    if (importLabel != null) {
      // pack resizes the label to the new text, and the parent layout then repositions it against
      // the bottom-right form attachments.
      importLabel.setText(LocaleMessageManager.getInstance().getMessage(
          "$ui.ImportOPMLButton")
          + " ");
      importLabel.pack();
      importLabel.getParent().layout();
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.galretia.userinterface.util.SideTabItem#createUI()
   */
  public void createUI() {
    // When the control is not a Composite, nothing is built and tree stays null. hasFocus,
    // isEnabled and setEnabled guard for that case.
    if (!(getControl() instanceof Composite))
      return;
    Composite comp = getControl();
    comp.setLayout(new FormLayout());
    // MULTI lets several categories be selected at once, and the selection listener forwards all
    // of them.
    tree = new Tree(comp, SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL | SWT.MULTI);
    Skinner.getInstance().skinThis(".categories", tree);

    // The tree initially fills the whole control. Its bottom is raised below if the import label
    // is shown.
    FormData treeData = new FormData();
    treeData.top = new FormAttachment(0);
    treeData.bottom = new FormAttachment(100, 0);
    treeData.left = new FormAttachment(0);
    treeData.right = new FormAttachment(100);
    tree.setLayoutData(treeData);
    tree.setHeaderVisible(false);

    // Create the main column
    TreeColumn column = new TreeColumn(tree, 0, 0);
    column.setMoveable(false);
    column.setResizable(false);
    column.setText(LocaleMessageManager.getInstance().getMessage("$ui.Categories"));
    // The flag is read only here, so setShowImportOPMLButton must be called before createUI to
    // have any effect.
    if (showImportOPMLButton) {
      importLabel = new DDCLabel(comp, SWT.NONE);
      Skinner.getInstance().skinThis(".grayed", importLabel);
      importLabel.setText(LocaleMessageManager.getInstance().getMessage(
          "$ui.ImportOPMLButton")
          + " ");
      importLabel.setCursor(CursorStock.getCursor(importLabel.getDisplay(),
          SWT.CURSOR_HAND));
      importLabel.setImage(UIUtil.getIcon(importLabel.getDisplay(), "16-importopml.png"));
      importLabel.addMouseListener(new MouseAdapter() {
        public void mouseUp(MouseEvent e) {
          getRSSSelectorUI().getRSSSelector().promptImportOPML();
        }
      });
      // The tree stops 18 pixels above the bottom, and the label takes that 18-pixel strip. With
      // no left attachment, the label keeps its own width against the right edge.
      treeData.bottom = new FormAttachment(100, -IMPORTBUTTONSIZE);
      FormData importData = new FormData();
      importData.top = new FormAttachment(100, -IMPORTBUTTONSIZE);
      importData.bottom = new FormAttachment(100);
      importData.right = new FormAttachment(100);
      importLabel.setLayoutData(importData);
    }
    // Listeners and the drop target need the tree, so they are attached only after it exists.
    addListeners();
    createDropTarget(tree);
  }

  /*
   * Add listeners for the RSS list and attach focus listeners.
   */
  private void addListeners() {
    tree.addControlListener(new ControlAdapter() {
      public void controlResized(ControlEvent controlEvent) {
        // The listener is detached while the column is sized, so resize events raised by the
        // sizing do not re-enter this handler.
        tree.removeControlListener(this);
        // Size columns
        sizeColumn();
        tree.addControlListener(this);
      }
    });

    tree.addMouseListener(new MouseAdapter() {
      public void mouseDoubleClick(MouseEvent event) {
        // On Double click, toggle the expansion of the item
        final TreeItem item = getTree().getItem(new Point(event.x, event.y));
        if (item != null) {
          item.setExpanded(!item.getExpanded());
        }
      }
    });

    // The menu has no fixed items. They are rebuilt each time it is shown.
    contextMenu = new Menu(tree.getShell(), SWT.POP_UP);
    contextMenu.addMenuListener(new MenuAdapter() {
      public void menuShown(MenuEvent e) {
        // Old items are disposed first. New ones are added only when the cursor is over an item,
        // so a right-click on empty space shows an empty menu.
        clearContextMenu();
        Point cursorLocation = e.display.getCursorLocation();
        Point controlLocation = tree.toControl(cursorLocation);
        TreeItem selectedItem = tree.getItem(controlLocation);
        if (selectedItem != null)
          updateContextMenu();
      }
    });
    tree.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        // Turns the selected tree items into category keys through their indexes.
        String[] selCategs = getSelectedCategs();
        getRSSSelectorUI().getRSSSelector().selectCategories(selCategs);
      }
    });
    tree.setMenu(contextMenu);
    attachFocusListeners(tree);
  }

  /*
   * Clear the context menu.
   */
  private void clearContextMenu() {
    if (contextMenu == null || contextMenu.isDisposed())
      return;
    MenuItem[] items = contextMenu.getItems();
    for (int i = 0; i < items.length; i++)
      items[i].dispose();
  }

  /*
   * Add items to the context menu.
   */
  private void updateContextMenu() {
    MenuItem newItem;
    // Delete is offered only when something is selected. After deleting, updateCategoryTree
    // reloads the list from the selector and rebuilds the tree if it changed.
    if (tree.getSelectionCount() > 0) {
      newItem = new MenuItem(contextMenu, SWT.PUSH);
      UIUtil.setMenuItemTextAccel(newItem, "$ui.DelButton", UIConstant.ACCEL_DEL);

      newItem.setImage(UIUtil.getIcon(contextMenu.getDisplay(), "16-delete.png"));
      newItem.addSelectionListener(new SelectionAdapter() {
        public void widgetSelected(SelectionEvent event) {
          getRSSSelectorUI().getRSSSelector().delSelectedCategories();
          updateCategoryTree();
        }
      });
    }
  }

  /*
   * Performs the size column resizing.
   */
  private synchronized void sizeColumn() {
    // The column is first packed to its content, then widened to the client area if narrower.
    // Example: content 120 and client 200 gives 200. Content 300 stays 300, so the tree scrolls
    // horizontally.
    tree.getColumn(0).pack();
    int minWidth = tree.getClientArea().width;
    if (tree.getColumn(0).getWidth() < minWidth)
      tree.getColumn(0).setWidth(minWidth);
  }

  /*
   * Update the category tree to keep it up to date with the categories.
   */
  private void updateCategoryTree() {
    // Get the new list of categories
    Vector newCategoriesList = getRSSSelectorUI().getRSSSelector().getCategories();
    // Vector.equals compares element by element in order, so a reordering alone also triggers a
    // rebuild.
    if (!newCategoriesList.equals(categories)) {
      // the list of categories has changed, update the tree
      categories = new Vector<String>(newCategoriesList);
      // fillCategory reads the field just replaced, so the assignment must come first.
      fillCategory();
    }
    // The selection is re-applied even when the category list is unchanged.
    updateCategoryTreeSelection();
  }

  /**
   * Gets the tree.
   * 
   * @return the tree.
   */
  public Tree getTree() {
    return tree;
  }

  public String[] getSelectedCategs() {
    TreeItem[] selection = getTree().getSelection();
    String[] selCategs = new String[selection.length];
    for (int i = 0; i < selection.length; i++) {
      // This indexOf counts top-level items, which fillCategory creates in the same order as
      // categories, so the index also addresses the key.
      int index = getTree().indexOf(selection[i]);
      selCategs[i] = categories.get(index);
    }
    return selCategs;
  }

  /*
   * Fill the category tree with the category.
   */
  private void fillCategory() {
    // All existing items are disposed, so new ones are appended in categories order starting at
    // index 0.
    TreeItem[] items = tree.getItems();
    for (int i = 0; i < items.length; i++) {
      items[i].dispose();
    }
    Vector newCategories = new Vector();
    Iterator iter = categories.iterator();
    while (iter.hasNext()) {
      String currentCategory = (String) iter.next();
      // Only the display text is translated. The untranslated key stays in categories for lookups.
      String displayName = LocaleMessageManager.getInstance().getMessage(currentCategory);
      TreeItem newItem = new TreeItem(getTree(), SWT.NULL);
      newItem.setImage(0, UIUtil.getIcon(getTree().getDisplay(), "16-rss.png"));
      newItem.setText(displayName);
      newItem.setText(0, displayName);
      newCategories.add(displayName);
    }
  }

  /*
   * Update the selection in the category tree.
   */
  private void updateCategoryTreeSelection() {
    // Get a list of the TreeItems to select
    Vector treeSelection = new Vector();
    Iterator iter = selectedCategories.iterator();
    while (iter.hasNext()) {
      String selectedCategory = (String) iter.next();
      // The key's position in categories is also the position of its tree item.
      int index = categories.indexOf(selectedCategory);
      treeSelection.add(getTree().getItem(index));
    }
    // setSelection replaces the whole tree selection with the collected items.
    getTree().setSelection(
        (TreeItem[]) treeSelection.toArray(new TreeItem[treeSelection.size()]));
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.galretia.userinterface.util.SideTabItem#getTitle()
   */
  public String getTitle() {
    return LocaleMessageManager.getInstance().getMessage("$ui.RSSs");
  }

  public boolean isShowImportOPMLButton() {
    return showImportOPMLButton;
  }

  /**
   * Only the next createUI call reads this value.
   */
  public void setShowImportOPMLButton(boolean showImportOPMLButton) {
    this.showImportOPMLButton = showImportOPMLButton;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.galretia.userinterface.util.SideTabItem#hasFocus()
   */
  public boolean hasFocus() {
    // Returns false before the tree exists or after it is disposed.
    if ((tree == null) || tree.isDisposed())
      return false;
    return tree.isFocusControl();
  }

  private void createDropTarget(final Composite rsscategories) {
    // Move and copy are both allowed, but dragOver always sets the operation to copy over an item.
    int operations = DND.DROP_MOVE | DND.DROP_COPY;
    Transfer[] types = new Transfer[] { RSSReferenceTransfer.getInstance(),
        DDURLTransfer.getInstance() };
    final DropTarget target = new DropTarget(rsscategories, operations);
    target.setTransfer(types);
    target.addDropListener(new DropTargetAdapter() {
      public void dragOver(DropTargetEvent event) {
        // Data of any other type leaves the event's feedback and detail unchanged.
        if (!(DDURLTransfer.getInstance().isSupportedType(event.currentDataType) || RSSReferenceTransfer
            .getInstance().isSupportedType(event.currentDataType)))
          return;
        event.feedback = DND.FEEDBACK_SCROLL;
        // Over an item, the drop becomes a copy with expand and select feedback. Over empty space,
        // DROP_NONE refuses it.
        if ((TreeItem) event.item != null) {
          event.feedback |= DND.FEEDBACK_EXPAND | DND.FEEDBACK_SELECT;
          event.detail = DND.DROP_COPY;
        } else
          event.detail = DND.DROP_NONE;
      }

      public void drop(DropTargetEvent event) {
        // Get the TreeItem
        TreeItem item = (TreeItem) event.item;
        // Dropping on empty space is ignored because there is no category to add to.
        if (item == null) // Drop was not made on item.
          return;
        // Get the category to which its added to.
        int index = tree.indexOf(item);
        // The drop item's index gives its category key, using the same index mapping as
        // getSelectedCategs.
        String category = categories.get(index);

        if (RSSReferenceTransfer.getInstance().isSupportedType(event.currentDataType)) {
          // Something to add.
          RSSReference[] rssArray = (RSSReference[]) event.data;
          RSSDirectory modelDir = getRSSSelectorUI().getRSSSelector().getRssDir();
          // Add all the references to the correct category.
          for (int i = 0; i < rssArray.length; i++) {
            RSSReference reference = rssArray[i];
            // Null references and references with an empty feed URL are skipped. The others are
            // added to the model directory under the target category.
            if ((reference != null) && (reference.getRssURL().length() > 0))
              modelDir.addRSS(category, reference);
          }
        } else if (DDURLTransfer.getInstance().isSupportedType(event.currentDataType)) {
          // A list of URLs, try to import it.
          String[] urls = (String[]) event.data;
          for (int i = 0; i < urls.length; i++) {
            String url = urls[i];
            // Null or empty entries and the literal "invalid_data" are skipped. Each other URL
            // goes to the selector's addRSS with the target category.
            if ((url != null) && (url.length() > 0) && (!url.equals("invalid_data")))
              getRSSSelectorUI().getRSSSelector().addRSS(url, category);
          }
        } else {
          // No recognised type, so the drop is refused.
          event.detail = DND.DROP_NONE;
        }
      }
    });
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.galretia.userinterface.util.SideTabItem#update()
   */
  public void update() {
    // Reloads categories and selection from the selector.
    updateCategoryTree();
  }

  public DropTarget getDropTarget() {
    return null;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.galretia.userinterface.util.SideTabItem#isEnabled()
   */
  public boolean isEnabled() {
    // Unlike hasFocus, this reports true before the tree exists or after it is disposed.
    if ((tree == null) || tree.isDisposed())
      return true;
    return tree.isEnabled();
  }

  /**
   * Each widget is changed only if created and not disposed. importLabel stays null when the
   * button is hidden.
   */
  public void setEnabled(boolean enable) {
    if ((tree != null) && !tree.isDisposed())
      tree.setEnabled(enable);
    if ((importLabel != null) && !importLabel.isDisposed()) {
      importLabel.setEnabled(enable);
    }

  }
}
