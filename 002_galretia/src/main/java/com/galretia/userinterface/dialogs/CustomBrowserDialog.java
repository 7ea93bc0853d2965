package com.galretia.userinterface.dialogs;

import com.galretia.userinterface.util.Skinner;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.MessageStack;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog showing a message above a web page (information about an update, a firmware...)
 * with OK / Cancel: open() returns SWT.OK to continue.
 */
public class CustomBrowserDialog extends OKCancelDialog {

	private static final int WIDTH = 700;
	private static final int HEIGHT = 550;

	private String url;
	private String message = null;

	/**
	 * @param shell parent shell
	 * @param title dialog title
	 * @param url page shown under the message (may be null)
	 */
	public CustomBrowserDialog(Shell shell, String title, String url) {
		super(shell, title);
		this.url = url;
	}

	/**
	 * @param message text shown above the page
	 */
	public void setMessage(String message) {
		this.message = message;
	}

	@Override
	protected void createDialog(Composite comp) {
		comp.setLayout(new GridLayout(1, false));

		if (message != null) {
			Label label = new Label(comp, SWT.WRAP);
			Skinner.getInstance().skinThis(".label", label);
			label.setText(message);
			label.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		}

		if (url != null && url.length() > 0) {
			try {
				Browser browser = new Browser(comp, SWT.BORDER);
				browser.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
				browser.setUrl(url);
			} catch (SWTError e) {
				// no embedded browser: a link opens the page in the desktop browser
				MessageStack.getInstance().addText("CustomBrowserDialog: " + e.getMessage());
				Link link = new Link(comp, SWT.NONE);
				Skinner.getInstance().skinThis(".link", link);
				link.setText("<a>" + url + "</a>");
				link.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, true));
				link.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent event) {
						Program.launch(url);
					}
				});
			}
			setSize(WIDTH, HEIGHT);
		}

		getOkButton().setText(LocaleMessageManager.getInstance().getMessage("$ui.Continue"));
		getOkButton().addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				setAction(SWT.OK);
				close();
			}
		});
		setAction(SWT.CANCEL);
	}
}
