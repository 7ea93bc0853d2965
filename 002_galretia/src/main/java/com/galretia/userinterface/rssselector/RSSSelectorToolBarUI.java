/*
 * Builds the toolbar for the RSS selector pane and keeps its buttons in step with the pane's
 * selection state. The buttons are an add-to-wallet button, a group to add, delete or show details
 * of feeds, and an optional check button that shows or hides the search filter. Every button
 * handler calls back into the RSSSelectorUI passed to the constructor. Later, selectionChange
 * receives the active action and enables or disables buttons, skipping items that were never
 * created or are already disposed. Whether the search button exists is fixed by searchControls,
 * which populateToolBar reads when it runs.
 */
package com.galretia.userinterface.rssselector;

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

public final class RSSSelectorToolBarUI extends AbstractToolBarUI
{
	/**
	 * Owning pane; every button handler and the enable logic in selectionChange go through it.
	 */
	private RSSSelectorUI	rssSelectorUI;
	private ToolItem		itemAddToWallet;
	private ToolItem		itemAddToRepo;
	private ToolItem		itemRemoveFromRepo;
	private ToolItem		itemProperties;
	private ToolItem		itemSearch;
	/**
	 * Overwritten in the constructor from the search feature flag; it only takes effect if set
	 * before populateToolBar runs.
	 */
	private boolean 		searchControls = true;
	
    public RSSSelectorToolBarUI(MainEditorUI topUI, RSSSelectorUI rssSelectorUI)
	{
		super(topUI, rssSelectorUI);
		
		this.rssSelectorUI = rssSelectorUI;
		
		setPlayerControls(false);
		
		setDeviceSelelectorControls(true);
		
		searchControls = SystemProperties.getInstance().hasFeatureSearchSwitchable();
	}

	private void createProcessElement(ToolBar toolbar)
	{
		itemAddToWallet = new ToolItem(toolbar, SWT.PUSH);
		itemAddToWallet.setImage(UIUtil.blendIcon(toolbar, "24-addtowallet.png"));
		itemAddToWallet.setDisabledImage(UIUtil.blendIcon(toolbar, "24-addtowallet-disabled.png"));
		UIUtil.setHotImage(toolbar, itemAddToWallet, "24-addtowallet-hot.png");
		itemAddToWallet.setToolTipText(LocaleMessageManager.getInstance().getMessage("$ui.AddToWallet"));
		// Switches to the WALLET tab first, then runs the pane's add routine, which adds every
		// selected feed inside a progress dialog.
		itemAddToWallet.addSelectionListener(new SelectionAdapter()
			{
				@Override
				public void widgetSelected(SelectionEvent evt)
				{
					getTopUI().switchTab("WALLET", null);
					rssSelectorUI.addRSSToWallet();		
				}
			});
	}
	
	private void createManagementElement(ToolBar toolbar)
	{
		// The add button has no disabled image and selectionChange never disables it; it opens the
		// add dialog with an empty initial value.
		itemAddToRepo = new ToolItem(toolbar, SWT.PUSH);
		itemAddToRepo.setImage(UIUtil.blendIcon(toolbar, "24-addrss.png"));
		UIUtil.setHotImage(toolbar, itemAddToRepo, "24-addrss-hot.png");
		itemAddToRepo.setToolTipText(LocaleMessageManager.getInstance().getMessage("$ui.AddRSS"));
		itemAddToRepo.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent evt)
			{
				rssSelectorUI.getRSSSelector().openAddDialog("");	
			}
		});
		// Delete goes through the pane's deleteCurrent, which also recomputes the button states
		// afterwards.
		itemRemoveFromRepo = new ToolItem(toolbar, SWT.PUSH);
		itemRemoveFromRepo.setImage(UIUtil.blendIcon(toolbar, "24-delete.png"));
		itemRemoveFromRepo.setDisabledImage(UIUtil.blendIcon(toolbar, "24-delete-disabled.png"));
		UIUtil.setHotImage(toolbar, itemRemoveFromRepo, "24-delete-hot.png");
		itemRemoveFromRepo.setToolTipText(LocaleMessageManager.getInstance().getMessage("$ui.Delete"));
		itemRemoveFromRepo.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent evt)
			{
				rssSelectorUI.deleteCurrent();
			}
		});
		itemProperties = new ToolItem(toolbar, SWT.PUSH);
		itemProperties.setImage(UIUtil.blendIcon(toolbar, "24-properties.png"));
		itemProperties.setDisabledImage(UIUtil.blendIcon(toolbar, "24-properties-disabled.png"));
		UIUtil.setHotImage(toolbar, itemProperties, "24-properties-hot.png");
		itemProperties.setToolTipText(LocaleMessageManager.getInstance().getMessage("$ui.Details"));
		itemProperties.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent evt)
			{
				rssSelectorUI.getRSSSelector().openRSSDetails();					
			}
		});
	}

	/**
	 * Order on the bar: the wallet button, a separator, the management group, then a separator and
	 * the search button only when search controls are on.
	 */
	@Override
	public void populateToolBar(ToolBar bar)
	{
		createProcessElement(bar);
		addSeparator(bar);
		createManagementElement(bar);
		if (this.searchControls) {
			addSeparator(bar);
			// A CHECK item keeps a pressed state, which the listener below reads to decide whether
			// to open or close the filter.
			itemSearch = new ToolItem(bar, SWT.CHECK);
			itemSearch.setImage(UIUtil.blendIcon(bar, "24-search.png"));
			UIUtil.setHotImage(bar, itemSearch, "24-search-hot.png");
			itemSearch.setToolTipText(LocaleMessageManager.getInstance().getMessage("$ui.SearchMenu"));
			itemSearch.addSelectionListener(new SelectionAdapter()
				{
				@Override
				public void widgetSelected(SelectionEvent evt)
				{
					// Checked calls search(), which shows the filter and focuses it; unchecked
					// hides the filter.
					if (itemSearch.getSelection()) {
						rssSelectorUI.search();
					}
					else {
						rssSelectorUI.getRSSSelector().showFilter(false);
					}
					
				}				
			});
		}
	}

	/**
	 * Only actions whose source tab is this pane update the RSS-specific buttons; the common bar
	 * is refreshed for every action.
	 */
	@Override
	public void selectionChange(AbstractActiveAction activeAction)
	{
		if (activeAction instanceof RSSSelectorActiveAction && activeAction.getSourceTab() == rssSelectorUI)
		{
			// update buttons
			selectionChange((RSSSelectorActiveAction) activeAction);
		}

		selectionChangeCommonBar(activeAction);
	}

	/**
	 * Each item is null-checked because itemSearch stays null when search controls are off; the
	 * search state comes from the selector's filter visibility, not from the action.
	 */
	private void selectionChange(RSSSelectorActiveAction activeAction)
	{
		if (itemAddToWallet != null && !itemAddToWallet.isDisposed())
		{
			itemAddToWallet.setEnabled(activeAction.isAddToWalletEnabled());
		}
		
		if (itemRemoveFromRepo != null && !itemRemoveFromRepo.isDisposed())
		{
			itemRemoveFromRepo.setEnabled(activeAction.isDeleteEnabled());
		}
		if (itemSearch != null && !itemSearch.isDisposed())
		{
			itemSearch.setSelection(rssSelectorUI.getRSSSelector().isShowFilter());
		}
	}
}
