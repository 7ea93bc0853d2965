package com.galretia.userinterface.dialogs;

import com.galretia.userinterface.util.Skinner;
import com.galretia.utils.FileHelper;
import com.galretia.utils.LocaleMessageManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Shown when the device reports that its last firmware upgrade failed. The
 * clicked button tells what to do with the error report:
 * SWT.OK send it and try the upgrade again, SWT.HELP send it with the e-mail
 * address of the user (getEmail()), SWT.HOME open the support page,
 * SWT.CANCEL do nothing.
 */
public final class FirmwareUpgradeErrorProcessDialog extends MultiButtonDialog {

    private static final int TEXTWIDTH = 400;

    private String errorFilePath;

    private Text emailText;

    private String email = "";

    private int clickedButton = SWT.CANCEL;

    /**
     * @param parent the parent shell
     * @param errorFilePath the error report the device wrote
     */
    public FirmwareUpgradeErrorProcessDialog(Shell parent, String errorFilePath) {
        super(parent, LocaleMessageManager.getInstance().getMessage("$ui.FirmwareUpgrade"), "dialog.firmwareupgrade");
        this.errorFilePath = errorFilePath;
        setResizable(false);
        addDialogButtons(SWT.OK, LocaleMessageManager.getInstance().getMessage("$ui.FirmwareUpgradeErrorSend"), 0, true);
        addDialogButtons(SWT.HELP, LocaleMessageManager.getInstance().getMessage("$ui.FirmwareUpgradeErrorSendWithEmail"), 1, false);
        addDialogButtons(SWT.HOME, LocaleMessageManager.getInstance().getMessage("$ui.FirmwareUpgradeErrorSupport"), 2, false);
        addDialogButtons(SWT.CANCEL, LocaleMessageManager.getInstance().getMessage("$ui.Cancel"), 3, false);
    }

    @Override
    protected void createDialog(Composite parent) {
        GridLayout layout = new GridLayout(2, false);
        layout.verticalSpacing = ELEMVSPACING;
        parent.setLayout(layout);

        Label message = new Label(parent, SWT.WRAP);
        Skinner.getInstance().skinThis(null, message);
        message.setText(LocaleMessageManager.getInstance().getMessage("$ui.FirmwareUpgradeErrorMessage",
                new String[] { errorFilePath == null ? "" : FileHelper.getFileNameFromPath(errorFilePath) }));
        GridData gd = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
        gd.widthHint = TEXTWIDTH;
        message.setLayoutData(gd);

        Label emailLabel = new Label(parent, SWT.NONE);
        Skinner.getInstance().skinThis(null, emailLabel);
        emailLabel.setText(LocaleMessageManager.getInstance().getMessage("$ui.FirmwareUpgradeErrorEmail"));

        emailText = new Text(parent, SWT.BORDER | SWT.SINGLE);
        Skinner.getInstance().skinThis(null, emailText);
        emailText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        final Button withEmail = getButton(SWT.HELP);
        withEmail.setEnabled(false);
        emailText.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                withEmail.setEnabled(emailText.getText().trim().length() > 0);
            }
        });

        addButtonAction(SWT.OK);
        addButtonAction(SWT.HELP);
        addButtonAction(SWT.HOME);
        addButtonAction(SWT.CANCEL);
    }

    private void addButtonAction(final int buttonId) {
        getButton(buttonId).addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                clickedButton = buttonId;
                email = emailText.getText().trim();
                setAction(buttonId);
                close();
            }
        });
    }

    /**
     * @return SWT.OK, SWT.HELP, SWT.HOME or SWT.CANCEL (also when the window was closed)
     */
    public int getClickedButton() {
        return clickedButton;
    }

    /**
     * @return the e-mail address the user typed
     */
    public String getEmail() {
        return email;
    }
}
