/*
 * Declares the hooks a UI plugin implements: language change, device summary buttons, callbacks,
 * button state updates, device selector setup, progress display and the end of a download.
 */
package com.galretia.userinterface.uimain;

import com.galretia.persistentmodel.DeviceInstance;
import com.galretia.userinterface.util.DeviceSelector;

import org.eclipse.swt.widgets.Composite;

public interface IUIPlugin {

    void changeLanguage();

    void createDeviceSummaryButtons(Composite c, String deviceId);

    void createCallbacks();

    void updateButtons(DeviceInstance currentDeviceInstance, boolean readyToSynchronize);

    String getDeviceUnPluggedImage();

    void initDeviceSelector(DeviceSelector deviceSelector);

    boolean overrideDevicePlugState();

    void showProgress(String subTask, long remainingEntries, long totalEntries);

    /**
     * Marking these parameters final has no effect on implementing classes.
     */
    void popupDownloadEnded(final String deviceId, final boolean downloadStarted);
}
