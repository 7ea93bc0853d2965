/*
 * Base for upgraders that install firmware by copying a downloaded per-version folder onto the
 * device's data directory, then optionally writing the version and ejecting the device. Subclasses
 * decide whether an upgrade is needed and whether the version must be written. The target version
 * chosen during that check names the folder the files are copied from and is passed to
 * cleanLocalFolder.
 */
package com.galretia.datadispatcher.FirmwareUpgrader;

import com.galretia.datadispatcher.JavaFile;
import com.galretia.exceptions.ExceptionCantEjectDevice;
import com.galretia.exceptions.ExceptionCantUpgradeFirmware;
import com.galretia.interfaces.ProgressIndicator;
import com.galretia.utils.DiskProperties;
import com.galretia.utils.FileHelper;
import com.galretia.utils.LocaleMessageManager;

import java.io.IOException;

public abstract class FirmwareUpgraderByCopy extends AbstractFirmwareUpgrader
	implements IFirmwareUpgrader
{
	public FirmwareUpgraderByCopy()
	{
	}
	
	//---------------------------------------------------------------------
	// Abstract methods implementation
	//---------------------------------------------------------------------

	@Override
	public abstract boolean firmwareNeedsUpgrade(final String versionList, boolean boolHigherOnly);
	
	/**
	 * When true, upgradeFirmware records the target version on the device after copying.
	 */
	protected abstract boolean needsToWriteFirmwareVersion();

	@Override
	public void upgradeFirmware(final ProgressIndicator progress, final String folder) 
			throws ExceptionCantUpgradeFirmware
	{
		// A missing download folder fails at once, before anything is copied.
		if( folder == null || !FileHelper.fileExist(folder))
			throw new ExceptionCantUpgradeFirmware();
		
		final String fwFolder = FileHelper.ensureLastFSEP(folder) + getFirmwareVersionTarget();
		JavaFile fwFolderFile = new JavaFile(fwFolder);
		if( fwFolderFile != null )
		{
			final JavaFile[] files = fwFolderFile.listFiles();
			if(files != null && files.length > 0)
			{
				// The destination comes from the transport parameter
				// "<transportId>.FirmwareUpgrader.DestPath", relative to the data dir; if it is
				// absent, files go to the data dir root.
				String key = getDevice().getTransportId() + "." + 
						"FirmwareUpgrader" + ".DestPath";
				// get dest path relative to root
				final String rawDestPath = getDevice().getTransportParameters().get(key);
				String destPath = "";
				if(rawDestPath != null)
					destPath = FileHelper.ensureLastFSEP(rawDestPath);
			
				// The progress maximum counts directories as well as files.
				final int filesCount = computeFilesCount(files);
				if(progress != null)
				{
					progress.setProgressMax(filesCount);
					progress.progress(1048576, 0L, 2);
				}
				// copies source files to dest path
				FileHelper.checkAndCreate(getDataDir() + destPath);
				for(int i = 0; i < files.length; i++)
				{
					final JavaFile srcFile = new JavaFile(files[i].getAbsolutePath());
					JavaFile dstFile = null;
					// if source is a directory, copy it into the dest directory
					if(files[i].isDirectory())
						dstFile = new JavaFile(getDataDir() + destPath);
					// else copy directly the file in dest directory
					else
						dstFile = new JavaFile(getDataDir() + destPath);
					// A null copy result clears the local folder and aborts the upgrade.
					if( srcFile.copy(dstFile, progress, true) == null )
					{
						System.err.println("ERROR: Unable to copy firmware files to device");
						cleanLocalFolder();
						throw new ExceptionCantUpgradeFirmware();
					}
				}
			}
		}
		
		// Failures to write the version or to eject are only printed, so the upgrade still returns
		// normally.
		if(needsToWriteFirmwareVersion())
		{
			try
			{
				FirmwareUpgraderTools.writeFirmwareVersion(getDataDir(), getFirmwareVersionTarget());
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	
		try
		{
			// eject device
			DiskProperties.eject(getDataDir());
		}
		catch (final ExceptionCantEjectDevice e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Recursive count; one file plus a directory holding two files gives 1 + (1 + 2) = 4, and a
	 * null or empty listing counts as zero.
	 */
	protected int computeFilesCount(JavaFile[] files)
	{
		if( files == null || files.length == 0 )
			return 0;
		
		int totalCount = 0;
		
		for( int i = 0 ; i < files.length ; i++ )
		{
			if( files[i].isDirectory() )
				totalCount += 1 + computeFilesCount( files[i].listFiles() );
			else
				totalCount += 1;
		}
		
		return totalCount;
	}

	//---------------------------------------------------------------------
	// Overridden methods implementation
	//---------------------------------------------------------------------

	@Override
	public final boolean allowCancel()
	{
		return true;
	}
	
	public String getSuccessMessage()
	{
		return LocaleMessageManager.getInstance().getMessage("$ui.FirmwareUpgradeByCopySucceeded");
	}

	@Override
	public String getConfirmMessage()
	{
		return LocaleMessageManager.getInstance().getMessage(
					"$ui.FirmwareUpgradeConfirmSimple", 
					new String[] {getFirmwareVersionTarget()});
	}
	
	@Override
	public final void cleanLocalFolder()
	{
		final String localFolder = getLocalFolder();
		
		// Does nothing when no local folder is set; otherwise delegates to FileHelper.cleanFolder,
		// passing the target version.
		if( localFolder != null && localFolder.length() > 0 )
		{
			FileHelper.cleanFolder( localFolder, false, getFirmwareVersionTarget() );
		}
	}

}
