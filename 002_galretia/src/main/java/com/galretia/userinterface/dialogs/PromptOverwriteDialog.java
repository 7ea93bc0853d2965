/*
 * Asks whether to overwrite a named file and offers three answers, Overwrite, Skip and Cancel,
 * with the title and all texts taken from the locale message manager. The constructor registers
 * the buttons under the ids SWT.OK, SWT.IGNORE and SWT.CANCEL. createDialog then builds a
 * one-column body holding the description label. It also wires each button to store its own id
 * through setAction before closing, so the stored action tells which answer was chosen.
 */
package com.galretia.userinterface.dialogs;

import com.galretia.userinterface.util.Skinner;
import com.galretia.utils.LocaleMessageManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public final class PromptOverwriteDialog extends MultiButtonDialog {

	/**
	 * Substituted into the description text; it is set by the constructor before createDialog
	 * reads it.
	 */
	private String filename;

	public PromptOverwriteDialog(Shell shell, String filename) {
		super(shell, LocaleMessageManager.getInstance().getMessage("$ui.PromptOverwriteTitle"));
		this.filename = filename;
		setCentered(true);
		// These ids must match the ones looked up with getButton in createDialog.
		addDialogButtons(SWT.OK, LocaleMessageManager.getInstance()
				.getMessage("$ui.Overwrite"), 0, true);
		addDialogButtons(SWT.IGNORE, LocaleMessageManager.getInstance()
				.getMessage("$ui.Skip"), 1, false);
		addDialogButtons(SWT.CANCEL, LocaleMessageManager.getInstance()
				.getMessage("$ui.Cancel"), 2, false);
	}

	@Override
	protected void createDialog(Composite parent) {
		Skinner.getInstance().skinThis("dialog.", parent.getShell());
		Skinner.getInstance().skinThis(null, parent);
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		layout.verticalSpacing = 10;
		parent.setLayout(layout);
		Label label = new Label(parent, SWT.NONE);
		Skinner.getInstance().skinThis(null, parent);
		label.setLayoutData(new GridData(SWT.BEGINNING,
				SWT.TOP, true, true));
		// The filename is the only argument filled into the localized description.
		label.setText(LocaleMessageManager.getInstance().getMessage(
				"$ui.PromptOverwriteDesc", new String[] { filename }));

		
		// Each listener records its id first, so the action is already set when close runs.
		getButton(SWT.OK).addSelectionListener(
				new SelectionAdapter() {
					public void widgetSelected(SelectionEvent event) {
						setAction(SWT.OK);
						close();
					}
				});
		getButton(SWT.IGNORE).addSelectionListener(
				new SelectionAdapter() {
					public void widgetSelected(SelectionEvent event) {
						setAction(SWT.IGNORE);
						close();
					}
				});
		getButton(SWT.CANCEL).addSelectionListener(
				new SelectionAdapter() {
					public void widgetSelected(SelectionEvent event) {
						setAction(SWT.CANCEL);
						close();
					}
				});
	}	
}
