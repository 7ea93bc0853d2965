/*
 * Implements the file-system transport of the synchronizer: media files, their lyrics and subtitle
 * attachments, and playlist files are copied to, found on and deleted from a device mounted as a
 * disk folder. Every on-device path starts at the data dir read from the device's transport
 * parameters (key "6" when key "1" is "true", the collection mode, otherwise key "3"). A per-type
 * folder from the "VideoPath", "AudioPath" or "ImagePath" parameter may follow it. Readiness
 * checks gate space queries, item lookups and root listing. Discovery scans removable disks by
 * VID/PID or by "<id>.conf" marker files and stores the chosen data dir back into the instance.
 * updateDataDir and changeDisk write the same keys getDataDir reads, so later path computations
 * follow them.
 */
package com.galretia.datadispatcher;

import com.galretia.basetype.DeviceFormat;
import com.galretia.basetype.PlayList;
import com.galretia.basetype.PlayListTrack;
import com.galretia.datadispatcher.Playlists.PlaylistHelper;
import com.galretia.exceptions.GalreTiaException;
import com.galretia.exceptions.ExceptionCantCopyFile;
import com.galretia.exceptions.ExceptionCantEjectDevice;
import com.galretia.exceptions.ExceptionCantFormatDevice;
import com.galretia.exceptions.ExceptionCantSyncFile;
import com.galretia.exceptions.ExceptionInterrupt;
import com.galretia.interfaces.IDeviceInstance;
import com.galretia.interfaces.ProgressIndicator;
import com.galretia.persistentmodel.AllRepositories;
import com.galretia.persistentmodel.DeviceInstance;
import com.galretia.persistentmodel.medias.MediaAttachment;
import com.galretia.persistentmodel.medias.MediaReference;
import com.galretia.utils.DiskProperties;
import com.galretia.utils.FileHelper;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.MessageInfo;
import com.galretia.utils.MessageStack;
import com.galretia.utils.SystemProperties;
import com.galretia.utils.USBInfo;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Vector;

public class SyncFileSystem implements ISynchronizer {

	/**
	 * Suffix of the marker file "<dataDir><deviceId>.conf" that addConfFile creates and
	 * hasConfFile, isReadyToSynchronize and both findMe methods look for.
	 */
	final static private String AUTODETECTFILEEXTENSION = ".conf";
	/**
	 * Scale for progress values sent to indicators; format also uses it to turn a progress/total
	 * pair into a percentage.
	 */
	final static private int PERCENT = 100;


	/**
	 * Prefix of every per-transport parameter key, e.g. "FILESYS.PlaylistFormat" or
	 * "FILESYS.AudioPath"; the discovery methods write the same literal as the transport id.
	 */
	protected String getCurrentTransport() {
		return "FILESYS";
	}

	
	/**
	 * Reuses the track's stored path on the device when it has one, otherwise builds the type
	 * folder plus the device-specific file name. In both branches the parent folder is created, so
	 * even a pure existence check through fileExist can create folders on the device.
	 */
	private String getDestinationPath(IDeviceInstance devInst, PlayListTrack pt) {

		String destFullName = null;
		String destFolderPath = null;
		String fileNameOnDevice = null;

		MediaReference itm = pt.getMediaReference();
		if (pt.getPathOnDevice() != null) {
			destFullName = pt.getPathOnDevice();
			destFolderPath = FileHelper.ensureLastFSEP(FileHelper
					.getParentFolderPath(destFullName));
			// ensure that output folder exists
			FileHelper.checkAndCreate(destFolderPath);
		} else {
			fileNameOnDevice = devInst.getFileNameOnDevice(itm);

			// Resolves to the per-type folder, or to the bare data dir when the type has no folder
			// configured.
			destFolderPath = getDestinationPath(devInst, itm);

			// ensure that output folder exists
			FileHelper.checkAndCreate(destFolderPath);

			// The folder comes from getDataDir, which applies ensureLastFSEP, so the name can be
			// appended directly, e.g. "E:/" + "Music/" + "song.mp3".
			destFullName = destFolderPath + fileNameOnDevice;
		}

		return destFullName;
	}
	

	/**
	 * Existence test on the same path transfer would write to; it has the folder-creating side
	 * effect of getDestinationPath.
	 */
	public final boolean fileExist(IDeviceInstance devInst, PlayListTrack pt) {
		String destFullName = getDestinationPath(devInst, pt);
		return FileHelper.fileExist(destFullName);
	}
	
	/**
	 * Copies the media file and its attachments, then records the destination on the track so
	 * later calls reuse it. A copy failure is rethrown as ExceptionCantSyncFile; an interruption
	 * is only recorded and makes the method return false. In both cases the finally block deletes
	 * the partial destination file and reports the exception to the message stack and indicator.
	 */
	@Override
	public final boolean transfer(IDeviceInstance devInst, PlayListTrack pt) throws ExceptionCantSyncFile {

		String fileNameOnDevice = null;
		String destFullName = null;
		String destFolderPath = null;
		// Set only when something failed; the finally block and the return value both key off it.
		GalreTiaException cantCopy = null;

		if (null == pt) return false;

		// ///////////////////////////////////////////////////
		//
		// file
		//
		MediaReference itm = pt.getMediaReference();

		destFullName = getDestinationPath(devInst, pt);
		
		// Attachments are copied into this folder, next to the media file, even when the path came
		// from the track.
		destFolderPath = FileHelper.ensureLastFSEP(FileHelper.getParentFolderPath(destFullName));

		ProgressIndicator pi = pt.getProgressIndicator();

		//
		// Transfer start
		if (pi != null)
			pi.progress(1048576, 0L, 1);

		try {

			// ///////////////////////////////////////////////////
			//
			// file
			//
			if (SystemProperties.isWindows()
					&& SystemProperties.getInstance().hasFeatureFastUSBTransfer()) {
					// Adapts the indicator to the native copy callback; it forwards the raw
					// progress value, unlike format, which converts to a percentage. It stays null
					// when the track has no indicator.
					JNIProgress jpi = null;

					if(pi != null) {
						jpi = new JNIProgress() {
							@Override
							public void progress(int progress, int total) {
								pi.progress(1048576,
										progress, 1);
							}
	
							@Override
							public void progress(
									int level,
									int progress,
									int total) {
								// The three-argument callback ignores the level and delegates to
								// the two-argument form.
								progress(progress, total);
							}
	
							@Override
							public boolean isInterrupted() {
								return pi.isInterrupted();
							}
						};
					}
					FileHelper.fastCopy(itm.getPath(), destFullName, jpi);
			} else {
				FileHelper.standardCopy(itm.getPath(), destFullName, pi);
			}

			// Check if interrupted
			if (pi != null && pi.isInterrupted()) {
				// Stops before the attachments are copied; the catch below turns this into a false
				// return after cleanup.
				throw new ExceptionInterrupt();
			}

			// ///////////////////////////////////////////////////
			//
			// attachments
			//
			Vector<MediaAttachment> lAttachments = null;

			// Only attachments of kind "file" tagged lyrics or subtitle are copied, each under its
			// source file name.
			lAttachments = itm.getAttachments("file", new String[] { "lyrics", "subtitle" });

			if (lAttachments.size() > 0) {
				for (MediaAttachment ia : lAttachments) {
					String path = ia.getData();
					String fileName = FileHelper.getFileNameFromPath(path);
					FileHelper.standardCopy(path, destFolderPath + fileName, pi);
				}
			}
			
			//
			// Transfer complete
			if(pi != null) {
				// A second interrupt check covers interruptions that happen while the attachments
				// are copied.
				if (pi.isInterrupted())
					throw new ExceptionInterrupt();
				pi.progress(1048576, PERCENT, 4);
			}

		} catch (ExceptionCantCopyFile e) {
			// Wraps the copy failure with the source path; it is thrown after the finally block
			// has deleted the partial file.
			cantCopy = SyncUtils.newCantSyncFileException(e, itm.getPath());
			cantCopy.fillInStackTrace();
			throw (ExceptionCantSyncFile) cantCopy;
		} catch (ExceptionInterrupt e) {
			// The interruption is not rethrown: it gets a localized message and code
			// "ERR-DD-INT001" and falls through to the cleanup, so callers see only false.
			cantCopy = e;
			String errMsg = LocaleMessageManager.getInstance().getMessage("$err.SyncInterrupt");
			e.setMessageInfo(new MessageInfo(2,
							"ERR-DD-INT001", "$err.UserInterrupt", errMsg));
			e.fillInStackTrace();
		} finally {
			if (null != cantCopy) {
				// Only the main media file is deleted; attachments already copied stay on the
				// device.
				String pathToDelete = destFullName;
				if (FileHelper.fileExist(pathToDelete))
					FileHelper.fileDelete(pathToDelete);
	
				MessageStack.getInstance().addException(cantCopy);
				if(pi != null) {
					pi.addException(cantCopy);
					pi.progress(1048576, PERCENT, 12);
				}
			}
		}

		if (null != cantCopy)
			return false;

		// Set only on success, so an interrupted or failed track keeps no device path and will be
		// recomputed next time.
		pt.setPathOnDevice(destFullName);

		return true;
	}

	/**
	 * Generates the playlist in the temp folder through PlaylistHelper, then copies it under
	 * dataDir + PlaylistPath. It returns false when either parameter is missing or empty, when no
	 * file was generated, or when the copy throws IOException; that last case is also pushed to
	 * the message stack.
	 */
	@Override
	public boolean writePlayListFile(IDeviceInstance devInst, PlayList pl) {

		HashMap<String, String> currentTransportParams = devInst
				.getTransportParameters();

		String playlistFormat = currentTransportParams.get(
				getCurrentTransport() + "." + "PlaylistFormat");
		String playListPath = currentTransportParams.get(getCurrentTransport()
				+ "." + "PlaylistPath");

		if (playlistFormat == null || playlistFormat.equals("")
				|| playListPath == null || playListPath.equals(""))
			return false;

		String tempPath = SystemProperties.getInstance().getTempPath();
		String destinationFolderPath = getDataDir(devInst);
		String generatedPlaylistFilePath = PlaylistHelper
				.generatePlaylistFile(playlistFormat, playListPath, tempPath,
						devInst, pl);

		if (generatedPlaylistFilePath != null
				&& FileHelper.fileExist(generatedPlaylistFilePath) == true) {

			JavaFile source = new JavaFile(generatedPlaylistFilePath);
			// With data dir "E:/" and PlaylistPath "Playlists", the file lands in "E:/Playlists/"
			// under the generated file's own name.
			String destinationPathFolderPath = destinationFolderPath
					+ FileHelper.ensureLastFSEP(playListPath);
			// Create folder if needed
			FileHelper.checkAndCreate(destinationPathFolderPath);

			String destinationPath = destinationPathFolderPath
					+ FileHelper
							.getFileNameFromPath(generatedPlaylistFilePath);
			JavaFile destination = new JavaFile(destinationPath);

			try {
				FileHelper.copy(source.getData(), destination.getData());
			} catch (IOException e) {
				GalreTiaException de = SyncUtils.newCantSyncFileException(null,
						generatedPlaylistFilePath);
				de.fillInStackTrace();
				MessageStack.getInstance().addException(de);
				return false;
			}
		} else {
			return false;
		}

		return true;
	}

	/**
	 * Rebuilds the path writePlayListFile would have used, from the name PlaylistHelper derives
	 * for this format, and returns the delete result. It returns false when the format or path
	 * parameter is empty.
	 */
	@Override
	public boolean removePlayListFile(IDeviceInstance devInst, String playlistName) {

		HashMap<String, String> currentTransportParams = devInst
				.getTransportParameters();

		String playlistFormat = currentTransportParams.get(
				getCurrentTransport() + "." + "PlaylistFormat");
		String playListPath = currentTransportParams.get(getCurrentTransport()
				+ "." + "PlaylistPath");

		if (playlistFormat == null || playlistFormat.length() <= 0
				|| playListPath == null || playListPath.length() <= 0)
			return false;

		String destinationFolderPath = getDataDir(devInst);

		String destinationPathFolderPath = destinationFolderPath
				+ FileHelper.ensureLastFSEP(playListPath);

		String fileNameOnly = PlaylistHelper.getPlaylistName(playlistFormat,
				playlistName);

		String destinationPath = destinationPathFolderPath
				+ FileHelper.getFileNameFromPath(fileNameOnly);

		return FileHelper.fileDelete(destinationPath);
	}

	/**
	 * Type 2 uses VideoPath, 1 AudioPath and 3 ImagePath; any other type falls back to the data
	 * dir. Because getDataDir(devInst, name, itm) never returns null, p is non-null whenever one
	 * of the three types matched.
	 */
	protected String getDestinationPath(IDeviceInstance devInst, MediaReference itm) {
		String p = null;

		if (itm.getType() == 2) {
			p = getDataDir(devInst, "VideoPath", itm);
		} else if (itm.getType() == 1) {
			p = getDataDir(devInst, "AudioPath", itm);
		} else if (itm.getType() == 3) {
			p = getDataDir(devInst, "ImagePath", itm);
		}

		if (null != p)
			return p;

		return getDataDir(devInst);
	}

	
	/**
	 * In collection mode (key "1" is "true") the device counts as configured even without a data
	 * dir; otherwise it needs a non-empty one. Key "1" must be present, since its value is
	 * dereferenced directly.
	 */
	@Override
	public boolean isConfigured(IDeviceInstance devInst) {

		String path = getDataDir(devInst);

		if(devInst.getTransportParameters().get("1").equalsIgnoreCase("true"))
		{
			return true;
		}
		else {
			//No data dir is configured	
			if (path == null || path.length() <= 0) {
				return false;
			}
	
			return true;
		}
	}


	/**
	 * True only when both a path and a valid base VID/PID are given, and the disk holding the path
	 * reports a valid VID/PID equal to the base one.
	 */
	public static boolean checkDevice(
			final String path, 
			final USBInfo aBaseVidPid) {
		
		if(path == null || path.length() == 0) return false;
		if(aBaseVidPid == null || ! aBaseVidPid.isValid()) return false;
		
		// Read the VID/PID of the disk holding the path
		USBInfo localVidPid = DiskProperties.getVidPid(path);
		
		// If successful, check if the current VID/PID matches the base VID/PID
		return (localVidPid.isValid() && aBaseVidPid.equals(localVidPid));
	}

	/**
	 * A matching VID/PID on the data dir's disk is enough. Otherwise collection mode also needs
	 * the marker file, e.g. "E:/abc.conf" for data dir "E:/" and id "abc", while a standard device
	 * only needs the data folder to exist.
	 */
	@Override
	public boolean isReadyToSynchronize(IDeviceInstance devInst) {

		//No data dir is configured	
		if (! isConfigured(devInst)) {
			return false;
		}

		String path = getDataDir(devInst);
		
		// Verify that we have a data dir
		if(path == null || path.length() == 0) return false;
		
		// Path check will only proceeds if a current VID/PID is set
		if(checkDevice(path, devInst.getCurrentVidPid()))
			return true;
		
		
		if(devInst.getTransportParameters().get("1").equalsIgnoreCase("true"))
		{//Collection
			String confFile = path + devInst.getId() + AUTODETECTFILEEXTENSION;

			return FileHelper.folderExist(getDataDir(devInst))
						&& FileHelper.fileExist(confFile);
		}
		else
		{//Standard device
			//data folder checked
			return FileHelper.folderExist(getDataDir(devInst));
		}
	}


	/**
	 * Searches for the item under every folder it could have been written to. The root data dir is
	 * checked first whenever at least one type folder is unset, then the video, audio and image
	 * folders. Folder names have their tokens replaced for this item before use.
	 */
	@Override
	public boolean hasItemSynchronized(IDeviceInstance devInst, MediaReference itm) {
		// If device is not ready to synchronize
		if (! isReadyToSynchronize(devInst)) {
			return false;
		}
		
		//Check if any possible directories contains the media, if not check at the root of the device
		String videoPath = SyncUtils.replaceFolderTokens(devInst.getTransportParameters().get(getCurrentTransport() + "." + "VideoPath"),itm);
		String audioPath = SyncUtils.replaceFolderTokens(devInst.getTransportParameters().get(getCurrentTransport() + "." + "AudioPath"),itm);
		String imagePath = SyncUtils.replaceFolderTokens(devInst.getTransportParameters().get(getCurrentTransport() + "." + "ImagePath"),itm);



		// A folder counts as configured only when its value after token replacement is non-null
		// and non-empty.
		boolean video = videoPath != null && ! videoPath.equals("");
		boolean audio = audioPath != null && ! audioPath.equals("");
		boolean image = imagePath != null && ! imagePath.equals("");

		String fileNameOnDevice = devInst.getFileNameOnDevice(itm);
		
		/**normalization*/
		fileNameOnDevice = FileHelper.changeFileExtension(fileNameOnDevice, "*");
		
		// True when any type folder is missing, because getDestinationPath falls back to the data
		// dir for those types.
		if(!video || !audio || !image){
			
			String destinationPath =  getDataDir(devInst);
			if(FileHelper.fileExist(destinationPath + fileNameOnDevice))
				return true;
		}
		
		if(video){
		//Check video
			String destinationPath = getDataDir(devInst,  "VideoPath" , itm);
	
			if(FileHelper.fileExist(destinationPath + fileNameOnDevice))
					return true;
		}
		

		if(audio){
		//Check audio
			String destinationPath = getDataDir(devInst,  "AudioPath" , itm);
	
			if(FileHelper.fileExist(destinationPath + fileNameOnDevice))
					return true;
		}
		

		if(image){
		//Check image
			String destinationPath =  getDataDir(devInst,  "ImagePath" , itm);
	
			if(FileHelper.fileExist(destinationPath + fileNameOnDevice))
					return true;
		}
		
		
		return false;
	}


	/**
	 * Deletes each track's file and reports per track through its indicator. The method always
	 * returns true; failures are recorded only when a track has an indicator, otherwise they are
	 * silent.
	 */
	@Override
	public boolean removePlayList(IDeviceInstance devInst, PlayList pl) {

		for (PlayListTrack pt : pl.getTracks()) {

			if (null == pt)
				continue;

			MediaReference itm = pt.getMediaReference();

			if (pt.getProgressIndicator() != null)
				pt.getProgressIndicator().progress(1048576,
						0L, 1);

			boolean delErr = !fileDelete(devInst, itm);

			// Transfer complete
			if (pt.getProgressIndicator() != null){

				if (!delErr){
					pt.getProgressIndicator().progress(1048576,
							PERCENT, 4);
				}else{
					// Code "ERR-DD-SYN002" with the localized "cannot delete" message naming the
					// source media path.
					GalreTiaException de = SyncUtils.newCantSyncFileException(
							null, "ERR-DD-SYN002", LocaleMessageManager
									.getInstance().getMessage("$err.CantDeleteFile",
											new String[] { itm.getPath() }));
					de.fillInStackTrace();
					MessageStack.getInstance().addException(de);
					pt.getProgressIndicator().addException(de);
					pt.getProgressIndicator().progress(1048576,
							PERCENT, 12);		
				}			
			}
		}

		return true;
	}

	/**
	 * Same per-track logic as removePlayList for one track; a null track counts as success and the
	 * result is always true.
	 */
	@Override
	public boolean remove(IDeviceInstance devInst, PlayListTrack pt) {

		if (null == pt)
			return true;

		MediaReference itm = pt.getMediaReference();

		if (pt.getProgressIndicator() != null)
			pt.getProgressIndicator().progress(1048576, 0L,
					1);

		boolean delErr = !fileDelete(devInst, itm);

		// Transfer complete
		if (pt.getProgressIndicator() != null){

			if (!delErr){
				pt.getProgressIndicator().progress(1048576,
						PERCENT, 4);
			}else{
				GalreTiaException de = SyncUtils.newCantSyncFileException(
						null, "ERR-DD-SYN002", LocaleMessageManager
								.getInstance().getMessage("$err.CantDeleteFile",
										new String[] { itm.getPath() }));
				de.fillInStackTrace();
				MessageStack.getInstance().addException(de);
				pt.getProgressIndicator().addException(de);
				pt.getProgressIndicator().progress(1048576,
						PERCENT, 12);		
			}			
		}

		return true;
	}

	
	/**
	 * Tries the audio, video and image folders in that order. It deletes the first match, prunes
	 * now-empty folders up toward the data dir, and finally tries the root data dir. The extension
	 * is replaced by "*" before every attempt, as in hasItemSynchronized.
	 */
	protected boolean fileDelete(IDeviceInstance devInst, MediaReference itm) {

		String videoPath = "";
		String audioPath = "";
		String imagePath = "";

		String fileNameOnDevice = "";

		boolean video = false;
		boolean audio = false;
		boolean image = false;

		/* Look in data Dir */
		String dataDir = getDataDir(devInst);

		fileNameOnDevice = devInst.getFileNameOnDevice(itm);
		
		/**normalization*/
		fileNameOnDevice = FileHelper.changeFileExtension(fileNameOnDevice, "*");

		videoPath = SyncUtils.replaceFolderTokens(devInst.getTransportParameters().get(getCurrentTransport() + "." + "VideoPath"),itm);
		audioPath = SyncUtils.replaceFolderTokens(devInst.getTransportParameters().get(getCurrentTransport() + "." + "AudioPath"),itm);
		imagePath = SyncUtils.replaceFolderTokens(devInst.getTransportParameters().get(getCurrentTransport() + "." + "ImagePath"),itm);

		video = videoPath != null && ! videoPath.equals("");
		audio = audioPath != null && ! audioPath.equals("");
		image = imagePath != null && ! imagePath.equals("");

		if (audio) {
			// Check specific path first
			String destinationPath = getDataDir(devInst, "AudioPath", itm);

			// Only a successful delete stops the search; a miss goes on to the next folder.
			if (FileHelper.fileDelete(destinationPath + fileNameOnDevice)) {
				removeEmptyFolderRecursively(destinationPath, dataDir);
				return true;
			}
		}

		if (video) {
			// Check specific path
			String destinationPath = getDataDir(devInst, "VideoPath", itm);

			if (FileHelper.fileDelete(destinationPath + fileNameOnDevice)) {
				removeEmptyFolderRecursively(destinationPath, dataDir);
				return true;
			}
		}

		if (image) {
			// Check specific path
			String destinationPath = getDataDir(devInst, "ImagePath", itm);

			if (FileHelper.fileDelete(destinationPath + fileNameOnDevice)) {
				removeEmptyFolderRecursively(destinationPath, dataDir);
				return true;
			}
		}

		return FileHelper.fileDelete(dataDir + fileNameOnDevice);

	}

	/**
	 * File.delete removes a directory only when it is empty, so the loop stops at the first
	 * non-empty folder. If removeLastFolder returns the parent, deleting "E:/Music/A/B/" with root
	 * "E:/" removes B, then A (relative "Music/A/" still has an inner "/"), and stops at "Music/",
	 * which is left in place.
	 */
	private void removeEmptyFolderRecursively(String dirToRemove,String rootDir) {
		// Delete the folder and loop through the parents;
		// the loop ends when a delete fails (folder not empty)
		// or when the rootDir is reached

		String deletedDirPath = dirToRemove;

		if (deletedDirPath == null || deletedDirPath.length() == 0) {
			return;
		}

		File fileToRemove = new File(deletedDirPath);
		while (fileToRemove != null && fileToRemove.delete() == true) {
			// Step one level up
			deletedDirPath = FileHelper.removeLastFolder(deletedDirPath);
			// Verify if we where deleted the last folder
			if (deletedDirPath == null
					|| (deletedDirPath.length() == 0 && rootDir.length() < deletedDirPath
							.length())) {
				return; // Exit or else infinite loop
			}

			// Gets the actual path relative from the root dir
			String relativePath = deletedDirPath.substring(rootDir.length());

			if (relativePath == null || relativePath.length() == 0) {
				return; // The actual dir is equal to root, done deleting
			}

			// Stop when no "/" is left besides the trailing one
			if ((relativePath.substring(0, relativePath.length() - 1).contains(
					"/")) == false) {
				return;
			}

			fileToRemove = new File(deletedDirPath);

		}// End loop

	}
	
	/**
	 * Returns -1 when the device is not ready, so callers can tell "unknown" from zero free bytes.
	 */
	@Override
	public long getFreeSpace(IDeviceInstance devInst) {
		long value = -1;
		if (isReadyToSynchronize(devInst)) {
			value = DiskProperties.getFreeSpace(getDataDir(devInst));
		}

		return value;
	}

	@Override
	public long getTotalSpace(IDeviceInstance devInst) {
		long value = -1;
		if (isReadyToSynchronize(devInst)) {
			value = DiskProperties.getTotalSpace(getDataDir(devInst));
		}

		return value;
	}

	/**
	 * Collection mode reads key "6", a standard device key "3"; updateDataDir and changeDisk write
	 * the same keys.
	 */
	protected String getDataDir(IDeviceInstance devInst) {
		String dataDir = "";

		HashMap<String, String> currentTransportParams = devInst
				.getTransportParameters();
		
		if(currentTransportParams.get("1").equalsIgnoreCase("true")) {
			// collections management
			dataDir = currentTransportParams.get("6");
		}
		else
		{
			// Otherwise simple device management
			dataDir = currentTransportParams.get("3");
		}

		return FileHelper.ensureLastFSEP(dataDir);
	}

	/**
	 * Appends the token-replaced "FILESYS.<pathName>" folder to the data dir, e.g. "E:/" + "Video"
	 * gives "E:/Video/". With no such folder configured it returns the bare data dir, never null.
	 */
	protected String getDataDir(IDeviceInstance devInst, String pathName, MediaReference itm){
		
		String diskName = "";
		String dataDir = getDataDir(devInst);
		
		diskName = SyncUtils.replaceFolderTokens(devInst.getTransportParameters().get(getCurrentTransport() + "." + pathName),itm);
	
		if (pathName != null && diskName != null && !diskName.equals("")) {
				dataDir += diskName;
				dataDir = FileHelper.ensureLastFSEP(dataDir);
		}
		
		return dataDir;
	}
	
	@Override
	public void flushCache(IDeviceInstance devInst) {
		// N/A here
	}

	
	/**
	 * Ejects the volume holding the data dir; failures surface as ExceptionCantEjectDevice from
	 * DiskProperties.
	 */
	@Override
	public void eject(IDeviceInstance devInst) throws ExceptionCantEjectDevice {

		DiskProperties.eject(getDataDir(devInst));
	}
	
	
	@Override
	public void format(IDeviceInstance devInst, final ProgressIndicator exCtxt, final String volumeName)
			throws ExceptionCantFormatDevice {

		// Converts native progress to a percentage, e.g. 30 of 120 gives 25. exCtxt is used
		// without a null check, so callers must pass an indicator.
		JNIProgress jpi = new JNIProgress() {
			@Override
			public void progress(int progress, int total) {
				exCtxt.progress(1048576,
						(long)(( (double)progress / (double)total)*PERCENT),
						1);
			}

			@Override
			public void progress(
					int level,
					int progress,
					int total) {
				exCtxt.progress(1048576,
						(long)(( (double)progress / (double)total)*PERCENT),
						1);
			}

			@Override
			public boolean isInterrupted() {
				return exCtxt.isInterrupted();
			}

		};
		DiskProperties.format(getDataDir(devInst), volumeName, jpi);

	}

	/**
	 * Creates an empty "<dataDir><id>.conf" marker only when absent; an IOException is printed and
	 * otherwise ignored.
	 */
	@Override
	public void addConfFile(IDeviceInstance devInst) {

		String path = getDataDir(devInst);
		String confFile = path + (devInst).getId() + AUTODETECTFILEEXTENSION;
		if (!FileHelper.fileExist(confFile)) {
			File newConfFile = new File(confFile);
			try {
				newConfFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	public boolean hasConfFile(IDeviceInstance devInst) {
		String path = getDataDir(devInst);
		return FileHelper.fileExist(path + (devInst).getId()
				+ AUTODETECTFILEEXTENSION);
	}

	/**
	 * HiddenPath is a ";"-separated list with "/" separators converted to the platform one, e.g.
	 * "a/b;c" becomes "a\b" and "c" on Windows. Several roots are listed only when the multi-disk
	 * feature is on and the device is in collection mode.
	 */
	@Override
	public IFile[] getRoots(IDeviceInstance devInst) {

		String hiddenPath = devInst.getTransportParameters().get(
				getCurrentTransport() + "." + "HiddenPath");

		String[] hiddenPaths = null;
		if (hiddenPath != null && hiddenPath.length() > 0) {
			hiddenPaths = hiddenPath.split(";");

			if (hiddenPaths != null && hiddenPaths.length > 0) {
				for (int i = 0; i < hiddenPaths.length; ++i) {
					hiddenPaths[i] = hiddenPaths[i].replace("/", File.separator);
				}
			}
		}

		
		if(SystemProperties.getInstance().hasFeatureMultiDisk())
		{
			if(devInst.getTransportParameters().get("1").equalsIgnoreCase("true")) 
				return getRootsMultiDisk(devInst, hiddenPaths);
			else
				return getRootsSimpleDisk(devInst, hiddenPaths);
		}
		else {
			// does not support multidisk feature
			return getRootsSimpleDisk(devInst, hiddenPaths);
		}
	}

	/**
	 * Returns one root for the data dir when the device is ready, otherwise an empty array. The
	 * label is the volume name plus drive letter, e.g. "MUSIC (E:)", or just "E:" when the volume
	 * has no name.
	 */
	private IFile[] getRootsSimpleDisk(IDeviceInstance devInst, String[] hiddenPaths) {

		if (isReadyToSynchronize(devInst)) {
			String dataDir = getDataDir(devInst);
			JavaFile f = new JavaFile(dataDir);
			String name = DiskProperties.getVolumeName(dataDir);

			if(name == null || name.length() == 0) {
				name = dataDir.substring(0, 1) + ":";
			}
			else {
				name += " (" + dataDir.substring(0, 1) + ":)";
			}

			f.setName(name);
			f.setHiddenPaths(hiddenPaths);

			return new IFile[] { f };
		} else {
			return new IFile[0];
		}

	}			
	

	

	/**
	 * Lists every sibling volume of the data dir, or the data dir alone when none are reported,
	 * sorted case-insensitively by absolute path. Named volumes get the drive-letter suffix except
	 * on macOS.
	 */
	private IFile[] getRootsMultiDisk(IDeviceInstance devInst,
			String[] hiddenPaths) {
		String dataDir = getDataDir(devInst);
		if (dataDir == null || dataDir.length() == 0) {
			return new IFile[0]; // Empty array
		}
		String[] mountPoints = DiskProperties.getAllSiblingVolume(dataDir);
		if (mountPoints == null || mountPoints.length < 1) {
			mountPoints = new String[1];
			mountPoints[0] = dataDir; // fall back to the data directory
		}

		Vector<IFile> rootFiles = new Vector<IFile>(mountPoints.length);
		for (int i = 0; i < mountPoints.length; ++i) {

			JavaFile f = new JavaFile(mountPoints[i]);
			String name = DiskProperties.getVolumeName(mountPoints[i]);
			
			if(name == null || name.length() == 0) {
				name = mountPoints[i].substring(0, 1) + ":";
			}
			else {
				if(!SystemProperties.isMac()) {
					name += " (" + mountPoints[i].substring(0, 1) + ":)";
				}
			}
			f.setName(name);
			f.setHiddenPaths(hiddenPaths);

			rootFiles.add(f);
		}

		Collections.sort(rootFiles, new Comparator<IFile>() {
			@Override
			public int compare(IFile arg0, IFile arg1) {
				return arg0.getAbsolutePath().compareToIgnoreCase(
						arg1.getAbsolutePath());
			}
		});

		
		// The array is sized from mountPoints, which has exactly one entry per element added to
		// rootFiles.
		return rootFiles.toArray(new IFile[mountPoints.length]);
	}
	
	
	/**
	 * With a null argument it only validates the selected root index in key "7": a missing or
	 * non-numeric value leaves the index at 0, and an out-of-range index, including any index when
	 * there are no roots, is reset to "0". Otherwise it stores the new data dir under the mode's
	 * key. It always returns true.
	 */
	@Override
	public boolean updateDataDir(IDeviceInstance devInst, String dataDir) {

		// Without a new data dir, validate the selected disk index
		if (null == dataDir) {
			IFile[] f = getRoots(devInst);
			int selectedRoot = 0;
			if (f != null) {

				
 				try {
 					String rootIndex = devInst
 							.getTransportParameters().get("7");
					selectedRoot = Integer.valueOf(rootIndex);
				} catch (NumberFormatException e) {
				}

				if (selectedRoot < 0 || selectedRoot >= f.length) {
					// Set default root
					devInst.getTransportParameters().put("7", "0");
				}
			}
		}

		if (null != dataDir) {
			
			if(devInst.getTransportParameters().get("1").equalsIgnoreCase("true")) {
				// collections management
				devInst.getTransportParameters().put("6", dataDir);
			}
			else
			{
				// Otherwise simple device management
				devInst.getTransportParameters().put("3",dataDir);
			}
		}
		return true;
	}

	
	/**
	 * Switches the data dir to root number root of getRoots. It returns false when root is
	 * negative, equals the current key "7" value, is out of range, or names a missing folder. A
	 * non-numeric key "7" makes Integer.valueOf throw NumberFormatException, which is not caught
	 * here.
	 */
	public boolean changeDisk(IDeviceInstance devInst, int root) {

		if (root > -1) {

			HashMap<String, String> currentTransportParams = devInst
					.getTransportParameters();

			String iRoot = currentTransportParams
					.get("7");

			if (iRoot != null && iRoot.length() > 0 && Integer.valueOf(iRoot) != root) {
				IFile[] f = getRoots(devInst);
				if (f != null && root < f.length) {
					String selectedPath = f[root].getAbsolutePath();

					if (selectedPath != null
							&& FileHelper.folderExist(selectedPath)) {

						// The data-dir key is written before the VID/PID check below, so a false
						// return from that check still leaves the new path stored; key "7" itself
						// is not changed here.
						if(currentTransportParams.get("1").equalsIgnoreCase("true")) {
							// collections management
							currentTransportParams.put("6", selectedPath);
						}
						else {
							// Otherwise simple device management
							currentTransportParams.put("3", selectedPath);
						}
						USBInfo newVidPid = DiskProperties.getVidPid(selectedPath);
						if (newVidPid != null && newVidPid.isValid()) {
							devInst.setCurrentVidPid(newVidPid);

						} else {
							return false;
						}

						return true;
					} else {
						return false;
					}

				} else {
					return false;
				}

			} else {
				return false;
			}
		} else {
			return false;
		}
	}
	

	/**
	 * Scans removable disks in order and returns the first FILESYS device whose data dir can be
	 * set. Each disk is matched first by its VID/PID in the repository, then by any "<id>.conf"
	 * marker on it. Returns null when none matches.
	 */
	@Override
	public DeviceInstance findMe() {
		DeviceInstance devInst = null;
		String[] removablePaths = DiskProperties.getDeviceByType(4);
		if (removablePaths != null && removablePaths.length > 0) {
			for (int i = 0; i < removablePaths.length; ++i) {

				// If VID/PID are found on this device, try to guess the
				// device by comparing with the BaseVidPid in DB
				USBInfo baseVidPid = DiskProperties.getVidPid(removablePaths[i]);
				DeviceFormat df = AllRepositories.getInstance().getDeviceRepository().getDeviceByVidPid(baseVidPid);
				if (df != null) {
					// Check that it's a filesystem device

					if (df.getTransports().contains("FILESYS")) {
						devInst = new DeviceInstance(AllRepositories.getInstance());
						devInst.setId(df.getId());
						devInst.setCurrentVidPid(baseVidPid);
						devInst.setTransportId("FILESYS");

						// Only return the device if its data dir could be set
						if (devInst.updateTransportDataDir(removablePaths[i])) {
							return devInst; // No need to try further
						}

					}
				}

				// Search for all device until an autodetect compatible device
				// is
				// found on one of them

				File[] foundFiles = FileHelper.findWildcardFile(removablePaths[i]
						+ "*" + AUTODETECTFILEEXTENSION);

				// If found some
				if (foundFiles != null && foundFiles.length > 0) {

					// The device id is the file name before its last dot, lower-cased: "Abc.conf"
					// gives "abc".
					for (int j = 0; j < foundFiles.length; ++j) {
						// Truncate extension,
						String devId = foundFiles[j].getName().substring(
								0,
								foundFiles[j].getName().lastIndexOf(".")).toLowerCase();

						AllRepositories allRepositories = AllRepositories.getInstance();

						// Check if the ID match a device in the repository
						DeviceFormat df2 = allRepositories.getDeviceRepository()
								.getDeviceById(devId);

						if (df2 != null) {
							// Check that it's a filesystem device
							if (df2.getTransports().contains("FILESYS")) {
								devInst = new DeviceInstance(AllRepositories.getInstance());
								devInst.setId(devId);
								devInst.setTransportId("FILESYS");

								// Only return the device if its data dir
								// could be set
								if (devInst.updateTransportDataDir(removablePaths[i])) {
									return devInst; // No need to try further
								}

							}
						}
					}
				}
			}
		}

		// Couldn't found any usable
		return null;

	}

	/**
	 * Only the first removable disk is considered; df must list the FILESYS transport, and the
	 * instance is returned only if its data dir can be set there.
	 */
	@Override
	public DeviceInstance findFirst(DeviceFormat df) {
		DeviceInstance devInst = null;
		String[] removablePaths = DiskProperties
				.getDeviceByType(4);
		if (removablePaths != null && removablePaths.length > 0) {

			if (df != null) {
				// Check that it's a filesystem device
				if (df.getTransports().contains("FILESYS")) {

					USBInfo baseVidPid = DiskProperties.getVidPid(removablePaths[0]);

					devInst = new DeviceInstance(AllRepositories.getInstance());
					devInst.setId(df.getId());
					devInst.setCurrentVidPid(baseVidPid);
					devInst.setTransportId("FILESYS");

					// Only return the device if its data dir could be set
					if (devInst.updateTransportDataDir(removablePaths[0])) {
						return devInst;
					}

				}

			}
		}

		// Couldn't found any usable
		return null;
	}

	/**
	 * Binds the given instance to the first removable disk whose repository device id equals vid,
	 * ignoring case, matched by VID/PID or by a marker file. devInst must be a DeviceInstance,
	 * since it is cast to one.
	 */
	@Override
	public boolean findMe(IDeviceInstance devInst, String vid) {

		String[] removablePaths = DiskProperties.getDeviceByType(4);
		if (removablePaths != null && removablePaths.length > 0) {
			for (int i = 0; i < removablePaths.length; ++i) {

				USBInfo baseVidPid = DiskProperties.getVidPid(removablePaths[i]);
				if (baseVidPid.isValid()) {
					DeviceFormat df2 = AllRepositories.getInstance().getDeviceRepository().getDeviceByVidPid(baseVidPid);

					if (df2 != null && df2.getId().equalsIgnoreCase(vid)) {
						devInst.setCurrentVidPid(baseVidPid);
						((DeviceInstance) devInst).setTransportId("FILESYS");
						return ((DeviceInstance) devInst).updateTransportDataDir(removablePaths[i]);
					}
				}

				// Search for all device until an autodetect compatible device
				// is
				// found on one of them
				File[] foundFiles = FileHelper.findWildcardFile(removablePaths[i]
						+ "*" + AUTODETECTFILEEXTENSION);

				// If found some
				if (foundFiles != null && foundFiles.length > 0) {

					for (int j = 0; j < foundFiles.length; ++j) {
						// Truncate extension,
						String devId = foundFiles[j].getName().substring(
								0,
								foundFiles[j].getName().lastIndexOf(".")).toLowerCase();

						// Check if the ID match
						if (AllRepositories.getInstance().getDeviceRepository().getDeviceById(devId) != null
								&& devId.equalsIgnoreCase(vid)) {

							// In the marker branch the disk's VID/PID is stored even when it is
							// not valid.
							devInst.setCurrentVidPid(baseVidPid);
							((DeviceInstance) devInst).setTransportId("FILESYS");
							return ((DeviceInstance) devInst).updateTransportDataDir(removablePaths[i]);
						}
					}
				}
			}
		}

		// Couldn't found any usable
		return false;
	}
	

	/**
	 * Checks the same folder writePlayListFile targets for the name PlaylistHelper derives from
	 * the format; false when not ready or when the format or path parameter is empty.
	 */
	@Override
	public boolean hasPlaylistSynchronized(IDeviceInstance devInst, String playlistName) {
		// If device is not ready
		if (! isReadyToSynchronize(devInst)) {
			return false;
		}
		
		HashMap<String, String> currentTransportParams = devInst.getTransportParameters();

		String playlistFormat = currentTransportParams.get(getCurrentTransport() + "." + "PlaylistFormat");
		String playListPath = currentTransportParams.get( getCurrentTransport() + "." + "PlaylistPath");

		if ( playlistFormat == null || playlistFormat.equals("") || playListPath == null || playListPath.equals(""))
			return false;

		String destinationFolderPath = getDataDir(devInst);

		String destinationPathFolderPath = destinationFolderPath + FileHelper.ensureLastFSEP(playListPath);

		String fileNameOnDevice = PlaylistHelper.getPlaylistName(playlistFormat, playlistName);

		// Check for file
		return FileHelper.fileExist(destinationPathFolderPath + fileNameOnDevice);
	}

	@Override
	public void applyTransportParameters(IDeviceInstance devInst, HashMap<String, String> transportParams) {
		SyncUtils.applyTransportParameters(devInst, "FILESYS", transportParams);		
	}
}
