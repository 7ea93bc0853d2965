package com.galretia.userinterface.devicepane2;

import com.galretia.userinterface.uimain.MainPane;
import com.galretia.userinterface.util.Skinner;
import com.galretia.userinterface.util.controls.CenteredMessagePanel;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.SystemProperties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;

/**
 * Panel displayed in the explorer tree when no device is plugged. When the
 * device manager feature is available and several devices are visible, a link
 * opens the device manager.
 */
public final class NoDevicePanel extends CenteredMessagePanel {

    /*
     * UI components.
     */
    private Label noDeviceLabel;
    /**
     * Created only when the device manager feature is on and more than one device is visible at
     * construction time; otherwise it stays null.
     */
    private Link deviceManagerButton;
    
    /*
     * The parent UI.
     */
    private MainPane parentUI;

    /**
     * Constructor.
     * 
     * @param parent the parent composite
     * @param style the SWT widget style
     * @param parentUI the parent UI.
     */
    public NoDevicePanel(Composite parent, int style, MainPane parentUI) {
        super(parent, style, ".explorer.tree");
        // Must be assigned before create(), which reads the device repository through parentUI and
        // captures it in the link listener.
        this.parentUI = parentUI;
        create();
    }
           

    /**
     * Create the UI when there is no device available at all.
     */
    private void create() {

        // Labels
        noDeviceLabel = new Label(getContentComp(), SWT.NONE);
        Skinner.getInstance().skinThis(".grayedbold", noDeviceLabel);
        noDeviceLabel.setText(LocaleMessageManager.getInstance().
                    getMessage("$ui.DeviceNotPlugged"));

        // Add the button to the device manager
        if (SystemProperties.getInstance().hasFeatureDeviceManager()
                && parentUI.getTopUI().getAllRepo().
                        getDeviceRepository().getVisibleCount() > 1) {
            this.deviceManagerButton = new Link(getContentComp(), SWT.CENTER | SWT.WRAP);
            Skinner.getInstance().skinThis(".grayed", deviceManagerButton);
            deviceManagerButton.setText(LocaleMessageManager.getInstance().
                    getMessage("$ui.DeviceNotPluggedDescLink"));
            
            deviceManagerButton.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                    parentUI.getTopUI().manageDevices();
                }
            });
        }
    }

    /**
     * Refresh the texts in the current language.
     */
    public void changeLanguage() {
        noDeviceLabel.setText(LocaleMessageManager.getInstance().
                getMessage("$ui.DeviceNotPlugged"));
        // The link is not recreated here, so its presence still reflects the device count at
        // construction rather than the current one.
        if (deviceManagerButton != null) {
            deviceManagerButton.setText(LocaleMessageManager.getInstance().
                getMessage("$ui.DeviceNotPluggedDescLink"));
        }
        // Relayout because the translated texts may differ in length from the previous ones.
        getContentComp().layout();
    }
}
