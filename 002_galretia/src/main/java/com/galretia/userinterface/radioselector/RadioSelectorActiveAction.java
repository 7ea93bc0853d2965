package com.galretia.userinterface.radioselector;

import com.galretia.userinterface.uimain.AbstractActiveAction;
import com.galretia.userinterface.uimain.MainPane;

/** Action button for the radio selector. */
public final class RadioSelectorActiveAction extends AbstractActiveAction {
	
	/** Whether the properties action is enabled. */
	private boolean propertiesEnabled = false;

	/** Constructor. */
	public RadioSelectorActiveAction(MainPane inBy) {
		super(inBy);
		// Search is always enabled for this tab. Properties start disabled until
		// RadioSelectorUI.selectionChange sets them.
		setSearchEnabled(true);
	}

	/**
	 * @return the propertiesEnabled
	 */
	public boolean isPropertiesEnabled() {
		return propertiesEnabled;
	}

	/**
	 * @param propertiesEnabled the propertiesEnabled to set
	 */
	public void setPropertiesEnabled(boolean propertiesEnabled) {
		// RadioSelectorUI sets this to true only when exactly one radio is selected and the radio
		// list has focus.
		this.propertiesEnabled = propertiesEnabled;
	}
}
