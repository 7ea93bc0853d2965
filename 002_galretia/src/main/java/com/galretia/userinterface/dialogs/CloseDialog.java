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
 * This dialog contains a default Close button, which makes it close.
 * Protected methods are available to access a sub composite to draw the
 * dialog contents, and initialize UI components.
 * <p>
 * If the centered flag is set, then the dialog is centered in regard to its
 * parent window.
 * <p>
 * Default modality is application modal, but it can be changed with
 * setModality() before the dialog is opened.
 * <p>
 * The default window trim has a title, a border and a close button, without
 * minimize and maximize buttons. The dialog is resizable by default.
 * <p>
 * When the no top window flag is set, the shell is not created with the
 * parent shell but with its display.
 * <p>
 * The typical usage is:
 * 
 * <pre>
 *  public MyDialog(Shell parent) {
 *      super(parent, &quot;My dialog&quot;);
 *  }
 *  
 *  
 *  protected void createDialog(Composite comp) {
 *      // comp draw the UI on the dialog.
 *   }
 *  
 *   protected void dialogCreated() {
 *       // update UI components created in createDialog() here.
 *   }
 *   
 *  protected void specificClose(ShellEvent e) {
 *      // Overwrite this to perform any additional procedures before closing.
 *  }
 * </pre>
 * 
 * This way we reuse basic features for all dialogs as well as the close window
 * management.
 */
public abstract class CloseDialog extends Dialog {

    /**
     * The dialog shell.
     */
    private Shell shell;

    /**
     * Margin at the border of the window and around the area where the buttons
     * are added.
     */
    public static final int MARGIN = 8;

    /**
     * The dialog title.
     */
    private String title;

    /**
     * The close button.
     */
    private Button closeButton;
    
    /**
     * The value returned by open(), SWT.CLOSE.
     */
    private int buttonClicked = SWT.CLOSE;

    /**
     * True if the window is packed after its contents are created. This
     * flag is set to false in the setSize() method.
     */
    private boolean bPack = true;
    /**
     * The default is SWT.APPLICATION_MODAL. We can change it to SWT.MODELESS.
     */
    private int modality = SWT.APPLICATION_MODAL;

    /**
     * Default windows trim has minimize and maximize buttons disabled. It can
     * be changed with setWindowTrim().
     */
    private int windowTrim = SWT.CLOSE | SWT.BORDER | SWT.TITLE;

    /**
     * Default is that the shell is created with the parent shell. We can
     * change it with setNoTopWindow().
     */
    private boolean noTopWindow = false;

    /**
     * Default is not to center the dialog. We can change it if we want the
     * dialog to be centered.
     */
    private boolean centered = false;
    
    /**
     * The skinner ID, "dialog" by default.
     */
    private String skinnerId = "dialog";
    
    /**
     * When true, open() adds SWT.RESIZE to the shell style. This has effect only if set before
     * open().
     */
    private boolean resizable = true;


    /**
     * Constructor.
     * 
     * @param parent
     *            Parent shell.
     * @param title
     *            The dialog title.
     */
    public CloseDialog(Shell parent, String title) {
        // A style of 0 is the same as SWT.NONE, which the other constructor passes.
        super(parent, 0);
        this.title = title;
    }

    /**
     * Constructor.
     * 
     * @param parent
     *            Parent shell.
     * @param title
     *            The dialog title.
     * @param skinnerId
     *            The chosen dialog skinner ID.
     */
    public CloseDialog(Shell parent, String title, String skinnerId) {
        super(parent, SWT.NONE);
        this.title = title;
        this.skinnerId = skinnerId;
    }

    /**
     * Set the title of the inner frame. This can be dynamically set, before
     * calling open() again.
     * 
     * @param title the dialog title
     */
    public final void setTitle(String title) {
        this.title = title;
    }

    /**
     * Opens the dialog and blocks until it is disposed.
     * 
     * @return see buttonClicked
     */
    public final int open() {

        // Put in bitmap the trim, the modality and the resize style.
        int bitmap;

        // Create the shell as a top window if requested.
        if (!noTopWindow) {
            // Trim, modality and resizable are read only here, so their setters take effect only
            // if called before open(). The two branches build the same style; only the shell's
            // parent differs.
            bitmap = windowTrim | modality | (resizable ? SWT.RESIZE : 0);
            shell = new Shell(getParent(), bitmap);
        }
        else {
            bitmap = windowTrim | modality | (resizable ? SWT.RESIZE : 0);
            // Parented by the display, the dialog becomes a top-level shell that is not owned by
            // the parent window.
            shell = new Shell(getParent().getDisplay(), bitmap);
        }

        // Apply the skin.
        Skinner.getInstance().skinThis(skinnerId, shell);

        UIUtil.setShellIcon(shell);
        // The title is applied on every open, which is why setTitle can change it between two
        // calls.
        shell.setText(title);

        // Create the buttons and call the createDialog.
        createDialogButtons(shell);

        // Let the subclass react when the shell is closed.
        shell.addShellListener(new ShellAdapter() {
            // specificClose runs before the default handling. A subclass may set e.doit to false
            // to keep the shell open.
            @Override
            public void shellClosed(ShellEvent e) {
                specificClose(e);
                super.shellClosed(e);
            }
        });

        // Center on the window if so requested.
        if (centered) {
            // Set relative to the parent window.
            Rectangle parentR = getParent().getBounds();
            Rectangle shellR = shell.getBounds();
            // Centering runs after createDialogButtons has packed the shell, so the final size is
            // used. Example: parent x=100 and width=800 with a dialog width of 400 gives x =
            // (800-400)/2 + 100 = 300. A dialog wider than its parent gets an x left of the
            // parent.
            int x = ((parentR.width - shellR.width) / 2) + parentR.x;
            int y = ((parentR.height - shellR.height) / 2) + parentR.y;
            shell.setLocation(new Point(x, y));
        }

        // Open the dialog.
        shell.open();
        
        // Event loop until the dialog is disposed.
        Display display = getParent().getDisplay();
        // This nested event loop makes open() block until the shell is disposed, by the Close
        // button, close() or the window trim.
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch())
                display.sleep();
        }
                
        // buttonClicked is assigned only at its declaration, so open() always returns SWT.CLOSE.
        return buttonClicked;
    }
    
    /**
     * Set the size.
     * 
     * @param width
     *            Desired width.
     * @param height
     *            Desired height.
     */
    protected void setSize(int width, int height) {
        // Do not pack anymore (pack flag in open is set to false).
        bPack = false;
        // The shell exists only during or after open(), so this must be called from createDialog
        // or dialogCreated. Clearing bPack makes the dialog lay out instead of packing, so the
        // packing does not override the explicit size.
        shell.setSize(width, height);
    }
    
    /**
     * Get the "Close" button.
     * 
     * @return the close button.
     */
    public final Button getCloseButton() {
        return closeButton;
    }
    
    /**
     * Close this window.
     */
    protected final void close() {
        // Calling this before open() throws a NullPointerException because the shell is still
        // null. The disposed check makes a second call harmless.
        if (!shell.isDisposed())
            shell.close();
    }

    
    /**
     * Hook called when the shell is being closed, so that the dialog may
     * perform additional procedures.
     * 
     */
    protected abstract void specificClose(ShellEvent e);


    /**
     * Create the buttons and initiate the dialogs.
     * 
     * @param shell the dialog shell
     */
    private void createDialogButtons(Shell shell) {

        //////////////////////////////////////////////////////////
        // Contents.
        Composite comp = new Composite(shell, SWT.NONE);
        // The content composite handed to createDialog. It is created before buttonsComp, so it
        // comes first in the shell's child order.
        Skinner.getInstance().skinThis(null, comp);

        // At the bottom, add the buttons (a Close button)
        Composite buttonsComp = new Composite(shell, SWT.NONE);
        Skinner.getInstance().skinThis(null, buttonsComp);
        FillLayout fillLayoutButton = new FillLayout();
        fillLayoutButton.spacing = 10;
        buttonsComp.setLayout(fillLayoutButton);

        // "Close" button only
        closeButton = new Button(buttonsComp, SWT.PUSH);
        Skinner.getInstance().skinThis(null, closeButton);
        closeButton.setText(LocaleMessageManager.getInstance().
                getMessage("$ui.Close"));
        closeButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent se) {
                close();
            }
        });

        //
        // Layout: Form with on top, the dialog composite, under, the buttons
        // composite.
        // Both on the standard margin.
        //
        FormLayout layout = new FormLayout();
        layout.marginWidth = MARGIN;
        layout.marginHeight = MARGIN;
        shell.setLayout(layout);

        // Contents of window fills the space and put close buttons at bottom
        //
        FormData formData = new FormData();
        formData.top = new FormAttachment(0, 0);
        formData.left = new FormAttachment(0, 0);
        formData.right = new FormAttachment(100, 0);
        // Content fills the shell down to MARGIN pixels above the buttons, so on resize it grows
        // while the buttons stay in the bottom-right corner.
        formData.bottom = new FormAttachment(buttonsComp, -MARGIN);
        comp.setLayoutData(formData);

        // Close buttons below.
        FormData formButtonsData = new FormData();
        formButtonsData.right = new FormAttachment(100, 0);
        formButtonsData.bottom = new FormAttachment(100, 0);
        buttonsComp.setLayoutData(formButtonsData);

        // Set the close button as default
        shell.setDefaultButton(closeButton);

        // Subclass inits.
        createDialog(comp);
        
        // pack. Now that everything has been created, this effectively
        // sets the shell to the optimal size. 
        // We pack only if no explicit call to setSize() was made.
        if (bPack) {
        	// Packing sizes the shell to its contents; after setSize only a relayout is done, so
        	// the explicit size is kept.
        	shell.pack();
        } else {        	
        	shell.layout();
        }

        // End with the final init, now that the window is drawn.
        dialogCreated();
    }

    /**
     * To be called in sub classes to get the dialog shell, handy to use Display
     * or retrieve real dialog bounds.
     * 
     * @return The internal dialog Shell instance.
     */
    protected final Shell getShell() {
        // Null before the first open().
        return shell;
    }

    /**
     * Sub classes will define this method to create the dialog contents. This
     * method must put the UI contents into the Composite provided, and also
     * must add the necessary listeners.
     * 
     * This will be called immediately before the UI is laid out. To change
     * some properties of the dialog (like disable buttons) wait for the
     * dialogCreated() method.
     * 
     * @param comp
     *            the composite to fill.
     */
    protected abstract void createDialog(Composite comp);

    /**
     * Sub classes must handle this method, as when it is called, the UI is
     * ready to be processed. This is a final pass to update any setting of the
     * components.
     * 
     */
    protected abstract void dialogCreated();

    public final int getModality() {
        return modality;
    }

    /**
     * Configure the dialog modality. This must be invoked before the open() as
     * Shell is actually created on open.
     * 
     * @param modality
     *            SWT.MODELESS, SWT.PRIMARY_MODAL, SWT.APPLICATION_MODAL, etc.
     */
    public final void setModality(int modality) {
        this.modality = modality;
    }

    public final int getWindowTrim() {
		return windowTrim;
	}

	public final void setWindowTrim(int windowTrim) {
		this.windowTrim = windowTrim;
	}

	/**
	 * Inverse of the noTopWindow flag: true means the shell is created with the parent shell.
	 */
	public final boolean isTopWindow() {
        return !noTopWindow;
    }

    /**
     * Set the "no top window" flag. If true, the shell is created with the
     * display of the parent instead of the parent shell itself. This must be
     * invoked before the open().
     * 
     * @param noTopWindow
     *            false is the default.
     */
    public final void setNoTopWindow(boolean noTopWindow) {
        this.noTopWindow = noTopWindow;
    }

    /**
     * Set the centered location. If true, when the dialog is opened, it is
     * centered so that the dialog bounds (X and Y) are just centered related to
     * the parent bounds;
     * 
     * @param centered
     *            Default value is false.
     */
    public final void setCentered(boolean centered) {
        this.centered = centered;
    }

	/**
	 * @return the resizable
	 */
	public final boolean isResizable() {
		return resizable;
	}

	/**
	 * @param resizable the resizable to set
	 */
	public final void setResizable(boolean resizable) {
		this.resizable = resizable;
	}
}
