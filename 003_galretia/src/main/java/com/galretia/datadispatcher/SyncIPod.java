/*
 * Synchronizes tracks with an iPod through the static IPodHelper, which tracks the current device;
 * no method here reads its IDeviceInstance argument. transfer reports progress, sends one media
 * file with its tags, and records any failure on the message stack and on the track's indicator.
 * remove deletes a track by its artist, album and title. Discovery runs from findFirst to findMe,
 * which builds a DeviceInstance with id ANY and transport IPOD once the helper sees a device. The
 * play list and configuration methods return fixed values.
 */
package com.galretia.datadispatcher;

import com.galretia.basetype.DeviceFormat;
import com.galretia.basetype.PlayList;
import com.galretia.basetype.PlayListTrack;
import com.galretia.exceptions.GalreTiaException;
import com.galretia.exceptions.ExceptionCantEjectDevice;
import com.galretia.exceptions.ExceptionCantFormatDevice;
import com.galretia.exceptions.ExceptionCantSyncFile;
import com.galretia.exceptions.ExceptionInterrupt;
import com.galretia.interfaces.IDeviceInstance;
import com.galretia.interfaces.ProgressIndicator;
import com.galretia.persistentmodel.AllRepositories;
import com.galretia.persistentmodel.DeviceInstance;
import com.galretia.persistentmodel.medias.MediaReference;
import com.galretia.persistentmodel.medias.VideoMediaReference;
import com.galretia.utils.IPodHelper;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.MessageInfo;
import com.galretia.utils.MessageStack;

import java.util.HashMap;

public final class SyncIPod implements ISynchronizer {

	@Override
	public void addConfFile(IDeviceInstance instance) {
		//NA

	}
	
	@Override
	public void applyTransportParameters(IDeviceInstance device,
			HashMap<String, String> params) {
		//NA
	}

	@Override
	public boolean changeDisk(IDeviceInstance instance, int diskNum) {
		//NA
		return false;
	}

	@Override
	public void eject(IDeviceInstance instance) throws ExceptionCantEjectDevice {
		IPodHelper.eject();
	}

	@Override
	public boolean fileExist(IDeviceInstance instance, PlayListTrack track) {
		//TODO Implement
		return false;
	}

	@Override
	public IFile[] getRoots(IDeviceInstance instance) {
		String p = IPodHelper.getCurrentIPod();
		if (p != null) {
			// The current iPod's name becomes the single root, built with the flag true.
			IPodFile pf = new IPodFile(true);
			pf.setName(p);
			IPodFile[] IPodFiles = new IPodFile[1];
			IPodFiles[0] = pf;
			return IPodFiles;
		}
		// Returns null rather than an empty array when there is no current iPod, so callers must
		// check for null.
		return null;
	}

	@Override
	public void format(IDeviceInstance instance, ProgressIndicator indicator, String type)
			throws ExceptionCantFormatDevice {
		//for the moment we do nothing
	}

	@Override
	public long getFreeSpace(IDeviceInstance instance) {
		//TODO add some cache here
		return IPodHelper.getFreeSpace();
	}

	@Override
	public long getTotalSpace(IDeviceInstance instance) {
		//TODO add some cache here
		return IPodHelper.getTotalSpace();
	}

	@Override
	public boolean hasConfFile(IDeviceInstance instance) {
		return false;
	}

	@Override
	public boolean isConfigured(IDeviceInstance instance) {
		return true;
	}

	@Override
	public boolean isReadyToSynchronize(IDeviceInstance instance) {
			return IPodHelper.isCurrentIPodConnected();
	}

	@Override
	public boolean transfer(IDeviceInstance inst, PlayListTrack track)
			throws ExceptionCantSyncFile {
		
		// Holds whichever exception ends the attempt, a sync failure or an interruption, so the
		// finally block reports it once; it stays null on success.
		GalreTiaException ecf = null;

		boolean bResult = false;
		ProgressIndicator pi = track.getProgressIndicator();
		try {
			//report progress and check for a user interruption
			if (pi != null) {
				// Reports 0 before anything is sent, then checks for an interruption, so a
				// cancelled track is never added.
				pi.progress(1048576, 0, 1);
				if (pi.isInterrupted()) {
					throw new ExceptionInterrupt();
				}
			}
			
			MediaReference mr = track.getMediaReference();
			// The duration is multiplied as a long, so 215 is passed as 215000L. The media kind is
			// video for a VideoMediaReference and audio otherwise, and the boolean before it
			// carries the same test.
			bResult = IPodHelper.addFile(mr.getPath(), mr.getArtist(), mr.getAlbum(), mr.getTitle(), mr.getGenre(), mr.getDuration() * 1000L, mr.getTrackNum(), mr instanceof VideoMediaReference, mr instanceof VideoMediaReference ? "video" : "audio");
			//let's check the result
			if (!bResult) {
				// The exception is stored in ecf before the throw because the catch below handles
				// only ExceptionInterrupt. This failure leaves the method to the caller, but the
				// finally block still logs it first.
				ExceptionCantSyncFile ecsf = SyncUtils.newCantSyncFileException(null, mr.getPath());
				ecsf.fillInStackTrace();
				ecf = ecsf;
				throw ecsf;
			}

			//check for a user interruption and report progress
			if (pi != null) {
				// This second check comes after the add, so the file may already be on the device
				// while the track is still reported as interrupted and false is returned.
				if (pi.isInterrupted()) {
					throw new ExceptionInterrupt();
				}
				pi.progress(1048576, 100, 4);
			}

		} catch (ExceptionInterrupt ei) {
			ecf = ei;
			// An interruption is swallowed: it gets a localized user text and code ERR-DD-INT001,
			// and the method returns false instead of throwing.
			String userInfo = LocaleMessageManager.getInstance().getMessage("$err.SyncInterrupt");
			ei.setMessageInfo(new MessageInfo(2, "ERR-DD-INT001", "$err.UserInterrupt", userInfo));
			ei.fillInStackTrace();
			bResult = false;
		} finally {
			// Runs for both kinds of failure. The exception goes to the global MessageStack and to
			// the track's indicator, followed by a last progress report with flag 12 instead of
			// the 4 used on success.
			if (ecf != null) {
				MessageStack.getInstance().addException(ecf);
				if (pi != null) {
					pi.addException(ecf);
					pi.progress(1048576, 100, 12);
				}
			}
		}

		return bResult;
	}

	public boolean transferPlayList(IDeviceInstance instance, PlayList list) {
		//NA
		return false;
	}

	@Override
	public boolean writePlayListFile(IDeviceInstance instance, PlayList list) {
		//NA
		return false;
	}

	@Override
	public boolean removePlayList(IDeviceInstance instance, PlayList p) {
		//NA
		return false;
	}
	
	@Override
	public boolean removePlayListFile(IDeviceInstance instance, String fileName) {
		//NA
		return false;
	}

	@Override
	public boolean hasPlaylistSynchronized(IDeviceInstance device, String playList) {
		//NA
		return false;
	}

	@Override
	public boolean hasItemSynchronized(IDeviceInstance device, MediaReference mr) {
		//NC
		return false;
	}

	@Override
	public boolean remove(IDeviceInstance instance, PlayListTrack pTrack) {
		//retrieve the current artist, album and title
		MediaReference mr = pTrack.getMediaReference();
		return IPodHelper.deleteFile(mr.getArtist(), mr.getAlbum(), mr.getTitle());
	}

	@Override
	public void flushCache(IDeviceInstance instance) {
		//NYI
	}

	@Override
	public boolean updateDataDir(IDeviceInstance trInst, String newDataDir) {
		//force to true
		return true;
	}

	@Override
	public IDeviceInstance findFirst(DeviceFormat dft) {
		//TODO cache it
		IDeviceInstance dec = null;
		// Only a device format whose transport list contains IPOD starts a lookup; a null format
		// yields null without calling the helper.
		if ((dft != null) && (dft.getTransports().contains("IPOD"))) {
			dec = findMe();
		}
		return dec;
	}

	@Override
	public boolean findMe(IDeviceInstance instance, String datadir) {
		// Answers true whenever the helper sees any iPod; the given instance and data directory
		// are not compared.
		return (IPodHelper.getIpod() != null);
	}

	@Override
	public IDeviceInstance findMe() {
		if (IPodHelper.getIpod() != null) {

            // simulates a "ANY" ID for an deviceInstance.
			DeviceInstance di = new DeviceInstance(AllRepositories.getInstance());
			di.setId("ANY");

			// Records the helper's USB information for the current iPod on the new instance.
			di.setCurrentVidPid(IPodHelper.getCurentIpodUSBInfo());
			// Transport ID
			di.setTransportId("IPOD");
			//validate and settle the data dir
			if (di.updateTransportDataDir(null)) {
				// The instance is returned only when updateTransportDataDir(null) succeeds;
				// otherwise the result is null, as it is when no iPod is present.
				return di;
			}
		}
		return null;
	}
}
