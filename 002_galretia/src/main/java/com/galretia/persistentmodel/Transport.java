/*
 * Wraps an ISynchronizer plugin with descriptive data read from an XML element: an id, name, help
 * text, class name and a set of input parameters keyed by id. load fills these fields from the
 * element's attributes and its Parameter descendants, and the getters only read them back. Every
 * device operation, such as file checks, transfer, removal, playlist files, space queries, eject,
 * format and device lookup, is forwarded unchanged to the plugin given to the constructor, with no
 * logic added. Until load runs, the descriptive fields are null and the parameter map is empty.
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
 * permet d'abstraire un syncrhonizer
 */
public final class Transport {
	
	public final static String TRANSPORT = "Transport";
	
    /**
     * Attribute names read by load; a missing attribute yields an empty string from getAttribute,
     * not null.
     */
    private static final String IDATTRIBUTE = "id";
    private static final String NAMEATTRIBUTE = "name";
    private static final String HELPATTRIBUTE = "help";
    private static final String CLASSATTRIBUTE = "class";  
    /**
     * Tag searched with getElementsByTagName, which matches Parameter elements at any depth below
     * the transport element, not only direct children.
     */
    private static final String PARAMETER="Parameter";
    private String sId;
    private String sName;
    private String sHelp;
    private String sClassName;
    
    public static final String FILESYS = "FILESYS";
	public static final String MTP = "MTP";
	public static final String WPD = "WPD";
	public static final String WINCE = "WINCE";
	public static final String DLNA = "DLNA";
	public static final String KAPSYS = "KAPSYS";
	public static final String LOCALFILESYS = "LOCALFILESYS";
	
    /**
     * Sorted by parameter id, so getParameters yields ids in ascending order; a repeated id
     * replaces the earlier entry, so the last Parameter element with that id wins.
     */
    private TreeMap<String, IInputParameter> parameters=new TreeMap<String, IInputParameter>();
    private ISynchronizer plugin;

    /**
     * Stores the plugin as given; no method checks it for null, so a null plugin only fails with a
     * NullPointerException at the first delegated call.
     */
    Transport(ISynchronizer plugin) {
    	this.plugin=plugin;
	}
    
	/**
	 * The map is never cleared, so calling load again overwrites the four attributes but merges
	 * the new parameters into those already loaded.
	 */
	public void load(Element nodeElement) {
		sId = nodeElement.getAttribute(IDATTRIBUTE);
        sName = nodeElement.getAttribute(NAMEATTRIBUTE);
        sHelp = nodeElement.getAttribute(HELPATTRIBUTE);
        sClassName = nodeElement.getAttribute(CLASSATTRIBUTE);
        
        NodeList lst=nodeElement.getElementsByTagName(PARAMETER);
		for (int i=0;i<lst.getLength();i++){
			// getElementsByTagName returns only Element nodes, so this cast holds.
			Element e=(Element)lst.item(i);
			InputParameter ip=new InputParameter();
			ip.load(e);
			parameters.put(ip.getId(), ip);
		}
		
	}

	
	public String getId() {
		return this.sId;
	}

	
	public String getClassName() {
		return this.sClassName;
	}

	
	public String getHelp() {
		return this.sHelp;
	}

	
	public String getName() {
		return this.sName;
	}

	
	/**
	 * Always true, whether or not load has run.
	 */
	public boolean isValid() {
		return true;
	}

	
	/**
	 * The iterator runs over the live map values, so calling remove on it deletes that parameter
	 * from this transport.
	 */
	public Iterator<IInputParameter> getParameters() {
		return parameters.values().iterator();
	}

	public boolean fileExist(IDeviceInstance device, PlayListTrack item) {
		return plugin.fileExist(device,item);
	}

	public void transfer(IDeviceInstance device, PlayListTrack item)
			throws ExceptionCantSyncFile {
		plugin.transfer(device,item);
	}

	public void remove(IDeviceInstance device, PlayListTrack item) {
		plugin.remove(device,item);
	}

	public void removePlayList(IDeviceInstance device, PlayList pl) {
		plugin.removePlayList(device,pl);
	}

	public void writePlayListFile(IDeviceInstance device, PlayList pl) {
		plugin.writePlayListFile(device,pl);
	}

	public void removePlayListFile(IDeviceInstance device, String name) {
		plugin.removePlayListFile(device,name);
	}

	public boolean isConfigured(IDeviceInstance device) {
		return plugin.isConfigured(device);
	}

	public boolean isReadyToSynchronize(IDeviceInstance device) {
		return plugin.isReadyToSynchronize(device);
	}

	public boolean updateDataDir(IDeviceInstance device, String s2) {
		return plugin.updateDataDir(device,s2);
	}

	public boolean hasItemSynchronized(IDeviceInstance device, MediaReference mee) {
		return plugin.hasItemSynchronized(device,mee);
	}

	public long getFreeSpace(IDeviceInstance device) {
		return plugin.getFreeSpace(device);
	}

	public long getTotalSpace(IDeviceInstance device) {
		return plugin.getTotalSpace(device);
	}

	public IFile[] getRoots(IDeviceInstance device) {
		return plugin.getRoots(device);
	}

	public void flushCache(IDeviceInstance device) {
		plugin.flushCache(device);
	}

	public void eject(IDeviceInstance device) throws ExceptionCantEjectDevice {
		plugin.eject(device);
	}

	public void format(IDeviceInstance device, ProgressIndicator mw, String string) throws ExceptionCantFormatDevice {
		plugin.format(device,mw,string);
	}

	public void addConfFile(IDeviceInstance device) {
		plugin.addConfFile(device);
	}

	public boolean hasConfFile(IDeviceInstance device) {
		return plugin.hasConfFile(device);
	}

	/**
	 * Unlike the other delegates, this takes the concrete DeviceInstance type rather than
	 * IDeviceInstance.
	 */
	public boolean changeDisk(DeviceInstance device, int i) {
		return plugin.changeDisk(device,i);
	}

	public boolean hasPlaylistSynchronized(IDeviceInstance device, String string) {
		return plugin.hasPlaylistSynchronized(device,string);
	}

	/**
	 * This overload asks the plugin for a device instance, while the two-argument findMe below
	 * returns only a boolean for a given device.
	 */
	public IDeviceInstance findMe() {
		return plugin.findMe();
	}

	public IDeviceInstance findFirst(DeviceFormat deviceFormat) {
		return plugin.findFirst(deviceFormat);
	}

	public boolean findMe(IDeviceInstance device, String string) {
		return plugin.findMe(device,string);
	}

	/**
	 * The same map object is handed to the plugin, so any change the plugin makes to it is visible
	 * to the caller.
	 */
	public void applyTransportParameters(IDeviceInstance device, HashMap<String,String> props) {
		plugin.applyTransportParameters(device,props);
	}


}
