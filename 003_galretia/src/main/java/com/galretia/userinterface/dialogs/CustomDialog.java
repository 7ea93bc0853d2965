package com.galretia.userinterface.dialogs;

import com.galretia.userinterface.util.Skinner;
import com.galretia.userinterface.util.UIUtil;
import com.galretia.utils.LocaleMessageManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Customizable dialog. Lots of options
 */
public final class CustomDialog extends Dialog
{	
	/**
	 * SWT shell used by the dialog 
	 */
	private Shell shell;
	
	/**
	 * Composite to put your dialog in
	 */
	private Composite content;

    /**
     * Margin around the dialog
     */
    public static final int MARGIN = 8;

    /**
     * Width hint of the buttons
     */
    private static final int WIDTHHINT = 80;

	/**
	 * Dialog Title
	 */
	private String title;

    /**
     * Button left
     */
    private Button button1;

    /**
     * Button right
     */
    private Button button2;

	
	/**
	 * Button that was clicked (constants in SWT)
	 */
	private int buttonClicked = SWT.CANCEL;

	/**
	 * Should the pack command be used to resize the window
	 */
	private boolean bPack = true;
	
	/**
	 * Window trim of the dialog (constants in SWT)
	 */
	private int windowTrim = SWT.DIALOG_TRIM;

	/**
	 * Should the window be centered
	 */
	private boolean centered = false;

    /**
     * ButtonConfiguration
     */
    private int buttonConf = SWT.OK | SWT.CANCEL;

    /**
     * Button Position
     */
    private int buttonPos = SWT.CENTER;

    /**
     * Default constructor
     * @param pshell Parent Shell
     * @param ptitle Dialog title
     * @param pbuttonConf Button configuration
     * @param pbuttonPos Button position 
     * @param presizable Window can be resized
     * @param pmodal Window is application modal
     * @param usePshell Use the parent shell, ensure it's not modal or the window will not be in front
     */
    public CustomDialog(Shell pshell, 
            String ptitle, 
            int pbuttonConf,
            int pbuttonPos,
            boolean presizable,
            boolean pmodal,
            boolean usePshell)
    {
        // The shell and its button row are built here, so getDialogContent can be filled before
        // open().
        super(pshell,SWT.None);
        this.title = ptitle;

        buttonConf = pbuttonConf;

        buttonPos = pbuttonPos;
        
        //Create shell
        int trim=this.windowTrim;
        // Without pmodal the dialog is modeless.
        if (pmodal) trim |= SWT.APPLICATION_MODAL;
        if (presizable) trim |= SWT.RESIZE;
        // usePshell makes a child of the parent shell. Otherwise the shell is top-level on the
        // same display.
        if (usePshell) {
        	shell = new Shell(getParent(), trim);        	
        } else {
        	shell = new Shell(getParent().getDisplay(), trim);
        }
		Skinner.getInstance().skinThis("dialog", shell);
		UIUtil.setShellIcon(shell);
		shell.setText(title);
		shell.setLayout(new GridLayout());
		createDialogButtons(shell);
		

		//Capture escape key
        shell.addKeyListener(new KeyAdapter()
        {
        	public void keyReleased(KeyEvent e)
            {
        		if (e.character == SWT.ESC)
        		{
        			buttonClicked=SWT.CANCEL;
        			close();
        		}
            }
        });        
    }
    
    /**
	 * To be called to use the dialog
	 * @return button clicked (SWT constant)
	 * @see org.eclipse.swt.widgets.Dialog#open()
	 */
	public int open()
	{
		// Lays out content the caller added after construction before it is measured.
		shell.layout();
		
		// Skipped after setSize, which has already sized the shell; pack would undo that size.
		if (bPack)	shell.pack();
		
		if (centered) {
			//Center the dialog
			Rectangle parentLoc = getParent().getBounds();
			Rectangle rect = shell.getBounds();
			// Same centering as ContinueCancelDialog: parent x=100 and width 800 with dialog width
			// 300 give x=350.
			int x = (parentLoc.width - rect.width) / 2 + parentLoc.x;
			int y = (parentLoc.height - rect.height) / 2 + parentLoc.y;
			shell.setLocation(new Point(x, y));
		}
		
        // Focus goes to the shell itself, where the ESC listener is registered.
        shell.forceFocus();
		shell.open();
		Display display = getParent().getDisplay();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}

		// SWT.OK only when the OK button was pressed. Every other way out sets or leaves
		// SWT.CANCEL.
		return buttonClicked;
	}
	
	/**
	 * Set the size of the dialog
	 * @param width Width value in pixels
	 * @param height Height value in pixels
	 */
	public void setSize(int width, int height)
	{
		bPack=false;
		
		shell.setSize(width, height);
	}
	
	/**
	 * Close the dialog, should be used ONLY in listener for ok and closing
	 */
	protected void close() 
	{
		if (!shell.isDisposed()) {
			shell.dispose();
		}
	}
	
	/**
	 * Buttons at the bottom of the dialog
	 * @param shell window to lay out the buttons
	 */
	private void createDialogButtons(Shell shell) 
	{
		/* Set up buttons panel at the bottom*/
        content = new Composite(shell,SWT.None);
        Skinner.getInstance().skinThis(null,content);
        // Content takes all extra space; the button row below grabs width only.
        GridData gridData = new GridData(GridData.FILL, GridData.FILL, true, true);
        content.setLayoutData(gridData);

        Composite buttonsComposite = new Composite(shell,SWT.None);
        Skinner.getInstance().skinThis(null,buttonsComposite);
        // Two columns: OK and Cancel take one each, while a single button spans both.
        GridLayout grd = new GridLayout(2,false);
        grd.marginTop = MARGIN;
        grd.horizontalSpacing = 10;
        gridData = new GridData(GridData.FILL, SWT.BOTTOM, true, false);
        buttonsComposite.setLayoutData(gridData);
        buttonsComposite.setLayout(grd);

        SelectionAdapter cancel = new SelectionAdapter(){
            public void widgetSelected(SelectionEvent event) 
            {
                buttonClicked=SWT.CANCEL;
                close();
            }	
        };
        SelectionAdapter ok = new SelectionAdapter(){
        	public void widgetSelected(SelectionEvent event) 
              {
                  buttonClicked=SWT.OK;
                  close();
              }	
          };
        
          // Close shares the cancel handler, so it also returns SWT.CANCEL.
          final SelectionAdapter close = cancel;
          
        // Configurations are matched exactly. Any other value leaves the button row empty, and
        // only ESC or the window trim can close the dialog.
        if (buttonConf==(SWT.OK | SWT.CANCEL)) {
            button1 = new Button(buttonsComposite,SWT.PUSH);
            Skinner.getInstance().skinThis(null,button1);
            button1.setText(LocaleMessageManager.getInstance().getMessage("$ui.OK"));
            gridData = new GridData(SWT.END, SWT.CENTER, true, false);
            gridData.widthHint = WIDTHHINT;
            button1.setLayoutData(gridData);
            button1.addSelectionListener(ok);

            button2 = new Button(buttonsComposite,SWT.PUSH);
            Skinner.getInstance().skinThis(null,button2);
            button2.setText(LocaleMessageManager.getInstance().getMessage("$ui.Cancel"));
            GridData gridData2;
            // With CENTER, OK sits at the end of the left cell and Cancel at the start of the
            // right cell, so the pair meets in the middle. Otherwise Cancel hugs the right edge
            // and OK sits next to it.
            if (buttonPos==SWT.CENTER) gridData2 = new GridData(SWT.LEFT, SWT.CENTER, true, false);
            else gridData2 = new GridData(SWT.END, SWT.CENTER, false, false);
            // Both buttons share the 80 pixel width hint.
            gridData2.widthHint = gridData.widthHint;
            button2.setLayoutData(gridData2);
            // Cancel becomes the default button below, so Enter cancels.
            button2.addSelectionListener(cancel);

            //Set focus on the cancel button by default
            shell.setDefaultButton(button2);   
        } else if (buttonConf==SWT.OK || buttonConf==SWT.CLOSE) {
            button1 = new Button(buttonsComposite,SWT.PUSH);
            Skinner.getInstance().skinThis(null,button1);
            if (buttonPos==SWT.CENTER) gridData = new GridData(SWT.CENTER, SWT.CENTER, true, false, 2,1);
            else gridData = new GridData(SWT.END, SWT.CENTER, true, false, 2,1);
            gridData.widthHint = WIDTHHINT;
            button1.setLayoutData(gridData);
            if (buttonConf==SWT.OK) {
                button1.setText(LocaleMessageManager.getInstance().getMessage("$ui.OK"));
                button1.addSelectionListener(ok);
            } else {
                button1.setText(LocaleMessageManager.getInstance().getMessage("$ui.close"));
                button1.addSelectionListener(close);
            }
            // In the single-button configuration, button2 stays null.
            button2=null;

            //Set focus on the only button by default
            shell.setDefaultButton(button1);
        } else return;
	}

    /**
     * Get the shell for the dialog
     * @return SWT window
     */
    protected Shell getShell()
    {
        return shell;
    }

	/**
	 * Put your stuff in there
	 * @return Composite where the content should be put in
	 */
	public Composite getDialogContent() 
    {
    	return content;
    }
    /**
     * Get the window trim of the dialog
     * @return the windowTrim
     */
    public int getWindowTrim()
    {
        return windowTrim;
    }

    /**
     * Set the windowTrim of the dialog
     * @param windowTrim the windowTrim to set
     */
    public void setWindowTrim(int windowTrim)
    {
        this.windowTrim = windowTrim;
    }

    /**
     * Set the centering of the window
     * @param pcentered the centered to set
     */
    public void setCentered(boolean pcentered)
    {
        centered = pcentered;
    }
}
