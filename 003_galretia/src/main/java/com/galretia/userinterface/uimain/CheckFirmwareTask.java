/*
 * Checks whether the firmware of the device shown in the editor needs an upgrade and, if the user
 * agrees, runs the upgrade. initTask registers a device listener. When the current device is
 * plugged in, checkNow loads an upgrader class named in the device's transport parameters.
 * downloadFirmwareVersion then fetches a version file on a background task and runs the critical,
 * normal or no-update callback. firmwareUpgrade posts the confirmation dialogs to the UI thread,
 * and upgradeTask downloads and installs the firmware under a progress dialog. The shared
 * firmwareUpgrader field is cleared on every plug and unplug event, after the running tasks are
 * cancelled.
 */
package com.galretia.userinterface.uimain;

import com.galretia.basetype.DeviceFormat;
import com.galretia.datadispatcher.FirmwareUpgrader.FirmwareUpgraderTools;
import com.galretia.datadispatcher.FirmwareUpgrader.IFirmwareUpgrader;
import com.galretia.datadispatcher.brand.kapsys.KapsysUtils;
import com.galretia.datadispatcher.brand.kapsys.kapmanager.KaptenSettings;
import com.galretia.exceptions.ExceptionCantDownloadFile;
import com.galretia.exceptions.ExceptionCantDownloadFirmware;
import com.galretia.exceptions.ExceptionCantOpenBrowser;
import com.galretia.exceptions.ExceptionCantUpgradeFirmware;
import com.galretia.exceptions.ExceptionInterrupt;
import com.galretia.persistentmodel.AllRepositories;
import com.galretia.persistentmodel.DeviceInstance;
import com.galretia.userinterface.dialogs.ContinueCancelDialog;
import com.galretia.userinterface.dialogs.CustomBrowserDialog;
import com.galretia.userinterface.dialogs.FirmwareUpgradeErrorProcessDialog;
import com.galretia.userinterface.dialogs.FirmwareUpgradeProgressDialog;
import com.galretia.userinterface.dialogs.MessageInfoDialog;
import com.galretia.userinterface.events.DeviceAdapter;
import com.galretia.userinterface.events.DeviceEvent;
import com.galretia.userinterface.models.AbstractProgressTask;
import com.galretia.userinterface.util.UIUtil;
import com.galretia.utils.DownloadFileFromURL;
import com.galretia.utils.FileHelper;
import com.galretia.utils.HTTPUtils;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.MessageStack;
import com.galretia.utils.SystemProperties;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;

public final class CheckFirmwareTask {
   /**
    * The transport parameter value is appended to this prefix with no separator, so the value must
    * supply its own.
    */
   private static final String FIRMWAREUPGRADERPACKAGE = "com.galretia.datadispatcher.FirmwareUpgrader.FirmwareUpgrader";
   /**
    * Appended directly to the upgrader's remote folder, so that folder must end with its own
    * separator.
    */
   private static final String VERSIONTXT = "version.txt";
   /**
    * Upgrader for the current device, or null when none is loaded. Background tasks and UI-thread
    * runnables both read it, and each check replaces it.
    */
   private IFirmwareUpgrader firmwareUpgrader = null;

   private MainEditorUI topUI;
   private DeviceAdapter deviceAdapter;
   /**
    * Callbacks stored by initTask. Each one is null-checked before it runs, so any of them may be
    * null.
    */
   private Runnable criticalUpdate, normalUpdate, noUpdate, deleteFirmwareUpgrader;
   
   private AbstractProgressTask downloadFirmwareVersionTask;
   private AbstractProgressTask upgradeTask;
      
   public CheckFirmwareTask() {
   }
   
   /**
    * Must run before any check, since the listener and every later method dereference topUI.
    */
   public void initTask(MainEditorUI pTopUI, Runnable pCriticalUpdate, Runnable pNormalUpdate, Runnable pNoUpdate, Runnable pDeleteFirmwareUpgrader) {
      topUI = pTopUI;
      criticalUpdate = pCriticalUpdate;
      normalUpdate = pNormalUpdate;
      noUpdate = pNoUpdate;
      deleteFirmwareUpgrader = pDeleteFirmwareUpgrader;
      deviceAdapter = new DeviceAdapter() {
         @Override
         public void devicePlugged(DeviceEvent event) {
            DeviceInstance deviceInstance = (DeviceInstance) event.getSource();
            // Events for any device other than the one shown in the editor are ignored.
            if ((deviceInstance == null) || (topUI.getCurrentDeviceInstance() != deviceInstance)) {
              return;
            }
            // Cancels the running tasks and drops the old upgrader first, so a replugged device
            // never reuses an upgrader from an earlier connection.
            deleteFirmwareUpgrader();
            // Only these two transport ids start a firmware check; other devices just have their
            // upgrader cleared.
            if (deviceInstance.getTransportId().equals("FILESYS") || deviceInstance.getTransportId().equals("KAPSYS")) {
               checkNow(deviceInstance.getId());
            }
         }
         
         @Override
         public void deviceUnplugged(DeviceEvent event) {
            DeviceInstance deviceInstance = (DeviceInstance) event.getSource();
            // Compares by reference, so a null source matches only when no device is current.
            if (topUI.getCurrentDeviceInstance() != deviceInstance) {
              return;
            }
            deleteFirmwareUpgrader();
         }
      };
      topUI.addDeviceEventListener(deviceAdapter);
   }
   
   /**
    * Loads the upgrader named by the device format and starts the version check. The field stays
    * null, and nothing else happens, if the id does not match, the device is not ready, the format
    * is missing or loading the class fails. Example: transport id "X" reads the parameter keyed
    * "X.FirmwareUpgrader".
    */
   private void checkNow(String deviceId) {
      firmwareUpgrader = null;
      DeviceInstance currentDevice = topUI.getCurrentDeviceInstance();
      // Ids that differ only in case count as the same device.
      if (currentDevice != null && deviceId != null && deviceId.compareToIgnoreCase(currentDevice.getId()) == 0) {
         // Skip check firmware if instance is not ready to synchronize
         if (!currentDevice.isReadyToSynchronize()) {
            return;
         }
         DeviceFormat deviceFormat = topUI.getAllRepo().getDeviceRepository().getDeviceById(deviceId);
         if (deviceFormat != null) {
            try {
               // The transport parameter holds the suffix of the upgrader class to instantiate
               String firmwareUpgraderClassName = currentDevice.getTransportId() + "." + "FirmwareUpgrader";
               // A null value and an empty value both mean the device has no upgrader.
               if (deviceFormat.getTransportParameters().get(firmwareUpgraderClassName) != null && !deviceFormat.getTransportParameters().get(firmwareUpgraderClassName).equals("")) {
                  Class<?> firmwareUpgraderClass = Class.forName(FIRMWAREUPGRADERPACKAGE + deviceFormat.getTransportParameters().get(firmwareUpgraderClassName));
                  if (firmwareUpgraderClass != null) {
                     // Needs an accessible no-argument constructor; a failure here is handled by
                     // the catches below.
                     firmwareUpgrader = (IFirmwareUpgrader) firmwareUpgraderClass.newInstance();
                  }
               }
            } catch (InstantiationException e) {
               // The error goes only to the shared message stack and the check then stops without
               // telling the user.
               MessageStack.getInstance().addException(e);
               firmwareUpgrader = null;
            } catch (IllegalAccessException e) {
               MessageStack.getInstance().addException(e);
               firmwareUpgrader = null;
            } catch (ClassNotFoundException e) {
               MessageStack.getInstance().addException(e);
               firmwareUpgrader = null;
            }
            if (firmwareUpgrader != null) {
               // Binds the upgrader to the device before its remote folder is read.
               firmwareUpgrader.setDevice(currentDevice);
               downloadFirmwareVersion();
            }
         }
      }
   }

   private void downloadFirmwareVersion() {
      // Copied into a final local so the task keeps this upgrader even if the field is cleared or
      // replaced while it runs.
      final IFirmwareUpgrader pFirmwareUpgrader = firmwareUpgrader;
      String remoteFolder = firmwareUpgrader.getRemoteFolder();
      if (remoteFolder == null || remoteFolder.length() == 0) {
         MessageStack.getInstance().addText("CheckFirmwareTask: downloadFirmwareVersion(): remoteFolder is null or empty");
         return;
      }
      // For example, a remote folder ending in "/" yields that folder plus "version.txt".
      final String sVersionURL = remoteFolder + VERSIONTXT;
      downloadFirmwareVersionTask = new AbstractProgressTask() {
         @Override
         protected void execute() {
            progress(0, 0, 1);
            
            // Both checks run on the task thread. A false result from either one ends the task
            // before anything is downloaded.
            if (!checkFactoryReset()) return;
            if (!checkPreviousFirmwareUpgradeError()) return;
            
            try {
               byte[] downloadData = DownloadFileFromURL.download(sVersionURL);
               if (isInterrupted()) return;
               // The call with true decides the branch that runs criticalUpdate and starts the
               // upgrade at once. The call with false is tried only after that fails, and it runs
               // normalUpdate without starting an upgrade.
               if (pFirmwareUpgrader.firmwareNeedsUpgrade(new String(downloadData), true)) {
                  // When specificStuff returns false, neither the update callback nor noUpdate
                  // runs.
                  if (pFirmwareUpgrader.specificStuff(topUI) == true) {
                     if (criticalUpdate != null) {
                        criticalUpdate.run();
                     }
                     // firmwareUpgrade only schedules work on the UI thread, so this task ends
                     // without waiting for the dialogs.
                     firmwareUpgrade();
                  }
               } else if (pFirmwareUpgrader.firmwareNeedsUpgrade(new String(downloadData), false)) {
                  if (pFirmwareUpgrader.specificStuff(topUI) == true) {
                     if (normalUpdate != null) {
                        normalUpdate.run();
                     }
                  }
               } else {
                  if (noUpdate != null) {
                     noUpdate.run();
                  }
               }
            } catch (ExceptionCantDownloadFile e) {
               // A failed download is recorded on the task and ends it early, with no update
               // callback.
               addException(e);
               progress(0, 100, 13);
               return;
            }

            progress(0, 100, 5);
         }
         
      };
      downloadFirmwareVersionTask.start();
   }
   
   /**
    * Can be called from any thread, because it only schedules its dialogs with asyncExec. The
    * field is read when the runnable executes, so if the upgrader was cleared in the meantime,
    * nothing is shown.
    */
   public void firmwareUpgrade() {
      topUI.getShell().getDisplay().asyncExec(new Runnable() {
         @Override
         public void run() {
            final IFirmwareUpgrader fUpgrader = firmwareUpgrader; 
            if (fUpgrader == null) {
               return;
            }
            ContinueCancelDialog dialog = new ContinueCancelDialog(topUI.getShell(), LocaleMessageManager.getInstance().getMessage("$ui.FirmwareUpgrade"), "dialog.firmwareupgrade");
            dialog.setCentered(true);
            dialog.setText(fUpgrader.getConfirmMessage());
            // Any result other than SWT.OK, including closing the dialog, counts as a cancel and
            // shows the aborted message.
            switch (dialog.open()) {
            case SWT.OK:
               if (fUpgrader.needsConfirm()) {
                  if (!confirmEraseAllData()) {
                     // Declining the erase confirmation ends the flow without the cancel info box.
                     break;
                  }
               }
               // Checks again that the field still holds the same upgrader after the modal
               // dialogs, since a plug or unplug event may have replaced or cleared it while they
               // were open. If it changed, the upgrade is abandoned.
               if (firmwareUpgrader != null && fUpgrader == firmwareUpgrader) {
                  // The web popup appears only when the feature flag is on and the info URL is
                  // non-empty; otherwise the upgrade starts directly.
                  if (fUpgrader != null && SystemProperties.getInstance().hasFeatureFirmwareUpgraderWebPopup()) {
                     if (fUpgrader.getInfosURL() != null && fUpgrader.getInfosURL().length() > 0) {
                        CustomBrowserDialog customBrowserDialog = new CustomBrowserDialog(topUI.getShell(), LocaleMessageManager.getInstance().getMessage("$ui.FirmwareUpgrade"), fUpgrader.getInfosURL());
                        // The device name in the message comes from the favorite device
                        // repository, looked up by the upgrader's device id.
                        customBrowserDialog.setMessage(LocaleMessageManager.getInstance().getMessage("$ui.FirmwareUpgradePopupMessage", new String[]{AllRepositories.getInstance().getFavoriteDeviceRepository().getFavoriteDevice(firmwareUpgrader.getDeviceId()).getLocalizedName()}));
                        customBrowserDialog.setCentered(true);
                        if (customBrowserDialog.open() != SWT.OK) {
                           showInfoOnCancel();
                           return;
                        }
                     }
                  }
                  // Runs on the UI thread and blocks inside the progress dialog until the upgrade
                  // ends.
                  upgradeTask(fUpgrader);
               } else {
                  showInfoOnCancel();
               }
               break;
            default:
               showInfoOnCancel();
               break;
            }
         }
      });
   }
   
   private void showInfoOnCancel() {
      MessageBox messageBox = new MessageBox(topUI.getShell(), SWT.APPLICATION_MODAL | SWT.ICON_INFORMATION | SWT.OK);
      messageBox.setText(LocaleMessageManager.getInstance().getMessage("$ui.Cancel"));
      messageBox.setMessage(LocaleMessageManager.getInstance().getMessage("$ui.FirmwareDownloadAborted"));
      messageBox.open();
   }
   
   private boolean checkFactoryReset() {
      return firmwareUpgrader.checkFactoryReset();
   }
   
   /**
    * Lets the user deal with an earlier failed upgrade before checking again, and returns whether
    * the version check should go on. With no error file it returns true without showing anything.
    */
   private boolean checkPreviousFirmwareUpgradeError() {
      final String errorFilePath = firmwareUpgrader.getErrorFilePath();
      // A one-element array lets the runnable set the result. syncExec waits for the runnable, so
      // the value returned afterwards is the one set by the dialog.
      final boolean[] bRetryUpgrade = new boolean[1];
      bRetryUpgrade[0] = true;
      if (errorFilePath != null) {
         topUI.getShell().getDisplay().syncExec(new Runnable() {
            @Override
            public void run() {
               FirmwareUpgradeErrorProcessDialog dialog = new FirmwareUpgradeErrorProcessDialog(topUI.getShell(), errorFilePath);
               dialog.setCentered(true);
               dialog.open();
               // OK sends the report with no address, cleans the destination folder only if
               // sending succeeded, and lets the check continue.
               if (dialog.getClickedButton() == SWT.OK) {
                  if (sendEmailToSupport(errorFilePath, null)) {
                     firmwareUpgrader.cleanDestFolder();
                  }
               } else if (dialog.getClickedButton() == 16777297) {
                  sendEmailToSupport(errorFilePath, dialog.getEmail());
                  bRetryUpgrade[0] = false;
               } else if (dialog.getClickedButton() == SWT.CANCEL) {
                  bRetryUpgrade[0] = false;
               } else if (dialog.getClickedButton() == 16777223) {
                  String sSupportUrl = firmwareUpgrader.getSupportUrl();
                  if (HTTPUtils.isValidURL(sSupportUrl)) {
                     byte[] bData = null;
                     try {
                        bData =  DownloadFileFromURL.download(sSupportUrl);
                     } catch (ExceptionCantDownloadFile e) {
                        System.err.println("checkPreviousFirmwareUpgradeError: support url is missing: " + sSupportUrl);
                     }
                     if (bData != null) {
                        try {
                           UIUtil.openBrowser(sSupportUrl);
                        } catch (ExceptionCantOpenBrowser e) {
                           MessageInfoDialog messageInfoDialog = new MessageInfoDialog(dialog.getParent(), e.getMessageInfo());
                           messageInfoDialog.showDialog();
                        }
                     }
                  }
                  bRetryUpgrade[0] = false;
               }
            }
         });
      }
      return bRetryUpgrade[0];
   }
   
   /**
    * Builds a query from the user's address, device data and the error file, then requests the
    * send-data URL. Returns false only when that URL is invalid or the request fails; the response
    * body is only logged.
    */
   private boolean sendEmailToSupport(String errorFilePath, String emailAddress) {
      String urlSupport = firmwareUpgrader.getSendDataUrl();
      if (!HTTPUtils.isValidURL(urlSupport)) {
         return false;
      }
      // The email parameter is always present, and it is empty when no address was given.
      String fullUrl = "?email=";
      if (emailAddress != null && emailAddress.length() > 0) {
         fullUrl += HTTPUtils.urlEncode(emailAddress);
      }
      final DeviceInstance deviceInstance = topUI.getCurrentDeviceInstance();
      String dataDir = KapsysUtils.getDataDir(deviceInstance);
      fullUrl += "&kn=" + KapsysUtils.getKN(dataDir);
      fullUrl += "&currentfwversion=" + KaptenSettings.getFirmwareVersion(deviceInstance);
      String firmwareZipFile = FileHelper.getFileNameFromPath(errorFilePath);
      // Strips the extension, so "fw_1.2.zip" becomes "fw_1.2". The name needs a dot, or substring
      // throws.
      firmwareZipFile = firmwareZipFile.substring(0, firmwareZipFile.lastIndexOf("."));
      fullUrl += "&filename=" + firmwareZipFile;
      String kmjfilePath = KapsysUtils.getKMJPath(dataDir);
      // A missing path becomes "". A File built from "" does not exist, so the "no" branch below
      // is taken.
      if (kmjfilePath == null) {
         kmjfilePath = "";
      }
      File file = new File(kmjfilePath);
      fullUrl += "&kmjavailable=";
      if (file.exists()) {
         // Only the presence and byte size of this file are sent; its content is not, unlike the
         // second file below.
         fullUrl += "yes&kmjsize=" + file.length();
      } else {
         fullUrl += "no&kmjsize=not_available";
      }
      String kmkfilePath = KapsysUtils.getKMKPath(dataDir);
      if (kmkfilePath == null) {
         kmkfilePath = "";
      }
      file = new File(kmkfilePath);
      fullUrl += "&kmkavailable=";
      if (file.exists()) {
         fullUrl += "yes&kmksize=" + file.length();
         fullUrl += "&kmkcontent=" + HTTPUtils.urlEncode(FileHelper.readTextFile(kmkfilePath));
      } else {
         fullUrl += "no&kmksize=not_available&kmkcontent=not_available";
      }
      // The whole error file goes URL-encoded inside the query string.
      fullUrl += "&errorcontent=" + HTTPUtils.urlEncode(FileHelper.readTextFile(errorFilePath));
      byte[] responses = null;
      try {
         responses = DownloadFileFromURL.download(urlSupport + fullUrl);
      } catch (ExceptionCantDownloadFile e) {
         MessageStack.getInstance().addText("sendEmailToSupport: unable to download " + urlSupport);
         return false;
      }
      if (responses != null && responses.length > 0) {
         MessageStack.getInstance().addText("sendEmailToSupport response:\n" + new String(responses));
      }
      return true;
   }
   
   /**
    * Returns true only for OK; closing the box counts as a cancel.
    */
   private boolean confirmEraseAllData() {
      MessageBox messageBox = new MessageBox(topUI.getShell(), SWT.APPLICATION_MODAL | SWT.ICON_QUESTION | SWT.OK | SWT.CANCEL);
      messageBox.setText(LocaleMessageManager.getInstance().getMessage("$ui.FirmwareUpgrade"));
      messageBox.setMessage(LocaleMessageManager.getInstance().getMessage("$ui.FirmwareUpgradeConfirmErase"));
      int result = messageBox.open();
      if (result == SWT.OK) {
         return true;
      }
      return false;
   }
   
   /**
    * Builds the download-and-install task, runs it under a modal progress dialog and reports the
    * outcome once the dialog closes.
    */
   private void upgradeTask(final IFirmwareUpgrader pFirmwareUpgrader) {
      // downloadFirmware fills this with the file being downloaded, so that a cancel can remove
      // the partial file afterwards.
      final String[] fileUrl = new String[1];
      upgradeTask = new AbstractProgressTask() {
         @Override
         protected void execute() {
            try {
               FirmwareUpgraderTools.downloadFirmware(pFirmwareUpgrader, this, fileUrl);
            } catch (ExceptionCantDownloadFirmware e) {
               progress(3,100,12);
               addException(e);
               return;
            } catch (ExceptionInterrupt e) {
               addException(e);
               return;
            }
            String destFolder = pFirmwareUpgrader.getLocalFolder();
            // A null local folder aborts the task before installing, and the downloaded file is
            // left in place.
            if (destFolder == null) {
               System.err.println("firmwareUpgradeTask: unable to get a local folder");
               addException(new ExceptionCantUpgradeFirmware());
               return;
            }
            try {
               progress(3,0,1);
               pFirmwareUpgrader.upgradeFirmware(this, destFolder);
               progress(3,100,4);
            } catch (ExceptionCantUpgradeFirmware e) {
               progress(3,100,12);
               addException(e);
               return;
            }
            // Runs the device check again after a successful install.
            topUI.getCheckDeviceTask().checkNow();
         }
      };
      FirmwareUpgradeProgressDialog dialog = new FirmwareUpgradeProgressDialog(topUI.getShell(),
                                                                               LocaleMessageManager.getInstance().getMessage("$ui.FirmwareUpgrading"),
                                                                               upgradeTask,
                                                                               pFirmwareUpgrader.allowCancel(),
                                                                               pFirmwareUpgrader.isLastStepIndeterminate());
      dialog.setWindowTrim(SWT.BORDER | SWT.TITLE);
      dialog.setNoTopWindow(true);
      dialog.setCentered(true);
      // Sets the progress maximum to 100, the same scale as the 100 passed to progress in the
      // task.
      upgradeTask.setProgressMax(100);
      int result = dialog.open();
      // Only interruptions get a message here; other exceptions from the task show nothing in this
      // method.
      if (dialog.getLastException() != null) {
         if (dialog.getLastException() instanceof ExceptionInterrupt) {
            // A cancel removes the local files and the partial download and shows an error. Any
            // other interrupted result is reported as suspended, and the files are kept.
            if (result == SWT.CANCEL) {
               pFirmwareUpgrader.cleanLocalFolder();
               if (fileUrl[0] != null) {
                  DownloadFileFromURL.removeUncompleteDownloadFile(fileUrl[0]);
               }
               MessageBox messageBox = new MessageBox(topUI.getShell(), SWT.APPLICATION_MODAL | SWT.ICON_ERROR | SWT.OK);
               messageBox.setText(LocaleMessageManager.getInstance().getMessage("$ui.Error"));
               messageBox.setMessage(LocaleMessageManager.getInstance().getMessage("$ui.FirmwareDownloadAborted"));
               messageBox.open();
            } else {
               MessageBox messageBox = new MessageBox(topUI.getShell(), SWT.APPLICATION_MODAL | SWT.ICON_INFORMATION | SWT.OK);
               messageBox.setText(LocaleMessageManager.getInstance().getMessage("$ui.Suspend"));
               messageBox.setMessage(LocaleMessageManager.getInstance().getMessage("$ui.FirmwareDownloadSuspended"));
               messageBox.open();
            }
         }
      } else {
         // After success the local folder is cleaned, except when the dialog returned code
         // 16777301.
         if (result != 16777301) {
            pFirmwareUpgrader.cleanLocalFolder();
         }
         MessageBox messageBox = new MessageBox(topUI.getShell(), SWT.APPLICATION_MODAL | SWT.ICON_INFORMATION | SWT.OK);
         messageBox.setText(LocaleMessageManager.getInstance().getMessage("$ui.FirmwareUpgrade"));
         messageBox.setMessage(pFirmwareUpgrader.getSuccessMessage());
         messageBox.open();
      }
   }
   
   /**
    * Null when no upgrader is loaded.
    */
   public String[] getFirmwareDetails() {
      if (firmwareUpgrader != null) {
         return firmwareUpgrader.getFirmwareDetails();
      }
      return null;
   }

   /**
    * False when no upgrader is loaded.
    */
   public boolean firmwareDetailsIsSupported() {
      if (firmwareUpgrader != null) {
         return firmwareUpgrader.firmwareDetailsIsSupported();
      }
      return false;
   }
   
   /**
    * Null when no upgrader is loaded.
    */
   public String getCurrentFirmwareVersion() {
      if (firmwareUpgrader != null) {
         return firmwareUpgrader.getCurrentFirmwareVersion();
      }
      return null;
   }
   
   /**
    * Cancels only tasks that are still alive and drops their references; a finished task stays
    * referenced. Nothing happens when no task exists.
    */
   public void killUpgraderTasks() {
      if (upgradeTask != null && upgradeTask.isAlive()) {
         upgradeTask.cancel();
         upgradeTask = null;
      }
      if (downloadFirmwareVersionTask != null && downloadFirmwareVersionTask.isAlive()) {
         downloadFirmwareVersionTask.cancel();
         downloadFirmwareVersionTask = null;
      }
   }
   
   /**
    * The tasks are cancelled before the field is cleared, and the owner's callback runs last.
    */
   private void deleteFirmwareUpgrader() {
      killUpgraderTasks();
      firmwareUpgrader = null;
      if (deleteFirmwareUpgrader != null) {
         deleteFirmwareUpgrader.run();
      }
   }
}
