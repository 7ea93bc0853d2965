package com.galretia.userinterface.dualtransferpane;

import org.eclipse.swt.widgets.Composite;

/**
 * Common interface between DualPanHeader & DualPaneSubToolBar
 * 
 */
public interface IDualPaneUIComponent {

	/**
	 * @return Returns the Composite of this component
	 */
	public Composite getComposite();

	/**
	 * Syncs enabled and checked states with the pane's current active action.
	 */
	public void selectionChange();

	/**
	 * Re-reads all localized titles and tooltips.
	 */
	public void changeLanguage();

}
