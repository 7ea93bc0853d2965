/*
 * Collects an email and an activation code, then checks the code in stages: a local format check,
 * an offline check by UserInfo, and finally a request to the brand's register URL whose first
 * response line carries a result code. Only result code one stores the user info through
 * RegisterManager, after which the OK listener saves the system properties, shows a confirmation,
 * sets the action to SWT.OK and closes. Every other outcome shows a modal error box and leaves the
 * dialog open for another try. The activationCode field only seeds the input, so setActivationCode
 * must be called before the dialog content is built.
 */
package com.galretia.userinterface.brand.mpman;

import com.galretia.exceptions.ExceptionCantDownloadFile;
import com.galretia.persistentmodel.UserInfo;
import com.galretia.userinterface.dialogs.MessageInfoDialog;
import com.galretia.userinterface.dialogs.OKCancelDialog;
import com.galretia.userinterface.register.RegisterManager;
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
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog to "thank" user that bought the software and request the Activation Code
 */
public class BuyActivationDialogMPManPlus extends OKCancelDialog {
    /**
     * Dialog width
     */
    private static final int DIALOGWIDTH = 400;
    /**
     * Dialog height
     */
    private static final int DIALOGHEIGHT = 100;
    /**
     * Horizontal margin
     */
    private static final int HMARGIN = 10;
    /**
     * To spot a dialog re-execution that could ask to force registration
     */
    public static final int FORCE_REGISTRATION_DIALOG = 123;
    /**
     * Length of a SHA1 key
     */
    private static final int SHA1KEYLENGTH = 40;
    /**
     * Lock icon
     */
    private static final String LOCK_ICON = "64-lock.png";
    /**
     * Start token from the server response
     */
    private static final String RESPSTARTTOKEN = "GALRETIA";
    /**
     * Delimiter from the server response
     */
    private static final String RESPDELIMITER = ",";
    /**
     * Register attempt failure
     */
    private static final int REGFAILURECODE = 0;
    /**
     * Register is valid
     */
    private static final int REGVALIDOKCODE = 1;

    /**
     * The user email.
     */
    private String email = "";

    /**
     * The user email text.
     */
    private Text emailText;

    /**
     * The activation code.
     */
    private String activationCode = "";

    /**
     * The activation code text.
     */
    private Text activationCodeText;

    /**
     * Create the dialog.
     *
     * @param parentShell The parent shell of this dialog.
     */
    public BuyActivationDialogMPManPlus(Shell parentShell) {
        // The title reuses the same message key as the activation code label created in
        // createDialog.
        super(parentShell, LocaleMessageManager.getInstance().getMessage("$ui.reg_enterActivationCode"));
    }

    /**
     * Create the final dialog
     *
     * @param composite The parent composite.
     */
    @Override
    protected final void createDialog(Composite composite) {
        Skinner.getInstance().skinThis("dialog.regactivate", composite.getShell());
        Skinner.getInstance().skinThis(null, composite);

        // Minimum size for the dialog
        getShell().setMinimumSize(DIALOGWIDTH, DIALOGHEIGHT);

        // Three columns: the lock icon fills column one across three rows, the explanation spans
        // columns two and three, and each label/text pair then takes columns two and three of the
        // rows below.
        GridLayout gridLayout1 = new GridLayout();
        gridLayout1.numColumns = 3;
        gridLayout1.horizontalSpacing = HMARGIN;
        gridLayout1.verticalSpacing = HMARGIN;
        composite.setLayout(gridLayout1);

        // The lock icon
        Label labelImage = new Label(composite, SWT.NONE);
        Skinner.getInstance().skinThis(null, labelImage);
        // The vertical span of three keeps column one occupied for the explanation row and both
        // input rows, which pushes each label into column two and each text into column three.
        labelImage.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, true, 1, 3));
        labelImage.setImage(UIUtil.blendIcon(composite, LOCK_ICON, true));

        // Explanations text
        Label label1 = new Label(composite, SWT.NONE);
        Skinner.getInstance().skinThis(null, label1);
        label1.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, true, 2, 1));
        // The message gets two substitutions: the product name, and a support mail address built
        // from the manufacturer name in lower case.
        String[] substitutions = new String[2];
        substitutions[0] = SystemProperties.getInstance().getProductName();
        substitutions[1] = "support-" + SystemProperties.getInstance().getManufacturer().toLowerCase() + "@vendor.example";
        String msg = LocaleMessageManager.getInstance().getMessage("$ui.buy_enterActivationCodeMessage", substitutions);
        label1.setText(msg);

        // Email label
        Label mailLabel = new Label(composite, SWT.NONE);
        Skinner.getInstance().skinThis(null, mailLabel);
        final String emailLabel = LocaleMessageManager.getInstance().getMessage("$ui.reg_email");
        mailLabel.setText(emailLabel);

        // Email input zone
        this.emailText = new Text(composite, SWT.BORDER);
        Skinner.getInstance().skinThis(null, this.emailText);
        this.emailText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        // Prefilled from the email field, which starts as an empty string.
        this.emailText.setText(email);

        // Activation code label
        Label codeLabel = new Label(composite, SWT.NONE);
        Skinner.getInstance().skinThis(null, codeLabel);
        final String codeLabel2 = LocaleMessageManager.getInstance().getMessage("$ui.reg_enterActivationCode");
        codeLabel.setText(codeLabel2);

        this.activationCodeText = new Text(composite, SWT.BORDER);
        Skinner.getInstance().skinThis(null, this.activationCodeText);
        this.activationCodeText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        // Prefilled from the activationCode field, so a value given to setActivationCode after
        // this point does not reach the text box.
        this.activationCodeText.setText(activationCode);

        // On success the listener saves, confirms and closes. On failure applyActivationCode has
        // already shown its error box, and the dialog stays open.
        getOkButton().addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // These locals shadow the fields, so what the user types never reaches the email
                // or activationCode fields.
                String email = emailText.getText().trim();
                String activationCode = activationCodeText.getText().trim();

                if (applyActivationCode(email, activationCode)) {
                    // Saving happens only after applyActivationCode has already handed the user
                    // info to RegisterManager.
                    SystemProperties.getInstance().save();
                    MessageInfo message = new MessageInfo(1, "OK-DD-REG001", "$ui.reg_activationOK");
                    if (message != null) {
                        new MessageInfoDialog(getShell(), message).showDialog();
                    }
                    setAction(SWT.OK);
                    close();
                }
            }
        });
    }

    /**
     * Gets the activation code to use.
     *
     * @return the activationCode The activation code to use.
     */
    public final String getActivationCode() {
        // Returns the value last given to setActivationCode or the initial empty string, never the
        // text typed in the dialog.
        return activationCode;
    }

    /**
     * Sets the activation code to use.
     *
     * @param activationCode The activation code to use.
     */
    public final void setActivationCode(String activationCode) {
        this.activationCode = activationCode;
    }

    /**
     * Launch the activation process
     *
     * @param email          The email of the user
     * @param activationCode The activation code
     * @return true if the code was validated
     */
    private boolean applyActivationCode(String email, String activationCode) {
        // Each failure branch below sets this before the error box shows it.
        String errMessage = null;

        // Carries the typed email and the id parsed from the code, and is passed to
        // RegisterManager only on a valid server answer.
        UserInfo userInfo = new UserInfo();
        userInfo.setEmail(email);

        boolean startOK = false;
        /*
         * Verify format of activation key "GOODSHA1KEY-id-activation"
         */
        if ((activationCode == null) || (SHA1KEYLENGTH >= activationCode.length())) {
            startOK = false;
        } else {
            // The code must split into exactly three dash-separated parts. For example, a
            // 40-character hash, then "-17-", then "ABCD" gives 48 characters and three parts,
            // with "17" taken as the user id. Null codes, and codes of 40 characters or fewer,
            // were rejected above.
            String[] args = activationCode.split("-");
            if (args.length == 3) {
                userInfo.setId(args[1]);
                startOK = true;
            } else {
                startOK = false;
            }
        }

        /*
         * Check offline activation probability
         */
        if (startOK) {
            // The offline check runs on a UserInfo that already holds the email and the parsed id.
            startOK = userInfo.isValidActivationKey(activationCode);
        }

        /*
         * Connect online to validate the code
         */
        if (startOK) {
            String lang = LocaleMessageManager.getInstance().getLangCode();
            // The query is appended after "?" to the register URL and sends the language code, the
            // full activation code and the activate command.
            String query = "lang=" + lang + "&activation=" + activationCode + "&cmd=activate";
            String queryURL = Brand.getInstance().getRegisterURL();

            byte[] downloaded;
            try {
                downloaded = DownloadFileFromURL.download(queryURL + "?" + query);
                // A null or empty response is reported as a server error, the same as a download
                // failure.
                if (downloaded == null || downloaded.length <= 0) {
                    errMessage = LocaleMessageManager.getInstance().getMessage("$err.reg_errorserver", new String[]{SystemProperties.getInstance().getProductName()});
                } else {
                    String result = new String(downloaded);
                    // The response must begin at index 0 with the start token directly followed by
                    // the delimiter; anything else counts as a server error.
                    if (result.indexOf(RESPSTARTTOKEN + RESPDELIMITER) != 0) {
                        errMessage = LocaleMessageManager.getInstance().getMessage("$err.reg_errorserver", new String[]{SystemProperties.getInstance().getProductName()});
                    } else {
                        // Only the first line is read. With a limit of 3 the split keeps later
                        // commas in the third field, so "<token>,1,a,b" gives params of the token,
                        // "1" and "a,b", and a result code of 1.
                        String[] results = result.split("\n");
                        String paramString = results[0];
                        String[] params = paramString.split(RESPDELIMITER, 3);

                        int resultCode = Integer.parseInt(params[1]);

                        // Only the valid code returns true. The activation key is stored in
                        // userInfo and its query string applied before returning, so no error box
                        // appears.
                        switch (resultCode) {
                            case REGVALIDOKCODE:
                                userInfo.setActivationKey(activationCode);
                                RegisterManager.getInstance().applyUserInfo(userInfo.getAsQueryString());
                                return true;
                            default:
                                break;
                        }

                        // A negative result code is reported to the user as an incorrect
                        // activation code.
                        if (resultCode < REGFAILURECODE) {
                            errMessage = LocaleMessageManager.getInstance().getMessage("$err.buy_incorrectActivationCode");
                        }
                    }
                }
            } catch (ExceptionCantDownloadFile e) {
                // A failed download gets the same server-error message as an empty or malformed
                // response.
                errMessage = LocaleMessageManager.getInstance().getMessage("$err.reg_errorserver", new String[]{SystemProperties.getInstance().getProductName()});
            }
        } else {
            // A code that fails the format or offline check is rejected without contacting the
            // server.
            errMessage = LocaleMessageManager.getInstance().getMessage("$err.buy_incorrectActivationCode");
        }

        // Every path that did not return true ends here, and the false result keeps the OK
        // listener from closing the dialog.
        MessageBox messageBox = new MessageBox(getShell(), SWT.OK | SWT.ICON_ERROR | SWT.APPLICATION_MODAL);
        messageBox.setText(LocaleMessageManager.getInstance().getMessage("$ui.Error"));
        messageBox.setMessage(errMessage);
        messageBox.open();

        return false;
    }
}
