package com.galretia.exceptions;

/**
 * Thrown when the MD5 checksum of a file does not match.
 */
public class ExceptionMD5CheckFailed extends GalreTiaException {

    private static final long serialVersionUID = 610828581768218L;
}
