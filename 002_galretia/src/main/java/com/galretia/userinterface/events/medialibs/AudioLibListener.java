package com.galretia.userinterface.events.medialibs;

/**
 * Listener of the audio library.
 */
public interface AudioLibListener extends MediaLibListener {
}
