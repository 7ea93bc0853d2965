package com.galretia.userinterface.util;

import com.galretia.userinterface.uimain.UIRepository;
import com.galretia.utils.MessageStack;
import com.galretia.utils.SystemProperties;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * <p>Utility functions for usage with GC based functions 
 */
public final class GCUtils {

	/** <p> Arc size for round corner rectangle */
	private static final int ARCSIZE = 4;
	/** <p> Max color byte value */
	private static final int MAXCOL = 255;
	/** <p> medium gray color byte value for border */
	private static final int MIDCOL = 128;

	/**
	 * Any value other than BORDER, SHADOW or SKIN gives plain scaling.
	 */
	public static final int FLAT = 0;
	public static final int BORDER = 1;
	public static final int SHADOW = 2;
	public static final int SKIN = 3;

	private static final String SHADOWFILENAME  = "64-shadow.png";
	/**
	 * Within the 64-pixel shadow icon the image is drawn at 4,4 with size 56, leaving a 4-pixel
	 * margin on every side. The 96 variant uses 6 and 84 the same way.
	 */
	private static final Rectangle SHADOWRECT = new Rectangle(4, 4, 56, 56);

	public static final int SIZE32 = 32;
	public static final int SIZE64 = 64;
	public static final int SIZE96 = 96;
	private static final String SHADOWFILENAME96  = "96-shadow.png";
	private static final Rectangle SHADOWRECT96 = new Rectangle(6, 6, 84, 84);

	private static final int BITPLAN_4  = 4;
	private static final int BITPLAN_8  = 8;
	private static final int BITPLAN_16 = 16;
	private static final int BITPLAN_24 = 24;
	private static final int BITPLAN_32 = 32;

	/**
	 * Five bits per channel: blue in bits 0-4, green in 5-9, red in 10-14.
	 */
	private static final int BLUE_MASK_16  = 0x001F;
	private static final int GREEN_MASK_16 = 0x03E0;
	private static final int RED_MASK_16   = 0x7C00;

	/**
	 *  Byte masks and shift
	 */
	private static final int BYTEMASK = 0xFF;
	private static final int SHIFT_8  = 8;
	private static final int SHIFT_16 = 16;
	private static final int SHIFT_24 = 24;

	private GCUtils() {

	}

	/**
	 * Scale an image to a new size with some SDK based function 
	 * 
	 * @param disp the display object
	 * @param pathOri the original image path
	 * @param pathDst the output image path
	 * @param size the new size to use in pixels for both horizontal and vertical
	 * @param effectType the effect type to add to the image after scaling @see constants of this class
	 * 
	 * @return true if successful
	 */
	public static boolean scaleImage(Display disp, String pathOri, String pathDst, int size, int effectType) {
		return scaleImageSWT(disp, pathOri, pathDst, size, effectType);
	}

	/**
	 * Scale an image to a new size with some SDK based function 
	 * 
	 * @param disp the display object
	 * @param imgOri the original image object
	 * @param size the new size to use in pixels for both horizontal and vertical
	 * @param effectType the effect type to add to the image after scaling @see constants of this class
 
	 * @return the scaled image or null if unsuccessful
	 */
	public static Image scaleImage(Display disp, Image imgOri, int size, int effectType) {
		return scaleImageSWT(disp, imgOri, size, effectType);
	}

	/**
	 * Scale an image with SWT method  
	 * 
	 * @param disp the display object
	 * @param imgOri the original image object
	 * @param size the new size to use in pixels for both horizontal and vertical
	 * @param effectType the effect type to add to the image after scaling
	 * 
	 * @return the scaled image or <tt>null</tt> if unsuccessful
	 */
	private static Image scaleImageSWT(final Display disp, Image imgOri, int size, int effectType) {
		GC gcS 	  		= null;
		GC gcD 	  		= null;
		Image imgD  	= null;
		Image imgTemp = null;
		Color colorWhite = null;
		Color colorGrey = null;

		try {
			// Make a square image from the original size
			if (imgOri.getBounds().height != imgOri.getBounds().width) {
				// Take the longest dimension
				int size2 = Math.max(imgOri.getBounds().width, imgOri.getBounds().height);
				// Create a new image of square dimensions
				imgTemp = new Image(disp, size2, size2);
				// Centers a non-square image on a square canvas sized to its longest side. For
				// example, 400x300 gives a 400x400 canvas with iX 0 and iY 50.
				int iX = (size2 - imgOri.getBounds().width) / 2;
				int iY = (size2 - imgOri.getBounds().height) / 2;
				gcS = new GC(imgTemp);
				colorWhite = new Color(disp, MAXCOL, MAXCOL, MAXCOL); 
				gcS.setForeground(colorWhite);
				gcS.fillRectangle(0, 0, size2, size2);
				gcS.drawImage(imgOri, iX, iY);
			} else {
				imgTemp = imgOri;
			}
			if (effectType == BORDER) {
				// white inside a frame
				imgD = new Image(disp, size, size);
				gcD = new GC(imgD);
				gcD.setAntialias(SWT.ON); // enables anti aliasing
				if (colorWhite == null) {
					colorWhite = new Color(disp, MAXCOL, MAXCOL, MAXCOL); 
				}
				gcD.setForeground(colorWhite);
				gcD.fillRectangle(0, 0, size, size);
				int iBorder = 1;
				// With a border width of 1, iBorder2 is 0, so the image fills the full size. For
				// size 64 the frame is drawn at 0,0 with size 63x63.
				int iBorder2 = iBorder/2;
				
				gcD.drawImage(imgTemp, 0, 0, imgTemp.getBounds().width, imgTemp.getBounds().height,
						      iBorder2, iBorder2, size-iBorder2*2, size-iBorder2*2);
				colorGrey = new Color(disp, MIDCOL, MIDCOL, MIDCOL); // light grey
				gcD.setForeground(colorGrey);
				gcD.setLineWidth(iBorder);
				gcD.drawRoundRectangle(iBorder2, iBorder2, size-iBorder2*2-iBorder%2, size-iBorder2*2-iBorder%2, ARCSIZE, ARCSIZE);

			// Simulate a shadow under a flat icon
			} else if (effectType == SHADOW && size == SIZE64) {
				// Shadow, 64 sizes 
				Image imgShadow = UIUtil.getIcon(disp, SHADOWFILENAME);
				// Drawing happens on a copy, so the shadow source image is not altered.
				imgD = new Image(disp, imgShadow, SWT.IMAGE_COPY);
				gcD = new GC(imgD);
				gcD.setAntialias(SWT.ON); // enables anti aliasing
				gcD.drawImage(imgTemp, 0, 0, imgTemp.getBounds().width, imgTemp.getBounds().height,
							  SHADOWRECT.x, SHADOWRECT.y, SHADOWRECT.width, SHADOWRECT.height);

			} else if (effectType == SHADOW && size == SIZE96) {
				// Shadow, 96 Dimensions 
				Image imgShadow = UIUtil.getIcon(disp, SHADOWFILENAME96);
				imgD = new Image(disp, imgShadow, SWT.IMAGE_COPY);
				gcD = new GC(imgD);
				gcD.setAntialias(SWT.ON); // enables anti aliasing
				gcD.drawImage(imgTemp, 0, 0, imgTemp.getBounds().width, imgTemp.getBounds().height,
							  SHADOWRECT96.x, SHADOWRECT96.y, SHADOWRECT96.width, SHADOWRECT96.height);

			} else if (effectType == SKIN) {
				// Use the icon filter of the current skin, or the default one
				Skin skin = UIRepository.getInstance().getSkin();
				if (skin != null) {
					imgD = skin.getIconFilter().doIcon(disp, imgTemp, size);
				} else {
					imgD = IconFilterFactory.newInstance(null).doIcon(disp, imgTemp, size);
				}
				// The finally block still runs here, disposing imgTemp if it was created in this
				// method.
				return imgD;

			} else {
				imgD = new Image(disp, size, size);
				gcD = new GC(imgD);
				gcD.setAntialias(SWT.ON); // enables anti aliasing
				gcD.drawImage(imgTemp, 0, 0, imgTemp.getBounds().width, imgTemp.getBounds().height,
							  0,0,size,size);
			}
			return imgD;
		} catch (SWTException swte) {
			// Silently ignore the exception
		} catch (Exception e) {
			MessageStack.getInstance().addException(e);
		} finally {
			// release resources
			if ((colorWhite != null) && !colorWhite.isDisposed()) colorWhite.dispose();
			if ((colorGrey != null) && !colorGrey.isDisposed()) colorGrey.dispose();
			if ((gcS != null) && !gcS.isDisposed()) gcS.dispose();
			if ((gcD != null) && !gcD.isDisposed()) gcD.dispose();
			// The caller's image is never disposed here. Only a square canvas made by this method
			// is released. The returned image belongs to the caller.
			if ((imgTemp != null) && !imgTemp.isDisposed() && imgTemp != imgOri) imgTemp.dispose();
		}

		return null;
	}
	/**
	 * Scale an image with SWT method   
	 * 
	 * @param disp the display object
	 * @param pathOri the filename of the original image
	 * @param pathDst the filename of the scaled image
	 * @param size the size to use in pixels for both horizontal and vertical
	 * @param effectType the effect type to add to the image after scaling
	 * 
	 * @return <tt>true</tt> if successful
	 */
	private static boolean scaleImageSWT(final  Display disp, String pathOri, String pathDst, int size, int effectType) {
		Image imgOri = null;
		Image imgDst = null;

		try {
			imgOri = new Image(disp, pathOri);
			if (imgOri == null) return false;
			
			imgDst = scaleImageSWT(disp, imgOri, size, effectType);

			// On Mac the result is saved as JPEG through SWT, elsewhere as PNG through ImageIO,
			// regardless of the extension of pathDst. If scaling returned null, the resulting
			// exception is logged and false is returned.
			if (SystemProperties.isMac()){

				final ImageData imgData = imgDst.getImageData();
				final ImageLoader imgLQ = new ImageLoader();
				imgLQ.data = new ImageData[] { imgData };
				imgLQ.save(pathDst, SWT.IMAGE_JPEG);

			} else {

				BufferedImage bufImage;
				bufImage = convert(imgDst); 
				File file = new File(pathDst);
				ImageIO.write(bufImage, "png", file);
			}
			return true;
		} catch (SWTException swt) {
			// Silently ignore the exception
		} catch (Exception e) {
			MessageStack.getInstance().addException(e);
		} finally {
			if ((imgOri != null) && !imgOri.isDisposed()) imgOri.dispose();
			if ((imgDst != null) && !imgDst.isDisposed()) imgDst.dispose();
		}
		return false;
	}

	/**
	 * Convert an SWT image to a standard Java image  
	 */
	public static BufferedImage convert(Image srcImg) {

		ImageData imgData = srcImg.getImageData();
		int width = imgData.width;
		int height = imgData.height;

		// We have to do something different for transparency masks.
		ImageData alphaData = null;

		// single-element array in which to place an alpha value
		int[] alpha = new int[1];

		// Without per-pixel alpha, the transparency mask is used instead: mask pixel 0 becomes
		// fully transparent, and anything else becomes opaque (255).
		if (imgData.alphaData == null) {
			// Extract transparency mask
			alphaData = imgData.getTransparencyMask();
		}

		BufferedImage output = new BufferedImage(imgData.width, imgData.height, BufferedImage.TYPE_INT_ARGB);
		final WritableRaster alphaRaster = output.getAlphaRaster();

		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				output.setRGB(x, y, translateColor(imgData, imgData.getPixel(x, y)));
				// Alpha is written after setRGB because setRGB also sets the alpha of the pixel.
				if (alphaRaster != null) {
					if (imgData.alphaData != null) {
						alpha[0] = imgData.getAlpha(x, y);
						alphaRaster.setPixel(x, y, alpha);
					} else if (alphaData != null) {
						// Apply the mask value for this pixel
						if (alphaData.getPixel(x, y) == 0) {
							alpha[0] = 0;
						} else {
							alpha[0] = BYTEMASK;
						}
						alphaRaster.setPixel(x, y, alpha);
					}
				}
			}
		}
		return output;
	}

	/** <p> Convert the color depending on its depth and on the platform byte layout */
	private static int translateColor(ImageData data, int pixelValue) {

		int colorValue = pixelValue;
		int srcDepth = data.depth;
		RGB[] srcPalette = data.getRGBs();

		switch (srcDepth) {
		case 1:
		case BITPLAN_4:
		case BITPLAN_8:
			// For depths 1, 4 and 8 the pixel is a palette index. Without a palette the result is
			// 0.
			if (srcPalette != null) {
				colorValue = new java.awt.Color(srcPalette[pixelValue].red, srcPalette[pixelValue].green, srcPalette[pixelValue].blue).getRGB();
			} else {
				colorValue = 0;
			}
			break;
		case BITPLAN_16:
			colorValue = applyRGBMask(colorValue, RED_MASK_16, GREEN_MASK_16, BLUE_MASK_16);
			break;
		// The lowest byte holds red. For example, 0x332211 gives red 0x11, green 0x22 and blue
		// 0x33.
		case BITPLAN_24:
			// apply on each byte with mask 0xFF and shift 0, 8 and 16
			colorValue =
				new java.awt.Color(
						((colorValue) & BYTEMASK ), // red
						((colorValue >> SHIFT_8 ) & BYTEMASK ), // green
						((colorValue >> SHIFT_16) & BYTEMASK ) // blue
				).getRGB();
			break;
		case BITPLAN_32:
			// On platforms other than Windows, red is in bits 16-23 and blue in bits 0-7. On
			// Windows, red is in bits 8-15 and blue in bits 24-31.
			if (!SystemProperties.isWindows()) {
				// ARGB layout on Mac
				colorValue =
					new java.awt.Color(
							((colorValue >> SHIFT_16) & BYTEMASK ), // red
							((colorValue >> SHIFT_8 ) & BYTEMASK ), // green
							((colorValue ) & BYTEMASK ) // blue 
					).getRGB();
			} else { // Assume Win32 with Alpha mask
				colorValue =
					new java.awt.Color(
							((colorValue >> SHIFT_8 ) & BYTEMASK ), // red
							((colorValue >> SHIFT_16) & BYTEMASK ), // green
							((colorValue >> SHIFT_24) & BYTEMASK ) // blue
					).getRGB();
			}
			break;
		default:
			break;
		}
		return colorValue;
	}

	/** <p> Apply a RGB mask on the color value */
	private static int applyRGBMask(int colorValue, int rMask, int gMask, int bMask){
		// Stretches each channel to 0-255. With 5 bits, 31 maps to 255 and 16 maps to 16*255/31 =
		// 131.
		int red = ((colorValue & rMask )>>>getShiftCount(rMask)) * MAXCOL /((int)(Math.pow(2, countBits(rMask))-1));
		int green = ((colorValue & gMask)>>>getShiftCount(gMask)) * MAXCOL /((int)(Math.pow(2, countBits(gMask))-1));
		int blue = ((colorValue & bMask )>>>getShiftCount(bMask)) * MAXCOL / ((int)(Math.pow(2, countBits(bMask))-1));

		return new java.awt.Color(red, green, blue).getRGB();
	}

	/** <p> Get the number of right shift to apply to a mask */
	private static int getShiftCount(int m){
		int mask = m;
		int shiftCount = 0;

		// A zero mask returns 0 instead of looping forever. For 0x03E0 the result is 5.
		if (mask !=0) {
			while ((mask & 0x001) == 0 ) {
				mask = mask>>>1;
				shiftCount++;
			}
		}
		return shiftCount;
	}

	/** <p> Count the number of bit to 1 in a mask */
	private static int countBits(int m){
		int mask = m;
		int max = Integer.SIZE;
		int bitCount = 0;
		int i = 0;

		// Counts set bits over all 32 positions. For 0x7C00 the result is 5.
		while (i < max) {
			if ((mask & 0x0001) != 0 )
				bitCount++;
			mask = mask>>>1;
			i++;
		}
		return bitCount;
	}

	/** <p> Blit the source image onto the destination image with alpha support */
	public static Image blitImage(Image dst, Image src, int x, int y) {
		// Replaces rather than blends the pixels and alphas of the destination at x,y. Pixel
		// values are copied raw, so they keep their meaning only when both images share a pixel
		// format. The destination is unchanged, and a new image is returned.
		ImageData result = dst.getImageData();
		ImageData data = src.getImageData();

		byte alphas[] = new byte[src.getBounds().width];
		int pixels[] = new int[src.getBounds().width];

		for (int i= 0; i< src.getBounds().height; i++) {
			data.getAlphas(0, i, src.getBounds().width, alphas, 0);
			result.setAlphas(x, y+i, src.getBounds().width, alphas, 0);

			data.getPixels(0, i, src.getBounds().width, pixels, 0);
			result.setPixels(x, y+i, src.getBounds().width, pixels, 0);
		}
		return new Image(dst.getDevice(), result);
	}

	/**
	 * Snap an image from a shell that is put on top of the display area
	 * 
	 * To have the properly snap of a shell area that is partially hidden, the other Shell that hide it should 
	 * be the active shell (.setActive())
	 * 
	 * @param shell the Shell to snap
	 *  @param imagePath the path where to save the image
	 *  @param x the x position of the upper left corner of the area to snap
	 *  @param y the y position of the upper left corner of the area to snap
	 *  @param w the absolute width of the area to snap
	 *  @param h the absolute height of the area to snap
	 *   
	 */
	public static void snapShellSize(Shell shell, String imagePath, int x, int y, int w, int h) {
		final GC gc = new GC(shell);
		final Image img = new Image(shell.getDisplay(), w, h);
		gc.copyArea(img, x, y);
		gc.dispose();

		final BufferedImage bufImage = convert(img); 
		File file = new File(imagePath);
		try {
			ImageIO.write(bufImage, "png", file);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** 
	 * Snap the area of the shell that is shown.
	 * 
	 * To have the properly snap of a shell area that is partially hidden, the other Shell that hide it should 
	 * be the active shell (.setActive())
	 * 
	 * @param shell the Shell to snap
	 * @param imagePath the path where to save the image
	 * @param x the x position of the upper left corner of the area to snap
	 * @param y the y position of the upper left corner of the area to snap 
	 */
	public static void snapShell(Shell shell, String imagePath, int x, int y) {
		GCUtils.snapShellSize(shell, imagePath, x, y, shell.getSize().x+1, shell.getSize().y+1);
	}

	public static Image styleThumbnail(Display disp, final Image image, int size, boolean isDispose) {
		if (image == null)  return null;

		Image result = scaleImage(disp, image, size, GCUtils.SKIN);
		// With isDispose, the input is disposed even when scaling fails and null is returned.
		if (isDispose && (image != result)) {
			image.dispose();
		}
		return result;
	}

	private static final String ELLIPSIS = "..."; 

	/**
	 * Shorten text with ellipsis to fit in some dedicated width
	 * 
	 * Use binary search to find the best lenght
	 * 
	 * @return maximum length text followed by an ellipsis that fits in width,
	 *         or the unchanged text if it already fits or cannot be shortened
	 */
	public static String shortenText(GC gc, String text, int maxPixelWidth) {
		if (text == null) return null;

		if (gc.textExtent(text).x <= maxPixelWidth) return text;

		int ellipsisPixelLength = gc.textExtent(ELLIPSIS).x;
		// The max size is too small to display any text
		if ( maxPixelWidth <= ellipsisPixelLength ) return text;
		// Init Binary search
		int minIndex = 0;
		int maxIndex = text.length();
		// Worked example with a length of 10: index 5 is tested. If too wide, max becomes 5 and
		// index 2. If 2 then fits, min becomes 2 and index 3, and so on. The loop stops once index
		// meets min or max.
		int index = (maxIndex - minIndex) / 2;
		// Search for the right lenght of text
		while (minIndex < index && index < maxIndex) {

			int partialPixelWidth = gc.textExtent(text.substring(0, index)).x;

			if ( partialPixelWidth + ellipsisPixelLength > maxPixelWidth ) {
				maxIndex = index;
				index = (maxIndex + minIndex) / 2;
				continue;
			}
			if ( partialPixelWidth + ellipsisPixelLength < maxPixelWidth ) {
				minIndex = index;
				index = (maxIndex + minIndex) / 2;
				continue;
			}
			// Good score assign the same value to minIndex and maxIndex to have a while loop exit
			minIndex = index;
			// An exact fit sets both bounds equal, which ends the loop.
			maxIndex = index;
		}
		// no character fits: keep the text unchanged
		if (index != 0) {
			return text.substring(0,index) + ELLIPSIS;
		} else {
			return text;
		}

	}
	
}
