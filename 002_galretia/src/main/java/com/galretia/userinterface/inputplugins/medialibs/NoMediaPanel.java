package com.galretia.userinterface.inputplugins.medialibs;

import com.galretia.userinterface.util.Skinner;
import com.galretia.userinterface.util.controls.CenteredMessagePanel;
import com.galretia.utils.LocaleMessageManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;

/**
 * Panel shown in place of the media list when the library has no media: a message
 * and links to manage the media folders or to add media files. Files can be dropped
 * on it (the drop target is set by the media library).
 */
public final class NoMediaPanel extends CenteredMessagePanel {

	/** The media library */
	private MediaLib mediaLib;
	/** Message label */
	private Label noMediaLabel;
	/** Link opening the media folders dialog */
	private Link manageFoldersLink;
	/** Link opening the add files dialog */
	private Link addFileLink;

	/**
	 * @param parent the parent composite
	 * @param style the SWT style
	 * @param mediaLib the media library
	 */
	public NoMediaPanel(Composite parent, int style, MediaLib mediaLib) {
		super(parent, style, ".list"); //$NON-NLS-1$
		this.mediaLib = mediaLib;
		create();
	}

	/**
	 * Create the message and the links.
	 */
	private void create() {
		noMediaLabel = new Label(getContentComp(), SWT.NONE);
		Skinner.getInstance().skinThis(".grayedbold", noMediaLabel); //$NON-NLS-1$

		manageFoldersLink = new Link(getContentComp(), SWT.NONE);
		Skinner.getInstance().skinThis(".grayed", manageFoldersLink); //$NON-NLS-1$
		manageFoldersLink.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				mediaLib.promptFolders();
			}
		});

		addFileLink = new Link(getContentComp(), SWT.NONE);
		Skinner.getInstance().skinThis(".grayed", addFileLink); //$NON-NLS-1$
		addFileLink.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				mediaLib.promptAddFile();
			}
		});

		setTexts();
	}

	/**
	 * Set the texts in the current language.
	 */
	private void setTexts() {
		noMediaLabel.setText(LocaleMessageManager.getInstance().getMessage("$ui.NoMediaInLib")); //$NON-NLS-1$
		manageFoldersLink.setText("<a>" + mediaLib.getManageFolderText() + "</a>"); //$NON-NLS-1$ //$NON-NLS-2$
		addFileLink.setText("<a>" + LocaleMessageManager.getInstance().getMessage("$ui.AddMediaFile") + "</a>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * Refresh the texts in the current language.
	 */
	public void changeLanguage() {
		setTexts();
		getContentComp().layout();
		layout();
	}
}
