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
 * OK / Cancel / Details dialog showing a text,
 * the details button action is set with setDetailsSelectionListener
 */

public class OkCancelDetailsDialog extends Dialog
{
	
	/**Vertical spacing between elements*/		
	protected final static int ELEMVSPACING = 10;
	/**The shell this dialog is relative to*/		
	private Shell shell;
	/**Margin*/		
	public final static int MARGIN = 8;
	/**Error flag prefix*/
	private final static String FLAGERRORPREFIX = "*";
	/**Error flag color backup prefix*/
	private final static String FGCOLORBACK="BACKUPFGCOLOR";
	/**The dialog title*/	
	private String title;
	/**The OK button*/
	private Button okButton;
	/**The cancel button*/
	private Button cancelButton;
	/**the details button*/
	private Button detailsButton;
	/**The button that was clicked to close the dialog*/
	private int buttonClicked = SWT.CANCEL;
	/** shall we pack() or not ? Well some subclass will set this to false*/
	private boolean bPack = true;
	/**The modality of this dialog, application modal by default*/
	private int modality = SWT.APPLICATION_MODAL;
	/**the way the dialog is "trimmed" at the OS level*/
	private int windowTrim = SWT.DIALOG_TRIM;
	/**tells if this Dialog is must be the TopWindow in the application*/
	private boolean topWindow = false;
	/** flag indicating whether to open the dialog centered over parent */
	private boolean centered = false;
	/** details buttons action */
	private SelectionAdapter detailsAdapter = null;
	/** text */
	private String text = "";
	/** label showing the text */
	private Label textLabel;
	/**
	 * OkCancelDetailsDialog is a standalone copy of the OK/Cancel frame with a fixed text label
	 * and a Details button. It is not a subclass of OKCancelDialog.
	 */
	private String skinnerId = "dialog";
	
	/**
	 * @param shell the shell this dialog is relative to.
	 * @param title the title of the dialog box.
	 */
	public OkCancelDetailsDialog (Shell shell, String title)	
	{
		super(shell, 0);
		this.title = title;
		this.shell = shell;
	}
	
	/**
	 * @param shell the shell this dialog is relative to.
	 * @param title the title of the dialog box.
	 */
	public OkCancelDetailsDialog (Shell shell, String title, String skinnerId)	
	{
		// Until open() runs, the shell field holds the parent shell, so getShell() and setSize()
		// act on the parent before then.
		super(shell, 0);
		this.title = title;
		this.shell = shell;
		this.skinnerId=skinnerId;
	}
	
	/**
	 * update the title dialog box
	 * @param title string
	 */
	public final void setTitle(String title)
	{	
		this.title = title;
	}
		
	/**
	 * open the dialog and wait for the result.
	 */
	public final int open()
	{
		Display display;
		// SWT.RESIZE is always added here, so this dialog is always resizable.
		if(!topWindow)
			shell = new Shell (getParent(), modality | windowTrim | SWT.RESIZE);  
		else
			shell = new Shell (getParent().getDisplay(), modality | windowTrim | SWT.RESIZE); 
		
		Skinner.getInstance().skinThis(skinnerId, shell);
		UIUtil.setShellIcon(shell);
		shell.setText(title);
		
		//create buttons
		createDialogButtons(shell);		
		
		// Centering uses the size fixed by pack() or setSize() in createDialogButtons(), so it
		// must come after that call.
		if (centered)
		{
			//center the dialog box
			Rectangle parentRect = getParent().getBounds();
			Rectangle shellRect = shell.getBounds();
			int x = parentRect.x + (parentRect.width - shellRect.width)/2;
			int y = parentRect.y + (parentRect.height - shellRect.height)/2;
			shell.setLocation(new Point(x, y));
		}
		//open the Dialog
		shell.open();
		// The loop ends when close() or the title bar disposes the shell. buttonClicked defaults
		// to SWT.CANCEL, so closing by the title bar returns CANCEL.
		display = getParent().getDisplay();
		//while the dialog is not disposed, go on with the current thread execution
		while (!shell.isDisposed())
		{
			if (!display.readAndDispatch())
			{	
				display.sleep();
			}
		}
		//return the button clicked
		return buttonClicked;
	}
		
	/**
	 * allows to manually set the size of the dialog. this disables pack()
	 */
	protected final void setSize(int x, int y)
	{
		// bPack is read right after createDialog() in createDialogButtons(), so this only keeps
		// its size when called before that check.
		bPack = false;
		shell.setSize(x, y);
	}
	
	/**
	 * @return the OK button
	 */	
	protected final Button getOkButton()
	{
		return okButton;
	}
	
	/**
	 * @return the Details button
	 */
	public final Button getDetailsButton()
	{
		return detailsButton;
	}
	
	/**
	 * Based on the button that has been pressed, set the return of the open()
	 * of a dialog
	 * @param r        the value to return when open() returns
	 */
	protected final void setAction(int r)
	{
		buttonClicked = r;
	}
	/**
	 * Close the dialog
	 */
	protected final void close()
	{
		// The guard makes repeated close() calls harmless.
		if (!shell.isDisposed())
			shell.dispose();
	}
	
	
	/**
	 * Creates the dialog box renderer
	 * @param shell where to render the dialog
	 */
	private void createDialogButtons(final Shell shell)
	{
		//create a composite for band
		Composite bandComposite = new Composite(shell, SWT.NONE);
		Skinner.getInstance().skinThis(null, bandComposite);
				
		//FillLayout for buttons
		Composite buttonC = new Composite(shell, SWT.NONE);	
		Skinner.getInstance().skinThis(null, buttonC);
			
		FillLayout fl = new FillLayout();
		fl.spacing = 10;
		buttonC.setLayout(fl);
		
		okButton = new Button(buttonC, SWT.PUSH);
		Skinner.getInstance().skinThis(null, okButton);
		okButton.setText(LocaleMessageManager.getInstance().getMessage("$ui.OK"));
		
		//Cancel Button
		cancelButton = new Button(buttonC, SWT.PUSH);
		Skinner.getInstance().skinThis(null, cancelButton);
		cancelButton.setText(LocaleMessageManager.getInstance().getMessage("$ui.Cancel"));
		
		//details button
		detailsButton = new Button(buttonC, SWT.PUSH);
		Skinner.getInstance().skinThis(null, detailsButton);
		detailsButton.setText(LocaleMessageManager.getInstance().getMessage("$ui.Details"));
		// The adapter is attached only while the buttons are built, so
		// setDetailsSelectionListener() must be called before open(). Details never closes the
		// dialog or changes the returned value.
		if (detailsAdapter != null)
			detailsButton.addSelectionListener(detailsAdapter);
		
		cancelButton.addSelectionListener(new SelectionListener() {     
			public void widgetSelected(SelectionEvent arg0)				
			{ setAction(SWT.CANCEL); close(); }
			public void widgetDefaultSelected(SelectionEvent arg0)				{}
		});
		
		// OK stores SWT.OK before disposing, so open() returns OK.
		okButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				setAction(SWT.OK); 
				close();
			}
		});
	
		//put the buttons at the bottom of the shell, and the band attached to it in the remaining area
		FormLayout layout = new FormLayout();
		layout.marginWidth = MARGIN;
		layout.marginHeight =  MARGIN;
		shell.setLayout(layout);
		
		FormData fd = new FormData();
		fd.top = new FormAttachment(0,0);
		fd.left = new FormAttachment(0,0);
		fd.right = new FormAttachment(100,0);
		// The text band ends MARGIN pixels above the button row and fills the rest of the shell.
		fd.bottom = new FormAttachment(buttonC, -MARGIN);
		bandComposite.setLayoutData(fd);
		
		// The button row is attached only right and bottom, so it stays at its natural size in the
		// bottom-right corner.
		fd = new FormData();
		fd.right = new FormAttachment(100,0);
		fd.bottom = new FormAttachment(100,0);
		buttonC.setLayoutData(fd);

		//set the default button for the shell
		shell.setDefaultButton(okButton);
				
		//create the dialog
		createDialog(bandComposite);
		
		//pack - adjust the size depending on compoenents
		if ( bPack )
			shell.pack();
		else
			shell.layout();
	}
	
	/**
	 * @return the shell the dialog is relative to
	 */
	protected final Shell getShell ()
	{
		return shell;
	}
	
	/**
	 * Builds the dialog content: a label showing the text
	 * @param bandComposite where to render the dialog
	 */
	private void createDialog(Composite bandComposite)
	{
		// The shell is skinned again here with "dialog." after open() already applied skinnerId.
		Skinner.getInstance().skinThis("dialog.", bandComposite.getShell());
		Skinner.getInstance().skinThis(null,bandComposite);
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		layout.verticalSpacing = ELEMVSPACING;
		bandComposite.setLayout(layout);
		
		textLabel = new Label(bandComposite, SWT.NONE);
		Skinner.getInstance().skinThis(null, textLabel);
		// The label is left- and top-aligned and grabs the spare space in both directions.
		GridData data = new GridData(SWT.LEFT, SWT.UP, true, true);
		textLabel.setLayoutData(data);
		// The text is read only while building, so setText() must be called before open() to be
		// shown.
		textLabel.setText(text);
	}
	
	/**
	 * @return the Cancel button
	 */
	public final Button getCancelButton()
	{
		return cancelButton;
	}
	/**
	 * @return the modality of this dialog
	 */
	public final int getModality()
	{
		return modality;
	}
	/**
	 * set the modality for this dialog
	 */
	public final void setModality(int modality)
	{
		this.modality = modality;
	}
	/**
	 * @return the window trim of this dialog
	 */
	public final int getWindowTrim()
	{
		return windowTrim;
	}
	/**
	 * set the window trim for this dialog
	 */
	public final void setWindowTrim(int windowTrim)
	{
		this.windowTrim = windowTrim;
	}
	
	/**
	 * @return true if this dialog must be a TopWindow
	 */
	public final boolean isTopWindow()
	{
		return topWindow;
	}
	/**
	 * set this dialog as a TopWindow
	 */
	public final void setTopWindow(boolean topWindow)
	{
		this.topWindow = topWindow;
	}
	
	/**
	 * if this flag is set, the dialog will always be displayed centered over the parent
	 * @param centered
	 */
	public final void setCentered(boolean centered)
	{
		this.centered = centered;
	}
	
	/**
	 * flag the label passed as in error
	 */
	public final void flagErrorLabel(Label label, boolean bFlag)
	{
		if (label!=null && !label.isDisposed())
		{
			if (bFlag)
			{
						
				// The "*" prefix also serves as the flag state, so repeated calls with the same
				// bFlag change nothing.
				if (!label.getText().startsWith(FLAGERRORPREFIX))
				{
					label.setText(FLAGERRORPREFIX+label.getText());
					// The colour is saved before it turns red, so unflagging restores the
					// original.
					label.setData(FGCOLORBACK, label.getForeground());
					label.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_RED));
					label.pack();
				}
			}
			else
			{
				if (label.getText().startsWith(FLAGERRORPREFIX))
				{
					label.setText(label.getText().substring(FLAGERRORPREFIX.length()));
					label.setForeground((Color)label.getData(FGCOLORBACK));
					label.pack();
				}	
			}
		}
	}
	
	/**
	 * This only takes effect if called before open(), because the label copies it when built.
	 */
	public final void setText(String text)
	{
		this.text = text;
	}
	
	public final void setDetailsSelectionListener(SelectionAdapter detailsAdapter)
	{
		this.detailsAdapter = detailsAdapter;
	}
}
