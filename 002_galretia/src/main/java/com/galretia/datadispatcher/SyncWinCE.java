/*
 * Synchronizes media with Windows CE devices by building backslash paths from the device's
 * "WINCE."-prefixed transport parameters and handing file checks, copies and deletions to
 * WinCELib. Paths start at a backslash plus the RootPath value, and computePaths adds an audio,
 * video or image subfolder after SyncUtils fills its folder tokens from the media. transfer
 * forwards native copy progress to the track's progress indicator and records failures. The findMe
 * and findFirst methods build or update a DeviceInstance for a connected device, and many other
 * interface methods do nothing and return fixed values.
 */
package com.galretia.datadispatcher;

import com.galretia.basetype.DeviceFormat;
import com.galretia.basetype.PlayList;
import com.galretia.basetype.PlayListTrack;
import com.galretia.exceptions.ExceptionCantEjectDevice;
import com.galretia.exceptions.ExceptionCantFormatDevice;
import com.galretia.exceptions.ExceptionCantSyncFile;
import com.galretia.interfaces.IDeviceInstance;
import com.galretia.interfaces.ProgressIndicator;
import com.galretia.persistentmodel.AllRepositories;
import com.galretia.persistentmodel.DeviceInstance;
import com.galretia.persistentmodel.medias.MediaReference;
import com.galretia.utils.DiskProperties;
import com.galretia.utils.FileHelper;
import com.galretia.utils.MessageStack;
import com.galretia.utils.USBInfo;
import com.galretia.utils.WinCELib;

import java.util.HashMap;
import java.util.Vector;

public final class SyncWinCE implements ISynchronizer
{
	/**
	 * Transport id given to found devices, and the prefix of the parameter keys read here.
	 */
	private final static String CURRENTTRANSPORT = "WINCE";


	public SyncWinCE()
	{
	}

	@Override
	public void addConfFile(IDeviceInstance inst)
	{
	}

	@Override
	public boolean changeDisk(IDeviceInstance inst, int diskNumber)
	{
		return false;
	}

	@Override
	public void eject(IDeviceInstance inst) throws ExceptionCantEjectDevice
	{
	}

	@Override
	public void format(IDeviceInstance inst, ProgressIndicator indicator, String label) throws ExceptionCantFormatDevice
	{
	}

	@Override
	public long getFreeSpace(IDeviceInstance inst)
	{
		return 0;
	}


	/**
	 * Reads parameters from the device format in the repository, not from the instance as the
	 * other methods do; a format must exist for this id.
	 */
	public IFile[] getRoots(IDeviceInstance inst)
	{
		String deviceId = inst.getId();

		// Retrieve the transport parameters of this device's format
		AllRepositories repo = AllRepositories.getInstance();
		DeviceFormat device = repo.getDeviceRepository().getDeviceById(deviceId);
		HashMap<String, String> transParams = device.getTransportParameters();
		return WinCELib.getRoots(transParams);
	}


	@Override
	public long getTotalSpace(IDeviceInstance inst)
	{
		return 0;
	}

	@Override
	public boolean hasConfFile(IDeviceInstance inst)
	{
		return false;
	}

	@Override
	public boolean hasItemSynchronized(IDeviceInstance device, MediaReference media)
	{
		String audioFolder = computePaths(device, media, "AudioPath");
		String videoFolder = computePaths(device, media, "VideoPath");
		String imageFolder = computePaths(device, media, "ImagePath");

		boolean hasVideoFolder = videoFolder != null && videoFolder.length() > 0;
		boolean hasAudioFolder = audioFolder != null && audioFolder.length() > 0;
		boolean hasImageFolder = imageFolder != null && imageFolder.length() > 0;

		// Find the file on the device
		String filename = device.getFileNameOnDevice(media);

		// Remove the extension from the file
		filename = FileHelper.removeAfterLast(filename, ".");
		// The extension becomes a wildcard, so "song.mp3" is searched as "song.*".
		filename = filename + ".*";

		String syncFolder = device.getTransportParameters().get("WINCE.RootPath");
		// With RootPath "Music" the root pattern is "\Music\song.*", and an audio folder "a/b"
		// gives "\Music\a\b\song.*".
		syncFolder = "\\" + syncFolder + "\\";

		// Some media types have no dedicated folder: look at the root first
		if(!(hasVideoFolder && hasAudioFolder && hasImageFolder))
		{
			if(WinCELib.fileExist(syncFolder + filename))
			{
				return true;
			}
		}

		if(hasVideoFolder && WinCELib.fileExist(syncFolder + videoFolder.replace("/", "\\") + "\\" + filename))
		{
			return true;
		}

		if(hasAudioFolder && WinCELib.fileExist(syncFolder + audioFolder.replace("/", "\\") + "\\" + filename))
		{
			return true;
		}

		if(hasImageFolder && WinCELib.fileExist(syncFolder + imageFolder.replace("/", "\\") + "\\" + filename))
		{
			return true;
		}
		return false;
	}

	@Override
	public boolean isConfigured(IDeviceInstance inst)
	{
		return true;
	}

	@Override
	public boolean isReadyToSynchronize(IDeviceInstance deviceInstance)
	{
		USBInfo usbInfo = deviceInstance.getCurrentVidPid();
		String deviceId = deviceInstance.getId();

		// Readiness depends only on WinCELib finding the device id with its current USB info.
		if(WinCELib.isConnected(deviceId, usbInfo))
		{
			return true;
		}
		return false;
	}

	@Override
	public boolean remove(IDeviceInstance inst, PlayListTrack plt)
	{
		if(plt == null)
		{
			return false;
		}

		MediaReference mediaRef = plt.getMediaReference();
		String filename = inst.getFileNameOnDevice(mediaRef);

		// Compute the path on the device depending on the type of the item (image,
		// audio, video)
		String path = null;

		// Files that are not audio, video or image, or whose type has no configured folder, are
		// removed from the root folder.
		if(FileHelper.isAudio(filename))
		{
			path = computePaths(inst, mediaRef, "AudioPath");
		}
		else
		{
			if(FileHelper.isVideo(filename))
			{
				path = computePaths(inst, mediaRef, "VideoPath");
			}
			else
			{
				if(FileHelper.isImage(filename))
				{
					path = computePaths(inst, mediaRef, "ImagePath");
				}
			}
		}

		filename = FileHelper.removeAfterLast(filename, ".");
		// Unlike hasItemSynchronized, the dot is dropped too. With RootPath "Music" and audio
		// folder "a/b", "song.mp3" becomes the pattern "\Music\a\b\song*".
		filename = filename + "*";

		String syncFolder = inst.getTransportParameters().get("WINCE.RootPath");
		syncFolder = "\\" + syncFolder;

		return WinCELib.deleteFile((syncFolder + (path == null ? "" : "\\" + path.replace("/", "\\")) + "\\" + filename), true, false);
	}

	@Override
	public boolean removePlayList(IDeviceInstance inst, PlayList pl)
	{
		if(pl == null)
		{
			return false;
		}

		for(PlayListTrack plt : pl.getTracks())
		{
			remove(inst, plt);
		}
		return false;
	}

	@Override
	public boolean removePlayListFile(IDeviceInstance inst, String filePlaylist)
	{
		return false;
	}

	private String computePaths(IDeviceInstance inst, MediaReference item, String key)
	{
		HashMap<String, String> hpTransportOpt = inst.getTransportParameters();

		// The key is the transport name plus the suffix, such as "WINCE.AudioPath"; an absent key
		// yields null.
		String path = hpTransportOpt.get(CURRENTTRANSPORT + "." + key);

		if(path != null)
		{
			path = SyncUtils.replaceFolderTokens(path, item);
			// An empty result after token replacement counts as no folder, so callers fall back to
			// the root.
			if(path != null && path.length() == 0)
			{
				path = null;
			}
		}
		return path;
	}

	private String getDestinationPath(IDeviceInstance device, PlayListTrack plt)
	{
		MediaReference mediaRef = plt.getMediaReference();

		String filename = device.getFileNameOnDevice(mediaRef);

		// Compute the path on the device depending on the type of the item (image,
		// audio, video)
		String path = null;

		if(FileHelper.isAudio(filename))
		{
			path = computePaths(device, mediaRef, "AudioPath");
		}
		else if(FileHelper.isVideo(filename))
		{
			path = computePaths(device, mediaRef, "VideoPath");
		}
		else if(FileHelper.isImage(filename))
		{
			path = computePaths(device, mediaRef, "ImagePath");
		}

		String syncFolder = device.getTransportParameters().get("WINCE.RootPath");
		syncFolder = "\\" + syncFolder;

		// There is no trailing backslash, because callers append "\" and the file name. RootPath
		// "Music" with no video folder gives "\Music".
		String dest = syncFolder + (path == null ? "" : "\\" + path.replace("/", "\\"));
		return dest;
	}

	@Override
	public boolean fileExist(IDeviceInstance device, PlayListTrack plt)
	{
		MediaReference mediaRef = plt.getMediaReference();
		String filename = device.getFileNameOnDevice(mediaRef);
		String dest = getDestinationPath(device, plt);

		// Unlike hasItemSynchronized, this matches the exact file name, extension included.
		if(WinCELib.fileExist(dest + "\\" + filename))
		{
			return true;
		}
		return false;
	}


	@Override
	public boolean transfer(IDeviceInstance device, final PlayListTrack plt) throws ExceptionCantSyncFile
	{
		if(plt == null)
			return false;

		MediaReference mediaRef = plt.getMediaReference();
		String filename = device.getFileNameOnDevice(mediaRef);
		String dest = getDestinationPath(device, plt);

		int typeMax = 0x00100000;

		// Reports 0 before the native copy starts.
		if(plt.getProgressIndicator() != null)
			plt.getProgressIndicator().progress(typeMax, 0, 1);


		JNIProgress jnip = new JNIProgress()
		{
			@Override
			public void progress(int value, int max)
			{
				// Native progress is scaled by PERCENT and truncated: value 25 of max 200 gives
				// 12.5, which is reported as 12.
				if(plt.getProgressIndicator() != null)
					plt.getProgressIndicator().progress(0x00100000, (long) (((double) value / max) * PERCENT), 1);
			}

			@Override
			public void progress(int typeProgress, int value, int max)
			{
				if(plt.getProgressIndicator() != null)
					plt.getProgressIndicator().progress(0x00100000, (long) (((double) value / max) * PERCENT), 1);
			}

			@Override
			public boolean isInterrupted()
			{
				// Lets the native copy stop when the track's indicator reports an interruption;
				// with no indicator it never stops early.
				return plt.getProgressIndicator() != null && plt.getProgressIndicator().isInterrupted();
			}
		};

		if(WinCELib.transferFile(mediaRef.getPath(), dest, filename, jnip))
		{
			if(plt.getProgressIndicator() != null)
				plt.getProgressIndicator().progress(0x00100000, 100, 4);
			return true;
		}

		// The exception goes to the global MessageStack and to the track's indicator before it is
		// thrown.
		ExceptionCantSyncFile except = SyncUtils.newCantSyncFileException(null, mediaRef.getPath());
		except.fillInStackTrace();
		MessageStack.getInstance().addException(except);
		if(plt.getProgressIndicator() != null)
		{
			plt.getProgressIndicator().addException(except);
			plt.getProgressIndicator().progress(0x00100000, 100, 12);
		}

		throw except;
	}

	@Override
	public void flushCache(IDeviceInstance inst)
	{
	}

	@Override
	public boolean updateDataDir(IDeviceInstance inst, String dataDir)
	{
		return true;
	}

	@Override
	public boolean writePlayListFile(IDeviceInstance inst, PlayList pl)
	{
		return false;
	}

	@Override
	public DeviceInstance findMe()
	{
		// Returns the first valid USB device whose ids map to a known format and whose data
		// directory update succeeds. A fresh instance is built for each candidate.
		USBInfo[] infos = DiskProperties.getAbsolutelyAllUSBDevices();

		if(infos == null)
		{
			return null;
		}

		for(int i = 0; i < infos.length; i++)
		{
			if(infos[i] != null && infos[i].isValid())
			{
				DeviceFormat device;
				device = AllRepositories.getInstance().getDeviceRepository().getDeviceByVidPid(infos[i]);

				if(device != null)
				{
					DeviceInstance dev = new DeviceInstance(AllRepositories.getInstance());
					dev.setTransportParameters(device.getTransportParameters());
					dev.setId(device.getId());
					dev.setCurrentVidPid(infos[i]);
					dev.setTransportId(CURRENTTRANSPORT);
					if(dev.updateTransportDataDir(null))
					{
						return dev;
					}
				}
			}
		}
		return null;
	}

	@Override
	public DeviceInstance findFirst(DeviceFormat df)
	{
		USBInfo[] infos = DiskProperties.getAbsolutelyAllUSBDevices();

		// Returns null when no USB device is present, no format is given, or the format lacks the
		// WINCE transport. Otherwise the first USB entry becomes the current USB info without
		// further matching.
		if(infos == null || infos.length <= 0 || df == null || (!df.getTransports().contains(CURRENTTRANSPORT)))
		{
			return null;
		}

		DeviceInstance dev;
		dev = new DeviceInstance(AllRepositories.getInstance());
		dev.setTransportParameters(df.getTransportParameters());
		dev.setId(df.getId());

		dev.setCurrentVidPid(infos[0]);
		dev.setTransportId(CURRENTTRANSPORT);
		if(dev.updateTransportDataDir(null))
		{
			return dev;
		}
		return null;
	}

	public boolean findMe(IDeviceInstance device, String winceLabel)
	{
		DeviceFormat df = device.getDeviceFormat();
		// The device must be a DeviceInstance, because it is cast below. The first valid WINCE USB
		// entry that WinCELib finds under the label is used, and the data-directory update result
		// is returned.
		Vector<USBInfo> vusb = df.getUSBInfo(CURRENTTRANSPORT);
		if(vusb != null)
		{
			for(USBInfo uniq : vusb)
			{
				if(uniq.isValid())
				{
					if(WinCELib.findDevice(winceLabel, uniq))
					{
						device.setCurrentVidPid(uniq);
						((DeviceInstance) device).setTransportId(CURRENTTRANSPORT);
						return ((DeviceInstance) device).updateTransportDataDir(null);
					}
				}
			}
		}
		return false;
	}

	@Override
	public boolean hasPlaylistSynchronized(IDeviceInstance device, String stripFileName)
	{
		return false;
	}
	
	public void applyTransportParameters(IDeviceInstance device, HashMap<String, String> transportParameters)
	{
		SyncUtils.applyTransportParameters(device, CURRENTTRANSPORT, transportParameters);
	}

	/**
	 * Scale for turning native progress fractions into the percentages passed to indicators.
	 */
	private static final int PERCENT = 100;
}
