/*
 * Extends the common active action with thumbnail and tree flags, which the header and toolbar
 * read to enable their toggles. Both flags start true, and search is enabled on construction.
 */
package com.galretia.userinterface.dualtransferpane;

import com.galretia.userinterface.uimain.AbstractActiveAction;
import com.galretia.userinterface.uimain.MainPane;

/**
 * Adds Thumbnails Boolean
 * 
 */
public class DualPaneTransferActiveAction extends AbstractActiveAction {

	private boolean thumbsEnabled = true;

	private boolean treeEnabled = true;

	/**
	 * @param activeTabUI
	 */
	public DualPaneTransferActiveAction(MainPane activeTabUI) {
		super(activeTabUI);
	    // Search is on for every new action until the caller changes it.
	    setSearchEnabled(true);

	}

	public final boolean isThumbsEnabled() {
		return thumbsEnabled;
	}

	public final void setThumbsEnabled(boolean thumbsEnabled) {
		this.thumbsEnabled = thumbsEnabled;
	}

	public final boolean isTreeEnabled() {
		return treeEnabled;
	}

	public final void setTreeEnabled(boolean treeEnabled) {
		this.treeEnabled = treeEnabled;
	}

}
