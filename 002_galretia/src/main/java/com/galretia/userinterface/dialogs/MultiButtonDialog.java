package com.galretia.userinterface.dialogs;

import com.galretia.userinterface.util.Skinner;
import com.galretia.userinterface.util.UIUtil;

import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * provide method for creating multibutton dialog
 * 
 */
public abstract class MultiButtonDialog extends Dialog
{
    /**
     * vertical spacing between elements (text and buttons)
     */
    static protected final int ELEMVSPACING = 10;

    /**
     * wrapped shell
     */
    private Shell shell ;

    /**
     * default margin width for the whole dialog (this is used for FormLayout total width must be greater than 2*MARGIN)
     */
    public static final int MARGIN = 8;

    /**
     * to set before a text label when error in it
     */
    private static final String FLAGERRORPREFIX = "*";

    /**
     * use this as data key into label to keep initial color
     */
    private static final String FGCOLORBACK = "BACKUPFGCOLOR";

    /**
     * here the composite for buttons
     */
    private Composite compButton;

    /**
     * the tile to use
     */
    private String title;
    
    /**
     * cliked buttons
     */
    private int buttonClicked = SWT.CANCEL ;

    /**
     * used for sizing
     */
    private boolean bPack = true;

    /**
     * modality of the dialog
     */
    private int modality = SWT.APPLICATION_MODAL;

    /**
     * WS Trim
     */
    private int windowTrim = SWT.DIALOG_TRIM | SWT.BORDER ;

    /** 
     * should this dialog have a top window parent (outside application) 
     */
    private boolean topWindow = false;

    /**
     * should this dialog be centered over parent shell
     */
    private boolean centered = false;

    /**
     * position index of default button.
     */
    private int defaultButton = 0;

    /**
     * skinnerId to apply on the dialog
     */
    private String skinnerId = "dialog";

    /**
     * should this dialog be resizable
     */
    private boolean resizable = true;


    /**
     * Button list for this dialog
     */
    private Vector<VirtualButton> buttonList = new Vector<VirtualButton>();

    /**
     * Create the dialog shell
     */
    public MultiButtonDialog(Shell parent, String title)
    {
        // Subclasses register buttons with addDialogButtons before open() and build their content
        // in createDialog.
        super(parent, 0);
        this.title = title;
        // Until open() replaces it with the dialog's own shell, getShell() returns the parent.
        this.shell = parent;
    }

    /**
     * Create the dialog shell
     */
    public MultiButtonDialog(Shell parent, String title, String skinnerId)
    {
        super(parent, 0);
        this.title = title;
        this.shell = parent;
        this.skinnerId = skinnerId;
    }

    /**
     * Change the title of the dialog
     */
    final public void setTitle(String title)
    {
        this.title = title;
    }

    /**
     * Open the dialog
     * @return the id of the clicked button
     */
    final public int open()
    {
        // A top window is created on the display with no parent shell.
        if (topWindow == false)
            shell = new Shell(getParent(), modality | windowTrim 
                    | (resizable?SWT.RESIZE:0) );
        else
            shell = new Shell(getParent().getDisplay(), modality | windowTrim
                    | (resizable?SWT.RESIZE:0) );

        Skinner.getInstance().skinThis(skinnerId, shell);
        UIUtil.setShellIcon(shell);
        shell.setText(title);

        createDialogButtons(shell);

        if ( centered )
        {
            Rectangle parentRect = this.getParent().getBounds();
            Rectangle shellRect = shell.getBounds();
            // Uses the size already set by pack or setSize. For example, a parent at x=100, width
            // 800 and a 400-wide dialog gives x=300. The result is negative when the dialog is
            // larger than its parent.
            int x = parentRect.x + (parentRect.width - shellRect.width)/2;
            int y = parentRect.y + (parentRect.height - shellRect.height)/2;
            shell.setLocation(new Point(x, y) );
        }

        shell.open();
        Display parentDisplay = getParent().getDisplay();
        // Blocks until the shell is disposed. Closing by the window trim leaves buttonClicked at
        // SWT.CANCEL unless setAction was called.
        while (shell.isDisposed() == false)
        {
            if (parentDisplay.readAndDispatch() == false)
            {
                parentDisplay.sleep();
            }
        }
        return buttonClicked;
    }

    final protected void setSize(int width, int height)
    {
        // Only valid once the shell exists, that is, from createDialog. It also stops the later
        // pack, so this size is kept.
        bPack = false;
        shell.setSize(width, height);
    }

    final protected void setAction(int action)
    {
        buttonClicked = action;
    }

    final protected void close()
    {
        if (shell.isDisposed() == false)
        {
            shell.dispose();
        }
    }

    private void createDialogButtons(Shell owner)
    {

        // add child composite to store custom dialog items
        Composite parent = new Composite(owner, SWT.NONE);
        Skinner.getInstance().skinThis(null, parent);

        // add composite for Okcancel
        compButton = new Composite(owner, SWT.NONE);
        Skinner.getInstance().skinThis(null, compButton);

        // One grid column per button keeps all the buttons in a single row.
        GridLayout gridLayout = new GridLayout(buttonList.size(), false);
        gridLayout.horizontalSpacing = ELEMVSPACING;
        gridLayout.marginHeight = 0;
        gridLayout.marginWidth = 0;
        compButton.setLayout(gridLayout);

        // Buttons are created in list order, which addDialogButtons keeps sorted by position.
        for (VirtualButton vButton: buttonList)
        {
            Button button = new Button(compButton, SWT.PUSH);
            vButton.setButton(button);
            Skinner.getInstance().skinThis(null, button);
            button.setText(vButton.getText());
        }

        // set layout for whole dialog
        FormLayout dialogLayout = new FormLayout();
        dialogLayout.marginWidth = MARGIN;
        dialogLayout.marginHeight = MARGIN;
        owner.setLayout(dialogLayout);

        FormData fd ;

        // overall 
        fd = new FormData();
        fd.top = new FormAttachment(0, 0);
        fd.left = new FormAttachment(0, 0);
        fd.right = new FormAttachment(100, 0);
        // The content fills the area above the buttons, with a MARGIN gap; the buttons sit in the
        // bottom-right corner.
        fd.bottom = new FormAttachment(compButton, -MultiButtonDialog.MARGIN);
        parent.setLayoutData(fd);

        fd = new FormData();
        fd.right = new FormAttachment(100, 0);
        fd.bottom = new FormAttachment(100, 0);
        compButton.setLayoutData(fd);

        // Requires at least one added button, otherwise get() throws.
        owner.setDefaultButton(buttonList.get(defaultButton).getButton());

        // callback for ui creation
        createDialog(parent);

        if (bPack) owner.pack();
        else owner.layout(); //size set before
    }

    /**
     * Add a dialog default button to continue
     * @param buttonId
     * @param text
     * @param position
     */
    final protected void addDialogButtons(int buttonId, String text,
            int position, boolean isDefault )
    {
        // Inserted before the first button whose position is equal or greater, so a tie goes in
        // front of the existing button. The default index shifts when the insert lands at or
        // before it. For example, with positions 0 and 2 and default index 1, adding position 1 as
        // non-default makes the default index 2. If no button is ever marked default, index 0 is
        // used.
        VirtualButton vButton = new VirtualButton(buttonId, text, position);
        for (int n=0;n<buttonList.size(); n++)
        {
            VirtualButton current = buttonList.get(n);
            if ( current.getPos() >= position )
            {
                buttonList.add(n, vButton);
                // if this is default, make it now
                if ( isDefault ) defaultButton = n;
                // if not default, increase default position only if needed
                else if ( n <= defaultButton )
                    defaultButton++;
                return ;
            }
        }
        // position > current maximum, then add at last
        buttonList.add(vButton);
        if ( isDefault ) defaultButton = buttonList.size() - 1;

    }

    /**
     * get created shell
     */
    final protected Shell getShell()
    {
        return shell;
    }

    /**
     * To implement into derived class to create the specific UI elements
     * @param parent
     */
    abstract protected void createDialog(Composite parent );

    /**
     * Retrieve a dialog button by its value (SWT.OK, ... )
     * @param buttonId
     * @return
     */
    final public Button getButton(int buttonId)
    {
        // Returns null for an unknown id, and before open() creates the buttons.
        for (int n=0;n<buttonList.size(); n++)
        {
            VirtualButton current = buttonList.get(n);
            if ( current.getId() == buttonId)
                return current.getButton();
        }
        return null;
    }

    final public int getModality()
    {
        return modality;
    }

    final public void setModality(int modality)
    {
        this.modality = modality;
    }

    /**
     * get WS Trim structure
     * @return
     */
    final public int getWindowTrim()
    {
        return windowTrim;
    }

    /**
     * set WS Trim for this dialog
     * @param windowTrim
     */
    final public void setWindowTrim(int windowTrim)
    {
        this.windowTrim = windowTrim;
    }

    /**
     * is this window must have his main window
     * @return topWindow
     */
    final public boolean isTopWindow()
    {
        return topWindow;
    }

    /**
     * put out of innaplication dialog for top window
     * @param topWindow
     */
    final public void setTopWindow(boolean topWindow)
    {
        this.topWindow = topWindow;
    }
    
    /**
     * Should dialog be centered to UI
     * @param bCentered
     */
    final public void setCentered(boolean bCentered)
    {
        centered = bCentered;
    }

    /**
     * Flag erroneous child in foreground and removes it regarding param
     * @param errorLabel
     * @param flagError
     */
    final public void flagErrorLabel(Label errorLabel, boolean flagError)
    {
        if ( errorLabel == null || errorLabel.isDisposed() ) return ;
        if (flagError)
        {
            // The prefix check makes repeated flagging harmless. The original colour is saved only
            // when the prefix is added, so it is never overwritten by red.
            if (errorLabel.getText().startsWith(FLAGERRORPREFIX) == false)
            {
                errorLabel.setText(FLAGERRORPREFIX + errorLabel.getText());
                errorLabel.setData(FGCOLORBACK, errorLabel.getForeground());
                errorLabel.setForeground(Display.getCurrent().getSystemColor(
                        SWT.COLOR_RED));
                errorLabel.pack();
            }
        }
        else
        {
            // Restores the colour saved when the label was flagged.
            if (errorLabel.getText().startsWith(FLAGERRORPREFIX))
            {
                errorLabel.setText(errorLabel.getText().substring(
                        FLAGERRORPREFIX.length()));
                errorLabel.setForeground((Color) errorLabel.getData(FGCOLORBACK));
                errorLabel.pack();
            }
        }
    }

    
    public final boolean isResizable()
    {
        return resizable;
    }

    /**
     * @param resizable
     */
    public final void setResizable(boolean resizable)
    {
        this.resizable = resizable;
    }


    /**
     * class for virtual buttons
     *
     */
    class VirtualButton
    {
        /**
         * his id
         */
        private int id;

        /**
         * his text
         */
        private String text;

        /**
         * his position
         */
        private int pos;

        /**
         * on this real button
         */
        private Button button;

        /**
         * set builder
         * @param id
         * @param text
         * @param pos
         */
        VirtualButton(int id, String text, int pos)
        {
            super();
            this.id = id;
            this.text = text;
            this.pos = pos;
        }

        public final String getText()
        {
            return text;
        }

        public final int getPos()
        {
            return pos;
        }

        /**
         * Warning this could return null
         * @return
         */
        public final Button getButton()
        {
            return button;
        }

        /**
         * @param button
         */
        public final void setButton(Button button)
        {
            this.button = button;
        }

        public final int getId()
        {
            return id;
        }
    }

}
