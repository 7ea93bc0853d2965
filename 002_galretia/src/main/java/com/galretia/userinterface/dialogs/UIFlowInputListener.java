package com.galretia.userinterface.dialogs;

import java.util.EventListener;

/**
 * Listener of a flow parameter editor.
 */
public interface UIFlowInputListener extends EventListener {

	/** The value of the parameter changed. */
	void inputChanged(UIFlowInputEvent event);

	/** The input of the parameter was cancelled. */
	void inputCancelled(UIFlowInputEvent event);
}
