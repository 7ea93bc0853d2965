package com.galretia.userinterface.medialibs.audio;

import com.galretia.userinterface.medialibs.MediaLibMenuPart;

/**
 * Menu of the audio library in the main menu bar.
 */
public final class AudioLibMenuPart extends MediaLibMenuPart {

	/**
	 * @param mediaLibUI the library pane
	 */
	public AudioLibMenuPart(AudioLibUI mediaLibUI) {
		super(mediaLibUI);
	}

	/**
	 * {@inheritDoc}
	 */
	protected String getMenuTitle() {
		return "$ui.Audio"; //$NON-NLS-1$
	}
}
