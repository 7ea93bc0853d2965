package com.galretia.userinterface.dialogs;

import com.galretia.userinterface.util.Skinner;
import com.galretia.utils.LocaleMessageManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Asks for a password; open() returns SWT.OK only when the typed password is the expected one.
 */
public final class PasswordDialog extends OKCancelDialog {

    private static final int TEXTWIDTH = 200;

    private String expected = "";
    private Label passwordLabel;
    private Text passwordText;

    public PasswordDialog(Shell shell) {
        super(shell, LocaleMessageManager.getInstance().getMessage("$ui.Password"));
        setCentered(true);
    }

    /**
     * @param password the password to check against (null = no password)
     */
    public void setPassword(String password) {
        expected = (password == null) ? "" : password;
    }

    protected void createDialog(Composite comp) {
        comp.setLayout(new GridLayout(2, false));

        passwordLabel = new Label(comp, SWT.NONE);
        Skinner.getInstance().skinThis(".label", passwordLabel);
        passwordLabel.setText(LocaleMessageManager.getInstance().getMessage("$ui.Password"));

        passwordText = new Text(comp, SWT.BORDER | SWT.PASSWORD);
        Skinner.getInstance().skinThis(null, passwordText);
        GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
        gd.widthHint = TEXTWIDTH;
        passwordText.setLayoutData(gd);
        passwordText.setFocus();

        getOkButton().addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                if (expected.equals(passwordText.getText())) {
                    setAction(SWT.OK);
                    close();
                } else {
                    flagErrorLabel(passwordLabel, true);
                    passwordText.setText("");
                    passwordText.setFocus();
                    getShell().layout(true, true);
                }
            }
        });
        setAction(SWT.CANCEL);
    }
}
