package com.galretia.userinterface.inputplugins.medialibs;

import com.galretia.events.ProgressEvent;
import com.galretia.userinterface.util.Skinner;
import com.galretia.userinterface.util.controls.CenteredMessagePanel;
import com.galretia.utils.LocaleMessageManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.ProgressBar;

/**
 * Panel shown in place of the media list while the library folders are scanned in
 * background: a message, a running progress bar, the current step of the scan and
 * a link to stop the scan.
 */
public final class BackgroundScanPanel extends CenteredMessagePanel {

	/** Width of the progress bar and of the step label */
	private static final int BARWIDTH = 300;

	/** The media library */
	private MediaLib mediaLib;
	/** Message label */
	private Label scanLabel;
	/** Running progress bar */
	private ProgressBar progressBar;
	/** Current step of the scan */
	private Label stepLabel;
	/** Link stopping the scan */
	private Link cancelLink;

	/**
	 * @param parent the parent composite
	 * @param style the SWT style
	 * @param mediaLib the media library
	 */
	public BackgroundScanPanel(Composite parent, int style, MediaLib mediaLib) {
		super(parent, style, ".list"); //$NON-NLS-1$
		this.mediaLib = mediaLib;
		create();
	}

	/**
	 * Create the controls.
	 */
	private void create() {
		scanLabel = new Label(getContentComp(), SWT.NONE);
		Skinner.getInstance().skinThis(".grayedbold", scanLabel); //$NON-NLS-1$

		progressBar = new ProgressBar(getContentComp(), SWT.HORIZONTAL | SWT.INDETERMINATE);
		progressBar.setLayoutData(new RowData(BARWIDTH, SWT.DEFAULT));

		stepLabel = new Label(getContentComp(), SWT.NONE);
		Skinner.getInstance().skinThis(".grayed", stepLabel); //$NON-NLS-1$
		stepLabel.setLayoutData(new RowData(BARWIDTH, SWT.DEFAULT));

		cancelLink = new Link(getContentComp(), SWT.NONE);
		Skinner.getInstance().skinThis(".grayed", cancelLink); //$NON-NLS-1$
		cancelLink.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				mediaLib.stopScanTask();
			}
		});

		setTexts();
	}

	/**
	 * Set the texts in the current language.
	 */
	private void setTexts() {
		scanLabel.setText(LocaleMessageManager.getInstance().getMessage("$ui.ScanningFolders")); //$NON-NLS-1$
		cancelLink.setText("<a>" + LocaleMessageManager.getInstance().getMessage("$ui.Cancel") + "</a>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * A scan starts: clear the previous step.
	 */
	public void scanStarted() {
		stepLabel.setText(""); //$NON-NLS-1$
		getContentComp().layout();
	}

	/**
	 * Show the current step of the scan (UI thread).
	 * 
	 * @param event progress event of the scan task
	 */
	public void scanProgress(ProgressEvent event) {
		if (event.getProgressDescription() != null) {
			stepLabel.setText(event.getProgressDescription());
		}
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
