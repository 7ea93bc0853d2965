/*
 * Represents one configured device: an id that must resolve to a DeviceFormat in the device
 * repository, the id of the chosen transport with its parameter map, a media configuration and the
 * current USBInfo. Setting the id pulls defaults from the DeviceFormat and from the matching
 * Transport, then overlays the format's own transport parameters. load rebuilds this state from a
 * Device XML element and save writes it back out. Most device operations look up the Transport for
 * the current transport id through AllRepositories on each call and forward to it, passing this
 * instance along.
 */
package com.galretia.persistentmodel;

import com.galretia.basetype.DeviceFormat;
import com.galretia.basetype.DeviceMediaConfig;
import com.galretia.basetype.MediaFileContainer;
import com.galretia.basetype.PlayList;
import com.galretia.basetype.PlayListTrack;
import com.galretia.complextype.InputParameter;
import com.galretia.datadispatcher.IFile;
import com.galretia.exceptions.ExceptionCantSyncFile;
import com.galretia.interfaces.IDeviceInstance;
import com.galretia.interfaces.IInputParameter;
import com.galretia.persistentmodel.medias.MediaReference;
import com.galretia.utils.FileHelper;
import com.galretia.utils.USBInfo;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Iterator;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 *	Instance of a device.
 */
public final class DeviceInstance implements IDeviceInstance {

	/**
	 * Element name shared with FavoriteDeviceRepository, which uses it as the tag for each stored
	 * entry.
	 */
	public static final String DEVICE = "Device";
	private static final String IDATTRIBUTE = "id";
	private static final String TRANSPORT = "Transport";
	private static final String PARAMETER = "Parameter";
	private static final String VALUEATTRIBUTE = "value";
	/**
	 * Matched as a prefix by isLocalComputer, so any id starting with it counts as the local
	 * computer.
	 */
	public static final String LOCAL_COMPUTER_DEVICE_ID = "dd_local_comp";
	
	private String id;
	private String transportId;
	/**
	 * Set by setTransportId when the id really changes and cleared by transportJustChanged, so a
	 * change is reported only once.
	 */
	private boolean transportChanged;
	/**
	 * Parameter values keyed by parameter id; key "7" holds the disk index read by getDiskIndex
	 * and written by setDiskIndex.
	 */
	private HashMap<String,String> transportParametersValue = new HashMap<String,String>();
	private DeviceMediaConfig mediaConfig = new DeviceMediaConfig();
	private AllRepositories allRepositories;

	/**
	 * Starts as an empty USBInfo, and setCurrentVidPid swaps in a new empty one on null, so the
	 * getter does not return null unless the copy constructor met a null source.
	 */
	private USBInfo currentVidPid = new USBInfo();
	

	public DeviceInstance(AllRepositories allRepositories) {
		this.allRepositories=allRepositories;
	}

	/**
	 * transportChanged is not copied, so a copy starts with no pending transport change; the
	 * parameter map is cloned so puts on the copy do not reach the source.
	 */
	public DeviceInstance(DeviceInstance copy) {
		this.allRepositories=copy.allRepositories;
		this.id = copy.id;
		this.transportId = copy.transportId;
		this.transportParametersValue = (HashMap<String,String>) copy.transportParametersValue.clone();
		this.mediaConfig = new DeviceMediaConfig(copy.mediaConfig);
		if (copy.currentVidPid!=null) this.currentVidPid = new USBInfo(copy.currentVidPid);
	}

	
	public String getId() {
		return this.id;
	}

	/**
	 * Resolves the new id against the device repository right away; an unknown id leaves id null
	 * and the other fields untouched.
	 */
	public void setId(String id) {
		this.id = id;
		this.loadDeviceDefaults();
	}

	/**
	 * Parameters are put over the existing map without clearing it, so keys not listed by the
	 * transport or the format survive a reload.
	 */
	private void loadDeviceDefaults() {
		DeviceFormat deviceFormat = this.getDeviceFormat();
		if (deviceFormat==null) {
			// Clearing id here is how callers such as load and
			// FavoriteDeviceRepository.initElement detect an unknown device.
			this.id=null;
			return;
		}
		mediaConfig = deviceFormat.getDefaultMediaConfig();
		this.transportId = deviceFormat.getDefaultTransportID();
		if (this.transportId!=null) {
			Transport transport = allRepositories.getTransportRepository().getTransport(this.transportId);
			if (transport!=null) {
				// Each transport parameter gets its default value first; the format's parameters
				// are merged afterwards and can override them.
				Iterator<IInputParameter> params = transport.getParameters();
				while (params.hasNext()) {
					IInputParameter p = params.next();
                    // Only a DLNA transport's "browsedir" parameters take a value from the
                    // parameter's own lookup map; every other parameter keeps its plain default.
                    if ((p.getUIType() != null) && (p.getUIType().equalsIgnoreCase("browsedir")) && transport.getId().equalsIgnoreCase(Transport.DLNA)) {
                        InputParameter udlnapath = (InputParameter)p;
                        HashMap<String,String> browsedic = udlnapath.initHashMap();
                        // The default is parsed and looked up in the map; on a hit the result with
                        // "DLNA" appended goes through ensureLastFSEP, and on a miss the raw
                        // default is stored instead.
                        String value = browsedic.get(udlnapath.parseValue(p.getDefaultValue()));
                        if(value != null) {
                            this.transportParametersValue.put(p.getId(), FileHelper.ensureLastFSEP(value + "DLNA"));
                        } else {
                            this.transportParametersValue.put(p.getId(), p.getDefaultValue());
                        }						
					} else {
						this.transportParametersValue.put(p.getId(), p.getDefaultValue());
					}
				}
			}
		}
		// We merge now the transport parameter of the DeviceFormat
		HashMap<String,String> transportParams = deviceFormat.getTransportParameters();
		if (transportParams!=null) {
			mergeTransportParameters(transportParams);
		}
	}

	/**
	 * Keys "1", "3", "6" and "7" are always written, using the format's value when it has one or
	 * else "true", "", "" and "0"; each transport in the repository, not only the selected one,
	 * then gets applyTransportParameters for this instance.
	 */
	private void mergeTransportParameters(HashMap<String, String> deviceTransportParams) {
			if (deviceTransportParams.get("1") == null)
				transportParametersValue.put("1","true");
			else
				transportParametersValue.put("1",deviceTransportParams.get("1"));

			if (deviceTransportParams.get("3") == null)
				transportParametersValue.put("3","");
			else
				transportParametersValue.put("3",deviceTransportParams.get("3"));

			if (deviceTransportParams.get("6") == null)
				transportParametersValue.put("6","");
			else
			    transportParametersValue.put("6",deviceTransportParams.get("6"));

			if (deviceTransportParams.get("7") == null)
				transportParametersValue.put("7","0");
			else
			    transportParametersValue.put("7",deviceTransportParams.get("7"));

			Iterator<Transport> transports = this.allRepositories.getTransportRepository().getTransports();
			while (transports.hasNext()) {
				Transport transport = transports.next();
					transport.applyTransportParameters(this, deviceTransportParams);
			}
	}
	
	public DeviceMediaConfig getMediaConfig() {
		return mediaConfig;
	}

	public void setMediaConfig(DeviceMediaConfig mediaConfig) {
		this.mediaConfig = mediaConfig;
	}

	public String getTransportId() {
		return transportId;
	}
	
	/**
	 * Comparing before assigning means setting the same id again does not raise the
	 * transportChanged flag.
	 */
	public void setTransportId(String id) {
		if (!id.equals(this.transportId))
			this.transportChanged=true;
		this.transportId=id;
	}

	/**
	 * The map is kept by reference, so later changes by the caller show up here and in save.
	 */
	public void setTransportParameters(HashMap<String, String> transportParameters) {
		this.transportParametersValue=transportParameters;
	}
	public HashMap<String, String> getTransportParameters() {
		return transportParametersValue;
	}
	
	/**
	 * setId lowercases the id and loads defaults first, so stored values below override the
	 * defaults rather than the other way round.
	 */
	public void load(Element e) {
		this.setId(e.getAttribute(IDATTRIBUTE).toLowerCase());
		if (this.id==null) return;

		NodeList transportList = e.getElementsByTagName(TRANSPORT);
		// With more than one Transport element, which getElementsByTagName counts at any depth,
		// loading stops here, leaving the defaults and skipping the media config.
		if (transportList.getLength()>1) {
			return;
		}
		if (transportList.getLength()==1) {
			Element transport = (Element)transportList.item(0);
			// The stored transport id is assigned directly, so it does not set transportChanged.
			this.transportId = transport.getAttribute(IDATTRIBUTE);
			
			NodeList paramList = transport.getElementsByTagName(PARAMETER);
			for (int i=0; i<paramList.getLength(); i++) {
				Element parameter = (Element)paramList.item(i);
				String key = parameter.getAttribute(IDATTRIBUTE);
				// A stored "vidpid" parameter is skipped, so the map does not take its value from
				// the file.
				if (!key.equals("vidpid")) {
					String value = parameter.getAttribute(VALUEATTRIBUTE);
					this.transportParametersValue.put(key, value);
				}
			}

		}
		// The media config is loaded from the same Device element after the transport has been
		// read.
		this.mediaConfig.load(e);
		
	}

	
	/**
	 * Writes the Device element, an optional Transport child with one Parameter per kept key, then
	 * the media config, escaping each id and value.
	 */
	public void save(OutputStreamWriter out) throws IOException {
		out.write("<"+DEVICE+" "+IDATTRIBUTE+"=\""+escapeXml(this.id)+"\">\n");
		if (this.transportId!=null) {
			out.write("<"+TRANSPORT+" "+IDATTRIBUTE+"=\""+escapeXml(this.transportId)+"\"");
			if (this.transportParametersValue.size()>0) {
				out.write(">\n");
				Iterator<String> iter = this.transportParametersValue.keySet().iterator();
				while (iter.hasNext()) {
					String key = iter.next();
					// A key is written if it ends in none of the listed suffixes, or if it starts
					// with the current transport id and ends in .AudioPath, .VideoPath or
					// .ImagePath; so "X.AudioPath" is kept only while transport "X" is selected.
					if ((!key.endsWith(".AudioPath")) &&
							(!key.endsWith(".VideoPath")) &&
							(!key.endsWith(".ImagePath")) &&
							(!key.endsWith(".PlaylistPath")) &&
							(!key.endsWith(".HiddenPath")) &&
							(!key.endsWith(".PlaylistFormat"))	&&
							(!key.endsWith(".FirmwareUpgrader")) &&
							(!key.endsWith(".vidpid")) ||
							(key.startsWith(this.transportId)&&(key.endsWith(".AudioPath") || key.endsWith(".VideoPath") || key.endsWith(".ImagePath")))) {
						String value = this.transportParametersValue.get(key);
						out.write("<"+PARAMETER+" "+IDATTRIBUTE+"=\""+escapeXml(key)+"\" "+VALUEATTRIBUTE+"=\""+escapeXml(value)+"\"/>\n");
					}
				}
				out.write("</"+TRANSPORT+">\n");
			} else {
				out.write("/>");
			}
		}
		this.mediaConfig.save(out);
		out.write("</"+DEVICE+">\n");
	}

	/* Escapes characters that would break an XML attribute value */
	private static String escapeXml(String value) {
		if (value == null) return null;
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	
	/**
	 * Looked up on each call, so the result follows the current id and is null for an unknown one.
	 */
	public DeviceFormat getDeviceFormat() {
		return this.allRepositories.getDeviceRepository().getDeviceById(this.id);
	}

	public boolean fileExist(PlayListTrack playListTrack) {
		// Like most operations below, this resolves the Transport for the current transport id on
		// every call and forwards to it with this instance.
		Transport transport = this.allRepositories.getTransportRepository().getTransport(this.getTransportId());
		return transport.fileExist(this,playListTrack);
	}

	public void transfer(PlayListTrack playListTrack) throws ExceptionCantSyncFile {
		Transport transport = this.allRepositories.getTransportRepository().getTransport(this.getTransportId());
		transport.transfer(this,playListTrack);
	}

	public void remove(PlayListTrack playListTrack) {
		Transport transport = this.allRepositories.getTransportRepository().getTransport(this.getTransportId());
		transport.remove(this,playListTrack);
	}

	public void removePlayList(PlayList playList) {
		Transport transport = this.allRepositories.getTransportRepository().getTransport(this.getTransportId());
		transport.removePlayList(this,playList);
	}

	public void writePlayListFile(PlayList playList) {
		Transport transport = this.allRepositories.getTransportRepository().getTransport(this.getTransportId());
		transport.writePlayListFile(this,playList);
	}

	public void removePlayListFile(String playListTitle) {
		Transport transport = this.allRepositories.getTransportRepository().getTransport(this.getTransportId());
		transport.removePlayListFile(this,playListTitle);
	}
	
	public boolean isConfigured() {
		Transport transport = this.allRepositories.getTransportRepository().getTransport(this.getTransportId());
		return transport.isConfigured(this);
	}

	public boolean isReadyToSynchronize() {
		Transport transport = this.allRepositories.getTransportRepository().getTransport(this.getTransportId());
		return transport.isReadyToSynchronize(this);
	}

	/**
	 * Be careful, this is not the same as  !getDeviceFormat().isHidden()
	 * @return true if the device is visible in the UI
	 */
	public boolean isVisible() {
		// True only when the id resolves to a format and that format is not hidden; an unknown id
		// counts as not visible.
		DeviceFormat format = this.getDeviceFormat();
		if (format!=null && !format.isHidden()) return true;
		return false;		
	}

	public boolean hasItem(MediaReference item) {
		Transport transport = this.allRepositories.getTransportRepository().getTransport(this.getTransportId());
		return transport.hasItemSynchronized(this,item);
	}

	public long getFreeSpace() {
		Transport transport = this.allRepositories.getTransportRepository().getTransport(this.getTransportId());
		return transport.getFreeSpace(this);
	}
	
	public long getTotalSpace() {
		Transport transport = this.allRepositories.getTransportRepository().getTransport(this.getTransportId());
		return transport.getTotalSpace(this);
	}
	
	public IFile[] getRoots() {
		Transport transport = this.allRepositories.getTransportRepository().getTransport(this.getTransportId());
		return transport.getRoots(this);
	}

	public void flushCache() {
		Transport transport = this.allRepositories.getTransportRepository().getTransport(this.getTransportId());
		transport.flushCache(this);
	}

	@Deprecated
	public MediaFileContainer getFileContainer() {
		DeviceFormat deviceFormat = this.getDeviceFormat();
		if (deviceFormat!=null)
			return deviceFormat.getFileContainer(this.getMediaConfig());
		return null;
	}

	
	/**
	 * Keeps the source file name when the item asks for it; otherwise builds one from the title
	 * plus the original extension.
	 */
	public String getFileNameOnDevice(MediaReference item) {
		String fileName = FileHelper.getFileNameFromPath(item.getPath());
		if (!item.isPreserveFileName()) {
			String extension="";
			// Example: "track01.mp3" with title "Song" gives extension ".mp3", so
			// genFileNameFromURL gets "track01.mp3" and "Song.mp3"; a name without a dot adds no
			// extension.
			if (fileName.lastIndexOf('.')>-1) {
				extension=fileName.substring(fileName.lastIndexOf('.'));
			}
			fileName = FileHelper.genFileNameFromURL(fileName, item.getTitle()+extension);
		}
		return fileName;
	}
	
	public void setCurrentVidPid(USBInfo vidPid) {
		if (vidPid==null)
			this.currentVidPid=new USBInfo();
		else
			this.currentVidPid=vidPid;		
	}

	public USBInfo getCurrentVidPid() {
		return this.currentVidPid;
	}

	public boolean updateTransportDataDir(String newDataDir) {
		Transport transport = this.allRepositories.getTransportRepository().getTransport(this.getTransportId());
		return transport.updateDataDir(this, newDataDir);
	}
	
	/**
	 * Missing or empty key "7" means disk 0; a value that is not an integer makes Integer.valueOf
	 * throw NumberFormatException.
	 */
	public int getDiskIndex() {
        String diskI = this.transportParametersValue.get("7");
        if ((diskI == null) || (diskI.length() == 0)) {
                return 0;
    }
    return Integer.valueOf(diskI);
}

	/**
	 * The new index is stored only after the transport accepts the disk change; this is the one
	 * forwarding method that checks for a missing transport.
	 */
	public boolean setDiskIndex(int i) {		
		Transport transport = this.allRepositories.getTransportRepository().getTransport(this.getTransportId());		
		if (transport != null && transport.changeDisk(this,i)) {
			transportParametersValue.put("7", String.valueOf(i));
			return true;
		}
		return false;
	}
 
	
	
	public boolean hasPlaylistOnDevice(String playListId) {
		Transport transport = this.allRepositories.getTransportRepository().getTransport(this.getTransportId());
		return transport.hasPlaylistSynchronized(this,playListId);
	}

	/**
	 * Reading the flag also resets it, so a second call right after returns false.
	 */
	public boolean transportJustChanged() {
		boolean res = this.transportChanged;
		this.transportChanged=false;
		return res;
	}

	/**
	 * Use with carefull caution
	 * @return true if the device is the local computer virtual device
	 */
	public boolean isLocalComputer() {
		return this.id.startsWith(LOCAL_COMPUTER_DEVICE_ID);
	}

	/**
	 * Both name getters go through getDeviceFormat, so they need an id that resolves to a format.
	 */
	public String getLocalizedName() {
		return getDeviceFormat().getLocalizedName();
	}
	public String getLocalizedBaseName() {
		return getDeviceFormat().getLocalizedBaseName();
	}

}
