package com.galretia.userinterface.util;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

/**
 * Creates the icon filter named by a skin (attribute iconfilter).
 * Only the default filter exists: the icon is scaled to the requested size,
 * keeping its proportions and its transparency, centered in a transparent square.
 */
public final class IconFilterFactory {

	/** Name of the default filter */
	public static final String DEFAULTFILTER = "default";

	private IconFilterFactory() {
	}

	/**
	 * @param name filter name, null or empty for the default filter
	 * @return a filter, never null
	 */
	public static IIconFilter newInstance(String name) {
		return new DefaultIconFilter();
	}

	/**
	 * Scales the icon into a size x size transparent square.
	 */
	private static final class DefaultIconFilter implements IIconFilter {

		public Image doIcon(Display display, Image src, int size) {
			ImageData srcData = src.getImageData();
			int width = srcData.width;
			int height = srcData.height;
			if (width <= 0 || height <= 0 || size <= 0) {
				return new Image(display, src, SWT.IMAGE_COPY);
			}
			// keep the proportions
			int newWidth = size;
			int newHeight = size;
			if (width > height) {
				newHeight = Math.max(1, height * size / width);
			} else if (height > width) {
				newWidth = Math.max(1, width * size / height);
			}
			ImageData scaled = srcData.scaledTo(newWidth, newHeight);
			if (newWidth == size && newHeight == size) {
				return new Image(display, scaled);
			}
			// center in a transparent square
			ImageData result = new ImageData(size, size, 24, new PaletteData(0xFF0000, 0xFF00, 0xFF));
			byte[] alpha = new byte[size * size];
			result.alphaData = alpha;
			int offX = (size - newWidth) / 2;
			int offY = (size - newHeight) / 2;
			for (int y = 0; y < newHeight; y++) {
				for (int x = 0; x < newWidth; x++) {
					RGB rgb = scaled.palette.getRGB(scaled.getPixel(x, y));
					result.setPixel(offX + x, offY + y, result.palette.getPixel(rgb));
					int a = scaled.getAlpha(x, y);
					if (scaled.transparentPixel != -1 && scaled.getPixel(x, y) == scaled.transparentPixel) {
						a = 0;
					}
					alpha[(offY + y) * size + offX + x] = (byte) a;
				}
			}
			return new Image(display, result);
		}
	}
}
