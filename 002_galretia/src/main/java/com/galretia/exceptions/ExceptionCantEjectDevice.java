package com.galretia.exceptions;

/**
 * Thrown when a device could not be ejected.
 */
public class ExceptionCantEjectDevice extends GalreTiaException {

    private static final long serialVersionUID = 300509905273205L;
}
