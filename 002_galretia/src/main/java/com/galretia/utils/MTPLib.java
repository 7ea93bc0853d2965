package com.galretia.utils;

import com.galretia.datadispatcher.IFile;
import com.galretia.datadispatcher.JNINonSilentAcquisition;
import com.galretia.datadispatcher.JNIProgress;
import com.galretia.datadispatcher.MTPFile;
import com.galretia.exceptions.ExceptionCantFormatDevice;
import com.galretia.exceptions.ExceptionJNI;
import com.galretia.interfaces.ProgressIndicator;
import com.galretia.persistentmodel.medias.MediaReference;
import com.galretia.userinterface.devicepane.FilesTask.AbstractFilesTask;

import java.util.Vector;

/**
 * This class provides a wrapper on the native MTP library
 */
public final class MTPLib {

	/************************************** Constants members ************************************************/

	private static final String MTPLIB = "dd-mtplib";

	private static final String MTP_DLL_VERSION = "MTP_DLL_RELEASE";

	/************************************** Static members ***********************************************/

	// is DLL dd-mtplib loaded ?
	private static boolean loaded = false;

	/**
	 * Values for the type argument of getCapacity, widened from char to int.
	 */
	public static final char TOTALSPACE = 0;
	public static final char FREESPACE = 1;

	/**
	 * Indexed by the stage argument of the individualization progress callback.
	 */
	private static String[] messages = new String[] { "$ui.Connecting", "$ui.Downloading", "$ui.Installing",
			"$ui.Aborting" };

	/**
	 * Static constructor
	 */
	static {

		// On Mac nothing is linked and loaded stays false, so wrappers return their not-loaded
		// defaults.
		if (!SystemProperties.isMac()) {

			try {

				// The flag is raised before linking and every failure path below lowers it again.
				// After this block it is true only when the library linked and reported exactly
				// MTP_DLL_VERSION.
				loaded = true;
				System.loadLibrary(MTPLIB);

				// verify that we are trying to connect to right
				// version of dd-mtplib library
				String dllVersion = win32GetDllVersion();
				String dllDetails = win32GetDllDetails();

				// The comparison is exact, and a null version counts as a mismatch.
				if (dllVersion != null && dllVersion.equals(MTP_DLL_VERSION))
					MessageStack.getInstance().addText(
							MTPLIB + ".dll successfully loaded in version " + MTP_DLL_VERSION + " (Details = "
									+ dllDetails + ")");
				else {
					// The library stays linked here, but with the flag false every wrapper that
					// checks isLoaded returns its fallback instead of calling native code.
					loaded = false;
					MessageStack.getInstance().addText(
							"WARNING: we are trying to link against the wrong version of MTP library! ( ("
									+ MTPLIB + "=" + dllVersion + ") <> " + MTP_DLL_VERSION + ")");
				}

			} catch (UnsatisfiedLinkError ex) {

				loaded = false;
				MessageStack.getInstance().addText(ex.getLocalizedMessage());

			} catch (Exception ex) {

				loaded = false;
				MessageStack.getInstance().addText(ex.getLocalizedMessage());
			}

		}
	}

	/************************************** Constructors *************************************************/

	/** Hide constructor */
	private MTPLib() {
	}

	/************************************** Public methods **********************************************/

	/**
	 * MTP DLL is correctly loaded or not
	 * 
	 * @return
	 */
	public static boolean isLoaded() {
		// Public wrappers check this first and return a fixed fallback without touching native
		// code. The fallback differs per method: null, false, -1, 0, 3, true or an error code
		// string.
		return loaded;
	}

	/**
	 * Retrieve capacity or free space on the disk
	 * 
	 * @param driver
	 * @param type
	 * @return -1 if the library is not loaded or on error
	 */
	public static int getCapacity(char driver, int type) {

		// -1 is returned both when the library is unavailable and on any error.
		if (!isLoaded())
			return -1;

		try {
			return win32GetCapacity(driver, type);
		} catch (UnsatisfiedLinkError ex) {
			MessageStack.getInstance().addText(ex.getLocalizedMessage());
		} catch (ExceptionJNI ex) {
			MessageStack.getInstance().addMessage(ex.getMessageInfo());
		} catch (Exception ex) {
			MessageStack.getInstance().addText(ex.getMessage());
		}

		return -1;
	}

	/**
	 * Find a device by its name, first using UsbInfo, then by guessing it
	 */
	public static boolean findDevice(String deviceName, USBInfo usbinfo) {

		if (!isLoaded())
			return false;

		try {
			boolean retour = false;

			if (usbinfo != null && usbinfo.isValid()) {
				// Mode 0 looks up by vid and pid, only for a valid USBInfo. If that is skipped or
				// finds nothing, mode 1 looks up by name with -1 for vid and pid.
				retour = win32FindDevice(0, deviceName, usbinfo.getVid(), usbinfo.getPid());
			}

			if (retour)
				return true;

			return win32FindDevice(1, deviceName, -1, -1);

		} catch (UnsatisfiedLinkError ex) {
			MessageStack.getInstance().addText(ex.getLocalizedMessage());
		} catch (ExceptionJNI ex) {
			MessageStack.getInstance().addMessage(ex.getMessageInfo());
		} catch (Exception ex) {
			MessageStack.getInstance().addText(ex.getLocalizedMessage());
		}

		return false;
	}

	/**
	 * Determine if device is still connected
	 * 
	 * @param deviceName
	 * @param usbinfo
	 * @return true if connected, false otherwise
	 */
	public static boolean isConnected(String deviceName, USBInfo usbinfo) {

		if (!isLoaded())
			return false;

		try {
			boolean retour = false;

			if (usbinfo != null && usbinfo.isValid()) {
				// Same two-step order as findDevice: vid and pid first, then the name.
				retour = win32StillConnected(0, deviceName, usbinfo.getVid(), usbinfo.getPid());
			}

			if (retour)
				return true;

			return win32StillConnected(1, deviceName, -1, -1);

		} catch (UnsatisfiedLinkError ex) {
			MessageStack.getInstance().addText(ex.getLocalizedMessage());
		} catch (ExceptionJNI ex) {
			MessageStack.getInstance().addMessage(ex.getMessageInfo());
		} catch (Exception ex) {
			MessageStack.getInstance().addText(ex.getLocalizedMessage());
		}

		return false;

	}

	/**
	 * List files in a folder by its ID
	 * 
	 * @param nParentId
	 * @return an array of MTPFile with all content of the folder
	 */
	public static MTPFile[] listFiles(int nParentId) {

		// Unlike getRoots, this returns null when the library is unavailable or on any error.
		if (!isLoaded())
			return null;

		try {
			return win32ListFiles(nParentId);
		} catch (UnsatisfiedLinkError ex) {
			MessageStack.getInstance().addText(ex.getLocalizedMessage());
		} catch (ExceptionJNI ex) {
			MessageStack.getInstance().addMessage(ex.getMessageInfo());
		} catch (Exception ex) {
			MessageStack.getInstance().addText(ex.getLocalizedMessage());
		}

		return null;
	}

	/**
	 * List folders in a folder by its ID
	 * 
	 * @param nParentId
	 * @return an array of MTPFile with all content of the folder
	 */
	public static MTPFile[] listFolders(int nParentId) {

		// Returns null when the library is unavailable or on any error.
		if (!isLoaded())
			return null;

		try {
			return win32ListFolders(nParentId);
		} catch (UnsatisfiedLinkError ex) {
			MessageStack.getInstance().addText(ex.getLocalizedMessage());
		} catch (ExceptionJNI ex) {
			MessageStack.getInstance().addMessage(ex.getMessageInfo());
		} catch (Exception ex) {
			MessageStack.getInstance().addText(ex.getLocalizedMessage());
		}

		return null;
	}

	/**
	 * List files in a folder by its ID (only files, no folders)
	 * 
	 * @param nParentId
	 * @return an array of MTPFile with all content of the folder
	 */
	public static MTPFile[] listFilesOnly(int nParentId) {

		// Returns null when the library is unavailable or on any error.
		if (!isLoaded())
			return null;

		try {
			return win32ListFilesOnly(nParentId);
		} catch (UnsatisfiedLinkError ex) {
			MessageStack.getInstance().addText(ex.getLocalizedMessage());
		} catch (ExceptionJNI ex) {
			MessageStack.getInstance().addMessage(ex.getMessageInfo());
		} catch (Exception ex) {
			MessageStack.getInstance().addText(ex.getLocalizedMessage());
		}

		return null;
	}

	/**
	 * Get all root in a device
	 * 
	 * @return
	 */
	public static MTPFile[] getRoots() {

		if (isLoaded()) {
			try {
				MTPFile[] roots = win32GetRoots();
				if (roots != null)
					return roots;
			} catch (UnsatisfiedLinkError ex) {
				MessageStack.getInstance().addText(ex.getLocalizedMessage());
			} catch (ExceptionJNI ex) {
				MessageStack.getInstance().addMessage(ex.getMessageInfo());
			} catch (Exception ex) {
				MessageStack.getInstance().addText(ex.getLocalizedMessage());
			}
		}

		// Never null: an unavailable library, a null native result or any error all yield an empty
		// array.
		return new MTPFile[0];
	}

	/**
	 * Individualize a MTP device
	 * 
	 * @param exCtxt
	 * @param key
	 * @return
	 */
	public static String individualization(final ProgressIndicator exCtxt, String key) {

		// Failures are reported as a code string rather than thrown, the same code as a link
		// failure below.
		if (!isLoaded())
			return "INDIV_ERROR_DLL";

		String error = "INDIV_ERROR_NONE";

		try {
			int res = win32Individualization(new JNIProgress() {

				@Override
				public void progress(int progressRate, int type) {
					// The percentage is progressRate as a share of type, times 100; for example,
					// 30 of 120 gives 25. Double division keeps fractions. A type of 0 gives
					// Infinity, which is cast to Long.MAX_VALUE, and 0 of 0 gives NaN, which is
					// cast to 0.
					exCtxt.progress(1048576, (long) (((progressRate / (double) type)) * 100), 1);
				}

				@Override
				public void progress(int stage, int progressRate, int type) {

					String txt = "";

					// A stage past the end of messages gets an empty label instead of a lookup.
					if (stage < messages.length) {
						txt = LocaleMessageManager.getInstance().getMessage(messages[stage]);
					}

					// Same percentage as above; for example, 50 of 200 gives 25.
					exCtxt.progress(txt, (long) (((progressRate / (double) type)) * 100), 1);
				}

				@Override
				public boolean isInterrupted() {
					return exCtxt.isInterrupted();
				}
			}, key);

			// The native int result is mapped to a code string, and only exceptions bypass this
			// mapping.
			error = ErrorHelper.getIndividualizationError(res);

		} catch (UnsatisfiedLinkError ex) {
			error = "INDIV_ERROR_DLL";
		} catch (ExceptionJNI ex) {
			error = "INDIV_ERROR_UNKNOWN";
		} catch (Exception ex) {
			error = "INDIV_ERROR_JAVA_EXCEPTION";
		}

		return error;
	}

	/**
	 * Check whether the device has a valid license
	 * 
	 * @param licenseKey
	 * @return
	 */
	public static boolean hasValidLicense(String licenseKey) {

		// An unavailable library counts as a valid license, whereas a failing native call counts
		// as invalid.
		if (!isLoaded())
			return true;

		try {
			return win32HasValidLicense(licenseKey);
		} catch (UnsatisfiedLinkError ex) {
			MessageStack.getInstance().addText(ex.getLocalizedMessage());
		} catch (ExceptionJNI ex) {
			MessageStack.getInstance().addText(ex.getLocalizedMessage());
			MessageStack.getInstance().addMessage(ex.getMessageInfo());
		} catch (Exception ex) {
			MessageStack.getInstance().addText(ex.getLocalizedMessage());
		}
		return false;
	}

	/**
	 * Acquire a new license on a MTP device
	 * 
	 * @param licenseKey
	 * @param nonSilentAcquisition
	 * @return
	 */
	public static int acquireLicense(String licenseKey, JNINonSilentAcquisition nonSilentAcquisition) {

		// 3 is returned both when the library is unavailable and on a link error, and 4 on a
		// native or other exception.
		if (!isLoaded())
			return 3;

		try {
			return win32AcquireLicense(licenseKey, nonSilentAcquisition);
		} catch (UnsatisfiedLinkError ex) {
			MessageStack.getInstance().addText(ex.getLocalizedMessage());
			return 3;
		} catch (ExceptionJNI ex) {
			MessageStack.getInstance().addText(ex.getLocalizedMessage());
			return 4;
		} catch (Exception ex) {
			MessageStack.getInstance().addText(ex.getLocalizedMessage());
			return 4;
		}
	}

	/**
	 * Get license state playback
	 * 
	 * @param licenseKey
	 * @return
	 * @throws ExceptionJNI
	 */
	public static int getLicenseStatePlayback(String licenseKey) throws ExceptionJNI {

		// 0 is returned when the library is unavailable or on link and other errors. Only
		// ExceptionJNI is logged and then rethrown to the caller.
		if (!isLoaded())
			return 0;

		try {
			return win32GetLicenseStatePlayback(licenseKey);
		} catch (UnsatisfiedLinkError ex) {
			MessageStack.getInstance().addText(ex.getLocalizedMessage());
		} catch (ExceptionJNI ex) {
			MessageStack.getInstance().addText(ex.getLocalizedMessage());
			MessageStack.getInstance().addMessage(ex.getMessageInfo());
			throw ex;
		} catch (Exception ex) {
			MessageStack.getInstance().addText(ex.getLocalizedMessage());
		}
		return 0;
	}

	/**
	 * Get license state synchronize
	 * 
	 * @param licenseKey
	 * @return
	 * @throws ExceptionJNI
	 */
	public static int getLicenseStateSync(String licenseKey) throws ExceptionJNI {

		// Same contract as getLicenseStatePlayback.
		if (!isLoaded())
			return 0;

		try {
			return win32GetLicenseStateSync(licenseKey);
		} catch (UnsatisfiedLinkError ex) {
			MessageStack.getInstance().addText(ex.getLocalizedMessage());
		} catch (ExceptionJNI ex) {
			MessageStack.getInstance().addText(ex.getLocalizedMessage());
			MessageStack.getInstance().addMessage(ex.getMessageInfo());
			throw ex;
		} catch (Exception ex) {
			MessageStack.getInstance().addText(ex.getLocalizedMessage());
		}
		return 0;
	}

	/**
	 * Get license state burn
	 * 
	 * @param licenseKey
	 * @return
	 * @throws ExceptionJNI
	 */
	public static int getLicenseStateBurn(String licenseKey) throws ExceptionJNI {

		// Same contract as getLicenseStatePlayback.
		if (!isLoaded())
			return 0;

		try {
			return win32GetLicenseStateBurn(licenseKey);
		} catch (UnsatisfiedLinkError ex) {
			MessageStack.getInstance().addText(ex.getLocalizedMessage());
		} catch (ExceptionJNI ex) {
			MessageStack.getInstance().addText(ex.getLocalizedMessage());
			MessageStack.getInstance().addMessage(ex.getMessageInfo());
			throw ex;
		} catch (Exception ex) {
			MessageStack.getInstance().addText(ex.getLocalizedMessage());
		}
		return 0;
	}

	/**
	 * Get if license backup is allowed
	 * 
	 * @param licenseKey
	 * @return
	 * @throws ExceptionJNI
	 */
	public static boolean isLicenseBackupAllowed(String licenseKey) throws ExceptionJNI {

		// Same contract as the license state getters, with false as the fallback.
		if (!isLoaded())
			return false;

		try {
			return win32IsLicenseBackupAllowed(licenseKey);
		} catch (UnsatisfiedLinkError ex) {
			MessageStack.getInstance().addText(ex.getLocalizedMessage());
		} catch (ExceptionJNI ex) {
			MessageStack.getInstance().addText(ex.getLocalizedMessage());
			MessageStack.getInstance().addMessage(ex.getMessageInfo());
			throw ex;
		} catch (Exception ex) {
			MessageStack.getInstance().addText(ex.getLocalizedMessage());
		}
		return false;
	}

	/**
	 * Get if collaborative play is allowed
	 * 
	 * @param licenseKey
	 * @return
	 * @throws ExceptionJNI
	 */
	public static boolean isCollaborativePlayAllowed(String licenseKey) throws ExceptionJNI {

		// Same contract as the license state getters, with false as the fallback.
		if (!isLoaded())
			return false;

		try {
			return win32IsCollaborativePlayAllowed(licenseKey);
		} catch (UnsatisfiedLinkError ex) {
			MessageStack.getInstance().addText(ex.getLocalizedMessage());
		} catch (ExceptionJNI ex) {
			MessageStack.getInstance().addText(ex.getLocalizedMessage());
			MessageStack.getInstance().addMessage(ex.getMessageInfo());
			throw ex;
		} catch (Exception ex) {
			MessageStack.getInstance().addText(ex.getLocalizedMessage());
		}
		return false;
	}

	/**
	 * Transfer a file to the device
	 * 
	 * @param ref
	 * @param nDeviceFolder
	 * @param progress
	 * @return
	 */
	public static int transferFile(MediaReference ref, int nDeviceFolder, String folderToConstruct, String fileName,
			JNIProgress progress) {

		// Returns 0 when the library is unavailable but -1 when a call fails.
		if (!isLoaded())
			return 0;

		try {
			String[] _foldToConstruct = null;
			// Path rule: null or empty passes null. "a" gives {"a"} and "a/b" gives {"a","b"}.
			// split drops trailing empties, so "a/b/" gives {"a","b"}, while "/a" gives {"","a"}.
			if (folderToConstruct != null && folderToConstruct.length() > 0) {
				if (!folderToConstruct.contains("/"))
					_foldToConstruct = new String[] { folderToConstruct };
				else
					_foldToConstruct = folderToConstruct.split("/");
			}
			// ref is dereferenced inside the try, so a null ref ends in the generic handler and
			// returns -1. Year and file size are passed as strings.
			return win32TransferFile(nDeviceFolder, _foldToConstruct, ref.getPath(), ref.getFileExt(), fileName,
					ref.getTitle(), ref.getArtist(), ref.getAlbum(), ref.getGenre(), String.valueOf(ref.getYear()),
					String.valueOf(ref.getFileSize()), ref.getTrackNum(), progress);
		} catch (UnsatisfiedLinkError ex) {
			MessageStack.getInstance().addText(ex.getLocalizedMessage());
		} catch (ExceptionJNI ex) {
			MessageStack.getInstance().addText(ex.getLocalizedMessage());
			MessageStack.getInstance().addMessage(ex.getMessageInfo());
		} catch (Exception ex) {
			MessageStack.getInstance().addText(ex.getLocalizedMessage());
		}
		return -1;
	}

	/**
	 * Transfer a file to the device by its folder ID
	 * 
	 * @param file
	 * @param extension
	 * @param nDeviceFolder
	 * @return
	 */
	public static int transferFile(String file, String extension, int nDeviceFolder) {

		// Returns 0 when the library is unavailable but -1 when a call fails.
		if (!isLoaded())
			return 0;

		try {
			return win32TransferFileById(file, extension, nDeviceFolder);
		} catch (UnsatisfiedLinkError ex) {
			MessageStack.getInstance().addText(ex.getLocalizedMessage());
		} catch (ExceptionJNI ex) {
			MessageStack.getInstance().addText(ex.getLocalizedMessage());
			MessageStack.getInstance().addMessage(ex.getMessageInfo());
		} catch (Exception ex) {
			MessageStack.getInstance().addText(ex.getLocalizedMessage());
		}
		return -1;
	}

	/**
	 * Check if a file already exists on the device
	 * 
	 * @param sourceInMtp
	 * @param nDeviceFolder
	 * @param folderToConstruct
	 * @return
	 */
	public static boolean fileExist(String sourceInMtp, int nDeviceFolder, String folderToConstruct) {

		if (!isLoaded())
			return false;

		try {
			String[] _foldToConstruct = null;
			// Same path splitting rule as transferFile.
			if (folderToConstruct != null && folderToConstruct.length() > 0) {
				if (!folderToConstruct.contains("/"))
					_foldToConstruct = new String[] { folderToConstruct };
				else
					_foldToConstruct = folderToConstruct.split("/");
			}
			return win32FileExist(sourceInMtp, nDeviceFolder, _foldToConstruct);
		} catch (UnsatisfiedLinkError ex) {
			MessageStack.getInstance().addText(ex.getLocalizedMessage());
		} catch (ExceptionJNI ex) {
			MessageStack.getInstance().addText(ex.getLocalizedMessage());
			MessageStack.getInstance().addMessage(ex.getMessageInfo());
		} catch (Exception ex) {
			MessageStack.getInstance().addText(ex.getLocalizedMessage());
		}

		return false;

	}

	/**
	 * Rename a file by its node ID on MTP
	 * 
	 * @param id
	 * @param newName
	 * @return
	 */
	public static boolean renameFile(int id, String newName) {

		if (!isLoaded())
			return false;

		try {
			return win32RenameFile(id, newName);
		} catch (UnsatisfiedLinkError ex) {
			MessageStack.getInstance().addText(ex.getLocalizedMessage());
		} catch (ExceptionJNI ex) {
			MessageStack.getInstance().addText(ex.getLocalizedMessage());
			MessageStack.getInstance().addMessage(ex.getMessageInfo());
		} catch (Exception ex) {
			MessageStack.getInstance().addText(ex.getLocalizedMessage());
		}

		return false;

	}

	/**
	 * Delete a file by its node id on MTP
	 * 
	 * @param id
	 * @return
	 */
	public static boolean deleteFile(int id, AbstractFilesTask task) {

		if (!isLoaded())
			return false;

		try {
			return win32DeleteFileFromId(id);
		} catch (UnsatisfiedLinkError ex) {
			MessageStack.getInstance().addText(ex.getLocalizedMessage());
		} catch (ExceptionJNI ex) {
			MessageStack.getInstance().addText(ex.getLocalizedMessage());
			MessageStack.getInstance().addMessage(ex.getMessageInfo());
		} catch (Exception ex) {
			MessageStack.getInstance().addText(ex.getLocalizedMessage());
		}

		return false;

	}

	/**
	 * Delete a file by its name on MTP
	 * 
	 * @param nParentFolder
	 * @param folderToConstruct
	 * @param file
	 * @return
	 */
	public static boolean deleteFile(int nParentFolder, String folderToConstruct, String file) {

		if (!isLoaded())
			return false;

		try {
			String[] _foldToConstruct = null;
			// Same path splitting rule as transferFile.
			if (folderToConstruct != null && folderToConstruct.length() > 0) {
				if (!folderToConstruct.contains("/"))
					_foldToConstruct = new String[] { folderToConstruct };
				else
					_foldToConstruct = folderToConstruct.split("/");
			}
			return win32DeleteFileFromName(nParentFolder, _foldToConstruct, file);
		} catch (UnsatisfiedLinkError ex) {
			MessageStack.getInstance().addText(ex.getLocalizedMessage());
		} catch (ExceptionJNI ex) {
			MessageStack.getInstance().addText(ex.getLocalizedMessage());
			MessageStack.getInstance().addMessage(ex.getMessageInfo());
		} catch (Exception ex) {
			MessageStack.getInstance().addText(ex.getLocalizedMessage());
		}

		return false;

	}

	/**
	 * Copy a folder from source to target on a MTPFile
	 * 
	 * @param source
	 * @param target
	 * @param move
	 * @param task
	 * @return
	 */
	public static int copyFolder(MTPFile source, MTPFile target, boolean move, AbstractFilesTask task) {

		// Progress is reported and the index advanced before the directory check, so a
		// non-directory source is still counted even though it returns -1.
		if (task != null) {
			task.progress(source.getName(), task.getIndexCurrentFile(), 2);
			task.incIndexCurrentFile();
		}

		if (source.isDirectory()) {
			String name = source.getName();

			int nFolderId = -1;
			try {
				nFolderId = win32CreateFolder(target.getId(), name);
			} catch (UnsatisfiedLinkError ex) {
				MessageStack.getInstance().addText(ex.getLocalizedMessage());
				return -1;
			} catch (ExceptionJNI ex) {
				MessageStack.getInstance().addText(ex.getLocalizedMessage());
				MessageStack.getInstance().addMessage(ex.getMessageInfo());
				return -1;
			} catch (Exception ex) {
				MessageStack.getInstance().addText(ex.getLocalizedMessage());
				return -1;
			}

			boolean childFailed = false;
			if (nFolderId > -1) {

				MTPFile[] list = source.listFiles(false);
				if (list != null && list.length > 0) {

					MTPFile newFolder = new MTPFile();
					// The in-memory folder carries only the name and the new id, and that id is
					// used as the target parent in the recursive calls below.
					newFolder.set(source.getName(), 0, null, true, nFolderId);

					for (int i = 0; i < list.length; i++) {

						if (list[i].isDirectory()) {
							if (copyFolder(list[i], newFolder, move, task) < 0)
								childFailed = true;
						} else {
							if (move) {
								if (moveFile(list[i], newFolder, task) < 0)
									childFailed = true;
							} else {
								// The result of copyFile is not checked, so copy failures never
								// set childFailed.
								copyFile(list[i], newFolder, task);
							}
						}

					}
				}
			}

			// A failed child only fails the whole call in move mode. moveFolder deletes the source
			// only on a non-negative result, so this -1 keeps the original tree whenever a nested
			// move failed. In copy mode the new folder id is returned even if some children did
			// not copy, and it is -1 when the folder itself could not be created.
			return (move && childFailed) ? -1 : nFolderId;
		}

		return -1;
	}

	/**
	 * Copy a file from source to target on a MTPFile
	 * 
	 * @param source
	 * @param target
	 * @param task
	 * @return
	 */
	public static int copyFile(MTPFile source, MTPFile target, AbstractFilesTask task) {

		if (!isLoaded())
			return -1;

		if (task != null) {
			task.progress(source.getName(), task.getIndexCurrentFile(), 2);
			task.incIndexCurrentFile();
		}

		// The local temp path plus the source name is handed to the native copy together with both
		// ids.
		String fileToTransfert = FileHelper.ensureLastFSEP(SystemProperties.getInstance().getTempPath())
				+ source.getName();
		// The extension is everything after the last dot; for example, "track.mp3" gives "mp3".
		// With no dot, lastIndexOf is -1 and the whole name is used.
		String extension = source.getName().substring(source.getName().lastIndexOf('.') + 1);

		int nFolderId = -1;
		try {
			nFolderId = win32CopyFile(source.getId(), target.getId(), fileToTransfert, extension);
		} catch (UnsatisfiedLinkError ex) {
			MessageStack.getInstance().addText(ex.getLocalizedMessage());
			return -1;
		} catch (ExceptionJNI ex) {
			MessageStack.getInstance().addText(ex.getLocalizedMessage());
			MessageStack.getInstance().addMessage(ex.getMessageInfo());
			return -1;
		} catch (Exception ex) {
			MessageStack.getInstance().addText(ex.getLocalizedMessage());
			return -1;
		}

		return nFolderId;
	}

	/**
	 * Move a folder from source to target on a MTPFile
	 * 
	 * @param source
	 * @param target
	 * @param task
	 * @return
	 */
	public static int moveFolder(MTPFile source, MTPFile target, AbstractFilesTask task) {

		if (!isLoaded())
			return -1;

		try {
			int nNewFolder = copyFolder(source, target, true, task);

			if (nNewFolder > -1) {
				// The source is removed only after copyFolder returned a non-negative id, which
				// means the folder was created and, in move mode, no child move failed.
				deleteFile(source.getId(), task);
			}

			return nNewFolder;

		} catch (UnsatisfiedLinkError ex) {
			MessageStack.getInstance().addText(ex.getLocalizedMessage());
		} catch (Exception ex) {
			MessageStack.getInstance().addText(ex.getLocalizedMessage());
		}
		return -1;
	}

	/**
	 * Move a file from source to target on a MTPFile
	 * 
	 * @param source
	 * @param target
	 * @param task
	 * @return
	 */
	public static int moveFile(MTPFile source, MTPFile target, AbstractFilesTask task) {

		if (!isLoaded())
			return -1;

		try {
			if (task != null) {
				// Progress is advanced before the native move, so the file is counted even if the
				// move fails.
				task.progress(source.getName(), task.getIndexCurrentFile(), 2);
				task.incIndexCurrentFile();
			}

			String fileToTransfert = FileHelper.ensureLastFSEP(SystemProperties.getInstance().getTempPath())
					+ source.getName();
			// Same extension rule as copyFile.
			String extension = source.getName().substring(source.getName().lastIndexOf('.') + 1);

			return win32MoveFile(source.getId(), target.getId(), fileToTransfert, extension);

		} catch (UnsatisfiedLinkError ex) {
			MessageStack.getInstance().addText(ex.getLocalizedMessage());
		} catch (ExceptionJNI ex) {
			MessageStack.getInstance().addText(ex.getLocalizedMessage());
			MessageStack.getInstance().addMessage(ex.getMessageInfo());
		} catch (Exception ex) {
			MessageStack.getInstance().addText(ex.getLocalizedMessage());
		}
		return -1;
	}

	/**
	 * Update the MTP internal cache on the device
	 */
	public static void updateCache() {
		if (!isLoaded())
			return;

		try {
			win32UpdateCache();
		} catch (UnsatisfiedLinkError ex) {
			MessageStack.getInstance().addText(ex.getLocalizedMessage());
		} catch (ExceptionJNI ex) {
			MessageStack.getInstance().addText(ex.getLocalizedMessage());
			MessageStack.getInstance().addMessage(ex.getMessageInfo());
		} catch (Exception ex) {
			MessageStack.getInstance().addText(ex.getLocalizedMessage());
		}
	}

	/**
	 * Get all MTP device on the computer by their vid and pid
	 * 
	 * @return
	 */
	public static USBInfo[] getAllMTPDevicesByVidPid() {
		// Returns null both when the library is unavailable and on any error.
		if (!isLoaded())
			return null;

		try {
			return win32GetAllMTPDevicesVidPid();
		} catch (UnsatisfiedLinkError ex) {
			MessageStack.getInstance().addText(ex.getLocalizedMessage());
		} catch (ExceptionJNI ex) {
			MessageStack.getInstance().addText(ex.getLocalizedMessage());
			MessageStack.getInstance().addMessage(ex.getMessageInfo());
		} catch (Exception ex) {
			MessageStack.getInstance().addText(ex.getLocalizedMessage());
		}

		return null;
	}

	/**
	 * Get all MTP device on the computer by their conf file
	 * 
	 * @return
	 */
	public static String[] getAllMTPDevicesByConfFile() {
		// Returns null both when the library is unavailable and on any error.
		if (!isLoaded())
			return null;

		try {
			return win32GetAllMTPDevicesConfFile();
		} catch (UnsatisfiedLinkError ex) {
			MessageStack.getInstance().addText(ex.getLocalizedMessage());
		} catch (ExceptionJNI ex) {
			MessageStack.getInstance().addText(ex.getLocalizedMessage());
			MessageStack.getInstance().addMessage(ex.getMessageInfo());
		} catch (Exception ex) {
			MessageStack.getInstance().addText(ex.getLocalizedMessage());
		}

		return null;
	}

	/**
	 * Copy a Java folder to a MTP device
	 * 
	 * @param roots
	 * @param target
	 * @param vList
	 * @param task
	 */
	public static void copyJavaFilesToMTPDevice(IFile[] roots, IFile target, Vector<IFile> vList,
			AbstractFilesTask task, boolean firstTime) {

		// task must be non-null because it is used without a check. The interrupt is tested before
		// each entry, and since every recursion level tests it too, an interrupt stops all
		// remaining entries.
		for (int i = 0; i < roots.length && !task.isInterrupted(); i++) {

			if (roots[i] != null) {

				task.progress(roots[i].getName(), task.getIndexCurrentFile(), 2);
				task.incIndexCurrentFile();

				if (roots[i].isDirectory()) {
					String name = roots[i].getName();
					int nFolderId = -1;
					try {
						// target must be an MTPFile. Here a failed cast is caught by the generic
						// handler, but the same cast in the file branch below is outside any try.
						nFolderId = win32CreateFolder(((MTPFile) target).getId(), name);
					} catch (UnsatisfiedLinkError ex) {
						MessageStack.getInstance().addText(ex.getLocalizedMessage());
						// A failure creating a folder ends only this recursion level, and the
						// caller's loop goes on with its next entry.
						return;
					} catch (ExceptionJNI ex) {
						MessageStack.getInstance().addText(ex.getLocalizedMessage());
						MessageStack.getInstance().addMessage(ex.getMessageInfo());
						return;
					} catch (Exception ex) {
						MessageStack.getInstance().addText(ex.getLocalizedMessage());
						return;
					}
					if (nFolderId > -1) {
						IFile[] list = roots[i].listFiles();
						MTPFile newFolder = new MTPFile();
						newFolder.set(roots[i].getName(), 0, null, true, nFolderId);

						// Only top-level entries are added to vList. Recursive calls pass false,
						// so nested items are created but not listed.
						if (firstTime)
							vList.add(newFolder);

						if (list != null && list.length > 0) {
							copyJavaFilesToMTPDevice(list, newFolder, vList, task, false);
						}
					}
				} else {
					String name = roots[i].getName();
					// Same extension rule as copyFile: everything after the last dot, or the whole
					// name when there is none.
					String extension = name.substring(name.lastIndexOf('.') + 1);

					int nFileId = transferFile(roots[i].getAbsolutePath(), extension, ((MTPFile) target).getId());

					// A failed transfer returns -1 and the entry is skipped without being added to
					// vList.
					if (nFileId > -1) {

						MTPFile newFile = new MTPFile();
						newFile.set(name, roots[i].length(), null, false, nFileId);

						if (firstTime)
							vList.add(newFile);
					}
				}
			}
		}

	}

	/**
	 * Create a new folder by his filename on the MTP device
	 * 
	 * @param name
	 * @param nParent
	 */
	public static int createNewFolder(String name, int nParent) {

		if (!isLoaded())
			return -1;
		try {
			return win32CreateFolder(nParent, name);
		} catch (UnsatisfiedLinkError ex) {
			MessageStack.getInstance().addText(ex.getLocalizedMessage());
		} catch (ExceptionJNI ex) {
			MessageStack.getInstance().addText(ex.getLocalizedMessage());
			MessageStack.getInstance().addMessage(ex.getMessageInfo());
		} catch (Exception ex) {
			MessageStack.getInstance().addText(ex.getLocalizedMessage());
		}
		return -1;
	}

	/**
	 * Create a new playlist by its filename on the MTP device
	 * 
	 * @param nParent
	 * @param folderNameToConstruct
	 * @param playlistName
	 * @param filesInPlaylist
	 */
	public static boolean createPlaylist(int nParent, String folderNameToConstruct, String playlistName,
			String[] filesInPlaylist) {

		if (!isLoaded())
			return false;

		try {

			String[] _foldToConstruct = null;
			// Unlike the other path builders, a missing folder path is refused here rather than
			// passed as null.
			if (folderNameToConstruct == null || folderNameToConstruct.length() <= 0)
				return false;
			else {
				if (!folderNameToConstruct.contains("/"))
					_foldToConstruct = new String[] { folderNameToConstruct };
				else
					_foldToConstruct = folderNameToConstruct.split("/");
			}
			// Reachable for strings made only of slashes, since "/".split("/") and "//".split("/")
			// both give an empty array.
			if (_foldToConstruct == null || _foldToConstruct.length <= 0)
				return false;

			return win32CreatePlaylist(nParent, _foldToConstruct, playlistName, filesInPlaylist);

		} catch (UnsatisfiedLinkError ex) {
			MessageStack.getInstance().addText(ex.getLocalizedMessage());
		} catch (ExceptionJNI ex) {
			MessageStack.getInstance().addText(ex.getLocalizedMessage());
			MessageStack.getInstance().addMessage(ex.getMessageInfo());
		} catch (Exception ex) {
			MessageStack.getInstance().addText(ex.getLocalizedMessage());
		}
		return false;
	}

	/**
	 * Get WPD path by vid and pid
	 * 
	 * @param info
	 * @return
	 */
	public static String getPathForWPDDeviceVidPid(USBInfo info) {
		if (!isLoaded())
			return null;

		try {
			// info is dereferenced inside the try, so a null argument ends in the generic handler
			// and returns null.
			return win32GetPathForWPDDeviceVidPid(info.getVid(), info.getPid());
		} catch (UnsatisfiedLinkError ex) {
			MessageStack.getInstance().addText(ex.getLocalizedMessage());
		} catch (ExceptionJNI ex) {
			MessageStack.getInstance().addText(ex.getLocalizedMessage());
			MessageStack.getInstance().addMessage(ex.getMessageInfo());
		} catch (Exception ex) {
			MessageStack.getInstance().addText(ex.getLocalizedMessage());
		}

		return null;
	}

	/**
	 * Get WPD path by conf files
	 * 
	 * @param confFile
	 * @return
	 */
	public static String getPathForWPDDeviceConfFile(String confFile) {
		if (!isLoaded())
			return null;

		try {
			return win32GetPathForWPDDeviceConfFile(confFile);
		} catch (UnsatisfiedLinkError ex) {
			MessageStack.getInstance().addText(ex.getLocalizedMessage());
		} catch (ExceptionJNI ex) {
			MessageStack.getInstance().addText(ex.getLocalizedMessage());
			MessageStack.getInstance().addMessage(ex.getMessageInfo());
		} catch (Exception ex) {
			MessageStack.getInstance().addText(ex.getLocalizedMessage());
		}

		return null;
	}

	/**
	 * Format the disk of a MTP device
	 * 
	 * @param nObjectId
	 * @throws ExceptionCantFormatDevice
	 */
	public static void format(int nObjectId, JNIProgress progress) throws ExceptionCantFormatDevice {

		// Format is not supported on Mac platforms
		if (SystemProperties.isMac()) {
			// Mac is always refused, before the library state is looked at.
			ExceptionCantFormatDevice exc = new ExceptionCantFormatDevice();
			exc.setMessageInfo(new MessageInfo(2, "ERR-DD-FSI002",
					LocaleMessageManager.getInstance().getMessage("$err.FormatError"), LocaleMessageManager
							.getInstance().getMessage("$ui.UnsupportedFeature")));
			throw exc;
		}

		boolean res = false;
		String cause = "";

		// When the library is unavailable, res stays false and the exception below is thrown with
		// an empty cause.
		if (isLoaded()) {

			try {
				res = win32FormatDisk(nObjectId, progress);
			} catch (UnsatisfiedLinkError ex) {
				MessageStack.getInstance().addText(ex.getLocalizedMessage());
				res = false;
			} catch (ExceptionJNI ex) {
				MessageStack.getInstance().addText(ex.getLocalizedMessage());
				// Only a native error supplies a cause for the thrown exception, and other
				// failures leave it empty.
				cause = ex.getMessageInfo().getCause();
				res = false;
			} catch (Exception ex) {
				MessageStack.getInstance().addText(ex.getLocalizedMessage());
				res = false;
			}

		}

		if (!res) {
			ExceptionCantFormatDevice exc = new ExceptionCantFormatDevice();
			exc.setMessageInfo(new MessageInfo(2, "ERR-DD-FSI002",
					LocaleMessageManager.getInstance().getMessage("$err.FormatError"), cause));
			throw exc;

		}
	}

	/******************************* Private methods ***************************************************/

	/**
	 * Retrieve version dll
	 * 
	 * @return
	 */
	private static native String win32GetDllVersion();

	/**
	 * Retrieve all version details
	 * 
	 * @return
	 */
	private static native String win32GetDllDetails();

	/**
	 * Retrieve capacity / free space on the device
	 * 
	 * @param mtpName
	 * @param type
	 * @return
	 * @throws ExceptionJNI
	 */
	private static native int win32GetCapacity(char mtpName, int type) throws ExceptionJNI;

	/**
	 * Get all connected MTP devices following their vid and pid
	 * 
	 * @return
	 */
	private static native USBInfo[] win32GetAllMTPDevicesVidPid() throws ExceptionJNI;

	/**
	 * Get all connected MTP devices following their conf file
	 * 
	 * @return
	 */
	private static native String[] win32GetAllMTPDevicesConfFile() throws ExceptionJNI;

	/**
	 * Find a device by desired name or Vid / Pid If mode 0 we use only the
	 * USBInfo to retrieve the MTP device If mode 1 we use the MTP name
	 * 
	 * @param mode
	 * @param mtpName
	 * @param vid
	 * @param pid
	 * @return
	 * @throws ExceptionJNI
	 */
	private static native boolean win32FindDevice(int mode, String mtpName, int vid, int pid) throws ExceptionJNI;

	/**
	 * Check if device is always connected If mode 0 we use USBinfo to check if
	 * it is still gonna be connected If mode 1 we use MTP name to check if it
	 * is still gonna be connected
	 * 
	 * @param mode
	 * @param mtpName
	 * @param vid
	 * @param pid
	 * @return
	 * @throws ExceptionJNI
	 */
	private static native boolean win32StillConnected(int mode, String mtpName, int vid, int pid) throws ExceptionJNI;

	/**
	 * List all files within a folder by his node ID
	 * 
	 * @param nParentId
	 * @return
	 * @throws ExceptionJNI
	 */
	private static native MTPFile[] win32ListFiles(int nParentId) throws ExceptionJNI;

	/**
	 * List all files within a folder by his node ID (folder only)
	 * 
	 * @param nParentId
	 * @return
	 * @throws ExceptionJNI
	 */
	private static native MTPFile[] win32ListFolders(int nParentId) throws ExceptionJNI;

	/**
	 * List all files within a folder by his node ID (without folders)
	 * 
	 * @param nParentId
	 * @return
	 * @throws ExceptionJNI
	 */
	private static native MTPFile[] win32ListFilesOnly(int nParentId) throws ExceptionJNI;

	/**
	 * Get all roots within a device
	 * 
	 * @return
	 * @throws ExceptionJNI
	 */
	private static native MTPFile[] win32GetRoots() throws ExceptionJNI;

	/**
	 * Individualize protected devices
	 * 
	 * @return
	 * @throws ExceptionJNI
	 */
	private static native int win32Individualization(JNIProgress callBack, String key) throws ExceptionJNI;

	/**
	 * Check if there is a valid license on the device
	 * 
	 * @param licenseKey
	 * @return
	 * @throws ExceptionJNI
	 */
	private static native boolean win32HasValidLicense(String licenseKey) throws ExceptionJNI;

	/**
	 * Acquire a new license on the protected device
	 * 
	 * @param licenseKey
	 * @param nonSilentAcquisition
	 * @return
	 * @throws ExceptionJNI
	 */
	private static native int win32AcquireLicense(String licenseKey, JNINonSilentAcquisition nonSilentAcquisition)
			throws ExceptionJNI;

	/**
	 * Get license state playback
	 * 
	 * @param licenseKey
	 * @return
	 * @throws ExceptionJNI
	 */
	private static native int win32GetLicenseStatePlayback(String licenseKey) throws ExceptionJNI;

	/**
	 * Get license state synchronize
	 * 
	 * @param licenseKey
	 * @return
	 * @throws ExceptionJNI
	 */
	private static native int win32GetLicenseStateSync(String licenseKey) throws ExceptionJNI;

	/**
	 * Get license state burn
	 * 
	 * @param licenseKey
	 * @return
	 * @throws ExceptionJNI
	 */
	private static native int win32GetLicenseStateBurn(String licenseKey) throws ExceptionJNI;

	/**
	 * Check if license backup is allowed
	 * 
	 * @param licenseKey
	 * @return
	 * @throws ExceptionJNI
	 */
	private static native boolean win32IsLicenseBackupAllowed(String licenseKey) throws ExceptionJNI;

	/**
	 * Check if Collaborartive Play is allowed
	 * 
	 * @param licenseKey
	 * @return
	 * @throws ExceptionJNI
	 */
	private static native boolean win32IsCollaborativePlayAllowed(String licenseKey) throws ExceptionJNI;

	/**
	 * Transfer a file to MTP device using all its metadata
	 * 
	 * @param parent
	 * @param path
	 * @param sourcePath
	 * @param extension
	 * @param filename
	 * @param title
	 * @param artist
	 * @param album
	 * @param genre
	 * @param year
	 * @param fileSize
	 * @param track
	 * @return
	 * @throws ExceptionJNI
	 */
	private native static int win32TransferFile(int parent, String[] path, String sourcePath, String extension,
			String filename, String title, String artist, String album, String genre, String year, String fileSize,
			int track, JNIProgress callBack) throws ExceptionJNI;

	/**
	 * Transfer a file to MTP device in its folder by nFolder = id of the folder
	 * 
	 * @param fileToTransfert
	 * @param extension
	 * @param nFolder
	 * @return
	 * @throws ExceptionJNI
	 */
	private native static int win32TransferFileById(String fileToTransfert, String extension, int nFolder)
			throws ExceptionJNI;

	/**
	 * Check if a file exists on the device following its directory path and a
	 * name
	 * 
	 * @param sourceInMtp
	 * @param nParent
	 * @param folderToConstruct
	 * @return
	 * @throws ExceptionJNI
	 */
	private native static boolean win32FileExist(String sourceInMtp, int nParent, String[] folderToConstruct)
			throws ExceptionJNI;

	/**
	 * Rename a file on the device by its node ID
	 * 
	 * @param id
	 * @param newName
	 * @return
	 * @throws ExceptionJNI
	 */
	private static native boolean win32RenameFile(int id, String newName) throws ExceptionJNI;

	/**
	 * Delete a file on the device by its node ID
	 * 
	 * @param id
	 * @return
	 * @throws ExceptionJNI
	 */
	private static native boolean win32DeleteFileFromId(int id) throws ExceptionJNI;

	/**
	 * Delete a file on teh device by its name
	 * 
	 * @param nParent
	 * @param folderToConstruct
	 * @param file
	 * @return
	 * @throws ExceptionJNI
	 */
	private static native boolean win32DeleteFileFromName(int nParent, String[] folderToConstruct, String file)
			throws ExceptionJNI;

	/**
	 * Move a file or folder on the device from source ID to target ID
	 * 
	 * @param source
	 * @param target
	 * @param fileToTransfert
	 * @param extension
	 * @return
	 * @throws ExceptionJNI
	 */
	private static native int win32MoveFile(int source, int target, String fileToTransfert, String extension)
			throws ExceptionJNI;

	/**
	 * Copy a file on the device
	 * 
	 * @param source
	 * @param target
	 * @param fileToTransfert
	 * @param extension
	 * @return
	 * @throws ExceptionJNI
	 */
	private static native int win32CopyFile(int source, int target, String fileToTransfert, String extension)
			throws ExceptionJNI;

	/**
	 * Create a new folder inside a specific parent on the device
	 * 
	 * @param nParent
	 * @param name
	 * @return
	 * @throws ExceptionJNI
	 */
	private static native int win32CreateFolder(int nParent, String name) throws ExceptionJNI;

	/**
	 * Update MTP internal cache information about whole device
	 * 
	 * @throws ExceptionJNI
	 */
	private static native void win32UpdateCache() throws ExceptionJNI;

	/**
	 * Create a playlist on device
	 * 
	 * @param nParent
	 * @param folderNameToConstruct
	 * @param playlistName
	 * @param filesInPlaylist
	 * @return
	 * @throws ExceptionJNI
	 */
	private static native boolean win32CreatePlaylist(int nParent, String[] folderNameToConstruct, String playlistName,
			String[] filesInPlaylist) throws ExceptionJNI;

	/**
	 * Get WPD Path for MTP connected by their vid and pid
	 * 
	 * @param vid
	 * @param pid
	 * @return
	 * @throws ExceptionJNI
	 */
	private static native String win32GetPathForWPDDeviceVidPid(int vid, int pid) throws ExceptionJNI;

	/**
	 * Get WPD Path for MTP connected by their configuration file
	 * 
	 * @param confFile
	 * @return
	 * @throws ExceptionJNI
	 */
	private static native String win32GetPathForWPDDeviceConfFile(String confFile) throws ExceptionJNI;

	/**
	 * Format a disk from MTP device
	 * 
	 * @param nObjectId
	 * @param callBack
	 * @return
	 * @throws ExceptionJNI
	 */
	private static native boolean win32FormatDisk(int nObjectId, JNIProgress callBack) throws ExceptionJNI;

}
