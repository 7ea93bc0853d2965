package com.galretia.userinterface.medialibs.photo;

import com.galretia.userinterface.medialibs.MediaLibMenuPart;

/**
 * Menu of the photo library in the main menu bar.
 */
public final class PhotoLibMenuPart extends MediaLibMenuPart {

	/**
	 * @param mediaLibUI the library pane
	 */
	public PhotoLibMenuPart(PhotoLibUI mediaLibUI) {
		super(mediaLibUI);
	}

	/**
	 * {@inheritDoc}
	 */
	protected String getMenuTitle() {
		return "$ui.Image"; //$NON-NLS-1$
	}
}
