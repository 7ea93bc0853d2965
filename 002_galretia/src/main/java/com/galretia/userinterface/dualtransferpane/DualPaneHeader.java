/*
 * Builds the header strip of the dual transfer pane as a three-column grid: a display box of
 * toggle buttons, a tools box of push buttons, and a centred logo. The toggles are created only
 * when their feature is enabled, and clicks on them are forwarded to the owning transfer UI.
 * selectionChange later sets their enabled and checked state from the active action. The help
 * button rebuilds its pop-up menu on every click, and changeLanguage reloads every box title and
 * tooltip from the locale messages.
 */
package com.galretia.userinterface.dualtransferpane;

import com.galretia.exceptions.ExceptionCantDownloadFile;
import com.galretia.exceptions.ExceptionCantOpenBrowser;
import com.galretia.userinterface.UpdateManager;
import com.galretia.userinterface.dialogs.AboutDialog;
import com.galretia.userinterface.dialogs.MessageInfoDialog;
import com.galretia.userinterface.dialogs.OptionsDialog;
import com.galretia.userinterface.register.RegisterManager;
import com.galretia.userinterface.register.RegisterWorkflow;
import com.galretia.userinterface.util.IMenuExtension;
import com.galretia.userinterface.util.MenuExtension;
import com.galretia.userinterface.util.Skinner;
import com.galretia.userinterface.util.UIConstant;
import com.galretia.userinterface.util.UIUtil;
import com.galretia.utils.Brand;
import com.galretia.utils.FileHelper;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.SystemProperties;
import com.galretia.version.Version;

import java.io.FileNotFoundException;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.DDButton;
import org.eclipse.swt.custom.DDRoundedBox;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;

/**
 * Component on the top of dual pane
 * 
 */
public final class DualPaneHeader extends Composite implements
		IDualPaneUIComponent {

	/**
	 * Top margin in pixels for the header row; the constructor sets the layout's other vertical
	 * margin and spacing to zero.
	 */
	private final static int MARGINTOP = 5;

	/**
	 * Owning transfer UI: it receives the toggle requests, supplies the active action and
	 * visibility state, and gives access to the top-level UI and its shell.
	 */
	private DualPaneTransferUI dualUI;

	/**
	 * These stay null when their feature is disabled, so every later use checks for null and
	 * disposal first.
	 */
	private DDButton thumbButt, treeButt;
	/**
	 * Kept as a field so changeLanguage can retitle the box.
	 */
	private DDRoundedBox helpBox;

	/**
	 * Kept as fields only so changeLanguage can refresh their tooltips.
	 */
	private DDButton helpButt, optionsButt, webButt;
	private DDRoundedBox displayBox;

	/**
	 * @param parent
	 * @param style
	 * @param dualUI
	 */
	public DualPaneHeader(Composite parent, int style, DualPaneTransferUI dualUI) {
		super(parent, style);
		this.dualUI = dualUI;

		// The columns are not of equal width, and children fill them in creation order: display
		// box, tools box, logo.
		GridLayout layout = new GridLayout(3, false);
		layout.marginHeight = 0;
		layout.marginTop = MARGINTOP;

		layout.verticalSpacing = 0;
		this.setLayout(layout);
		Skinner.getInstance().skinThis(".header", this);

		drawHeader();
	}

	/**
	 * Creates the children in grid order, because the order of creation decides each child's
	 * column. Each button is skinned and given its icons right after it is created.
	 */
	private void drawHeader() {

		displayBox = new DDRoundedBox(this, SWT.BORDER,
				".iconbox", "b2");
		displayBox.setTitle(LocaleMessageManager.getInstance().getMessage(
				"$ui.Display"));
		Composite contentComposite = displayBox.getContentComposite();
		// Every margin and the spacing are set to zero so the buttons sit flush inside the rounded
		// box.
		RowLayout buttlayout = new RowLayout(SWT.HORIZONTAL);
		buttlayout.marginHeight = 0;
		buttlayout.marginWidth = 0;
		buttlayout.spacing = 0;
		buttlayout.marginBottom = 0;
		buttlayout.marginTop = 0;
		buttlayout.marginLeft = 0;
		buttlayout.marginRight = 0;
		contentComposite.setLayout(buttlayout);
		displayBox.setLayoutData(new GridData(SWT.LEFT,
				SWT.TOP, false, false));

		// Without the thumbnails feature no button is created and thumbButt stays null; the
		// display box is then left without a thumbnails toggle.
		if (SystemProperties.getInstance().hasFeatureThumbnails()) {
			thumbButt = new DDButton(contentComposite, SWT.CHECK);
			Skinner.getInstance().skinThis(null, thumbButt);
			thumbButt.setImage(UIUtil.getIcon(getDisplay(),
					"36-thumbnails.png"));
			thumbButt.setDisabledImage(UIUtil.getIcon(getDisplay(),
					"36-thumbnails-disabled.png"));
			thumbButt.setHoverImage(UIUtil.getIcon(getDisplay(),
					"36-thumbnails.png"));
			thumbButt.setSelectedImage(UIUtil.getIcon(getDisplay(),
					"36-thumbnails-hot.png"));
			thumbButt.setToolTipText(LocaleMessageManager.getInstance()
					.getMessage("$ui.Thumbnails"));
			thumbButt.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent event) {
					// Only the list is toggled here; the check mark is recomputed in
					// selectionChange from the list visibility.
					dualUI.toggleList();
				}
			});
		}

		if (SystemProperties.getInstance().hasFeatureSideTabSwitchable()) {
			treeButt = new DDButton(contentComposite, SWT.CHECK);
			Skinner.getInstance().skinThis(null, treeButt);
			treeButt.setImage(UIUtil.getIcon(getDisplay(), "36-tree.png"));
			treeButt.setDisabledImage(UIUtil.getIcon(getDisplay(),
					"36-tree-disabled.png"));
			treeButt.setHoverImage(UIUtil.getIcon(getDisplay(), "36-tree.png"));
			treeButt.setSelectedImage(UIUtil.getIcon(getDisplay(),
					"36-tree-hot.png"));
			treeButt.setToolTipText(LocaleMessageManager.getInstance()
					.getMessage("$ui.TreeMusic"));
			treeButt.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent event) {
					dualUI.toggleSideTab();
					// After toggling, the check mark is set from the real side-tab visibility, so
					// it shows the actual state rather than just the click.
					treeButt.setSelection(dualUI.isSideTabVisible());
				}
			});
		}

		helpBox = new DDRoundedBox(this, SWT.BORDER,
				".iconbox", "b2");
		helpBox.setTitle(LocaleMessageManager.getInstance()
				.getMessage("$ui.ToolsTitle"));
		Composite helpContent = helpBox.getContentComposite();
		RowLayout rowLayout2 = new RowLayout(SWT.HORIZONTAL);
		rowLayout2.marginHeight = 0;
		rowLayout2.marginWidth = 0;
		rowLayout2.spacing = 0;
		rowLayout2.marginBottom = 0;
		rowLayout2.marginTop = 0;
		rowLayout2.marginLeft = 0;
		rowLayout2.marginRight = 0;
		helpContent.setLayout(rowLayout2);
		helpBox.setLayoutData(new GridData(SWT.LEFT,
				SWT.TOP, false, false));

		helpButt = new DDButton(helpContent, SWT.PUSH);
		Skinner.getInstance().skinThis(null, helpButt);
		helpButt.setImage(UIUtil.getIcon(getDisplay(), "36-help.png"));
		helpButt.setHoverImage(UIUtil.getIcon(getDisplay(), "36-help.png"));
		helpButt.setSelectedImage(UIUtil.getIcon(getDisplay(), "36-help.png"));
		helpButt.setToolTipText(LocaleMessageManager.getInstance().getMessage(
				"$ui.HelpTitle"));
		// A single menu is attached to the help button and reused; its items are rebuilt on each
		// click.
		final Menu ctxMenu = new Menu(helpButt);
		helpButt.setMenu(ctxMenu);
		helpButt.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				// The old items are disposed first, so repeated clicks do not pile up duplicate
				// entries.
				if (ctxMenu != null && !ctxMenu.isDisposed()) {
					MenuItem[] items = ctxMenu.getItems();
					for (int i = 0; i < items.length; i++) {
						items[i].dispose();
					}
				}

				// determine the coordinates
				Rectangle b = helpButt.getBounds();
				int x = b.x;
				int y = b.y + b.height;
				// The point just below the button's bottom-left corner is mapped from helpBox
				// coordinates to display coordinates, as setLocation expects. For bounds x=10,
				// y=4, height=36 the point (10, 40) is mapped.
				Point pt = helpButt.getDisplay().map(helpBox, null, x, y);
				ctxMenu.setLocation(pt.x, pt.y);
				ctxMenu.setVisible(true);
				createHelpMenu(ctxMenu);
			}
		});
		optionsButt = new DDButton(helpContent, SWT.PUSH);
		Skinner.getInstance().skinThis(null, optionsButt);
		optionsButt.setImage(UIUtil.getIcon(getDisplay(), "36-edit.png"));
		optionsButt.setHoverImage(UIUtil.getIcon(getDisplay(), "36-edit.png"));
		optionsButt
				.setSelectedImage(UIUtil.getIcon(getDisplay(), "36-edit.png"));
		optionsButt.setToolTipText(LocaleMessageManager.getInstance()
				.getMessage("$ui.Options"));
		optionsButt.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				// The dialog is parented on the top-level shell. Only an OK result reloads the
				// media player and reapplies the language; cancelling changes nothing.
				OptionsDialog optionsDialog = new OptionsDialog(dualUI
						.getTopUI().getShell());
				optionsDialog.setCentered(true);
				int ret = optionsDialog.open();
				if (ret == SWT.OK) {
					dualUI.getTopUI().initMediaPlayer();
					dualUI.getTopUI().changeLanguage();
				}
			}
		});

		webButt = new DDButton(helpContent, SWT.PUSH);
		Skinner.getInstance().skinThis(null, webButt);
		webButt.setImage(UIUtil.getIcon(getDisplay(), "36-web.png"));
		webButt.setHoverImage(UIUtil.getIcon(getDisplay(), "36-web.png"));
		webButt.setSelectedImage(UIUtil.getIcon(getDisplay(), "36-web.png"));
		webButt.setToolTipText(LocaleMessageManager.getInstance().getMessage(
				"$ui.Website"));
		webButt.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				String site = Brand.getInstance().getSiteURL();
				try {
					// If the browser cannot be opened, the exception's message info is shown in a
					// dialog instead of being passed up.
					UIUtil.openBrowser(site);
				} catch (ExceptionCantOpenBrowser e) {
					new MessageInfoDialog(dualUI.getTopUI().getShell(), e
							.getMessageInfo()).showDialog();
				}
			}
		});

		Label logo = new Label(this, SWT.NONE);
		Skinner.getInstance().skinThis(null, logo);
		logo.setImage(UIUtil.getIcon(getDisplay(), "70-header-logo.png"));
		// The logo takes all remaining space in both directions and is centred there, so the two
		// boxes keep their natural size on the left.
		logo.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true,
				true));

		// Lays out the children once all of them exist.
		layout();

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.galretia.userinterface.dualtransferpane.IDualPaneUIComponent#selectionChange()
	 */
	public void selectionChange() {
		// The cast requires the active action to be a DualPaneTransferActiveAction; any other type
		// throws ClassCastException.
		DualPaneTransferActiveAction aa = (DualPaneTransferActiveAction) dualUI
				.getActiveAction();

		if (thumbButt != null && !thumbButt.isDisposed()) {
			thumbButt.setEnabled(aa.isThumbsEnabled());
			// Checked means the list is hidden. A disabled button is always unchecked, so with
			// thumbnails enabled and the list visible the button is enabled but unchecked.
			thumbButt.setSelection(aa.isThumbsEnabled() && !dualUI.isListVisible());
		}
		if (treeButt != null && !treeButt.isDisposed()) {
			treeButt.setEnabled(aa.isTreeEnabled());
			// A disabled tree button is likewise never checked, whatever the side tab's
			// visibility.
			treeButt.setSelection(aa.isTreeEnabled() && dualUI.isSideTabVisible());
		}
	}

	/**
	 * Rereads every box title and tooltip; the toggles are guarded because they may not exist. The
	 * help menu items are not touched here because they are recreated on each click.
	 */
	public void changeLanguage() {
		displayBox.setTitle(LocaleMessageManager.getInstance().getMessage(
				"$ui.Display"));
		if (thumbButt != null && !thumbButt.isDisposed()) {
			thumbButt.setToolTipText(LocaleMessageManager.getInstance()
					.getMessage("$ui.Thumbnails"));
		}
		if (treeButt != null && !treeButt.isDisposed()) {
            treeButt.setToolTipText(LocaleMessageManager.getInstance()
                    .getMessage("$ui.TreeMusic"));
		}
		helpBox.setTitle(LocaleMessageManager.getInstance().getMessage(
				"$ui.ToolsTitle"));
		helpButt.setToolTipText(LocaleMessageManager.getInstance().getMessage(
				"$ui.HelpTitle"));
		optionsButt.setToolTipText(LocaleMessageManager.getInstance()
				.getMessage("$ui.Options"));
		webButt.setToolTipText(LocaleMessageManager.getInstance().getMessage(
				"$ui.Website"));

	}

	/** Menu **/
	private void createHelpMenu(final Menu parentMenu) {
		/* help content */
		MenuItem helpContent = new MenuItem(parentMenu, SWT.PUSH);
		// Items are added in this order: help content, an optional overview, a separator, then
		// update or register, a separator, about, and finally any extension items.
		UIUtil.setMenuItemTextAccel(helpContent, "$ui.HelpContent",
				UIConstant.ACCEL_HELP);
		helpContent.addSelectionListener(new SelectionAdapter() {
			/*
			 * (non-Javadoc)
			 * 
			 * @See
			 * org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse
			 * .swt.events.SelectionEvent)
			 */
			public void widgetSelected(SelectionEvent e) {
				dualUI.getTopUI().launchHelp(false);
			}
		});

		/* overview */

		if (FileHelper.fileExist(SystemProperties.getInstance()
				.getDocumentationPath()
				+ "overview*.pdf")) {

			// Added only when a file is found for the documentation path followed by
			// "overview*.pdf"; otherwise the menu has no overview item.
			MenuItem helpOverview = new MenuItem(parentMenu, SWT.PUSH);
			helpOverview.setText(LocaleMessageManager.getInstance().getMessage(
					"$ui.HelpOverview"));
			helpOverview.addSelectionListener(new SelectionAdapter() {
				/*
				 * (non-Javadoc)
				 * 
				 * @See
				 * org.eclipse.swt.events.SelectionAdapter#widgetSelected(org
				 * .eclipse.swt.events.SelectionEvent)
				 */
				public void widgetSelected(SelectionEvent e) {
					dualUI.getTopUI().launchHelp(true);
				}
			});
		}

		/* separate */
		new MenuItem(parentMenu, SWT.SEPARATOR);

		// Users with an active registration get the update check; everyone else gets a buy or
		// register item instead.
		if (RegisterManager.getInstance().isUserRegisteredActive()) {
			/* updater */
			MenuItem softUpdate = new MenuItem(parentMenu, SWT.PUSH);
			softUpdate.setText(LocaleMessageManager.getInstance().getMessage(
					"$ui.SoftUpdateMenu"));
			softUpdate.addSelectionListener(new SelectionAdapter() {
				/*
				 * (non-Javadoc)
				 * 
				 * @See
				 * org.eclipse.swt.events.SelectionAdapter#widgetSelected(org
				 * .eclipse.swt.events.SelectionEvent)
				 */
				public void widgetSelected(SelectionEvent e) {
					UpdateManager umgr = new UpdateManager();
					String message = null;
					try {
						// A download failure caused by FileNotFoundException is not reported:
						// message stays null and the up-to-date box is shown. Any other failure
						// shows a connection error and returns.
						message = umgr.checkForUpdate();
					} catch (ExceptionCantDownloadFile ecdf) {
						if (!(ecdf.getCause() instanceof FileNotFoundException)) {
							MessageBox mb = new MessageBox(dualUI.getTopUI()
									.getShell(), SWT.APPLICATION_MODAL | SWT.ICON_ERROR | SWT.OK);
							mb.setText(LocaleMessageManager.getInstance()
									.getMessage("$ui.Error"));
							mb
									.setMessage(LocaleMessageManager
											.getInstance().getMessage(
													"$ui.CheckWebConnection"));
							mb.open();
							return;
						}
					}
					if (message != null) {
						// A non-null message hands control to the update manager's own prompt;
						// null leads to the up-to-date notice below.
						umgr.askUI(dualUI.getTopUI().getShell());
					} else {
						String version = "";
						try {
							version = Version.VERSION;
						} catch (NoClassDefFoundError ncdfe) {
							// version stays empty when the version class is missing
						}
						MessageBox mb = new MessageBox(dualUI.getTopUI()
								.getShell(), SWT.APPLICATION_MODAL | SWT.ICON_INFORMATION | SWT.OK);
						mb.setText(LocaleMessageManager.getInstance()
								.getMessage("$ui.UpdateOk"));
						// These fill the placeholders of the up-to-date message; version may be
						// the empty string.
						String[] params = {
								SystemProperties.getInstance().getProductName(),
								version };
						mb.setMessage(LocaleMessageManager.getInstance()
								.getMessage("$ui.VersionUptodate", params));
						mb.open();
					}
				}
			});

		} else {

			MenuItem softRegister = new MenuItem(parentMenu, SWT.PUSH);
			// A registration type of 1 shows the buy label, and any other value shows the register
			// label.
			if (RegisterManager.getInstance().getRegType() == 1) {
				softRegister.setText(LocaleMessageManager.getInstance()
						.getMessage("$ui.buy_button"));
			} else {
				softRegister.setText(LocaleMessageManager.getInstance()
						.getMessage("$ui.Register"));
			}
			softRegister.addSelectionListener(new SelectionAdapter() {
				/*
				 * (non-Javadoc)
				 * 
				 * @See
				 * org.eclipse.swt.events.SelectionAdapter#widgetSelected(org
				 * .eclipse.swt.events.SelectionEvent)
				 */
				public void widgetSelected(SelectionEvent e) {
					RegisterWorkflow workflow = RegisterManager.getInstance()
							.newRegisterWorkflow();
					workflow.setExecOnSuccess(new Runnable() {
						public void run() {
							// After a successful registration the header texts are refreshed; the
							// menu shows the new registration state when it is next rebuilt.
							changeLanguage();
						}
					});
					workflow.execute(dualUI.getTopUI().getShell(), dualUI
							.getTopUI().getAllRepo(), true);
				}
			});

		}

		new MenuItem(parentMenu, SWT.SEPARATOR);
		MenuItem about = new MenuItem(parentMenu, SWT.PUSH);
		// The product name fills the placeholder in the about label.
		String[] params = { SystemProperties.getInstance().getProductName() };
		about.setText(LocaleMessageManager.getInstance().getMessage("$ui.About",
				params));
		about.setImage(UIUtil
				.getIcon(parentMenu.getDisplay(), "shell_logo_16.png"));
		about.addSelectionListener(new SelectionAdapter() {
			/*
			 * (non-Javadoc)
			 * 
			 * @See
			 * org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse
			 * .swt.events.SelectionEvent)
			 */
			public void widgetSelected(SelectionEvent e) {
				AboutDialog about = new AboutDialog(parentMenu.getShell(),
						dualUI.getTopUI());
				about.open();
			}
		});

		// Each registered extension may append items after the built-in ones, in vector order; an
		// empty vector adds nothing.
		Vector extensions = MenuExtension.getInstance().getExtensions();
		for (int i = 0; i < extensions.size(); i++) {
			IMenuExtension ext = (IMenuExtension) extensions.get(i);
			ext.extendHelpMenu(parentMenu, dualUI.getTopUI());
		}

	}

	/* (non-Javadoc)
	 * @see com.galretia.userinterface.dualtransferpane.IDualPaneUIComponent#getComposite()
	 */
	public Composite getComposite() {
		// The header is itself the composite that is placed in the pane.
		return this;
	}

}
