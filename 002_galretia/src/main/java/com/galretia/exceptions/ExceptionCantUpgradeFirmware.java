package com.galretia.exceptions;

/**
 * Thrown when the firmware of a device could not be upgraded.
 */
public class ExceptionCantUpgradeFirmware extends GalreTiaException {

    private static final long serialVersionUID = 1894792218100713L;
}
