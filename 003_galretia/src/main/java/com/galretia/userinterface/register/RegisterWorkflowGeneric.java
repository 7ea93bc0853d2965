package com.galretia.userinterface.register;

import com.galretia.persistentmodel.AllRepositories;
import com.galretia.userinterface.dialogs.OKCancelDialog;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.SystemProperties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/** <h2>RegisterWorkflowGeneric</h2> gui to register a GalreTia user. */
public final class RegisterWorkflowGeneric extends RegisterWorkflow {

    /**
     * Generic registration workflow constructor. Set the registration expiration according to system properties.
     */
    public RegisterWorkflowGeneric() {
        // Set the expiration of the registration.
        String expires = SystemProperties.getInstance().getCustomProperty("RegExpirationDays"); //$NON-NLS-1$
        // A missing or empty "RegExpirationDays" keeps the default expiration. A non-numeric value
        // becomes 5 days, and 0 or negative values set nothing, e.g. "30" gives 30 and "abc" gives
        // 5.
        if (expires != null && expires.length() > 0) {
            int expDays = 0;
            try {
                expDays = Integer.parseInt(expires);
            } catch (NumberFormatException nfe) {
                expDays = 5;
            }
            if (expDays > 0) {
                setExpiration(expDays);
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public void execute(Shell shell, AllRepositories repositories, boolean mandatory) {
        // When mandatory, the first pass shows the registration dialog even for an already active
        // user, and the dialogs are built with canSkip false.
        boolean displayRegisterDialog = mandatory;
        int activateForce = 0;

        do {
            // This early return skips the success callback, which runs only after dialogs have
            // been shown.
            if (RegisterManager.getInstance().isUserRegistered() && RegisterManager.getInstance().isUserRegisteredActive()
                && !displayRegisterDialog) {
                return; // Successful registration !
            }

            // The prompt callback runs before each dialog.
            if (displayRegisterDialog || !RegisterManager.getInstance().isUserRegistered()) {
                // There was no registration or the flag is set to re-register.
                if (getExecOnPrompt() != null) {
                    getExecOnPrompt().run();
                }

                RegisterDialog registerDialog = newRegisterDialog(shell, repositories, !mandatory);
                registerDialog.setExpiresIn(getExpiresIn());

                int action = registerDialog.open();

                // The enter-code button makes the activation dialog open next, even when no user
                // is registered yet.
                if (action == RegisterDialog.BUTTONID_ENTERCODE) {
                    activateForce = 1;
                }

                // Cleared so the registration dialog is shown again only when the activation step
                // asks for it.
                displayRegisterDialog = false;
            }

            // && binds tighter than ||, so this reads: forced, or registered but not active.
            if (activateForce != 0 || RegisterManager.getInstance().isUserRegistered()
                && !RegisterManager.getInstance().isUserRegisteredActive()) {
                // There was a registration but it is not valid and we do need a valid registration.
                if (getExecOnPrompt() != null) {
                    getExecOnPrompt().run();
                }

                OKCancelDialog activDialog = newRegisterActivationDialog(shell, repositories, !mandatory);
                int action = activDialog.open();

                // If the activation dialog was reached through the enter-code button and did not
                // succeed, the loop goes back to the registration dialog.
                if (action == RegisterActivationDialog.FORCE_REGISTRATION_DIALOG || activateForce != 0) {
                    displayRegisterDialog = true;
                }

                activateForce = 0;
            }

            // Checked again after the dialogs, because either one may have changed the stored
            // registration.
            if (RegisterManager.getInstance().isUserRegistered() && RegisterManager.getInstance().isUserRegisteredActive()) {
                if (getExecOnSuccess() != null) {
                    getExecOnSuccess().run();
                }
                return; // Successful registration !
            }
        } while (displayRegisterDialog || activateForce != 0);

        // If we get here then it means that we are outside of validity of the registration but the user has decided to work
        // on GalreTia anyway without registration.
        if (!mandatory) {
            // Reached when the user closed the dialogs without a valid registration. The
            // expiration callback runs only for optional registration, and only once the
            // registration has expired.
            if (getExecOnExpiration() != null) {
                if (isExpired()) {
                    // Alert only if expired.
                    getExecOnExpiration().run();
                }
            }
        }
    }

    /**
     * Get the registration activation dialog.
     *
     * @param shell           parent shell
     * @param repositories    to access to the repository
     * @param canSkip         true if the user can skip the registration
     * @return                dialog to enter the activation key
     */
    public OKCancelDialog newRegisterActivationDialog(Shell shell, AllRepositories repositories, boolean canSkip) {
        // The concrete RegisterDialog picks the activation dialog, so a register dialog is built
        // only to obtain it.
        return newRegisterDialog(shell, repositories, canSkip).getActivationDialog(shell);
    }

    /**
     * Alert the user that the registration has expired.
     *
     * @param shell the parent Shell
     */
    @Override
    public void alertRegisterExpired(final Shell shell) {
        MessageBox regMessage = new MessageBox(shell, SWT.OK | SWT.ICON_INFORMATION | SWT.APPLICATION_MODAL);
        regMessage.setText(LocaleMessageManager.getInstance().getMessage("$ui.reg_information")); //$NON-NLS-1$
        regMessage.setMessage(LocaleMessageManager.getInstance().getMessage("$ui.reg_expired")); //$NON-NLS-1$
        regMessage.open();
    }

}
