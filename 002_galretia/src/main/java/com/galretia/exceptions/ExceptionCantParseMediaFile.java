package com.galretia.exceptions;

/**
 * Thrown when a media file could not be parsed.
 */
public class ExceptionCantParseMediaFile extends GalreTiaException {

    private static final long serialVersionUID = 158058457074569L;
}
