/*
 * Sets up the shared SystemProperties singleton for the kapmanager product. configure() first sets
 * the product and manufacturer identity, then turns individual features on or off, sets the
 * default file system and code length, and last calls setCustom. Both methods fetch the same
 * singleton, so each value written here is what later readers of SystemProperties see. Calling
 * configure again writes the same values once more.
 */
package com.galretia.configuration.brand.kapsys.kapmanager;

import com.galretia.configuration.IConfigurator;
import com.galretia.utils.SystemProperties;

public final class Configurator implements IConfigurator
{

    //-----------------------------------------------------------------------------------------------------------------
    @Override
    public void configure()
    {
        // Every setter below writes into this one shared instance, not into a local copy.
        SystemProperties sp = SystemProperties.getInstance();

        // phase 1 : change the default properties
        sp.setProductName             ("kapmanager");
        sp.setManufacturer            ("kapsys");
        sp.setManufacturerName        ("Kapsys");
        sp.setProductID               ("kapmanager");
        // Part of phase 1, so it is set together with the identity values above, before any
        // feature flag.
        sp.setForceDeviceManufacturer (true);

        // features
        sp.setFeatureFilterTree            (true);
        sp.setFeatureFilterTreeFolder      (true);
        sp.setFeatureThumbnails            (false);
        sp.setFeaturePlayList              (true);
        sp.setFeatureMediaDetails          (false);
        sp.setFeaturePlayerTab             (false);
        sp.setFeatureCdRip                 (true);
        sp.setFeatureRadioTab              (false);
        sp.setFeatureFavPaneTab            (false);
        sp.setFeatureImageTab              (false);
        sp.setFeatureSyncTarget            (true);
        sp.setFeaturePodcastCustomTags     (true);
        sp.setRegisterRequired             (false);
        sp.setFeatureAddDefaultUserMediaFolders(true);
        sp.setFeatureMultiDisk             (false);
        sp.setFeatureFirmwareUpgrader      (true);
        sp.setfeatureFirmwareUpgraderWebPopup(true);
        sp.setFeatureSystemTrayNotification(true);
        sp.setFeatureAllowUploadMediaLib   (true);
        sp.setFeatureKeepSourceHistory     (false);
        sp.setFeaturePopupOnAutoUpdate     (true);
        // The file system name is passed as a plain string, so it must match whatever spelling the
        // format code expects.
        sp.setDefaultFormatFileSys         ("FAT32");
        sp.setCodeLength                   (4);

        // custom properties
        setCustom();
    }

    //-----------------------------------------------------------------------------------------------------------------

    private void setCustom()
    {
        // custom properties
        SystemProperties sp = SystemProperties.getInstance();
        // Adds one extra key/value pair, keyed SystemXMLKey, to the same singleton that
        // configure() has just filled.
        sp.setCustomProperty          ("SystemXMLKey",
                                       "SYSTEM_XML_KEY_PLACEHOLDER");
    }

}
