package com.galretia.userinterface.events.medialibs;

/**
 * Listener of the photo library.
 */
public interface PhotoLibListener extends MediaLibListener {
}
