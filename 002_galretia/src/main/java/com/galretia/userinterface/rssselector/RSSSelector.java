package com.galretia.userinterface.rssselector;

import com.galretia.events.ProgressAdapter;
import com.galretia.events.ProgressEvent;
import com.galretia.exceptions.ExceptionCantLoadFlowHistory;
import com.galretia.interfaces.IRunCancel;
import com.galretia.persistentmodel.RSSDirectory;
import com.galretia.persistentmodel.RSSReference;
import com.galretia.userinterface.dialogs.MessageInfoDialog;
import com.galretia.userinterface.dialogs.ProgressDialog;
import com.galretia.userinterface.models.AbstractProgressTask;
import com.galretia.userinterface.rssselector.dnd.RSSReferenceTransfer;
import com.galretia.userinterface.util.CursorStock;
import com.galretia.userinterface.util.Skinner;
import com.galretia.userinterface.util.ToolTipTracker;
import com.galretia.userinterface.util.UIConstant;
import com.galretia.userinterface.util.UIUtil;
import com.galretia.userinterface.util.controls.SearchFilter;
import com.galretia.utils.ApplicationProperties;
import com.galretia.utils.CacheManager;
import com.galretia.utils.FileHelper;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.MessageInfo;
import com.galretia.utils.MessageStack;
import com.galretia.utils.SystemProperties;

import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DDURLTransfer;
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
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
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
 * Dialog to choose RSS in the RSS directory.
 * 
 */
public final class RSSSelector
{	
	
	/** Margin unit in the dialog. */
	public static final int MARGIN = 5;
	
	/** Vertical ratio for layout. */
	private static final int[] ITWEIGHTS = {20,80};
	
	/** Recommended height in device unit for RSS list. */
	private static final int LISTHEIGHT = 200;
	
	/** Minimum width in device unit for RSS list. */
	private static final int LISTMINWIDTH = 200;
	
	/** Minimum width in device unit for categories tables (it can be larger in unilanguage). */
	private static final int CATEMINWIDTH = 100;
	
	/** Recommended height in device unit for Categories tree/table. */
	private static final int CATHEIGHT = 200;
		
	/** Columns indexes in RSS list. */
	private static final int COLTITLE 			= 0;
	
	/**
	 * Column indexes must match the creation order in createListComp. They also index colu.
	 */
	private static final int COLDATE 			= 1;
	
	private static final int COLRATING 			= 2;
	
	private static final int COLLANG 			= 3;
	
	/**
	 * Size of colu, one more than the last column index.
	 */
	private static final int NBCOLUMNS 			= 4;
	
	/** Attribute name to store the current sort column. */
	private static final String SORTCOLATTNAME = "RSSL_SORTCOL";
		
	/** Attribute name to store the current sort direction. */
	private static final String SORTDIRATTNAME = "RSSL_SORTDIR";
		
	/**
	 * Delay passed to UIUtil.latchedExec before the RSS columns are resized.
	 */
	private static final int LATCHCOLSIZEDELAY = 100;
	
	/** Parent shell. */
	private Shell shell;
	
	/** Is multi select on. */
	private boolean multiSelect = false;
	
	/** Should we show failed RSS (and let the user delete them). */
	private boolean showFailed = true;
	
	/** Should we show the "web like" categories tree. */
	private boolean showCategoryTree = true;
	
	/** Current sort Direction (SWT.DOWN or SWT.UP). */
	private int sortDir = SWT.UP;
	
	/** Current sort column. */
	private int sortColumn = COLTITLE;
	
	/** Cached categories, one by item. */
	private final Vector<String> categories = new Vector<String>();
	
	/** Selected Categories. */
	private final Vector<String> selectedCategories = new Vector<String>();
		
	/** Tree containing list of Categories. */
	private Tree categoryTree;
	
	/** Context menu for the categories. */
	private Menu categContextMenu;
	
	/** Adapter for category table resize. */
	private ControlAdapter categorylistResizeListener;
		
	/** Content of the dialog. */
	private Composite dialogContent;
		
	/** List of RSS. */
	private Table rssList;
	
	/** Cached RSS, one by item. */
	private final Vector<RSSReference> rsss = new Vector<RSSReference>();
	
	/** Selected RSSs. */
	private final Vector<RSSReference> selectedRSSs = new Vector<RSSReference>();
		
	/** Adapter for RSS table resize. */
	private ControlAdapter rsslistResizeListener;
	
	/** Is the filter nav currently displayed. */
	private boolean showFilter;
	
	/** Searh Filter. */
	private SearchFilter searchFilter;
	
	/**
	 * FormData of the search filter; its bottom is attached in createUI.
	 */
	private FormData fdFilterComp;
	
	/**
	 * FormData of the directory group; its top is rewritten by showFilter.
	 */
	private FormData fdDirComp;
	
	/** The RSS DB. */
	private RSSDirectory rssDir;
	
	/** Active icons references to be disposed on refresh */
	private Vector<Image> icons;
		
	/** Max threads in the pool. */
	private static final int MAXTHREADPOOLSIZE = 4;
	
	/** Initial number of threads in the pool. */
	private static final int INITTHREADPOOLSIZE = 4;
	
	/** Default delay for pool workers to be killed (in Seconds). */
	private static final int DEFAULTWAITDELAY = 5;
		
	/**
	 * Download pool. It is null until cancelDownloads first builds it, then replaced on each
	 * cancel.
	 */
	private ThreadPoolExecutor tpExec;
	
	/** List of not loaded items (only when not local). 
	 * 	first obj is the rss, second is the table item related */
	private Hashtable<RSSReference,TableItem> waitingItems = new Hashtable<RSSReference,TableItem> ();
	
	/** Map between table items and running tasks */
	private Hashtable<TableItem,RSSLoadTask> tasksMap = new Hashtable<TableItem,RSSLoadTask> ();
	
	/** Reference to the parent UI. */
	private RSSSelectorUI parentUI;
	
	/** Constructor. */
	public RSSSelector() {
		
		this.rssDir = RSSDirectory.getInstance();
		
		icons = new Vector<Image>();
		
	}
		
	/**
	 * Add a new RSS to the RSS Directory.
	 * If the RSS cannot be loaded, it is not added.
	 * @param rssToAdd The URL of the RSS to add.
	 * @param cat Name of the category where to add the RSS : if null or empty, add it to all
	 * the currently selected categories.
	 */
	protected void addRSS(final String rssToAdd, final String cat) {

		RSSReference rss = new RSSReference();
		rss.setRssURL(rssToAdd);
		// The id is the MD5 of the URL, so the same URL always gets the same id.
		rss.setId(FileHelper.md5FromString(rssToAdd));
				
		boolean added = loadRSS(rss);
		
		if (added) {
			
			// With no category named, the RSS goes to every selected category. With none selected,
			// it is loaded but stored in no category.
			if (cat == null || cat.equals("")) {
				for (Iterator<String> iter = selectedCategories.iterator();iter.hasNext();) {
					String catName = iter.next();
					rssDir.addRSS(catName,rss);
				}
				fillRSSs();
			} else {
				
				String catname = cat;
				
				// check if already exists : if not, add it
				
				Set<String> repcat = rssDir.getCategories();
				
				// The typed name is compared, ignoring case, with the displayed text of each key.
				// On a match the existing key is used; otherwise a new category is created under
				// the typed name.
				if (!repcat.contains(cat)) {
					
					// case insensitive check and get eventual real name
					
					boolean found = false;
					for (Iterator<String> iter = repcat.iterator();iter.hasNext() && !found;) {
						
						String catKey = iter.next();
						String cit = LocaleMessageManager.getInstance().getMessage(catKey);
						
						if (cat.compareToIgnoreCase(cit) == 0) {
							catname = catKey;
							found = true;
						}
					}
					if (!found) rssDir.addCategory(cat,"");
				}
				
				rssDir.addRSS(catname,rss);
				
				updateCategories();
					
				fillCategoryTree();
				
				// select if needed
				
				if (selectedCategories.size() == 1 && selectedCategories.contains(catname)) {
					fillRSSs();
				} else {
					selectCategories(new String[] {catname});				
				}
			}			
		}	
	}
	
	/** Kill all running threads. */
	public void cancelDownloads() {		
		
		// tpExec is null until the first call, which comes from fillRSSs.
		if (tpExec != null) {
			
			// delete waiting tasks
			
			tpExec.shutdown();
			tpExec.purge();
		
			// kill running tasks
			
			List<Runnable> lr = tpExec.shutdownNow();
			// Every Runnable given to tpExec must implement IRunCancel, or this cast fails with a
			// ClassCastException.
			for (Iterator<IRunCancel> iter = (Iterator<IRunCancel>)(Object)lr.iterator();iter.hasNext();) {
				IRunCancel rb2c = iter.next();
				tpExec.remove(rb2c);
				rb2c.cancel();
			}							
		}
				
		// finally build a new one
		
		tpExec = new ThreadPoolExecutor(INITTHREADPOOLSIZE, MAXTHREADPOOLSIZE, DEFAULTWAITDELAY,
				TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());			
	}
	
	/**
	 * Create the category frame.
	 * @param parent The parent composite.
	 */
	protected void createCategoryComp(final Composite parent) {
		
		Composite comp = new Composite(parent,SWT.NULL);
		Skinner.getInstance().skinThis(null,comp);
		GridLayout dgl2 = new GridLayout(1,false);
		dgl2.marginHeight = 0;
		dgl2.marginWidth = 0;
		comp.setLayout(dgl2);
		comp.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,true));
		GridData gd = new GridData(SWT.FILL,SWT.FILL,true,true);
		gd.heightHint = CATHEIGHT;
		gd.minimumWidth = CATEMINWIDTH;
		int sbits = Skinner.getInstance().getStyleBits(".categories",comp,SWT.BORDER);		
		categoryTree = new Tree(comp,SWT.MULTI | sbits | SWT.V_SCROLL | SWT.H_SCROLL |  SWT.FULL_SELECTION);
		Skinner.getInstance().skinThis(".categories",categoryTree);
		categoryTree.setHeaderVisible(true);		
		TreeColumn col1 = new TreeColumn(categoryTree,SWT.NONE,0);
		col1.setMoveable(false);
		col1.setResizable(false);
		col1.setText(LocaleMessageManager.getInstance().getMessage("$ui.Categories"));
		categoryTree.setLayoutData(gd);
		
		// Resize listener
		categorylistResizeListener = new ControlAdapter() {
			public void controlResized(final ControlEvent e) {
				sizeCategColumns();
			}
		};
		categoryTree.addControlListener(categorylistResizeListener);
		
		// selection
		categoryTree.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(final SelectionEvent e) {
				selectCategories(getSelectedCategsFromTree());				
			}
			public void widgetDefaultSelected(final SelectionEvent e) {
				selectCategories(getSelectedCategsFromTree());
			}
		});
		
		// Context menus
		categContextMenu = new Menu(shell,SWT.POP_UP);
		categContextMenu.addMenuListener(new MenuAdapter() {
			public void menuShown(final MenuEvent e) {
				updateCategContextMenu();
			}
		});
		categoryTree.setMenu(categContextMenu);
	}
	
	/**
	 * Create the items finder group.
	 * @param parent The parent composite.
	 * @param fd The FormData gridlayout to set for the composite.
	 */
	protected void createDirectoryGroup(final Composite parent, final FormData fd) {
		
		if (showCategoryTree) {
					
			SashForm sash = new SashForm(parent,SWT.HORIZONTAL);
			Skinner.getInstance().skinThis(null,sash);
			sash.setLayoutData(fd);			
			
			createCategoryComp(sash);
			// No FormData is given inside the sash, because the sash lays out its own children.
			createListComp(sash,null);
			
			// setWeights needs one weight per child, so it must follow the creation of both
			// children.
			sash.setWeights(ITWEIGHTS);
			
		} else {
			
			createListComp(parent,fd);
			
		}
	}
	
	/**
	 * Create the filter group.
	 * @param parent The parent composite.
	 * @param fd The FormData gridlayout data to set for the filter composite.
	 */
	protected void createFilterGroup(final Composite parent, final FormData fd) {
		
		// Filter
		
		searchFilter = new SearchFilter(parent,SWT.NULL);
		searchFilter.setLayoutData(fd);
		
		fillFilterGroup();
	}
	
	/**
	 * Fill filter group.
	 */
	private void fillFilterGroup() {
				
		// Entry 0 is "all languages" with an empty code, and the rest are shifted by one. For
		// example, 3 codes give arrays of 4.
		String[] codes = new String[LocaleMessageManager.LANG_CODES.length + 1];		
		String[] langs = new String[LocaleMessageManager.LANG_CODES.length + 1];
		codes[0] = "";
		langs[0] = LocaleMessageManager.getInstance().getMessage("$ui.AllLanguages");
		for (int i = 0;i < LocaleMessageManager.LANG_CODES.length;i++) {
			codes[i + 1] = LocaleMessageManager.LANG_CODES[i];
			langs[i + 1] = LocaleMessageManager.getInstance().getLanguageFromCode(LocaleMessageManager.LANG_CODES[i]);
		}
				
		String[] fields = new String[] {"all","title","description"};		
		searchFilter.setFilterFields(fields,false);
		
		searchFilter.setFilterLangValues(codes,langs);
		searchFilter.fillFilter();
		
		searchFilter.addModifyListener(new ModifyListener() {
			public void modifyText(final ModifyEvent e) {

				// Typing goes through latchedExec, while a selection in the filter refills the
				// list at once.
				UIUtil.latchedExec(searchFilter,new Runnable() {
					public void run() {
						fillRSSs();
					}});
			}});
		
		searchFilter.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(final SelectionEvent e) {
				fillRSSs();
			}});		
	}
	
	/** Create the RSS files group.
	 * 	@param parent the parent composite.
	 * 	@param fd The FormData layout data to set for the composite (may be null).
	 */
	protected void createListComp(final Composite parent, final FormData fd) {
						
		Composite comp = new Composite(parent,SWT.NULL);
		Skinner.getInstance().skinThis(null,comp);
		GridLayout dgl2 = new GridLayout(1,false);
		dgl2.marginHeight = 0;
		dgl2.marginWidth = 0;		
		comp.setLayout(dgl2);
		if (fd != null) comp.setLayoutData(fd);
		
		ToolTipTracker to = ToolTipTracker.getInstance(parent.getShell());
		
		// list
		
		GridData gd = new GridData(SWT.FILL,SWT.FILL,true,true);
		gd.heightHint = LISTHEIGHT;
		gd.minimumWidth = LISTMINWIDTH;
		
		int sbits = Skinner.getInstance().getStyleBits
			(".list",parent,SWT.NULL)
			| SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.VIRTUAL;
		// Read only when the table is built, so setMultiSelect must be called before createUI.
		if (multiSelect) sbits = sbits | SWT.MULTI;
		rssList = new Table(comp,sbits);
		Skinner.getInstance().skinThis(".list",rssList);
		rssList.setLayoutData(gd);
		rssList.setHeaderVisible(true);
		
		// virtual listener
		rssList.addListener(SWT.SetData,
			new Listener() {
				public void handleEvent(final Event event) {
					
										
					// new ref -> stop downloads of not visible items that are not cached yet						    
				    cleanPendingLoadTasks();					    					    	
					
					TableItem item = (TableItem)event.item;
					int index = event.index;
					
					// Guards against a SetData index past the end of rsss once rows have been
					// removed.
					if (index > -1 && index < rsss.size()) {
						RSSReference rss = rsss.get(index);
						updateVirtualItem(item,rss);
					}
				}
			});	
							
		TableColumn[] colu = new TableColumn[NBCOLUMNS];
		
		// title/URL
		colu[COLTITLE] = new TableColumn(rssList,SWT.NONE,COLTITLE);
		colu[COLTITLE].setMoveable(false);
		colu[COLTITLE].setResizable(false);
		colu[COLTITLE].setText(LocaleMessageManager.getInstance().getMessage("$ui.NameHeader"));
		
		// date
		colu[COLDATE] = new TableColumn(rssList,SWT.NONE,COLDATE);
		colu[COLDATE].setMoveable(false);
		colu[COLDATE].setResizable(false);
		colu[COLDATE].setText(LocaleMessageManager.getInstance().getMessage("$ui.DateHeader"));
						
		// Explicit
		colu[COLRATING] = new TableColumn(rssList,SWT.NONE,COLRATING);
		colu[COLRATING].setMoveable(false);
		colu[COLRATING].setResizable(false);
		colu[COLRATING].setText(LocaleMessageManager.getInstance().getMessage("$ui.ExplicitHeader"));
		
		// language
		colu[COLLANG] = new TableColumn(rssList,SWT.NONE,COLLANG);
		colu[COLLANG].setMoveable(false);
		colu[COLLANG].setResizable(false);
		colu[COLLANG].setText(LocaleMessageManager.getInstance().getMessage("$ui.LanguageHeader"));
		
		// loads sort column
		loadSortColumn();
		// sortColumn indexes colu, so a saved value outside 0..NBCOLUMNS-1 throws
		// ArrayIndexOutOfBoundsException.
		rssList.setSortColumn(colu[sortColumn]);
		rssList.setSortDirection(sortDir);
		
		// Resize listener
		rsslistResizeListener = new ControlAdapter() {
			public void controlResized(final ControlEvent e) {										
				latchedSizeColumns();
			}
		};
		rssList.addControlListener(rsslistResizeListener);
		
		// selection
		rssList.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(final SelectionEvent e) {
				selectionChange();
			}
			public void widgetDefaultSelected(final SelectionEvent e) {				
				selectionChange();
			}
		});
		
		// Active columns
		setSortListeners();
		
		// drag and drop
		createFilesDragSource(rssList);
				
		to.activateHoverHelp(rssList);		
	}	
	
	/**
	 * Reset the search text and refill the list after the category selection changed.
	 */
	private void categorySelected() {
		
		searchFilter.setFilterText("");
		
		fillRSSs();
		
		// fillRSSs has already emptied selectedRSSs; this brings it in line with the table
		// selection.
		selectionChange();
	}
	
	/**
	 * Open the RSS details dialog for the selected RSS.
	 */
	public void openRSSDetails() {
		
		// getSelectionIndex returns -1 when nothing is selected. Only a loaded RSS without error
		// opens its details.
		int rssidx = rssList.getSelectionIndex();
		if (rssidx >= 0) {
			
			RSSReference rss = rsss.get(rssidx);
			
			if (rss != null && rss.isLoaded() && !rss.isError()) {			
				RSSDetailsDialog dlg = new RSSDetailsDialog(shell);
				dlg.setRssRef(rss);
				dlg.open();
			}
		}
	}
	
	/**
	 * Select the given categories; the tree and the RSS list are refreshed only if the selection changed.
	 * @param cats The names of the categories to select.
	 */
	public void selectCategories(final String[] cats) {
		
		Vector<String> newSel = new Vector<String>();
		for (int i = 0;i < cats.length;i++) {
			newSel.add(cats[i]);
		}
		
		// Order is ignored: {"a","b"} and {"b","a"} count as the same selection, and nothing is
		// refreshed.
		if (newSel.size() != selectedCategories.size() || !newSel.containsAll(selectedCategories)) {
			selectedCategories.clear();
			selectedCategories.addAll(newSel);
			// With the tree shown, every name must be in categories, since each one is looked up
			// there.
			updateCategoryTree();
			if (parentUI != null) parentUI.updateSideTab();
			categorySelected();
		}
	}
	
	/**
	 * Get the names of the categories selected in the tree.
	 * @return the selected category names.
	 */
	private String[] getSelectedCategsFromTree() {
		
		TreeItem[] items = categoryTree.getSelection();
		String[] cats = new String[items.length];
		for (int i = 0;i < items.length;i++) {
			// Tree items are built one per entry of categories, in the same order, so the tree
			// index is also the index in categories.
			int idx = categoryTree.indexOf(items[i]);
			cats[i] = categories.get(idx);
		}
		return cats;
	}
			
	/** Select an item in the RSS list panel (does nothing). 
	 * 	@param rssURL The RSS URL to be selected. */
	public void select(String rssURL) {
	}
	
	/** Delete the current selection. */
	public void delSelection() {
		// Focus decides the target: the rows when the RSS list has focus, the selected categories
		// otherwise.
		if (rssList.isFocusControl() && rssList.getSelectionCount() > 0) {
			
			delSelectedRSS();
			
		} else if (!rssList.isFocusControl() && selectedCategories.size() > 0) {						
			
			delSelectedCategories();
		}
	}
	
	/**
	 * Delete the selected RSS feeds in the current categories(s).
	 */
	public void delSelectedRSS() {
		
		MessageBox mb = new MessageBox(shell,SWT.APPLICATION_MODAL | SWT.ICON_QUESTION | SWT.OK | SWT.CANCEL);
		mb.setText(LocaleMessageManager.getInstance().getMessage("$ui.DeleteRSSTitle"));
		mb.setMessage(LocaleMessageManager.getInstance().getMessage("$ui.DeleteRSSMessage"));
		
		int ret = mb.open();		
		switch (ret) {
			case SWT.OK:
				// Each selected RSS is removed from every selected category, not from other
				// categories holding it.
				int[] selidxs = rssList.getSelectionIndices();
				boolean removed = false;
				for (int i = 0;i < selidxs.length;i++) {					
					RSSReference xml = rsss.get(selidxs[i]);
					for (Iterator<String> iter = selectedCategories.iterator();iter.hasNext();) {
						String catName = iter.next();
						this.rssDir.removeRSS(catName,xml);
						removed = true;
					}
				}
				if (removed) {
					updateCategories();
					fillCategoryTree();
					if (parentUI != null) parentUI.updateSideTab();
					fillRSSs();
				}
				break;			
		}		
	}
	
	/** Delete the selected categories. */
	public void delSelectedCategories() {
		
		// ask for confirm
		
		MessageBox mb = new MessageBox(shell,SWT.APPLICATION_MODAL | SWT.ICON_QUESTION | SWT.OK | SWT.CANCEL);
		mb.setText(LocaleMessageManager.getInstance().getMessage("$ui.DeleteCategoriesTitle"));
		mb.setMessage(LocaleMessageManager.getInstance().getMessage("$ui.DeleteCategoriesMessage"));
						
		int ret = mb.open();		
		switch (ret) {
			case SWT.OK:
				// Downloads are stopped before the categories go away.
				cancelDownloads();
				boolean removed = false;								
				for (Iterator<String> iter = selectedCategories.iterator();iter.hasNext();) {
					String cat = iter.next();
					this.rssDir.removeCategory(cat);
					removed = true;
				}								
				if (removed) {
					updateCategories();
					fillCategoryTree();
					if (parentUI != null) parentUI.updateSideTab();
					fillRSSs();
				}
				break;			
		}
	}
	
	/**
	 * Update cached categories list from the rss directory.
	 */
	private void updateCategories() {
		
		categories.clear();
		// Only non-empty categories are listed, so a category loses its row, and its selection,
		// when its last RSS is removed.
		categories.addAll(rssDir.getSortedNonEmptyCategories());
		
		// clean unexisting remaining categories
		
		selectedCategories.retainAll(categories);
	}
	
	/**
	 * Fill the category tree from the current category list from RSSDirectory.
	 * Updated selection too.
	 */
	private void fillCategoryTree() {
		
		if (categoryTree == null) return;	// not displayed
		
		categoryTree.removeAll();
		
		// fill
				
		for (Iterator<String> iter = categories.iterator();iter.hasNext();) {
			String cat = iter.next();			
			String locale = LocaleMessageManager.getInstance().getMessage(cat);
			TreeItem ti = new TreeItem(categoryTree,SWT.NONE);
			ti.setImage(0,UIUtil.getIcon(shell.getDisplay(),"16-rss.png"));			
			ti.setText(locale);
			ti.setText(COLTITLE,locale);
		}
				
		// update selection		
		updateCategoryTree();				
	}
	
	/**
	 * Update categories selection from the selected categories list.
	 */
	private void updateCategoryTree() {
		
		if (categoryTree == null) return;	// not displayed
		
		Vector<TreeItem> sel = new Vector<TreeItem>();
		
		for (Iterator<String> iter = selectedCategories.iterator();iter.hasNext();) {
			String cat = iter.next();
			// selectedCategories must stay a subset of categories, which updateCategories enforces
			// with retainAll. A missing name gives index -1, which getItem rejects.
			int idx = categories.indexOf(cat);
			sel.add(categoryTree.getItem((idx)));
		}
		categoryTree.setSelection(sel.toArray(new TreeItem[0]));
	}
	
	/**
	 * Fill the RSS list by using the current RSS directory.
	 */
	private void fillRSSs() {
						
		// Downloads are stopped before the rows go away, so no late result is written to a row of
		// the former fill.
		cancelDownloads();
		
		// Dispose former icons.
		for (Image img : icons) {
			if (!img.isDisposed()) img.dispose();
		}
		
		icons.clear();
		icons = new Vector<Image>();		
		rssList.removeAll();
		rsss.removeAllElements();
		selectedRSSs.removeAllElements();
		waitingItems.clear();		
		tasksMap.clear();
		
		int nbItems = 0;
		
		// iterator on RSS matching with categories
		
		String[] cats = selectedCategories.toArray(new String[0]);
		
		// The iterator is already sorted with the user's comparator. rsss keeps that order, so
		// index i in rsss is row i of the virtual table.
		Iterator<RSSReference> iter = rssDir.getSortedRSSIteratorByCategories(cats, getComparator());
		while (iter.hasNext()) {
						
			RSSReference rss = iter.next();
			
			if (rss.isHidden()) continue;	// Never display an invisible RSS
			
			// check if rss is in category
			if (!isRSSInSelectedCategories(rss)) {
				continue;
			}
			
			if (!isRSSVisible(rss))	{
				continue;
			}
			
			if (!this.showFailed && rss.isError()) {
				continue;
			}
			
			nbItems ++;				
			rsss.add(rss);									
		}	

		// Only the count is set here. With SWT.VIRTUAL, each row is filled later by the SetData
		// listener when it is first shown.
		rssList.setItemCount(nbItems);
			
		latchedSizeColumns();			
	}
	
	/** Check if the rss is in selected categories. */
	private boolean isRSSInSelectedCategories(final RSSReference rss) {
		
		for (Iterator<String> iter = this.selectedCategories.iterator();iter.hasNext();) {
			
			String category =  iter.next();			
			if (rssDir.isInCategory(rss,category)) return true;
		}
		return false;
	}
	
	/**
	 * Check if the rss is visible (children & search filters).
	 * @param rss the rss to check
	 * @return true if it matches.
	 */
	private boolean isRSSVisible(final RSSReference rss) {
			
		String[] rssFields = new String[] {rss.getTitle(),rss.getDescription()};
		
		if (this.searchFilter.match(rssFields) && this.searchFilter.matchLang(rss.getLanguage())) {
						
			boolean rssIsExplicit = false;
			
			// Only the exact value "yes" counts as explicit, so a missing value never hides an
			// RSS.
			if (rss.getExplicit() != null) rssIsExplicit = rss.getExplicit().equals("yes");
			
			// Explicit feeds are hidden only while parental control is on.
			if (!SystemProperties.getInstance().isUseParentalControl() || (!rssIsExplicit)) return true;
		}
		
		return false;
	}
	
	/** Clean pending tasks that are not visible and not in cache. 
	 * 	Synch'ed on {@link #tasksMap}. */
	private synchronized void cleanPendingLoadTasks() {
		
		// The method is synchronized and tasksMap is locked as well, because launchRSSLoadTask and
		// the completion handler change tasksMap under the same lock.
		synchronized (tasksMap) {
			
			if (tasksMap.isEmpty()) return;
						
		    int firstIdx = rssList.getTopIndex();
		    
		    // Last row counted as visible is the top index plus the rows that fit, rounded up.
		    // With a client height of 200, rows of 18 and a top index of 30, ceil(11.1) = 12 gives
		    // 42. The bounds test below is inclusive.
		    int lastIdx  = firstIdx +  (int)Math.ceil((double)rssList.getClientArea().height / rssList.getItemHeight());
		    
		    Vector<TableItem> delItems = new Vector<TableItem>();		    		    
		    
		    Iterator<TableItem> iter = tasksMap.keySet().iterator();		    
		    while (iter.hasNext()) {
		    	
		    	TableItem idInList = iter.next();
		    		    	
	    		int idx = rssList.indexOf(idInList);		    			    			    	
		    	if (!(idx >= firstIdx && idx <= lastIdx)) {
		    		
		    		// ThreadPoolExecutor.remove succeeds only for a task still waiting in the
		    		// queue. A download already running is left to finish and keeps its entry.
		    		if (tpExec.remove(tasksMap.get(idInList))) {
		    			// Clearing a row of this SWT.VIRTUAL table makes it ask for its data again
		    			// through SetData when it comes back into view, which starts a new task.
		    			rssList.clear(idx);		    				    			
		    			// Still valid here, since the entry is only dropped from tasksMap in the
		    			// loop below.
		    			waitingItems.remove(tasksMap.get(idInList).getRssReference());		    			
		    			delItems.add(idInList);
		    		}
		    	}
		    }
		    
		    // Entries are removed after the scan, because changing the Hashtable while its key set
		    // is iterated would make the iterator fail.
		    iter = delItems.iterator();
		    while (iter.hasNext()) {
		    	tasksMap.remove(iter.next());		    	
		    }
		}		
	}
			
	/**
	 * Start a background download for the RSS shown in the given row. The caller must put the RSS
	 * in waitingItems first, because the completion handler finds the row through that map and
	 * ignores the result otherwise.
	 */
	private void launchRSSLoadTask(final RSSReference rss, final TableItem tab) {
		// launch thread
		
		final RSSLoadTask task = new RSSLoadTask(shell.getDisplay(),rss, true);
	    task.addEventListener(new ProgressAdapter () {
	    	
	    	public void progressDone(final ProgressEvent evt, final boolean bError) {
	    		
	    		RSSReference rssRad = ((RSSLoadTask)evt.getExecCtx()).getRssReference();
	    		
	    		// get back TI
	    		final TableItem item = waitingItems.get(rssRad);
	    		
	    		if (item != null) {
		    	    	    		
	    			// remove from action and waiting
	    			
	    			synchronized (tasksMap) {
	    				tasksMap.remove(item);
	    			}
	    					    			
	    			if (!rssList.isDisposed()) {
	    				
	    				final RSSReference ref = rssRad;
			    	    // Widgets, rsss and waitingItems are only touched inside asyncExec, on the
			    	    // display thread.
			    	    shell.getDisplay().asyncExec (new Runnable () {
			    	    	public void run () {
			    	    		
			    	    		// fillRSSs cancels the pool and clears waitingItems, so a result
			    	    		// posted for an earlier fill finds no entry below and is dropped.
			    	    		if (tpExec == null || tpExec.isShutdown() || rssList.isDisposed()) return;
			    	    			    	    		    	    		
			    	    		if (waitingItems.containsKey(ref)) {
			    	    		
				    	    		if (!showFailed && bError) {
				    	    			TableItem ti = waitingItems.remove(ref);
				    	    			// The RSS and its row are removed together, so that
				    	    			// rsss.get(i) keeps matching table row i.
				    	    			rsss.remove(ref);
				    	    			ti.dispose();	    	    				    	    			
				    	    		} else {
				    	    														
				    	    			TableItem ti = waitingItems.remove(ref);
				    	    				    	    		
					    	    		// Categories or filter may have changed while the download
					    	    		// ran, so the RSS is checked again before its row is
					    	    		// painted.
					    	    		if (isRSSInSelectedCategories(ref) && isRSSVisible(ref)) {
					    	    			updateItem(ti,ref);
					    	    		} else {
					    	    			rsss.remove(ref);
					    	    			ti.dispose();	    	    			
					    	    		}			    	    		
				    	    		}
				    	    		
			    	    		}
				    	    }
				    	});			    	    	
	    			}	// disposed	
		    	}	    		    					    	    	
			 }
		});
		
		tpExec.execute(task);
		
		// adds in list of running tasks;
		synchronized (tasksMap) {
			tasksMap.put(tab,task);
		}		
	}
		
	/**
	 * Creates real RSS reference & load it from cache if it exists, else from the URL.
	 * Warning if load does not succeed.
	 * @param tmpref a temporary reference having at least the URL filled.
	 * @return true if rss is added to the directory (network error is NOT in this case), else false.
	 */
	protected boolean loadRSS(final RSSReference tmpref) {

		try {
			tmpref.loadRSS(null);	// when error, show a dialog
		} catch (ExceptionCantLoadFlowHistory e) {			
	    			
    		// The wait cursor started by openAddDialog is stopped before the message dialog opens.
    		CursorStock.stopWaitCursor(shell);    			
			
			MessageInfo mi = e.getMessageInfo();
			if (mi != null) {
				MessageInfoDialog mid = new MessageInfoDialog(shell,mi);
				mid.showDialog();
			}
			return false;			
		}
		return true;
	}
	
	/**
	 * Schedule sizeColumns through UIUtil.latchedExec with LATCHCOLSIZEDELAY instead of resizing
	 * at once.
	 */
	private synchronized void latchedSizeColumns() {
		
		UIUtil.latchedExec(rssList,LATCHCOLSIZEDELAY,new Runnable() {
			public void run() {
				sizeColumns();
			}});		
	}
		
	/**
	 * Resize columns widths in the rss table. 
	 */
	private void sizeColumns() {
		
		rssList.setRedraw(false);
		
		// Packing and setting widths fire resize events. Detaching the listener meanwhile keeps
		// sizeColumns from calling itself.
		rssList.removeControlListener(rsslistResizeListener);
		
		// pack non CPL cols -> get their exact size
		rssList.getColumn(COLLANG).pack();
		rssList.getColumn(COLRATING).pack();
		rssList.getColumn(COLDATE).pack();
		
		// finally adapt the title to the remaining space
		int cw = rssList.getClientArea().width - rssList.getColumn(COLDATE).getWidth() 
			- rssList.getColumn(COLRATING).getWidth() - rssList.getColumn(COLLANG).getWidth();
		rssList.getColumn(COLTITLE).setWidth(cw);								
		
		// reset listener
		
		rssList.addControlListener(rsslistResizeListener);
		
		rssList.setRedraw(true);
	}
	
	/**
	 * Resize columns widths in the categories table. 
	 */
	private void sizeCategColumns() {
				
		// The resize listener is detached so that packing does not re-enter this method.
		categoryTree.removeControlListener(categorylistResizeListener);
		
		categoryTree.getColumn(COLTITLE).pack();
		
		// get client space & adjust if not used
		int ccw = categoryTree.getClientArea().width;
		// The column is only widened. A packed width larger than the client area is kept, so long
		// names are not cut.
		if (categoryTree.getColumn(COLTITLE).getWidth() < ccw) {					
			categoryTree.getColumn(COLTITLE).setWidth(ccw);							
		}
		
		categoryTree.addControlListener(categorylistResizeListener);
	}
	
		
	/** Update an item.
	 * 	@param it the TableItem.
	 * 	@param rss the RSS Ref whose data is to be used. */
	private void updateItem(final TableItem it, final RSSReference rss) {
		
		// if is loaded, replace with icon
		
		String iconkey = UIUtil.getIconFullName("32-rss.png");
		
		if (!rss.isLoaded()) {
			iconkey = UIUtil.getIconFullName("32-unknown-gray.png");
		} else {
			if (rss.getIconName(it.getDisplay()) != null) {
				iconkey = rss.getIconName(it.getDisplay());
			}			
		}
		
		Image icon = null;
		try {
			// new Image from a path throws SWTException when the file is missing or unreadable;
			// the default RSS icon is used instead.
			icon = new Image(rssList.getDisplay(),iconkey);
		} catch (SWTException e) {
			MessageStack.getInstance().addText("RSSSelector.java:822 Image not found " + iconkey);
			icon = new Image(rssList.getDisplay(),UIUtil.getIconFullName("32-rss.png"));
		}
		it.setImage(COLTITLE,icon);
		icons.add(icon);
	
		// if is rss loaded, put otherwise error or downloading
		
		String title = rss.getTitle();

		// A loaded RSS is never marked as failed, even if it also reports an error.
		if (rss.isLoaded()) {
			it.setForeground(COLTITLE,rssList.getForeground());
		} else if (rss.isError()) {
			it.setForeground(COLTITLE,it.getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY));
			title += " [" + LocaleMessageManager.getInstance().getMessage("$ui.Error") + "]";
		} else {
			it.setForeground(COLTITLE,it.getDisplay().getSystemColor(SWT.COLOR_GRAY));
			title += " [" + LocaleMessageManager.getInstance().getMessage("$ui.Downloading") + "]";
		}
		it.setText(COLTITLE,title);
		
		String tip = title;
		String des = rss.getDescription();
		// The description is appended only when it is non-empty and differs from the title text.
		if (des != null && !des.equals("") && des.compareTo(tip) != 0)  tip += "\n" + des;
		// The tooltip keys end with the column index: 0 title, 2 rating, 3 language. The date has
		// none.
		it.setData("TIP_TEXT0",tip);
		
		// date
		String udate = LocaleMessageManager.getInstance().getUserDateTimeString(rss.getDate());
		if (udate != null && !udate.equals("")) it.setText(COLDATE,udate);
		
		// explicit
		if (rss.getExplicit() != null) {
			String explicit = rss.getExplicit();
			String expExp = "";
			// Only "yes" and "clean" get a label and a color. Any other value leaves the rating
			// cell empty.
			if (explicit.equals("yes")) {
				expExp = LocaleMessageManager.getInstance().getMessage("$ui.Explicit");
				it.setForeground(COLRATING,it.getDisplay().getSystemColor(SWT.COLOR_RED));
			} else if (explicit.equals("clean")) {
				expExp = LocaleMessageManager.getInstance().getMessage("$ui.Clean");
				it.setForeground(COLRATING,it.getDisplay().getSystemColor(SWT.COLOR_GREEN));
			}
			it.setText(COLRATING,expExp);
			if (!expExp.equals("")) it.setData("TIP_TEXT2",expExp);
		}
		
		// language
		if (rss.getLanguage() != null) {
			String lang = LocaleMessageManager.getInstance().getLanguageFromCode(rss.getLanguage());
			it.setText(COLLANG,lang);
			it.setData("TIP_TEXT3",lang);
		}
	}
	
	/** Updates a virtual item: paints it from memory or valid cache, 
	 * 	otherwise launches a load task; disposes it if it must not be shown.
	 */
	private void updateVirtualItem(final TableItem it, final RSSReference rss) {
		
		// if the RSS is not currently in list of one selected category or not in search filter, 
		// must dispose
		
		if (!waitingItems.containsKey(rss) && isRSSInSelectedCategories(rss) && isRSSVisible(rss)) {
			
			if (rss.isLoaded()) {
				
				// rss is loaded -> fill its image and data and paint it				
				updateItem(it,rss);									
			} else {
				
				// rss is not loaded in memory
				
				boolean doLoad = true;
				
				// With stored properties and a valid cache entry, the row is painted from memory
				// without any download.
				if (rss.hasPropertiesFilled()) {
				
					// check if cache is ok or must do a task to actualize it
										
					if (CacheManager.getInstance().isCacheValid(rss.getRssURL())) {
						
						// rss is in cache and valid -> paint it without loading

						doLoad = false;						
						updateItem(it,rss);									
					} else {
						
						// rss is in cache but obsolete, must do a task update
						doLoad = true;						
					}
				}
				if (doLoad) {
					
					// shows the item as downloading
					
					updateItem(it,rss);
					
					// put in waiting hashtable
					waitingItems.put(rss,it);					
					
					// launch the Task and put it as running
					
					launchRSSLoadTask(rss,it);
					
					// flag for later save
					rssDir.setChanged(true);
				}
			}			
		}
		else {
						
			// no need for this RSS -> remove it
			
			rsss.remove(rss);
			it.dispose();
		}				
	}
	
	/** So the dialog is closed, display language is changed. */
	public void changeLanguage() {
		
		// if localized : stored in current directory, must save first
		
		if (rssDir.isLocalized()) {
			saveIfNeeded();
			rssDir.reload();
		}
		
		LocaleMessageManager lmm = LocaleMessageManager.getInstance();
		
		// rss list columns header
		
		TableColumn[] cols = rssList.getColumns();
		cols[COLTITLE].setText(lmm.getMessage("$ui.NameHeader"));
		cols[COLDATE].setText(lmm.getMessage("$ui.DateHeader"));
		cols[COLRATING].setText(lmm.getMessage("$ui.ExplicitHeader"));
		cols[COLLANG].setText(lmm.getMessage("$ui.LanguageHeader"));
		
		// filter
		fillFilterGroup();
				
		// categories names		
		updateCategories();
		if (categoryTree != null) {
			fillCategoryTree();
			categoryTree.getColumn(COLTITLE).setText(LocaleMessageManager.getInstance().getMessage("$ui.Categories"));
		}
		if (parentUI != null) parentUI.updateSideTab();
		
		// rss
		
		fillRSSs();
				
		dialogContent.layout(true,true);	
	}
	
	/**
	 * Promp for import opml directory file.
	 */
	public void promptImportOPML() {
				
		FileDialog dlg = new FileDialog(shell,SWT.OPEN);
		dlg.setFilterNames(new String[] {"OPML directory files","All Files (*.*)"});
		dlg.setFilterExtensions(new String[] {"*.opml","*.*"});
		String filepath = dlg.open();
		
		// FileDialog.open returns null when the user cancels.
		if (filepath == null) return;
		
		importOPML(filepath);
		
		// Only the categories are refreshed here; the RSS list is not refilled.
		updateCategories();
		fillCategoryTree();
		if (parentUI != null) parentUI.updateSideTab();
	}
		
	/**
	 * Import OPML file.
	 * @param opmlfilename the OPML file to import.
	 */
	private void importOPML(final String opmlfilename) {
		
		class OPMLTask extends AbstractProgressTask {
									
			protected void execute() {
				
				setProgressMax(-1L);
				
				progress(0,0L,2);
				
				// Interruption is only checked before the import. Once started, importOPML runs to
				// its end.
				if (isInterrupted()) return;					
				
				// does create refs & load within ...
				rssDir.importOPML(opmlfilename);
				
				progress(0,100L,6);
			}
		}
		
		OPMLTask task = new OPMLTask();		
		task.setIndeterminate(true);
		new ProgressDialog(shell,LocaleMessageManager.getInstance().getMessage("$ui.ImportingOPML"),task).open();						
	}
		
	/**
	 * Open the add RSS dialog.
	 */
	public void openAddDialog(final String url) {

		RSSAddDialog dlg = new RSSAddDialog(shell,rssDir,url);
		
		dlg.setLabel(LocaleMessageManager.getInstance().getMessage("$ui.RSSURLLabel"));		
		// The dialog starts with the first selected category.
		if (selectedCategories.size() > 0) dlg.setCategory(selectedCategories.get(0));
		
		int ret = dlg.open();			
		switch (ret) {
			case SWT.OK:				
				CursorStock.startWaitCursor(shell);
				addRSS(dlg.getText(),dlg.getCategory());
				CursorStock.stopWaitCursor(shell);
				break;			
		}		
	}
	
	/** OnSelect rss items, update workzone for UI update. */
	public void selectionChange() {
		
		if (!rssList.isDisposed()) {
			 
			selectedRSSs.clear();
			
			if (rssList.getSelectionCount() > 0) {
				int[] indices = rssList.getSelectionIndices();
				// Indices map straight to rsss, because its order matches the table rows.
				for (int i = 0;i < indices.length;i++) {										
					selectedRSSs.add(rsss.get(indices[i]));
				}			
			}			
		}
	}
	
	/** Get the list of RSS currently selected on the right panel with the RSSReference as index.
	 *  @return list of RSSReference selected or empty list. */
	public Vector<RSSReference> getSelectedRSSs() {
		// Returns the live vector, which selectionChange and fillRSSs clear and refill.
		return selectedRSSs;
	}
	
	/** Create the dialog UI.
	 *	@param dialogContent The composite receiving the UI.
	 */
	public void createUI(final Composite dialogContent) {
		
		this.dialogContent = dialogContent;
		
		this.shell = this.dialogContent.getShell();	
		
		FormLayout dialogLayout = new FormLayout();
		this.dialogContent.setLayout(dialogLayout);
				
		//----------------
		// Top freezed zone : filters
		//----------------
		
		fdFilterComp = new FormData();
		createFilterGroup(dialogContent,fdFilterComp);
		
		//----------------
		// Filtered zone : Categories and rss
		//----------------
		
		fdDirComp = new FormData();
		createDirectoryGroup(dialogContent,fdDirComp);	
		
		// The filter's bottom is tied to child 1, the directory group. This relies on
		// createFilterGroup running before createDirectoryGroup.
		this.fdFilterComp.top = new FormAttachment(0);
		this.fdFilterComp.left = new FormAttachment(0);
		this.fdFilterComp.bottom = new FormAttachment(dialogContent.getChildren()[1],1);				
		this.fdFilterComp.right = new FormAttachment(100);
		
		fdDirComp.top = new FormAttachment(0);
		fdDirComp.left = new FormAttachment(0);
		fdDirComp.bottom = new FormAttachment(100);
		fdDirComp.right = new FormAttachment(100);
					
		updateCategories();
		fillCategoryTree();
		// Called only once both FormData objects exist, since it rewrites fdDirComp.
		showFilter(!SystemProperties.getInstance().hasFeatureSearchSwitchable());
		
		// Add listeners
		if (rssList != null && parentUI != null) rssList.addFocusListener(parentUI.getFocusListenerHelper());
		if (this.searchFilter != null && parentUI != null) this.searchFilter.addFocusListener(parentUI.getFocusListenerHelper());
				
		if (parentUI != null) parentUI.updateSideTab();		
		fillRSSs();
				
		selectionChange();	
	}

	/**
	 * Return the RSS Directory.
	 * @return The RSS Directory.
	 */
	public RSSDirectory getRssDir() {
		return rssDir;
	}
	
	/**
	 * Return the list of RSS.
	 * @return the rssList.
	 */
	public Table getRssList() {
		return rssList;
	}
	
	/**
	 * Save RSS Directory if needed (changed).
	 * @return true
	 */
	public boolean saveIfNeeded() {
					
		// Always returns true.
		if (rssDir.isChanged()) rssDir.save();
		return true;
	}
	
	/**
	 * Is multi select on.
	 * @return the multiSelect
	 */
	public boolean isMultiSelect() {
		return multiSelect;
	}

	/**
	 * Set if multi select on.
	 * @param multiSelect The multiSelect to set.
	 */
	public void setMultiSelect(final boolean multiSelect) {
		this.multiSelect = multiSelect;
	}

	/**
	 * Should the dialog let the user display failed RSS.
	 * @return the showFailed
	 */
	public boolean isShowFailed() {
		return showFailed;
	}

	/**
	 * Should the dialog let the user display failed RSS.
	 * @param showFailed The showFailed to set.
	 */
	public void setShowFailed(final boolean showFailed) {
		this.showFailed = showFailed;
	}

	/** Update the category context menu. */
	private void updateCategContextMenu() {
    	    		
		MenuItem[] miarr = categContextMenu.getItems();
		
		for (int i = 0;i < miarr.length;i++) {
			// The former items are disposed before rebuilding.
			miarr[i].dispose();
		}
		
		if (categoryTree.getSelectionCount() > 0) {
			MenuItem mi5 = new MenuItem(categContextMenu,SWT.PUSH);
			UIUtil.setMenuItemTextAccel(mi5,"$ui.DelButton",
					UIConstant.ACCEL_DEL);
			mi5.setImage(UIUtil.getIcon(categContextMenu.getDisplay(),"16-delete.png"));
	    	mi5.addSelectionListener(new SelectionAdapter() {
	        	public void widgetSelected(final SelectionEvent evt) {
	        		delSelectedCategories();
	        	}
	    	});			
		}		
    }
	
	/** Set listeners on the columns so the table management is coherent. */
	protected void setSortListeners() {
		for (int i = 0;i < rssList.getColumns().length;i++) {
			rssList.getColumns()[i].addListener(SWT.Selection,new Listener() {
				public void handleEvent(final Event e) {
															
					TableColumn column = (TableColumn)e.widget;
					int newDir;
					int newSortCol;
					
					int clickedIdx = rssList.indexOf(column);
					
					// New column ?
					if (sortColumn == clickedIdx) {
						// No, reverse dir if UP/DN
						if (sortDir == SWT.UP) newDir = SWT.DOWN;
						else newDir = SWT.UP;
						newSortCol = sortColumn;
					} else {
						newSortCol = clickedIdx;
						newDir = SWT.UP;
					}
					
					// Redo the list
					sortColumn = newSortCol;
					sortDir = newDir;
					
					rssList.setSortColumn(column);
					rssList.setSortDirection(newDir);
										
					// Save sort params
					saveSortColumn();
					
					fillRSSs();
				}	
			});			
		}
	}
	
	/** Saves sort column and direction in person data settings. */
	private void saveSortColumn() {
		ApplicationProperties.getInstance().setValue(SORTCOLATTNAME,String.valueOf(sortColumn));
		ApplicationProperties.getInstance().setValue(SORTDIRATTNAME,String.valueOf(sortDir));
	}
	
	/** Load saved sort column and direction from person data settings. */
	private void loadSortColumn() {
		sortColumn = ApplicationProperties.getInstance().getIntValue(sortColumn,SORTCOLATTNAME);
		sortDir = ApplicationProperties.getInstance().getIntValue(sortDir,SORTDIRATTNAME);
	}
	
	/** Get the current comparator based on user sort col and dir.
	 * 	@return the comparator */
	private Comparator<RSSReference> getComparator() {
		
		switch (sortColumn) {
			case COLTITLE:
				if (sortDir == SWT.UP) return RSSDirectory.TITLECOMPARATOR;
				return RSSDirectory.TITLECOMPARATOR_DEC;
			case COLDATE:
				if (sortDir == SWT.UP) return RSSDirectory.DATECOMPARATOR;
				return RSSDirectory.DATECOMPARATOR_DEC;
			case COLRATING:
				if (sortDir == SWT.UP) return RSSDirectory.RATINGCOMPARATOR;
				return RSSDirectory.RATINGCOMPARATOR_DEC;
			case COLLANG:
				if (sortDir == SWT.UP) return RSSDirectory.LANGCOMPARATOR;
				return RSSDirectory.LANGCOMPARATOR_DEC;
		}
		
		// Reached for any sortColumn outside the four columns.
		return RSSDirectory.TITLECOMPARATOR;
	}
	/**
	 * Return the list of categories in display order (cached).
	 * @return the categories.
	 */
	public Vector<String> getCategories() {
		// Returns the live vector, whose content updateCategories replaces.
		return categories;
	}

	/**
	 * Returns messages of selected categories.
	 * @return the selectedCategories.
	 */
	public Vector<String> getSelectedCategories() {
		return selectedCategories;
	}

	/**
	 * Should we show the "web like" categories tree.
	 * @return the showCategoryTree
	 */
	public boolean isShowCategoryTree() {
		return showCategoryTree;
	}

	/**
	 * Should we show the "web like" categories tree.
	 * @param showCategoryTree The showCategoryTree to set.
	 */
	public void setShowCategoryTree(final boolean showCategoryTree) {
		this.showCategoryTree = showCategoryTree;
	}

	/**
	 * @param parentUI The parentUI to set.
	 */
	public void setParentUI(final RSSSelectorUI parentUI) {
		this.parentUI = parentUI;
	}
	
	/**
	 * Show/hide the filter.
	 * @param showFilter the showFilter to set
	 */
	public void showFilter(final boolean showFilter) {
		
		this.showFilter = showFilter;
				
		searchFilter.setVisible(this.showFilter);
		
		if (!this.showFilter) {
			
			fdDirComp.top = new FormAttachment(0);
			fdDirComp.left = new FormAttachment(0);
			fdDirComp.bottom = new FormAttachment(100);
			fdDirComp.right = new FormAttachment(100);
			
			this.dialogContent.layout();
			
			// A hidden filter must not keep filtering, so an active search is reset and the list
			// refilled.
			if (!searchFilter.isEmpty()) {
				searchFilter.resetSearch();
				this.fillRSSs();
			}
			
		} else {
			
			// Child 0 is the search filter, created first in createUI.
			fdDirComp.top = new FormAttachment(this.dialogContent.getChildren()[0]);
			fdDirComp.left = new FormAttachment(0);
			fdDirComp.bottom = new FormAttachment(100);
			fdDirComp.right = new FormAttachment(100);
			
			this.dialogContent.layout();
		}								
	}
	
	/**
	 * Is the search filter displayed.
	 * @return the showFilter
	 */
	public boolean isShowFilter() {
		return showFilter;
	}

	/**
	 * Get the filter search component.
	 * @return the searchFilter
	 */
	public SearchFilter getSearchFilter() {
		return searchFilter;
	}

	/**
	 * Create the RSSReference transfer drag'n drop source.
	 * @param control The Control over which the DnD can happen.
	 */
	private void createFilesDragSource(final Composite control) {
		
		int DNDOperations = DND.DROP_MOVE | DND.DROP_COPY ;
		Transfer[] types = new Transfer[] {RSSReferenceTransfer.getInstance(),DDURLTransfer.getInstance()};

		DragSource source = new DragSource(control,DNDOperations);
		source.setTransfer(types);
		source.addDragListener(new DragSourceListener() {
			
			private Vector<RSSReference> currentSelection = new Vector<RSSReference>(); 
			
			public void dragStart(final DragSourceEvent event) {
								
				currentSelection.clear();
				
				// A drag starts only with at least one selected row. The selection is captured now
				// for dragSetData.
				if (rssList.getSelectionCount() > 0) {
										
					event.doit = true;
						
					// Get list of ids as argument of transfer		
					int[] sels = rssList.getSelectionIndices();		
					for (int i = 0; i < sels.length; i++) {
						currentSelection.add(rsss.get(sels[i]));
					}								
				} else {
					event.doit = false;
				}
			}
	
			public void dragSetData(final DragSourceEvent event) {
				// The type requested by the drop target picks the payload: RSSReference objects or
				// URL strings.
				if (RSSReferenceTransfer.getInstance().isSupportedType(event.dataType)) {
					dragSetDataPodcatsReferenceTransfer(event);
				} else if (DDURLTransfer.getInstance().isSupportedType(event.dataType)) {
					dragSetDataDDURLTransfer(event);
				}
			}
			
	
			private void dragSetDataDDURLTransfer(final DragSourceEvent event) {		
				String[] rssArray = null;
				if (currentSelection.size() > 0) {
					rssArray = new String[currentSelection.size()];
					int i = 0;
					for (Iterator<RSSReference> iter = currentSelection.iterator(); iter.hasNext();) {					
						RSSReference currentRSS = iter.next();
						if ((currentRSS != null) && (currentRSS.getRssURL() != null) && (currentRSS.getRssURL().length() > 0)) {
							rssArray[i++] = currentRSS.getRssURL();							
						}
					}
				} else {
					rssArray = new String[] {"invalid_data"};
				}
				event.data = rssArray;
			}
			
			private void dragSetDataPodcatsReferenceTransfer(final DragSourceEvent event) {		
				RSSReference[] rssArray = null;
				if (currentSelection.size() > 0) {
					rssArray = new RSSReference[currentSelection.size()];
					int i = 0;
					for (Iterator<RSSReference> iter = currentSelection.iterator(); iter.hasNext();) {					
						RSSReference currentRSS = iter.next();
						if ((currentRSS != null) && (currentRSS.getRssURL() != null) && (currentRSS.getRssURL().length() > 0)) {
							rssArray[i++] = currentRSS;							
						}
					}
				} else {
					rssArray = new RSSReference[] {};
				}
				event.data = rssArray;
			}
			
			public void dragFinished(final DragSourceEvent event) {
				currentSelection.clear();
			}
		});
	}		

}
