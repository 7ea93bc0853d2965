/*
 * Decides from a firmware description whether a device needs an ordinary or critical upgrade, then
 * applies it by running dd-fwali.exe. firmwareNeedsUpgrade must run first, because it records the
 * target version and MD5 that the confirm message and upgradeFirmware read. The two-argument
 * upgradeFirmware refuses on macOS; otherwise it builds the firmware folder from the file name and
 * target version. The one-argument form runs the tool in that folder, judges its output, deletes
 * the folder and throws on failure.
 */
package com.galretia.datadispatcher.FirmwareUpgrader;

import com.galretia.exceptions.ExceptionCantUpgradeFirmware;
import com.galretia.interfaces.ProgressIndicator;
import com.galretia.utils.CommandLineArgs;
import com.galretia.utils.FileHelper;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.MessageInfo;
import com.galretia.utils.ProcessExec;
import com.galretia.utils.ProcessExecAdapter;
import com.galretia.utils.SystemProperties;

/**
 * Firmware upgrader running the dd-fwali.exe tool
 * 
 */
public final class FirmwareUpgraderALI extends AbstractFirmwareUpgrader implements IFirmwareUpgrader
{
	/**
	 * Positions of the space-separated fields within one description line.
	 */
	private static final int	INDEXVERSION	= 0;
	private static final int	INDEXMD5			= 1;
	private static final int	INDEXCRITICAL		= 2;
	private static final int	INDEXROWCOUNT		= 3;

	public boolean allowCancel()
	{
		return false;
	}

	public boolean firmwareDetailsIsSupported()
	{
		return false;
	}

	/**
	 * Returns false at once when there is no description, or when the data directory is unset,
	 * empty or missing on disk.
	 */
	public boolean firmwareNeedsUpgrade(String firmwareDescription, boolean critical)
	{
		//	Format is: version <space> md5 [<space> critical]
		if(firmwareDescription == null || getDataDir() == null || getDataDir().equals("")
			|| !com.galretia.utils.FileHelper.fileExist(getDataDir()))
		{
			return false;
		}

		boolean needUpgrade = false;
		boolean needCriticalUpgrade = false;

		String text = firmwareDescription;
		// Splitting on CR or LF separately leaves an empty entry inside each CRLF pair; the
		// blank-line check below skips it.
		String[] lines = text.split("[\\n\\r]");
		String firstLine = null;
		// The last valid version line of the text becomes the target version
		for(int i = 0; i < lines.length; i++)
		{
			firstLine = lines[i].trim();
			if(firstLine.equals(""))
			{
				continue;
			}

			if(firstLine.indexOf(' ') > 0)
			{
				firstLine = firstLine.trim();
			}
			// Fields must be separated by exactly one space, and a line needs at least a version
			// and an MD5 field to be considered.
			String[] firstParts = firstLine.split("[ ]");
			if(firstParts == null || firstParts.length < 2)
			{
				continue;
			}

			// Now we can get the firmware version
			String wantedVersion = firstParts[0].trim();
			// Check if the version has the right format:
			// three numeric parts separated by dots
			String[] revisions = wantedVersion.split("[.]");
			// Only versions made of three dot-separated numbers count, and each valid line
			// overwrites the target and MD5. So "1.2.3 aaa" followed by "1.2.4 bbb critical"
			// leaves target 1.2.4 with MD5 bbb. The critical flag stays set once any valid line
			// carries it.
			if(revisions.length == 3)
			{
				try
				{
					Long.parseLong(revisions[0]);
					Long.parseLong(revisions[1]);
					Long.parseLong(revisions[2]);
					// All revisions are integers, this is a valid version string

					needUpgrade = true;
					if(firstParts.length == 3)
					{
						if(firstParts[INDEXCRITICAL].equalsIgnoreCase("critical"))
							needCriticalUpgrade = true;
					}

					// Get firmware file data
					setFirmwareVersionTarget(wantedVersion);
					setFirmwareFileMd5(wantedVersion, firstParts[INDEXMD5]);
				}
				catch(NumberFormatException nfe)
				{
					continue;
				}
			}
		}

		// :KLUDGE:
		// The Dutch firmware 01.77.03 of the mptk20v2 is forced to critical

		if(critical)
		{
			if(!needCriticalUpgrade)
			{
				if(getDeviceId().equalsIgnoreCase("mptk20v2") && getFirmwareVersionTarget().equals("01.77.03")
					&& LocaleMessageManager.getInstance().getLangCode().equalsIgnoreCase("nl"))
				{
					needCriticalUpgrade = true;
				}
			}

			return needCriticalUpgrade;
		}

		return needUpgrade;
	}

	public String getConfirmMessage()
	{
		String p1 = getFirmwareVersionTarget();
		String[] ps = new String[1];
		ps[0] = p1;
		return LocaleMessageManager.getInstance().getMessage("$ui.FirmwareUpgradeConfirmSimple", ps);
	}

	public String getCurrentFirmwareVersion()
	{		
		return null;
	}

	public String[] getFirmwareDetails()
	{
		return null;
	}

	public String getSuccessMessage()
	{
		return LocaleMessageManager.getInstance().getMessage("$ui.FirmwareUpgradeSucceededAli");
	}

	public void upgradeFirmware(String resultFolder) throws ExceptionCantUpgradeFirmware
	{
		boolean success = false;

		String exe = com.galretia.utils.FileHelper.ensureLastFSEP(resultFolder) + "dd-fwali.exe";
		CommandLineArgs cla = new CommandLineArgs(exe);
		// When the working directory cannot be set, the tool never runs and the failure path below
		// still deletes the folder.
		if(!cla.setCurrentDirectory(resultFolder))
		{
			success = false;
		}
		else
		{
			final StringBuffer sb = new StringBuffer();
			ProcessExec pe = new ProcessExecAdapter(2, null)
			{
				@Override
			    protected void doTraceLine(String line)
				{
					// Gathers every traced output line so the output can be inspected after exec
					// returns.
					sb.append(line).append('\n');
				}
			};

			pe.exec(cla);

			if(!(pe.isError() || pe.isInterrupted()))
			{
				String result = sb.toString();
				if(result != null && result.length() > 0)
				{
					// A run succeeds only if it ended without error or interruption and its output
					// contains "OK" but nowhere contains "FAIL". So "OK" alone passes, while "OK"
					// followed by "FAIL" fails.
					if(result.contains("OK") && !result.contains("FAIL"))
					{
						success = true;
					}
				}
			}
		}

		// The folder is deleted on success and on failure alike, before any exception is thrown.
		FileHelper.fileDelete(resultFolder);

		if(!success)
		{
			ExceptionCantUpgradeFirmware cant = new ExceptionCantUpgradeFirmware();

			MessageInfo mi =
				new MessageInfo(2, "ERR-DD-FWU001", LocaleMessageManager.getInstance().getMessage(
					"$err.FirmwareUpgradeError"));
			cant.setMessageInfo(mi);
			throw cant;
		}
	}

	public void upgradeFirmware(ProgressIndicator listener, String firmwareFileName) throws ExceptionCantUpgradeFirmware
	{
		if(SystemProperties.isMac())
		{
			ExceptionCantUpgradeFirmware cant = new ExceptionCantUpgradeFirmware();
			MessageInfo mi =
				new MessageInfo(2, "ERR-DD-FWU001", LocaleMessageManager.getInstance().getMessage(
						"$err.FirmwareUpgradeError"), LocaleMessageManager.getInstance().getMessage("$ui.UnsupportedFeature"));
			cant.setMessageInfo(mi);
			throw cant;
		}

		// The tool folder is the ensureLastFSEP form of firmwareFileName followed by the target
		// version.
		upgradeFirmware(com.galretia.utils.FileHelper.ensureLastFSEP(firmwareFileName) + getFirmwareVersionTarget());
	}

	@Override
	public boolean needsConfirm()
	{
		return true;
	}

	public String getAdditionalServerPathPart()
	{
		return "";
	}
}
