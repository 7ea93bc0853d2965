/*
 * Shows the licence text like LicenseDialog and records whether the user agrees. It relabels the
 * base dialog's OK and Cancel buttons as agree and disagree. The action starts as CANCEL, and only
 * the agree button's listener switches it to OK before closing. Callers read the action after the
 * dialog closes.
 */
package com.galretia.userinterface.dialogs;

import com.galretia.userinterface.util.Skinner;
import com.galretia.utils.FileHelper;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.SystemProperties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * 
 * Used to display the EULA and let the user agree or disagree
 * 
 */
public class LicenseValidator extends OKCancelDialog {

	private static final int DIALOGMINWIDTH = 500;
	private static final int DIALOGMINHEIGHT = 400;
	private static final int BOXWIDTH = 600;

	private static final int BOXHEIGHT = 400;

	public LicenseValidator(Shell parent) {
		super(parent, LocaleMessageManager.getInstance().getMessage(
				"$ui.LicenseDialog"), "dialog.license");
	}

	@Override
	public final void createDialog(final Composite mainContainer) {
		getShell().setMinimumSize(DIALOGMINWIDTH, DIALOGMINHEIGHT);
		GridLayout gl = new GridLayout();
		gl.numColumns = 1;
		mainContainer.setLayout(gl);

		Text licenseText_ = new Text(mainContainer, SWT.MULTI | SWT.BORDER
				| SWT.V_SCROLL | SWT.H_SCROLL | SWT.WRAP);
		Skinner.getInstance().skinThis(".text", licenseText_);
		GridData d = new GridData(SWT.FILL, SWT.FILL, true, true);
		d.widthHint = BOXWIDTH;
		d.heightHint = BOXHEIGHT;
		licenseText_.setLayoutData(d);

		// read license
		String language = LocaleMessageManager.getInstance().getLocale()
				.getLanguage();
		String licensePath = SystemProperties.getInstance().getLicensePath()
				+ "eula_";
		// For example, with language "de" the file name is "eula_de.txt". If that file is missing,
		// it falls back to "eula_en.txt", and that fallback is not itself checked for existence.
		String licenseFile = licensePath + language + ".txt";
		if (!FileHelper.fileExist(licenseFile)) {
			if (!language.equalsIgnoreCase("en")) {
				licenseFile = licensePath + "en" + ".txt";
			}
		}

		String licenseTxt = FileHelper.readTextFile(licenseFile);
		// If no file could be read, a localized placeholder is shown instead, so the user still
		// sees the agree and disagree buttons with an explanation.
		if (licenseTxt == null) {
			licenseTxt = LocaleMessageManager.getInstance().getMessage(
					"$ui.NoLicenseFile");
		}

		licenseText_.setText(licenseTxt);
		licenseText_.setEditable(false);

		// buttons
		getCancelButton().setText(
				LocaleMessageManager.getInstance().getMessage(
						"$ui.DisagreeLicense"));
		getOkButton().setText(
				LocaleMessageManager.getInstance().getMessage(
						"$ui.AgreeLicense"));

		// Agreeing records OK before closing, so the action is already set when the dialog closes.
		getOkButton().addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				setAction(SWT.OK);
				LicenseValidator.this.close();
			}
		});

		// This is set last, as the default result, so the dialog counts as a disagreement unless
		// the agree button is pressed.
		setAction(SWT.CANCEL);
	}

	/**
	 * Both hooks are empty: agreement is recorded in the OK listener, not at close time.
	 */
	protected void dialogCreated() {

	}

	protected void specificClose(ShellEvent event) {

	}

}
