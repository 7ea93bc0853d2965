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

/** <h2>RegisterDialog</h2> gui to register the user's activation code and info. */
public abstract class RegisterDialog extends MultiButtonDialog {

    /** Registration server response start token. */
    protected static final String RESPSTARTTOKEN = "GALRETIA"; //$NON-NLS-1$

    /** Registration server response delimiter. */
    protected static final String RESPDELIMITER = ","; //$NON-NLS-1$

    /** Registration server response code for failure. */
    protected static final int REGFAILURECODE = 0;

    /** Registration server response code for registration OK. */
    protected static final int REGOKCODE = 1;

    /** Registration server response code for update OK. */
    protected static final int REGUPDATEOKCODE = 2;

    /** Registration server response code for resent key. */
    protected static final int REGRESENTKEYCODE = 3;

    /** Registration server response code for a newly sent key. */
    protected static final int NEWREGRESENTKEYCODE = 4;

    /** Registration server response code for an email used by another user. */
    protected static final int REGEMAILUSED = -1;

    /** Registration server response code for incorrect fields received. */
    protected static final int REGINVALIDFIELDS = -2;

    /** Registration server response code for an incorrect activation code. */
    protected static final int REGINCORRECTACTKEY = -3;

    /** Debug constant. */
    protected static final boolean DEBUG = false;

    /** The button to enter an activation code down the workflow. */
    public static final int BUTTONID_ENTERCODE = 1234;

    /**
     * Register dialog constructor.
     *
     * @param shell
     *            the parent Shell
     */
    protected RegisterDialog(final Shell shell) {
        // Centred, titled from the locale messages, and keyed "dialog.register" for the base
        // dialog.
        super(shell, LocaleMessageManager.getInstance().getMessage("$ui.RegisterUser"), "dialog.register"); //$NON-NLS-1$ //$NON-NLS-2$
        setCentered(true);
    }

    /** The variable storing the user info fields. It is updated with the fields from the dialog. */
    private UserInfo userInfo = UserInfo.newFromQueryString(RegisterManager.getInstance().getUserInfo());

    /** {@inheritDoc} */
    @Override
    protected final void createDialog(final Composite parent) {
        // Two columns. The logo bar, mandatory, optional and info groups are added in this order,
        // then the level-specific buttons.
        parent.setLayout(new GridLayout(2, false));

        // Put the logo and Register box
        createLogoBar(parent);

        // Put the mandatory group.
        createMandatoryGroup(parent);

        // Put the optional information group.
        createOptionalGroup(parent);

        // Put a group with some information.
        createInfoGroup(parent);

        // Buttons specific to each registration level.
        setButtonSpecific();
    }

    /**
     * Create the top bar with logo.
     *
     * @param parent
     *            the parent Composite
     */
    protected abstract void createLogoBar(Composite parent);

    /** Set the buttons specific to each registration level. */
    protected abstract void setButtonSpecific();

    /**
     * Update the user info from the UI.
     *
     * @return the user info from the UI
     */
    protected abstract UserInfo getUserInfoFromUI();

    /**
     * Create the mandatory group.
     *
     * @param parent
     *            the parent composite
     */
    protected abstract void createMandatoryGroup(final Composite parent);

    /**
     * Create the optional group.
     *
     * @param parent
     *            the parent composite
     */
    protected abstract void createOptionalGroup(final Composite parent);

    /**
     * Create the information group.
     *
     * @param parent
     *            the parent composite
     */
    protected abstract void createInfoGroup(final Composite parent);

    /**
     * Validate the user infos in the UI.
     *
     * @return true if the user infos are OK
     */
    protected abstract boolean validateUserInfos();

    /**
     * Set the expiration of the registration.
     *
     * @param expiresIn the count of days before expiration
     */
    public abstract void setExpiresIn(final int expiresIn);

    /**
     * Get the dialog to enter the activation code.
     *
     * @param parent parent Shell
     * @return the dialog to enter the activation code
     */
    public abstract OKCancelDialog getActivationDialog(final Shell parent);

    /**
     * Validate the email adress field.
     *
     * @param email email to check
     * @return true if the email is correct.
     */
    protected final boolean validateEmail(final String email) {

        String lowerEmail = email.toLowerCase();
        final String emailRegex = ".+@.+\\.[a-z]+"; //$NON-NLS-1$
        return lowerEmail.matches(emailRegex);

    }

    /**
     * @return the userInfo
     */
    public final UserInfo getUserInfo() {
        return userInfo;
    }

    /**
     * @param aUserInfo the userInfo to set
     */
    public final void setUserInfo(final UserInfo aUserInfo) {
        this.userInfo = aUserInfo;
    }

    /**
     * Send the user registration.
     * 
     * @param userInfo
     *            user info to send for registration.
     * @return true if the registration is successful
     */
    protected final boolean sendUserRegistration(final UserInfo userInfo) {
        // Returns true for server codes 1 to 4, each after an information box. Every other outcome
        // shows the error box and returns false.
        String validationMessage = null;
        String userid = null;

        String lang = LocaleMessageManager.getInstance().getLangCode();
        // The language comes first, followed by the submitted user's own query string, e.g.
        // "lang=en&" plus that string.
        String parms = "lang=" + lang + "&" + userInfo.getAsQueryString(); //$NON-NLS-1$ //$NON-NLS-2$
        String registerURL = Brand.getInstance().getRegisterURL();

        try {
            byte[] respbytes = DownloadFileFromURL.download(registerURL + "?" + parms); //$NON-NLS-1$

            // Check the reply.
            if (respbytes == null || respbytes.length <= 0) {
                validationMessage =
                    LocaleMessageManager.getInstance().getMessage("$err.reg_errorserver", //$NON-NLS-1$
                            new String[] { SystemProperties.getInstance().getProductName() });
            } else {
                // Decoded with the platform default charset.
                String resptext = new String(respbytes);

                // The reply must begin exactly with "GALRETIA,". Otherwise it is reported as a
                // server error.
                if (resptext.indexOf(RESPSTARTTOKEN + RESPDELIMITER) != 0) {
                    validationMessage =
                        LocaleMessageManager.getInstance().getMessage("$err.reg_errorserver", //$NON-NLS-1$
                                new String[] { SystemProperties.getInstance().getProductName() });
                } else {
                    String fields[] = resptext.split("\n"); //$NON-NLS-1$
                    String statusinfo[] = fields[0].split(RESPDELIMITER, 3);

                    int code = Integer.parseInt(statusinfo[1]);
                    String message = statusinfo[2];

                    if (code == REGOKCODE) {
                        // OK ! Set the new user registration
                        if (fields.length > 1) {
                            // Trimmed so a CRLF reply does not leave "\r" in the stored id.
                            userid = fields[1].trim();
                            userInfo.setId(userid);
                        }
                        MessageBox mb = new MessageBox(getShell(), SWT.ICON_INFORMATION | SWT.OK | SWT.APPLICATION_MODAL);
                        mb.setText(LocaleMessageManager.getInstance().getMessage("$ui.reg_information")); //$NON-NLS-1$
                        mb.setMessage(LocaleMessageManager.getInstance().getMessage("$ui.reg_registrationOK")); //$NON-NLS-1$
                        mb.open();
                        return true;
                    } else if (code == REGUPDATEOKCODE) {
                        // This is the case of a registration update for a user.
                        String existingUserEmail = getUserInfo().getEmail();
                        String newUserEmail = userInfo.getEmail();

                        String displayMessage = null;

                        // The same email keeps the activation key. A changed or missing email
                        // clears it, so a new key has to be entered.
                        if (existingUserEmail != null && newUserEmail != null
                            && existingUserEmail.compareTo(newUserEmail) == 0) {
                            displayMessage = LocaleMessageManager.getInstance().getMessage("$ui.reg_updateOK"); //$NON-NLS-1$
                        } else {
                            displayMessage = LocaleMessageManager.getInstance().getMessage("$ui.reg_updateEmailOK"); //$NON-NLS-1$
                            userInfo.setActivationKey(null);
                        }

                        MessageBox mb = new MessageBox(getShell(), SWT.ICON_INFORMATION | SWT.OK | SWT.APPLICATION_MODAL);
                        mb.setText(LocaleMessageManager.getInstance().getMessage("$ui.reg_information")); //$NON-NLS-1$
                        mb.setMessage(displayMessage);
                        mb.open();

                        return true;
                    } else if (code == REGRESENTKEYCODE) {
                        MessageBox mb = new MessageBox(getShell(), SWT.ICON_INFORMATION | SWT.OK | SWT.APPLICATION_MODAL);
                        mb.setText(LocaleMessageManager.getInstance().getMessage("$ui.reg_information")); //$NON-NLS-1$
                        mb.setMessage(LocaleMessageManager.getInstance().getMessage("$ui.reg_resentKey")); //$NON-NLS-1$
                        mb.open();
                        return true;
                    } else if (code == NEWREGRESENTKEYCODE) {
                        // Set the user id.
                        if (fields.length > 1) {
                            // Trimmed so a CRLF reply does not leave "\r" in the stored id.
                            userid = fields[1].trim();
                            userInfo.setId(userid);
                        }

                        // Compare emails.
                        String existingUserEmail = getUserInfo().getEmail();
                        String newUserEmail = userInfo.getEmail();

                        // The rule is the same as for code 2: any email change, or a null on
                        // either side, clears the activation key.
                        if (existingUserEmail == null || newUserEmail == null
                            || existingUserEmail.compareTo(newUserEmail) != 0) {
                            userInfo.setActivationKey(null);
                        }

                        // Display the message.
                        MessageBox mb = new MessageBox(getShell(), SWT.ICON_INFORMATION | SWT.OK | SWT.APPLICATION_MODAL);
                        mb.setText(LocaleMessageManager.getInstance().getMessage("$ui.reg_information")); //$NON-NLS-1$
                        mb.setMessage(LocaleMessageManager.getInstance().getMessage("$ui.reg_newResentKey")); //$NON-NLS-1$
                        mb.open();
                        return true;
                    } else {
                        // Known negative codes map to their own messages. Code 0 and any other
                        // negative code go through "$err.reg_incorrect", with the code as its
                        // argument.
                        if (code == REGEMAILUSED) {
                            validationMessage =
                                LocaleMessageManager.getInstance().getMessage("$err.reg_incorrectEmail"); //$NON-NLS-1$
                        } else if (code == REGINVALIDFIELDS) {
                            validationMessage =
                                LocaleMessageManager.getInstance().getMessage("$err.reg_incorrectFields"); //$NON-NLS-1$
                        } else if (code == REGINCORRECTACTKEY) {
                            validationMessage =
                                LocaleMessageManager.getInstance().getMessage("$err.reg_incorrectActivationCode"); //$NON-NLS-1$
                        } else if (code == REGFAILURECODE) {
                            validationMessage =
                                LocaleMessageManager.getInstance().getMessage("$err.reg_incorrect", //$NON-NLS-1$
                                        new String[] { "0" }); //$NON-NLS-1$
                        } else if (code < 0) {
                            validationMessage =
                                LocaleMessageManager.getInstance().getMessage("$err.reg_incorrect", //$NON-NLS-1$
                                        new String[] { String.valueOf(code) });
                        }
                    }
                }
            }
        } catch (ExceptionCantDownloadFile ecdf) {
            // The download failure is recorded on the message stack before the generic server
            // error is shown.
            MessageStack.getInstance().addException(ecdf);
            validationMessage =
                LocaleMessageManager.getInstance().getMessage("$err.reg_errorserver", //$NON-NLS-1$
                        new String[] { SystemProperties.getInstance().getProductName() });
        }

        // Something went wrong..
        MessageBox mb = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.OK | SWT.APPLICATION_MODAL);
        // Reached on every path that did not return true.
        mb.setText(LocaleMessageManager.getInstance().getMessage("$ui.Error")); //$NON-NLS-1$
        mb.setMessage(validationMessage);
        mb.open();
        return false;
    }

}
