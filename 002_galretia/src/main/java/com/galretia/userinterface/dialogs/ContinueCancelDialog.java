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
 * Simple dialog designed to request permission to continue or cancel
 */

public class ContinueCancelDialog extends Dialog
{
    /** Vertical spacing between elements in the dialog */
    protected static final int ELEMVSPACING = 10;

    /** The shell in which this dialog lies. */
    private Shell shell;

    /** The margin in pixels between this dialog elements */
    public static final int MARGIN = 8;

    /**
     * The string prefix to flag a label that is in an error state.
     */
    private final static String FLAGERRORPREFIX = "*"; //$NON-NLS-1$

    /**
     * The key to retrieve the old foreground color from the data field
     * of a label
     */
    private final static String FGCOLORBACK = "BACKUPFGCOLOR"; //$NON-NLS-1$

    /** Title of the dialog provided by the caller. */
    private String title;

    /** The continue button placed on this dialog. */
    private Button continueButton;

    /** The cancel button placed on this dialog. */
    private Button cancelButton;

    /** The action performed when the dialog is closed. */
    private int buttonClicked = SWT.CANCEL;

    /**
     * <code>true</code> if the dialog must be packed in the createDialogButtons method
     * else false (and setSize must be called to set the good size of the window)
     */
    private boolean bPack = true;

    /** size requested through setSize, applied to the dialog shell when it is created */
    private Point dialogSize;

    /** modality of the dialog */
    private int modality = SWT.APPLICATION_MODAL;

    /** windowtrim to be set for the dialog */
    private int windowTrim = SWT.DIALOG_TRIM;

    /** <code>true</code> if the dialog is a top-level shell on the display,
     * <code>false</code> if it is a child of the parent shell */
    private boolean topWindow = false;

    /** flag indicating if the shell should be centered */
    private boolean centered = false;

    /** the displayed text of the dialog */
    private String text = ""; //$NON-NLS-1$

    private Label textLabel;

    private String skinnerId = "dialog";

    /**
     * Default constructor
     *
     * @param aParent parent dialog/application
     * @param title Title of this dialog.
     */
    public ContinueCancelDialog(Shell aParent, String title)
    {
        super(aParent, SWT.NONE);
        this.title = title;
        // Until open() runs, shell refers to the parent; setSize relies on this to avoid resizing
        // the parent.
        this.shell = aParent;
    }

    public ContinueCancelDialog(Shell aParent, String title, String skinnerID)
    {
        super(aParent, SWT.NONE);
        this.title = title;
        this.shell = aParent;
        this.skinnerId = skinnerID;
    }


    /**
     * Sets the title of this dialog
     *
     * @param titleToSet
     */
    public final void setTitle(String titleToSet)
    {
        this.title = titleToSet;
    }




    /**
     * Display the dialog and start its own event loop.
     *
     * @return the code of the button clicked.
     */
    public final int open()
    {
        // A new shell is created on every call, so widgets and listeners from an earlier open are
        // not reused.
        if (!this.topWindow)
        {
            // the dialog is created as a child of the parent shell
            this.shell = new Shell(getParent(), this.modality | this.windowTrim | SWT.RESIZE);
        }
        else
        {
            // the dialog is created as a top-level shell on the display
            this.shell = new Shell(getParent().getDisplay(), this.modality | this.windowTrim | SWT.RESIZE);
        }

        Skinner.getInstance().skinThis(skinnerId, shell);

        // The stored size must be applied before createDialogButtons, which keeps it when bPack is
        // false.
        if (this.dialogSize != null)
        {
            this.shell.setSize(this.dialogSize);
        }

        UIUtil.setShellIcon(this.shell);

        this.shell.setText(this.title);

        createDialogButtons(this.shell);

        // Centering runs after the buttons are built so the bounds include pack(). Parent 800x600
        // at (100,50) with a 300x200 dialog gives (350,250). A dialog larger than its parent gets
        // a negative offset and starts left of or above the parent.
        if (this.centered)
        {
            final Rectangle parentRect = getParent().getBounds();
            final Rectangle thisShellRect = this.shell.getBounds();

            final int x = ((parentRect.width - thisShellRect.width) / 2) + parentRect.x;
            final int y = ((parentRect.height - thisShellRect.height) / 2) + parentRect.y;
            this.shell.setLocation(new Point(x, y));
        }

        this.shell.open();

        // Event loop.
        final Display display = getParent().getDisplay();
        // Blocks the caller until the shell is disposed, by a button or by the window trim.
        while (!this.shell.isDisposed())
        {
            if (!display.readAndDispatch())
            {
                display.sleep();
            }
        }

        // Closing through the trim leaves the last value set, which is SWT.CANCEL unless an action
        // was already set.
        return this.buttonClicked;
    }

    /**
     * Set the size of the dialog, so when pack will be called, it won't pack the shell
     *
     * @param pX the x size of the dialog
     * @param pY the y size of the dialog
     */
    protected final void setSize(int pX, int pY)
    {
        this.bPack = false;
        this.dialogSize = new Point(pX, pY);
        // Before open() the shell field still holds the parent, so the size is only stored and
        // applied when open() creates the dialog shell; after open() the dialog shell is resized
        // at once. Clearing bPack makes createDialogButtons call layout() instead of pack(), which
        // would otherwise replace this size.
        if (this.shell != getParent())
        {
            this.shell.setSize(pX, pY);
        }
    }

    /**
     * Return the OK button of the dialog.
     * @return the OK button of the dialog.
     */
    protected final Button getOkButton()
    {
        // Returns the Continue button, which is null until open() has built the buttons.
        return this.continueButton;
    }

    protected final void setAction(int paramAction)
    {
        this.buttonClicked = paramAction;
    }


    /**
     * Close the dialog and its shell
     */
    protected final void close()
    {
        // Guards against disposing twice, for example when a button closes the shell that the trim
        // has already closed.
        if (!this.shell.isDisposed())
        {
            this.shell.dispose();
        }
    }


    /**
     * Create both Continue and Cancel buttons and their listener.
     *
     * @param pDialog the dialog in which the buttons will be displayed.
     */
    private void createDialogButtons(Shell pDialog)
    {
        final Composite contents = new Composite(pDialog, SWT.NONE);
        Skinner.getInstance().skinThis(null, contents);

        // Place the buttons in the row below the content.
        final Composite buttonBar = new Composite(pDialog, SWT.NONE);
        Skinner.getInstance().skinThis(null, buttonBar);
        final FillLayout gridLayout = new FillLayout();
        // FillLayout gives both buttons the same width, with ELEMVSPACING pixels between them.
        gridLayout.spacing = ELEMVSPACING;
        buttonBar.setLayout(gridLayout);

        this.continueButton = new Button(buttonBar, SWT.PUSH);
        Skinner.getInstance().skinThis(null, this.continueButton);
        this.continueButton.setText(LocaleMessageManager.getInstance().getMessage("$ui.Continue")); //$NON-NLS-1$
        this.cancelButton = new Button(buttonBar, SWT.PUSH);
        Skinner.getInstance().skinThis(null, this.cancelButton);
        this.cancelButton.setText(LocaleMessageManager.getInstance().getMessage("$ui.Cancel")); //$NON-NLS-1$

        this.cancelButton.addSelectionListener(new SelectionListener()
        {
            public void widgetSelected(SelectionEvent event)
            {
                // Every path that closes through a button records its action before disposing, so
                // open() returns that value.
                ContinueCancelDialog.this.setAction(SWT.CANCEL);
                ContinueCancelDialog.this.close();
            }

            //CHECKSTYLE:OFF
            public void widgetDefaultSelected(SelectionEvent event)
            {
                // Do nothing here
            }
            //CHECKSTYLE:ON
        });

        this.continueButton.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent event)
            {
                ContinueCancelDialog.this.setAction(SWT.OK);
                ContinueCancelDialog.this.close();
            }
        });

        // Set the form manager of the composite in which all the widget will be displayed.
        final FormLayout layout = new FormLayout();
        layout.marginWidth = MARGIN;
        layout.marginHeight = MARGIN;
        pDialog.setLayout(layout);

        // The content panel fills the dialog above the button bar.
        FormData formData = new FormData();
        formData.top = new FormAttachment(0, 0);
        formData.left = new FormAttachment(0, 0);
        formData.right = new FormAttachment(100, 0);
        // The content panel's bottom edge sits MARGIN pixels above the top of the button bar, so
        // the content grows while the buttons stay at the bottom.
        formData.bottom = new FormAttachment(buttonBar, -(MARGIN));
        contents.setLayoutData(formData);

        // Create the form data for the buttons.
        formData = new FormData();
        // The button bar sets only its right and bottom edges, so it keeps its preferred width in
        // the bottom-right corner.
        formData.right = new FormAttachment(100, 0);
        formData.bottom = new FormAttachment(100, 0);
        buttonBar.setLayoutData(formData);

        // Enter activates Continue, which returns SWT.OK.
        pDialog.setDefaultButton(this.continueButton);

        // Creation of all the dialog
        createDialog(contents);

        // Layout the dialog elements on it.
        if (this.bPack)
        {
            pDialog.pack();
        }
        else
        {
             pDialog.layout();
        }
    }

    /**
     * Return the shell of this dialog
     *
     * @return the shell of this dialog
     */
    protected final Shell getShell()
    {
        return this.shell;
    }



    /**
     * Create the text label of this dialog
     *
     * @param pComposite the composite where should be created the element
     */
    private void createDialog(Composite pComposite)
    {
        Skinner.getInstance().skinThis("dialog.", pComposite.getShell());
        Skinner.getInstance().skinThis(null, pComposite);
        final GridLayout layout = new GridLayout();
        layout.numColumns = 1;
        layout.verticalSpacing = ELEMVSPACING;
        pComposite.setLayout(layout);


        // Label displaying the text
        this.textLabel = new Label(pComposite, SWT.NONE);
        Skinner.getInstance().skinThis(null, this.textLabel);
        // The label takes any spare space and stays anchored to the top left.
        GridData gridData = new GridData(SWT.LEFT, SWT.TOP, true, true);
        this.textLabel.setLayoutData(gridData);
        // Text is read only here, so setText after open() does not change the shown label.
        this.textLabel.setText(this.text);

    }

    /**
     * Return the cancel button
     * @return {@link #cancelButton}
     */
    public final Button getCancelButton()
    {
        return this.cancelButton;
    }

    /**
     * Retrieves {@link #modality}
     * @return {@link #modality}
     */
    public final int getModality()
    {
        return this.modality;
    }

    /**
     * Set new value for {@link #modality}
     * @param myModality new value for {@link #modality}
     */
    public final void setModality(int myModality)
    {
        this.modality = myModality;
    }

    /**
     * Retrieves {@link #windowTrim}
     * @return {@link #windowTrim}
     */
    public final int getWindowTrim()
    {
        return this.windowTrim;
    }

    /**
     * Set new value for {@link #windowTrim}
     * @param myWindowTrim new value for {@link #windowTrim}
     */
    public final void setWindowTrim(int myWindowTrim)
    {
        this.windowTrim = myWindowTrim;
    }

    /**
     * Retrieves {@link #topWindow}
     * @return {@link #topWindow}
     */
    public final boolean isTopWindow()
    {
        return this.topWindow;
    }

    /**
     * Set new value for {@link #topWindow}
     * @param myTopWindow new value for {@link #topWindow}
     */
    public final void setTopWindow(boolean myTopWindow)
    {
        this.topWindow = myTopWindow;
    }

    /**
     * Set the centered flag to centered
     *
     * @param bCenter the flag to set
     */
    public final void setCentered(boolean bCenter)
    {
        this.centered = bCenter;
    }

    /**
     * Puts a label in error state or reset state depending on the parameter.
     * <p>
     * It's required that the label has already been initialized, as it uses
     * current data from the label.
     * 
     * @param label
     *        the label which state is to be changed
     * @param flagError
     *        <code>true</code> if the label is to be put in error state
     */
    public final void flagErrorLabel (final Label label, final boolean flagError)
    {
        if (label != null && !label.isDisposed ())
        {
            if (flagError)
            {
                // First check if the label is not already in the error state
                if (!label.getText ().startsWith (FLAGERRORPREFIX))
                {
                    label.setText (FLAGERRORPREFIX + label.getText ());
                    // The original colour must be saved before it is replaced, because the reset
                    // branch restores it from this data key.
                    label.setData (FGCOLORBACK, label.getForeground ());
                    // Display.getCurrent() is non-null only on the UI thread, so this method must
                    // be called there.
                    label.setForeground(Display.getCurrent ().getSystemColor (SWT.COLOR_RED));
                    // The label is resized to fit the longer text.
                    label.pack ();
                }
            }
            // If it has not been flagged, check if it has been flagged
            // before and replace the original text
            else if (label.getText ().startsWith (FLAGERRORPREFIX))
            {
                label.setText (label.getText ().substring (FLAGERRORPREFIX.length ()));
                // The colour comes from the value stored when the label was flagged.
                label.setForeground ((Color) label.getData (FGCOLORBACK));
                label.pack ();
            }
        }
    }

    /**
     * Takes effect only if called before open().
     */
    public final void setText(String text)
    {
        this.text = text;
    }

}
