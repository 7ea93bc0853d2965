package com.galretia.userinterface.util;

import java.util.Vector;

/**
 * Registry of the menu extensions (filled by the configuration at startup).
 */
public final class MenuExtension {

	private static MenuExtension instance = null;

	private Vector<IMenuExtension> extensions = new Vector<IMenuExtension>();

	private MenuExtension() {
	}

	public static synchronized MenuExtension getInstance() {
		if (instance == null) {
			instance = new MenuExtension();
		}
		return instance;
	}

	/**
	 * Register a new extension.
	 * 
	 * @param extension the extension
	 */
	public void registerExtension(IMenuExtension extension) {
		if (extension != null && !extensions.contains(extension)) {
			extensions.add(extension);
		}
	}

	/**
	 * @return the registered extensions
	 */
	public Vector<IMenuExtension> getExtensions() {
		return extensions;
	}
}
