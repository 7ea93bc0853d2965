package com.galretia.userinterface.cdrip;

import com.galretia.events.SyncherListener;
import com.galretia.persistentmodel.DeviceInstance;
import com.galretia.utils.Syncher;

/**
 * Queue converting the ripped tracks one after the other into the audio format of a device.
 * Its listeners are told when the queue is empty (syncherEmpty).
 */
public final class CdRipConverter {

    private final DeviceInstance device;
    private final Syncher queue = new Syncher("CdRipConverter");

    /**
     * @param device device whose audio format the tracks are converted to (null: no conversion)
     */
    public CdRipConverter(DeviceInstance device) {
        this.device = device;
    }

    public void addSyncherListener(SyncherListener listener) {
        queue.addEventListener(listener);
    }

    /**
     * Add a track to convert.
     *
     * @param task the conversion of the track
     */
    public void transform(CdRipConvertTask task) {
        task.setDevice(device);
        queue.executeJob(task);
    }

    /**
     * Cancel the waiting and running conversions
     */
    public void kill() {
        queue.kill();
    }

    /**
     * @return true while a conversion runs or waits
     */
    public boolean isWorking() {
        return queue.isFull();
    }
}
