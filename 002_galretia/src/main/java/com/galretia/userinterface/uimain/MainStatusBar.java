package com.galretia.userinterface.uimain;

import com.galretia.userinterface.util.Skinner;
import com.galretia.utils.LocaleMessageManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;

/**
 * Status bar at the bottom of the main window: a status text and a progress bar shown while jobs run.
 * <p>
 * The synchers call it from their own threads, so every change is run on the UI thread.
 */
public final class MainStatusBar {

    private static final int PROGRESSWIDTH = 120;

    private Composite pane;
    private Label label;
    private ProgressBar progressBar;
    /** Message id (or text) shown, kept to translate it again */
    private String text = "$ui.StatusBarReady";
    private int progressStyle = SWT.INDETERMINATE;

    /**
     * Create the status bar at the bottom of the shell of the editor.
     *
     * @param mainEditorUI the main editor
     */
    public MainStatusBar(MainEditorUI mainEditorUI) {
        pane = new Composite(mainEditorUI.getShell(), SWT.NONE);
        Skinner.getInstance().skinThis("statusbar", pane);
        GridLayout layout = new GridLayout(2, false);
        layout.marginHeight = 1;
        layout.marginWidth = 4;
        pane.setLayout(layout);

        label = new Label(pane, SWT.NONE);
        Skinner.getInstance().skinThis(".label", label);
        label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        label.setText(LocaleMessageManager.getInstance().getMessage(text));

        createProgressBar(progressStyle);
        progressBar.setVisible(false);
    }

    private void createProgressBar(int style) {
        if (progressBar != null) {
            progressBar.dispose();
        }
        progressStyle = style;
        progressBar = new ProgressBar(pane, SWT.HORIZONTAL | style);
        GridData gd = new GridData(SWT.END, SWT.CENTER, false, false);
        gd.widthHint = PROGRESSWIDTH;
        progressBar.setLayoutData(gd);
    }

    /**
     * @return the composite of the status bar
     */
    public Composite getPane() {
        return pane;
    }

    /**
     * Run on the UI thread (now if we are on it)
     */
    private void exec(Runnable r) {
        if (pane == null || pane.isDisposed()) {
            return;
        }
        Display display = pane.getDisplay();
        if (display.getThread() == Thread.currentThread()) {
            r.run();
        } else {
            display.asyncExec(r);
        }
    }

    /**
     * Show a text in the status bar.
     *
     * @param keyOrText message id ($ui.X) or text
     */
    public void setText(final String keyOrText) {
        text = keyOrText;
        exec(new Runnable() {
            public void run() {
                if (!label.isDisposed()) {
                    String s = LocaleMessageManager.getInstance().getMessage(text);
                    label.setText(s == null ? "" : s);
                    pane.layout();
                }
            }
        });
    }

    /**
     * Show the progress bar running without an end (a job is running)
     */
    public void startProgressBar() {
        startProgressBar(SWT.INDETERMINATE);
    }

    /**
     * Show the progress bar.
     *
     * @param swtStyle SWT.INDETERMINATE or SWT.NORMAL
     */
    public void startProgressBar(final int swtStyle) {
        exec(new Runnable() {
            public void run() {
                if (pane.isDisposed()) {
                    return;
                }
                if (progressBar.isDisposed() || progressStyle != swtStyle) {
                    createProgressBar(swtStyle);
                }
                progressBar.setVisible(true);
                pane.layout();
            }
        });
    }

    /**
     * Hide the progress bar
     */
    public void stopProgressBar() {
        exec(new Runnable() {
            public void run() {
                if (!progressBar.isDisposed()) {
                    progressBar.setSelection(0);
                    progressBar.setVisible(false);
                }
            }
        });
    }

    /**
     * Show the text again in the new language
     */
    public void changeLanguage() {
        setText(text);
    }
}
