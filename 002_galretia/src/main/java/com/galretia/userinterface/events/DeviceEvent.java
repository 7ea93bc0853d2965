package com.galretia.userinterface.events;

import com.galretia.interfaces.IDeviceInstance;

import java.util.EventObject;
import java.util.Vector;

/**
 * Event sent by the device check task when a device changes state.
 * The source is the device instance.
 */
public class DeviceEvent extends EventObject {

	private static final long serialVersionUID = 5390727414376145326L;

	/** The device has been plugged */
	public static final int PLUGGED = 0;
	/** The device has been unplugged */
	public static final int UNPLUGGED = 1;
	/** The device is busy */
	public static final int BUSY = 2;
	/** The device is ready */
	public static final int READY = 3;
	/** The transport of the device changed */
	public static final int TRANSPORTCHANGED = 4;
	/** The content of the device changed (data = 1: no info update) */
	public static final int CONTENTCHANGED = 5;
	/** The roots of the device changed */
	public static final int ROOTSCHANGED = 8;

	private int type;

	/** Free data attached to the event (content changed: 1 = do not update the device info) */
	public int data = 0;

	public DeviceEvent(IDeviceInstance source, int type) {
		super(source);
		this.type = type;
	}

	public int getType() {
		return type;
	}

	/**
	 * Fire the event on each element of the listener list.
	 */
	public void fire(Vector<DeviceListener> listeners) {
		// copy: a listener may unregister while being called
		Vector<DeviceListener> copy = new Vector<DeviceListener>(listeners);
		for (int i = 0; i < copy.size(); i++) {
			DeviceListener listener = copy.elementAt(i);
			switch (type) {
			case PLUGGED:
				listener.devicePlugged(this);
				break;
			case UNPLUGGED:
				listener.deviceUnplugged(this);
				break;
			case BUSY:
				listener.deviceBusy(this);
				break;
			case READY:
				listener.deviceReady(this);
				break;
			case TRANSPORTCHANGED:
				listener.deviceChangedTransport(this);
				break;
			case CONTENTCHANGED:
				listener.deviceContentChanged(this);
				break;
			case ROOTSCHANGED:
				listener.deviceRootsChanged(this);
				break;
			default:
				break;
			}
		}
	}
}
