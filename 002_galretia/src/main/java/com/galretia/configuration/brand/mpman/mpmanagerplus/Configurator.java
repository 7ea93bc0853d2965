/*
 * Brands the application as MP-Manager Plus: configure writes product identity and feature
 * switches into the shared SystemProperties singleton, then sets up registration. RegisterManager
 * gets its registration type and UserInfo gets its checker, and setCustom stores extra key
 * strings, one of them built from the CPU ID through the OS extension. All of this is process-wide
 * state, so the last configurator to run decides the values.
 */
package com.galretia.configuration.brand.mpman.mpmanagerplus;

import com.galretia.configuration.IConfigurator;
import com.galretia.persistentmodel.UserInfo;
import com.galretia.userinterface.register.RegisterManager;
import com.galretia.utils.SystemProperties;

/**
 * User interface common settings
 * 
 */
public final class Configurator implements IConfigurator {

    public void configure() {
        SystemProperties systemProperties = SystemProperties.getInstance();
        
        systemProperties.setProductName("MP-Manager Plus");
        systemProperties.setManufacturer("mpman");
        systemProperties.setManufacturerName("MPMAN");
        systemProperties.setProductID("mpmanagerplus");

        systemProperties.setForceDeviceManufacturer(true);
        
        systemProperties.setFeatureFavPaneTab(false);
        systemProperties.setFeatureImageTab( true );
        systemProperties.setFeatureFirmwareUpgrader(true);
        systemProperties.setFeatureFilterTree(true);
        systemProperties.setFeatureFilterTreeFolder(true);
        systemProperties.setFeatureCdRip(true);
        systemProperties.setFeatureThumbnails(true);
        systemProperties.setFeatureMediaDetails(true);
        systemProperties.setFeaturePlayList(true);
        systemProperties.setFeatureOtherMediaPlayer(true);
        systemProperties.setFeatureSearchSwitchable(true);
        systemProperties.setFeaturePlayerTab( true );

        systemProperties.setFeatureMultiDisk(true);
        
        systemProperties.setFeatureJobQueue(false);

        systemProperties.setDefaultFormatFileSys("FAT32");

        systemProperties.setFeaturePodcastsDisplayAdvanced(true);
        
        systemProperties.setFeatureAllowPodcastStat(true);

        systemProperties.setFeatureAddDefaultUserMediaFolders( true );

        systemProperties.setFeatureBackgroundMediaLibScan( true );

        // The registration type is set before the checker is fetched in the next statements, and a
        // workflow class name is stored for later lookup by its fully qualified name.
        RegisterManager.getInstance().setRegType( 1 );
        systemProperties.setCustomProperty(
                "RegWorkflowClass",
                "com.galretia.userinterface.brand.mpman.BuyWorkflowMPManPlus" );
        
        // UserInfo keeps the checker that RegisterManager returns at this point, after the
        // registration type above has been set.
        UserInfo.setRegChecker(RegisterManager.getInstance().getRegChecker());
        setCustom();
    }
    
    /**
     * Stores two key strings, each built by concatenating literals. The second key and the
     * CPU-derived key are stored only when an OS extension is present, so on a platform without
     * one, RegMagic and SystemXMLKey stay unset.
     */
    private void setCustom() {
        SystemProperties.getInstance().setCustomProperty(
                "PoddirXMLKey",
                "PKEY" +
                "PART" +
                "HOLD" +
                "ER01" );
        
        String key = "MKEY" +
                "PART" +
                "HOLD" +
                "ER02";
        
        if(SystemProperties.getInstance().getOsExtension() != null)
        {
                SystemProperties.getInstance().setCustomProperty("RegMagic",key);
                // Keeps the first eight characters of the CPU ID, so getCPUID() must return at
                // least eight characters; a shorter or null value throws here.
                String fourKey = SystemProperties.getInstance().getOsExtension().getCPUID().substring(0, 8);
                SystemProperties.getInstance().setCustomProperty("SystemXMLKey", "MKEYPART"+fourKey);
        }
    }
}
