/*
 * Describes one file or folder on a WinCE device as plain fields (name, path, size, date,
 * directory flag) that callers fill through set and setPath, and turns every file operation into a
 * static WinCELib call on the stored path or on this object. A successful copy or folder creation
 * returns a fresh WinCEFile built from the known values; a successful move rewrites this object's
 * path, and any failed operation returns null.
 */
package com.galretia.datadispatcher;

import com.galretia.interfaces.ProgressIndicator;
import com.galretia.userinterface.devicepane.FilesTask.AbstractFilesTask;
import com.galretia.utils.DateHelper;
import com.galretia.utils.WinCELib;

import java.text.ParseException;
import java.util.Date;

/**
 * A base class to represent a file in a WindowsCE environment.
 * 
 * 
 */
public final class WinCEFile implements IFile {

    /**
     * Until setPath is called the path is an empty string, so every WinCELib call made before that
     * works on an empty path.
     */
    private String strName = "";
    private String strPath = "";
    private long lSize = 0;
    private Date lDate = null;
    private boolean bDir = false;

    /**
     * Constructor
     */
    public WinCEFile() {
	// no need of parent anyway
    }

    /**
     * 
     * @see com.galretia.datadispatcher.IFile#getHiddenPaths()
     */
    public String[] getHiddenPaths() {
        return null;
    }

    /**
     * 
     * @see com.galretia.datadispatcher.IFile#setHiddenPaths(String[])
     */
    public void setHiddenPaths(String[] hiddenPaths) {
    }

    /**
     * 
     * @see com.galretia.datadispatcher.IFile#set(String, long, String, boolean)
     */
    public void set(String strName, long lSize, String lastModified, boolean bDir) {
	// The path is left untouched here, so objects built with set also need setPath before any
	// listing, copy or delete.
	this.strName = strName;
	this.lSize = lSize;
	this.bDir = bDir;
	if (lastModified != null) {
	    try {
		// A date that cannot be parsed prints its stack trace and leaves lastModified null, so the
		// other fields are still set.
		lDate = DateHelper.parseISO8601(lastModified);
	    } catch (ParseException e) {
		e.printStackTrace();
		lDate = null;
	    }
	} else {
	    lDate = null;
	}
    }

    /**
     * Set the path of the object
     * 
     * @param value
     */
    public void setPath(String value) {
	strPath = value;
    }

    /**
     * @see com.galretia.datadispatcher.IFile#copy(com.galretia.datadispatcher.IFile,
     *      ProgressIndicator, boolean)
     */
    public IFile copy(IFile to, ProgressIndicator m_ProgressIndicator,
	    boolean goDownRecursive) {
	// The destination must be a WinCEFile or the cast throws ClassCastException.
	boolean bResult = WinCELib.copyFile(this, (WinCEFile)to,
	        null);

	if (bResult) {
	    WinCEFile f = new WinCEFile();
	    // The result takes name, size and directory flag from this file but has no date, and its
	    // path is the destination's absolute path as given, with no name appended.
	    f.set(this.getName(), this.length(), null, this.isDirectory());
	    f.setPath(to.getAbsolutePath());
	    return f;
	} else {
	    return null;
	}
    }

    /**
     * @see com.galretia.datadispatcher.IFile#copy(com.galretia.datadispatcher.IFile,
     *      FilesTask.AbstractFilesTask)
     */
	public IFile copy(IFile to, AbstractFilesTask m_ProgressIndicator) {
		boolean bResult = WinCELib
				.copyFile(this, (WinCEFile) to, m_ProgressIndicator);
		if (bResult) {
			WinCEFile f = new WinCEFile();
			f.set(this.getName(), this.length(), null, this.isDirectory());
			f.setPath(to.getAbsolutePath());
			return f;
		} else {
			return null;
		}
	}

    /**
     * @see com.galretia.datadispatcher.IFile#createNewFolder(String)
     */
    public IFile createNewFolder(String name) {
	// The child path joins with a backslash, so "\\Music" and "Rock" give "\\Music\\Rock"; the
	// returned object is a directory of size 0 with no date.
	boolean bResult = WinCELib.createFolder(this.getAbsolutePath() + "\\"
	        + name);

	if (bResult) {
	    WinCEFile f = new WinCEFile();
	    f.set(name, 0, null, true);
	    f.setPath(this.getAbsolutePath() + "\\" + name);
	    return f;
	} else {
	    return null;
	}
    }

    /**
     * @see com.galretia.datadispatcher.IFile#delete(FilesTask.AbstractFilesTask)
     */
    public boolean delete(
	    AbstractFilesTask m_ProgressIndicator) {
	return WinCELib.deleteFile(this.getAbsolutePath(), false, this
	        .isDirectory());
    }

    /**
     * @see com.galretia.datadispatcher.IFile#getAbsolutePath()
     */
    public String getAbsolutePath() {
	return strPath;
    }

    /**
     * @see com.galretia.datadispatcher.IFile#getName()
     */
    public String getName() {
	return strName;
    }

    /**
     * @see com.galretia.datadispatcher.IFile#isDirectory()
     */
    public boolean isDirectory() {
	return bDir;
    }

    /**
     * @see com.galretia.datadispatcher.IFile#isHidden()
     */
    public boolean isHidden() {
	// Always false; getHiddenPaths likewise returns null, so nothing on this transport is reported
	// as hidden.
	return false;
    }

    /**
     * @see com.galretia.datadispatcher.IFile#lastModified()
     */
    public Date lastModified() {
	return lDate;
    }

    /**
     * @see com.galretia.datadispatcher.IFile#length()
     */
    public long length() {
	return lSize;
    }

    /**
     * @see com.galretia.datadispatcher.IFile#listFiles()
     */
    public IFile[] listFiles() {
	return (listFiles(false));
    }

    /**
     * @see com.galretia.datadispatcher.IFile#listFiles(boolean)
     */
    public IFile[] listFiles(boolean bFileFilter) {
	// A plain file yields null rather than an empty array, so callers must null-check the result
	// of all three listing methods.
	IFile[] files = null;
	if (isDirectory()) {
	    // The last two flags pick folders and files: listFolders passes true,false and
	    // listOnlyFiles false,true, while this passes true,true to get both.
	    files = WinCELib.listFiles(this.getAbsolutePath(), bFileFilter,
	            true, true);
	} else {
	    files = null;
	}
	return files;
    }

    /**
     * @see com.galretia.datadispatcher.IFile#listFolders()
     */
    public IFile[] listFolders() {
	IFile[] files = null;
	if (isDirectory()) {
	    files = WinCELib.listFiles(this.getAbsolutePath(), false, true,
	            false);
	} else {
	    files = null;
	}
	return files;
    }

    /**
     * @see com.galretia.datadispatcher.IFile#listOnlyFiles()
     */
    public IFile[] listOnlyFiles() {
	IFile[] files = null;
	if (isDirectory()) {
	    files = WinCELib.listFiles(this.getAbsolutePath(), false, false,
	            true);
	} else {
	    files = null;
	}
	return files;
    }

    /**
     * @see com.galretia.datadispatcher.IFile#move(IFile,
     *      FilesTask.AbstractFilesTask)
     */
    public IFile move(IFile to,
	    AbstractFilesTask m_ProgressIndicator) {
	boolean bResult = WinCELib.moveFile(this, (WinCEFile) to,
	        this.isDirectory(), m_ProgressIndicator);

	if (bResult) {
	    // successful move : update of the path
	    this.setPath(to.getAbsolutePath() + "\\" + this.getName());

	    return (this);
	} else {
	    // unsuccessful move : keep the same path and returns null
	    return (null);
	}
    }

    /**
     * Always reports failure without contacting the device.
     */
    public boolean rename(String newName) {
        return false;
    }
}
