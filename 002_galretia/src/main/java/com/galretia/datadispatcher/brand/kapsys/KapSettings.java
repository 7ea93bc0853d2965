/*
 * Reads a connected device's settings XML file into a flat map of strings, and writes such a map
 * back in a fixed nested XML layout. The public entry points check the device instance, get its
 * data directory from KapsysUtils, require a 19-character value from getKN, and then hand the file
 * path to the private readSettings or writeKapsysSettings. Reading takes each known tag only when
 * it occurs exactly once and turns "1" flags into "true"/"false"; writing reverses that and fills
 * defaults for absent keys. The writer builds a ".tmp" file and then replaces the original.
 * getRegisterStatus, getFirmwareVersion and setRegisterStatus are read or read-modify-write
 * helpers built on these, and getNodeList separately parses another XML file and returns its Item
 * elements.
 */
package com.galretia.datadispatcher.brand.kapsys;

import com.galretia.interfaces.IDeviceInstance;
import com.galretia.utils.FileHelper;
import com.galretia.utils.MessageInfo;
import com.galretia.utils.MessageStack;
import com.galretia.utils.UIProperties;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * @brief Stockage des réglages pour Kapsys FRA
 *
 */
public class KapSettings
	{

	/**
	 * Tag that getNodeList collects from anywhere beneath the root element.
	 */
	private final static String KAPNAVITEMNAME = "Item";

	/**
	 * Expected root tag name for getNodeList. It is typed Object, but String.equals(Object) still
	 * compares text because the runtime value is a String.
	 */
	private final static Object KAPNAVROOTNAME = "ConfigKapNav";

	/**
	 * @brief nom du dossier system du DD kapsys
	 */
	public final static String SYSTEMPATH = "system/";

	/**
	 * @brief nom du dossier des reglages du DD kapsys
	 */
	public final static String SETTINGSPATH = SYSTEMPATH + "settings/";

	/**
	 * @brief nom du fichier des reglages du DD kapsys
	 */
	public final static String KAPSYSSETTINGSXML = SETTINGSPATH + "settings.xml";

	// racine
	private static final String SETTINGS = "settings";

	/**
	 * Each name below serves both as the XML tag and as the key in the settings map. Renaming one
	 * changes the file format and the keys that callers of readSettings and saveSettings use.
	 */
	private static final String CONFIGKAPNAV = "configKapnav";

	// kapnav functional
	private static final String FUNCTIONAL = "functional";

	/**
	 * Container tags such as this one, POI, BTCONNECTIVITY, FM, TECHNICAL, USER and PATHSERVER are
	 * only written by writeKapsysSettings and are never read back.
	 */
	private static final String NAVIGATION = "navigation";

	/**
	 * defaultMode is the only text setting where the reader substitutes "0" for a null text value.
	 */
	private static final String DEFAULTNAV = "defaultMode";

	private static final String MOTORIZEDMODE1 = "motorizedMode1";

	private static final String MOTORIZEDMODE2 = "motorizedMode2";

	private static final String MOTORIZEDMODE3 = "motorizedMode3";

	private static final String POI = "poi";

	private static final String RADAR = "radar";

	private static final String BTCONNECTIVITY = "BtConnectivity";

	private static final String PRODUCTNAME = "productName";

	private static final String APPAIRINGCODE = "AppairingCode";

	private static final String CONTACTSDLFLG = "contactsDlFlg";

	private static final String FM = "fm";

	private static final String FMTXINNAVMODE = "fmTxInNavMode";

	private static final String BEEPS = "beeps";

	private static final String LENGTHUNITS = "lengthUnits";

	private static final String NMEALOG = "nmealog";

	// technical
	private static final String TECHNICAL = "technical";

	private static final String HWVER = "hwVer";

	private static final String FWVER = "fwVer";

	private static final String PHONE = "phone";

	private static final String KAPLET = "kaplet";

	private static final String CONFIGKAPSYNC = "configKapSync";

	/**
	 * The kapsync entries and registerstatus keep their value in a "value" attribute rather than
	 * in element text, so the reader uses getAttribute for them.
	 */
	private static final String KAPSYNCPC = "kapsyncPc";

	private static final String KAPSYNCMAC = "kapsyncMac";

	private static final String PERIODPOLL = "periodPoll";

	private static final String PERIODREGISTER = "periodRegister";

	private static final String PERIODARBO = "periodArbo";

	// user
	private static final String USER = "user";

	private static final String REGISTERSTATUS = "registerstatus";

	/**
	 * pathNetwork and pathAction keep their value in a "url" attribute, nested under the
	 * pathServer container when written.
	 */
	private static final String PATHSERVER = "pathServer";

	private static final String PATHNETWORK = "pathNetwork";

	private static final String PATHACTION = "pathAction";

	// **************
	// Register status
	// **************
	public final static int REGSTATUS_NEWUSER = 0;	// nouvel utilisateur
	/**
	 * The codes are not in severity order: BADPW is 3 and REJECT is 2. getRegisterStatus uses -1,
	 * outside this set, for "unknown".
	 */
	public final static int REGSTATUS_OK = 1;		// user connu, loging/pw OK
	public final static int REGSTATUS_BADPW = 3;	// user connu, loging/pw KO
	public final static int REGSTATUS_REJECT = 2;	// user rejete

	/**
	 * @brief private constructor
	 */
	protected KapSettings()
		{

		}




	/**
	 * @param instance
	 * @return
	 * @brief recuperation des reglages contenus dans le fichier des reglages du DD kapsys
	 *         (l'objet IDeviceInstance doit avoir ete passe en parametre d'entree)
	 */
	public static HashMap<String, String> readSettings(IDeviceInstance instance)
		{

		// Every failure path returns this empty map rather than null, so callers detect failure by
		// size() == 0.
		HashMap<String, String> hmSettings = new HashMap<String, String>();
	
		// controles de base
		if (instance == null || !instance.isReadyToSynchronize())
			{
			System.err.println("ERROR readSettings: no device or device not conected: di = " + instance);
			return hmSettings;
			}
	
		// datadir de l'instance
		String datadir = KapsysUtils.getDataDir(instance);
		// The settings path is built by plain string concatenation, so datadir is expected to end
		// with a path separator.
		if (datadir == null || datadir.length() == 0)
			{
			System.err.println("ERROR readSettings: datadir = " + datadir);
			return hmSettings;
			}
	
		// kn de l'instance
		String kn = KapsysUtils.getKN(datadir);
		// Only the length of kn is checked, and the value is not used afterwards. A missing or
		// wrongly sized value blocks the read.
		if (kn == null || kn.length() != 19)
			{
			System.err.println("ERROR readSettings: kn = " + kn);
			return hmSettings;
			}
	
		// lecture du fichier des reglages
		String filepath = datadir + KAPSYSSETTINGSXML;
	
		hmSettings = readSettings(filepath);
	
		return hmSettings;
	
		}

	/**
	 * @param xmlpath
	 * @return
	 * @brief mise en memoire des reglages du fichier des reglages du DD kapsys
	 *        on recoit le chemin d'acces au fichier XML
	 */
	private static HashMap<String, String> readSettings(final String xmlpath)
		{

		// A missing file yields an empty map and, unlike parse errors, pushes no message onto the
		// MessageStack.
		HashMap<String, String> hmSettings = new HashMap<String, String>();


		// fichier inexistant
		if (!FileHelper.fileExist(xmlpath))
			return hmSettings;

		Document d = null;

		// The three features turn off external entity and external DTD loading, and they must be
		// set on the factory before newDocumentBuilder. If a parser does not support one,
		// setFeature throws ParserConfigurationException, which the outer catch reports.
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = null;
		File fichier = null;
		// parsage de fichier
		try
			{
			// pas de resolution des entites externes
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			db = dbf.newDocumentBuilder();
			fichier = new File(xmlpath);
			try
				{
				// If parsing fails, no key has been stored yet, so the catch blocks below end with
				// an empty map.
				d = db.parse(fichier);

				// recherche de chaque tag desires valeurs remplies
				NodeList nl = null;
				Element e = null;
				String value = null;

				// **************
				// functional - navigation
				// **************

				// defaultMode - defaultMode
				nl = d.getElementsByTagName(DEFAULTNAV);
				// getElementsByTagName searches the whole document regardless of nesting. The
				// value is taken only when exactly one element matches, so a missing or duplicated
				// tag leaves the key out of the map.
				if (nl.getLength() == 1)
					{
					e = (Element) nl.item(0);
					value = e.getTextContent();
					if (value == null)
						hmSettings.put(DEFAULTNAV, "0");
					else hmSettings.put(DEFAULTNAV, value);
					}

				// motorizedMode - motorizedMode
				nl = d.getElementsByTagName(MOTORIZEDMODE1);
				if (nl.getLength() == 1)
					{
					e = (Element) nl.item(0);
					value = e.getTextContent();
					// Text is stored untrimmed, so whitespace inside the element becomes part of
					// the value.
					hmSettings.put(MOTORIZEDMODE1, value);
					}
				nl = d.getElementsByTagName(MOTORIZEDMODE2);
				if (nl.getLength() == 1)
					{
					e = (Element) nl.item(0);
					value = e.getTextContent();
					hmSettings.put(MOTORIZEDMODE2, value);
					}
				nl = d.getElementsByTagName(MOTORIZEDMODE3);
				if (nl.getLength() == 1)
					{
					e = (Element) nl.item(0);
					value = e.getTextContent();
					hmSettings.put(MOTORIZEDMODE3, value);
					}

				// **************
				// functional - poi
				// **************

				// radar - radar
				nl = d.getElementsByTagName(RADAR);
				if (nl.getLength() == 1)
					{
					e = (Element) nl.item(0);
					value = e.getTextContent();
					// Flag conversion: only the exact text "1" becomes "true". "0", " 1", "true"
					// and empty text all become "false".
					if (value != null && value.equals("1"))
						value = "true";
					else value = "false";
					hmSettings.put(RADAR, value);
					}

				// **************
				// functional - BtConnectivity
				// **************

				// productName - productName
				nl = d.getElementsByTagName(PRODUCTNAME);
				if (nl.getLength() == 1)
					{
					e = (Element) nl.item(0);
					value = e.getTextContent();
					// The writer wraps productName in CDATA. getTextContent returns the section's
					// content, so the map receives the bare name.
					hmSettings.put(PRODUCTNAME, value);
					}

				// AppairingCode - AppairingCode
				nl = d.getElementsByTagName(APPAIRINGCODE);
				if (nl.getLength() == 1)
					{
					e = (Element) nl.item(0);
					value = e.getTextContent();
					hmSettings.put(APPAIRINGCODE, value);
					}

				// contactsDlFlg - contactsDlFlg
				nl = d.getElementsByTagName(CONTACTSDLFLG);
				if (nl.getLength() == 1)
					{
					e = (Element) nl.item(0);
					value = e.getTextContent();
					// Same "1" to "true" conversion as radar; any other text stores "false".
					if (value != null && value.equals("1"))
						value = "true";
					else value = "false";
					hmSettings.put(CONTACTSDLFLG, value);
					}

				// **************
				// functional - fm
				// **************

				// fmTxInNavMode - fmTxInNavMode
				nl = d.getElementsByTagName(FMTXINNAVMODE);
				if (nl.getLength() == 1)
					{
					e = (Element) nl.item(0);
					value = e.getTextContent();
					// Same "1" to "true" conversion; on write, an absent key defaults to "false",
					// which is written as 0.
					if (value != null && value.equals("1"))
						value = "true";
					else value = "false";
					hmSettings.put(FMTXINNAVMODE, value);
					}

				// **************
				// functional - beeps
				// **************

				// beeps - beeps
				nl = d.getElementsByTagName(BEEPS);
				if (nl.getLength() == 1)
					{
					e = (Element) nl.item(0);
					value = e.getTextContent();
					// Same conversion, but on write an absent beeps key defaults to "true", which
					// is written as 1.
					if (value != null && value.equals("1"))
						value = "true";
					else value = "false";
					hmSettings.put(BEEPS, value);
					}

				// **************
				// functional - lengthUnits
				// **************

				// lengthUnits - lengthUnits
				nl = d.getElementsByTagName(LENGTHUNITS);
				if (nl.getLength() == 1)
					{
					e = (Element) nl.item(0);
					value = e.getTextContent();
					// lengthUnits is passed through as raw text, with no conversion.
					hmSettings.put(LENGTHUNITS, value);
					}


				// **************
				// functional - navigation - nmealog
				// **************
				// nmealog - nmealog
				nl = d.getElementsByTagName(NMEALOG);
				if (nl.getLength() == 1)
					{
					e = (Element) nl.item(0);
					value = e.getTextContent();

					// Same "1" to "true" conversion; on write an absent nmealog key defaults to
					// "true", as with beeps.
					if (value != null && value.equals("1"))
						value = "true";
					else value = "false";

					hmSettings.put(NMEALOG, value);
					}


				// **************
				// technical
				// **************

				// hwVer - hwVer
				nl = d.getElementsByTagName(HWVER);
				if (nl.getLength() == 1)
					{
					e = (Element) nl.item(0);
					value = e.getTextContent();
					// Values in the technical section are kept as raw text; fwVer is what
					// getFirmwareVersion returns.
					hmSettings.put(HWVER, value);
					}

				// fwVer - fwVer
				nl = d.getElementsByTagName(FWVER);
				if (nl.getLength() == 1)
					{
					e = (Element) nl.item(0);
					value = e.getTextContent();
					hmSettings.put(FWVER, value);
					}

				// phone - phone
				nl = d.getElementsByTagName(PHONE);
				if (nl.getLength() == 1)
					{
					e = (Element) nl.item(0);
					value = e.getTextContent();
					hmSettings.put(PHONE, value);
					}

				// kaplet - kaplet
				nl = d.getElementsByTagName(KAPLET);
				if (nl.getLength() == 1)
					{
					e = (Element) nl.item(0);
					value = e.getTextContent();
					hmSettings.put(KAPLET, value);
					}

				// **************
				// kapsync
				// **************

				// kapsyncPc - kapsyncPc - value
				nl = d.getElementsByTagName(KAPSYNCPC);
				if (nl.getLength() == 1)
					{
					e = (Element) nl.item(0);
					// A missing attribute gives an empty string from getAttribute, and that is
					// stored. The key is then present, so the writer writes "" instead of its
					// "0.96" default.
					value = e.getAttribute("value");
					hmSettings.put(KAPSYNCPC, value);
					}

				// kapsyncMac - kapsyncMac - value
				nl = d.getElementsByTagName(KAPSYNCMAC);
				if (nl.getLength() == 1)
					{
					e = (Element) nl.item(0);
					value = e.getAttribute("value");
					hmSettings.put(KAPSYNCMAC, value);
					}

				// periodPoll - periodPoll - value
				nl = d.getElementsByTagName(PERIODPOLL);
				if (nl.getLength() == 1)
					{
					e = (Element) nl.item(0);
					value = e.getAttribute("value");
					hmSettings.put(PERIODPOLL, value);
					}

				// periodRegister - periodRegister - value
				nl = d.getElementsByTagName(PERIODREGISTER);
				if (nl.getLength() == 1)
					{
					e = (Element) nl.item(0);
					value = e.getAttribute("value");
					hmSettings.put(PERIODREGISTER, value);
					}

				// periodArbo - periodArbo - value
				nl = d.getElementsByTagName(PERIODARBO);
				if (nl.getLength() == 1)
					{
					e = (Element) nl.item(0);
					value = e.getAttribute("value");
					hmSettings.put(PERIODARBO, value);
					}

				// **************
				// user
				// **************

				// registerstatus - registerstatus - value
				nl = d.getElementsByTagName(REGISTERSTATUS);
				if (nl.getLength() == 1)
					{
					e = (Element) nl.item(0);
					// Stored as text; getRegisterStatus parses it with Integer.valueOf.
					value = e.getAttribute("value");
					hmSettings.put(REGISTERSTATUS, value);
					}

				// pathNetwork - pathNetwork - url
				nl = d.getElementsByTagName(PATHNETWORK);
				if (nl.getLength() == 1)
					{
					e = (Element) nl.item(0);
					// Read from the "url" attribute; an empty string is stored if the attribute is
					// absent.
					value = e.getAttribute("url");
					hmSettings.put(PATHNETWORK, value);
					}

				// pathAction - pathAction - url
				nl = d.getElementsByTagName(PATHACTION);
				if (nl.getLength() == 1)
					{
					e = (Element) nl.item(0);
					value = e.getAttribute("url");
					hmSettings.put(PATHACTION, value);
					}

				}
			catch (IOException exception)
				{
				// message d'erreur
				MessageInfo msg = new MessageInfo(2, "ERR-DD-FIL001", "$err.CantOpenFile", xmlpath);
				// Read failures are reported as severity-2 messages with the file path and the
				// exception text; the method still returns the map.
				msg.addDetail(exception.getMessage());
				MessageStack.getInstance().addMessage(msg);
				}
			catch (SAXException exception)
				{
				// message d'erreur
				MessageInfo msg = new MessageInfo(2, "ERR-DD-XML001", "$err.MalformedXML", xmlpath);
				msg.addDetail(exception.getMessage());
				MessageStack.getInstance().addMessage(msg);
				}
			}
		catch (ParserConfigurationException e)
			{
			// message d'erreur
			MessageInfo msg = new MessageInfo(2, "ERR-DD-XML003", "$err.InvalidXMLConfig", e.getMessage());
			// Reached when a setFeature call or newDocumentBuilder fails, before any file access.
			MessageStack.getInstance().addMessage(msg);
			}

		return hmSettings;

		}

	/**
	 * @param di
	 * @param hmSettings
	 * @return
	 * @brief ecriture des reglages du fichier des reglages du DD kapsys
	 *        l'objet IDeviceInstance doit avoir ete passe en parametre d'entree
	 */
	public static boolean saveSettings(IDeviceInstance di, HashMap<String, String> hmSettings)
		{
		// controles de base
		if (di == null || !di.isReadyToSynchronize())
			{
			// Same three checks as readSettings; any failure returns false and nothing is written.
			System.err.println("ERROR readSettings: no device or device not conected: di = " + di);
			return false;
			}

		// datadir de l'instance
		String datadir = KapsysUtils.getDataDir(di);
		if (datadir == null || datadir.length() == 0)
			{
			System.err.println("ERROR readSettings: datadir = " + datadir);
			return false;
			}

		// kn de l'instance
		String kn = KapsysUtils.getKN(datadir);
		if (kn == null || kn.length() != 19)
			{
			System.err.println("ERROR readSettings: kn = " + kn);
			return false;
			}

		// ecriture du fichier des reglages
		String filepath = datadir + KAPSYSSETTINGSXML;
		// The result is false only when the writer catches an IOException.
		return writeKapsysSettings(filepath, hmSettings);
		}

	/**
	 * @brief enregistrement des reglages du DD kapsys dans le XML
	 *        on recoit en plus le chemin d'acces au fichier XML
	 */
	private static boolean writeKapsysSettings(final String xmlpath, HashMap<String, String> hmSettings)
		{
		try	{
			// The map is copied into Properties so that getProperty(key, default) can supply
			// defaults below. Properties is a Hashtable, so a null key or value in hmSettings
			// throws NullPointerException here, and it propagates to the caller.
			Properties settings = new Properties();
			String key = null;
			for (Iterator<String> it = hmSettings.keySet().iterator(); it.hasNext();)
				{
				key = it.next();
				settings.put(key, hmSettings.get(key));
				}
	
			// **************
			// conversions properties -> xml
			// **************
	
			String radar = settings.getProperty(RADAR, "false");
			// Reverse flag conversion: any case of "true" gives "1", anything else gives "0".
			// Example: a map without radar uses "false" and writes <radar>0</radar>, while a map
			// without beeps uses "true" and writes <beeps>1</beeps>.
			if (radar.equalsIgnoreCase("true"))
				radar = "1";
			else
				radar = "0";
			String contacts = settings.getProperty(CONTACTSDLFLG, "false");
			if (contacts.equalsIgnoreCase("true"))
				contacts = "1";
			else
				contacts = "0";
			String fmtxinnavmode = settings.getProperty(FMTXINNAVMODE, "false");
			if (fmtxinnavmode.equalsIgnoreCase("true"))
				fmtxinnavmode = "1";
			else
				fmtxinnavmode = "0";
			String beeps = settings.getProperty(BEEPS, "true");
			if (beeps.equalsIgnoreCase("true"))
				beeps = "1";
			else
				beeps = "0";
			String nmealog = settings.getProperty(NMEALOG, "true");
			if (nmealog.equalsIgnoreCase("true"))
				nmealog = "1";
			else
				nmealog = "0";
	
	
			// ouverture du fichier
			File fichierxml = new File(xmlpath + ".tmp");
			// Output goes to "<path>.tmp" first, so the existing settings file stays untouched
			// until the whole document has been written.
			FileOutputStream fOut = new FileOutputStream(fichierxml);
			// The iso-8859-1 charset matches the XML declaration. Characters that cannot be mapped
			// to it are written as the encoder's replacement character.
			OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut, "iso-8859-1");
			BufferedWriter out = new BufferedWriter(myOutWriter);
	
	
			// enregistrement des valeurs dans le fichier
			String spaces = null;
			spaces = "";
			// Values are concatenated without XML escaping, so they must not contain '<' or '&'.
			// Otherwise the file becomes malformed and the next readSettings reports ERR-DD-XML001
			// and returns an empty map.
			out.write("<?xml version=\"1.0\" encoding=\"iso-8859-1\"?>" + "\n" + "\n");
			out.write("<" + SETTINGS + ">" + "\n");
				// The spaces variable only tracks indentation depth for readability; the reader
				// ignores it.
				spaces = "\t";
				out.write(spaces + "<" + CONFIGKAPNAV + ">" + "\n");
					spaces = "\t\t";
					out.write(spaces + "<" + FUNCTIONAL + ">" + "\n");
						spaces = "\t\t\t";
						out.write(spaces + "<" + NAVIGATION + ">" + "\n");
							spaces = "\t\t\t\t";
							out.write(spaces + "<" + DEFAULTNAV + ">"	+ settings.getProperty(DEFAULTNAV, "0") + "</" + DEFAULTNAV	+ ">" + "\n");
							out.write(spaces + "<" + MOTORIZEDMODE1 + ">" + settings.getProperty(MOTORIZEDMODE1, "0") + "</" + MOTORIZEDMODE1 + ">" + "\n");
							out.write(spaces + "<" + MOTORIZEDMODE2 + ">" + settings.getProperty(MOTORIZEDMODE2, "0") + "</" + MOTORIZEDMODE2 + ">" + "\n");
							out.write(spaces + "<" + MOTORIZEDMODE3 + ">" + settings.getProperty(MOTORIZEDMODE3, "0") + "</" + MOTORIZEDMODE3 + ">" + "\n");
							out.write(spaces + "<" + NMEALOG + ">" + nmealog + "</" + NMEALOG + ">" + "\n");
						spaces = "\t\t\t";
						out.write(spaces + "</" + NAVIGATION + ">" + "\n");
						out.write(spaces + "<" + POI + ">" + "\n");
							spaces = "\t\t\t\t";
							out.write(spaces + "<" + RADAR + ">" + radar + "</" + RADAR + ">" + "\n");
						spaces = "\t\t\t";
						out.write(spaces + "</" + POI + ">" + "\n");
						out.write(spaces + "<" + BTCONNECTIVITY + ">" + "\n");
							spaces = "\t\t\t\t";
							// CDATA lets the product name hold markup characters, but a name
							// containing "]]>" would close the section early.
							out.write(spaces + "<" + PRODUCTNAME + ">" + "<![CDATA[" + settings.getProperty(PRODUCTNAME, "Kapten") + "]]>" + "</" + PRODUCTNAME + ">" + "\n");
							out.write(spaces + "<" + APPAIRINGCODE + ">" + settings.getProperty(APPAIRINGCODE, "0000") + "</" + APPAIRINGCODE + ">" + "\n");
							out.write(spaces + "<" + CONTACTSDLFLG + ">" + contacts + "</" + CONTACTSDLFLG + ">" + "\n");
						spaces = "\t\t\t";
						out.write(spaces + "</" + BTCONNECTIVITY + ">" + "\n");
						out.write(spaces + "<" + FM + ">" + "\n");
							spaces = "\t\t\t\t";
							out.write(spaces + "<" + FMTXINNAVMODE + ">" + fmtxinnavmode + "</" + FMTXINNAVMODE + ">" + "\n");
						spaces = "\t\t\t";
						out.write(spaces + "</" + FM + ">" + "\n");
						out.write(spaces + "<" + BEEPS + ">" + beeps + "</" + BEEPS + ">" + "\n");
						out.write(spaces + "<" + LENGTHUNITS + ">" + settings.getProperty(LENGTHUNITS, "0") + "</" + LENGTHUNITS + ">" + "\n");
					spaces = "\t\t";
					out.write(spaces + "</" + FUNCTIONAL + ">" + "\n");
					out.write(spaces + "<" + TECHNICAL + ">" + "\n");
						spaces = "\t\t\t";
						out.write(spaces + "<" + HWVER + ">" + settings.getProperty(HWVER, "0") + "</" + HWVER + ">" + "\n");
						out.write(spaces + "<" + FWVER + ">" + settings.getProperty(FWVER, "0") + "</" + FWVER + ">" + "\n");
						out.write(spaces + "<" + PHONE + ">" + settings.getProperty(PHONE, "0") + "</" + PHONE + ">" + "\n");
						out.write(spaces + "<" + KAPLET + ">" + settings.getProperty(KAPLET, "0") + "</" + KAPLET + ">" + "\n");
					spaces = "\t\t";
					out.write(spaces + "</" + TECHNICAL + ">" + "\n");
				spaces = "\t";
				out.write(spaces + "</" + CONFIGKAPNAV + ">" + "\n");
				out.write(spaces + "<" + CONFIGKAPSYNC + ">" + "\n");
					spaces = "\t\t";
					// Attribute-style entries take their defaults from getProperty when the key is
					// absent, for example "0.96" for kapsyncPc and "5" for periodPoll.
					out.write(spaces + "<" + KAPSYNCPC + " value=\""	+ settings.getProperty(KAPSYNCPC, "0.96") + "\"" + "/>" + "\n");
					out.write(spaces + "<" + KAPSYNCMAC + " value=\"" + settings.getProperty(KAPSYNCMAC, "0.96") + "\"" + "/>" + "\n");
					out.write(spaces + "<" + PERIODPOLL + " value=\"" + settings.getProperty(PERIODPOLL, "5") + "\"" + "/>" + "\n");
					out.write(spaces + "<" + PERIODREGISTER	+ " value=\"" + settings.getProperty(PERIODREGISTER, "3") + "\"" + "/>" + "\n");
					out.write(spaces + "<" + PERIODARBO	+ " value=\"" + settings.getProperty(PERIODARBO, "5") + "\"" + "/>" + "\n");
					out.write(spaces + "<" + USER + ">" + "\n");
						spaces = "\t\t\t";
						out.write(spaces + "<" + REGISTERSTATUS	+ " value=\""	+ settings.getProperty(REGISTERSTATUS, "0") + "\"" + "/>" + "\n");
					spaces = "\t\t";
					out.write(spaces + "</" + USER + ">" + "\n");
					out.write(spaces + "<" + PATHSERVER + ">" + "\n");
						spaces = "\t\t\t";
						// The pathNetwork default is read from UIProperties "KapServer" on every
						// write, even when the map already holds pathNetwork.
						String kapServer = UIProperties.getInstance().getValue("KapServer");
						out.write(spaces + "<" + PATHNETWORK + " url=\"" + settings.getProperty(PATHNETWORK, kapServer) + "\"/>" + "\n");
						out.write(spaces + "<" + PATHACTION + " url=\"" + settings.getProperty(PATHACTION, "action/") + "\"/>" + "\n");
					spaces = "\t\t";
					out.write(spaces + "</" + PATHSERVER + ">" + "\n");
				spaces = "\t";
				out.write(spaces + "</" + CONFIGKAPSYNC + ">" + "\n");
			out.write("</" + SETTINGS + ">" + "\n");
	
	
			// fermeture du fichier
			out.flush();
			out.close();
	
			fOut.flush();
			fOut.close();
	
			// renomage du fichier temp
			File orig = new File(xmlpath);
			// A missing original is fine: delete returns false, exists is false, and the rename
			// proceeds. If deletion fails while the file still exists, only an error line is
			// printed, the .tmp file is left in place, and the method still returns true.
			if (!orig.delete() && orig.exists())
				{
				System.err.println("ERROR writeKapsysSettings delete temp file failed: " + xmlpath);
				}
			else
				{
				fichierxml.renameTo(orig);
				}
			}
		catch (FileNotFoundException exception)
				{
				// message d'erreur
				MessageInfo msg = new MessageInfo(2, "ERR-DD-FIL001",	"$err.CantOpenFile", xmlpath);
				msg.addDetail(exception.getMessage());
				MessageStack.getInstance().addMessage(msg);
				return false;
				}
			catch (IOException exception)
				{
				// message d'erreur
				MessageInfo msg = new MessageInfo(2, "ERR-DD-FIL001",	"$err.CantOpenFile", xmlpath);
				msg.addDetail(exception.getMessage());
				MessageStack.getInstance().addMessage(msg);
				return false;
				}
	
	
		return true;
		}

	/**
	 * @param chemin
	 * @return
	 * @brief recuperation de la liste des fichiers
	 */
	public static NodeList getNodeList(String chemin)
		{
		// Returns null if the file cannot be read or parsed, or if the parser cannot be
		// configured. A wrong root tag is only reported, and the Item list is still returned.
		Element elem = null;
		NodeList nl = null;
		Document d = null;


		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = null;
		File fichier = null;
		try
			{
			// pas de resolution des entites externes
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			db = dbf.newDocumentBuilder();
			fichier = new File(chemin);
			try
				{
				d = db.parse(fichier);

				elem = d.getDocumentElement();

				String tagname = elem.getNodeName();
				// On a mismatch, processing continues after the message, so callers receive any
				// Item elements the file contains.
				if (!tagname.equals(KAPNAVROOTNAME))
					{
					MessageInfo msg = new MessageInfo(2, "ERR-DD-XML004", "$err.BadRootTag", chemin);
					MessageStack.getInstance().addMessage(msg);
					}
				// Item elements are matched at any depth below the root, not only as direct
				// children.
				nl = elem.getElementsByTagName(KAPNAVITEMNAME);
				}
			catch (IOException exception)
				{
				// message d'erreur
				MessageInfo msg = new MessageInfo(2, "ERR-DD-FIL001", "$err.CantOpenFile", chemin);
				msg.addDetail(exception.getMessage());
				MessageStack.getInstance().addMessage(msg);
				return nl;
				}
			catch (SAXException exception)
				{
				// message d'erreur
				MessageInfo msg = new MessageInfo(2, "ERR-DD-XML001", "$err.MalformedXML", chemin);
				msg.addDetail(exception.getMessage());
				MessageStack.getInstance().addMessage(msg);
				return nl;
				}
			}
		catch (ParserConfigurationException e)
			{
			// message d'erreur
			MessageInfo msg = new MessageInfo(2, "ERR-DD-XML003", "$err.InvalidXMLConfig", e.getMessage());
			MessageStack.getInstance().addMessage(msg);
			return nl;
			}


		return nl;
		}




	/**
	 * @brief recupere le registerstatus
	 */
	public static int getRegisterStatus(IDeviceInstance instance)
		{
		// Returns -1 when the settings cannot be read or registerstatus is absent or duplicated. A
		// non-numeric value, such as "" from a missing value attribute, makes Integer.valueOf
		// throw NumberFormatException.
		HashMap<String, String> hm = readSettings(instance);
		if (hm == null || hm.size() == 0)
			return -1;
		String s = hm.get(REGISTERSTATUS);
		if (s != null)
			return Integer.valueOf(s);
		else
			return -1;
		}

	/**
	 * @brief recupere la version du firmware
	 */
	public static String getFirmwareVersion(IDeviceInstance instance)
		{
		// Returns null when no settings could be read. Otherwise it returns the fwVer text, which
		// is also null if that tag was missing or duplicated.
		HashMap<String, String> hm = readSettings(instance);
		if (hm == null || hm.size() == 0)
			return null;
		return hm.get(FWVER);
		}

	/**
	 * @param rgstrSt
	 * @brief ecrit le registerstatus
	 *        on reecrit tout le fichier avec une seule modification
	 */
	public static boolean setRegisterStatus(IDeviceInstance instance, int rgstrSt)
		{
		// Read-modify-write of the whole file. Any key the reader skipped (missing or duplicated
		// tag) is rewritten with the writer's default. For example, a file with two hwVer elements
		// comes back with <hwVer>0</hwVer>.
		HashMap<String, String> hm = readSettings(instance);
		if (hm == null || hm.size() <= 0)
			return false;
		hm.put(KapSettings.REGISTERSTATUS, String.valueOf(rgstrSt));
		return saveSettings(instance, hm);
		}


	}
