package org.eclipse.swt.custom;

import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * Image button drawn from images: normal, hover, selected (pressed or checked) and disabled.
 * Style SWT.PUSH: a click fires the selection listeners; SWT.CHECK: a click also toggles
 * the selection; without those styles the button only shows its image.
 */
public class DDButton extends Canvas {

	private static final int MARGIN = 2;

	private Image image = null;
	private Image hoverImage = null;
	private Image selectedImage = null;
	private Image disabledImage = null;

	private boolean selection = false;
	private boolean hover = false;
	private boolean pressed = false;
	private int buttonStyle;

	private Vector<SelectionListener> selectionListeners = new Vector<SelectionListener>();

	public DDButton(Composite parent, int style) {
		super(parent, SWT.DOUBLE_BUFFERED | (style & ~(SWT.PUSH | SWT.CHECK)));
		buttonStyle = style & (SWT.PUSH | SWT.CHECK);

		addListener(SWT.Paint, new Listener() {
			public void handleEvent(Event event) {
				paint(event.gc);
			}
		});
		if (buttonStyle != 0) {
			Listener mouseListener = new Listener() {
				public void handleEvent(Event event) {
					onMouse(event);
				}
			};
			addListener(SWT.MouseEnter, mouseListener);
			addListener(SWT.MouseExit, mouseListener);
			addListener(SWT.MouseDown, mouseListener);
			addListener(SWT.MouseUp, mouseListener);
			setCursor(getDisplay().getSystemCursor(SWT.CURSOR_HAND));
		}
	}

	private void onMouse(Event event) {
		if (!isEnabled()) {
			return;
		}
		switch (event.type) {
		case SWT.MouseEnter:
			hover = true;
			redraw();
			break;
		case SWT.MouseExit:
			hover = false;
			pressed = false;
			redraw();
			break;
		case SWT.MouseDown:
			if (event.button == 1) {
				pressed = true;
				redraw();
			}
			break;
		case SWT.MouseUp:
			if (event.button == 1 && pressed) {
				pressed = false;
				Rectangle r = getClientArea();
				if (r.contains(event.x, event.y)) {
					if ((buttonStyle & SWT.CHECK) != 0) {
						selection = !selection;
					}
					redraw();
					fireSelection(event);
				} else {
					redraw();
				}
			}
			break;
		default:
			break;
		}
	}

	private void fireSelection(Event mouseEvent) {
		Event event = new Event();
		event.widget = this;
		event.display = getDisplay();
		event.type = SWT.Selection;
		event.time = mouseEvent.time;
		event.stateMask = mouseEvent.stateMask;
		event.x = mouseEvent.x;
		event.y = mouseEvent.y;
		Vector<SelectionListener> copy = new Vector<SelectionListener>(selectionListeners);
		for (int i = 0; i < copy.size() && !isDisposed(); i++) {
			copy.get(i).widgetSelected(new SelectionEvent(event));
		}
	}

	private Image getCurrentImage() {
		Image current = image;
		if (!isEnabled()) {
			if (disabledImage != null) {
				current = disabledImage;
			}
		} else if (selection || pressed) {
			if (selectedImage != null) {
				current = selectedImage;
			}
		} else if (hover) {
			if (hoverImage != null) {
				current = hoverImage;
			}
		}
		return current;
	}

	private void paint(GC gc) {
		Image current = getCurrentImage();
		if (current == null || current.isDisposed()) {
			return;
		}
		Rectangle area = getClientArea();
		Rectangle ib = current.getBounds();
		int x = area.x + (area.width - ib.width) / 2;
		int y = area.y + (area.height - ib.height) / 2;
		if (pressed && selectedImage == null) {
			// show the press by a small shift
			x++;
			y++;
		}
		gc.drawImage(current, x, y);
	}

	@Override
	public Point computeSize(int wHint, int hHint, boolean changed) {
		int width = 0;
		int height = 0;
		Image[] images = { image, hoverImage, selectedImage, disabledImage };
		for (int i = 0; i < images.length; i++) {
			if (images[i] != null && !images[i].isDisposed()) {
				Rectangle r = images[i].getBounds();
				width = Math.max(width, r.width);
				height = Math.max(height, r.height);
			}
		}
		width += 2 * MARGIN;
		height += 2 * MARGIN;
		if (wHint != SWT.DEFAULT) {
			width = wHint;
		}
		if (hHint != SWT.DEFAULT) {
			height = hHint;
		}
		Rectangle trim = computeTrim(0, 0, width, height);
		return new Point(trim.width, trim.height);
	}

	public void setImage(Image image) {
		checkWidget();
		this.image = image;
		redraw();
	}

	public Image getImage() {
		return image;
	}

	public void setHoverImage(Image image) {
		checkWidget();
		hoverImage = image;
		redraw();
	}

	public void setSelectedImage(Image image) {
		checkWidget();
		selectedImage = image;
		redraw();
	}

	public void setDisabledImage(Image image) {
		checkWidget();
		disabledImage = image;
		redraw();
	}

	/**
	 * Set the checked state (SWT.CHECK buttons).
	 */
	public void setSelection(boolean selected) {
		checkWidget();
		selection = selected;
		redraw();
	}

	public boolean getSelection() {
		checkWidget();
		return selection;
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		if (!enabled) {
			hover = false;
			pressed = false;
		}
		redraw();
	}

	public void addSelectionListener(SelectionListener listener) {
		checkWidget();
		if (listener == null) {
			SWT.error(SWT.ERROR_NULL_ARGUMENT);
		}
		selectionListeners.add(listener);
	}

	public void removeSelectionListener(SelectionListener listener) {
		checkWidget();
		selectionListeners.remove(listener);
	}
}
