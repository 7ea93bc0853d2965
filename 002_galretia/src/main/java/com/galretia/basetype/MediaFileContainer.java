package com.galretia.basetype;

import com.galretia.utils.OutputType;
import com.galretia.utils.XMLHelper;

import org.w3c.dom.Element;

/**
 * Description of a media file format: container, audio and video codecs and their settings.
 * <br>Used both for the formats a device supports (read from the device repository, see
 * {@link DeviceFormat}) and for what ffmpeg reports about a source file.
 */
public final class MediaFileContainer {

    static final String CONTAINER = "Container";

    private String name;
    private String extension;
    private OutputType mediaType;
    private String audioCodec;
    private int audioFreq;
    private int audioChannels;
    private String videoCodec;
    private String videoPixel;
    private float videoFramerate;
    private int videoWidth;
    private int videoHeight;
    private String fourCC;
    private int orientation;
    private boolean forceBlackBorders;
    private int streamBitrate;
    private float streamDuration;
    private float streamStart;
    private String extraOptions;
    private boolean encodable;

    /**
     * @param name name of the format (e.g. "MP3"), or the path of a probed file
     * @param extension file extension, without dot
     */
    public MediaFileContainer(String name, String extension) {
        this.name = name;
        this.extension = extension;
    }

    /**
     * Reads a &lt;Container&gt; element of the device repository:
     * type (Audio|Video|Image), name, extension, audioCodec, freq, channels, videoCodec, fourcc,
     * pixel, size (WxH), fps, bitrate (kbit/s), orientation (1 cw90, 3 ccw90), blackBorders,
     * extraOptions (ffmpeg arguments), encodable (default true).
     */
    static MediaFileContainer newFromElement(Element element) {
        MediaFileContainer container = new MediaFileContainer(element.getAttribute("name"),
            element.getAttribute("extension"));
        if (element.getAttribute("type").length() > 0) {
            container.mediaType = XMLHelper.getOutputTypeAttribute(element, "type");
        }
        container.audioCodec = element.getAttribute("audioCodec");
        container.audioFreq = XMLHelper.getIntegerAttribute(element, "freq");
        container.audioChannels = XMLHelper.getIntegerAttribute(element, "channels");
        container.videoCodec = element.getAttribute("videoCodec");
        container.fourCC = element.getAttribute("fourcc");
        container.videoPixel = element.getAttribute("pixel");
        container.setVideoSize(element.getAttribute("size"));
        container.videoFramerate = XMLHelper.getFloatAttribute(element, "fps");
        container.streamBitrate = XMLHelper.getIntegerAttribute(element, "bitrate");
        container.orientation = XMLHelper.getIntegerAttribute(element, "orientation");
        container.forceBlackBorders = XMLHelper.getBooleanAttribute(element, "blackBorders");
        container.extraOptions = element.getAttribute("extraOptions");
        container.encodable = XMLHelper.getBooleanAttribute(element, "encodable", true);
        return container;
    }

    public String getName() {
        return name;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    /**
     * @return the kind of media, null while unknown
     */
    public OutputType getMediaType() {
        return mediaType;
    }

    public void setMediaType(OutputType mediaType) {
        this.mediaType = mediaType;
    }

    public String getAudioCodec() {
        return audioCodec;
    }

    public void setAudioCodec(String audioCodec) {
        this.audioCodec = audioCodec;
    }

    public int getAudioFreq() {
        return audioFreq;
    }

    public void setAudioFreq(int audioFreq) {
        this.audioFreq = audioFreq;
    }

    public int getAudioChannels() {
        return audioChannels;
    }

    public void setAudioChannels(int audioChannels) {
        this.audioChannels = audioChannels;
    }

    public String getVideoCodec() {
        return videoCodec;
    }

    public void setVideoCodec(String videoCodec) {
        this.videoCodec = videoCodec;
    }

    /**
     * @return the pixel format (ffmpeg -pix_fmt)
     */
    public String getVideoPixel() {
        return videoPixel;
    }

    public void setVideoPixel(String videoPixel) {
        this.videoPixel = videoPixel;
    }

    public float getVideoFramerate() {
        return videoFramerate;
    }

    public void setVideoFramerate(float videoFramerate) {
        this.videoFramerate = videoFramerate;
    }

    /**
     * @param size "WIDTHxHEIGHT", possibly followed by other words (as ffmpeg prints it)
     */
    public void setVideoSize(String size) {
        videoWidth = 0;
        videoHeight = 0;
        if (size == null) {
            return;
        }
        String value = size.trim();
        if (value.indexOf(' ') > 0) {
            value = value.substring(0, value.indexOf(' '));
        }
        int x = value.indexOf('x');
        if (x > 0) {
            try {
                videoWidth = Integer.parseInt(value.substring(0, x));
                videoHeight = Integer.parseInt(value.substring(x + 1));
            } catch (NumberFormatException e) {
                videoWidth = 0;
                videoHeight = 0;
            }
        }
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public String getFourCC() {
        return fourCC;
    }

    /**
     * @return 1 to rotate the picture 90 degrees clockwise, 3 counter clockwise, else 0
     */
    public int getOrientation() {
        return orientation;
    }

    public boolean isForceBlackBorders() {
        return forceBlackBorders;
    }

    /**
     * @return the bitrate in kbit/s
     */
    public int getStreamBitrate() {
        return streamBitrate;
    }

    public void setStreamBitrate(int streamBitrate) {
        this.streamBitrate = streamBitrate;
    }

    /**
     * @return the duration in seconds
     */
    public float getStreamDuration() {
        return streamDuration;
    }

    /**
     * @param duration "hh:mm:ss.cc" (or seconds)
     */
    public void setStreamDuration(String duration) {
        streamDuration = parseTime(duration);
    }

    /**
     * @return the start time in seconds
     */
    public float getStreamStart() {
        return streamStart;
    }

    /**
     * @param start start time, "hh:mm:ss.cc" or seconds
     */
    public void setStreamStart(String start) {
        streamStart = parseTime(start);
    }

    /**
     * @return more ffmpeg arguments for this format (may be empty)
     */
    public String getExtraOptions() {
        return extraOptions;
    }

    /**
     * @return true if the program can produce this format (transcoding target)
     */
    public boolean isEncodable() {
        return encodable;
    }

    private static float parseTime(String value) {
        float seconds = 0;
        if (value == null) {
            return seconds;
        }
        String[] parts = value.trim().split(":");
        try {
            for (int i = 0; i < parts.length; i++) {
                seconds = seconds * 60 + Float.parseFloat(parts[i].trim());
            }
        } catch (NumberFormatException e) {
            seconds = 0;
        }
        return seconds;
    }
}
