/*
 * Provides the RSS tab pane: an RSSSelector feed list, an optional categories side tab, a context
 * menu and a toolbar. The two-argument constructor calls initObjects, which creates the selector
 * and the default active action. mainInterface then builds the widgets and wires list, tree and
 * menu events to selectionChange. selectionChange turns focus and selection into enabled flags on
 * the active action and hands that action to the top UI. Adding to the wallet copies the flow with
 * id RSSFLOWID once per selected feed, inside a progress dialog, with each add run on the display
 * thread.
 */
package com.galretia.userinterface.rssselector;

import com.galretia.persistentmodel.FlowReference;
import com.galretia.persistentmodel.RSSReference;
import com.galretia.userinterface.dialogs.ProgressDialog;
import com.galretia.userinterface.models.AbstractProgressTask;
import com.galretia.userinterface.uimain.IMainMenuPart;
import com.galretia.userinterface.uimain.MainEditorUI;
import com.galretia.userinterface.uimain.MainPane;
import com.galretia.userinterface.util.Skinner;
import com.galretia.userinterface.util.UIConstant;
import com.galretia.userinterface.util.UIUtil;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.SystemProperties;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public final class RSSSelectorUI extends MainPane
{
	/*
	 *  === Static Fields ===
	 */
	
	protected static final String RSSFLOWID = "7";
	
	/*
	 *  === Non-static Fields ===
	 */
	
	private RSSSelector		rssSelector;
	/**
	 * False until the first onTabSwitch, which selects the first category once and then sets this.
	 */
	private boolean 		initialized = false;
	private Menu			contextMenu;
	private Composite		compMain;
	private RSSCategories	rssCategories;
	private boolean			sideTabVisible = true;
	
	/*
	 *  === Constructors ===
	 */

	public RSSSelectorUI()
	{
	}

	public RSSSelectorUI(MainEditorUI topUI, Composite parent)
	{
		super(topUI, parent);

		initObjects();
	}
	
	/*
	 *  === Overrides ===
	 */

	@Override
	public void initObjects()
	{
		RSSSelectorActiveAction activeAction;
		
		activeAction = new RSSSelectorActiveAction(this);
		rssSelector = new RSSSelector();
		rssSelector.setParentUI(this);
		// Multi-select lets getSelectedRSSs return several feeds, and addRSSToWallet adds each of
		// them.
		rssSelector.setMultiSelect(true);
		
		// default active action for this UI
		this.setActiveAction(activeAction);
	}

	@Override
	public void mainInterface(boolean doToolBar)
	{
		getParent().setLayout(new FormLayout());

		// Categories are shown in the side tab (RSSCategories filled in fillSideTab) rather than
		// as a tree inside the selector.
		rssSelector.setShowCategoryTree(false);
		addDefaultSideTabIfNeeded(170, 2);
		
		// add to the toolbar
		if (doToolBar) addToolbarUI(new RSSSelectorToolBarUI(getTopUI(), this));

		// Content composite returned by getPaneContent; the selector builds its widgets inside it.
		compMain = new Composite(getParent(), SWT.NONE);
		Skinner.getInstance().skinThis("rssselector", compMain);
			
		this.rssSelector.createUI(compMain);
		rssSelector.getRssList().addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent evt)
			{
				selectionChange();
			}
		});

		// double click in the RSS list adds the selection to the wallet
		rssSelector.getRssList().addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseDoubleClick(MouseEvent evt)
			{
				getTopUI().switchTab("WALLET", null);
				addRSSToWallet();
			}
		});
		
		// context menu for RSS list
		contextMenu = new Menu(getShell(), SWT.POP_UP);
		// Menu items are disposed and rebuilt each time the menu opens, so their enabled state
		// follows the current selection.
		contextMenu.addMenuListener(new MenuAdapter()
		{
			@Override
			public void menuShown(MenuEvent evt)
			{
				updateContextMenu();
			}
		});
		rssSelector.getRssList().setMenu(contextMenu);
		
		layoutPane();
		updateSideTab();
	}
	
	@Override
	protected void fillSideTab()
	{
		Composite comp;
		
		// Creates the side tab with the same size arguments as mainInterface if it does not exist
		// yet.
		if (getSideTab() == null) addSideTab(170, 2);

		comp = new Composite(getSideTab().getParentForControls(false), SWT.NONE);
		Skinner.getInstance().skinThis(".sideitem", comp);
		this.rssCategories = new RSSCategories(this, getSideTab());
		this.rssCategories.setControl(comp);
		this.rssCategories.createUI();
		getSideTab().addItem(this.rssCategories, this.rssCategories.getTitle(), null, -1);
			
		// category selection
		this.rssCategories.getTree().addSelectionListener(new SelectionAdapter()
			{
				@Override
				public void widgetSelected(SelectionEvent evt)
				{
					selectionChange();
				}
			});
	}
	
	/**
	 * @return vector RSSReferences
	 */
	public Vector<RSSReference> getSelectedRSSs()
	{
		return this.rssSelector.getSelectedRSSs();
	}

	@Override
	public boolean canClose()
	{		
		return true;
	}

	@Override
	public void close()
	{
		// Saves pending selector changes; canClose always returns true, so closing is never
		// blocked.
		rssSelector.saveIfNeeded();
	}

	@Override
	protected void initParameters(Hashtable<String, String> params)
	{

	}

	@Override
	public void changeLanguage()
	{
		rssSelector.changeLanguage();
	}

	/* (non-Javadoc)
	 * @see com.galretia.userinterface.uimain.MainPane#onTabSwitch()
	 */
	@Override
	public void onTabSwitch() 
	{
		Vector v;
		
		// One-time step: selects the first category, if there is any, the first time the tab is
		// shown.
		if (!this.initialized)
		{
			v = rssSelector.getCategories();
			if (v.size() > 0) rssSelector.selectCategories(new String[] { (String) v.get(0) });
			
			this.initialized = true;
		}

		// for easy context related action and initialize the action buttons
		selectionChange();
	}

	@Override
	public Composite getPaneContent()
	{
		return this.compMain;
	}

	@Override
	public void selectionChange()
	{
		Vector vRSSs;
		RSSReference rssReference;
		boolean hasLoadedRSS = false;
		boolean treeFocused;
		boolean listFocused;
		
		vRSSs = this.rssSelector.getSelectedRSSs();
		// hasLoadedRSS is true if at least one selected feed is loaded and not in error; the loop
		// stops at the first such feed.
		for (Iterator iter = vRSSs.iterator(); iter.hasNext() && !hasLoadedRSS;)
		{
			rssReference = (RSSReference) iter.next();
			hasLoadedRSS |= (rssReference.isLoaded() && !rssReference.isError());
		}
		
		treeFocused = rssCategories != null && rssCategories.getTree().isFocusControl();
		listFocused = this.rssSelector.getRssList().isFocusControl();
		
		// Delete starts enabled when the tree or list has focus and is then refined: with tree
		// focus it needs a selected category, with list focus a selected feed. Example: list
		// focused with no feed selected gives false; neither control focused gives false.
		getActiveAction().setDeleteEnabled(treeFocused || listFocused);
		
		if (treeFocused)
		{
			Vector categories;
			
			categories = this.rssSelector.getSelectedCategories();
			getActiveAction().setDeleteEnabled(categories.size() > 0);
		}
		
		if (listFocused)
		{
			getActiveAction().setDeleteEnabled(vRSSs.size() > 0);
		}
		
		// Add-to-wallet needs list focus and a loaded feed; properties also needs exactly one
		// selected feed. Example: two loaded feeds selected in the focused list enables add but
		// not properties.
		if (getActiveAction() instanceof RSSSelectorActiveAction)
		{
			((RSSSelectorActiveAction) getActiveAction()).setAddToWalletEnabled(hasLoadedRSS && listFocused);
			((RSSSelectorActiveAction) getActiveAction()).setPropertiesEnabled(hasLoadedRSS && listFocused && vRSSs.size() == 1);
		}
		
		// Publishes the recomputed action through the top UI after all flags are set.
		getTopUI().selectionChange(getActiveAction());
	}
	
	@Override
	public void selectAll()
	{
		
	}
	
	@Override
	public void changeDevice(String devicename)
	{
	}
	
	@Override
	public void changeDisk()
	{
	}

	
	@Override
	public void playerPause()
	{

	}

	@Override
	public void playerPlay()
	{

	}

	@Override
	public void playerStop()
	{

	}

	@Override
	public IMainMenuPart getMainMenuPart()
	{
		return null;
	}

	
	/*
	 * Public methods
	 */
	
	public void addRSSToWallet()
	{
		AbstractProgressTask progress;
		
		progress = new AbstractProgressTask()
		{
			@Override
			protected void execute()
			{
				Vector vRSSs;

				vRSSs = getSelectedRSSs();

				// The maximum is the number of selected feeds; progressInc(1) runs once per added
				// feed, so feeds in error are skipped without advancing the count.
				setProgressMax(vRSSs.size());
				progress(0, 0, 2);

				for (Iterator iter = vRSSs.iterator(); iter.hasNext();)
				{
					// Checked before each feed; feeds already added stay in the wallet when the
					// task is interrupted.
					if (isInterrupted())
					{
						return;
					}

					final RSSReference rssRef = (RSSReference) iter.next();
					// Feeds in error are skipped, and nothing more is posted once the shell is
					// disposed. syncExec blocks until the add has run on the display thread, which
					// keeps the adds in order.
					if (!rssRef.isError() && !getShell().isDisposed())
					{
						getShell().getDisplay().syncExec(new Runnable()
						{
							public void run()
							{
								addRSSToWallet(rssRef);
								progressInc(1);
							}
						});
					}
				}

				progress(0, 100, 6);
			}
		};

		new ProgressDialog(getShell(), LocaleMessageManager.getInstance().getMessage("$ui.AddingRSS"), progress).open();
	}
	
	private void addRSSToWallet(RSSReference rssReference)
	{
		FlowReference flow;
		FlowReference newFlow;
		String s;
		
		// Looks up the template flow, then copies it and sets the copy's name to the feed title
		// and its parameter to the feed URL.
		flow = getTopUI().getAllRepo().getFlowRepository().getFlowById(RSSFLOWID);
		if (flow == null) return;
		
		newFlow = new FlowReference(flow);
		newFlow.setName(rssReference.getTitle());
		newFlow.setParameter(rssReference.getRssURL());
		
		s = rssReference.getExplicit();
		// A null value keeps the template's setting; otherwise only an exact, case-sensitive "yes"
		// sets the flag to true.
		if (s != null) newFlow.setExplicit(s.compareTo("yes") == 0);
		
		getTopUI().getWalletEditor().addNewFlow(newFlow);
	}
	
	public RSSSelector getRSSSelector()
	{
		return this.rssSelector;
	}
	
	private void updateContextMenu()
	{
		MenuItem menuItem;
		Vector vRSSs;
		boolean hasLoadedRSS = false;
		
		// Clears the items from the previous showing before new ones are added.
		if (contextMenu != null)
		{
			MenuItem[] items;
			
			items = contextMenu.getItems();
			for (int i=0; i<items.length; i++) items[i].dispose();
		}
		
		vRSSs = this.getSelectedRSSs();
		if (vRSSs != null) 
		{
		  	RSSReference rssReference;
		  	
		  	for (Iterator iter = vRSSs.iterator(); iter.hasNext() && !hasLoadedRSS;)
		  	{
				rssReference = (RSSReference) iter.next();
				hasLoadedRSS |= (rssReference.isLoaded() && !rssReference.isError());
			}
		}
		
		menuItem = new MenuItem(contextMenu, SWT.PUSH);
		UIUtil.setMenuItemTextAccel(menuItem, "$ui.AddToWallet", SWT.NONE);
		menuItem.setImage(UIUtil.getIcon(contextMenu.getDisplay(), "16-addtowallet.png"));
		menuItem.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent evt)
			{
				getTopUI().switchTab("WALLET", null);
				addRSSToWallet();
			}
		});
		// Unlike the toolbar button, this item needs only a loaded feed in the selection, not list
		// focus.
		menuItem.setEnabled(hasLoadedRSS);
			
		menuItem = new MenuItem(contextMenu, SWT.PUSH);
		UIUtil.setMenuItemTextAccel(menuItem, "$ui.DelButton", UIConstant.ACCEL_DEL);
		menuItem.setImage(UIUtil.getIcon(contextMenu.getDisplay(), "16-delete.png"));
		menuItem.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent evt)
			{
				rssSelector.delSelectedRSS();
			}
		});
		// Enabled with any selection; it calls delSelectedRSS directly, not the delSelection used
		// by deleteCurrent.
		menuItem.setEnabled(vRSSs.size() > 0);
		
		menuItem = new MenuItem(contextMenu, SWT.PUSH);
		UIUtil.setMenuItemTextAccel(menuItem, "$ui.DetailsButton", SWT.NONE);
		menuItem.setImage(UIUtil.getIcon(contextMenu.getDisplay(), "16-properties.png"));
		menuItem.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent evt)
			{
				rssSelector.openRSSDetails();
			}
		});
		// Details need exactly one selected feed, and that feed must be loaded without error.
		menuItem.setEnabled(hasLoadedRSS && vRSSs.size() == 1);
	}
	
	@Override
	public String getWalletId() {
		return null;
	}
	
	/**
	 * Recomputes the flags because deleting changes the selection.
	 */
	@Override
	public void deleteCurrent() {
		getRSSSelector().delSelection();		
		selectionChange();
	}

	@Override
	public void renameCurrent() {
		// not implemented yet
	}

	@Override
	public void refreshCurrent() {
		// not implemented yet
	}

	/**
	 * The tab is allowed only when the RSS tab feature is enabled in system properties.
	 */
	@Override
	public boolean isAllowed() {
	    return SystemProperties.getInstance().hasFeatureRSSTab();
    }

	@Override
	public void copyCurrent() {
		// not implemented yet
	}

	@Override
	public void pasteClipboard() {
		// not implemented yet
	}
	
	/**
	 * Shows the filter and moves focus to it, then recomputes flags against the new focus; the
	 * toolbar's search button reads isShowFilter to match.
	 */
	@Override
	public void search() {
		rssSelector.showFilter(true);
		rssSelector.getSearchFilter().setFocus();
		this.selectionChange();
	}

	@Override
	public boolean isSideTabVisible()
	{
		return this.sideTabVisible;
	}

	@Override
	public void setSideTabVisible(boolean sideTabVisible)
	{
		this.sideTabVisible = sideTabVisible;
	}
}
