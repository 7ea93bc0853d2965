package com.galretia.userinterface.dialogs;

import java.util.EventObject;

/**
 * Event of a flow parameter editor: 0 = value changed, 1 = input cancelled.
 */
public class UIFlowInputEvent extends EventObject {

	private static final long serialVersionUID = -4410218575190623475L;

	/** The value changed */
	public static final int CHANGED = 0;
	/** The input was cancelled */
	public static final int CANCELLED = 1;

	private int type;

	public UIFlowInputEvent(Object source, int type) {
		super(source);
		this.type = type;
	}

	public int getType() {
		return type;
	}
}
