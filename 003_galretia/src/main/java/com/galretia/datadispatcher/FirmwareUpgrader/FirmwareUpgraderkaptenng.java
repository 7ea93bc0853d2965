/*
 * Decides whether a device's firmware can be upgraded and installs it by copying files onto the
 * device. firmwareNeedsUpgrade compares a text list of available versions with the version read
 * from the device. It records the source version, a target version, and the md5 and zip size of
 * each newer version. getRemoteFolder and getLocalFolder build the download URL and the cache
 * folder, upgradeFirmware copies the downloaded folders into the device's data directory, and
 * specificStuff offers a separate data download on the UI thread. getConfirmMessage,
 * getFirmwareFileName and getLocalFolder read the versions and sizes that firmwareNeedsUpgrade
 * stores, so it must run before them.
 */
package com.galretia.datadispatcher.FirmwareUpgrader;

import com.galretia.datadispatcher.JavaFile;
import com.galretia.datadispatcher.brand.kapsys.kapmanagerng.Downloader;
import com.galretia.datadispatcher.brand.kapsys.kapmanagerng.KapsysNGUtils;
import com.galretia.exceptions.ExceptionCantUpgradeFirmware;
import com.galretia.interfaces.ProgressIndicator;
import com.galretia.persistentmodel.AllRepositories;
import com.galretia.persistentmodel.DeviceInstance;
import com.galretia.userinterface.dialogs.ContinueCancelDialog;
import com.galretia.userinterface.dialogs.ProgressDialog;
import com.galretia.userinterface.models.AbstractProgressTask;
import com.galretia.userinterface.uimain.MainEditorUI;
import com.galretia.utils.DiskProperties;
import com.galretia.utils.FileHelper;
import com.galretia.utils.HTTPUtils;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.SystemProperties;
import com.galretia.utils.UIProperties;

import java.io.File;
import java.util.HashMap;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;

public final class FirmwareUpgraderkaptenng
   extends FirmwareUpgraderByCopy {
  // Each line of the firmware info file:
  // 1- version of firmware (MM.mm.pp)
  // 2- md5 of the firmware.zip file
  // 3- "critical" if the update to this version is critical
  // 4- size of the zip file in bytes

  private static final int INDEXVERSION = 0;

  private static final int INDEXMD5 = 1;

  private static final int INDEXCRITICAL = 2;

  private static final int INDEXSIZE = 3;

  private static final int INDEXROWCOUNT = 4;  // length of the string array describing a version

  private static final int TENBYTES = 10;


  /**
   * Zip size in bytes for each newer version seen by firmwareNeedsUpgrade, or -1 when its line has
   * no size or a size that is not positive; entries are only added, never removed.
   */
  private HashMap<String, Long> sizes = new HashMap<String, Long>();


  @Override
  public boolean firmwareNeedsUpgrade(final String firmwareInfo, final boolean forceCheck) {
    if (firmwareInfo == null) return false;

    final String dataDir = this.getDataDir();
    if (dataDir == null || dataDir.equals("") || !FileHelper.fileExist(dataDir)) return false;

    // get the current device version
    final String firmwareVersionSource = KapsysNGUtils.getFirmwareVersion(this.getDevice());
    if (firmwareVersionSource == null) return false;
    this.setFirmwareVersionSource(firmwareVersionSource);

    // Versions are compared as plain numbers once the dots are removed, e.g. "12.03.05" becomes
    // 120305. If the result does not parse, the first three characters are dropped and parsing is
    // tried again, and if that fails too no upgrade is reported.
    String fv = firmwareVersionSource.replaceAll("[.]", "");
    long firmwareVersionSourceFV;
    try {
      firmwareVersionSourceFV = Long.parseLong(fv);
    }
    catch (final NumberFormatException nfe) {
      try {
        firmwareVersionSourceFV = Long.parseLong(fv.substring(3));
      }
      catch (final NumberFormatException nfe2) {
        return false;
      }
    }

    // true if a critical newer version exists
    boolean bCritical = false;
    // true if any newer version exists
    boolean bAllowedToUpdate = false;
    // get the last firmware available
    String[] elts = firmwareInfo.split("[\\n\\r]");
    for (int i = 0; i < elts.length; i++) {
      String elt = elts[i].trim();
      if (elt.equals("")) continue;

      if (elt.indexOf(' ') > 0) elt = elt.trim();

      // Splitting on a single space means repeated spaces produce empty fields, which shift the
      // field indexes.
      String[] parts = elt.split("[ ]");

      // A line needs at least a version and an md5 to be used.
      if (parts == null || parts.length < 2) continue;
      fv = parts[INDEXVERSION].trim();
      long firmwareVersionTargetFV;
      try {
        firmwareVersionTargetFV = Long.parseLong(fv);
      }
      catch (final NumberFormatException nfe) {
        // Same fallback as for the device version: drop three leading characters and retry, and
        // skip the line if it still fails.
        fv = fv.substring(3);
        try {
          firmwareVersionTargetFV = Long.parseLong(fv);
        }
        catch (final NumberFormatException nfe2) {
          continue;
        }
      }

      // Each newer line overwrites the target, so the target is the last newer version in the
      // list, not necessarily the highest one.
      if (firmwareVersionTargetFV > firmwareVersionSourceFV) {
        bAllowedToUpdate = true;
        // A version counts as critical only when its line has exactly four fields, and the flag
        // stays set once any newer line sets it.
        bCritical |= (parts.length == INDEXROWCOUNT)
            && parts[INDEXCRITICAL].equalsIgnoreCase("critical");
        this.setFirmwareVersionTarget(parts[INDEXVERSION]);
        // The -1 default makes getConfirmMessage skip its free space check for this version.
        this.sizes.put(parts[INDEXVERSION], new Long(-1));
        if (parts.length == INDEXROWCOUNT) {
          // On a four-field line the size must parse as a long, or Long.valueOf throws
          // NumberFormatException out of this method.
          final Long i2 = Long.valueOf(parts[INDEXSIZE]);
          if (i2 > 0) this.sizes.put(parts[INDEXVERSION], i2);
        }
        this.setFirmwareFileMd5(parts[INDEXVERSION], parts[INDEXMD5]);
      }
    }
    // With forceCheck, only a critical newer version requests an upgrade.
    if (forceCheck) return bCritical;

    return bAllowedToUpdate;
  }



  /**
   * Upgrade kapten firmware
   * 
   * @param indicator
   * @param localFolder
   * @throws ExceptionCantUpgradeFirmware
   */
  @Override
  public void upgradeFirmware(ProgressIndicator indicator, final String localFolder) throws ExceptionCantUpgradeFirmware {
    // The downloaded firmware must already be in localFolder.
    if (localFolder == null || !FileHelper.fileExist(localFolder)) throw new ExceptionCantUpgradeFirmware();
    final Vector<String> fws = this.getFirmwareVersions();
    for (final String firmwareToInstall : fws) {
      // The folder name is the source version without dots, then "_", then the version, e.g.
      // "120305_120400".
      final String preExt = FileHelper.ensureLastFSEP(localFolder) + this.getFirmwareFileName(firmwareToInstall);
      final JavaFile jf = new JavaFile(preExt);
      if (jf == null) continue;
      final JavaFile[] jfs = jf.listFiles();
      // A version whose folder is missing or empty is skipped without error.
      if (jfs == null || jfs.length <= 0) continue;

      // destination subfolder on the device
      final String bfa = KapsysNGUtils.getFirmwareDestPath(AllRepositories.getInstance()
          .getFavoriteDeviceRepository().getFavoriteDevice(this.getDeviceId()));
      // When the device gives no destination path, files are copied straight into the data
      // directory.
      final String bpb;
      if (bfa == null) bpb = "";
      else bpb = FileHelper.ensureLastFSEP(bfa);

      // The progress maximum is the file count of this version's whole folder, reset for each
      // version.
      final long fileCount = jf.getFileCount();
      if (indicator != null) {
        indicator.setProgressMax(fileCount);
        indicator.progress(3, 0L, 2);
      }
      // copy all subitems
      for (int i = 0; i < jfs.length; i++) {
        JavaFile jfi = null;
        jfi = new JavaFile(jfs[i].getAbsolutePath());
        // The destination folders are created before each item is copied, so copy always has a
        // target folder.
        final JavaFile jf0 = new JavaFile(this.getDataDir() + bpb);
        jf0.getData().mkdirs();
        // A failed copy or a user interruption deletes from the device every file listed for this
        // version and then throws. Files from versions copied earlier stay on the device.
        if (jfi.copy(jf0, indicator, true, false, true) == null
            || (indicator != null && indicator.isInterrupted())) {
          System.err.println("ERROR: Unable to copy all firmware files to device: cleaning device");
          this.cleanDevice(jfs, this.getDataDir() + bpb);
          throw new ExceptionCantUpgradeFirmware();
        }
      }
    }
  }



  /**
   * Walks the source tree and deletes the files with the same relative path under bpc, recursing
   * into subfolders. Folders themselves are left in place, and nothing happens if bpc does not
   * exist.
   */
  private void cleanDevice(final JavaFile[] jfsSource, final String bpc) {
    if (jfsSource == null || jfsSource.length == 0) return;
    if (!FileHelper.folderExist(bpc)) return;
    for (int i = 0; i < jfsSource.length; i++)
      if (jfsSource[i].isDirectory()) this.cleanDevice(jfsSource[i].listFiles(), FileHelper.ensureLastFSEP(bpc)
          + jfsSource[i].getName());
      else new JavaFile(FileHelper.ensureLastFSEP(bpc) + jfsSource[i].getName()).delete(null);
  }



  /**
   * Supported whenever the device reports a non-empty firmware version.
   */
  @Override
  public boolean firmwareDetailsIsSupported() {
    final String firmwarevers = KapsysNGUtils.getFirmwareVersion(this.getDevice());
    if (firmwarevers == null || firmwarevers.length() <= 0) return false;
    return true;
  }



  @Override
  public String[] getFirmwareDetails() {
    return new String[] {
        "", ""
    };
  }



  @Override
  public boolean needsToWriteFirmwareVersion() {
    return false;
  }



  @Override
  public String getSuccessMessage() {
    return LocaleMessageManager.getInstance().getMessage("$mfkapsys.FirmwareUpgradeSucceeded");
  }



  @Override
  public boolean needsConfirm() {
    return false;
  }



  /**
   * This is the value stored by firmwareNeedsUpgrade, so it is null until that method has read the
   * device.
   */
  @Override
  public String getCurrentFirmwareVersion() {
    return this.getFirmwareVersionSource();
  }



  /**
   * The space warning is used only when free space and the known size are both positive and the
   * size plus a 10,000,000 margin is more than the free space. For example, size 50,000,000 and
   * free 55,000,000 give 60,000,000 > 55,000,000, so the warning is shown.
   */
  @Override
  public String getConfirmMessage() {
    final long freeSpace = DiskProperties.getFreeSpace(this.getDataDir()) * 1000;
    final long sizeNeeded = this.sizes.get(this.getFirmwareVersionTarget());
    if (freeSpace > 0 && sizeNeeded > 0 && sizeNeeded + 10000000L > freeSpace) {
      final String[] args = new String[4];
      args[0] = this.getFirmwareVersionSource();
      args[1] = this.getFirmwareVersionTarget();
      args[2] = LocaleMessageManager.getInstance().getShortSize(sizeNeeded);
      args[3] = LocaleMessageManager.getInstance().getShortSize(freeSpace);
      // A target without dots is shown as MM.mm.pp, e.g. "120305" becomes "12.03.05".
      if (!args[1].contains(".")) args[1] =
          args[1].substring(0, 2) + "." + args[1].substring(2, 4) + "." + args[1].substring(4);
      return LocaleMessageManager.getInstance().getMessage("$mfkapsys.FirmwareUpgradeConfirmNeedSpace", args);
    }

    final String[] args = new String[2];
    args[0] = this.getFirmwareVersionSource();
    args[1] = this.getFirmwareVersionTarget();
    return LocaleMessageManager.getInstance().getMessage("$ui.FirmwareUpgradeConfirm", args);
  }



  /**
   * Builds the URL as base + lowercase encoded device id + "/" + optional USB id + "/" + current
   * version without dots + "/". It returns null if the server property, the device id or the
   * device version is missing. The base is joined directly, so it must end with a separator.
   */
  @Override
  public String getRemoteFolder() {
    final String base = UIProperties.getInstance().getValue("firmwareUpgradeServer");
    if (base == null || base.length() == 0) return null;

    if (this.getDeviceId() == null || this.getDeviceId().length() == 0) return null;

    final DeviceInstance di = AllRepositories.getInstance().getFavoriteDeviceRepository()
        .getFavoriteDevice(this.getDeviceId());
    String sDiAppend = "";
    if (di != null) {
      // The USB id segment is added only for a favorite device that has one, so devices with the
      // same id can use separate server folders.
      sDiAppend = di.getCurrentVidPid().getUSBid().toString();
      if (sDiAppend.length() != 0) sDiAppend += "/";
    }
    final String urlDataFile = base
        + HTTPUtils.encodeSpecific(this.getDeviceId().toLowerCase())
        + "/"
        + sDiAppend;

    final String firmwarevers = KapsysNGUtils.getFirmwareVersion(this.getDevice());
    if (firmwarevers == null || firmwarevers.length() == 0) return null;
    final String firmwareVersFormatted = firmwarevers.replaceAll("[.]", "");

    return urlDataFile + firmwareVersFormatted + "/";
  }



  @Override
  public String getLocalFolder() {
    // The cache path is joined directly to "fw", so it must end with a separator.
    final String cachePath = SystemProperties.getInstance().getDownloadCachePath();
    if (cachePath == null || cachePath.length() == 0) {
      System.err.println("FirmwareUpgradeKapten: unable to get a download cache path");
      return null;
    }

    final String firmwarevers = KapsysNGUtils.getFirmwareVersion(this.getDevice());
    if (firmwarevers == null || firmwarevers.length() == 0) {
      System.err.println("FirmwareUpgradeKapten: unable to read firmware version on device");
      return null;
    }
    final String firmwareVersFormatted = firmwarevers.replaceAll("[.]", "");

    final String targetVers = this.getFirmwareVersionTarget();

    // now create if necessary the folder
    return FileHelper.checkAndCreate(cachePath + "fw"
        + File.separator
        + "update"
        + File.separator
        + firmwareVersFormatted
        + "_"
        + targetVers
        + File.separator);
  }



  @Override
  public String getFirmwareFileName(final String currentFirmwareVersion) {
    // Needs the source version set by firmwareNeedsUpgrade, or replaceAll is called on null.
    return this.getFirmwareVersionSource().replaceAll("[.]", "") + "_" + currentFirmwareVersion;
  }



  /**
   * Clean the folder system/updates on the device.
   */
  @Override
  public void cleanDestFolder() {
    final String dataDir = this.getDataDir();
    if (dataDir == null || dataDir.equals("") || !FileHelper.folderExist(dataDir)) return;

    // The data directory is joined without a separator, so it must end with one.
    final String path = dataDir + "system/updates";
    FileHelper.cleanFolder(path, false, "system/updates");
  }



  /**
   * Message popup
   */
  @Override
  public boolean specificStuff(final MainEditorUI _topUI) {
    // The return value is true only when the downloader's file list is empty. The confirmation
    // dialog runs later through asyncExec, so this method returns without waiting for the user.
    final Downloader downloader = new Downloader(this.getDataDir(), _topUI);
    if (downloader.needsDownload()) {
      final String[] args = new String[1];
      args[0] = "";
      // Builds one indented bullet line per file to download, each described by a localized
      // message chosen by that file's message id.
      for (int i = 0; i < downloader.getFileList().size(); i++) {
        if (i > 0) args[0] += "\n";
        args[0] +=
            "   -   "
                + LocaleMessageManager.getInstance().getMessage(
                    "$mfkapsys.DownloadDesc"
                        + downloader.getFileList().get(i).getMessageId());
      }
      final String s = LocaleMessageManager.getInstance().getMessage("$mfkapsys.DataUpdateMessage", args);
      final MainEditorUI topUI = _topUI;

      // query a confirmation asynchronously on the UI thread
      topUI.getShell().getDisplay().asyncExec(new Runnable() {

        @Override
        public void run() {
          final ContinueCancelDialog dialog =
              new ContinueCancelDialog(topUI.getShell(), LocaleMessageManager.getInstance().getMessage(
                  "$mfkapsys.DataUpdateTitle"), "dialog.firmwareupgrade");
          dialog.setCentered(true);
          dialog.setText(s);
          // If the user does not confirm, nothing is downloaded and no notification is shown.
          if (dialog.open() != SWT.OK) return;

          // go, start the download progress
          final AbstractProgressTask task = new AbstractProgressTask() {

            @Override
            protected void execute() {
              downloader.downloadFiles(this);
              this.progress(1048576, 100, 4);
            }
          };
          final ProgressDialog progressDialog =
              new ProgressDialog(topUI.getShell(), LocaleMessageManager.getInstance().getMessage("$ui.DataUpdateTitle"),
                  task);
          progressDialog.setCentered(true);
          progressDialog.setResizable(false);
          progressDialog.setShowDetails("", false);
          // open blocks until the download task finishes, so the notification below appears only
          // after the download.
          progressDialog.open();

          final String messstr = "$mfkapsys.DataDownloadNotification";
          final MessageBox messageBox =
              new MessageBox(topUI.getShell(), SWT.APPLICATION_MODAL | SWT.OK | SWT.ICON_INFORMATION);
          messageBox.setText(LocaleMessageManager.getInstance().getMessage("$ui.UpdateNotification"));
          messageBox.setMessage(LocaleMessageManager.getInstance().getMessage(messstr));
          messageBox.open();
        }
      });

    }
    return downloader.getFileList().size() == 0;
  }
}
