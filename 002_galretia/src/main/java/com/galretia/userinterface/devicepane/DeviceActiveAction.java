package com.galretia.userinterface.devicepane;

import com.galretia.userinterface.uimain.AbstractActiveAction;
import com.galretia.userinterface.uimain.MainPane;

/**
 * State of the actions of the device tab (connected, delete, rename, refresh,
 * copy, paste), sent by DeviceUI to the toolbars on each selection change.
 */
public final class DeviceActiveAction extends AbstractActiveAction {

    public DeviceActiveAction(MainPane mainPane) {
        super(mainPane);
    }
}
