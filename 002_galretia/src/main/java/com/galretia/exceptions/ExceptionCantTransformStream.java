package com.galretia.exceptions;

/**
 * Thrown when a media stream could not be transformed (transcoded).
 */
public class ExceptionCantTransformStream extends GalreTiaException {

    private static final long serialVersionUID = 2340140054600312L;
}
