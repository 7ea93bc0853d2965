package com.galretia.datadispatcher.brand.kapsys.kapmanagerng;

import com.galretia.datadispatcher.brand.kapsys.KapsysUtils;
import com.galretia.interfaces.IDeviceInstance;
import com.galretia.persistentmodel.DeviceInstance;
import com.galretia.utils.FileHelper;
import com.galretia.utils.MessageInfo;
import com.galretia.utils.MessageStack;
import com.galretia.utils.XMLHelper;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * This class helps reading settings on Kapten NG.
 * 
 * All settings are provided as <key, value> couples.
 * 
 * Getter functions to access these keys are given for
 * each potential key.
 * 
 * Specify static strings with keys for fetching specific
 * values. Basically NG Settings store information as Java
 * property <key, value> couples.
 * 
 * The File is a kind of XML file where each pair
 * is stored in a pair tag.
 * 
 */
public final class KaptenNGSettings {
	
	/**
	 * The location of the folder where the settings are imported and exported
	 * (This is a folder on Kapten, not to be confused with the folder on Host!)
	 */
	public static final String SYSTEMPATH = "system/";
	
	/**
	 * The name of the XML file holding the settings in the folder "system"
	 * Example: system/settings.xml
	 */
	public static final String KAPSYSSETTINGSXML = SYSTEMPATH + "settings.xml";
	
	/**
	 * Name of Attributes in XML tags
	 */
	private static final String VALUE       = "value";
	/**
	 * Attribute names are matched with exact, case-sensitive equals, as are all tag and name
	 * constants below. Their spelling here, such as "mapsUpadtePath", is therefore what the file
	 * must contain.
	 */
	private static final String NAME        = "name";
	
	/**
	 * The KEY_ constants are the keys of the returned map, not names found in the file.
	 */
	private static final String KEY_PID = "PID";
	private static final String PAIR = "pair";
	
	
	private static final String KEY_HWPROP  = "HWPROP";
	private static final String HWPROP      = "hwprop";
	private static final String HWPROP_VERSION = "version";
	
	private static final String KEY_OSPROP_VERSION          = "OSPROP_VERSION";
	private static final String KEY_OSPROP_PATH             = "OSPROP_PATH"; 
	private static final String OSPROP                      = "osprop";
	private static final String OSPROP_VERSION              = "version";
	private static final String OSPROP_PATH                        = "osUpdatePath";
	
	/**
	 * values for Firmware related information in settings
	 */
	private static final String KEY_FWPROP_VERSION = "FWPROP_VERSION";
	private static final String KEY_FWPROP_PATH = "FWPROP_PATH";
	private static final String KEY_FWPROP_UPDATEPATH = "FWPROP_UPDATEPATH";
	
	private static final String FWPROP = "fwprop";
	private static final String FWPROP_VERSION = "version";
	private static final String FWPROP_PATH = "fwPath";
	private static final String FWPROP_UPDATEPATH = "fwUpdatePath";
	
	/**
	 * values for maps related information in settings
	 */
	private static final String KEY_MAPSPROP_VERSION          = "MAPSPROP_VERSION";
	private static final String KEY_MAPSPROP_MAPS_PATH        = "MAPSPROP_PATH"; 
	/**
	 * This key's text is "MAPSPROP_UPDATEPATH"; code reading the map by a literal string must use
	 * that text.
	 */
	private static final String KEY_MAPSPROP_ACLC_PATH        = "MAPSPROP_UPDATEPATH";
	private static final String MAPSPROP                      = "mapsprop";
	private static final String MAPSPROP_VERSION              = "version";
	private static final String MAPSPROP_MAPS_PATH             = "mapsUpadtePath";
	private static final String MAPSPROP_ACLS_PATH             = "aclcUpdatePath";
	
	/**
	 * values for radar related information in settings
	 */
	private static final String KEY_RADARPROP_VERSION         = "RADARPROP_VERSION";
	private static final String KEY_RADARPROP_PATH            = "RADARPROP_PATH";
	private static final String RADARPROP                     = "speedcamprop";
	private static final String RADARPROP_VERSION             = "version";
	private static final String RADARPROP_PATH         = "speedCamUpdatePath";
	
	/**
	 * values for KTAG related information in settings
	 */
	private static final String KEY_KTAGPROP_INPATH        = "KTAGPROP_INTPATH";
	private static final String KEY_KTAGPROP_OUTPATH       = "KTAGPROP_OUTPATH";
	private static final String KTAGPROP                   = "ktagprop";
	private static final String KTAGPROP_OUTPATH           = "ktagsOutPath";
	private static final String KTAGPROP_INTPATH           = "ktagsInPath";

	/**
	 * Utility class should not be instantiated
	 */
	private KaptenNGSettings() {}
	
	/**
	 * Read Kapsys settings
	 * @param di Device Instance of the concerned Device
	 * @return a HashMap with information regarding items of interest
	 */
	public static HashMap<String, String> readSettings(final IDeviceInstance di) {
		// Never returns null. The map is empty when the device is missing or not ready, the data
		// directory is empty, or the file is absent or cannot be parsed. Callers can therefore
		// call get directly and receive null for absent keys.
		String fileName;
		HashMap<String, String> result = new HashMap<String, String>();
		
		if (di == null || !di.isReadyToSynchronize()) {
			System.err.println("ERROR readSettings: no device or device not conected: di = " + di);
			return result;
		}
		
		// This data directory ends with a separator, so appending "system/settings.xml" gives a
		// path inside it, e.g. "D:/" becomes "D:/system/settings.xml".
		String dataDir = KapsysNGUtils.getDataDir(di);
		
		if (dataDir == null || dataDir.length() == 0) {
			System.err.println("ERROR readSettings: datadir = " + dataDir);
			return result;
		}
		
		// File name to open
		fileName = dataDir + KAPSYSSETTINGSXML;
		
		result = readSettings(fileName);
		
		return result;
	}
	
	/**
	 * Read a local (downloaded) system version of settings
	 * @param kaptensSettingsFileName string containing path and filename of the settings
	 * @return A hashmap with found properties
	 */
	private static HashMap<String, String> readSettings(final String kaptensSettingsFileName) {
		// Parses the file on every call; nothing is cached, so each accessor below costs a full
		// read.
		HashMap<String, String> settings = new HashMap<String, String>();
		
		// Exit if file does not exist
		if (! FileHelper.fileExist(kaptensSettingsFileName)) return settings;
		
		Document doc = null;
		DocumentBuilderFactory factory = null;
		
		// Instantiate the factory
		factory = XMLHelper.newDBFactoryNonValidating();
		
		// Features are set before newDocumentBuilder below, since a builder takes the factory
		// features when it is created.
		try {
			// Do not resolve external entities of the settings file
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException e) {
			// The parser does not know these features, keep its defaults
		}
		
		try {
			DocumentBuilder db = factory.newDocumentBuilder();
			File file = new File(kaptensSettingsFileName);
			
			// Try parsing the file
			try {
				// A parse error throws before any pair is read, so the map stays empty and only
				// the stacked message reports the problem.
				doc = db.parse(file);
				
				// Matches pair elements at any depth, in document order. A later pair with the
				// same group and name overwrites the earlier value.
				NodeList nodes = doc.getElementsByTagName(PAIR);
				
				for (int u=0; u<0+nodes.getLength(); u++) {
					Element element = (Element)nodes.item(u);
					Element parent  = (Element)element.getParentNode();
					
					if (parent == null) {
						continue;
					}
					
					// Only the direct parent counts: its tag picks the group and the name
					// attribute picks the key. Pairs with other parents or names are ignored. A
					// missing value attribute stores "", because getAttribute returns an empty
					// string.
					if (parent.getNodeName().equals("settings")) {
						// common kaptens settings
						if (element.getAttribute(NAME).equals("pid")) { 
							settings.put(KEY_PID, element.getAttribute(VALUE)); 
						}
					} else if (parent.getNodeName().equals(HWPROP)) { 
						// Hardware properties
						if (element.getAttribute(NAME).equals(HWPROP_VERSION)) {
							settings.put(KEY_HWPROP, element.getAttribute(VALUE));
						}
					} else if (parent.getNodeName().equals(FWPROP)) {
						// Firmware related properties
						if (element.getAttribute(NAME).equals(FWPROP_VERSION)) {
							settings.put(KEY_FWPROP_VERSION, element.getAttribute(VALUE));
						} else if (element.getAttribute(NAME).equals(FWPROP_PATH)) {
							settings.put(KEY_FWPROP_PATH, element.getAttribute(VALUE));
						} else if (element.getAttribute(NAME).equals(FWPROP_UPDATEPATH)) {
							settings.put(KEY_FWPROP_UPDATEPATH, element.getAttribute(VALUE));
						}
					} else if (parent.getNodeName().equals(OSPROP)) { 
						// Operating system related properties
						if (element.getAttribute(NAME).equals(OSPROP_VERSION)) {
							settings.put(KEY_OSPROP_VERSION, element.getAttribute(VALUE));
						} else if (element.getAttribute(NAME).equals(OSPROP_PATH)) {
							settings.put(KEY_OSPROP_PATH, element.getAttribute(VALUE));
						}
					} else if (parent.getNodeName().equals(MAPSPROP)) { 
						// Maps related properties
						if (element.getAttribute(NAME).equals(MAPSPROP_VERSION)) {
							settings.put(KEY_MAPSPROP_VERSION, element.getAttribute(VALUE));
						} else if (element.getAttribute(NAME).equals(MAPSPROP_MAPS_PATH)) {
							settings.put(KEY_MAPSPROP_MAPS_PATH, element.getAttribute(VALUE));
						} else if (element.getAttribute(NAME).equals(MAPSPROP_ACLS_PATH)) {
							settings.put(KEY_MAPSPROP_ACLC_PATH, element.getAttribute(VALUE));
						}
					} else if (parent.getNodeName().equals(RADARPROP)) { 
						// Radars related properties
						if (element.getAttribute(NAME).equals(RADARPROP_VERSION)) {
							settings.put(KEY_RADARPROP_VERSION, element.getAttribute(VALUE));
						} else if (element.getAttribute(NAME).equals(RADARPROP_PATH)) {
							settings.put(KEY_RADARPROP_PATH, element.getAttribute(VALUE));
						}
					} else if (parent.getNodeName().equals(KTAGPROP)) { 
						// KTAGS related properties
						if (element.getAttribute(NAME).equals(KTAGPROP_INTPATH)) {
							settings.put(KEY_KTAGPROP_INPATH, element.getAttribute(VALUE));
						} else if (element.getAttribute(NAME).equals(KTAGPROP_OUTPATH)) {
							settings.put(KEY_KTAGPROP_OUTPATH, element.getAttribute(VALUE));
						}
					}
				}
			} catch (IOException e) {
				MessageInfo mi = new MessageInfo(2, "ERR-DD-FIL001", "$err.CantOpenFile", kaptensSettingsFileName);
				mi.addDetail(e.getMessage());
				MessageStack.getInstance().addMessage(mi);
			} catch (SAXException e) {
				MessageInfo mi = new MessageInfo(2, "ERR-DD-XML001", "$err.MalformedXML", kaptensSettingsFileName);
				mi.addDetail(e.getMessage());
				MessageStack.getInstance().addMessage(mi);
			}
		} catch (ParserConfigurationException e) {
			MessageInfo mi = new MessageInfo(2, "ERR-DD-XML003", "$err.InvalidXMLConfig", e.getMessage());
			MessageStack.getInstance().addMessage(mi);
		} 
		
		return settings;
	}
	
	/**
	 * Saving KS settings for a given device
	 * @param di Device instance of the device to save the settings for
	 */
	public static boolean saveSettings(final IDeviceInstance di, final HashMap<String, String> settings) {
		// Unlike readSettings, this uses KapsysUtils for the data directory and KN. It fails
		// without writing when the KN is not exactly 19 characters long. Once the checks pass, the
		// result is always true, since writeKapsysSettings reports success without writing.
		String fileName;
		
		if (di == null || !di.isReadyToSynchronize()) {
			System.err.println("ERROR readSettings: no device or device not conected: di = " + di);
			return false;
		}
		
		String dataDir = KapsysUtils.getDataDir(di);
		
		if (dataDir == null || dataDir.length() == 0) {
			System.err.println("ERROR readSettings: datadir = " + dataDir);
			return false;
		}
		
		String kn = KapsysUtils.getKN(dataDir);
		
		//TODO accept 20 here to!
		if (kn == null || kn.length() != 19) {
			System.err.println("ERROR readSettings: kn = " + kn);
			return false;
		}
		
		// File name to open
		fileName = dataDir + KAPSYSSETTINGSXML;
		
		return writeKapsysSettings(fileName, settings);
	}
	
	/**
	 * Writing the settings is not implemented; always reports success.
	 */
	private static boolean writeKapsysSettings(final String fileName, final HashMap<String, String> hm) {
		return true;
	}

	/**
	 * Accessors
	 * Getter methods for given settings are present here for
	 * each possible property.
	 */
	
	/**
	 * @param di the Device Instance of the Kapsys object
	 * @return a string with the Kapsys FW version
	 */
	public static String getFirmwareVersion(final IDeviceInstance di) {
		// Returns null when the device is null or not ready, or when the key is absent.
		return readSettings(di).get(KEY_FWPROP_VERSION);
	}
	
	/**
	 * @param dataDir - path to Kapten data directory 
	 * @return a string with the Kapsys FW version
	 */
	public static String getFirmwareVersion(String dataDir) {
		// The dataDir overloads skip the device readiness check and need dataDir to end with a
		// separator; "X/" reads "X/system/settings.xml".
		return readSettings(dataDir + KaptenNGSettings.KAPSYSSETTINGSXML).get(KEY_FWPROP_VERSION);
	}
	
	/**
	 * @param di the Device Instance of the Kapsys object
	 * @return a string with the OS version
	 */
	public static String getOSVersion(final IDeviceInstance di) {
		return readSettings(di).get(KEY_OSPROP_VERSION);
	}
	
	/**
	 * @param dataDir - path to Kapten data directory 
	 * @return a string with the OS version
	 */
	public static String getOSVersion(String dataDir) {
		return readSettings(dataDir + KaptenNGSettings.KAPSYSSETTINGSXML).get(KEY_OSPROP_VERSION);
	}
	
	/**
	 * @param di the Device Instance of the Kapsys object
	 * @return a string with the maps version
	 */
	public static String getMapVersion(final IDeviceInstance di) {
		return readSettings(di).get(KEY_MAPSPROP_VERSION);
	}
	
	/**
	 * @param dataDir - path to Kapten data directory 
	 * @return a string with the map version
	 */
	public static String getMapVersion(String dataDir) {
		return readSettings(dataDir + KaptenNGSettings.KAPSYSSETTINGSXML).get(KEY_MAPSPROP_VERSION);
	}
	
	/**
	 * @param di the Device Instance of the Kapsys object
	 * @return a string with the Kapsys version
	 */
	public static String getVersion(final IDeviceInstance di) {
		// Reads the same key as getMapVersion.
		return readSettings(di).get(KEY_MAPSPROP_VERSION);
	}
	
	/**
	 * @param di the Device Instance of the Kapsys object
	 * @return a string with the Pid of the Kapsys object
	 */
	public static String getPID(final DeviceInstance di) {
		return readSettings(di).get(KEY_PID);
	}
	
	/**
	 * @param di the Device Instance of the Kapsys object
	 * @return a string with the Radar version
	 */
	public static String getRadarVersion(final DeviceInstance di) {
		return readSettings(di).get(KEY_RADARPROP_VERSION);
	}
	
	/**
	 * @param dataDir - path to Kapten data directory 
	 * @return a string with the Radar version
	 */
	public static String getRadarVersion(String dataDir) {
		return readSettings(dataDir + KaptenNGSettings.KAPSYSSETTINGSXML).get(KEY_RADARPROP_VERSION);
	}
	
	/**
	 * Returns the fwUpdatePath value, not fwPath.
	 */
	public static String getFirmwareDestPath(final IDeviceInstance di) {
		return readSettings(di).get(KEY_FWPROP_UPDATEPATH);
	}
	
	public static String getMapDestPath(final IDeviceInstance di) {
		return readSettings(di).get(KEY_MAPSPROP_MAPS_PATH);
	}
	
	public static String getWinCEDestPath(final IDeviceInstance di) {
		return readSettings(di).get(KEY_OSPROP_PATH);
	}
	
	public static String getRadarsDestPath(final IDeviceInstance di) {
		return readSettings(di).get(KEY_RADARPROP_PATH);
	}
	
	/**
	 * Leading separators are kept here; Downloader.getLocalPath strips one before joining with the
	 * data directory.
	 */
	public static String getMapDestPath(String dataDir) {
		return readSettings(dataDir + KaptenNGSettings.KAPSYSSETTINGSXML).get(KEY_MAPSPROP_MAPS_PATH);
	}
	
	public static String getWinCEDestPath(String dataDir) {
		return readSettings(dataDir + KaptenNGSettings.KAPSYSSETTINGSXML).get(KEY_OSPROP_PATH);
	}
	
	public static String getRadarsDestPath(String dataDir) {
		return readSettings(dataDir + KaptenNGSettings.KAPSYSSETTINGSXML).get(KEY_RADARPROP_PATH);
	}

}
