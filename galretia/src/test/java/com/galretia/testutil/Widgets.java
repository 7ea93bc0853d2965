package com.galretia.testutil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.internal.gtk.OS;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/** Finds the widgets of an open dialog the way a user sees them: by title, label and button text. */
public final class Widgets {

    private Widgets() {
    }

    /** @return the open shell with this title */
    public static Shell dialog(Display display, String title) {
        Shell[] shells = display.getShells();
        for (int i = 0; i < shells.length; i++) {
            if (!shells[i].isDisposed() && shells[i].isVisible() && title.equals(shells[i].getText())) {
                return shells[i];
            }
        }
        throw new AssertionError("no open dialog " + title);
    }

    /** @return the control placed after the label with this text (the field it names) */
    public static Control field(Composite root, String labelText) {
        Control[] children = root.getChildren();
        for (int i = 0; i < children.length; i++) {
            if (children[i] instanceof Label && labelText.equals(((Label) children[i]).getText()) && i + 1 < children.length) {
                return children[i + 1];
            }
            if (children[i] instanceof Composite) {
                Control c = field((Composite) children[i], labelText);
                if (c != null) {
                    return c;
                }
            }
        }
        return null;
    }

    /** @return the button with this text */
    public static Button button(Composite root, String text) {
        Control[] children = root.getChildren();
        for (int i = 0; i < children.length; i++) {
            if (children[i] instanceof Button && text.equals(((Button) children[i]).getText())) {
                return (Button) children[i];
            }
            if (children[i] instanceof Composite) {
                Button b = button((Composite) children[i], text);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }

    /** Clicks the button: sets a check box or radio as a click does, then sends the selection */
    public static void click(Button button) {
        if ((button.getStyle() & SWT.CHECK) != 0) {
            button.setSelection(!button.getSelection());
        } else if ((button.getStyle() & SWT.RADIO) != 0) {
            Control[] siblings = button.getParent().getChildren();
            for (int i = 0; i < siblings.length; i++) {
                if (siblings[i] instanceof Button && (siblings[i].getStyle() & SWT.RADIO) != 0) {
                    ((Button) siblings[i]).setSelection(siblings[i] == button);
                }
            }
        }
        button.notifyListeners(SWT.Selection, new Event());
    }

    /**
     * From now on closes each message box (a native dialog, no SWT widget to drive) the program opens on this
     * display, as Escape closes it, keeping its text. Call on the display's thread.
     */
    public static void closeMessageBoxes(Display display, List<String> texts) {
        answerMessageBoxes(display, 0, texts, false);
    }

    /**
     * Answers the next message box the program opens on this display with the button given (SWT.OK...), or
     * as Escape closes it when the button is 0, adding its text to texts when not null.
     */
    public static void answerMessageBox(Display display, int button, List<String> texts) {
        answerMessageBoxes(display, button, texts, true);
    }

    private static void answerMessageBoxes(final Display display, final int button, final List<String> texts,
            final boolean once) {
        display.timerExec(200, new Runnable() {
            private Object closed;

            public void run() {
                try {
                    Method modal = Display.class.getDeclaredMethod("getModalDialog");
                    modal.setAccessible(true);
                    Object dialog = modal.invoke(display);
                    if (dialog instanceof MessageBox && dialog != closed) {
                        closed = dialog;
                        if (texts != null) {
                            texts.add(((MessageBox) dialog).getMessage());
                        }
                        Field handle = MessageBox.class.getDeclaredField("handle");
                        handle.setAccessible(true);
                        if (button == 0) {
                            OS.g_signal_emit_by_name(handle.getLong(dialog), "close\0".getBytes("US-ASCII"));
                        } else {
                            OS.g_signal_emit_by_name(handle.getLong(dialog), "response\0".getBytes("US-ASCII"), button);
                        }
                        if (once) {
                            return;
                        }
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                if (!display.isDisposed()) {
                    display.timerExec(200, this);
                }
            }
        });
    }
}
