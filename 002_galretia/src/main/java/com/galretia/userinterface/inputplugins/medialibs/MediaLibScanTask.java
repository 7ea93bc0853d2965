package com.galretia.userinterface.inputplugins.medialibs;

import com.galretia.persistentmodel.medialibs.MediaLibDirectory;
import com.galretia.userinterface.models.AbstractProgressTask;

/**
 * Task scanning the folders of a media library: new medias are added, vanished ones
 * removed, changed ones read again. It reports the counting and scanning progress and
 * a final done event; it is run in a progress dialog or in background.
 */
public final class MediaLibScanTask extends AbstractProgressTask {

	/** The media library directory to scan */
	private MediaLibDirectory mediaDir;

	/**
	 * @param mediaDir the media library directory to scan
	 */
	public MediaLibScanTask(MediaLibDirectory mediaDir) {
		super();
		this.mediaDir = mediaDir;
	}

	/**
	 * Scan all the folders of the library.
	 */
	protected void execute() {
		mediaDir.scanAll(this);
	}
}
