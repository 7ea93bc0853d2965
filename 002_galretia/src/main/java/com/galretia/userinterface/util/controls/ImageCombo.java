package com.galretia.userinterface.util.controls;

import com.galretia.userinterface.util.Skinner;

import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Read-only choice list whose items have an image: the image of the selected
 * item is shown beside the list.
 */
public class ImageCombo extends Composite {

	private Label imageLabel;
	private Combo combo;
	private Vector<Image> images = new Vector<Image>();
	private Vector<Image> smallImages = new Vector<Image>();

	/**
	 * @param parent parent composite
	 * @param style SWT style of the list (SWT.BORDER...)
	 * @param skinId skin style
	 */
	public ImageCombo(Composite parent, int style, String skinId) {
		super(parent, SWT.NONE);
		Skinner.getInstance().skinThis(skinId, this);
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		setLayout(layout);

		imageLabel = new Label(this, SWT.CENTER);
		Skinner.getInstance().skinThis(null, imageLabel);
		imageLabel.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));

		combo = new Combo(this, SWT.READ_ONLY | (style & SWT.BORDER));
		Skinner.getInstance().skinThis(".combo", combo);
		combo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		combo.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				updateImage();
			}
		});
	}

	/**
	 * Add an item.
	 * 
	 * @param text item text
	 * @param image image shown when the item is selected
	 * @param smallImage small image of the item
	 */
	public void add(String text, Image image, Image smallImage) {
		checkWidget();
		combo.add(text == null ? "" : text);
		images.add(image);
		smallImages.add(smallImage);
		if (combo.getSelectionIndex() < 0) {
			updateImage();
		}
	}

	/**
	 * Select an item.
	 * 
	 * @param index item index
	 */
	public void select(int index) {
		checkWidget();
		combo.select(index);
		updateImage();
	}

	/**
	 * @return index of the selected item, -1 if none
	 */
	public int getSelectionIndex() {
		checkWidget();
		return combo.getSelectionIndex();
	}

	public int getItemCount() {
		return combo.getItemCount();
	}

	public void addSelectionListener(SelectionListener listener) {
		combo.addSelectionListener(listener);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		combo.setEnabled(enabled);
	}

	@Override
	public boolean setFocus() {
		return combo.setFocus();
	}

	private void updateImage() {
		int index = combo.getSelectionIndex();
		Image image = null;
		if (index >= 0 && index < images.size()) {
			image = images.get(index);
			if (image == null || image.isDisposed()) {
				image = smallImages.get(index);
			}
		}
		if (image != null && image.isDisposed()) {
			image = null;
		}
		imageLabel.setImage(image);
		layout(true);
		getParent().layout(true);
	}
}
