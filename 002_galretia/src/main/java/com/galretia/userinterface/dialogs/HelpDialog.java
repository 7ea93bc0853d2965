package com.galretia.userinterface.dialogs;

import com.galretia.exceptions.ExceptionCantOpenBrowser;
import com.galretia.userinterface.util.UIUtil;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Shows a help document (PDF) with the program the desktop associates with it,
 * else with the web browser.
 */
public class HelpDialog extends Dialog {

	private String helpURL = null;

	public HelpDialog(Shell parent) {
		super(parent, SWT.NONE);
	}

	/**
	 * @param helpURL path of the help document
	 */
	public void setHelpURL(String helpURL) {
		this.helpURL = helpURL;
	}

	/**
	 * Open the document.
	 * 
	 * @return SWT.OK if it could be shown, else SWT.CANCEL
	 */
	public int open() {
		if (helpURL == null) {
			return SWT.CANCEL;
		}
		if (Program.launch(helpURL)) {
			return SWT.OK;
		}
		String url = helpURL;
		if (url.indexOf("://") < 0) {
			url = new File(helpURL).toURI().toString();
		}
		try {
			UIUtil.openBrowser(url);
			return SWT.OK;
		} catch (ExceptionCantOpenBrowser e) {
			new MessageInfoDialog(getParent(), e.getMessageInfo()).showDialog();
			return SWT.CANCEL;
		}
	}
}
