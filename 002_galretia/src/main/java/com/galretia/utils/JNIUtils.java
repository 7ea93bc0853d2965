package com.galretia.utils;

import com.galretia.basetype.ItemIdentifier;
import com.galretia.datadispatcher.JNIProgress;
import com.galretia.exceptions.ExceptionCantRipCd;
import com.galretia.exceptions.ExceptionJNI;
import com.galretia.userinterface.cdrip.CdRipTask;

import java.io.File;
import java.io.FilenameFilter;

public final class JNIUtils {

	private static final String JNIUTILSLIB = "dd-utils";

	private static final String JNI_UTILS_DLL_VERSION = "DDUTILSDLLRELEASE";//this is the version we want

	private static boolean loaded = false;
	static {
		try {
			loaded = true;
			// The flag is set before loading so that every failure path below only has to clear
			// it. On Mac, a successful load alone leaves it true, since no version check is made
			// there.
			System.loadLibrary(JNIUTILSLIB);
			if (!SystemProperties.isMac()) {
				String dllVersion = win32GetDllVersion();
				// The native version string must equal JNI_UTILS_DLL_VERSION exactly. On a
				// mismatch or null, the library stays loaded but is marked unusable, so every
				// public call falls back to its null/0/false result.
				if (dllVersion != null && dllVersion.equals(JNI_UTILS_DLL_VERSION))
					MessageStack.getInstance().addText("dd-utils.dll successfully loaded in version " + JNI_UTILS_DLL_VERSION);
				else {
					loaded = false;
					MessageStack.getInstance().addText("WARNING: we are trying to link against the wrong version of JNIUtils library!");
				}
			}
		}
		catch (UnsatisfiedLinkError e) {
			loaded = false;
			e.printStackTrace();
		}
		catch (Exception e) {
			loaded = false;
			MessageStack.getInstance().addException(e);
		}
	}// static

	private JNIUtils() {}

	/**
	 * When this is false, all public methods return null, 0 or false without touching native code.
	 * The rip method is the exception: it also returns false, but only when its preconditions
	 * fail.
	 */
	public static boolean isLoaded() {
		return loaded;
	}

	/* ---------------------------------------------------------------- */
	/* jni functions definition ----------------------------------------- */
	/* ---------------------------------------------------------------- */

	/* dll version ------------------------------------------------------ */

	private native static String win32GetDllVersion();

	/* internet proxy --------------------------------------------------- */

	private native static String win32GetProxy(String URL, String noProxyList);

	/* get various stuff folders ---------------------------------------- */

	private native static String win32GetMyDocuments();

	private native static String win32GetMyMusic();

	private native static String win32GetMyPictures();

	private native static String win32GetMyVideo();

	private native static String win32GetDesktop();

	/* startup ---------------------------------------------------------- */

	private native static String win32GetStartup();

	private native static String win32GetCommonStartup();

	private native static void win32CreateStartupShortcut(String manufacturerName, String productName);

	/* cd rip stuff ----------------------------------------------------- */

	private native static String win32GetDriveName(String path) throws ExceptionJNI;

	private native static String macGetDriveName(String path);

	private native static long win32GetCDDBId(String path) throws ExceptionJNI;

	private native static long macGetCDDBId(String path);

	private native static int[] win32GetTableOfContent(String path) throws ExceptionJNI;

	private native static int[] macGetTableOfContent(String path);

	private native static boolean win32RipTrack(String path, int track, String outputFilename, JNIProgress progress)
			throws ExceptionJNI;

	/* hook utils ---------------------------------------------------- */

	private native static String macGetFullWindowTitleByPrefix(String prefix);

	private native static String win32GetFullWindowTitleByPrefix(String prefix) throws ExceptionJNI;

	/* public JNI states methods ---------------------------------------- */

	/* internet stuff ------------------------------------------------- */

	public static String getProxy(final String URL, final String noProxyList) {
		if (URL == null || !HTTPUtils.isValidURL(URL))
			return null;
		if (SystemProperties.isMac()) {
			// proxy lookup is not implemented on mac
			return null;
		}
		else {
			// Lookup is refused when the library is not loaded or failed the version check.
			if (!isLoaded()) return null;
			try {
				String noProxyListF = noProxyList;
				// An empty exclusion list is turned into null, so the native call only ever gets
				// null or a non-empty list.
				if (noProxyListF != null && noProxyListF.length() == 0) noProxyListF = null;
				return win32GetProxy(URL, noProxyListF);
			}
			catch (UnsatisfiedLinkError e) { // need to catch UnsatisfiedLinkError because this can potentially happen (dll not loaded properly)
				e.printStackTrace();
			}
			catch (Exception e) {
				MessageStack.getInstance().addException(e);
			}
		}
		return null;
	}

	/* special folder stuff ------------------------------------------- */

	public static File getMyDocumentsFolder() {
		// Every non-Windows system takes this path, not only Mac, and the native library is not
		// needed here.
		if (!SystemProperties.isWindows())
			return getMyStuffFolderOnMac("Documents");
		else if (SystemProperties.isWindows() && loaded) {
			try {
				return new File(win32GetMyDocuments());
			}
			catch (UnsatisfiedLinkError e) { // need to catch UnsatisfiedLinkError because this can potentially happen (dll not loaded properly)
				e.printStackTrace();
			}
			catch (Exception e) {
				MessageStack.getInstance().addException(e);
			}
		}
		return null;
	}

	public static File getMyMusicFolder() {
		if (!SystemProperties.isWindows())
			return getMyStuffFolderOnMac("Music");
		else if (SystemProperties.isWindows() && loaded) {
			try {
				return new File(win32GetMyMusic());
			}
			catch (UnsatisfiedLinkError e) { // need to catch UnsatisfiedLinkError because this can potentially happen (dll not loaded properly)
				e.printStackTrace();
			}
			catch (Exception e) {
				MessageStack.getInstance().addException(e);
			}
		}
		return null;
	}

	public static File getMyPicturesFolder() {
		if (!SystemProperties.isWindows())
			return getMyStuffFolderOnMac("Pictures");
		else if (SystemProperties.isWindows() && loaded) {
			try {
				return new File(win32GetMyPictures());
			}
			catch (UnsatisfiedLinkError e) { // need to catch UnsatisfiedLinkError because this can potentially happen (dll not loaded properly)
				e.printStackTrace();
			}
			catch (Exception e) {
				MessageStack.getInstance().addException(e);
			}
		}
		return null;
	}

	public static File getMyVideosFolder() {
		if (!SystemProperties.isWindows())
			return getMyStuffFolderOnMac(SystemProperties.isMac() ? "Movies" : "Videos");
		else if (SystemProperties.isWindows() && loaded) {
			try {
				return new File(win32GetMyVideo());
			}
			catch (UnsatisfiedLinkError e) { // need to catch UnsatisfiedLinkError because this can potentially happen (dll not loaded properly)
				e.printStackTrace();
			}
			catch (Exception e) {
				MessageStack.getInstance().addException(e);
			}
		}
		return null;
	}

	public static File getDesktopFolder() {
		if (!SystemProperties.isWindows())
			return getMyStuffFolderOnMac("Desktop");
		else if (SystemProperties.isWindows() && loaded) {
			try {
				return new File(win32GetDesktop());
			}
			catch (UnsatisfiedLinkError e) { // need to catch UnsatisfiedLinkError because this can potentially happen (dll not loaded properly)
				e.printStackTrace();
			}
			catch (Exception e) {
				MessageStack.getInstance().addException(e);
			}
		}
		return null;
	}

	private static File getMyStuffFolderOnMac(final String subFolder) {
		final String appDataDir = SystemProperties.getUserApplicationDataDir();
		if (appDataDir == null || appDataDir.length() == 0)
			return null;
		final String fullAppDataDir = FileHelper.ensureLastFSEP(appDataDir);
		// The sub folder name is appended to the ensureLastFSEP result. For example, "Music" gives
		// that directory followed by "Music".
		final String fullPathAppDataDir = fullAppDataDir + subFolder;
		// A folder that does not exist yields null instead of a File pointing nowhere.
		if (FileHelper.folderExist(fullPathAppDataDir))
			return new File(fullPathAppDataDir);
		return null;
	}

	/* startup stuff --------------------------------------------------- */

	// (PUBLIC)
	// create the product shortcut in the user startup folder if it does not exist yet
	public static void createStartupShortcut() {
		if (SystemProperties.isWindows() && loaded) {
			try {
				// Only the user startup folder is checked, so a shortcut in the common startup
				// folder does not stop a user shortcut from being created.
				File f = getStartupShorcut(false);
				if (f == null)
					win32CreateStartupShortcut(
							SystemProperties.getInstance().getManufacturerName(), SystemProperties.getInstance().getProductName());
			}
			catch (UnsatisfiedLinkError e) { // need to catch UnsatisfiedLinkError because this can potentially happen (dll not loaded properly) 
				e.printStackTrace();
			}
			catch (Exception e) {
				MessageStack.getInstance().addException(e);
			}
		}
	}
	

	// get startup folder (user folder OR system shared one)
	private static File getStartupFolder(final boolean commonStartup) {
		// This does not check loaded itself. Its callers only reach it after checking
		// SystemProperties.isWindows() && loaded.
		File f = null;
		try {
			if (commonStartup) {
				String startupDir = win32GetCommonStartup();
				f = new File(startupDir);
			}
			else {
				String startupDir = win32GetStartup();
				f = new File(startupDir);
			}
		}
		catch (UnsatisfiedLinkError e) {
			// need to catch UnsatisfiedLinkError because this can potentially happen (dll not loaded properly)
			e.printStackTrace();
		}
		catch (Exception e) {
			MessageStack.getInstance().addException(e);
		}
		return f;
	}

	// get the product shortcut in Startup folder
	// (user folder OR shared one)
	private static File getStartupShorcut(final boolean commonStartup) {
		File f = getStartupFolder(commonStartup);
		if (f != null) {
			// A file matches when its name starts with the product name (indexOf == 0). Only the
			// first match is used, and listFiles order is not defined.
			File[] files = f.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					if (name.indexOf(SystemProperties.getInstance().getProductName()) == 0)
						return true;
					return false;
				}
			});
			// listFiles returns null when the folder is missing or cannot be read. That case is
			// treated the same as no match.
			if (files != null && files.length > 0)
				f = files[0];
			else
				f = null;
		}
		return f;
	}

	// (PUBLIC)
	// remove startup shortcut from user and
	// shared startup folders
	public static void removeStartupShortcut() {
		if (SystemProperties.isWindows() && loaded) {
			File userStartupShortcut = getStartupShorcut(false);
			if (userStartupShortcut != null) {
				// Each deletion has its own try, so a SecurityException on the user shortcut still
				// lets the common one be removed.
				try {
					FileHelper.fileDelete(userStartupShortcut.getAbsolutePath());
				}
				catch (SecurityException e) {
					MessageStack.getInstance().addException(e);
				}
			}
			File commonStartupShortcut = getStartupShorcut(true);
			if (commonStartupShortcut != null) {
				try {
					FileHelper.fileDelete(commonStartupShortcut.getAbsolutePath());
				}
				catch (SecurityException e) {
					MessageStack.getInstance().addException(e);
				}
			}
		}
	}
	
	/* cd rip stuff ---------------------------------------------------- */

	public static String akripGetDriveName(final String path) {
		if (path == null || !FileHelper.fileExist(path) || !isLoaded())
			return null;
		else
			try {
				if (SystemProperties.isMac())
					return macGetDriveName(path);
				else
					return win32GetDriveName(path);
			}
			catch (UnsatisfiedLinkError e) {
				// need to catch UnsatisfiedLinkError because this can potentially happen (dll not loaded properly)
				e.printStackTrace();
			}
			catch (com.galretia.exceptions.ExceptionJNI e) {
				// A native ExceptionJNI is only printed here and not added to the MessageStack,
				// and the method then falls through to null.
				e.printStackTrace();
			}
			catch (Exception e) {
				MessageStack.getInstance().addException(e);
			}
		return null;
	}

	/**
	 * A result of 0 means no id: the path was invalid, the library is unusable, or the native call
	 * failed.
	 */
	public static long akripGetCDDBId(final String path) {
		if (path == null || !FileHelper.fileExist(path) || !isLoaded())
			return 0;
		else
			try {
				if (SystemProperties.isMac())
					return macGetCDDBId(path);
				else
					return win32GetCDDBId(path);
			}
			catch (UnsatisfiedLinkError e) { // need to catch UnsatisfiedLinkError because this can potentially happen (dll not loaded properly)
				e.printStackTrace();
			}
			catch (com.galretia.exceptions.ExceptionJNI e) {
				e.printStackTrace();
			}
			catch (Exception e) {
				MessageStack.getInstance().addException(e);
			}
		return 0;
	}

	/**
	 * A null result covers an invalid path, an unusable library and a native failure alike.
	 */
	public static int[] akripGetTableOfContent(final String path) {
		if (path == null || !FileHelper.fileExist(path) || !isLoaded())
			return null;
		else
			try {
				if (SystemProperties.isMac())
					return macGetTableOfContent(path);
				else
					return win32GetTableOfContent(path);
			}
			catch (UnsatisfiedLinkError e) { // need to catch UnsatisfiedLinkError because this can potentially happen (dll not loaded properly)
				e.printStackTrace();
			}
			catch (com.galretia.exceptions.ExceptionJNI e) {
				e.printStackTrace();
			}
			catch (Exception e) {
				MessageStack.getInstance().addException(e);
			}
		return null;
	}

	public static boolean akripRipTrack( //
			final String cdDevice, //
			final ItemIdentifier iId, //
			final int track, //
			final String destinationFilename, //
			final CdRipTask ripTask, //
			final int phase) throws ExceptionCantRipCd { //
		// Failed preconditions give false. Any failure during the rip itself is logged and
		// rethrown as ExceptionCantRipCd, with the original as its cause, so callers can tell "not
		// attempted" from "failed".
		if (cdDevice == null || !FileHelper.fileExist(cdDevice) || !isLoaded())
			return false;
		else {
			JNIProgress progFun = null;
			try {
				progFun = new JNIProgress() {
					@Override
					public void progress( //
							final int lProgress, //
							final int lLength) {
						ripTask.progress(iId, phase, lProgress, 1);
					}

					@Override
					public void progress(final int aTrack, final int lProgress, final int lLength) {
						// the track number is ignored, progress is reported for the ripped item
						this.progress(lProgress, lLength);
					}

					@Override
					public boolean isInterrupted() {
						// The task's interruption state is forwarded through the callback on every
						// call.
						return ripTask.isInterrupted();
					}
				};
				return win32RipTrack(cdDevice, track, destinationFilename, progFun);
			}
			catch (UnsatisfiedLinkError e) { // need to catch UnsatisfiedLinkError because this can potentially happen (dll not loaded properly)
				ExceptionCantRipCd newE = new ExceptionCantRipCd();
				newE.initCause(e);
				newE.fillInStackTrace();
				MessageStack.getInstance().addException(newE);
				throw newE;
			}
			catch (com.galretia.exceptions.ExceptionJNI e) {
				ExceptionCantRipCd newE = new ExceptionCantRipCd();
				newE.initCause(e);
				newE.fillInStackTrace();
				MessageStack.getInstance().addException(newE);
				throw newE;
			}
			catch (Exception e) {
				ExceptionCantRipCd newE = new ExceptionCantRipCd();
				newE.initCause(e);
				newE.fillInStackTrace();
				MessageStack.getInstance().addException(newE);
				throw newE;
			}
		}
	}

	/* hook utils ------------------------------------------------------ */

	/** Gets the full window title from a window title's prefix. No exception is thrown here: in case of exception,
	 * null is returned, just as when nothing is found.
	 *
	 * @param prefix Prefix of the wanted title
	 * @return Found full window title or null if nothing found (or if searching throws an exception)
	 */
	public static String getFullWindowTitleByPrefix(final String prefix) {
		// An empty prefix is rejected along with null, so the native search never runs with an
		// empty pattern.
		if (prefix == null || prefix.length() == 0 || !isLoaded())
			return null;
		else
			try {
				if (SystemProperties.isMac())
					return macGetFullWindowTitleByPrefix(prefix);
				else
					return win32GetFullWindowTitleByPrefix(prefix);
			}
			catch (UnsatisfiedLinkError e) { // need to catch UnsatisfiedLinkError because this can potentially happen (dll not loaded properly)
				e.printStackTrace();
			}
			catch (Exception e) {
				MessageStack.getInstance().addException(e);
			}
		return null;
	}
}
