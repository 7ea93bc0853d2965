/*
 * Builds an SWT panel for browsing the shared radio directory: a search filter on top, and below
 * it either a sash holding a category tree and a virtual radio table, or the table alone. Category
 * selection, filter edits and column-header clicks all end in fillRadio. fillRadio asks the
 * directory for radios of the selected categories, sorted by the current column, keeps those that
 * pass the hidden, category and filter checks in the radios vector, and sets the table's item
 * count so the SWT.SetData handler renders rows lazily. The categories vector mirrors the tree's
 * items by index, and selectedRadios mirrors the table selection. setMultiSelect,
 * setShowCategoryTree and setParentUI must be called before createUI, which builds the widgets,
 * wires the layout and does the first fill.
 */
package com.galretia.userinterface.radioselector;

import com.galretia.persistentmodel.RadioDirectory;
import com.galretia.persistentmodel.RadioReference;
import com.galretia.userinterface.radioselector.dnd.RadioReferenceTransfer;
import com.galretia.userinterface.util.CursorStock;
import com.galretia.userinterface.util.Skinner;
import com.galretia.userinterface.util.ToolTipTracker;
import com.galretia.userinterface.util.UIConstant;
import com.galretia.userinterface.util.UIUtil;
import com.galretia.userinterface.util.controls.SearchFilter;
import com.galretia.utils.ApplicationProperties;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.SystemProperties;

import java.util.Comparator;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

/**
 * UI for choosing radios from the directory.
 * 
 */
public final class RadioSelector {

	public final static int MARGIN = 5;

	/**
	 * Relative sash weights in creation order: the category tree gets 20 parts and the radio list
	 * 80, so the tree takes one fifth of the width.
	 */
	private static final int[] ITWEIGHTS = { 20, 80 };

	/**
	 * Height hint and minimum width for the radio table inside its grid composite.
	 */
	private static final int LISTHEIGHT = 200;

	private static final int LISTMINWIDTH = 200;

	/**
	 * Minimum width and height hint for the category tree.
	 */
	private static final int CATEMINWIDTH = 100;

	private static final int CATHEIGHT = 200;

	/**
	 * Column indexes of the radio table, matching the order the columns are created in
	 * createListComp. COLTITLE (0) is also used as the single column index of the category tree.
	 */
	private static final int COLTITLE = 0;

	private static final int COLTYPE = 1;

	private static final int COLBITRATE = 2;

	private static final int COLRATING = 3;

	private static final int COLLANG = 4;

	private static final int NBCOLUMNS = 5;
	
	/**
	 * Property keys under which saveSortColumn stores, and loadSortColumn reads back, the sort
	 * column index and the SWT direction constant.
	 */
	private static final String SORTCOLATTNAME = "RADIOL_SORTCOL";
	private static final String SORTDIRATTNAME = "RADIOL_SORTDIR";

	
	/**
	 * Delay handed to UIUtil.latchedExec when scheduling sizeColumns.
	 */
	private static final int LATCHCOLSIZEDELAY = 100;

	private RadioDirectory radioDir;

	private Shell shell;

	/**
	 * Read only by createListComp to add SWT.MULTI, so it must be set before createUI to have any
	 * effect.
	 */
	private boolean multiSelect = false;

	private boolean showFailed = true;

 	/**
 	 * When false, createDirectoryGroup never builds the tree, categoryTree stays null, and
 	 * fillCategoryTree and updateCategoryTree return early.
 	 */
 	private boolean showCategoryTree = true;
 	
	/**
	 * Holds SWT.UP or SWT.DOWN; getComparator treats any value other than SWT.UP as descending.
	 */
	private int sortDir = SWT.UP;
	private int sortColumn  = COLTITLE;
	
	//-------------------- category attributes
	private final Vector<String> categories = new Vector<String>();
	/**
	 * Category keys the user picked; they drive fillRadio, and addRadio uses them when it is given
	 * no category.
	 */
	private final Vector<String> selectedCategories = new Vector<String>();
	private Tree categoryTree;
	private Menu categContextMenu;
	/**
	 * Kept in a field so sizeCategColumns can detach it while it resizes the column.
	 */
	private ControlAdapter categorylistResizeListener;
	
	//-------------------- radio listbox attributes
	private Composite dialogContent;
	private Table radioList;
	/**
	 * Backing list of the virtual table: row i of radioList shows radios.get(i), in the sort order
	 * of getComparator.
	 */
	private final Vector<RadioReference> radios = new Vector<RadioReference>();
	/**
	 * Rebuilt by selectionChange and emptied by fillRadio; getSelectedRadios hands out this same
	 * vector.
	 */
	private final Vector<RadioReference> selectedRadios = new Vector<RadioReference>();
	/**
	 * Kept in a field so sizeColumns can detach it while it changes column widths, which would
	 * otherwise fire another resize.
	 */
	private ControlAdapter radiolistResizeListener;
	//-------------------- end radio list box attributes

	private boolean showFilter;
	private SearchFilter searchFilter;
	/**
	 * Held so showFilter can later reattach the directory composite above or below the filter.
	 */
	private FormData fdFilterComp;
	private FormData fdDirComp;

	/**
	 * Optional owner; each use is guarded by a null check.
	 */
	private RadioSelectorUI parentUI;

	public RadioSelector() {
		radioDir = RadioDirectory.getInstance();
	}

	/**
	 * Adds a radio to a category key resolved from the given name. An exact key match is used as
	 * is. Otherwise the keys are scanned for one whose localized message equals the name ignoring
	 * case. Example: the argument "ROCK" and a key whose message is "Rock" give
	 * compareToIgnoreCase 0, so that key is used. If neither matches, the name itself is created
	 * as a new category.
	 */
	protected void addRadio(RadioReference ref, String category) {
		String newCategory = category;
		// A null or empty name skips the lookup; the radio then goes to every selected category,
		// and to none when nothing is selected.
		if (category == null || category.equals("")) {
			// intentionnaly left blank
		} else {
			// Look in the category
			// if exact catname already there, use it as is
			boolean found = false;
			Set categories = radioDir.getCategories();
			if (categories.contains(category)) {
				found = true;
			} else {
				found = false;
				Iterator categories2 = categories.iterator();
				String catToCheck;
				while (categories2.hasNext() && found == false) {
					catToCheck = (String) categories2.next();
					if (category.compareToIgnoreCase(LocaleMessageManager
							.getInstance().getMessage(catToCheck)) == 0) {
						newCategory = catToCheck;
						found = true;
					}
				}
			}

			// newCategory still equals the argument here, since it is only reassigned on a match.
			if (!found) {
				// First make sure the category exist.
				radioDir.addCategory(newCategory, "");
			}
		}

		// Only the radio list is refreshed in this branch, because the radio goes only into
		// categories already shown in the tree.
		if (newCategory == null || newCategory.equals("")) {
			// No category given: add to the selected categories
			Iterator categoryIterator = selectedCategories.iterator();
			while (categoryIterator.hasNext()) {
				radioDir.addRadio((String) categoryIterator.next(), ref);
			}

			fillRadio();

		} else {
			// And add the radio there.
			radioDir.addRadio(newCategory, ref);
			// updateCategories runs first so that a newly created category is in the categories
			// vector before the tree is rebuilt and selectCategories looks up its index.
			updateCategories();
			fillCategoryTree();
			// If this category is already the only selection, selectCategories would see no change
			// and skip the refill, so fillRadio is called directly. Otherwise selecting the
			// category triggers the refill.
			if ((selectedCategories.size() == 1)
					&& (selectedCategories.contains(newCategory))) {
				fillRadio();
			} else {
				selectCategories(new String[] { newCategory });
			}
		}
	}

	/**
	 * Builds the category tree in its own grid composite, with a single full-width column, resize
	 * and selection listeners, and a context menu rebuilt each time it is shown.
	 */
	protected void createCategoryComp(Composite parent) {
		Composite treeComp = new Composite(parent, SWT.NONE);
		Skinner.getInstance().skinThis(null, treeComp);		
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		treeComp.setLayout(gridLayout);
		treeComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		gridData.heightHint = CATHEIGHT;
		gridData.minimumWidth = CATEMINWIDTH;

		int style = Skinner.getInstance().getStyleBits(".categories", treeComp, SWT.BORDER);
		categoryTree = new Tree(treeComp, SWT.MULTI | style
				| SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL);
		Skinner.getInstance().skinThis(".categories", categoryTree);
		categoryTree.setHeaderVisible(true);
		// Single column; sizeCategColumns stretches it to at least the tree's client width.
		TreeColumn column = new TreeColumn(categoryTree, SWT.NONE, 0);
		column.setMoveable(false);
		column.setResizable(false);
		column.setText(LocaleMessageManager.getInstance().getMessage(
				"$ui.Categories"));

		categoryTree.setLayoutData(gridData);

		categorylistResizeListener = new ControlAdapter() {
			public void controlResized(ControlEvent e) {
				sizeCategColumns();
			}
		};
		categoryTree.addControlListener(categorylistResizeListener);

		// Both plain and default selection apply the tree's current selection; selectCategories
		// ignores repeats.
		categoryTree.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				selectCategories(getSelectedCategsFromTree());
			}
			
			public void widgetDefaultSelected(SelectionEvent e) {
				selectCategories(getSelectedCategsFromTree());
			}
		});

		
		// Parented to the shell field, which createUI assigns before building this tree.
		categContextMenu = new Menu(shell, SWT.POP_UP);
		categContextMenu.addMenuListener(new MenuAdapter() {
			public void menuShown(MenuEvent e) {
				updateCategContextMenu();
			}
		});	
		categoryTree.setMenu(categContextMenu);
	}

	/**
	 * With the tree, the sash takes formData and manages both children, so the list gets null
	 * layout data. Without it, the list composite itself takes formData.
	 */
	protected void createDirectoryGroup(Composite parent, FormData formData) {
		this.dialogContent = parent;
		if (showCategoryTree) {
			SashForm sash = new SashForm(parent, SWT.HORIZONTAL);
			Skinner.getInstance().skinThis(null, sash);
			sash.setLayoutData(formData);

			// Create the category tree.
			createCategoryComp(sash);

			// Create the list.
			createListComp(sash, null);

  			
			// Set the sash widths.
			sash.setWeights(RadioSelector.ITWEIGHTS);
		} else {
			// Just create the list of radio, it fills everything
			createListComp(parent, formData);
		}

	}

	/**
	 * Created before the directory group in createUI, so the filter is child 0 of the parent and
	 * the directory composite is child 1; createUI and showFilter depend on that order.
	 */
	protected void createFilterGroup(Composite parent, FormData formData) {

		searchFilter = new SearchFilter(parent, SWT.NONE);
		searchFilter.setLayoutData(formData);
		fillFilterGroup();
	}

	/**
	 * Builds parallel arrays where index 0 is an empty code labelled with the all-languages
	 * message, and index i+1 holds LANG_CODES[i] with its language name. Example: three codes give
	 * arrays of length 4. Also called again from changeLanguage to relabel the filter.
	 */
	private void fillFilterGroup() {
		String[] langCodes = new String[LocaleMessageManager.LANG_CODES.length + 1];
		String[] langs = new String[LocaleMessageManager.LANG_CODES.length + 1];

		
		langCodes[0] = "";
		langs[0] = LocaleMessageManager.getInstance().getMessage("$ui.AllLanguages");
		
		
		for (int i = 0; i < LocaleMessageManager.LANG_CODES.length; i++) {
			langCodes[i+1] = LocaleMessageManager.LANG_CODES[i];
			langs[i+1] = LocaleMessageManager.getInstance()
					.getLanguageFromCode(langCodes[i+1]);
		}

		String[] fields = new String[] { "all", "title", "description" };
		searchFilter.setFilterFields(fields, false);
		searchFilter.setFilterLangValues(langCodes, langs);

		searchFilter.fillFilter();

		// Text edits refill through UIUtil.latchedExec, while selection events from the filter
		// refill at once.
		searchFilter.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {

				UIUtil.latchedExec(searchFilter, new Runnable() {
					public void run() {
						fillRadio();
					}
				});
			}
		});

		searchFilter.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				fillRadio();
			}
		});
	}

	/**
	 * Builds the virtual radio table with five fixed columns, the persisted sort indicator, and
	 * resize, selection, sort and drag listeners.
	 */
	protected void createListComp(Composite parent, FormData formData) {
		Composite listComp = new Composite(parent, SWT.NONE);
		Skinner.getInstance().skinThis(null, listComp);
		
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		listComp.setLayout(gridLayout);
		if (formData != null) {
			listComp.setLayoutData(formData);
		}

		ToolTipTracker tracker = ToolTipTracker.getInstance(parent.getShell());
		
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		gridData.heightHint = LISTHEIGHT;
		gridData.minimumWidth = LISTMINWIDTH;

		// SWT.VIRTUAL means rows are not filled up front; SWT.SetData fires for each row that
		// needs content.
		int style = Skinner.getInstance().getStyleBits(".list", parent, SWT.NONE) | SWT.FULL_SELECTION
				| SWT.V_SCROLL;
		if (multiSelect) {
			style |= SWT.MULTI;
		}
		style |= SWT.VIRTUAL;
		radioList = new Table(listComp, style);
		Skinner.getInstance().skinThis(".list", radioList);
		radioList.setLayoutData(gridData);

		radioList.setHeaderVisible(true);
		radioList.addListener(SWT.SetData, new Listener() {
			public void handleEvent(Event event) {
				TableItem item = (TableItem) event.item;
				int index = event.index;
				// Row indexes outside radios are ignored and the item is left blank.
				if (index > -1 && index < radios.size()) {
					RadioReference ref = radios.get(index);
					updateVirtualItem(item, ref);
				}
			}
		});

		// Columns are created in index order so that the COL constants match getColumn and indexOf
		// results.
		TableColumn[] columns = new TableColumn[NBCOLUMNS];

		columns[COLTITLE] = new TableColumn(radioList, SWT.NONE, COLTITLE);
		columns[COLTITLE].setMoveable(false);
		columns[COLTITLE].setResizable(false);
		columns[COLTITLE].setText(LocaleMessageManager.getInstance().getMessage(
				"$ui.NameHeader"));

		columns[COLTYPE] = new TableColumn(radioList, SWT.NONE, COLTYPE);
		columns[COLTYPE].setMoveable(false);
		columns[COLTYPE].setResizable(false);
		columns[COLTYPE].setText(LocaleMessageManager.getInstance().getMessage(
				"$ui.TypeHeader"));

		columns[COLBITRATE] = new TableColumn(radioList, SWT.NONE, COLBITRATE);
		columns[COLBITRATE].setMoveable(false);
		columns[COLBITRATE].setResizable(false);
		columns[COLBITRATE].setText(LocaleMessageManager.getInstance()
				.getMessage("$ui.BitrateHeader"));

		columns[COLRATING] = new TableColumn(radioList, SWT.NONE, COLRATING);
		columns[COLRATING].setMoveable(false);
		columns[COLRATING].setResizable(false);
		columns[COLRATING].setText(LocaleMessageManager.getInstance()
				.getMessage("$ui.ExplicitHeader"));

		columns[COLLANG] = new TableColumn(radioList, SWT.NONE, COLLANG);
		columns[COLLANG].setMoveable(false);
		columns[COLLANG].setResizable(false);
		columns[COLLANG].setText(LocaleMessageManager.getInstance().getMessage(
				"$ui.LanguageHeader"));

		// Loads the persisted sort before it is shown, so the header indicator matches the
		// comparator fillRadio will use.
		loadSortColumn();
			
		radioList.setSortColumn(columns[sortColumn]);
		radioList.setSortDirection(this.sortDir);
		
		radiolistResizeListener = new ControlAdapter() {
			public void controlResized(ControlEvent e) {
				latchedSizeColumns();
			}
		};
		radioList.addControlListener(radiolistResizeListener);

		radioList.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				selectionChange();
			}
			
			public void widgetDefaultSelected(SelectionEvent e) {
				selectionChange();
			}
		});

		
		//Listen for click on columns to sort the ui
		setSortListeners();
		
		// creates the files drag source
		createFilesDragSource(radioList);

		tracker.activateHoverHelp(radioList);

	}

	/**
	 * Clears the filter text so a newly chosen category shows all its radios. selectionChange then
	 * resyncs selectedRadios after fillRadio emptied it.
	 */
	private void categorySelected() {
		searchFilter.setFilterText("");
		fillRadio();
		selectionChange();
	}

	/**
	 * Opens details for the row from getSelectionIndex, which is -1 when nothing is selected; the
	 * index maps directly into radios.
	 */
	public void openRadioDetails() {
		int index = radioList.getSelectionIndex();
		if (index >= 0) {
			RadioReference ref = radios.get(index);
			if (ref != null) {
				RadioDetailsDialog radioDialog = new RadioDetailsDialog(shell);
				radioDialog.setRadioRef(ref);
				radioDialog.open();
			}
		}
	}

	/**
	 * Treats the selection as changed when the size differs or the current selection is not fully
	 * contained. Order is ignored: {A,B} after {B,A} does nothing. On change, it updates the tree
	 * highlight, then the side tab, then refills the radios.
	 */
	public void selectCategories(String[] categories) {
		Vector categoriesV = new Vector();
		for (int i = 0; i < categories.length; i++) {
			categoriesV.add(categories[i]);
		}
		// Check if something has changed..
		if ((categoriesV.size() != this.selectedCategories.size())
				|| (!categoriesV.containsAll(this.selectedCategories))) {
			this.selectedCategories.clear();
			this.selectedCategories.addAll(categoriesV);
			updateCategoryTree();
			if (parentUI != null) {
				parentUI.updateSideTab();
			}
			categorySelected();
		}
	}

	/**
	 * The tree is flat, so indexOf gives each item's top-level position, which indexes the
	 * parallel categories vector.
	 */
	private String[] getSelectedCategsFromTree() {
		TreeItem[] selection = categoryTree.getSelection();
		String[] categories = new String[selection.length];
		for (int i = 0; i < selection.length; i++) {
			int index = categoryTree.indexOf(selection[i]);
			categories[i] = this.categories.get(index);
		}
		return categories;
	}

	public void select(String radioURL) {
	}

	/**
	 * Keyboard focus decides the target: if the table has focus and a selection, radios are
	 * deleted. If the table lacks focus, the selected categories are deleted. A focused table with
	 * no selection does nothing.
	 */
	public void delSelection() {
		if (radioList.isFocusControl() && radioList.getSelectionCount() > 0) {
			delSelectedRadios();
		} else if (!radioList.isFocusControl() && selectedCategories.size() > 0) {
			delSelectedCategories();
		}
	}

	/**
	 * After confirmation, removes each selected radio from every selected category; the radio is
	 * not removed from other categories. Example: 2 rows and 3 selected categories make 6
	 * removeRadio calls. The radios vector is only rebuilt after the loop, so the selection
	 * indexes stay valid throughout.
	 */
	public void delSelectedRadios() {
		// Ask for confirmation !
		MessageBox mb = new MessageBox(shell, SWT.ICON_QUESTION
				| SWT.OK | SWT.CANCEL | SWT.APPLICATION_MODAL);
		mb.setText(LocaleMessageManager.getInstance().getMessage(
				"$ui.DeleteRadiosTitle"));
		mb.setMessage(LocaleMessageManager.getInstance().getMessage(
				"$ui.DeleteRadiosMessage"));
		int retval = mb.open();
		switch (retval) {
		case SWT.OK:
			int[] selIndices = radioList.getSelectionIndices();
			boolean categoryChanged = false;
			for (int i = 0; i < selIndices.length; i++) {
				RadioReference ref = radios.get(selIndices[i]);
				Iterator categoryIterator = selectedCategories.iterator();
				while (categoryIterator.hasNext()) {
					radioDir.removeRadio((String) categoryIterator.next(), ref);
					categoryChanged = true;
				}
			}

			// updateCategories drops categories that became empty and also deselects them through
			// retainAll.
			if (categoryChanged) {
				updateCategories();
				fillCategoryTree();
				if (parentUI != null) {
					parentUI.updateSideTab();
				}
				fillRadio();
			}
			break;

		case SWT.CANCEL:
			break;
		}

	}

	/**
	 * After confirmation, removes every selected category from the directory. The follow-up
	 * updateCategories then prunes the selection to keys the directory still lists.
	 */
	public void delSelectedCategories() {
		// Ask for confirmation !
		MessageBox mb = new MessageBox(shell, SWT.ICON_QUESTION
				| SWT.OK | SWT.CANCEL | SWT.APPLICATION_MODAL);
		mb.setText(LocaleMessageManager.getInstance().getMessage(
				"$ui.DeleteCategoriesTitle"));
		mb.setMessage(LocaleMessageManager.getInstance().getMessage(
				"$ui.DeleteCategoriesMessage"));
		int retval = mb.open();

		switch (retval) {
		case SWT.OK:
			boolean categoryDeleted = false;
			Iterator categoryNameIterator = selectedCategories.iterator();
			String categoryName;
			while (categoryNameIterator.hasNext()) {
				categoryName = (String) categoryNameIterator.next();
				radioDir.removeCategory(categoryName);
				categoryDeleted = true;
			}

			if (categoryDeleted) {
				updateCategories();
				fillCategoryTree();
				if (parentUI != null) {
					parentUI.updateSideTab();
				}
				fillRadio();
			}
			break;
		case SWT.CANCEL:
			break;
		}

	}

	/**
	 * Lists only non-empty categories. retainAll keeps selectedCategories a subset of categories,
	 * which updateCategoryTree needs because it maps each selected key to a tree index.
	 */
	private void updateCategories() {
		this.categories.clear();
		this.categories.addAll(radioDir.getSortedNonEmptyCategories());
		// Drop selected categories that no longer exist
		selectedCategories.retainAll(this.categories);
	}

	/**
	 * Rebuilds all tree items in categories order so tree index equals vector index, then
	 * reapplies the highlight of the selected categories.
	 */
	private void fillCategoryTree() {
		if (this.categoryTree == null) {
			return;
		}
		categoryTree.removeAll();
		Iterator categoryIterator = categories.iterator();
		String fullName;
		String fullNameLocale;
		TreeItem newItem;
		while (categoryIterator.hasNext()) {
			fullName = (String) categoryIterator.next();
			fullNameLocale = LocaleMessageManager.getInstance().getMessage(
					fullName);
			newItem = new TreeItem(categoryTree, SWT.NONE);
			newItem.setImage(COLTITLE, UIUtil.getIcon(shell.getDisplay(), "16-radio.png"));
			newItem.setText(fullNameLocale);
			newItem.setText(COLTITLE, fullNameLocale);
		}
		
		updateCategoryTree();
	}

	
	
	/**
	 * Every selected key must be present in categories, otherwise indexOf returns -1 and getItem
	 * fails. Callers run updateCategories first when categories may have changed.
	 */
	private void updateCategoryTree() {
		if (this.categoryTree == null) {
			return;
		}

		TreeItem selectItem;
		Vector itemsToSelect = new Vector();
		int selectItemIndex;
		Iterator categoryIterator = selectedCategories.iterator();
		while (categoryIterator.hasNext()) {
			selectItemIndex = categories.indexOf((String) categoryIterator
					.next());
			selectItem = categoryTree.getItem(selectItemIndex);
			itemsToSelect.add(selectItem);
		}
		categoryTree.setSelection((TreeItem[]) itemsToSelect
				.toArray(new TreeItem[0]));
	}

	/**
	 * Clears the table, its backing list and the radio selection, then refills from the directory.
	 * The iterator is already sorted by getComparator, so radios keeps display order. With no
	 * category selected, isRadioInSelectedCategories returns false for every radio and the table
	 * ends up empty.
	 */
	private void fillRadio() {
		radioList.removeAll();
		radios.removeAllElements();
		selectedRadios.removeAllElements();
		
		Iterator radioIterator;
		RadioReference radioRef;
		int nbRadios = 0;

    // Run a search into the directory, to match some values
		String[] searchCats = selectedCategories.toArray(new String[0]);
		radioIterator = radioDir.getSortedRadioIteratorByCategories(searchCats, getComparator());
	
		while (radioIterator.hasNext()) {
			radioRef = (RadioReference) radioIterator.next();
			if (!radioRef.isHidden()
				&& isRadioInSelectedCategories(radioRef)
				&& isRadioVisible(radioRef)) {
				nbRadios++;
				
				radios.add(radioRef);
			}
		}

		// Sizing the virtual table is enough; rows get their content later through SWT.SetData.
		radioList.setItemCount(nbRadios);

		latchedSizeColumns();
	}

	private boolean isRadioInSelectedCategories(RadioReference radioRef) {
		Iterator categoryIterator = selectedCategories
				.iterator();
		while (categoryIterator.hasNext()) {
			if (radioDir.isInCategory(radioRef, (String) categoryIterator
					.next())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A radio is shown when its title matches the filter text and its language matches the chosen
	 * language. Beyond that, it is hidden only if parental control is on and explicit equals
	 * "yes". Example: control on with explicit "clean" or null is shown; control off always shows
	 * it.
	 */
	private boolean isRadioVisible(RadioReference radioRef) {
		String[] titles = { radioRef.getTitle() };
		if (searchFilter.match(titles)
				&& searchFilter.matchLang(radioRef.getLanguage())) {
			boolean isExplicit = false;
			if (radioRef.getExplicit() != null) {
				isExplicit = radioRef.getExplicit().equals("yes");
			}

			if (!SystemProperties.getInstance().isUseParentalControl()
					|| !isExplicit) {
				return true;
			}
		}
		return false;
	}

	private synchronized void latchedSizeColumns() {
		UIUtil.latchedExec(radioList, LATCHCOLSIZEDELAY, new Runnable() {
			public void run() {
				sizeColumns();
			}
		});
	}
	
	/**
	 * Packs the four narrow columns to their content and gives the title the rest of the client
	 * width. Example: a client width of 600 with packed widths 90+80+70+60 leaves 300 for the
	 * title. Redraw is switched off and the resize listener is detached so these width changes
	 * neither flicker nor schedule another pass.
	 */
	private synchronized void sizeColumns() {
		radioList.setRedraw(false);
		radioList.removeControlListener(radiolistResizeListener);
		radioList.getColumn(COLLANG).pack();
		radioList.getColumn(COLRATING).pack();
		radioList.getColumn(COLBITRATE).pack();
		radioList.getColumn(COLTYPE).pack();
		int prefWidth = radioList.getClientArea().width
				- radioList.getColumn(COLTYPE).getWidth()
				- radioList.getColumn(COLBITRATE).getWidth()
				- radioList.getColumn(COLRATING).getWidth()
				- radioList.getColumn(COLLANG).getWidth();
		radioList.getColumn(COLTITLE).setWidth(prefWidth);
		radioList.addControlListener(radiolistResizeListener);
		
		radioList.setRedraw(true);
	}

	/**
	 * Packs the column to its content and widens it to the client width only if it is narrower. A
	 * wider packed column keeps its width and scrolls horizontally.
	 */
	private synchronized void sizeCategColumns() {
		categoryTree.removeControlListener(categorylistResizeListener);
		categoryTree.getColumn(COLTITLE).pack();
		int listWidth = categoryTree.getClientArea().width;
		if (categoryTree.getColumn(COLTITLE).getWidth() < listWidth) {
			categoryTree.getColumn(COLTITLE).setWidth(listWidth);
		}
		categoryTree.addControlListener(categorylistResizeListener);
	}

	/**
	 * Renders one table row from a radio. Type codes 1, 2, 3 and 4 map to the audio, image, video
	 * and mixed labels. Any other code leaves the label empty before the format suffix; for
	 * example, type 1 with format "mp3" gives the audio label plus " (mp3)". Tooltip text is
	 * stored under "TIP_TEXT" plus the column index, e.g. "TIP_TEXT2" for bitrate.
	 */
	private void updateItem(TableItem item, RadioReference radioRef) {
	
		item.setImage(COLTITLE, UIUtil.getIcon(this.radioList.getDisplay(), "32-radio.png"));
		
		// Set the radio Title.
		String title = radioRef.getTitle();
		item.setForeground(COLTITLE, radioList.getForeground());
		item.setText(COLTITLE, title);
		item.setData("TIP_TEXT" + COLTITLE, title);
		

		// update the type
		String ttypeStr = "";
		switch (radioRef.getType()) {
		case 1:
			ttypeStr = LocaleMessageManager.getInstance().getMessage("$ui.Audio");
			break;
		case 2:
			ttypeStr = LocaleMessageManager.getInstance().getMessage("$ui.Image");
			break;
		case 4:
			ttypeStr = LocaleMessageManager.getInstance().getMessage("$ui.Mixed");
			break;
		case 3:
			ttypeStr = LocaleMessageManager.getInstance().getMessage("$ui.Video");
			break;
		}

		if (radioRef.getFormat() != null && radioRef.getFormat().length() > 0) {
			ttypeStr = ttypeStr + " (" + radioRef.getFormat() + ")";
		}
		item.setText(COLTYPE, ttypeStr);
		item.setData("TIP_TEXT" + COLTYPE, ttypeStr);

		// update the bitrate
		if (radioRef.getBitrate() > 0) {
			item.setText(COLBITRATE, radioRef.getBitrate() + " Kpbs");
			item.setData("TIP_TEXT" + COLBITRATE, radioRef.getBitrate() + " Kpbs");
		}

		// update the rating
		if (radioRef.getExplicit() != null) {
			String isExplicit = radioRef.getExplicit();
			String isExplicitStr = "";
			if (isExplicit.equals("yes")) {
				isExplicitStr = LocaleMessageManager.getInstance().getMessage("$ui.Explicit");
				item.setForeground(COLRATING, 
						item.getDisplay().getSystemColor(SWT.COLOR_RED));
			} else if (isExplicit.equals("clean")) {
				isExplicitStr = LocaleMessageManager.getInstance().getMessage("$ui.Clean");
				item.setForeground(COLRATING,
						item.getDisplay().getSystemColor(SWT.COLOR_GREEN));
			}
			item.setText(COLRATING, isExplicitStr);
			if (!isExplicitStr.equals("")) {
				item.setData("TIP_TEXT" + COLRATING, isExplicitStr);
			}
		}

		// update the language
		if (radioRef.getLanguage() != null) {
			String lang2 = LocaleMessageManager.getInstance().getLanguageFromCode(radioRef.getLanguage());
			item.setText(COLLANG, lang2);
			item.setData("TIP_TEXT" + COLLANG, lang2);
		}

		// Each rendered row schedules a sizing pass, so column widths follow the content of rows
		// drawn so far.
		latchedSizeColumns();

	
	}

	
	private void updateVirtualItem(TableItem item, RadioReference radioRef) {
		updateItem(item, radioRef);
	}

	/**
	 * Relabels everything after a locale switch. A localized directory is first saved if it has
	 * changes, then reloaded, so edits survive the reload. The rest refreshes in dependency order:
	 * column headers, filter labels, category keys, tree, side tab, radios, and finally a deep
	 * layout of all descendants.
	 */
	public void changeLanguage() {

		// If we're on a localisation based xml, we have to reload !
		if (radioDir.isLocalized()) {
			saveIfNeeded();
			radioDir.reload();
		}
		LocaleMessageManager lmm = LocaleMessageManager.getInstance();
		TableColumn[] columns = radioList.getColumns();
		columns[COLTITLE].setText(lmm.getMessage("$ui.NameHeader"));
		columns[COLTYPE].setText(lmm.getMessage("$ui.TypeHeader"));
		columns[COLBITRATE].setText(lmm.getMessage("$ui.BitrateHeader"));
		columns[COLRATING].setText(lmm.getMessage("$ui.ExplicitHeader"));
		columns[COLLANG].setText(lmm.getMessage("$ui.LanguageHeader"));
		
		fillFilterGroup();

		// cat. names
		updateCategories();
		if (categoryTree != null) {
			fillCategoryTree();
			categoryTree.getColumn(COLTITLE).setText(LocaleMessageManager.getInstance().getMessage("$ui.Categories"));
		}	

		if (parentUI != null) {
			parentUI.updateSideTab();
		}
		fillRadio();
		dialogContent.layout(true, true); // recompute into shell
	}

	/**
	 * Preselects the first selected category in the dialog. On OK, the radio is added under
	 * whatever category the dialog returns, with a wait cursor shown during the add.
	 */
	public void openAddDialog(String title) {
		RadioAddDialog2 radioDial2 = new RadioAddDialog2(shell, radioDir, title);
		radioDial2.setLabel(LocaleMessageManager.getInstance().getMessage(
				"$ui.RadioURLLabel"));

		if (selectedCategories.size() > 0) {
			radioDial2.setCategory(selectedCategories.get(0));
		}
		int retval = radioDial2.open();
		if (retval == SWT.OK) {

			// Start wait cursor.
			CursorStock.startWaitCursor(shell);

			addRadio(radioDial2.getRadioReference(), radioDial2.getCategory());
			CursorStock.stopWaitCursor(shell);
		}
	}

	/**
	 * Maps each selected table index to its radio. The disposed check skips the rebuild once the
	 * table is gone.
	 */
	public void selectionChange() {
		// Rebuild the list of selected radios from the table selection.
		if (!radioList.isDisposed()) {
			selectedRadios.clear();
			int selectionCnt = radioList.getSelectionCount();
			if (selectionCnt > 0) {
				int[] index = radioList.getSelectionIndices();
				for (int i = 0; i < index.length; i++) {
					selectedRadios.add(radios
							.get(index[i]));
				}
			}
		}
	}

	/**
	 * Returns the live vector, so later fillRadio or selectionChange calls change what the caller
	 * holds.
	 */
	public Vector<RadioReference> getSelectedRadios() {
		return selectedRadios;
	}

	/**
	 * Builds the whole panel into main. The filter is created before the directory group so it is
	 * child 0 and the directory composite is child 1. Unless categories were already selected, the
	 * first fillRadio shows an empty table until the user picks a category.
	 */
	public void createUI(Composite main) {
		dialogContent = main;
		shell = dialogContent.getShell();

		//Set the layout.
		FormLayout formLayout = new FormLayout();
		dialogContent.setLayout(formLayout);
 
		// Create the filter group.
		fdFilterComp = new FormData();
		createFilterGroup(dialogContent, fdFilterComp);
		// Create the directory group.
		fdDirComp = new FormData();
		createDirectoryGroup(dialogContent, fdDirComp);
		
		// Attachments are set only after both children exist, because the filter's bottom refers
		// to the directory composite.
		fdFilterComp.top = new FormAttachment(0, 0);
		fdFilterComp.left = new FormAttachment(0, 0);
		fdFilterComp.bottom = new FormAttachment(dialogContent.getChildren()[1], 1);
		fdFilterComp.right = new FormAttachment(100, 0);
		
		// The directory initially fills the whole area; showFilter below moves its top under the
		// filter when the filter is shown.
		fdDirComp.top = new FormAttachment(0, 0);
		fdDirComp.left = new FormAttachment(0, 0);
		fdDirComp.bottom = new FormAttachment(100, 0);
		fdDirComp.right = new FormAttachment(100, 0);
		


		updateCategories();
		fillCategoryTree();

		// The filter is always shown when the search is not switchable
		showFilter(!SystemProperties.getInstance().hasFeatureSearchSwitchable());
		
		// radio focus listener
		if (radioList != null && parentUI != null) {
			// These focus hooks need parentUI to be set before createUI; otherwise they are
			// skipped.
			radioList.addFocusListener(parentUI.getFocusListenerHelper());
		}
		// search focus listener
		if (searchFilter != null && parentUI != null) {
			searchFilter.addFocusListener(parentUI.getFocusListenerHelper());
		}
		
		if (parentUI != null) {
			parentUI.updateSideTab();
		}

		fillRadio();
		
		this.selectionChange();
	}

	public RadioDirectory getRadioDir() {
		return radioDir;
	}

	/**
	 * @return the radioList
	 */
	public Table getRadioList() {
		return radioList;
	}

	/**
	 * Saves only when the directory reports changes, and always returns true.
	 */
	public boolean saveIfNeeded() {
		if (radioDir.isChanged()) {
			radioDir.save();
		}
		return true;
	}

	/**
	 * @return the multiSelect
	 */
	public boolean isMultiSelect() {
		return multiSelect;
	}

	/**
	 * @param multiSelect
	 *            the multiSelect to set
	 */
	public void setMultiSelect(boolean multiSelect) {
		this.multiSelect = multiSelect;
	}

	/**
	 * @return the showFailed
	 */
	public boolean isShowFailed() {
		return showFailed;
	}

	/**
	 * @param showFailed
	 *            the showFailed to set
	 */
	public void setShowFailed(boolean showFailed) {
		this.showFailed = showFailed;
	}

	/**
	 * Disposes the old items and rebuilds the menu each time it is shown. A delete entry is added
	 * only when the tree has a selection; otherwise the menu is empty.
	 */
	private void updateCategContextMenu() {
		MenuItem[] items = categContextMenu.getItems();
		for (int i = 0; i < items.length; i++) {
			items[i].dispose();
		}

		MenuItem item;
		if (categoryTree.getSelectionCount() > 0) {
			item = new MenuItem(categContextMenu, SWT.PUSH);
			UIUtil
					.setMenuItemTextAccel(item, "$ui.DelButton",
							UIConstant.ACCEL_DEL);
			item.setImage(UIUtil.getIcon(categContextMenu.getDisplay(),
					"16-delete.png"));
			item.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					 delSelectedCategories();
				}
			});
		}

	}

	/**
	 * Attaches a header-click listener to each column. Clicking the sorted column flips its
	 * direction; clicking another column sorts by it ascending. Example: title ascending, click
	 * title gives descending, then click bitrate gives bitrate ascending. Sorting happens through
	 * getComparator in fillRadio; setSortColumn only moves the header indicator.
	 */
	protected void setSortListeners() {
		// Listen to the user clicking on our columns to be able to sort
		for (int i = 0; i < radioList.getColumns().length; i++) {
			radioList.getColumns()[i]
					.addListener(SWT.Selection, new Listener() {
						public void handleEvent(Event e) {
							// column clicked
							TableColumn column = (TableColumn) e.widget;

							int clickedColum = radioList.indexOf(column);
							// clicked on the currently sorted column, reverse
							// the order
							if (sortColumn == clickedColum) {
								if (sortDir == SWT.UP) {
									sortDir = SWT.DOWN;
								} else {
									sortDir = SWT.UP;
								}
							} else {
								sortColumn = clickedColum;
								sortDir = SWT.UP;
							}

							radioList.setSortColumn(column);
							radioList.setSortDirection(sortDir);

							// sort the radioRef list in the radio dir
							saveSortColumn();
							fillRadio();
						}

					});
		}
	}

	
	/**
	 * Stores both values as decimal strings of the int fields.
	 */
	private void saveSortColumn() {
		ApplicationProperties.getInstance().setValue(SORTCOLATTNAME, String.valueOf(sortColumn));
		ApplicationProperties.getInstance().setValue(SORTDIRATTNAME, String.valueOf(sortDir));
	}
	
	/**
	 * The current field values act as defaults when the properties hold no stored value.
	 */
	private void loadSortColumn() {
		sortColumn = ApplicationProperties.getInstance().getIntValue(sortColumn, SORTCOLATTNAME);
		sortDir = ApplicationProperties.getInstance().getIntValue(sortDir, SORTDIRATTNAME);
	}
	
	
	/**
	 * Maps the sort column to a directory comparator and takes its _DEC variant for any direction
	 * other than SWT.UP. An unknown column index falls back to ascending title.
	 */
	private Comparator<RadioReference> getComparator() {
		Comparator<RadioReference> compa = null;
		switch (sortColumn) {
		case COLTITLE:
			compa = RadioDirectory.TITLECOMPARATOR;
			if (sortDir != SWT.UP) {
				compa = RadioDirectory.TITLECOMPARATOR_DEC;
			}
			break;
		case COLTYPE:
			compa = RadioDirectory.TYPECOMPARATOR;
			if (sortDir != SWT.UP) {
				compa = RadioDirectory.TYPECOMPARATOR_DEC;
			}
			break;
		case COLBITRATE:
			compa = RadioDirectory.BITRATECOMPARATOR;
			if (sortDir != SWT.UP) {
				compa = RadioDirectory.BITRATECOMPARATOR_DEC;
			}
			break;
		case COLRATING:
			compa = RadioDirectory.RATINGCOMPARATOR;
			if (sortDir != SWT.UP) {
				compa = RadioDirectory.RATINGCOMPARATOR_DEC;
			}
			break;
		case COLLANG:
			compa = RadioDirectory.LANGCOMPARATOR;
			if (sortDir != SWT.UP) {
				compa = RadioDirectory.LANGCOMPARATOR_DEC;
			}
			break;
		default:
			compa = RadioDirectory.TITLECOMPARATOR;
		}
		return compa;
	}

	/**
	 * Returns the live vectors, not copies.
	 */
	public Vector<String> getCategories() {
		return categories;
	}

	public Vector<String> getSelectedCategories() {
		return selectedCategories;
	}

	/**
	 * @return the showCategoryTree
	 */
	public boolean isShowCategoryTree() {
		return showCategoryTree;
	}

	/**
	 * @param showCategoryTree the showCategoryTree to set
	 */
	public void setShowCategoryTree(boolean showCategoryTree) {
		this.showCategoryTree = showCategoryTree;
	}

	public void setParentUI(RadioSelectorUI parentUI) {
		this.parentUI = parentUI;
		
	}

	/**
	 * Requires createUI to have created searchFilter and fdDirComp. Hiding the filter lets the
	 * directory fill from the top, and resets a non-empty search and refills so hidden criteria
	 * stop filtering. Showing it attaches the directory's top to child 0, the filter.
	 */
	public void showFilter(boolean showFilter) {
		this.showFilter = showFilter;
		this.searchFilter.setVisible(showFilter);
		if (!showFilter) {
			fdDirComp.top = new FormAttachment(0, 0);
			fdDirComp.left = new FormAttachment(0, 0);
			fdDirComp.bottom = new FormAttachment(100, 0);
			fdDirComp.right = new FormAttachment(100, 0);
			dialogContent.layout();
			if (!this.searchFilter.isEmpty()) {
				this.searchFilter.resetSearch();
				fillRadio();
			}
		} else {
			fdDirComp.top = new FormAttachment(dialogContent.getChildren()[0], 0);
			fdDirComp.left = new FormAttachment(0, 0);
			fdDirComp.bottom = new FormAttachment(100, 0);
			fdDirComp.right = new FormAttachment(100, 0);
			dialogContent.layout();
		}
	}
	public boolean isShowFilter() {
		return showFilter;
	}

	public SearchFilter getSearchFilter() {
		return searchFilter;
	}

  /**
   * Makes the table a drag source that offers the selected radios as a RadioReferenceTransfer, for
   * copy or move.
   */
  private void createFilesDragSource(Composite topControl) {

    // Create the transfer data types we support transfer for.
    int operations = DND.DROP_MOVE | DND.DROP_COPY;
    Transfer[] types = new Transfer[] { RadioReferenceTransfer.getInstance() };

    DragSource source = new DragSource(topControl, operations);
    source.setTransfer(types);
    source.addDragListener(new DragSourceListener() {

      // Snapshot of the dragged radios, taken at drag start so the payload stays fixed even if the
      // table is refilled during the drag.
      private Vector<RadioReference> currentSelection = new Vector<RadioReference>();

      public void dragStart(DragSourceEvent event) {
    	  
    	currentSelection.clear();
        // Only start the drag if there is actually something selected
        if (radioList.getSelectionCount() > 0) {
          event.doit = true;
          // Save it
          int[] index = radioList.getSelectionIndices();
          for (int i = 0; i < index.length; i++) {
        	currentSelection.add(radios.get(index[i]));
          }
        }
        else {
          event.doit = false;
        }
      }

      // Converts the snapshot to an array; an empty snapshot yields a zero-length array rather
      // than null.
      public void dragSetData(DragSourceEvent event) {
    	  		  
    	  // Sets the drag data
    	  //fill it
		Object data = null;
		RadioReference[] refs;
		Vector elem = currentSelection;
		if (elem.size() > 0) {
			refs = new RadioReference[elem.size()];
			int i = 0;
			for (Iterator it = elem.iterator(); it.hasNext();) {
				refs[i++] = (RadioReference) it.next();
			}
		} else {
			// Return empty array
			refs = new RadioReference[0];
		}

		data = refs;

		event.data = data;
      }

      public void dragFinished(DragSourceEvent event) {

        currentSelection.clear(); // remove everything from the selection

      }
    });

  }
}
