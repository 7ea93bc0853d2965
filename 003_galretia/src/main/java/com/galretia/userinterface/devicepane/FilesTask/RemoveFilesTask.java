/*
 * Deletes each non-null source, passing itself to the delete call, and gathers the files that
 * report success in the shared vector; an interrupt stops the loop before the next file.
 */
package com.galretia.userinterface.devicepane.FilesTask;

import com.galretia.datadispatcher.IFile;

/**
 * Implementation of a move to trash task.
 */
public final class RemoveFilesTask extends AbstractFilesTask
{
    /**
     * Constructor
     * 
     * @param files
     *        Array of source files.
     */
    public RemoveFilesTask(IFile[] files)
    {
        super(files, null);
    }

    @Override
    public void doOperation()
    {
        IFile[] srcFiles = getFiles();
        if (srcFiles == null)
        {
            return;
        }

        // Progress is bounded by the recursive count, where a folder counts once plus its
        // contents.
        setProgressMax(getFilesCount());
        progress(0, 0, 2);

        for (int i = 0; i < srcFiles.length; i++)
        {
            if (isInterrupted())
            {
                break;
            }

            IFile file = srcFiles[i];
            if (file != null)
            {
                if (file.delete(this))
                {
                    getVFiles().add(file);
                }
            }
        }

        progress(0, 100, 5);
    }
}
