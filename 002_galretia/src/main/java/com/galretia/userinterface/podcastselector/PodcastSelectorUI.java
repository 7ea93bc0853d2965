/*
 * Builds the podcast pane: a PodcastSelector list with an optional toolbar, a pop-up menu, and a
 * side tab that holds a PodcastCategories tree. The two-argument constructor creates the selector
 * through initObjects; the no-argument constructor skips it, so podcastSelector stays null for an
 * instance built that way. List selection, tree selection, focus changes and deletes all go
 * through selectionChange, which recomputes the enabled actions and passes the active action to
 * the top UI. Adding to the wallet runs as a ProgressDialog task. The task copies each selected
 * podcast into a new FlowReference based on the flow with id "1" and hands it to the wallet editor
 * on the display thread.
 */
package com.galretia.userinterface.podcastselector;

import com.galretia.persistentmodel.FlowReference;
import com.galretia.persistentmodel.PodcastReference;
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

/**
 * The podcast selection pane.
 */
public final class PodcastSelectorUI extends MainPane {
// ------------------------------ FIELDS ------------------------------

	/** Podcasts FlowReferencePodcast identifier */
	protected static final String PODCASTFLOWID = "1";

	/**
	 * Initialized indicator<br>
	 * If not, auto select first in list at initialization
	 */
	private boolean initialized = false;

	/** The context menu */
	private Menu contextMenu;

	/** Main panel */
	private Composite compMain;

	/** The podcasts categories related to the podcasts listed */
	private PodcastCategories podCategories;

	/** The embedded podcast selector */
	private PodcastSelector podcastSelector;

	/** Indicate if the side Tab is visible ? Default is true. */
	private boolean sideTabVisible = true;

// --------------------------- CONSTRUCTORS ---------------------------

	/**
	 * Default constructor.
	 */
	public PodcastSelectorUI() {
		// Leaves podcastSelector and the active action unset, so initObjects must be called before
		// any method that touches the selector.
		;
	}

	/**
	 * Main constructor for a PodcastSelector UI.
	 *
	 * @param topUI
	 * 		the editor UI parent
	 * @param uiParent
	 * 		the composite parent
	 */
	public PodcastSelectorUI(MainEditorUI topUI, Composite uiParent) {
		super(topUI, uiParent);
		// The selector must exist before mainInterface, which calls createUI on it and registers
		// listeners on its list.
		initObjects();
	}

// ------------------------ CANONICAL METHODS ------------------------

	/**
	 * Initialization of the active action and the podcast selector
	 */
	public void initObjects() {
		PodcastSelectorActiveAction activeAction = new PodcastSelectorActiveAction(this);
		podcastSelector = new PodcastSelector();
		podcastSelector.setParentUI(this);
		// Multi-select lets the add, delete and context-menu actions work on several podcasts at
		// once.
		podcastSelector.setMultiSelect(true);

		setActiveAction(activeAction);
	}

	/**
	 * Build the internal editor interface.
	 */
	public void mainInterface(boolean showActionsBar) {
		getParent().setLayout(new FormLayout());

		// The selector's own category tree is turned off; categories are shown instead by the
		// PodcastCategories tree that fillSideTab places in the side tab.
		podcastSelector.setShowCategoryTree(false);
		addDefaultSideTabIfNeeded(170, 2);

		// Toolbar UI
		if (showActionsBar) {
			addToolbarUI(new PodcastSelectorToolBarUI(getTopUI(), this));
		}

		// Main pane
		compMain = new Composite(getParent(), SWT.NONE);
		Skinner.getInstance().skinThis("podcastselector", compMain);
		podcastSelector.createUI(compMain);
		// Each change of list selection recomputes the enabled actions.
		podcastSelector.getPodcastList().addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				selectionChange();
			}
		});

		// Add a doubleClick listener
		podcastSelector.getPodcastList().addMouseListener(new MouseAdapter() {
			public void mouseDoubleClick(MouseEvent e) {
				// A double-click with nothing selected does nothing. Otherwise it switches to the
				// wallet tab first and then starts the add task.
				if (podcastSelector.getSelectedPodcasts().size() > 0) {
					getTopUI().switchTab("WALLET", null);
					launchAddPodcastsToWallet();
				}
			}
		});

		// Create contextmenu
		contextMenu = new Menu(getShell(), SWT.POP_UP);
		// The items are rebuilt each time the menu is shown, so their enabled state matches the
		// selection at that moment.
		contextMenu.addMenuListener(new MenuAdapter() {
			public void menuShown(MenuEvent e) {
				updateContextMenu();
			}
		});
		podcastSelector.getPodcastList().setMenu(contextMenu);

		layoutPane();
		updateSideTab();
	}

	// Forms
	// -------------------------------------------------------------

	/**
	 * Construct and fill SideTab
	 */
	protected void fillSideTab() {
		// Construct a sidetab
		if (getSideTab() == null) {
			// Creates the side tab when none exists, so the getSideTab calls below do not return
			// null.
			addSideTab(170, 2);

		}
		Composite paneSide = new Composite(getSideTab().getParentForControls(false), SWT.NONE);
		Skinner.getInstance().skinThis(".sideitem", paneSide);
		podCategories = new PodcastCategories(this, getSideTab());
		podCategories.setControl(paneSide);
		podCategories.createUI();
		getSideTab().addItem(podCategories, podCategories.getTitle(), null, -1);
		// Tree selection goes through the same selectionChange as list selection, so delete can
		// follow whichever control has focus.
		podCategories.getTree().addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				selectionChange();
			}
		});
	}

	public boolean canClose() {
		return true;
	}

	public void close() {
		// Gives the selector a chance to save its state when the pane closes.
		podcastSelector.saveIfNeeded();
	}

	protected void initParameters(Hashtable<String, String> params) {
		;
	}

	public void changeLanguage() {
		podcastSelector.changeLanguage();
	}

	public void onTabSwitch() {
		// The first switch to this tab selects the first category, e.g. categories ["A","B"]
		// selects "A". With no categories nothing is selected, but initialized is still set, so
		// this is never retried.
		if (!initialized) {
			Vector cats = podcastSelector.getCategories();
			if (cats.size() > 0) {
				podcastSelector.selectCategories(new String[] { (String)cats.get(0) });
			}
			initialized = true;
		}

		// Action refresh
		selectionChange();
	}

	public Composite getPaneContent() {
		return compMain;
	}

	/**
	 * The selection has changed.
	 */
	public void selectionChange() {
		// podcastLoaded becomes true as soon as one selected podcast is loaded and not in error,
		// and the loop stops there. For example, [loaded with error, loaded ok] gives false and
		// then true.
		Vector listSelect = podcastSelector.getSelectedPodcasts();
		boolean podcastLoaded = false;
		for (Iterator iter = listSelect.iterator(); iter.hasNext() && !podcastLoaded;) {
			PodcastReference pdc = (PodcastReference)iter.next();
			podcastLoaded |= pdc.isLoaded() && !pdc.isError();
		}

		// podCategories stays null until fillSideTab runs, and until then the tree counts as
		// unfocused.
		boolean treeHasFocus = podCategories != null && podCategories.hasFocus();
		boolean listHasFocus = podcastSelector.getPodcastList().isFocusControl();
		// Delete is first enabled by focus alone and then narrowed. Tree focus needs a selected
		// category; list focus needs a selected podcast. If both report focus, the list check runs
		// last and decides.
		getActiveAction().setDeleteEnabled(treeHasFocus || listHasFocus);

		if (treeHasFocus) {
			Vector listCat = podcastSelector.getSelectedCategories();
			getActiveAction().setDeleteEnabled(listCat.size() > 0);
		}
		if (listHasFocus) {
			getActiveAction().setDeleteEnabled(listSelect.size() > 0);
		}

		// Add to wallet needs list focus and a loaded podcast. Properties also needs exactly one
		// podcast selected.
		if (getActiveAction() instanceof PodcastSelectorActiveAction) {
			((PodcastSelectorActiveAction)getActiveAction()).setAddToWalletEnabled(podcastLoaded && listHasFocus);
			((PodcastSelectorActiveAction)getActiveAction()).setPropertiesEnabled(podcastLoaded && listHasFocus && listSelect.size() == 1);
		}

		getTopUI().selectionChange(getActiveAction());
	}

	public void playerPause() {
		;
	}

	public void playerPlay() {
		;
	}

	public void playerStop() {
		;
	}

	public void changeDevice(String newDeviceID) {
		;
	}

	public void changeDisk() {
		;
	}

	public void selectAll() {
		;
	}

// -------------------------- OTHER METHODS --------------------------

	public IMainMenuPart getMainMenuPart() {
		return null;
	}

	/**
	 * Launch the selected podcasts to wallet
	 */
	public void launchAddPodcastsToWallet() {
		// The selected podcasts are read when the task executes. Each add goes through syncExec,
		// so the wallet and widget calls run on the display thread and the task waits for each
		// one.
		AbstractProgressTask task = new AbstractProgressTask() {
			protected void execute() {
				Vector listFli = podcastSelector.getSelectedPodcasts();

				// Init progress dialog
				setProgressMax(listFli.size());
				progress(0, 0, 2);

				for (Iterator iter = listFli.iterator(); iter.hasNext();) {
					// Checked before each podcast; an interrupt stops the loop, and podcasts
					// already added stay in the wallet.
					if (isInterrupted()) {
						return;
					}

					final PodcastReference pdc = (PodcastReference)iter.next();
					// Podcasts in error, or a disposed shell, are skipped without advancing the
					// progress count.
					if (!pdc.isError() && !getShell().isDisposed()) {
						getShell().getDisplay().syncExec(new Runnable() {
							public void run() {
								addPodcastToWallet(pdc);
								progressInc(1);
							}
						});
					}
				}
				progress(0, 100, 6);
			}
		};

		ProgressDialog dialog = new ProgressDialog(getShell(), LocaleMessageManager.getInstance().getMessage("$ui.AddingPodcasts"), task);
		dialog.open();
	}

	/**
	 * Launch the given podcast to wallet
	 */
	public void launchAddPodcastToWallet(final PodcastReference podRef) {
		// The same flow as launchAddPodcastsToWallet for one given podcast, with the progress
		// maximum fixed at 1.
		AbstractProgressTask task = new AbstractProgressTask() {
			protected void execute() {
				// Init progress dialog
				setProgressMax(1);
				progress(0, 0, 2);

				if (!podRef.isError() && !getShell().isDisposed()) {
					getShell().getDisplay().syncExec(new Runnable() {
						public void run() {
							addPodcastToWallet(podRef);
							progressInc(1);
						}
					});
				}

				progress(0, 100, 6);
			}
		};

		ProgressDialog dialog = new ProgressDialog(getShell(), LocaleMessageManager.getInstance().getMessage("$ui.AddingPodcasts"), task);
		dialog.open();
	}

	/**
	 * Adds the podcast to wallet.
	 *
	 * @param pdc
	 * 		the podcast to add
	 */
	private void addPodcastToWallet(PodcastReference pdc) {
		// With no flow of id "1" the method returns silently, so nothing is added and no error is
		// shown.
		FlowReference flow = getTopUI().getAllRepo().getFlowRepository().getFlowById(PODCASTFLOWID);
		if (flow == null) {
			return;
		}
		// The new flow is built from the template flow and then gets the podcast's title as its
		// name and its RSS URL as its parameter.
		FlowReference fliPod = new FlowReference(flow);
		fliPod.setName(pdc.getTitle());
		fliPod.setParameter(pdc.getRssURL());
		fliPod.setCategory(pdc.getCategory());

		String explicit = pdc.getExplicit();
		if (explicit != null) {
			// Only the exact, case-sensitive string "yes" gives true, so "Yes" gives false. A null
			// value leaves the flag as the template set it.
			fliPod.setExplicit((explicit.compareTo("yes") == 0));
		}
		fliPod.setDate(pdc.getDate());
		getTopUI().getWalletEditor().addNewFlow(fliPod);
	}

	/**
	 * Return the podcastSelector.
	 *
	 * @return PodcastSelector
	 */
	public PodcastSelector getPodcastSelector() {
		return podcastSelector;
	}

	/**
	 * Update the context menu
	 */
	private void updateContextMenu() {
		if (contextMenu != null) {
			// Old items are disposed before new ones are added, so items do not pile up each time
			// the menu opens.
			MenuItem[] items = contextMenu.getItems();
			for (int i = 0; i < items.length; i++) {
				items[i].dispose();
			}
		}
		Vector selList = podcastSelector.getSelectedPodcasts();
		boolean loaded = false;
		if (selList != null) {
			// Uses the same "any selected podcast loaded and not in error" rule as
			// selectionChange.
			for (Iterator iterator = selList.iterator(); iterator.hasNext() && !loaded;) {
				PodcastReference pdc = (PodcastReference)iterator.next();
				loaded |= pdc.isLoaded() && !pdc.isError();
			}
		}
		MenuItem item;

		// Add to wallet
		item = new MenuItem(contextMenu, SWT.PUSH);
		UIUtil.setMenuItemTextAccel(item, "$ui.AddToWallet", SWT.NONE);
		item.setImage(UIUtil.getIcon(contextMenu.getDisplay(), "16-addtowallet.png"));
		item.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				getTopUI().switchTab("WALLET", null);
				launchAddPodcastsToWallet();
			}
		});
		item.setEnabled(loaded);
		// Del
		item = new MenuItem(contextMenu, SWT.PUSH);
		UIUtil.setMenuItemTextAccel(item, "$ui.DelButton", UIConstant.ACCEL_DEL);
		item.setImage(UIUtil.getIcon(contextMenu.getDisplay(), "16-delete.png"));
		item.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				podcastSelector.delSelectedPodcasts();
			}
		});
		// Delete only needs a non-empty selection, even if no podcast is loaded.
		item.setEnabled(selList.size() > 0);

		// Details
		item = new MenuItem(contextMenu, SWT.PUSH);
		UIUtil.setMenuItemTextAccel(item, "$ui.DetailsButton", SWT.NONE);
		item.setImage(UIUtil.getIcon(contextMenu.getDisplay(), "16-properties.png"));
		item.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				podcastSelector.openPodcastDetails();
			}
		});
		// Details needs exactly one selected podcast, and that podcast must be loaded.
		item.setEnabled(loaded && selList.size() == 1);
	}

	public void deleteCurrent() {
		// The selection has just changed, so the action states are recomputed.
		getPodcastSelector().delSelection();
		selectionChange();
	}

	public void renameCurrent() {
		;
	}

	public void refreshCurrent() {
		;
	}

	public boolean isAllowed() {
		// The pane is allowed only when the podcasts-tab feature is present.
		return SystemProperties.getInstance().hasFeaturePodcastsTab();
	}

	public void copyCurrent() {
		;

	}

	public void pasteClipboard() {
		;

	}

	public void search() {
		podcastSelector.showFilter(true);
		// Focus moves to the filter field, so the following selectionChange sees the list without
		// focus and disables add-to-wallet and properties.
		podcastSelector.getSearchFilter().setFocus();
		selectionChange();
	}

	public boolean isSideTabVisible() {
		return sideTabVisible;
	}

	public void setSideTabVisible(boolean sideTabVisible) {
		// Only stores the flag; getter calls read it back.
		this.sideTabVisible = sideTabVisible;
	}

	public String getWalletId() {
		return null;
	}

}
