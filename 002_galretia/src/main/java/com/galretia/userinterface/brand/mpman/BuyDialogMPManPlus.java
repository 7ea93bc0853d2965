/*
 * Offers the purchase to the user: the constructor registers OK and Cancel buttons, plus an
 * enter-code button when the user is not yet registered and active. createDialog builds a header
 * with a product icon and two text labels, then setButtonSpecific relabels the buttons and
 * attaches their listeners. OK opens the buy page in a browser without closing, while the
 * enter-code and Cancel buttons record their id as the action and close, so the caller can tell
 * which was chosen. setExpiresIn must be called before the dialog is built for the remaining days
 * to show on Cancel.
 */
package com.galretia.userinterface.brand.mpman;

import com.galretia.exceptions.ExceptionCantOpenBrowser;
import com.galretia.userinterface.dialogs.MultiButtonDialog;
import com.galretia.userinterface.register.RegisterManager;
import com.galretia.userinterface.util.Skinner;
import com.galretia.userinterface.util.UIUtil;
import com.galretia.utils.Brand;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.MessageStack;
import com.galretia.utils.SystemProperties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.DDCLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Register information dialog box
 */
public final class BuyDialogMPManPlus extends MultiButtonDialog {
    /**
     * Button to enter the activation code
     */
    public static final int BUTTONID_ENTERCODE = 1234;
    /**
     * Days left before expiry. It defaults to 0, and a negative value selects the Cancel text
     * without a count.
     */
    private int expiresIn;

    /**
     * Create the dialog.
     *
     * @param parentShell The parent shell of this dialog.
     */
    public BuyDialogMPManPlus(Shell parentShell) {
        // The title comes from a message key, and "dialog.register" is passed as the skin style
        // key.
        super(parentShell, LocaleMessageManager.getInstance().getMessage("$ui.RegisterUser"), "dialog.register");

        setResizable(false);

        // The ok button
        addDialogButtons(SWT.OK, LocaleMessageManager.getInstance().getMessage("$ui.OK"), 0, true);

        // The cancel button
        addDialogButtons(SWT.CANCEL, LocaleMessageManager.getInstance().getMessage("$ui.Cancel"), 1, false);

        // Button to enter the registration code
        if (!RegisterManager.getInstance().isUserRegisteredActive()) {
            // Added only for users not yet registered and active, so setButtonSpecific must allow
            // getButton to return null for this id.
            addDialogButtons(BUTTONID_ENTERCODE, LocaleMessageManager.getInstance().getMessage("$ui.reg_enterActivationCodeButton"), 1, false);
        }
    }

    /**
     * Create the logo / header bar.
     *
     * @param composite the parent composite.
     */
    protected void createLogoBar(Composite composite) {
        // SWT.BORDER is also ORed into whatever style bits the skin returns for ".logo".
        int styleBit = Skinner.getInstance().getStyleBits(".logo", composite, SWT.BORDER);
        Composite logoComposite = new Composite(composite, styleBit | SWT.BORDER);
        GridLayout gridLayout = new GridLayout(2, false);
        gridLayout.marginHeight = 0;
        gridLayout.marginWidth = 0;
        gridLayout.verticalSpacing = 0;
        gridLayout.horizontalSpacing = 0;
        logoComposite.setLayout(gridLayout);
        logoComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        Skinner.getInstance().skinThis(".logo", logoComposite);

        // The logo
        Label logo = new Label(logoComposite, SWT.NO_BACKGROUND);
        logo.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, true));
        Skinner.getInstance().skinThis(null, logo);
        // The icon name is built from the lower-cased product id. For product id "ABC" an inactive
        // user gets "200-register-abc.png" and an active one "200-register-abc2.png".
        String nameIcon = "200-register-" + SystemProperties.getInstance().getProductID().toLowerCase();
        if (RegisterManager.getInstance().isUserRegisteredActive()) {
            nameIcon += "2";
        }
        nameIcon += ".png";
        // When no icon of that name is found, the generic register icon is used instead.
        if (UIUtil.getIconFullName(nameIcon) == null) {
            nameIcon = "200-register-galretia.png";
        }
        logo.setImage(UIUtil.getIcon(logoComposite.getDisplay(), nameIcon));

        // Detail
        Composite details = new Composite(logoComposite, SWT.NONE);
        // The vertical row layout stacks the title above the detail text beside the logo.
        details.setLayout(new RowLayout(SWT.VERTICAL));
        details.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        Skinner.getInstance().skinThis(null, details);

        // Title on right pane
        DDCLabel titleLabel = new DDCLabel(details, SWT.MULTI);
        Skinner.getInstance().skinThis(".detailtitle", titleLabel);
        titleLabel.setText(LocaleMessageManager.getInstance().getMessage("$mfmpman.reg_detailtitle_plus"));

        // Detail on right pane
        DDCLabel detailsLabel = new DDCLabel(details, SWT.MULTI);
        Skinner.getInstance().skinThis(".detail", detailsLabel);
        detailsLabel.setText(LocaleMessageManager.getInstance().getMessage("$mfmpman.reg_detail_plus"));
    }

    /**
     * Create the final dialog
     *
     * @param composite The parent composite.
     */
    @Override
    protected void createDialog(Composite composite) {
        composite.setLayout(new GridLayout(1, false));

        // The "bar" at top for the logo
        createLogoBar(composite);

        // Listeners and labels are set here, after the logo bar is built.
        setButtonSpecific();
    }

    /**
     * Set the listener for the button specific to this kind of dialog
     */
    protected void setButtonSpecific() {
        // Inactive users see the buy label on OK; active users keep the plain OK label.
        if (!RegisterManager.getInstance().isUserRegisteredActive()) {
            getButton(SWT.OK).setText(LocaleMessageManager.getInstance().getMessage("$ui.buy_button"));
        }

        /* Change label to add number of days remaining */
        String cancelText = LocaleMessageManager.getInstance().getMessage("$ui.Cancel");
        if (!RegisterManager.getInstance().isUserRegisteredActive()) {
            // With expiresIn of 12, "12" is substituted into the buy-later-days text; a negative
            // value gives the plain buy-later text. Active users keep Cancel.
            if (getExpiresIn() >= 0) {
                String[] subst = new String[]{String.valueOf(getExpiresIn())};
                cancelText = LocaleMessageManager.getInstance().getMessage("$ui.buy_later_days", subst);
            } else {
                cancelText = LocaleMessageManager.getInstance().getMessage("$ui.buy_later");
            }
        }

        // OK does not close the dialog. It logs the buy URL with the language code to the message
        // stack, and a browser that cannot be opened is recorded there as an exception.
        getButton(SWT.OK).addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                String lang = LocaleMessageManager.getInstance().getLangCode();
                String query = "lang=" + lang;

                String buyURL = Brand.getInstance().getBuyURL();
                String url = buyURL + "?" + query;

                MessageStack.getInstance().addText(url);
                try {
                    UIUtil.openBrowser(url);
                } catch (ExceptionCantOpenBrowser eCOB) {
                    MessageStack.getInstance().addException(eCOB);
                }
            }
        });

        // Only present when the user is not yet active
        Button enterCodeButton = getButton(BUTTONID_ENTERCODE);
        // The button is null when the constructor skipped it for an active user.
        if (enterCodeButton != null) {
            enterCodeButton.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                    // Setting the action before closing lets the workflow see BUTTONID_ENTERCODE
                    // and open the activation dialog next.
                    setAction(BUTTONID_ENTERCODE);
                    close();
                }
            });
        }

        // Applies the Cancel text chosen above, which may include the remaining days.
        getButton(SWT.CANCEL).setText(cancelText);
        getButton(SWT.CANCEL).addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                setAction(SWT.CANCEL);
                close();
            }
        });
    }

    /**
     * @return the expiresIn
     */
    public int getExpiresIn() {
        return expiresIn;
    }

    /**
     * @param expiresIn the expiresIn to set
     */
    public void setExpiresIn(int expiresIn) {
        // Set by the workflow before open; it is read only while setButtonSpecific builds the
        // Cancel text.
        this.expiresIn = expiresIn;
    }
}
