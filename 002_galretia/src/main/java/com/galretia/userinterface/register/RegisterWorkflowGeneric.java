package com.galretia.userinterface.register;

import com.galretia.persistentmodel.AllRepositories;
import com.galretia.userinterface.dialogs.OKCancelDialog;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.SystemProperties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * The Class RegisterWorkflowGeneric.
 *
 */
public final class RegisterWorkflowGeneric extends RegisterWorkflow {

	/**
	 * Instantiates a new register workflow generic and reads the expiration duration from the custom system properties.
	 */
	public RegisterWorkflowGeneric() {
		// get number of days allowed before registration expires
		final String theExpirationDaysStr = SystemProperties.getInstance().getCustomProperty("RegExpirationDays");
		// A missing or empty property keeps the defaults: not expired, and expiresIn -1.
		if ((theExpirationDaysStr != null) && (theExpirationDaysStr.length() > 0)) {
			int theExpirationDays = 0;
			try {
				theExpirationDays = Integer.parseInt(theExpirationDaysStr);
			} catch (final NumberFormatException nfe) {
				// An unparsable value falls back to 5 days.
				theExpirationDays = DEFAULT_ALLOWEDDAYS;
			}
			// set the expiration date
			if (theExpirationDays > 0) {
				// Zero or negative values never reach setExpiration, so they also mean no expiry.
				setExpiration(theExpirationDays);
			}
		} // theExpirationDaysStr.length()>0
	}

	/**
	 * Manages all states of registration (on demand or not).
	 *
	 * @param theShell
	 *            the shell
	 * @param theRepositories
	 *            the repositories
	 * @param theCloseIfRegistered
	 *            show the registration dialog even if already registered
	 */
	@Override
	public void execute(final Shell theShell, final AllRepositories theRepositories, final boolean theCloseIfRegistered) {
		// True forces the registration dialog to show even when the user is already registered and
		// active.
		boolean theAutoRegistration = theCloseIfRegistered;
		boolean theShowActivationDialog = false;
		// run first time | or register was expired
		do {
			// if the user is registered, or if it's a registration dialog called on demand
			if (RegisterManager.getInstance().isUserRegistered() && RegisterManager.getInstance().isUserRegisteredActive() && !theAutoRegistration) {
				// Already registered and active, and not forced: returns without running the
				// success code.
				return;
			} else if (theAutoRegistration || !RegisterManager.getInstance().isUserRegistered()) { // User
				// registers
				// extra
				// code
				if (getExecOnPrompt() != null) {
					getExecOnPrompt().run();
				}
				// ask the user to register
				final RegisterDialog theDialog = newRegisterDialog(theShell, theRepositories);
				// set expiresIn date
				theDialog.setExpiresIn(getExpiresIn());
				final int theDialogResult = theDialog.open();
				// if didn't complete the activation step
				if (theDialogResult == RegisterDialog.BUTTONID_ENTERCODE) {
					// Choosing "enter code" sends the user to the activation dialog in the same
					// pass of the loop.
					theShowActivationDialog = true;
				}// activation code dialog
				else {
					theShowActivationDialog = false;
				}
				// The force flag is consumed after one showing, so the loop ends unless a later
				// dialog sets it again.
				theAutoRegistration = false;
			} // else if
			// registered, inactive
			if (theShowActivationDialog || (RegisterManager.getInstance().isUserRegistered() && !RegisterManager.getInstance().isUserRegisteredActive())) {
				// extra code
				if (getExecOnPrompt() != null) {
					getExecOnPrompt().run();
				}
				// instantiate
				final OKCancelDialog theActivationDialog = newRegisterActivationDialog(theShell, theRepositories);

				// if user chose to register with another id
				if (theActivationDialog.open() == RegisterActivationDialog.FORCE_REGISTRATION_DIALOG) {
					// The user chose another registration, so the loop goes back to the
					// registration dialog.
					theAutoRegistration = true;
				}// forced new registration
				// forced by previous dialog
				else if (theShowActivationDialog) {
					// When the activation dialog was reached from the registration dialog, any
					// outcome other than activation loops back to registration.
					theAutoRegistration = true;
				} // theShow
				// Cleared so the activation dialog is shown at most once per pass.
				theShowActivationDialog = false;
			} // active or inactive registration
			// if user is correctly registered
			if (RegisterManager.getInstance().isUserRegistered() && RegisterManager.getInstance().isUserRegisteredActive()) {
				// run success code
				if (getExecOnSuccess() != null) {
					// Success is checked after both dialogs, so activation on any pass ends the
					// loop here.
					getExecOnSuccess().run();
				}
				return;
			}// register succeeded
		} while (theAutoRegistration || theShowActivationDialog); // do..while

		// if not called on demand: run expiration code if registration expired
		if (!theCloseIfRegistered && (getExecOnExpiration() != null) && isExpired()) {
			// Runs only when the loop ended without a valid registration, the call was not forced,
			// a callback is set and the registration is expired.
			getExecOnExpiration().run();
		}
	}

	// Create dialogs etc?
	/**
	 * Instantiate an new register activation dialog.
	 *
	 * @param parentShell
	 *            the parent shell
	 * @param theRepositories
	 *            the repositories
	 * @return the register activation dialog
	 */
	public OKCancelDialog newRegisterActivationDialog(final Shell parentShell, final AllRepositories theRepositories) {
		// A full register dialog is built just to get its activation dialog. The custom class
		// setting applies here too, including the exit on failure.
		final RegisterDialog theRegisterDialog = newRegisterDialog(parentShell, theRepositories);
		return theRegisterDialog.getActivationDialog(parentShell);
	}

	// Register Warning if minimum number of days are got over => time is over message
	/**
	 * Alert the user that the registration has expired.
	 *
	 * @param parentShell
	 *            the parent shell
	 */
	@Override
	public void alertRegisterExpired(final Shell parentShell) {
		// alert user with a simple message box
		final MessageBox theMsgBox = new MessageBox(parentShell, SWT.ICON_INFORMATION | SWT.OK | SWT.APPLICATION_MODAL);
		theMsgBox.setText(LocaleMessageManager.getInstance().getMessage("$ui.reg_information"));
		theMsgBox.setMessage(LocaleMessageManager.getInstance().getMessage("$ui.reg_expired"));
		theMsgBox.open();
	}
}
