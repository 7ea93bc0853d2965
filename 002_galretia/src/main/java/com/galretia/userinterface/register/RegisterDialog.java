package com.galretia.userinterface.register;

import com.galretia.exceptions.ExceptionCantDownloadFile;
import com.galretia.persistentmodel.UserInfo;
import com.galretia.userinterface.dialogs.MultiButtonDialog;
import com.galretia.userinterface.dialogs.OKCancelDialog;
import com.galretia.utils.Brand;
import com.galretia.utils.DownloadFileFromURL;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.MessageStack;
import com.galretia.utils.SystemProperties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * Register dialog box.
 *
 */
public abstract class RegisterDialog extends MultiButtonDialog {

	// server response protocol constants

	/** The Constant RESPSTARTTOKEN. */
	protected static final String RESPSTARTTOKEN = "GALRETIA";

	/** The Constant RESPDELIMITER. */
	protected static final String RESPDELIMITER = ",";

	/** The Constant REGFAILURECODE. */
	protected static final int REGFAILURECODE = 0;

	/** The Constant REGOKCODE. */
	protected static final int REGOKCODE = 1;

	/** The Constant REGUPDATEOKCODE. */
	protected static final int REGUPDATEOKCODE = 2;

	/** The Constant REGRESENTKEYCODE. */
	protected static final int REGRESENTKEYCODE = 3;

	/** The Constant NEWREGRESENTKEYCODE. */
	protected static final int NEWREGRESENTKEYCODE = 4;

	/** The Constant REGEMAILUSED. */
	protected static final int REGEMAILUSED = -1;

	/** The Constant REGINVALIDFIELDS. */
	protected static final int REGINVALIDFIELDS = -2;

	/** The Constant REGINCORRECTACTKEY. */
	protected static final int REGINCORRECTACTKEY = -3;

	/** The Constant DEBUG. */
	protected static final boolean DEBUG = false;

	/** The Constant BUTTONID_ENTERCODE. */
	public static final int BUTTONID_ENTERCODE = 1234;

	/** The user info object. */
	private UserInfo userInfo = UserInfo.newFromQueryString(RegisterManager.getInstance().getUserInfo());

	/**
	 * Create the dialog.
	 *
	 * @param parentShell
	 *            the parent shell
	 */
	protected RegisterDialog(final Shell parentShell) {
		super(parentShell, LocaleMessageManager.getInstance().getMessage("$ui.RegisterUser"), "dialog.register");
	}

	/* (non-Javadoc)
	 * @see com.galretia.userinterface.dialogs.OKCancelDialog#createDialog(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected final void createDialog(final Composite container) {
		// Two columns. The subclass parts are added in a fixed order: logo, mandatory, optional,
		// info.
		container.setLayout(new GridLayout(2, false));

		// allow to override the head image
		createLogoBar(container);
		// mandatory fields
		createMandatoryGroup(container);
		// optional fields
		createOptionalGroup(container);
		// information on optional fields
		createInfoGroup(container);

		// Called last, after every group exists.
		setButtonSpecific();
	}

	// overridden methods

	/**
	 * Create the top part of the dialog: the logo & motto for Generic Version of application, will be a Composite where something else for
	 * application-specific dialogs.
	 *
	 * @param container
	 *            the container
	 */
	protected abstract void createLogoBar(Composite container);

	/**
	 * Set the registration button.
	 */
	protected abstract void setButtonSpecific();

	/**
	 * Gets the user info entered in the dialog.
	 *
	 * @return the user info
	 */
	protected abstract UserInfo getUserInfoFromUI();

	/**
	 * Creates the mandatory fields group.
	 *
	 * @param theParentComposite
	 *            the the parent composite
	 */
	protected abstract void createMandatoryGroup(Composite theParentComposite);

	/**
	 * Creates the optional fields group.
	 *
	 * @param container
	 *            the container
	 */
	protected abstract void createOptionalGroup(Composite container);

	/**
	 * Creates the info group.
	 *
	 * @param container
	 *            the container
	 */
	protected abstract void createInfoGroup(Composite container);

	/**
	 * Validate user infos.
	 *
	 * @return true, if successful
	 */
	protected abstract boolean validateUserInfos();

	/**
	 * Sets the number of days before expiration.
	 *
	 * @param expiresIn
	 *            the number of days before expiration
	 */
	public abstract void setExpiresIn(int expiresIn);

	// Methods

	/**
	 * Get a RegisterActivation dialog box
	 *
	 * @param theParent
	 *            the parent
	 * @return the activation dialog
	 */
	public abstract OKCancelDialog getActivationDialog(Shell theParent);

	/**
	 * Validate email.
	 *
	 * @param theEmail
	 *            the the email
	 * @return true, if successful
	 */
	protected final boolean validateEmail(final String theEmail) {
		return theEmail.toLowerCase().matches(".+@.+\\.[a-z]+");
	}

	// getters and setters

	/**
	 * Gets the user info.
	 *
	 * @return the user info
	 */
	public final UserInfo getUserInfo() {
		// Loaded once from RegisterManager when the dialog is built. sendUserRegistration compares
		// the new email against it, so replacing it changes that comparison.
		return this.userInfo;
	}

	/**
	 * Sets the user info.
	 *
	 * @param theUserInfo
	 *            the new user info
	 */
	public final void setUserInfo(final UserInfo theUserInfo) {
		this.userInfo = theUserInfo;
	}

	// Internal actions
	/**
	 * Send the user registration to the registration server.
	 *
	 * @param theUserInfo
	 *            the user info
	 * @return true, if successful
	 */
	protected final boolean sendUserRegistration(final UserInfo theUserInfo) {
		// get language
		final String theLangCode = LocaleMessageManager.getInstance().getLangCode();

		// construct query string
		final String theQueryString = "lang=" + theLangCode + "&" + theUserInfo.getAsQueryString();

		// get server URL
		final String theServerURL = Brand.getInstance().getRegisterURL();

		// Builds a request such as "<registerURL>?lang=fr&<user info query string>".
		String theErrorMessage = null;
		String theAdditionalData = null;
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
				// As in the activation dialog, the response must begin exactly with "GALRETIA,".
				if (theResponse.indexOf(RESPSTARTTOKEN + RESPDELIMITER) != 0) {
					theErrorMessage = LocaleMessageManager.getInstance().getMessage("$err.reg_errorserver",
							new String[] { SystemProperties.getInstance().getProductName() });
				} // if
				else {
					// parse registration response data
					final String[] theLines = theResponse.split("\n");
					// Limit 3 keeps commas inside the third field.
					final String[] theFirstLineFields = theLines[0].split(RESPDELIMITER, 3);

					final int thePrimaryCode = Integer.parseInt(theFirstLineFields[1]);
					// Needs at least two commas on the first line, e.g. "GALRETIA,1,"; with fewer,
					// this index throws.
					theAdditionalData = theFirstLineFields[2];

					// registration OK
					if (thePrimaryCode == REGOKCODE) {
						// second line (if any) is the user id
						if (theLines.length > 1) {
							// Trimming drops a trailing "\r" when lines end in CRLF. The id goes
							// into the passed object, not into userInfo.
							theUserInfo.setId(theLines[1].trim());
						}
						// if no exception occurs, show message box
						final MessageBox theMsgBox = new MessageBox(getShell(), SWT.ICON_INFORMATION | SWT.OK | SWT.APPLICATION_MODAL);
						theMsgBox.setText(LocaleMessageManager.getInstance().getMessage("$ui.reg_information"));
						theMsgBox.setMessage(LocaleMessageManager.getInstance().getMessage("$ui.reg_registrationOK"));
						theMsgBox.open();
						return true;
					} // if thePrimaryCode==REGOKCODE

					// existing registration was updated
					else if (thePrimaryCode == REGUPDATEOKCODE) {
						// if email has changed, remove activation key
						final String theCurrentEmail = getUserInfo().getEmail();
						final String theNewEmail = theUserInfo.getEmail();
						final String theNoActivMessage;
						// compareTo equal to 0 is an exact, case-sensitive match. A null email on
						// either side counts as changed.
						if ((theCurrentEmail != null) && (theNewEmail != null) && (theCurrentEmail.compareTo(theNewEmail) == 0)) {
							theNoActivMessage = LocaleMessageManager.getInstance().getMessage("$ui.reg_updateOK");
						}// same email
						else {
							theNoActivMessage = LocaleMessageManager.getInstance().getMessage("$ui.reg_updateEmailOK");
							// A changed email clears the activation key, so a new activation is
							// required.
							theUserInfo.setActivationKey(null);
						}// email has changed

						// if no exception occurs, show message box
						final MessageBox theMsgBox = new MessageBox(getShell(), SWT.ICON_INFORMATION | SWT.OK | SWT.APPLICATION_MODAL);
						theMsgBox.setText(LocaleMessageManager.getInstance().getMessage("$ui.reg_information"));
						theMsgBox.setMessage(theNoActivMessage);
						theMsgBox.open();
						return true;
					} // thePrimaryCode==REGUPDATEOKCODE

					// existing registration: tell user to check his emails for activation key
					else if (thePrimaryCode == REGRESENTKEYCODE) {
						// if no exception occurs, show message box
						final MessageBox theMsgBox = new MessageBox(getShell(), SWT.ICON_INFORMATION | SWT.OK | SWT.APPLICATION_MODAL);
						theMsgBox.setText(LocaleMessageManager.getInstance().getMessage("$ui.reg_information"));
						theMsgBox.setMessage(LocaleMessageManager.getInstance().getMessage("$ui.reg_resentKey"));
						theMsgBox.open();
						return true;
					} // thePrimaryCode==REGRESENTKEYCODE

					// new activation key was sent
					else if (thePrimaryCode == NEWREGRESENTKEYCODE) {
						// get id
						if (theLines.length > 1) {
							theUserInfo.setId(theLines[1].trim());
						}// id is available

						// if email has been changed, remove activation key
						final String theCurrentEmail = getUserInfo().getEmail();
						final String theNewEmail = theUserInfo.getEmail();
						// Same email keeps the existing activation key; any other case clears it.
						if ((theCurrentEmail != null) && (theNewEmail != null) && (theCurrentEmail.compareTo(theNewEmail) == 0)) {
							// do nothing: keep same activation key
						}// same email
						else {
							theUserInfo.setActivationKey(null);
						}// email has changed

						// if no exception occurs, show message box
						final MessageBox theMsgBox = new MessageBox(getShell(), SWT.ICON_INFORMATION | SWT.OK | SWT.APPLICATION_MODAL);
						theMsgBox.setText(LocaleMessageManager.getInstance().getMessage("$ui.reg_information"));
						theMsgBox.setMessage(LocaleMessageManager.getInstance().getMessage("$ui.reg_newResentKey"));
						theMsgBox.open();
						return true;
					} // thePrimaryCode==NEWREGRESENTKEYCODE

					else if (thePrimaryCode == REGEMAILUSED) {
						// Each known negative code maps to its own message.
						theErrorMessage = LocaleMessageManager.getInstance().getMessage("$err.reg_incorrectEmail");
					} // REGEMAILUSED

					else if (thePrimaryCode == REGINVALIDFIELDS) {
						theErrorMessage = LocaleMessageManager.getInstance().getMessage("$err.reg_incorrectFields");
					} // REGINVALIDFIELDS

					else if (thePrimaryCode == REGINCORRECTACTKEY) {
						theErrorMessage = LocaleMessageManager.getInstance().getMessage("$err.reg_incorrectActivationCode");
					} // REGINCORRECTACTKEY

					else if (thePrimaryCode == REGFAILURECODE) {
						theErrorMessage = LocaleMessageManager.getInstance().getMessage("$err.reg_incorrect",
								new String[] { String.valueOf(REGFAILURECODE) });
					} // REGFAILURECODE

					else if (thePrimaryCode < 0) {
						// Other negative codes show their number, e.g. -7 is passed as "-7". Codes
						// above 4 leave theErrorMessage unset.
						theErrorMessage = LocaleMessageManager.getInstance().getMessage("$err.reg_incorrect",
								new String[] { String.valueOf(thePrimaryCode) });
					} // (thePrimaryCode<0)
				} // parse server response
			} // serverresponsedata
		} // try

		catch (final ExceptionCantDownloadFile efd) {
			// The exception is also recorded on MessageStack before the generic server error is
			// set.
			MessageStack.getInstance().addException(efd);
			theErrorMessage = LocaleMessageManager.getInstance().getMessage("$err.reg_errorserver",
					new String[] { SystemProperties.getInstance().getProductName() });
		} // catch

		// Every path that did not return true ends here with an error box and a false result.
		final MessageBox theMsgBox = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.OK | SWT.APPLICATION_MODAL);
		theMsgBox.setText(LocaleMessageManager.getInstance().getMessage("$ui.Error"));
		theMsgBox.setMessage(theErrorMessage);
		theMsgBox.open();

		return false;
	}
}
