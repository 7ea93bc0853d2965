package com.galretia.userinterface.util;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * Effect a skin applies to icons (thumbnails) when they are resized.
 */
public interface IIconFilter {

	/**
	 * Build a new image of size x size pixels from the source image.
	 * 
	 * @param display display
	 * @param src source image (not disposed)
	 * @param size size of the new image
	 * @return the new image, the caller disposes it
	 */
	Image doIcon(Display display, Image src, int size);
}
