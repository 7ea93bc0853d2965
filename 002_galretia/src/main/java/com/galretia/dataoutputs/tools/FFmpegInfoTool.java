/*
 * Builds a MediaFileContainer for a stream by running the ffmpeg executable with "-i" on the
 * stream's file and parsing its text report. getFileContainer first returns early for a few
 * extensions, setting a fixed media type without running the tool. Otherwise execFFmpegInfo
 * gathers the output lines, and parseOutput finds the "Input #" line and resolves the extension.
 * It then reads duration, start and bitrate through parseGeneral and hands each matching "Stream
 * #N" line to parseAudio or parseVideo. findLine is the one scanner that all the parsers share.
 */
package com.galretia.dataoutputs.tools;

import com.galretia.basetype.MediaFileContainer;
import com.galretia.basetype.Stream;
import com.galretia.utils.AllowedExtensions;
import com.galretia.utils.Base64;
import com.galretia.utils.CommandLineArgs;
import com.galretia.utils.OutputType;
import com.galretia.utils.ProcessExec;
import com.galretia.utils.ProcessExecAdapter;
import com.galretia.utils.SystemProperties;

import java.util.HashMap;
import java.util.Iterator;

public final class FFmpegInfoTool implements IStreamInfoTool
{
    private static final String INPUTTOKEN = "Input #";
    private static final String STREAMTOKEN = "Stream #";
    private static final String AUDIOTOKEN = "Audio:";
    private static final String VIDEOTOKEN = "Video:";

    private static final String STREAMDURATIONTOKEN = "Duration:";
    private static final String STREAMSTARTTOKEN = "start:";
    private static final String STREAMBITRATETOKEN = "bitrate:";

    /**
     * Positions of the comma-separated fields that follow "Audio:" on a stream line; the video
     * constants below play the same role after "Video:".
     */
    private static final int AUDIOCODECPARAM = 0;
    private static final int AUDIOFREQPARAM = 1;
    private static final int AUDIOCHANPARAM = 2;

    private static final int VIDEOCODECPARAM = 0;
    private static final int VIDEOPIXELPARAM = 1;
    private static final int VIDEOSIZEPARAM = 2;
    private static final int VIDEOFPSPARAM = 3;

    /**
     * Channel counts stored for the "5:1" and "7:1" layout strings.
     */
    private static final int NBCHANNELS_DDAC3 = 6;
    private static final int NBCHANNELS_DTS = 7;

    /**
     * Extensions whose video streams are skipped, so only audio streams fill the container.
     */
    private static final String[] FORCEAUDIOEXTENSIONS = { "m4a", "m4b", "m4p" };
    /**
     * Extensions mapped to a media type that is set directly, without running ffmpeg or parsing
     * anything.
     */
    private static final HashMap<String, OutputType> FORCEIGNOREEXTENSIONS;

    private static final boolean DEBUG = false;

    //---------------------------------------------------------------------------------------------
    static
    {
        FORCEIGNOREEXTENSIONS = new HashMap<String, OutputType>();
        FORCEIGNOREEXTENSIONS.put("mtv", OutputType.Video);
        FORCEIGNOREEXTENSIONS.put("smv", OutputType.Video);
        FORCEIGNOREEXTENSIONS.put("amv", OutputType.Video);
    }

    //---------------------------------------------------------------------------------------------
    @Override
    public MediaFileContainer getFileContainer(Stream stream)
    {
        String fileReference = stream.getFileReference();
        // Takes the text after the last dot; a reference with no dot gives lastIndexOf -1, so the
        // whole reference becomes the extension.
        String extension = fileReference.substring(fileReference.lastIndexOf('.') + 1);

        // get FORCEIGNORE
        for (String strExt : FORCEIGNOREEXTENSIONS.keySet())
        {
            // HashMap key order is not fixed, but every entry maps to Video, so which key matches
            // first does not change the result.
            if (AllowedExtensions.compareExtension(strExt, extension))
            {
                MediaFileContainer mediaInfos = new MediaFileContainer(stream.getFileReference(), extension);
                mediaInfos.setMediaType(FORCEIGNOREEXTENSIONS.get(strExt));

                return mediaInfos;
            }
        }

        // execute ExeTool
        String ffmpegExec = FFMpegStatics.getExecutableName();

        CommandLineArgs cmdArgs = new CommandLineArgs(SystemProperties.getInstance().getLaunchPath() + ffmpegExec);
        // The file reference goes to the tool Base64-encoded through Base64.encodeString rather
        // than as raw text.
        cmdArgs.appendArg("-i", Base64.encodeString(stream.getFileReference()));

        String toolOutput = execFFmpegInfo(cmdArgs);

        // A failed or interrupted run makes execFFmpegInfo return null, and empty output also ends
        // here, so callers get null instead of a container.
        if (toolOutput == null || toolOutput.length() <= 0)
        {
            return null;
        }

        // The extension starts empty; parseOutput fills it from the file name or from the tool's
        // format field.
        MediaFileContainer mediaInfos = new MediaFileContainer(stream.getFileReference(), "");
        parseOutput(toolOutput, mediaInfos);

        return mediaInfos;
    }

    //---------------------------------------------------------------------------------------------
    private void parseOutput(String strOutput, MediaFileContainer containerInfos)
    {
        // Splitting on each \n or \r alone turns CRLF pairs into empty entries; findLine skips
        // them because they contain no token.
        String[] lines = strOutput.split("[\\n\\r]");
        int index = findLine(lines, INPUTTOKEN, 0);
        if (index >= 0)
        {
            String strMainInfos = lines[index];

            // get the stream index of mainStreamInfos
            int mainStreamIndex = Integer.parseInt(String.valueOf(strMainInfos.charAt(INPUTTOKEN.length())));
            // separate parameters
            String[] params = strMainInfos.split(",");

            boolean ext_found = false;
            String strName = containerInfos.getName().toLowerCase();

            // The audio list is searched before the video list, so an extension present in both is
            // matched as audio.
            Iterator<String> it = AllowedExtensions.getAudio(true).iterator();
            while (!ext_found && it.hasNext())
            {
                String strExt = it.next();
                if (AllowedExtensions.compareExtension(strExt, strName.substring(strName.lastIndexOf('.') + 1)))
                {
                    ext_found = true;
                    containerInfos.setExtension(strExt);
                }
            }

            it = AllowedExtensions.getVideo(true).iterator();
            while (!ext_found && it.hasNext())
            {
                String strExt = it.next();
                if (AllowedExtensions.compareExtension(strExt, strName.substring(strName.lastIndexOf('.') + 1)))
                {
                    ext_found = true;
                    containerInfos.setExtension(strExt);
                }
            }

            // At this point the extension is either the allowed extension matched from the name or
            // still the empty string, because the fallback from params[1] is applied only
            // afterwards; forcing to audio therefore depends only on the name-based match.
            boolean forceAsAudio = false;
            for (int e = 0; e < FORCEAUDIOEXTENSIONS.length; e++)
            {
                if (AllowedExtensions.compareExtension(FORCEAUDIOEXTENSIONS[e], containerInfos.getExtension()))
                {
                    forceAsAudio = true;
                    break;
                }
            }

            // if the extension is not in allowed extensions
            // then we get it from the output
            if (!ext_found)
            {
                // we have to use the extension based only on output
                containerInfos.setExtension(params[1].trim());
            }
            index = findLine(lines, STREAMDURATIONTOKEN, index);
            if (index >= 0)
            {
                parseGeneral(containerInfos, lines[index]);
            }

            boolean exitloop = false;
            int offset = index;
            while (!exitloop)
            {
                // Starting at offset + 1 moves past the last match, so each pass finds the next
                // stream line of the same input index. The loop ends when findLine returns -1.
                offset = findLine(lines, STREAMTOKEN + mainStreamIndex, offset + 1);
                if (offset >= 0)
                {
                    String strStreamInfos = lines[offset];
                    if (strStreamInfos.contains(AUDIOTOKEN))
                    {
                        parseAudio(containerInfos, strStreamInfos);
                    }
                    else if (strStreamInfos.contains(VIDEOTOKEN) && !forceAsAudio)
                    {
                        parseVideo(containerInfos, strStreamInfos);
                    }
                }
                else
                {
                    exitloop = true;
                }
            }
        }
    }

    private void parseGeneral(MediaFileContainer containerInfos, String line)
    {
        // separate parameters
        String[] entries = line.split(",");
        // For a line such as "Duration: 00:01:02.03, start: 0.000000, bitrate: 128 kb/s", the
        // comma split gives three entries, and findLine picks the one holding each token.
        int index = findLine(entries, STREAMDURATIONTOKEN, 0);
        if (index >= 0)
        {
            String value = entries[index].substring(entries[index].indexOf(STREAMDURATIONTOKEN)
                    + STREAMDURATIONTOKEN.length()).trim();

            // "N/A" leaves the duration unset rather than storing the text.
            if (!value.equalsIgnoreCase("N/A"))
            {
                containerInfos.setStreamDuration(value);
            }
        }

        index = findLine(entries, STREAMSTARTTOKEN, 0);
        if (index >= 0)
        {
            String value = entries[index].substring(entries[index].indexOf(STREAMSTARTTOKEN)
                    + STREAMSTARTTOKEN.length()).trim();
            containerInfos.setStreamStart(value);
        }

        index = findLine(entries, STREAMBITRATETOKEN, 0);
        if (index >= 0)
        {
            String value = entries[index].substring(entries[index].indexOf(STREAMBITRATETOKEN)
                    + STREAMBITRATETOKEN.length()).trim();

            if (!value.equalsIgnoreCase("N/A"))
            {
                // Keeps the text before the first space, so "128 kb/s" gives 128; a value with no
                // space makes substring throw.
                containerInfos.setStreamBitrate(Integer.parseInt(value.substring(0, value.indexOf(' '))));
            }
        }
    }

    private void parseAudio(MediaFileContainer containerInfos, String strAudioInfos)
    {
        // Audio sets the type only when none is set yet, while parseVideo always overwrites it, so
        // any video stream makes the container Video whatever the stream order.
        if (containerInfos.getMediaType() == null)
        {
            containerInfos.setMediaType(OutputType.Audio);
        }

        // separate parameters
        String[] params = strAudioInfos.substring(strAudioInfos.indexOf(AUDIOTOKEN) + AUDIOTOKEN.length()).split(",");
        // minIndex caps the field count at the channel field, and the switch cases deliberately
        // fall through. For " aac, 44100 Hz, stereo, fltp" minIndex is 2, giving channels 2, then
        // frequency 44100, then codec "aac"; a lone " pcm" sets only the codec.
        int minIndex = params.length - 1;
        if (minIndex > AUDIOCHANPARAM)
        {
            minIndex = AUDIOCHANPARAM;
        }

        switch (minIndex)
        {
        case AUDIOCHANPARAM:
            String strChannels = params[AUDIOCHANPARAM].trim();
            int nbChannels = -1;
            // Unrecognised layouts keep -1. Only "mono" ignores case; the other layouts must match
            // exactly.
            if (strChannels.equalsIgnoreCase("mono"))
                nbChannels = 1;
            else if (strChannels.equals("stereo"))
                nbChannels = 2;
            else if (strChannels.equals("5:1"))
                nbChannels = NBCHANNELS_DDAC3;
            else if (strChannels.equals("7:1"))
                nbChannels = NBCHANNELS_DTS;
            containerInfos.setAudioChannels(nbChannels);

        case AUDIOFREQPARAM:
            String strFreq = params[AUDIOFREQPARAM].trim();
            // The frequency is the number before the first space, e.g. "44100 Hz" gives 44100.
            containerInfos.setAudioFreq(Integer.parseInt(strFreq.substring(0, strFreq.indexOf(' '))));

        case AUDIOCODECPARAM:
            containerInfos.setAudioCodec(params[AUDIOCODECPARAM].trim());
            break;
        default:
            break;
        }
    }

    private void parseVideo(MediaFileContainer containerInfos, String strVideoInfos)
    {
        containerInfos.setMediaType(OutputType.Video);
        // separate parameters
        String[] params = strVideoInfos.substring(strVideoInfos.indexOf(VIDEOTOKEN) + VIDEOTOKEN.length()).split(",");
        // Same fall-through scheme as the audio parser. For " h264, yuv420p, 1280x720, 25 fps, 25
        // tbr", minIndex is 3, so the frame rate, size "1280x720", pixel format "yuv420p" and
        // codec "h264" are all set.
        int minIndex = params.length - 1;
        if (minIndex > VIDEOFPSPARAM)
        {
            minIndex = VIDEOFPSPARAM;
        }

        switch (minIndex)
        {
        case VIDEOFPSPARAM:
            // Looks for a " fps" field from index 3 onward, then for any " tb" field (such as
            // tbr). If neither is found, index 3 is used as it stands.
            int fpsIndex = findLine(params, " fps", VIDEOFPSPARAM);
            if (fpsIndex < 0)
                fpsIndex = findLine(params, " tb", VIDEOFPSPARAM);
            String strFPS = params[fpsIndex >= 0 ? fpsIndex : VIDEOFPSPARAM].trim();
            // The text before the first space is parsed as a float, e.g. "25 fps" gives 25.0; a
            // field with no space throws.
            containerInfos.setVideoFramerate(Float.parseFloat(strFPS.substring(0, strFPS.indexOf(' '))));

        case VIDEOSIZEPARAM:
            containerInfos.setVideoSize(params[VIDEOSIZEPARAM].trim());

        case VIDEOPIXELPARAM:
            containerInfos.setVideoPixel(params[VIDEOPIXELPARAM].trim());

        case VIDEOCODECPARAM:
            containerInfos.setVideoCodec(params[VIDEOCODECPARAM].trim());
            break;
        default:
            break;
        }
    }

    /*
     * Find the first line, starting at offset, that contains the given token
     */
    private int findLine(String[] lines, String token, int offset)
    {
        // Returns the index of the first element at or after offset that contains the token, or
        // -1. Offset must not be negative, and callers only pass 0 or a previous result plus one.
        boolean found = false;
        int i = offset;
        while (i < lines.length && !found)
        {
            found = lines[i++].contains(token);
        }

        if (found)
            return i - 1;
        return -1;
    }

    //---------------------------------------------------------------------------------------------

    private String execFFmpegInfo(CommandLineArgs cmdArgs)
    {
        // Final so the anonymous subclass can append to it. Each traced line gets a "\n", which
        // parseOutput later splits on.
        final StringBuffer toolOutput = new StringBuffer();

        ProcessExec processExec = new ProcessExecAdapter(4, null)
        {
            @Override
            protected void doTraceLine(String strLine)
            {
                toolOutput.append(strLine + "\n");
            }
        };

        processExec.exec(cmdArgs);

        // Any error or interruption discards whatever output was collected and returns null.
        if (processExec.isError() || processExec.isInterrupted())
        {
            return null;
        }

        return toolOutput.toString();
    }
}
