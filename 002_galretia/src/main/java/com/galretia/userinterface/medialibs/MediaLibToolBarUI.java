package com.galretia.userinterface.medialibs;

import com.galretia.userinterface.uimain.AbstractActiveAction;
import com.galretia.userinterface.uimain.AbstractToolBarUI;
import com.galretia.userinterface.uimain.MainEditorUI;
import com.galretia.userinterface.util.UIUtil;
import com.galretia.utils.ApplicationProperties;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.SystemProperties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * Tool bar of the media libraries: the common items (manage folders, synchronize,
 * remove from device, refresh, show all, search) followed by the items of each
 * library (thumbnails, CD rip...).
 */
public abstract class MediaLibToolBarUI extends AbstractToolBarUI {

	/** The media library of this tool bar */
	private MediaLibUI mediaLibUI;

	/** Manage folders button */
	private ToolItem itemFolders;
	/** Synchronize button */
	private ToolItem itemSync;
	/** Remove from device button */
	private ToolItem itemDelete;
	/** Refresh button */
	private ToolItem itemRefresh;
	/** Show hidden medias too */
	private ToolItem itemShowAll;
	/** Search bar button */
	private ToolItem itemSearch;

	/**
	 * @param topUI the main window
	 * @param mediaLibUI the media library pane
	 */
	public MediaLibToolBarUI(MainEditorUI topUI, MediaLibUI mediaLibUI) {
		super(topUI, mediaLibUI);
		this.mediaLibUI = mediaLibUI;
	}

	/**
	 * @return the media library pane of this tool bar
	 */
	public final MediaLibUI getMediaLibUI() {
		return mediaLibUI;
	}

	/**
	 * Add the items of the library.
	 * 
	 * @param toolbar the tool bar
	 */
	protected abstract void populateSpecificToolBar(ToolBar toolbar);

	/**
	 * @return the application property keeping the "show all" state of the library
	 */
	protected abstract String getShowAllProperties();

	/**
	 * {@inheritDoc}
	 */
	public final void populateToolBar(ToolBar toolbar) {
		// Manage folders
		itemFolders = new ToolItem(toolbar, SWT.PUSH);
		itemFolders.setImage(UIUtil.blendIcon(toolbar, "24-mediafolders.png")); //$NON-NLS-1$
		itemFolders.setDisabledImage(UIUtil.blendIcon(toolbar, "24-mediafolders-disabled.png")); //$NON-NLS-1$
		UIUtil.setHotImage(toolbar, itemFolders, "24-mediafolders-hot.png"); //$NON-NLS-1$
		itemFolders.setToolTipText(mediaLibUI.getMediaLib().getManageFolderText());
		itemFolders.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				mediaLibUI.getMediaLib().promptFolders();
			}
		});

		addSeparator(toolbar);

		// Synchronize the selection
		itemSync = new ToolItem(toolbar, SWT.PUSH);
		itemSync.setImage(UIUtil.blendIcon(toolbar, "24-sync.png")); //$NON-NLS-1$
		itemSync.setDisabledImage(UIUtil.blendIcon(toolbar, "24-sync-disabled.png")); //$NON-NLS-1$
		UIUtil.setHotImage(toolbar, itemSync, "24-sync-hot.png"); //$NON-NLS-1$
		itemSync.setToolTipText(LocaleMessageManager.getInstance().getMessage("$ui.Synchronize")); //$NON-NLS-1$
		itemSync.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				mediaLibUI.transferSelectionToTargetDevice();
			}
		});

		// Remove the selection from the device
		itemDelete = new ToolItem(toolbar, SWT.PUSH);
		itemDelete.setImage(UIUtil.blendIcon(toolbar, "24-delete.png")); //$NON-NLS-1$
		itemDelete.setDisabledImage(UIUtil.blendIcon(toolbar, "24-delete-disabled.png")); //$NON-NLS-1$
		UIUtil.setHotImage(toolbar, itemDelete, "24-delete-hot.png"); //$NON-NLS-1$
		itemDelete.setToolTipText(LocaleMessageManager.getInstance().getMessage("$ui.RemoveFromDevice")); //$NON-NLS-1$
		itemDelete.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				mediaLibUI.deleteCurrent();
			}
		});

		// Scan the folders again
		itemRefresh = new ToolItem(toolbar, SWT.PUSH);
		itemRefresh.setImage(UIUtil.blendIcon(toolbar, "24-refresh.png")); //$NON-NLS-1$
		itemRefresh.setDisabledImage(UIUtil.blendIcon(toolbar, "24-refresh-disabled.png")); //$NON-NLS-1$
		UIUtil.setHotImage(toolbar, itemRefresh, "24-refresh-hot.png"); //$NON-NLS-1$
		itemRefresh.setToolTipText(LocaleMessageManager.getInstance().getMessage("$ui.RescanFolders")); //$NON-NLS-1$
		itemRefresh.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				mediaLibUI.refreshCurrent();
			}
		});

		// Show the hidden medias too
		if (SystemProperties.getInstance().hasFeatureShowHideMedia()) {
			addSeparator(toolbar);
			itemShowAll = new ToolItem(toolbar, SWT.CHECK);
			itemShowAll.setImage(UIUtil.blendIcon(toolbar, "24-showall.png")); //$NON-NLS-1$
			UIUtil.setHotImage(toolbar, itemShowAll, "24-showall-hot.png"); //$NON-NLS-1$
			itemShowAll.setToolTipText(LocaleMessageManager.getInstance().getMessage("$ui.ShowAllMedia")); //$NON-NLS-1$
			itemShowAll.setSelection(ApplicationProperties.getInstance().getBooleanValue(false, getShowAllProperties()));
			itemShowAll.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					mediaLibUI.getMediaLib().showAllMedia(itemShowAll.getSelection());
				}
			});
		}

		// Show or hide the search bar
		if (SystemProperties.getInstance().hasFeatureSearchSwitchable()) {
			addSeparator(toolbar);
			itemSearch = new ToolItem(toolbar, SWT.CHECK);
			itemSearch.setImage(UIUtil.blendIcon(toolbar, "24-search.png")); //$NON-NLS-1$
			itemSearch.setDisabledImage(UIUtil.blendIcon(toolbar, "24-search-disabled.png")); //$NON-NLS-1$
			UIUtil.setHotImage(toolbar, itemSearch, "24-search-hot.png"); //$NON-NLS-1$
			itemSearch.setToolTipText(LocaleMessageManager.getInstance().getMessage("$ui.SearchMenu")); //$NON-NLS-1$
			itemSearch.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					if (itemSearch.getSelection()) {
						mediaLibUI.search();
					}
					else {
						mediaLibUI.getMediaLib().showFilter(false);
					}
				}
			});
		}

		// Items of the library
		populateSpecificToolBar(toolbar);
	}

	/**
	 * {@inheritDoc}
	 */
	public final void selectionChange(AbstractActiveAction action) {
		if (action instanceof MediaLibActiveAction && action.getSourceTab() == mediaLibUI) {
			MediaLibActiveAction mediaLibAction = (MediaLibActiveAction) action;
			if (itemFolders != null && !itemFolders.isDisposed()) {
				itemFolders.setEnabled(mediaLibAction.isConfigFoldersEnabled());
			}
			if (itemSync != null && !itemSync.isDisposed()) {
				itemSync.setEnabled(mediaLibAction.isSyncEnabled());
			}
			if (itemDelete != null && !itemDelete.isDisposed()) {
				itemDelete.setEnabled(mediaLibAction.isDeleteEnabled());
			}
			if (itemRefresh != null && !itemRefresh.isDisposed()) {
				itemRefresh.setEnabled(mediaLibAction.isRefreshEnabled() && !mediaLibUI.getMediaLib().isScanning());
			}
			if (itemShowAll != null && !itemShowAll.isDisposed()) {
				itemShowAll.setSelection(mediaLibUI.getMediaLib().isShowAll());
			}
			if (itemSearch != null && !itemSearch.isDisposed()) {
				itemSearch.setEnabled(mediaLibAction.isSearchEnabled());
				itemSearch.setSelection(mediaLibUI.getMediaLib().isShowFilter());
			}
		}
		selectionChangeCommonBar(action);
	}
}
