package com.galretia.userinterface.interfaces;

/**
 * Dialog with several buttons whose workflow buttons (backward, forward, cancel, terminate)
 * can be allowed or forbidden.
 */
public interface IMultiButtonDialog {

	void allowBackward();

	void allowForward();

	void allowCancel();

	void allowTerminate();

	void forbiddenBackward();

	void forbiddenForward();

	void forbiddenCancel();

	void forbiddenTerminate();
}
