package com.galretia.userinterface.dualtransferpane;

import com.galretia.userinterface.devicepane2.DeviceUI2;
import com.galretia.userinterface.medialibs.MediaLibUI;

import org.eclipse.swt.widgets.Composite;

/**
 * Concrete sub-toolbar that adds nothing to what the base class builds. Both constructors just
 * select which UI the base class wires to.
 */
public final class DualPaneSubToolBar extends AbstractDualPaneSubToolBar {

	/**
	 * @param dualPaneUI
	 * @param parent
	 * @param style
	 * @param mediaLibUI
	 */
	public DualPaneSubToolBar(final Composite parent, final int style,
			final DualPaneTransferUI dualPaneUI, final MediaLibUI mediaLibUI) {
		super(parent, style, dualPaneUI, mediaLibUI);
	}

	/**
	 * @param dualPaneUI
	 * @param parent
	 * @param style
	 * @param deviceUI
	 */
	public DualPaneSubToolBar(final Composite parent, final int style,
			final DualPaneTransferUI dualPaneUI, final DeviceUI2 deviceUI) {
		super(parent, style, dualPaneUI, deviceUI);
	}

	/**
	 * Empty on purpose, so the device and media-library bars carry only the common buttons.
	 */
	protected void addCustomButtons(Composite bar, DeviceUI2 deviceUI) {
		// Nothing to add
	}

    protected void addCustomButtons(Composite bar, MediaLibUI mediaLibUI) {
        // Nothing to add
    }
}
