package com.galretia.exceptions;

/**
 * Thrown when a zip archive could not be created.
 */
public class ExceptionCantCreateZipFile extends GalreTiaException {

    private static final long serialVersionUID = 147444006788932L;
}
