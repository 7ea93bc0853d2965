package com.galretia.userinterface.thumbnail;

import com.galretia.dataoutputs.tools.FFMpegStatics;
import com.galretia.interfaces.ProgressIndicator;
import com.galretia.persistentmodel.medias.MediaReference;
import com.galretia.utils.Base64;
import com.galretia.utils.CommandLineArgs;
import com.galretia.utils.ProcessExec;
import com.galretia.utils.ProcessExecAdapter;
import com.galretia.utils.SystemProperties;

import java.io.File;

/**
 * Captures one frame of a video into a JPEG file with the ffmpeg program of the
 * application (file names are given Base64-encoded, as to the other ffmpeg tools).
 * The frame is taken a few seconds after the start, or at the start for a short video.
 */
public final class FFmpegThumbnailTool {

	/** Position of the captured frame, in seconds */
	private static final int FRAMEPOSITION = 5;

	private FFmpegThumbnailTool() {
	}

	/**
	 * Write a frame of a video as a JPEG image.
	 * 
	 * @param dstJpg path of the JPEG file to write
	 * @param media the video
	 * @param pi progress indicator used to stop ffmpeg, may be null
	 * @return true if the image was written
	 */
	public static boolean generateThumbnail(String dstJpg, MediaReference media, ProgressIndicator pi) {
		int position = FRAMEPOSITION;
		if (media.getDuration() > 0 && media.getDuration() < 2 * FRAMEPOSITION) {
			position = media.getDuration() / 2;
		}
		if (extractFrame(media.getPath(), dstJpg, position, pi)) {
			return true;
		}
		// Video shorter than expected: take the first frame
		if (position > 0 && (pi == null || !pi.isInterrupted())) {
			return extractFrame(media.getPath(), dstJpg, 0, pi);
		}
		return false;
	}

	/**
	 * Run ffmpeg once to write the frame at a position.
	 * 
	 * @param srcPath the video
	 * @param dstJpg the JPEG file to write
	 * @param position position of the frame in seconds
	 * @param pi progress indicator, may be null
	 * @return true if the image was written
	 */
	private static boolean extractFrame(String srcPath, String dstJpg, int position, ProgressIndicator pi) {
		File dstFile = new File(dstJpg);
		dstFile.delete();

		CommandLineArgs cmdArgs = new CommandLineArgs(SystemProperties.getInstance().getLaunchPath()
				+ FFMpegStatics.getExecutableName());
		cmdArgs.appendArg("-y"); //$NON-NLS-1$
		cmdArgs.appendArg("-ss", String.valueOf(position)); //$NON-NLS-1$
		cmdArgs.appendArg("-i", Base64.encodeString(srcPath)); //$NON-NLS-1$
		cmdArgs.appendArg("-an"); //$NON-NLS-1$
		cmdArgs.appendArg("-vframes", "1"); //$NON-NLS-1$ //$NON-NLS-2$
		cmdArgs.appendArg("-f", "image2"); //$NON-NLS-1$ //$NON-NLS-2$
		cmdArgs.appendArg("-vcodec", "mjpeg"); //$NON-NLS-1$ //$NON-NLS-2$
		cmdArgs.appendArg(Base64.encodeString(dstJpg));

		// ffmpeg writes its report on the error output: read it so that it never blocks
		ProcessExec processExec = new ProcessExecAdapter(ProcessExec.READ_OUTPUT_ERROR, pi);
		boolean ok = processExec.exec(cmdArgs);

		if (ok && dstFile.length() > 0) {
			return true;
		}
		dstFile.delete();
		return false;
	}
}
