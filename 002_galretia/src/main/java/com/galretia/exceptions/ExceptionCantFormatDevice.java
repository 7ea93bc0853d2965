package com.galretia.exceptions;

/**
 * Thrown when a device could not be formatted.
 */
public class ExceptionCantFormatDevice extends GalreTiaException {

    private static final long serialVersionUID = 79384187757536L;
}
