/*
 * Holds one skin's settings by value: its id and name, style and gradient tables, an icon filter,
 * and tab, toolbar and menu bar styles with panel positions. The fields have defaults and are
 * changed only through setters; no setter checks its input against the constants declared here.
 */
package com.galretia.userinterface.util;

import java.util.Hashtable;

import com.galretia.userinterface.util.PositionType.PositionID;

public final class Skin {

	/**
	 * Set once by the constructor; there are no setters for these two.
	 */
	private String					   id , name ;
	/**
	 * Null until setSkinStyles is called; the getter returns this same table, so changes by a
	 * caller are seen by the skin.
	 */
	private Hashtable<String, String>  skinStyles ;
	private Hashtable<String, Gradient> gradients ;
	/**
	 * Null until setIconFilter is called.
	 */
	private IIconFilter iconFilter ;

	public static final int TABSTYLECLASSIC = 0 ;
	public static final int TABSTYLEALTERNATIVE = 1 ;
	public static final int TABSTYLEALTERNATIVE2 = 2 ;
	public static final int TABSTYLEALTERNATIVE3 = 3 ;
	public static final int TABSTYLEALTERNATIVE4 = 4 ;

	/**
	 * Holds one of the TABSTYLE constants, though setTabStyle accepts any int.
	 */
	private int tabStyle = TABSTYLECLASSIC ;

	/**
	 * Default decoration text for tabs.
	 */
	private String tabDecor = "%1" ; // $NON-NLS-1$

	public static final int TOOLBARSTYLECLASSIC = 0 ;
	public static final int TOOLBARSTYLEALTERNATIVE = 1 ;

	private int toolbarStyle = TOOLBARSTYLECLASSIC ;

	private PositionID favoritPos = PositionID.Left ;

	private PositionID toolbarPos = PositionID.Top ;

	private PositionID devicesummaryPos = PositionID.Left ;

	/**
	 * Default minimum side tab width; nothing here compares it with maxSideTabWidth.
	 */
	private int minSideTabWidth = 170 ;

	/**
	 * Default of -1; it is returned as set, without any check.
	 */
	private int maxSideTabWidth = -1 ;

	public static final int MENUBARSTYLECLASSIC = 0 ;
	public static final int MENUBARSTYLEPOPUP = 1 ;
	public static final int MENUBARSTYLENONE = 2 ;

    /**
     * Holds one of the MENUBARSTYLE constants, though setMenuBarStyle accepts any int.
     */
    private int menuBarStyle = MENUBARSTYLECLASSIC  ;

	public Skin( String id, String name ) {
		super() ;
		this.id = id ;
		this.name = name ;
	}
	public String getName() {
		return name ;
	}
	public String getId() {
		return id ;
	}
	public Hashtable<String, String> getSkinStyles() {
		return skinStyles ;
	}
	public Hashtable<String,Gradient> getGradients() {
		return gradients ;
	}
	public void setSkinStyles( Hashtable<String,String> skinStyles ) {
		this.skinStyles = skinStyles ;
	}
	public void setGradients( Hashtable<String,Gradient> gradients ) {
		this.gradients = gradients ;
	}
	public void setTabStyle( int tabStyle ) {
		this.tabStyle = tabStyle ;
	}
	public int getTabStyle() {
		return tabStyle  ;
	}

	public PositionID getFavoritePosition() {
		return favoritPos ;
	}
	public void setFavoritePosition( PositionID pos ) {
		favoritPos = pos ;
	}
	public PositionID getToolbarPosition() {
		return toolbarPos ;
	}
	public void setToolbarPosition( PositionID pos ) {
		toolbarPos = pos ;
	}
	public String getTabDecor() {
		return tabDecor ;
	}
	public void setTabDecor( String tabDecor ) {
		this.tabDecor = tabDecor ;
	}
	public IIconFilter getIconFilter() {
		return iconFilter ;
	}
	public void setIconFilter( IIconFilter iconFilter ) {
		this.iconFilter = iconFilter ;
	}

	public int getMaxSideTabWidth() {
		return maxSideTabWidth ;
	}
	public void setMaxSideTabWidth( int maxSideTabWidth ) {
		this.maxSideTabWidth = maxSideTabWidth ;
	}
	public int getMinSideTabWidth() {
		return minSideTabWidth ;
	}
	public void setMinSideTabWidth( int minSideTabWidth ) {
		this.minSideTabWidth = minSideTabWidth ;
	}
	public int getMenuBarStyle() {
		return menuBarStyle ;
	}
	public void setMenuBarStyle( int menuBarStyle ) {
		this.menuBarStyle = menuBarStyle ;
	}
	public PositionID getDeviceSummaryPosition() {
		return devicesummaryPos ;
	}
	public void setDeviceSummaryPosition( PositionID pos ) {
		devicesummaryPos = pos ;
	}
	public int getToolbarStyle() {
		return toolbarStyle ;
	}
	public void setToolbarStyle( int toolbarStyle ) {
		this.toolbarStyle = toolbarStyle ;
	}
}
