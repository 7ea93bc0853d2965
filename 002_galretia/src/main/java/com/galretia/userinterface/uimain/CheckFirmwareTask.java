/*
 * Checks whether the current device's firmware needs an upgrade and drives that upgrade through
 * dialogs. initTask registers a device listener; when the current device is plugged it drops any
 * old upgrader and, for two transport ids, calls checkNow, which loads an IFirmwareUpgrader by
 * reflection from the device's transport parameters. downloadFirmwareVersion then fetches
 * version.txt on a progress task, handles factory reset and earlier error reports, and picks one
 * of three callbacks. For a critical result firmwareUpgrade posts confirmation dialogs to the
 * display thread, and upgradeTask runs the download and upgrade behind a modal progress dialog.
 * The firmwareUpgrader field is shared state, cleared on each check and on unplug, so code that
 * spans a task or dialogs works on a captured copy.
 */
package com.galretia.userinterface.uimain;

import com.galretia.basetype.DeviceFormat;
import com.galretia.datadispatcher.FirmwareUpgrader.FirmwareUpgraderTools;
import com.galretia.datadispatcher.FirmwareUpgrader.IFirmwareUpgrader;
import com.galretia.datadispatcher.brand.kapsys.KapSettings;
import com.galretia.datadispatcher.brand.kapsys.KapsysUtils;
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
     * Prefix for the upgrader class name; the transport parameter value is appended directly, so a
     * value X loads the class named by this string followed by X with no separator.
     */
    private static final String FIRMWAREUPGRADERPACKAGE = "com.galretia.datadispatcher.FirmwareUpgrader.FirmwareUpgrader"; //$NON-NLS-1$

    /**
     * File name appended to the upgrader's remote folder to form the version check URL.
     */
    private static final String VERSIONTXT = "version.txt"; //$NON-NLS-1$

    private DeviceAdapter deviceAdapter;

    /**
     * Run from the version check task when the fetched version needs a critical upgrade; null is
     * allowed and skipped.
     */
    private Runnable criticalUpdate;

    /**
     * Run instead when only a non-critical upgrade is found; null is skipped.
     */
    private Runnable normalUpdate;

    /**
     * Run when neither check asks for an upgrade; null is skipped.
     */
    private Runnable noUpdate;

    /**
     * Run every time the upgrader is dropped; unlike the other callbacks it is called without a
     * null check, so initTask must be given a non-null one.
     */
    private Runnable deleteFirmwareUpgrader;

    /**
     * Task that fetches version.txt; killUpgraderTasks does not cancel it.
     */
    private AbstractProgressTask downloadFirmwareVersionTask;

    /**
     * Current download-and-upgrade task; killUpgraderTasks cancels it while alive and clears the
     * field.
     */
    private AbstractProgressTask upgradeTask;

    private MainEditorUI topUI;

    /**
     * Upgrader for the current device, or null when none is loaded. It is reset at the start of
     * checkNow and on unplug, so the version task and the dialogs copy it into a local before use.
     */
    private IFirmwareUpgrader firmwareUpgrader = null;

    /**
     * Must run before any other method, since all of them read topUI. The callbacks are stored as
     * given, and the listener registered at the end stays attached to topUI.
     */
    public void initTask(MainEditorUI topUI, Runnable criticalUpdate, Runnable normalUpdate,
            Runnable noUpdate, Runnable deleteFirmwareUpgrader) {
        this.topUI = topUI;
        this.criticalUpdate = criticalUpdate;
        this.normalUpdate = normalUpdate;
        this.noUpdate = noUpdate;
        this.deleteFirmwareUpgrader = deleteFirmwareUpgrader;

        deviceAdapter = new DeviceAdapter() {

            @Override
            public void devicePlugged(DeviceEvent e) {
                // The event source is cast to DeviceInstance; events for a device other than the
                // one currently shown are ignored.
                DeviceInstance oldDeviceInstance = (DeviceInstance) e.getSource();

                if (oldDeviceInstance == null || CheckFirmwareTask.this.topUI.getCurrentDeviceInstance() != oldDeviceInstance) {
                    return;
                }
                // Any upgrader or running upgrade from before the plug is discarded before a new
                // check, so a replugged device starts from a fresh state.
                deleteFirmwareUpgrader();

                // Only these two transport ids trigger a firmware check; other devices stay
                // without an upgrader after a plug.
                if (oldDeviceInstance.getTransportId().equals("FILESYS") || oldDeviceInstance.getTransportId().equals("KAPSYS")) {
                    checkNow(oldDeviceInstance.getId());
                }
            }

            @Override
            public void deviceUnplugged(DeviceEvent e) {

                DeviceInstance oldDeviceInstance = (DeviceInstance) e.getSource();

                // Unlike devicePlugged there is no null check; a null source matches only when no
                // device is current.
                if (CheckFirmwareTask.this.topUI.getCurrentDeviceInstance() != oldDeviceInstance) {
                    return;
                }

                deleteFirmwareUpgrader();
            }
        };

        topUI.addDeviceEventListener(deviceAdapter);
    }

    /**
     * Loads the upgrader for the given device id and starts the version check. It stops quietly
     * unless the id matches the current device ignoring case and that device is ready to
     * synchronize; for example id "abc" matches a current id "ABC".
     */
    private void checkNow(String pDeviceId) {
        firmwareUpgrader = null;

        DeviceInstance deviceInstance = topUI.getCurrentDeviceInstance();

        if (deviceInstance == null || pDeviceId == null || pDeviceId.compareToIgnoreCase(deviceInstance.getId()) != 0
                || !deviceInstance.isReadyToSynchronize()) {
            return;
        }

        // A device id unknown to the repository ends the check with no upgrader.
        DeviceFormat deviceFormat = topUI.getAllRepo().getDeviceRepository().getDeviceById(pDeviceId);
        if (deviceFormat != null) {
            try {
                // The parameter key is the transport id plus a fixed suffix, e.g. transport
                // "FILESYS" gives key "FILESYS.FirmwareUpgrader"; a missing or empty value means
                // this device has no upgrader.
                String key = deviceInstance.getTransportId() + "." + "FirmwareUpgrader";  //$NON-NLS-1$//$NON-NLS-2$
                if (deviceFormat.getTransportParameters().get(key) != null && !deviceFormat.getTransportParameters().get(key).equals(""))
                {  //$NON-NLS-1$
                    Class<?> myPluginClass = Class.forName(FIRMWAREUPGRADERPACKAGE + deviceFormat.getTransportParameters().get(key)); //$NON-NLS-1$
                    if (myPluginClass != null) {
                        // The class needs an accessible no-argument constructor, since newInstance
                        // calls that one.
                        firmwareUpgrader = (IFirmwareUpgrader) myPluginClass.newInstance();
                    }
                }
            } catch (InstantiationException e) {
                // Each reflection failure is logged to the MessageStack and leaves the upgrader
                // null, so the check ends without any dialog.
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
                // The upgrader is bound to the device before the version download so its remote
                // folder and checks refer to this device.
                firmwareUpgrader.setDevice(deviceInstance);

                downloadFirmwareVersion();
            }
        }
    }

    /**
     * Builds the version URL and starts a progress task that decides which upgrade callback runs.
     * The URL is plain concatenation, so the remote folder must end with its own separator: folder
     * "base/fw/" gives "base/fw/version.txt".
     */
    private void downloadFirmwareVersion() {
        final String sVersionURL;
        // Copied so the version comparison uses the upgrader this task was started for even if the
        // field is cleared meanwhile.
        final IFirmwareUpgrader pFirmwareUpgrader = firmwareUpgrader;
        final String remoteFolder = firmwareUpgrader.getRemoteFolder();

        // An upgrader without a remote folder has nothing to check, so no task is started.
        if (remoteFolder == null || remoteFolder.length() == 0) {
            return;
        }

        sVersionURL = remoteFolder + VERSIONTXT;

        downloadFirmwareVersionTask = new AbstractProgressTask() {
            @Override
            protected void execute() {
                progress(0, 0, 1);

                // A false answer from either pre-check ends the task before any download.
                if (!checkFactoryReset()) {
                    return;
                }

                if (!checkPreviousFirmwareUpgradeError()) {
                    return;
                }

                byte[] bRes = null;

                try {
                    bRes = DownloadFileFromURL.download(sVersionURL);

                    // A task interrupted during the download stops here, so no callback runs for a
                    // stale result.
                    if (isInterrupted()) {
                        return;
                    }

                    // The critical check comes first; only when it is false is the non-critical
                    // one asked. The bytes become text with the platform default charset. A
                    // critical result also calls firmwareUpgrade, which only posts the dialogs to
                    // the display thread and returns, so this task finishes without waiting for
                    // the user.
                    if (pFirmwareUpgrader.firmwareNeedsUpgrade(new String(bRes), true)) {
                        if (criticalUpdate != null) {
                            criticalUpdate.run();
                        }
                        firmwareUpgrade();
                    } else if (pFirmwareUpgrader.firmwareNeedsUpgrade(new String(bRes), false)) {
                        if (normalUpdate != null) {
                            normalUpdate.run();
                        }

                    } else if (noUpdate != null) {
                        noUpdate.run();
                    }
                } catch (ExceptionCantDownloadFile e) {
                    // A failed download is recorded on the task and ends it without running any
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
     * Asks the user to confirm and then starts the upgrade. Everything runs later on the display
     * thread via asyncExec, so it may be called from the version check task. Each refusal shows
     * the cancel notice, except refusing the erase confirmation, which returns without it.
     */
    public void firmwareUpgrade() {
        topUI.getShell().getDisplay().asyncExec(new Runnable() {
            public void run() {
                // Captured before the modal dialogs, which let other events run meanwhile; the
                // identity check after them compares this copy with the field.
                final IFirmwareUpgrader pFirmwareUpgrader = firmwareUpgrader;

                ContinueCancelDialog dialog = new ContinueCancelDialog(topUI.getShell(), LocaleMessageManager.getInstance().getMessage(
                        "$ui.FirmwareUpgrade"), "dialog.firmwareupgrade"); //$NON-NLS-1$ //$NON-NLS-2$  
                dialog.setCentered(true);
                dialog.setText(pFirmwareUpgrader.getConfirmMessage());
                int iAnswer = dialog.open();

                if (iAnswer != SWT.OK) {
                    showInfoOnCancel();
                    return;
                }

                // The erase confirmation is shown only for upgraders that ask for it.
                if (pFirmwareUpgrader.needsConfirm()) {
                    if (!confirmEraseAllData()) {
                        return;
                    }
                }

                // If the field was cleared or replaced while the dialogs were open, for instance
                // by an unplug and replug, the upgrade is abandoned.
                if (firmwareUpgrader == null || pFirmwareUpgrader != firmwareUpgrader) {
                    showInfoOnCancel();
                    return;
                }

                // The web page step is optional: it needs the feature flag and a non-empty info
                // URL, and cancelling it aborts the upgrade.
                if (pFirmwareUpgrader != null && SystemProperties.getInstance().hasFeatureFirmwareUpgraderWebPopup()
                        && pFirmwareUpgrader.getInfosURL() != null && pFirmwareUpgrader.getInfosURL().length() > 0) {
                    CustomBrowserDialog browserDialog =
                            new CustomBrowserDialog(topUI.getShell(), LocaleMessageManager.getInstance().getMessage(
                                    "$ui.FirmwareUpgrade"), pFirmwareUpgrader.getInfosURL()); //$NON-NLS-1$
                    // The message names the device by its favorite device entry; the field equals
                    // the captured copy here because of the check above.
                    browserDialog.setMessage(LocaleMessageManager.getInstance().getMessage(
                            "$ui.FirmwareUpgradePopupMessage", new String[] { AllRepositories.getInstance().getFavoriteDeviceRepository() //$NON-NLS-1$
                                    .getFavoriteDevice(firmwareUpgrader.getDeviceId()).getLocalizedName() }));
                    browserDialog.setCentered(true);

                    if (browserDialog.open() != SWT.OK) {
                        showInfoOnCancel();
                        return;
                    }
                }

                // Runs on the display thread; upgradeTask blocks here in its modal progress dialog
                // until the upgrade ends.
                upgradeTask(pFirmwareUpgrader);
            }
        });

    }

    private void showInfoOnCancel() {
        MessageBox messageBox = new MessageBox(topUI.getShell(), SWT.ICON_INFORMATION | SWT.OK | SWT.APPLICATION_MODAL);
        messageBox.setText(LocaleMessageManager.getInstance().getMessage("$ui.Cancel")); //$NON-NLS-1$
        messageBox.setMessage(LocaleMessageManager.getInstance().getMessage("$ui.FirmwareDownloadAborted")); //$NON-NLS-1$
        messageBox.open();
    }

    /**
     * Reads the field, not the copy taken by the version task.
     */
    private boolean checkFactoryReset() {
        return firmwareUpgrader.checkFactoryReset();
    }

    /**
     * Looks for an error file left by an earlier failed upgrade and lets the user decide what to
     * do with it. Returns true when the version check should go on: when there is no error file,
     * when the user picks OK, or when the dialog closes with any button not handled below.
     */
    private boolean checkPreviousFirmwareUpgradeError() {
        final String errorFilePath = firmwareUpgrader.getErrorFilePath();
        // One-element array so the runnable can write the answer; syncExec waits for run to
        // finish, so the value read on return is settled.
        final boolean[] bRetryUpgrade = new boolean[1];
        bRetryUpgrade[0] = true;

        if (errorFilePath != null) {
            topUI.getShell().getDisplay().syncExec(new Runnable() {
                public void run() {
                    // Show a dialog to send the file to the support team
                    FirmwareUpgradeErrorProcessDialog dialog =
                            new FirmwareUpgradeErrorProcessDialog(topUI.getShell(), errorFilePath);

                    dialog.setCentered(true);
                    dialog.open();

                    // OK sends the report without an email address and keeps the check going; the
                    // destination folder is cleaned only if sending returned true.
                    if (dialog.getClickedButton() == SWT.OK) {
                        if (sendEmailToSupport(errorFilePath, null)) {
                            // The report has been sent -> clean the dest folder
                            firmwareUpgrader.cleanDestFolder();
                        }
                    }

                    else if (dialog.getClickedButton() == 16777297) {
                        // This button code sends the report with the address typed in the dialog
                        // and stops the check.
                        sendEmailToSupport(errorFilePath, dialog.getEmail());
                        bRetryUpgrade[0] = false;
                    }

                    else if (dialog.getClickedButton() == SWT.CANCEL) {
                        // Cancel stops the check without sending anything.
                        bRetryUpgrade[0] = false;
                    }

                    else if (dialog.getClickedButton() == 16777223) {
                        // This button code opens the support page and stops the check, whatever
                        // the browser outcome.
                        String url = firmwareUpgrader.getSupportUrl();

                        if (HTTPUtils.isValidURL(url)) {
                            byte[] fileContents = null;
                            try {
                                // The page is downloaded first only to see that it answers; the
                                // browser opens only when that download returned content, and a
                                // failure just prints to stderr.
                                fileContents = DownloadFileFromURL.download(url);
                            } catch (ExceptionCantDownloadFile e) {
                                System.err.println("checkPreviousFirmwareUpgradeError: support url is missing: " + url); //$NON-NLS-1$
                            }

                            if (fileContents != null) {
                                try {
                                    UIUtil.openBrowser(url);
                                } catch (ExceptionCantOpenBrowser e1) {
                                    // Browser failures are shown in an info dialog parented to the
                                    // error dialog's parent shell.
                                    MessageInfoDialog infoDialog = new MessageInfoDialog(dialog.getParent(), e1.getMessageInfo());
                                    infoDialog.showDialog();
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
     * Reports the error to the upgrader's send-data URL by issuing a GET with the details in the
     * query string. Returns false if that URL is invalid or the request fails, true otherwise even
     * when the response is empty. With no email, missing KMJ and KMK files and error file
     * "err.log", the query starts
     * "?email=&kn=K&currentfwversion=V&filename=err&kmjavailable=no&kmjsize=not_available&kmkavailable=no"
     * and ends with the encoded error text.
     */
    private boolean sendEmailToSupport(String errorFilePath, String email) {
        String sEMailURL = firmwareUpgrader.getSendDataUrl();

        if (!HTTPUtils.isValidURL(sEMailURL)) {
            return false;
        }

        String url = "?email="; //$NON-NLS-1$

        // A null or empty address leaves the email parameter present but empty.
        if (email != null && email.length() > 0) {
            url += HTTPUtils.urlEncode(email);
        }

        DeviceInstance deviceInstance = topUI.getCurrentDeviceInstance();
        String KMJPathFolder = KapsysUtils.getDataDir(deviceInstance);

        String KNValue = KapsysUtils.getKN(KMJPathFolder);
        url += "&kn=" + KNValue; //$NON-NLS-1$

        String firmwareVersion = KapSettings.getFirmwareVersion(deviceInstance);
        url += "&currentfwversion=" + firmwareVersion; //$NON-NLS-1$

        String fileName = FileHelper.getFileNameFromPath(errorFilePath);
        // Drops the extension at the last dot, so "fw.err.log" gives "fw.err".
        String nameOnly = fileName.substring(0, fileName.lastIndexOf(".")); //$NON-NLS-1$
        url += "&filename=" + nameOnly; //$NON-NLS-1$

        String KMJPath = KapsysUtils.getKMJPath(KMJPathFolder);
        // A null path becomes an empty path, which does not exist, so the report says no instead
        // of failing on null.
        if (KMJPath == null) {
            KMJPath = ""; //$NON-NLS-1$
        }

        File KMJPathFile = new File(KMJPath);
        url += "&kmjavailable="; //$NON-NLS-1$

        if (KMJPathFile.exists()) {
            url += "yes&kmjsize=" + KMJPathFile.length(); //$NON-NLS-1$
        } else {
            url += "no&kmjsize=not_available"; //$NON-NLS-1$
        }

        String KMKPath = KapsysUtils.getKMKPath(KMJPathFolder);
        if (KMKPath == null) {
            KMKPath = ""; //$NON-NLS-1$
        }

        File KMKPathFile = new File(KMKPath);
        url += "&kmkavailable="; //$NON-NLS-1$

        if (KMKPathFile.exists()) {
            url += "yes&kmksize=" + KMKPathFile.length(); //$NON-NLS-1$
            String fileContent = FileHelper.readTextFile(KMKPath);
            url += "&kmkcontent=" + fileContent; //$NON-NLS-1$
        } else {
            url += "no&kmksize=not_available&kmkcontent=not_available"; //$NON-NLS-1$
        }

        // The error file text is URL encoded before it is appended as the last parameter.
        String errorContent = FileHelper.readTextFile(errorFilePath);
        errorContent = HTTPUtils.urlEncode(errorContent);
        url += "&errorcontent=" + errorContent; //$NON-NLS-1$

        byte[] fileContents = null;

        try {
            fileContents = DownloadFileFromURL.download(sEMailURL + url);
        } catch (ExceptionCantDownloadFile e) {
            MessageStack.getInstance().addText("sendEmailToSupport: unable to download " + sEMailURL); //$NON-NLS-1$
            return false;
        }

        // A non-empty response is logged to the MessageStack; the return value does not depend on
        // it.
        if (fileContents != null) {
            if (fileContents.length > 0) {
                MessageStack.getInstance().addText("sendEmailToSupport response:\n" + new String(fileContents)); //$NON-NLS-1$
            }
        }

        return true;
    }

    /**
     * Returns true only when the user presses OK in the erase warning; closing the box any other
     * way counts as refusal.
     */
    private boolean confirmEraseAllData() {
        MessageBox messageBox = new MessageBox(topUI.getShell(), SWT.ICON_QUESTION | SWT.OK | SWT.CANCEL | SWT.APPLICATION_MODAL);
        messageBox.setText(LocaleMessageManager.getInstance().getMessage("$ui.FirmwareUpgrade")); //$NON-NLS-1$
        messageBox.setMessage(LocaleMessageManager.getInstance().getMessage("$ui.FirmwareUpgradeConfirmErase")); //$NON-NLS-1$

        int iAnswer = messageBox.open();

        if (iAnswer == SWT.OK) {
            return true;
        }

        return false;
    }

    /**
     * Runs the firmware download and upgrade in a progress task shown by a modal dialog, then
     * reports the outcome from the dialog's result and last exception. Called on the display
     * thread, so the error boxes inside the task are posted back to it.
     */
    private void upgradeTask(final IFirmwareUpgrader pFirmwareUpgrader) {
        // One-element array handed to downloadFirmware; when it holds a URL after a cancel, that
        // partial download file is removed.
        final String[] zipUrl = new String[1];

        upgradeTask = new AbstractProgressTask() {
            @Override
            protected void execute() {
                setProgressMax(100);

                try {
                    FirmwareUpgraderTools.downloadFirmware(pFirmwareUpgrader, this, zipUrl);

                    final String firmwareLocalFolder = pFirmwareUpgrader.getLocalFolder();

                    // Without a local folder nothing is upgraded; a failure is recorded on the
                    // task instead.
                    if (firmwareLocalFolder != null) {
                        progress(3, 0, 1);
                        pFirmwareUpgrader.upgradeFirmware(this, firmwareLocalFolder);
                        progress(3, 0, 5);
                    } else {
                        System.err.println("firmwareUpgradeTask: unable to get a local folder"); //$NON-NLS-1$

                        addException(new ExceptionCantUpgradeFirmware());
                    }
                } catch (ExceptionCantDownloadFirmware e) {
                    // A download failure shows an error box asynchronously and records the
                    // exception on the task.
                    progress(0, 100, 13);
                    topUI.getShell().getDisplay().asyncExec(new Runnable() {
                        public void run() {
                            // Show message
                            MessageBox messageBox = new MessageBox(topUI.getShell(), SWT.ICON_ERROR | SWT.OK | SWT.APPLICATION_MODAL);
                            messageBox.setText(LocaleMessageManager.getInstance().getMessage("$ui.Error")); //$NON-NLS-1$
                            messageBox.setMessage(LocaleMessageManager.getInstance().getMessage("$ui.FirmwareDownloadError")); //$NON-NLS-1$
                            messageBox.open();
                        }
                    });

                    addException(e);
                } catch (ExceptionInterrupt e1) {
                    // An interrupt is only recorded; the dialog result decides below whether it
                    // was a cancel or a suspend.
                    addException(e1);
                } catch (ExceptionCantUpgradeFirmware e) {
                    // An upgrade failure shows its error box with syncExec, so the task waits
                    // until the user closes it.
                    progress(0, 100, 13);
                    topUI.getShell().getDisplay().syncExec(new Runnable() {
                        public void run() {
                            // Show message
                            MessageBox messageBox = new MessageBox(topUI.getShell(), SWT.ICON_ERROR | SWT.OK | SWT.APPLICATION_MODAL);
                            messageBox.setText(LocaleMessageManager.getInstance().getMessage("$ui.Error")); //$NON-NLS-1$
                            messageBox.setMessage(LocaleMessageManager.getInstance().getMessage("$ui.FirmwareUpgradeError")); //$NON-NLS-1$
                            messageBox.open();
                        }
                    });

                    addException(e);
                }

                // Runs after success and after every caught failure, so the device state is
                // rechecked whatever the outcome.
                topUI.getCheckDeviceTask().checkNow();
            }
        };

        // Whether the dialog offers cancelling comes from the upgrader.
        FirmwareUpgradeProgressDialog dialog = new FirmwareUpgradeProgressDialog(topUI.getShell(), LocaleMessageManager.getInstance()
                .getMessage("$ui.FirmwareUpgrading"), upgradeTask, pFirmwareUpgrader.allowCancel()); //$NON-NLS-1$

        dialog.setWindowTrim(SWT.BORDER | SWT.TITLE);

        dialog.setNoTopWindow(true);

        dialog.setCentered(true);
        int res = dialog.open();

        // Only an interrupt gets a message here; other recorded exceptions end without a box at
        // this point, the download and upgrade failures having shown theirs inside the task.
        if (dialog.getLastException() != null) {
            if (dialog.getLastException() instanceof ExceptionInterrupt) {
                // A cancel removes the local files and any partial zip before the abort notice;
                // any other result keeps them and reports a suspended download.
                if (res == SWT.CANCEL) {
                    pFirmwareUpgrader.cleanLocalFolder();

                    if (zipUrl[0] != null) {
                        DownloadFileFromURL.removeUncompleteDownloadFile(zipUrl[0]);
                    }

                    // User has pressed on the stop button -> display a
                    // confirmation info
                    MessageBox messageBox = new MessageBox(topUI.getShell(), SWT.ICON_ERROR | SWT.OK | SWT.APPLICATION_MODAL);
                    messageBox.setText(LocaleMessageManager.getInstance().getMessage("$ui.Error")); //$NON-NLS-1$
                    messageBox.setMessage(LocaleMessageManager.getInstance().getMessage("$ui.FirmwareDownloadAborted")); //$NON-NLS-1$
                    messageBox.open();
                } else {
                    // User has suspended the firmware download
                    MessageBox messageBox = new MessageBox(topUI.getShell(), SWT.ICON_INFORMATION | SWT.OK | SWT.APPLICATION_MODAL);
                    messageBox.setText(LocaleMessageManager.getInstance().getMessage("$ui.Suspend")); //$NON-NLS-1$
                    messageBox.setMessage(LocaleMessageManager.getInstance().getMessage("$ui.FirmwareDownloadSuspended")); //$NON-NLS-1$
                    messageBox.open();
                }
            }
        } else {
            // Firmware successfully upgraded
            if (res != 16777301) {
                // The local folder is kept only when the dialog returns that raw result code;
                // otherwise it is cleaned before the success message.
                pFirmwareUpgrader.cleanLocalFolder();
            }

            MessageBox messageBox = new MessageBox(topUI.getShell(), SWT.ICON_INFORMATION | SWT.OK | SWT.APPLICATION_MODAL);
            messageBox.setText(LocaleMessageManager.getInstance().getMessage("$ui.FirmwareUpgrade")); //$NON-NLS-1$
            messageBox.setMessage(pFirmwareUpgrader.getSuccessMessage());
            messageBox.open();
        }
    }

    /**
     * Returns null until checkNow has loaded an upgrader, and again after an unplug clears it.
     */
    public String[] getFirmwareDetails() {
        String[] result = null;

        if (firmwareUpgrader != null) {
            result = firmwareUpgrader.getFirmwareDetails();
        }

        return result;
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
     * Cancels a live upgrade task and forgets it; a finished or absent task is left as is.
     */
    public void killUpgraderTasks() {
        if (upgradeTask != null && upgradeTask.isAlive()) {
            upgradeTask.cancel();
            upgradeTask = null;
        }
    }

    /**
     * Order matters: the upgrade is stopped before the upgrader is dropped, and the callback runs
     * last so the getters already return null or false when it runs.
     */
    private void deleteFirmwareUpgrader() {
        killUpgraderTasks();
        firmwareUpgrader = null;
        deleteFirmwareUpgrader.run();
    }

}
