package com.galretia.datadispatcher;

import com.galretia.interfaces.ProgressIndicator;
import com.galretia.userinterface.devicepane.FilesTask.AbstractFilesTask;
import com.galretia.utils.DateHelper;
import com.galretia.utils.MTPLib;

import java.text.ParseException;
import java.util.Date;

/**
 * This class represents a file in MTP
 */
public final class MTPFile implements IFile {

	/**
	 * Fields hold only what set() or setId() stored; the device object is addressed by nId.
	 */
	private String strName = "";
	private long lSize = 0;
	private Date lDate = null;
	private boolean bDir = false;
	private int nId;

	public void set(String str, long size, String date, boolean dir, int id) {
		strName = str;
		lSize = size;
		bDir = dir;
		nId = id;
		// A null or unparsable date leaves lastModified() returning null.
		if (date != null) {
			try {
				lDate = DateHelper.parseISO8601(date);
			} catch (ParseException e) {
				e.printStackTrace();
				lDate = null;
			}
		} else {
			lDate = null;
		}
	}

	public String getName() {
		return strName;
	}

	public boolean getDirectory() {
		return bDir;
	}

	public int getId() {
		return nId;
	}

	public void setId(int id) {
		nId = id;
	}

	// ////////////// INTERFACE IFILE IMPLEMENTATION ////////////////////////

	public String getAbsolutePath() {
		// Objects here are reached through their id, so there is no path to return.
		return null;
	}

	public boolean delete(AbstractFilesTask filesTask) {
		return MTPLib.deleteFile(nId, filesTask);
	}

	public boolean isDirectory() {
		return bDir;
	}


	public boolean isHidden() {
		//always false here
		return false;
	}

	public Date lastModified() {
		return lDate;
	}

	public long length() {
		return lSize;
	}

	public MTPFile[] listFiles() {
		return listFiles(false);
	}
	
	/**
	 * the filterHidden flag is ignored
	 */
	public MTPFile[] listFiles(boolean filterHidden) {
		return MTPLib.listFiles(nId);
	}
	
	/**
	 * return the folders list only without file.
	 */
	public IFile[] listFolders() {
		return MTPLib.listFolders(nId);
	}
	
	/**
	 * return the file list only without folders.
	 */
	public IFile[] listOnlyFiles() {
		return MTPLib.listFilesOnly(nId);
	}

	/**
	 * Rename this file as specified.
	 * 
	 * @param newName
	 */
	public boolean rename(String newName) {
		// The local name changes only after the device reports the rename succeeded.
		if (MTPLib.renameFile(nId, newName)) {
			strName = newName;
			return true;
		}
		return false;
	}

	/***
	 * move the current file to the destination folder
	 * 
	 * @param destination
	 * @param atask to set a progress message while transfering files
	 * @return this file with its new id, or null on failure
	 */
	public IFile move(IFile destination, AbstractFilesTask atask) {
		int tid = -1;

		// See if it's a file or a directory and move it properly.
		if (isDirectory()) {
			// Destination must be an MTPFile; any other IFile throws ClassCastException.
			tid = MTPLib.moveFolder(this, (MTPFile) destination, atask);
		} else {
			tid = MTPLib.moveFile(this, (MTPFile) destination, atask);
		}

		// we succeeded
		if (tid > -1) {
			// Move keeps this object but replaces its id with the one returned; -1 marks failure.
			setId(tid);
			return this;
		}
		else {
			return null;
		}
	}

	public IFile copy(IFile destination, AbstractFilesTask filesTask) {
		int nId2 = -1;

		// See if it's a file or a directory and copy it right.
		if (isDirectory()) {
			nId2 = MTPLib.copyFolder(this, (MTPFile) destination, false, filesTask);
		} else {
			nId2 = MTPLib.copyFile(this, (MTPFile) destination, filesTask);
		}

		// we succeeded
		if (nId2 > -1) {
			MTPFile result = new MTPFile();
			// The copy gets the same name and size but no date.
			result.set(getName(), length(), null, isDirectory(), nId2);
			return result;
		}
		return null;
	}

	public IFile createNewFolder(String name) {
		int id = MTPLib.createNewFolder(name, getId());
		if (id > 1) {
			MTPFile f = new MTPFile();
			f.set(name, 0, null, true, id);
			return f;
		}
		return null;
	}

	/**
	 * Neither the indicator nor deleteSrc is passed on; MTPLib gets a null task.
	 */
	public IFile copy(IFile destination, ProgressIndicator pi, boolean deleteSrc) {
		int nId2 = -1;

		// See if it's a file or a directory and copy it properly.
		if (isDirectory()) {
			nId2 = MTPLib.copyFolder(this, (MTPFile) destination, false, null);
		} else {
			nId2 = MTPLib.copyFile(this, (MTPFile) destination, null);
		}

		// we succeeded
		if (nId2 > -1) {
			MTPFile result = new MTPFile();
			result.set(getName(), length(), null, isDirectory(), nId2);
			return result;
		}
		return null;
	}

	public void setHiddenPaths(String[] paths) {
	}

}
