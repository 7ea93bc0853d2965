package com.galretia.utils;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Image tools working on files (no SWT display needed).
 */
public final class ImageTools {

    private ImageTools() {
    }

    /**
     * Create the thumbnail of an image: the image scaled down to fit in a square,
     * keeping its proportions, written as JPEG.
     * @param source path of the image
     * @param destination path of the thumbnail
     * @param size side of the square, in pixels
     * @return true if the thumbnail was written
     */
    public static boolean createThumbnail(String source, String destination, int size) {
        try {
            BufferedImage image = ImageIO.read(new File(source));
            if (image == null || size <= 0)
                return false;
            int width = image.getWidth();
            int height = image.getHeight();
            double scale = Math.min(1.0, Math.min((double) size / width, (double) size / height));
            int thumbWidth = Math.max(1, (int) Math.round(width * scale));
            int thumbHeight = Math.max(1, (int) Math.round(height * scale));

            BufferedImage thumb = new BufferedImage(thumbWidth, thumbHeight, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = thumb.createGraphics();
            try {
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                // transparent parts on white
                g.setColor(Color.WHITE);
                g.fillRect(0, 0, thumbWidth, thumbHeight);
                g.drawImage(image, 0, 0, thumbWidth, thumbHeight, null);
            } finally {
                g.dispose();
            }
            return ImageIO.write(thumb, "jpg", new File(destination));
        } catch (IOException e) {
            MessageStack.getInstance().addException(e);
            return false;
        }
    }
}
