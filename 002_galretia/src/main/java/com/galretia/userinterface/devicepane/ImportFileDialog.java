package com.galretia.userinterface.devicepane;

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

/**
 * Dialog asking what to do with files dropped on the device pane:
 * "sync" (import the media and synchronise them to the device),
 * "syncandcopy" (synchronise the media, copy the other files as they are) or
 * "copy" (copy every file as it is). When no dropped file is a supported
 * media, only the copy is offered.
 */
public final class ImportFileDialog extends OKCancelDialog {

    public static final String SYNC = "sync";

    public static final String SYNCANDCOPY = "syncandcopy";

    public static final String COPY = "copy";

    private boolean hideSyncButton;

    private Button syncButton;

    private Button syncAndCopyButton;

    private Button copyButton;

    private String importChoice = null;

    /**
     * @param shell the parent shell
     * @param hideSyncButton true when no dropped file can be synchronised
     */
    public ImportFileDialog(Shell shell, boolean hideSyncButton) {
        super(shell, LocaleMessageManager.getInstance().getMessage("$ui.ImportFileTitle"));
        this.hideSyncButton = hideSyncButton;
        setCentered(true);
        setResizable(false);
    }

    @Override
    protected void createDialog(Composite parent) {
        GridLayout layout = new GridLayout(1, false);
        layout.verticalSpacing = ELEMVSPACING;
        parent.setLayout(layout);

        Label message = new Label(parent, SWT.WRAP);
        Skinner.getInstance().skinThis(null, message);
        message.setText(LocaleMessageManager.getInstance().getMessage("$ui.ImportFileMessage"));
        message.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

        if (!hideSyncButton) {
            syncButton = new Button(parent, SWT.RADIO);
            Skinner.getInstance().skinThis(null, syncButton);
            syncButton.setText(LocaleMessageManager.getInstance().getMessage("$ui.ImportFileSync"));
            syncButton.setSelection(true);

            syncAndCopyButton = new Button(parent, SWT.RADIO);
            Skinner.getInstance().skinThis(null, syncAndCopyButton);
            syncAndCopyButton.setText(LocaleMessageManager.getInstance().getMessage("$ui.ImportFileSyncAndCopy"));
        }

        copyButton = new Button(parent, SWT.RADIO);
        Skinner.getInstance().skinThis(null, copyButton);
        copyButton.setText(LocaleMessageManager.getInstance().getMessage("$ui.ImportFileCopy"));
        copyButton.setSelection(hideSyncButton);

        getOkButton().addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                if (syncButton != null && syncButton.getSelection()) {
                    importChoice = SYNC;
                } else if (syncAndCopyButton != null && syncAndCopyButton.getSelection()) {
                    importChoice = SYNCANDCOPY;
                } else {
                    importChoice = COPY;
                }
                setAction(SWT.OK);
                close();
            }
        });
    }

    /**
     * @return "sync", "syncandcopy" or "copy" once the dialog has been closed with OK, null otherwise
     */
    public String getImportChoice() {
        return importChoice;
    }
}
