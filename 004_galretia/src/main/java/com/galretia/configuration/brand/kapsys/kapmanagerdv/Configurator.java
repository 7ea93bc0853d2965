/*
 * Sets up the kapmanagerdv brand: configure() writes the language lists into
 * LocaleMessageManager's static fields, then fills the shared SystemProperties singleton with
 * product identity, feature switches, a FAT32 default format and a code length, and finally
 * setCustom() adds one custom property. Every value lands in shared state, so code that reads
 * these settings later sees this brand's choices.
 */
package com.galretia.configuration.brand.kapsys.kapmanagerdv;

import com.galretia.configuration.IConfigurator;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.SystemProperties;

public final class Configurator implements IConfigurator{

	public void configure() {
		// Set the localized languages available
		LocaleMessageManager.LANG_CODES =new String[] {"ar","cs","da","de","en","es","fr","it","nl","no","pt","sv","tr"};
        // LANG_NAMES must stay index-aligned with LANG_CODES: both hold 13 entries, so "ar" pairs
        // with "$ui.Arabic" and "tr" with "$ui.Turkish".
        LocaleMessageManager.LANG_NAMES =new String[] {"$ui.Arabic","$ui.Czech","$ui.Danish","$ui.German","$ui.English","$ui.Spanish","$ui.French","$ui.Italian","$ui.Dutch","$ui.Norwegian","$ui.Portugese","$ui.Swedish","$ui.Turkish"};				
		
		SystemProperties props = SystemProperties.getInstance();
		props.setProductName("Kapmanager MOBILITY");
		props.setManufacturer("kapsys");
		props.setManufacturerName("Kapsys");	
		props.setProductID("kapmanagerdv");
		props.setForceDeviceManufacturer (true);
				
		// features
		props.setFeatureFilterTree (false);
		props.setFeatureFilterTreeFolder (false);
		props.setFeatureThumbnails (false);		
		props.setFeaturePlayList (false);
		props.setFeatureMediaDetails (false);
		props.setFeaturePlayerTab (false);
		props.setFeatureCdRip (false);
		props.setFeatureRadioTab (false);
		props.setFeatureFavPaneTab (false);		
		props.setFeatureImageTab(false);
		props.setFeatureSyncTarget(false);
		props.setFeaturePodcastCustomTags(false);		
		props.setRegisterRequired(false);		
		props.setFeatureAddDefaultUserMediaFolders(false);
		props.setFeatureMultiDisk(false);
		props.setFeatureFirmwareUpgrader(true);
		props.setfeatureFirmwareUpgraderWebPopup(true);
		props.setFeatureSystemTrayNotification(true);
		props.setFeatureAllowUploadMediaLib(false);
		props.setFeatureKeepSourceHistory(false);
		props.setFeaturePopupOnAutoUpdate(true);
		props.setFeaturePodcastsTab(false);
		props.setMediaCatcherOnly(true);
		props.setFeatureMediaTab(false);
		// Default format file system
		props.setDefaultFormatFileSys("FAT32");
		// Code length
		props.setCodeLength(4);
		
		// Runs last, after the product settings, and fetches the same singleton again.
		setCustom();
	}
	
	private void setCustom() {
		SystemProperties props = SystemProperties.getInstance();
		// The value is built by joining four literal pieces and stored under the "SystemXMLKey"
		// custom property.
		String key="oif";
		key += "^\u00f9df";
		key += "=^)^";
		key+="\u00e2df*";
		props.setCustomProperty("SystemXMLKey", key);
	}
}
