package com.galretia.datadispatcher;

import com.galretia.basetype.DeviceFormat;
import com.galretia.basetype.PlayList;
import com.galretia.basetype.PlayListTrack;
import com.galretia.exceptions.ExceptionCantAcquireLicenseSilently;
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
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.MTPLib;
import com.galretia.utils.MessageInfo;
import com.galretia.utils.MessageStack;
import com.galretia.utils.USBInfo;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Vector;

/**
 * Synchronizer for Windows Portable Devices.
 */
public final class SyncWPD implements ISynchronizer {
	
	/** 100. */
	private static final int PERCENT = 100;
	
	/** Currenttransport. */
	private static final String CURRENTTRANSPORT = "WPD";
	
	/**
	 * ComputePaths.
	 * 
	 * @param inDeviceInstance input {@link IDeviceInstance}.
	 * @param inMedia input {@link MediaReference}.
	 * @param inPathType input {@link String}.
	 * @return path as {@link String}.
	 */
	private String computePaths(final IDeviceInstance inDeviceInstance, final MediaReference inMedia, final String inPathType) {
		String path = null;

		path = inDeviceInstance.getTransportParameters().get(CURRENTTRANSPORT + "." + inPathType);

		if (path != null) {
			path = SyncUtils.replaceFolderTokens(path, inMedia);
			if (path != null && path.length() == 0) {
				path = null;
			}
		}

		return path;
	}
	
	/**
	 * Getdata dir.
	 * 
	 * @param inDeviceInstance input {@link IDeviceInstance}.
	 * @return dir as {@link String}.
	 */
	private String getDataDir(final IDeviceInstance inDeviceInstance) {
		return FileHelper.ensureLastFSEP(inDeviceInstance.getTransportParameters().get("3"));
	}

	/**
	 * Gets the destination path.
	 * 
	 * @param inDeviceInstance input {@link IDeviceInstance}.
	 * @param inTrack input {@link PlayListTrack}.
	 * @return destination path as {@link String}.
	 */
	private String getDestinationPath(final IDeviceInstance inDeviceInstance, final PlayListTrack inTrack) {
		String destinationPath = null;

		final MediaReference media = inTrack.getMediaReference();
		final String filename = inDeviceInstance.getFileNameOnDevice(media);
		if (FileHelper.isAudio(filename)) {
			destinationPath = computePaths(inDeviceInstance, media, "AudioPath");
		} else if (FileHelper.isVideo(filename)) {
			destinationPath = computePaths(inDeviceInstance, media, "VideoPath");
		} else if (FileHelper.isImage(filename)) {
			destinationPath = computePaths(inDeviceInstance, media, "ImagePath");
		}
		return destinationPath;
	}

	@Override
	public boolean fileExist(final IDeviceInstance inDeviceInstance, final PlayListTrack inTrack) {
		final String filename = inDeviceInstance.getFileNameOnDevice(inTrack.getMediaReference());
		final String destinationPath = getDestinationPath(inDeviceInstance, inTrack);
		return MTPLib.fileExist(filename, getDiskIndex(inDeviceInstance), destinationPath);
	}

	@Override
	public boolean transfer(final IDeviceInstance inDeviceInstance, final PlayListTrack inTrack) throws ExceptionCantSyncFile {
		if (inTrack == null) {
			return false;
		}
		int result = -1;
		boolean success = true;// we start at true.
		// in case of no protection, the transfer do occurs
		// otherwise, only if the license is valide.

		final String destinationPath = getDestinationPath(inDeviceInstance, inTrack);
		final MediaReference media = inTrack.getMediaReference();
		final String filename = inDeviceInstance.getFileNameOnDevice(media);

		if (inTrack.getProgressIndicator() != null) {
			inTrack.getProgressIndicator().progress(1048576, 0, 1);
		}

		if (media.hasProtection()) {
			// case of protected content
			success = media.hasValidLicense();
			// can't acquire !?
			if (!success) {

				final ExceptionCantAcquireLicenseSilently e = new ExceptionCantAcquireLicenseSilently(null);
				e.setMessageInfo(new MessageInfo(2, "ERR-DD-DRM001", LocaleMessageManager.getInstance().getMessage("$err.CantAcquireLicense", new String[] { media.getPath() })));
				e.fillInStackTrace();

				if (inTrack.getProgressIndicator() != null) {
					inTrack.getProgressIndicator().addException(e);
					inTrack.getProgressIndicator().progress(1048576, PERCENT, 12);
				}

				return false;
			}
		}

		if (success) {
			final JNIProgress monitor = new JNIProgress() {
				@Override
				public void progress(final int inCurrent, final int inTotal) {
					if (inTrack.getProgressIndicator() != null) {
						inTrack.getProgressIndicator()
							.progress(1048576, (long) ((inCurrent / (double) inTotal) * PERCENT), 1);
					}
				}
				@Override
				public void progress(final int inStep, final int inCurrent, final int inTotal) {
					if (inTrack.getProgressIndicator() != null) {
						inTrack.getProgressIndicator()
							.progress(1048576, (long) ((inCurrent / (double) inTotal) * PERCENT), 1);
					}
				}
				@Override
				public boolean isInterrupted() {
					return inTrack.getProgressIndicator() != null && inTrack.getProgressIndicator().isInterrupted();
				}
			};
			result = MTPLib.transferFile(media, getDiskIndex(inDeviceInstance), destinationPath, filename, monitor);
		}

		if (result > 0) {
			if (inTrack.getProgressIndicator() != null) {
				inTrack.getProgressIndicator().progress(1048576, PERCENT, 4);
			}
			return true;
		}
		final ExceptionCantSyncFile e = SyncUtils.newCantSyncFileException(null, media.getPath());
		e.fillInStackTrace();

		// Add the exception to stack
		MessageStack.getInstance().addException(e);
		if (inTrack.getProgressIndicator() != null) {
			// report the exception to the progress indicator
			inTrack.getProgressIndicator().addException(e);
			// set the download step to aborted.
			inTrack.getProgressIndicator().progress(1048576, PERCENT, 12);
		}
		// after all, we throw the exception to warn.
		throw e;

	}

	@Override
	public boolean isConfigured(final IDeviceInstance inDeviceInstance) {
		return true;
	}

	@Override
	public boolean isReadyToSynchronize(final IDeviceInstance inDeviceInstance) {
		final USBInfo usb = inDeviceInstance.getCurrentVidPid();
		return MTPLib.isConnected(inDeviceInstance.getId(), usb);
	}

	@Override
	public boolean hasItemSynchronized(final IDeviceInstance inDeviceInstance, final MediaReference inMedia) {
		int length = 0;
		int index = getDiskIndex(inDeviceInstance);
		final String videoPath = computePaths(inDeviceInstance, inMedia, "VideoPath");
		final String audioPath = computePaths(inDeviceInstance, inMedia, "AudioPath");
		final String imagePath = computePaths(inDeviceInstance, inMedia, "ImagePath");

		final boolean hasVideoPath = (videoPath == null) ? false : (videoPath.length() > length);
		final boolean hasAudioPath = (audioPath == null) ? false : (audioPath.length() > length);
		final boolean hasImagePath = (imagePath == null) ? false : (imagePath.length() > length);

		final String filename = FileHelper.removeAfterLast(inDeviceInstance.getFileNameOnDevice(inMedia), ".");

		// unless every media path is configured, look first at the default location
		if (!hasVideoPath || !hasAudioPath || !hasImagePath) {
			if (MTPLib.fileExist(filename, index, null)) {
				return true;
			}
		}
		if (hasVideoPath) {
			if (MTPLib.fileExist(filename, index, videoPath)) {
				return true;
			}
		}
		if (hasAudioPath) {
			if (MTPLib.fileExist(filename, index, audioPath)) {
				return true;
			}
		}
		if (hasImagePath) {
			if (MTPLib.fileExist(filename, index, imagePath)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean hasPlaylistSynchronized(final IDeviceInstance inDeviceInstance, final String inFilename) {
		return false;
	}

	@Override
	public boolean removePlayList(final IDeviceInstance inDeviceInstance, final PlayList inPlaylist) {
		int index = getDiskIndex(inDeviceInstance);
		for (final PlayListTrack track : inPlaylist.getTracks()) {
			if (track != null) {
				final MediaReference media = track.getMediaReference();

				final String filename = FileHelper.removeAfterLast(inDeviceInstance.getFileNameOnDevice(media), ".");

				final String audioPath = computePaths(inDeviceInstance, media, "AudioPath");
				final String videoPath = computePaths(inDeviceInstance, media, "VideoPath");
				final String imagePath = computePaths(inDeviceInstance, media, "ImagePath");

				final boolean hasVideoPath = (videoPath == null) ? false : (videoPath.length() > 0);
				final boolean hasAudioPath = (audioPath == null) ? false : (audioPath.length() > 0);
				final boolean hasImagePath = (imagePath == null) ? false : (imagePath.length() > 0);

				if (!hasVideoPath || !hasAudioPath || !hasImagePath) {
					if (MTPLib.deleteFile(index, null, filename)) {
						continue;
					}
				}
				if (hasVideoPath) {
					if (MTPLib.deleteFile(index, videoPath, filename)) {
						continue;
					}
				}
				if (hasAudioPath) {
					if (MTPLib.deleteFile(index, audioPath, filename)) {
						continue;
					}
				}
				if (hasImagePath) {
					if (MTPLib.deleteFile(index, imagePath, filename)) {
						continue;
					}
				}
			}
		}
		return true;
	}

	@Override
	public boolean removePlayListFile(final IDeviceInstance inDeviceInstance, final String inFilename) {
		int index = getDiskIndex(inDeviceInstance);
		return MTPLib.deleteFile(index, computePaths(inDeviceInstance, null, "PlaylistPath"), inFilename);
	}

	@Override
	public long getFreeSpace(final IDeviceInstance inDeviceInstance) {
		return MTPLib.getCapacity('\u0001', getDiskIndex(inDeviceInstance));
	}

	@Override
	public long getTotalSpace(final IDeviceInstance inDeviceInstance) {
		return MTPLib.getCapacity('\0', getDiskIndex(inDeviceInstance));
	}

	public boolean isRemovableDisk(final IDeviceInstance inDeviceInstance) {
		return false;
	}

	@Override
	public boolean writePlayListFile(final IDeviceInstance inDeviceInstance, final PlayList inPlaylist) {
		int index = getDiskIndex(inDeviceInstance);
		final String playlistPath = computePaths(inDeviceInstance, null, "PlaylistPath");
		final String name = inPlaylist.getName();
		String[] tracklist = new String[inPlaylist.size()];
		int count = 0;
		for (final PlayListTrack t : inPlaylist.getTracks()) {
			if (t != null) {
				tracklist[count] = FileHelper.removeAfterLast(inDeviceInstance.getFileNameOnDevice(t.getMediaReference()), ".");
			}
			count++;
		}
		final String format = inDeviceInstance.getTransportParameters().get("WPD.PlaylistFormat");
		if (format != null && format.length() > 0) {
			return MTPLib.createPlaylist(index, playlistPath, name + "." + format, tracklist);
		}
		return MTPLib.createPlaylist(index, playlistPath, name, tracklist);
	}

	@Override
	public void flushCache(final IDeviceInstance inDeviceInstance) {
		MTPLib.updateCache();
	}

	@Override
	public void eject(final IDeviceInstance inDeviceInstance) throws ExceptionCantEjectDevice {
		String root = getDataDir(inDeviceInstance);
		if (root != null && root.length() > 0) {
			DiskProperties.eject(root);
		}
	}

	@Override
	public void format(final IDeviceInstance inDeviceInstance, final ProgressIndicator inProgressIndicator, final String inFormat) throws ExceptionCantFormatDevice {
		int index = 0;
		try {
			index = Integer.valueOf(inDeviceInstance.getTransportParameters().get("7"));
		} catch (final NumberFormatException e) {
			final ExceptionCantFormatDevice ex = new ExceptionCantFormatDevice();
			ex.setMessageInfo(new MessageInfo(2, "ERR-DD-FSINFO001", "Coming Soon"));
			throw ex;
		}
		MTPLib.format(index, new JNIProgress() {

			@Override
			public void progress(final int inCurrent, final int inTotal) {
				inProgressIndicator.progress(1048576, (long) ((inCurrent / (double) inTotal) * PERCENT), 1);
			}

			@Override
			public boolean isInterrupted() {
				return inProgressIndicator.isInterrupted();
			}

			@Override
			public void progress(final int inStep, final int inCurrent, final int inTotal) {
				inProgressIndicator.progress(1048576, (long) ((inCurrent / (double) inTotal) * PERCENT), 1);
			}
		});
	}

	@Override
	public void addConfFile(final IDeviceInstance inDeviceInstance) {
		final String confFilePath = getDataDir(inDeviceInstance) + inDeviceInstance.getId() + ".conf";
		final boolean exist = FileHelper.fileExist(confFilePath);
		if (!exist) {
			File confFile = new File(confFilePath);
			try {
				confFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean hasConfFile(final IDeviceInstance inDeviceInstance) {
		final String path = getDataDir(inDeviceInstance) + inDeviceInstance.getId() + ".conf";
		return FileHelper.fileExist(path);
	}

	@Override
	public IFile[] getRoots(final IDeviceInstance inDeviceInstance) {
		return MTPLib.getRoots();
	}

	@Override
	public boolean remove(final IDeviceInstance inDeviceInstance, final PlayListTrack inTrack) {
		if (inTrack == null) {
			return true;
		}
		int index = getDiskIndex(inDeviceInstance);
		final MediaReference media = inTrack.getMediaReference();
		final String filename = FileHelper.removeAfterLast(inDeviceInstance.getFileNameOnDevice(media), ".");
		final String audioPath = computePaths(inDeviceInstance, media, "AudioPath");
		final String videoPath = computePaths(inDeviceInstance, media, "VideoPath");
		final String imagePath = computePaths(inDeviceInstance, media, "ImagePath");

		final boolean hasVideoPath = (videoPath == null) ? false : (videoPath.length() > 0);
		final boolean hasAudioPath = (audioPath == null) ? false : (audioPath.length() > 0);
		final boolean hasImagePath = (imagePath == null) ? false : (imagePath.length() > 0);

		if (!hasVideoPath || !hasAudioPath || !hasImagePath) {
			if (MTPLib.deleteFile(index, null, filename)) {
				return true;
			}
		}
		if (hasVideoPath) {
			if (MTPLib.deleteFile(index, videoPath, filename)) {
				return true;
			}
		}
		if (hasAudioPath) {
			if (MTPLib.deleteFile(index, audioPath, filename)) {
				return true;
			}
		}
		if (hasImagePath) {
			if (MTPLib.deleteFile(index, imagePath, filename)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean updateDataDir(final IDeviceInstance inDeviceInstance, final String inRoot) {
		// ensures that set the iDiskId
		if (inRoot == null) {
			final IFile[] roots = getRoots(inDeviceInstance);
			if (roots != null) {
				int index = 0;
				try {
					index = Integer.valueOf(inDeviceInstance.getTransportParameters().get("7"));
				} catch (final NumberFormatException e) {
					index = 0;
				}
				if (index < 0 || index >= roots.length) {
					inDeviceInstance.getTransportParameters().put("7", "0");
				}
			}
		}

		if (inRoot != null) {
			// Use the "sync capable device" field.
			final String isDCapable = inDeviceInstance.getTransportParameters().get("1");
			final boolean isSynchronizerDevice = isDCapable.equalsIgnoreCase("true");
			if (isSynchronizerDevice) {
				inDeviceInstance.getTransportParameters().put("6", inRoot);
			} else {
				inDeviceInstance.getTransportParameters().put("3", inRoot);
			}
		}
		return true;
	}

	@Override
	public boolean changeDisk(final IDeviceInstance inDeviceInstance, final int inDisk) {
		if (inDisk > -1) {
			final String index = inDeviceInstance.getTransportParameters().get("7");
			if (index != null && index.length() > 0) {
				if (Integer.valueOf(index) != inDisk) {
					final IFile[] roots = getRoots(inDeviceInstance);
					if (roots != null) {
						if (inDisk < roots.length) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	@Override
	public void applyTransportParameters(final IDeviceInstance inDeviceInstance, final HashMap<String, String> inTransportParameters) {
		SyncUtils.applyTransportParameters(inDeviceInstance, CURRENTTRANSPORT, inTransportParameters);
	}

	/**
	 * @param inDeviceInstance input {@link IDeviceInstance}.
	 * @return the disk index or 0 by default.
	 */
	private int getDiskIndex(final IDeviceInstance inDeviceInstance) {
		int index = 0;
		if (inDeviceInstance != null) {
			final String indexDisk = inDeviceInstance.getTransportParameters().get("7");
			if (indexDisk != null) {
				if (indexDisk.length() > 0) {
					try {
						index = Integer.valueOf(indexDisk);
					} catch (final NumberFormatException e) {
						return index;
					}
				}
			}
		}
		return index;
	}

	@Override
	public DeviceInstance findMe() {
		USBInfo usb[] = MTPLib.getAllMTPDevicesByVidPid();
		DeviceFormat format;
		if (usb != null) {
			for (int i = 0; i < usb.length; i++) {
				format = AllRepositories.getInstance().getDeviceRepository().getDeviceByVidPid(usb[i]);
				if (format != null && format.getTransports().contains(SyncWPD.CURRENTTRANSPORT)) {
					DeviceInstance model = new DeviceInstance(AllRepositories.getInstance());
					model.setId(format.getId());
					model.setCurrentVidPid(usb[i]);
					model.setTransportId(SyncWPD.CURRENTTRANSPORT);
					// No data dir of device !
					if (model.updateTransportDataDir(null)) {
						return model;
					}
				}
			}
		}
		String[] conffiles = MTPLib.getAllMTPDevicesByConfFile();
		if (conffiles != null) {
			for (int i = 0; i < conffiles.length; i++) {
				format = AllRepositories.getInstance().getDeviceRepository().getDeviceById(conffiles[i]);
				if (format != null && format.getTransports().contains(SyncWPD.CURRENTTRANSPORT)) {
					DeviceInstance model = new DeviceInstance(AllRepositories.getInstance());
					model.setId(format.getId());
					model.setTransportId(SyncWPD.CURRENTTRANSPORT);
					if (model.updateTransportDataDir(MTPLib.getPathForWPDDeviceConfFile(conffiles[i]))) {
						return model;
					}
				}
			}
		}
		return null;
	}

	@Override
	public DeviceInstance findFirst(DeviceFormat inFormat) {
		USBInfo usb[] = MTPLib.getAllMTPDevicesByVidPid();
		if (usb != null && usb.length > 0) {
			if (inFormat != null && inFormat.getTransports().contains(SyncWPD.CURRENTTRANSPORT)) {
				DeviceInstance model = new DeviceInstance(AllRepositories.getInstance());
				model.setId(inFormat.getId());
				model.setCurrentVidPid(usb[0]);
				model.setTransportId(SyncWPD.CURRENTTRANSPORT);
				// No data dir of device !
				if (model.updateTransportDataDir(null)) {
					return model;
				}
			}
		}
		return null;
	}

	@Override
	public boolean findMe(IDeviceInstance inDeviceInstance, String inDataPathName) {
		final Vector usb = inDeviceInstance.getDeviceFormat().getUSBInfo(SyncWPD.CURRENTTRANSPORT);
		if (usb != null) {
			for (final USBInfo info : (Vector<USBInfo>) usb) {
				if (info.isValid()) {
					if (MTPLib.findDevice(inDataPathName, info)) {
						inDeviceInstance.setCurrentVidPid(info);
						((DeviceInstance) inDeviceInstance).setTransportId(SyncWPD.CURRENTTRANSPORT);
						// No data dir of device !
						if (((DeviceInstance) inDeviceInstance).updateTransportDataDir(null)) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}
}
