package com.galretia.configuration.brand.kapsys.kapmanagerng;

import com.galretia.configuration.IConfigurator;
import com.galretia.utils.SystemProperties;

/**
 * Kapmanager NG (QUICKCFG_IDS=KAPSYSNG): the device tab of the Kapten NG, whose summary
 * (userinterface.brand.kapsys.kapmanagerng.DeviceSummary) saves and restores the device.
 */
public final class Configurator implements IConfigurator
{

    //-----------------------------------------------------------------------------------------------------------------
    @Override
    public void configure()
    {
        SystemProperties sp = SystemProperties.getInstance();

        // phase 1 : change the default properties
        sp.setProductName             ("Kapmanager NG");
        sp.setManufacturer            ("kapsys");
        sp.setManufacturerName        ("Kapsys");
        sp.setProductID               ("kapmanagerng");
        sp.setForceDeviceManufacturer (true);

        // features
        sp.setRegisterRequired             (false);
        sp.setMediaCatcherOnly             (true);
        sp.setFeatureFirmwareUpgrader      (true);
        sp.setfeatureFirmwareUpgraderWebPopup(true);
        sp.setFeatureSystemTrayNotification(true);
        sp.setDefaultFormatFileSys         ("FAT32");

        // custom properties
        sp.setCustomProperty          ("SystemXMLKey",
                                       "SYSTEM_XML_KEY_PLACEHOLDER");
    }

}
