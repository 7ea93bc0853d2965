package com.galretia.basetype;

import com.galretia.utils.OutputType;
import com.galretia.utils.XMLHelper;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Output formats chosen for a device: for each kind of media the name of the
 * {@link MediaFileContainer} to produce, the kind currently worked on, and per kind properties
 * (e.g. "aspect" for video, "1" = keep the aspect ratio).
 * <br>Stored as a child of the &lt;Device&gt; element (device repository and favourite devices):
 * <pre>
 * &lt;MediaConfig type="Audio" audio="MP3" video="AVI" image="JPG"&gt;
 *   &lt;Property type="Video" name="aspect" value="1"/&gt;
 * &lt;/MediaConfig&gt;
 * </pre>
 */
public final class DeviceMediaConfig {

    static final String MEDIACONFIG = "MediaConfig";
    private static final String PROPERTY = "Property";
    private static final String TYPEATTRIBUTE = "type";
    private static final String NAMEATTRIBUTE = "name";
    private static final String VALUEATTRIBUTE = "value";
    private static final String AUDIOATTRIBUTE = "audio";
    private static final String VIDEOATTRIBUTE = "video";
    private static final String IMAGEATTRIBUTE = "image";

    private OutputType type;
    private HashMap<OutputType, String> formats = new HashMap<OutputType, String>();
    private HashMap<OutputType, HashMap<String, String>> properties =
        new HashMap<OutputType, HashMap<String, String>>();

    public DeviceMediaConfig() {
    }

    public DeviceMediaConfig(DeviceMediaConfig copy) {
        this.type = copy.type;
        this.formats.putAll(copy.formats);
        Iterator<Map.Entry<OutputType, HashMap<String, String>>> it = copy.properties.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<OutputType, HashMap<String, String>> entry = it.next();
            this.properties.put(entry.getKey(), new HashMap<String, String>(entry.getValue()));
        }
    }

    /**
     * Reads the &lt;MediaConfig&gt; child of a &lt;Device&gt; element; values absent from it are kept.
     */
    public void load(Element deviceElement) {
        Element config = XMLHelper.getFirstChildElementByName(deviceElement, MEDIACONFIG);
        if (config == null) {
            return;
        }
        if (config.getAttribute(TYPEATTRIBUTE).length() > 0) {
            type = XMLHelper.getOutputTypeAttribute(config, TYPEATTRIBUTE);
        }
        loadFormat(config, AUDIOATTRIBUTE, OutputType.Audio);
        loadFormat(config, VIDEOATTRIBUTE, OutputType.Video);
        loadFormat(config, IMAGEATTRIBUTE, OutputType.Image);

        Iterator<Element> it = XMLHelper.getChildElementsByName(config, PROPERTY).iterator();
        while (it.hasNext()) {
            Element property = it.next();
            if (property.getAttribute(TYPEATTRIBUTE).length() > 0) {
                OutputType propType = XMLHelper.getOutputTypeAttribute(property, TYPEATTRIBUTE);
                if (propType != null) {
                    getProperties(propType).put(property.getAttribute(NAMEATTRIBUTE),
                        property.getAttribute(VALUEATTRIBUTE));
                }
            }
        }
    }

    private void loadFormat(Element config, String attribute, OutputType outputType) {
        String value = config.getAttribute(attribute);
        if (value.length() > 0) {
            formats.put(outputType, value);
        }
    }

    /**
     * Writes the &lt;MediaConfig&gt; element (inside the &lt;Device&gt; element being written).
     */
    public void save(OutputStreamWriter out) throws IOException {
        out.write("<" + MEDIACONFIG);
        if (type != null) {
            out.write(" " + TYPEATTRIBUTE + "=\"" + type.name() + "\"");
        }
        saveFormat(out, AUDIOATTRIBUTE, OutputType.Audio);
        saveFormat(out, VIDEOATTRIBUTE, OutputType.Video);
        saveFormat(out, IMAGEATTRIBUTE, OutputType.Image);
        if (properties.isEmpty()) {
            out.write("/>\n");
            return;
        }
        out.write(">\n");
        Iterator<Map.Entry<OutputType, HashMap<String, String>>> it = properties.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<OutputType, HashMap<String, String>> entry = it.next();
            Iterator<Map.Entry<String, String>> props = entry.getValue().entrySet().iterator();
            while (props.hasNext()) {
                Map.Entry<String, String> prop = props.next();
                out.write("<" + PROPERTY + " " + TYPEATTRIBUTE + "=\"" + entry.getKey().name() + "\" "
                    + NAMEATTRIBUTE + "=\"" + XMLHelper.xmlEncode(prop.getKey()) + "\" "
                    + VALUEATTRIBUTE + "=\"" + XMLHelper.xmlEncode(prop.getValue()) + "\"/>\n");
            }
        }
        out.write("</" + MEDIACONFIG + ">\n");
    }

    private void saveFormat(OutputStreamWriter out, String attribute, OutputType outputType) throws IOException {
        String value = formats.get(outputType);
        if (value != null) {
            out.write(" " + attribute + "=\"" + XMLHelper.xmlEncode(value) + "\"");
        }
    }

    /**
     * @return the kind of media currently worked on (may be null)
     */
    public OutputType getType() {
        return type;
    }

    public void setType(OutputType type) {
        this.type = type;
    }

    /**
     * @return the name of the container chosen for the given kind of media, or null
     */
    public String getFileContainerFormat(OutputType outputType) {
        return formats.get(outputType);
    }

    public void setFileContainerFormat(OutputType outputType, String containerName) {
        if (containerName == null) {
            formats.remove(outputType);
        } else {
            formats.put(outputType, containerName);
        }
    }

    public String getAudioFileContainerFormat() {
        return getFileContainerFormat(OutputType.Audio);
    }

    public void setAudioFileContainerFormat(String containerName) {
        setFileContainerFormat(OutputType.Audio, containerName);
    }

    /**
     * @return the property of the given kind of media, or null if not set
     */
    public String getProperty(OutputType outputType, String key) {
        HashMap<String, String> props = properties.get(outputType);
        if (props == null) {
            return null;
        }
        return props.get(key);
    }

    private HashMap<String, String> getProperties(OutputType outputType) {
        HashMap<String, String> props = properties.get(outputType);
        if (props == null) {
            props = new HashMap<String, String>();
            properties.put(outputType, props);
        }
        return props;
    }
}
