package com.galretia.exceptions;

/**
 * Thrown when a file could not be copied.
 */
public class ExceptionCantCopyFile extends GalreTiaException {

    private static final long serialVersionUID = 121310229031371L;
}
