package org.eclipse.swt.custom;

import org.eclipse.swt.widgets.Composite;

/**
 * Label with text and image used as a clickable link in the side tabs.
 */
public class DDCLabel extends CLabel {

	public DDCLabel(Composite parent, int style) {
		super(parent, style);
	}
}
