package com.galretia.exceptions;

/**
 * Thrown when a native (JNI) call failed.
 */
public class ExceptionJNI extends GalreTiaException {

    private static final long serialVersionUID = 1827287237652117L;
}
