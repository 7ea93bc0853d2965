package com.galretia.exceptions;

/**
 * Thrown when a file could not be downloaded.<br>
 * The cause is the underlying exception (a FileNotFoundException for a missing resource).
 */
public class ExceptionCantDownloadFile extends GalreTiaException {

    private static final long serialVersionUID = -2871190560349117245L;

    /** HTTP status returned by the server, 0 when no answer was read */
    public int httpStatus = 0;
}
