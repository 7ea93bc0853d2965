package com.galretia.userinterface.dialogs;

import com.galretia.userinterface.util.Skinner;
import com.galretia.userinterface.util.UIUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Modal dialog interface
 */
public abstract class ModalDialog extends Dialog {
    /**
     * Null until open(), so getShell, setSize and close can only be used from createDialog onward.
     */
    private Shell shell;
    private String title;
    private boolean centered = false;
    private String skinnerId = "dialog";

    /**
     * Constructor
     *
     * @param parent
     *            the Shell which is the parent of this dialog
     * @param pTitle
     *            the title of the dialog to set
     */
    public ModalDialog(Shell parent, String pTitle) {
        super(parent, SWT.NONE);
        title = pTitle;
    }

    /**
     * Constructor
     *
     * @param parent
     *            the Shell which is the parent of this dialog
     * @param pTitle
     *            the title of the dialog to set
     * @param pSkinnerId
     *            the skinner ID of the dialog
     */
    public ModalDialog(Shell parent, String pTitle, String pSkinnerId) {
        super(parent, SWT.NONE);
        title = pTitle;
        skinnerId = pSkinnerId;
    }

    /**
     * Show the dialog. It is a modal function so it returns only when the dialog is closed.
     */
    public final void open() {
        // A new shell is built on each open(), and it blocks input to the application's other
        // windows.
        shell = new Shell(getParent(), SWT.BORDER | SWT.CLOSE | SWT.TITLE | SWT.DIALOG_TRIM
                | SWT.APPLICATION_MODAL);
        Skinner.getInstance().skinThis(skinnerId, shell);
        UIUtil.setShellIcon(shell);
        shell.setText(title);
        // pack() runs after createDialog, so a size set with setSize inside createDialog is
        // replaced by the packed size.
        createDialog(shell);
        shell.pack();

        if (centered) {
            Rectangle r = getParent().getBounds();
            Rectangle r2 = shell.getBounds();
            // Centers over the parent. For example, with the parent at x 100 and 800 wide and the
            // dialog 300 wide: (800 - 300) / 2 + 100 = 350.
            int x = (r.width - r2.width) / 2 + r.x;
            int y = (r.height - r2.height) / 2 + r.y;
            shell.setLocation(new Point(x, y));
        }

        shell.open();
        Display display = getParent().getDisplay();
        // Nested event loop: open() returns only once close() or the window's close box disposes
        // the shell.
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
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
        shell.setSize(width, height);
    }

    /**
     * Set shell to be centered or not
     *
     * @param bCentered
     *            true to center dialog, false else
     */
    protected final void setCentered(boolean bCentered) {
        centered = bCentered;
    }

    /**
     * Close dialog.
     */
    protected final void close() {
        shell.dispose();
    }

    /**
     * This function is called when the dialog box is openned. This function has to
     * generate all dialog components.
     *
     * @param cmp
     *            the composite (parent of all dialog components)
     */
    protected abstract void createDialog(Composite cmp);

    /**
     * Get shell
     *
     * @return the shell
     */
    public final Shell getShell() {
        return shell;
    }
}
