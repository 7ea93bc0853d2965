/*
 * Implements the synchronizer contract for a Bluetooth transport by returning fixed answers and
 * keeping no state, so its methods can be called in any order. The query and transfer methods
 * report false, zero, null or an empty array. The exceptions are updateDataDir, which reports
 * true, and eject and format, which each throw a device exception that carries a message info.
 */
package com.galretia.datadispatcher;

import com.galretia.basetype.DeviceFormat;
import com.galretia.basetype.PlayList;
import com.galretia.basetype.PlayListTrack;
import com.galretia.exceptions.ExceptionCantEjectDevice;
import com.galretia.exceptions.ExceptionCantFormatDevice;
import com.galretia.interfaces.IDeviceInstance;
import com.galretia.interfaces.ProgressIndicator;
import com.galretia.persistentmodel.medias.MediaReference;
import com.galretia.utils.MessageInfo;

import java.util.HashMap;

public final class SyncBlueTooth implements ISynchronizer {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void applyTransportParameters(IDeviceInstance device,
			HashMap<String, String> params) {
	}

	@Override
	public void eject(IDeviceInstance instance) throws ExceptionCantEjectDevice {
        // The message info is attached before the throw so that whoever catches the exception gets
        // the level 2 entry with code ERR-DD-FSINFO001.
        ExceptionCantEjectDevice ece = new ExceptionCantEjectDevice();
        ece.setMessageInfo(new MessageInfo(2, "ERR-DD-FSINFO001", "Coming Soon"));
		throw ece;
		
	}

	@Override
	public void format(IDeviceInstance instance, ProgressIndicator pgInd, String type) throws ExceptionCantFormatDevice {
        // Uses the same code as eject, and the progress indicator and type are not read, so no
        // progress is reported before the throw.
        ExceptionCantFormatDevice ecfd = new ExceptionCantFormatDevice();
        ecfd.setMessageInfo(new MessageInfo(2, "ERR-DD-FSINFO001", "Coming Soon"));
		throw ecfd;
	}

	@Override
	public void addConfFile(IDeviceInstance instance) {
		
	}

	@Override
	public boolean hasConfFile(IDeviceInstance instance) {
		return false;
	}

	@Override
	public IFile[] getRoots(IDeviceInstance instance) {
		// Returns an empty array, not the null that SyncIPod.getRoots gives when no device is
		// found, so callers can loop over the result directly.
		return new IFile[0];
	}

	@Override
	public boolean fileExist(IDeviceInstance device, PlayListTrack track) {
		//TODO implement 
		return false;
	}

	@Override
	public boolean changeDisk(IDeviceInstance instance, int diskNum) {
		//NYI
		return false;
	}

	@Override
	public boolean transfer(IDeviceInstance instance, PlayListTrack pt) {
		//TODO implement the file transfer
		return false;
	}

	public boolean transferPlayList(IDeviceInstance dev, PlayList playList) {
		// only reports progress for each track, nothing is transferred
		for (PlayListTrack pt : playList.getTracks()) {
			// Null entries in the track list are skipped, and a track with no progress indicator
			// gets no report.
			if (pt != null) {
				// These are the same arguments SyncIPod.transfer sends after a successful add, so
				// each indicator ends in that state.
				if (pt.getProgressIndicator() != null)
					pt.getProgressIndicator().progress(1048576, 100, 4);
			}
		}
		// Returns false however many tracks were reported; an empty play list simply skips the
		// loop.
		return false;
	}

	@Override
	public boolean isConfigured(IDeviceInstance instance) {
		return false;
	}

	@Override
	public boolean isReadyToSynchronize(IDeviceInstance instance) {
		return false;
	}

	@Override
	public boolean remove(IDeviceInstance dev, PlayListTrack pTrack) {
		return false;
	}

	@Override
	public boolean removePlayList(IDeviceInstance dev, PlayList playList) {
		return false;
	}

	@Override
	public boolean hasPlaylistSynchronized(IDeviceInstance device, String playList) {
		return false;
	}

	@Override
	public boolean hasItemSynchronized(IDeviceInstance device, MediaReference mr) {
		return false;
	}

	@Override
	public long getFreeSpace(IDeviceInstance instance) {
		//NYI
		return 0;
	}

	@Override
	public long getTotalSpace(IDeviceInstance instance) {
		//NYI
		return 0;
	}

	@Override
	public void flushCache(IDeviceInstance instance) {
		//NYI
		
	}

	@Override
	public boolean updateDataDir(IDeviceInstance trInst, String newDataDir) {
		// This is the only boolean method here that answers true, so any new data directory is
		// accepted without being checked.
		return true;
	}

	@Override
	public boolean writePlayListFile(IDeviceInstance dev, PlayList playList) {
		//NYI
		return false;
	}

	@Override
	public boolean removePlayListFile(IDeviceInstance dev, String playList) {
		//NYI
		return false;
	}

	/**
	 * @see com.galretia.datadispatcher.ISynchronizer#findFirst(com.galretia.basetype.DeviceFormat)
	 */
	@Override
	public IDeviceInstance findFirst(DeviceFormat instance) {
		//NYI
		return null;
	}

	/**
	 * @see com.galretia.datadispatcher.ISynchronizer#findMe(com.galretia.interfaces.IDeviceInstance, java.lang.String)
	 */
	@Override
	public boolean findMe(IDeviceInstance instance, String datadir) {
		//NYI
		return false;
	}

	/**
	 * @see com.galretia.datadispatcher.ISynchronizer#findMe()
	 */
	@Override
	public IDeviceInstance findMe() {
		//NYI
		return null;
	}

}
