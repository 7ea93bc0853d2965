package com.galretia.datadispatcher.brand.kapsys.kapmanagerng;

import com.galretia.exceptions.ExceptionCantDecompressZipFile;
import com.galretia.exceptions.ExceptionCantDownloadFile;
import com.galretia.exceptions.ExceptionInterrupt;
import com.galretia.interfaces.ProgressIndicator;
import com.galretia.userinterface.uimain.MainEditorUI;
import com.galretia.utils.CacheManager;
import com.galretia.utils.DownloadFileFromURL;
import com.galretia.utils.FileHelper;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.MessageStack;
import com.galretia.utils.SystemProperties;
import com.galretia.utils.UIProperties;

import java.util.Vector;

/**
 * Downloader check if remote files have new versions
 * and download and store the files if needed.
 * This class get the list of files from a remote server
 * and parse to determine if they need to be downloaded.
 */

public final class Downloader {
	
	/**
	 * Indexes in the parsed text
	 */
	private static final int INDEXREMOTEFILE = 0;
	private static final int INDEXMD5        = 1;
	private static final int INDEXMSGID      = 2;
	private static final int INDEXVERSION    = 3;
	private static final int INDEXFWVERSION  = 4;
	private static final int COLUMNCOUNT     = 5;
	
	/**
	 * The URLs to connect to the servers
	 */
	private String serverPath; 
	
	/**
	 * Data directory path
	 */
	private String dataDir;
	
	/**
	 * The name of the file that stores the list of remote files to download
	 */
	private static final String REMOTEVERSIONFILENAME = "version.txt";
	
	/**
	 * List of files to download
	 * (Form the remote version file)
	 */
	private Vector<DownloadItem> downloads;
	
	/**
	 * Has Self Initialized already? 
	 */
	private boolean initialized;
	
	/**
	 * Record to store files to download
	 */
	public final class DownloadItem {
		private String remotePath;    // The relative file path on the server
		private String localFileName; // The file name on Kapsys
		private String localDestPath; // The local file path where to store the file
		private String messageId;     // The message Identifier for the message that will be shown
		/**
		 * @return the localFileName
		 */
		public String getLocalFileName() {
			return localFileName;
		}
		/**
		 * @return the messageId
		 */
		public String getMessageId() {
			return messageId;
		}
		/**
		 * Constructor, nominal case.
		 */
		public DownloadItem(String remotePath, String localDestPath, String messageId) {
			this.remotePath    = remotePath;
			this.localDestPath = localDestPath;
			this.messageId     = messageId;
		}
		/**
		 * Method to download the content of the DownloadItem
		 * @param progressIndicator
		 * @return true if the download succeeded
		 */
		public boolean download(ProgressIndicator progressIndicator) {
			// serverPath already ends with "/data/", so remotePath is appended as a relative path
			// with no leading slash.
			String url = serverPath + remotePath; 
			String downloadDestPath = SystemProperties.getInstance().getTempPath(); 
			
			// A null result aborts before downloading and, unlike the failures below, stacks no
			// message.
			if (FileHelper.checkAndCreate(downloadDestPath) == null)
				return false;
			
			// Compute full download destination
			downloadDestPath = downloadDestPath + remotePath; 
			
			boolean succeeded=true;
			
			try {
				CacheManager.getInstance().download(url, downloadDestPath, progressIndicator, true, false);
			} catch (ExceptionCantDownloadFile ecdf) {
				// Download failed, delete temporary file (if exists at all)
				FileHelper.fileDelete(downloadDestPath);
				// Update message stack to report exception
				MessageStack.getInstance().addException(ecdf);
				// Return failed
				succeeded = false;
			} catch (ExceptionInterrupt ei) {
				// Interrupted operation, still delete temorary file (if exists at all)
				FileHelper.fileDelete(downloadDestPath);
				// Update message stack to report exception
				MessageStack.getInstance().addException(ei);
				// Return failed
				succeeded = false;
			} 
			return succeeded; 
		}
		/** 
		 * Method to extract downloaded file 
		 */
		public boolean extract(final ProgressIndicator progressIndicator, final String indicatorLabel) {
			boolean succeeded = false;
			
			String downloadedFileDestPath = SystemProperties.getInstance().getTempPath();
			
			downloadedFileDestPath = downloadedFileDestPath + remotePath; 
			
			try {
				FileHelper.extractZip(downloadedFileDestPath, localDestPath, progressIndicator, indicatorLabel);
				succeeded = true;
			} catch (ExceptionCantDecompressZipFile edcdzf) {
				progressIndicator.addException(edcdzf);
				succeeded = false;
			}
			
			return succeeded;
		}
	}
	
	/**
	 * Constructor
	 */
	public Downloader(final String dDir, final MainEditorUI mainWindow) { // mainWindow not used here!
		this.downloads = new Vector<DownloadItem>();
		this.initialized = false;
		
		// Get server path from property bundle
		this.serverPath = UIProperties.getInstance().getValue("updateServer") 
				+ SystemProperties.getInstance().getProductID() 
				+ "/data/";
		
		this.dataDir = dDir;
	}
	
	/**
	 * Get remote text file containing files to download
	 * Get the remote file at the location determined during initialization of this class.
	 * Then parse it for data and check if we need to download.
	 * This is the first method you should call when using this class.
	 */
	public boolean needsDownload() {
		// This is set before any check, so a failed or empty result still counts as initialized,
		// and downloadFiles will not call this again. Each call appends to the same list without
		// clearing it, so calling twice lists matching files twice.
		this.initialized = true;
		
		// Get remote file path, contact remote server
		String versionFilePath = getRemoteFilePath(REMOTEVERSIONFILENAME);
		
		// serverPath is wrong or absent, we can't get the version file
		if (versionFilePath == null) return false;
		
		// Get remote file content
		String fileContent = null; 
		
		try {
			byte [] binContent = 
				DownloadFileFromURL.download(versionFilePath);
			
			if (binContent == null || binContent.length == 0) {
				return false;
			}
			
			// Decodes with the platform default charset.
			fileContent = new String(binContent); 
		} catch (ExceptionCantDownloadFile edfu) {
			// TODO notify user
			edfu.printStackTrace();
			return false; 
		}
		
		if (fileContent == null || fileContent.length() == 0) {
			return false; 
		} else {
			// Parse newly downloaded file
			String[] data = fileContent.split("[\\n\\r]");
			
			if (data == null || data.length == 0) {
				return false; 
			} 
			
			for (int l=0; l<data.length; l++) {
				// Splitting on single CR or LF characters leaves an empty entry for every CRLF
				// ending. For example, "a\r\nb" gives "a", "", "b". Such entries only log a parse
				// error and are skipped.
				if (data[l] == null || data[l].length() == 0) {
					System.err.println("kaptenng downloader: error parsing line " + (l+1) + " in file " + versionFilePath);
					continue;
				}
				
				// Parse each line into an array using space as delimiter
				// Remember file version file is like this:
				// remoteFileLocation MD5sum messageId versionNumber fwVersion
				String [] fileData = data[l].split("[ ]");
				
				// A line is used only if it splits into exactly COLUMNCOUNT fields. A doubled
				// space between fields adds an empty field and rejects the line.
				if (fileData == null || fileData.length != COLUMNCOUNT) {
					System.err.println("kaptenng downloader: invalid column count at line " + (l+1) + " in file " + versionFilePath);
					continue;
				}
				
				// Check if we need to download the remote file and determine local destination
				// Get local file name from remote file name
				String localFilePath = getLocalPath(fileData[INDEXREMOTEFILE]);
				
				// Check if we proceed download and build record
				if (haveToDownloadFile(fileData[INDEXMD5], fileData[INDEXVERSION], fileData[INDEXREMOTEFILE], fileData[INDEXFWVERSION])) {
					DownloadItem item = new DownloadItem(fileData[INDEXREMOTEFILE], localFilePath, fileData[INDEXMSGID]);
					downloads.add(item); 
				}
			}
		} 
		
		
		// True when at least one line passed all checks.
		return downloads.size() > 0; 
	}
	
	/**
	 * Get Local file path when fed only the remote file name
	 */
	private String getLocalPath(final String remoteFileName) {
		if (remoteFileName == null || remoteFileName.length() == 0) return null;
		
		// The order of the checks below matters: a name containing both "radar" and "map" goes to
		// the radar path. A name matching none keeps "" and resolves to dataDir itself. A setting
		// missing from the device gives null, which is returned as is.
		String to = ""; 
		
		// Matching with name ending by "radars" containing "radar" ...
		if (remoteFileName.contains("radar")) {
			to = KaptenNGSettings.getRadarsDestPath(dataDir);
		} else if (remoteFileName.contains("map")) {
			to = KaptenNGSettings.getMapDestPath(dataDir); 
		} else if (remoteFileName.contains("wince")) {
			to = KaptenNGSettings.getWinCEDestPath(dataDir);
		} 
		
		// A leading separator is dropped before joining, so a setting of "/maps" becomes dataDir +
		// "maps".
		if (to != null) {
			if (to.startsWith("/") || to.startsWith("\\")) {
				to = to.substring(1);
			}
			to = dataDir + to; 
		}
		
		return to;
	}
	
	/**
	 * Check what to download and where.
     * Verify if these files need to be downloaded by checking:
     * 1) if the firmware of the device is good for the files
     * 2) if the remote version differs from (radar) or is newer than (map, wince) the local one
	 * @param remoteFileMD5 
	 * @param remoteFileVersion 
	 * @param remoteFileLocalPath 
	 * @param remoteFileFWVersion 
	 */
	private boolean haveToDownloadFile(final String remoteFileMD5, final String remoteFileVersion, final String remoteFileLocalPath, final String remoteFileFWVersion) {
		// The firmware check and both version checks use String.compareTo, so they are
		// lexicographic: "10" sorts before "9", and a remote "1000" is not newer than a local
		// "999". The third parameter receives the remote file name from the version line.
		String localFileFullPath;
		String localFWVersion;
		String localFileVersion;  

		localFWVersion = KaptenNGSettings.getFirmwareVersion(dataDir);
		
		// Checking FWVersion
		if (localFWVersion == null || localFWVersion.compareTo(remoteFileFWVersion) < 0) {
			// We have a FW version lower than the one specified in the file
			return false;
		}
		
		// The "infile" marker in the MD5 column switches to comparing against the device radar
		// version. Any difference triggers a download, but an unknown or empty local version never
		// does.
		if (remoteFileMD5 != null && remoteFileMD5.equals("infile")) {
			// Checking using the version file 
			localFileVersion = KaptenNGSettings.getRadarVersion(dataDir);
			
			// Download if the local version is known and differs
			if (localFileVersion != null && localFileVersion.length() > 0 && !localFileVersion.equals(remoteFileVersion)) {
				return true; 
			}
		} else {
			// Checking using the path
			
			localFileFullPath = remoteFileLocalPath;
			
			if (localFileFullPath != null && localFileFullPath.length() > 0) {
				if (localFileFullPath.contains("map")) {
					localFileVersion = KaptenNGSettings.getMapVersion(dataDir);
				} else if (localFileFullPath.contains("wince")) {
					localFileVersion = KaptenNGSettings.getOSVersion(dataDir);
				} else {
					// Names containing neither "map" nor "wince" leave nothing to compare with, so
					// they never download through this branch.
					localFileVersion = ""; // No local version to compare with
				}
				
				// Trim version to keep only number
				if (localFileVersion != null && localFileVersion.length() > 0) {
					// Only the text after the last space is kept, so a local value like "Maps
					// 2.1.3" becomes "2.1.3", then "213" once the dots are removed below. The
					// remote version is compared as written, so it has to be in the dotless form,
					// such as "214".
					if (localFileVersion.lastIndexOf(" ") > -1)
						localFileVersion = localFileVersion.substring(localFileVersion.lastIndexOf(" ")).trim(); 
				}
				
				if (localFileVersion != null && localFileVersion.length() > 0) {
					localFileVersion = localFileVersion.replaceAll("[.]", "");
				}
				
				// Need to download?
				if (localFileVersion != null && localFileVersion.length() > 0 && remoteFileVersion.compareTo(localFileVersion) > 0)
					return true;
				
			}
			
		}
			
		
		return false;
	}
	
	/**
	 * Get file path of given file on remote server
	 * @param fileName remote file simple name here version.txt
	 * @return remote file path (may be a string without any contact with file server), or null without server path
	 */
	private String getRemoteFilePath(final String fileName) {
		String result = null;
		
		// Check if we have a valid file name and server address
		if (serverPath == null || serverPath.length() == 0) {
			// We where not provided with a valid server path
			return result;
		}else {
			return serverPath + fileName;
		}
	}

	/**
	 * Method that actually download and extract files
	 * to the corresponding folder.
	 */
	public void downloadFiles(ProgressIndicator pi) {
		// Every download runs before any extraction. The results of download and extract are not
		// checked, so an item whose download failed still gets an extraction attempt, which then
		// reports through pi.
		final LocaleMessageManager lmm;
		
		// If not initialized at all by calling needDownload
		// we call implicitly needDownload()
		if (!this.initialized)
			if (!this.needsDownload()) // If no needs for download, just exit
				return;
		
		lmm = LocaleMessageManager.getInstance();
		
		// First pass: download files
		for (DownloadItem di: this.downloads) {
			// With a null indicator, neither pass downloads or extracts anything.
			if (pi != null) {
				// The message key is the prefix plus the messageId column, e.g. messageId "Maps"
				// gives "$mfkapsys.DownloadingMaps".
				pi.progress(lmm.getMessage("$mfkapsys.Downloading"+ di.getMessageId()), 0L, 1);
				// on failure a message is added to the stack by the download method
				di.download(pi);
			}
		}
		
		// Second pass, extract downloaded files
		for (DownloadItem di: this.downloads) {
			if (pi != null) {
				pi.progress(lmm.getMessage("$mfkapsys.Extracting"+ di.getMessageId()), 0L, 1);
				
				// on failure the exception is added to the indicator by extract
				di.extract(pi, lmm.getMessage("$mfkapsys.Extracting"+ di.getMessageId()));
			}
		}
	}
	
	/**
	 * Obtain list of all file to download
	 */
	public Vector<DownloadItem> getFileList() {
		// Returns the live list, not a copy, so changes made by the caller affect downloadFiles.
		return downloads;
	}
}
