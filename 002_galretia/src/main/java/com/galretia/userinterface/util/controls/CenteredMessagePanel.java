package com.galretia.userinterface.util.controls;

import com.galretia.userinterface.util.Skinner;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * Panel showing a message (labels, links added by subclasses to getContentComp())
 * centered in its area, one control under the other.
 */
public class CenteredMessagePanel extends Composite {

	private Composite contentComp;

	/**
	 * @param parent parent composite
	 * @param style SWT style
	 * @param skinId skin style of the panel
	 */
	public CenteredMessagePanel(Composite parent, int style, String skinId) {
		super(parent, style);
		Skinner.getInstance().skinThis(skinId, this);
		GridLayout layout = new GridLayout(1, false);
		setLayout(layout);

		contentComp = new Composite(this, SWT.NONE);
		Skinner.getInstance().skinThis(null, contentComp);
		contentComp.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true));
		RowLayout contentLayout = new RowLayout(SWT.VERTICAL);
		contentLayout.center = true;
		contentLayout.wrap = false;
		contentLayout.spacing = 8;
		contentComp.setLayout(contentLayout);
	}

	/**
	 * @return the composite receiving the message controls
	 */
	public Composite getContentComp() {
		return contentComp;
	}
}
