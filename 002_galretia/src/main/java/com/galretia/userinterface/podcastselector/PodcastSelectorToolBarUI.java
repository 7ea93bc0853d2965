/*
 * Builds the toolbar of the podcast selector view and keeps its buttons in step with that view's
 * selection. populateToolBar adds an add-to-wallet button, a separator, then add, delete and
 * details buttons, and, when search is switchable, another separator and a search toggle. Each
 * button forwards to the PodcastSelectorUI given to the constructor or to its podcast selector.
 * selectionChange updates the buttons from a PodcastSelectorActiveAction raised by that same view,
 * and passes every action on to the common bar handling.
 */
package com.galretia.userinterface.podcastselector;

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
 * 
 * tool bar for podcast selector view
 *
 */
public final class PodcastSelectorToolBarUI extends AbstractToolBarUI {

    /**
     * The view the buttons act on, and the only source tab whose selection actions update them.
     */
    private PodcastSelectorUI podcastSelectorUI;

    private ToolItem itemAddToWallet;
    private ToolItem itemAddPodcast;
    private ToolItem itemRemoveFromRepo;
    private ToolItem itemProperties;
    private ToolItem itemSearch;

    /**
     * Replaced in the constructor by the feature setting; populateToolBar reads it to decide
     * whether to add the search toggle.
     */
    private boolean searchControls = true;

    /**
     * Populate window with podcast toolbar.
     * 
     * @param myShell
     *            Parent window
     * @param deviceSelectorUI
     *            associated podcast selector view
     */
    public PodcastSelectorToolBarUI(
            final MainEditorUI myShell,
            PodcastSelectorUI deviceSelectorUI) {
        super(myShell, deviceSelectorUI);
        this.podcastSelectorUI = deviceSelectorUI;
        setPlayerControls(false);
        setDeviceSelelectorControls(true);

		searchControls = SystemProperties.getInstance().hasFeatureSearchSwitchable();
    }

    /**
     * 
     * Process element of tool bar
     * 
     * @param toolBar
     *            tool bar
     */
    private void createProcessElement(final ToolBar toolBar) {
        itemAddToWallet = new ToolItem(toolBar, SWT.PUSH);
        itemAddToWallet.setImage(UIUtil.blendIcon(toolBar, "24-addtowallet.png")); //$NON-NLS-1$
        itemAddToWallet.setDisabledImage(UIUtil.blendIcon(toolBar,
                "24-addtowallet-disabled.png")); //$NON-NLS-1$
        UIUtil.setHotImage(toolBar, itemAddToWallet, "24-addtowallet-hot.png"); //$NON-NLS-1$
        itemAddToWallet.setToolTipText(LocaleMessageManager.getInstance().getMessage(
                "$ui.AddToWallet")); //$NON-NLS-1$
        itemAddToWallet.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(final SelectionEvent e) {
                // Brings the wallet tab to the front first, then starts adding the view's podcasts
                // to the wallet.
                getTopUI().switchTab("WALLET", null);
                podcastSelectorUI.launchAddPodcastsToWallet();
            }
        });

    }

    /**
     * 
     * Podcast management element of tool bar
     * 
     * @param toolBar
     *            tool bar
     */
    private void createManagementElement(final ToolBar toolBar) {
        // Unlike the other buttons, this one gets no disabled image, and selectionChange never
        // changes its enabled state.
        itemAddPodcast = new ToolItem(toolBar, SWT.PUSH);
        itemAddPodcast.setImage(UIUtil.blendIcon(toolBar, "24-addpodcast.png")); //$NON-NLS-1$
        UIUtil.setHotImage(toolBar, itemAddPodcast, "24-addpodcast-hot.png"); //$NON-NLS-1$
        itemAddPodcast.setToolTipText(LocaleMessageManager.getInstance().getMessage(
                "$ui.AddPodcast")); //$NON-NLS-1$
        // Opens the selector's add dialog with an empty string argument.
        itemAddPodcast.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                (podcastSelectorUI.getPodcastSelector()).openAddDialog("");
            }
        });

        itemRemoveFromRepo = new ToolItem(toolBar, SWT.PUSH);
        itemRemoveFromRepo.setImage(UIUtil.blendIcon(toolBar, "24-delete.png")); //$NON-NLS-1$
        itemRemoveFromRepo.setDisabledImage(UIUtil.blendIcon(toolBar,
                "24-delete-disabled.png")); //$NON-NLS-1$
        UIUtil.setHotImage(toolBar, itemRemoveFromRepo, "24-delete-hot.png"); //$NON-NLS-1$
        itemRemoveFromRepo.setToolTipText(LocaleMessageManager.getInstance().getMessage(
                "$ui.Delete")); //$NON-NLS-1$
        itemRemoveFromRepo.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Deletes whatever the view currently holds as its current podcast.
                podcastSelectorUI.deleteCurrent();
            }
        });

        itemProperties = new ToolItem(toolBar, SWT.PUSH);
        itemProperties.setImage(UIUtil.blendIcon(toolBar, "24-properties.png")); //$NON-NLS-1$
        itemProperties.setDisabledImage(UIUtil.blendIcon(toolBar,
                "24-properties-disabled.png")); //$NON-NLS-1$
        UIUtil.setHotImage(toolBar, itemProperties, "24-properties-hot.png"); //$NON-NLS-1$
        itemProperties
                .setToolTipText(LocaleMessageManager.getInstance()
                        .getMessage("$ui.Details")); //$NON-NLS-1$
        // Opens the podcast details through the selector; whether it is clickable is set by
        // isPropertiesEnabled in selectionChange.
        itemProperties.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent evt) {
                (podcastSelectorUI.getPodcastSelector()).openPodcastDetails();
            }
        });

    }

    /**
     * Populate tool bar.
     * 
     * @param toolBar
     *            tool bar
     */
    @Override
    public void populateToolBar(final ToolBar toolBar) {
        createProcessElement(toolBar);
        addSeparator(toolBar);
        createManagementElement(toolBar);
        
        if (searchControls) {
            addSeparator(toolBar);
            
            // SWT.CHECK makes this a toggle: checking it starts a search in the view, and
            // unchecking it hides the selector's filter.
            itemSearch = new ToolItem(toolBar, SWT.CHECK);
            itemSearch.setImage(UIUtil.blendIcon(toolBar, "24-search.png")); //$NON-NLS-1$
            UIUtil.setHotImage(toolBar, itemSearch, "24-search-hot.png"); //$NON-NLS-1$
            itemSearch.setToolTipText(LocaleMessageManager.getInstance().getMessage(
                    "$ui.SearchMenu")); //$NON-NLS-1$
            itemSearch.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent evt) {
                    if (itemSearch.getSelection()) {
                        podcastSelectorUI.search();
                    } else {
                        podcastSelectorUI.getPodcastSelector().showFilter(false);
                    }
                }
            });
        }
    }

    @Override
    public void selectionChange(
            final AbstractActiveAction action) {
        // Only podcast selector actions coming from this toolbar's own view update the buttons;
        // actions from other tabs get only the common handling below.
        if (action instanceof PodcastSelectorActiveAction
                && action.getSourceTab() == podcastSelectorUI) {
            selectionChange((PodcastSelectorActiveAction) action);
        }
        // Runs for every action, including those the check above skips.
        selectionChangeCommonBar(action);
    }

    /**
     * Called when Selection changes
     * 
     * @param action
     *            Active Action to refresh
     */
    private void selectionChange(final PodcastSelectorActiveAction action) {

        // Each item is checked for null and disposal because it exists only after populateToolBar
        // and can be disposed with the toolbar; itemSearch stays null when search controls are
        // off.
        if (itemAddToWallet != null && !itemAddToWallet.isDisposed()) {
            itemAddToWallet.setEnabled(action.isAddToWalletEnabled());
        }

        if (itemRemoveFromRepo != null && !itemRemoveFromRepo.isDisposed()) {
            itemRemoveFromRepo.setEnabled(action.isDeleteEnabled());
        }

        if (itemProperties != null && !itemProperties.isDisposed()) {
            itemProperties.setEnabled(action.isPropertiesEnabled());
        }

        if (itemSearch != null && !itemSearch.isDisposed()) {
            // The toggle's checked state is reset on each selection change to match whether the
            // selector's filter is shown.
            itemSearch.setSelection(podcastSelectorUI.getPodcastSelector().isShowFilter());
        }

    }

}
