package com.galretia.userinterface.dialogs;

import com.galretia.exceptions.ExceptionCantOpenBrowser;
import com.galretia.persistentmodel.UserInfo;
import com.galretia.userinterface.MainSWTUI;
import com.galretia.userinterface.register.RegisterManager;
import com.galretia.userinterface.register.RegisterWorkflow;
import com.galretia.userinterface.uimain.MainEditorUI;
import com.galretia.userinterface.util.Skinner;
import com.galretia.userinterface.util.UIUtil;
import com.galretia.utils.Brand;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.SystemProperties;
import com.galretia.version.Version;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog to display informations about the application. Creation is done
 * through the {@link ModalDialog} abstract class.
 * 
 * @see ModalDialog
 */
public final class AboutDialog extends ModalDialog
{
	/**
	 * Vertical spacing between each composite element
	 */
	private final static int ELEMVSPACING = 10; // Vertical spacing between
	// elements
	/** The main UI */
	private MainEditorUI parentUI;
	/** <code>true</code> if user is registered, <code>false</code> if not */
	private boolean registered = false;

	/**
	 * Constructor
	 * 
	 * @param parent
	 *            Parent shell
	 * @param ui
	 *            Main UI
	 */
	public AboutDialog(Shell parent, MainEditorUI ui)
	{
		// The title comes from a static method because nothing on the instance may run before the
		// superclass constructor.
		super(parent, getDialogTitle(), "dialog.about"); //$NON-NLS-1$

		parentUI = ui;
		// Captured once here; addRegisterInfos reads it when the content is built, and the success
		// callback later overwrites it.
		registered = RegisterManager.getInstance().isUserRegistered();
		setCentered(true);
	}

	/**
	 * Get the localized title of the dialog
	 * 
	 * @return The localized title of the dialog
	 */
	public static String getDialogTitle()
	{
		String title = SystemProperties.getInstance().getProductName();
		// The product name is passed as the single argument of the localized About title.
		String producttitle = LocaleMessageManager.getInstance().getMessage("$ui.AboutDialog", new String[] { title }); //$NON-NLS-1$
		return producttitle;
	}

	private void createCopyrightLink(Composite dialogcontent)
	{
		/* About text link */
		Label copyrigth = new Label(dialogcontent, SWT.NONE);
		Skinner.getInstance().skinThis(".copyright", copyrigth); //$NON-NLS-1$
		copyrigth.setText(LocaleMessageManager.getInstance().getMessage("$ui.Copyright")); //$NON-NLS-1$

		Link linkcopyright = new Link(dialogcontent, SWT.NONE);
		Skinner.getInstance().skinThis(".link", linkcopyright); //$NON-NLS-1$

		// The link is chosen by a case-insensitive brand-name match: the first brand shows its
		// configured site URL as both target and text, the second a fixed address, and any other
		// brand a default address.
		if (Brand.getInstance().getName().equalsIgnoreCase("djix"))
		{
			String url = Brand.getInstance().getSiteURL();
			linkcopyright.setText("<A href=\"" + url + "\">" + url + "</A>."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
		else if (Brand.getInstance().getName().equalsIgnoreCase("dmailer"))
		{
			linkcopyright.setText("<A href=\"http://www.vendor-two.example\">www.vendor-two.example</A>."); //$NON-NLS-1$
		}
		else
		{
			linkcopyright.setText("<A href=\"http://www.vendor-one.example\">www.vendor-one.example</A>."); //$NON-NLS-1$
		}
		// For a Link selection, SWT puts the clicked anchor's href in the event text, so the URL
		// written above is what opens.
		linkcopyright.addListener(SWT.Selection, new Listener()
		{

			public void handleEvent(Event e)
			{
				try
				{
					UIUtil.openBrowser(e.text);
				}
				catch (ExceptionCantOpenBrowser e1)
				{
					// A browser failure is shown to the user in a message dialog on this dialog's
					// shell instead of being thrown out of the listener.
					MessageInfoDialog mid = new MessageInfoDialog(dialogcontent.getShell(), e1.getMessageInfo());
					mid.showDialog();
				}

			}
		});
	}

	private void createAboutLogo(Composite parent)
	{
		/* About logo */

		int style = SWT.NONE;
		// SWT styles are fixed when a widget is constructed, so the skinner's bits for the logo
		// are asked for and OR'd in before the Label exists.
		int hint = Skinner.getInstance().getStyleBits(".logo", parent, SWT.BORDER); //$NON-NLS-1$
		style = style | hint;

		Label image = new Label(parent, style);
		Skinner.getInstance().skinThis(".logo", image); //$NON-NLS-1$
		image.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false));

		// The image name is built from the lower-cased product ID, so an ID of "XY" gives
		// "300-about-xy.png"; without an ID it falls back to "300-about-galretia.png".
		String logofile = "300-about-"; //$NON-NLS-1$
		if (SystemProperties.getInstance().getProductID() != null)
		{
			logofile = logofile + SystemProperties.getInstance().getProductID().toLowerCase();
		}
		else
		{
			logofile = logofile + "galretia"; //$NON-NLS-1$
		}
		logofile = logofile + ".png"; //$NON-NLS-1$
		image.setImage(UIUtil.getIcon(parent.getDisplay(), logofile));
	}

	@Override
	protected void createDialog(final Composite dialogcontent)
	{
		// One column stacks every element vertically, ELEMVSPACING pixels apart, in the order they
		// are created below.
		GridLayout gridlayout = new GridLayout();
		gridlayout.numColumns = 1;
		gridlayout.verticalSpacing = ELEMVSPACING;
		dialogcontent.setLayout(gridlayout);

		createCopyrightLink(dialogcontent);

		createAboutLogo(dialogcontent);

		/* Application Version Info */
		String version;
		// If the Version class cannot be loaded, the dialog still opens, with an empty version
		// after the label.
		try
		{
			version = Version.VERSION;
		}
		catch (NoClassDefFoundError e)
		{
			version = ""; //$NON-NLS-1$
		}

		Link applicationverinfo = new Link(dialogcontent, SWT.NONE);
		Skinner.getInstance().skinThis(null, applicationverinfo);
		String versiontext = LocaleMessageManager.getInstance().getMessage("$ui.Version") + " " + version; //$NON-NLS-1$ //$NON-NLS-2$
		// The read-me anchor has no href, and the listener is on the whole Link, so any selection
		// in it opens the read-me rather than a browser.
		if (MainSWTUI.isShowReadMe(false))
		{
			versiontext = versiontext + " (<A>" + LocaleMessageManager.getInstance().getMessage("$ui.ReadMeLink") + "</A>)"; //$NON-NLS-1$ //$NON-NLS-2$
			applicationverinfo.addListener(SWT.Selection, new Listener()
			{

				public void handleEvent(Event event)
				{
					MainSWTUI.showReadMe(getShell());
				}

			});
		}
		applicationverinfo.setText(versiontext);

		// Registration section, when registration is required
		if (SystemProperties.getInstance().isRegisterRequired())
		{
			addRegisterInfos(dialogcontent);
		}
		Composite separator = new Composite(dialogcontent, SWT.NONE);
		Skinner.getInstance().skinThis(null, separator);
		// The button holder takes the leftover space and sits at its bottom right, so License and
		// OK end up in the dialog's lower right corner, below any registration rows.
		GridData gdata = new GridData(SWT.RIGHT, SWT.BOTTOM, true, true, 1, 1);
		separator.setLayoutData(gdata);

		/*
		 * Small layout for separator in order to make some space between
		 * register button and ok button
		 */

		FillLayout fillLayout = new FillLayout();
		// FillLayout gives both buttons the same size, with 10 pixels between them.
		fillLayout.spacing = 10;
		separator.setLayout(fillLayout);

		final Button license = new Button(separator, SWT.PUSH);
		Skinner.getInstance().skinThis(null, license);
		license.setText(LocaleMessageManager.getInstance().getMessage("$ui.License")); //$NON-NLS-1$
		license.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				LicenseDialog licensedial = new LicenseDialog(dialogcontent.getShell());
				licensedial.open();
			}
		});

		Button okbutton = new Button(separator, SWT.PUSH);
		Skinner.getInstance().skinThis(null, okbutton);
		okbutton.setText(LocaleMessageManager.getInstance().getMessage("$ui.OK")); //$NON-NLS-1$
		okbutton.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				close();
			}
		});
	}

	/**
	 * Adds the registration status label and, unless the user is registered with type 1, a button
	 * that starts the registration workflow; the label text is set last, after the button.
	 */
	private void addRegisterInfos(Composite parent)
	{
		/* Registration status */
		final Label licenseText = new Label(parent, SWT.NONE);
		Skinner.getInstance().skinThis(null, licenseText);

		/* Change registration button (registration type 1 is evaluation) */
		if (!registered || (RegisterManager.getInstance().getRegType() != 1))
		{
			// Reached when the user is not registered, or is registered with any registration type
			// other than 1.
			final Button registerButton = new Button(parent, SWT.PUSH);
			Skinner.getInstance().skinThis(null, registerButton);
			registerButton.addSelectionListener(new SelectionAdapter()
			{
				@Override
				public void widgetSelected(SelectionEvent e)
				{
					// A new workflow is made on every click, and its success callback rereads the
					// registration state before touching the widgets.
					RegisterWorkflow workflow = RegisterManager.getInstance().newRegisterWorkflow();

					workflow.setExecOnSuccess(new Runnable()
					{
						public void run()
						{
							// The user has successfully registered, update
							// window
							registered = RegisterManager.getInstance().isUserRegistered();
							if (registered)
							{
								UserInfo ui = UserInfo.newFromQueryString(RegisterManager.getInstance().getUserInfo());

								String licenseTextStr =
										LocaleMessageManager.getInstance().getMessage("$ui.ProdReg", new String[] { ui.getFirstName(), ui.getLastName() }); //$NON-NLS-1$

								// Changes the register button message
								registerButton.setText(LocaleMessageManager.getInstance().getMessage("$ui.ChangeRegistration")); //$NON-NLS-1$
								licenseText.setText(licenseTextStr);
								// Both widgets are repacked so the new, possibly longer texts fit,
								// and changeLanguage is then called on the main UI's menu bar.
								registerButton.pack(true);
								licenseText.pack(true);

								parentUI.getMenuBar().changeLanguage();
							}
						}
					});

					workflow.execute(getShell(), parentUI.getAllRepo(), true);
				}
			});

			// Registered users see the change-registration text, unregistered type-1 users the buy
			// text, and other unregistered users the register text.
			String buttonMessage = LocaleMessageManager.getInstance().getMessage("$ui.ChangeRegistration"); //$NON-NLS-1$
			if (!registered)
			{
				if (RegisterManager.getInstance().getRegType() == 1)
				{
					buttonMessage = LocaleMessageManager.getInstance().getMessage("$ui.buy_button");
				}
				else
				{
					buttonMessage = LocaleMessageManager.getInstance().getMessage("$ui.Register"); //$NON-NLS-1$
				}
			}
			registerButton.setText(buttonMessage);
		}

		// Update registration status text
		String licenseTextStr = null;
		if (registered)
		{
			// It may be an evaluating version
			UserInfo ui = UserInfo.newFromQueryString(RegisterManager.getInstance().getUserInfo());

			String[] infos = new String[2];
			infos[0] = ui.getFirstName();
			infos[1] = ui.getLastName();
			// When both names are null or empty, the email becomes the second argument and the
			// first is empty; for example, no names and an email E give ["", E].
			if ((ui.getFirstName() == null || ui.getFirstName().length() == 0) && (ui.getLastName() == null || ui.getLastName().length() == 0))
			{
				infos[0] = ""; //$NON-NLS-1$
				infos[1] = ui.getEmail();
			}

			licenseTextStr = LocaleMessageManager.getInstance().getMessage("$ui.ProdReg", infos); //$NON-NLS-1$

		}
		else
		{
			if (RegisterManager.getInstance().getRegType() == 1)
			{
				// Evaluating version
				licenseTextStr = LocaleMessageManager.getInstance().getMessage("$ui.NotRegisteredEvaluation"); //$NON-NLS-1$
			}
			else
			{
				// Not registered version
				licenseTextStr = LocaleMessageManager.getInstance().getMessage("$ui.NotRegistered"); //$NON-NLS-1$
			}
		}
		// The status label is filled only now, after any button, so its first text reflects the
		// state captured in the constructor.
		licenseText.setText(licenseTextStr);
	}
}
