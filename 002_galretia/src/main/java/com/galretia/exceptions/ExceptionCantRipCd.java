package com.galretia.exceptions;

/**
 * Thrown when a CD track could not be ripped.
 */
public class ExceptionCantRipCd extends GalreTiaException {

    private static final long serialVersionUID = 218657217221110L;
}
