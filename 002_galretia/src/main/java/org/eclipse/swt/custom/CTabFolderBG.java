package org.eclipse.swt.custom;

import org.eclipse.swt.widgets.Composite;

/**
 * Tab folder of the skinned main window: a CTabFolder whose backgrounds
 * (folder and selected tab) are set from the skin gradients.
 */
public class CTabFolderBG extends CTabFolder {

	public CTabFolderBG(Composite parent, int style) {
		super(parent, style);
	}
}
