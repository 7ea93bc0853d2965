package com.galretia.exceptions;

/**
 * Thrown when a firmware could not be downloaded.
 */
public class ExceptionCantDownloadFirmware extends GalreTiaException {

    private static final long serialVersionUID = 343971202635744L;
}
