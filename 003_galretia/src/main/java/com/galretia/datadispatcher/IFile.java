/*
 * Describes a file or folder that can be browsed, inspected, renamed, deleted, moved or copied.
 * Callers can work this way on device storage and local disks alike, passing a task or progress
 * indicator to follow long operations.
 */
package com.galretia.datadispatcher;

import com.galretia.interfaces.ProgressIndicator;
import com.galretia.userinterface.devicepane.FilesTask.AbstractFilesTask;

import java.util.Date;

public interface IFile
{
    IFile[] listFiles();

    IFile[] listFolders();

    IFile[] listOnlyFiles();

    boolean isDirectory();

    boolean isHidden();

    String getAbsolutePath();

    String getName();

    long length();

    Date lastModified();

    boolean rename(String name);

    boolean delete(AbstractFilesTask task);

    IFile move(IFile destination, AbstractFilesTask task);

    IFile copy(IFile destination, AbstractFilesTask task);

    IFile copy(IFile destination, ProgressIndicator progressIndicator, boolean withForceFileWriting);

    IFile createNewFolder(String folderName);

    /**
     * JavaFile uses these paths to drop matching entries from its listings, and IPodFile ignores
     * them.
     */
    void setHiddenPaths(String[] hiddenPaths);
}
