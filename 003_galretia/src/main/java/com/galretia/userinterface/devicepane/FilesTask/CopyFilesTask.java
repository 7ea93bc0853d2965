/*
 * Copies the source files into a destination, choosing the method from the storage kind of the
 * first source and of the destination. Same-kind pairs copy file by file, local-to-MTP copies go
 * through MTPLib, and any other pair copies nothing. Copies that succeed are collected in the
 * shared vector of files.
 */
package com.galretia.userinterface.devicepane.FilesTask;

import com.galretia.datadispatcher.IFile;
import com.galretia.datadispatcher.JavaFile;
import com.galretia.datadispatcher.MTPFile;
import com.galretia.datadispatcher.WinCEFile;
import com.galretia.utils.MTPLib;

/**
 * Implementation of a copy task.
 */
public final class CopyFilesTask extends AbstractFilesTask
{
    /**
     * Constructor
     * 
     * @param files
     *        Array of source files.
     * @param destFile
     *        Destination file.
     */
    public CopyFilesTask(IFile[] files, IFile destFile)
    {
        super(files, destFile);
    }

    @Override
    protected void doOperation()
    {
        IFile[] filesSrc = getFiles();
        if (filesSrc == null)
        {
            return;
        }

        IFile destFile = getDestFile();

        // The maximum is the recursive count from the constructor, so a folder holding two files
        // counts 3.
        setProgressMax(getFilesCount());
        progress(0, 0, 2);

        if ((filesSrc[0] instanceof MTPFile && destFile instanceof MTPFile) || (filesSrc[0] instanceof JavaFile && destFile instanceof JavaFile) || (filesSrc[0] instanceof WinCEFile && destFile instanceof WinCEFile))
        {
            for (int i = 0; i < filesSrc.length; i++)
            {
                // Checked only between top-level sources, so copies already made stay in the
                // vector.
                if (isInterrupted())
                {
                    break;
                }

                IFile srcFile = filesSrc[i];
                if (srcFile != null)
                {
                    IFile newFile = srcFile.copy(destFile, this, false);
                    if (newFile != null)
                    {
                        getVFiles().add(newFile);
                    }
                }
            }
        }
        else if (filesSrc[0] instanceof JavaFile && destFile instanceof MTPFile)
        {
            MTPLib.copyJavaFilesToMTPDevice(filesSrc, destFile, getVFiles(), this, true);
        }

        // Reached for any kind pair, even one that copied nothing.
        progress(0, 100, 5);
    }
}
