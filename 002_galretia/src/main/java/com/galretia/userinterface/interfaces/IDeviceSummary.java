package com.galretia.userinterface.interfaces;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/**
 * Summary pane of the current device (brand implementation created by BrandElementFactory):
 * device image, versions, space, eject and firmware upgrade buttons.
 */
public interface IDeviceSummary {

	/** Build the summary in the parent composite. */
	void createUI(Composite parent);

	/** Create the eject button spanning gridSpan columns. */
	void createEjectButton(Composite parent, int gridSpan);

	/** Create the firmware upgrade button spanning gridSpan columns. */
	void createFirmwareUpgradeButton(Composite parent, int gridSpan);

	Button getEjectButton();

	Button getFirmwareUpgradeButton();

	Composite getGroupSummary();

	Composite getDlnaComp();

	Composite getSpaceComp();

	void showSerialNumberLabel();

	void hideSerialNumberLabel();

	void showEphemerideVersionLabel();

	void hideEphemerideVersionLabel();

	void showRadarVersionLabel();

	void hideRadarVersionLabel();

	void updateFirmwareVersion(String version);

	void updateOSVersion(String version);

	void updateMapVersion(String version);

	void updateSerialNumber(String serialNumber);

	void updateEphemerideVersion(String version);

	void updateRadarVersion(String version);

	/** Draw the summary again for the current device. */
	void redrawSummary();

	/** Draw the summary again showing this serial number. */
	void redrawSummary(String serialNumber);

	/**
	 * Ask the user whether the media server sharing the device may be stopped.
	 * 
	 * @return true if it may be stopped (or none runs)
	 */
	boolean warnStopDLNAServer();

	/** Stop the media server sharing the device. */
	void stopDLNAServer();

	/** Update the values (space, state) of the summary. */
	void updateSummary();

	void changeLanguage();
}
