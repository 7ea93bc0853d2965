package com.galretia.userinterface.dialogs;

import com.galretia.events.ProgressAdapter;
import com.galretia.events.ProgressEvent;
import com.galretia.exceptions.GalreTiaException;
import com.galretia.userinterface.models.AbstractProgressTask;
import com.galretia.userinterface.util.Skinner;
import com.galretia.utils.LocaleMessageManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

/**
 * This dialog presents a progress bar and manages the refresh of the progress bar and the labels
 * according to the events thrown by the task it references.
 * It's also responsible to start the task.
 * cancelable tells if this progress dialog can be cancelled 
 */
public final class ProgressDialog extends CloseDialog
{
	/**Min Width of the dialog*/
	private final static int DIALOGMINWIDTH = 300;
	/**Min Height of the dialog*/
	private final static int DIALOGMINHEIGHT = 130;

	
	/**the label for the dialog*/
	private Label label;
	/**The text of the label*/
	private String text;
	/**The text of the details label*/
	private String details;
	/**The details label itself*/
	private Label detailsLabel;
	/**The special label*/
	private Label specialLabel;
	/**Special label color*/
	private Color specialColor;
	/**the progress bar*/
	private ProgressBar progressBar;
	/**Progress status*/
	private boolean progressing = false;
	/**progress value*/
	private int progressValue = 0;
	/**the max value that correspond to the objective of the progress bar*/
	private int progressMaxValue = 10;
	/** shall we show the details about the job in the label*/
	private boolean showDetails = false;
	/**shall we show some additional info (like a remaining time) */
	private boolean showSpecial = false;
	/** string to use for details when we have progress information*/
	private String detailsMsg;
	/** special message */
	private String specialMsg;
	/** when handling details, shall we display in byte value ?*/
	private boolean detailsIsByteSize = false;
	/** this tells if the progress can be cancelled or closed*/
	private boolean cancelable = true;
	
	/** Are we running ?*/
	private boolean running = false;
	
	/** The shell associated with the dialog */
	private Shell shell; 
	
	
	
	
	/** this is the Runnable that actually updates the ui. we keep is cached to save some perfs*/
	private Runnable progressBarUpdateTask = new Runnable(){
		// This runs on the UI thread and copies the fields written by the task thread into the
		// widgets. Text is only set when it differs, which avoids needless relayout.
		public void run() {
			if ( progressBar != null && !progressBar.isDisposed() )
			{
				if ( progressBar.getMaximum() != progressMaxValue )
					progressBar.setMaximum(progressMaxValue);
				progressBar.setSelection(progressValue);
				progressBar.setVisible(progressing);
			}		
			
			if (!label.isDisposed() && (text!=null) && (label.getText().compareTo(text)!=0 ))
				label.setText(text);
			
			// detailsLabel exists only if showDetails was true when createDialog() ran.
			if ( showDetails && !detailsLabel.isDisposed() && (details!=null) && (detailsLabel.getText().compareTo(details)!=0 ))
				detailsLabel.setText(details);
		}
	};
	
	/** the task we'll create and update the progress bar accordingly */
	private AbstractProgressTask task; 
	
	/**
	 * Constructor
	 * @param parent parent Shell
	 * @param title dialog's title
	 * @param task a "Task" that would consume event to update the state of the dialog (progress bar)
	 */
	public ProgressDialog (Shell parent, String title, AbstractProgressTask task)
	{
		// The shell is skinned with "dialog.progress" in the superclass.
		super(parent, title,"dialog.progress");
		
		text = LocaleMessageManager.getInstance().getMessage("$ui.PleaseWait");
		
		this.task = task;
		cancelable = true;
	}
	
	/**
	 * Constructor
	 * @param parent parent Shell
	 * @param title dialog's title
	 * @param task a "Task" that would consume event to update the state of the dialog (progress bar)
	 * @param cancelable tells if this dialog can be cancelled
	 */
	public ProgressDialog (Shell parent, String title, AbstractProgressTask task, boolean cancelable)
	{
		super(parent, title,"dialog.progress");
		
		text = LocaleMessageManager.getInstance().getMessage("$ui.PleaseWait");
		
		this.task = task;
		this.cancelable = cancelable;
	}
	
	
	protected void createDialog(final Composite composite) 
	{
		shell = composite.getShell();
		shell.setMinimumSize(DIALOGMINWIDTH,DIALOGMINHEIGHT);
		
		// The inherited close button is relabelled as Cancel and disabled when the task may not be
		// cancelled.
		getCloseButton().setText(LocaleMessageManager.getInstance().getMessage("$ui.Cancel"));
		getCloseButton().setEnabled(cancelable);
		
		final GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		composite.setLayout(gridLayout);
		
		Composite composite2 = new Composite( composite, SWT.NONE);
		Skinner.getInstance().skinThis(null, composite2);
		
		composite2.setLayoutData(new GridData (SWT.FILL, SWT.FILL, true, true));
		composite2.setLayout(new GridLayout(1, false));
		
		label = new Label(composite2, SWT.WRAP);
		Skinner.getInstance().skinThis(null, label);
		label.setLayoutData(new GridData (SWT.FILL, SWT.CENTER, true, false));
		label.setText(text);
		
		// setShowDetails() and setShowSpecial() must be called before open(), because the labels
		// are only created here.
		if ( showDetails )
		{
			detailsLabel = new Label(composite2, SWT.WRAP);		
			Skinner.getInstance().skinThis(null, detailsLabel);
			detailsLabel.setLayoutData(new GridData (SWT.FILL, SWT.CENTER, true, false));
			detailsLabel.setText("");
		}
		
		/* progress bar*/
		int style=SWT.NONE;
		if ( task.isIndeterminate() )
			style|=SWT.INDETERMINATE;
		progressBar = new ProgressBar(composite2, style);
		Skinner.getInstance().skinThis(null, progressBar);
		progressBar.setLayoutData(new GridData (SWT.FILL, SWT.CENTER, true, false));
		
		if (showSpecial)
		{
			specialLabel = new Label(composite2, SWT.NONE);
			Skinner.getInstance().skinThis(null, specialLabel);
			specialLabel.setLayoutData(new GridData (SWT.FILL, SWT.TOP, true, false));
			specialLabel.setText(specialMsg);
			if (specialColor!=null)
				specialLabel.setForeground(specialColor);
		}
		
		// progressing is still false here, so update() pushes the initial state at once.
		update();
		shell.pack();
		
		task.addEventListener(new ProgressAdapter(){
			public void progress(ProgressEvent event) {
				// end of task
				if ( (event.getProgressType() & 4) == 4 )
				{
					// Stopping first makes update() force the final state past the anti-bounce
					// delay. running is cleared before close() so specificClose() does not cancel
					// a finished task.
					stopProgressBar();
					update();
					running = false;
					
					if (!shell.isDisposed())
					{
						shell.getDisplay().syncExec(new Runnable(){
							public void run() {
								close();
							}
						});
					}
				}
				else
				{
					// The long maximum is narrowed to int.
					progressMaxValue=(int)event.getExecCtx().getProgressMax();
					if ( !progressing )
						startProgressBar(progressMaxValue);
					setProgress((int)event.getProgressValue());
					if ( showDetails )
					{
						
						String msg="";
						
						if ( event.getProgressDescription() != null)
							msg += event.getProgressDescription()+"\n";
						
						String[] args = new String[2];
						// progress expressed in bytes
						if ((event.getProgressType() & 2) == 2
								&& detailsIsByteSize)
						{							
							args[0] = LocaleMessageManager.getInstance().getShortSize(progressValue);
							args[1] = LocaleMessageManager.getInstance().getShortSize(progressMaxValue);
						}
						else
						{
							args[0] = String.valueOf(progressValue);
							args[1] = String.valueOf(progressMaxValue);
							
							// progress expressed in percent
							if ((event.getProgressType() & 1) == 1)
							{
								// In percent mode the bar maximum becomes 100, and the text reads
								// for example "42%" of "100%".
								progressMaxValue = 100;
								args[0] += "%";
								args[1] = "100%";
							}
						}
						// detailsMsg is a message key that takes two arguments, the current value
						// and the maximum.
						msg += LocaleMessageManager.getInstance().getMessage(detailsMsg, args);
						setDetails(msg);
					}
					update();
				}
			}
		});
	}

	
	protected void specificClose(ShellEvent event)
	{
		// Once the task has finished, closing goes ahead untouched. While it runs, a
		// non-cancelable dialog blocks the close.
		if ( running ) //only when running
		{
			if ( cancelable )
			{
				task.cancel();
				stopProgressBar();
				update();
			}
			else
				//prevent from closing the dialog (X button):
				event.doit = false;
		}
		//the task will by itself close the dialog whenever it's back from run()
	}
	
	/**
	 * modifies the global details label
	 */
	private void setDetails (String details)
	{
		this.details = details;
	}
	
	/**
	 * modifies the ability to cancel the task or not
	 */
	public void setAllowCancel(boolean cancelable)
	{
		this.cancelable = cancelable;
	}

	/**
	 * returns the cancelable state
	 */
	public boolean isCancelable()
	{
		return cancelable;
	}

	/**
	 * Update the Dialog GUI in an asynchronous way
	 * including the progress bar and labels
	 */
	private void update2()
	{
		if (!shell.isDisposed())  
			shell.getDisplay().asyncExec(progressBarUpdateTask);
					
	}
	
	
	private long uiUpdateTaskTime=0;
	/**
	 * This is 100 ms in nanoseconds, matching System.nanoTime().
	 */
	private static final long UPDATEUIDELAY=100*1000*1000; //minimum time to wait between ui updates:
	private boolean antiBounce = true; //false: every progress is shown, no minimum time between ui updates

	public void setAntiBounce(boolean antiBounce)
	{
		this.antiBounce = antiBounce;
	}
	
	/**
	 * safe UI update notifier
	 */
	private void update()
	{
		long prevTime = uiUpdateTaskTime;
		long newTime = System.nanoTime();
		
		boolean forceUI = !progressing;		
		
		// With events every 30 ms, roughly one in four reaches the UI. Skipped states are not
		// replayed, but the field values stay current for the next update.
		if ( !antiBounce || ((newTime-prevTime) > UPDATEUIDELAY) || forceUI )
		{
			if (!getShell().isDisposed())  
				shell.getDisplay().syncExec(progressBarUpdateTask);	
			
			if ( forceUI )
				uiUpdateTaskTime=0; //next update will not be delayed
			else
				uiUpdateTaskTime=System.nanoTime();
		}
	}
	

	/**
	 * Prepare the progress bar.
	 * @param progressMaxValue - max progress value
	 */
	private void startProgressBar(int progressMaxValue)
	{
		progressing = true;
		this.progressMaxValue = progressMaxValue;
		this.progressValue = 0;
	}
	
	/**
	 * Sets the new current value for progress bar
	 * @param value - index
	 */
	private void setProgress(int value)
	{
		// Values arriving before startProgressBar() or after stopProgressBar() are dropped.
		if (progressing)
			progressValue = value;
	}
	
	/**
	 * Stop the progress bar.
	 */
	private void stopProgressBar()
	{
		progressing = false;
		progressValue = 0;
	}
	
	protected void dialogCreated()
	{
		startProgressBar(progressMaxValue);
		
		// running is set before start(), so an immediate end event from the task cannot be
		// overwritten back to true.
		running = true;
		task.start();
	}
	
	public GalreTiaException getLastException()
	{
		if ( task != null )
			return task.getLastException();
		else
			return null;
	}

	public boolean isShowDetails() 
	{
		return showDetails;
	}

	public void setShowDetails(String detailsMsg, boolean detailsIsByteSize)
	{
		// A null message turns details off.
		this.showDetails = detailsMsg!=null;
		this.detailsIsByteSize = detailsIsByteSize;
		this.detailsMsg=detailsMsg;
	}

	public void setShowSpecial(String specialMsg, Color specialColor)
	{
		// A null message turns the extra label off.
		this.showSpecial = specialMsg!=null;
		this.specialMsg=specialMsg;
		this.specialColor = specialColor;
	}
	
	
}
