/*
 * Handles upgrades for a device whose firmware is applied by running an executable named
 * dd-fwMPOV15.exe. firmwareNeedsUpgrade reads a version list and records the last valid line as
 * the target with its md5, without reading the device's current version. getRemoteFolder builds
 * the server path to download from, and getLocalFolder points downloads at the temp path.
 * upgradeFirmware then runs the executable inside the per-version folder and deletes that folder
 * afterwards.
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
import com.galretia.utils.ProcessExec;
import com.galretia.utils.ProcessExecAdapter;
import com.galretia.utils.SystemProperties;
import com.galretia.utils.UIProperties;

/**
 * Firmware upgrader that runs the MPOV15 upgrade executable
 *
 */
public  final class FirmwareUpgraderMPOV15 extends AbstractFirmwareUpgrader
		implements IFirmwareUpgrader 
{
	private final static int INDEXVERSION = 0;
	private final static int INDEXMD5 = 1;
	private final static int INDEXCRITICAL = 2;
	private final static int INDEXROWCOUNT = 3;

	public FirmwareUpgraderMPOV15()
	{
	}
	
	public boolean allowCancel()
	{
		return false;
	}

	public boolean firmwareDetailsIsSupported()
	{
		return false;
	}
	
	@Override
	public String getRemoteFolder()
	{
		// The base server path comes from the UI property "firmwareUpgradeServer"; without it, or
		// without a device id, null is returned.
		final UIProperties prop = UIProperties.getInstance();
		String remoteFolder = null;

		// get the path of server where firmware is stored
		remoteFolder = prop.getValue( "firmwareUpgradeServer" );
		if( remoteFolder == null || remoteFolder.length() == 0 )
			return null;
		
		if(getDeviceId() == null || getDeviceId().length() == 0)
			return null;
		
		// Vid/pid, manufacturer and product come from the favorite-device entry for this id; if
		// the entry or its current vid/pid is missing, all three stay empty.
		final DeviceInstance fd = AllRepositories.getInstance()
				.getFavoriteDeviceRepository().getFavoriteDevice(getDeviceId());
		
		String vidPid = "";
		String manufacturer = "";
		String product = "";
		if(fd != null && fd.getCurrentVidPid() != null)
		{
			vidPid = fd.getCurrentVidPid().getUSBid().toString();
			manufacturer = fd.getCurrentVidPid().getManufacturer();
			product = fd.getCurrentVidPid().getProduct();
		}
		
		// Example: device id "ABC", vid/pid "v", manufacturer "M" and an empty product give base +
		// encoded "abc" + "/v_M_/"; without a vid/pid the result is base + encoded "abc" + "/".
		// The base is appended to directly.
		remoteFolder += HTTPUtils.encodeSpecific(getDeviceId().toLowerCase());
		if(vidPid != null && vidPid.length() > 0)
		{
			remoteFolder += "/" + vidPid;
			if( ( manufacturer != null && manufacturer.length() > 0 ) ||
				( product != null && product.length() > 0 ) )
				remoteFolder += "_" + manufacturer + "_" + product;
		}
		
		return remoteFolder += "/";
	}

	@Override
	public String getLocalFolder() 
	{
		// Downloads go to the system temp path rather than to a device-specific folder.
		return SystemProperties.getInstance().getTempPath();
	}	

	@Override
	public boolean firmwareNeedsUpgrade(String versionList, boolean boolHigherOnly) 
	{
		if( versionList == null )
			return false;

		boolean boolNeedsUpgrade = false;
		boolean boolCritical = false;
		boolean foundVersion = false;

		String[] arrLines = null;

		String tmpLine = versionList;
		// A missing data dir yields false, even though the device version is never read here.
		if (getDataDir() == null || getDataDir().equals(""))
			return false;

		if (!FileHelper.fileExist(getDataDir()))
		{
			return false;
		}

		arrLines = tmpLine.split("[\\n\\r]");
		for (int i = 0; i < arrLines.length; ++i)
		{
			tmpLine = arrLines[i].trim();
			if (!tmpLine.equals(""))
			{
				final int firstEqual = tmpLine.indexOf(' ');
				if (firstEqual > 0)
					tmpLine = tmpLine.trim();

				// Splits on single spaces, so doubled spaces produce empty fields; the expected
				// shape is version, md5, optional "critical".
				final String[] arrSplit = tmpLine.split("[ ]");
				if (arrSplit != null)
				{
					// No version file line
					if (arrSplit.length < 2)
						continue;
					final String lineVersion = arrSplit[0].trim();
					final String[] vlSplit = lineVersion.split("[.]");

					if (vlSplit.length != 3)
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
						foundVersion = true;
						if( arrSplit.length == 3)
							boolCritical |= arrSplit[2].equalsIgnoreCase("critical");
						setFirmwareVersionTarget(lineVersion);
						setFirmwareFileMd5( lineVersion, arrSplit[1] );
				}
			}
		}
		// With boolHigherOnly only a critical line triggers the upgrade; otherwise any valid line
		// does.
		if (boolHigherOnly)
		{
			boolNeedsUpgrade = boolCritical;
		}
		else
		{
			boolNeedsUpgrade = foundVersion;
		}
		return boolNeedsUpgrade;
	}

	@Override
	public String getConfirmMessage()
	{
		return LocaleMessageManager.getInstance().getMessage(
				"$ui.FirmwareUpgradeConfirmSimple", 
				new String[] {getFirmwareVersionTarget()});
	}

	@Override
	public String[] getFirmwareDetails()
	{
		// Returns null, matching firmwareDetailsIsSupported returning false.
		return null;
	}

	@Override
	public String getSuccessMessage()
	{
		return LocaleMessageManager.getInstance().getMessage("$ui.FirmwareUpgradeSucceededAli");
	}

	/**
	 * Runs the executable found inside the given folder, with that folder as working directory,
	 * and collects each traced output line.
	 */
	public void upgradeFirmware( final String firmwareExePath ) throws ExceptionCantUpgradeFirmware
	{
		String error = null;
		final String exeFilePath = FileHelper.ensureLastFSEP(firmwareExePath) + "dd-fwMPOV15.exe";
		final CommandLineArgs args = new CommandLineArgs(exeFilePath);
		if(!args.setCurrentDirectory(firmwareExePath) )
		{
			error = "ERROR_UNABLE_TO_SET_CURRENT_DIR";
		}
		else
		{
			final StringBuffer errorsBuffer = new StringBuffer();
	
			ProcessExec dispatcher = new ProcessExecAdapter(2,null)
			{
	
				@Override
				protected void doTraceLine(String s)
				{
					// Each traced line is kept with a newline so that the whole output can be
					// checked for the success marker.
					errorsBuffer.append(s).append("\n");
				}
	
			};
	
			dispatcher.exec(args);
			
			// When the process reports an error or an interruption, no exception follows; only
			// captured output that lacks "NO_ERROR" fails the upgrade.
			if( dispatcher.isError() || dispatcher.isInterrupted() )
			{
				// ignore error
			}
			else
			{
				final String sError = errorsBuffer.toString();
				// detect any error message
				if( sError != null && sError.length() > 0 && !sError.contains("NO_ERROR") )
				{
					error = sError;
				}
			}
		}
		
		// clean local folder that contains firmware files
		FileHelper.fileDelete(firmwareExePath);
		
		// The folder has already been deleted at this point, whether or not the run succeeded.
		if( error != null )
		{
			final ExceptionCantUpgradeFirmware exceptionCantUpgradeFirmware = new ExceptionCantUpgradeFirmware();
			final MessageInfo messageInfo = new MessageInfo(2, 
												"ERR-DD-FWU001", 
												LocaleMessageManager.getInstance()
														.getMessage("$err.FirmwareUpgradeError"));
			messageInfo.addDetail(error);
			exceptionCantUpgradeFirmware.setMessageInfo(messageInfo);
			throw exceptionCantUpgradeFirmware;
		}
		return;		
	}
	@Override
	public void upgradeFirmware(final ProgressIndicator progress, final String firmwareFilePath) throws ExceptionCantUpgradeFirmware
	{
		// When SystemProperties.isMac is true, the upgrade is refused with an unsupported-feature
		// message.
		if(SystemProperties.isMac())
		{
			ExceptionCantUpgradeFirmware e = new ExceptionCantUpgradeFirmware();
			e.setMessageInfo(new MessageInfo(2, "ERR-DD-FWU001",
					LocaleMessageManager.getInstance().getMessage("$err.FirmwareUpgradeError"),
					LocaleMessageManager.getInstance().getMessage("$ui.UnsupportedFeature")));
			throw e;
		}
		
		// The executable is expected in "<firmwareFilePath>/<target version>/", with the target
		// set by firmwareNeedsUpgrade.
		final String folder = FileHelper.ensureLastFSEP(firmwareFilePath) + getFirmwareVersionTarget();
		upgradeFirmware(folder);
	}
	
	/**
	 * No confirmation is asked before the executable runs.
	 */
	public boolean needsConfirm()
	{
		return false;
	}
	
	public String getCurrentFirmwareVersion()
	{
		return null;
	}

	@Override
	public String getAdditionalServerPathPart()
	{
		return "";
	}	
}
