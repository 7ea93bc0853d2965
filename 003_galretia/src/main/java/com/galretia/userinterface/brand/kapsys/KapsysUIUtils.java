/*
 * Groups static helpers for the brand's device screens: password lookup and prompting, device
 * registration, fixed error and information message boxes, tray notifications, and backup and
 * restore of the device data directory through progress dialogs. Password lookups combine the
 * stored user info from SystemProperties with the static session field, which the prompt fills
 * when the user declines to remember the password. Backup runs a progress task that zips the data
 * directory into a temporary archive, and the caller swaps it in for the real archive only when
 * the task recorded no exception. Restore first removes the current data files, then extracts the
 * archive into the same directory.
 */
package com.galretia.userinterface.brand.kapsys;

import com.galretia.datadispatcher.JavaFile;
import com.galretia.datadispatcher.brand.kapsys.KapsysUtils;
import com.galretia.datadispatcher.brand.kapsys.kapmanager.KapServer;
import com.galretia.datadispatcher.brand.kapsys.kapmanager.KaptenSettings;
import com.galretia.datadispatcher.brand.kapsys.kapmanagerng.KapsysNGUtils;
import com.galretia.exceptions.ExceptionCantCreateZipFile;
import com.galretia.exceptions.ExceptionCantDecompressZipFile;
import com.galretia.exceptions.ExceptionInterrupt;
import com.galretia.interfaces.IDeviceInstance;
import com.galretia.persistentmodel.DeviceInstance;
import com.galretia.security.UserInfo;
import com.galretia.userinterface.devicepane.FilesTask.RemoveFilesTask;
import com.galretia.userinterface.dialogs.ProgressDialog;
import com.galretia.userinterface.models.AbstractProgressTask;
import com.galretia.userinterface.uimain.SystemTrayNotification;
import com.galretia.utils.FileHelper;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.MessageStack;
import com.galretia.utils.SystemProperties;

import java.io.File;
import java.io.FileInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public final class KapsysUIUtils {

	/**
	 * Session-only password entered in the login dialog without remembering it; while non-null it
	 * overrides the stored one, and readPassword clears it each time it prompts.
	 */
	private static String password = null;
	
	private KapsysUIUtils() {
	}
	
	/**
	 * Returns the session password if one is set, otherwise the password held in the stored user
	 * info, otherwise null.
	 */
	public static String getPassword() {
		String pwd = null;
		
		UserInfo userInfo = SystemProperties.getInstance().getSecUserInfo();
		if (userInfo != null) {
			pwd = userInfo.getPassword();
		}
		
		// If a password has been entered using the dialog box, it takes precedence
		if (password != null) {
			pwd = password;
		}
		return pwd;
	}
	
	/**
	 * Reuses the known password unless forcePasswordEntry is true or none is known; otherwise
	 * opens the modal login dialog and returns the entered text, or null on cancel. A remembered
	 * non-empty password is written to the saved settings, while an unremembered one is wiped from
	 * the settings and kept only in the static field.
	 */
	public static String readPassword(boolean forcePasswordEntry, Shell parent) {
		String pwd = null;
		UserInfo userInfo = SystemProperties.getInstance().getSecUserInfo();
		if (userInfo != null) {
			pwd = userInfo.getPassword();
		}
		
		// If a password has been entered using the dialog box, it takes precedence
		if (password != null) {
			pwd = password;
		}
		
		if (!forcePasswordEntry && pwd != null) {
			return pwd;
		}
		
		password = null; // you always need to force the reading of a password when you use this function
		
		KapsysLoginDialog loginDlg = new KapsysLoginDialog(parent);
		loginDlg.setCentered(true);
		loginDlg.setModality(SWT.APPLICATION_MODAL);
		int res = loginDlg.open();
		if (res == SWT.OK) {
			String newPassword = loginDlg.getPassword();
			boolean remember = loginDlg.haveToSavePassword();
			// With remember checked but an empty or null entry, neither branch runs, so nothing is
			// stored, the session field stays null, and that empty value is still returned.
			if (newPassword != null && newPassword.length() > 0 && remember) {
				// the user wants to save this password
				if (userInfo != null) {
					userInfo.setPassword(newPassword);
				} else {
					// No stored user info exists yet, so one is created with an empty user name to
					// carry the password.
					userInfo = new UserInfo("", newPassword);
				}
				SystemProperties.getInstance().setSecUserInfo(userInfo);
				SystemProperties.getInstance().save();
			} else if (!remember) {
				// the user doesn't want to remember this password across sessions:
				// remove previous entry on disk (if any) and keep the password
				// in memory
				if (userInfo != null) {
					userInfo.setPassword(null);
					SystemProperties.getInstance().setSecUserInfo(userInfo);
					SystemProperties.getInstance().save();
				}
				password = newPassword;
			}
			// The entered value is returned whichever branch ran, even when it was stored nowhere.
			pwd = newPassword;
		} else {
			pwd = null;
		}
		return pwd;
	}
	
	/**
	 * Returns true at once if the device already has a non-zero registration status; otherwise
	 * shows the registration page in a modal dialog and reports whether it succeeded. Returns
	 * false early when the data directory is missing, or when the identifier read from it is not
	 * exactly 19 characters, in which case the device-missing box is shown first.
	 */
	public static boolean launchRegister(IDeviceInstance di, Shell shell) {
		boolean hasRegisterSuccess = false;
		String dataDir = KapsysUtils.getDataDir(di);
		if (dataDir == null || dataDir.length() == 0) {
			System.err.println("ERROR launchRegister: datadir = " + dataDir);
			return false;
		}
		String kn = KapsysUtils.getKN(dataDir);
		if (kn == null || kn.length() != 19) {
			System.err.println("ERROR launchRegister: kn = " + kn);
			showDeviceMissingDialog(shell);
			return false;
		}

		// The server singleton is given the identifier before its register URL is requested.
		KapServer server = KapServer.getInstance();
		server.setKnId(kn);
		String answer = "?";
		String url = server.getRegisterPageURL();
		// Picks the separator for the language parameter: a URL like 'host/reg' gets '?' plus the
		// parameter, while 'host/reg?a=1' gets '&' plus the parameter.
		if (url.contains("?")) {
			answer = "&";
		}
		url += answer + KapsysUtils.getLanguageParameter();

		// The status check comes after the identifier is set on the server, so that setting
		// happens even when no dialog is shown.
		if (KaptenSettings.getRegisterStatus(di) != 0) {
			return true;	// set in the case we already have a status
		} 

		RegisterMyKapsysDialog regDlg = new RegisterMyKapsysDialog(shell, url);
		regDlg.setModality(SWT.APPLICATION_MODAL);
		regDlg.setCentered(true);
		regDlg.open();
		hasRegisterSuccess = regDlg.isRegOK();
		return hasRegisterSuccess;
	}
	
	/**
	 * Each of these show methods opens a modal OK box whose title and text come from locale
	 * message keys, and returns after the user closes it.
	 */
	public static void showUnableToBuildDialog(Shell parent) {
		MessageBox dlg = new MessageBox(parent, SWT.OK | SWT.ICON_ERROR | SWT.APPLICATION_MODAL);
		dlg.setText(LocaleMessageManager.getInstance().getMessage("$ui.Error"));
		dlg.setMessage(LocaleMessageManager.getInstance().getMessage("$mfkapsys.UnableToBuildDialog"));
		dlg.open();
	}
	
	public static void showNoConnectionDialog(Shell parent) {
		MessageBox dlg = new MessageBox(parent, SWT.OK | SWT.ICON_ERROR | SWT.APPLICATION_MODAL);
		dlg.setText(LocaleMessageManager.getInstance().getMessage("$mfkapsys.NoConnection"));
		dlg.setMessage(LocaleMessageManager.getInstance().getMessage("$mfkapsys.NoConnectionMsg"));
		dlg.open();
	}
	
	public static void showContactSupportDialog(Shell parent) {
		MessageBox dlg = new MessageBox(parent, SWT.OK | SWT.ICON_ERROR | SWT.APPLICATION_MODAL);
		dlg.setText(LocaleMessageManager.getInstance().getMessage("$mfkapsys.CriticalErrorContactSupportTitle"));
		dlg.setMessage(LocaleMessageManager.getInstance().getMessage("$mfkapsys.CriticalErrorContactSupportMsg"));
		dlg.open();
	}
	
	public static void showPasswordRejectedDialog(Shell parent) {
		MessageBox dlg = new MessageBox(parent, SWT.OK | SWT.ICON_ERROR | SWT.APPLICATION_MODAL);
		dlg.setText(LocaleMessageManager.getInstance().getMessage("$mfkapsys.PasswordRejected"));
		dlg.setMessage(LocaleMessageManager.getInstance().getMessage("$mfkapsys.PasswordRejectedMsg"));
		dlg.open();
	}	
	
	public static void showRestoreErrorDialog(Shell parent) {
		MessageBox dlg = new MessageBox(parent, SWT.OK | SWT.ICON_ERROR | SWT.APPLICATION_MODAL);
		dlg.setText(LocaleMessageManager.getInstance().getMessage("$mfkapsys.RestoreFailure"));
		dlg.setMessage(LocaleMessageManager.getInstance().getMessage("$mfkapsys.RestoreFailureMsg"));
		dlg.open();
	}
	
	/**
	 * Unlike the others it uses the information icon, and the same key supplies both title and
	 * text.
	 */
	public static void showRestoreSuccessDialog(Shell parent) {
		MessageBox dlg = new MessageBox(parent, SWT.OK | SWT.ICON_INFORMATION | SWT.APPLICATION_MODAL);
		dlg.setText(LocaleMessageManager.getInstance().getMessage("$mfkapsys.RestoreSuccess"));
		dlg.setMessage(LocaleMessageManager.getInstance().getMessage("$mfkapsys.RestoreSuccess"));
		dlg.open();
	}
	
	/**
	 * Display an error dialog stating that the device could not be found.
	 */
	public static void showDeviceMissingDialog(Shell parent) {
		MessageBox dlg = new MessageBox(parent, SWT.OK | SWT.ICON_ERROR | SWT.APPLICATION_MODAL);
		dlg.setText(LocaleMessageManager.getInstance().getMessage("$ui.Error"));
		dlg.setMessage(LocaleMessageManager.getInstance().getMessage("$mfkapsys.AutoLoginErrorNoDevice"));
		dlg.open();
	}

	/**
	 * Does nothing without a tray object or when the tray lacks the feature; otherwise shows a
	 * balloon naming the device. notifySyncEnded differs only in its message key.
	 */
	public static void notifySyncStarted(SystemTrayNotification trayInfo, IDeviceInstance di) {
		if (trayInfo == null || !trayInfo.hasFeature()) return;
		String[] args = new String[] { di.getLocalizedBaseName() };
		trayInfo.setBallonText(LocaleMessageManager.getInstance().getMessage("$mfkapsys.SyncTrayTitle"), LocaleMessageManager.getInstance().getMessage("$mfkapsys.SyncStartedTrayMsg", args), false);
	}

	public static void notifySyncEnded(SystemTrayNotification trayInfo, IDeviceInstance di) {
		if (trayInfo == null || !trayInfo.hasFeature()) return;
		String[] args = new String[] { di.getLocalizedBaseName() };
		trayInfo.setBallonText(LocaleMessageManager.getInstance().getMessage("$mfkapsys.SyncTrayTitle"), LocaleMessageManager.getInstance().getMessage("$mfkapsys.SyncEndedTrayMsg", args), false);
	}
	
	/**
	 * Multiplier applied to the device's used-space figure to get the total that the zip progress
	 * is measured against.
	 */
	private static final int BYTESIZE = 1024;
	/**
	 * Progress task that zips the device data directory into the given temporary path; failures
	 * and interruptions are recorded on the task so the caller can decide whether to keep the
	 * result.
	 */
	private static class BackupDeviceAbstractProgressTask extends AbstractProgressTask {
		private String archivePathTmp;
		private DeviceInstance di;
		
		public BackupDeviceAbstractProgressTask(String archivePathTmp, DeviceInstance di) {
			this.archivePathTmp = archivePathTmp;
			this.di = di;
		}
		
		@Override
		protected void execute() {
			// Example: total space 5000 and free space 3000 give (5000 - 3000) * 1024 = 2,048,000
			// as the expected size.
			long totalsize = (di.getTotalSpace() - di.getFreeSpace()) * BYTESIZE;
			String dataDir = KapsysNGUtils.getDataDir(di);
			try {							
				FileHelper.createZip(archivePathTmp, dataDir, 2, totalsize, this, true);
				this.progress(1048576, 100L, 4);	// end: closes the progress dialog
			} catch (ExceptionCantCreateZipFile e) {
				this.addException(e);
				this.progress(1048576, 100L, 12);	// jump to the end of progress bar
			} catch (ExceptionInterrupt e) {
				this.addException(e);
				this.progress(1048576, 100L, 12);
			}
		}
	}
	
	/**
	 * Does nothing for a null device or one not ready to synchronize. Otherwise runs the backup
	 * task in a cancellable progress dialog, which returns once the task finishes, and swaps in
	 * the temporary archive only if no exception was recorded.
	 */
	public static void backupDevice(Shell parent, final DeviceInstance di, String archivePath) {
		if (di == null || !di.isReadyToSynchronize()) {
			System.err.println("ERROR backupDevice: deviceInstance is null or not ready to synchronize");
			return;
		}
		
		final String archivePathTmp = archivePath + ".tmp";	// the new archive is written in a temp file,
															// only if there are no errors, we replace the
															// old archive "archivePath" with the new one

		if (FileHelper.fileExist(archivePathTmp)) {
			FileHelper.fileDelete(archivePathTmp);
		}

		BackupDeviceAbstractProgressTask progressTask = new BackupDeviceAbstractProgressTask(archivePathTmp, di);

		// Backup the device
		ProgressDialog dlg = new ProgressDialog(parent, LocaleMessageManager.getInstance().getMessage("$mfkapsys.BackupTitle"), progressTask);
		dlg.setShowDetails("", false);
		dlg.setCentered(true);
		dlg.setAllowCancel(true);
		dlg.open();

		// When an exception was recorded, nothing is deleted or renamed here and the existing
		// archive stays as it was.
		Exception e = progressTask.getLastException();
		if (e == null) {
			// The old archive is deleted first so the rename targets a free path.
			FileHelper.fileDelete(archivePath);
			FileHelper.rename(archivePathTmp, archivePath);
		}
	}

	/**
	 * Recursively writes f into zout, naming entries with the base prefix and turning backslashes
	 * into slashes. totalWritten is a one-element array so the byte count accumulates across
	 * recursive calls, and each chunk reports a percentage of maxsize to the optional progress
	 * task. Any exception is pushed onto MessageStack and ends only the current call.
	 */
	public static void zip(File f, String base, ZipOutputStream zout, long[] totalWritten, long maxsize, AbstractProgressTask progressTask) {
		try	{
			if (!f.isDirectory()) {
		        ZipEntry entry = new ZipEntry((base+f.getName()).replace('\\','/'));
		        zout.putNextEntry(entry);
		        FileInputStream fin = new FileInputStream(f);
		        int read = -1;
		        byte[] buffer = new byte[2048];
		        while ((read = fin.read(buffer, 0, 2048)) != -1) {
		        	totalWritten[0] += read;
		        	zout.write(buffer, 0, read);
				    if (progressTask != null) {								
						// Example: 512 bytes written against a maxsize of 2048 reports (512 /
						// 2048) * 100 = 25, with base plus the file name as the detail text.
						progressTask.progress(base + f.getName(), (long)(((double)totalWritten[0] / (double)maxsize) * 100), 1);
					}
		        }
		        zout.closeEntry();
		        fin.close();
			} else {
				// A directory gets its own entry ending in a separator before its children, whose
				// names are built from this extended prefix.
				String newbase = base + f.getName() + File.separator;
		        ZipEntry entry = new ZipEntry(newbase.replace('\\','/'));
		        zout.putNextEntry(entry);
		        zout.closeEntry();
		        File[] fileList = f.listFiles();
				for (int i = 0; i < fileList.length; i++) {
					// Each child call catches its own exceptions, so a failing file does not stop
					// its siblings.
					zip(fileList[i], newbase, zout, totalWritten, maxsize, progressTask);
				}
			}
		} catch (Exception e) {
			MessageStack.getInstance().addException(e);
		}
	}
		
	/**
	 * Clears the data directory through a non-cancellable removal dialog, then extracts the
	 * archive into it under a second non-cancellable dialog. The restore error box is shown only
	 * when the data directory is missing; extraction errors go to MessageStack and are not
	 * reported here.
	 */
	public static void restoreDevice(Shell parent, final DeviceInstance di, final String archivePath) {
		final String dataDir = KapsysNGUtils.getDataDir(di);
		JavaFile javaFile = new JavaFile(dataDir);
		if (javaFile == null || javaFile.getData().exists() == false) {
			System.err.println("restoreDevice: unable to get handle on datadir");
			showRestoreErrorDialog(parent);
			return;
		}
		
		// The removal dialog is skipped when the directory is empty or its listing is null.
		JavaFile[] filesToRemove = javaFile.listFiles();
		if (filesToRemove != null && filesToRemove.length > 0) {
			RemoveFilesTask removeTask = new RemoveFilesTask(filesToRemove);		
			ProgressDialog removeDlg = new ProgressDialog(parent, LocaleMessageManager.getInstance().getMessage("$ui.RestoreCleanTitle"), removeTask);
			removeDlg.setWindowTrim(SWT.BORDER | SWT.TITLE | SWT.CLOSE);
			removeDlg.setModality(SWT.APPLICATION_MODAL);
			removeDlg.setAllowCancel(false);
			removeDlg.setCentered(true);
			removeDlg.setShowDetails("", false);
			removeDlg.open();
		}

		// Extraction errors are pushed onto MessageStack rather than onto the task, so this method
		// does not inspect them afterwards.
		AbstractProgressTask restoreTask = new AbstractProgressTask() {
			@Override
			protected void execute() {				
		        progress(1048576, 0L, 1);
				try {					
					FileHelper.extractZip(archivePath, KapsysNGUtils.getDataDir(di), this, null);
				    progress(1048576, 100L, 4);
				} catch (ExceptionCantDecompressZipFile e) {
					MessageStack.getInstance().addException(e);
					progress(1048576, 100L, 12);	// jump to the end of progress bar
				}
			}
		};

		ProgressDialog dlg = new ProgressDialog(parent, LocaleMessageManager.getInstance().getMessage("$mfkapsys.RestoreTitle"), restoreTask);
		dlg.setShowDetails("", false);
		dlg.setCentered(true);
		dlg.setAllowCancel(false);
		// Only a title bar is shown and cancel is turned off, so the dialog stays open until the
		// extraction task ends.
		dlg.setWindowTrim(SWT.TITLE);
		dlg.setAntiBounce(false);
		dlg.open();
	}
}
