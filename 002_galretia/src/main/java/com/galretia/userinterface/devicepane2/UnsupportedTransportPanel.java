package com.galretia.userinterface.devicepane2;

import com.galretia.persistentmodel.DeviceInstance;
import com.galretia.userinterface.util.Skinner;
import com.galretia.userinterface.util.UIUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Panel showing the image of a device whose transport is not supported.
 */
public final class UnsupportedTransportPanel extends Composite {

    /*
     * UI components
     */
    private Label unsupportedTransportDeviceLabel;

    /**
     * Constructor.
     * 
     * @param parent the parent composite.
     * @param style the SWT widget style.
     */
    public UnsupportedTransportPanel(Composite parent, int style) {
        super(parent, style);
        Skinner.getInstance().skinThis(".explorer.tree", this);
        GridLayout layout = new GridLayout(1, false);
        setLayout(layout);
        create();
    }

    private void create() {

        // Create the central composite
        Composite centerComposite = new Composite(this, SWT.NONE);
        Skinner.getInstance().skinThis(null, centerComposite);
        GridData centerCompLayoutData = new GridData(
                SWT.CENTER, SWT.CENTER, true, true);
        centerComposite.setLayoutData(centerCompLayoutData);
        
        // Layout the content from top to bottom horizontally centered.
        RowLayout centerCompRowLayout =
            new RowLayout(SWT.VERTICAL);
        // With a vertical RowLayout, center makes each child horizontally centered in the column.
        centerCompRowLayout.center = true;
        centerComposite.setLayout(centerCompRowLayout);

        // Label
        unsupportedTransportDeviceLabel = new Label(centerComposite, SWT.NONE);
        Skinner.getInstance().skinThis(".grayedbold",
            unsupportedTransportDeviceLabel);
    }

    /**
     * The panel shows only a device image, so there is no text to translate.
     */
    public void changeLanguage() {
    }
    
    /**
     * Set a given device, the content will be refreshed.
     * 
     * @param deviceI the device; a null device is ignored.
     */
    public void changeDevice(DeviceInstance deviceI) {
        // A null device leaves the previously set image in place.
        if (deviceI != null) {
            String devFmtType = deviceI.getDeviceFormat().getImage();
            unsupportedTransportDeviceLabel.setImage(
                UIUtil.getIcon(unsupportedTransportDeviceLabel.getDisplay(), 
                               devFmtType));
        }
    }
}
