package com.galretia.userinterface.events.medialibs;

import java.util.EventListener;

/**
 * Listener of a media library: content added, library scanned.
 */
public interface MediaLibListener extends EventListener {

	/** Medias were added to the library (event.forceBlockingRescan asks for a blocking rescan). */
	void mediaLibContentAdded(MediaLibEvent event);

	/** The library has been scanned. */
	void mediaLibScanned(MediaLibEvent event);
}
