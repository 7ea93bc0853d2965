/*
 * Contract that a firmware upgrader implements for one device. It detects newer versions and gives
 * the remote and local folders, file names, md5s and messages. It also copies the firmware onto
 * the device, cleans up, and can run device-specific steps from the main UI.
 */
package com.galretia.datadispatcher.FirmwareUpgrader;

import com.galretia.exceptions.ExceptionCantUpgradeFirmware;
import com.galretia.interfaces.ProgressIndicator;
import com.galretia.persistentmodel.DeviceInstance;
import com.galretia.userinterface.uimain.MainEditorUI;

import java.util.Vector;

public interface IFirmwareUpgrader {

  public void setDevice(DeviceInstance device);

  /**
   * In the shown implementation, forceCheck limits the answer to critical newer versions, and this
   * call also records the target version that later calls depend on.
   */
  public boolean firmwareNeedsUpgrade(final String firmwareInfo, boolean forceCheck);

  public void upgradeFirmware(ProgressIndicator indicator, final String localFolder) throws ExceptionCantUpgradeFirmware;

  public void cleanLocalFolder();

  public boolean firmwareDetailsIsSupported();

  public String[] getFirmwareDetails();

  public String getCurrentFirmwareVersion();

  public boolean allowCancel();

  public String getFirmwareVersionTarget();

  public Vector<String> getFirmwareVersions();

  public String getRemoteFolder();

  public String getLocalFolder();

  public String getFirmwareFileName(String currentFirmwareVersion);

  public String getSuccessMessage();

  public String getConfirmMessage();

  public String getInfosURL();

  public String getDeviceId();

  public String getFirmwareFileMd5(String version);

  public boolean needsConfirm();

  public String getErrorFilePath();

  public void cleanDestFolder();

  public boolean isLastStepIndeterminate();

  public String getSupportUrl();

  public String getSendDataUrl();

  public boolean checkFactoryReset();

  /**
   * Do some device specific stuff.
   * 
   * @param topUI
   */
  public boolean specificStuff(MainEditorUI topUI);

}
