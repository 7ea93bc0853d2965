package com.galretia.exceptions;

/**
 * Thrown when a media file could not be written.
 */
public class ExceptionCantWriteMediaFile extends GalreTiaException {

    private static final long serialVersionUID = 3321841251666714L;
}
