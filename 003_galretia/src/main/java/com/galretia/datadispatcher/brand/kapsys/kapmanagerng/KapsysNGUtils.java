package com.galretia.datadispatcher.brand.kapsys.kapmanagerng;

import com.galretia.interfaces.IDeviceInstance;
import com.galretia.persistentmodel.DeviceInstance;
import com.galretia.utils.FileHelper;
import com.galretia.utils.SystemProperties;
import com.galretia.utils.UIProperties;

/**
 * Static helpers over KaptenNGSettings. Each getter turns a missing or empty value into null and
 * logs to standard error. Every call re-reads and re-parses the device settings file.
 */
public final class KapsysNGUtils {
	
	/**
	 * Locations for download (from the descend, e.g. definition in properties at product level
	 */
	public static final String FWATH        = UIProperties.getInstance().getValue("fwPath");
	/**
	 * These are read once, when the class is first loaded; later changes to the properties are not
	 * seen.
	 */
	public static final String MAPSATH      = UIProperties.getInstance().getValue("mapsPath");
	public static final String FWINATH      = UIProperties.getInstance().getValue("fwInPath");
	public static final String OSINATH      = UIProperties.getInstance().getValue("osInPath");
	public static final String RADARINATH   = UIProperties.getInstance().getValue("radarInPath");
	public static final String ACLCINATH    = UIProperties.getInstance().getValue("aclcInPath");
	public static final String KTAGSINATH   = UIProperties.getInstance().getValue("ktagsInPath");
	public static final String KTAGSOUTATH  = UIProperties.getInstance().getValue("ktagsOutPath");
	public static final String KTAGSDBATH   = UIProperties.getInstance().getValue("ktagsDBPath");
	
	private KapsysNGUtils() {}
	
	/**
	 * Obtain the data directory of the device from its transport parameters
	 * @param instance Device instance referencing current Kapsys
	 * @return the data directory ending with a file separator
	 */
	public static String getDataDir(final IDeviceInstance instance) {
		// instance is dereferenced without a null check, unlike the helpers below. Transport
		// parameter "1" equal to "true" in any case selects the path under key "6"; otherwise key
		// "3" is used.
		String dusb = null;
		
		if (instance.getTransportParameters().get("1").equalsIgnoreCase("true")) {
			dusb = instance.getTransportParameters().get("6");
		} else {
			dusb = instance.getTransportParameters().get("3");
		}
		
		// The result ends with a file separator, which readSettings relies on when appending
		// "system/settings.xml".
		return FileHelper.ensureLastFSEP(dusb);
	}
	
	/**
	 * Obtain firmware version of Kapsys as a string
	 * @param di Device instance referencing current Kapsys
	 * @return A string containing the firmware version or null if something wrong
	 */
	public static String getFirmwareVersion(final IDeviceInstance di) {
		if (di == null) {
			System.err.println("KapsysNGUtils: getFirmwareVersion: di == null");
			return null;
		}
		
		String fwVersion;
		
		fwVersion = KaptenNGSettings.getFirmwareVersion(di);
		
		if (fwVersion == null || fwVersion.length() == 0) {
			//TODO we should get error message here (from where ?)
			System.err.println("KapsysNGUtils: getFirmwareVersion: unable to get firmware version");
			return null;
		}
		
		return fwVersion;
	}
	
	/**
	 * Obtain Operating system version of Kapsys as a string
	 * @param di Device instance referencing current Kapsys
	 * @return A string containing the OS version or null if something wrong
	 */
	public static String getOSVersion(final IDeviceInstance di) {
		if (di == null) {
			System.err.println("KapsysNGUtils: getOSVersion: di == null");
			return null;
		}
		
		String osVersion;
		
		osVersion = KaptenNGSettings.getOSVersion(di);
		
		if (osVersion == null || osVersion.length() == 0) {
			//TODO we should get error message here (from where ?)
			System.err.println("KapsysNGUtils: getOSVersion: unable to get OS version");
			return null;
		}
		
		return osVersion;
	}
	
	/**
	 * Obtain map version of Kapsys as a string
	 * @param di Device instance referencing current Kapsys
	 * @return A string containing the map version or null if something wrong
	 */
	public static String getMapVersion(final IDeviceInstance di) {
		if (di == null) {
			System.err.println("KapsysNGUtils: getMapVersion: di == null");
			return null;
		}
		
		String mapVersion;
		
		mapVersion = KaptenNGSettings.getMapVersion(di);
		
		if (mapVersion == null || mapVersion.length() == 0) {
			//TODO we should get error message here (from where ?)
			System.err.println("KapsysNGUtils: getMapVersion: unable to get maps version");
			return null;
		}
		
		return mapVersion;
	}
	
	/**
	 * Obtain PID (serial number) of Kapsys as a string
	 * @param di Device instance referencing current Kapsys
	 * @return A string containing the serial number or null if something wrong
	 */
	public static String getPID(final DeviceInstance di) {
		if (di == null) {
			System.err.println("KapsysNGUtils: getPID: di == null");
			return null;
		}
		
		String pid;
		
		pid = KaptenNGSettings.getPID(di);
		
		if (pid == null || pid.length() == 0) {
			//TODO we should get error message here (from where ?)
			System.err.println("KapsysNGUtils: getPID: unable to get serial number");
			return null;
		}
		
		return pid;
	}
	
	/**
	 * Obtain radar version of Kapsys as a string
	 * @param di Device instance referencing current Kapsys
	 * @return A string containing the radar version or null if something wrong
	 */
	public static String getRadarVersion(final DeviceInstance di) {
		if (di == null) {
			System.err.println("KapsysNGUtils: getRadarVersion: di == null");
			return null;
		}
		
		String ntc;
		
		ntc = KaptenNGSettings.getRadarVersion(di);
		
		if (ntc == null || ntc.length() == 0) {
			//TODO we should get error message here (from where ?)
			System.err.println("KapsysNGUtils: getRadarVersion: unable to get radar version");
			return null;
		}
		
		return ntc;
	}
	
	/**
	 * Get the name of the archive to backup
	 * Use this name when archiving Kaptens settings for a given Kapsys
	 * @param di DeviceInstance of the current Kapsys
	 * @return backup archive name for Kapsys object in current workstation
	 */
	public static String getBackupArchiveName(final DeviceInstance di) {
		if (di == null) {
			System.err.println("KapsysNGUtils: getBackupArchiveName: di == null");
			return null;
		}
		
		// getPID may return null, and string concatenation then gives "archive-null.zip".
		return "archive-" + getPID(di) + ".zip";
	}
	
	/**
	 * Get the system dependant location and directory of the installation backup archive
	 * @return a string with system dependant location of the archive
	 */
	public static String getBackupArchivePath() {
		return SystemProperties.getInstance().getUserDocumentsPath();
	}
	
	/**
	 * Returns the firmware update path with any single leading separator removed, or null when the
	 * device is null or the value is absent.
	 */
	public static String getFirmwareDestPath(final IDeviceInstance di) {
		if (di == null) {
			System.err.println("KapsysNGUtils: getFirmwareDestPath: di == null");
			return null;
		}
		
		String fwpp;
		
		fwpp = KaptenNGSettings.getFirmwareDestPath(di);
		
		// Only one leading separator is removed, and this happens before the empty check. "/fw/"
		// becomes "fw/", while a value of just "/" becomes empty and returns null.
		if (fwpp != null && (fwpp.startsWith("\\") || fwpp.startsWith("/"))) {
			fwpp = fwpp.substring(1);
		}
		
		if (fwpp == null || fwpp.length() == 0) {
			//TODO we should get error message here (from where ?)
			System.err.println("KapsysNGUtils: getFirmwareDestPath: unable to get firmware destination path");
			return null;
		}
		
		return fwpp;
	}
	
}
