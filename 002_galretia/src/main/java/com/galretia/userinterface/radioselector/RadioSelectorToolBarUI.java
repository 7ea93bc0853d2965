package com.galretia.userinterface.radioselector;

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
 * This class is the tool bar for the Radio selector.
 */

public final class RadioSelectorToolBarUI extends AbstractToolBarUI {

	/** The radio selector itself. */
	private RadioSelectorUI radioSelectorUI = null;

	/** Add button. */
	private ToolItem itemAddToRepo = null;
	/** Remove button. */
	private ToolItem itemRemoveFromRepo = null;
	/** Properties button. */
	private ToolItem itemProperties = null;

	/** Search. */
	private ToolItem itemSearch = null;

	/** The search controls. */
	private boolean searchControls = true;

	/**
	 * Constructor with parent UI and tab.
	 * 
	 * @param parentUI
	 *            The main editor UI
	 * @param tab
	 *            The radio selector tab that uses this tool bar
	 */
	public RadioSelectorToolBarUI(MainEditorUI parentUI, RadioSelectorUI tab) {
		super(parentUI, tab);

		// Kept with its RadioSelectorUI type so the listeners can reach getRadioSelector, search
		// and deleteCurrent.
		radioSelectorUI = tab;

		// Default selections
		setPlayerControls(true);
		setDeviceSelelectorControls(true);

		// When this is false, populateToolBar never creates itemSearch, and it stays null.
		searchControls = SystemProperties.getInstance().hasFeatureSearchSwitchable();
	}

	/**
	 * Creates the tool bar elements for radio management : add, delete, properties.
	 */
	private void createManagementElement(ToolBar parent) {
		/* Add to repository */
		itemAddToRepo = new ToolItem(parent, SWT.PUSH);
		itemAddToRepo.setImage(UIUtil.blendIcon(parent, "24-addradio.png"));
		UIUtil.setHotImage(parent, itemAddToRepo, "24-addradio-hot.png");
		itemAddToRepo.setToolTipText(LocaleMessageManager.getInstance().getMessage("$ui.AddRadio"));//$NON-NLS-1$
		itemAddToRepo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				radioSelectorUI.getRadioSelector().openAddDialog("");
			}
		});

		/* Remove from repository */
		itemRemoveFromRepo = new ToolItem(parent, SWT.PUSH);
		itemRemoveFromRepo.setImage(UIUtil.blendIcon(parent, "24-delete.png"));//$NON-NLS-1$
		itemRemoveFromRepo.setDisabledImage(UIUtil.blendIcon(parent, "24-delete-disabled.png"));
		UIUtil.setHotImage(parent, itemRemoveFromRepo, "24-delete-hot.png");//$NON-NLS-1$
		itemRemoveFromRepo.setToolTipText(LocaleMessageManager.getInstance().getMessage("$ui.Delete"));//$NON-NLS-1$
		itemRemoveFromRepo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				radioSelectorUI.deleteCurrent();
			}
		});

		/* Properties */
		itemProperties = new ToolItem(parent, SWT.PUSH);
		itemProperties.setImage(UIUtil.blendIcon(parent, "24-properties.png"));//$NON-NLS-1$
		itemProperties.setDisabledImage(UIUtil.blendIcon(parent, "24-properties-disabled.png"));
		UIUtil.setHotImage(parent, itemProperties, "24-properties-hot.png");//$NON-NLS-1$
		itemProperties.setToolTipText(LocaleMessageManager.getInstance().getMessage("$ui.Details"));//$NON-NLS-1$
		itemProperties.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				radioSelectorUI.getRadioSelector().openRadioDetails();
			}
		});

	}

	/**
	 * Populate the tool bar.
	 * 
	 * @see com.galretia.userinterface.uimain.AbstractToolBarUI#populateToolBar(org.eclipse.swt.widgets.ToolBar)
	 */
	@Override
	public void populateToolBar(ToolBar parent) {
		createManagementElement(parent);

		if (searchControls) {
			addSeparator(parent);

			itemSearch = new ToolItem(parent, SWT.CHECK);
			itemSearch.setImage(UIUtil.blendIcon(parent, "24-search.png"));
			UIUtil.setHotImage(parent, itemSearch, "24-search-hot.png");
			itemSearch.setToolTipText(LocaleMessageManager.getInstance().getMessage("$ui.SearchMenu"));
			itemSearch.addSelectionListener(new SelectionAdapter() {
				/** {@inheritDoc} */
				@Override
				public void widgetSelected(SelectionEvent e) {
					// This is a CHECK item, so its new state picks the action: checked opens the
					// search filter, unchecked hides it.
					if (itemSearch.getSelection()) {
						radioSelectorUI.search();
					} else {
						radioSelectorUI.getRadioSelector().showFilter(false);
					}
				}
			});
		}
	}

	/**
	 * An element has been selected in the structure view.
	 * 
	 * @param action
	 *            The active action
	 */
	@Override
	public void selectionChange(AbstractActiveAction action) {

		// Radio-specific buttons react only to this tab's own RadioSelectorActiveAction. The
		// common bar is updated for every action.
		if (action instanceof RadioSelectorActiveAction
				&& action.getSourceTab() == radioSelectorUI) {
			selectionChange((RadioSelectorActiveAction) action);
		}
		selectionChangeCommonBar(action);
	}

	/**
	 * An element has been selected in the structure view.
	 * 
	 * @param action
	 *            The active action
	 */
	private void selectionChange(RadioSelectorActiveAction action) {

		// Each item may still be null if populateToolBar has not run, or may already be disposed.
		// Such items are skipped.
		if (itemRemoveFromRepo != null && !itemRemoveFromRepo.isDisposed()) {
			itemRemoveFromRepo.setEnabled(action.isDeleteEnabled());
		}

		if (itemProperties != null && !itemProperties.isDisposed()) {
			itemProperties.setEnabled(action.isPropertiesEnabled());
		}

		// itemSearch is null when the search feature flag was off at construction.
		if (itemSearch != null && !itemSearch.isDisposed()) {
			// The toggle mirrors the real filter visibility, so it stays correct when the filter
			// is shown or hidden from elsewhere.
			itemSearch.setSelection(radioSelectorUI.getRadioSelector().isShowFilter());
		}

	}

}
