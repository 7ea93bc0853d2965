/*
 * Converts an image file into another format and fits it inside the output container's width and
 * height while keeping the source aspect ratio. doTransform runs every conversion under one static
 * lock. When the target stream has no path, it picks a temporary output path, then hands off to
 * convertImage. convertImage reads the first image with ImageIO and computes the fitted size. It
 * then shrinks the image by repeated halving, enlarges it in one bicubic draw, or keeps it as is,
 * and passes the result to writeImage for format-specific encoding. Failures return false and are
 * reported through MessageStack and the ProgressIndicator instead of being thrown.
 */
package com.galretia.dataoutputs.tools;

import com.galretia.basetype.DeviceMediaConfig;
import com.galretia.basetype.MediaFileContainer;
import com.galretia.basetype.Stream;
import com.galretia.exceptions.ExceptionCantTransformStream;
import com.galretia.exceptions.ExceptionInterrupt;
import com.galretia.interfaces.ProgressIndicator;
import com.galretia.utils.FileHelper;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.MessageInfo;
import com.galretia.utils.MessageStack;
import com.galretia.utils.SystemProperties;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Locale;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

public final class ImageTransformerTool implements IStreamTransformerTool
{
    /**
     * Full progress range that downsizeMultiStep divides evenly among its halving passes.
     */
    private static final int PERCENT                = 100;
    /**
     * Milliseconds to sleep between steps; Thread.sleep throws InterruptedException if the thread
     * is interrupted, and convertImage reports that as a user interrupt.
     */
    private static final int WAITTIME               = 1;
    private static final boolean MODE_HQ            = true;
    /**
     * Passed to MyImageWriteParam, which maps 0.0 to an internal quality value of 256.
     */
    private static final float COMPRESSIONQUALITY   = 0.0f;
    /**
     * Static, so one lock is shared by every instance and only one conversion runs at a time in
     * the JVM.
     */
    private static       Object lock                = new Object();

    public ImageTransformerTool()
    {
    }

    /**
     * transform the stream.
     * @return true if no error.
     */
    public boolean doTransform(Stream oldStream, Stream newStream, MediaFileContainer outFormat, ProgressIndicator indicator, MediaFileContainer inFormat, DeviceMediaConfig deviceConfig)
    {
        synchronized(lock) {
            String dirPath = newStream.getFileReference();
            // With no file reference on the new stream, the output name is the input file name
            // with its extension replaced by the output format's, placed in the temp directory,
            // and it is stored back on newStream so the caller can find the result.
            if (dirPath == null) {
                String fileName = FileHelper.changeFileExtension(FileHelper.getFileNameFromPath(oldStream.getFileReference()), outFormat.getExtension());
                dirPath = SystemProperties.getInstance().getTempPath() + fileName;
                newStream.setFileReference(dirPath);
            }
            return convertImage(oldStream.getFileReference(), outFormat, dirPath, indicator, inFormat, deviceConfig);
        }
    }
    
    /**
     * Each pass halves each dimension that is still above the target, never going below it, and
     * redraws bicubically into a new RGB image; the loop only ends when both sizes equal the
     * target, so the target must not exceed the image in either dimension.
     */
    private BufferedImage downsizeMultiStep(BufferedImage image, int newWidth, int newHeight, ProgressIndicator indicator) throws InterruptedException  {
    	// Get original image size
        int w = image.getWidth();
        int h = image.getHeight();

        // MultiStep down size
        BufferedImage prevImage = image;
        int w2 = w, h2 = h;
        int step = 0;
        int pourcent = 0;
        // A dry run of the same halving counts the passes so progress can be split evenly; for
        // example 1000x800 to 300x240 goes 500x400 then 300x240, two passes and a step of 50.
        if (indicator != null) {
            // Count the halving steps to spread the progress over them
            int iterations = 0;
            do {
                if (w2 > newWidth) {
                    w2 = Math.max(w2/2, newWidth);
                }
                if (h2 > newHeight) {
                    h2 = Math.max(h2/2, newHeight);
                }
                iterations++;
            } while (w2 != newWidth || h2 != newHeight);
            w2 = w;
            h2 = h;
            step = PERCENT/(iterations);
            pourcent = 0;
        }

        do {
            if (w2 > newWidth) {
                w2 = Math.max(w2/2, newWidth);
            }
            if (h2 > newHeight) {
                h2 = Math.max(h2/2, newHeight);
            }

            BufferedImage tmp = new BufferedImage(w2, h2, BufferedImage.TYPE_INT_RGB);
            Graphics2D g2 = tmp.createGraphics();
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            g2.drawImage(prevImage, 0, 0, w2, h2, null);
            g2.dispose();
            prevImage.flush();
            tmp.flush();
            prevImage = tmp;
            
            // Progress is reported after every pass but the last, so in the two-pass example it
            // reaches 50 and the final pass adds nothing.
            if (indicator != null && (w2 != newWidth || h2 != newHeight)) {
            	pourcent += step;
            	indicator.progress(65536, pourcent, 1); 
                Thread.sleep(WAITTIME);
            }
        } while (w2 != newWidth || h2 != newHeight);
        return prevImage;
    }

    /**
     * Scales in one call with getScaledInstance and SCALE_SMOOTH, drawing into a new RGB image of
     * exactly the target size; the indicator is not consulted.
     */
    private BufferedImage downsizeSinglePass(BufferedImage image, int newWidth, int newHeight, ProgressIndicator indicator)    {
    	BufferedImage ret_image = new BufferedImage(newWidth, newHeight, BufferedImage.TYPE_INT_RGB);
        Graphics2D g2 = ret_image.createGraphics();
        g2.drawImage(image.getScaledInstance(newWidth, newHeight, Image.SCALE_SMOOTH), 0, 0, newWidth, newHeight, null);
        g2.dispose();
        ret_image.flush();
        return ret_image;
    }
    
    /**
     * Redraws the image at its own size into a new image of the given BufferedImage type, changing
     * only its pixel layout, as writeImage does to get 16-bit 565 pixels.
     */
    private BufferedImage transformImageMode(BufferedImage image, int imageMode)  {
    	// Get original image size
        int w = image.getWidth();
        int h = image.getHeight();

        // Redraw the image with the requested image type
    	BufferedImage ret_image = new BufferedImage(w, h, imageMode);
        Graphics2D g2 = ret_image.createGraphics();
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g2.drawImage(image, 0, 0, w, h, null);
        g2.dispose();        
        
        return ret_image;
}

    /**
     * Returns false without any report when no reader recognises the input, the reader has no
     * format name, or no writer exists for the output extension; exceptions and OutOfMemoryError
     * also return false but are reported in the finally block.
     */
    private boolean convertImage(String inputImageFilePath, MediaFileContainer outFormat, String outputImageFile, ProgressIndicator indicator, MediaFileContainer inFormat, DeviceMediaConfig deviceConfig)    {
        File inStream = new File(inputImageFilePath);
        ImageInputStream iis=null;
        ImageOutputStream ios=null;
        Throwable throwable = null;
        try {
            iis = ImageIO.createImageInputStream(inStream);
            Iterator<ImageReader> i = ImageIO.getImageReaders(iis);
            if (!i.hasNext()) {
            	return false;
            }

            ImageReader reader = i.next();
            if(reader.getFormatName() == null) {
            	return false;
            }
            
            // Seek-forward-only input is enough because only image 0 is read.
            reader.setInput(iis,true);
            Iterator<ImageWriter> writerIt = ImageIO.getImageWritersByFormatName(outFormat.getExtension().toLowerCase());
            if (!writerIt.hasNext()) return false; // no writer for the target format: nothing is written
            if (writerIt.hasNext()) {
               	// The indicator is used here and in the catch and finally blocks without a null
               	// check, so callers must supply one.
               	indicator.progress(65536, 0, 1);
                BufferedImage sourceImage = reader.read(0);
                reader.dispose();
                int wrock = sourceImage.getWidth();
                int hrock = sourceImage.getHeight();
               	sourceImage.flush();
                float rockMount = (float)wrock/(float)hrock;
                int xxl = outFormat.getVideoWidth();
                // A zero width or height in the output format means keeping the source dimension.
                xxl = (xxl == 0) ? wrock : xxl;
                int yyl = outFormat.getVideoHeight();
                yyl = (yyl == 0) ? hrock : yyl;
                // Fitting example: source 1600x1200 (ratio 1.333) into 320x320 (ratio 1.0); the
                // target is narrower, so the height becomes (int)(320/1.333) = 240 and the output
                // is 320x240.
                float shirt = (float)xxl/(float)yyl;
                if (shirt>rockMount)
                	xxl=(int) (yyl * rockMount);
                if (shirt<rockMount)
                	yyl=(int) (xxl / rockMount);

                BufferedImage imageToWrite = null;
            	// The branch is chosen on width alone: a smaller width uses multi-step halving, a
            	// larger one a single bicubic upscale, and an equal one writes the decoded image
            	// unchanged.
            	if (xxl<wrock) {
                    imageToWrite = downsizeMultiStep(sourceImage, xxl, yyl, indicator);
                    Thread.sleep(WAITTIME);
            	}
                else if (xxl>wrock) {
                    imageToWrite = new BufferedImage(xxl, yyl, BufferedImage.TYPE_INT_RGB);
                    Graphics2D g2 = imageToWrite.createGraphics();
                    g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                    g2.drawImage(sourceImage, 0, 0, xxl, yyl, null);
                    g2.dispose();
            	} else
                    imageToWrite = sourceImage;

                ImageWriter writer = writerIt.next();
                ios = ImageIO.createImageOutputStream(new File(outputImageFile));
                writer.setOutput(ios);
                writeImage(writer, outputImageFile, outFormat.getExtension(), imageToWrite);
                writer.dispose();
                imageToWrite.flush();
            }
            return true;
        }
        catch (IOException t2) {
            throwable = t2;
            return false;
        }
        catch (InterruptedException ie) {
            String messageText = LocaleMessageManager.getInstance().getMessage("$err.TransformInterrupt");
            MessageInfo messInfo = new MessageInfo(2, "ERR-DD-INT001", "$err.UserInterrupt", messageText);
            MessageStack.getInstance().addMessage(messInfo);
            ExceptionInterrupt newException = new ExceptionInterrupt();
            newException.setMessageInfo(messInfo);
            newException.initCause(ie);
            newException.fillInStackTrace();
            indicator.addException(newException);
            return false;
        }
        catch (OutOfMemoryError omer) {
        	throwable = omer;
            return false;
        }
        catch (Exception e) {
            throwable = e;
            return false;
        }
        finally {
            // For IOException, OutOfMemoryError and other exceptions, a transform-error message
            // naming the output file goes to MessageStack, and a wrapping
            // ExceptionCantTransformStream goes to the indicator; this runs after the return value
            // is chosen and does not change it.
            if (throwable != null) {
                String messageText = LocaleMessageManager.getInstance().getMessage("$err.CantTransformStream", new String[] { outputImageFile });
                MessageInfo messInfo = new MessageInfo(2, "ERR-DD-DTR001", "$err.TransformError", messageText);
                MessageStack.getInstance().addMessage(messInfo);
                ExceptionCantTransformStream newException = new ExceptionCantTransformStream();
                newException.setMessageInfo(messInfo);
                newException.initCause(throwable);
                newException.fillInStackTrace();
                indicator.addException(newException);
            }
            // Both streams are closed on every path, including the early returns; close failures
            // are only printed.
            if (iis != null) {
            	try {
					iis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
            }
            if (ios != null) {
                try {
    				ios.close();
    			} catch (IOException e) {
    				e.printStackTrace();
    			}
            }
            // clean
            System.gc();
        }
    }

    private void writeImage(ImageWriter writer, String outputFileName, String ext, BufferedImage renderBuffImage) throws IOException {
		
		// JPEG is written only when the writer's default parameters report compression support,
		// and then with explicit mode and MyImageWriteParam at quality 0.0.
		if(ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("jpeg")){
			if(writer.getDefaultWriteParam().canWriteCompressed()){
				MyImageWriteParam iwparam = new MyImageWriteParam(); 
				iwparam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
				iwparam.setCompressionQuality(COMPRESSIONQUALITY);
				writer.write(null, new IIOImage(renderBuffImage, null, null), iwparam);
			}
		} else if (ext.equalsIgnoreCase("bmp") && SystemProperties.getInstance().getManufacturer().equalsIgnoreCase("sandisk")) {
			BufferedImage newImage = transformImageMode(renderBuffImage, BufferedImage.TYPE_USHORT_565_RGB);
			writer.write(newImage);
			newImage.flush();
		} else {
			writer.write(renderBuffImage);
		}

	}

	/**
	 * JPEG parameters whose quality setter accepts 0 to 1 and stores 256 minus quality times 256
	 * straight into the inherited field instead of calling the superclass setter, so 0.0 gives
	 * 256, 0.5 gives 128 and 1.0 gives 0.
	 */
	public final class MyImageWriteParam extends JPEGImageWriteParam
 {
    private static final int H256 = 256; 
    public MyImageWriteParam() {
        super(Locale.getDefault());
	 }

    @Override
    public void setCompressionQuality(float quality) {
        if (quality < 0.0F || quality > 1.0F) {
            throw new IllegalArgumentException("Quality out-of-bounds!");
        }
        super.compressionQuality = H256 - quality * H256;
    }
}
}
