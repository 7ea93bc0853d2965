package com.galretia.userinterface.register;

import com.galretia.exceptions.ExceptionCantDownloadFile;
import com.galretia.persistentmodel.UserInfo;
import com.galretia.userinterface.dialogs.MessageInfoDialog;
import com.galretia.userinterface.dialogs.OKCancelDialog;
import com.galretia.userinterface.util.Skinner;
import com.galretia.userinterface.util.UIUtil;
import com.galretia.utils.Brand;
import com.galretia.utils.DownloadFileFromURL;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.MessageInfo;
import com.galretia.utils.SystemProperties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * The register Activation key dialog box.
 *
 */
public class RegisterActivationDialog extends OKCancelDialog {

	/** The Constant DIALOGWIDTH. */
	private static final int DIALOGWIDTH = 400;

	/** The Constant DIALOGHEIGHT. */
	private static final int DIALOGHEIGHT = 100;

	/** The Constant HMARGIN. */
	private static final int HMARGIN = 10;

	/** Force registration dialog. */
	public static final int FORCE_REGISTRATION_DIALOG = 123;

	/** The Constant LOCK_ICON. */
	private static final String LOCK_ICON = "64-lock.png";

	/** The Constant RESPSTARTTOKEN. */
	private static final String RESPSTARTTOKEN = "GALRETIA";

	/** The Constant RESPDELIMITER. */
	private static final String RESPDELIMITER = ",";

	/** The Constant REGFAILURECODE. */
	private static final int REGFAILURECODE = 0;

	/** The Constant REGVALIDOKCODE. */
	private static final int REGVALIDOKCODE = 1;

	/** The activation code. */
	private String activationCode = "";

	/** The activation code text. */
	private Text activationCodeText;

	/**
	 * Create the dialog.
	 *
	 * @param parentShell
	 *            the parent shell
	 */
	public RegisterActivationDialog(final Shell parentShell) {
		super(parentShell, LocaleMessageManager.getInstance().getMessage("$ui.reg_enterActivationCode"), "dialog.regactivate");
	}

	/* (non-Javadoc)
	 * @see com.galretia.userinterface.dialogs.OKCancelDialog#createDialog(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected final void createDialog(final Composite container) {

		getShell().setMinimumSize(DIALOGWIDTH, DIALOGHEIGHT);

		// allow 4 columns
		final GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 4;
		gridLayout.horizontalSpacing = HMARGIN;
		gridLayout.verticalSpacing = HMARGIN;
		container.setLayout(gridLayout);

		// lock icon on the left
		Label label = new Label(container, SWT.NONE);
		Skinner.getInstance().skinThis(null, label);
		// The icon spans 1 column and 2 rows, so the message and the code row both sit to its
		// right.
		label.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, true, 1, 2));
		label.setImage(UIUtil.blendIcon(container, LOCK_ICON, true));

		// message on the right
		label = new Label(container, SWT.NONE);
		Skinner.getInstance().skinThis(null, label);
		// The message takes the remaining 3 of the 4 columns in the first row.
		label.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, true, 3, 1));
		label.setText(LocaleMessageManager.getInstance().getMessage("$ui.reg_enterActivationCodeMessage"));

		// activation key label
		label = new Label(container, SWT.NONE);
		Skinner.getInstance().skinThis(null, label);
		label.setText(LocaleMessageManager.getInstance().getMessage("$ui.reg_enterActivationCode"));

		// Activation key text
		this.activationCodeText = new Text(container, SWT.BORDER);
		Skinner.getInstance().skinThis(null, this.activationCodeText);
		// The second row is label, text field and button, filling columns 2 to 4 beside the icon.
		this.activationCodeText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Pre-fills the field with activationCode, "" unless setActivationCode was called first.
		// The OK handler reads the field, not this value.
		this.activationCodeText.setText(this.activationCode);

		// Change registration button
		final Button changeRegistrationButton = new Button(container, SWT.PUSH);
		Skinner.getInstance().skinThis(null, changeRegistrationButton);
		changeRegistrationButton.setText(LocaleMessageManager.getInstance().getMessage("$ui.ChangeRegistration"));
		changeRegistrationButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				// Closes with this code instead of OK so the workflow reopens the registration
				// dialog. No code is checked or sent.
				setAction(FORCE_REGISTRATION_DIALOG);
				close();
			}
		});

		// This listener closes the dialog only when the code is accepted. On failure
		// applyActivationCode has already shown an error box and the dialog stays open.
		getOkButton().addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				// Whitespace is trimmed before the local check and before the code goes into the
				// query string.
				final String theCode = RegisterActivationDialog.this.activationCodeText.getText().trim();

				// if the activation code is OK and if the user has clicked the OK button
				if (applyActivationCode(theCode)) {
					// save the changes to systemsettings
					SystemProperties.getInstance().save();
					// message
					MessageInfo theMsg = new MessageInfo(1, "OK-DD-REG001", "$ui.reg_activationOK");
					if (theMsg != null) {
						new MessageInfoDialog(getShell(), theMsg).showDialog();
					}
					setAction(SWT.OK);
					close();
				}
			}
		});
	}

	// getters and setters
	/**
	 * Gets the activation code.
	 *
	 * @return the activation code
	 */
	public final String getActivationCode() {
		return this.activationCode;
	}

	/**
	 * Sets the activation code.
	 *
	 * @param theActivationCode
	 *            the activation code
	 */
	public final void setActivationCode(final String theActivationCode) {
		this.activationCode = theActivationCode;
	}

	// internal actions

	/**
	 * Apply new activation code.
	 *
	 * @param theActivationKey
	 *            the activation key
	 * @return true if all went well
	 */
	private boolean applyActivationCode(final String theActivationKey) {

		String theErrorMessage = null;
		final String theCurrentUserInfo = RegisterManager.getInstance().getUserInfo();

		// With no stored user info nothing is checked or sent, and the method goes straight to the
		// error box.
		if ((theCurrentUserInfo != null) && (theCurrentUserInfo.length() > 0)) {

			// check activation code
			final UserInfo theUserInfo4check = UserInfo.newFromQueryString(theCurrentUserInfo);

			// The key is checked locally first, and the server is contacted only if that passes.
			if (theUserInfo4check.isValidActivationKey(theActivationKey)) {

				// get language
				final String theLangCode = LocaleMessageManager.getInstance().getLangCode();

				// construct query string
				String theQueryString = "lang=" + theLangCode + "&id=" + theUserInfo4check.getId() + "&activation=" + theActivationKey
						+ "&cmd=activate";
				// Code length is appended only when positive, e.g.
				// "lang=en&id=42&activation=K1&cmd=activate&cl=8".
				if (SystemProperties.getInstance().getCodeLength() > 0) {
					theQueryString += "&cl=" + SystemProperties.getInstance().getCodeLength();
				}

				// get server URL
				final String theServerURL = Brand.getInstance().getRegisterURL();

				try {

					// retrieve server response
					final byte[] theServerResponseBytes = DownloadFileFromURL.download(theServerURL + "?" + theQueryString);

					// process server response
					if ((theServerResponseBytes == null) || (theServerResponseBytes.length <= 0)) {
						theErrorMessage = LocaleMessageManager.getInstance().getMessage("$err.reg_errorserver",
								new String[] { SystemProperties.getInstance().getProductName() });
					} // if

					else {
						final String theResponse = new String(theServerResponseBytes);
						// The response must begin exactly with "GALRETIA,". Anything else, even
						// with leading whitespace, is reported as a server error.
						if (theResponse.indexOf(RESPSTARTTOKEN + RESPDELIMITER) != 0) {
							theErrorMessage = LocaleMessageManager.getInstance().getMessage("$err.reg_errorserver",
									new String[] { SystemProperties.getInstance().getProductName() });
						} // if

						else {
							// parse registration response data
							final String[] theLines = theResponse.split("\n");
							// Limit 3 keeps any commas after the second one inside the third
							// field: "GALRETIA,1,a,b" gives "GALRETIA", "1", "a,b". Only field 1
							// is read here.
							final String[] theFirstLineFields = theLines[0].split(RESPDELIMITER, 3);

							// A non-numeric code throws NumberFormatException, which this method
							// does not catch.
							final int thePrimaryCode = Integer.parseInt(theFirstLineFields[1]);

							// update info
							if (thePrimaryCode == REGVALIDOKCODE) {
								// The accepted key is stored before the info is handed back, so
								// the stored query string carries it. The OK handler then saves
								// the system properties.
								theUserInfo4check.setActivationKey(theActivationKey);
								RegisterManager.getInstance().applyUserInfo(theUserInfo4check.getAsQueryString());
								return true;
							} // if thePrimaryCode==REGVALIDOKCODE

							else if (thePrimaryCode < 0) {
								// Only negative codes get a message here; zero or positive codes
								// other than 1 leave theErrorMessage unset.
								theErrorMessage = LocaleMessageManager.getInstance().getMessage("$err.reg_incorrectActivationCode");
							} // if
						} // if <> RESPSTARTTOKEN
					} // if response bytes!=0
				} // try

				catch (final ExceptionCantDownloadFile efd) {
					// A failed download gets the same message as an empty or malformed response.
					theErrorMessage = LocaleMessageManager.getInstance().getMessage("$err.reg_errorserver",
							new String[] { SystemProperties.getInstance().getProductName() });
				} // catch
			} // if isValidActivationKey
			else {
				theErrorMessage = LocaleMessageManager.getInstance().getMessage("$err.reg_incorrectActivationCode");
			}
		} // if theCurrentUserInfo != null/0

		// if reaches here default output on error
		final MessageBox theMsgBox = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.OK | SWT.APPLICATION_MODAL);
		// Every path that did not return true ends here with an error box and a false result.
		theMsgBox.setText(LocaleMessageManager.getInstance().getMessage("$ui.Error"));
		theMsgBox.setMessage(theErrorMessage);
		theMsgBox.open();

		return false;
	}
}
