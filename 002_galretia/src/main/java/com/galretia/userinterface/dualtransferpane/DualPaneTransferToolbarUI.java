/*
 * Builds the tool items of the dual transfer tab from flags that are fixed before populateToolBar
 * runs: rescan, a search toggle, a thumbnails toggle and an optional CD-rip button. The search and
 * thumbnail flags come from feature checks in the constructor, while CD rip needs
 * setCdRipControls(true). selectionChange updates the search and thumbnail items only for actions
 * owned by this tab, and refreshes the common bar for every action.
 */
package com.galretia.userinterface.dualtransferpane;

import com.galretia.userinterface.cdrip.CdRipDialog;
import com.galretia.userinterface.uimain.AbstractActiveAction;
import com.galretia.userinterface.uimain.AbstractToolBarUI;
import com.galretia.userinterface.uimain.MainEditorUI;
import com.galretia.userinterface.util.UIUtil;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.SystemProperties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * Dual pane Toolbar with add Ons
 * 
 */
public final class DualPaneTransferToolbarUI extends AbstractToolBarUI {

	private DualPaneTransferUI dualPaneUI;

	/**
	 * No setter for this flag appears here, so the rescan item is always built.
	 */
	private boolean rescanControls = true;

    private boolean searchControls = true;

	private boolean thumbnails = false;

	/**
	 * The CD-rip item appears only if this flag is set before populateToolBar and the CD-rip
	 * feature is also present.
	 */
	private boolean cdRipControls = false;

	/**
	 * Item fields stay null when their flag is off, so selectionChange checks them before use.
	 */
	private ToolItem itemRescan = null;

	private ToolItem itemSearch;

	private ToolItem itemList;

	private ToolItem itemCdRip;

	/**
	 * <code>DualPaneTransferToolbarUI</code> Constructor
	 */
	public DualPaneTransferToolbarUI(MainEditorUI topUI,
			DualPaneTransferUI dualPaneUI) {
		super(topUI, dualPaneUI);
		this.dualPaneUI = dualPaneUI;
		setDeviceSelelectorControls(true);
		// The search toggle exists only when the switchable-search feature is enabled.
		searchControls = SystemProperties.getInstance().hasFeatureSearchSwitchable();
		setPlayerControls(true);
		setThumbnailsControl(SystemProperties.getInstance().hasFeatureThumbnails());
        setTreeControls(SystemProperties.getInstance().hasFeatureSideTabSwitchable());

	}

	/**
	 * Creates all elements of the toolbar.
	 * 
	 * @param toolBar
	 *            the parent toolbar
	 */
	public void populateToolBar(ToolBar toolBar) {

		if (rescanControls) {
			addSeparatorIfNeeded(toolBar);
			createRescanElement(toolBar);
		}
	    if (searchControls) {
	        addSeparatorIfNeeded(toolBar);
	        itemSearch = new ToolItem(toolBar, SWT.CHECK);
	        itemSearch.setImage(UIUtil.getIcon(toolBar.getDisplay(),
	                "24-search.png"));
	        UIUtil.setHotImage(toolBar, itemSearch, "24-search-hot.png");
	        itemSearch.setToolTipText(LocaleMessageManager.getInstance()
	                .getMessage("$ui.SearchMenu"));
	        itemSearch.addSelectionListener(new SelectionAdapter() {
	            public void widgetSelected(SelectionEvent e) {
	                // The check state decides whether search is shown or hidden on both panes.
	                if (itemSearch.getSelection()) {
	                    dualPaneUI.searchBoth(true);
	                } else {
	                    dualPaneUI.searchBoth(false);
	                }
	            }
	        });
	    }
		if (thumbnails) {
			createThumbnailsControls(toolBar);
		}
		if (cdRipControls && SystemProperties.getInstance().hasFeatureCdRip()) {
			new ToolItem(toolBar, SWT.SEPARATOR);
			createCdRipControls(toolBar);
		}
	}

	/**
	 * @param toolBar
	 */
	protected void createRescanElement(ToolBar toolBar) {
		itemRescan = new ToolItem(toolBar, SWT.PUSH);
		itemRescan.setImage(UIUtil.getIcon(toolBar.getDisplay(),
				"24-refresh.png"));
		itemRescan.setDisabledImage(UIUtil.getIcon(toolBar.getDisplay(),
				"24-refresh-disabled.png"));
		UIUtil.setHotImage(toolBar, itemRescan, "24-refresh-hot.png");
		itemRescan.setToolTipText(LocaleMessageManager.getInstance()
				.getMessage("$ui.RescanFolders"));
		itemRescan.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				dualPaneUI.refreshCurrent();
			}
		});
	}

	/**
	 * @param toolBar
	 * 
	 */
	protected void createThumbnailsControls(ToolBar toolBar) {
		itemList = new ToolItem(toolBar, SWT.CHECK);
		// Starts checked; selectionChange later sets it to the inverse of the list visibility.
		itemList.setSelection(true);
		itemList.setImage(UIUtil.getIcon(toolBar.getDisplay(),
				"24-thumbnails.png"));
		UIUtil.setHotImage(toolBar, itemList, "24-thumbnails-hot.png");
		itemList.setToolTipText(LocaleMessageManager.getInstance().getMessage(
				"$ui.Thumbnails"));
		itemList.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				dualPaneUI.toggleList();
			}
		});

	}

	public void setThumbnailsControl(boolean thumbnails) {
		this.thumbnails = thumbnails;
	}

	/**
	 * @param toolBar
	 */
	protected void createCdRipControls(ToolBar toolBar) {
		itemCdRip = new ToolItem(toolBar, SWT.PUSH);
		itemCdRip.setImage(UIUtil.getIcon(toolBar.getDisplay(),
				"24-cdrip.png"));
		UIUtil.setHotImage(toolBar, itemCdRip, "24-cdrip-hot.png");
		itemCdRip.setToolTipText(LocaleMessageManager.getInstance()
				.getMessage("$ui.CdRip"));
		itemCdRip.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				// The item is disabled for the whole open() call and re-enabled afterwards, unless
				// the toolbar has been disposed by then.
				itemCdRip.setEnabled(false);
				CdRipDialog dialog = new CdRipDialog(getTopUI().getShell(),
						getTopUI());
				dialog.setNoTopWindow(false);
				dialog.open();
				if (!itemCdRip.isDisposed())
					itemCdRip.setEnabled(true);
			}
		});
	}

	/***************************************************************************
	 * Selection change EVENT
	 * 
	 * @param action
	 *            the active action
	 */
	public void selectionChange(AbstractActiveAction action) {
		// Only actions whose source tab is this dual pane update the tab-specific items.
		if (action instanceof DualPaneTransferActiveAction
				&& action.getSourceTab() == dualPaneUI) {
			selectionChange((DualPaneTransferActiveAction) action);
		}
		selectionChangeCommonBar(action);
	}

	public void selectionChange(DualPaneTransferActiveAction action) {
        if (itemSearch != null && !itemSearch.isDisposed()) {
            itemSearch.setEnabled(action.isSearchEnabled());
            itemSearch.setSelection(dualPaneUI.isSearchVisible());
        }
		if (itemList != null && !itemList.isDisposed()) {
			itemList.setEnabled(action.isThumbsEnabled());
			// Checked means the list is hidden, which matches the header's thumbnails button.
			itemList.setSelection(!dualPaneUI.isListVisible());
		}
	}

	/**
	 * @return Returns the cdRip flag.
	 */
	public boolean isCdRipControls() {
		return cdRipControls;
	}

	/**
	 * @param cdRipControls
	 *            The cdRip flag to set.
	 */
	public void setCdRipControls(boolean cdRipControls) {
		this.cdRipControls = cdRipControls;
	}
}
