package com.galretia.userinterface.util;

import com.galretia.userinterface.events.SideBarEvent;
import com.galretia.userinterface.uimain.MainPane;

import java.util.Hashtable;

import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * An item of a side tab (tree of categories, playlists, details...): its UI is built by
 * createUI() in the composite given by setControl(); the top item of a side tab is
 * created by class name (uirepository sideitem) with the no-argument constructor.
 */
public abstract class SideTabItem {

	private MainPane mainPaneUI = null;
	private SideTab sideTab = null;
	private Composite control = null;
	private boolean topItem = false;
	private Hashtable<String, String> parameters = new Hashtable<String, String>();

	public SideTabItem() {
	}

	/**
	 * @param mainPaneUI the pane owning the side tab
	 * @param sideTab the side tab holding this item
	 */
	public SideTabItem(MainPane mainPaneUI, SideTab sideTab) {
		this.mainPaneUI = mainPaneUI;
		this.sideTab = sideTab;
	}

	/** Build the UI of the item in its control. */
	public abstract void createUI();

	/** @return the title shown in the side tab */
	public abstract String getTitle();

	/** Translate the item again. */
	public abstract void changeLanguage();

	/** Refresh the content of the item. */
	public abstract void update();

	/** @return true if the item has the keyboard focus */
	public abstract boolean hasFocus();

	/** @return the drop target of the item, or null */
	public abstract DropTarget getDropTarget();

	/** @return true if the item is enabled */
	public abstract boolean isEnabled();

	/**
	 * Enable or disable the item.
	 * 
	 * @param enable true to enable
	 */
	public void setEnabled(boolean enable) {
		if (control != null && !control.isDisposed()) {
			control.setEnabled(enable);
		}
	}

	/**
	 * Parameters of the pane (uirepository tab parameters).
	 * 
	 * @param parameters the parameters
	 */
	public void setParameters(Hashtable<String, String> parameters) {
		this.parameters = (parameters != null) ? parameters : new Hashtable<String, String>();
	}

	public Hashtable<String, String> getParameters() {
		return parameters;
	}

	public void setMainPaneUI(MainPane mainPaneUI) {
		this.mainPaneUI = mainPaneUI;
	}

	public MainPane getMainPaneUI() {
		return mainPaneUI;
	}

	public void setSideTab(SideTab sideTab) {
		this.sideTab = sideTab;
	}

	public SideTab getSideTab() {
		return sideTab;
	}

	/**
	 * @param topItem true if the item is shown on top of the side tab (not in the expand bar)
	 */
	public void setTopItem(boolean topItem) {
		this.topItem = topItem;
	}

	public boolean isTopItem() {
		return topItem;
	}

	public void setControl(Composite control) {
		this.control = control;
	}

	public Composite getControl() {
		return control;
	}

	/**
	 * Follow the focus of the main control of the item: the pane updates its actions,
	 * and the side tab listeners get itemReceiveFocus / itemLooseFocus.
	 * 
	 * @param focusControl control of the item (tree, table...)
	 */
	protected void attachFocusListeners(Control focusControl) {
		if (focusControl == null) {
			return;
		}
		if (mainPaneUI != null) {
			focusControl.addFocusListener(mainPaneUI.getFocusListenerHelper());
		}
		focusControl.addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent e) {
				fireFocusEvent(SideBarEvent.ITEMFOCUSGAINED);
			}

			public void focusLost(FocusEvent e) {
				fireFocusEvent(SideBarEvent.ITEMFOCUSLOST);
			}
		});
	}

	private void fireFocusEvent(int type) {
		if (sideTab != null && !sideTab.isDisposed()) {
			sideTab.fireSideBarEvent(new SideBarEvent(mainPaneUI, this, type));
		}
	}
}
