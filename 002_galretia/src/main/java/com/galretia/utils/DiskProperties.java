package com.galretia.utils;

import com.galretia.datadispatcher.JNIProgress;
import com.galretia.exceptions.ExceptionCantCopyFile;
import com.galretia.exceptions.ExceptionCantEjectDevice;
import com.galretia.exceptions.ExceptionCantFormatDevice;
import com.galretia.exceptions.ExceptionDiskFull;
import com.galretia.exceptions.ExceptionInterrupt;
import com.galretia.exceptions.ExceptionJNI;

/**
 * Static utilities class interfacing the operating system to get info about
 * disks, devices and volumes.
 */
public final class DiskProperties
{

  /**
   * Name of the UMS library. The library must have the filename
   *
   * <pre>
   *      lib&lt;name&gt;.dylib
   *
   * (e.g., libdd-fsinfo.dylib) on Mac
   *
   *      &lt;name&gt;.dll
   *
   * (e.g., dd-fsinfo.dll) on Windows.
   * </pre>
   *
   */
  private static final String UMSLIB = "dd-fsinfo";

  /**
   * Expected UMS DLL version. <p/> This is used to check version compatibility
   * and also to check to see if the dll that we have loaded is the correct UMS
   */
  private static final String UMS_DLL_VERSION = "UMSDLLRELEASE";

  /**
   * Indicates whether the library was successfully loaded
   */
  private static boolean loaded = false;

  /**
   * Shift amounts for the DRIVE_* flags. Each is one above the previous, so the flags are distinct
   * single bits: DECAL3 = 3 gives DRIVE_FIXED = 1 << 3 = 8.
   */
  private static final int DECAL0 = 0;

  private static final int DECAL1 = DECAL0 + 1;

  private static final int DECAL2 = DECAL1 + 1;

  private static final int DECAL3 = DECAL2 + 1;

  private static final int DECAL4 = DECAL3 + 1;

  private static final int DECAL5 = DECAL4 + 1;

  /**
   * The highest shift in use, so DRIVE_RAMDISK is 1 << 6 = 64. A further flag needs shift 7 (value
   * 128) to keep the bits distinct.
   */
  private static final int DECAL6 = DECAL5 + 1;

  /**
   * A drive that cannot be determined.
   */
  public static final int DRIVE_UNKNOWN = 1 << DECAL0;

  /**
   * The given root directory doesn't exist
   */
  public static final int DRIVE_NO_ROOT_DIR = 1 << DECAL1;

  /**
   * Floppy, zip U+, etc
   */
  public static final int DRIVE_REMOVABLE = 1 << DECAL2;

  /**
   * Hard disk
   */
  public static final int DRIVE_FIXED = 1 << DECAL3;

  /**
   * Network drive
   */
  public static final int DRIVE_REMOTE = 1 << DECAL4;

  /**
   * CD-ROM
   */
  public static final int DRIVE_CDROM = 1 << DECAL5;

  /**
   * RAM disk
   */
  public static final int DRIVE_RAMDISK = 1 << DECAL6;

  /**
   * Try to loaded the native library. The library is call 'dd-fsinfo' and the
   * filename contains a prefix and suffix. On Mac it is library
   *
   * <pre>
   *      libdd-fsinfo.dylib
   *
   * on OSX and
   *
   *      dd-fsinfo.dll
   *
   * on Windows.
   * </pre>
   *
   */
  static
  {
    try
    {
      // loaded is raised before the load, and every failure path below lowers it again. It ends
      // true only when the library is linked and, outside Mac, the version string matched.
      loaded = true;

      System.loadLibrary(UMSLIB);

      // If we are not on Mac then we need to check to make sure that the library is the right one
      if (!SystemProperties.isMac())
      {
        // This check runs on every system that is not Mac, not just Windows. A null version counts
        // as a mismatch.
        String sysVersion = win32GetDllVersion();

        // Check to see if this version if the expected version or not.
        if (sysVersion != null && sysVersion.equals(UMS_DLL_VERSION))
        {
          MessageStack.getInstance().addText("dd-fsinfo.dll successfully loaded in version " + UMS_DLL_VERSION); //$NON-NLS-1$
        }
        else
        {
          // If we are not then set loaded to false and warn the user.
          loaded = false;

          // The library stays linked in the JVM, yet with loaded false every public method treats
          // it as absent.
          MessageStack.getInstance().addText("WARNING: we are trying to link against the wrong version of UMS library!");
        }
      }
      else
      {
        MessageStack.getInstance().addText(UMSLIB + " successfully loaded"); //$NON-NLS-1$
      }
    }
    catch (UnsatisfiedLinkError e)
    {
      // UnsatisfiedLinkError is an Error, not an Exception, so the catch below would not see it.
      // It is the usual result when the library file is not found on java.library.path.
      loaded = false;

      e.printStackTrace();
    }
    catch (Exception e)
    {
      // Catches runtime failures of the load itself, such as SecurityException from
      // System.loadLibrary. It also catches any exception raised while checking the version or
      // writing to the MessageStack.
      loaded = false;

      e.printStackTrace();
    }
  }

  /**
   * Static utilities. Instantiation not allowed
   */
  private DiskProperties()
  {
  }

  /**
   * Get whether or not the native library has been loaded.
   *
   * @return true if the native library has been loaded, false otherwise.
   */
  public static boolean isLoaded()
  {
    // Also false when the library linked but its version did not match UMS_DLL_VERSION. Every
    // public method checks this before any native call and falls back to -1, null or an exception.
    return loaded;
  }

  /**
   * Native method: get the version of the UMS delib. This only works on windows.
   * This is used to determine version compatibility.
   *
   * @return Version string of the UMS lib.
   */
  private static native String win32GetDllVersion();

  //----------------------------------------------------------------------------------
  // Native library calls for MAC OSX
  //----------------------------------------------------------------------------------

  /**
   * (MAC) Get the total space on the file system in bytes.
   *
   * @param fsName Name of the file system to query.
   *
   * @return Total space size in bytes for this file system. -1 if there is a link
   * failure, etc.
   */
  private static native long macGetTotalSpace(String fsName);

  /**
   * (MAC) Get the total free space on the file system in bytes.
   *
   * @param fsName Name of the file system to query
   *
   * @return Free space in bytes for this file system. -1 if there is a link
   * failure, etc.
   */
  private static native long macGetFreeSpace(String fsName);

  /**
   * (MAC) Get a list of all the device file system path strings. For example,
   * <p/>
   * {@code
   *       /
   *       /Volumes/Image Drive
   *       /Volumes/DVD_RAM
   * }
   *
   * @return String array of all the file systems paths.
   */
  private static native String[] macGetAllDevice();

  /**
   * (MAC) Get a list of all devices of a specific type.
   *
   * @param type Device type.
   *
   * @return String array of all the devices matching
   */
  private static native String[] macGetDeviceByType(int type);

  /**
   * (MAC) Eject the specified device from the system.
   *
   * @param fsName File system name.
   *
   * @return true if the device was ejected successfully. false otherwise.
   */
  private static native boolean macEject(String fsName);

  /**
   * (MAC) Format the specific device into the specified type of file system.
   *
   * @param fsName Name of the device to format.
   * @param fs     true to format as FAT.
   *
   * @return True if successfully formatted, false otherwise.
   */
  private static native boolean macFormat(String fsName, boolean fs);

  /**
   * (MAC) Get the USB vendor ID for the specified device.
   *
   * @param fsName Name of file system.
   *
   * @return Vendor ID.
   *
   * @throws com.galretia.exceptions.ExceptionJNI
   */
  private static native int macGetVID(String fsName) throws ExceptionJNI;

  /**
   * (MAC) Get the USB product ID of the specified device.
   *
   * @param fsName Name of the file system.
   *
   * @return Product ID.
   *
   * @throws com.galretia.exceptions.ExceptionJNI
   */
  private static native int macGetPID(String fsName) throws ExceptionJNI;

  /**
   * (MAC) Get the volume name of the specified file system.
   *
   * @param fsName Name of file system.
   *
   * @return Volume name of the file system.
   */
  private static native String macGetVolumeName(String fsName);

  /**
   * (MAC) Get the manufacturer name of the specified device.
   *
   * @param fsName Name of file system.
   *
   * @return Manufacturer name.
   */
  private static native String macGetManufacturerName(String fsName);

  /**
   * (MAC) Get the product name of the specified file system.
   *
   * @param fsName Name of file system.
   *
   * @return Product name.
   */
  private static native String macGetProductName(String fsName);

  //----------------------------------------------------------------------------------
  // Native library calls for Windows
  //----------------------------------------------------------------------------------

  /**
   * (WIN32) Get the total size of the file system in bytes.
   *
   * @param fsName Name of the file system.
   *
   * @return Total size of the file system in bytes.
   */
  private static native int win32GetTotalSpace(String fsName);

  /**
   * (WIN32) Get the free space for the specified file system in bytes.
   *
   * @param fsName Name of the device to query.
   *
   * @return Size of free space in bytes.
   */
  private static native int win32GetFreeSpace(String fsName);

  /**
   * (WIN32) Get a list of all the device names/drives on the system.
   *
   * @return String array with all of the device names or drives on the system.
   *
   * @throws com.galretia.exceptions.ExceptionJNI
   */
  private static native String[] win32GetAllDevice() throws ExceptionJNI;

  /**
   * (WIN32) Get a list of devices/drives by type.
   *
   * @param type Type of device.
   *
   * @return String array of all the devices/drives matching this type.
   *
   * @throws com.galretia.exceptions.ExceptionJNI
   */
  private static native String[] win32GetDeviceByType(int type) throws ExceptionJNI;

  /**
   * (WIN32) Get ALL ACTIVE/ATTACHED USB devices.
   *
   * @return Array of USB device information. Note that this is the order the were enumerated
   * by the drivers.
   *
   * @throws com.galretia.exceptions.ExceptionJNI
   */
  private static native USBInfo[] win32GetAbsolutelyAllUSBDevices() throws ExceptionJNI;

  /**
   * (WIN32) Eject the specified device off of the system.
   *
   * @param fsName Name of the device to eject.
   *
   * @return null if there is no error. An error message otherwise.
   *
   * @throws com.galretia.exceptions.ExceptionJNI
   */
  private static native String win32Eject(String fsName) throws ExceptionJNI;

  /**
   * (WIN32) Format the specified device as the passed in file system type.
   *
   * @param fsName     Name of the file system to format.
   * @param fsType     Name of the file system type (FAT, NTFS, etc)
   * @param jniProgres Progress callback object (optional)
   *
   * @return null if there is no error. An error message otherwise.
   *
   * @throws com.galretia.exceptions.ExceptionJNI
   */
  private static native String win32Format(String fsName, String fsType, JNIProgress jniProgres)
    throws ExceptionJNI;

  /**
   * (WIN32) Format the specified device.
   * <p/>
   * <p>Note: This will prompt the user with the (with native code) dialog
   * box.</p>
   *
   * @param fsName Name of the file system to format.
   *
   * @return null if formatting had no errors. An error message otherwise.
   *
   * @throws com.galretia.exceptions.ExceptionJNI
   */
  private static native String win32FormatPopup(String fsName) throws ExceptionJNI;

  /**
   * (WIN32) Get USB vendor ID.
   *
   * @param fsName Name of the USB device.
   *
   * @return Vendor ID.
   *
   * @throws com.galretia.exceptions.ExceptionJNI
   */
  private static native int win32GetVID(String fsName) throws ExceptionJNI;

  /**
   * (WIN32) Get USB Product ID.
   *
   * @param fsName Name of the USB device.
   *
   * @return Product ID.
   *
   * @throws com.galretia.exceptions.ExceptionJNI
   */
  private static native int win32GetPID(String fsName) throws ExceptionJNI;

  /**
   * (WIN32) Get the volume name of the specified device.
   *
   * @param fsName Name of the device.
   *
   * @return Volume name of the device.
   *
   * @throws com.galretia.exceptions.ExceptionJNI
   */
  private static native String win32GetVolumeName(String fsName) throws ExceptionJNI;

  /**
   * (WIN32) Get the manufacturer name of the specified device.
   *
   * @param fsName Name of the device.
   *
   * @return Manufacturer name of the device.
   *
   * @throws com.galretia.exceptions.ExceptionJNI
   */
  private static native String win32GetManufacturerName(String fsName) throws ExceptionJNI;

  /**
   * (WIN32) Get the product name of the specified device.
   *
   * @param fsName Name of the device.
   *
   * @return Product name of the device.
   *
   * @throws com.galretia.exceptions.ExceptionJNI
   */
  private static native String win32GetProductName(String fsName) throws ExceptionJNI;

  /**
   * (WIN32) Get the sibling device for the specified device. Sibling devices occur
   * when there are two block drivers for the same physical device. For example, USB adapter sticks in Windows, where a block device is created
   * for the adapter at the same time that one is created for the device
   * connected to it.
   *
   * @param fsName Name of the passed in device.
   *
   * @return Volume name of the sibling device.
   *
   * @throws com.galretia.exceptions.ExceptionJNI
   */
  private static native String win32GetSiblingVolume(String fsName) throws ExceptionJNI;

  /**
   * (WIN32) Get sibling volume names (for windows)
   */
  private static native String[] win32GetAllSiblingVolume(String fsName) throws ExceptionJNI;

  /**
   * (WIN32) Get the scsi bus ID.
   *
   * @param fsName Name of passed in device
   *
   * @return Scsi bus ID of the device.
   *
   * @throws com.galretia.exceptions.ExceptionJNI
   */
  private static native String win32GetScsiBus(String fsName) throws ExceptionJNI;

  /**
   * (WIN32) Copy a file from the specified path and source name to the destination path and
   * file name with an optional progress callback.
   *
   * @param src        Full pathname of the source file from the host computer.
   * @param dst        Full pathname to the destination file on the embedded
   *                   system. A volume name may be included.
   * @param jniProgres Optional progress callback. May be null if no progress
   *                   updates are required.
   *
   * @return Result string from the native code.
   *
   * @throws com.galretia.exceptions.ExceptionJNI
   * @throws com.galretia.exceptions.ExceptionInterrupt
   * @throws com.galretia.exceptions.ExceptionDiskFull
   */
  private static native String win32CopyFile(String src, String dst, JNIProgress jniProgres)
    throws ExceptionJNI, ExceptionInterrupt, ExceptionDiskFull;

  //----------------------------------------------------------------------------------
  // PUBLIC METHODS
  //----------------------------------------------------------------------------------

  /**
   * Get the total size of the file system in bytes.
   * <p/>
   * <p>A Windows root/volume/device can end with a '\\' or not, the size is always the same.</p>
   * <p>Example 1: {@code C:\} or {@code C:} both works</p>
   * <p>Example 2: {@code \\MyServer\MyShare\Folder} is the same as {@code \\MyServer\MyShare\Folder\}</p>
   * <p>A MAC volume MUST end with a '/' to get the info, if not: -1 is returned</p>
   *
   * @param fsName Name of the file system.
   *
   * @return Total size of the file system in bytes, -1 if an error occured.
   */
  public static long getTotalSpace(String fsName)
  {
    // -1 stays the result for a null or too short name, an unloaded library, a system that is
    // neither Mac nor Windows, or a caught failure.
    long ret = -1;

    // Names of two characters or fewer are rejected here without a native call, so a bare drive
    // letter such as "C:" returns -1.
    if (fsName != null && fsName.length() > 2 && isLoaded())
    {
      try
      {
        if (SystemProperties.isMac())
        {
          ret = macGetTotalSpace(fsName);
        }
        else if (SystemProperties.isWindows())
        {
          // The native Windows call returns an int, which is widened to long here.
          ret = win32GetTotalSpace(fsName);
        }
      }
      catch (UnsatisfiedLinkError e)
      {
        // A link failure only goes to standard error; other exceptions are recorded on the
        // MessageStack instead.
        e.printStackTrace();
      }
      catch (Exception e)
      {
        MessageStack.getInstance().addException(e);
      }
    }

    return ret;
  }

  /**
   * Get the free space for the specified file system in bytes.
   * <p/>
   * A Windows root/volume/device can end with a '\\' or not, the size is always the same.
   * Example 1: {@code C:\} or {@code C:} both works
   * Example 2: {@code \\MyServer\MyShare\Folder} is the same as {@code \\MyServer\MyShare\Folder\}
   * A MAC volume MUST end with a '/' to get the info, if not: -1 is returned
   *
   * @param fsName Name of the file system.
   *
   * @return Size of free space in bytes -1 if an error occured.
   */
  public static long getFreeSpace(String fsName)
  {
    // Same guards and fallback value as getTotalSpace.
    long ret = -1;

    if (fsName != null && fsName.length() > 2 && isLoaded())
    {
      try
      {
        if (SystemProperties.isMac())
        {
          ret = macGetFreeSpace(fsName);
        }
        else if (SystemProperties.isWindows())
        {
          ret = win32GetFreeSpace(fsName);
        }
      }
      catch (UnsatisfiedLinkError e)
      {
        e.printStackTrace();
      }
      catch (Exception e)
      {
        MessageStack.getInstance().addException(e);
      }
    }

    return ret;
  }

  /**
   * Get a list of all the device names/drives on the system. Note: The string
   * will be empty or null if no device/drive returned.
   * <p>On Mac, ensure a proper ending File Separator</p>
   *
   * @return String array with all the devices or drives on the system.
   */
  public static String[] getAllDevice()
  {
    // Stays null when the library is not loaded, on other systems, or after a caught failure.
    // Callers must handle null as well as an empty array.
    String ret[] = null;

    if (isLoaded())
    {
      try
      {
        if (SystemProperties.isMac())
        {
          ret = macGetAllDevice();

          if (ret != null && ret.length > 0)
          {
            for (int i = 0; i < ret.length; i++)
            {
              // Each Mac path gets a trailing separator because the Mac space queries return -1
              // for a volume that does not end with '/'.
              ret[i] = FileHelper.ensureLastFSEP(ret[i]);
            }
          }
        }
        else if (SystemProperties.isWindows())
        {
          ret = win32GetAllDevice();
        }
      }
      catch (UnsatisfiedLinkError e)
      {
        e.printStackTrace();
      }
      catch (ExceptionJNI jni)
      {
        MessageStack.getInstance().addException(jni);
      }
      catch (Exception e)
      {
        MessageStack.getInstance().addException(e);
      }
    }

    return ret;
  }

  /**
   * Get a list of devices/drives by type.
   * <p>On Mac, ensure a proper ending File Separator</p>
   *
   * @param type Type of device.
   *
   * @return String array of all the devices/drives matching this type.
   */
  public static String[] getDeviceByType(int type)
  {
    String ret[] = null;

    if (isLoaded())
    {
      try
      {
        if (SystemProperties.isMac())
        {
          ret = macGetDeviceByType(type);

          if (ret != null && ret.length > 0)
          {
            for (int i = 0; i < ret.length; i++)

            {
              // Same trailing-separator rule as in getAllDevice, so these paths can be passed to
              // getTotalSpace and getFreeSpace.
              ret[i] = FileHelper.ensureLastFSEP(ret[i]);
            }
          }
        }
        else if (SystemProperties.isWindows())
        {
          ret = win32GetDeviceByType(type);
        }
      }
      catch (UnsatisfiedLinkError e)
      {
        e.printStackTrace();
      }
      catch (ExceptionJNI jni)
      {
        MessageStack.getInstance().addException(jni);
      }
      catch (Exception e)
      {
        MessageStack.getInstance().addException(e);
      }
    }

    return ret;
  }

  /**
   * (WIN32) Get ALL ACTIVE/ATTACHED USB devices.
   *
   * @return Array of USB device information. Note that this is the order the were enumerated
   * by the drivers.
   */
  public static USBInfo[] getAbsolutelyAllUSBDevices()
  {
    USBInfo[] usbInfoAll = null;

    // Only Windows has a native call here; on any other system this returns null.
    if (SystemProperties.isWindows() && isLoaded())
    {
      try
      {
        usbInfoAll = win32GetAbsolutelyAllUSBDevices();
      }
      catch (UnsatisfiedLinkError e)
      {
        e.printStackTrace();
      }
      catch (ExceptionJNI jni)
      {
        MessageStack.getInstance().addException(jni);
      }
      catch (Exception e)
      {
        MessageStack.getInstance().addException(e);
      }
    }

    return usbInfoAll;
  }

  /**
   * Eject the specified device off of the system.
   *
   * @param fsName Name of the file system (E:\\, /Volumes/xyz, etc.)
   *
   * @throws com.galretia.exceptions.ExceptionCantEjectDevice If there was an error ejecting the device off the system, a
   *                                                         ExceptionCantEjectDeviceMessageInfo is thrown.
   */
  public static void eject(String fsName) throws ExceptionCantEjectDevice
  {
    if (fsName != null && fsName.length() > 2 && isLoaded())
    {
      // null means success. Any non-null value, even an empty one, leads to the exception below.
      String err = null;

      try
      {
        if (SystemProperties.isMac())
        {
          // On Mac, err is set only by a thrown exception; the returned boolean does not affect
          // it.
          macEject(fsName);
        }
        else
        {
          // Returns null on success or an error message on failure.

          err = win32Eject(fsName);
        }
      }
      catch (UnsatisfiedLinkError e)
      {
        e.printStackTrace();

        err = "UnsatisfiedLinkError"; //$NON-NLS-1$
      }
      catch (ExceptionJNI jni)
      {
        MessageStack.getInstance().addException(jni);

        err = "NativeCodeError"; //$NON-NLS-1$
      }
      catch (Exception e)
      {
        MessageStack.getInstance().addException(e);

        // getMessage may return null, in which case no exception is thrown below.
        err = e.getMessage();
      }

      // If there is any error then create and throw the exception
      if (err != null)
      {
        ExceptionCantEjectDevice ex = new ExceptionCantEjectDevice();

        MessageInfo messageInfo = new MessageInfo(2,
                                                  "ERR-DD-FSI001",
                                                  LocaleMessageManager.getInstance().getMessage("$err.EjectError"),
                                                  err); //$NON-NLS-1$

        ex.setMessageInfo(messageInfo);

        throw ex;
      }
    }
    else
    {
      // Reached for a null name, a name of two characters or fewer, or an unloaded library,
      // although the detail text mentions only null.
      ExceptionCantEjectDevice ex = new ExceptionCantEjectDevice();

      MessageInfo messageInfo = new MessageInfo(2,
                                                "ERR-DD-FSI001",
                                                LocaleMessageManager.getInstance().getMessage("$err.EjectError"),
                                                "Incorrect parameter (null)");

      ex.setMessageInfo(messageInfo);

      throw ex;
    }
  }

  /**
   * Format the specified device in the specified file system type (FAT, NTFS)
   * with a callback. (the callback is not used in the mac version)
   *
   * @param fsName     Name of the file system.
   * @param type       Type of file system.
   * @param jniProgres Optional JNI progress callback
   *
   * @throws com.galretia.exceptions.ExceptionCantFormatDevice If there was an error formatting the device, a
   *                                                         ExceptionCantFormatDeviceMessageInfo is thrown.
   */
  public static void format(String fsName, String type, JNIProgress jniProgres)
    throws ExceptionCantFormatDevice
  {
    if (fsName != null && fsName.length() > 2 && isLoaded())
    {
      String err = null;

      try
      {
        if (SystemProperties.isMac())
        {
          // type is compared case-insensitively. Any value other than "FAT" requests the non-FAT
          // format, and jniProgres is not used on Mac.
          boolean isFAT = type.equalsIgnoreCase("FAT");

          if (!macFormat(fsName, isFAT))
          {
            // An empty but non-null err marks the failure, since the native Mac call returns no
            // message.
            err = ""; //$NON-NLS-1$
          }
        }
        else if (SystemProperties.isWindows())
        {
          err = win32Format(fsName, type, jniProgres);
        }
        else
        {
          // Systems that are neither Mac nor Windows always fail, with an empty detail.
          err = ""; //$NON-NLS-1$
        }
      }
      catch (UnsatisfiedLinkError e)
      {
        e.printStackTrace();

        err = "UnsatisfiedLinkError"; //$NON-NLS-1$
      }
      catch (ExceptionJNI jni)
      {
        jni.printStackTrace();

        err = "NativeCodeError"; //$NON-NLS-1$
      }
      catch (Exception e)
      {
        e.printStackTrace();

        err = e.getMessage();
      }

      // If there is any error then create and throw the exception
      if (err != null)
      {
        // Unlike eject, the failure is also pushed onto the MessageStack before being thrown; the
        // parameter error below is not.
        ExceptionCantFormatDevice ex = new ExceptionCantFormatDevice();

        MessageInfo messageInfo = new MessageInfo(2,
                                                  "ERR-DD-FSI002",
                                                  LocaleMessageManager.getInstance().getMessage("$err.FormatError"),
                                                  err); //$NON-NLS-1$

        ex.setMessageInfo(messageInfo);

        // Add the message.
        MessageStack.getInstance().addMessage(messageInfo);

        throw ex;
      }
    }
    else
    {
      ExceptionCantFormatDevice ex = new ExceptionCantFormatDevice();

      MessageInfo messageInfo = new MessageInfo(2,
                                                "ERR-DD-FSI002",
                                                LocaleMessageManager.getInstance().getMessage("$err.FormatError"),
                                                "Incorrect parameter (null)");

      ex.setMessageInfo(messageInfo);

      throw ex;
    }
  }

  /**
   * Format the specified device.
   * <p>Note: This will prompt the user with the (with native code) dialog
   * box.</p>
   *
   * @param fsName Name of the file system.
   *
   * @throws com.galretia.exceptions.ExceptionCantFormatDevice If there was an error formatting the device, a
   *                                                         ExceptionCantFormatDeviceMessageInfo is thrown.
   */
  public static void formatPopup(String fsName)
    throws ExceptionCantFormatDevice
  {
    // Unlike format, isLoaded is checked only after the Mac test. Mac therefore always gets the
    // unsupported-feature error, even without the library.
    if (fsName != null && fsName.length() > 2)
    {
      if (SystemProperties.isMac())
      {
        ExceptionCantFormatDevice ex = new ExceptionCantFormatDevice();
        MessageInfo messageInfo = new MessageInfo(2,
                                                  "ERR-DD-FSI002",
                                                  LocaleMessageManager.getInstance().getMessage("$err.FormatError"),
                                                  LocaleMessageManager.getInstance().getMessage("$ui.UnsupportedFeature"));
        ex.setMessageInfo(messageInfo);
        throw ex;
      }

      if (isLoaded())
      {
        // Declared without a value. The try and every catch assign it, which Java's
        // definite-assignment rule requires before the test below.
        String err;
        try
        {
          // Any non-Mac system reaches the Windows call. The native side shows the dialog and
          // returns null on success.
          err = win32FormatPopup(fsName);
        }
        catch (UnsatisfiedLinkError e)
        {
          e.printStackTrace();

          err = "UnsatisfiedLinkError"; //$NON-NLS-1$
        }
        catch (ExceptionJNI jni)
        {
          jni.printStackTrace();

          err = "NativeCodeError"; //$NON-NLS-1$
        }
        catch (Exception e)
        {
          e.printStackTrace();

          err = e.getMessage();
        }

        // If there is any error then create and throw the exception
        if (err != null)
        {
          ExceptionCantFormatDevice ex = new ExceptionCantFormatDevice();

          MessageInfo messageInfo = new MessageInfo(2,
                                                    "ERR-DD-FSI002",
                                                    LocaleMessageManager.getInstance().getMessage("$err.FormatError"),
                                                    err); //$NON-NLS-1$

          ex.setMessageInfo(messageInfo);

          // Add the message.
          MessageStack.getInstance().addMessage(messageInfo);

          throw ex;
        }
        // Success returns here. Without this return, control would fall into the invalid-parameter
        // exception below.
        return;
      }
    }

    // Invalid parameter or library not loaded
    ExceptionCantFormatDevice ex = new ExceptionCantFormatDevice();

    // Also reached when the name is valid but the library is not loaded.
    MessageInfo messageInfo = new MessageInfo(2,
                                              "ERR-DD-FSI002",
                                              LocaleMessageManager.getInstance().getMessage("$err.FormatError"),
                                              "Incorrect parameter (null)");

    ex.setMessageInfo(messageInfo);

    throw ex;
  }

  /**
   * Get USB vendor ID.
   *
   * @param fsName Name of the USB device.
   *
   * @return Vendor ID.
   */
  public static int getVID(String fsName)
  {
    // fsName is passed to the native side unchecked, including null. -1 is returned when no lookup
    // happens or when it fails.
    int ret = -1;

    if (isLoaded())
    {
      try
      {
        if (SystemProperties.isMac())
        {
          ret = macGetVID(fsName);
        }
        else if (SystemProperties.isWindows())
        {
          ret = win32GetVID(fsName);
        }
      }
      catch (UnsatisfiedLinkError e)
      {
        e.printStackTrace();
      }
      catch (ExceptionJNI jni)
      {
        MessageStack.getInstance().addException(jni);
      }
      catch (Exception e)
      {
        MessageStack.getInstance().addException(e);
      }
    }

    return ret;
  }

  /**
   * Get USB Product ID.
   *
   * @param fsName Name of the USB device.
   *
   * @return Product ID.
   */
  public static int getPID(String fsName)
  {
    // Same rules as getVID.
    int ret = -1;

    if (isLoaded())
    {
      try
      {
        if (SystemProperties.isMac())
        {
          ret = macGetPID(fsName);
        }
        else if (SystemProperties.isWindows())
        {
          ret = win32GetPID(fsName);
        }
      }
      catch (UnsatisfiedLinkError e)
      {
        e.printStackTrace();
      }
      catch (ExceptionJNI jni)
      {
        MessageStack.getInstance().addException(jni);
      }
      catch (Exception e)
      {
        MessageStack.getInstance().addException(e);
      }
    }

    return ret;
  }

  /**
   * Get the manufacturer name of the specified device.
   *
   * @param deviceName Name of the file system to query.
   *
   * @return Trimmed manufacturer name of the device.
   */
  public static String getManufacturerName(String deviceName)
  {
    String ret = null;

    // Paths that do not exist are filtered out before any native call, and the result is then
    // null.
    if (deviceName != null &&
     deviceName.length() > 0 && FileHelper.folderExist(deviceName))
    {

      if (isLoaded())
      {
        try
        {
          if (SystemProperties.isMac())
          {
            ret = macGetManufacturerName(deviceName);
          }
          else if (SystemProperties.isWindows())
          {
            ret = win32GetManufacturerName(deviceName);
          }
          if (ret != null)
          {
            // Trimming applies on both systems; getVolumeName returns its native result untrimmed.
            ret = ret.trim();
          }
        }
        catch (UnsatisfiedLinkError e)
        {
          e.printStackTrace();
        }
        catch (Exception e)
        {
          MessageStack.getInstance().addException(e);
        }
      }
    }

    return ret;
  }

  /**
   * Get the product name of the specified device.
   *
   * @param deviceName Name of the file system.
   *
   * @return Trimmed product name of the device.
   */
  public static String getProductName(String deviceName)
  {
    String ret = null;

    if (deviceName != null &&
     deviceName.length() > 0 && FileHelper.folderExist(deviceName))
    {

      if (isLoaded())
      {
        try
        {
          if (SystemProperties.isMac())
          {
            ret = macGetProductName(deviceName);
          }
          else if (SystemProperties.isWindows())
          {
            ret = win32GetProductName(deviceName);
          }
          if (ret != null)
          {
            ret = ret.trim();
          }
        }
        catch (UnsatisfiedLinkError e)
        {
          e.printStackTrace();
        }
        catch (Exception e)
        {
          MessageStack.getInstance().addException(e);
        }
      }
    }

    return ret;
  }

  /**
   * Get the volume name of the specified file system.
   *
   * @param fsName Name of the file system to query.
   *
   * @return Volume name of the file system.
   */
  public static String getVolumeName(String fsName)
  {
    String ret = null;

    // Accepts any non-empty existing path, unlike the space queries, which need more than two
    // characters.
    if (fsName != null && fsName.length() != 0 && FileHelper.folderExist(fsName))
    {
      if (isLoaded())
      {
        try
        {
          if (SystemProperties.isMac())
          {
            ret = macGetVolumeName(fsName);
          }
          else if (SystemProperties.isWindows())
          {
            ret = win32GetVolumeName(fsName);
          }
        }
        catch (UnsatisfiedLinkError e)
        {
          e.printStackTrace();
        }
        catch (ExceptionJNI jni)
        {
          MessageStack.getInstance().addException(jni);
        }
        catch (Exception e)
        {
          MessageStack.getInstance().addException(e);
        }
      }
    }

    return ret;
  }

  /**
   * (WIN32) Get the sibling device for the specified device. Sibling devices occur
   * when there are two block drivers for the same physical device. For example, USB adapter sticks in Windows, where a block device is created
   * for the adapter at the same time that one is created for the device
   * connected to it.
   *
   * @param fsName Name of the passed in device.
   *
   * @return Volume name of the sibling device, null on error.
   */
  public static String getSiblingVolume(String fsName)
  {
    String ret = null;

    if (SystemProperties.isWindows() && isLoaded())
    {
      try
      {
        ret = win32GetSiblingVolume(fsName);
      }
      catch (UnsatisfiedLinkError e)
      {
        e.printStackTrace();
      }
      catch (ExceptionJNI jni)
      {
        MessageStack.getInstance().addException(jni);
      }
      catch (Exception e)
      {
        MessageStack.getInstance().addException(e);
      }
    }
    return ret;
  }
  /**
   * (WIN32) Get all sibling volumes.
   *
   * @param fsName Name of passed in device
   *
   * @return Volume names of the sibling devices, or an array holding only
   * the passed in device if not on Windows or on error.
   */
  public static String[] getAllSiblingVolume(String fsName)
  {
    // Anything other than a successful Windows call falls through to the single-element fallback
    // below.
    if (SystemProperties.isWindows() && isLoaded())
    {
      try
      {
        // The native result is returned as is, including null.
        return win32GetAllSiblingVolume(fsName);
      }
      catch (UnsatisfiedLinkError e)
      {
        e.printStackTrace();
      }
      catch (ExceptionJNI jni)
      {
        MessageStack.getInstance().addException(jni);
      }
      catch (Exception e)
      {
        MessageStack.getInstance().addException(e);
      }
    }
    // The fallback holds fsName itself, even when fsName is null, so the array always has exactly
    // one entry.
    String[] ret = new String[1];
    ret[0] = fsName;
    return ret;
  }
  /**
   * (WIN32) Get the scsi bus ID.
   *
   * @param fsName Name of passed in device
   *
   * @return Scsi bus ID of the device, null on error.
   */
  public static String getScsiBus(String fsName)
  {
    String ret = null;

    if (SystemProperties.isWindows() && isLoaded())
    {
      try
      {
        ret = win32GetScsiBus(fsName);
      }
      catch (UnsatisfiedLinkError e)
      {
        e.printStackTrace();
      }
      catch (ExceptionJNI jni)
      {
        MessageStack.getInstance().addException(jni);
      }
      catch (Exception e)
      {
        MessageStack.getInstance().addException(e);
      }
    }

    return ret;
  }
  /**
   * Short cut to get every single relevant USB info of a device
   *
   * @param drivePath e.g. E:\
   *
   */
  public static USBInfo getVidPid(String drivePath)
  {
    // Each lookup fails on its own: a missing value shows as -1 for the IDs or null for the names,
    // and no exception reaches the caller.
    int vendorID = getVID(drivePath);
    int productID = getPID(drivePath);
    return new USBInfo(vendorID, productID, getManufacturerName(drivePath), getProductName(drivePath));
  }

  /**
   * (WIN32) Copy a file from the specified path and source name to the
   * destination path and file name with an optional progress callback. <p/> The
   * caller is responsible for ensuring adequate space is available to the
   * disk.
   *
   * @param src        Full pathname of the source file from the host computer.
   * @param dst        Full pathname to the destination file. A volume name may
   *                   be included. The destination file will be created if it
   *                   does not already exist. If creation is not possible, a
   *                   message will be added to the message stack and the
   *                   exception will be raised.
   * @param jniProgres Optional progress callback. May be null if no progress
   *                   updates are required.
   */
  public static void copyFile(String src, String dst, JNIProgress jniProgres)
    throws ExceptionCantCopyFile, ExceptionInterrupt
  {
    // Mac is rejected before the library check, so copying is never attempted there.
    if (SystemProperties.isMac())
    {
      ExceptionCantCopyFile ex = new ExceptionCantCopyFile();

      MessageInfo messageInfo = new MessageInfo(2,
                                                "ERR-DD-CPY001",
                                                "$err.SyncError",
                                                LocaleMessageManager.getInstance().getMessage("$ui.UnsupportedFeature"));
      ex.setMessageInfo(messageInfo);

      throw ex;
    }

    if (isLoaded())
    {
      String err = null;
      Throwable throwable = null;
      try
      {
        // Any system other than Mac with the library loaded reaches the Windows call.
        err = win32CopyFile(src, dst, jniProgres);
      }
      catch (UnsatisfiedLinkError e)
      {
        err = "UnsatisfiedLinkError"; //$NON-NLS-1$
        throwable = e;
      }
      catch (ExceptionInterrupt ex)
      {
        // Passed through unwrapped so callers can tell an interruption apart from a copy failure,
        // as the separate throws clause allows.
        throw ex;
      }
      catch (ExceptionDiskFull ex)
      {
        // Disk full gets its own code, ERR-DD-CPY002, with the original exception as cause. This
        // catch sits before the Exception catch, which would otherwise take it.
        ExceptionCantCopyFile exSync = new ExceptionCantCopyFile();
        exSync.setMessageInfo(new MessageInfo(2,
                                              "ERR-DD-CPY002",
                                              "$err.DiskFull",
                                              LocaleMessageManager.getInstance().getMessage("$err.DiskFull")));
        exSync.fillInStackTrace();
        // initCause can be called only once per throwable; a second call throws
        // IllegalStateException.
        exSync.initCause(ex);

        MessageStack.getInstance().addException(exSync);
        throw exSync;
      }
      catch (ExceptionJNI jni)
      {
        err = "NativeCodeError"; //$NON-NLS-1$
        throwable = jni;
      }
      catch (Exception e)
      {
        err = e.getMessage();
        throwable = e;
      }

      // Only a caught failure raises the exception
      if (throwable != null)
      {
        ExceptionCantCopyFile ex = new ExceptionCantCopyFile();
        ex.setMessageInfo(new MessageInfo(2,
                                          "ERR-DD-CPY001",
                                          "$err.SyncError",
                                          err));
        ex.fillInStackTrace();
        ex.initCause(throwable);

        // Recorded on the MessageStack before being thrown, as in the disk-full case.
        MessageStack.getInstance().addException(ex);
        throw ex;
      }
    }
    else
    {
      // Also reached when the library linked but failed the version check. The detail text is the
      // same in both cases.
      ExceptionCantCopyFile ex = new ExceptionCantCopyFile();
      ex.setMessageInfo(new MessageInfo(2,
                                        "ERR-DD-CPY001",
                                        "$err.SyncError",
                                        "UnsatisfiedLinkError")); //$NON-NLS-1$

      MessageStack.getInstance().addException(ex);
      throw ex;
    }
  }
}
