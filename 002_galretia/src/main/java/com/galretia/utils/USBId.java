package com.galretia.utils;

/**
 * USB identifier of a device: vendor id and product id (-1 when unknown).
 */
public final class USBId {

    private int vid = -1;
    private int pid = -1;

    /** an invalid identifier */
    public USBId() {
    }

    /** copy of an identifier */
    public USBId(USBId usbId) {
        if (usbId != null) {
            this.vid = usbId.vid;
            this.pid = usbId.pid;
        }
    }

    public USBId(int vid, int pid) {
        this.vid = vid;
        this.pid = pid;
    }

    public int getVid() {
        return vid;
    }

    public int getPid() {
        return pid;
    }

    /**
     * @return true if both the vendor and the product ids are known
     */
    public boolean isValid() {
        return vid != -1 && pid != -1;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof USBId))
            return false;
        USBId other = (USBId) o;
        return vid == other.vid && pid == other.pid;
    }

    @Override
    public int hashCode() {
        return (vid << 16) ^ pid;
    }

    /**
     * @return "vid_pid" in hexadecimal on 4 digits (the form USBInfo(String) parses), "" when invalid
     */
    @Override
    public String toString() {
        if (!isValid())
            return "";
        return hex4(vid) + "_" + hex4(pid);
    }

    private static String hex4(int value) {
        String s = Integer.toHexString(value);
        while (s.length() < 4)
            s = "0" + s;
        return s;
    }
}
