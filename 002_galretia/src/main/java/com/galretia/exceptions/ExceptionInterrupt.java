package com.galretia.exceptions;

/**
 * Thrown when an operation was interrupted (cancelled by the user).
 */
public class ExceptionInterrupt extends GalreTiaException {

    private static final long serialVersionUID = 2133223364015616L;
}
