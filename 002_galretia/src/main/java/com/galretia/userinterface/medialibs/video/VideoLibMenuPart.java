package com.galretia.userinterface.medialibs.video;

import com.galretia.userinterface.medialibs.MediaLibMenuPart;

/**
 * Menu of the video library in the main menu bar.
 */
public final class VideoLibMenuPart extends MediaLibMenuPart {

	/**
	 * @param mediaLibUI the library pane
	 */
	public VideoLibMenuPart(VideoLibUI mediaLibUI) {
		super(mediaLibUI);
	}

	/**
	 * {@inheritDoc}
	 */
	protected String getMenuTitle() {
		return "$ui.Video"; //$NON-NLS-1$
	}
}
