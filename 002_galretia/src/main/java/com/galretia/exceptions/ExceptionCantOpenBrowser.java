package com.galretia.exceptions;

/**
 * Thrown when the web browser could not be opened.
 */
public class ExceptionCantOpenBrowser extends GalreTiaException {

    private static final long serialVersionUID = 251057151957928L;
}
