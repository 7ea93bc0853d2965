/*
 * Builds the narrow vertical column that sits between the two editor panes: an optional stack of
 * tab-switch buttons on top, two transfer arrows in the middle and an empty stretch area below.
 * The tab buttons appear only when the skin's tab style is 4 and there is more than one main tab,
 * and each one is marked selected when the left editor (index 0) shows that tab's content. The
 * right arrow asks editor 0 to transfer its selection and the left arrow asks editor 1, so each
 * arrow is tied to one pane. The owner calls selectionChange whenever focus or selection moves,
 * which enables an arrow only for the focused pane when its active action allows sync and the
 * other pane is not maximized. changeLanguage refreshes the arrow tooltips and relies on the
 * constructor having already created both buttons.
 */
package com.galretia.userinterface.dualtransferpane;

import com.galretia.userinterface.devicepane2.DeviceUI2;
import com.galretia.userinterface.medialibs.audio.AudioLibUI;
import com.galretia.userinterface.medialibs.photo.PhotoLibUI;
import com.galretia.userinterface.medialibs.video.VideoLibUI;
import com.galretia.userinterface.uimain.AbstractActiveAction;
import com.galretia.userinterface.uimain.ISyncActiveAction;
import com.galretia.userinterface.uimain.ITransferItems;
import com.galretia.userinterface.uimain.UIRepository;
import com.galretia.userinterface.util.Skinner;
import com.galretia.userinterface.util.UIUtil;
import com.galretia.utils.LocaleMessageManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.DDButton;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * Tab selection and buttons in the center sash
 * 
 */
public final class DualCenterToolbar extends Composite implements IDualPaneUIComponent {
	
	/**
	 * Used as both width hint and minimum width, so the column asks for 70 pixels and is never
	 * laid out narrower than that.
	 */
	private static final int CENTER_PANE_WIDTH = 70;
	
	private DualPaneTransferUI dualUI;

	/**
	 * Driven by editor index 1; stays null until drawCenterSashTransferButtons runs from the
	 * constructor.
	 */
	private DDButton toLocalButton;
	/**
	 * Driven by editor index 0; same lifecycle as toLocalButton.
	 */
	private DDButton toDeviceButton;
	
	private GridData gdd;
	
	/**
	 * Constructor
	 * 
	 * @param parent
	 *            parent shell
	 * @param style
	 *            SWT style
	 */
	public DualCenterToolbar(Composite parent, int style, DualPaneTransferUI dualUI) {
		super(parent, style);
		this.dualUI = dualUI;

		GridLayout centerCpsLL = new GridLayout();
		centerCpsLL.marginWidth = 0;
		centerCpsLL.marginHeight = 0;
		centerCpsLL.horizontalSpacing = 0;
		centerCpsLL.verticalSpacing = 0;
		setLayout(centerCpsLL);

		Skinner.getInstance().skinThis(".dualsash", this);

		gdd = new GridData(SWT.FILL, SWT.FILL, false, false);
		gdd.widthHint = CENTER_PANE_WIDTH;
		gdd.minimumWidth = CENTER_PANE_WIDTH;

		// Takes effect only when the parent uses a GridLayout, because GridData is read by that
		// layout alone.
		setLayoutData(gdd);

		// Draw / Hide the center menu (tabs by mode)
		drawCenterSashTabsMenu(this);
		// Draw the center buttons transfer buttons
		drawCenterSashTransferButtons(this);
		// Draw a vertical stretch composite below (to align button in the middle)

		Composite centralBelowCpsp2 = new Composite(this, SWT.NONE);
		Skinner.getInstance().skinThis(null, centralBelowCpsp2);
		// This filler and the tab menu composite both grab extra vertical space, so the transfer
		// buttons drawn between them end up vertically centered.
		centralBelowCpsp2.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

	}

	/**
	 * Draw the center vertical menu to switch tabs when complex tabs
	 * 
	 * @param parenttoolbar
	 *            Composite the host of the buttons
	 */
	private void drawCenterSashTabsMenu(Composite parenttoolbar) {

		Composite centermenutop = new Composite(parenttoolbar, SWT.NONE);
		GridLayout centerMenuGL = new GridLayout(1, false);
		centerMenuGL.horizontalSpacing = 0;
		centerMenuGL.verticalSpacing = 0;
		centerMenuGL.marginWidth = 0;
		centerMenuGL.marginHeight = 0;
		centermenutop.setLayout(centerMenuGL);
		Skinner.getInstance().skinThis(null, centermenutop);
		// Created even when no tab buttons are drawn, so the empty composite still takes its share
		// of the height and keeps the arrows centered.
		centermenutop.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// No center menu for tabs if only one or style different to 4
		if ((UIRepository.getInstance().getSkin().getTabStyle()) != 4 || (UIRepository.getInstance().mainTabsCount()) <= 1) {
		} else {
			// Draw the center vertical menu (complex tabs >1)
			for (int i = 0; i < UIRepository.getInstance().mainTabsCount(); i++) {
				// Only the four ids below get a button, and only when getEditorFromId returns an
				// editor for that id; any other tab is skipped without a gap.
				String tabid = (UIRepository.getInstance().getMainTab(i)).getId();
				// ----------
				// MUSIC
				// ----------
				if (tabid.compareTo("AUDIO") == 0 && dualUI.getTopUI().getEditorFromId("AUDIO") != null) {
					// The button is selected when the left pane already holds this kind of editor,
					// for example an AudioLibUI for the AUDIO tab; the other branches use the same
					// rule with their own types.
					boolean selection = (dualUI.getEditors()[0] instanceof AudioLibUI);
					drawTabButton(centermenutop, "AUDIO", "64-music", selection);

					// ----------
					// VIDEO
					// ----------
				} else if (tabid.compareTo("VIDEO") == 0 && dualUI.getTopUI().getEditorFromId("VIDEO") != null) {
					boolean selection = (dualUI.getEditors()[0] instanceof VideoLibUI);
					drawTabButton(centermenutop, "VIDEO", "64-video", selection);
					// ----------
					// PHOTO
					// ----------
				} else if (tabid.compareTo("PHOTO") == 0 && dualUI.getTopUI().getEditorFromId("PHOTO") != null) {
					boolean selection = (dualUI.getEditors()[0] instanceof PhotoLibUI);
					drawTabButton(centermenutop, "PHOTO", "64-image", selection);
					// ----------
					// FILE
					// ----------
				} else if (tabid.compareTo("FILE") == 0 && dualUI.getTopUI().getEditorFromId("FILE") != null) {
					boolean selection = (dualUI.getEditors()[0] instanceof DeviceUI2);
					drawTabButton(centermenutop, "FILE", "64-folder", selection);
				}
			}
		}
	}

	// Draw one button to select a tab
	private void drawTabButton(Composite centermenutop, final String id, String image, boolean selection) {

		DDButton mb = new DDButton(centermenutop, SWT.PUSH);
		
		Skinner.getInstance().skinThis(null, mb);
		
		mb.setLayoutData(new GridData(SWT.CENTER, SWT.TOP, true, false));
		// Icon names are built from the base name, for example "64-music" gives "64-music.png",
		// "64-music-hover.png" and "64-music-selected.png", so all three files must exist for each
		// tab.
		mb.setImage(UIUtil.getIcon(getDisplay(), image + ".png"));
		mb.setHoverImage(UIUtil.getIcon(getDisplay(), image + "-hover.png"));
		mb.setSelectedImage(UIUtil.getIcon(getDisplay(), image + "-selected.png"));

		mb.setSelection(selection);

		// A selected button gets no listener, so clicking the tab already shown does nothing; the
		// others call switchTab with the fixed id and a null second argument.
		if (!mb.getSelection()) {
			mb.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent arg0) {
					dualUI.getTopUI().switchTab(id, null);
				}
			});
		}
	}

	/**
	 * Draw the 2 buttons 1 to Local, 1 to Device
	 * 
	 * @param toolbarcps
	 *            Composite The host toolbar composite
	 */
	private void drawCenterSashTransferButtons(Composite toolbarcps) {

		// ----------------------------------------
		// First layout the container
		// ----------------------------------------

		Composite centermenumiddle = new Composite(toolbarcps, SWT.NONE);
		GridLayout centerMenuMiddleGL = new GridLayout(1, false);
		centerMenuMiddleGL.horizontalSpacing = 0;
		centerMenuMiddleGL.verticalSpacing = 0;
		centerMenuMiddleGL.marginTop = 0;
		centerMenuMiddleGL.marginBottom = 0;
		centerMenuMiddleGL.marginLeft = 0;
		centerMenuMiddleGL.marginRight = 0;
		centerMenuMiddleGL.marginWidth = 0;
		centerMenuMiddleGL.marginHeight = 0;

		centermenumiddle.setLayout(centerMenuMiddleGL);
		Skinner.getInstance().skinThis(null, centermenumiddle);
		centermenumiddle.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		Composite cps = new Composite(centermenumiddle, SWT.NONE);
		RowLayout sash = new RowLayout(SWT.VERTICAL);
		sash.spacing = 0;
		sash.marginTop = 0;
		sash.marginBottom = 0;
		sash.marginLeft = 0;
		sash.marginRight = 0;
		sash.marginWidth = 0;
		sash.marginHeight = 0;
		cps.setLayout(sash);
		Skinner.getInstance().skinThis(null, cps);
		// The vertical RowLayout stacks the device arrow above the local arrow, in creation order.
		cps.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));

		// ----------------------------------------
		// The button >
		// ----------------------------------------

		toDeviceButton = new DDButton(cps, SWT.PUSH);
		Skinner.getInstance().skinThis(null, toDeviceButton);
		toDeviceButton.setToolTipText(LocaleMessageManager.getInstance().getMessage("$ui.TransferToDevice"));

		toDeviceButton.setImage(UIUtil.getIcon(getDisplay(), "64-right.png"));
		toDeviceButton.setDisabledImage(UIUtil.getIcon(getDisplay(), "64-right-disabled.png"));
		toDeviceButton.setHoverImage(UIUtil.getIcon(getDisplay(), "64-right-hover.png"));
		toDeviceButton.setSelectedImage(UIUtil.getIcon(getDisplay(), "64-right-selected.png"));

		toDeviceButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {
				// Editor 0 is the left pane; when it does not implement ITransferItems the click
				// is silently ignored.
				if (dualUI.getEditors()[0] instanceof ITransferItems) {
					((ITransferItems) dualUI.getEditors()[0]).transferSelectionToTargetDevice();
				}
			}
		});

		// ----------------------------------------
		// The button <
		// ----------------------------------------

		toLocalButton = new DDButton(cps, SWT.PUSH);
		Skinner.getInstance().skinThis(null, toLocalButton);
		toLocalButton.setToolTipText(LocaleMessageManager.getInstance().getMessage("$ui.TransferToPC"));

		toLocalButton.setImage(UIUtil.getIcon(getDisplay(), "64-left.png"));
		toLocalButton.setDisabledImage(UIUtil.getIcon(getDisplay(), "64-left-disabled.png"));
		toLocalButton.setHoverImage(UIUtil.getIcon(getDisplay(), "64-left-hover.png"));
		toLocalButton.setSelectedImage(UIUtil.getIcon(getDisplay(), "64-left-selected.png"));

		toLocalButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {
				// Mirror of the device arrow: editor 1, the right pane, pushes its selection the
				// other way.
				if (dualUI.getEditors()[1] instanceof ITransferItems) {
					((ITransferItems) dualUI.getEditors()[1]).transferSelectionToTargetDevice();
				}
			}
		});

	}

	@Override
	public void selectionChange() {
		// Both indexes are refreshed on every change because focus may have moved away from one
		// pane and onto the other, and each call only touches its own arrow.
		updateEditorControls(0);
		updateEditorControls(1);
	}

	/**
	 * Informs the component that the focus has changed
	 */
	private void updateEditorControls(int editorIndex) {

		// Properties in which we are interested:
		boolean hasFocus = (dualUI.getEditors()[editorIndex] == dualUI.getFocusedEditor());
		// maximizedIndex decides visibility of the other pane: editor 0 focused with sync enabled
		// and maximizedIndex 1 gives a disabled device arrow, while any other index enables it.
		AbstractActiveAction dxa = dualUI.getEditors()[editorIndex].getActiveAction();
		int maximizedIndex = dualUI.getMaximizedPaneIndex();
		boolean hassyncdrop = false;

		// A pane without focus keeps hassyncdrop false, so its arrow is always disabled whatever
		// its action would allow.
		if (hasFocus) {
			if (dxa instanceof ISyncActiveAction) {
				hassyncdrop = ((ISyncActiveAction) dxa).isSyncEnabled();
			}
		}

		if (editorIndex == 0) {
			// The null and disposed checks let selectionChange arrive before the buttons exist or
			// after the toolbar is torn down without failing.
			if (toDeviceButton != null && !toDeviceButton.isDisposed()) {
				toDeviceButton.setEnabled(hassyncdrop && maximizedIndex != 1);
			}
		} else if (editorIndex == 1) {
			if (toLocalButton != null && !toLocalButton.isDisposed()) {
				toLocalButton.setEnabled(hassyncdrop && maximizedIndex != 0);
			}
		}
	}
	
	public void changeLanguage() {
		// Unlike updateEditorControls there is no null check here, so this must only run after the
		// constructor has built both buttons.
		toDeviceButton.setToolTipText(LocaleMessageManager.getInstance().getMessage("$ui.TransferToDevice"));
		toLocalButton.setToolTipText(LocaleMessageManager.getInstance().getMessage("$ui.TransferToPC"));
	}

	@Override
	public Composite getComposite() {
		// The toolbar is its own composite, so callers that get it through the factory interface
		// can lay it out directly.
		return this;
	}
	
}
