/*
 * Brands the application as MP-Manager by writing fixed values into the shared SystemProperties
 * singleton: product and manufacturer identity, media-catcher-only mode, the tabs and features to
 * turn off or on, and FAT32 as the default format file system.
 */
package com.galretia.configuration.brand.mpman.mpmanager;

import com.galretia.configuration.IConfigurator;
import com.galretia.utils.SystemProperties;

/**
 * User interface common settings
 * 
 */
public final class Configurator implements IConfigurator {

    public void configure() {
        SystemProperties systemProperties = SystemProperties.getInstance();
        
        // The expiration period is stored as the string "5" under a custom key, not through a
        // typed setter, so anything reading it must parse it.
        systemProperties.setCustomProperty("RegExpirationDays", "5");
        systemProperties.setProductName("MP-Manager");
        systemProperties.setManufacturer("mpman");
        systemProperties.setManufacturerName("MPMAN");
        systemProperties.setProductID("mpmanager");
        
        // False here, whereas the Plus configuration sets it to true.
        systemProperties.setForceDeviceManufacturer(false);
        
        systemProperties.setMediaCatcherOnly(true);
        systemProperties.setFeatureFavPaneTab(false);
        systemProperties.setFeatureImageTab(false);
        systemProperties.setFeaturePodcastsTab(false);
        systemProperties.setFeatureRSSTab(false);
        systemProperties.setFeatureWalletTab(false);
        systemProperties.setFeatureFirmwareUpgrader(true);
        systemProperties.setFeatureCdRip(true);
        systemProperties.setCodeLength(4);
        systemProperties.setFeatureSearchSwitchable(true);
        systemProperties.setFeatureMultiDisk(true);
        systemProperties.setDefaultFormatFileSys("FAT32");
    }
}
