package com.galretia.dataoutputs.tools;

import com.galretia.utils.SystemProperties;

import java.io.File;
import java.util.HashMap;

/**
 * Where the ffmpeg executable is and how it names the codecs of the device descriptions.
 */
public final class FFMpegStatics {

    /** folder of the executable, under the launch path */
    private static final String FOLDER = "bin";

    /** device description codec name -> ffmpeg encoder name */
    private static final HashMap<String, String> CODECS = new HashMap<String, String>();

    static {
        CODECS.put("mp3", "libmp3lame");
        CODECS.put("aac", "aac");
        CODECS.put("mp4a", "aac");
        CODECS.put("vorbis", "libvorbis");
        CODECS.put("ogg", "libvorbis");
        CODECS.put("wma", "wmav2");
        CODECS.put("wav", "pcm_s16le");
        CODECS.put("pcm", "pcm_s16le");
        CODECS.put("adpcm", "adpcm_ima_wav");
        CODECS.put("xvid", "mpeg4");
        CODECS.put("divx", "mpeg4");
        CODECS.put("h264", "libx264");
        CODECS.put("avc", "libx264");
        CODECS.put("wmv", "wmv2");
        CODECS.put("mpeg1", "mpeg1video");
        CODECS.put("mpeg2", "mpeg2video");
        CODECS.put("jpeg", "mjpeg");
    }

    private FFMpegStatics() {
    }

    /**
     * @return the path of the ffmpeg executable, relative to SystemProperties.getLaunchPath()
     */
    public static String getExecutableName() {
        String name = SystemProperties.isWindows() ? "ffmpeg.exe" : "ffmpeg";
        return FOLDER + File.separatorChar + name;
    }

    /**
     * @param codec codec name as written in the device description (e.g. "mp3")
     * @return the name of the ffmpeg encoder for it (e.g. "libmp3lame"); unknown names are returned as they are
     */
    public static String getCodecName(String codec) {
        if (codec == null) {
            return null;
        }
        String name = CODECS.get(codec.toLowerCase());
        return (name == null) ? codec : name;
    }
}
