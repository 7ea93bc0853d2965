/*
 * Shows a ready-made blocking SWT dialog with one line of header text above OK, Cancel and Details
 * buttons. Callers configure it before open with setText, setDetailsSelectionListener, setSize and
 * the window setters. open then builds a new Shell, places the header composite above the
 * right-aligned button bar, sizes and optionally centres the shell, and runs an event loop until
 * the shell is disposed. OK and Cancel record SWT.OK or SWT.CANCEL through setAction and dispose
 * the shell, and open returns that value. Details only runs the caller's listener and does not
 * close the dialog.
 */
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

public class OkCancelDetailsDialog extends Dialog {

    protected final static int ELEMVSPACING = 10;

    private Shell shell;
    public static final int MARGIN = 8;

    private static final String FLAGERRORPREFIX = "*";
    private static final String FGCOLORBACK = "BACKUPFGCOLOR";

    private String title;
    private Button okButton;
    private Button cancelButton;
    private Button detailsButton;
    /**
     * Stays SWT.CANCEL if the window is closed through its trim.
     */
    private int buttonClicked = SWT.CANCEL;
    private boolean bPack = true;
    /**
     * Holds the size given to setSize so it can be applied when the shell is built. It stays null
     * while bPack is true.
     */
    private Point size = null;
    private int modality = SWT.APPLICATION_MODAL;
    private int windowTrim = SWT.CLOSE | SWT.BORDER | SWT.TITLE;
    private boolean rootWindow = false;
    private boolean centered = false;
    /**
     * Attached to the Details button when open builds it, so it must be set before open.
     */
    private SelectionAdapter detailsAdapter = null;
    /**
     * Copied into textLabel once, when open builds the content. Later setText calls do not change
     * a dialog already showing.
     */
    private String text = ""; // text header
    private Label textLabel;
    private String skinnerId = "dialog";

    public OkCancelDetailsDialog(Shell top, String title) {
        super(top, SWT.NONE);

        this.title = title;
        shell = top;
    }

    public OkCancelDetailsDialog(Shell top, String title, String skinnerId) {
        super(top, SWT.NONE);

        this.title = title;
        // Until open, shell refers to the parent, and setSize relies on this.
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
        if (!rootWindow) {
            // Unlike the other settings, RESIZE is always included here.
            shell = new Shell(getParent(), modality | windowTrim | SWT.RESIZE);
        } else {
            shell = new Shell(getParent().getDisplay(), modality | windowTrim
                    | SWT.RESIZE);
        }

        Skinner.getInstance().skinThis(skinnerId, shell);
        UIUtil.setShellIcon(shell);
        shell.setText(title);

        createDialogButtons(shell);

        if (centered) {
            Rectangle out = getParent().getBounds();
            Rectangle in = shell.getBounds();
            // Centres over the parent. For example, a parent at x 0 with width 1000 and a dialog
            // of width 400 gives x = 300.
            int x = ((out.width - in.width) / 2) + out.x;
            int y = ((out.height - in.height) / 2) + out.y;
            shell.setLocation(new Point(x, y));
        }
        shell.open();

        Display display = getParent().getDisplay();

        // Blocks until OK, Cancel, close or the trim disposes the shell.
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }

        return buttonClicked;
    }

    protected final void setSize(int width, int height) {
        bPack = false;
        size = new Point(width, height);
        // Before open, shell is still the parent, so the size is only stored and
        // createDialogButtons applies it later; this leaves the parent unresized. After open, the
        // new shell is resized at once. For example, setSize(400, 300) before open gives a 400 by
        // 300 shell that is laid out rather than packed.
        if (shell != getParent()) {
            shell.setSize(width, height);
        }
    }

    protected final Button getOkButton() {
        return okButton;
    }

    public final Button getDetailsButton() {
        return detailsButton;
    }

    protected final void setAction(int action) {
        this.buttonClicked = action;
    }

    protected final void close() {
        // dispose sends no shellClosed event; it ends the loop in open.
        if (!shell.isDisposed()) {
            shell.dispose();
        }
    }

    private void createDialogButtons(final Shell shell) {
        Composite dialogComposite = new Composite(shell, SWT.NULL);
        Skinner.getInstance().skinThis(null, dialogComposite);

        Composite buttonBar = new Composite(shell, SWT.NONE);
        Skinner.getInstance().skinThis(null, buttonBar);

        FillLayout layout = new FillLayout();
        // FillLayout makes the three buttons equal in width, ELEMVSPACING pixels apart.
        layout.spacing = ELEMVSPACING;

        buttonBar.setLayout(layout);

        // Create button to embedd in button bar.
        okButton = new Button(buttonBar, SWT.PUSH);
        Skinner.getInstance().skinThis(null, okButton);
        okButton.setText(LocaleMessageManager.getInstance().getMessage("$ui.OK"));

        // Create button to embedd in button bar.
        cancelButton = new Button(buttonBar, SWT.PUSH);
        Skinner.getInstance().skinThis(null, cancelButton);
        cancelButton.setText(LocaleMessageManager.getInstance().getMessage("$ui.Cancel"));

        // Create button to embedd in button bar.
        detailsButton = new Button(buttonBar, SWT.PUSH);
        Skinner.getInstance().skinThis(null, detailsButton);
        detailsButton.setText(LocaleMessageManager.getInstance().getMessage("$ui.Details"));
        // Added only when a listener was set beforehand; without one, Details does nothing.
        if (detailsAdapter != null) {
            detailsButton.addSelectionListener(detailsAdapter);
        }

        // define listeners
        cancelButton.addSelectionListener(new SelectionListener() {
            public void widgetSelected(SelectionEvent event) {
                // Stored before disposing so open returns SWT.CANCEL.
                setAction(SWT.CANCEL);
                close();
            }

            public void widgetDefaultSelected(SelectionEvent event) {
            }
        });

        okButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Stored before disposing so open returns SWT.OK. Enter also triggers this through
                // setDefaultButton.
                setAction(SWT.OK);
                close();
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
        // Keeps the content above the button bar with an 8-pixel gap, while the bar sits in the
        // lower-right corner at its preferred width.
        data.bottom = new FormAttachment(buttonBar, -MARGIN);
        dialogComposite.setLayoutData(data);

        data = new FormData();
        data.right = new FormAttachment(100, 0);
        data.bottom = new FormAttachment(100, 0);
        buttonBar.setLayoutData(data);

        shell.setDefaultButton(okButton);

        // Create dialog middle zone
        createDialog(dialogComposite);

        // When bPack is false, setSize has stored the size, so the shell takes that size and lays
        // out its children to fit.
        if (bPack) {
            shell.pack();
        } else {
            shell.setSize(size);
            shell.layout();
        }
    }

    protected final Shell getShell() {
        return shell;
    }

    private void createDialog(Composite dialogComposite) {
        Skinner.getInstance().skinThis("dialog.", dialogComposite.getShell());
        Skinner.getInstance().skinThis(null, dialogComposite);

        // One-column grid with 10-pixel vertical spacing that holds only the header label.
        GridLayout layout = new GridLayout();
        layout.numColumns = 1;
        layout.verticalSpacing = 10;
        dialogComposite.setLayout(layout);

        // single label showing the header text
        textLabel = new Label(dialogComposite, SWT.NONE);
        Skinner.getInstance().skinThis(null, textLabel);
        // The label sits at the top-left of its cell, and the cell grabs extra space both ways, so
        // enlarging the shell grows the header area while the bar keeps its size.
        textLabel.setLayoutData(new GridData(SWT.LEFT, SWT.UP, true, true));
        textLabel.setText(text);
    }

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

    public final boolean isTopWindow() {
        // Returns rootWindow itself: true means the shell is created on the display instead of as
        // a child of the parent.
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
            // The prefix check keeps repeated flagging from adding a second "*" or replacing the
            // saved colour with red. For example, "Size:" becomes "*Size:" in red.
            if (!label.getText().startsWith(FLAGERRORPREFIX)) {
                label.setText(FLAGERRORPREFIX + label.getText());
                label.setData(FGCOLORBACK, label.getForeground());
                label.setForeground(Display.getCurrent().getSystemColor(
                        SWT.COLOR_RED));
                label.pack();
            }
        } else {
            if (label.getText().startsWith(FLAGERRORPREFIX)) {
                // Drops one leading character and restores the colour saved under FGCOLORBACK; a
                // label not starting with "*" is left as it is.
                label.setText(label.getText().substring(FLAGERRORPREFIX.length()));
                label.setForeground((Color) label.getData(FGCOLORBACK));
                label.pack();
            }
        }
    }

    public final void setText(String text) {
        this.text = text;
    }

    public final void setDetailsSelectionListener(
            SelectionAdapter detailsAdapter) {
        // Takes effect only if called before open, because the listener is attached while the
        // buttons are built.
        this.detailsAdapter = detailsAdapter;
    }
}
