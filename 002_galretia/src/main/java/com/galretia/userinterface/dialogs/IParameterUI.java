package com.galretia.userinterface.dialogs;

import com.galretia.interfaces.IInputParameter;

/**
 * Editor of an input parameter of a flow (text, podcast, RSS feed...), created by class name
 * from the parameter UI repository.
 */
public interface IParameterUI {

	/** Set the parameter edited (and show its default value). */
	void setParameter(IInputParameter parameter);

	/** @return the parameter edited */
	IInputParameter getParameter();

	/** Add a listener of the changes of the value. */
	void addFlowInputListener(UIFlowInputListener listener);

	/** @return true if the editor must run autoRun() when shown (e.g. open a chooser) */
	boolean isAutoRun();

	/** Run the automatic input (e.g. open the chooser dialog). */
	void autoRun();

	/** @return a title suggested from the value, or null */
	String getDefaultTitle();

	/** @return the value as text */
	String getText();

	/** Set the value as text. */
	void setText(String text);

	/** Send the current value to the listeners. */
	void sendEvent();
}
