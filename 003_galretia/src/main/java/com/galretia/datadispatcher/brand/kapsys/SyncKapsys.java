/*
 * Detects and ejects a device that uses the KAPSYS transport, on top of the shared file-system
 * sync behaviour. Both findMe variants walk the drive list from DiskProperties and map each
 * drive's VID/PID to a DeviceFormat. A drive is accepted only when KapsysUtils returns a
 * 19-character KN for it, the instance's transport data dir can be set to that drive, and a
 * non-empty firmware version can then be read.
 */
package com.galretia.datadispatcher.brand.kapsys;

import com.galretia.basetype.DeviceFormat;
import com.galretia.datadispatcher.SyncFileSystem;
import com.galretia.datadispatcher.brand.kapsys.kapmanager.KapsyncBridge;
import com.galretia.exceptions.ExceptionCantEjectDevice;
import com.galretia.interfaces.IDeviceInstance;
import com.galretia.persistentmodel.AllRepositories;
import com.galretia.persistentmodel.DeviceInstance;
import com.galretia.utils.DiskProperties;
import com.galretia.utils.USBInfo;

import java.util.HashMap;

public final class SyncKapsys extends SyncFileSystem {
	/**
	 * Milliseconds passed to KapsyncBridge.sleep after kapsync has been killed.
	 */
	private static final int KILLDELAY = 2000;

	@Override
	protected String getCurrentTransport() {
		// findMe matches this transport id against DeviceFormat.getTransports() and stores it on
		// the instances it finds.
		return "KAPSYS";
	}

	@Override
	public void eject(IDeviceInstance deviceInstance) throws ExceptionCantEjectDevice {
		// kill the kapsync process and wait before ejecting
		if (KapsyncBridge.killKapsync(deviceInstance)) {
			// The wait happens only when killKapsync reports true; otherwise the base eject runs
			// at once.
			KapsyncBridge.sleep(KILLDELAY);

		}
		super.eject(deviceInstance);
	}

	@Override
	public DeviceInstance findMe() {
		// Stays null unless a drive passes every check; a drive that fails after its instance was
		// built resets this to null, and the scan goes on to the next drive.
		DeviceInstance result = null;
		String[] drivesString = DiskProperties.getDeviceByType(4);
		if (drivesString != null) {
			if (drivesString.length > 0) {
				for (int i = 0; i < drivesString.length; i++) {
					USBInfo usbInfo = DiskProperties.getVidPid(drivesString[i]);
					// find device format for this VID/PID
					DeviceFormat deviceFormat = AllRepositories.getInstance().getDeviceRepository()
							.getDeviceByVidPid(usbInfo);

					if (deviceFormat != null && deviceFormat.getTransports().contains(getCurrentTransport())) {
						// Get KN
						String kn = KapsysUtils.getKN(drivesString[i]);

						// test KN is compliant with transport
						if (kn != null && kn.length() == 19) {
							result = new DeviceInstance(AllRepositories.getInstance());
							result.setId(deviceFormat.getId());
							result.setCurrentVidPid(usbInfo);
							result.setTransportId(getCurrentTransport());
							// The firmware version is read through the instance, so its data dir
							// must first point at this drive; the loop breaks only on a non-empty
							// version, which returns the first fully valid drive.
							if (result.updateTransportDataDir(drivesString[i])) {
								String firmwareVersion = KapsysUtils.readFirmwareVersion(result);
								if (firmwareVersion == null || firmwareVersion.length() <= 0) {
									result = null;
								} else
									break;
							} else
								result = null;
						}

					}
				}
			}
		}
		return result;
	}

	@Override
	public boolean findMe(IDeviceInstance deviceInstance, String deviceId) {
		boolean result = false;
		String[] drivesString = DiskProperties.getDeviceByType(4);
		if (drivesString != null) {
			if (drivesString.length > 0) {
				for (int i = 0; i < drivesString.length; i++) {
					USBInfo usbInfo = DiskProperties.getVidPid(drivesString[i]);
					if (usbInfo.isValid()) {
						DeviceFormat deviceFormat = AllRepositories.getInstance().getDeviceRepository()
								.getDeviceByVidPid(usbInfo);

						// The break below ends the scan at the first drive whose format id equals
						// deviceId ignoring case, whether or not the later checks pass.
						if (deviceFormat != null && deviceFormat.getId().equalsIgnoreCase(deviceId)) {
							// Update device instance
							deviceInstance.setCurrentVidPid(usbInfo);
							((DeviceInstance) deviceInstance).setTransportId(getCurrentTransport());

							// Get KN
							String kn = KapsysUtils.getKN(drivesString[i]);
							result = true;

							// The || short-circuits, so updateTransportDataDir runs only for a
							// 19-character KN, and the firmware is read only after the data dir
							// points at this drive.
							if (kn == null || kn.length() != 19
									|| !((DeviceInstance) deviceInstance).updateTransportDataDir(drivesString[i])) {
								result = false;
							} else {
								String firmwarVersion = KapsysUtils.readFirmwareVersion(deviceInstance);
								if (firmwarVersion == null || firmwarVersion.length() <= 0) {
									result = false;
								}
							}
							break;
						}
					}
				}
			}
		}
		return result;
	}

	@Override
	public void applyTransportParameters(IDeviceInstance deviceInstance, HashMap<String, String> transportParameters) {
		// Each of the seven KAPSYS.* keys is copied into the instance, and a missing key is stored
		// as an empty string, so all seven keys are present afterwards.
		if (transportParameters.get("KAPSYS.AudioPath") == null)
			deviceInstance.getTransportParameters().put("KAPSYS.AudioPath", "");
		else
			deviceInstance.getTransportParameters().put("KAPSYS.AudioPath",
					transportParameters.get("KAPSYS.AudioPath"));

		if (transportParameters.get("KAPSYS.VideoPath") == null)
			deviceInstance.getTransportParameters().put("KAPSYS.VideoPath", "");
		else
			deviceInstance.getTransportParameters().put("KAPSYS.VideoPath",
					transportParameters.get("KAPSYS.VideoPath"));

		if (transportParameters.get("KAPSYS.ImagePath") == null)
			deviceInstance.getTransportParameters().put("KAPSYS.ImagePath", "");
		else
			deviceInstance.getTransportParameters().put("KAPSYS.ImagePath",
					transportParameters.get("KAPSYS.ImagePath"));

		if (transportParameters.get("KAPSYS.HiddenPath") == null)
			deviceInstance.getTransportParameters().put("KAPSYS.HiddenPath", "");
		else
			deviceInstance.getTransportParameters().put("KAPSYS.HiddenPath",
					transportParameters.get("KAPSYS.HiddenPath"));

		if (transportParameters.get("KAPSYS.PlaylistPath") == null)
			deviceInstance.getTransportParameters().put("KAPSYS.PlaylistPath", "");
		else
			deviceInstance.getTransportParameters().put("KAPSYS.PlaylistPath",
					transportParameters.get("KAPSYS.PlaylistPath"));

		if (transportParameters.get("KAPSYS.PlaylistFormat") == null)
			deviceInstance.getTransportParameters().put("KAPSYS.PlaylistFormat", "");
		else
			deviceInstance.getTransportParameters().put("KAPSYS.PlaylistFormat",
					transportParameters.get("KAPSYS.PlaylistFormat"));

		if (transportParameters.get("KAPSYS.vidpid") == null)
			deviceInstance.getTransportParameters().put("KAPSYS.vidpid", "");
		else
			deviceInstance.getTransportParameters().put("KAPSYS.vidpid", transportParameters.get("KAPSYS.vidpid"));
	}
}
