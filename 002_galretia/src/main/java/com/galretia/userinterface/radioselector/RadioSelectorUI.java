package com.galretia.userinterface.radioselector;

import com.galretia.persistentmodel.RadioReference;
import com.galretia.persistentmodel.medias.MediaReference;
import com.galretia.persistentmodel.medias.MediaReferenceFactory;
import com.galretia.userinterface.uimain.IMainMenuPart;
import com.galretia.userinterface.uimain.MainEditorUI;
import com.galretia.userinterface.uimain.MainPane;
import com.galretia.userinterface.util.Skinner;
import com.galretia.userinterface.util.UIConstant;
import com.galretia.userinterface.util.UIUtil;
import com.galretia.utils.SystemProperties;

import java.util.Hashtable;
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

/** The radio selector UI.
 */

public final class RadioSelectorUI extends MainPane {
	
	protected static final String RADIOFLOWID = "1"; //$NON-NLS-1$

		/** true if components initialized. */
		private boolean initialized = false;

		/** The radio selector. */
		private RadioSelector radioSelector = null;

		/** The context menu. */
		private Menu contextMenu = null;

		/** The visible area. */
		private Composite compMain = null;

		/** Categories of radio. */
		private RadioCategories radioCategories = null;
	
	private boolean sideTabVisible=true;


	/** Constructs the radio selector UI.
	 */
	public RadioSelectorUI() {
	}

	/** Constructs the radio selector UI.
	 */
	public RadioSelectorUI(MainEditorUI topUI, Composite parent) {

		super(topUI, parent);
		// radioSelector is created here. The no-argument constructor does not call initObjects, so
		// it leaves radioSelector null.
		initObjects();
	}

	/** Init objects.
	 */
	@Override
	public void initObjects() {
		RadioSelectorActiveAction action = new RadioSelectorActiveAction(this);

		radioSelector = new RadioSelector();
		radioSelector.setParentUI(this);
		radioSelector.setMultiSelect(true);

		setActiveAction(action);
	}

	/** {@inheritDoc} */
	@Override
	public void mainInterface(boolean showToolBar) {

		getParent().setLayout(new FormLayout());

		// The selector's own category tree is hidden; fillSideTab shows categories in the side tab
		// through RadioCategories.
		radioSelector.setShowCategoryTree(false);

	    addDefaultSideTabIfNeeded(170, 2);

		if (showToolBar) {
			addToolbarUI(new RadioSelectorToolBarUI(getTopUI(), this));
		}

		compMain = new Composite(getParent(), SWT.NONE);
		Skinner.getInstance().skinThis("radioselector", compMain);
		radioSelector.createUI(compMain);

		radioSelector.getRadioList().addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				selectionChange();
			}
		});
		radioSelector.getRadioList().addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDoubleClick(MouseEvent e) {
				// Double-click plays only when play is enabled, which needs exactly one radio
				// selected with focus on the list.
				if (getActiveAction().isPlayEnabled()) {
					playerPlay();
				}
			}
		});

		contextMenu = new Menu(getShell(), SWT.POP_UP);
		contextMenu.addMenuListener(new MenuAdapter() {
			@Override
			public void menuShown(MenuEvent e) {
				// The menu is rebuilt each time it opens so its items match the current selection.
				updateContextMenu();
			}
		});
		radioSelector.getRadioList().setMenu(contextMenu);

		layoutPane();

	    // Display the side tab
	    updateSideTab();
	}


	@Override
	protected void fillSideTab() {

	    // The side tab may not exist yet when this runs, so it is created here with the same width
	    // and value as in mainInterface.
	    if (getSideTab() == null) {
	        addSideTab(170, 2);
	    }

	    Composite comp = new Composite(getSideTab().getParentForControls(false), SWT.NONE);
	    Skinner.getInstance().skinThis(".sideitem", comp);

	    radioCategories = new RadioCategories(this, getSideTab());
	    radioCategories.setControl(comp);
	    radioCategories.createUI();
	    getSideTab().addItem(radioCategories, radioCategories.getTitle(), null, -1);

	    radioCategories.getTree().addSelectionListener(new SelectionAdapter() {
	        @Override
	        public void widgetSelected(SelectionEvent e) {
	            selectionChange();
	        }
	    });
	}


	/** Returns the current selected resources. */
	private Vector<RadioReference> getSelectedRadios() {
		return radioSelector.getSelectedRadios();
	}

	/** Tells if we can close this. */
	@Override
	public boolean canClose() {
		return true;
	}

	/** Closes this radio selector, saving if needed. */
	@Override
	public void close() {
		radioSelector.saveIfNeeded();
	}

	/** Inits this radio selector from some parameters.
	 */
	@Override
	protected void initParameters(Hashtable<String, String> parameters) {
		// NOP
	}

	/** Sets all the labels accordingly to locale. */
	@Override
	public void changeLanguage() {
		radioSelector.changeLanguage();
	}

	/** Called when the UI tab will be activated. */
	@Override
	public void onTabSwitch() {
		// Only the first activation selects the first category. Later switches keep the user's
		// choice. An empty category list selects nothing.
		if (!initialized) {
		    // Select the first category
		    Vector categs = radioSelector.getCategories();
		    if (categs.size() > 0) {
		        radioSelector.selectCategories(new String[] {(String) categs.get(0)});
		    }		    
			initialized = true;
		}
		selectionChange();
	}

	/** Returns the main visible area content. */
	@Override
	public Composite getPaneContent() {
		return compMain;
	}

	/** Called when selection has changed. */
	@Override
	public void selectionChange() {
		// Retrieve the selected radios
		Vector radios = radioSelector.getSelectedRadios();

		// radioCategories stays null until fillSideTab has run.
		boolean categ = radioCategories != null
				&& radioCategories.getTree().isFocusControl();
		boolean rad = radioSelector.getRadioList().isFocusControl();

		// Update the active action
		getActiveAction().setDeleteEnabled(categ || rad);
		if (categ) {
		    String[] cats = radioCategories.getSelectedCategs();
		    getActiveAction().setDeleteEnabled(cats.length > 0);
		}
        if (rad) {
            getActiveAction().setDeleteEnabled(radios.size() > 0);
        }
		// Play and properties need exactly one radio and list focus. A selection made in the
		// category tree leaves both off.
		getActiveAction().setPlayEnabled(radios.size() == 1 && rad);
		if (getActiveAction() instanceof RadioSelectorActiveAction) {
			((RadioSelectorActiveAction) getActiveAction())
					.setPropertiesEnabled(radios.size() == 1 && rad);
		}

		// Update the top UI accordingly
		getTopUI().selectionChange(getActiveAction());
	}

	/** Player play or resume. */
	@Override
	public void playerPlay() {
		// Retrieve the selection
		Vector radios = getSelectedRadios();
		if (radios.size() == 1) {
			RadioReference rad = (RadioReference) radios.get(0);
			MediaReference mi =
					new MediaReferenceFactory().newMediaReference(rad);
			getTopUI().getMPlayer().play(mi);
		}
	}

	/** Player pause. */
	@Override
	public void playerPause() {
		// NOP
	}

	/** Player stop. */
	@Override
	public void playerStop() {
		// NOP
	}

	/** Change device. */
	@Override
	public void changeDevice(final String peerId) {
		// NOP
	}

	/** Change disk. */
	@Override
	public void changeDisk() {
		// NOP
	}

	/** Select all. */
	@Override
	public void selectAll() {
		// NOP
	}

	/** Returns the menu part.
	 */
	@Override
	public IMainMenuPart getMainMenuPart() {
		// No items
		return null;
	}

	public RadioSelector getRadioSelector() {
		return radioSelector;
	}

	/** Update the context menu. */
	private void updateContextMenu() {

		if (contextMenu != null) {
			// Old items are disposed before the menu is filled again; otherwise items would pile
			// up on every opening.
			MenuItem items[] = contextMenu.getItems();
			for (int i = 0; i < items.length; i++) {
				items[i].dispose();
			}
		}

		// Populate the context menu
		Vector radios = getSelectedRadios();
		MenuItem mi;

		// Play items and their separator appear only for a single selected radio.
		if (radios.size() == 1) {
			addPlayItems(contextMenu);
			new MenuItem(contextMenu, SWT.SEPARATOR);
		}

		mi = new MenuItem(contextMenu, SWT.PUSH);
		UIUtil.setMenuItemTextAccel(mi, "$ui.DelButton", UIConstant.ACCEL_DEL);
		mi.setImage(UIUtil.getIcon(contextMenu.getDisplay(), "16-delete.png"));
		mi.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				RadioSelectorUI.this.radioSelector.delSelectedRadios();
			}
		});
		// Delete is allowed for any non-empty selection, but details only for exactly one radio.
		mi.setEnabled(radios.size() > 0);

		mi = new MenuItem(contextMenu, SWT.PUSH);
		UIUtil.setMenuItemTextAccel(mi, "$ui.DetailsButton", 0);
		mi.setImage(UIUtil.getIcon(contextMenu.getDisplay(),
				"16-properties.png"));
		mi.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				RadioSelectorUI.this.radioSelector.openRadioDetails();
			}
		});
		mi.setEnabled(radios.size() == 1);

	}

	/** Add playing context menu items. */
	protected void addPlayItems(Menu menu) {
		MenuItem mi;
		mi = new MenuItem(menu, SWT.PUSH);
		UIUtil.setMenuItemTextAccel(mi, "$ui.Play", 0);
		mi.setImage(UIUtil.getIcon(menu.getDisplay(), "16-play.png"));
		mi.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				playerPlay();
			}
		});
		// Follows the active action, which also requires focus on the radio list, not just a
		// single selection.
		mi.setEnabled(getActiveAction().isPlayEnabled());
	}

	/** Delete the current selection. */
	@Override
	public void deleteCurrent() {
		getRadioSelector().delSelection();
		// Refreshes button states after the deleted items leave the selection.
		selectionChange();
	}

	/** Rename the current selection. */
	@Override
	public void renameCurrent() {
		// NOP
	}

	/** Refresh current. */
	@Override
	public void refreshCurrent() {
		// NOP
	}

	/** Tells if allowed.
	 */
	@Override
	public boolean isAllowed() {
		return SystemProperties.getInstance().hasFeatureRadioTab();
	}

	/** Copy the current selection. */
	@Override
	public void copyCurrent() {
		// NOP
	}

	/** Paste the content from clipboard. */
	@Override
	public void pasteClipboard() {
		// NOP
	}

	/** Search. */
	@Override
	public void search() {
		radioSelector.showFilter(true);
		radioSelector.getSearchFilter().setFocus();
		// Focus has moved to the search filter, so the radio list no longer has focus here. The
		// toolbar toggle then picks up the shown filter.
		selectionChange();
	}

	/** Tells is the side tab is visible. */
	@Override
	public boolean isSideTabVisible() {
		return sideTabVisible;
	}

	/** Sets whether the side tab is visible. */
	@Override
	public void setSideTabVisible(boolean sideTabVisible) {
		this.sideTabVisible = sideTabVisible;
	}

	/* (non-Javadoc)
	 * @see com.galretia.userinterface.uimain.MainPane#getWalletId()
	 */
	@Override
	public String getWalletId() {
		return null;
	}

}
