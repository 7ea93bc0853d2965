package com.galretia.userinterface.dialogs;

import com.galretia.utils.MessageStack;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog showing a web page (url) or an HTML text (setHtmlCode) in an embedded browser,
 * with a Close button. Without an embedded browser the page opens in the desktop browser.
 */
public class BrowserDialog extends CloseDialog {

	private static final int WIDTH = 800;
	private static final int HEIGHT = 600;

	private String url;
	private String htmlCode = null;

	/**
	 * @param parent parent shell
	 * @param title dialog title
	 * @param url page to show, or null when setHtmlCode is used
	 */
	public BrowserDialog(Shell parent, String title, String url) {
		super(parent, title);
		this.url = url;
	}

	/**
	 * @param htmlCode HTML text shown instead of the url
	 */
	public void setHtmlCode(String htmlCode) {
		this.htmlCode = htmlCode;
	}

	@Override
	protected void createDialog(Composite comp) {
		comp.setLayout(new FillLayout());
		try {
			Browser browser = new Browser(comp, SWT.NONE);
			if (htmlCode != null) {
				browser.setText(htmlCode);
			} else if (url != null) {
				browser.setUrl(url);
			}
		} catch (SWTError e) {
			// no embedded browser on this system
			MessageStack.getInstance().addText("BrowserDialog: " + e.getMessage());
			Text text = new Text(comp, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);
			if (htmlCode != null) {
				text.setText(htmlCode);
			} else if (url != null) {
				text.setText(url);
				Program.launch(url);
			}
		}
		setSize(WIDTH, HEIGHT);
	}

	@Override
	protected void dialogCreated() {
	}

	@Override
	protected void specificClose(ShellEvent e) {
	}
}
