/*
 * Upgrades one kind of device through a native Windows library, which is loaded once when the
 * class initializes. firmwareNeedsUpgrade reads the boot manager version from the device and
 * compares it as x.y.z with each line of the server list. It keeps the highest newer version as
 * the target and checks that the library's own version is high enough for that line's upgrader
 * version. upgradeFirmware then passes the device directory and firmware folder to native code,
 * turning its byte-based progress into percentages. getFirmwareDetails fills label/value pairs
 * from the native version getters.
 */
package com.galretia.datadispatcher.FirmwareUpgrader;

import com.galretia.datadispatcher.JNIProgress;
import com.galretia.exceptions.ExceptionCantUpgradeFirmware;
import com.galretia.interfaces.ProgressIndicator;
import com.galretia.utils.DiskProperties;
import com.galretia.utils.FileHelper;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.MessageInfo;
import com.galretia.utils.SystemProperties;

public final class FirmwareUpgraderSigmatel extends AbstractFirmwareUpgrader implements IFirmwareUpgrader {

	private static final String SIGMATELFWLIB = "dd-fwsig"; // Warning: DO NOT PUT A .DLL EXTENSION HERE
	private static final int PERCENT = 100;

	/**
	 * Compared with the upgrader-version column of the chosen line, so the local library must be
	 * at least that version.
	 */
	private String firmwareUpgraderDLLVersion = ""; // read from the native library in firmwareNeedsUpgrade

	private static final int INDEXVERSION = 0;
	private static final int INDEXMD5 = 1;
	/**
	 * List lines here read "version md5 upgraderVersion [critical]".
	 */
	private static final int INDEXUPGRADERVERSION = 2;
	private static final int INDEXCRITICAL = 3;
	@SuppressWarnings("unused")
	private static final int ROWCOUNT = 4;
	private static final int HEXABASE = 16;

	private static boolean loaded = false;
	static {
		try {
			// The flag is set before loading and cleared on failure, so isLoaded reports whether
			// the native methods can be called.
			loaded = true;
			System.loadLibrary(SIGMATELFWLIB);
			
			
		} catch (UnsatisfiedLinkError e) {
			loaded = false;
			e.printStackTrace();
		} catch (Exception e) {
			loaded = false;
			e.printStackTrace();
		}
	}

	public static boolean isLoaded() {
		return loaded;
	}

	private static native String win32GetDllVersion();

	public static native String win32UpgradeFirmwareMPCS155(String watchID, String binLibPath, JNIProgress extProgr);

	public static native String win32GetFirmwareVersion(String watchID);

	public static native String win32GetBootManagerVersion(String watchID);

	public static native String win32GetHostLinkVersion(String watchID);

	public static native String win32GetPlayerVersion(String watchID);

	public static native String win32GetPlayerResourceVersion(String watchID);

	public static native String win32GetPlayerResource2Version(String watchID);

	public static native String win32GetWhatVersion(String watchID);

	public static native String win32GetWhat2Version(String watchID);

	@Override
	public boolean firmwareNeedsUpgrade(String versionList, boolean critical) {

		if (!isLoaded() || versionList == null)
			return false;
		String list = versionList;

		// The library version is read before the data directory checks, so it is set even when the
		// method returns false early.
		firmwareUpgraderDLLVersion = win32GetDllVersion();

		String firmwareUpgraderVersion = "";

		if (getDataDir() == null || getDataDir().equals(""))
			return false;
		if (!FileHelper.fileExist(getDataDir()))
			return false;

		try {
			// The boot manager version serves as the device's current firmware version, and it
			// must have exactly three numeric parts or the method returns false.
			setFirmwareVersionSource(win32GetBootManagerVersion(getDataDir()));

			if (getFirmwareVersionSource() == null || getFirmwareVersionSource().length() == 0)
				return false;
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
			return false;
		}

		long currrentfirmwareversionL1 = -1;
		long currrentfirmwareversionL2 = -1;
		long currrentfirmwareversionL3 = -1;
		String[] elements = getFirmwareVersionSource().split("[.]");
		if (elements.length == 3) {
			try {
				currrentfirmwareversionL1 = Long.parseLong(elements[0]);
				currrentfirmwareversionL2 = Long.parseLong(elements[1]);
				currrentfirmwareversionL3 = Long.parseLong(elements[2]);
			} catch (NumberFormatException e) {
				return false;
			}
		} else
			return false;

		boolean found = false;
		boolean criticalFound = false;
		@SuppressWarnings("unused")
		String firmwareFilePat = null;
		String[] lines = list.split("[\\n\\r]");
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i].trim();
			if (line.equals(""))
				continue;
			if (line.indexOf(' ') > 0)
				line = line.trim();
			// Any run of whitespace separates the columns, unlike the single-space split in
			// FirmwareUpgraderExec.
			String[] parts = line.split("\\s+");

			if (parts == null || parts.length < 2)
				continue;

			String v = parts[0].trim();
			elements = v.split("[.]");
			if (elements.length == 3) {

				long l1 = -1;
				long l2 = -1;
				long l3 = -1;
				try {
					l1 = Long.parseLong(elements[0]);
					l2 = Long.parseLong(elements[1]);
					l3 = Long.parseLong(elements[2]);
				} catch (NumberFormatException e) {
					continue;
				}

				// A line is newer when its x.y.z is above the current one, part by part. Example:
				// current 2.5.1 accepts 3.0.0 and 2.6.0 but not 2.5.1 or 2.4.9.
				if (l1 > currrentfirmwareversionL1
				|| (l2 > currrentfirmwareversionL2 && l1 == currrentfirmwareversionL1) 
				|| (l3 > currrentfirmwareversionL3 && l2 == currrentfirmwareversionL2 && l1 == currrentfirmwareversionL1)) {
					// The first newer line always becomes the target, and a later one replaces it
					// only if compareVersions ranks it higher. The upgrader version always comes
					// from that same line.
					boolean isHighest = !found || compareVersions(v, getFirmwareVersionTarget()) > 0;
					found = true;
					// A line is critical only if it has all four columns and the fourth is
					// "critical".
					criticalFound |= (parts.length == ROWCOUNT && parts[INDEXCRITICAL].equalsIgnoreCase("critical"));
					if (isHighest) {
						setFirmwareVersionTarget(v);
						firmwareUpgraderVersion = (parts.length > INDEXUPGRADERVERSION) ? parts[INDEXUPGRADERVERSION] : "";
					}
					// The MD5 is stored for every newer version, not only for the target.
					setFirmwareFileMd5(v, parts[INDEXMD5]);
				}
			}
		}
		if (critical)
			return criticalFound && compareVersions(firmwareUpgraderDLLVersion, firmwareUpgraderVersion) >= 0;

		return found && compareVersions(firmwareUpgraderDLLVersion, firmwareUpgraderVersion) >= 0;
	}

	@Override
	public String[] getFirmwareDetails() {
		String[] ret = null;

		if (!isLoaded())

			return ret;

		if (getDataDir() == null || getDataDir().length() <= 0)
			return ret;

		// label/value pairs
		ret = new String[16];

		int index = 0;

		String vidLabel = LocaleMessageManager.getInstance().getMessage("$ui.VID");
		int vid = DiskProperties.getVID(getDataDir());
		// Shown in hex with a prefix. For example, vid 4660 becomes "0x1234", and -1 (unknown)
		// becomes an empty string.
		String vidStr = (vid == -1) ? "" : "0x" + Integer.toString(vid, HEXABASE);
		ret[index++] = vidLabel;
		ret[index++] = vidStr;

		String pidLabel = LocaleMessageManager.getInstance().getMessage("$ui.PID");
		int pid = DiskProperties.getPID(getDataDir());
		String pidStr = (pid == -1) ? "" : "0x" + Integer.toString(pid, HEXABASE);
		ret[index++] = pidLabel;
		ret[index++] = pidStr;

		String versionLabel = LocaleMessageManager.getInstance().getMessage("$ui.FirmwareVersion");
		String version = win32GetFirmwareVersion(getDataDir());
		if (version == null)
			version = "";
		ret[index++] = versionLabel;
		ret[index++] = version;

		String versionLabel1 = "Boot manager:";
		String version1 = win32GetBootManagerVersion(getDataDir());
		if (version1 == null)
			version1 = "";
		ret[index++] = versionLabel1;
		ret[index++] = version1;

		String versionLabel2 = "Host link:";
		String version2 = win32GetHostLinkVersion(getDataDir());
		if (version2 == null)
			version2 = "";
		ret[index++] = versionLabel2;
		ret[index++] = version2;

		String versionLabel3 = "Player:";
		String version3 = win32GetPlayerVersion(getDataDir());
		if (version3 == null)
			version3 = "";
		ret[index++] = versionLabel3;
		ret[index++] = version3;

		String versionLabel4;
		String version4;
		String versionLabel5;
		String version5;
		versionLabel4 = "Ressource:";
		version4 = win32GetPlayerResourceVersion(getDataDir());
		if (version4 == null)
			version4 = "";
		ret[index++] = versionLabel4;
		ret[index++] = version4;

		versionLabel5 = "Ressource 2:";
		version5 = win32GetPlayerResource2Version(getDataDir());
		if (version5 == null)
			version5 = "";
		ret[index++] = versionLabel5;
		ret[index++] = version5;

		return ret;
	}

	@Override
	public void upgradeFirmware(final ProgressIndicator progress, final String firmwareDirPath) throws ExceptionCantUpgradeFirmware {

		if (SystemProperties.isMac()) {
			ExceptionCantUpgradeFirmware e = new ExceptionCantUpgradeFirmware();

			e.setMessageInfo(new MessageInfo(2, "ERR-DD-FWU001", LocaleMessageManager.getInstance().getMessage("$err.FirmwareUpgradeError"), LocaleMessageManager.getInstance().getMessage("$ui.UnsupportedFeature")));
			throw e;
		}

		JNIProgress extProgr = null;
		// extProgr is a progress callback to be used in C++ code

		if (progress != null) {

			extProgr = new JNIProgress() {
				public void progress(int pos, int max) {
					// The position becomes a whole percent. For example, pos 30 of max 120 reports
					// 25.
					progress.progress(1048576, (long) (((double) pos / (double) max) * PERCENT), 1);
				}

				public void progress(String txt, int type) {
				}

				public void progress(int sector, int max, int do_not_use) {
					progress.progress(1048576, (long) (((double) max / (double) do_not_use) * PERCENT), 1);
				}

				// The native code polls this so the user's cancel request reaches the upgrade.
				public boolean isInterrupted() {
					return progress.isInterrupted();
				}

			};
		}

		// Only the "mpcs155" device id, ignoring case, starts an upgrade. For any other id, this
		// method returns without doing anything.
		if (getDeviceId().equalsIgnoreCase("mpcs155")) {
			upgradeFirmwareMPCS155(firmwareDirPath, progress, extProgr);
		}

	}

	public void upgradeFirmwareMPCS155(String firmwareDirPath, ProgressIndicator progress, JNIProgress extProgr) throws ExceptionCantUpgradeFirmware {

		if (isLoaded()) {

			// A null result means success, and any other string is the native error text shown to
			// the user.
			String sResult = win32UpgradeFirmwareMPCS155(getDataDir(), firmwareDirPath, extProgr);

			// The firmware folder is deleted right after the native call, before its result is
			// checked.
			FileHelper.fileDelete(firmwareDirPath);

			if (sResult != null) {
				ExceptionCantUpgradeFirmware e = new ExceptionCantUpgradeFirmware();
				e.setMessageInfo(new MessageInfo(2, "ERR-DD-FWU001", LocaleMessageManager.getInstance().getMessage("$err.FirmwareUpgradeError"), sResult));
				throw e;
			}

		} else
			throw new ExceptionCantUpgradeFirmware();
	}

	@Override
	public boolean firmwareDetailsIsSupported() {
		return true;
	}

	@Override
	public boolean allowCancel() {
		return false;
	}

	@Override
	public String getSuccessMessage() {
		return LocaleMessageManager.getInstance().getMessage("$ui.FirmwareUpgradeSucceeded");
	}

	@Override
	public String getConfirmMessage() {

		String[] args = new String[2];
		// The confirmation shows both the current boot manager version and the chosen target.
		args[0] = getFirmwareVersionSource();
		args[1] = getFirmwareVersionTarget();

		return LocaleMessageManager.getInstance().getMessage("$ui.FirmwareUpgradeConfirm", args);
	}

	@Override
	public boolean needsConfirm() {
		return true;
	}

	@Override
	public String getCurrentFirmwareVersion() {
		return null;
	}

	@Override
	public String getAdditionalServerPathPart() {
		return "";
	}

}
