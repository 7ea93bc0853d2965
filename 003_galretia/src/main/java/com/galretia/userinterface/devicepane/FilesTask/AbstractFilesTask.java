package com.galretia.userinterface.devicepane.FilesTask;

import com.galretia.datadispatcher.IFile;
import com.galretia.userinterface.models.AbstractProgressTask;

import java.util.Vector;

/**
 * Abstract implementation of a file related task.
 */
public abstract class AbstractFilesTask extends AbstractProgressTask
{
    private IFile[] files = null;
    private IFile destFile = null;
    private int filesCount = 0;
    private int indexCurrentFile = 0;
    private Vector<IFile> vFiles = new Vector<IFile>();

    /**
     * Constructor
     */
    public AbstractFilesTask()
    {
        // This constructor leaves the source array null and the count 0, so the shown subclasses'
        // doOperation returns at once.
        destFile = null;
    }

    /**
     * Constructor
     * 
     * @param files
     *        Array of source files.
     * @param destFile
     *        Destination file.
     */
    public AbstractFilesTask(IFile[] files, IFile destFile)
    {
        this.files = files;
        this.destFile = destFile;
        // The count is taken once, from the tree as it is at construction. Subclasses use it as
        // the progress maximum.
        setFilesCount(computeFilesCount(files));
    }

    /**
     * Final, so subclasses vary only doOperation and every task runs through the same entry point.
     */
    @Override
    public final void execute()
    {
        doOperation();
    }

    /**
     * Counts every entry reachable from the array, and a directory counts itself plus all its
     * contents, recursively. Example: one folder holding two files, plus one loose file, gives 1 +
     * 2 + 1 = 4. A null or empty array gives 0.
     */
    private int computeFilesCount(IFile[] files)
    {
        if (files == null || files.length == 0)
        {
            return 0;
        }

        int count = 0;
        for (int i = 0; i < files.length; i++)
        {
            if (files[i].isDirectory())
            {
                count += 1 + computeFilesCount(files[i].listFiles());
            }
            else
            {
                count++;
            }
        }
        return count;
    }

    /**
     * 
     * @return Array of source files.
     */
    protected final IFile[] getFiles()
    {
        return files;
    }

    /**
     * 
     * @return Destination file.
     */
    protected final IFile getDestFile()
    {
        return destFile;
    }

    /**
     * 
     * @return Number of files.
     */
    protected final int getFilesCount()
    {
        return filesCount;
    }

    /**
     * 
     * @param count
     *        Number of files.
     */
    protected final void setFilesCount(int count)
    {
        this.filesCount = count;
    }

    /**
     * Adds to the count instead of replacing it. A negative value lowers it.
     */
    protected final void incFilesCount(int i)
    {
        this.filesCount += i;
    }

    /**
     * 
     * @return Index of the current file.
     */
    public final int getIndexCurrentFile()
    {
        return indexCurrentFile;
    }

    /**
     * Increment index of current file.
     */
    public final void incIndexCurrentFile()
    {
        indexCurrentFile++;
    }

    /**
     * 
     * @return Vector of files.
     */
    public final Vector<IFile> getVFiles()
    {
        return vFiles;
    }

    /**
     * Perform specific file operation (eg. copy file, move file to trash).
     */
    protected abstract void doOperation();
}
