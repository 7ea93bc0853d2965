/*
 * Builds a horizontal strip of icon buttons above a library or device pane, with the button set
 * chosen by which constructor is used. Each constructor stores the pane, lays out and skins the
 * strip, then draws its buttons. The media-library path adds subclass buttons, a folders button, a
 * CD rip button for audio libraries only, and a search toggle. The device path adds subclass
 * buttons, then eject, format and config when their flags allow it, and search when the pane has
 * an explorer. Every button drawn here is kept in a list, tagged with a tooltip key and a BUTTONS
 * value as widget data; changeLanguage turns the keys into tooltips, and selectionChange uses the
 * tags to enable buttons from the pane's active action.
 */
package com.galretia.userinterface.dualtransferpane;

import com.galretia.persistentmodel.AllRepositories;
import com.galretia.persistentmodel.DeviceInstance;
import com.galretia.userinterface.cdrip.CdRipDialog;
import com.galretia.userinterface.devicepane2.DeviceActiveAction2;
import com.galretia.userinterface.devicepane2.DeviceMediaLibExplorer;
import com.galretia.userinterface.devicepane2.DeviceUI2;
import com.galretia.userinterface.dialogs.ConfigureDeviceDialog;
import com.galretia.userinterface.medialibs.MediaLibActiveAction;
import com.galretia.userinterface.medialibs.MediaLibUI;
import com.galretia.userinterface.medialibs.audio.AudioLibUI;
import com.galretia.userinterface.medialibs.photo.PhotoLibUI;
import com.galretia.userinterface.medialibs.video.VideoLibUI;
import com.galretia.userinterface.uimain.AbstractActiveAction;
import com.galretia.userinterface.uimain.MainPane;
import com.galretia.userinterface.util.Skinner;
import com.galretia.userinterface.util.UIUtil;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.SystemProperties;

import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.DDButton;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;

/**
 * Abstract class for managing sub-toolbar on top of all library and device panels.
 */
public abstract class AbstractDualPaneSubToolBar extends Composite implements IDualPaneUIComponent {

	// Tooltip message property
	protected static final String TOOLTIPMSG = "TOOLTIPMSG";
	// Button type property
	protected static final String BUTTON_TYPE = "BUTTON_TYPE";

	// Display Eject button.
	private boolean ejectButton = false;
	// Display Format button
	private boolean formatButton = false;
	// Display Configuration button.
	private boolean configButton = SystemProperties.getInstance().hasFeatureAllowDeviceConfig();

	// Button list. Used to change button language.
	private Vector<DDButton> buttons = new Vector<>();

	// Parent PaneUI
	protected MainPane paneUI;

	/**
	 * This enum is used to get DDButton type thanks to its BUTTON_TYPE property.
	 */
	private enum BUTTONS {
		/**
		 * Each value is stored under BUTTON_TYPE on a button and compared by identity in
		 * selectionChange. CDRIP has no branch there, so only its own listener changes the CD rip
		 * button's enabled state.
		 */
		SEARCH, FOLDERS, EJECT, FORMAT, CONFIG, CDRIP
	}

	/**
	 * Create toolbar.
	 * 
	 * @param parent
	 * @param style
	 * @param paneTransferUI
	 * @param paneUI
	 */
	public AbstractDualPaneSubToolBar(Composite parent, int style, final DualPaneTransferUI paneTransferUI,
			final MediaLibUI paneUI) {
		super(parent, style);
		// The field is set before drawing because the listeners and selectionChange read this
		// field rather than the constructor parameter.
		this.paneUI = paneUI;
		// Layout and skin are applied before any child button exists, so every button is created
		// into the configured row.
		createBarLayout();
		// This calls the abstract addCustomButtons while this constructor is still running, so a
		// subclass override runs before the subclass's own field initializers have been applied.
		drawMediaLibUIToolbar(this, paneUI);

	}

	/**
	 * Create toolbar.
	 * 
	 * @param parent
	 * @param style
	 * @param paneTransferUI
	 * @param paneUI
	 */
	public AbstractDualPaneSubToolBar(Composite parent, int style, final DualPaneTransferUI paneTransferUI,
			final DeviceUI2 paneUI) {
		super(parent, style);
		this.paneUI = paneUI;
		createBarLayout();
		drawDeviceUI2Toolbar(this, paneUI);

	}

	/**
	 * Create row layout fore sub tool bar.
	 */
	private void createBarLayout() {
		// All margins and spacing are zero so icons sit edge to edge. A horizontal RowLayout
		// places children in creation order, so the order of the draw calls fixes the order on
		// screen.
		RowLayout mgr = new RowLayout(SWT.HORIZONTAL);
		mgr.marginHeight = 0;
		mgr.marginWidth = 0;
		mgr.spacing = 0;
		mgr.marginBottom = 0;
		mgr.marginTop = 0;
		mgr.marginLeft = 0;
		mgr.marginRight = 0;
		setLayout(mgr);
		// Apply skin on it.
		Skinner.getInstance().skinThis(".iconbox", this);

	}

	/**
	 * Add some custom controls.
	 * 
	 * @param composite
	 * @param paneUI
	 */
	protected abstract void addCustomButtons(Composite composite, final MediaLibUI paneUI);

	/**
	 * Draw Toolbar.
	 * 
	 * @param buttonsComposite
	 * @param mediaLibUI
	 */
	private void drawMediaLibUIToolbar(Composite buttonsComposite, final MediaLibUI mediaLibUI) {

		// The display is only needed to load the icons for each button state.
		final Display display = buttonsComposite.getDisplay();

		// Add custom buttons if any.
		addCustomButtons(buttonsComposite, mediaLibUI);

		// Folder configuration button
		// ---------------------------
		final DDButton button_folder = new DDButton(buttonsComposite, SWT.PUSH);
		Skinner.getInstance().skinThis(null, button_folder);
		button_folder.setImage(UIUtil.getIcon(display, "36-folder.png"));
		button_folder.setHoverImage(UIUtil.getIcon(display, "36-folder.png"));
		button_folder.setSelectedImage(UIUtil.getIcon(display, "36-folder.png"));
		// This generic key is the fallback for libraries that are none of the audio, video or
		// photo types.
		String tooltipMessage = "$ui.ManageFolders";
		if (mediaLibUI instanceof AudioLibUI) {
			tooltipMessage = "$ui.ManageFoldersAudio";
		} else if (mediaLibUI instanceof VideoLibUI) {
			tooltipMessage = "$ui.ManageFoldersVideo";
		} else if (mediaLibUI instanceof PhotoLibUI) {
			tooltipMessage = "$ui.ManageFoldersImages";
		}
		// The key is stored rather than the translated text, so changeLanguage can resolve it
		// again after the language changes.
		button_folder.setData(TOOLTIPMSG, tooltipMessage);
		button_folder.setData(BUTTON_TYPE, BUTTONS.FOLDERS);
		button_folder.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				// This reaches the library through the captured mediaLibUI parameter, not through
				// the paneUI field.
				mediaLibUI.getMediaLib().promptFolders();
			}

		});
		buttons.add(button_folder);

		// CD RIP
		// ------
		if (mediaLibUI instanceof AudioLibUI) {
			// Only audio libraries get this button, and it sits between the folders and search
			// buttons.
			final DDButton cdRipButt = new DDButton(buttonsComposite, SWT.PUSH);
			Skinner.getInstance().skinThis(null, cdRipButt);
			cdRipButt.setImage(UIUtil.getIcon(display, "36-cdrip.png"));
			cdRipButt.setDisabledImage(UIUtil.getIcon(display, "36-cdrip-disabled.png"));
			cdRipButt.setHoverImage(UIUtil.getIcon(display, "36-cdrip.png"));
			cdRipButt.setSelectedImage(UIUtil.getIcon(display, "36-cdrip.png"));
			cdRipButt.setData(TOOLTIPMSG, "$ui.CdRip");
			cdRipButt.setData(BUTTON_TYPE, BUTTONS.CDRIP);
			cdRipButt.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent event) {
					// The button is disabled before open and enabled again after open returns.
					// Re-enabling is skipped if the button was disposed while the dialog was open.
					cdRipButt.setEnabled(false);
					// The shell and top UI come from the paneUI field, which is the same object as
					// mediaLibUI for this constructor.
					CdRipDialog dialog = new CdRipDialog(paneUI.getTopUI().getShell(), paneUI.getTopUI());
					dialog.setNoTopWindow(false);					
					dialog.open();
					if (!cdRipButt.isDisposed()) {
						cdRipButt.setEnabled(true);
					}
				}
			});
			buttons.add(cdRipButt);
		}

		// Search button
		// -------------
		final DDButton searchButt = new DDButton(buttonsComposite, SWT.CHECK);
		Skinner.getInstance().skinThis(null, searchButt);
		searchButt.setImage(UIUtil.getIcon(display, "36-search.png"));
		searchButt.setDisabledImage(UIUtil.getIcon(display, "36-search-disabled.png"));
		searchButt.setHoverImage(UIUtil.getIcon(display, "36-search.png"));
		searchButt.setSelectedImage(UIUtil.getIcon(display, "36-search-selected.png"));
		searchButt.setData(TOOLTIPMSG, "$ui.Search");
		searchButt.setData(BUTTON_TYPE, BUTTONS.SEARCH);
		searchButt.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				// Selecting the toggle starts a search. Deselecting it hides the library filter.
				if (searchButt.getSelection()) {
					mediaLibUI.search();
				} else {
					mediaLibUI.getMediaLib().showFilter(false);
				}
			}

		});
		buttons.add(searchButt);

		// This sets tooltips for the buttons just created. Buttons that a subclass adds in
		// addCustomButtons cannot be in the private list, so they get no tooltip here.
		changeLanguage();

	}

	/**
	 * Add some custom controls.
	 * 
	 * @param composite
	 * @param paneUI
	 */
	protected abstract void addCustomButtons(Composite composite, final DeviceUI2 paneUI);

	/**
	 * Draw Eject Toolbar.
	 * 
	 * @param deviceUI
	 *            reference to PaneUI
	 */
	private void drawDeviceUI2ToolbarEject(Composite buttonsComposite, final DeviceUI2 deviceUI) {

		final Display display = buttonsComposite.getDisplay();
		// Eject button
		// ------------
		final DDButton button = new DDButton(buttonsComposite, SWT.PUSH);
		Skinner.getInstance().skinThis(null, button);
		button.setImage(UIUtil.getIcon(display, "36-eject.png"));
		button.setDisabledImage(UIUtil.getIcon(display, "36-eject-disabled.png"));
		button.setHoverImage(UIUtil.getIcon(display, "36-eject.png"));
		button.setSelectedImage(UIUtil.getIcon(display, "36-eject.png"));
		button.setData(TOOLTIPMSG, "$ui.EjectBut");
		button.setData(BUTTON_TYPE, BUTTONS.EJECT);
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				// Ejecting is offered only when the top UI reports no sync in progress; otherwise
				// an error box is shown and nothing else happens.
				if (!paneUI.getTopUI().isSyncing(null)) {
					MessageBox messageBox = new MessageBox(paneUI.getTopUI().getShell(), SWT.ICON_INFORMATION | SWT.OK
							| SWT.CANCEL | SWT.APPLICATION_MODAL);
					messageBox.setText(LocaleMessageManager.getInstance().getMessage("$ui.EjectDevice"));
					messageBox.setMessage(LocaleMessageManager.getInstance().getMessage("$ui.EjectDeviceConfirm"));
					// Only OK ejects. Cancel, or closing the box, falls through to the default
					// case and does nothing.
					switch (messageBox.open()) {
					case SWT.OK:
						deviceUI.ejectDevice();
						break;

					default:
						break;
					}
				} else {
					MessageBox messageBox = new MessageBox(paneUI.getTopUI().getShell(), SWT.ICON_ERROR | SWT.OK
							| SWT.APPLICATION_MODAL);
					messageBox.setText(LocaleMessageManager.getInstance().getMessage("$ui.EjectDevice"));
					messageBox.setMessage(LocaleMessageManager.getInstance().getMessage("$ui.DeviceOperationSyncing"));
					messageBox.open();
				}
			}

		});
		buttons.add(button);

	}

	/**
	 * Draw Format Toolbar.
	 * 
	 * @param deviceUI
	 *            reference to PaneUI
	 */
	private void drawDeviceUI2ToolbarFormat(Composite buttonsComposite, final DeviceUI2 deviceUI) {

		final Display display = buttonsComposite.getDisplay();
		// Format button
		// -------------
		final DDButton button = new DDButton(buttonsComposite, SWT.PUSH);
		Skinner.getInstance().skinThis(null, button);
		button.setImage(UIUtil.getIcon(display, "36-format.png"));
		button.setDisabledImage(UIUtil.getIcon(display, "36-format-disabled.png"));
		button.setHoverImage(UIUtil.getIcon(display, "36-format.png"));
		button.setSelectedImage(UIUtil.getIcon(display, "36-format.png"));
		button.setData(TOOLTIPMSG, "$ui.FormatBut");
		button.setData(BUTTON_TYPE, BUTTONS.FORMAT);
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				// This uses the same sync guard as eject, so formatting is never started while a
				// sync is reported.
				if (!paneUI.getTopUI().isSyncing(null)) {
					MessageBox messageBox = new MessageBox(paneUI.getTopUI().getShell(), SWT.ICON_INFORMATION | SWT.OK
							| SWT.CANCEL | SWT.APPLICATION_MODAL);
					messageBox.setText(LocaleMessageManager.getInstance().getMessage("$ui.FormatDevice"));
					messageBox.setMessage(LocaleMessageManager.getInstance().getMessage("$ui.FormatDeviceConfirm"));
					// Only OK formats the device. Any other result leaves it untouched.
					switch (messageBox.open()) {
					case SWT.OK:
						deviceUI.formatDevice();
						break;

					default:
						break;
					}
				} else {
					MessageBox messageBox = new MessageBox(paneUI.getTopUI().getShell(), SWT.ICON_ERROR | SWT.OK
							| SWT.APPLICATION_MODAL);
					messageBox.setText(LocaleMessageManager.getInstance().getMessage("$ui.EjectDevice"));
					messageBox.setMessage(LocaleMessageManager.getInstance().getMessage("$ui.DeviceOperationSyncing"));
					messageBox.open();
				}
			}

		});
		buttons.add(button);

	}

	/**
	 * Draw Configuration Toolbar.
	 * 
	 * @param deviceUI
	 *            reference to PaneUI
	 */
	private void drawDeviceUI2ToolbarConfig(Composite buttonsComposite, final DeviceUI2 deviceUI) {

		final Display display = buttonsComposite.getDisplay();
		// Device configuration button
		// ---------------------------
		final DDButton buttonConfigure = new DDButton(buttonsComposite, SWT.PUSH);
		Skinner.getInstance().skinThis(null, buttonConfigure);
		buttonConfigure.setImage(UIUtil.getIcon(display, "36-properties.png"));
		buttonConfigure.setDisabledImage(UIUtil.getIcon(display, "36-properties-disabled.png"));
		buttonConfigure.setHoverImage(UIUtil.getIcon(display, "36-properties.png"));
		buttonConfigure.setSelectedImage(UIUtil.getIcon(display, "36-properties.png"));
		buttonConfigure.setData(TOOLTIPMSG, "$ui.ConfigurationDevice");
		buttonConfigure.setData(BUTTON_TYPE, BUTTONS.CONFIG);
		buttonConfigure.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				// With no current device instance there is nothing to configure, so the click is
				// ignored.
				DeviceInstance instance = deviceUI.getCurrentDeviceInstance();
				if (null == instance) {
					return;
				}
				ConfigureDeviceDialog dlg = new ConfigureDeviceDialog(paneUI.getTopUI().getShell(), instance,
						AllRepositories.getInstance());
				// The favorite device repository is saved only when the dialog returns OK.
				// Cancelling skips the save.
				if (SWT.OK == dlg.open()) {
					AllRepositories.getInstance().getFavoriteDeviceRepository().save();
				}
			}

		});
		buttons.add(buttonConfigure);

	}

	/**
	 * Draw Search Toolbar.
	 * 
	 * @param deviceUI
	 *            reference to PaneUI
	 */
	private void drawDeviceUI2ToolbarSearch(Composite buttonsComposite, final DeviceUI2 deviceUI) {

		final Display display = buttonsComposite.getDisplay();
		// Search button
		// -------------
		final DDButton searchButt = new DDButton(buttonsComposite, SWT.CHECK);
		Skinner.getInstance().skinThis(null, searchButt);
		searchButt.setImage(UIUtil.getIcon(display, "36-search.png"));
		searchButt.setDisabledImage(UIUtil.getIcon(display, "36-search-disabled.png"));
		searchButt.setHoverImage(UIUtil.getIcon(display, "36-search.png"));
		searchButt.setSelectedImage(UIUtil.getIcon(display, "36-search-selected.png"));
		searchButt.setData(TOOLTIPMSG, "$ui.Search");
		searchButt.setData(BUTTON_TYPE, BUTTONS.SEARCH);
		searchButt.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				if (searchButt.getSelection()) {
					deviceUI.search();
				} else {
					// Deselecting hides the filter only when the explorer is a
					// DeviceMediaLibExplorer. With any other explorer, deselecting has no effect.
					if (deviceUI.getExplorer() instanceof DeviceMediaLibExplorer) {
						((DeviceMediaLibExplorer) deviceUI.getExplorer()).getMediaLib().showFilter(false);
					}
				}
			}

		});
		buttons.add(searchButt);

	}

	/**
	 * Draw Toolbar.
	 * 
	 * @param deviceUI
	 *            reference to PaneUI
	 */
	private void drawDeviceUI2Toolbar(Composite buttonsComposite, final DeviceUI2 deviceUI) {

		// A missing device instance counts as not the local computer, so the device buttons can
		// still be drawn for it.
		boolean myComputer = deviceUI.getCurrentDeviceInstance() != null&&
				deviceUI.getCurrentDeviceInstance().isLocalComputer();

		// Add custom buttons if any.
		addCustomButtons(buttonsComposite, deviceUI);

		// Eject button
		// ------------
		if (!myComputer) {
			// The eject and format flags start false, and this class never sets them. Only the
			// config flag, taken from system properties, can enable one of these three buttons on
			// this path.
			if (ejectButton) {
				drawDeviceUI2ToolbarEject(buttonsComposite, deviceUI);
			}

			// Format button
			// -------------
			if (formatButton) {
				drawDeviceUI2ToolbarFormat(buttonsComposite, deviceUI);
			}

			// Device configuration button
			// ---------------------------
			if (configButton) {
				drawDeviceUI2ToolbarConfig(buttonsComposite, deviceUI);
			}
		}

		// Explorer type 0 means no explorer
		if (deviceUI.getExplorerType() != 0) {

			// Search button
			// -------------
			drawDeviceUI2ToolbarSearch(buttonsComposite, deviceUI);
		}
		// Tooltips are applied once all device buttons exist, so they cover whichever subset was
		// actually drawn.
		changeLanguage();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.galretia.userinterface.dualtransferpane.IDualPaneUIComponent#changeLanguage()
	 */
	@Override
	public void changeLanguage() {
		// Buttons without a TOOLTIPMSG key are skipped, so their tooltips stay as they were.
		for (DDButton button : buttons) {
			if (null != button) {
				String key = (String) button.getData(TOOLTIPMSG);
				if (null != key) {
					button.setToolTipText(LocaleMessageManager.getInstance().getMessage(key));
				}
			}
		}
	}

	/**
	 * Change buttons status.
	 * 
	 * @param activeAction
	 */
	protected void selectionChange(MediaLibActiveAction activeAction) {
		// paneUI is cast to MediaLibUI. This holds when the toolbar was built by the MediaLibUI
		// constructor and the active action is a MediaLibActiveAction, which is the case
		// selectionChange() dispatches here.
		for (DDButton button : buttons) {
			if (!button.isDisposed()) {
				// The search toggle's selection is set from the filter's visibility, so the toggle
				// matches the filter even if the filter was shown or hidden elsewhere.
				if (button.getData(BUTTON_TYPE) == BUTTONS.SEARCH) {
					button.setEnabled(activeAction.isSearchEnabled());
					button.setSelection(((MediaLibUI) paneUI).getMediaLib().isShowFilter());
				} else if (button.getData(BUTTON_TYPE) == BUTTONS.FOLDERS) {
					button.setEnabled(activeAction.isConfigFoldersEnabled());
				}
			}
		}

	}

	/**
	 * Change buttons status.
	 * 
	 * @param activeAction
	 */
	protected void selectionChange(DeviceActiveAction2 activeAction) {
		// This is the device counterpart. Each tagged button is enabled from the matching flag of
		// the device action, and disposed buttons are skipped.
		for (DDButton button : buttons) {
			if (!button.isDisposed()) {
				if (button.getData(BUTTON_TYPE) == BUTTONS.SEARCH) {
					button.setEnabled(activeAction.isSearchEnabled());
					// This cast assumes the toolbar was built by the DeviceUI2 constructor, which
					// matches the DeviceActiveAction2 dispatch.
					DeviceUI2 deviceUI = (DeviceUI2) paneUI;
					// The toggle's selection is only synced for media-library explorers. For other
					// explorers it keeps its current state and only its enabled state is updated.
					if (deviceUI.getExplorer() instanceof DeviceMediaLibExplorer) {
						button.setSelection(((DeviceMediaLibExplorer) deviceUI.getExplorer()).getMediaLib()
								.isShowFilter());
					}
				} else if (button.getData(BUTTON_TYPE) == BUTTONS.EJECT) {
					button.setEnabled(activeAction.isEjectEnabled());
				} else if (button.getData(BUTTON_TYPE) == BUTTONS.FORMAT) {
					button.setEnabled(activeAction.isFormatEnabled());
				} else if (button.getData(BUTTON_TYPE) == BUTTONS.CONFIG) {
					button.setEnabled(activeAction.isConfigEnabled());
				}
			}
		}

	}

	/**
	 * Dispatches on the type of the pane's active action. Any other type, or null, leaves every
	 * button unchanged.
	 */
	public final void selectionChange() {
		AbstractActiveAction activeAction = paneUI.getActiveAction();
		if (activeAction instanceof MediaLibActiveAction) {
			selectionChange((MediaLibActiveAction) activeAction);
		} else if (activeAction instanceof DeviceActiveAction2) {
			selectionChange((DeviceActiveAction2) activeAction);
		}

	}

	@Override
	public final Composite getComposite() {
		return this;
	}

}
