/*
 * Drives firmware upgrades for one family of disk devices through a native library that is loaded
 * once per class. firmwareNeedsUpgrade reads the device's boot manager version through native code
 * and compares it with a text list of available versions. Along the way it stores the source and
 * target versions, an MD5 for each newer version, and the upgrader version that the chosen entry
 * requires. getConfirmMessage later shows the source and target it stored. upgradeFirmware wraps a
 * ProgressIndicator in a JNIProgress callback and passes the flash to a native call.
 * getFirmwareDetails gathers device IDs and component versions for display.
 */
package com.galretia.datadispatcher.FirmwareUpgrader;

import com.galretia.datadispatcher.JNIProgress;
import com.galretia.exceptions.ExceptionCantUpgradeFirmware;
import com.galretia.interfaces.ProgressIndicator;
import com.galretia.utils.DiskProperties;
import com.galretia.utils.FileHelper;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.MessageInfo;
import com.galretia.utils.SystemProperties;

public final class FirmwareUpgraderSigmatel extends AbstractFirmwareUpgrader implements IFirmwareUpgrader {
  private static final String SIGMATELFWLIB = "dd-fwsig";
  private static final int    PERCENT       = 100;
  
  /** Firmware upgrader JNI version of the DLL */
  private String firmwareUpgraderDLLVersion = "";
  
  static private boolean loaded = false;
  static {
    // loaded is set before loadLibrary and cleared in either catch, so it stays true only when the
    // library loaded without throwing; callers test isLoaded before reaching the native methods.
    try {
      loaded = true;
      System.loadLibrary(SIGMATELFWLIB);
    } catch (UnsatisfiedLinkError e) {
      //Should generate an application BUG, something is wrong in installer
      loaded = false;
      e.printStackTrace();
    } catch (Exception ex) {
      loaded = false;
      ex.printStackTrace();
    }
  }
  
  public static boolean isLoaded() {
    return loaded;
  }
  
  private static native String win32GetDllVersion();

  /**
   * Upgrade firmware for MPCS155 device
   * @param dataDir The data path of Disk.<br>
   * @param firmwareFile The firmware filename.<br>
   * @param pg The jni Progress
   * @return Null if no error occurs, else error code plus localized error message
   */
  public static native String win32UpgradeFirmwareMPCS155(String dataDir, String firmwareFile,
      JNIProgress pg);

  /**
   * Get fimware version from Disk
   * @param dataDir The data path of Disk
   * @return A string value.
   */
  public static native String win32GetFirmwareVersion(String dataDir);

  public static native String win32GetBootManagerVersion(String dataDir);

  public static native String win32GetHostLinkVersion(String dataDir);

  public static native String win32GetPlayerVersion(String dataDir);

  public static native String win32GetPlayerResourceVersion(String dataDir);

  public static native String win32GetPlayerResource2Version(String dataDir);

  public static native String win32GetWhatVersion(String dataDir);

  public static native String win32GetWhat2Version(String dataDir);

  private static final int    INDEXVERSION        = 0;
  private static final int    INDEXMD5            = 1;
  private static final int    INDEXUPGRADERVERSION = 2;
  private static final int    INDEXCRITICAL        = 3;
  /**
   * A list line needs all four columns before its last one is read as the critical flag; shorter
   * lines still count as upgrades but never force one.
   */
  private static final int    ROWCOUNT           = 4;
  private static final int    HEXABASE = 16;
  
  @Override public boolean firmwareNeedsUpgrade(String diskFile, boolean forceUpdateCheck) {
    if ((!isLoaded()) || (diskFile == null)) {
      return false;
    }
    
    //file content is something like :
    //1.0.0   9e1683581971899e9cf6d3690aecccb0   1.0.16   critical
    //1.0.10  9e1683581971899e9cf6d3690aecccb0   1.0.16   critical
    //1.0.1   9e1683581971899e9cf6d3690aecccb0   1.0.16   normal
    //1.0.2   9e1683581971899e9cf6d3690aecccb0   1.0.16   normal
    //1.0.4   9e1683581971899e9cf6d3690aecccb0   1.0.16   normal
    //1.0.6   9e1683581971899e9cf6d3690aecccb0   1.0.16   normal
    long diskMajor = 0;
    long diskMinor = 0;
    long diskPatch = 0;
    
    long newMajor = 0;
    long newMinor = 0;
    long newPatch = 0;
    
    // Splitting on either CR or LF turns each CRLF into an extra empty entry, which the blank-line
    // test in the loop skips.
    String[] lines = diskFile.split("[\\n\\r]");

    String text;
    boolean isForceBootAfterUpdate = false;
    boolean result = false;
    
    // Read up front because the final decision compares this installed upgrader version with the
    // one the chosen list entry requires.
    firmwareUpgraderDLLVersion = win32GetDllVersion();
    
    String currentUpgraderVersion = "";
    
    // The data directory must exist because the installed version is read from it; without it
    // nothing can be compared, so the answer is no upgrade.
    if ((getDataDir() == null) || (getDataDir().equals("")) || (!FileHelper.fileExist(getDataDir()))) {
    	return false;
    }
    
	try {
	  // The boot manager version stands for the installed firmware and is stored as the source
	  // version that getConfirmMessage shows later; a missing native entry point also yields
	  // false.
	  setFirmwareVersionSource(win32GetBootManagerVersion(getDataDir()));
			
      if ((getFirmwareVersionSource() == null) || (getFirmwareVersionSource().length() == 0))
        return false;
    }
    catch(UnsatisfiedLinkError e) {
      e.printStackTrace();
      return false;
    }
    
    // Only an exact major.minor.patch with numeric parts is accepted; "1.0" or "1.0.x" makes the
    // method return false.
    String[] values = getFirmwareVersionSource().split("[.]");
    if (values.length == 3) {
      try {
        diskMajor = Long.parseLong(values[0]);
        diskMinor = Long.parseLong(values[1]);
        diskPatch = Long.parseLong(values[2]);
      } catch (NumberFormatException ex) {
        return false;
      }
    }
    else {
      return false;
    }

    for (int index = 0; index < lines.length; index++) {
      text = lines[index].trim();
      if (!text.equals("")) {
        if (text.indexOf(' ') > 0) {
          text = text.trim();
        }
        values = text.split("\\s+");
        // A line needs at least a version and an MD5 column; a line whose version is not three
        // numeric parts is skipped rather than failing the whole check.
        if ((values != null) && (values.length >= 2)) {
          String newVersion = values[0].trim();
          String[] versionParts = newVersion.split("[.]");
          if (versionParts.length != 3) {
            continue;
          }
          try {
            newMajor = Long.parseLong(versionParts[0]);
            newMinor = Long.parseLong(versionParts[1]);
            newPatch = Long.parseLong(versionParts[2]);
          } catch (NumberFormatException ex) {
            continue;
          }
          
          // Because && binds tighter than ||, this is a lexicographic greater-than on (major,
          // minor, patch): against disk 1.0.2, both 1.0.4 and 1.1.0 qualify, while 1.0.2 and 0.9.9
          // do not.
          if ((newMajor > diskMajor) || (newMinor > diskMinor) && (newMajor == diskMajor) ||
        	  (newPatch > diskPatch) && (newMinor == diskMinor) && (newMajor == diskMajor)) {
            // The first newer line always becomes the target, and later ones replace it only if
            // compareVersions ranks them higher. With 1.0.6 listed before 1.0.4, the target still
            // ends at 1.0.6.
            boolean isHighest = (!result) || (compareVersions(newVersion, getFirmwareVersionTarget()) > 0);
            result = true;
            // The flag accumulates over every newer line, not only the highest, so one critical
            // intermediate version is enough to force the update.
            isForceBootAfterUpdate |= ((values.length == ROWCOUNT) && values[INDEXCRITICAL].equalsIgnoreCase("critical"));
            if (isHighest) {
              super.setFirmwareVersionTarget(newVersion);
              // The required upgrader version is taken only from the line that is currently
              // highest; without a third column it becomes an empty string.
              currentUpgraderVersion = (values.length > INDEXUPGRADERVERSION) ? values[INDEXUPGRADERVERSION] : "";
            }
            // An MD5 is recorded for every newer version, not just the target, keyed by its
            // version string.
            super.setFirmwareFileMd5(newVersion, values[INDEXMD5]);
          }
        }
      }
    }
    
    // A forced check is true only if some newer line was critical. Both branches also require the
    // installed DLL version to be at least the upgrader version from the chosen line.
    if (forceUpdateCheck) {
      return (((isForceBootAfterUpdate) && (compareVersions(firmwareUpgraderDLLVersion, currentUpgraderVersion) >= 0)));
    }
    else {
      return ((result) && (compareVersions(firmwareUpgraderDLLVersion, currentUpgraderVersion) >= 0));
    }
  }

  /**
   * Return Firmware details (for a DiGiDashDisk).<br/>
   * 
   * @return
   *          Return Firmware details (for a DiGiDashDisk).<br/>
   *          The list is like that :
   *          <ul>
   *            <li>[KEY VALUE]*n</li>
   *            <li>VID, 0x07c4</li>
   *            <li>PID, 0xa4a5</li>
   *            <li>FIRMWARE VERSION, 1.0.0</li>
   *            <li>BOOT MANAGER VERSION, 1.0.0</li>
   *            <li>#.......</li>
   *          </ul>
   *          return null if error.<br/>
   */
  @Override public String[] getFirmwareDetails() {
    if ((!isLoaded()) || (getDataDir() == null) || (getDataDir().length() <= 0)) {
      return null;
    }

    // Sixteen slots hold eight label/value pairs in a fixed order: even indexes are labels and odd
    // indexes are the matching values.
    String[] result = new String[16];
    
    String temp;
    int intValue;
    result[0] = LocaleMessageManager.getInstance().getMessage("$ui.VID");
    intValue = DiskProperties.getVID(getDataDir());
    // DiskProperties returns -1 for an unknown ID, which becomes an empty value; otherwise the ID
    // is shown as lowercase hex with 0x, so 1988 becomes "0x7c4".
    if (intValue == -1) {
      temp = "";
    }
    else {
      temp = "0x" + Integer.toString(intValue, HEXABASE);
    }
    result[1] = temp;
    
    result[2] = LocaleMessageManager.getInstance().getMessage("$ui.PID");
    intValue = DiskProperties.getPID(getDataDir());
    if (intValue == -1) {
      temp = "";
    }
    else {
      temp = "0x" + Integer.toString(intValue, HEXABASE);
    }
    result[3] = temp;
    
    result[4] = LocaleMessageManager.getInstance().getMessage("$ui.FirmwareVersion");
    temp = win32GetFirmwareVersion(getDataDir());
    // A null from native code is replaced by an empty string, so callers never find null values in
    // the array.
    if (temp == null) {
      temp = "";
    }
    result[5] = temp;
    
    result[6] = "Boot manager:";
    temp = win32GetBootManagerVersion(getDataDir());
    if (temp == null) {
      temp = "";
    }
    result[7] = temp;

    result[8] = "Host link:";
    temp = win32GetHostLinkVersion(getDataDir());
    if (temp == null) {
      temp = "";
    }
    result[9] = temp;
    
    result[10] = "Player:";
    temp = win32GetPlayerVersion(getDataDir());
    if (temp == null) {
      temp = "";
    }
    result[11] = temp;

    result[12] = "Ressource:";
    temp = win32GetPlayerResourceVersion(getDataDir());
    if (temp == null) {
      temp = "";
    }
    result[13] = temp;

    result[14] = "Ressource 2:";
    temp = win32GetPlayerResource2Version(getDataDir());
    if (temp == null) {
      temp = "";
    }
    result[15] = temp;

    return result;
  }
  
  @Override public boolean firmwareDetailsIsSupported() {
    return true;
  }
  
  @Override
  public void upgradeFirmware(final ProgressIndicator exCtxt, String firmwareFile) throws ExceptionCantUpgradeFirmware {
    // On Mac the upgrade is refused with a localized unsupported-feature message before any
    // progress adapter is built.
    if (SystemProperties.isMac()) {
      ExceptionCantUpgradeFirmware ex2 = new ExceptionCantUpgradeFirmware();
      ex2.setMessageInfo(new MessageInfo(2, "ERR-DD-FWU001", LocaleMessageManager.getInstance().getMessage("$err.FirmwareUpgradeError"), LocaleMessageManager.getInstance().getMessage("$ui.UnsupportedFeature")));
      throw ex2;
    }

    JNIProgress pg = null;
    if (exCtxt != null) {
      // The adapter turns native counts into a percentage, so i=50 of total=200 reports 25; the
      // step argument is ignored. When exCtxt is null, pg stays null and is passed to native code
      // as it is.
      pg = new JNIProgress() {
        @Override public void progress(int i, int total) {
          exCtxt.progress(1048576, (long)(((double)i / total) * PERCENT), 1);
        }

        @Override public void progress(int step, int i, int total) {
          exCtxt.progress(1048576, (long)(((double)i / (double)total) * PERCENT), 1);
        }

        @Override public boolean isInterrupted() {
          return exCtxt.isInterrupted();
        }
      };
    }
    
    // Only the device id mpcs155, in any case, is flashed; any other id returns without doing
    // anything or throwing.
    if (getDeviceId().equalsIgnoreCase("mpcs155")) {
      upgradeFirmwareMPCS155(firmwareFile, exCtxt, pg);
    }
  }
  
  public void upgradeFirmwareMPCS155(String firmwareFile, ProgressIndicator exCtxt, JNIProgress pg) throws ExceptionCantUpgradeFirmware {
    if (!isLoaded()) {
      throw new ExceptionCantUpgradeFirmware();
    }

    // The native call returns null on success and error text otherwise. The firmware file is
    // deleted whether or not the flash succeeded, before the result is checked, so a retry needs a
    // fresh download.
    String s = win32UpgradeFirmwareMPCS155(getDataDir(), firmwareFile, pg);
	FileHelper.fileDelete(firmwareFile);
    if (s != null) {
      ExceptionCantUpgradeFirmware ex2 = new ExceptionCantUpgradeFirmware();
      ex2.setMessageInfo(new MessageInfo(2, "ERR-DD-FWU001", LocaleMessageManager.getInstance().getMessage("$err.FirmwareUpgradeError"), s));
      throw ex2;
    }
  }
  
  @Override public String getCurrentFirmwareVersion() {
    return null;
  }

  @Override public String getConfirmMessage() {
    String[] args = new String[2];
    // Both values are set by firmwareNeedsUpgrade, so that method must run first for the message
    // to show real versions.
    args[0] = getFirmwareVersionSource();
    args[1] = getFirmwareVersionTarget();
  
    return LocaleMessageManager.getInstance().getMessage("$ui.FirmwareUpgradeConfirm", args);
  }
  
  @Override public boolean needsConfirm() {
    return true;
  }

  @Override
  public String getSuccessMessage() {
    return LocaleMessageManager.getInstance().getMessage("$ui.FirmwareUpgradeSucceeded");
  }
  
  public String getAdditionalServerPathPart() {
    return "";
  }
  
  @Override
  public boolean allowCancel() {
    // Cancel is not offered, although the progress adapter still passes isInterrupted through to
    // the native call.
    return false;
  }
}
