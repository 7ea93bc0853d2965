/*
 * Holds a USB device's vendor and product ids, wrapped in a USBId, plus optional manufacturer and
 * product strings. It can be built from values, copied, or parsed from an underscore-separated
 * text identifier. toString writes the same underscore layout back out, but only when the USBId
 * reports itself valid.
 */
package com.galretia.utils;

public final class USBInfo
{
    private USBId        usbID;
    private String       sManufacturer;
    private String       sProduct;

    private static final int IDX_VID           = 0;
    private static final int IDX_PID           = 1;
    private static final int IDX_MANUFACTURER  = 2;
    private static final int IDX_PRODUCT       = 3;
    private static final int HEXABASE           = 16;

    public USBInfo()
    {
        usbID = new USBId();
    }

    /**
     * Builds a new USBId from the source's id and shares the source's two strings.
     */
    public USBInfo(USBInfo usbinfo)
    {
        usbID = new USBId(usbinfo.usbID);
        sManufacturer = usbinfo.sManufacturer;
        sProduct = usbinfo.sProduct;
    }

    public USBInfo(int vid, int pid, String aMan, String aProd)
    {
        usbID = new USBId(vid, pid);
        sManufacturer = aMan;
        sProduct = aProd;
    }

    /**
     * The ids must be equal, and the strings are compared ignoring case. A null manufacturer or
     * product on this side acts as a wildcard, so a.equals(b) can differ from b.equals(a).
     */
    public boolean equals(USBInfo usbinfo)
    {
        boolean result = true;

        result &= getUSBid().equals(usbinfo.getUSBid());

        if (sManufacturer != null) {
            if (usbinfo.sManufacturer == null) {
                result &= false;
            } else {
                result &= usbinfo.sManufacturer.equalsIgnoreCase(sManufacturer);
            }
        }

        if (sProduct != null) {
            if (usbinfo.sProduct == null) {
                result &= false;
            } else {
                result &= usbinfo.sProduct.equalsIgnoreCase(sProduct);
            }
        }

        return result;
    }

    /**
     * Returns an empty string when the id is invalid; otherwise the id text, then "_manufacturer"
     * and "_product" for each non-null string.
     */
    @Override
    public String toString()
    {
        String sUsbIdent = "";

        if (isValid()) {
            sUsbIdent = usbID.toString();
            if (sManufacturer != null) {
                sUsbIdent += "_" + sManufacturer;
            }

            if (sProduct != null) {
                sUsbIdent += "_" + sProduct;
            }
        }

        return sUsbIdent;
    }

    /**
     * Returns -1 for null, empty or non-hex input; for example "0x1A2B" loses its prefix and
     * parses to 6699.
     */
    private int parseHex(String s) {
        int result = -1;
        if ((s != null) && (s.length() > 0)) {
            String hexa = s;
            if (hexa.startsWith("0x") || hexa.startsWith("0X")) {
                hexa = hexa.substring(2, hexa.length());
            }
            hexa = hexa.trim();
            try {
                result = Integer.parseInt(hexa, HEXABASE);
            } catch (NumberFormatException nfe) {
                result = -1;
            }
        }
        return result;
    }
    
    // Parses an identifier of the form "vid_pid[_manufacturer[_product]]" with hexadecimal ids
    public USBInfo(String s)
    {
        int vid   = -1;
        int pid   = -1;

        // A string made only of underscores splits into zero parts, hence the length check.
        if ((s != null) && (s.length() > 0)) {
            // A name containing "_" is cut at that point, and fields past the fourth are dropped.
            String[] sa = s.split("_");

            if (sa.length >= 1) {
                vid = parseHex(sa[IDX_VID]);
                pid = (sa.length > IDX_PID) ? parseHex(sa[IDX_PID]) : -1;
                if (sa.length > 2) {
                    sManufacturer = sa[IDX_MANUFACTURER];
                    if (sa.length > 3) {
                        sProduct = sa[IDX_PRODUCT];
                    }
                }
                
                // If either id fails to parse, both become -1; any parsed names are still kept.
                if ((vid == -1) || (pid == -1)) {
                    vid = -1; pid = -1;
                }
            }
        }
        usbID = new USBId(vid,pid);
    }

    public int getVid() { return usbID.getVid(); }
    public int getPid() { return usbID.getPid(); }

    public boolean isValid()
    {
        return usbID.isValid();
    }

    public USBId getUSBid() { return usbID; }
    public String getManufacturer() { return sManufacturer; }
    public String getProduct() { return sProduct; }
}
