package com.galretia.userinterface.events.medialibs;

/**
 * Listener of the video library.
 */
public interface VideoLibListener extends MediaLibListener {
}
