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
 * Changes a password: the current one (if there is one) must be typed, the new one twice.
 * open() returns SWT.OK when the change is accepted; getNewPassword() then gives it.
 */
public final class ChangePasswordDialog extends OKCancelDialog {

    private static final int TEXTWIDTH = 200;

    private String oldPassword = null;
    private String newPassword = null;

    private Label oldLabel;
    private Text oldText;
    private Label newLabel;
    private Text newText;
    private Label confirmLabel;
    private Text confirmText;

    public ChangePasswordDialog(Shell shell) {
        super(shell, LocaleMessageManager.getInstance().getMessage("$ui.ChangePassword"));
        setCentered(true);
    }

    /**
     * @param password the current password, null or "" if there is none yet
     */
    public void setOldPassword(String password) {
        oldPassword = password;
    }

    /**
     * @return the new password (after open() returned SWT.OK)
     */
    public String getNewPassword() {
        return newPassword;
    }

    private Text addField(Composite comp, Label label, String key) {
        label.setText(LocaleMessageManager.getInstance().getMessage(key));
        Skinner.getInstance().skinThis(".label", label);
        Text text = new Text(comp, SWT.BORDER | SWT.PASSWORD);
        Skinner.getInstance().skinThis(null, text);
        GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
        gd.widthHint = TEXTWIDTH;
        text.setLayoutData(gd);
        return text;
    }

    protected void createDialog(Composite comp) {
        comp.setLayout(new GridLayout(2, false));

        boolean hasOld = (oldPassword != null) && (oldPassword.length() > 0);
        if (hasOld) {
            oldLabel = new Label(comp, SWT.NONE);
            oldText = addField(comp, oldLabel, "$ui.OldPassword");
        }
        newLabel = new Label(comp, SWT.NONE);
        newText = addField(comp, newLabel, "$ui.NewPassword");
        confirmLabel = new Label(comp, SWT.NONE);
        confirmText = addField(comp, confirmLabel, "$ui.ConfirmPassword");

        if (oldText != null) {
            oldText.setFocus();
        } else {
            newText.setFocus();
        }

        getOkButton().addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                boolean oldOk = (oldText == null) || oldPassword.equals(oldText.getText());
                boolean confirmOk = newText.getText().equals(confirmText.getText());
                flagErrorLabel(oldLabel, !oldOk);
                flagErrorLabel(confirmLabel, !confirmOk);
                if (oldOk && confirmOk) {
                    newPassword = newText.getText();
                    setAction(SWT.OK);
                    close();
                } else {
                    if (!oldOk) {
                        oldText.setText("");
                    }
                    confirmText.setText("");
                    getShell().layout(true, true);
                }
            }
        });
        setAction(SWT.CANCEL);
    }
}
