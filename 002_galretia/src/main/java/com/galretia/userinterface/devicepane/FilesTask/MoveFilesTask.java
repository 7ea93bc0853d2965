package com.galretia.userinterface.devicepane.FilesTask;

import com.galretia.datadispatcher.IFile;

/**
 * Implementation of a move task: each source file or folder is moved into the
 * destination folder; the moved files are kept in getVFiles().
 */
public final class MoveFilesTask extends AbstractFilesTask
{
    /**
     * Constructor
     * 
     * @param files
     *        Array of source files.
     * @param destFile
     *        Destination folder.
     */
    public MoveFilesTask(IFile[] files, IFile destFile)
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

        setProgressMax(getFilesCount());
        progress(0, 0, 2);

        for (int i = 0; i < filesSrc.length; i++)
        {
            if (isInterrupted())
            {
                break;
            }

            IFile srcFile = filesSrc[i];
            // a file is moved only within the same kind of storage
            if (srcFile != null && destFile != null && srcFile.getClass() == destFile.getClass())
            {
                IFile movedFile = srcFile.move(destFile, this);
                if (movedFile != null)
                {
                    getVFiles().add(movedFile);
                }
            }
        }

        progress(0, 100, 5);
    }
}
