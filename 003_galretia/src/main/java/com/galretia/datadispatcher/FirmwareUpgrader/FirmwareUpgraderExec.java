/*
 * Upgrades device firmware by running an external executable. getRemoteFolder builds the server
 * location from a configured base, the device id and the device's current vid/pid details. The two
 * version-list checks parse lines from the server and record a target version and its MD5 through
 * inherited setters. upgradeFirmware then runs preStuff, launches the subclass-named executable
 * inside a folder named after that target, deletes that path and throws unless the output contains
 * NO_ERROR. A version check must therefore set the target before an upgrade is started.
 */
package com.galretia.datadispatcher.FirmwareUpgrader;

import com.galretia.exceptions.ExceptionCantUpgradeFirmware;
import com.galretia.interfaces.ProgressIndicator;
import com.galretia.persistentmodel.AllRepositories;
import com.galretia.persistentmodel.DeviceInstance;
import com.galretia.utils.CommandLineArgs;
import com.galretia.utils.FileHelper;
import com.galretia.utils.HTTPUtils;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.MessageInfo;
import com.galretia.utils.MessageStack;
import com.galretia.utils.ProcessExec;
import com.galretia.utils.ProcessExecAdapter;
import com.galretia.utils.SystemProperties;
import com.galretia.utils.UIProperties;

public abstract class FirmwareUpgraderExec extends AbstractFirmwareUpgrader implements IFirmwareUpgrader {
	
	/**
	 * Field positions within one version-list line: version, MD5, then an optional "critical"
	 * flag.
	 */
	private static final int INDEXVERSION = 0;
	private static final int INDEXMD5 = 1;
	private static final int INDEXCRITICAL = 2;
	@SuppressWarnings("unused")
	private static final int INDEXROWCOUNT = 3;
	
	/**
	 * Read from the data dir by the integer check; it must hold a single whole number.
	 */
	protected static final String FIRMWARE_VERSION_FILE = "fwv.dat";


	/**
	 * Resolved inside the firmware folder by upgradeFirmware(String), which also runs it there.
	 */
	public abstract String getExecName();


	/**
	 * Defaults that subclasses may override: no cancel, no details, no confirmation.
	 */
	public boolean allowCancel() {
		return false;
	}

	public boolean firmwareDetailsIsSupported() {
		return false;
	}

	
	/*
	 * We need next device/instance/vidpid infos to know the remote location
	 * 
	 */
	public String getRemoteFolder() {

		// With no server configured or no device id, null is returned and there is no remote
		// location.
		String firmwareUpgradeServer = UIProperties.getInstance().getValue("firmwareUpgradeServer");
		if (firmwareUpgradeServer == null || firmwareUpgradeServer.length() == 0)
			return null;
		if (getDeviceId() == null || getDeviceId().length() == 0)
			return null;

		// The vid/pid details are optional; without them the result is just server + device id +
		// "/".
		DeviceInstance deviceInstance = AllRepositories.getInstance().getFavoriteDeviceRepository().getFavoriteDevice(getDeviceId());

		String usbid = "";
		String manufacturer = "";
		String product = "";
		if (deviceInstance != null && deviceInstance.getCurrentVidPid() != null) {
			usbid = deviceInstance.getCurrentVidPid().getUSBid().toString();
			manufacturer = deviceInstance.getCurrentVidPid().getManufacturer();
			manufacturer = HTTPUtils.encodeSpecific(manufacturer);
			product = deviceInstance.getCurrentVidPid().getProduct();
			product = HTTPUtils.encodeSpecific(product);
		}

		// The path:
		String remote = firmwareUpgradeServer;
		// The server value is prefixed as is, so it must end with its own separator. Example:
		// device "ABC", usbid "1234", manufacturer "M", product "P" gives server +
		// "abc/1234_M_P/"; with an empty manufacturer it gives "abc/1234__P/".
		remote += HTTPUtils.encodeSpecific(getDeviceId().toLowerCase());
		if (usbid != null && usbid.length() > 0) {
			remote += "/" + usbid;
			if ((manufacturer != null && manufacturer.length() > 0) || (product != null && product.length() > 0))
				remote += "_" + manufacturer + "_" + product; // detailed Identification
		}
		remote += "/"; // final "/"
		return remote;
	}

	public String getLocalFolder() {
		return SystemProperties.getInstance().getTempPath();
	}

	public abstract boolean firmwareNeedsUpgrade(String versionList, boolean critical);

	public boolean firmwareNeedsUpgradeWithoutDots(String versionList, boolean critical) {

		if (versionList == null)
			return false;
		String list = versionList;
		if (getDataDir() == null || getDataDir().equals(""))
			return false;

		if (!FileHelper.fileExist(getDataDir()))
			return false;

		
		// -1 means unknown: a missing or non-numeric file leaves it, so any valid listed version
		// counts as newer.
		long currrentfirmwareversion = -1;
		String fileversion = getDataDir() + FIRMWARE_VERSION_FILE;
		if (FileHelper.fileExist(fileversion)) {
			String v = FileHelper.readTextFile(fileversion);
			if (v != null && v.length() > 0) {
				v = v.trim();
			}
			try {
				// A null read fails here as a NumberFormatException and keeps -1.
				currrentfirmwareversion = Long.parseLong(v);
			} catch (NumberFormatException e) {
				MessageStack.getInstance().addText("FirmwareUpgrade: any current version file on device");
			}
		}

		boolean found = false;
		@SuppressWarnings("unused")
		String firmwareFilePat = null;
		// Splits on CR or LF alone, so CRLF text yields empty lines that are skipped just below.
		String[] lines = list.split("[\\n\\r]");
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i].trim();
			if (line.equals(""))
				continue;
			if (line.indexOf(' ') > 0)
				line = line.trim();
			// Splits on single spaces; lines with fewer than two fields are skipped.
			String[] parts = line.split("[ ]");

			if (parts == null || parts.length < 2)
				continue;

			String v = parts[0].trim();

			long lV = -1;
			try {
				lV = Long.parseLong(v);
			} catch (NumberFormatException e) {
				continue;
			}

			// The target is overwritten on each newer line, so the last newer line wins. Example:
			// current 5 and lines "4 a", "7 b", "6 c" leave the target at 6 with MD5 "c".
			if (lV != -1 && (currrentfirmwareversion == -1 || lV > currrentfirmwareversion)) { // the current firmware version is unknown, or the new is upper
				found = true;
				// A third field equal to "critical", in any case, marks the entry.
				critical |= (parts.length == 3 && parts[INDEXCRITICAL].equalsIgnoreCase("critical"));
				setFirmwareVersionTarget(v);
				// The MD5 is stored under the version string, matching the value kept as the
				// target.
				setFirmwareFileMd5(v, parts[INDEXMD5]);
			}
		}
		return found;
	}
	
	/**
	 * Nothing is compared with an installed version here: every line whose first field has three
	 * numeric dot-separated parts counts, and the last such line sets the target.
	 */
	public boolean firmwareNeedsUpgradeWithDots(String versionList, boolean critical) {
		if (versionList == null)
			return false;
		String list = versionList;
		if (getDataDir() == null || getDataDir().equals(""))
			return false;

		if (!FileHelper.fileExist(getDataDir()))
			return false;

		boolean found = false;
		@SuppressWarnings("unused")
		String firmwareFilePat = null;
		String[] lines = list.split("[\\n\\r]");
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i].trim();
			if (line.equals(""))
				continue;
			if (line.indexOf(' ') > 0)
				line = line.trim();
			String[] parts = line.split("[ ]");

			if (parts == null || parts.length < 2)
				continue;

			String v = parts[0].trim();
			String[] elements = v.split("[.]");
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
				
				found = true;
				critical |= (parts.length == 3 && parts[INDEXCRITICAL].equalsIgnoreCase("critical"));
				setFirmwareVersionTarget(v);
				// parts[i] may be not an integer, but a String
				setFirmwareFileMd5(v, parts[INDEXMD5]);
				
			}
		}
		return found;
	}

	public String getConfirmMessage() {
		String[] args = new String[1];
		args[0] = getFirmwareVersionTarget();
		return LocaleMessageManager.getInstance().getMessage("$ui.FirmwareUpgradeConfirmSimple", args);
	}

	public String[] getFirmwareDetails() {
		String[] ret = null;

		return ret;
	}

	public String getSuccessMessage() {
		return LocaleMessageManager.getInstance().getMessage("$ui.FirmwareUpgradeSucceededAli");
	}

	/**
	 * On return or throw, firmwarePath has been passed to fileDelete.
	 */
	private void upgradeFirmware(String firmwarePath) throws ExceptionCantUpgradeFirmware {

		String error = null;
		String exeName = FileHelper.ensureLastFSEP(firmwarePath) + getExecName();

		CommandLineArgs args = new CommandLineArgs(exeName);

		if (!args.setCurrentDirectory(firmwarePath))
			error = "ERROR_UNABLE_TO_SET_CURRENT_DIR";
		else {

			final StringBuffer sb = new StringBuffer();
			// Every traced output line is appended to sb, which is checked after exec returns.
			ProcessExec exec = new ProcessExecAdapter(2, null) {
				@Override
				protected void doTraceLine(String line, int option) {
					sb.append(line).append("\n");
				}
			};

			exec.exec(args);

			// Output is checked only when the process ends without error or interrupt; empty
			// output is accepted.
			if (!exec.isError() && !exec.isInterrupted()) {
				// the output must report NO_ERROR, otherwise it is the error text
				String out = sb.toString();
				System.out.println(out);
				if (out != null && out.length() > 0 && !out.contains("NO_ERROR")) {
					error = out;
				}
			}
		}

		// Runs before the exception is thrown, so the path goes whether or not the upgrade worked.
		FileHelper.fileDelete(firmwarePath);

		if (error != null) {
			ExceptionCantUpgradeFirmware e = new ExceptionCantUpgradeFirmware();

			// The detail is either the directory error code or the full process output.
			MessageInfo mi = new MessageInfo(2, "ERR-DD-FWU001", LocaleMessageManager.getInstance().getMessage("$err.FirmwareUpgradeError"));
			mi.addDetail(error);
			e.setMessageInfo(mi);
			throw e;

		}

	}

	public abstract boolean preStuff();

	public void upgradeFirmware(final ProgressIndicator progress, final String firmwareSrcFilePath) throws ExceptionCantUpgradeFirmware {

		// The Mac check throws before preStuff runs or any path is built.
		if (SystemProperties.isMac()) {
			ExceptionCantUpgradeFirmware e = new ExceptionCantUpgradeFirmware();

			e.setMessageInfo(new MessageInfo(2, "ERR-DD-FWU001", LocaleMessageManager.getInstance().getMessage("$err.FirmwareUpgradeError"), LocaleMessageManager.getInstance().getMessage("$ui.UnsupportedFeature")));
			throw e;
		}

		preStuff();

		// Example: source "/tmp/fw" and target "7" give "/tmp/fw" plus separator plus "7".
		String firmwareFilePath = FileHelper.ensureLastFSEP(firmwareSrcFilePath) + getFirmwareVersionTarget();

		upgradeFirmware(firmwareFilePath);

	}

	public boolean needsConfirm() {
		return false;
	}

	public String getCurrentFirmwareVersion() {

		// Taken from the inherited source version, not from fwv.dat.
		return getFirmwareVersionSource();

	}

	public String getAdditionalServerPathPart() {
		return "";
	}

}
