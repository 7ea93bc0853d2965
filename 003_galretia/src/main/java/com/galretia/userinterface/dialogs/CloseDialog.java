package com.galretia.userinterface.dialogs;

import com.galretia.userinterface.util.Skinner;
import com.galretia.userinterface.util.UIUtil;
import com.galretia.utils.LocaleMessageManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Abstract class used to build a dialog with a simple close button. For an
 * easier to use modal dialog, please consider to use {@link ModalDialog}
 * abstract class.
 * 
 * @see ModalDialog
 */
public abstract class CloseDialog extends Dialog
{
	/** Dialog shell */
	private Shell shell;
	/** The margin used by the class ... recomended use */
	public final static int MARGIN = 8;
	/** The title */
	private String title;

	/** Button Close */
	private Button closeButton;

	/** Button clicked */
	private int buttonClicked = SWT.YES;

	/**
	 * Stays true until setSize is called. createDialogButtons then calls layout instead of pack,
	 * so the size that was set is kept.
	 */
	private boolean bPack = true;

	/** Save modality infos to create the Shell correctly */
	private int modality = SWT.APPLICATION_MODAL;

	/** Save windowTrim infos to create the Shell correctly */
	private int windowTrim = SWT.DIALOG_TRIM;

	/** Save rootWindow infos to create the Shell correctly */
	private boolean rootWindow = false;

	/**
	 * We want to center the dialog ?<BR>
	 * Default is <code>false</code>...<BR>
	 * Value is required BEFORE the <CODE>open</CODE>
	 */
	private boolean centered = false;

	/** Skinner ID used for display */
	private String skinnerId = "dialog";

	/** RESIZABLE style */
	private boolean resizable = true;

	/**
	 * Constructor
	 * 
	 * @param parent
	 *            The parent shell.
	 * @param title
	 *            The dialog title
	 */
	public CloseDialog(Shell parent, String title)
	{
		super(parent, SWT.NONE);
		this.title = title;
	}

	/**
	 * Constructor
	 * 
	 * @param parent
	 *            The parent shell.
	 * @param title
	 *            The dialog title
	 * @param skinnerId
	 *            The skinner id to be used
	 */
	public CloseDialog(Shell parent, String title, String skinnerId)
	{
		super(parent, SWT.NONE);
		this.title = title;
		this.skinnerId = skinnerId;
	}

	/**
	 * Set the title
	 * 
	 * @param title
	 *            the title
	 */
	public final void setTitle(String title)
	{
		this.title = title;
	}

	/**
	 * Blocks until the shell is disposed and then returns buttonClicked, which starts as SWT.YES.
	 * Modality, trim, root window, resizable and centering must be set before this call.
	 */
	public final int open()
	{
		if (!rootWindow)
		{
			// A root window is parented to the display rather than the parent shell, so it is not
			// owned by that shell.
			shell = new Shell(getParent(), modality | windowTrim | (resizable ? SWT.RESIZE : SWT.NONE));
		}
		else
		{
			shell = new Shell(getParent().getDisplay(), modality | windowTrim | (resizable ? SWT.RESIZE : SWT.NONE));
		}
		Skinner.getInstance().skinThis(skinnerId, shell);

		UIUtil.setShellIcon(shell);
		shell.setText(title);

		createDialogButtons(shell);

		shell.addShellListener(new ShellAdapter()
		{
			@Override
			public void shellClosed(ShellEvent e)
			{
				// The subclass hook runs before the default close handling.
				CloseDialog.this.specificClose(e);
				super.shellClosed(e);
			}
		});

		// Centering comes after createDialogButtons has sized the shell, so its final bounds are
		// used. Example: parent x=100, width=800, dialog width=300 gives x = (800 - 300) / 2 + 100
		// = 350.
		if (centered)
		{
			// Center the dialog nearest parent shell
			Rectangle ptrect = getParent().getBounds();
			Rectangle modrect = shell.getBounds();
			int x = (ptrect.width - modrect.width) / 2 + ptrect.x;
			int y = (ptrect.height - modrect.height) / 2 + ptrect.y;
			shell.setLocation(new Point(x, y));
		}

		shell.open();

		Display display = getParent().getDisplay();
		// Runs the event loop here so open() does not return while the dialog is showing.
		while (!shell.isDisposed())
		{
			if (!display.readAndDispatch())
				display.sleep();
		}

		return buttonClicked;
	}

	/**
	 * Sets the dialog size (useful to override the pack automatic sizing).
	 * 
	 * @param width
	 *            The wanted width
	 * @param height
	 *            The wanted height
	 */
	protected void setSize(int width, int height)
	{
		// The shell only exists once open() has started, so call this from createDialog. It cannot
		// be called before open().
		bPack = false;
		shell.setSize(width, height);
	}

	/**
	 * Return the close button.
	 * 
	 * @return the close button
	 */
	public final Button getCloseButton()
	{
		return closeButton;
	}

	/**
	 * Close the dialog.
	 */
	protected final void close()
	{
		try
		{
			// Does nothing if the shell was never created or is already disposed.
			if (shell != null && !shell.isDisposed())
			{
				shell.close();
			}
		}
		catch (Exception e)
		{
			if (shell != null && !shell.isDisposed())
			{
				shell.close();
			}
		}
	}

	/**
	 * Specific close action
	 * 
	 * @param e
	 *            the {@link ShellEvent} object
	 */
	protected abstract void specificClose(ShellEvent e);

	/**
	 * Creates the dialog close button
	 * 
	 * @param s
	 *            The shell for the dialog
	 */
	private void createDialogButtons(final Shell s)
	{
		/* Creates main layout for dialog */
		/* Content composite */

		Composite fillspace = new Composite(s, SWT.NONE);
		Skinner.getInstance().skinThis(null, fillspace);

		Composite buttons = new Composite(s, SWT.NONE);
		Skinner.getInstance().skinThis(null, buttons);

		FillLayout buttonFillLayout = new FillLayout();
		// Gap between buttons: MARGIN + 2 = 10 pixels.
		buttonFillLayout.spacing = MARGIN + 2;
		buttons.setLayout(buttonFillLayout);

		closeButton = new Button(buttons, SWT.PUSH);
		Skinner.getInstance().skinThis(null, closeButton);
		closeButton.setText(LocaleMessageManager.getInstance().getMessage("$ui.Close"));
		closeButton.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				close();
			}
		});

		/* Main layout */
		FormLayout formlayout = new FormLayout();
		formlayout.marginWidth = MARGIN;
		formlayout.marginHeight = MARGIN;
		s.setLayout(formlayout);

		/* Top content layout form */
		FormData fill = new FormData();
		fill.top = new FormAttachment(0);
		fill.left = new FormAttachment(0);
		fill.right = new FormAttachment(100);
		// Content fills the shell above the button bar, with a MARGIN gap between them. The button
		// bar is pinned to the bottom-right corner.
		fill.bottom = new FormAttachment(buttons, -MARGIN);
		fillspace.setLayoutData(fill);

		/* Bottom button bar layout form */
		FormData fd = new FormData();
		fd.right = new FormAttachment(100);
		fd.bottom = new FormAttachment(100);
		buttons.setLayoutData(fd);

		// Pressing Enter triggers the close button unless a subclass sets another default.
		s.setDefaultButton(closeButton);

		// Content is created after the layout is set and before sizing, so pack includes it.
		createDialog(fillspace);

		if (bPack)
		{
			s.pack();
		}
		else
		{
			s.layout();
		}

		// Called after sizing and before the shell is opened.
		dialogCreated();
	}

	/**
	 * Returns the shell for the modal dialog
	 * 
	 * @return The shell for the dialog
	 */
	protected final Shell getShell()
	{
		return shell;
	}

	/**
	 * This method is called after buttons creation to give a chance to the
	 * implementation to create the specific contents of the dialog.
	 * 
	 * @param dialogcontent
	 *            The shell for the dialog
	 */
	protected abstract void createDialog(Composite dialogcontent);

	/**
	 * This method is called after the creation of the dialog to give to the
	 * implementation a chance to load data for example.
	 */
	protected abstract void dialogCreated();

	/**
	 * @return The modality.
	 */
	public final int getModality()
	{
		return modality;
	}

	/**
	 * @param modality
	 *            Sets the modality to use (note : with {@link SWT#MODELESS}
	 *            as modality the application will not die if the dialog is
	 *            not closed)
	 */
	public final void setModality(int modality)
	{
		this.modality = modality;
	}

	/**
	 * @return Returns the windowTrim.
	 */
	public final int getWindowTrim()
	{
		return windowTrim;
	}

	/**
	 * @param windowTrim
	 *            The windowTrim to set.
	 */
	public final void setWindowTrim(int windowTrim)
	{
		this.windowTrim = windowTrim;
	}

	/**
	 * @return Returns the rootWindow.
	 */
	public final boolean isRootWindow()
	{
		return rootWindow;
	}

	/**
	 * @param rootWindow
	 *            The rootWindow to set.
	 */
	public final void setRootWindow(boolean rootWindow)
	{
		this.rootWindow = rootWindow;
	}

	/**
	 * Sets if the windows is centered or not<br>
	 * Default is <code>false</code>
	 * 
	 * @param centered
	 *            The value
	 */
	public final void setCentered(boolean centered)
	{
		this.centered = centered;
	}

	/**
	 * @return Returns the resizable.
	 */
	public final boolean isResizable()
	{
		return resizable;
	}

	/**
	 * @param resizable
	 *            Sets the resizable style
	 */
	public final void setResizable(boolean resizable)
	{
		this.resizable = resizable;
	}
}
