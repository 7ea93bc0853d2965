package com.galretia.userinterface.brand.kapsys;

import com.galretia.userinterface.dialogs.OKCancelDialog;
import com.galretia.userinterface.util.Skinner;
import com.galretia.utils.LocaleMessageManager;

import org.eclipse.swt.SWT;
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
 * Asks the password of the MyKapsys account, and whether it must be remembered.
 */
public final class KapsysLoginDialog extends OKCancelDialog {

    private static final int TEXTWIDTH = 220;

    private Text passwordText;
    private Button rememberButton;
    private String password = null;
    private boolean savePassword = false;

    public KapsysLoginDialog(Shell shell) {
        super(shell, LocaleMessageManager.getInstance().getMessage("$mfkapsys.LoginTitle"));
    }

    protected void createDialog(Composite comp) {
        LocaleMessageManager messages = LocaleMessageManager.getInstance();
        comp.setLayout(new GridLayout(2, false));

        Label info = new Label(comp, SWT.WRAP);
        Skinner.getInstance().skinThis(".label", info);
        info.setText(messages.getMessage("$mfkapsys.LoginMessage"));
        GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
        gd.widthHint = TEXTWIDTH * 2;
        info.setLayoutData(gd);

        Label label = new Label(comp, SWT.NONE);
        Skinner.getInstance().skinThis(".label", label);
        label.setText(messages.getMessage("$ui.Password"));
        passwordText = new Text(comp, SWT.BORDER | SWT.PASSWORD);
        Skinner.getInstance().skinThis(null, passwordText);
        gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
        gd.widthHint = TEXTWIDTH;
        passwordText.setLayoutData(gd);

        rememberButton = new Button(comp, SWT.CHECK);
        Skinner.getInstance().skinThis(null, rememberButton);
        rememberButton.setText(messages.getMessage("$mfkapsys.LoginRemember"));
        rememberButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));

        passwordText.setFocus();

        getOkButton().addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                password = passwordText.getText();
                savePassword = rememberButton.getSelection();
                setAction(SWT.OK);
                close();
            }
        });
        setAction(SWT.CANCEL);
    }

    /**
     * @return the password typed (after open() returned SWT.OK)
     */
    public String getPassword() {
        return password;
    }

    /**
     * @return true if the user asked to remember the password
     */
    public boolean haveToSavePassword() {
        return savePassword;
    }
}
