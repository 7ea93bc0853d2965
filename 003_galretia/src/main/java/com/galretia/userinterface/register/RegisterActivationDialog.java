/*
 * Collects an activation code from the user and has the registration server confirm it, as the
 * second step after registering. Pressing OK trims the typed code, checks it locally against the
 * stored user info, then sends an activate command to the brand's register URL. The reply's first
 * line must start with "GALRETIA," and carry a status code. On code 1 the key is written back
 * through RegisterManager and the dialog closes with SWT.OK after a confirmation; otherwise an
 * error box appears and the dialog stays open. The change-registration button closes it with
 * FORCE_REGISTRATION_DIALOG instead.
 */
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
 * Reports its outcome through setAction: SWT.OK after a confirmed activation, or
 * FORCE_REGISTRATION_DIALOG when the user asks to edit the registration data.
 */
public class RegisterActivationDialog extends OKCancelDialog {

    /** Minimum dialog width. */
    private final static int DIALOGWIDTH = 400;

    /** Minimum dialog height. */
    private final static int DIALOGHEIGHT = 100;

    /** Horizontal margin width in the dialog. */
    private final static int HMARGIN = 10;

    /** Return code when the user wants to change the registration data instead of entering an activation code. */
    public static final int FORCE_REGISTRATION_DIALOG = 123;

    /** Lock icon file name. */
    private final static String LOCK_ICON = "64-lock.png"; //$NON-NLS-1$

    /** Registration server response start token. */
    private static final String RESPSTARTTOKEN = "GALRETIA"; //$NON-NLS-1$

    /** Registration server response delimiter. */
    private static final String RESPDELIMITER = ","; //$NON-NLS-1$

    /** Registration server response code for failure. */
    private static final int REGFAILURECODE = 0;

    /** Registration server response code for activation OK. */
    private static final int REGVALIDOKCODE = 1;

    /** Activation code. */
    private String activationCode = ""; //$NON-NLS-1$

    /** Activation code edit control. */
    private Text activationCodeText;

    /**
     * Dialog constructor.
     * 
     * @param shell the dialog parent shell
     */
    public RegisterActivationDialog(final Shell shell) {
        super(shell, LocaleMessageManager.getInstance().getMessage("$ui.reg_enterActivationCode"), "dialog.regactivate"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /** {@inheritDoc} */
    @Override
    protected final void createDialog(final Composite parent) {
        getShell().setMinimumSize(DIALOGWIDTH, DIALOGHEIGHT);

        // Put the layout.
        GridLayout gridLayout = new GridLayout();
        // Four columns. Row one holds the icon (1 column, 2 rows) and the message (3 columns). In
        // row two the icon still fills column 1, so the label, text field and button take columns
        // 2 to 4.
        gridLayout.numColumns = 4;
        gridLayout.horizontalSpacing = HMARGIN;
        gridLayout.verticalSpacing = HMARGIN;
        parent.setLayout(gridLayout);

        // Icon.
        Label iconLabel = new Label(parent, SWT.NONE);
        Skinner.getInstance().skinThis(null, iconLabel);
        GridData gd = new GridData(SWT.BEGINNING, SWT.TOP, false, true, 1, 2);
        iconLabel.setLayoutData(gd);
        iconLabel.setImage(UIUtil.getIcon(parent.getDisplay(), LOCK_ICON));

        // General message.
        Label generalMessageLabel = new Label(parent, SWT.NONE);
        Skinner.getInstance().skinThis(null, generalMessageLabel);
        gd = new GridData(SWT.BEGINNING, SWT.TOP, true, true, 3, 1);
        generalMessageLabel.setLayoutData(gd);
        generalMessageLabel.setText(LocaleMessageManager.getInstance().getMessage("$ui.reg_enterActivationCodeMessage")); //$NON-NLS-1$           

        // Activation Code label.
        Label activationCodeLabel = new Label(parent, SWT.NONE);
        Skinner.getInstance().skinThis(null, activationCodeLabel);
        activationCodeLabel.setText(LocaleMessageManager.getInstance().getMessage("$ui.reg_enterActivationCode")); //$NON-NLS-1$

        // Activation Code field.
        activationCodeText = new Text(parent, SWT.BORDER);
        Skinner.getInstance().skinThis(null, activationCodeText);
        activationCodeText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        // Prefills the field from activationCode, so setActivationCode must be called before the
        // dialog contents are built for a preset value to show.
        activationCodeText.setText(activationCode);

        // Change registration button.
        Button changeRegistrationButton = new Button(parent, SWT.PUSH);
        Skinner.getInstance().skinThis(null, changeRegistrationButton);
        changeRegistrationButton.setText(LocaleMessageManager.getInstance().getMessage("$ui.ChangeRegistration")); //$NON-NLS-1$
        changeRegistrationButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(final SelectionEvent e) {
                // RegisterWorkflowGeneric.execute compares the activation dialog's open() result
                // with this value and, on a match, shows the registration dialog again.
                setAction(FORCE_REGISTRATION_DIALOG);
                close();
            }
        });

        // OK button.
        getOkButton().addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(final SelectionEvent se) {
                String activation = activationCodeText.getText().trim();

                // When this returns false, applyActivationCode has already shown the error, and
                // the dialog stays open so the user can retry.
                if (applyActivationCode(activation)) {
                    // Save system properties.
                    SystemProperties.getInstance().save();

                    // Show confirmation message.
                    MessageInfo msginfo = null;
                    msginfo = new MessageInfo(1, "OK-DD-REG001", "$ui.reg_activationOK"); //$NON-NLS-1$ //$NON-NLS-2$
                    if (msginfo != null) {
                        MessageInfoDialog msgdlg = new MessageInfoDialog(getShell(), msginfo);
                        msgdlg.showDialog();
                    }

                    // Close dialog.
                    setAction(SWT.OK);
                    close();
                }
            }
        });
    }

    /**
     * @return the activationCode
     */
    public final String getActivationCode() {
        // Returns the value passed to setActivationCode; the OK handler reads the text field and
        // never updates this field.
        return activationCode;
    }

    /**
     * @param aActivationCode the activationCode to set
     */
    public final void setActivationCode(final String aActivationCode) {
        this.activationCode = aActivationCode;
    }

    /**
     * Apply the activation code.
     *
     * @param activation the activation key
     * @return true if the activation key is OK for the user
     */
    private boolean applyActivationCode(final String activation) {
        String validationMessage = null;

        // Get user infos.
        String strUserInfo = RegisterManager.getInstance().getUserInfo();
        // A registration must already be stored as a query string, because its user id is sent to
        // the server and its data is used to check the key.
        if (strUserInfo != null && strUserInfo.length() > 0) {
            UserInfo userInfo = UserInfo.newFromQueryString(strUserInfo);

            // The local check runs before any network request; a key it rejects gets the
            // incorrect-code message without contacting the server.
            if (userInfo.isValidActivationKey(activation)) {
                String lang = LocaleMessageManager.getInstance().getLangCode();
                String parms =
                    "lang=" + lang + "&id=" + userInfo.getId() + "&activation=" + activation + "&cmd=activate"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                // The code-length parameter is sent only when a positive length is configured;
                // with length 0 the request has no "cl" entry.
                if (SystemProperties.getInstance().getCodeLength() > 0) {
                    parms += "&cl=" + SystemProperties.getInstance().getCodeLength(); //$NON-NLS-1$
                }
                String registerURL = Brand.getInstance().getRegisterURL();

                try {
                    byte[] respbytes = DownloadFileFromURL.download(registerURL + "?" + parms); //$NON-NLS-1$

                    // Check the reply.
                    if (respbytes == null || respbytes.length <= 0) {
                        validationMessage =
                            LocaleMessageManager.getInstance().getMessage("$err.reg_errorserver", //$NON-NLS-1$
                                    new String[] { SystemProperties.getInstance().getProductName() });
                    } else {
                        // Decodes with the platform default charset, which is enough to match the
                        // ASCII start token and digits.
                        String resptext = new String(respbytes);

                        // The reply must begin exactly with "GALRETIA,"; a reply that only
                        // contains it further on, or an HTML error page, counts as a server error.
                        if (resptext.indexOf(RESPSTARTTOKEN + RESPDELIMITER) != 0) {
                            validationMessage =
                                LocaleMessageManager.getInstance().getMessage("$err.reg_errorserver", //$NON-NLS-1$
                                        new String[] { SystemProperties.getInstance().getProductName() });
                        } else {
                            String fields[] = resptext.split("\n"); //$NON-NLS-1$
                            // A limit of 3 keeps commas inside the message text. For example,
                            // "GALRETIA,1,ok, thanks" on the first line gives ["GALRETIA", "1",
                            // "ok, thanks"], so code is 1.
                            String statusinfo[] = fields[0].split(RESPDELIMITER, 3);

                            int code = Integer.parseInt(statusinfo[1]);
                            if (code == REGVALIDOKCODE) {
                                // Stores the accepted key in the parsed user info. applyUserInfo
                                // then replaces the manager's query string and saves system
                                // properties, so isUserRegisteredActive sees the activation on its
                                // next call.
                                userInfo.setActivationKey(activation);
                                RegisterManager.getInstance().applyUserInfo(userInfo.getAsQueryString());
                                return true;
                            } else {
                                // Any negative status from the server is shown as an incorrect
                                // activation code.
                                if (code < 0) {
                                    validationMessage =
                                        LocaleMessageManager.getInstance()
                                            .getMessage("$err.reg_incorrectActivationCode"); //$NON-NLS-1$
                                }
                            }
                        }
                    }
                } catch (ExceptionCantDownloadFile ecdf) {
                    // A failed download gets the same server-error message, with the product name
                    // filled in, as an empty or malformed reply.
                    validationMessage =
                        LocaleMessageManager.getInstance().getMessage("$err.reg_errorserver", //$NON-NLS-1$
                                new String[] { SystemProperties.getInstance().getProductName() });
                }
            } else {
                validationMessage =
                    LocaleMessageManager.getInstance().getMessage("$err.reg_incorrectActivationCode"); //$NON-NLS-1$
            }
        }

        // Something went wrong..
        MessageBox mb = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.OK | SWT.APPLICATION_MODAL);
        // Every path that does not return true ends here, showing validationMessage in a modal
        // error box before returning false.
        mb.setText(LocaleMessageManager.getInstance().getMessage("$ui.Error")); //$NON-NLS-1$
        mb.setMessage(validationMessage);
        mb.open();
        return false;
    }
}
