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

/**
 * This class acts as an adapter between {@link ISynchronizer} and the JNI
 * calls made to the native part of this library.
 * 
 * 
 */
public final class SyncWinCE implements ISynchronizer {

    /**
     * Transport id, also used as the prefix of the parameter keys read here, so "AudioPath" is
     * looked up as "WINCE.AudioPath".
     */
    private static final String CURRENTTRANSPORT = "WINCE";

    private static final int PERCENT = 100;

    /**
     * @see com.galretia.datadispatcher.ISynchronizer#isConfigured(IDeviceInstance)
     */
    public boolean isConfigured(IDeviceInstance device) {
	return true;
    }

    /**
     * @see com.galretia.datadispatcher.ISynchronizer#isReadyToSynchronize(IDeviceInstance)
     */
    public boolean isReadyToSynchronize(IDeviceInstance device) {
	USBInfo vidpid = device.getCurrentVidPid();
	return WinCELib.isConnected(device.getId(), vidpid);
    }

    /**
     * @see com.galretia.datadispatcher.ISynchronizer#remove(IDeviceInstance,
     *      PlayListTrack)
     */
    public boolean remove(IDeviceInstance device, PlayListTrack trackRef) {
	if (trackRef == null) {
	    return false;
	}
	MediaReference mediaRef = trackRef.getMediaReference();
	String onDeviceFile = device.getFileNameOnDevice(mediaRef);
	String pathSuffix = null;
	// The type is tested in the order audio, video, image; a file of none of these kinds keeps a
	// null suffix and is deleted from the root folder itself.
	if (FileHelper.isAudio(onDeviceFile)) {
	    pathSuffix = computePaths(device, mediaRef, "AudioPath");
	} else if (FileHelper.isVideo(onDeviceFile)) {
	    pathSuffix = computePaths(device, mediaRef, "VideoPath");
	} else if (FileHelper.isImage(onDeviceFile)) {
	    pathSuffix = computePaths(device, mediaRef, "ImagePath");
	}
	// The extension is replaced by a wildcard so the file is deleted whatever extension it has on
	// the device, e.g. "song.mp3" becomes "song*".
	String droppedName = FileHelper.removeAfterLast(onDeviceFile, ".")
	        + "*";
	// The path starts with a backslash and the configured root; forward slashes of the suffix
	// become backslashes, e.g. root "Storage" and suffix "Music/Pop" give "\Storage\Music\Pop".
	String path = '\\'
	        + device.getTransportParameters().get("WINCE.RootPath");
	if (pathSuffix != null) {
	    path = path + "\\" + pathSuffix.replace("/", "\\");
	}
	return WinCELib.deleteFile(path + "\\" + droppedName, true, false);
    }

    /**
     * @see com.galretia.datadispatcher.ISynchronizer#transfer(IDeviceInstance,
     *      PlayListTrack)
     */
    public boolean transfer(IDeviceInstance device, final PlayListTrack trackRef)
            throws ExceptionCantSyncFile {
	if (trackRef == null) {
	    return false;
	}
	MediaReference mediaRef = trackRef.getMediaReference();
	String onDeviceFile = device.getFileNameOnDevice(mediaRef);
	// compute the destination path
	String destinationPath = getDestinationPath(device, trackRef);
	int options = 0;
	if (trackRef.getProgressIndicator() != null) {
	    // Progress 0 is reported before the native call, so the indicator is set before any
	    // callback arrives.
	    trackRef.getProgressIndicator().progress(1048576, 0L, 1);
	}
	JNIProgress progressUpdate = new JNIProgress() {
	    @Override
	    public void progress(int current, int total) {
		if (trackRef.getProgressIndicator() == null) {
		    return;
		}
		// The native counts are scaled to a percentage, e.g. current 512 of total 2048 gives 25.
		trackRef.getProgressIndicator().progress(
		        1048576,
		        (long) (((double) current / (double) total) * PERCENT),
                        1);
	    }

            @Override
            public void progress(String info, int total) {
            }

	    @Override
	    public void progress(int action, int current, int total) {
		if (trackRef.getProgressIndicator() == null) {
		    return;
		}
		trackRef.getProgressIndicator().progress(
		        1048576,
		        (long) (((double) current / (double) total) * PERCENT),
		        1);
	    }

	    @Override
	    public boolean isInterrupted() {
		// Without an indicator the transfer can never be interrupted.
		return (trackRef.getProgressIndicator() != null
		        && trackRef.getProgressIndicator().isInterrupted());
	    }
	};
	if (WinCELib.transferFile(mediaRef.getPath(), destinationPath,
	        onDeviceFile, progressUpdate)) {
	    // Completion is reported only after the native transfer returned true.
	    if (trackRef.getProgressIndicator() != null) {
		trackRef.getProgressIndicator().progress(1048576, 100L, 4);
	    }
	    return true;
	} else {
	    // the transfer failed
	    ExceptionCantSyncFile cantSync = SyncUtils.newCantSyncFileException(
	            null, mediaRef.getPath());
	    cantSync.fillInStackTrace();
	    // The failure is recorded in the shared message stack and on the track's indicator before
	    // it is thrown, so both hold it even if the caller catches the exception.
	    MessageStack.getInstance().addException(cantSync);
	    if (trackRef.getProgressIndicator() != null) {
		trackRef.getProgressIndicator().addException(cantSync);
		trackRef.getProgressIndicator().progress(
		        1048576, 100L, 12);
	    }
	    throw cantSync;
	}
    }

    /**
     * @see com.galretia.datadispatcher.ISynchronizer#removePlayList(IDeviceInstance,
     *      PlayList)
     */
    public boolean removePlayList(IDeviceInstance device, PlayList plPlayList) {
	if (plPlayList != null) {
	    for (PlayListTrack playListTrack : plPlayList.getTracks()) {
		remove(device, playListTrack);
	    }
	}
    	return false;
    }

    /**
     * @see com.galretia.datadispatcher.ISynchronizer#removePlayListFile(com.galretia.interfaces.IDeviceInstance,
     *      java.lang.String)
     */
    public boolean removePlayListFile(IDeviceInstance device,
            String filename) {
        return false;
    }
    
    /**
     * @see com.galretia.datadispatcher.ISynchronizer#hasPlaylistSynchronized(IDeviceInstance,
     *      String)
     */
    public boolean hasPlaylistSynchronized(IDeviceInstance device,
	    String playlistFilename) {
	return false;
    }

    /**
     * Compute the real destination path for a given kind of file regarding to
     * the folder options of the device configuration.
     * 
     * @param device
     *            The device instance
     * @param mediaRef
     *            The media reference
     * @param pathProperty
     *            The property of the device that stores the configured folder
     * @return the real path (tokens replaced) where the synchronizer should
     *         copy the file, or null if none is configured
     */
    private String computePaths(IDeviceInstance device, MediaReference mediaRef,
	    String pathProperty) {
	String path = null;

	// The key is the transport id plus the property, e.g. "WINCE.VideoPath".
	String key = CURRENTTRANSPORT + "." + pathProperty;

	String fullPath = device.getTransportParameters().get(key);
	if (fullPath != null) {
	    // replace tokens in the path
	    path = SyncUtils.replaceFolderTokens(fullPath, mediaRef);

	    // An empty result is turned into null, as is a missing key, so callers only need to test
	    // for null.
	    if ((path != null) && (path.length() == 0)) {
		path = null;
	    }
	}
	return path;
    }

    /**
     * Compute the real destination path for a given kind of file regarding to
     * the folder options of the device configuration.
     * 
     * @param device
     *            The current device
     * @param trackRef
     *            The track being copied
     * @return the real path (root path included) where the synchronizer
     *         should copy the file
     */
    private String getDestinationPath(IDeviceInstance device,
	    PlayListTrack trackRef) {
	MediaReference mediaRef = trackRef.getMediaReference();
	String onDeviceFile = device.getFileNameOnDevice(mediaRef);
	String pathSuffix = null;
	// Same type order as in remove, so transfer, fileExist and remove agree on the folder of a
	// given file.
	if (FileHelper.isAudio(onDeviceFile)) {
	    pathSuffix = computePaths(device, mediaRef, "AudioPath");
	} else if (FileHelper.isVideo(onDeviceFile)) {
	    pathSuffix = computePaths(device, mediaRef, "VideoPath");
	} else if (FileHelper.isImage(onDeviceFile)) {
	    pathSuffix = computePaths(device, mediaRef, "ImagePath");
	}
	// get the root path
	String path = '\\'
	        + device.getTransportParameters().get("WINCE.RootPath");
	// add the path suffix
	if (pathSuffix == null) {
	    return path;
	}
	return path + "\\" + pathSuffix.replace("/", "\\");
    }

    /**
     * @see com.galretia.datadispatcher.ISynchronizer#fileExist(IDeviceInstance,
     *      PlayListTrack)
     */
    public boolean fileExist(IDeviceInstance device, PlayListTrack mediaRef) {
	// compute the filename on device
	String onDeviceFile = device.getFileNameOnDevice(mediaRef
	        .getMediaReference());
	// compute the destination path
	String destinationPath = getDestinationPath(device, mediaRef);
	// Unlike remove, this checks the exact on-device name, extension included.
	return WinCELib.fileExist(destinationPath + "\\" + onDeviceFile);
    }

    /**
     * @see com.galretia.datadispatcher.ISynchronizer#getRoots(IDeviceInstance)
     */
    public IFile[] getRoots(IDeviceInstance device) {
	// The parameters come from the stored device looked up by id, not from those held by the given
	// instance.
	return WinCELib.getRoots(AllRepositories.getInstance()
	        .getDeviceRepository().getDeviceById(device.getId())
	        .getTransportParameters());
    }

    /**
     * @see com.galretia.datadispatcher.ISynchronizer#updateDataDir(IDeviceInstance,
     *      String)
     */

    public boolean updateDataDir(IDeviceInstance device, String guid) {
	// data dir not needed in wince
	return true;
    }

    /**
     * 
     * Search the id of the device across ALL the USB devices if no one is found
     * return null
     * 
     * @return a DeviceInstance found if there is any or null
     * 
     */
    public DeviceInstance findMe() {
	USBInfo[] usbInfos = DiskProperties.getAbsolutelyAllUSBDevices();
	if (usbInfos == null) {
	    return null;
	}
	// The first valid USB device that matches a known format and whose data dir can be updated is
	// returned; a device whose update fails is skipped and the search goes on.
	for (int i = 0; i < usbInfos.length; i++) {
	    if ((usbInfos[i] != null) && (usbInfos[i].isValid())) {
		DeviceFormat currentDeviceFormat = AllRepositories.getInstance()
		        .getDeviceRepository().getDeviceByVidPid(usbInfos[i]);

		if (currentDeviceFormat != null) {
		    DeviceInstance deviceInstance = new DeviceInstance(
		            AllRepositories.getInstance());
		    deviceInstance.setTransportParameters(currentDeviceFormat
		            .getTransportParameters());
		    deviceInstance.setId(currentDeviceFormat.getId());
		    deviceInstance.setCurrentVidPid(usbInfos[i]);
		    deviceInstance
		            .setTransportId(CURRENTTRANSPORT);
		    if (deviceInstance.updateTransportDataDir(null)) {
			return deviceInstance;
		    }
		}
	    }
	}
	return null;
    }

    /**
     * 
     * Build a DeviceInstance of the given DeviceFormat on the first connected
     * USB device if that format supports the WinCE transport; if not, return a
     * null value.
     * 
     * @param df
     *            The device format to look for
     * @return a DeviceInstance found if there is any or null
     * 
     */
    public DeviceInstance findFirst(DeviceFormat df) {
	USBInfo[] usbInfos = DiskProperties.getAbsolutelyAllUSBDevices();
	if ((usbInfos != null) && (usbInfos.length > 0)) {
	    // The format must list the WinCE transport; any USB device in the list qualifies, and the
	    // first one is bound without matching its vid/pid against the format.
	    if ((df != null) && (df.getTransports()
                    .contains(CURRENTTRANSPORT))) {
		DeviceInstance deviceInstance = new DeviceInstance(
		        AllRepositories.getInstance());
		deviceInstance.setTransportParameters(df
		        .getTransportParameters());
		deviceInstance.setId(df.getId());
		deviceInstance.setCurrentVidPid(usbInfos[0]);
		deviceInstance.setTransportId(CURRENTTRANSPORT);
		if (deviceInstance.updateTransportDataDir(null)) {
		    return (deviceInstance);
		}
	    }
	}
	return null;
    }

    /**
     * @see com.galretia.datadispatcher.ISynchronizer#findMe(IDeviceInstance,
     *      java.lang.String)
     */
    public boolean findMe(IDeviceInstance device, String driveLetterRoot) {
	// first we need to retrieve all vid/pid of this device
	Vector<USBInfo> list = device.getDeviceFormat().getUSBInfo(
	        CURRENTTRANSPORT);
	if (list != null) {
	    // Only the vid/pid entries declared for the WinCE transport are tried; the first one the
	    // native side finds decides the result, even if updating the data dir then fails.
	    for (USBInfo info : list) {
		if (info.isValid()) {
		    if (WinCELib.findDevice(driveLetterRoot, info)) {
			// The vid/pid is set before the casts below; the instance must be a DeviceInstance,
			// otherwise a ClassCastException is thrown.
			device.setCurrentVidPid(info);
			((DeviceInstance) device)
			        .setTransportId(CURRENTTRANSPORT);
			return ((DeviceInstance) device)
			        .updateTransportDataDir(null);
		    }
		}
	    }
	}
	return false;
    }

    /**
     * @see com.galretia.datadispatcher.ISynchronizer#addConfFile(IDeviceInstance)
     */
    public void addConfFile(IDeviceInstance device) {
	// do nothing
    }

    /**
     * @see com.galretia.datadispatcher.ISynchronizer#getFreeSpace(IDeviceInstance)
     */
    public long getFreeSpace(IDeviceInstance device) {
	return 0;
    }

    /**
     * @see com.galretia.datadispatcher.ISynchronizer#getTotalSpace(IDeviceInstance)
     */
    public long getTotalSpace(IDeviceInstance device) {
	return 0;
    }

    /**
     * @see com.galretia.datadispatcher.ISynchronizer#hasConfFile(IDeviceInstance)
     */
    public boolean hasConfFile(IDeviceInstance device) {
	return false;
    }

    /**
     * @see com.galretia.datadispatcher.ISynchronizer#hasItemSynchronized(IDeviceInstance,
     *      MediaReference)
     */
    public boolean hasItemSynchronized(IDeviceInstance device,
	    MediaReference item) {
	String audioPath = computePaths(device, item, "AudioPath");
	String videoPath = computePaths(device, item, "VideoPath");
	String imagePath = computePaths(device, item, "ImagePath");
	// A media folder counts as configured only if its path is non-null and non-empty.
	boolean audio = (audioPath != null ? ((audioPath.length() > 0) ? true
	        : false) : false);
	boolean video = (videoPath != null ? ((videoPath.length() > 0) ? true
	        : false) : false);
	boolean image = (imagePath != null ? ((imagePath.length() > 0) ? true
	        : false) : false);

	String onDeviceFile = device.getFileNameOnDevice(item);
	// The extension is replaced by ".*" so a copy with any extension matches, e.g. "clip.avi" is
	// searched as "clip.*".
	String fileToFind = FileHelper.removeAfterLast(onDeviceFile, ".")
	        + ".*";

	String path = '\\'
	        + device.getTransportParameters().get("WINCE.RootPath")
	        + '\\';
	if (((!audio) || (!video) || (!image))
	        && (WinCELib.fileExist(path + fileToFind))) {
	    return true;
	} else {
	    // Each configured media folder is then searched in turn; the first hit returns true.
	    if (audio) {
		if (WinCELib.fileExist(path + audioPath.replace("/", "\\")
		        + '\\' + fileToFind)) {
		    return true;
		}
	    }
	    if (video) {
		if (WinCELib.fileExist(path + videoPath.replace("/", "\\")
		        + '\\' + fileToFind)) {
		    return true;
		}
	    }
	    if (image) {
		if (WinCELib.fileExist(path + imagePath.replace("/", "\\")
		        + '\\' + fileToFind)) {
		    return true;
		}
	    }
	    return false;
	}
    }

    /**
     * @see com.galretia.datadispatcher.ISynchronizer#eject(IDeviceInstance)
     */
    public void eject(IDeviceInstance instance) throws ExceptionCantEjectDevice {
	// do nothing
    }

    /**
     * @see com.galretia.datadispatcher.ISynchronizer#format(IDeviceInstance,
     *      ProgressIndicator, String)
     */
    public void format(IDeviceInstance instance,
	    ProgressIndicator progressIndicator, String message)
	    throws ExceptionCantFormatDevice {
	// do nothing

    }

    /**
     * @see com.galretia.datadispatcher.ISynchronizer#changeDisk(IDeviceInstance, int)
     */
    public boolean changeDisk(IDeviceInstance instance, int diskNumber) {
	return (false);
    }

    /**
     * @see com.galretia.datadispatcher.ISynchronizer#flushCache(IDeviceInstance)
     */
    public void flushCache(IDeviceInstance instance) {
	// not needed for this kind of transfer

    }

    /**
     * @see com.galretia.datadispatcher.ISynchronizer#writePlayListFile(IDeviceInstance,
     *      PlayList)
     */
    @Override
    public boolean writePlayListFile(IDeviceInstance instance, PlayList playlist) {
	return (false);
    }

    /**
     * @see com.galretia.datadispatcher.ISynchronizer#applyTransportParameters(IDeviceInstance,
     *      HashMap)
     */
    public void applyTransportParameters(IDeviceInstance instance,
	    HashMap<String, String> overrideMap) {
	SyncUtils.applyTransportParameters(instance,
	        CURRENTTRANSPORT, overrideMap);
    }

}
