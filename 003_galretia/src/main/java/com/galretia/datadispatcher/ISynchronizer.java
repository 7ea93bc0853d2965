package com.galretia.datadispatcher;

import com.galretia.basetype.DeviceFormat;
import com.galretia.basetype.PlayList;
import com.galretia.basetype.PlayListTrack;
import com.galretia.exceptions.ExceptionCantEjectDevice;
import com.galretia.exceptions.ExceptionCantFormatDevice;
import com.galretia.exceptions.ExceptionCantSyncFile;
import com.galretia.interfaces.IDeviceInstance;
import com.galretia.interfaces.ProgressIndicator;
import com.galretia.persistentmodel.medias.MediaReference;

import java.util.HashMap;

/**
 * These are operations a synchronizer performs on a device. Almost every method takes the
 * IDeviceInstance it acts on, so one synchronizer may serve several instances.
 */
public interface ISynchronizer 
{
    /**
     * Tokens that may appear in the device configuration files and are substituted with values
     * describing the synchronized media.<br>
     * <br>
     * NOTE : all those values are declared with a leading and a trailing "%" charactere.
     */
    public static final String SUBFOLDERTOKENALBUM      = "%ALBUM%";
    public static final String SUBFOLDERTOKENARTIST     = "%ARTIST%";
    public static final String SUBFOLDERTOKENPODCASTNAME= "%PODCASTNAME%";
    public static final String SUBFOLDERTOKENGENRE      = "%GENRE%";
    public static final String SUBFOLDERTOKENYEAR       = "%YEAR%";
    public static final String SUBFOLDERTOKENMONTH      = "%MONTH%";
    public static final String SUBFOLDERTOKENDAY        = "%DAY%";
    public static final String SUBFOLDERTOKENSYNCDATE   = "%SYNCDATE%";
    /**
     * This is the only value here without % delimiters.
     */
    public static final String SUBFOLDERUNKNOWN         = "Unknown";
    /**
     * These three tokens name local user folders rather than attributes of the media.
     */
    public static final String SUBFOLDERLOCALMYMUSIC    = "%MYMUSIC%";
    public static final String SUBFOLDERLOCALMYVIDEOS   = "%MYVIDEOS%";
    public static final String SUBFOLDERLOCALMYPICTURES = "%MYPICTURES%";
    /**
     * This token's name starts with TOKEN rather than SUBFOLDER.
     */
    public static final String TOKENPODCASTCONDITION    = "%ISPODCAST%";

    //-----------------------------------------------------------------------------------------------------------------

    /**
     * Tells whether the given track is already installed on the device.
     * @param deviceInstance : the interface descriptor of the requested device instance.
     * @param playListtrack  : the intrface descriptor of the requested track synchronized within the current device
     * @return : true if the file is already installed. false otherwise.
     */
    public boolean fileExist(
            final IDeviceInstance deviceInstance,
            final PlayListTrack playListtrack);

    //-----------------------------------------------------------------------------------------------------------------

    /**
     * will start the transfer corresponding to the given arguments.
     * @param deviceInstance : the interface descriptor of the requested device instance.
     * @param playListtrack  : the interface descriptor of the requested track to synchronize within the current device
     */
    public boolean transfer(
            final IDeviceInstance deviceInstance,
            final PlayListTrack playListtrack)
            throws ExceptionCantSyncFile;

    //-----------------------------------------------------------------------------------------------------------------

    /**
     * will remove the given file from the device.
     * @param deviceinstance : the interface descriptor of the requested device instance.
     * @param playListtrack  : the interface descriptor of the requested track to remove from the player.
     */
    public boolean remove(
            final IDeviceInstance deviceinstance,
            final PlayListTrack playListtrack);


    //-----------------------------------------------------------------------------------------------------------------

    /**
     * will remove the given playlist from the device.
     * @param deviceInstance : the interface descriptor of the requested synchronization target device.
     * @param playList       : the interface descriptor that has to be removed from the player
     */
    public boolean removePlayList(
            final IDeviceInstance deviceInstance,
            final PlayList playList);

    //-----------------------------------------------------------------------------------------------------------------

    /**
     * will write a playlist-file containing the given playlist description
     * @param deviceInstance : the interface descriptor of the requested synchronization target device.
     * @param playList : the interface descriptor that has to be synchronized
     */
    public boolean writePlayListFile(
            final IDeviceInstance deviceInstance, 
            final PlayList playList);
    //-----------------------------------------------------------------------------------------------------------------

    /**
     * will remove the given playlist-file from the device.
     * @param deviceInstance      : the interface descriptor of the requested synchronization target device.
     * @param playListTitle       : the title to match as the playlist title to removed
     */
    public boolean removePlayListFile(
            final IDeviceInstance deviceInstance,
            final String playListTitle);

    //-----------------------------------------------------------------------------------------------------------------

    /**
     * will return TRUE if the given target device is already configured to answer the synchronizer request
     * @param deviceInstance : the interface descriptor of the requested synchronization target device.
     * @return : true if already configured. false otherwise.
     */
    public boolean isConfigured(
            final IDeviceInstance deviceInstance);

    //-----------------------------------------------------------------------------------------------------------------

    /**
     * will return TRUE if the given target device is ready to receive data.
     * @param deviceInstance : the interface descriptor of the requested synchronization target device.
     */
    public boolean isReadyToSynchronize(
            final IDeviceInstance deviceInstance);


    //-----------------------------------------------------------------------------------------------------------------

    /**
     * Tells whether the given MediaReference has been synchronized on the device.
     * @param deviceInstance : the interface descriptor of the requested synchronization target device.
     * @param ref : the interface description of the searched media.
     * @return true if the given Mediareference has been synchronized. false otherwise.
     */
    public boolean hasItemSynchronized(
            final IDeviceInstance deviceInstance, 
            final MediaReference  ref);

    //-----------------------------------------------------------------------------------------------------------------

    /**
     * @param deviceInstance : the interface descriptor of the requested synchronization target device.
     * @return : the total space of the device
     */
    public long getTotalSpace(
            final IDeviceInstance deviceInstance);

    //-----------------------------------------------------------------------------------------------------------------

    /**
     * When available, will return the free space on the device
     * @return long
     */
    public long getFreeSpace(
            final IDeviceInstance deviceInstance);

    //-----------------------------------------------------------------------------------------------------------------

    /**
     * this will flush the internal cache if any presents
     * @param deviceInstance : the interface descriptor of the requested synchronization target device.
     */
    public void flushCache(
            final IDeviceInstance deviceInstance);

    //-----------------------------------------------------------------------------------------------------------------

    /**
     * ejects the given device.
     * @param deviceInstance : the interface descriptor of the requested synchronization target device.
     */
    public void eject(
            final IDeviceInstance deviceInstance) 
            throws ExceptionCantEjectDevice;

    //-----------------------------------------------------------------------------------------------------------------

    /**
     * format the given device with the given file system.
     * @param deviceInstance : the interface descriptor of the requested synchronization target device.
     * @param fileSystem     : the type of file system to use.
     * @param progressIndicator : notified of the progression when formatting the given device.
     */
    public void format(
            final IDeviceInstance deviceInstance, 
            final ProgressIndicator progressIndicator, 
            final String fileSystem) 
            throws ExceptionCantFormatDevice;

    //-----------------------------------------------------------------------------------------------------------------

    /**
     * adds the configuration file to the given device.
     * @param deviceInstance : the interface descriptor of the requested synchronization target device.
     */
    public void addConfFile(
            final IDeviceInstance deviceInstance);

    //-----------------------------------------------------------------------------------------------------------------

    /**
     * @param deviceInstance : the interface descriptor of the requested synchronization target device.
     * @return true if the given device has a configuration file. false otherwise.
     */
    public boolean hasConfFile(
            final IDeviceInstance deviceInstance);

    //-----------------------------------------------------------------------------------------------------------------

    /**
     * will give a representation of the roots the device exposes towards the computer.
     * @param deviceInstance : the interface descriptor of the requested synchronization target device.
     * @return : one or several file expressed with the IFile interface.
     */
    public IFile[] getRoots(
            final IDeviceInstance deviceInstance);

    //-----------------------------------------------------------------------------------------------------------------

    /**
     * changes the data folder used by the synchronizer on the given device.
     * @param deviceInstance : the interface descriptor of the requested synchronization target device.
     * @param pathDataDir    : the path of the new data folder.
     * @return true if the underlying dataFolder changed.
     */
    public boolean updateDataDir(
            final IDeviceInstance deviceInstance,
            final String pathDataDir);

     //-----------------------------------------------------------------------------------------------------------------
    
    /**
     * selects one of the disks of the device.
     * 
     * @param deviceInstance : the instance of the requested device.
     * @param value          : the logical number of the disk to which we want to switch to.
     * @return true if the device accepted the new configuration.
     */
    public boolean changeDisk(
            final IDeviceInstance deviceInstance,
            final int value);

    //-----------------------------------------------------------------------------------------------------------------

    /**
     * @param deviceInstance the device instance repesenting the given accessory
     * @param playListName the name of the playList
     * @return true if the device already contains a playlist named as expected. False otherwise
     */
    public boolean hasPlaylistSynchronized(
            final IDeviceInstance  deviceInstance,
            final String playListName);
    
    //-----------------------------------------------------------------------------------------------------------------

    /**
     * @return the deviceInstance handled by this synchronizer. 
     */
    public  IDeviceInstance findMe();
    
    //-----------------------------------------------------------------------------------------------------------------

    /**
     * return the first DeviceInstance matching the given format
     * @param deviceFormat the format to match
     * @return the first matching deviceInstance
     */
    public IDeviceInstance findFirst(DeviceFormat deviceFormat);

    //-----------------------------------------------------------------------------------------------------------------

    /**
     * return true if the given DeviceInstance matches the name 
     * @param deviceName the name to retrieve
     * @return true if the given deviceInstance matches the attributes
     */
    public boolean findMe(IDeviceInstance deviceInstance, String deviceName);

    //-----------------------------------------------------------------------------------------------------------------

    /**
     * Configure this synchronizer with the given properties
     * @param deviceInstance the interface of the given instance
     * @param parametersMap the transport parameters to apply
     */
    public void applyTransportParameters(IDeviceInstance deviceInstance,
    		HashMap<String, String> parametersMap);

    //-----------------------------------------------------------------------------------------------------------------
}
