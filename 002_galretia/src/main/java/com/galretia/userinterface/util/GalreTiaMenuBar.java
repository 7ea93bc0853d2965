package com.galretia.userinterface.util;

/**
 * Marker of the main menu bar of the application.
 */
public interface GalreTiaMenuBar {
}
