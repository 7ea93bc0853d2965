package com.galretia.userinterface.brand.mpman;

import com.galretia.persistentmodel.AllRepositories;
import com.galretia.persistentmodel.UserInfo;
import com.galretia.userinterface.register.IregChecker;
import com.galretia.userinterface.register.RegisterManager;
import com.galretia.userinterface.register.RegisterWorkflow;
import com.galretia.utils.FileHelper;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.SystemProperties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * The typical login workflow
 */
public final class BuyWorkflowMPManPlus extends RegisterWorkflow {
    /**
     * Default days allowed
     */
    private static final int MPMANPLUS_ALLOWEDDAYS = 30;

    /**
     * Default constructor
     */
    public BuyWorkflowMPManPlus() {
        super();

        // The trial length defaults to 30 days.
        setExpiration(MPMANPLUS_ALLOWEDDAYS);
    }

    /**
     * Execute the log-in process
     *
     * @param shell        The parent shell to use
     * @param repositories The repositories to load
     * @param forceLogin   true if the "force registration" dialog must be displayed
     */
    @Override
    public void execute(Shell shell, AllRepositories repositories, boolean forceLogin) {
        // Local copy, so the caller's forceLogin is still available for the expiration check after
        // the loop.
        boolean forceLoginAgain = forceLogin;
        boolean wantToRegister = false;

        // The loop repeats while the user asks to see the buy dialog again or to enter a code. It
        // returns early as soon as the user is registered and active.
        do {
            // Already registered and active: nothing to do
            if (RegisterManager.getInstance().isUserRegistered() && RegisterManager.getInstance().isUserRegisteredActive() && !forceLoginAgain) {
                return;
            }

            // If the user if not registered : display login
            if (!RegisterManager.getInstance().isUserRegistered() || forceLoginAgain) {
                // Execute something before display the login dialog
                if (getExecOnPrompt() != null) {
                    getExecOnPrompt().run();
                }

                // create the register user dialog
                BuyDialogMPManPlus dialog = new BuyDialogMPManPlus(shell);
                // Passes the remaining days so the cancel button can show them.
                dialog.setExpiresIn(getExpiresIn());

                // Display this dialog if login is needed
                int action = dialog.open();
                // Only the enter-code button leads to the activation dialog, and any other action
                // falls through.
                if (action == BuyDialogMPManPlus.BUTTONID_ENTERCODE) {
                    wantToRegister = true;
                }

                // Cleared so the buy dialog shows only once per pass unless set again below.
                forceLoginAgain = false;
            }

            // If the user want to re-enter serial code.
            if (wantToRegister || (RegisterManager.getInstance().isUserRegistered() && !RegisterManager.getInstance().isUserRegisteredActive())) {
                if (getExecOnPrompt() != null) {
                    getExecOnPrompt().run();
                }

                // Shown when the user asked for it, or when the user is registered but not active.
                BuyActivationDialogMPManPlus buyActivationDialog = new BuyActivationDialogMPManPlus(shell);
                int result = buyActivationDialog.open();

                // An activation attempt started from the buy dialog sends the loop back to the buy
                // dialog, unless the check below finds the user active first.
                if (result == BuyActivationDialogMPManPlus.FORCE_REGISTRATION_DIALOG || wantToRegister) {
                    forceLoginAgain = true;
                }
                wantToRegister = false;
            }
            // If after all that the user is not yet valid : loop.
            if (RegisterManager.getInstance().isUserRegistered() && RegisterManager.getInstance().isUserRegisteredActive()) {
                // Execute something after user has been logged OK
                if (getExecOnSuccess() != null) {
                    getExecOnSuccess().run();
                }
                return;
            }
        } while (forceLoginAgain || wantToRegister);

        // At this point, an expiration notice must be issued
        if (forceLogin || getExecOnExpiration() == null) {
            // No expiration handling runs under forceLogin or when no expiration handler is set.
            return;
        }

        if (isExpired()) {
            getExecOnExpiration().run();
        }
    }

    /**
     * The logic to implement by the caller
     *
     * @return An object implementing {@link IregChecker} used to check the
     *         user registration.
     */
    public static IregChecker getRegChecker() {
        return new IregChecker() {
            public boolean check(UserInfo userInfo, String reg) {
                // A saved registration has the form "<hash>-<id>-<part>". The hash is rebuilt from
                // the user id, that part, the "RegMagic" custom property and the lower-cased
                // email, then the whole string is compared ignoring case. Any other shape returns
                // false, and getEmail must not be null.
                String[] savedReg = reg.split("-");
                if (savedReg.length == 3) {
                    String hardCode = savedReg[2];
                    String idStr = userInfo.getId() + "-" + hardCode;
                    String test = FileHelper.sha1FromString(idStr + "_GALRETIA" + SystemProperties.getInstance().getCustomProperty("RegMagic") + "_" + userInfo.getEmail().toLowerCase());
                    test += "-" + userInfo.getId() + "-" + hardCode;
                    return (reg.compareToIgnoreCase(test) == 0);
                }
                return false;
            }
        };
    }

    /**
     * The logic to implement by the caller
     *
     * @param shell The shell on which the message must be displayed.
     */
    @Override
    public void alertRegisterExpired(Shell shell) {
        MessageBox messageBox = new MessageBox(shell, SWT.OK | SWT.ICON_INFORMATION | SWT.APPLICATION_MODAL);
        messageBox.setText(LocaleMessageManager.getInstance().getMessage("$ui.reg_information"));
        messageBox.setMessage(LocaleMessageManager.getInstance().getMessage("$ui.buy_expired"));
        messageBox.open();
    }

}
