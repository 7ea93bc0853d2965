/*
 * Checked exception type, a GalreTiaException subclass with no extra state, for a failed upload of
 * a file in the send-to feature.
 */
package com.galretia.userinterface.sendto;

import com.galretia.exceptions.GalreTiaException;

public class ExceptionCantUploadFileToMyPix extends GalreTiaException {

   private static final long serialVersionUID = -8062717672333436975L;
}
