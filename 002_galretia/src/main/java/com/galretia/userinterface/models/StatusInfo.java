package com.galretia.userinterface.models;

import com.galretia.utils.MessageInfo;

/**
 * Status of an item (media, history item, track) as the lists show it: its state, the phase it is in
 * while running, the message of its last error, and whether it is on the current device.
 */
public final class StatusInfo {

    /** done without error */
    public static final int OK = 0;
    /** done with a warning */
    public static final int WARNING = 1;
    /** ended in error */
    public static final int ERROR = 2;
    /** nothing known */
    public static final int UNKNOWN = 3;
    /** waiting in a queue */
    public static final int WAITING = 4;
    /** running (see the phase) */
    public static final int RUNNING = 5;

    private int status = UNKNOWN;
    private int phase = 0;
    private MessageInfo messageInfo = null;
    private boolean onDevice = false;
    private boolean testedOnDevice = false;

    public StatusInfo() {
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /** @return the phase of the running operation (16 waiting, 256 download, 4096/65536 transform, 1048576 copy) */
    public int getPhase() {
        return phase;
    }

    public void setPhase(int phase) {
        this.phase = phase;
    }

    public MessageInfo getMessageInfo() {
        return messageInfo;
    }

    public void setMessageInfo(MessageInfo messageInfo) {
        this.messageInfo = messageInfo;
    }

    public boolean isOnDevice() {
        return onDevice;
    }

    /**
     * @param onDevice whether the item is on the device (also records that it was checked)
     */
    public void setOnDevice(boolean onDevice) {
        this.onDevice = onDevice;
        this.testedOnDevice = true;
    }

    /** @return true if the presence on the device was checked since the last reset */
    public boolean isTestedOnDevice() {
        return testedOnDevice;
    }

    /**
     * Forget whether the item is on the device: it is checked again at the next display.
     */
    public void resetOnDevice() {
        testedOnDevice = false;
    }
}
