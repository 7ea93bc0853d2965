/*
 * Holds one transport's configuration read from an XML element (id, name, help text, class name
 * and a set of input parameters) together with the ISynchronizer it was constructed with. Each
 * device operation here forwards its arguments to that synchronizer and returns its result
 * unchanged, so the behavior depends on the plugin. DeviceInstance resolves a Transport by the
 * device's transport id and calls these methods, passing itself as the device. The parameters
 * loaded here supply the default values DeviceInstance puts in its parameter map.
 */
package com.galretia.persistentmodel;

import com.galretia.basetype.DeviceFormat;
import com.galretia.basetype.PlayList;
import com.galretia.basetype.PlayListTrack;
import com.galretia.complextype.InputParameter;
import com.galretia.datadispatcher.IFile;
import com.galretia.datadispatcher.ISynchronizer;
import com.galretia.exceptions.ExceptionCantEjectDevice;
import com.galretia.exceptions.ExceptionCantFormatDevice;
import com.galretia.exceptions.ExceptionCantSyncFile;
import com.galretia.interfaces.IDeviceInstance;
import com.galretia.interfaces.IInputParameter;
import com.galretia.interfaces.ProgressIndicator;
import com.galretia.persistentmodel.medias.MediaReference;

import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This class is just a transport configuration.
 * Its operations are delegated to the synchronizer plugin.
 */
public final class Transport {

	public static final String TRANSPORT  = "Transport";
	private static final String IDATTRIBUTE = "id";
	private static final String NAMEATTRIBUTE = "name";
	private static final String HELPATTRIBUTE = "help";
	private static final String CLASSATTRIBUTE = "class";
	private static final String PARAMETER  = "Parameter";

	/**
	 * Transport ids; DLNA is compared case-insensitively by DeviceInstance when picking defaults
	 * for "browsedir" parameters.
	 */
	public  static  final String FILESYS="FILESYS";
	public  static  final String MTP="MTP";
	public  static  final String WPD="WPD";
	public  static  final String WINCE="WINCE";
	public  static  final String DLNA="DLNA";
	public  static  final String KAPSYS="KAPSYS";
	public  static  final String LOCALFILESYS="LOCALFILESYS";
	public  static  final String IPOD="IPOD";

	private String sId;
	private String sName;
	private String sHelp;
	private String sClassName;
	/**
	 * A TreeMap keyed by parameter id, so getParameters yields the parameters in key order, and a
	 * repeated id keeps only the last one loaded.
	 */
	private TreeMap<String,IInputParameter> parameters = new TreeMap<String,IInputParameter>();
	/**
	 * Fixed at construction; every delegate method calls it without a null check.
	 */
	private ISynchronizer plugin;
	
	/**
	 * Package-private, so only code in this package can create transports and attach their plugin.
	 */
	Transport ( ISynchronizer p) {
		this.plugin=p;
	}

	/**
	 * Attributes absent from the element are read by getAttribute as empty strings, not null.
	 */
	public void load(Element e) {
		this.sId = e.getAttribute(IDATTRIBUTE);
		this.sName = e.getAttribute(NAMEATTRIBUTE);
		this.sHelp = e.getAttribute(HELPATTRIBUTE);
		this.sClassName = e.getAttribute(CLASSATTRIBUTE);
		// getElementsByTagName matches Parameter elements at any depth under this element, not
		// only direct children.
		NodeList parameterList = e.getElementsByTagName(PARAMETER);
		for (int i=0; i<parameterList.getLength(); i++) {
			Element parameterElement = (Element)parameterList.item(i);
			InputParameter param = new InputParameter();
			param.load(parameterElement);
			this.parameters.put(param.getId(), param);
		}
		
	}


	
	
	public String getId() {
		return sId;
	}

	public String getClassName() {
		return sClassName;
	}

	public String getHelp() {
		return sHelp;
	}

	public String getName() {
		return sName;
	}

	/**
	 * Always returns true; the transport is not checked for anything.
	 */
	public boolean isValid() {
		return true;
	}

	public Iterator<IInputParameter> getParameters() {
		return this.parameters.values().iterator();
	}

	/* Delegate calls */

	public boolean fileExist(IDeviceInstance device,PlayListTrack playListTrack) {
		return this.plugin.fileExist(device,playListTrack);
	}

	public void transfer(IDeviceInstance device,PlayListTrack playListTrack) throws ExceptionCantSyncFile {
		this.plugin.transfer(device,playListTrack);
	}

	public void remove(IDeviceInstance device,PlayListTrack playListTrack) {
		this.plugin.remove(device,playListTrack);
	}

	public void removePlayList(IDeviceInstance device,PlayList playList) {
		this.plugin.removePlayList(device,playList);
	}

	public void writePlayListFile(IDeviceInstance device,PlayList playList) {
		this.plugin.writePlayListFile(device,playList);
	}

	public void removePlayListFile(IDeviceInstance device,String playListTitle) {
		this.plugin.removePlayListFile(device,playListTitle);
	}
	
	public boolean isConfigured(IDeviceInstance device) {
		return this.plugin.isConfigured(device);
	}

	public boolean isReadyToSynchronize(IDeviceInstance device) {
		return this.plugin.isReadyToSynchronize(device);
	}

    public boolean updateDataDir(IDeviceInstance instance, String newDataDir) {
	    return this.plugin.updateDataDir(instance, newDataDir);
    }
	public boolean hasItemSynchronized(IDeviceInstance device,MediaReference item) {
		return this.plugin.hasItemSynchronized(device, item);
	}

	public long getFreeSpace(IDeviceInstance device) {
		return this.plugin.getFreeSpace(device);
	}

	public long getTotalSpace(IDeviceInstance device) {
		return this.plugin.getTotalSpace(device);
	}
		
	public IFile[] getRoots(IDeviceInstance device) {
		return this.plugin.getRoots(device);
	}

	public void flushCache(IDeviceInstance device) {
		this.plugin.flushCache(device);
	}

	/**
	 * eject, format, addConfFile and hasConfFile are forwarded like the others but are not called
	 * by DeviceInstance.
	 */
	public void eject(IDeviceInstance device) throws ExceptionCantEjectDevice {
		this.plugin.eject(device);
	}

	public void format(IDeviceInstance device,ProgressIndicator progress, String fileSystemType) throws ExceptionCantFormatDevice {
		this.plugin.format(device,progress,fileSystemType);
	}

	public void addConfFile(IDeviceInstance device) {
		this.plugin.addConfFile(device);
	}

	public boolean hasConfFile(IDeviceInstance device) {
		return plugin.hasConfFile(device);
	}

	/**
	 * Takes the concrete DeviceInstance rather than IDeviceInstance; DeviceInstance.setDiskIndex
	 * stores the new disk index only when this returns true.
	 */
	public boolean changeDisk(DeviceInstance instance, int diskId) {
		return plugin.changeDisk(instance,diskId);
	}
	
	public boolean hasPlaylistSynchronized(IDeviceInstance device,String playListId) {
		return this.plugin.hasPlaylistSynchronized(device, playListId);
	}
	
	/**
	 * The no-argument findMe, findFirst and the two-argument findMe are plain forwards to the
	 * plugin with no extra logic.
	 */
	public IDeviceInstance findMe()
	{		
		return this.plugin.findMe();
	}
	
	public IDeviceInstance findFirst(DeviceFormat df)
	{		
		return this.plugin.findFirst(df);
	}
	
	public boolean findMe(IDeviceInstance di, String sSignatureFile)
	{
		return this.plugin.findMe(di,sSignatureFile);
	}

	/**
	 * DeviceInstance calls this on every transport in the repository while merging a format's
	 * transport parameters, so each plugin sees them, whether selected or not.
	 */
	public void applyTransportParameters(IDeviceInstance instance, HashMap<String, String> deviceTransportParams) {
		plugin.applyTransportParameters(instance,deviceTransportParams);
	}
}
