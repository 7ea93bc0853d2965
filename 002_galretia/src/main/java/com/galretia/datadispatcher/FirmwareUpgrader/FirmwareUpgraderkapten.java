package com.galretia.datadispatcher.FirmwareUpgrader;

import com.galretia.datadispatcher.IFile;
import com.galretia.datadispatcher.JavaFile;
import com.galretia.datadispatcher.brand.kapsys.KapsysUtils;
import com.galretia.exceptions.ExceptionCantDownloadFile;
import com.galretia.exceptions.ExceptionCantEjectDevice;
import com.galretia.exceptions.ExceptionCantUpgradeFirmware;
import com.galretia.interfaces.ProgressIndicator;
import com.galretia.persistentmodel.AllRepositories;
import com.galretia.persistentmodel.DeviceInstance;
import com.galretia.utils.Base64;
import com.galretia.utils.DiskProperties;
import com.galretia.utils.DownloadFileFromURL;
import com.galretia.utils.FileHelper;
import com.galretia.utils.HTTPUtils;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.MessageInfo;
import com.galretia.utils.MessageStack;
import com.galretia.utils.SystemProperties;
import com.galretia.utils.UIProperties;
import com.galretia.utils.USBInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Kapsys specific part of the firmware upgrade process.
 * Kapsys servers are used to get upgrade informations and firmware license keys.
 */
public final class FirmwareUpgraderkapten extends FirmwareUpgraderByCopy
{
	
	private static final int INDEXVERSION = 0;
	private static final int INDEXMD5 = 1;
	private static final int INDEXFORMAT = 2;
	private static final int INDEXCRITICAL = 3;
	private static final int INDEXSIZE = 4;
	private static final int INDEXROWCOUNT = 5;
	private static final int HEXABASE = 16;
	private static final String FLKEXTENSION = ".kmk";
	private static final String FORMATCRYPTED = "crypted";
	private static final int VIDPIDLENGTH = 4;
	
	private static final String FACTORYRESETFLAGFOLDER = "system/out/.rst";
	private static final String FACTORYRESETURL = "factoryResetUrl";
		
	/**
	 * These maps are keyed by the target firmware version string taken from the first column of a
	 * server row.
	 */
	private HashMap<String, Boolean> crypteds = new HashMap<String, Boolean>();
	private HashMap<String, Long> sizes = new HashMap<String, Long>();
	private HashMap<String, String> paths = new HashMap<String, String>();
	private HashMap<String, String> keys = new HashMap<String, String>();
	
	private static final int HTTP_BUFFERSIZE = 16384;
	
	@Override
	public boolean firmwareNeedsUpgrade(final String fileLines, final boolean criticalOnly)
	{
		// check if the file content is null
		if(fileLines == null)
			return false;
		
		// check the location of the device's data drive
		final String dataDir = this.getDataDir();
		if (dataDir == null || dataDir.equals("") || FileHelper.fileExist(dataDir) == false)
		{
			// if the data path is null, empty, or not exist return false
			return false;
		}
		
		// Read device version and compare to existing (source) version on device
		final String deviceFWversion = KapsysUtils.readFirmwareVersion(this.getDevice());
		if (deviceFWversion == null) {
			return false;
		}
		
		this.setFirmwareVersionSource(deviceFWversion);
		long deviceFWversionAsInt;
		
		// Remove all "." from version
		final String deviceFWVersionStripped = deviceFWversion.replaceAll("[.]", "");
				
		// Try to convert stripped FW version to number value,
		// on failure skip the first 3 characters and try again
		try {
			// Example: "03.09.84" is stripped to "030984" and parsed as 30984. If parsing fails,
			// the first three characters are dropped and parsing is retried once. A second failure
			// means no upgrade is reported.
			deviceFWversionAsInt = Long.parseLong(deviceFWVersionStripped);
		} catch (NumberFormatException nfe) {
			try {
				deviceFWversionAsInt = Long.parseLong(deviceFWVersionStripped.substring(3));
			} catch (NumberFormatException nfee) {
				return false;
			}
		}
		
		boolean haveUpgrade = false;
		boolean isCritical = false;
		String[] lines;
		
		// build an array of lines from the file
		lines = fileLines.split("[\\n\\r]");
		// Each non-blank line is read as "version md5 [format [critical size]]" per the INDEX
		// constants. Rows with fewer than two space-separated columns are skipped, and rows whose
		// version cannot be parsed are skipped too.
		for (int i = 0; i < lines.length; i++)
		{
			final String currentLine = lines[i].trim();			//Get line from server
			if (!currentLine.equals(""))
			{
				String[] currentRow;
				if(currentLine.indexOf(' ')>0) 
					currentRow = currentLine.trim().split("[ ]");	//build an array of this line
				else
					currentRow = currentLine.split("[ ]");			//build an array of this line
				
				if (currentRow != null && currentRow.length >= 2)	//check if the line is a valid one
				{
					final String currentLineFWversion = currentRow[0].trim();
					long currentLineFWversionAsInt;
				
					// Try to convert firmware version to number value,
					// on failure skip the first 3 characters and try again
					try {
						currentLineFWversionAsInt = Long.parseLong(currentLineFWversion);
					} catch (NumberFormatException nfe) {
						final String currentLineFWversionStripped = currentLineFWversion.substring(3);
						try {
							currentLineFWversionAsInt = Long.parseLong(currentLineFWversionStripped);
						} catch (NumberFormatException nfee) {
						continue;
						}
					}
											
					// Only versions strictly greater than the device's count. Each match
					// overwrites the target version, so the last newer row in file order becomes
					// the target.
					if (currentLineFWversionAsInt > deviceFWversionAsInt)
					{
						// It's a new one !
						haveUpgrade = true;
						// The critical mark is read only from five-column rows, at column 3. With
						// |=, one newer row marked critical makes the whole result critical.
						isCritical |= ((currentRow.length == 5) && currentRow[INDEXCRITICAL].equalsIgnoreCase("critical"));
						final boolean isCryptedEncoded = (currentRow.length > INDEXFORMAT) && currentRow[INDEXFORMAT].equalsIgnoreCase(FORMATCRYPTED);
						this.setFirmwareVersionTarget(currentRow[0]);
						this.crypteds.put(currentRow[0], new Boolean(isCryptedEncoded));
						
						// Size defaults to -1 unless a five-column row gives a positive value.
						// getConfirmMessage treats a non-positive size as unknown and skips the
						// free-space warning.
						this.sizes.put(currentRow[0], new Long(-1));
						if (currentRow.length == 5){
							final Long size = Long.valueOf(currentRow[INDEXSIZE]);
							if (size > 0){	
								this.sizes.put(currentRow[0], size);
								}
						}
						this.setFirmwareFileMd5(currentRow[0], currentRow[INDEXMD5]);
					}
				}
			}
		}
		
		// In critical-only mode with no critical row, no license request is made and false is
		// returned.
		if(haveUpgrade && ((criticalOnly && isCritical) || criticalOnly==false))
		{
			// Test if we need a flk file for this firmware
			final Vector<String> toBeEncodedFirmwares = this.getFirmwareVersions();
		
			// Kapsys flk server url, VID PID and device Id required to encode
			final String deviceId = KapsysUtils.getBDADDR(KapsysUtils.getDataDir(this.getDevice()));
			final USBInfo vidPid = this.getDevice().getCurrentVidPid();
			final String sourceVersionString = this.getFirmwareVersionSource().replaceAll("[.]", "");
			for (final String currFirmware : toBeEncodedFirmwares)
			{
				// For crypted firmware both flags are reset and set back only when the server
				// returns a path. A missing flk element clears them again. The flags are shared
				// across iterations, so the last crypted firmware decides the result.
				if (this.crypteds.get(currFirmware).booleanValue()) {
					haveUpgrade = false;
					isCritical = false;
					String kapsysDeviceId = null;
					final String kapsysServerUrl;
					
					if (deviceId == null){
						return false;
					}
					else {
						kapsysDeviceId = deviceId;
					}
					
					if (!vidPid.isValid()) {
						System.err.println("ERROR firmwareNeedsUpgrade: vid pid = " + vidPid);
						return false;
					}
					
					// Example: vid 0x1D6B gives "1D6B" and pid 0x42 gives "0042", so the id is
					// "<deviceId>1D6B_0042". The request id appends "_<stripped source>_<target>"
					// and is sent Base64 encoded in the "id" query parameter.
					final String kapsysId = kapsysDeviceId + this.completeVidOrPid(Integer.toString(vidPid.getVid(), HEXABASE).toUpperCase()) + "_" + this.completeVidOrPid(Integer.toString(vidPid.getPid(), HEXABASE).toUpperCase());
					final String id = kapsysId + "_" + sourceVersionString + "_" + currFirmware;

					// encode the request id
					final String kapsysToken = Base64.encodeString(id, null);
			
					// Format request url
					kapsysServerUrl = UIProperties.getInstance().getValue("firmwareUpgradeFLKServer");
					if (kapsysServerUrl == null || kapsysServerUrl.length() == 0){
						System.err.println("ERROR firmwareNeedsUpgrade: invalid kapsys server url");
						return false;
					}
					
					final String flkRequest = kapsysServerUrl + "?id=" + kapsysToken;
							
					////////////////////////////
					// download server response
					////////////////////////////
					byte[] flkResponse;
			
					try {
						flkResponse = DownloadFileFromURL.download(flkRequest);
						if(flkResponse == null || flkResponse.length == 0){
							System.err.println("ERROR firmwareNeedsUpgrade: response = " + flkResponse);
							return false;
						}
						
						final String response = new String(flkResponse);
						// Only the text from this exact XML declaration onward is parsed, and
						// anything before it is dropped. A response without the declaration aborts
						// the check.
						final int xmlStart = response.indexOf("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
						if ( xmlStart >= 0) {
						
							// get xml response
							final String xmlResponse = response.substring(xmlStart);
							if(xmlResponse == null || xmlResponse.length() <= 0){
								System.err.println("ERROR firmwareNeedsUpgrade: response = " + flkResponse);
								return false;
							}
							
							// parse xml response
							final Document doc = this.parseXMLResponse(xmlResponse.getBytes());
							if (doc != null) {
								final Element root = doc.getDocumentElement();
								if (root.getNodeName().equals("result")) {
							
									//////////////
									// get status
									//////////////
									final String status = root.getAttribute("status");
									String msg = null;
							
									////////////////
									// get message
									////////////////
									if (root.getElementsByTagName("message").getLength() > 0){
										msg = root.getElementsByTagName("message").item(0).getTextContent().trim();
									}	
									
									///////////////////////
									// error management
									///////////////////////
									if (status == null || status.equals("success") == false) {
										System.err.println("ERROR firmwareNeedsUpgrade: status = " + status);
										System.err.println("ERROR firmwareNeedsUpgrade: message = " + msg);
										return false;
									}
									
									///////////////////////////
									// get flk path on terminal
									///////////////////////////
									if (root.getElementsByTagName("path").getLength() > 0) {
										final String path = root.getElementsByTagName("path").item(0).getTextContent().trim();
										this.paths.put(currFirmware, path);
										haveUpgrade = true;
										isCritical = true ;
									}
									
									//////////////
									// get flk key
									//////////////
									if (root.getElementsByTagName("flk").getLength() > 0) {
										final String flk = root.getElementsByTagName("flk").item(0).getTextContent().trim();
										this.keys.put(currFirmware, flk);
									}
									else {
										// flk empty
										haveUpgrade = false ;
										isCritical = false ;
									}
								}
							}
						}
						else {
							System.err.println("ERROR firmwareNeedsUpgrade: invalid kapserver response: " + response);
							return false ;
						}
					} catch (ExceptionCantDownloadFile e) {
						e.printStackTrace();
					}
				}	
			}
		}
			
		// A crypted firmware for which the server returned a license path is always reported as
		// critical.
		if(criticalOnly)
			return isCritical;
		else
			return haveUpgrade;
	}
	
	/**
	 * Left-pads a hexadecimal vid or pid with zeros up to 4 characters.
	 * @param vidOrPid the hexadecimal vid or pid
	 * @return the padded value
	 */
	private String completeVidOrPid(String vidOrPid)
	{
		if(vidOrPid != null && (vidOrPid.length() < 1 || vidOrPid.length() == VIDPIDLENGTH))
			return vidOrPid;
		
		while(vidOrPid.length() < VIDPIDLENGTH)
			vidOrPid = "0" + vidOrPid;
		return vidOrPid;
	}
	
	/**
	 * Copy all the files of the specific folder of the upgrade path
	 */
	@Override
	public void upgradeFirmware(final ProgressIndicator interrupt, final String tmpFolderPath) throws ExceptionCantUpgradeFirmware
	{
		if(tmpFolderPath != null && FileHelper.fileExist(tmpFolderPath))
		{	
			JavaFile currentFile;
			final Vector<String> firmwareToCopy = this.getFirmwareVersions();

			for (final String currentFirmware : firmwareToCopy) {
				final String currentFilename = FileHelper.ensureLastFSEP(tmpFolderPath) + this.getFirmwareFileName(currentFirmware) ;
				currentFile = new JavaFile(currentFilename);
					
				if(currentFile != null)
				{
					final JavaFile[] filesToCopy = currentFile.listFiles();
					if(filesToCopy != null && filesToCopy.length > 0)
					{
						File outFlk = null;
							
						// The license key file is written before any firmware file is copied. If a
						// copy fails, the key file is deleted along with the copied files.
						if(this.crypteds.get(currentFirmware).booleanValue())
						{
							// check flkPath on terminal
							final String flkKeyPath = this.getDataDir() + this.paths.get(currentFirmware).replace("\\", File.separator);
							// The license path comes from the server response with backslashes
							// turned into the platform separator. It must resolve inside the data
							// dir and be creatable, and the final file name is checked again
							// below.
							if (flkKeyPath == null || flkKeyPath.length() == 0 || !FirmwareUpgraderkapten.isInsideFolder(this.getDataDir(), flkKeyPath) || FileHelper.checkAndCreate(flkKeyPath) == null) {
								System.err.println("ERROR: Unable to create/access firmware license key path on device = " + this.paths.get(currentFirmware));
								throw new ExceptionCantUpgradeFirmware();
							}
							final String baseVersion = this.getFirmwareVersionSource().replaceAll("[.]", "");
							//copy flk into flkPath
							final String flkPath = FileHelper.ensureLastFSEP(flkKeyPath) + baseVersion + "_"+ currentFirmware + FLKEXTENSION;
							if (!FirmwareUpgraderkapten.isInsideFolder(this.getDataDir(), flkPath)) {
								System.err.println("ERROR: Unable to create/access firmware license key path on device = " + this.paths.get(currentFirmware));
								throw new ExceptionCantUpgradeFirmware();
							}
							outFlk = new File(flkPath);
							// get key.flk
							if (outFlk == null) {
								System.err.println("ERROR: Unable to copy firmware license key file to device");
								throw new ExceptionCantUpgradeFirmware();
							}
							// Any key file left from an earlier run is removed first; if it cannot
							// be deleted, the upgrade stops.
							if (outFlk.exists() && !outFlk.delete()) {
								System.err.println("ERROR: Unable to delete an existing firmware license key file");
								throw new ExceptionCantUpgradeFirmware();
							}
							// write on flk Path
							boolean hasError = false ;
							FileOutputStream out = null;
							try {
								out = new FileOutputStream(outFlk);
								// The key text is written with the platform default charset.
								out.write(new String(this.keys.get(currentFirmware)).getBytes());
							} 
							catch (FileNotFoundException ex) {
								MessageStack.getInstance().addException(ex);
								hasError = true ;
							} 
							catch (IOException ex) {
								MessageStack.getInstance().addException(ex);
								hasError = true ;
							} finally {
								try {
									if (out != null) {
										out.close();
									}
								} 
								catch (IOException ex) {
									MessageStack.getInstance().addException(ex);
									hasError = true ;
								}
							}
							if (hasError) {
								System.err.println("ERROR: Unable to write the firmware license key file");
								throw new ExceptionCantUpgradeFirmware();
							}
						}
						
						// get path to device from transport parameters
						// device path parameter
						final String key = this.getDevice().getTransportId() + "." + "FirmwareUpgrader" + ".DestPath";
						final String mobileDestPath = this.getDevice().getTransportParameters().get(key);
							
						final String mobileDirectoryName;
						if(mobileDestPath == null)
							mobileDirectoryName = "";
						else {
							mobileDirectoryName = FileHelper.ensureLastFSEP(mobileDestPath);
						}
						
						//get the progress bar value
						final int totalNumberOfFilesToBeCopied = this.computeFilesCount(filesToCopy);
						if (interrupt != null) {
							interrupt.setProgressMax(totalNumberOfFilesToBeCopied);
							interrupt.progress(1048576, 0, 2);
						}
						
						for(int i = 0; i < filesToCopy.length; i++)
						{
							// copy the file
							final JavaFile tmp = new JavaFile(filesToCopy[i].getAbsolutePath());
							final IFile firmFile = tmp.copy(new JavaFile(this.getDataDir() + mobileDirectoryName), interrupt, true, true);
							// Interruption is checked after each top-level entry is copied. On
							// failure, files with the same names are removed from the destination
							// and the key file is deleted before throwing.
							if(firmFile == null || (interrupt != null && interrupt.isInterrupted() == true))
							{
								System.err.println("ERROR: Unable to copy all firmware files to device: cleaning device");
								this.cleanDevice(filesToCopy, this.getDataDir() + mobileDirectoryName);
								if (outFlk != null && outFlk.exists() && outFlk.delete() == false)
									System.err.println("ERROR: Unable to delete firmware license key");
								throw new ExceptionCantUpgradeFirmware();
							}
						}
					}
				}
			}
			// Ejecting happens once, after every firmware is copied. An eject failure is only
			// logged and does not fail the upgrade.
			try {
				DiskProperties.eject(this.getDataDir());
			} catch (ExceptionCantEjectDevice e) {
				e.printStackTrace();
			}
		}
		// path is null or does not exist
		else
			throw new ExceptionCantUpgradeFirmware();
	}
	
	/**
	 * Tells whether a path resolves to the given folder or to a location below it.
	 * @param baseFolder the folder the path has to stay in
	 * @param path the path to check
	 * @return true if the path is located inside the folder
	 */
	private static boolean isInsideFolder(final String baseFolder, final String path)
	{
		// Canonical paths resolve ".." and symbolic links, so a server-supplied path like
		// "..\..\x" cannot pass as inside the base. The separator is appended so that "/mnt/data2"
		// is not taken as inside "/mnt/data". An IOException counts as outside.
		try {
			final String base = new File(baseFolder).getCanonicalPath();
			final String target = new File(path).getCanonicalPath();
			final String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.equals(base) || target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Walks the source tree and mirrors it under dest, deleting only files whose names match.
	 * Directories themselves are left in place.
	 */
	private void cleanDevice(final JavaFile[] files, final String dest)
	{
		if(files == null || files.length == 0 || FileHelper.folderExist(dest) == false)
			return ;
		
		for(int i = 0; i < files.length; i++)
		{
			if(files[i].isDirectory())
				this.cleanDevice(files[i].listFiles(), FileHelper.ensureLastFSEP(dest) + files[i].getName());
			else
			{
				final JavaFile toDelete = new JavaFile(FileHelper.ensureLastFSEP(dest) + files[i].getName());
				toDelete.delete(null);
			}
		}
	}
	
	private Document parseXMLResponse(final byte[] response) {
		// try to parse the xml content
		final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = null;
		try
		{
			// refuse DOCTYPE declarations so no external entity gets resolved
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			builder = factory.newDocumentBuilder();
			return builder.parse(new ByteArrayInputStream(response));
		}
		catch (final IOException e)
		{
			MessageStack.getInstance().addException(e);
			return null;
		}
		catch (final SAXException e)
		{
			final MessageInfo messageInfo = new MessageInfo(2, "ERR-DD-XML001", "$err.MalformedXML", new String(response));
			messageInfo.addDetail(e.getMessage());
			MessageStack.getInstance().addMessage(messageInfo);
			return null;
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			return null;
		}
		finally
		{
			if (builder != null)
				builder.reset();
		}
	}

	public boolean firmwareDetailsIsSupported() {
		final String deviceFWversion = KapsysUtils.readFirmwareVersion(this.getDevice());
		return deviceFWversion!=null && deviceFWversion.length()>0;
	}

	public String[] getFirmwareDetails() {
		return new String[] { "" ,""};
	}

	@Override
	public boolean needsToWriteFirmwareVersion() {
		return false;
	}

	@Override
	public String getSuccessMessage() {
		return LocaleMessageManager.getInstance().getMessage("$mfkapsys.FirmwareUpgradeSucceeded");
	}

	public boolean needsConfirm() {
		return false;
	}

	public String getCurrentFirmwareVersion()
	{
		// return the device current firmware version
		return this.getFirmwareVersionSource();
	}

	@Override
	public String getConfirmMessage()
	{
		boolean needSpaceAndSize = false;
		final long freeSpace = DiskProperties.getFreeSpace(this.getDataDir()) * 1000;
		final long totalSize = this.sizes.get(this.getFirmwareVersionTarget()).longValue();
		// The space message is used when a known size plus 10,000,000 exceeds the free space. For
		// example, size 50,000,000 with 55,000,000 free needs space. An unknown size or zero free
		// space skips this check.
		if(freeSpace > 0 && totalSize > 0 && totalSize + 10000000 > freeSpace)
			needSpaceAndSize = true;
				
		if(needSpaceAndSize == false)
		{
			final String params[] = { this.getFirmwareVersionSource(), this.getFirmwareVersionTarget() };
			if(params[1].contains(".") == false){
			// An undotted target is shown with dots. Over 12 characters it is split 3.2.2.2.rest,
			// so "KAP0301020304" becomes "KAP.03.01.02.0304". Otherwise it is split 2.2.rest, so
			// "030984" becomes "03.09.84".
			if (params[1].length() > 12){
					params[1] = params[1].substring(0, 3) + "." + params[1].substring(3, 5) + "." + params[1].substring(5, 7) + "." + params[1].substring(7, 9) + "." + params[1].substring(9);
				}
				else {
					params[1] = params[1].substring(0, 2) + "." + params[1].substring(2, 4) + "." + params[1].substring(4);
				}
			}
			return LocaleMessageManager.getInstance().getMessage("$ui.FirmwareUpgradeConfirm", params);
		}
		else
		{
			final String params[] = { this.getFirmwareVersionSource(), this.getFirmwareVersionTarget(), LocaleMessageManager.getInstance().getShortSize(totalSize), LocaleMessageManager.getInstance().getShortSize(freeSpace) };
			// This branch always uses the 2.2.rest split, whatever the target length.
			if(params[1].contains(".") == false)
				params[1] = params[1].substring(0, 2) + "." + params[1].substring(2, 4) + "." + params[1].substring(4);
			return LocaleMessageManager.getInstance().getMessage("$mfkapsys.FirmwareUpgradeConfirmNeedSpace", params);
		}
	}
	
	/**
	 * returns the url where the firmware is hosted on the web
	 * @return an url, or null if it can't be built
	 */
	@Override
	public String getRemoteFolder() {
		// get the kapsys upgrade firmware url
		final String kapsysFirmwareUrl = UIProperties.getInstance().getValue("firmwareUpgradeServer");
		if (kapsysFirmwareUrl == null || kapsysFirmwareUrl.length() == 0)
			return null;
		
		// Check for a favorite device
		if (this.getDeviceId() == null || this.getDeviceId().length() == 0)
			return null;
		
		// get current vid/pid
		String vidpidStr = "";
		final DeviceInstance dinst = AllRepositories.getInstance().getFavoriteDeviceRepository().getFavoriteDevice(this.getDeviceId());
		if (dinst != null)
		{
			// build the vid/pid path
			vidpidStr = dinst.getCurrentVidPid().getUSBid().toString();
			if (vidpidStr.length() != 0)
				vidpidStr += "/";
		}
		
		// build the remote path on kapsys server
		// <server url><device id>/<vid pid>/<stripped version>/
		String remoteFolder = kapsysFirmwareUrl + HTTPUtils.encodeSpecific(this.getDeviceId().toLowerCase()) + "/" + vidpidStr;
		
		// get the current firmware version
		final String deviceFWversion = KapsysUtils.readFirmwareVersion(this.getDevice());
		if (deviceFWversion == null || deviceFWversion.length() == 0)
			return null;
		
		// make the stripped version of the current firmware version
		// example : "03.09.84" -> "030984"
		final String deviceFWVersionStripped = deviceFWversion.replaceAll("[.]", "");
		remoteFolder += deviceFWVersionStripped + "/";
		
		// return the remote folder
		return remoteFolder;
	}

	@Override
	public String getLocalFolder() {
		
		// get properties
		final SystemProperties properties = SystemProperties.getInstance();
		
		// check the directory path
		final String downloadPath = properties.getDownloadCachePath();
		if (downloadPath == null || downloadPath.length() == 0) {
			System.err.println("FirmwareUpgradeKapten: unable to get a download cache path");
			return null;
		}
		
		final String deviceFWversion = KapsysUtils.readFirmwareVersion(this.getDevice());
		if (deviceFWversion == null || deviceFWversion.length() == 0) {
			System.err.println("FirmwareUpgradeKapten: unable to read firmware version on device");
			return null;
		}
		
		final String deviceFWVersionStripped = deviceFWversion.replaceAll("[.]", "");
		final String targetVersion = this.getFirmwareVersionTarget(); 
		
		// build the local folder
		final String local = downloadPath + "fw" + File.separator + "update" + 
							File.separator + deviceFWVersionStripped + "_" + targetVersion + File.separator;
		
		//create the local folder
		final String ret = FileHelper.checkAndCreate(local);
		
		//return a valid folder
		return ret;
	}
	
	@Override
	public String getFirmwareFileName(final String firmwareVersion) {
		// get the current firmware version
		final String deviceFWversion = this.getFirmwareVersionSource();
		final String deviceFWVersionStripped = deviceFWversion.replaceAll("[.]", "");
		
		// The same name is used for the per-firmware subfolder of the temporary folder that
		// upgradeFirmware copies from.
		return deviceFWVersionStripped + "_" + firmwareVersion;
	}
	
	@Override
	public String getErrorFilePath() {
		
		
		// check the location of the device's data drive
		final String dataDir = this.getDataDir();
		if (dataDir == null || dataDir.equals("") || FileHelper.fileExist(dataDir) == false) {
			// if the data path is null, empty, or not exist return null
			return null;
		}
		
		final String[] files = KapsysUtils.getFirmwareUpgradeErrorFilePath(this.getDevice());
		if (files == null || files.length == 0)
			return null;
		return files[0];
	}
	
	public String getErrorFilePath2() {
		
		
		// check the location of the device's data drive
		final String dataDir = this.getDataDir();
		if (dataDir == null || dataDir.equals("") || FileHelper.fileExist(dataDir) == false) {
			// if the data path is null, empty, or not exist return null
			return null;
		}
		
		final String[] files = KapsysUtils.getFirmwareUpgradeErrorFilePath(this.getDevice());
		if (files == null || files.length == 0)
			return null;
		
		final String firmwareSource = this.getFirmwareVersionSource().replaceAll("[.]", "");
		final String firmwareTarget = this.getFirmwareVersionTarget().replaceAll("[.]", "");
		
		final String firmwareStripped = firmwareSource.replaceAll("[.]", "");
		
		// Returns the first error file whose name contains both the stripped source and the
		// stripped target version.
		for(int i = 0; i < files.length; i++)
		{
			if(files[i].contains(firmwareStripped) && files[i].contains(firmwareTarget))
				return files[i];
		}
		return null;
	}
	
	@Override
	public void cleanDestFolder() 
	{
		// clean firmware folder
		final String dataDir = this.getDataDir();
		if (dataDir != null && !dataDir.equals("") && FileHelper.folderExist(dataDir))
			FileHelper.cleanFolder(dataDir + "system/updates", false, "system/updates");
	}
	
	/**
	 * check factory reset flag
	 */
	@Override
	public boolean checkFactoryReset() 
	{
		// get the data dir
		final String dataDir = this.getDataDir();
		// Returns true when there is no data dir, no KN, or no flag file. It returns false only
		// when the flag exists but cannot be read.
		if(dataDir == null || FileHelper.folderExist(dataDir) == false)
			return true;
		
		// read KN
		final String kn = KapsysUtils.getBDADDR(dataDir);
		//check kn
		if(kn == null || kn.length() == 0)
			return true;
		
		// compute full path
		final String flagPath = dataDir + FACTORYRESETFLAGFOLDER ;
		
		//check if the file exsit
		if(FileHelper.fileExist(flagPath) == false)
			return true;
		else
		{
			MessageStack.getInstance().addText("Factory reset flag detected...");
			byte[] flag = null;
			try {
				flag = FileHelper.readFile(flagPath);
			} catch (IOException ex) {
				MessageStack.getInstance().addText("IOError: Unable to read factory reset flag file");
				return false ;
			}
			if (flag == null)
				return false;
			
			// send the flag file with an http post
			final byte[] response = FirmwareUpgraderkapten.postForm(UIProperties.getInstance().getValue(FACTORYRESETURL), kn, flagPath);
			// The flag file is deleted whether or not the post succeeded, so a failed send is not
			// retried on the next check.
			if(response == null)
			{
				System.err.println("Error while sending reset command via http");
				// remove the file
				System.err.println("Removing rst flag file...");
				final File toDelete = new File(flagPath);
				toDelete.delete();
				return true;
			}
			
			MessageStack.getInstance().addText("Response = \n" + new String(response) + "\n");
			
			// remove the file
			MessageStack.getInstance().addText("Removing rst flag file...");
			final File toDelete = new File(flagPath);
			toDelete.delete();
			return true;
		}
	}
	
	/**
	 * Sends a form by http post to a kapserver.
	 * fills the given form fields with the kn and the ~/system/out/.rst file
	 * @param url the url of the kapserver receiving the file
	 * @param kn the device kn
	 * @param filepath the path to the ~/system/out/.rst file
	 * @return the response body, or null if the file can't be found
	 */
	private static byte[] postForm(final String url, final String kn, final String filepath)
	{
		// create an output stream for the http body
		final ByteArrayOutputStream output = new ByteArrayOutputStream();
		int numberOfChunks;
			
		// create a small buffer
		final byte[] buffer = new byte[HTTP_BUFFERSIZE];		
		
		// create an inputstream for the http body
		InputStream input = null;
		
		//Create a file with the path
		final File file = new File(filepath);
		
		//Create a post method
		final PostMethod httpMethod = new PostMethod(url);
		
		//Create a multipart request entity with the file and some parameters
		MultipartRequestEntity entity;
		try {
			// The form sends two fields, "KN" and the flag file as "RST_FLAG". A missing file
			// raises FileNotFoundException, and null is returned.
			final Part[] parts = {	new StringPart("KN", kn),
									new FilePart("RST_FLAG", file)};
			entity = new MultipartRequestEntity(parts, httpMethod.getParams());
		} catch (FileNotFoundException e1) {
			//log
			MessageStack.getInstance().addException(e1);
			return null;
		}
		
		//Add this request entity to the method
		httpMethod.setRequestEntity(entity);
		
		// ignore cookies
		httpMethod.getParams().setCookiePolicy("ignoreCookies");
		// remove the cookie header
		httpMethod.removeRequestHeader("Cookie");
				
		try {
			// execute the http method
			final int resultCode = SystemProperties.getInstance().getHttpClient().executeMethod(httpMethod);
			
			// Check that we got a good result
			if( HTTPUtils.isHTTPStatusOK(resultCode))
			{
				// get the body of the response as stream
				input = httpMethod.getResponseBodyAsStream();
				
				// read the response body and append it to the byte array
				numberOfChunks = input.read(buffer);
				// Reads until read returns -1, appending only the bytes actually read in each
				// chunk.
				while(numberOfChunks >= 0)
				{
					// write the chunk in the output buffer
					output.write(buffer, 0, numberOfChunks);
					numberOfChunks = input.read(buffer);
				}
			}
			// requested range not satisfiable
			else if(resultCode == 416)
				numberOfChunks = 0;
			else
			{
				//check if there is a reasonPhrase
				final String phrase = httpMethod.getStatusLine().getReasonPhrase();
				if(phrase != null && phrase.length() > 0)
					MessageStack.getInstance().addText(phrase);
			}
		} catch (final MalformedURLException e) {
			MessageStack.getInstance().addException(e);
		} catch (final IOException e) {
			MessageStack.getInstance().addException(e);
		} finally {
			// let's close the inputStream object
	        try {
	        	if (input != null)
					input.close();
			} catch (final IOException e) {
				MessageStack.getInstance().addText("KapServer postForm: " + 1099 + " Error while closing stream");
			}
	        // release connection
	        httpMethod.releaseConnection();
	    }
		
		// return the response
		return output.toByteArray();
	}

}
