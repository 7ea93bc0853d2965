package com.galretia.userinterface.events;

import java.util.EventListener;

/**
 * Listener of device state changes (plug, unplug, busy, ready, transport, content, roots).
 */
public interface DeviceListener extends EventListener {

	/** The device has been plugged. */
	void devicePlugged(DeviceEvent event);

	/** The device has been unplugged. */
	void deviceUnplugged(DeviceEvent event);

	/** The device is busy (a job is running on it). */
	void deviceBusy(DeviceEvent event);

	/** The device is ready again. */
	void deviceReady(DeviceEvent event);

	/** The transport used to reach the device has changed. */
	void deviceChangedTransport(DeviceEvent event);

	/** The content of the device has changed. */
	void deviceContentChanged(DeviceEvent event);

	/** The roots (disks) of the device have changed. */
	void deviceRootsChanged(DeviceEvent event);
}
