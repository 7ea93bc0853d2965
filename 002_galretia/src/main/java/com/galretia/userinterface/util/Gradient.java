package com.galretia.userinterface.util;

import java.util.StringTokenizer;
import java.util.Vector;

import org.eclipse.swt.custom.CTabFolderBG;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.w3c.dom.Element;

/**
 * A color gradient defined in a skin:
 * <pre>
 * &lt;gradient id="g1" colors="#FFFFFF,#C0C0C0,#808080" percents="50,100" vertical="true"/&gt;
 * </pre>
 * colors: two or more colors (#RRGGBB or a css/system color name);
 * percents: for each color after the first, where it is reached (0-100, ascending);
 * missing percents are spread evenly. vertical: true (default) = top to bottom, false = left to right.
 */
public final class Gradient {

	private static final String COLORSATTRIBUTE = "colors";
	private static final String PERCENTSATTRIBUTE = "percents";
	private static final String VERTICALATTRIBUTE = "vertical";

	private String[] colorNames = new String[0];
	private int[] percents = new int[0];
	private boolean vertical = true;

	private Color[] colors = null;
	private Device colorsDevice = null;

	public Gradient() {
	}

	/**
	 * Read the gradient from its skin element.
	 * 
	 * @param element the gradient element
	 */
	public void loadGradient(Element element) {
		Vector<String> names = new Vector<String>();
		StringTokenizer st = new StringTokenizer(element.getAttribute(COLORSATTRIBUTE), ",; ");
		while (st.hasMoreTokens()) {
			names.add(st.nextToken().trim());
		}
		colorNames = names.toArray(new String[names.size()]);

		int count = Math.max(0, colorNames.length - 1);
		percents = new int[count];
		Vector<Integer> values = new Vector<Integer>();
		st = new StringTokenizer(element.getAttribute(PERCENTSATTRIBUTE), ",; %");
		while (st.hasMoreTokens()) {
			try {
				values.add(Integer.valueOf(st.nextToken().trim()));
			} catch (NumberFormatException e) {
				// ignore a bad value, it is spread evenly below
			}
		}
		int last = 0;
		for (int i = 0; i < count; i++) {
			int value;
			if (i < values.size()) {
				value = values.get(i).intValue();
			} else {
				value = (i + 1) * 100 / count;
			}
			value = Math.max(last, Math.min(100, value));
			percents[i] = value;
			last = value;
		}

		String v = element.getAttribute(VERTICALATTRIBUTE);
		vertical = !(v != null && (v.equalsIgnoreCase("false") || v.equalsIgnoreCase("no") || v.equals("0")));
		colors = null;
	}

	/**
	 * @return true if the gradient goes from top to bottom
	 */
	public boolean isVertical() {
		return vertical;
	}

	private Color[] getColors(Device device) {
		if (colors == null || colorsDevice != device) {
			Vector<Color> list = new Vector<Color>();
			for (int i = 0; i < colorNames.length; i++) {
				Color c = UIUtil.getHTMLColor(device, colorNames[i]);
				if (c != null) {
					list.add(c);
				}
			}
			colors = list.toArray(new Color[list.size()]);
			colorsDevice = device;
		}
		return colors;
	}

	private int[] getPercents(int colorCount) {
		if (colorCount - 1 == percents.length) {
			return percents;
		}
		// some colors could not be read: spread evenly
		int[] result = new int[Math.max(0, colorCount - 1)];
		for (int i = 0; i < result.length; i++) {
			result[i] = (i + 1) * 100 / result.length;
		}
		return result;
	}

	/**
	 * Paint the gradient over the whole drawable of the GC (an image used as background).
	 * 
	 * @param gc graphic context
	 */
	public void drawTo(GC gc) {
		Color[] c = getColors(gc.getDevice());
		if (c.length == 0) {
			return;
		}
		Rectangle r = gc.getClipping();
		if (c.length == 1) {
			gc.setBackground(c[0]);
			gc.fillRectangle(r);
			return;
		}
		int[] p = getPercents(c.length);
		Color oldFg = gc.getForeground();
		Color oldBg = gc.getBackground();
		int size = vertical ? r.height : r.width;
		int start = 0;
		for (int i = 0; i < p.length; i++) {
			int end = size * p[i] / 100;
			if (i == p.length - 1) {
				end = size;
			}
			int length = end - start;
			if (length > 0) {
				gc.setForeground(c[i]);
				gc.setBackground(c[i + 1]);
				if (vertical) {
					gc.fillGradientRectangle(r.x, r.y + start, r.width, length, true);
				} else {
					gc.fillGradientRectangle(r.x + start, r.y, length, r.height, false);
				}
			}
			start = end;
		}
		gc.setForeground(oldFg);
		gc.setBackground(oldBg);
	}

	/**
	 * Use the gradient as the background of a tab folder.
	 * 
	 * @param tabFolder tab folder
	 * @param selected true for the selected tab, false for the tab folder
	 */
	public void drawTo(CTabFolderBG tabFolder, boolean selected) {
		Color[] c = getColors(tabFolder.getDisplay());
		if (c.length == 0) {
			return;
		}
		if (c.length == 1) {
			if (selected) {
				tabFolder.setSelectionBackground(c[0]);
			} else {
				tabFolder.setBackground(c[0]);
			}
			return;
		}
		int[] p = getPercents(c.length);
		if (selected) {
			tabFolder.setSelectionBackground(c, p, vertical);
		} else {
			tabFolder.setBackground(c, p, vertical);
		}
	}
}
