package com.galretia.userinterface.dialogs;

import com.galretia.complextype.InputParameter;
import com.galretia.interfaces.IInputParameter;
import com.galretia.persistentmodel.AllRepositories;
import com.galretia.persistentmodel.DeviceInstance;
import com.galretia.persistentmodel.Transport;
import com.galretia.userinterface.util.Skinner;
import com.galretia.utils.FileHelper;
import com.galretia.utils.LocaleMessageManager;

import java.util.Iterator;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Edits the parameters of the current transport of a device (e.g. the folder
 * of a FILESYS player), as its InputParameters describe them: "browsedir"
 * parameters are folders chosen with a directory dialog, "checkbox" ones are
 * true/false, the others are text. On OK the values are stored in the device
 * instance, the device becomes a favourite, and in collection mode (parameter
 * "1" true) its signature file is written into the folder so that it is
 * recognised there. The caller saves the favourites.
 */
public final class ConfigureDeviceDialog extends OKCancelDialog {

    private static final String BROWSEDIR = "browsedir";

    private static final String CHECKBOX = "checkbox";

    private static final String AUTOMODEID = "1";

    private static final String DATADIRID = "3";

    private static final String AUTODATADIRID = "6";

    private static final int TEXTWIDTH = 320;

    private DeviceInstance deviceInstance;

    private AllRepositories allRepositories;

    private Transport transport;

    /** one entry per parameter: the parameter, its label, its widget */
    private Vector<IInputParameter> parameters = new Vector<IInputParameter>();

    private Vector<Label> labels = new Vector<Label>();

    private Vector<Control> editors = new Vector<Control>();

    /**
     * @param shell the parent shell
     * @param deviceInstance the device to configure
     * @param allRepositories the repositories
     */
    public ConfigureDeviceDialog(Shell shell, DeviceInstance deviceInstance, AllRepositories allRepositories) {
        super(shell, LocaleMessageManager.getInstance().getMessage("$ui.ConfigurationDevice"));
        this.deviceInstance = deviceInstance;
        this.allRepositories = allRepositories;
        if (deviceInstance != null && deviceInstance.getTransportId() != null) {
            this.transport = allRepositories.getTransportRepository().getTransport(deviceInstance.getTransportId());
        }
        setCentered(true);
    }

    @Override
    protected void createDialog(Composite parent) {
        GridLayout layout = new GridLayout(3, false);
        layout.verticalSpacing = ELEMVSPACING;
        parent.setLayout(layout);

        Label deviceLabel = new Label(parent, SWT.NONE);
        Skinner.getInstance().skinThis(".grayedbold", deviceLabel);
        deviceLabel.setText(deviceInstance == null || deviceInstance.getDeviceFormat() == null ? ""
                : deviceInstance.getLocalizedName());
        deviceLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));

        if (transport == null) {
            Label none = new Label(parent, SWT.NONE);
            Skinner.getInstance().skinThis(null, none);
            none.setText(LocaleMessageManager.getInstance().getMessage("$ui.UnsupportedFeature"));
            none.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
            getOkButton().setEnabled(false);
            return;
        }

        Label transportLabel = new Label(parent, SWT.WRAP);
        Skinner.getInstance().skinThis(null, transportLabel);
        String help = transport.getHelp();
        transportLabel.setText(LocaleMessageManager.getInstance().getMessage(
                help != null && help.length() > 0 ? help : transport.getName()));
        GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1);
        gd.widthHint = TEXTWIDTH;
        transportLabel.setLayoutData(gd);

        Iterator<IInputParameter> it = transport.getParameters();
        while (it.hasNext()) {
            createParameter(parent, it.next());
        }

        getOkButton().addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                if (apply()) {
                    setAction(SWT.OK);
                    close();
                }
            }
        });
    }

    /**
     * One row: the label, the editor of the value (and a browse button for folders).
     */
    private void createParameter(Composite parent, final IInputParameter parameter) {
        String value = deviceInstance.getTransportParameters().get(parameter.getId());
        if (value == null) {
            value = parameter.getDefaultValue() == null ? "" : parameter.getDefaultValue();
        }
        String uiType = parameter.getUIType() == null ? "" : parameter.getUIType();

        Label label = new Label(parent, SWT.NONE);
        Skinner.getInstance().skinThis(null, label);
        label.setText(getParameterLabel(parameter));

        Control editor;
        if (uiType.equalsIgnoreCase(CHECKBOX)) {
            Button check = new Button(parent, SWT.CHECK);
            Skinner.getInstance().skinThis(null, check);
            check.setSelection(value.equalsIgnoreCase("true"));
            check.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
            editor = check;
        } else {
            final Text text = new Text(parent, SWT.BORDER | SWT.SINGLE);
            Skinner.getInstance().skinThis(null, text);
            text.setText(value);
            if (parameter.getLength() > 0) {
                text.setTextLimit(parameter.getLength());
            }
            final String allowed = parameter.getAllowedChars();
            if (allowed != null && allowed.length() > 0) {
                text.addVerifyListener(new VerifyListener() {
                    public void verifyText(VerifyEvent e) {
                        for (int i = 0; i < e.text.length(); i++) {
                            if (allowed.indexOf(e.text.charAt(i)) < 0) {
                                e.doit = false;
                                return;
                            }
                        }
                    }
                });
            }
            GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
            gd.widthHint = TEXTWIDTH;
            editor = text;
            if (uiType.equalsIgnoreCase(BROWSEDIR)) {
                text.setLayoutData(gd);
                Button browse = new Button(parent, SWT.PUSH);
                Skinner.getInstance().skinThis(null, browse);
                browse.setText("...");
                browse.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        DirectoryDialog dialog = new DirectoryDialog(getShell());
                        dialog.setText(getParameterLabel(parameter));
                        if (text.getText().length() > 0 && FileHelper.folderExist(text.getText())) {
                            dialog.setFilterPath(text.getText());
                        }
                        String folder = dialog.open();
                        if (folder != null) {
                            text.setText(FileHelper.ensureLastFSEP(folder));
                        }
                    }
                });
            } else {
                gd.horizontalSpan = 2;
                text.setLayoutData(gd);
            }
        }
        parameters.add(parameter);
        labels.add(label);
        editors.add(editor);
    }

    /**
     * The label of a parameter: its name, or the message $ui.TransportParameter&lt;id&gt;.
     */
    private String getParameterLabel(IInputParameter parameter) {
        String name = null;
        if (parameter instanceof InputParameter) {
            name = ((InputParameter) parameter).getName();
        }
        if (name == null || name.length() == 0) {
            name = "$ui.TransportParameter" + parameter.getId();
        }
        return LocaleMessageManager.getInstance().getMessage(name);
    }

    private boolean isEdited(String parameterId) {
        for (IInputParameter parameter : parameters) {
            if (parameter.getId().equals(parameterId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check the values and store them in the device.
     * 
     * @return false when a value is wrong (its label is flagged)
     */
    private boolean apply() {
        boolean valid = true;
        for (int i = 0; i < parameters.size(); i++) {
            Control editor = editors.get(i);
            boolean wrong = false;
            if (editor instanceof Text && BROWSEDIR.equalsIgnoreCase(parameters.get(i).getUIType())) {
                String folder = ((Text) editor).getText().trim();
                wrong = folder.length() > 0 && !FileHelper.folderExist(folder);
            }
            flagErrorLabel(labels.get(i), wrong);
            valid &= !wrong;
        }
        if (!valid) {
            getShell().pack();
            return false;
        }

        for (int i = 0; i < parameters.size(); i++) {
            IInputParameter parameter = parameters.get(i);
            Control editor = editors.get(i);
            String value;
            if (editor instanceof Button) {
                value = String.valueOf(((Button) editor).getSelection());
            } else {
                value = ((Text) editor).getText().trim();
                if (BROWSEDIR.equalsIgnoreCase(parameter.getUIType())) {
                    value = FileHelper.ensureLastFSEP(value);
                }
            }
            deviceInstance.getTransportParameters().put(parameter.getId(), value);
        }

        // a configured device is a favourite device
        if (allRepositories.getFavoriteDeviceRepository().getFavoriteDevice(deviceInstance.getId()) == null) {
            allRepositories.getFavoriteDeviceRepository().add(deviceInstance);
        }

        // collection mode: mark the folder as holding this device
        String autoMode = deviceInstance.getTransportParameters().get(AUTOMODEID);
        if ("true".equalsIgnoreCase(autoMode) && !isEdited(AUTODATADIRID)) {
            // the transport files the chosen data folder as the collection folder
            String folder = deviceInstance.getTransportParameters().get(DATADIRID);
            if (folder != null && folder.length() > 0) {
                deviceInstance.updateTransportDataDir(folder);
            }
        }
        String dataDir = deviceInstance.getTransportParameters().get(
                "true".equalsIgnoreCase(autoMode) ? AUTODATADIRID : DATADIRID);
        if ("true".equalsIgnoreCase(autoMode) && dataDir != null && FileHelper.folderExist(dataDir)
                && !transport.hasConfFile(deviceInstance)) {
            transport.addConfFile(deviceInstance);
        }
        return true;
    }
}
