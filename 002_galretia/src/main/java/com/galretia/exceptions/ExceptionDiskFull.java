package com.galretia.exceptions;

/**
 * Thrown when the destination disk is full.
 */
public class ExceptionDiskFull extends GalreTiaException {

    private static final long serialVersionUID = 2465643021212115L;
}
