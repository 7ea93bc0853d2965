package com.galretia.exceptions;

/**
 * Thrown when the licence of a protected (DRM) media could not be acquired silently:
 * a non silent acquisition (web page shown to the user) is needed.
 */
public class ExceptionCantAcquireLicenseSilently extends GalreTiaException {

    private static final long serialVersionUID = 6327154802981263411L;

    /** where the licence can be acquired non silently, may be null */
    private String licenseUrl;

    public ExceptionCantAcquireLicenseSilently(String licenseUrl) {
        super();
        this.licenseUrl = licenseUrl;
    }

    public String getLicenseUrl() {
        return licenseUrl;
    }
}
