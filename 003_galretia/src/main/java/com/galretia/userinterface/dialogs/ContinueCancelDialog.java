package com.galretia.userinterface.dialogs;

import com.galretia.userinterface.util.Skinner;
import com.galretia.userinterface.util.UIUtil;
import com.galretia.utils.LocaleMessageManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog with Continue and Cancel buttons
 * Extends the native SWT Dialog class
 */

public class ContinueCancelDialog extends Dialog
{
	/**
	 * Spacing between the elements of the dialog
	 */
	protected static final int ELEMVSPACING = 10;
	
	/**
	 * SWT Shell
	 */
	private Shell shell;
	
	/**
	 * Margin around the dialog
	 */
	public static final int MARGIN = 8;

	/**
	 * Char to flag a field as containning an error
	 */
	private static final String FLAGERRORPREFIX = "*";

	/**
	 * Backup property of the foreground color of a label
	 */
	private static final String FGCOLORBACK = "BACKUPFGCOLOR";


	/**
	 * Dialog Title
	 */
	private String title;
	
	/**
	 * Continue Button
	 */
	private Button continueButton;
	
	/**
	 * Cancel Button
	 */
	private Button cancelButton;
	
	/**
	 * Button that was clicked (constants in SWT)
	 */
	private int buttonClicked = SWT.CANCEL;

	/**
	 * Should the pack command be used to resize the window
	 */
	private boolean bPack = true;

	/**
	 * Width of the dialog when pack is not used
	 */
	private int dialogWidth;

	/**
	 * Height of the dialog when pack is not used
	 */
	private int dialogHeight;
	
	/**
	 * Modality of the dialog (constants in SWT)
	 */
	private int modality = SWT.APPLICATION_MODAL;
	
	/**
	 * Window trim of the dialog (constants in SWT)
	 */
	private int windowTrim = SWT.DIALOG_TRIM;

	/**
	 * Should the dialog be created on the display instead of the parent shell
	 */
	private boolean rootWindow = false;
	
	/**
	 * Should the window be centered
	 */
	private boolean centered = false;

	/**
	 * Text to be displayed
	 */
	private String text = "";
	
	/**
	 * Label Use to display the text
	 */
	private Label textLabel;

    /**
     * Design ID for the dialog, defaults to "dialog"
     */
    private String skinnerId = "dialog";
	
	/**
	 * Default constructor
	 * @param shell parent Shell
	 * @param title dialog title
	 */
	public ContinueCancelDialog(Shell shell, String title)
	{
		// The parent shell is stored as the dialog shell until open() builds the real one; setSize
		// relies on this to tell whether the window exists yet.
		super(shell, SWT.NONE);
		this.title = title;
		this.shell = shell;
	}

    /**
     * Default constructor
     * @param shell parent Shell
     * @param title dialog title
     * @param skinnerId design identifier to use
     */
    public ContinueCancelDialog(Shell shell, String title, String skinnerId)
    {
        super(shell, SWT.NONE);
        this.title = title;
        this.shell = shell;
        this.skinnerId=skinnerId;
    }
    
	/**
	 * Set the title of the dialog
	 * @param title the title to set
	 */
	public final void setTitle(String title)
	{
		// Read only by open(), so a new title shows on the next open and not on a window already
		// showing.
		this.title = title;
	}
	
	/**
	 * To be called to use the dialog
	 * @return button clicked (SWT constant)
	 * @see org.eclipse.swt.widgets.Dialog#open()
	 */
	public final int open()
	{
		if (!rootWindow) {
			// RESIZE is always added, whatever trim and modality were set.
			shell = new Shell(getParent(), (windowTrim | modality | SWT.RESIZE));
		} else {
			// With rootWindow the shell belongs to the display rather than to the parent window.
			shell = new Shell(getParent().getDisplay(), (windowTrim | modality | SWT.RESIZE));
		}
		Skinner.getInstance().skinThis(skinnerId, shell);
		UIUtil.setShellIcon(shell);
		shell.setText(title);
		createDialogButtons(shell);
		// An explicit size from setSize replaces the packed size. It must come before centering,
		// which uses the final bounds.
		if (!bPack) shell.setSize(dialogWidth, dialogHeight);

		if (centered) {
			//Center the dialog
			Rectangle parentLoc = getParent().getBounds();
			Rectangle rect = shell.getBounds();
			// Centers on the parent. For example, parent x=100 and width 800 with dialog width 300
			// give x = 250 + 100 = 350. A dialog wider than the parent gets an x left of the
			// parent's edge.
			int x = (parentLoc.width - rect.width) / 2 + parentLoc.x;
			int y = (parentLoc.height - rect.height) / 2 + parentLoc.y;
			shell.setLocation(new Point(x, y));
		}
		
		shell.open();

		Display display = getParent().getDisplay();
		// Blocks until a button handler or the window trim disposes the shell. Closing from the
		// trim keeps the value last set, which starts as SWT.CANCEL.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}

		return buttonClicked;
	}
	
	/**
	 * Set the size of the dialog
	 * @param width Width value in pixels
	 * @param height Height value in pixels
	 */
	protected final void setSize(int width, int height)
	{
		bPack=false;
		dialogWidth = width;
		dialogHeight = height;
		
		// Before open() the field still holds the parent, so the size is only recorded here and
		// applied in open().
		if (shell != getParent()) shell.setSize(width, height);
	}
	
	/**
	 * Return the continue button
	 * @return the OK SWT button
	 */
	protected final Button getOkButton()
	{
		return continueButton;
	}
	
	/**
	 * Set the button that has been clicked by the user
	 * @param buttonClicked ID of the button 
	 */
	protected final void setAction(int buttonClicked)
	{
		this.buttonClicked = buttonClicked;
	}

	/**
	 * Close the dialog, should be used ONLY in listener for ok and closing
	 */
	protected final void close() 
	{
		// Guards against disposing twice when a handler runs after the window is already gone.
		if (!shell.isDisposed()) {
			shell.dispose();
		}
	}

	/**
	 * OK / cancel buttons
	 * @param shell window to lay out the buttons
	 */
	private void createDialogButtons(Shell shell) 
	{
		// Despite its name this composite holds the dialog content; the buttons go in
		// rightButtonComposite.
		Composite buttonComposite = new Composite(shell, SWT.NONE);       
		Skinner.getInstance().skinThis(null,buttonComposite);
		Composite rightButtonComposite = new Composite(shell, SWT.None);
		Skinner.getInstance().skinThis(null, rightButtonComposite);
		// FillLayout gives both buttons the same size, 10 pixels apart.
		FillLayout layout = new FillLayout();
		layout.spacing = ELEMVSPACING;
		rightButtonComposite.setLayout(layout);

		/* Set up buttons panel at the bottom*/
		continueButton = new Button(rightButtonComposite, SWT.PUSH);
		Skinner.getInstance().skinThis(null, continueButton);
		continueButton.setText(LocaleMessageManager.getInstance().getMessage("$ui.Continue"));
		cancelButton = new Button(rightButtonComposite, SWT.PUSH);
		Skinner.getInstance().skinThis(null, cancelButton);
		cancelButton.setText(LocaleMessageManager.getInstance().getMessage("$ui.Cancel"));

		//Set listener to close window if cancelButton button is pushed
		cancelButton.addSelectionListener(new SelectionListener(){
			public void widgetSelected(SelectionEvent e) 
			{
				setAction(SWT.CANCEL);
				close();
			}
			
			public void widgetDefaultSelected(SelectionEvent e) {
				// not used
			}
		});

		//Set listener to close window if continueButton button is pushed
		continueButton.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e) 
			{
				setAction(SWT.OK);
				close();
			}
		});
		

		/* Oganize the main (dialog sepecific) and button composites in the dialog shell
		 * rightButtonComposite in the bottom right corner
		 * buttonComposite fills the rest
		 */
		FormLayout formLayout = new FormLayout();
		formLayout.marginWidth = MARGIN;
		formLayout.marginHeight = MARGIN;
		shell.setLayout(formLayout);
		
		FormData fData = new FormData();
		fData.top = new FormAttachment(0, 0);
		fData.left = new FormAttachment(0, 0);
		fData.right = new FormAttachment(100, 0);
		// Content ends MARGIN pixels above the button row.
		fData.bottom = new FormAttachment(rightButtonComposite, -MARGIN);
		buttonComposite.setLayoutData(fData);
		
		fData = new FormData();
		// Only right and bottom are attached, so the button row keeps its natural size in the
		// bottom-right corner.
		fData.right = new FormAttachment(100, 0);
		fData.bottom = new FormAttachment(100, 0);
		rightButtonComposite.setLayoutData(fData);

		//Set focus on the continue button by default
		shell.setDefaultButton(continueButton);

		// Content is created after the layouts are set and before pack, so the packed size
		// includes the text.
		createDialog(buttonComposite);

		if (bPack)	shell.pack();
		else shell.layout();
	}
	
	/**
	 * Get the shell for the dialog
	 * @return SWT window
	 */
	protected final Shell getShell()
	{
		return shell;
	}
	
	/**
	 * Lay out the text label in the main composite
	 * @param composite to fill
	 */
	private void createDialog(Composite composite) 
    {
    	Skinner.getInstance().skinThis("dialog.",composite.getShell());
    	Skinner.getInstance().skinThis(null,composite);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 1;
		gridLayout.verticalSpacing = ELEMVSPACING;
		composite.setLayout(gridLayout);
		
		textLabel = new Label(composite,SWT.None);
		Skinner.getInstance().skinThis(null,textLabel);
		GridData gridData = new GridData(SWT.LEFT, SWT.TOP, true, true);
		textLabel.setLayoutData(gridData);
		// The text is copied once here, so setText after open() does not update the label.
		textLabel.setText(text);
    }

	/**
	 * Get the cancel SWT button
	 * @return the cancel button
	 */
    public final Button getCancelButton()
	{
		return cancelButton;
	}

    /**
     * Get the modality of the dialog
     * @return the modality
     */
    public final int getModality()
    {
        return modality;
    }

    /**
     * Set the modality of the dialog
     * @param modality the modality to set
     */
    public final void setModality(int modality)
    {
        this.modality = modality;
    }

    /**
     * Get the windowTrim of the dialog
     * @return the windowTrim
     */
    public final int getWindowTrim()
    {
        return windowTrim;
    }

    /**
     * Set the windowTrim of the dialog
     * @param windowTrim the windowTrim to set
     */
    public final void setWindowTrim(int windowTrim)
    {
        this.windowTrim = windowTrim;
    }

    /**
     * @return the rootWindow
     */
    public final boolean isTopWindow()
    {
        return rootWindow;
    }

    /**
     * @param rootWindow the rootWindow to set
     */
    public final void setRootWindow(boolean rootWindow)
    {
        this.rootWindow = rootWindow;
    }

    /**
     * @param centered the centered to set
     */
    public final void setCentered(boolean centered)
    {
        this.centered = centered;
    }

    /**
     * Method to signal an error and set a label to red
     * @param label label to flag as having an error 
     * @param errorOn is the error flagged on
     */
    public final void flagErrorLabel(final Label label, boolean errorOn) 
    {
		// Null or disposed labels are ignored. The "*" prefix doubles as the flag, so repeated
		// calls with the same state change nothing.
		if (label!=null && !label.isDisposed()) {
			if (errorOn) {
				if (!label.getText().startsWith(FLAGERRORPREFIX)) {
					label.setText(FLAGERRORPREFIX+label.getText());
					// The original color is kept on the label itself under FGCOLORBACK and
					// restored when the flag is cleared.
					label.setData(FGCOLORBACK, label.getForeground());
					// Display.getCurrent() is null off the UI thread, so this must run on it.
					label.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_RED));
					label.pack();
				}
			} else {
				if (label.getText().startsWith(FLAGERRORPREFIX)) {
					label.setText(label.getText().substring(FLAGERRORPREFIX.length()));
					// A label whose text began with "*" without being flagged here has no stored
					// color, and the value read is null.
					label.setForeground((Color)label.getData(FGCOLORBACK));
					label.pack();
				}
			}
		}
    }

	/**
	 * Change the central message to display
	 * @param text to display
	 */
	public final void setText(String text)
	{
		this.text = text;
	}
	
}
