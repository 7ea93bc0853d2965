package com.galretia.userinterface.util;

import com.galretia.persistentmodel.medias.MediaReference;
import com.galretia.userinterface.models.AbstractProgressTask;

/**
 * Background task finding the album art of a media (embedded image, cache, automatic download).
 * When done (progressDone event), getNewImage() gives the image file found, or null.
 */
public class AlbumArtLoadTask extends AbstractProgressTask {

	private MediaReference mediaReference;
	private String newImage = null;

	/**
	 * @param mediaReference the media whose album art is searched
	 */
	public AlbumArtLoadTask(MediaReference mediaReference) {
		super();
		this.mediaReference = mediaReference;
		setDaemon(true);
		setIndeterminate(true);
	}

	/**
	 * @return true if the search may run (subclasses may refuse)
	 */
	public boolean checkBeforeStart() {
		return true;
	}

	@Override
	protected void execute() {
		if (mediaReference != null && checkBeforeStart() && !wasCanceled()) {
			String path = AlbumArtManager.getInstance().getAlbumArtFile(mediaReference, this, true);
			if (!wasCanceled()) {
				newImage = path;
			}
		}
		if (!wasCanceled()) {
			// done
			progress(getCurrentPhase(), 100, 4);
		}
	}

	/**
	 * @return path of the album art image found, or null
	 */
	public String getNewImage() {
		return newImage;
	}
}
