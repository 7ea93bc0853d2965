package com.galretia.basetype;

import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.OutputType;
import com.galretia.utils.USBInfo;
import com.galretia.utils.XMLHelper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Element;

/**
 * A device model of the device repository: its names and pictures, the transports able to
 * reach it, the transport parameters it needs and the media formats it plays.
 * <pre>
 * &lt;Device id="mpcs155" name="MP-CS155" manufacturer="MPMAN" hidden="false"
 *         transports="FILESYS" defaultTransport="FILESYS" filesys="FAT32"
 *         icon="devices/64-other.png" icon32="devices/32-other.png" image="devices/other.png"&gt;
 *   &lt;Parameter id="FILESYS.AudioPath" value="MUSIC"/&gt;
 *   &lt;Container type="Audio" name="MP3" extension="mp3" audioCodec="mp3"/&gt;
 *   &lt;MediaConfig type="Audio" audio="MP3"/&gt;
 * &lt;/Device&gt;
 * </pre>
 */
public final class DeviceFormat {

    public static final String DEVICE = "Device";
    private static final String PARAMETER = "Parameter";
    private static final String VIDPID = ".vidpid";

    private String id;
    private String name;
    private String manufacturer;
    private boolean hidden;
    private String icon;
    private String icon32;
    private String image;
    private String fileSys;
    private String defaultTransportId;
    private Vector<String> transports = new Vector<String>();
    private HashMap<String, String> transportParameters = new HashMap<String, String>();
    private Vector<MediaFileContainer> containers = new Vector<MediaFileContainer>();
    private DeviceMediaConfig defaultMediaConfig = new DeviceMediaConfig();

    /**
     * Reads a &lt;Device&gt; element of the device repository.
     */
    public void load(Element element) {
        id = element.getAttribute("id").toLowerCase();
        name = element.getAttribute("name");
        manufacturer = element.getAttribute("manufacturer");
        hidden = XMLHelper.getBooleanAttribute(element, "hidden");
        icon = element.getAttribute("icon");
        icon32 = element.getAttribute("icon32");
        image = element.getAttribute("image");
        fileSys = element.getAttribute("filesys");

        String[] ids = XMLHelper.getCSVAttribute(element, "transports");
        for (int i = 0; i < ids.length; i++) {
            if (ids[i].length() > 0 && !transports.contains(ids[i])) {
                transports.add(ids[i]);
            }
        }
        defaultTransportId = element.getAttribute("defaultTransport");
        if (defaultTransportId.length() == 0) {
            defaultTransportId = transports.isEmpty() ? null : transports.get(0);
        }

        Iterator<Element> params = XMLHelper.getChildElementsByName(element, PARAMETER).iterator();
        while (params.hasNext()) {
            Element param = params.next();
            transportParameters.put(param.getAttribute("id"), param.getAttribute("value"));
        }

        Iterator<Element> elements = XMLHelper.getChildElementsByName(element,
            MediaFileContainer.CONTAINER).iterator();
        while (elements.hasNext()) {
            containers.add(MediaFileContainer.newFromElement(elements.next()));
        }

        defaultMediaConfig.load(element);
        // Each kind of media the device plays gets a format, the first one listed by default
        OutputType[] types = OutputType.values();
        for (int i = 0; i < types.length; i++) {
            if (defaultMediaConfig.getFileContainerFormat(types[i]) == null) {
                Vector<MediaFileContainer> supported = getSupported(types[i]);
                if (!supported.isEmpty()) {
                    defaultMediaConfig.setFileContainerFormat(types[i], supported.get(0).getName());
                }
            }
        }
    }

    /**
     * @return the identifier of the model (lower case)
     */
    public String getId() {
        return id;
    }

    /**
     * @return the model name (message key or text) in the current language
     */
    public String getLocalizedBaseName() {
        return LocaleMessageManager.getInstance().getMessage(name);
    }

    /**
     * @return manufacturer and model name, in the current language
     */
    public String getLocalizedName() {
        if (manufacturer == null || manufacturer.length() == 0) {
            return getLocalizedBaseName();
        }
        return manufacturer + " " + getLocalizedBaseName();
    }

    public String getManufacturer() {
        return manufacturer;
    }

    /**
     * @return true for the internal pseudo devices (local computer, CD rip, player), never shown
     */
    public boolean isHidden() {
        return hidden;
    }

    /**
     * @return the 64 pixel icon (e.g. "devices/64-other.png")
     */
    public String getIcon() {
        return icon;
    }

    public String getIcon32() {
        return icon32;
    }

    public String getImage() {
        return image;
    }

    /**
     * @return the file system to format the device with ("" = the program default)
     */
    public String getFileSys() {
        return fileSys;
    }

    public String getDefaultTransportID() {
        return defaultTransportId;
    }

    /**
     * @return the identifiers of the transports able to reach the device
     */
    public Vector<String> getTransports() {
        return transports;
    }

    /**
     * @return a copy of the transport parameters of the model ("1", "3", "&lt;TRANSPORT&gt;.AudioPath"...)
     */
    public HashMap<String, String> getTransportParameters() {
        return new HashMap<String, String>(transportParameters);
    }

    /**
     * @param transportId a transport identifier
     * @return the USB identifiers of the model for this transport, read from the parameter
     *         "&lt;TRANSPORT&gt;.vidpid" ("vid_pid[_manufacturer[_product]]", several separated by ',')
     */
    public Vector<USBInfo> getUSBInfo(String transportId) {
        Vector<USBInfo> result = new Vector<USBInfo>();
        String value = transportParameters.get(transportId + VIDPID);
        if (value != null) {
            String[] ids = value.split(",");
            for (int i = 0; i < ids.length; i++) {
                if (ids[i].trim().length() > 0) {
                    result.add(new USBInfo(ids[i].trim()));
                }
            }
        }
        return result;
    }

    /**
     * @return a new copy of the default output formats of the model
     */
    public DeviceMediaConfig getDefaultMediaConfig() {
        return new DeviceMediaConfig(defaultMediaConfig);
    }

    /**
     * @param config output formats chosen for a device
     * @return the container chosen by the configuration for its current kind of media, or null
     */
    public MediaFileContainer getFileContainer(DeviceMediaConfig config) {
        if (config == null || config.getType() == null) {
            return null;
        }
        String containerName = config.getFileContainerFormat(config.getType());
        Iterator<MediaFileContainer> it = getSupported(config.getType()).iterator();
        while (it.hasNext()) {
            MediaFileContainer container = it.next();
            if (container.getName().equals(containerName)) {
                return container;
            }
        }
        return null;
    }

    /**
     * @return the formats of the given kind of media the device plays
     */
    public Vector<MediaFileContainer> getSupported(OutputType type) {
        Vector<MediaFileContainer> result = new Vector<MediaFileContainer>();
        Iterator<MediaFileContainer> it = containers.iterator();
        while (it.hasNext()) {
            MediaFileContainer container = it.next();
            if (container.getMediaType() == type) {
                result.add(container);
            }
        }
        return result;
    }

    /**
     * @return true if the device plays at least one format of the given kind of media
     */
    public boolean isSupported(OutputType type) {
        return !getSupported(type).isEmpty();
    }
}
