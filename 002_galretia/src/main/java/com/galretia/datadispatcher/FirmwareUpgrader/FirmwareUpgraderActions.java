/*
 * Drives firmware upgrades for one card type through a native library that a static block loads
 * once; each native call is guarded by the loaded flag and by catching UnsatisfiedLinkError.
 * firmwareNeedsUpgrade reads the device's version through the library and parses the server's
 * version list. It stores the source version, the target version and per-version md5 values in
 * inherited state. upgradeFirmware then uses that target to build the firmware file path, so the
 * check must run first. getFirmwareDetails returns localized label/value pairs, and
 * getConfirmMessage shows the stored source and target versions.
 */
package com.galretia.datadispatcher.FirmwareUpgrader;

import com.galretia.datadispatcher.JNIProgress;
import com.galretia.exceptions.ExceptionCantUpgradeFirmware;
import com.galretia.interfaces.ProgressIndicator;
import com.galretia.utils.FileHelper;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.MessageInfo;
import com.galretia.utils.SystemProperties;

/**
 * The firmware upgrader for Actions card
 *
 */
public final class FirmwareUpgraderActions extends AbstractFirmwareUpgrader
		implements IFirmwareUpgrader
{
	// native library name
	private final static String ACTIONFWLIB = "dd-fwact";
	/**
	 * Scales the native offset/total ratio to a percentage in the progress callbacks.
	 */
	private final static int PERCENT = 100;

	/**
	 * Set by firmwareNeedsUpgrade from the native library, then compared with the upgrader version
	 * that the chosen list line requires.
	 */
	private String firmwareUpgraderDLLVersion = "";

	/**
	 * Fixed file name appended to the per-version folder to form the path given to the native
	 * upgrade.
	 */
	private final static String FIRMWAREFILENAME = "actions.fw";

	/**
	 * Number of dot-separated parts a version must have, as in "1.2.3"; it also sizes the details
	 * array as label/value pairs.
	 */
	private final static int LINESCOUNT = 3;

	private final static int INDEXVERSION = 0;
	private final static int INDEXMD5 = 1;
	private final static int INDEXUPGRADERVERSION = 2;
	private final static int INDEXCRITICAL = 3;
	private final static int ROWCOUNT = 4;

	// indexes in the array returned by win32GetSysInfo
	private final static int STRSYSINFO_VID = 0;
	private final static int STRSYSINFO_PID = 1;
	private final static int STRSYSINFO_FWVER = 2;

	/**
	 * constructor
	 */
	public FirmwareUpgraderActions()
	{
	}

	/**
	 * Set by the static block; firmwareNeedsUpgrade, getFirmwareDetails and upgradeFirmwareMPCS157
	 * check it before any native call.
	 */
	private static boolean loaded = false;

	static
	{
		try
		{
			// The flag is set before loading and reset in either catch, so it ends true only when
			// loadLibrary returns normally.
			loaded = true;
			System.loadLibrary(ACTIONFWLIB);
		}
		catch (UnsatisfiedLinkError e)
		{
			loaded = false;
			e.printStackTrace();
		}
		catch (Exception e)
		{
			loaded = false;
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns true if specific FW library is loaded
	 * 
	 * @return true if loaded
	 */
	public static boolean isLoaded()
	{
		return loaded;
	}

	/**
	 * Returns the version of the native firmware library
	 * 
	 * @return the version number
	 */
	private static native String win32GetDllVersion();

	/**
	 * Upgrade the firmware on actions card
	 * 
	 * @param pcszLogicName
	 *            name of the drive
	 * @param pszFirmwarePath
	 *            path of the firmware file
	 * @return error message or null if successful
	 */
	public static native String win32UpgradeFirmwareMPCS157(
			final String pcszLogicName, final String pszFirmwarePath,
			final JNIProgress progress);

	/**
	 * Retrieve information on the card.
	 * 
	 * @param pcszLogicName
	 *            path of the drive
	 * @return a String array: [0] vid, [1] pid, [2] firmware version.
	 */
	public static native String[] win32GetSysInfo(final String pcszLogicName);

	/**
	 * retrieve the version of the firmware
	 * 
	 * @param pcszLogicName
	 *            path of the drive
	 * @return an error message or the firmware version
	 */
	public static native String win32GetFirmwareVersion(
			final String pcszLogicName);

	//---------------------------------------------------------------------
	// Abstract methods implementation
	//---------------------------------------------------------------------

	@Override
	public boolean firmwareNeedsUpgrade(final String versionList, final boolean boolHigherOnly)
	{
		// Without the library or a list there is nothing to compare, so no upgrade is reported.
		if( !isLoaded() || versionList == null )
		{
			return false;		
		}

		boolean boolNeedsUpgrade = false;

		// Read up front because the final decision requires this version to be at least the
		// upgrader version named by the chosen list line.
		firmwareUpgraderDLLVersion = win32GetDllVersion();

		String upgraderVersion = "";

		if (getDataDir() == null || getDataDir().equals(""))
			return false;

		if (!FileHelper.fileExist(getDataDir()))
		{
			return false;
		}

		String resutFirstVersionPath;
		try
		{
			// The native call takes the drive path; its result becomes the source version that
			// getConfirmMessage later shows.
			resutFirstVersionPath = win32GetFirmwareVersion(getDataDir());
			setFirmwareVersionSource(resutFirstVersionPath);
			if (getFirmwareVersionSource() == null
					|| getFirmwareVersionSource().length() == 0)
				return false;
		}
		catch (UnsatisfiedLinkError e)
		{
			e.printStackTrace();
			return false;
		}

		// The device version must have exactly three numeric parts; "1.2" or "1.2.x" makes the
		// method return false.
		final String[] vpSplit = getFirmwareVersionSource().split("[.]");
		if (vpSplit.length != LINESCOUNT)
			return false;

		long srcVersionPrior = 0;
		long srcVersionSecond = 0;
		long srcVersionThird = 0;
		try
		{
			srcVersionPrior = Long.parseLong(vpSplit[0]);
			srcVersionSecond = Long.parseLong(vpSplit[1]);
			srcVersionThird = Long.parseLong(vpSplit[2]);
		}
		catch (final NumberFormatException e)
		{
			return false;
		}

		boolean boolCritical = false;
		boolean foundVersion = false;
		String[] arrLines = null;

		String tmpLine = versionList;
		// Splitting on single CR or LF characters yields empty entries for CRLF endings, which the
		// blank check below skips.
		arrLines = tmpLine.split("[\\n\\r]");
		for (int i = 0; i < arrLines.length; ++i)
		{
			tmpLine = arrLines[i].trim();
			if (!tmpLine.equals(""))
			{
				final int firstEqual = tmpLine.indexOf(' ');
				if (firstEqual > 0)
					tmpLine = tmpLine.trim();

				// Expected line shape: version, md5, required upgrader version, optional
				// "critical"; lines with fewer than three fields are skipped.
				final String[] arrSplit = tmpLine.split("\\s+");
				if (arrSplit != null)
				{
					// No version file line
					if (arrSplit.length < 3)
						continue;
					final String lineVersion = arrSplit[0].trim();
					final String[] vlSplit = lineVersion.split("[.]");

					if (vlSplit.length != LINESCOUNT)
						continue;

					long lineVersionPrior = 0;
					long lineVersionSecond = 0;
					long lineVersionThird = 0;
					try
					{
						lineVersionPrior = Long.parseLong(vlSplit[0]);
						lineVersionSecond = Long.parseLong(vlSplit[1]);
						lineVersionThird = Long.parseLong(vlSplit[2]);
					}
					catch (final NumberFormatException e)
					{
						continue;
					}
					// line version is newer than the version on the device
					if (lineVersionPrior > srcVersionPrior
							|| (lineVersionSecond > srcVersionSecond && lineVersionPrior == srcVersionPrior)
							|| (lineVersionThird > srcVersionThird
									&& lineVersionSecond == srcVersionSecond && lineVersionPrior == srcVersionPrior))
					{
						// Only lines newer than the device pass the test above, e.g. device 1.2.9
						// accepts 1.2.10 and 1.3.0 but not 1.2.9 or 0.9.9. The first such line, or
						// one that compareVersions ranks above the current target, becomes the
						// target and supplies the upgrader version.
						final boolean isHighest = !foundVersion || compareVersions(lineVersion, getFirmwareVersionTarget()) > 0;
						foundVersion = true;
						// A critical flag on any newer line makes the whole result critical, even
						// when that line is not the target.
						if(arrSplit.length == 4)
							boolCritical |= arrSplit[3].equalsIgnoreCase("critical");
						if (isHighest)
						{
							upgraderVersion = arrSplit[2];
							setFirmwareVersionTarget(lineVersion);
						}
						// The md5 is stored for every newer line, keyed by its version, not only
						// for the target.
						setFirmwareFileMd5( lineVersion, arrSplit[1] );
					}
				}
			}
		}
		// With boolHigherOnly only a critical newer line triggers an upgrade; otherwise any newer
		// line does. In both cases compareVersions must not rank the library version below the
		// target's upgrader version; with library 2.0.0 and required 2.1.0, for example, the
		// answer is false.
		if (boolHigherOnly)
		{
			boolNeedsUpgrade = boolCritical
					&& compareVersions(firmwareUpgraderDLLVersion, upgraderVersion) >= 0;
		}
		else
		{
			boolNeedsUpgrade = foundVersion
					&& compareVersions(firmwareUpgraderDLLVersion, upgraderVersion) >= 0;
		}
		return boolNeedsUpgrade;
	}

	@Override
	public String[] getFirmwareDetails()
	{
		// Each failure path returns a one-element array holding an empty string rather than null.
		if(!isLoaded())
			return  new String[] {""};
		
		String[] arrInfdeviceinfoCHC;

		if (getDataDir() == null || getDataDir().length() <= 0)
			return new String[] { "" };

		final String[] strArrSysInfo;
		try
		{
			strArrSysInfo = win32GetSysInfo(getDataDir());
		}
		catch (UnsatisfiedLinkError e)
		{
			e.printStackTrace();
			return new String[] { "" };
		}
		// The native result must hold exactly three entries: vid, pid and firmware version.
		if (strArrSysInfo == null || strArrSysInfo.length != 3)
			return new String[] { "" };

		int index = 0;
		// Six slots that alternate a localized label with its value: VID label, vid, PID label,
		// pid, version label, version.
		arrInfdeviceinfoCHC = new String[2 * LINESCOUNT];
		arrInfdeviceinfoCHC[index++] = LocaleMessageManager.getInstance()
				.getMessage("$ui.VID");
		arrInfdeviceinfoCHC[index++] = strArrSysInfo[STRSYSINFO_VID];

		arrInfdeviceinfoCHC[index++] = LocaleMessageManager.getInstance()
				.getMessage("$ui.PID");
		arrInfdeviceinfoCHC[index++] = strArrSysInfo[STRSYSINFO_PID];

		arrInfdeviceinfoCHC[index++] = LocaleMessageManager.getInstance()
				.getMessage("$ui.FirmwareVersion");
		arrInfdeviceinfoCHC[index++] = strArrSysInfo[STRSYSINFO_FWVER];

		return arrInfdeviceinfoCHC;
	}

	@Override
	public void upgradeFirmware(final ProgressIndicator progress, final String strLocalDownloadPath)
			throws ExceptionCantUpgradeFirmware
	{
		// When SystemProperties.isMac is true, the upgrade is refused with an unsupported-feature
		// message before anything else runs.
		if(SystemProperties.isMac())
		{
			ExceptionCantUpgradeFirmware e = new ExceptionCantUpgradeFirmware();
			e.setMessageInfo(new MessageInfo(2, "ERR-DD-FWU001",
					LocaleMessageManager.getInstance().getMessage("$err.FirmwareUpgradeError"),
					LocaleMessageManager.getInstance().getMessage("$ui.UnsupportedFeature")));
			
			throw e;
		}
		
		JNIProgress guiIndicator = null;
		// Without a progress indicator, the native call receives null as its callback.
		if(progress != null)
		{
			guiIndicator = new JNIProgress(){
			    @Override
			    public void progress(int offset, int total) {
			    	// Both callbacks report offset/total as a percentage, e.g. offset 50 of 200
			    	// gives 25; the part argument is ignored.
			    	progress.progress(1048576, (long)(((double)offset/(double)total) * PERCENT), 1);
			    }
			    @Override
			    public void progress(int part, int offset, int total) {
			    	progress.progress(1048576, (long)(((double)offset/(double)total) * PERCENT), 1);
			    }
			    @Override
				public boolean isInterrupted()
			    {
			    	// Lets the native side poll for cancellation through the caller's indicator.
			    	return progress.isInterrupted();
			    }
			 };
		}

		// Builds "<download path>/<target version>/" with a trailing separator so FIRMWAREFILENAME
		// can be appended directly; the target comes from firmwareNeedsUpgrade.
		final String firmwareFilePath = FileHelper.ensureLastFSEP(FileHelper.ensureLastFSEP(strLocalDownloadPath) + getFirmwareVersionTarget());


		// Only device id "mpcs157", in any letter case, is upgraded; any other id returns with no
		// action and no error.
		if (getDeviceId().equalsIgnoreCase("mpcs157"))
		{
			upgradeFirmwareMPCS157(firmwareFilePath, progress, guiIndicator);
		}
	}

	/**
	 * Runs the native upgrade on the data dir with the firmware file and turns each failure into
	 * ExceptionCantUpgradeFirmware with code ERR-DD-FWU001.
	 */
	public void upgradeFirmwareMPCS157(final String firmwareStorePath, final ProgressIndicator progress,
			final JNIProgress jniProgress) throws ExceptionCantUpgradeFirmware
	{
		if(!isLoaded())
		{
			final ExceptionCantUpgradeFirmware exceptionCantUpgradeFirmware = new ExceptionCantUpgradeFirmware();
			exceptionCantUpgradeFirmware.setMessageInfo(new MessageInfo(2, "ERR-DD-FWU001", 
					LocaleMessageManager.getInstance()
					.getMessage("$err.FirmwareUpgradeError"), "Library not loaded"));
			throw exceptionCantUpgradeFirmware;
		}

		String retVal = null;
		try
		{
			// A null return means success; any other string is the native error text.
			retVal = win32UpgradeFirmwareMPCS157(getDataDir(),
					firmwareStorePath + FIRMWAREFILENAME, jniProgress);
		}
		catch (final UnsatisfiedLinkError e)
		{
			// Local files are cleaned both after a link failure and after a normal return, before
			// the result is checked.
			cleanLocalFolder();
			e.printStackTrace();
			final ExceptionCantUpgradeFirmware exceptionCantUpgradeFirmware = new ExceptionCantUpgradeFirmware();
			exceptionCantUpgradeFirmware.setMessageInfo(new MessageInfo(2, "ERR-DD-FWU001", 
					LocaleMessageManager.getInstance()
					.getMessage("$err.FirmwareUpgradeError"), "UnsatisfiedLinkError"));
			throw exceptionCantUpgradeFirmware;
		}
		cleanLocalFolder();
		// The native error text becomes the detail of the thrown message.
		if (retVal != null)
		{
			final ExceptionCantUpgradeFirmware exceptionCantUpgradeFirmware = new ExceptionCantUpgradeFirmware();
			exceptionCantUpgradeFirmware
					.setMessageInfo(new MessageInfo(2,
							"ERR-DD-FWU001",
							LocaleMessageManager.getInstance().getMessage(
									"$err.FirmwareUpgradeError"), retVal));
			throw exceptionCantUpgradeFirmware;
		}
		return;
	}

	@Override
	public String getAdditionalServerPathPart()
	{
		return "";
	}

	public boolean firmwareDetailsIsSupported()
	{
		return true;
	}

	/**
	 * Confirmation is requested, with its text taken from getConfirmMessage.
	 */
	public boolean needsConfirm()
	{
		return true;
	}

	/**
	 * Cancel is not offered here, though the native callback still forwards isInterrupted.
	 */
	public boolean allowCancel()
	{
		return false;
	}

	/**
	 * The device version is read only inside firmwareNeedsUpgrade and kept as the source version;
	 * this method returns null.
	 */
	public String getCurrentFirmwareVersion()
	{
		return null;
	}

	@Override
	public String getSuccessMessage()
	{
		return LocaleMessageManager.getInstance().getMessage("$ui.FirmwareUpgradeSucceeded");
	}

	@Override
	public String getConfirmMessage()
	{
		// Fills the confirm text with the source version and then the target version, both set by
		// firmwareNeedsUpgrade.
		final String[] descs = new String[] { getFirmwareVersionSource(), getFirmwareVersionTarget() };
		return LocaleMessageManager.getInstance().getMessage("$ui.FirmwareUpgradeConfirm", descs);
	}
}
