/*
 * Builds the device-side audio library view by creating an audio library over the directory named
 * remoteaudiolib and placing its UI in a new skinned composite.
 */
package com.galretia.userinterface.devicepane2;

import com.galretia.persistentmodel.medialibs.audio.AudioLibDirectory;
import com.galretia.userinterface.inputplugins.medialibs.audio.AudioLib;
import com.galretia.userinterface.uimain.MainEditorUI;
import com.galretia.userinterface.util.Skinner;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

public final class DeviceAudioLibExplorer extends DeviceMediaLibExplorer
{
	public DeviceAudioLibExplorer(MainEditorUI topUI, DeviceUI2 deviceUI)
	{
		super(topUI,deviceUI);

	}

	public Composite createUI(Composite parent)
	{
		AudioLibDirectory  libDir = new AudioLibDirectory("remoteaudiolib");
		AudioLib audioLib = new AudioLib( libDir );

		// The library is registered with the parent explorer before its UI is built.
		setMediaLib (audioLib);
		Composite audioLibPane = new Composite( parent, SWT.NONE);

		Skinner.getInstance().skinThis("audiolib", audioLibPane);
		// The pane fills and grabs space in both directions, which needs the parent to use a
		// GridLayout.
		audioLibPane.setLayoutData( new GridData( SWT.FILL, SWT.FILL, true, true ) );
		audioLib.createUI(getDeviceUI(), audioLibPane );
		return audioLibPane;

	}
}
