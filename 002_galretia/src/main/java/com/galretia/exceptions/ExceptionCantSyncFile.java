package com.galretia.exceptions;

/**
 * Thrown when a file could not be synchronised with a device.
 */
public class ExceptionCantSyncFile extends GalreTiaException {

    private static final long serialVersionUID = 2451436776986911L;
}
