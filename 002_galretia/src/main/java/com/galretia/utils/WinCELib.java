package com.galretia.utils;

import com.galretia.datadispatcher.IFile;
import com.galretia.datadispatcher.JNIProgress;
import com.galretia.datadispatcher.WinCEFile;
import com.galretia.exceptions.ExceptionJNI;
import com.galretia.userinterface.devicepane.FilesTask.AbstractFilesTask;

import java.util.HashMap;

/**
 * This class provides a wrapper on the native Windows CE library (RAPI), used
 * by the WINCE transport (SyncWinCE) and its files (WinCEFile). Paths are paths
 * on the device, with '\' as separator. The library exists for Windows only:
 * elsewhere, or when it fails to load, every call answers "not found" / false.
 */
public final class WinCELib {

    /************************************** Constants members ************************************************/

    private static final String WINCELIB = "dd-wincelib";

    private static final String WINCE_DLL_VERSION = "WINCE_DLL_RELEASE";

    private static final String ROOTPATH = "WINCE.RootPath";

    private static final String SEPARATOR = "\\";

    /************************************** Static members ***********************************************/

    // is DLL dd-wincelib loaded ?
    private static boolean loaded = false;

    /**
     * Static constructor
     */
    static {

        if (SystemProperties.isWindows()) {

            try {

                loaded = true;
                System.loadLibrary(WINCELIB);

                // verify that we are trying to connect to right
                // version of dd-wincelib library
                String dllVersion = win32GetDllVersion();

                if (dllVersion != null && dllVersion.equals(WINCE_DLL_VERSION))
                    MessageStack.getInstance().addText(
                            WINCELIB + ".dll successfully loaded in version " + WINCE_DLL_VERSION);
                else {
                    loaded = false;
                    MessageStack.getInstance().addText(
                            "WARNING: we are trying to link against the wrong version of WinCE library! ( ("
                                    + WINCELIB + "=" + dllVersion + ") <> " + WINCE_DLL_VERSION + ")");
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
    private WinCELib() {
    }

    /************************************** Public methods **********************************************/

    /**
     * WinCE DLL is correctly loaded or not
     * 
     * @return
     */
    public static boolean isLoaded() {
        return loaded;
    }

    /**
     * Determine if the device is still connected
     * 
     * @param deviceId id of the device
     * @param usbinfo VID/PID of the device (may be invalid)
     * @return true if connected, false otherwise
     */
    public static boolean isConnected(String deviceId, USBInfo usbinfo) {

        if (!isLoaded())
            return false;

        try {
            if (usbinfo != null && usbinfo.isValid())
                return win32IsConnected(deviceId, usbinfo.getVid(), usbinfo.getPid());
            return win32IsConnected(deviceId, -1, -1);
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
     * Find a Windows CE device having the given VID/PID
     * 
     * @param deviceName name or drive of the device
     * @param usbinfo VID/PID searched
     * @return true if such a device is connected
     */
    public static boolean findDevice(String deviceName, USBInfo usbinfo) {

        if (!isLoaded() || usbinfo == null || !usbinfo.isValid())
            return false;

        try {
            return win32FindDevice(deviceName, usbinfo.getVid(), usbinfo.getPid());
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
     * Get the roots of the device: the folder named by the transport parameter
     * WINCE.RootPath (the whole device when it is not set).
     * 
     * @param transportParameters transport parameters of the device
     * @return the roots, an empty array if the device can not be reached
     */
    public static IFile[] getRoots(HashMap<String, String> transportParameters) {

        if (!isLoaded())
            return new IFile[0];

        String rootPath = null;
        if (transportParameters != null)
            rootPath = transportParameters.get(ROOTPATH);
        if (rootPath == null)
            rootPath = "";
        rootPath = rootPath.replace("/", SEPARATOR);
        while (rootPath.startsWith(SEPARATOR))
            rootPath = rootPath.substring(1);
        while (rootPath.endsWith(SEPARATOR))
            rootPath = rootPath.substring(0, rootPath.length() - 1);

        String fullPath = SEPARATOR + rootPath;
        if (rootPath.length() > 0 && !fileExist(fullPath))
            return new IFile[0];

        WinCEFile root = new WinCEFile();
        root.set(rootPath.length() > 0 ? rootPath : SEPARATOR, 0, null, true);
        root.setPath(fullPath);
        return new IFile[] { root };
    }

    /**
     * List the content of a folder of the device
     * 
     * @param path folder on the device
     * @param filter true to leave out the files whose type is not supported
     * @param folders true to list the folders
     * @param files true to list the files
     * @return the content of the folder, null on error
     */
    public static IFile[] listFiles(String path, boolean filter, boolean folders, boolean files) {

        if (!isLoaded())
            return null;

        try {
            WinCEFile[] list = win32ListFiles(path, folders, files);
            if (list == null)
                return null;
            for (int i = 0; i < list.length; i++) {
                if (list[i] != null)
                    list[i].setPath(path + SEPARATOR + list[i].getName());
            }
            if (!filter)
                return list;

            // keep the folders and the supported files only
            int count = 0;
            for (int i = 0; i < list.length; i++) {
                if (list[i] != null && (list[i].isDirectory() || AllowedExtensions.isSupported(list[i].getName())))
                    count++;
            }
            IFile[] filtered = new IFile[count];
            count = 0;
            for (int i = 0; i < list.length; i++) {
                if (list[i] != null && (list[i].isDirectory() || AllowedExtensions.isSupported(list[i].getName())))
                    filtered[count++] = list[i];
            }
            return filtered;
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
     * Check if a file exists on the device
     * 
     * @param path path on the device, its name may hold wildcards ('*')
     * @return true if at least one file matches
     */
    public static boolean fileExist(String path) {

        if (!isLoaded())
            return false;

        try {
            return win32FileExist(path);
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
     * Create a folder on the device
     * 
     * @param path the folder to create
     * @return true on success
     */
    public static boolean createFolder(String path) {

        if (!isLoaded())
            return false;

        try {
            return win32CreateFolder(path);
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
     * Delete a file or a folder (with its content) on the device
     * 
     * @param path path on the device
     * @param wildcard true when the name holds wildcards: every matching file is deleted
     * @param isDir true if the path is a folder
     * @return true on success
     */
    public static boolean deleteFile(String path, boolean wildcard, boolean isDir) {

        if (!isLoaded())
            return false;

        try {
            return win32DeleteFile(path, wildcard, isDir);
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
     * Copy a file or a folder into a folder of the device
     * 
     * @param source the file to copy
     * @param target the destination folder
     * @param task the task to report to (may be null)
     * @return true on success
     */
    public static boolean copyFile(WinCEFile source, WinCEFile target, final AbstractFilesTask task) {

        if (!isLoaded() || source == null || target == null)
            return false;

        if (task != null) {
            task.progress(source.getName(), task.getIndexCurrentFile(), 2);
            task.incIndexCurrentFile();
        }

        try {
            return win32CopyFile(source.getAbsolutePath(), target.getAbsolutePath(), source.isDirectory(),
                    newProgress(task));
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
     * Move a file or a folder into a folder of the device
     * 
     * @param source the file to move
     * @param target the destination folder
     * @param isDir true if the source is a folder
     * @param task the task to report to (may be null)
     * @return true on success
     */
    public static boolean moveFile(WinCEFile source, WinCEFile target, boolean isDir, final AbstractFilesTask task) {

        if (!isLoaded() || source == null || target == null)
            return false;

        if (task != null) {
            task.progress(source.getName(), task.getIndexCurrentFile(), 2);
            task.incIndexCurrentFile();
        }

        try {
            return win32MoveFile(source.getAbsolutePath(), target.getAbsolutePath(), isDir, newProgress(task));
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
     * Transfer a file of the computer to the device
     * 
     * @param source path of the file on the computer
     * @param destinationFolder folder on the device, created when missing
     * @param fileName name of the file on the device
     * @param progress progress callback
     * @return true on success
     */
    public static boolean transferFile(String source, String destinationFolder, String fileName,
            JNIProgress progress) {

        if (!isLoaded())
            return false;

        try {
            return win32TransferFile(source, destinationFolder, fileName, progress);
        } catch (UnsatisfiedLinkError ex) {
            MessageStack.getInstance().addText(ex.getLocalizedMessage());
        } catch (ExceptionJNI ex) {
            MessageStack.getInstance().addMessage(ex.getMessageInfo());
        } catch (Exception ex) {
            MessageStack.getInstance().addText(ex.getLocalizedMessage());
        }

        return false;
    }

    /************************************** Private methods **********************************************/

    /**
     * Progress callback of a copy or a move: only the interruption of the task
     * matters, its progress is counted per file.
     */
    private static JNIProgress newProgress(final AbstractFilesTask task) {
        return new JNIProgress() {
            public void progress(int current, int total) {
            }

            public void progress(int action, int current, int total) {
            }

            public boolean isInterrupted() {
                return task != null && task.isInterrupted();
            }
        };
    }

    /************************************** Native methods ***********************************************/

    /**
     * @return the version of the native library
     */
    private static native String win32GetDllVersion();

    /**
     * @return true if the device is still connected
     */
    private static native boolean win32IsConnected(String deviceId, int vid, int pid) throws ExceptionJNI;

    /**
     * @return true if a device having this VID/PID is connected
     */
    private static native boolean win32FindDevice(String deviceName, int vid, int pid) throws ExceptionJNI;

    /**
     * @return the content of a folder (native uses WinCEFile() + set(name, size, isoDate, dir))
     */
    private static native WinCEFile[] win32ListFiles(String path, boolean folders, boolean files)
            throws ExceptionJNI;

    private static native boolean win32FileExist(String path) throws ExceptionJNI;

    private static native boolean win32CreateFolder(String path) throws ExceptionJNI;

    private static native boolean win32DeleteFile(String path, boolean wildcard, boolean isDir) throws ExceptionJNI;

    private static native boolean win32CopyFile(String source, String targetFolder, boolean isDir,
            JNIProgress progress) throws ExceptionJNI;

    private static native boolean win32MoveFile(String source, String targetFolder, boolean isDir,
            JNIProgress progress) throws ExceptionJNI;

    private static native boolean win32TransferFile(String source, String targetFolder, String fileName,
            JNIProgress progress) throws ExceptionJNI;
}
