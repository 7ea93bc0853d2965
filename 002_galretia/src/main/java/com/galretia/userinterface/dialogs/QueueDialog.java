/*
 * Shows job progress in a dialog that can switch between a compact and a full progress panel, with
 * an option to close on its own once all jobs finish. switchMode rebuilds the panel each time: it
 * unregisters the old progress UI, disposes its widgets, creates a new one from
 * MainProgressUIFactory for the current mode and registers it. The mode and the auto-close choice
 * are written to ApplicationProperties, so the next dialog opens the same way. A listener on the
 * MainProgress singleton triggers the auto-close, and specificClose detaches it together with the
 * progress UI listeners.
 */
package com.galretia.userinterface.dialogs;

import com.galretia.events.MainProgressAdapter;
import com.galretia.events.MainProgressEvent;
import com.galretia.userinterface.models.mainprogress.IMainProgressUI;
import com.galretia.userinterface.models.mainprogress.MainProgress;
import com.galretia.userinterface.models.mainprogress.MainProgressUIFactory;
import com.galretia.userinterface.uimain.MainEditorUI;
import com.galretia.userinterface.util.GroupDD;
import com.galretia.userinterface.util.Skinner;
import com.galretia.utils.ApplicationProperties;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.SystemProperties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;

public final class QueueDialog extends CloseDialog {

	private static final int DIALOGMINWIDTH = 420;

	private static final int DIALOGMINHEIGHT = 240;

	/**
	 * Extra height for the full view, used both for the minimum size and when the shell grows on
	 * switching to full.
	 */
	private static final int DIALOGFULLHEIGHTINC = 160;

	private static final String AUTOCLOSEALLJOBFINISHED = "AUTOCLOSEALLJOBFINISHED";

	private MainEditorUI parentUI;

	private IMainProgressUI mainProgressUI;
	
	/**
	 * False unless the stored property says otherwise.
	 */
	private boolean autoClose = ApplicationProperties.getInstance()
			.getBooleanValue(false, AUTOCLOSEALLJOBFINISHED);
	
	/**
	 * Without a stored value, full mode follows whether the job queue feature is present.
	 */
	private boolean fullMode = ApplicationProperties.getInstance().getBooleanValue
			(SystemProperties.getInstance().hasFeatureJobQueue(),
					"QUEUEDIALOGFULLMODE");
	
	/**
	 * Only the constructor changes it, by incrementing, so it counts dialogs created rather than
	 * dialogs open.
	 */
	private static int instanceCount = 0;
	
	private Composite mainProgressUIComp;
	
	private MainProgressAdapter allJobFinishedListener;
	
	public static synchronized int getInstanceCount() {
		return instanceCount;
	}

	private Link link = null;

	public QueueDialog(MainEditorUI parentUI) {
		super(parentUI.getShell(), LocaleMessageManager.getInstance().getMessage(
		"$ui.Synchronization"),"dialog.queue");
		this.parentUI = parentUI;
		this.setWindowTrim(SWT.CLOSE);
		setResizable(false);
		setCentered(true);
		setNoTopWindow(false);
		instanceCount++;
	}

	@Override
	protected void createDialog(Composite parent) {
		parent.setLayout(new GridLayout());
		
		mainProgressUIComp = new Composite(parent, SWT.NONE);
		Skinner.getInstance().skinThis(null, mainProgressUIComp);
		mainProgressUIComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// switchMode disposes the composite's children before building, so on this first call it
		// only builds.
		switchMode(mainProgressUIComp, fullMode);

		Composite bottomComposite = new Composite(parent, 0);
		Skinner.getInstance().skinThis(null, bottomComposite);
		bottomComposite.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false));
		bottomComposite.setLayout(new GridLayout());
		createOptionButtons(bottomComposite);
		
		// link toggling between the compact and the full progress view
		if(SystemProperties.getInstance().hasFeatureForceTransferPopup()) {
			// The link is created after the first switchMode call, which therefore skipped the
			// link update; that is why its text is set here.
			link = new Link(parent, SWT.NONE); 
			Skinner.getInstance().skinThis(".link", link);
			link.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false));
			if(fullMode) {
				link.setText(" <A><< "+LocaleMessageManager.getInstance().getMessage("$ui.Less")+"</A>");
			} else {
				link.setText(" <A>"+LocaleMessageManager.getInstance().getMessage("$ui.More")+" >></A>");
			}
			link.addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event e) {
					// switchMode updates fullMode, so the check below sees the new mode: the shell
					// grows by 160 for full and is packed back otherwise.
					switchMode(mainProgressUIComp, !fullMode);
					if(fullMode) {
						getShell().setSize(
								getShell().getSize().x,
								getShell().getSize().y+DIALOGFULLHEIGHTINC);		
					} else {
						getShell().pack();
					}
					getShell().layout();
				}
			});
		}
		// For example, 240 in compact mode and 400 in full; this is set only once, from the mode
		// at creation.
		int minHeight = DIALOGMINHEIGHT;
		if (fullMode) {
			minHeight +=  DIALOGFULLHEIGHTINC;
		}
		getShell().setMinimumSize(DIALOGMINWIDTH, minHeight);
		
		// allows to close the window after all items have been executed
		allJobFinishedListener = new MainProgressAdapter() {
					@Override
					public void allJobFinished(MainProgressEvent evt) {
						// Closes only if auto-close is on and MainProgress reports only canceled
						// items; asyncExec runs the close later on the display's UI thread,
						// outside this callback.
						if (autoClose
								&& MainProgress.getInstance()
										.hasOnlyCanceledItems()) {
							parentUI.getShell().getDisplay().asyncExec(
									new Runnable() {
												public void run() {
													closeYourself();
												}
											});
						}
					}
				};
		MainProgress.getInstance().addMainProgressListener(
				allJobFinishedListener);

	}

	private void createOptionButtons(Composite parent) {
		GroupDD group = new GroupDD(parent, SWT.NONE, ".optionnal");
		group.setText(LocaleMessageManager.getInstance().getMessage("$ui.OptionsDialog"));
		group.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		GridLayout layout = new GridLayout();
		layout.marginHeight = 8;
		layout.marginWidth = 8;
		group.getGroup().setLayout(layout);
		final Button autoCloseBut = new Button(group.getGroup(), SWT.CHECK);
		Skinner.getInstance().skinThis(null, autoCloseBut);
		autoCloseBut.setText(LocaleMessageManager.getInstance().getMessage("$ui.AutoCloseAllJobFinished"));
		autoCloseBut.setSelection(autoClose);
		autoCloseBut.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent se) {
				// Saved at once so later dialogs start with this choice.
				autoClose = autoCloseBut.getSelection();
				ApplicationProperties.getInstance().setValue(
						AUTOCLOSEALLJOBFINISHED, String.valueOf(autoClose));
			}
		});
	}

	public void switchMode(boolean mode) {
		// Does nothing when the mode is unchanged; unlike the link handler, it does not pack the
		// shell when returning to compact mode.
		if(fullMode!=mode) {
			switchMode(mainProgressUIComp, mode);
			if(fullMode) {
				getShell().setSize(
						getShell().getSize().x,
						getShell().getSize().y+DIALOGFULLHEIGHTINC);			
			}
			getShell().layout();
		}
	}

	private void switchMode(Composite parent, boolean mode) {
		// The old UI stops listening before its widgets are disposed; the field is null on the
		// first call.
		if (mainProgressUI != null) {
			mainProgressUI.unregisterListeners();
		}
		// Sets and saves the mode before the link text and the factory read fullMode.
		setFullMode(mode);
		
		Control[] children = parent.getChildren();
		if(children!=null&&children.length>0){
			for (int i = 0; i < children.length; i++) {
				children[i].dispose();
			}
		}
		if (link != null) {
			if (fullMode) {
				link.setText(" <A><< "
						+ LocaleMessageManager.getInstance().getMessage(
								"$ui.Less") + "</A>");
			} else {
				link.setText(" <A>"
						+ LocaleMessageManager.getInstance().getMessage(
								"$ui.More") + " >></A>");
			}
		}
		mainProgressUI = MainProgressUIFactory.getInstance()
				.newMainProgressUI(fullMode);
		mainProgressUI.init(parentUI, parent);
		mainProgressUI.registerListeners();
	}

	@Override
	protected void dialogCreated() {
		mainProgressUI.registerListeners();
	}
	
	@Override
	protected void specificClose(ShellEvent e) {
		// The field is cleared after removal, so a second close does not try to remove it again.
		mainProgressUI.unregisterListeners();
		if (allJobFinishedListener != null) {
			MainProgress.getInstance().removeMainProgressListener(
					allJobFinishedListener);
			allJobFinishedListener = null;
		}
	}

	public void closeYourself() {
		close();
	}

	public void setFullMode(boolean value) { 
		fullMode = value;
		// Stored as the string "true" or "false", read back by the fullMode initializer.
		ApplicationProperties.getInstance().setValue(
				"QUEUEDIALOGFULLMODE", String.valueOf(fullMode));
	}
}
