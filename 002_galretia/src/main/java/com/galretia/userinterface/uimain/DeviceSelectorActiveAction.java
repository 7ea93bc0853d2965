package com.galretia.userinterface.uimain;

/**
 * State of the device selector of the main window (held by MainEditorUI).
 */
public final class DeviceSelectorActiveAction {

    public DeviceSelectorActiveAction() {
        // no state yet
    }
}
