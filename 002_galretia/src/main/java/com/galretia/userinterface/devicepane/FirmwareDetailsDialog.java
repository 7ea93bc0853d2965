package com.galretia.userinterface.devicepane;

import com.galretia.userinterface.dialogs.CloseDialog;
import com.galretia.userinterface.util.Skinner;
import com.galretia.utils.LocaleMessageManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Shows the firmware details of the device (VID, PID, versions...) given as
 * label/value pairs by the firmware upgrader.
 */
public final class FirmwareDetailsDialog extends CloseDialog {

    private String[] details;

    /**
     * @param parent the parent shell
     * @param labelValuePairs label, value, label, value... (null or empty: nothing known)
     */
    public FirmwareDetailsDialog(Shell parent, String[] labelValuePairs) {
        super(parent, LocaleMessageManager.getInstance().getMessage("$ui.FirmwareDetailsBut"));
        this.details = labelValuePairs;
        setCentered(true);
        setResizable(false);
    }

    @Override
    protected void createDialog(Composite comp) {
        GridLayout layout = new GridLayout(2, false);
        layout.horizontalSpacing = MARGIN;
        comp.setLayout(layout);

        if (details == null || details.length < 2) {
            Label none = new Label(comp, SWT.NONE);
            Skinner.getInstance().skinThis(null, none);
            none.setText(LocaleMessageManager.getInstance().getMessage("$ui.UnsupportedFeature"));
            none.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
            return;
        }

        for (int i = 0; i + 1 < details.length; i += 2) {
            if (details[i] == null) {
                continue;
            }
            Label label = new Label(comp, SWT.NONE);
            Skinner.getInstance().skinThis(".proplabel", label);
            label.setText(details[i]);

            Label value = new Label(comp, SWT.NONE);
            Skinner.getInstance().skinThis(".proptext", value);
            value.setText(details[i + 1] == null ? "" : details[i + 1]);
            value.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        }
    }

    @Override
    protected void dialogCreated() {
    }

    @Override
    protected void specificClose(ShellEvent e) {
    }
}
