package com.galretia.userinterface.dialogs;

import com.galretia.userinterface.util.Skinner;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Asks for one line of text (e.g. a new folder name); open() returns SWT.OK with getText().
 */
public class TextInputDialog extends OKCancelDialog {

    private static final int TEXTWIDTH = 250;

    private String label = "";
    private String value = "";
    private Text inputText;

    /**
     * @param shell parent shell
     * @param title dialog title
     */
    public TextInputDialog(Shell shell, String title) {
        super(shell, title);
        setCentered(true);
    }

    /**
     * @param label text shown before the input
     */
    public void setLabel(String label) {
        this.label = (label == null) ? "" : label;
    }

    /**
     * @return the text typed (valid after OK)
     */
    @Override
    public String getText() {
        return value;
    }

    @Override
    protected void createDialog(Composite comp) {
        comp.setLayout(new GridLayout(2, false));

        Label inputLabel = new Label(comp, SWT.NONE);
        Skinner.getInstance().skinThis(".label", inputLabel);
        inputLabel.setText(label);

        inputText = new Text(comp, SWT.BORDER | SWT.SINGLE);
        Skinner.getInstance().skinThis(null, inputText);
        GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
        gd.widthHint = TEXTWIDTH;
        inputText.setLayoutData(gd);
        inputText.setText(value);
        inputText.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                getOkButton().setEnabled(inputText.getText().trim().length() > 0);
            }
        });
        inputText.setFocus();

        getOkButton().setEnabled(value.trim().length() > 0);
        getOkButton().addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                value = inputText.getText().trim();
                setAction(SWT.OK);
                close();
            }
        });
        setAction(SWT.CANCEL);
    }
}
