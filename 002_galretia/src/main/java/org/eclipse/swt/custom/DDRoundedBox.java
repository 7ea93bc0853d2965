package org.eclipse.swt.custom;

import com.galretia.userinterface.util.Skinner;
import com.galretia.utils.LocaleMessageManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;

/**
 * Box with rounded corners, a title and a content composite (getContentComposite()).
 * Box style "b1": title above the content (panes); "b2": title under the content (icon boxes).
 * With a Runnable, a maximize button is shown in the title row (SWT.LEFT or SWT.RIGHT side):
 * a click runs it. SWT.BORDER draws the rounded border.
 */
public class DDRoundedBox extends Composite {

	/** Box style: title on top */
	public static final String BOXSTYLE1 = "b1";
	/** Box style: title at the bottom */
	public static final String BOXSTYLE2 = "b2";

	private static final int RADIUS = 10;
	private static final int MARGIN = 4;
	private static final int MAXIMIZERSIZE = 12;

	private final boolean border;
	private final boolean titleOnTop;
	private String titleText = "";

	private Composite titleRow;
	private Label titleLabel;
	private Canvas maximizer = null;
	private boolean maximizerEnabled = true;
	private Runnable maximizeAction = null;
	private Composite content;

	public DDRoundedBox(Composite parent, int style, String skinId, String boxStyle) {
		this(parent, style, skinId, boxStyle, null, SWT.NONE);
	}

	public DDRoundedBox(Composite parent, int style, String skinId, String boxStyle,
			Runnable onMaximizeToggle, int maximizerPosition) {
		super(parent, style & ~SWT.BORDER);
		border = (style & SWT.BORDER) != 0;
		titleOnTop = !BOXSTYLE2.equalsIgnoreCase(boxStyle);
		maximizeAction = onMaximizeToggle;

		Skinner.getInstance().skinThis(skinId, this);

		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = MARGIN;
		layout.marginHeight = MARGIN;
		layout.verticalSpacing = 2;
		setLayout(layout);

		if (titleOnTop) {
			createTitleRow(maximizerPosition);
			createContent();
		} else {
			createContent();
			createTitleRow(maximizerPosition);
		}

		addListener(SWT.Paint, new Listener() {
			public void handleEvent(Event event) {
				paintBorder(event.gc);
			}
		});
		addListener(SWT.Resize, new Listener() {
			public void handleEvent(Event event) {
				redraw();
			}
		});
	}

	private void createContent() {
		content = new Composite(this, SWT.NONE);
		Skinner.getInstance().skinThis(".content", content);
		content.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
	}

	private void createTitleRow(int maximizerPosition) {
		boolean withMaximizer = maximizeAction != null;
		boolean maximizerLeft = (maximizerPosition & SWT.LEFT) != 0;

		titleRow = new Composite(this, SWT.NONE);
		Skinner.getInstance().skinThis(".titlebar", titleRow);
		GridLayout layout = new GridLayout(withMaximizer ? 2 : 1, false);
		layout.marginWidth = RADIUS / 2;
		layout.marginHeight = 0;
		titleRow.setLayout(layout);
		titleRow.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		if (withMaximizer && maximizerLeft) {
			createMaximizer();
		}
		titleLabel = new Label(titleRow, titleOnTop ? SWT.LEFT : SWT.CENTER);
		Skinner.getInstance().skinThis(".title", titleLabel);
		titleLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		if (withMaximizer && !maximizerLeft) {
			createMaximizer();
		}
	}

	private void createMaximizer() {
		maximizer = new Canvas(titleRow, SWT.DOUBLE_BUFFERED);
		Skinner.getInstance().skinThis(null, maximizer);
		GridData data = new GridData(SWT.CENTER, SWT.CENTER, false, false);
		data.widthHint = MAXIMIZERSIZE;
		data.heightHint = MAXIMIZERSIZE;
		maximizer.setLayoutData(data);
		maximizer.setCursor(getDisplay().getSystemCursor(SWT.CURSOR_HAND));
		maximizer.addListener(SWT.Paint, new Listener() {
			public void handleEvent(Event event) {
				paintMaximizer(event.gc);
			}
		});
		maximizer.addListener(SWT.MouseUp, new Listener() {
			public void handleEvent(Event event) {
				if (event.button == 1 && maximizerEnabled && maximizeAction != null) {
					maximizeAction.run();
				}
			}
		});
	}

	private void paintMaximizer(GC gc) {
		Rectangle r = maximizer.getClientArea();
		Color color = getDisplay().getSystemColor(maximizerEnabled
				? SWT.COLOR_WIDGET_DARK_SHADOW : SWT.COLOR_WIDGET_NORMAL_SHADOW);
		gc.setForeground(color);
		gc.setBackground(color);
		// a small window: frame and title bar
		gc.drawRectangle(r.x + 1, r.y + 1, r.width - 3, r.height - 3);
		gc.fillRectangle(r.x + 1, r.y + 1, r.width - 2, 3);
	}

	private void paintBorder(GC gc) {
		if (!border) {
			return;
		}
		Rectangle r = getClientArea();
		gc.setAntialias(SWT.ON);
		gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW));
		gc.drawRoundRectangle(r.x, r.y, r.width - 1, r.height - 1, RADIUS, RADIUS);
	}

	/**
	 * @return the composite receiving the content of the box
	 */
	public Composite getContentComposite() {
		return content;
	}

	/**
	 * Set the title (already translated text, or a $module.key message id).
	 * 
	 * @param title the title
	 */
	public void setTitle(String title) {
		checkWidget();
		titleText = (title == null) ? "" : title;
		updateTitle();
	}

	public String getTitle() {
		return titleText;
	}

	private void updateTitle() {
		String text = titleText;
		if (text.startsWith("$")) {
			text = LocaleMessageManager.getInstance().getMessage(text);
		}
		titleLabel.setText(text.replace("&", "&&"));
		titleRow.layout(true);
		layout(true);
	}

	/**
	 * Translate again the title given as a message id.
	 */
	public void changeLanguage() {
		updateTitle();
	}

	/**
	 * Enable or disable the maximize button.
	 * 
	 * @param enable true to enable
	 */
	public void setMaximizerEnable(boolean enable) {
		maximizerEnabled = enable;
		if (maximizer != null && !maximizer.isDisposed()) {
			maximizer.setCursor(enable ? getDisplay().getSystemCursor(SWT.CURSOR_HAND) : null);
			maximizer.redraw();
		}
	}
}
