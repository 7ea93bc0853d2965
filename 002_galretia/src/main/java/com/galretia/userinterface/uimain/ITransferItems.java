/*
 * Declares operations to move or remove a selection on a target device and to read that target.
 */
package com.galretia.userinterface.uimain;

import com.galretia.persistentmodel.DeviceInstance;

public interface ITransferItems {

    void transferSelectionToTargetDevice();

	boolean removeSelectionFromTargetDevice();

	String getTargetDevice();

	DeviceInstance getTargetDeviceInstance();
}
