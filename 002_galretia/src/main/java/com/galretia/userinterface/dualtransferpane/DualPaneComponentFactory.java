package com.galretia.userinterface.dualtransferpane;

import com.galretia.userinterface.devicepane2.DeviceUI2;
import com.galretia.userinterface.medialibs.MediaLibUI;
import com.galretia.utils.SystemProperties;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.swt.widgets.Composite;

/**
 * Builder for ui components in the dual transfer pane
 * The builder will select the best implementation available to construct
 * the object.
 * 
 */
public final class DualPaneComponentFactory {
	
	/**
	 * Brand-specific components are looked up below this package, keyed by manufacturer and
	 * product.
	 */
	private String basePackage = "com.galretia.userinterface.brand";
	private String defaultPackage = "com.galretia.userinterface.dualtransferpane";
	
	private DualPaneTransferUI dualUI;
	
	/**
	 * Constructor
	 * @param dualUI
	 *            DualPaneTransferUI ui that hosts the buttons
	 */
	public DualPaneComponentFactory(DualPaneTransferUI dualUI) {
		this.dualUI=dualUI;
	}
	
	/**
	 * Build a HEADER
	 * 
	 * @param parent
	 *            Composite dialog parent shell
	 * @param style
	 *            int Some SWT style
	 * @return DualPaneHeader
	 */
	public IDualPaneUIComponent newDualPaneHeader(Composite parent, int style){
		return newComponent("DualPaneHeader",new Class[]{Composite.class, int.class, DualPaneTransferUI.class},new Object[]{parent, style,dualUI});
	}

	/**
	 * Build a DualCenterToolbar
	 * 
	 * @param parent
	 *            Composite dialog parent shell
	 * @param style
	 *            int Some SWT style
	 * @return DualCenterToolbar
	 */
	public IDualPaneUIComponent newDualCenterToolbar(Composite parent, int style){
		return newComponent("DualCenterToolbar",new Class[]{Composite.class, int.class, DualPaneTransferUI.class},new Object[]{parent, style,dualUI});
	}

	/**
	 * Build a DualSubToolbar
	 * 
	 * @param parent
	 *            Composite dialog parent shell
	 * @param style
	 *            int Some SWT style
	 * @param mediaLibUI
	 *            MediaLibUI Media ui
	 * @return DualSubToolbar
	 */
	public IDualPaneUIComponent newDualSubToolbar(Composite parent, int style,MediaLibUI mediaLibUI){
		// Both overloads load the same class name. The parameter class array selects which public
		// constructor is used.
		return newComponent("DualPaneSubToolBar",new Class[]{Composite.class, int.class, DualPaneTransferUI.class,MediaLibUI.class},new Object[]{parent, style,dualUI,mediaLibUI});
	}

	/**
	 * Build a DualSubToolbar
	 * 
	 * @param parent
	 *            Composite dialog parent shell
	 * @param style
	 *            int Some SWT style
	 * @param deviceUI2
	 *            DeviceUI2 Media ui
	 * @return DualSubToolbar
	 */
	public IDualPaneUIComponent newDualSubToolbar(Composite parent, int style,DeviceUI2 deviceUI2){
		return newComponent("DualPaneSubToolBar",new Class[]{Composite.class, int.class, DualPaneTransferUI.class,DeviceUI2.class},new Object[]{parent, style,dualUI,deviceUI2});
	}

	
	/**
	 * Builder using parameters given as array
	 * @param builderName
	 *            String Name of the component to build
	 * @param paramsClasses
	 *            Class[] Parameters constructors classes (for instance
	 *            Composite.class)
	 * @param params
	 *            Object[] Parameters instances
	 * @return IDualPaneUIComponent or null
	 */
	private IDualPaneUIComponent newComponent(String builderName, Class[] paramsClasses, Object[] params) {
		IDualPaneUIComponent comp = null;
		
		if (comp == null && SystemProperties.getInstance().getManufacturer() != null 
				&& SystemProperties.getInstance().getManufacturer().length() > 0
				&& SystemProperties.getInstance().getProductID() != null && SystemProperties.getInstance().getProductID().length() > 0) {
			// Lookup order: manufacturer plus product, then manufacturer alone, then the default
			// package. For manufacturer "M" and product "P" the first try is
			// com.galretia.userinterface.brand.m.P.DualPaneHeader. Only the manufacturer is
			// lowercased.
			comp= newComponent(basePackage + "." + SystemProperties.getInstance().getManufacturer().toLowerCase() + "." + SystemProperties.getInstance().getProductID(),builderName,paramsClasses,params );
		 } 
		 if (comp == null && SystemProperties.getInstance().getManufacturer() != null && SystemProperties.getInstance().getManufacturer().length() > 0) {
			 comp= newComponent(basePackage + "." + SystemProperties.getInstance().getManufacturer().toLowerCase(), builderName, paramsClasses,params);
		 }
		 
		 if (comp==null){
			 comp= newComponent(defaultPackage, builderName, paramsClasses,params);
		 }
		 // Null when no package provides a matching class and constructor.
		 return comp;
	}
	
	/**
	 * Load the version of the specified ui
	 * 
	 * @param thePackage
	 *            String Java package to construct from
	 * @param builderName
	 *            String Classname to instantiate
	 * @param paramsClasses
	 *            Class[] for constructors parameters given in array
	 * @param params
	 *            Object[] Parameters for constructor in array
	 * 
	 * @return IDualPaneUIComponent or null
	 */
	private IDualPaneUIComponent newComponent(String thePackage, String builderName, Class[] paramsClasses, Object[] params) {
		Object ob=null;
		try {
			Class cl = Class.forName(thePackage + "." + builderName);
			// The constructor must be public and match the given classes exactly. int.class
			// accepts the boxed Integer passed in params.
			Constructor co = cl.getConstructor(paramsClasses);
			ob = co.newInstance(params);
			return  (IDualPaneUIComponent) ob;

		} catch (NoClassDefFoundError e) {
		} catch (ClassNotFoundException e) {
		} catch (IllegalArgumentException e) {
		} catch (InstantiationException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		} catch (SecurityException e) {
		} catch (NoSuchMethodException e) {
		} catch (NullPointerException e) {
		}
		// Every listed failure, including an exception thrown by the constructor, falls through to
		// null so the caller tries the next package.
		return null;
	}
}
