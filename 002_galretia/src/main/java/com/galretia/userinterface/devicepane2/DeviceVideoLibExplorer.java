package com.galretia.userinterface.devicepane2;

import com.galretia.persistentmodel.medialibs.video.VideoLibDirectory;
import com.galretia.userinterface.inputplugins.medialibs.video.VideoLib;
import com.galretia.userinterface.uimain.MainEditorUI;
import com.galretia.userinterface.util.Skinner;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

 /**
 * <p>
 * Explorateur de la médiathèque vidéo d'un périphérique.
 * </p>
 */
public final class DeviceVideoLibExplorer extends DeviceMediaLibExplorer {
	/**
	 * Constructeur de l'explorateur de vidéos du périphérique.
	 * 
	 * @param tUI
	 *            fenêtre principale
	 * @param dUI
	 *            UI du périphérique
	 */
	public DeviceVideoLibExplorer(final MainEditorUI tUI, final DeviceUI2 dUI) {
		super(tUI, dUI);
	}

	/** {@inheritDoc} */
	public Composite createUI(final Composite parent) {
		// The library data for this explorer lives under the "remotevideolib" directory name.
		VideoLibDirectory lDirectory = new VideoLibDirectory("remotevideolib");
        
		VideoLib mediaLib = new VideoLib(lDirectory);
		// Must come before mediaLib.createUI and before any inherited method, all of which use the
		// stored library.
		setMediaLib(mediaLib);
		Composite c = new Composite(parent, SWT.NULL); 
		Skinner.getInstance().skinThis("videolib", c);
		c.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		mediaLib.createUI(getDeviceUI(), c);
		return c;
	}            
   
}
