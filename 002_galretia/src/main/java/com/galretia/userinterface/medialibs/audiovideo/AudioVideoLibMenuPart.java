package com.galretia.userinterface.medialibs.audiovideo;

import com.galretia.userinterface.medialibs.MediaLibMenuPart;

/**
 * Menu of the audio+video library in the main menu bar.
 */
public final class AudioVideoLibMenuPart extends MediaLibMenuPart {

	/**
	 * @param mediaLibUI the library pane
	 */
	public AudioVideoLibMenuPart(AudioVideoLibUI mediaLibUI) {
		super(mediaLibUI);
	}

	/**
	 * {@inheritDoc}
	 */
	protected String getMenuTitle() {
		return "$ui.MediaFiles"; //$NON-NLS-1$
	}
}
