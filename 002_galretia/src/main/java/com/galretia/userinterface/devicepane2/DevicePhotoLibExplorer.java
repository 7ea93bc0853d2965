package com.galretia.userinterface.devicepane2;

import com.galretia.persistentmodel.medialibs.photo.PhotoLibDirectory;
import com.galretia.userinterface.inputplugins.medialibs.photo.PhotoLib;
import com.galretia.userinterface.uimain.MainEditorUI;
import com.galretia.userinterface.util.Skinner;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

 /**
 * <p>
 * Explorateur de la médiathèque photo d'un périphérique.
 * </p>
 * 
  */
public final class DevicePhotoLibExplorer extends DeviceMediaLibExplorer {
                            
	/**
	 * Constructeur de l'explorateur de photos du périphérique.
	 * 
	 * @param topUI
	 *            fenêtre principale
	 * @param deviceUI
	 *            UI du périphérique
	 */
	public DevicePhotoLibExplorer(final MainEditorUI topUI, final DeviceUI2 deviceUI) {
		super(topUI, deviceUI);
	}

	/** {@inheritDoc} */
	public Composite createUI(final Composite parent) {
		// The library data for this explorer lives under the "remotephotolib" directory name.
		PhotoLibDirectory lDirectory = new PhotoLibDirectory("remotephotolib");
        
		PhotoLib mediaLib = new PhotoLib(lDirectory);
		// Must come before mediaLib.createUI and before any inherited method, all of which use the
		// stored library.
		setMediaLib(mediaLib);
		Composite c = new Composite(parent, SWT.NULL); 
		Skinner.getInstance().skinThis("photolib", c);
		// The container fills the parent in both directions.
		c.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		mediaLib.createUI(getDeviceUI(), c);
		return c;
	}            

}
