package com.galretia.persistentmodel;

import com.galretia.basetype.DeviceFormat;
import com.galretia.utils.USBInfo;

import java.util.Iterator;
import java.util.LinkedHashMap;

import org.w3c.dom.Element;

/**
 * The device models known by the program (read-only, shipped in the configuration folder):
 * &lt;DeviceRepository&gt;&lt;Device .../&gt;...&lt;/DeviceRepository&gt;, see {@link DeviceFormat}.
 * <br>Devices are keyed by their (lower case) identifier, in the order of the file.
 */
public final class DeviceRepository extends ReadOnlyRepository {

    private LinkedHashMap<String, DeviceFormat> devices = new LinkedHashMap<String, DeviceFormat>();

    public DeviceRepository(String path) {
        super(path, "DeviceRepository", DeviceFormat.DEVICE);
    }

    @Override
    protected void initLoad(Element rootElement) {
        devices.clear();
    }

    @Override
    protected int initElement(Element element) {
        DeviceFormat device = new DeviceFormat();
        device.load(element);
        if (device.getId().length() == 0) {
            return 0;
        }
        devices.put(device.getId(), device);
        return 1;
    }

    /**
     * @param id a device identifier (case does not matter)
     * @return the device model, or null if unknown
     */
    public DeviceFormat getDeviceById(String id) {
        if (id == null) {
            return null;
        }
        return devices.get(id.toLowerCase());
    }

    /**
     * @param key a key given by {@link #getKeyIterator()}
     * @return the device model, or null if unknown
     */
    public DeviceFormat getDeviceByName(String key) {
        return getDeviceById(key);
    }

    /**
     * @return the keys (device identifiers) of all the models, hidden ones included
     */
    public Iterator<String> getKeyIterator() {
        return devices.keySet().iterator();
    }

    /**
     * @param usbInfo USB identifiers read from a plugged device
     * @return the first model one of whose transports declares these identifiers, or null
     */
    public DeviceFormat getDeviceByVidPid(USBInfo usbInfo) {
        if (usbInfo == null || !usbInfo.isValid()) {
            return null;
        }
        Iterator<DeviceFormat> it = devices.values().iterator();
        while (it.hasNext()) {
            DeviceFormat device = it.next();
            Iterator<String> transports = device.getTransports().iterator();
            while (transports.hasNext()) {
                Iterator<USBInfo> ids = device.getUSBInfo(transports.next()).iterator();
                while (ids.hasNext()) {
                    USBInfo known = ids.next();
                    if (known.isValid() && known.equals(usbInfo)) {
                        return device;
                    }
                }
            }
        }
        return null;
    }

    /**
     * @return the number of models shown to the user (not hidden)
     */
    public int getVisibleCount() {
        int count = 0;
        Iterator<DeviceFormat> it = devices.values().iterator();
        while (it.hasNext()) {
            if (!it.next().isHidden()) {
                count++;
            }
        }
        return count;
    }
}
