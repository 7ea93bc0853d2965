/*
 * Runs a blocking SWT dialog with a content area filled by a subclass and an OK/Cancel button bar
 * in the bottom-right corner. open builds a new Shell from the modality, trim, resizable and
 * root-window settings. createDialogButtons then lays out the content composite above the button
 * bar and calls createDialog. The shell is sized and optionally centred, and an event loop runs
 * until the shell is disposed, after which open returns the action recorded with setAction. Cancel
 * records SWT.CANCEL and disposes the shell; no listener is attached to OK here, and a subclass
 * reaches it through getOkButton. flagErrorLabel marks labels in the subclass content.
 */
package com.galretia.userinterface.dialogs;

import com.galretia.userinterface.util.Skinner;
import com.galretia.userinterface.util.UIUtil;
import com.galretia.utils.LocaleMessageManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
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
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public abstract class OKCancelDialog extends Dialog {
    /**
     * Pixel gap between the buttons in the bar.
     */
    protected final static int ELEMVSPACING = 10;

    private Shell shell;
    public static final int MARGIN = 8;

    private static final String FLAGERRORPREFIX = "*";
    /**
     * Key under which flagErrorLabel stores a label's original foreground colour in the label's
     * data, so the colour can be restored later.
     */
    private static final String FGCOLORBACK = "BACKUPFGCOLOR";

    private String title;
    private Button okButton;
    private Button cancelButton;
    /**
     * Returned by open. It stays SWT.CANCEL when the window is closed through its trim without
     * setAction being called.
     */
    private int buttonClicked = SWT.CANCEL;
    private boolean bPack = true;
    private int modality = SWT.APPLICATION_MODAL;
    private int windowTrim = SWT.CLOSE | SWT.BORDER | SWT.TITLE;
    /**
     * When true, the dialog shell is created on the display rather than as a child of the parent
     * shell.
     */
    private boolean rootWindow = false;
    private boolean centered = false;
    private String skinnerId = "dialog";
    private boolean resizable = true;

    public OKCancelDialog(Shell top, String title) {
        super(top, SWT.NONE);

        this.title = title;
        // Until open replaces it, shell refers to the parent shell, so getShell before open
        // returns the parent.
        shell = top;
    }

    public OKCancelDialog(Shell top, String title, String skinnerId) {
        super(top, SWT.NONE);

        this.title = title;
        shell = top;

        this.skinnerId = skinnerId;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    /**
     * Opens the dialog and returns the button ID that was pressed.
     */
    public final int open() {
        // SWT.RESIZE is added only while resizable is true. Changing resizable, modality, trim or
        // rootWindow after open does not affect the shell already built.
        if (!rootWindow) {
            shell = new Shell(getParent(), modality | windowTrim
                    | (resizable ? SWT.RESIZE : SWT.NONE));
        } else {
            shell = new Shell(getParent().getDisplay(), modality | windowTrim
                    | (resizable ? SWT.RESIZE : SWT.NONE));
        }

        Skinner.getInstance().skinThis(skinnerId, shell);
        UIUtil.setShellIcon(shell);
        shell.setText(title);

        createDialogButtons(shell);

        if (centered) {
            Rectangle out = getParent().getBounds();
            Rectangle in = shell.getBounds();
            int x = ((out.width - in.width) / 2) + out.x;
            // Same centring as for x. For example, a parent at y 50 with height 600 and a dialog
            // of height 200 gives y = (600 - 200) / 2 + 50 = 250.
            int y = ((out.height - in.height) / 2) + out.y;
            shell.setLocation(new Point(x, y));
        }
        shell.open();

        Display display = getParent().getDisplay();

        // Blocks until Cancel, close or the trim disposes the shell. The return value is whatever
        // buttonClicked holds at that moment.
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }

        return buttonClicked;
    }

    protected final void setSize(int width, int height) {
        // Clearing bPack makes createDialogButtons keep this explicit size instead of packing,
        // which matters when setSize is called from createDialog.
        bPack = false;
        shell.setSize(width, height);
    }

    protected final Button getOkButton() {
        return okButton;
    }

    protected final void setAction(int action) {
        this.buttonClicked = action;
    }

    protected final void close() {
        if (!shell.isDisposed()) {
            // dispose sends no shellClosed event; the disposal is what ends the loop in open.
            shell.dispose();
        }
    }

    private void createDialogButtons(Shell shell) {
        Composite dialogComposite = new Composite(shell, SWT.NULL);
        Skinner.getInstance().skinThis(null, dialogComposite);

        // The button bar and the content composite are both children of the shell, so the
        // FormLayout can position one against the other.
        Composite buttonBar = new Composite(shell, SWT.NONE);
        Skinner.getInstance().skinThis(null, buttonBar);

        // FillLayout gives the buttons equal widths, ELEMVSPACING pixels apart.
        FillLayout layout = new FillLayout();
        layout.spacing = ELEMVSPACING;

        buttonBar.setLayout(layout);

        // Create buttons to embedd in button bar.
        okButton = new Button(buttonBar, SWT.PUSH);
        Skinner.getInstance().skinThis(null, okButton);
        okButton.setText(LocaleMessageManager.getInstance().getMessage("$ui.OK"));

        // Create buttons to embedd in button bar.
        cancelButton = new Button(buttonBar, SWT.PUSH);
        Skinner.getInstance().skinThis(null, cancelButton);
        cancelButton.setText(LocaleMessageManager.getInstance().getMessage("$ui.Cancel"));

        // define listeners
        cancelButton.addSelectionListener(new SelectionListener() {
            public void widgetSelected(SelectionEvent event) {
                // The action is stored before disposing, so open returns SWT.CANCEL.
                setAction(SWT.CANCEL);
                close();
            }

            public void widgetDefaultSelected(SelectionEvent event) {
            }
        });

        FormLayout formLayout = new FormLayout();
        formLayout.marginWidth = MARGIN;
        formLayout.marginHeight = MARGIN;
        shell.setLayout(formLayout);

        FormData data = new FormData();
        data.top = new FormAttachment(0, 0);
        data.left = new FormAttachment(0, 0);
        data.right = new FormAttachment(100, 0);
        // The content's bottom is attached to the top of the button bar with offset -MARGIN, which
        // leaves an 8-pixel gap. The bar is attached only on its right and bottom, so it keeps its
        // preferred width in the lower-right corner.
        data.bottom = new FormAttachment(buttonBar, -MARGIN);
        dialogComposite.setLayoutData(data);

        data = new FormData();
        data.right = new FormAttachment(100, 0);
        data.bottom = new FormAttachment(100, 0);
        buttonBar.setLayoutData(data);

        // Pressing Enter in the dialog selects the OK button.
        shell.setDefaultButton(okButton);

        // Create dialog middle zone
        createDialog(dialogComposite);

        // Runs after createDialog so that pack includes the subclass content.
        if (bPack) {
            shell.pack();
        } else {
            shell.layout();
        }
    }

    protected final Shell getShell() {
        return shell;
    }

    protected abstract void createDialog(Composite dialogComposite);

    public final Button getCancelButton() {
        return cancelButton;
    }

    public final int getModality() {
        return modality;
    }

    public final void setModality(int modality) {
        this.modality = modality;
    }

    public final int getWindowTrim() {
        return windowTrim;
    }

    public final void setWindowTrim(int windowTrim) {
        this.windowTrim = windowTrim;
    }

    public final boolean isRootWindow() {
        return rootWindow;
    }

    public final void setRootWindow(boolean rootWindow) {
        this.rootWindow = rootWindow;
    }

    public final void setCentered(boolean centered) {
        this.centered = centered;
    }

    // Marks the label as erroneous (prefix and red text) or restores it.
    public final void flagErrorLabel(Label label, boolean flag) {
        // Null or disposed labels are ignored. The method must run on the UI thread, because
        // Display.getCurrent is null elsewhere.
        if (label == null || label.isDisposed()) {
            return;
        }

        if (flag) {
            // The prefix test makes flagging idempotent: a second call neither adds another "*"
            // nor overwrites the saved colour with red. For example, "Name:" becomes "*Name:" in
            // red. A label whose own text already starts with "*" counts as flagged.
            if (!label.getText().startsWith(FLAGERRORPREFIX)) {
                label.setText(FLAGERRORPREFIX + label.getText());
                // The colour is saved before it is switched to red, so unflagging can put it back.
                label.setData(FGCOLORBACK, label.getForeground());
                label.setForeground(Display.getCurrent().getSystemColor(
                        SWT.COLOR_RED));
                // pack resizes the label to fit the changed text.
                label.pack();
            }
        } else {
            if (label.getText().startsWith(FLAGERRORPREFIX)) {
                // Strips exactly one prefix character, so "*Name:" returns to "Name:", and
                // restores the colour saved when the label was flagged.
                label.setText(label.getText().substring(FLAGERRORPREFIX.length()));
                label.setForeground((Color) label.getData(FGCOLORBACK));
                label.pack();
            }
        }
    }

    public final boolean isResizable() {
        return resizable;
    }

    public final void setResizable(boolean resizable) {
        this.resizable = resizable;
    }

}
