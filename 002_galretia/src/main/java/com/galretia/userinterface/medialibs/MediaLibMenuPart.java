package com.galretia.userinterface.medialibs;

import com.galretia.userinterface.uimain.AbstractActiveAction;
import com.galretia.userinterface.uimain.IMainMenuPart;
import com.galretia.userinterface.util.UIUtil;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.SystemProperties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * Menu of a media library in the main menu bar: manage folders, add files,
 * synchronize the selection, show the hidden medias too. The items act on the
 * library of the menu and are enabled while its tab is the current one.
 */
public abstract class MediaLibMenuPart implements IMainMenuPart {

	/** The media library pane */
	private MediaLibUI mediaLibUI;

	/** Manage folders item */
	private MenuItem itemFolders;
	/** Add files item */
	private MenuItem itemAddFile;
	/** Synchronize item */
	private MenuItem itemSync;
	/** Show all item */
	private MenuItem itemShowAll;
	/** Last state received, applied again when the menu is rebuilt */
	private AbstractActiveAction lastAction = null;

	/**
	 * @param mediaLibUI the media library pane
	 */
	protected MediaLibMenuPart(MediaLibUI mediaLibUI) {
		this.mediaLibUI = mediaLibUI;
	}

	/**
	 * @return message key of the menu title
	 */
	protected abstract String getMenuTitle();

	/**
	 * @return the media library pane of this menu
	 */
	public final MediaLibUI getMediaLibUI() {
		return mediaLibUI;
	}

	/**
	 * {@inheritDoc}
	 */
	public final void populateMenuPart(Menu bar) {
		MenuItem cascade = new MenuItem(bar, SWT.CASCADE);
		cascade.setText(LocaleMessageManager.getInstance().getMessage(getMenuTitle()));
		Menu menu = new Menu(cascade);
		cascade.setMenu(menu);

		// Manage folders
		itemFolders = new MenuItem(menu, SWT.PUSH);
		itemFolders.setText(UIUtil.stripAccel("$ui.ManageFolders")); //$NON-NLS-1$
		itemFolders.setImage(UIUtil.getIcon(bar.getDisplay(), "16-mediafolders.png")); //$NON-NLS-1$
		itemFolders.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				mediaLibUI.getMediaLib().promptFolders();
			}
		});

		// Add files to the library
		itemAddFile = new MenuItem(menu, SWT.PUSH);
		itemAddFile.setText(UIUtil.stripAccel("$ui.AddMediaFile")); //$NON-NLS-1$
		itemAddFile.setImage(UIUtil.getIcon(bar.getDisplay(), "16-open.png")); //$NON-NLS-1$
		itemAddFile.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				mediaLibUI.getMediaLib().promptAddFile();
			}
		});

		new MenuItem(menu, SWT.SEPARATOR);

		// Synchronize the selection
		itemSync = new MenuItem(menu, SWT.PUSH);
		itemSync.setText(UIUtil.stripAccel("$ui.Synchronize")); //$NON-NLS-1$
		itemSync.setImage(UIUtil.getIcon(bar.getDisplay(), "16-sync.png")); //$NON-NLS-1$
		itemSync.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				mediaLibUI.transferSelectionToTargetDevice();
			}
		});

		// Show the hidden medias too
		if (SystemProperties.getInstance().hasFeatureShowHideMedia()) {
			new MenuItem(menu, SWT.SEPARATOR);
			itemShowAll = new MenuItem(menu, SWT.CHECK);
			itemShowAll.setText(UIUtil.stripAccel("$ui.ShowAllMedia")); //$NON-NLS-1$
			itemShowAll.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					mediaLibUI.getMediaLib().showAllMedia(itemShowAll.getSelection());
				}
			});
		}

		if (lastAction != null) {
			selectionChange(lastAction);
		}
		else {
			setEnabled(false);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public final void selectionChange(AbstractActiveAction action) {
		lastAction = action;
		if (action instanceof MediaLibActiveAction && action.getSourceTab() == mediaLibUI
				&& mediaLibUI.getMediaLib() != null) {
			MediaLibActiveAction mediaLibAction = (MediaLibActiveAction) action;
			if (itemFolders != null && !itemFolders.isDisposed()) {
				itemFolders.setEnabled(mediaLibAction.isConfigFoldersEnabled());
			}
			if (itemAddFile != null && !itemAddFile.isDisposed()) {
				itemAddFile.setEnabled(mediaLibAction.isConfigFoldersEnabled());
			}
			if (itemSync != null && !itemSync.isDisposed()) {
				itemSync.setEnabled(mediaLibAction.isSyncEnabled());
			}
			if (itemShowAll != null && !itemShowAll.isDisposed()) {
				itemShowAll.setEnabled(true);
				itemShowAll.setSelection(mediaLibUI.getMediaLib().isShowAll());
			}
		}
		else {
			// Another tab is current
			setEnabled(false);
		}
	}

	/**
	 * Enable or disable all the items.
	 * 
	 * @param enabled true to enable
	 */
	private void setEnabled(boolean enabled) {
		MenuItem[] items = {itemFolders, itemAddFile, itemSync, itemShowAll};
		for (int i = 0; i < items.length; i++) {
			if (items[i] != null && !items[i].isDisposed()) {
				items[i].setEnabled(enabled);
			}
		}
	}
}
