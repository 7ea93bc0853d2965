package com.galretia.datadispatcher.brand.kapsys.kapmanager;

import com.galretia.datadispatcher.brand.kapsys.KapSettings;

/**
 * Settings of the Kapten device (system/settings/settings.xml on the device):
 * the same store as {@link KapSettings}, whose static methods
 * (readSettings, saveSettings, getNodeList, get/setRegisterStatus,
 * getFirmwareVersion) are reached through this name by the kapmanager code.
 */
public final class KaptenSettings extends KapSettings {

    private KaptenSettings() {
    }
}
