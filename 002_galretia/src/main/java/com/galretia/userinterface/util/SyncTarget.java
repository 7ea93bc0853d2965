package com.galretia.userinterface.util;

import com.galretia.basetype.DeviceFormat;
import com.galretia.persistentmodel.DeviceInstance;
import com.galretia.userinterface.events.MainEditorEvent;
import com.galretia.userinterface.events.MainEditorListener;
import com.galretia.userinterface.medialibs.MediaLibUI;
import com.galretia.utils.LocaleMessageManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Side tab item of the media libraries showing the current device: medias dropped
 * on it (link drop) are sent to the device.
 */
public class SyncTarget extends SideTabItem {

	private static final String DEFAULTICON = "devices/32-other.png";

	private Label deviceIcon;
	private Label deviceName;
	private Label hint;
	private DropTarget dropTarget = null;
	private boolean enabled = true;
	private MainEditorListener deviceListener = null;

	public SyncTarget(MediaLibUI mediaLibUI, SideTab sideTab) {
		super(mediaLibUI, sideTab);
	}

	@Override
	public void createUI() {
		Composite comp = getControl();
		if (comp == null) {
			return;
		}
		GridLayout layout = new GridLayout(1, false);
		comp.setLayout(layout);

		deviceIcon = new Label(comp, SWT.CENTER);
		Skinner.getInstance().skinThis(".image", deviceIcon);
		deviceIcon.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false));

		deviceName = new Label(comp, SWT.CENTER);
		Skinner.getInstance().skinThis(".label", deviceName);
		deviceName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		hint = new Label(comp, SWT.CENTER | SWT.WRAP);
		Skinner.getInstance().skinThis(".grayed", hint);
		hint.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// medias linked (dropped) here are synchronized
		dropTarget = ((MediaLibUI) getMainPaneUI()).createDropTarget(comp, DND.DROP_LINK);

		deviceListener = new MainEditorListener() {
			public void tabChanged(MainEditorEvent event) {
			}

			public void deviceChanged(MainEditorEvent event) {
				if (!isDisposed()) {
					update();
				}
			}
		};
		getMainPaneUI().getTopUI().addMainEditorEventListener(deviceListener);
		comp.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				getMainPaneUI().getTopUI().removeMainEditorEventListener(deviceListener);
			}
		});

		changeLanguage();
		update();
	}

	private boolean isDisposed() {
		return getControl() == null || getControl().isDisposed();
	}

	@Override
	public String getTitle() {
		return LocaleMessageManager.getInstance().getMessage("$ui.Synchronize");
	}

	@Override
	public void changeLanguage() {
		if (hint != null && !hint.isDisposed()) {
			hint.setText(LocaleMessageManager.getInstance().getMessage("$ui.SyncTargetHint"));
		}
		update();
	}

	/**
	 * Show the current device.
	 */
	@Override
	public void update() {
		if (isDisposed() || deviceIcon == null) {
			return;
		}
		DeviceInstance device = getMainPaneUI().getTopUI().getCurrentDeviceInstance();
		String icon = DEFAULTICON;
		String name = LocaleMessageManager.getInstance().getMessage("$ui.YourDevice");
		if (device != null) {
			DeviceFormat format = device.getDeviceFormat();
			if (format != null && format.getIcon32() != null) {
				icon = format.getIcon32();
			}
			name = device.getLocalizedName();
		}
		deviceIcon.setImage(UIUtil.getIcon(deviceIcon.getDisplay(), icon));
		deviceName.setText(name == null ? "" : name);
		getControl().layout(true);
	}

	@Override
	public boolean hasFocus() {
		return !isDisposed() && getControl().isFocusControl();
	}

	@Override
	public DropTarget getDropTarget() {
		return dropTarget;
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public void setEnabled(boolean enable) {
		enabled = enable;
		if (!isDisposed()) {
			getControl().setEnabled(enable);
		}
	}
}
