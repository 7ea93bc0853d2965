package com.galretia.userinterface.dialogs;

import com.galretia.userinterface.interfaces.IMultiButtonDialog;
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
 * Multi-button dialog interface
 */
public abstract class MultiButtonDialog extends Dialog implements IMultiButtonDialog {
    /**
     * The spacing used between button components
     */
    protected static final int ELEMVSPACING = 10;
    /**
     * The dialog
     */
    private Shell shell;
    /**
     * The margin used into the shell
     */
    public static final int MARGIN = 8;
    /**
     * The flag used to signal an error
     */
    private static final String FLAGERRORPREFIX = "*";
    /**
     * The key which store the old color for the error flag
     */
    private static final String FGCOLORBACK = "BACKUPFGCOLOR";

    /**
     * The button composite
     */
    private Composite compButton;

    /**
     * The title
     */
    private String title;
    /**
     * The clicked button
     */
    private int buttonClicked = SWT.CANCEL;
    /**
     * The pack shell flag
     */
    private boolean bPack = true;
    /**
     * The modality of the dialog
     */
    private int modality = SWT.APPLICATION_MODAL;
    /**
     * The windows trim of the dialog
     */
    private int windowTrim = SWT.BORDER | SWT.CLOSE | SWT.TITLE | SWT.DIALOG_TRIM;
    /**
     * The root windows flag
     */
    private boolean rootWindow = false;
    /**
     * Centered flag
     */
    private boolean centered = false;
    /**
     * The default button
     */
    private int defaultButton = 0;
    /**
     * The Skinner ID
     */
    private String skinnerId = "dialog";
    /**
     * The resizable shell flag
     */
    private boolean resizable = true;
    /**
     * The button list
     */
    private Vector<VirtualButton> buttonList = new Vector<VirtualButton>();

    /**
     * Constructor
     *
     * @param parent
     *            the Shell which is the parent of this dialog
     * @param title
     *            the title of the dialog to set
     */
    public MultiButtonDialog(Shell parent, String title) {
        // Until open() replaces it, shell is the parent, so getShell() and setSize() act on the
        // parent before the dialog opens.
        super(parent, SWT.NONE);
        this.title = title;
        shell = parent;
    }

    /**
     * Constructor
     *
     * @param parent
     *            the Shell which is the parent of this dialog
     * @param title
     *            the title of the dialog to set
     * @param skinnerId
     *            the skinner ID of the dialog
     */
    public MultiButtonDialog(Shell parent, String title, String skinnerId) {
        super(parent, SWT.NONE);
        this.title = title;
        shell = parent;
        this.skinnerId = skinnerId;
    }

    /**
     * Set the new title
     *
     * @param title
     *            new title
     */
    public final void setTitle(String title) {
        this.title = title;
    }

    /**
     * Show the dialog. It is a modal function so it returns only when the dialog is closed.
     *
     * @return the clicked button
     */
    public final int open() {
        if (!rootWindow) {
            // A root window is created on the display, so the parent shell does not own it. The
            // parent is still used for centering and for the event loop.
            shell = new Shell(getParent(), windowTrim | modality | (resizable ? SWT.RESIZE : SWT.NONE));
        } else {
            shell = new Shell(getParent().getDisplay(), windowTrim | modality
                    | (resizable ? SWT.RESIZE : SWT.NONE));
        }
        Skinner.getInstance().skinThis(skinnerId, shell);

        UIUtil.setShellIcon(shell);
        shell.setText(title);

        createDialogButtons(shell);

        // Centering happens after content, buttons and dialogCreated are laid out, so it uses the
        // final size.
        if (centered) {
            Rectangle r = getParent().getBounds();
            Rectangle r2 = shell.getBounds();
            int x = (r.width - r2.width) / 2 + r.x;
            int y = (r.height - r2.height) / 2 + r.y;
            shell.setLocation(new Point(x, y));
        }

        shell.open();
        Display display = getParent().getDisplay();
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }

        // Stays SWT.CANCEL unless setAction was called, for example when the window is closed from
        // its title bar.
        return buttonClicked;
    }

    /**
     * Set shell size
     *
     * @param width
     *            width of shell
     * @param height
     *            height of shell
     */
    protected final void setSize(int width, int height) {
        // Turns off pack() in createDialogButtons so this size survives. This only takes effect on
        // the dialog once open() has created its shell.
        bPack = false;
        shell.setSize(width, height);
    }

    /**
     * Set dialog's status to be ended.
     *
     * @param badType
     *            dialog's end status
     */
    protected final void setAction(int badType) {
        buttonClicked = badType;
    }

    /**
     * Close dialog
     */
    protected final void close() {
        // Guarded because the user may already have closed the window.
        if (!shell.isDisposed())
            shell.dispose();
    }

    /**
     * Create dialog buttons
     *
     * @param dialog
     *            the dialog shell
     */
    private void createDialogButtons(Shell dialog) {
        Composite compMain = new Composite(dialog, SWT.NONE);
        Skinner.getInstance().skinThis(null, compMain);

        compButton = new Composite(dialog, SWT.NONE);
        Skinner.getInstance().skinThis(null, compButton);

        // One column per button keeps all buttons on a single row.
        GridLayout layout = new GridLayout(buttonList.size(), false);
        layout.horizontalSpacing = ELEMVSPACING;
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        compButton.setLayout(layout);

        // Buttons are created in list order, which is ascending pos. No listener is attached here;
        // subclasses fetch the buttons with getButton.
        for (VirtualButton vButton : buttonList) {
            Button button = new Button(compButton, SWT.PUSH | SWT.CENTER);
            vButton.setButton(button);
            Skinner.getInstance().skinThis(null, button);
            button.setText(vButton.getText());
        }

        FormLayout formLayout = new FormLayout();
        formLayout.marginWidth = MARGIN;
        formLayout.marginHeight = MARGIN;
        dialog.setLayout(formLayout);

        FormData datas = new FormData();
        datas.top = new FormAttachment(0, 0);
        datas.left = new FormAttachment(0, 0);
        datas.right = new FormAttachment(100, 0);
        // The content fills everything above the button row with MARGIN pixels between them, and
        // the row itself sits at the bottom right.
        datas.bottom = new FormAttachment(compButton, -MARGIN);
        compMain.setLayoutData(datas);

        datas = new FormData();
        datas.right = new FormAttachment(100, 0);
        datas.bottom = new FormAttachment(100, 0);
        compButton.setLayoutData(datas);

        // Throws if no button was added, so at least one addDialogButtons call must come before
        // open().
        dialog.setDefaultButton(buttonList.get(defaultButton).getButton());

        // The buttons already exist, so getButton works inside createDialog. Content is added
        // before pack measures it.
        createDialog(compMain);

        if (bPack) {
            dialog.pack();
        } else {
            dialog.layout();
        }

        // Runs after layout and before the shell is shown or centered.
        dialogCreated();
    }

    /**
     * The callback which is called when the dialog is created
     */
    protected abstract void dialogCreated();

    /**
     * Add a dialog button
     *
     * @param id
     *            button id
     * @param text
     *            button text
     * @param pos
     *            button position
     * @param bDefault
     *            button default or not
     */
    protected final void addDialogButtons(int id, String text, int pos, boolean bDefault) {
        // Keeps buttonList sorted by pos, and a new button goes before any existing one with the
        // same pos. defaultButton is an index, so it is shifted when an insertion lands at or
        // before it. For example, with pos [10, 30] and the default at index 1, adding pos 20
        // without the default flag inserts at 1 and moves the default to 2. When no button is
        // flagged, the index keeps pointing at the first button added. Must run before open(),
        // since only createDialogButtons makes widgets.
        VirtualButton vButton = new VirtualButton(id, text, pos);

        int n;
        for (n = 0; n < buttonList.size(); ++n) {
            if (buttonList.get(n).getPos() >= pos) {
                buttonList.add(n, vButton);
                if (bDefault)
                    defaultButton = n;
                else if (n <= defaultButton)
                    defaultButton++;
                return;
            }
        }

        buttonList.add(vButton);
        if (bDefault)
            defaultButton = buttonList.size() - 1;
    }

    /**
     * Retrieve the shell
     *
     * @return shell
     */
    protected final Shell getShell() {
        return shell;
    }

    /**
     * This function is called when the dialog box is openned. Note that each additional ui
     * components must be added to the given composite.
     *
     * @param cmp
     *            the composite (parent of all dialog components)
     */
    protected abstract void createDialog(Composite cmp);

    /**
     * Returns null before open() creates the widgets or when no button has this id. With duplicate
     * ids, the first in pos order wins.
     */
    public final Button getButton(int id) {
        for (int n = 0; n < buttonList.size(); ++n) {
            if (buttonList.get(n).getId() == id)
                return buttonList.get(n).getButton();
        }
        return null;
    }

    /**
     * Get modality
     *
     * @return the modality
     */
    public final int getModality() {
        return modality;
    }

    /**
     * Set modality
     *
     * @param modality the modality to set
     */
    public final void setModality(int modality) {
        this.modality = modality;
    }

    /**
     * Get window trim
     *
     * @return the windowTrim
     */
    public final int getWindowTrim() {
        return windowTrim;
    }

    /**
     * Set window trim
     *
     * @param windowTrim the windowTrim to set
     */
    public final void setWindowTrim(int windowTrim) {
        this.windowTrim = windowTrim;
    }

    /**
     * Get root window flag
     *
     * @return the rootWindow
     */
    public final boolean isRootWindow() {
        return rootWindow;
    }

    /**
     * Set root window flag
     *
     * @param rootWindow the rootWindow to set
     */
    public final void setRootWindow(boolean rootWindow) {
        this.rootWindow = rootWindow;
    }

    /**
     * Set centered flag
     *
     * @param centered the centered flag to set
     */
    public final void setCentered(boolean centered) {
        this.centered = centered;
    }

    /**
     * Flag an error label
     *
     * @param label
     *            the label
     * @param bNeedError
     *            error or not
     */
    public final void flagErrorLabel(Label label, boolean bNeedError) {
        // Flagging happens once: a label already starting with the prefix is left alone, so the
        // saved colour is not overwritten by red. Clearing restores the colour stored when the
        // flag was set. Display.getCurrent() is null off the UI thread, so this must run on it.
        if (label != null && !label.isDisposed()) {
            if (bNeedError) {
                if (!label.getText().startsWith(FLAGERRORPREFIX)) {
                    label.setText(FLAGERRORPREFIX + label.getText());
                    label.setData(FGCOLORBACK, label.getForeground());
                    label.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_RED));
                    label.pack();
                }
            } else {
                if (label.getText().startsWith(FLAGERRORPREFIX)) {
                    label.setText(label.getText().substring(FLAGERRORPREFIX.length()));
                    label.setForeground((Color) label.getData(FGCOLORBACK));
                    label.pack();
                }
            }
        }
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

    /**
     * This method allows to enable the previous button.
     */
    public void allowBackward() {
    }

    /**
     * This method allows to enable the next button.
     */
    public void allowForward() {
    }

    /**
     * This method allows to enable the cancel button.
     */
    public void allowCancel() {
    }

    /**
     * This method allows to enable the terminate button.
     */
    public void allowTerminate() {
    }

    /**
     * This method allows to disable the previous button.
     */
    public void forbiddenBackward() {
    }

    /**
     * This method allows to disable the next button.
     */
    public void forbiddenForward() {
    }

    /**
     * This method allows to disable the cancel button.
     */
    public void forbiddenCancel() {
    }

    /**
     * This method allows to disable the terminate button.
     */
    public void forbiddenTerminate() {
    }

    /**
     * The virtual button
     */
    class VirtualButton {
        /**
         * The button id
         */
        private int id;
        /**
         * The button text
         */
        private String text;
        /**
         * The button pos
         */
        private int pos;
        /**
         * The button
         */
        private Button button;

        /**
         * Constructor
         *
         * @param id
         *            the button id
         * @param text
         *            button text
         * @param pos
         *            button position
         */
        VirtualButton(int id, String text, int pos) {
            // pos only orders the button within the row; the widget is attached later by
            // createDialogButtons.
            this.id = id;
            this.text = text;
            this.pos = pos;
        }

        /**
         * Get the button text
         *
         * @return text
         */
        public final String getText() {
            return text;
        }

        /**
         * Get the button position
         *
         * @return position
         */
        public final int getPos() {
            return pos;
        }

        /**
         * Get the button widget
         *
         * @return button
         */
        public final Button getButton() {
            return button;
        }

        /**
         * Set the button widget
         *
         * @param button
         *            the button widget to set
         */
        public final void setButton(Button button) {
            this.button = button;
        }

        /**
         * Get the button id
         *
         * @return id
         */
        public final int getId() {
            return id;
        }
    }
}
