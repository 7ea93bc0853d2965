/*
 * Runs a blocking SWT dialog whose whole client area is filled with content that a subclass
 * supplies; there is no button bar. open builds a fresh Shell from the current modality, trim and
 * parent settings, lets createDialog fill one composite, sizes the shell, calls dialogCreated,
 * optionally centres the shell over its parent, and then pumps events until the shell is disposed.
 * Every close request goes through a shell listener that calls specificClose first, including
 * requests made through close(). The configuration setters must be called before open, because the
 * shell is built from those values at that point.
 */
package com.galretia.userinterface.dialogs;

import com.galretia.userinterface.util.Skinner;
import com.galretia.userinterface.util.UIUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public abstract class NoButtonDialog extends Dialog {
    public static final int DEFAULTMARGIN = 8;

    private Shell shell;
    protected int margin = DEFAULTMARGIN;
    private String title;
    /**
     * Nothing in this class assigns another value, so open returns SWT.CLOSE however the dialog
     * ends.
     */
    private int buttonClicked = SWT.CLOSE;
    /**
     * Stays true until setSize runs. It decides whether the shell is packed to its content or
     * keeps an explicit size.
     */
    private boolean bPack = true;
    private int modality = SWT.APPLICATION_MODAL;
    private int windowTrim = SWT.CLOSE | SWT.BORDER | SWT.TITLE;
    /**
     * Read by open: false creates the shell as a child of the parent shell, and true creates a
     * top-level shell on the parent's display.
     */
    private boolean noTopWindow = false;
    private boolean centered = false;
    private String skinnerId = "dialog";

    public NoButtonDialog(Shell top, String title) {
        super(top, SWT.NONE);

        this.title = title;
    }

    public NoButtonDialog(Shell top, String title, String skinnerId) {
        super(top, SWT.NONE);

        this.title = title;
        this.skinnerId = skinnerId;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    /**
     * Opens the dialog and returns the button ID that was pressed.
     */
    public final int open() {
        if (!noTopWindow) {
            shell = new Shell(getParent(), modality | windowTrim
                    | SWT.RESIZE);
        } else {
            shell = new Shell(getParent().getDisplay(), modality | windowTrim
                    | SWT.RESIZE);
        }

        Skinner.getInstance().skinThis(skinnerId, shell);
        UIUtil.setShellIcon(shell);
        shell.setText(title);

        createDialogButtons(shell);

        // Add specific close.
        shell.addShellListener(new ShellAdapter() {
            @Override
            public void shellClosed(ShellEvent event) {
                // specificClose runs before the default handling, so a subclass can set event.doit
                // to false to keep the shell open.
                specificClose(event);
                super.shellClosed(event);
            }
        });

        if (centered) {
            Rectangle out = getParent().getBounds();
            Rectangle in = shell.getBounds();
            // Centres the dialog on the parent's bounds. For example, a parent at x 100 with width
            // 800 and a dialog of width 300 gives x = (800 - 300) / 2 + 100 = 350. A dialog wider
            // than its parent gets an x left of the parent's edge.
            int x = ((out.width - in.width) / 2) + out.x;
            int y = ((out.height - in.height) / 2) + out.y;
            shell.setLocation(new Point(x, y));
        }

        shell.open();

        Display display = getParent().getDisplay();

        // Nested event loop: open blocks here, dispatching events and sleeping when the queue is
        // empty, until close or the window trim disposes the shell.
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }

        return buttonClicked;
    }

    protected final void setSize(int width, int height) {
        // Clearing bPack stops createDialogButtons from packing the shell back to its preferred
        // size, so a size set from within createDialog survives. The shell only exists once open
        // has begun.
        bPack = false;
        shell.setSize(width, height);
    }

    protected final void close() {
        // shell.close fires shellClosed and therefore specificClose, unlike disposing the shell
        // directly.
        if (!shell.isDisposed())
            shell.close();
    }

    protected abstract void specificClose(ShellEvent event);

    private void createDialogButtons(Shell shell) {
        Composite dialogComposite = new Composite(shell, SWT.NULL);
        Skinner.getInstance().skinThis(null, dialogComposite);

        FormLayout formLayout = new FormLayout();
        // margin is read here, so a subclass must change it before open for the change to take
        // effect.
        formLayout.marginWidth = margin;
        formLayout.marginHeight = margin;
        // The form layout must be on the shell before createDialog runs, so the content composite,
        // attached to all four edges, fills the area inside the margin.
        shell.setLayout(formLayout);

        FormData data = new FormData();
        data.top = new FormAttachment(0, 0);
        data.left = new FormAttachment(0, 0);
        data.right = new FormAttachment(100, 0);
        data.bottom = new FormAttachment(100, 0);
        dialogComposite.setLayoutData(data);

        // Create dialog middle zone
        createDialog(dialogComposite);

        // Sizing happens after createDialog so that pack measures the subclass's widgets. layout
        // alone keeps the size given through setSize.
        if (bPack) {
            shell.pack();
        } else {
            shell.layout();
        }

        // dialogCreated runs once the content exists and is sized, but before centring and before
        // the shell becomes visible.
        dialogCreated();
    }

    // Called just after the dialog creation.
    protected abstract void dialogCreated();

    protected final Shell getShell() {
        return shell;
    }

    protected abstract void createDialog(Composite dialogComposite);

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
        return !noTopWindow;
    }

    public final void setNoTopWindow(boolean noTopWindow) {
        this.noTopWindow = noTopWindow;
    }

    public final void setCentered(boolean centered) {
        this.centered = centered;
    }

    public final boolean setFocus() {
        return shell.setFocus();
    }

}
