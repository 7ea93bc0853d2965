package com.galretia.dataoutputs.tools;

import com.galretia.basetype.MediaFileContainer;

/**
 * Picture geometry of a video: its size, whether it is turned by 90 degrees, and the black borders
 * (added after scaling) or crops (taken off the source before scaling) that keep the aspect of a
 * source when it is fitted into a target size.
 */
public final class VideoAspectInfo {

    private int width;
    private int height;
    private boolean rotate90;
    private boolean blackBorders;

    private int borderTop;
    private int borderBottom;
    private int borderLeft;
    private int borderRight;

    private int cropTop;
    private int cropBottom;
    private int cropLeft;
    private int cropRight;

    /**
     * Geometry of a container (a target format of a device or the description of a source).
     * @param container the container
     */
    public VideoAspectInfo(MediaFileContainer container) {
        width = container.getVideoWidth();
        height = container.getVideoHeight();
        rotate90 = (container.getOrientation() == 1) || (container.getOrientation() == 3);
        blackBorders = container.isForceBlackBorders();
    }

    private VideoAspectInfo(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Fit a source into this (target) geometry keeping the aspect of the source: with black borders
     * when the target asks for them (the result size is then the scaled picture, the borders fill the rest),
     * else by cropping the source (the result size is then the target size).
     * @param source geometry of the source
     * @return the geometry to produce
     */
    public VideoAspectInfo calcNewVideoAspectInfo(VideoAspectInfo source) {
        VideoAspectInfo result = new VideoAspectInfo(width, height);
        result.rotate90 = rotate90;
        result.blackBorders = blackBorders;
        if (width <= 0 || height <= 0 || source.width <= 0 || source.height <= 0) {
            return result;
        }
        // compare the aspects without rounding: source.w/source.h against w/h
        long sourceCross = (long) source.width * height;
        long targetCross = (long) width * source.height;
        if (sourceCross == targetCross) {
            return result;
        }
        if (blackBorders) {
            if (sourceCross > targetCross) {
                // wider source: full width, borders top and bottom
                int newHeight = even((int) ((long) width * source.height / source.width));
                int border = height - newHeight;
                result.height = newHeight;
                result.borderTop = even(border / 2);
                result.borderBottom = border - result.borderTop;
            }
            else {
                // taller source: full height, borders left and right
                int newWidth = even((int) ((long) height * source.width / source.height));
                int border = width - newWidth;
                result.width = newWidth;
                result.borderLeft = even(border / 2);
                result.borderRight = border - result.borderLeft;
            }
        }
        else {
            if (sourceCross > targetCross) {
                // wider source: crop its left and right sides
                int keptWidth = (int) ((long) source.height * width / height);
                int crop = source.width - keptWidth;
                result.cropLeft = even(crop / 2);
                result.cropRight = even(crop - result.cropLeft);
            }
            else {
                // taller source: crop its top and bottom
                int keptHeight = (int) ((long) source.width * height / width);
                int crop = source.height - keptHeight;
                result.cropTop = even(crop / 2);
                result.cropBottom = even(crop - result.cropTop);
            }
        }
        return result;
    }

    /** sizes given to the encoder must be even */
    private static int even(int value) {
        return value - (value % 2);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public boolean isRotate90() {
        return rotate90;
    }

    public int getBorderTop() {
        return borderTop;
    }

    public int getBorderBottom() {
        return borderBottom;
    }

    public int getBorderLeft() {
        return borderLeft;
    }

    public int getBorderRight() {
        return borderRight;
    }

    public int getCropTop() {
        return cropTop;
    }

    public int getCropBottom() {
        return cropBottom;
    }

    public int getCropLeft() {
        return cropLeft;
    }

    public int getCropRight() {
        return cropRight;
    }
}
