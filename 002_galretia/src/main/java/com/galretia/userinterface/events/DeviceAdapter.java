package com.galretia.userinterface.events;

/**
 * Empty implementation of DeviceListener, override what is needed.
 */
public class DeviceAdapter implements DeviceListener {

	public void devicePlugged(DeviceEvent event) {
	}

	public void deviceUnplugged(DeviceEvent event) {
	}

	public void deviceBusy(DeviceEvent event) {
	}

	public void deviceReady(DeviceEvent event) {
	}

	public void deviceChangedTransport(DeviceEvent event) {
	}

	public void deviceContentChanged(DeviceEvent event) {
	}

	public void deviceRootsChanged(DeviceEvent event) {
	}
}
