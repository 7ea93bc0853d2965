package com.galretia.exceptions;

/**
 * Thrown when the history of a flow could not be loaded.
 */
public class ExceptionCantLoadFlowHistory extends GalreTiaException {

    private static final long serialVersionUID = 197166044533557L;
}
