/*
 * Holds the state every firmware upgrader shares: the device and its data directory, an ordered
 * list of candidate versions whose first entry is the target, an MD5 per version, and the remote
 * and local folders used for downloads. setDevice must run first, because getRemoteFolder needs
 * the device id it records. Subclasses fill the version list and MD5 map while parsing a firmware
 * description. After that, getInfosURL, cleanLocalFolder and the target getters read from them.
 */
package com.galretia.datadispatcher.FirmwareUpgrader;

import com.galretia.persistentmodel.AllRepositories;
import com.galretia.persistentmodel.DeviceInstance;
import com.galretia.userinterface.uimain.MainEditorUI;
import com.galretia.utils.FileHelper;
import com.galretia.utils.HTTPUtils;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.SystemProperties;
import com.galretia.utils.UIProperties;

import java.util.HashMap;
import java.util.Vector;

/**
 * Base implementation of firmware upgrader - provide all basic services needed for all upgraders.
 *
 */
abstract class AbstractFirmwareUpgrader
{
	private boolean needUpgrade = false;
	private boolean needCriticalUpgrade = false;
	private String firmwareVersionSource = "";
	private String deviceId;
	private String dataDir;
	/**
	 * Ordered candidate versions; index 0 is the target returned by getFirmwareVersionTarget.
	 */
	private Vector<String> fwVersions = new Vector<String>();

	/**
	 * MD5 values keyed by the exact version string given to setFirmwareFileMd5.
	 */
	private HashMap<String, String> md5s = new HashMap<String, String>();
	private DeviceInstance device;

	public String getDeviceId()
	{
		return deviceId;
	}

	/**
	 * Takes the data directory from the device's transport parameters. When the value under key
	 * "1" equals "true", ignoring case, the value under key "6" is used; otherwise the one under
	 * key "3" is used. The key "1" entry must exist, since its value is dereferenced directly.
	 */
	public final void setDevice(DeviceInstance device)
	{
		this.device = device;

		HashMap<String, String> hmPrefs = device.getTransportParameters();

		String dataDir;
		if(hmPrefs.get("1").equalsIgnoreCase("true"))
		{
			dataDir = hmPrefs.get("6");
		}
		else
		{
			dataDir = hmPrefs.get("3");
		}

		dataDir = com.galretia.utils.FileHelper.ensureLastFSEP(dataDir);

		setDeviceId(device.getId());
		setDataDir(dataDir);
	}

	protected void setDeviceId(String deviceId)
	{
		this.deviceId = deviceId;
	}

	protected String getDataDir()
	{
		return dataDir;
	}

	protected void setDataDir(String dataDir)
	{
		this.dataDir = dataDir;
	}

	public boolean checkFactoryReset()
	{
		return true;
	}

	public String getFirmwareFileMd5(String fwVersion)
	{
		return md5s.get(fwVersion);
	}


	protected void setFirmwareFileMd5(String fwVersion, String md5)
	{
		md5s.put(fwVersion, md5);
	}


	public String getFirmwareVersionSource()
	{
		return firmwareVersionSource;
	}

	protected void setFirmwareVersionSource(String firmwareVersionSource)
	{
		this.firmwareVersionSource = firmwareVersionSource;
	}

	public Vector<String> getFirmwareVersions()
	{
		return fwVersions;
	}

	public String getFirmwareVersionTarget()
	{
		// Throws ArrayIndexOutOfBoundsException while no version has been added or set.
		return fwVersions.get(0);
	}

	/** Compares two dotted versions number by number (1.0.9 is lower than 1.0.16). */
	protected static int compareVersions(String left, String right)
	{
		// Missing trailing parts count as zero, so "1.2" equals "1.2.0". If any part is not a
		// number, the untrimmed strings are compared lexicographically instead.
		String[] leftParts = left.trim().split("[.]");
		String[] rightParts = right.trim().split("[.]");
		try
		{
			for (int i = 0; i < Math.max(leftParts.length, rightParts.length); i++)
			{
				long l = (i < leftParts.length) ? Long.parseLong(leftParts[i].trim()) : 0;
				long r = (i < rightParts.length) ? Long.parseLong(rightParts[i].trim()) : 0;
				if (l != r)
					return (l < r) ? -1 : 1;
			}
			return 0;
		}
		catch (NumberFormatException ex)
		{
			return left.compareTo(right);
		}
	}

	protected void addFirmwareVersionTarget(String firmwareVersionTarget)
	{
		fwVersions.add(firmwareVersionTarget);
	}

	protected void setFirmwareVersionTarget(String firmwareVersionTarget)
	{
		// Replaces any earlier candidates, so the list holds exactly this one version afterwards.
		fwVersions.clear();
		fwVersions.add(firmwareVersionTarget);
	}

	public void cleanDestFolder()
	{
	}

	public void cleanLocalFolder()
	{
		String localFolder = getLocalFolder();
		if(localFolder != null && FileHelper.fileExist(localFolder))
		{
			// The target version is passed to cleanFolder, so a target must already be set before
			// the cache folder is cleaned and deleted.
			FileHelper.cleanFolder(localFolder, false, getFirmwareVersionTarget());
			FileHelper.fileDelete(localFolder);
		}

	}

	public String getErrorFilePath()
	{
		return null;
	}

	/**
	 * Get path for remote server
	 */
	public String getRemoteFolder()
	{
		String firmwareServer = UIProperties.getInstance().getValue("firmwareUpgradeServer");
		// Returns null when no server is configured or the device id is unset. Otherwise the
		// server value is joined with no added separator, followed by the encoded lower-cased id,
		// a slash, the USB part and getAdditionalServerPathPart. For example, server "S/", id
		// "MPT" (if encoding leaves it unchanged) and USB id "U" give "S/mpt/U/".
		if(firmwareServer == null || firmwareServer.length() == 0)
		{
			return null;
		}

		if(getDeviceId() == null || getDeviceId().length() == 0)
		{
			return null;
		}

		// The USB id of the favorite device, if any, is part of the path
		DeviceInstance favoriteDevice = AllRepositories.getInstance().getFavoriteDeviceRepository().getFavoriteDevice(getDeviceId());
		String usbPart = "";
		if(favoriteDevice != null)
		{
			usbPart = favoriteDevice.getCurrentVidPid().getUSBid().toString();
			if(usbPart.length() != 0)
			{
				usbPart = usbPart + "/";
			}
		}
		String remoteFolder =
			firmwareServer + HTTPUtils.encodeSpecific(getDeviceId().toLowerCase()) + "/" + usbPart + getAdditionalServerPathPart();
		return remoteFolder;
	}

	/**
	 * Get path for local system
	 */
	public String getLocalFolder()
	{
		return SystemProperties.getInstance().getDownloadCachePath();
	}

	/**
	 * Get the location of the firmware info file.
	 */
	public String getInfosURL()
	{

		String langCode = LocaleMessageManager.getInstance().getSupportedLangCode();
		// For example, remote folder R, target "1.2.3" and language code "fr" give R +
		// "1.2.3_fr.html"; with no language code the result is R + "1.2.3.html".
		String infosURL = getRemoteFolder() + getFirmwareVersionTarget();
		if(langCode != null && langCode.length() > 0)
		{
			infosURL += "_" + langCode;
		}
		infosURL += ".html";

		return infosURL;
	}


	public boolean needsUpgrade(boolean critical)
	{
		// Picks the critical flag for critical queries and the ordinary flag otherwise.
		return critical ? needCriticalUpgrade : needUpgrade;
	}


	public DeviceInstance getDevice()
	{
		return device;
	}

	public String getFirmwareFileName(String fwVersion)
	{
		return fwVersion;
	}

	public String getSupportUrl()
	{
		return UIProperties.getInstance().getValue("firmwareUpgradeErrorGoToSupport");
	}

	public String getSendDataUrl()
	{
		return UIProperties.getInstance().getValue("firmwareUpgradeErrorSendData");
	}

	/** The last step of the upgrade reports a real progress by default. */
	public boolean isLastStepIndeterminate()
	{
		return false;
	}

	/** Part added to the remote folder of the firmware server, after the USB id. */
	public String getAdditionalServerPathPart()
	{
		return "";
	}

	/** Upgrader specific work before the upgrade is offered; false stops the offer. */
	public boolean specificStuff(MainEditorUI topUI)
	{
		return true;
	}
}
