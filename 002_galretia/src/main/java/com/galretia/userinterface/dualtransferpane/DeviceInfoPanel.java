package com.galretia.userinterface.dualtransferpane;

import com.galretia.basetype.DeviceFormat;
import com.galretia.persistentmodel.DeviceInstance;
import com.galretia.userinterface.util.Skinner;
import com.galretia.userinterface.util.UIUtil;
import com.galretia.utils.LocaleMessageManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.DDButton;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Component that provides information about a device<br>
 * 
 */
public final class DeviceInfoPanel extends Composite {

	/**
	 * Fill values are given in tenths of a percent, so TEN turns them back into a percentage;
	 * HUNDRED is the upper clamp.
	 */
	private final static int HUNDRED = 100;
	private final static double TEN = 10.0;
	
	/**
	 * Full width in pixels of the drawn bar, including both edge images.
	 */
	private final static int PROGRESSBAR_WIDTH = 200;

	private DualPaneTransferUI dualUI;

	private boolean manageDevicesEnabled = false;
	private boolean showFavoriteDevicesEnabled = false;

	/**
	 * Kept so changeLanguage can rebuild the panel for the same device.
	 */
	private DeviceInstance lastDevice = null;

	/*************************************************************************
	 * 
	 * Constructor
	 * 
	 * @param parent
	 *            Composite dialog parent shell
	 * @param style
	 *            int Some SWT style
	 * @param dualUI
	 *            DualPaneTransferUI control
	 */
	public DeviceInfoPanel(Composite parent, int style, DualPaneTransferUI dualUI) {
		super(parent, style);
		this.dualUI = dualUI;

		setLayout(new FillLayout());
		Skinner.getInstance().skinThis(null, this);
	}

	/**
	 * Update the drawing of the panel to reflect a new device
	 * 
	 * @param di
	 *            DeviceInstance A device
	 */
	public void updateDeviceInfo(DeviceInstance di) {
		// Recorded even when the panel is disposed, so a later changeLanguage uses the most recent
		// device.
		lastDevice = di;
		
		if (!isDisposed()) {
			for (int i = 0; i < getChildren().length; i++) {
				(getChildren()[i]).dispose();
			}
			// Children are rebuilt from scratch on each update, then laid out again so the new
			// widgets get sizes.
			createDeviceInfoPanel(di);
			layout();
		}
	}

	/**
	 * Create the control
	 */
	private void createDeviceInfoPanel(DeviceInstance dev) {
		// With a null device these stay at 0 and -1, which shows N/A and an empty bar.
		int percentageDone = 0;
		long totalSpace = -1;
		long spaceUsed = -1;

		if (dev != null) {
			totalSpace = dev.getTotalSpace();
			// Example: total 500 and free 377 give used 123, so percentageDone = 1000.0 * 123 /
			// 500 = 246, shown as 24.6%. A total of 0 with 0 free gives NaN, which casts to 0. A
			// total of 0 with space used gives Infinity, which casts to Integer.MAX_VALUE and is
			// later clamped to 100.
			spaceUsed = dev.getTotalSpace() - dev.getFreeSpace();
			// Used space in tenths of a percent
			percentageDone = (int) (1000.0 * spaceUsed / totalSpace);
		}

		// ----------------------------------------
		// Button to change device
		// ----------------------------------------
		Composite cpsBody = new Composite(this, SWT.NONE);
		// The column count must equal the number of children added below: the device button, the
		// optional favorite button, and the space composite.
		int col = 2;
		if (showFavoriteDevicesEnabled) {
			col = 3;
		}
		GridLayout gl = new GridLayout(col, false);
		gl.marginHeight = 2;
		gl.marginWidth = 2;
		gl.verticalSpacing = 0;
		cpsBody.setLayout(gl);
		Skinner.getInstance().skinThis(null, cpsBody);

		// The button only gets push style when it can open device management.
		int style = SWT.NONE;
		if (manageDevicesEnabled) {
			style = SWT.PUSH;
		}

		DDButton devbutton = new DDButton(cpsBody, style);
		Skinner.getInstance().skinThis(null, devbutton);
		devbutton.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));

		String icon = "devices/64-other.png";
		if (dev != null) {
			DeviceFormat df = dev.getDeviceFormat();
			if (df != null)
				icon = df.getIcon();
		}

		devbutton.setImage(UIUtil.getIcon(cpsBody.getDisplay(), icon));
		// The local computer never gets the manage action. A null device still does.
		if (manageDevicesEnabled && (dev == null || !dev.isLocalComputer())) {
			// Don't temp. manage PC
			devbutton.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent arg0) {
					dualUI.getTopUI().manageDevices();
				}
			});
		}

		// ----------------------------------------
		// Button to select a favorite device
		// ----------------------------------------
		if (showFavoriteDevicesEnabled) {
			DDButton favbutton = new DDButton(cpsBody, SWT.PUSH);
			Skinner.getInstance().skinThis(null, favbutton);
			favbutton.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
			favbutton.setImage(UIUtil.getIcon(cpsBody.getDisplay(), "16-down.png"));

			// No action attached to this button
			favbutton.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent arg0) {
				}
			});

		}

		// ----------------------------------------
		// Progress and free space
		// ----------------------------------------
		Composite cps = new Composite(cpsBody, SWT.NONE);
		GridLayout square = new GridLayout(1, false);
		square.marginHeight = 0;
		square.marginWidth = 0;
		square.horizontalSpacing = 0;
		square.verticalSpacing = 0;
		cps.setLayout(square);
		Skinner.getInstance().skinThis(".space", cps);
		cps.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

		Label freeSpace = new Label(cps, SWT.NONE);
		Skinner.getInstance().skinThis(".text", freeSpace);
		freeSpace.setLayoutData(new GridData(SWT.LEFT, SWT.BOTTOM, false, false));
		String usedString = LocaleMessageManager.getInstance().getMessage("$ui.CapacityLabel") + " ";
		String freeString = LocaleMessageManager.getInstance().getMessage("$ui.FreeSpaceLabel") + " ";
		if (totalSpace > -1 && spaceUsed > -1) {
			// Both sizes are scaled by 1000 before formatting. Free space is derived again as
			// total minus used.
			usedString += LocaleMessageManager.getInstance().getShorterSize(totalSpace * 1000L);
			freeString += LocaleMessageManager.getInstance().getShorterSize((totalSpace - spaceUsed) * 1000L);
			freeSpace.setEnabled(true);
		} else {
			usedString += "N/A";
			freeString += "N/A";
			freeSpace.setEnabled(false);
		}

		freeSpace.setText("  " + freeString + " / " + usedString);

		// Example: 246 / 10.0 = 24.6.
		createProgress(cps, (percentageDone) / TEN);
	}

	/**
	 * Draw a progress bar
	 */
	private void createProgress(Composite parent, double percent) {
		// Parameter validation
		if (percent < 0) {
			percent = 0;
		}
		// Clamping keeps the filled width within 0..PROGRESSBAR_WIDTH. The Infinity case from the
		// caller ends here as 100.
		if (percent > HUNDRED) {
			percent = HUNDRED;
		}

		int allWidth = PROGRESSBAR_WIDTH;

		// Edges drawings or not
		boolean showLeftEdge = true;
		boolean showRightEdge = true;

		// Spaces
		int spaceFilling = 0;
		int spaceFree = 0;

		// ------------------------------
		// IMAGES:
		// Filling my right edge
		// ------------------------------

		spaceFilling = (int) (allWidth * percent / HUNDRED);

		// Last drawing edge
		if (spaceFilling > allWidth - 8) {
			// Example: the right edge is hidden once more than 192 of 200 pixels are filled, i.e.
			// above 96%.
			showRightEdge = false;
		}

		// First drawing edge
		if (spaceFilling < 8) {
			// We hide the left edge
			showLeftEdge = false;

			// All free space is after center bar
			// We need to keep enough total space for edges
			spaceFree = allWidth - 14;

		} else {
			// Free space=remaining after the edges
			spaceFilling = spaceFilling - 14;
			// Example: at 24.6%, fill = int(200 * 24.6 / 100) = 49, less 14 = 35. Free = 200 - (35
			// + 28) = 137.
			if (spaceFilling < 0)
				spaceFilling = 0;
			spaceFree = allWidth - (spaceFilling + 28);
		}

		// ------------------------------
		// Drawing
		// ------------------------------

		Composite cpsDraw = new Composite(parent, SWT.NONE);
		// Five columns in order: left edge, filled middle, separator after the fill, free middle,
		// right edge.
		GridLayout square2 = new GridLayout(5, false);
		square2.horizontalSpacing = 0;
		square2.marginHeight = 2;
		square2.marginWidth = 0;

		cpsDraw.setLayout(square2);
		cpsDraw.setLayoutData(new GridData(SWT.LEFT, SWT.BOTTOM, true, true));

		Label llabel = new Label(cpsDraw, SWT.NONE);
		Skinner.getInstance().skinThis(null, llabel);
		if (showLeftEdge)
			llabel.setImage(UIUtil.getIcon(getDisplay(), "progress-left.png"));
		else
			llabel.setImage(UIUtil.getIcon(getDisplay(), "progressempty-left.png"));

		// Left Middle Bar
		CLabel label2 = new CLabel(cpsDraw, SWT.CENTER);
		Skinner.getInstance().skinThis(".progresstext", label2);

		if (showLeftEdge) {
			label2.setForeground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
			label2.setBackgroundImage(UIUtil.getIcon(getDisplay(), "progress-middle.png"));
			GridData gd = new GridData(SWT.FILL, SWT.FILL, false, false);
			gd.widthHint = spaceFilling;
			label2.setLayoutData(gd);

			// The percentage text appears in exactly one middle label: inside the fill above 50%,
			// in the free part otherwise.
			if (percent > 50) {
				label2.setText(percent + "%");
			}
		} else {
			label2.setBackgroundImage(UIUtil.getIcon(getDisplay(), "progressempty-middle.png"));
			// A zero size hint collapses the filled middle when the left edge is hidden.
			label2.setLayoutData(new GridData(0, 0));
		}

		// Right Edge or saparator after only if no free space
		Label rsep = new Label(cpsDraw, SWT.NONE);
		Skinner.getInstance().skinThis(null, rsep);

		if (showLeftEdge) {
			// 2 images: if empty space drawn after
			rsep.setImage(UIUtil.getIcon(parent.getDisplay(), "progress-right.png"));
			if (showRightEdge) {
				rsep.setBackgroundImage(UIUtil.getIcon(getDisplay(), "progressempty-middle.png"));
			}
		} else {
			// Only image = the empty space drawn after
			rsep.setBackgroundImage(UIUtil.getIcon(getDisplay(), "progressempty-middle.png"));

		}

		// Right Middle Bar
		CLabel label = new CLabel(cpsDraw, SWT.NONE);
		Skinner.getInstance().skinThis(".progresstext", label);

		label.setBackgroundImage(UIUtil.getIcon(getDisplay(), "progressempty-middle.png"));

		if (percent <= 50) {
			label.setText(percent + "%");
		}

		GridData gg = new GridData(SWT.FILL, SWT.FILL, true, true);
		gg.widthHint = spaceFree;

		label.setLayoutData(gg);

		// Right Edge, image only when the right edge is shown
		Label label3 = new Label(cpsDraw, SWT.NONE);
		Skinner.getInstance().skinThis(null, label3);
		if (showRightEdge)
			label3.setImage(UIUtil.getIcon(parent.getDisplay(), "progressempty-right.png"));
	}

	/**
	 * Is there a manage button
	 * 
	 * @return boolean the manageDevicesEnabled
	 */
	public boolean isManageDevicesEnabled() {
		return manageDevicesEnabled;
	}

	/**
	 * Specify if we want or not a manage button
	 * 
	 * @param manageDevicesEnabled
	 *            the manageDevicesEnabled to set
	 */
	public void setManageDevicesEnabled(boolean manageDevicesEnabled) {
		this.manageDevicesEnabled = manageDevicesEnabled;
	}

	/**
	 * Is there a favorite device button. Default is false
	 * 
	 * @return boolean the showFavoriteDevicesEnabled
	 */
	public boolean isShowFavoriteDevicesEnabled() {
		return showFavoriteDevicesEnabled;
	}

	/**
	 * Is there a favorite device button. Default is false
	 * 
	 * @param showFavoriteDevicesEnabled
	 */
	public void setShowFavoriteDevicesEnabled(boolean showFavoriteDevicesEnabled) {
		this.showFavoriteDevicesEnabled = showFavoriteDevicesEnabled;
	}
	
	public void changeLanguage() {
		updateDeviceInfo(lastDevice);		
	}
}
