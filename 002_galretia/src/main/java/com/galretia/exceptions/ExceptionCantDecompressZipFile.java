package com.galretia.exceptions;

/**
 * Thrown when a zip archive could not be decompressed.
 */
public class ExceptionCantDecompressZipFile extends GalreTiaException {

    private static final long serialVersionUID = 68835857405653L;
}
