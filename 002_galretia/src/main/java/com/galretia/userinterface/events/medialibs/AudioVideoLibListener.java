package com.galretia.userinterface.events.medialibs;

/**
 * Listener of the audio and video library.
 */
public interface AudioVideoLibListener extends MediaLibListener {
}
