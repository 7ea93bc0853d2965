package com.galretia.userinterface.uimain;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A tab of the main window (or a sub-tab, the favorite pane) read from the uirepository file:
 * id, title (message id or text), icons, class of the pane, parameters and sub-tabs.
 */
public final class MainTab {

	private String id;
	private String title;
	private String icon;
	private String iconHover;
	private String iconSelected;
	private String className;
	private Hashtable<String, String> parameters;
	private Vector<MainTab> subTabs;
	private boolean titleVisible = true;

	public MainTab(String id, String title, String icon, String iconHover, String iconSelected,
			String className, Hashtable<String, String> params, Vector<MainTab> subTabs) {
		this.id = id;
		this.title = title;
		this.icon = icon;
		this.iconHover = iconHover;
		this.iconSelected = iconSelected;
		this.className = className;
		this.parameters = (params != null) ? params : new Hashtable<String, String>();
		this.subTabs = (subTabs != null) ? subTabs : new Vector<MainTab>();
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getIconHover() {
		return iconHover;
	}

	public String getIconSel() {
		return iconSelected;
	}

	public String getClassName() {
		return className;
	}

	/**
	 * @return the parameters of the tab, never null
	 */
	public Hashtable<String, String> getParameters() {
		return parameters;
	}

	/**
	 * @return the sub-tabs, empty if none
	 */
	public Vector<MainTab> getSubTabs() {
		return subTabs;
	}

	public boolean isTitleVisible() {
		return titleVisible;
	}

	public void setTitleVisible(boolean titleVisible) {
		this.titleVisible = titleVisible;
	}
}
