/*
 * Shows a window that runs a firmware upgrade task and reports its four steps (download, integrity
 * check, extraction, copy), each with a label and a progress bar, and returns the code of the
 * button that closed it. open builds the shell, and createDialogButtons lays out the content and
 * buttons, then calls createDialog and dialogCreated, which starts the task before the window is
 * shown. The task's progress events switch the current step through three maps keyed by the STEP
 * constants and store the progress value and detail text in shared fields. The update method
 * throttles how often progressBarUpdateTask is run through syncExec to copy those fields into the
 * widgets. An end event for the final step, or an abort, closes the window; a user close while the
 * task runs either cancels the task or is refused.
 */
package com.galretia.userinterface.dialogs;

import com.galretia.events.ProgressAdapter;
import com.galretia.events.ProgressEvent;
import com.galretia.exceptions.GalreTiaException;
import com.galretia.userinterface.models.AbstractProgressTask;
import com.galretia.userinterface.util.Skinner;
import com.galretia.userinterface.util.UIUtil;
import com.galretia.utils.LocaleMessageManager;

import java.util.HashMap;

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
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

/**
 * A progress dialog that is used for firmware upgrades
 */
public final class FirmwareUpgradeProgressDialog extends Dialog
{
    /**
     * Created in open and assigned again in createDialog from the main composite, which yields the
     * same shell.
     */
    private Shell shell;
    
    /**
     * Applied through setMinimumSize in createDialog, after the shell's first pack.
     */
    private static final int DIALOGMINWIDTH = 300;
    private static final int DIALOGMINHEIGHT = 250;

    // label to display a text
    private Label label;
    /**
     * Text of the top label, set in the constructor to the localized wait message; the update
     * runnable copies it to the label only when the two differ.
     */
    private String text;

    // download vars
    public static final int STEPDOWNLOAD = 0;
    /**
     * Message key formatted with one percent parameter, as are the integrity, extract and
     * percent-style copy keys.
     */
    private String downloadMsg;
    private Label downloadLabel;
    private ProgressBar progressBarDownload;

    // integrity vars
    public static final int STEPINTEGRITY = 1;
    private String integrityMsg;
    private Label integrityLabel;
    private ProgressBar progressBarIntegrity;

    // extract vars
    public static final int STEPEXTRACT = 2;
    private String extractMsg;
    private Label extractLabel;
    private ProgressBar progressBarExtract;

    // copy vars
    public static final int STEPCOPY = 3;
    /**
     * An end event for this phase closes the dialog, setProgress ignores phases above it, and
     * entering it reveals the do-not-disconnect warning.
     */
    public static final int STEPFINAL = STEPCOPY;
    /**
     * Starting maximum, kept until the first progress event reads the real maximum from the task's
     * execution context.
     */
    private static final int MAXPROGRESS = 10;
    private String copyMsg;
    private Label copyLabel;
    private ProgressBar progressBarCopy;
    private Label doNotDisconnectLabel;

    // progress bar vars
    private boolean progressing = false;
    /**
     * The fields from here down to currentDetailsLabel are written by the progress listener and
     * read by progressBarUpdateTask when it runs on the UI thread.
     */
    private int progressValue = 0;
    private int progressMaxValue = MAXPROGRESS;
    private int currentStep = 0;
    /**
     * The update runnable touches the current bar only while this is 1; it starts at 1 and the
     * percent branch of the listener sets it to 1 again.
     */
    private int progressType = 1;
    private ProgressBar currentProgressBar;
    private String currentMsg;
    private String currentDetails;
    private Label currentDetailsLabel;
    
    private boolean cancelable = true;
    /**
     * True from dialogCreated until an end or abort event arrives; specificClose uses it to decide
     * whether closing must cancel or be refused.
     */
    private boolean running = false;
    private boolean lastStepIndeterminate = false;

    /**
     * Filled at the end of createDialog; setProgress uses the phase number as the key in all three
     * maps to pick the bar, message key and label of the new step.
     */
    private final HashMap<Integer, ProgressBar> progressBarMap = new HashMap<>();
    private final HashMap<Integer, String> msgMap = new HashMap<>();
    private final HashMap<Integer, Label> labelMap = new HashMap<>();
    
    // Margin width and height in pixels
    public static final int MARGIN = 8;
    private String title;
    private Button cancelButton, suspendButton;
    /**
     * Returned by open; the constructor makes it OK when cancelling is not allowed, and the two
     * buttons overwrite it before closing.
     */
    private int buttonClicked = SWT.CANCEL;
    /**
     * When true, createDialogButtons packs the shell to its preferred size instead of only laying
     * it out.
     */
    private boolean bPack = true;
    private int modality = SWT.APPLICATION_MODAL;
    private int windowTrim = SWT.DIALOG_TRIM;
    private boolean noTopWindow = false;
    private boolean centered = false;
    private String skinnerId = "dialog";
    private boolean resizable = false;

    /**
     * Create this ProgressDialog.
     * 
     * @param parent
     *            parent Shell.
     * @param title
     *            dialog's title.
     * @param task
     *            asynchronous task to run while this dialog is open
     * @param cancelable
     *            whether the user is allowed to cancel the operation by using
     *            the Cancel button or the X button
     * @param lastStepIndeterminate
     *            whether the last step of the progress is indeterminate
     */
    public FirmwareUpgradeProgressDialog(final Shell parent, final String title, final AbstractProgressTask task,
            final boolean cancelable, final boolean lastStepIndeterminate)
    {
        // The base Dialog gets no style; the real shell style is built in open from windowTrim,
        // modality and resizable.
        super(parent, SWT.NONE);

        this.title = title;
        // Replaces the field's default, so this dialog is always skinned with this id.
        this.skinnerId = "dialog.progress";
        this.text = LocaleMessageManager.getInstance().getMessage("$ui.PleaseWait");
        this.task = task;
        this.cancelable = cancelable;
        // Neither button is enabled in the non-cancelable case, so the result stays OK unless the
        // task finishes some other way.
        if (!this.cancelable)
        {
            buttonClicked = SWT.OK;
        }
        this.lastStepIndeterminate = lastStepIndeterminate;
    }

    /**
     * open the dialog
     * 
     * @return the SWT code of the button that closed the dialog
     */
    public int open()
    {
        // With noTopWindow the shell is created on the display instead of as a child of the parent
        // shell; both paths use the same style bits.
        if (!noTopWindow)
        {
            shell = new Shell(getParent(), windowTrim | modality | (resizable ? SWT.RESIZE : SWT.NONE));
        }
        else
        {
            shell = new Shell(getParent().getDisplay(), windowTrim | modality | (resizable ? SWT.RESIZE : SWT.NONE));
        }
        Skinner.getInstance().skinThis(skinnerId, shell);
        UIUtil.setShellIcon(shell);
        shell.setText(title);

        // Builds all content and starts the task, so the task runs before the close listener below
        // exists and before the window is shown.
        createDialogButtons(shell);

        // Every close request, from a button or the title bar, goes through specificClose, which
        // may veto it by clearing doit.
        shell.addShellListener(new ShellAdapter()
        {
            public void shellClosed(final ShellEvent e)
            {
                specificClose(e);
                super.shellClosed(e);
            }
        });

        shell.pack();

        // Centers on the parent's bounds; for a parent at x=100 with width 800 and a shell width
        // of 300, the x location is (800-300)/2+100 = 350.
        if (centered)
        {
            Rectangle parentSize = getParent().getBounds();
            Rectangle shellSize = shell.getBounds();

            int locationX, locationY;
            locationX = (parentSize.width - shellSize.width) / 2 + parentSize.x;
            locationY = (parentSize.height - shellSize.height) / 2 + parentSize.y;

            shell.setLocation(new Point(locationX, locationY));
        }

        shell.open();
        Display display = getParent().getDisplay();
        // Blocks the caller until the shell is disposed, dispatching events, including the
        // runnables the task posts with syncExec and asyncExec.
        while (!shell.isDisposed())
        {
            if (!display.readAndDispatch())
            {
                display.sleep();
            }
        }

        return buttonClicked;
    }

    /**
     * method to add buttons at the end of the dialog
     */
    private void createDialogButtons(final Shell shell)
    {
        // Receives the step labels and bars from createDialog; buttonArea holds the two buttons
        // side by side.
        Composite parent;

        parent = new Composite(shell, SWT.NONE);
        Skinner.getInstance().skinThis(null, parent);

        Composite buttonArea;
        buttonArea = new Composite(shell, SWT.NONE);
        Skinner.getInstance().skinThis(null, buttonArea);
        FillLayout fillLayout = new FillLayout();
        fillLayout.spacing = 10;
        buttonArea.setLayout(fillLayout);

        suspendButton = new Button(buttonArea, SWT.PUSH);
        Skinner.getInstance().skinThis(null, suspendButton);
        suspendButton.setText(LocaleMessageManager.getInstance().getMessage("$ui.Suspend"));
        suspendButton.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(final SelectionEvent e)
            {
                // Records the suspend button's own result code before closing, so the caller can
                // tell it from a cancel; the close still passes through specificClose.
                buttonClicked = 16777301;
                suspend();
            }
        });

        cancelButton = new Button(buttonArea, SWT.PUSH);
        Skinner.getInstance().skinThis(null, cancelButton);
        cancelButton.setText(LocaleMessageManager.getInstance().getMessage("$ui.Cancel"));
        cancelButton.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(final SelectionEvent e)
            {
                buttonClicked = SWT.CANCEL;
                close();
            }
        });

        FormLayout layout;
        FormData data;
        layout = new FormLayout();
        layout.marginWidth = MARGIN;
        layout.marginHeight = MARGIN;
        shell.setLayout(layout);

        data = new FormData();
        data.top = new FormAttachment(0, 0);
        data.left = new FormAttachment(0, 0);
        data.right = new FormAttachment(100, 0);
        // The content fills the shell down to MARGIN pixels above the button area, which keeps its
        // preferred size in the bottom-right corner.
        data.bottom = new FormAttachment(buttonArea, -MARGIN);
        parent.setLayoutData(data);

        data = new FormData();
        data.right = new FormAttachment(100, 0);
        data.bottom = new FormAttachment(100, 0);
        buttonArea.setLayoutData(data);

        // The cancel button becomes the shell's default button, the one pressing Enter activates.
        shell.setDefaultButton(cancelButton);

        createDialog(parent);

        if (bPack)
        {
            shell.pack();
        }
        else
        {
            shell.layout();
        }

        // Must come last: it starts the task, whose events need the widgets and maps built by
        // createDialog.
        dialogCreated();
    }

    protected void createDialog(final Composite mainComposite)
    {
        shell = mainComposite.getShell();

        shell.addListener(SWT.Traverse, new Listener()
        {
            public void handleEvent(final Event event)
            {
                // Stops the Escape key from closing the dialog, so the only ways out are the
                // buttons, the close box or the task ending.
                if (event.detail == SWT.TRAVERSE_ESCAPE)
                {
                    event.doit = false;
                }
            }
        });

        shell.setMinimumSize(DIALOGMINWIDTH, DIALOGMINHEIGHT);

        // The enabled state is set once here; changing cancelable later through setAllowCancel
        // affects only specificClose.
        suspendButton.setEnabled(cancelable);
        cancelButton.setEnabled(cancelable);

        GridLayout layout;
        layout = new GridLayout(1, false);
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        mainComposite.setLayout(layout);

        Composite composite;
        composite = new Composite(mainComposite, SWT.NONE);
        Skinner.getInstance().skinThis(null, composite);

        layout = new GridLayout(1, false);
        composite.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
        composite.setLayout(layout);

        label = new Label(composite, SWT.WRAP);
        Skinner.getInstance().skinThis(null, label);
        label.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));
        label.setText(text);

        downloadLabel = new Label(composite, SWT.WRAP);
        Skinner.getInstance().skinThis(null, downloadLabel);
        downloadLabel.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));
        // The download step starts as current: its label, message key and bar fill the current
        // fields, matching currentStep 0.
        currentDetailsLabel = downloadLabel;
        downloadMsg = "$ui.DownloadingValue";
        downloadLabel.setText(LocaleMessageManager.getInstance().getMessage(downloadMsg, new String[] { "0%" }));

        progressBarDownload = new ProgressBar(composite, SWT.NONE);
        Skinner.getInstance().skinThis(null, progressBarDownload);
        progressBarDownload.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));
        currentMsg = downloadMsg;
        currentProgressBar = progressBarDownload;
        // Each bar starts disabled; the update runnable enables a bar only once it is the current
        // one.
        progressBarDownload.setEnabled(false);

        integrityLabel = new Label(composite, SWT.WRAP);
        Skinner.getInstance().skinThis(null, integrityLabel);
        integrityLabel.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));
        integrityMsg = "$ui.VerifyingIntegrity";
        integrityLabel.setText(LocaleMessageManager.getInstance().getMessage(integrityMsg, new String[] { "0%" }));
        progressBarIntegrity = new ProgressBar(composite, SWT.NONE);
        Skinner.getInstance().skinThis(null, progressBarIntegrity);
        progressBarIntegrity.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));
        progressBarIntegrity.setEnabled(false);

        extractLabel = new Label(composite, SWT.WRAP);
        Skinner.getInstance().skinThis(null, extractLabel);
        extractLabel.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));
        extractMsg = "$ui.Extracting";
        extractLabel.setText(LocaleMessageManager.getInstance().getMessage(extractMsg, new String[] { "0%" }));
        progressBarExtract = new ProgressBar(composite, SWT.NONE);
        Skinner.getInstance().skinThis(null, progressBarExtract);
        progressBarExtract.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));
        progressBarExtract.setEnabled(false);

        copyLabel = new Label(composite, SWT.WRAP);
        Skinner.getInstance().skinThis(null, copyLabel);
        copyLabel.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));

        int progressStyle = SWT.NONE;
        // With an indeterminate last step the copy bar gets the INDETERMINATE style and a message
        // key without a percent parameter.
        if (lastStepIndeterminate)
        {
            progressStyle = SWT.INDETERMINATE;
            copyMsg = "$ui.FirmwareUpgrading";
            copyLabel.setText(LocaleMessageManager.getInstance().getMessage(copyMsg));
        }
        else
        {
            copyMsg = "$ui.FirmwareUpgradeValue";
            copyLabel.setText(LocaleMessageManager.getInstance().getMessage(copyMsg, new String[] { "0%" }));
        }
        progressBarCopy = new ProgressBar(composite, progressStyle);
        Skinner.getInstance().skinThis(null, progressBarCopy);
        progressBarCopy.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));
        progressBarCopy.setEnabled(false);

        // The copy row is hidden and excluded from the grid so it takes no space; the update
        // runnable reveals it when the copy step becomes current.
        if (lastStepIndeterminate)
        {
            progressBarCopy.setVisible(false);
            copyLabel.setVisible(false);
            ((GridData) copyLabel.getLayoutData()).exclude = true;
            ((GridData) progressBarCopy.getLayoutData()).exclude = true;
        }

        doNotDisconnectLabel = new Label(composite, SWT.NONE);
        Skinner.getInstance().skinThis(null, doNotDisconnectLabel);
        doNotDisconnectLabel.setLayoutData(new GridData(GridData.FILL, 128, true, false));
        doNotDisconnectLabel.setText(LocaleMessageManager.getInstance().getMessage("$ui.DoNotDisconnect"));
        doNotDisconnectLabel.setForeground(doNotDisconnectLabel.getDisplay().getSystemColor(SWT.COLOR_RED));
        // The red warning stays hidden until setProgress enters the final step.
        doNotDisconnectLabel.setVisible(false);

        progressBarMap.put(STEPDOWNLOAD, progressBarDownload);
        progressBarMap.put(STEPINTEGRITY, progressBarIntegrity);
        progressBarMap.put(STEPEXTRACT, progressBarExtract);
        progressBarMap.put(STEPCOPY, progressBarCopy);

        msgMap.put(STEPDOWNLOAD, downloadMsg);
        msgMap.put(STEPINTEGRITY, integrityMsg);
        msgMap.put(STEPEXTRACT, extractMsg);
        msgMap.put(STEPCOPY, copyMsg);

        labelMap.put(STEPDOWNLOAD, downloadLabel);
        labelMap.put(STEPINTEGRITY, integrityLabel);
        labelMap.put(STEPEXTRACT, extractLabel);
        labelMap.put(STEPCOPY, copyLabel);

        // Runs while progressing is still false, so the refresh is immediate: the download bar is
        // enabled, set to 0 and hidden.
        update(false);

        shell.pack();

        // Events may come from the task's own thread, so every widget change goes through syncExec
        // or asyncExec on the shell's display.
        task.addEventListener(new ProgressAdapter()
        {
            public void progress(final ProgressEvent e)
            {
                // progress type flags: 4 = end, 8 = abort
                boolean progressEnded = (e.getProgressType() & 4) == 4;
                boolean progressAborted = (e.getProgressType() & 8) == 8;

                // The final step's end event or any aborted event ends the run; running is cleared
                // before close so specificClose neither cancels the task nor vetoes the close.
                if (progressEnded && (e.getProgressPhase() == STEPFINAL || progressAborted))
                {
                    stopProgressBar();
                    update(true);
                    running = false;
                    if (!shell.isDisposed())
                    {
                        shell.getDisplay().syncExec(new Runnable()
                        {
                            public void run()
                            {
                                close();
                            }
                        });
                    }
                }
                else
                {
                    // The phase comes from the execution context, not from the event, and selects
                    // the step whose bar and label are updated.
                    int phase = e.getExecCtx().getCurrentPhase();

                    progressMaxValue = (int) e.getExecCtx().getProgressMax();
                    // Only the first event after a stop resets progress through startProgressBar;
                    // later events just overwrite the maximum.
                    if (!progressing)
                    {
                        startProgressBar(progressMaxValue);
                    }
                    setProgress(phase, (int) e.getProgressValue());
                    // An end event for an intermediate step shows the step as complete, for
                    // example "100%" with the percent flag.
                    if (progressEnded)
                    {
                        progressValue = 100;
                    }

                    String currentMsgDetail;
                    String currentMsgDetailPrefix = "";
                    String[] msgParams = new String[1];
                    // progress type flags: 1 = percent, 2 = ratio
                    if ((e.getProgressType() & 1) == 1)
                    {
                        progressMaxValue = 100;
                        msgParams[0] = String.valueOf(progressValue) + "%";
                        progressType = 1;
                    }
                    else if ((e.getProgressType() & 2) == 2)
                    {
                        msgParams[0] = (long) (((double) progressValue) / progressMaxValue * 100.0) + "%";
                    }

                    currentMsgDetail = currentMsgDetailPrefix
                            + LocaleMessageManager.getInstance().getMessage(currentMsg, msgParams);

                    currentDetails = currentMsgDetail;

                    // Ordinary progress events force an immediate refresh; a step's end event is
                    // unforced and so subject to the 0.1 s throttle while progressing.
                    update(!progressEnded);
                }
            }
        });
    }

    /**
     * Guards against closing a disposed shell, which can happen when the task's final event
     * arrives after the user closed the window.
     */
    protected void close()
    {
        if (!shell.isDisposed())
        {
            shell.close();
        }
    }

    /**
     * Behaves like the cancel path; only the value of buttonClicked set by the suspend button
     * differs.
     */
    protected void suspend()
    {
        close();
    }

    protected void specificClose(final ShellEvent e)
    {
        // While the task runs, a cancelable dialog cancels it, resets the bar and refreshes at
        // once; otherwise the close is refused and the window stays open.
        if (running)
        {
            if (cancelable)
            {
                task.cancel();
                stopProgressBar();
                update(true);
            }
            else
            {
                e.doit = false;
            }
        }
    }

    /**
     * @param cancelable
     *            allow/disable ability to cancel operation by using the Cancel
     *            button or the shell close window icon
     */
    public void setAllowCancel(final boolean cancelable)
    {
        // Read by specificClose at each close request; it does not change the button states set in
        // createDialog.
        this.cancelable = cancelable;
    }

    /**
     * @return whether the operation can be cancelled
     */
    public boolean isCancelable()
    {
        return cancelable;
    }

    /**
     * Runs on the UI thread through syncExec from update and copies the shared progress fields
     * into the current widgets.
     */
    private Runnable progressBarUpdateTask = new Runnable()
    {
        public void run()
        {
            if (currentProgressBar != null && !currentProgressBar.isDisposed())
            {
                if (progressType == 1)
                {
                    currentProgressBar.setEnabled(true);
                    
                    // The first time the indeterminate copy step is shown, its row is made visible
                    // and re-included in the layout, and the shell is packed again to make room.
                    if (currentProgressBar == progressBarCopy && lastStepIndeterminate && !progressBarCopy.isVisible())
                    {
                        progressBarCopy.setVisible(true);
                        copyLabel.setVisible(true);
                        ((GridData) copyLabel.getLayoutData()).exclude = false;
                        ((GridData) progressBarCopy.getLayoutData()).exclude = false;
                        shell.pack();
                    }
                    // Resets the maximum only when it changed, e.g. when a percent event sets it
                    // to 100 after a ratio step.
                    if (currentProgressBar.getMaximum() != progressMaxValue)
                    {
                        currentProgressBar.setMaximum(progressMaxValue);
                    }
                    currentProgressBar.setSelection(progressValue);
                    // The bar is hidden after stopProgressBar clears progressing.
                    currentProgressBar.setVisible(progressing);
                }
            }
            // Both labels are rewritten only when their text differs from what they show.
            if (!label.isDisposed() && text != null && label.getText().compareTo(text) != 0)
            {
                label.setText(text);
            }
            if (currentDetailsLabel != null && !currentDetailsLabel.isDisposed() && currentDetails != null
                    && currentDetailsLabel.getText().compareTo(currentDetails) != 0)
            {
                currentDetailsLabel.setText(currentDetails);
            }
        }
    };

    private AbstractProgressTask task;
    /**
     * Time of the last unforced refresh from System.nanoTime; 0 means the next call is not
     * throttled.
     */
    private long uiUpdateTaskTime = 0;
    // minimum delay in nanoseconds (0.1s) between two non-forced UI refreshes,
    // to avoid too many UI refreshes when the task sends many progress events
    private final static long UPDATEUIDELAY = 100_000_000;

    /**
     * Refreshes when forced, when not progressing, or when more than UPDATEUIDELAY has passed;
     * e.g. an unforced call 50 ms after the last refresh is skipped, while one after 150 ms runs.
     */
    private void update(final boolean force)
    {
        long now = uiUpdateTaskTime;
        long after = System.nanoTime();
        boolean immediately = (progressing && !force) ? false : true;
        if ((after - now) > UPDATEUIDELAY || immediately)
        {
            if (!shell.isDisposed())
            {
                // syncExec blocks the calling thread until the runnable has run on the UI thread.
                shell.getDisplay().syncExec(progressBarUpdateTask);
            }
            if (immediately)
            {
                // next call will also be executed immediately
                uiUpdateTaskTime = 0;
            }
            else
            {
                uiUpdateTaskTime = System.nanoTime();
            }
        }
    }

    /**
     * Sets only the state; the widgets change on the next update.
     */
    private void startProgressBar(final int max)
    {
        progressing = true;
        progressMaxValue = max;
        progressValue = 0;
    }

    private void setProgress(final int phaseValue, final int progressValue)
    {
        // Phases above STEPFINAL keep the current step, and re-sending the current phase changes
        // nothing but the value.
        if (currentStep != phaseValue && phaseValue <= STEPFINAL)
        {
            currentStep = phaseValue;
            this.currentMsg = msgMap.get(currentStep);
            currentProgressBar = progressBarMap.get(currentStep);
            currentDetailsLabel = labelMap.get(currentStep);
            if (phaseValue == STEPFINAL)
            {
                // asyncExec does not wait for the UI thread; the warning is shown on a later event
                // loop pass.
                doNotDisconnectLabel.getDisplay().asyncExec(new Runnable()
                {
                    public void run()
                    {
                        doNotDisconnectLabel.setVisible(true);
                    }
                });
            }
        }
        // Values arriving after stopProgressBar are dropped, so the reset to 0 is kept.
        if (progressing)
        {
            this.progressValue = progressValue;
        }
    }

    private void stopProgressBar()
    {
        progressing = false;
        progressValue = 0;
    }

    /**
     * The order matters: progress and running are set before task.start so early events are shown
     * and a close during the task cancels it.
     */
    protected void dialogCreated()
    {
        startProgressBar(progressMaxValue);
        running = true;
        task.start();
    }

    /**
     * Returns null when there is no task; otherwise returns what the task reports, which can be
     * read after open returns.
     */
    public GalreTiaException getLastException()
    {
        if (task != null)
        {
            return task.getLastException();
        }
        return null;
    }


    /**
     * Read only in open, so it must be set before open is called.
     */
    public void setCentered(boolean centered)
    {
        this.centered = centered;
    }


    /**
     * Read only in open when the shell is created, so it has no effect once the dialog is open.
     */
    public void setNoTopWindow(boolean noTopWindow)
    {
        this.noTopWindow = noTopWindow;
    }


    /**
     * SWT trim style bits combined with modality in open; setting them after open has no effect.
     */
    public void setWindowTrim(int windowTrim)
    {
        this.windowTrim = windowTrim;
    }
}
