/*
 * A modal SWT dialog that runs an AbstractProgressTask and shows its four sequential phases
 * (download, integrity check, extract, copy), each with a label and a progress bar. open() builds
 * the widgets through createDialogButtons and createDialog, which registers a listener on the
 * task; dialogCreated then starts the task, and open() spins the event loop until the shell is
 * disposed. Each progress event writes shared fields (current step, value, maximum, detail text),
 * and update() pushes them to the widgets by running progressBarUpdateTask through
 * Display.syncExec. Closing the shell while the task runs cancels the task when cancelable, or
 * vetoes the close otherwise.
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
 * Display a step by step firmware upgrade progress dialog
 */
public final class FirmwareUpgradeProgressDialog extends Dialog {
	/**
	 * Passed to shell.setMinimumSize in createDialog, so pack() never shrinks the dialog below
	 * 300x300 pixels.
	 */
	private static final int DIALOGMINWIDTH = 300;
	private static final int DIALOGMINHEIGHT = 300;
	/**
	 * Phase indexes, matched against the execution context's current phase; they key
	 * progressBarMap, msgMap and labelMap.
	 */
	public static final int STEPDOWNLOAD = 0;
	public static final int STEPINTEGRITY = 1;
	public static final int STEPEXTRACT = 2;
	public static final int STEPCOPY = 3;
	public static final int STEPFINAL = STEPCOPY;
	/**
	 * Initial bar maximum before any event arrives; events overwrite it with the context maximum,
	 * or with 100 for percent events.
	 */
	private static final int MAXPROGRESS = 10;
	private Shell shell;
	private Label label;
	// msgs
	private String text;
	private String downloadMsg;
	private String integrityMsg;
	private String extractMsg;
	private String copyMsg;
	// labels
	private Label downloadLabel;
	private Label integrityLabel;
	private Label extractLabel;
	private Label copyLabel;
	private Label doNotDisconnectLabel;
	// progress bars
	private ProgressBar progressBarDownload;
	private ProgressBar progressBarIntegrity;
	private ProgressBar progressBarExtract;
	private ProgressBar progressBarCopy;
	// rt variables
	private boolean progressing = false;
	private int progressValue = 0;
	private int progressMaxValue = MAXPROGRESS;
	/**
	 * Starts at STEPDOWNLOAD, so the first download event does not trigger a widget switch in
	 * setProgress.
	 */
	private int currentStep = 0;
	// 1 = percent, 2 = size
	private int progressType = 1;
	private ProgressBar currentProgressBar;
	private String currentMsg;
	private String currentDetails;
	private Label currentDetailsLabel;
	private boolean cancelable = true;
	private boolean running = false;
	/**
	 * Filled once in createDialog so that setProgress can swap the current bar, message key and
	 * label by phase index.
	 */
	private final HashMap<Integer, ProgressBar> progressBarMap = new HashMap<>();
	private final HashMap<Integer, String> msgMap = new HashMap<>();
	private final HashMap<Integer, Label> labelMap = new HashMap<>();
	// Margin of dialog box
	public static final int MARGIN = 8;
	private String title;
	private Button cancelButton;
	private Button suspendButton;
	/**
	 * Defaults to SWT.CANCEL and is changed only by the two buttons, so a task that completes on
	 * its own also makes open() return SWT.CANCEL.
	 */
	private int buttonClicked = SWT.CANCEL;
	private boolean bPack = true;
	// default to be application modal
	private int modality = SWT.APPLICATION_MODAL;
	private int windowTrim = SWT.DIALOG_TRIM;
	private boolean noTopWindow = false;
	private boolean centered = false;
	private String skinnerId = "dialog";
	private boolean resizable = false;
	/**
	 * Must run on the UI thread (it is only passed to syncExec) because it touches widgets.
	 */
	private final Runnable progressBarUpdateTask = new Runnable() {
		@Override
		public void run() {
			// The bar is only touched for percent events; for byte-size events only the labels
			// below change. The bar is hidden once progressing turns false.
			if ((currentProgressBar != null) && !currentProgressBar.isDisposed()) {
				// update percent of progressbar
				if (progressType == 1) {
					if (currentProgressBar.getMaximum() != progressMaxValue) {
						currentProgressBar.setMaximum(progressMaxValue);
					}
					currentProgressBar.setSelection(progressValue);
					currentProgressBar.setVisible(progressing);
				}
			}
			// Labels are rewritten only when their text differs, which avoids needless relayout on
			// repeated events.
			if (!label.isDisposed() && (text != null) && (label.getText().compareTo(text) != 0)) {
				label.setText(text);
			}
			if ((currentDetailsLabel != null) && !currentDetailsLabel.isDisposed() && (currentDetails != null)
					&& (currentDetailsLabel.getText().compareTo(currentDetails) != 0)) {
				currentDetailsLabel.setText(currentDetails);
			}
		}
	};
	private AbstractProgressTask task;
	private long uiUpdateTaskTime = 0;
	/**
	 * 1000 * 100 * 1000 = 100,000,000 ns, compared against System.nanoTime differences in
	 * update().
	 */
	private static final long UPDATEUIDELAY = 1000 * 100 * 1000; // 0.1s

	/**
	 * Only stores settings; no widget exists until open() is called, so the setters below must be
	 * used before open().
	 */
	public FirmwareUpgradeProgressDialog(Shell parent, String title, AbstractProgressTask task,
			boolean cancelable) {
		super(parent, SWT.NONE);
		this.title = title;
		this.skinnerId = "dialog.progress";
		this.text = LocaleMessageManager.getInstance().getMessage("$ui.PleaseWait");
		this.task = task;
		this.cancelable = cancelable;
	}

	/**
	 * @return the user choice : SWT.CANCEL or SWT.PAUSE
	 */
	public int open() {
		// With noTopWindow the shell is a top-level window on the display rather than a child of
		// the parent shell.
		if (!noTopWindow) {
			shell = new Shell(getParent(), modality | windowTrim | (resizable ? SWT.RESIZE : SWT.NONE));
		} else {
			shell = new Shell(getParent().getDisplay(), modality | windowTrim | (resizable ? SWT.RESIZE : SWT.NONE));
		}
		Skinner.getInstance().skinThis(skinnerId, shell);
		UIUtil.setShellIcon(shell);
		shell.setText(title);
		createDialogButtons(shell);

		// specificClose may set e.doit to false, which vetoes the close before the default
		// handling.
		shell.addShellListener(new ShellAdapter() {
			@Override
			public void shellClosed(ShellEvent e) {
				specificClose(e);
				super.shellClosed(e);
			}
		});
		// Runs after createDialogButtons has packed the shell, so rect holds its final size; e.g.
		// parent at x=100, width 800 and dialog width 300 gives x = 100 + 250 = 350.
		if (centered) {
			Rectangle parent = getParent().getBounds();
			Rectangle rect = shell.getBounds();
			int x = parent.x + ((parent.width - rect.width) / 2);
			int y = parent.y + ((parent.height - rect.height) / 2);
			shell.setLocation(new Point(x, y));
		}
		shell.open();
		Display display = getParent().getDisplay();
		// Blocks the caller until the shell is disposed, either by a button, the window close box,
		// or the listener closing it when the task finishes.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return buttonClicked;
	}

	/**
	 * create the buttons wanted in the button bar
	 */
	private void createDialogButtons(Shell shell) {
		// declare the main composite
		Composite dialogAnchor = new Composite(shell, 0);
		Skinner.getInstance().skinThis(null, dialogAnchor);
		Composite buttonBar = new Composite(shell, 0);
		Skinner.getInstance().skinThis(null, buttonBar);
		FillLayout layout = new FillLayout();
		layout.spacing = 10;
		buttonBar.setLayout(layout);
		// create the buttons : SUSPEND CANCEL
		suspendButton = new Button(buttonBar, SWT.PUSH);
		Skinner.getInstance().skinThis(null, suspendButton);
		suspendButton.setText(LocaleMessageManager.getInstance().getMessage("$ui.Suspend"));
		suspendButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				buttonClicked = SWT.PAUSE;
				suspend();
			}
		});
		cancelButton = new Button(buttonBar, SWT.PUSH);
		Skinner.getInstance().skinThis(null, cancelButton);
		cancelButton.setText(LocaleMessageManager.getInstance().getMessage("$ui.Cancel"));
		cancelButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				buttonClicked = SWT.CANCEL;
				close();
			}
		});

		// create the layout for this shell
		FormLayout layout2 = new FormLayout();
		layout2.marginWidth = MARGIN;
		layout2.marginHeight = MARGIN;
		shell.setLayout(layout2);
		// lay out the main composite
		FormData dialogAnchorData = new FormData();
		dialogAnchorData.top = new FormAttachment(0, 0);
		dialogAnchorData.left = new FormAttachment(0, 0);
		dialogAnchorData.right = new FormAttachment(100, 0);
		// Anchors the content area's bottom MARGIN pixels above the button bar, so the content
		// takes all space left over by the bar.
		dialogAnchorData.bottom = new FormAttachment(buttonBar, -MARGIN);
		dialogAnchor.setLayoutData(dialogAnchorData);
		// lay out the button bar
		FormData buttonBarData = new FormData();
		buttonBarData.right = new FormAttachment(100, 0);
		buttonBarData.bottom = new FormAttachment(100, 0);
		buttonBar.setLayoutData(buttonBarData);
		// this will be the default button when enter is hit
		shell.setDefaultButton(cancelButton);
		// createDialog builds the content and registers the task listener; dialogCreated must come
		// after it because it starts the task, and events arriving earlier would find no widgets.
		createDialog(dialogAnchor);
		if (bPack) {
			shell.pack();
		} else {
			shell.layout();
		}
		dialogCreated();
	}

	protected void createDialog(Composite dialogAnchor) {
		shell = dialogAnchor.getShell();
		// Vetoes Escape traversal so the keyboard cannot close the dialog behind the task's back.
		shell.addListener(SWT.Traverse, new Listener() {
			@Override
			public void handleEvent(Event event) {
				switch (event.detail) {
					case SWT.TRAVERSE_ESCAPE:
						event.doit = false;
						break;
				}
			}
		});
		shell.setMinimumSize(DIALOGMINWIDTH, DIALOGMINHEIGHT);

		// Enabled state is fixed here; a later setAllowCancel changes close handling in
		// specificClose but not these buttons.
		suspendButton.setEnabled(cancelable);
		cancelButton.setEnabled(cancelable);
		// create a composite under the shell
		GridLayout layout = new GridLayout(1, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		dialogAnchor.setLayout(layout);

		Composite body = new Composite(dialogAnchor, 0);
		Skinner.getInstance().skinThis(null, body);
		body.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		body.setLayout(new GridLayout(1, false));

		label = new Label(body, SWT.WRAP);
		Skinner.getInstance().skinThis(null, label);
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		label.setText(text);
		downloadLabel = new Label(body, SWT.WRAP);
		Skinner.getInstance().skinThis(null, downloadLabel);
		downloadLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// Download is the first phase, so its label, message key and bar start as the current
		// ones.
		currentDetailsLabel = downloadLabel;
		downloadMsg = "$ui.DownloadingValue";
		downloadLabel.setText(LocaleMessageManager.getInstance().getMessage(downloadMsg, new String[] { "0%" }));
		progressBarDownload = new ProgressBar(body, SWT.NONE);
		Skinner.getInstance().skinThis(null, progressBarDownload);
		progressBarDownload.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		currentMsg = downloadMsg;
		currentProgressBar = progressBarDownload;
		integrityLabel = new Label(body, SWT.WRAP);
		Skinner.getInstance().skinThis(null, integrityLabel);
		integrityLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		integrityMsg = "$ui.VerifyingIntegrity";
		integrityLabel.setText(LocaleMessageManager.getInstance().getMessage(integrityMsg, new String[] { "0%" }));
		progressBarIntegrity = new ProgressBar(body, SWT.NONE);
		Skinner.getInstance().skinThis(null, progressBarIntegrity);
		progressBarIntegrity.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		extractLabel = new Label(body, SWT.WRAP);
		Skinner.getInstance().skinThis(null, extractLabel);
		extractLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		extractMsg = "$ui.Extracting";
		extractLabel.setText(LocaleMessageManager.getInstance().getMessage(extractMsg, new String[] { "0%" }));
		progressBarExtract = new ProgressBar(body, SWT.NONE);
		Skinner.getInstance().skinThis(null, progressBarExtract);
		progressBarExtract.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		copyLabel = new Label(body, SWT.WRAP);
		Skinner.getInstance().skinThis(null, copyLabel);
		copyLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		copyMsg = "$ui.FirmwareUpgradeValue";
		copyLabel.setText(LocaleMessageManager.getInstance().getMessage(copyMsg, new String[] { "0%" }));
		progressBarCopy = new ProgressBar(body, SWT.NONE);
		Skinner.getInstance().skinThis(null, progressBarCopy);
		progressBarCopy.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		doNotDisconnectLabel = new Label(body, SWT.NONE);
		Skinner.getInstance().skinThis(null, doNotDisconnectLabel);
		doNotDisconnectLabel.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		doNotDisconnectLabel.setText(LocaleMessageManager.getInstance().getMessage("$ui.DoNotDisconnect"));
		doNotDisconnectLabel.setForeground(doNotDisconnectLabel.getDisplay().getSystemColor(SWT.COLOR_RED));
		// Hidden until setProgress reaches STEPCOPY.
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
		// update the progress bar and reset text
		update(false);
		shell.pack();
		// Event type is a bit set: 1 percent, 2 bytes, 4 done, 8 cancelled.
		task.addEventListener(new ProgressAdapter() {
			@Override
			public void progress(ProgressEvent event) {
				boolean done = (event.getProgressType() & 4) == 4;
				boolean cancelled = (event.getProgressType() & 8) == 8;
				// Only a done event on the final phase, or a done and cancelled event, ends the
				// dialog; a done event on an earlier phase falls through as a normal update.
				if (done && ((event.getProgressPhase() == STEPFINAL) || cancelled)) {
					stopProgressBar();
					update(true);
					// Cleared before closing so that specificClose does not cancel a task that has
					// already ended.
					running = false;
					if (!shell.isDisposed()) {
						shell.getDisplay().syncExec(new Runnable() {
							@Override
							public void run() {
								close();
							}
						});
					}
					return;
				}
				// The phase is read from the execution context, not from the event's own phase
				// field used above.
				int step = event.getExecCtx().getCurrentPhase();
				progressMaxValue = (int) event.getExecCtx().getProgressMax();
				// Restarts the progress state (value 0) after a stopProgressBar, using the context
				// maximum just read.
				if (!progressing) {
					startProgressBar(progressMaxValue);
				}
				setProgress(step, (int) event.getProgressValue());
				// A done event for an intermediate phase fills that phase, e.g. integrity done
				// shows 100 regardless of its last value.
				if (done) {
					progressValue = 100;
				}
				String detailMsg = "";
				String[] args = new String[1];
				// For a percent event with value 42, the maximum becomes 100 and the argument is
				// "42%", formatted into the current phase's message; if neither bit 1 nor bit 2 is
				// set, args[0] stays null.
				if ((event.getProgressType() & 1) == 1) {
					// percent
					progressMaxValue = 100;
					args[0] = String.valueOf(progressValue) + "%";
					progressType = 1;
				} else if ((event.getProgressType() & 2) == 2) {
					// bytes
					args[0] = LocaleMessageManager.getInstance().getShortSize(progressValue);
					progressType = 2;
				}
				detailMsg += LocaleMessageManager.getInstance().getMessage(currentMsg, args);
				currentDetails = detailMsg;
				// In-progress events refresh immediately; only done events for intermediate phases
				// go through the 0.1 s throttle.
				update(!done);
			}
		});
	}

	/**
	 * shell.close() fires shellClosed, so closing here still goes through specificClose.
	 */
	protected void close() {
		if (!shell.isDisposed()) {
			shell.close();
		}
	}

	/**
	 * Suspending closes the same way as cancelling, so a running cancelable task is cancelled too;
	 * the caller tells the two apart by open()'s SWT.PAUSE result.
	 */
	protected void suspend() {
		close();
	}

	// handle cancel event on close
	protected void specificClose(ShellEvent event) {
		// After completion running is false, so the close proceeds without touching the task.
		if (running) {
			if (cancelable) {
				task.cancel();
				stopProgressBar();
				update(true);
			} else {
				// A non-cancelable running task keeps the dialog open by vetoing the close.
				event.doit = false;
			}
		}
	}

	public void setAllowCancel(boolean cancel) {
		cancelable = cancel;
	}

	public boolean isCancelable() {
		return cancelable;
	}

	/**
	 * Called from the task listener and from the UI thread; syncExec blocks the caller until the
	 * widgets are refreshed.
	 */
	private void update(boolean immediate) {
		long last = uiUpdateTaskTime;
		long now = System.nanoTime();
		if (!progressing || immediate) {
			immediate = true;
		}
		// For example, two throttled calls 50 ms apart: the second sees 50,000,000 ns, below
		// 100,000,000, and is skipped.
		if (((now - last) > UPDATEUIDELAY) || immediate) {
			// Don't overflood GUI by too much updates, delay them to some
			// rates.
			if (!shell.isDisposed()) {
				shell.getDisplay().syncExec(progressBarUpdateTask);
			}
			// An immediate update resets the timestamp to 0 instead of recording its own time.
			if (immediate) {
				uiUpdateTaskTime = 0;
			} else {
				uiUpdateTaskTime = System.nanoTime();
			}
		}
	}

	private void startProgressBar(int max) {
		progressing = true;
		progressMaxValue = max;
		progressValue = 0;
	}

	private void setProgress(int step, int value) {
		// Steps beyond STEPFINAL keep the current widgets but still record the value below.
		if ((currentStep != step) && (step <= STEPFINAL)) {
			currentStep = step;
			currentMsg = msgMap.get(currentStep);
			currentProgressBar = progressBarMap.get(currentStep);
			currentDetailsLabel = labelMap.get(currentStep);
			// Posted with asyncExec so the warning appears without blocking the event thread.
			if (step == STEPCOPY) {
				doNotDisconnectLabel.getDisplay().asyncExec(new Runnable() {

					@Override
					public void run() {
						doNotDisconnectLabel.setVisible(true);
					}
				});

			}
		}
		// Values are dropped while stopped; the listener calls startProgressBar before this, so
		// normal events are kept.
		if (progressing) {
			progressValue = value;
		}
	}

	private void stopProgressBar() {
		progressing = false;
		progressValue = 0;
	}

	protected void dialogCreated() {
		// Runs after all widgets and the listener exist; task.start() is the last step so no event
		// arrives before the dialog can show it.
		startProgressBar(progressMaxValue);
		running = true;
		task.start();
	}

	/**
	 * Lets the caller inspect a failure after open() returns; returns null when no task was given.
	 */
	public GalreTiaException getLastException() {
		if (task != null) {
			return task.getLastException();
		}
		return null;
	}

	/**
	 * Read only in open(), so it must be set before calling it.
	 */
	public void setCentered(boolean val) {
		centered = val;
	}

	/**
	 * Read only in open() when the shell is created.
	 */
	public void setNoTopWindow(boolean val) {
		noTopWindow = val;
	}

	/**
	 * Overide bits turning on by default.
	 * 
	 * @param trim
	 *            The window trim of the dialog; see SWT.XXXXX(such as SWT.MAX)
	 */
	public void setWindowTrim(int trim) {
		// Replaces the default SWT.DIALOG_TRIM rather than adding to it; modality and SWT.RESIZE
		// are still combined with it in open().
		windowTrim = trim;
	}

}
