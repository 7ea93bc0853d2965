package com.galretia.userinterface.dialogs;

import com.galretia.exceptions.ExceptionCantOpenBrowser;
import com.galretia.persistentmodel.UserInfo;
import com.galretia.userinterface.MainSWTUI;
import com.galretia.userinterface.register.RegisterManager;
import com.galretia.userinterface.register.RegisterWorkflow;
import com.galretia.userinterface.uimain.MainEditorUI;
import com.galretia.userinterface.util.Skinner;
import com.galretia.userinterface.util.UIUtil;
import com.galretia.utils.Brand;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.SystemProperties;
import com.galretia.version.Version;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

/**
 * The about box
 */
public final class AboutDialog extends ModalDialog {

    /**
     * The vertical spacing between the dialog elements.
     */
    private static final int ELEMVSPACING = 10;

    /*
     * The parent UI.
     */
    private MainEditorUI parentUI;

    /*
     * The flag indicating whether the user is registered.
     */
    private boolean registered = false;

    /**
     * Constructor.
     * 
     * @param shell the parent shell, non null
     * @param parentUI the parent UI, non null
     */
    public AboutDialog(Shell shell, MainEditorUI parentUI) {
        // The title has to be computed before the superclass constructor runs, which is why
        // getDialogTitle is static rather than an instance method.
        super(shell, getDialogTitle(), "dialog.about");
        this.parentUI = parentUI;
        // This flag is read only here and in the register workflow's success callback, so it
        // reflects the state at opening until a registration succeeds.
        registered = RegisterManager.getInstance().isUserRegistered();
        setCentered(true);
    }


    /**
     * Get the Dialog about title
     * 
     * @return the dialog title
     */
    public static String getDialogTitle() {
        // The product name is the single parameter substituted into the localized title message.
        final String[] params = { SystemProperties.getInstance()
                .getProductName() };
        return LocaleMessageManager.getInstance().getMessage("$ui.AboutDialog",
                params);

    }

    /**
     * Creates the copyright link.
     * 
     * @param dialogComp The parent composite.
     */
    private void createCopyrightLink(final Composite dialogComp) {

        Label copyrightLabel = new Label(dialogComp, SWT.NONE);
        Skinner.getInstance().skinThis(".copyright", copyrightLabel);
        copyrightLabel.setText(LocaleMessageManager.getInstance().
                getMessage("$ui.Copyright"));

        Link linkGalretia = new Link(dialogComp, SWT.NONE);
        Skinner.getInstance().skinThis(".link", linkGalretia);
        // Brand names are compared ignoring case; only the first brand uses the configured site
        // URL, as both the link target and its visible text, while the other cases use fixed
        // links.
        if (Brand.getInstance().getName().equalsIgnoreCase("djix")) {
            String siteURL = Brand.getInstance().getSiteURL();
            linkGalretia.setText("<A href=\"" + siteURL + "\">" + siteURL + "</A>.");
        }
        else if (Brand.getInstance().getName().equalsIgnoreCase("dmailer")) {
            linkGalretia.setText("<A href=\"http://www.product-b.example\">www.product-b.example</A>.");
        }
        else linkGalretia.setText("<A href=\"http://www.product-a.example\">www.product-a.example</A>.");

        // The selection event's text carries the href of the clicked anchor, so the listener opens
        // whatever target the brand branch above wrote.
        linkGalretia.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
                try {
                    UIUtil.openBrowser(event.text);
                } catch (ExceptionCantOpenBrowser e) {
                    new MessageInfoDialog(dialogComp.getShell(),
                            e.getMessageInfo()).showDialog();
                }
            }
        });
    }
    
    private void createAboutLogo(Composite dialogComp) {
        // The logo label's style bits come from the skinner's logo entry, with SWT.BORDER passed
        // as the base style.
        int style = Skinner.getInstance().getStyleBits(".logo", dialogComp,
                        SWT.BORDER);
        final Label logoLabel = new Label(dialogComp, style);
        Skinner.getInstance().skinThis(".logo", logoLabel);
        GridData data = new GridData(SWT.CENTER, SWT.CENTER, true, false);
        logoLabel.setLayoutData(data);

        final String prefixImg = "300-about-";
        
        // The logo file name is built from the lowercased product ID, so an ID of "ABC" gives
        // "300-about-abc.png"; with no product ID the default name is used.
        String imgCstName = (SystemProperties.getInstance().getProductID() != null) ? 
                (prefixImg + SystemProperties.getInstance().getProductID().toLowerCase()) 
                : (prefixImg + "galretia");
        imgCstName = imgCstName + ".png";
        // If no icon file resolves for the built name, the default logo is shown instead.
        if (UIUtil.getIconFullName(imgCstName) == null) {
            imgCstName = "300-about-galretia.png";
        }
        logoLabel.setImage(UIUtil.getIcon(dialogComp.getDisplay(), imgCstName));
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.galretia.userinterface.dialogs.CloseDialog#createDialog(org.eclipse
     * .swt.widgets.Composite)
     */
    @Override
    protected void createDialog(final Composite dialogComp) {
        GridLayout layout = new GridLayout();
        layout.numColumns = 1;
        layout.verticalSpacing = ELEMVSPACING;
        dialogComp.setLayout(layout);

        createCopyrightLink(dialogComp);
        createAboutLogo(dialogComp);

        // product Version
        String productVersion;
        // Catching NoClassDefFoundError lets the dialog still open with an empty version number
        // when the version class cannot be loaded.
        try {
            productVersion = Version.VERSION;
        } catch (java.lang.NoClassDefFoundError e) {
            productVersion = "";
        }
        Link labelVersion = new Link(dialogComp, SWT.NONE);
        Skinner.getInstance().skinThis(null, labelVersion);
        String sVersion = LocaleMessageManager.getInstance().
                getMessage("$ui.Version");
        String displayVersion = sVersion + " " + productVersion;
        // The readme anchor has no href, so the listener ignores the event text and always opens
        // the readme for any click on this link.
        if (MainSWTUI.isShowReadMe(false)) {
            displayVersion += " (<A>"
                + LocaleMessageManager.getInstance().getMessage("$ui.ReadMeLink")
                + "</A>)";
            labelVersion.addListener(SWT.Selection, new Listener() {
                public void handleEvent(Event event) {
                    MainSWTUI.showReadMe(getShell());
                }
            });
        }

        // The text is set after the optional anchor is appended, so the link appears only when the
        // readme is available.
        labelVersion.setText(displayVersion);

        // Registration.
        if (SystemProperties.getInstance().isRegisterRequired()) {
            // Registration details go between the version line and the buttons because the grid
            // places children in creation order.
            addRegisterInfos(dialogComp);
        }

        /*
         * Add buttons.
         */

        Composite compDialogButtons = new Composite(dialogComp, SWT.NONE);
        Skinner.getInstance().skinThis(null, compDialogButtons);
        // The button composite grabs the leftover space and sits at the bottom, and the END
        // alignment set next pushes the buttons to the right edge.
        GridData compDialogButtonsLayoutData = new GridData(
                SWT.BEGINNING, SWT.BOTTOM, true, true, 1, 1);
        compDialogButtonsLayoutData.horizontalAlignment = SWT.END;
        compDialogButtons.setLayoutData(compDialogButtonsLayoutData);
        FillLayout fillLayoutDialogButton = new FillLayout();
        fillLayoutDialogButton.spacing = ELEMVSPACING;
        compDialogButtons.setLayout(fillLayoutDialogButton);

        // "License..." button.
        Button licenseButton = new Button(compDialogButtons, SWT.PUSH);
        Skinner.getInstance().skinThis(null, licenseButton);
        licenseButton.setText(LocaleMessageManager.getInstance().
                getMessage("$ui.License"));
        licenseButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(final SelectionEvent se) {
                // The license dialog is parented to the about dialog's shell, so it opens above
                // it.
                new LicenseDialog(dialogComp.getShell()).open();
            }
        });

        // "OK" button.
        Button okButton = new Button(compDialogButtons, SWT.PUSH);
        Skinner.getInstance().skinThis(null, okButton);
        okButton.setText(LocaleMessageManager.getInstance().
                getMessage("$ui.OK"));
        okButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(final SelectionEvent se) {
                // Closing the shell ends the event loop of open(), which then returns.
                close();
            }
        });
    }

    /**
     * Add register info UI and listeners.
     */
    private void addRegisterInfos(Composite compMain) {

        // The status label is created before the optional button, so it appears above it.
        final Label licenseText = new Label(compMain, SWT.NONE);
        Skinner.getInstance().skinThis(null, licenseText);

        // The register button is shown unless the user is already registered with registration
        // type 1; in that case only the status text appears.
        if (!registered
                || RegisterManager.getInstance().getRegType() != 1) {

            final Button registerButton = new Button(compMain, SWT.PUSH);
            Skinner.getInstance().skinThis(null, registerButton);

            registerButton.addSelectionListener(new SelectionAdapter() {

                public void widgetSelected(final SelectionEvent se) {

                    RegisterWorkflow workflow = 
                            RegisterManager.getInstance().newRegisterWorkflow();
                    // On success the flag is re-read and, if now registered, the label shows the
                    // user's name, the button switches to the change text, both widgets are
                    // repacked for their new text lengths, and the menu bar is refreshed.
                    workflow.setExecOnSuccess(new Runnable() {
                        public void run() {
                            registered = RegisterManager.getInstance()
                                    .isUserRegistered();
                            if (registered) {
                                UserInfo userI = UserInfo
                                        .newFromQueryString(RegisterManager
                                                .getInstance().getUserInfo());
                                String[] params = { userI.getFirstName(),
                                        userI.getLastName() };

                                String userInfoText = LocaleMessageManager
                                        .getInstance()
                                        .getMessage("$ui.ProdReg", params);

                                registerButton.setText(LocaleMessageManager
                                        .getInstance().getMessage(
                                                "$ui.ChangeRegistration"));
                                licenseText.setText(userInfoText);
                                registerButton.pack(true);
                                licenseText.pack(true);
                                parentUI.getMenuBar().changeLanguage();
                            }
                        }
                    });
                    // The workflow runs with this dialog's shell as parent and the main UI's
                    // repositories.
                    workflow.execute(getShell(), parentUI.getAllRepo(), true);
                }
            });

            // Default initial text for the register button depends on the
            // registration type.
            String sStartReg = LocaleMessageManager.getInstance().
                    getMessage("$ui.ChangeRegistration");
            // Starting text: a registered user sees the change text, an unregistered type-1 user
            // the buy text, and any other unregistered user the register text.
            if (!registered) {
                if (RegisterManager.getInstance().getRegType() == 1) {
                    sStartReg = LocaleMessageManager.getInstance().
                            getMessage("$ui.buy_button");
                } else {
                    sStartReg = LocaleMessageManager.getInstance().
                            getMessage("$ui.Register");
                }
            }
            registerButton.setText(sStartReg);
        }

        String initialLicenseText = null;
        if (registered) {
            UserInfo userI = UserInfo.newFromQueryString(RegisterManager
                    .getInstance().getUserInfo());
            String[] params = { userI.getFirstName(), userI.getLastName() };
            // If no user name is set, display the user email instead.
            if ((userI.getFirstName() == null || userI.getFirstName().length() == 0)
                    && (userI.getLastName() == null || userI.getLastName().length() == 0)) {
                params[0] = "";
                params[1] = userI.getEmail();
            }
            initialLicenseText = LocaleMessageManager.getInstance().getMessage(
                    "$ui.ProdReg", params);
        } else {
            // Unregistered users with registration type 1 get the evaluation message; every other
            // type gets the plain not-registered one.
            if (RegisterManager.getInstance().getRegType() == 1) {
                initialLicenseText = LocaleMessageManager.getInstance()
                        .getMessage(
                                "$ui.NotRegisteredEvaluation");
            } else {
                initialLicenseText = LocaleMessageManager.getInstance()
                        .getMessage("$ui.NotRegistered");
            }
        }

        licenseText.setText(initialLicenseText);
    }
}
