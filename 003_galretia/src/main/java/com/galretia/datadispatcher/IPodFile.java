/*
 * Stands for either the iPod root folder or a single iPod track, seen through IFile. A directory
 * instance gets its listing from IPodHelper.getAllFiles. A track instance holds name, artist,
 * album, title, size and media type, all filled in through setters after it is built. delete hands
 * the artist/album/title triple to IPodHelper.deleteFile. Renaming, copying, moving, creating
 * folders, dates and hidden paths are not supported, so those methods return false or null, or do
 * nothing.
 */
package com.galretia.datadispatcher;

import com.galretia.interfaces.ProgressIndicator;
import com.galretia.userinterface.devicepane.FilesTask.AbstractFilesTask;
import com.galretia.utils.IPodHelper;

import java.util.Date;

/**
 * This objects helps browsing the content of an Ipod hard disk.<br>
 * It provides several methods allowing to interogate the Ipod resources in the same maner than traditional java.io.file object
 */
public final class IPodFile implements IFile
{
    private String   name;
    private String   artist;
    private String   album;
    private String   title;
    /**
     * Stays 0 until setLength is called; nothing in this class measures the track.
     */
    private long     size;
    /**
     * Fixed by the constructor; no setter exists, so an instance never changes between folder and
     * track.
     */
    private boolean  directory = false;
    private String   mediaType = null;

    //-----------------------------------------------------------------------------------------------------------------

    /**
     * creates the IPodFile object and sets its type (structural or final)
     * @param directory : to initialize the object either as a directory or a resource.
     */
    public IPodFile(boolean directory)
    {
        // true gives the root whose listFiles returns every track; false gives a track whose list
        // methods return null.
        this.directory = directory;
    }

    //-----------------------------------------------------------------------------------------------------------------

    public boolean delete(AbstractFilesTask filesTask)
    {
        // The task argument is ignored, so no progress is reported. The track is found only by
        // artist, album and title, so those setters must have run first; the name plays no part.
        return IPodHelper.deleteFile(artist,album,title);
    }

    //-----------------------------------------------------------------------------------------------------------------

    public boolean rename(String name)
    {
        // Renaming is not supported: the result is always false and the name stays as it is.
        return false;
    }

    //-----------------------------------------------------------------------------------------------------------------

    public IFile createNewFolder(String folderName)
    {
        // There is no folder hierarchy to add to, so null is returned, which callers read as
        // failure.
        return null;
    }

    //-----------------------------------------------------------------------------------------------------------------

    /**
     * return its value
     * @return the size set through setLength
     */
    public long length()
    {
        // Returns 0 for a track whose setLength was never called, and for the root folder.
        return size;
    }

    //-----------------------------------------------------------------------------------------------------------------

    public Date lastModified()
    {
        // No modification date is kept, so callers must handle null here, unlike JavaFile, which
        // always builds a Date.
        return null;
    }

    //-----------------------------------------------------------------------------------------------------------------

    public boolean isHidden()
    {
        // Never hidden, so filtering on isHidden keeps every iPod entry.
        return false;
    }

    //-----------------------------------------------------------------------------------------------------------------

    public IFile copy(IFile destination, AbstractFilesTask filesTask)
    {
        // Nothing is copied; null is the same failure result JavaFile returns when a copy does not
        // happen.
        return null;
    }

    //-----------------------------------------------------------------------------------------------------------------

    public IFile move(IFile destination, AbstractFilesTask filesTask)
    {
        // The track stays where it is and null signals that no move took place.
        return null;
    }

    //-----------------------------------------------------------------------------------------------------------------

    public IFile copy(IFile destination, ProgressIndicator progressIndicator, boolean withForceFileWriting)
    {
        return null;
    }

    //-----------------------------------------------------------------------------------------------------------------

    public String getAbsolutePath()
    {
        // Without a path hierarchy the name serves as the path, so this is null until setName is
        // called.
        return getName();
    }

    //-----------------------------------------------------------------------------------------------------------------

    /**
     * 
     * @return the name set through setName
     */
    public String getName()
    {
        return name;
    }

    //-----------------------------------------------------------------------------------------------------------------

    /**
     * returns the value given to the constructor.<br>
     * According to its value, this object may be interogated using one of the listFiles... methods
     * @return true if it is a directory.
     */
    public boolean isDirectory()
    {
        return directory;
    }

    //-----------------------------------------------------------------------------------------------------------------

    public void setHiddenPaths(String[] hiddenPaths)
    {
    }

    //-----------------------------------------------------------------------------------------------------------------

    public IFile[] listFiles()
    {
        // Only the directory instance lists anything, and it always gets the complete track set
        // from IPodHelper. A track instance returns null, the same value JavaFile gives when there
        // is nothing to list.
        if (directory)
            return IPodHelper.getAllFiles();
        else
            return null;
    }

    //-----------------------------------------------------------------------------------------------------------------

    public IFile[] listOnlyFiles()
    {
        // Same result as listFiles, because the iPod listing holds no folders to leave out.
        if (directory)
            return IPodHelper.getAllFiles();
        else
            return null;
    }

    //-----------------------------------------------------------------------------------------------------------------

    public IFile[] listFolders()
    {
        return null; // no sub directory on the Ipod.
    }

    //-----------------------------------------------------------------------------------------------------------------

    public void setName(String name)
    {
        // This value also becomes the absolute path, since getAbsolutePath returns getName.
        this.name = name;
    }

    //-----------------------------------------------------------------------------------------------------------------

    public void setArtist(String artist)
    {
        // Artist, album and title together are the key that delete sends to IPodHelper.deleteFile.
        this.artist = artist;
    }

    //-----------------------------------------------------------------------------------------------------------------

    public void setAlbum(String album)
    {
        this.album = album;
    }

    //-----------------------------------------------------------------------------------------------------------------

    public void setTitle(String title)
    {
        this.title = title;
    }

    //-----------------------------------------------------------------------------------------------------------------

    public String getArtist()
    {
        return artist;
    }

    //-----------------------------------------------------------------------------------------------------------------

    public String getAlbum()
    {
        return album;
    }

    //-----------------------------------------------------------------------------------------------------------------

    public String getTitle()
    {
        return title;
    }

    //-----------------------------------------------------------------------------------------------------------------

    public void setLength(long size)
    {
        // The only way to give a track a size; length() reports whatever is stored here.
        this.size = size;
    }

    //-----------------------------------------------------------------------------------------------------------------

    /**
     * @return the media type of this file, or null if none was set
     */
    public String getMediaType() 
    {
      return mediaType;
    }

    //-----------------------------------------------------------------------------------------------------------------
    
    /**
     * @param mediaType the media type of this file
     */
    public void setMediaType(String mediaType) 
    {
      this.mediaType = mediaType;
    }

    //-----------------------------------------------------------------------------------------------------------------

}
