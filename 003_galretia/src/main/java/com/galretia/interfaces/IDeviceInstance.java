package com.galretia.interfaces;

import com.galretia.basetype.DeviceFormat;
import com.galretia.basetype.DeviceMediaConfig;
import com.galretia.basetype.MediaFileContainer;
import com.galretia.basetype.PlayList;
import com.galretia.basetype.PlayListTrack;
import com.galretia.exceptions.ExceptionCantSyncFile;
import com.galretia.persistentmodel.medias.MediaReference;
import com.galretia.utils.USBInfo;

import java.util.HashMap;

/**
 * This interface is used for all media Devices. An implementation of this interface allows to expose just what is
 * needed in regard to the various phases of the synchronization process, hiding all remaining complexity in each Device implementation.<br>
 * For each phase, the interface allows just the necessary parameters to be passed in. It, then, is up to the implementation
 * to perform whatever is needed to make the phase successful. Should some specific Device need something more in order to
 * execute one of those phases, the implementation should manage this on its own, since this shouldn't need any
 * additional input on artist's behalf. For instance, if the Device implementing this interface is Android, and needs to
 * resize an image before actually uploading it, nothing should be required the the implementation.
 */
public interface IDeviceInstance 
{
	/**
	 *	Return the identifier associated to this device Instance
	 */
	public String getId();

	/**
	 *	Return the media config object associated to this device Instance
	 */
	public DeviceMediaConfig getMediaConfig();

	/**
	 *	Return the device format object associated to this device Instance
	 */
	public DeviceFormat getDeviceFormat();

	/**
	 *	Return the file container object associated to the targetted media this device Instance
	 * @deprecated
	 */
	@Deprecated
	public MediaFileContainer getFileContainer();

	/**
	 * Return the suggested file name for the given MediaReference.<br>
	 * Specifying a MediaReference comes with a predefined set of rules regarding how the underlying 
	 * Device uses the MediaReference.<br>
	 * Some devices have a preferred identifying technique related to the medias multimedia details
	 * (i.e. the Artist field in an MP3 file); others have specific syntax. Some devices have a preference for
	 * using the "/" character instead of "\" or the other way around. This method should receive a MediaReference
	 * and, on the basis of that specification, will return a String indicating what would be the preferred file 
	 * name for that specific media to be saved within this Device.<br>
	 * Each device behind this interface takes the responsibility of implementing a meaningful algorithm related to
	 * the underlying Device specification(s).
	 */
	public String getFileNameOnDevice(MediaReference mediaReference);
	
	/**
	 * Takes a HashMap of string keys and values. The interface does not say whether the map is
	 * kept or copied, so callers should not rely on later changes being seen or ignored.
	 */
	public void setTransportParameters(HashMap<String, String> transportParameters);
	
	/**
	 * Read side of setTransportParameters; the interface does not say whether this may be null
	 * before any set call.
	 */
	public HashMap<String, String> getTransportParameters();
	
	/**
	 * Holds the USBInfo of the current connection; getCurrentVidPid returns it.
	 */
	public void setCurrentVidPid(USBInfo vidPid);
	
	public USBInfo getCurrentVidPid();

	/**
	 * This method is used to test if the connected Device is ready for this Device instance to start the 
	 * synchronization process. It should be used only after we are certain that the hosting device exists within the 
	 * current machine.
	 * @return true if ready to start.
	 */
	public boolean isReadyToSynchronize();

	/**
	 * This method needs to return true if the file for this given playlist track is found
	 * in the underlying Device. Given the file name provided by a PlayListTrack's rendered
	 * name, the implementation needs to translate that in the Device hierarchy, then search the
	 * Device based on the file name, within the applied media category's default path of that Device.<br>
	 * The Device hierarchy is not provided by the PlatLIstTrack, so, whatever is needed to find the
	 * place in the underlying Device is up to this method implementation. Same rule applies for the
	 * Devices' specifications regarding the subject of finding a file in a particular media category path.<br>
	 * Folders name for category (based on the general media category):
	 * <ul>
	 * <li><b>PLREADER</b>	=	Playlists</li>
	 * <li><b>TELREADER</b>	=	Podcasts</li>
	 * <li><b>ZINEREADER</b>	=	Magazines</li> 
	 * <li><b>MUSICREADER</b>	=	Music</li>
	 * <li><b>VIDEOREADER</b>	=	Videos</li>
	 * <li><b>IMAGEREADER</b>	=	Images</li>
	 * </ul>
	 * PlaylistTrack ONLY provides the rendered media type required to find the file in the Device.<br>
	 * 
	 * @param plt	The PlayListTrack to navigate
	 * @return	a boolean value
	 */
	public boolean fileExist(PlayListTrack plt);

	/**
	 * This method is needed by an instance of this interface, so the implementation would be able to initiate the
	 * transfer to the targeted Device, of the media file associated to the parameter received.<br>
	 * The PlaylistTrack parameter provides the reference to the media file.<br>
	 * Since all the necessary elements that lead a media to be transferred, including the multimedia tags, are provided by the 
	 * media object, delegating to a specialized "synchronizing Plugin" should also be possible.
	 * @param plt	The PlayListTrack to transfer to Device
	 */
	public void transfer(PlayListTrack plt)  throws ExceptionCantSyncFile;
	
	/**
	 * This method is needed by an instance of this interface, so the implementation would be able to initiate the
	 * removal from the targeted Device, of the media file associated to the parameter received.<br>
	 * Since all the necessary elements that lead a media to be removed, including the multimedia tags, are provided by the 
	 * media object, delegating to a specialized "synchronizing Plugin" should also be possible.
	 * @param plt the PlayListTrack to remove from the Device
	 */
	public void remove(PlayListTrack plt);


	/**
	 * writePlayListFile copy write a playlist file to playlist's folder.<br>
	 * The playlist file will be created inside the "playList" category folder.<br>
	 * <b>Important:</b> each time a playlist items order is changed, this method will need to be called again.  
	 * @param pl	PlayList and its related items
	 */
	public void writePlayListFile(PlayList pl);
	
	/**
	 * removePlayListFile removes the playlist specified.
	 * The playlist identifier is the same one as the one used to persist the PlayList itself, while running through 
	 * the program process, and is unique across the entire Dashboard.<br>
	 * The file name can take advantage of the playlist name, as long as it contains characters compatible with the
	 * file system in which we are interacting.
	 * @param name		Name of the playlist to be deleted
	 */
	public void removePlayListFile(String name);
	
	/**
	 * Localized display name; the interface defines no relation to getLocalizedBaseName.
	 */
	public String getLocalizedName();
	
	public String getLocalizedBaseName();
}
