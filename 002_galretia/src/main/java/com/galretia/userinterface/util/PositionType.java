package com.galretia.userinterface.util;

/**
 * Positions of the skinnable parts of the window (favorite pane, toolbar, device summary),
 * read from the skin attributes of the uirepository file.
 */
public final class PositionType {

	/**
	 * Position identifiers. Default is used when the skin does not give a position.
	 */
	public enum PositionID {
		None, Left, Right, Top, Bottom, Topright, Default
	}

	private PositionType() {
	}

	/**
	 * Get the position from its name (case insensitive: none, left, right, top, bottom, topright).
	 * 
	 * @param name position name
	 * @return the position, Default if the name is empty or unknown
	 */
	public static PositionID getId(String name) {
		if (name == null) {
			return PositionID.Default;
		}
		String value = name.trim();
		PositionID[] ids = PositionID.values();
		for (int i = 0; i < ids.length; i++) {
			if (ids[i].name().equalsIgnoreCase(value)) {
				return ids[i];
			}
		}
		return PositionID.Default;
	}
}
