/*
 * Builds the tool bar for a web browser pane. It has back, forward and refresh buttons that drive
 * the pane's SWT Browser, followed by any tool items that the pane's filters add. populateToolBar
 * creates the items. Later, selectionChange sets the enabled state of back and forward from the
 * browser's history when the active action comes from this pane. The common bar update always runs
 * afterwards through the base class.
 */
package com.galretia.userinterface.webbrowser;

import com.galretia.userinterface.uimain.AbstractActiveAction;
import com.galretia.userinterface.uimain.AbstractToolBarUI;
import com.galretia.userinterface.uimain.MainEditorUI;
import com.galretia.userinterface.util.UIUtil;
import com.galretia.userinterface.webbrowser.filters.IWebFilter;
import com.galretia.utils.LocaleMessageManager;

import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public final class WebBrowserToolBarUI extends AbstractToolBarUI {
	private ToolItem itemRefresh = null;
	private ToolItem itemBack;
	private ToolItem itemForward;
	private WebBrowserUI draaierUI;

	public WebBrowserToolBarUI(MainEditorUI topUI, WebBrowserUI ui) {
		super(topUI, ui);
		draaierUI = ui;
		setPlayerControls(false);
		setDeviceSelelectorControls(true);
	}

	/**
	 * Creates the back, forward and refresh push items in that order, each with normal, disabled
	 * and hot images and a localized tooltip. The listeners ask draaierUI for its browser on each
	 * click instead of holding a reference, so they reach whatever browser the pane holds at click
	 * time.
	 */
	private void createProcessElement(ToolBar tb) {
		itemBack = new ToolItem(tb, SWT.PUSH);
		itemBack.setImage(UIUtil.blendIcon(tb, "24-back.png"));
		itemBack.setDisabledImage(UIUtil.blendIcon(tb, "24-back-disabled.png"));
		UIUtil.setHotImage(tb, itemBack, "24-back-hot.png");
		itemBack.setToolTipText(LocaleMessageManager.getInstance().getMessage(
				"$ui.Back"));
		itemBack.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent arg0) {
				draaierUI.getBrowser().back();
			}
		});

		itemForward = new ToolItem(tb, SWT.PUSH);
		itemForward.setImage(UIUtil.blendIcon(tb, "24-forward.png"));
		itemForward.setDisabledImage(UIUtil.blendIcon(tb,
				"24-forward-disabled.png"));
		UIUtil.setHotImage(tb, itemForward, "24-forward-hot.png");
		itemForward.setToolTipText(LocaleMessageManager.getInstance()
				.getMessage("$ui.Forward"));
		itemForward.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent arg0) {
				draaierUI.getBrowser().forward();
			}
		});

		itemRefresh = new ToolItem(tb, SWT.PUSH);
		itemRefresh.setImage(UIUtil.blendIcon(tb, "24-refresh.png"));
		itemRefresh.setDisabledImage(UIUtil.blendIcon(tb,
				"24-refresh-disabled.png"));
		UIUtil.setHotImage(tb, itemRefresh, "24-refresh-hot.png");
		itemRefresh.setToolTipText(LocaleMessageManager.getInstance()
				.getMessage("$ui.Refresh"));
		itemRefresh.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent arg0) {
				draaierUI.getBrowser().refresh();
			}
		});
	}

	@Override
	public void selectionChange(AbstractActiveAction action) {
		// Only actions raised by this same pane instance update the navigation buttons, so events
		// from another browser pane leave them alone. The common bar update still runs for every
		// action.
		if (action instanceof WebBrowserActiveAction
				&& action.getSourceTab() == draaierUI)
			selectionChange((WebBrowserActiveAction) action);
		selectionChangeCommonBar(action);
	}

	private void selectionChange(WebBrowserActiveAction action) {
		// The items are null until populateToolBar has run, and they are disposed together with
		// the tool bar. Either check skips the update for that item.
		if (itemBack != null && !itemBack.isDisposed())
			itemBack.setEnabled(draaierUI.getBrowser().isBackEnabled());
		if (itemForward != null && !itemForward.isDisposed())
			itemForward.setEnabled(draaierUI.getBrowser().isForwardEnabled());
	}

	@Override
	public void populateToolBar(ToolBar tb) {
		createProcessElement(tb);
		Vector<IWebFilter> filters = draaierUI.getFilters();
		if (filters != null) {
			// separator
			ToolItem ti = new ToolItem(tb, SWT.SEPARATOR);
			boolean itemsAdded = false;
			for (IWebFilter filter : filters)
				if (filter != null)
					itemsAdded |= filter.createToolbarItems(tb);
			if (!itemsAdded) {
				ti.dispose();
			}
		}
	}

}
