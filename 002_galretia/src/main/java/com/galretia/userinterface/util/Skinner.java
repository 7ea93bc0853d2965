/*
 * Turns a skin table of "styleName.property" entries from UIRepository into SkinStyle objects and
 * applies them to SWT controls. loadSkin parses every distinct style name once into stylesById.
 * skinThis resolves a possibly relative name, finds the style, merges it with the parent's stored
 * style, saves the result on the control under SKINSTYLE and applies it. Colours, gradient, image,
 * stripes and custom border are drawn into one background image by drawBG, which listeners added
 * by applyBG call again on resize. reSkin walks a control tree parent-first, so each child merges
 * with its parent's fresh style.
 */
package com.galretia.userinterface.util;

import com.galretia.userinterface.uimain.UIRepository;
import com.galretia.utils.SystemProperties;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.CTabFolderBG;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Region;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Scrollable;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;

/**
 * Single shared instance, built by getInstance on first call, holding the parsed styles in
 * stylesById.
 */
public final class Skinner {

	/**
	 * setData key for the merged SkinStyle of each control; merge, relative-name resolution,
	 * drawBG and the selection painter all read it back from the control.
	 */
	public static final String SKINSTYLE = "SKINSTYLE";

	/**
	 * Property suffixes: a skin table key is the style name, a dot and one of these, for example
	 * "main.bgcolor" for the style "main".
	 */
	public static final String BGCOLOR = "bgcolor";
	public static final String BGCOLORSELECT = "bgcolorselect";
	public static final String BGMODE = "bgmode";
	public static final String BGIMAGE = "bgimage";
	public static final String BGIMAGEMODE = "bgimagemode";
	public static final String BGIMAGEALPHA = "bgimagealpha";
	public static final String FILLODD = "fillodd";
	public static final String FILLODDALPHA = "filloddalpha";
	public static final String FGCOLOR = "fgcolor";
	public static final String FONT = "font";
	public static final String BORDER = "border";
	public static final String VISIBLE = "visible";
	public static final String GRADIENTID = "gradientid";
	public static final String WIDTH = "width";
	public static final String HEIGHT = "height";
	public static final String MARGINTOP = "margin-top";
	public static final String MARGINBOTTOM = "margin-bottom";
	public static final String MARGINLEFT = "margin-left";
	public static final String MARGINRIGHT = "margin-right";
	public static final String TEXTALIGN = "text-align";

	/**
	 * Accepted text-align values, compared without regard to case; parseStyle maps them to
	 * SWT.LEFT, SWT.RIGHT and SWT.CENTER.
	 */
	public static final String ALIGNLEFT = "left";
	public static final String ALIGNRIGHT = "right";
	public static final String ALIGNCENTER = "center";

	/**
	 * For colours and font, "default" (and "none" for the two background colours) turns
	 * inheritance off instead of naming a value, so the property stays null after merging.
	 */
	private static final String DEFAULTVALUE = "default";
	private static final String NOVALUE = "no";
	private static final String NONEVALUE = "none";

	/**
	 * Image mode names as written in the skin; parseStyle maps each to a SkinStyle mode code, for
	 * example "center-left" to the E code, which drawBG places at x = 0 and centres vertically.
	 */
	private static final String BGIMAGEMODE_CENTER = "center";
	private static final String BGIMAGEMODE_FILL = "fill";
	private static final String BGIMAGEMODE_NF = "top-fill";
	private static final String BGIMAGEMODE_N = "top-center";
	private static final String BGIMAGEMODE_SF = "bottom-fill";
	private static final String BGIMAGEMODE_S = "bottom-center";
	private static final String BGIMAGEMODE_EF = "fill-left";
	private static final String BGIMAGEMODE_E = "center-left";
	private static final String BGIMAGEMODE_WF = "fill-right";
	private static final String BGIMAGEMODE_W = "center-right";
	private static final String BGIMAGEMODE_NE = "top-left";
	private static final String BGIMAGEMODE_NW = "top-right";
	private static final String BGIMAGEMODE_SE = "bottom-left";
	private static final String BGIMAGEMODE_SW = "bottom-right";

	/**
	 * UNDEFINED means setBackgroundMode is never called and merge takes the parent's mode; the
	 * other three are SWT's INHERIT constants, matched against the digit that parseStyle reads
	 * from the skin.
	 */
	private static final int BGMODE_UNDEFINED = -1;
	private static final int BGMODE_NONE = SWT.INHERIT_NONE;
	private static final int BGMODE_DEFAULT = SWT.INHERIT_DEFAULT;
	private static final int BGMODE_FORCE = SWT.INHERIT_FORCE;

	/**
	 * Default alphas (0 to 255, as used by GC.setAlpha) for the odd-row stripes and for the
	 * background image.
	 */
	private static final int ALPHA_ROWS = 120;
	private static final int ALPHA_BGLOGO = 20;

	private static final boolean DEBUG_SKINS = false;

	/**
	 * setData marker showing the dispose listener is already attached, so repeated drawBG calls
	 * add it only once.
	 */
	private static final String BG_HOOK_DISPOSE = "BG_HOOK_DISPOSE";

	/**
	 * Parsed values of one style. Fields left at -1 or null mean "not set"; the inherit flags
	 * decide whether merge fills a null colour or font from the parent.
	 */
	public final class SkinStyle {

		/**
		 * Image mode codes: the low bits pick the anchor and REPEATFLAG (16) marks tiling along
		 * one axis, so NF = 16 | 2 = 18 is the top anchor tiled across the width. DEFAULT (0)
		 * means the image is set natively, not composed by drawBG.
		 */
		private static final int BGIMAGEMODE_DEFAULT = 0;
		private static final int BGIMAGEMODE_CENTER_ALPHA = 1;
		private static final int BGIMAGEMODE_N_ALPHA = 2;
		private static final int BGIMAGEMODE_S_ALPHA = 3;
		private static final int BGIMAGEMODE_E_ALPHA = 4;
		private static final int BGIMAGEMODE_W_ALPHA = 5;
		private static final int BGIMAGEMODE_NE_ALPHA = 6;
		private static final int BGIMAGEMODE_NW_ALPHA = 7;
		private static final int BGIMAGEMODE_SE_ALPHA = 8;
		private static final int BGIMAGEMODE_SW_ALPHA = 9;
		private static final int BGIMAGEMODE_REPEATFLAG = 16;
		private static final int BGIMAGEMODE_FILL_ALPHA = BGIMAGEMODE_REPEATFLAG | 0;
		private static final int BGIMAGEMODE_NF_ALPHA = BGIMAGEMODE_REPEATFLAG | 2;
		private static final int BGIMAGEMODE_SF_ALPHA = BGIMAGEMODE_REPEATFLAG | 3;
		private static final int BGIMAGEMODE_EF_ALPHA = BGIMAGEMODE_REPEATFLAG | 4;
		private static final int BGIMAGEMODE_WF_ALPHA = BGIMAGEMODE_REPEATFLAG | 5;

		/**
		 * Kept so that children can resolve relative style names against it.
		 */
		private String styleName = null;

		private Color backgroundColor = null;
		private Color backgroundColorSelect = null;
		private Color foregroundColor = null;

		private Image backgroundImage = null;
		private int backgroundImageMode = BGIMAGEMODE_DEFAULT;
		private int backgroundImageAlpha = ALPHA_BGLOGO;

		private Color fillOddColor = null;
		private int fillOddAlpha = ALPHA_ROWS;

		private Font font = null;

		private boolean border = true;

		private int width = -1;
		private int height = -1;

		private int customBorderSize = 1;
		private Color customBorderColor = null;

		private boolean visible = true;

		/**
		 * True means a null value is taken from the parent in merge; parseStyle sets these to
		 * false for "default", so the null survives and applyTo resets the control to its platform
		 * value.
		 */
		private boolean backgroundColorInherit = true;
		private boolean backgroundColorSelectInherit = true;
		private int backgroundMode = BGMODE_UNDEFINED;
		private boolean foregroundColorInherit = true;
		private boolean fontInherit = true;

		private String gradientId = null;

		/**
		 * -1 leaves the GridLayout margin as the layout already has it.
		 */
		private int marginTop = -1;
		private int marginBottom = -1;
		private int marginLeft = -1;
		private int marginRight = -1;

		/**
		 * One of SWT.LEFT, SWT.RIGHT, SWT.CENTER, or -1 to leave a Label's alignment alone.
		 */
		private int textAlign = -1;

		/**
		 * Chooses at most one applyBG call by priority: striped Table or Tree, then gradient, then
		 * a positioned background image, then a custom border. A background image in DEFAULT mode
		 * is set natively and skips drawBG. Colours, font, visibility, selection painting,
		 * alignment and layout follow.
		 */
		void applyTo(Control control) {

			if (backgroundMode != BGMODE_UNDEFINED) {
				if (control instanceof Composite) {
					((Composite) control).setBackgroundMode(backgroundMode);
				}
			}

			// bDone keeps applyBG to a single call, since every call adds its own listeners and
			// draws a full background.
			boolean bDone = false;
			if ((control instanceof Table || control instanceof Tree) && fillOddColor != null) {
				applyBG(control);
				bDone = true;
			}

			if (bDone == false) {
				if (gradientId != null) {
					applyBG(control);
					bDone = true;
				}
			}

			if (bDone == false) {
				if (backgroundImage != null) {
					if (backgroundImageMode == BGIMAGEMODE_DEFAULT) {
						control.setBackgroundImage(backgroundImage);
					} else {
						applyBG(control);
					}
					bDone = true;
				}
			}

			if (bDone == false) {
				if (customBorderColor != null && customBorderSize > 0) {
					applyBG(control);
					bDone = true;
				}
			}

			// Set even when null; SWT then restores the platform default colour, which is how
			// "default" clears an inherited colour.
			control.setBackground(backgroundColor);
			control.setForeground(foregroundColor);
			if (font != null) {
				control.setFont(font);
			}

			// Only ever hides: a style with visible true never shows a control hidden elsewhere.
			if (control.isVisible() && visible == false) {
				control.setVisible(visible);
			}

			// Adds an EraseItem listener that paints selected rows in this colour; it only acts on
			// Table and Tree.
			if (backgroundColorSelect != null) {

				applyBackgroundSelectionPaint(control);
			}

			if (textAlign != -1) {
				if (control instanceof Label) {
					((Label) control).setAlignment(textAlign);
				}
			}

			// Runs last so size and margins are set after colours and background are in place.
			applyToLayout(control);

		}

		/**
		 * Every other field keeps its declared default until parseStyle or merge sets it.
		 */
		SkinStyle(String name) {
			styleName = name;
		}

		/**
		 * Builds a new style in which this (child) style wins. Background, selection and
		 * foreground colours and the font come from the parent only when null here and inheritance
		 * is allowed; backgroundMode comes from the parent only when UNDEFINED; all other fields
		 * are copied from this style alone. Example: child bgcolor unset, parent red gives red;
		 * child bgcolor "default" gives null.
		 */
		SkinStyle merge(SkinStyle styleToMergeWith) {
			SkinStyle result = new SkinStyle(styleName);
			if (backgroundColor == null && backgroundColorInherit) {
				// background color not set, and background color inheritance is requested
				result.backgroundColor = styleToMergeWith.backgroundColor;
			} else {
				result.backgroundColor = backgroundColor;
			}
			if (backgroundColorSelect == null && backgroundColorSelectInherit) {
				// background color select not set, and background color select
				// inheritance is requested
				result.backgroundColorSelect = styleToMergeWith.backgroundColorSelect;
			} else {
				result.backgroundColorSelect = backgroundColorSelect;
			}
			if (backgroundMode != BGMODE_UNDEFINED) {
				// background mode chosen
				result.backgroundMode = backgroundMode;
			} else {
				result.backgroundMode = styleToMergeWith.backgroundMode;
			}
			result.backgroundImage = backgroundImage;
			result.backgroundImageMode = backgroundImageMode;
			result.backgroundImageAlpha = backgroundImageAlpha;
			result.fillOddColor = fillOddColor;
			result.fillOddAlpha = fillOddAlpha;
			if (foregroundColor == null && foregroundColorInherit) {
				result.foregroundColor = styleToMergeWith.foregroundColor;
			} else {
				result.foregroundColor = foregroundColor;
			}
			if (font == null && fontInherit) {
				result.font = styleToMergeWith.font;
			} else {
				result.font = font;
			}

			result.border = border;
			result.customBorderColor = customBorderColor;
			result.customBorderSize = customBorderSize;

			result.width = width;
			result.height = height;

			result.marginTop = marginTop;
			result.marginBottom = marginBottom;
			result.marginLeft = marginLeft;
			result.marginRight = marginRight;

			result.textAlign = textAlign;

			result.visible = visible;

			result.gradientId = gradientId;

			return result;
		}

		/**
		 * When width or height is set, both are passed to setSize as they stand; sizing hints go
		 * only to GridData and margins only to GridLayout, other layouts are left untouched.
		 */
		private void applyToLayout(Control control) {

			if (width != -1 || height != -1) {
				control.setSize(new org.eclipse.swt.graphics.Point(width, height));
			}

			if (control instanceof Composite) {
				Composite composite = (Composite) control;
				if (composite.getLayout() != null) {

					// Here you will find ONLY margins
					if (composite.getLayout() instanceof GridLayout) {
						// Margins belong to the control's own layout, so they shape where its
						// children sit.
						GridLayout gridLayout = (GridLayout) composite.getLayout();
						if (marginTop != -1) {
							gridLayout.marginTop = marginTop;
						}
						if (marginBottom != -1) {
							gridLayout.marginBottom = marginBottom;
						}
						if (marginLeft != -1) {
							gridLayout.marginLeft = marginLeft;
						}
						if (marginRight != -1) {
							gridLayout.marginRight = marginRight;
						}
					}

				}
			}

			if (control.getLayoutData() != null) {

				// Here you will find ONLY width/height
				if (control.getLayoutData() instanceof GridData) {
					// Both minimum and hint are set so a GridLayout neither shrinks the control
					// below nor sizes it away from the skin value.
					GridData gridData = (GridData) control.getLayoutData();
					if (width != -1) {
						gridData.minimumWidth = width;
						gridData.widthHint = width;
					}
					if (height != -1) {
						gridData.minimumHeight = height;
						gridData.heightHint = height;
					}
				}

			}

		}

		public Color getBackgroundColor() {
			return backgroundColor;
		}

		public Color getBackgroundColorSelect() {
			return backgroundColorSelect;
		}

		public Image getBackgroundImage() {
			return backgroundImage;
		}

		/**
		 * A native border only when the border flag is on and no custom border is drawn. Example:
		 * "2px red" sets colour and size 2, so this is false and getStyleBits strips SWT.BORDER,
		 * leaving drawBG to paint the 2 pixel border.
		 */
		public boolean isBorder() {
			return border && (customBorderColor == null || customBorderSize == 0);
		}

		public Font getFont() {
			return font;
		}

		public Color getForegroundColor() {
			return foregroundColor;
		}

		public String getStyleName() {
			return styleName;
		}

		public boolean isVisible() {
			return visible;
		}

		public int getBackgroundImageAlpha() {
			return backgroundImageAlpha;
		}

		public int getBackgroundImageMode() {
			return backgroundImageMode;
		}

		public int getFillOddAlpha() {
			return fillOddAlpha;
		}

		public Color getFillOddColor() {
			return fillOddColor;
		}

		public String getGradientId() {
			return gradientId;
		}

		public int getBackgroundMode() {
			return backgroundMode;
		}

		public Color getCustomBorderColor() {
			return customBorderColor;
		}

		public int getCustomBorderSize() {
			return customBorderSize;
		}

		public int getHeight() {
			return height;
		}

		public int getWidth() {
			return width;
		}

		public int getMarginBottom() {
			return marginBottom;
		}

		public int getMarginLeft() {
			return marginLeft;
		}

		public int getMarginRight() {
			return marginRight;
		}

		public int getMarginTop() {
			return marginTop;
		}

		public int getTextAlign() {
			return textAlign;
		}

	}

	/**
	 * Uses Display.getCurrent, which is null off the UI thread, so parsing must run on the display
	 * thread.
	 */
	public Color parseColor(String value) {
		return UIUtil.getHTMLColor(Display.getCurrent(), value);
	}

	/**
	 * Starts from the system font's first FontData and searches the text without regard to case.
	 * Example "bold 10pt arial": BOLD is added, the name becomes Arial, the text before "pt" is
	 * "bold 10", after the last space "10", so height is 10. A size that doesn't parse keeps the
	 * system height.
	 */
	private Font parseFont(String textValue) {

		FontData[] datas = Display.getCurrent().getSystemFont().getFontData();
		int style = datas[0].getStyle();
		if (textValue.toLowerCase().indexOf("bold") > -1) {
			style |= SWT.BOLD;
		}
		if (textValue.toLowerCase().indexOf("italic") > -1) {
			style |= SWT.ITALIC;
		}
		datas[0].setStyle(style);
		if (textValue.toLowerCase().indexOf("arial") > -1) {
			datas[0].setName("Arial");
		}
		if (textValue.toLowerCase().indexOf("pt") > -1) {
			textValue = textValue.substring(0, textValue.toLowerCase().indexOf("pt"));
			textValue = textValue.substring(textValue.lastIndexOf(' ') + 1);
			int size = 0;
			try {
				size = Integer.parseInt(textValue);
				datas[0].setHeight(size);
			} catch (NumberFormatException e) {
			}
		}
		return new Font(Display.getCurrent(), datas);
	}

	/**
	 * Splits on single spaces. A token with "px" sets the custom border size (1 if the number
	 * won't parse), "no" or "none" as the whole value turns the native border off, and any other
	 * token is parsed as the border colour. Example "2px #ff0000" gives size 2 and that colour.
	 */
	private void parseBorderStyle(String value, SkinStyle destinationSkinStyle) {
		if (value.length() > 0) {
			String[] elements = value.split(" ");
			for (int i = 0; i < elements.length; i++) {
				String element = elements[i];
				if (element.toLowerCase().indexOf("px") > -1) {
					element = element.substring(0, element.toLowerCase().indexOf("px"));
					element = element.substring(element.lastIndexOf(' ') + 1);
					int borderSize = 0;
					try {
						borderSize = Integer.parseInt(element);
						destinationSkinStyle.customBorderSize = borderSize;
					} catch (NumberFormatException e) {
						destinationSkinStyle.customBorderSize = 1;
					}
				} else if (element.equalsIgnoreCase(NOVALUE)) {
					destinationSkinStyle.border = !value.equalsIgnoreCase(NOVALUE);
				} else if (element.equalsIgnoreCase(NONEVALUE)) {
					destinationSkinStyle.border = !value.equalsIgnoreCase(NONEVALUE);
				} else {
					destinationSkinStyle.customBorderColor = parseColor(element);
					
				}
			}
		}
	}

	/**
	 * Looks up each property key for this one style name; missing keys leave the SkinStyle
	 * defaults, and each property is parsed independently of the others.
	 */
	private SkinStyle parseStyle(String styleName, Hashtable<String, String> skinTable) {

		SkinStyle obtainedStyle = new SkinStyle(styleName);
		if (skinTable.containsKey(styleName + "." + BGCOLOR)) {
			String value = skinTable.get(styleName + "." + BGCOLOR);
			if (value.equalsIgnoreCase(DEFAULTVALUE) || value.equalsIgnoreCase(NONEVALUE)) {
				obtainedStyle.backgroundColorInherit = false;
			} else {
				obtainedStyle.backgroundColor = parseColor(value);
			}
		}
		if (skinTable.containsKey(styleName + "." + BGCOLORSELECT)) {
			String value = skinTable.get(styleName + "." + BGCOLORSELECT);
			if (value.equalsIgnoreCase(DEFAULTVALUE) || value.equalsIgnoreCase(NONEVALUE)) {
				obtainedStyle.backgroundColorSelectInherit = false;
			} else {
				obtainedStyle.backgroundColorSelect = parseColor(value);
			}
		}
		if (skinTable.containsKey(styleName + "." + BGMODE)) {
			String value = skinTable.get(styleName + "." + BGMODE);
			// Only the first character is read as a digit, so "2" and "2-force" give the same
			// mode; a non-digit or a digit outside the three SWT constants gives UNDEFINED.
			if (value != null && !value.equals("")) {
				int mode = 0;
				try {
					mode = Integer.parseInt(String.valueOf(value.charAt(0)));
				} catch (NumberFormatException e) {
					mode = BGMODE_UNDEFINED;
				}
				switch (mode) {
				case BGMODE_NONE:
					obtainedStyle.backgroundMode = BGMODE_NONE;
					break;
				case BGMODE_DEFAULT:
					obtainedStyle.backgroundMode = BGMODE_DEFAULT;
					break;
				case BGMODE_FORCE:
					obtainedStyle.backgroundMode = BGMODE_FORCE;
					break;
				default:
					obtainedStyle.backgroundMode = BGMODE_UNDEFINED;
					break;
				}
			}
		}
		if (skinTable.containsKey(styleName + "." + FGCOLOR)) {
			String value = skinTable.get(styleName + "." + FGCOLOR);
			// Only "default" turns off foreground inheritance; any other text, "none" included,
			// goes to parseColor.
			if (value.equalsIgnoreCase(DEFAULTVALUE)) {
				obtainedStyle.foregroundColorInherit = false;
			} else {
				obtainedStyle.foregroundColor = parseColor(value);
			}
		}

		if (skinTable.containsKey(styleName + "." + BGIMAGE)) {
			String image = skinTable.get(styleName + "." + BGIMAGE);
			Image icon = UIUtil.getIcon(Display.getCurrent(), image);
			// An image UIUtil cannot find leaves backgroundImage null, so no image branch runs in
			// applyTo.
			if (icon != null) {
				obtainedStyle.backgroundImage = icon;
			}
		}

		if (skinTable.containsKey(styleName + "." + BGIMAGEMODE)) {
			String value = skinTable.get(styleName + "." + BGIMAGEMODE);
			if (value.equalsIgnoreCase(BGIMAGEMODE_CENTER)) {
				obtainedStyle.backgroundImageMode = SkinStyle.BGIMAGEMODE_CENTER_ALPHA;
			} else if (value.equalsIgnoreCase(BGIMAGEMODE_FILL)) {
				obtainedStyle.backgroundImageMode = SkinStyle.BGIMAGEMODE_FILL_ALPHA;
			} else if (value.equalsIgnoreCase(BGIMAGEMODE_N)) {
				obtainedStyle.backgroundImageMode = SkinStyle.BGIMAGEMODE_N_ALPHA;
			} else if (value.equalsIgnoreCase(BGIMAGEMODE_NF)) {
				obtainedStyle.backgroundImageMode = SkinStyle.BGIMAGEMODE_NF_ALPHA;
			} else if (value.equalsIgnoreCase(BGIMAGEMODE_S)) {
				obtainedStyle.backgroundImageMode = SkinStyle.BGIMAGEMODE_S_ALPHA;
			} else if (value.equalsIgnoreCase(BGIMAGEMODE_SF)) {
				obtainedStyle.backgroundImageMode = SkinStyle.BGIMAGEMODE_SF_ALPHA;
			} else if (value.equalsIgnoreCase(BGIMAGEMODE_E)) {
				obtainedStyle.backgroundImageMode = SkinStyle.BGIMAGEMODE_E_ALPHA;
			} else if (value.equalsIgnoreCase(BGIMAGEMODE_EF)) {
				obtainedStyle.backgroundImageMode = SkinStyle.BGIMAGEMODE_EF_ALPHA;
			} else if (value.equalsIgnoreCase(BGIMAGEMODE_W)) {
				obtainedStyle.backgroundImageMode = SkinStyle.BGIMAGEMODE_W_ALPHA;
			} else if (value.equalsIgnoreCase(BGIMAGEMODE_WF)) {
				obtainedStyle.backgroundImageMode = SkinStyle.BGIMAGEMODE_WF_ALPHA;
			} else if (value.equalsIgnoreCase(BGIMAGEMODE_NE)) {
				obtainedStyle.backgroundImageMode = SkinStyle.BGIMAGEMODE_NE_ALPHA;
			} else if (value.equalsIgnoreCase(BGIMAGEMODE_NW)) {
				obtainedStyle.backgroundImageMode = SkinStyle.BGIMAGEMODE_NW_ALPHA;
			} else if (value.equalsIgnoreCase(BGIMAGEMODE_SE)) {
				obtainedStyle.backgroundImageMode = SkinStyle.BGIMAGEMODE_SE_ALPHA;
			} else if (value.equalsIgnoreCase(BGIMAGEMODE_SW)) {
				obtainedStyle.backgroundImageMode = SkinStyle.BGIMAGEMODE_SW_ALPHA;

			} else {
				// Unknown names fall back to DEFAULT, where applyTo sets the image natively and
				// drawBG never positions it.
				obtainedStyle.backgroundImageMode = SkinStyle.BGIMAGEMODE_DEFAULT;
			}
		}

		if (skinTable.containsKey(styleName + "." + BGIMAGEALPHA)) {
			String image = skinTable.get(styleName + "." + BGIMAGEALPHA);

			int alpha = 0;
			try {
				// A value that does not parse keeps the default alpha of ALPHA_BGLOGO.
				alpha = Integer.parseInt(image);
				obtainedStyle.backgroundImageAlpha = alpha;
			} catch (NumberFormatException e) {
			}
		}

		if (skinTable.containsKey(styleName + "." + FILLODD)) {
			Color foInstance = parseColor(skinTable.get(styleName + "." + FILLODD));
			obtainedStyle.fillOddColor = foInstance;
		}

		if (skinTable.containsKey(styleName + "." + FILLODDALPHA)) {
			String value = skinTable.get(styleName + "." + FILLODDALPHA);

			int alpha = 0;
			try {
				alpha = Integer.parseInt(value);
				obtainedStyle.fillOddAlpha = alpha;
			} catch (NumberFormatException e) {

			}
		}

		if (skinTable.containsKey(styleName + "." + FONT)) {
			String textValue = skinTable.get(styleName + "." + FONT);
			if (textValue.equalsIgnoreCase(DEFAULTVALUE)) {
				obtainedStyle.fontInherit = false;
			} else {
				Font f = parseFont(textValue);
				obtainedStyle.font = f;
			}
		}

		if (skinTable.containsKey(styleName + "." + BORDER)) {
			parseBorderStyle(skinTable.get(styleName + "." + BORDER), obtainedStyle);
		}

		if (skinTable.containsKey(styleName + "." + VISIBLE)) {
			// Only the exact value "no" (any case) hides; every other value leaves the style
			// visible.
			obtainedStyle.visible = !skinTable.get(styleName + "." + VISIBLE).equalsIgnoreCase(NOVALUE);
		}

		if (skinTable.containsKey(styleName + "." + GRADIENTID)) {
			String value = skinTable.get(styleName + "." + GRADIENTID);
			obtainedStyle.gradientId = value;
		}

		if (skinTable.containsKey(styleName + "." + WIDTH)) {
			String value = skinTable.get(styleName + "." + WIDTH);
			int pix = -1;
			try {
				// A value that does not parse resets the dimension to -1, so layout leaves it
				// unchanged.
				pix = Integer.parseInt(value);
				obtainedStyle.width = pix;
			} catch (NumberFormatException e) {
				obtainedStyle.width = -1;
			}
		}

		if (skinTable.containsKey(styleName + "." + HEIGHT)) {
			String value = skinTable.get(styleName + "." + HEIGHT);
			int pix = -1;
			try {
				pix = Integer.parseInt(value);
				obtainedStyle.height = pix;
			} catch (NumberFormatException e) {
				obtainedStyle.height = -1;
			}
		}

		if (skinTable.containsKey(styleName + "." + MARGINTOP)) {
			String value = skinTable.get(styleName + "." + MARGINTOP);
			int pix = -1;
			try {
				pix = Integer.parseInt(value);
				obtainedStyle.marginTop = pix;
			} catch (NumberFormatException e) {
				obtainedStyle.marginTop = -1;
			}
		}

		if (skinTable.containsKey(styleName + "." + MARGINBOTTOM)) {
			String value = skinTable.get(styleName + "." + MARGINBOTTOM);
			int pix = -1;
			try {
				pix = Integer.parseInt(value);
				obtainedStyle.marginBottom = pix;
			} catch (NumberFormatException e) {
				obtainedStyle.marginBottom = -1;
			}
		}

		if (skinTable.containsKey(styleName + "." + MARGINLEFT)) {
			String value = skinTable.get(styleName + "." + MARGINLEFT);
			int pix = -1;
			try {
				pix = Integer.parseInt(value);
				obtainedStyle.marginLeft = pix;
			} catch (NumberFormatException e) {
				obtainedStyle.marginLeft = -1;
			}
		}

		if (skinTable.containsKey(styleName + "." + MARGINRIGHT)) {
			String value = skinTable.get(styleName + "." + MARGINRIGHT);
			int pix = -1;
			try {
				pix = Integer.parseInt(value);
				obtainedStyle.marginRight = pix;
			} catch (NumberFormatException e) {
				obtainedStyle.marginRight = -1;
			}
		}

		// An unknown alignment value leaves textAlign at -1, as "default" does.
		if (skinTable.containsKey(styleName + "." + TEXTALIGN)) {
			String value = skinTable.get(styleName + "." + TEXTALIGN);
			if (value.equalsIgnoreCase(ALIGNLEFT)) {
				obtainedStyle.textAlign = SWT.LEFT;
			} else if (value.equalsIgnoreCase(ALIGNRIGHT)) {
				obtainedStyle.textAlign = SWT.RIGHT;
			} else if (value.equalsIgnoreCase(ALIGNCENTER)) {
				obtainedStyle.textAlign = SWT.CENTER;
			} else if (value.equalsIgnoreCase(DEFAULTVALUE)) {
				obtainedStyle.textAlign = -1;
			}
		}

		return obtainedStyle;

	}

	/**
	 * Replaces stylesById and parses each distinct prefix before the last dot once. Example: keys
	 * "main.tab.bgcolor" and "main.tab.font" both yield style "main.tab". Every key must contain a
	 * dot. A null table leaves the map empty, so every lookup returns null.
	 */
	public void loadSkin() {

		stylesById = new HashMap<String, SkinStyle>();
		Hashtable<String, String> skinTable = UIRepository.getInstance().getSkinStyles();
		if (skinTable == null) {
			return;
		}

		Enumeration<String> enumeration = skinTable.keys();
		while (enumeration.hasMoreElements()) {

			String key = enumeration.nextElement();
			String styleName = key.substring(0, key.lastIndexOf('.'));
			if (stylesById.containsKey(styleName) == false) {
				stylesById.put(styleName, parseStyle(styleName, skinTable));
			}

		}

	}

	private Vector<String> debugStyleNames = null;

	/**
	 * Renders the whole background into a new Image the size of the client area (or bounds for
	 * non-scrollable controls), layering colour, gradient, image, odd-row stripes and custom
	 * border in that order, then installs it as the control's background image.
	 */
	private void drawBG(Event e, final Control composite) {

		SkinStyle style = (SkinStyle) composite.getData(SKINSTYLE);
		// h is the row height and hh the table header height; both stay 0 unless stripes apply,
		// which disables the stripe loop.
		int h = 0;
		int hh = 0;
		Rectangle r;
		if (composite instanceof Scrollable) {
			r = ((Scrollable) composite).getClientArea();

			if (style.fillOddColor != null) {
				if (composite instanceof Table) {
					Table table = (Table) composite;
					h = table.getItemHeight();
					if (table.getHeaderVisible()) {
						hh = table.getHeaderHeight();
					}
				} else if (composite instanceof Tree) {
					Tree tree = (Tree) composite;
					h = tree.getItemHeight();
				}
			}
		} else {
			r = composite.getBounds();
		}

		Display display = composite.getDisplay();

		// Math.max(1, ...) because an SWT Image needs a positive size and a control not yet laid
		// out reports 0.
		Image backgroundImage = new Image(display, Math.max(1, r.width), Math.max(1, r.height));
		GC gc = new GC(backgroundImage);

		if (style.backgroundColor != null) {
			gc.setBackground(style.backgroundColor);
			gc.fillRectangle(0, 0, r.width, r.height);
		}

		if (style.gradientId != null) {
			Gradient gradient = UIRepository.getInstance().getGradients().get(style.gradientId);
			if (gradient != null) {
				gradient.drawTo(gc);
			}
		}

		if (style.backgroundImage != null) {
			Image bgImage = style.backgroundImage;
			Rectangle ir = bgImage.getBounds();
			gc.setAlpha(style.backgroundImageAlpha);
			// Centred by default. Example: client width 200, image width 50 gives x = 75. In fill
			// mode xn = ceil(200 / 50) = 4 copies at 0, 50, 100, 150; a width of 210 gives 5, the
			// last clipped by the image edge.
			int x = (r.width - ir.width) / 2, y = (r.height - ir.height) / 2, xn = 1, yn = 1;
			switch (style.backgroundImageMode) {
			case SkinStyle.BGIMAGEMODE_N_ALPHA:
				y = 0;
				break;
			case SkinStyle.BGIMAGEMODE_S_ALPHA:
				y = r.height - ir.height;
				break;
			case SkinStyle.BGIMAGEMODE_E_ALPHA:
				x = 0;
				break;
			case SkinStyle.BGIMAGEMODE_W_ALPHA:
				x = r.width - ir.width;
				break;
			case SkinStyle.BGIMAGEMODE_NE_ALPHA:
				x = 0;
				y = 0;
				break;
			case SkinStyle.BGIMAGEMODE_NW_ALPHA:
				x = r.width - ir.width;
				y = 0;
				break;
			case SkinStyle.BGIMAGEMODE_SE_ALPHA:
				x = 0;
				y = r.height - ir.height;
				break;
			case SkinStyle.BGIMAGEMODE_SW_ALPHA:
				x = r.width - ir.width;
				y = r.height - ir.height;
				break;
			case SkinStyle.BGIMAGEMODE_FILL_ALPHA:
				if (ir.width > 0) {
					x = 0;
					xn = (int) Math.ceil((double) r.width / (double) ir.width);
				}
				if (ir.height > 0) {
					y = 0;
					yn = (int) Math.ceil((double) r.height / (double) ir.height);
				}
				break;
			case SkinStyle.BGIMAGEMODE_NF_ALPHA:
				y = 0;
				if (ir.width > 0) {
					x = 0;
					xn = (int) Math.ceil((double) r.width / (double) ir.width);
				}
				break;
			case SkinStyle.BGIMAGEMODE_SF_ALPHA:
				y = r.height - ir.height;
				if (ir.width > 0) {
					x = 0;
					xn = (int) Math.ceil((double) r.width / (double) ir.width);
				}
				break;
			case SkinStyle.BGIMAGEMODE_EF_ALPHA:
				x = 0;
				if (ir.height > 0) {
					y = 0;
					yn = (int) Math.ceil((double) r.height / (double) ir.height);
				}
				break;
			case SkinStyle.BGIMAGEMODE_WF_ALPHA:
				x = r.width - ir.width;
				if (ir.height > 0) {
					y = 0;
					yn = (int) Math.ceil((double) r.height / (double) ir.height);
				}
				break;
			}
			// With xn and yn left at 1, non-repeating modes draw a single copy.
			for (int i = 0; i < xn; i++) {
				for (int j = 0; j < yn; j++) {
					gc.drawImage(bgImage, x + i * ir.width, y + j * ir.height);
				}
			}
		}

		// count toggles each row, so the first row after the header is left clear and the next one
		// filled. Example h = 20, hh = 25: fills start at y = 45, 85, 125 and so on. Stripes are
		// skipped on Mac.
		if (style.fillOddColor != null && h > 0) {

			if (!SystemProperties.isMac()) {
				int count = 0;
				int startY = hh;
				gc.setAlpha(style.fillOddAlpha);
				while (startY < r.height) {
					if (count == 1) {
						gc.setBackground(style.fillOddColor);
						gc.fillRectangle(0, startY, r.width, h);
					}
					startY += h;
					count = 1 - count;
				}
			}

		}

		if (style.customBorderColor != null && style.customBorderSize > 0) {

			gc.setForeground(style.customBorderColor);
			gc.setLineWidth(style.customBorderSize);
			// the image is in widget coordinates, so the border starts at its origin
			gc.drawRectangle(0, 0, r.width - 1, r.height - 1);
		}

		gc.dispose();
		// The new image is installed before the old one is disposed, so the control never holds a
		// disposed image; images managed by UIUtil are left alone.
		Image existingBackground = composite.getBackgroundImage();
		composite.setBackgroundImage(backgroundImage);
		if (existingBackground != null && !existingBackground.isDisposed()
				&& !UIUtil.isManagedIcon(existingBackground)) {
			existingBackground.dispose();
		}

		// One dispose listener per control frees whatever background image it holds when it goes
		// away.
		if (composite.getData(BG_HOOK_DISPOSE) == null) {
			composite.addDisposeListener(new DisposeListener() {

				@Override
				public void widgetDisposed(DisposeEvent event) {
					Image existingBackground = composite.getBackgroundImage();
					if (existingBackground != null && existingBackground.isDisposed() == false
							&& !UIUtil.isManagedIcon(existingBackground)) {
						existingBackground.dispose();
					}

				}
			});
			composite.setData(BG_HOOK_DISPOSE, true);
		}

	}

	/**
	 * For Table and Tree only, paints selected rows in the style's selection colour during
	 * EraseItem, then clears SELECTED from event.detail so the native selection is not drawn over
	 * it.
	 */
	private void applyBackgroundSelectionPaint(Control control) {

		if (control instanceof Table || control instanceof Tree) {
			control.addListener(SWT.EraseItem, new Listener() {
				public void handleEvent(Event event) {
					if ((event.detail & SWT.SELECTED) != 0) {

						GC gc = event.gc;
						Rectangle clientArea = ((Composite) control).getClientArea();
						// Use default drawing, but we have to fill ourselves the
						// background
						int columnCount = 0;
						if (control instanceof Table) {
							columnCount = ((Table) control).getColumnCount();
						} else if (control instanceof Tree) {
							columnCount = ((Tree) control).getColumnCount();
						}

						// We only use this lines to paint the background and avoid to use
						// default draw
						Rectangle rect = event.getBounds();
						// For the last column, or when there are no columns, the fill is widened
						// to the client area's right edge. Example: client x 0, width 300, event.x
						// 220 gives width 80.
						if (event.index == columnCount - 1 || columnCount == 0) {
							int width = clientArea.x + clientArea.width - event.x;
							if (width > 0) {
								Region region = new Region();
								// The clip is widened to cover the extra area, otherwise the wider
								// fill would be cut off at the cell edge.
								gc.getClipping(region);
								region.add(event.x, event.y, width, event.height);
								gc.setClipping(region);
								region.dispose();
								rect.width = width;
							}
						}

						Color oldBackground = gc.getBackground();

						// We assume it's always the selected item
						gc.setBackground(((SkinStyle) control.getData(SKINSTYLE)).backgroundColorSelect);
						gc.fillRectangle(rect);

						gc.setBackground(oldBackground);

						event.detail &= ~SWT.SELECTED;

					}
				}
			});
		}

	}

	/**
	 * Tables and trees redraw on the first PaintItem after a size change, and on Resize only while
	 * empty; other controls redraw on each Resize that changes their size. A first drawing is made
	 * at once.
	 */
	private void applyBG(final Control composite) {

		if (composite instanceof Table || composite instanceof Tree) {

			final Listener listener = new Listener() {

				// Per-control state kept inside the listener: whether the current size has been
				// drawn and which size that was.
				private boolean bDrawn = false;

				private Point lastSize = null;

				@Override
				public void handleEvent(Event e) {

					switch (e.type) {
					case SWT.PaintItem:
						if (bDrawn) {
							Point size = composite.getSize();
							// A new size resets bDrawn, so the next painted item triggers a full
							// redraw at that size.
							if (lastSize == null || lastSize.x != size.x || lastSize.y != size.y) {
								bDrawn = false;
								lastSize = size;
							}
						}
						if (!bDrawn) {

							drawBG(e, composite);

							bDrawn = true;
						}
						break;
					case SWT.Resize:
						int count = 0;
						if (composite instanceof Table) {
							count = ((Table) composite).getItemCount();
						} else if (composite instanceof Tree) {
							count = ((Tree) composite).getItemCount();
						}
						// An empty table or tree sends no PaintItem events, so it is drawn here;
						// bDrawn is cleared so the first painted item after rows arrive draws
						// again.
						if (count == 0) {

							drawBG(e, composite);

							bDrawn = false;
						}
					}
				}
			};

			composite.addListener(SWT.PaintItem, listener);
			composite.addListener(SWT.Resize, listener);

		} else {

			composite.addListener(SWT.Resize, new Listener() {

				// Null at first, so the first Resize always draws.
				private Point lastSize = null;

				public void handleEvent(Event e) {

					Point size = composite.getSize();
					if (lastSize == null || lastSize.x != size.x || lastSize.y != size.y) {

						drawBG(e, composite);

						lastSize = size;

					}

				}
			});

		}
		// the first drawing is done at widget creation time more efficient
		drawBG(null, composite);

	}

	private static Skinner skinnerInstance = null;

	private HashMap<String, SkinStyle> stylesById;

	/**
	 * Parsing runs during construction and creates colours, fonts and images, so the first
	 * getInstance call must be on the UI thread.
	 */
	private Skinner() {
		stylesById = new HashMap<String, SkinStyle>();
		loadSkin();
	}

	public static Skinner getInstance() {
		if (skinnerInstance == null) {
			skinnerInstance = new Skinner();
		}
		return skinnerInstance;
	}

	/**
	 * Tries the lowercased name first, then every stored key that the name ends with, keeping the
	 * one whose first occurrence starts earliest. Example "dialog.main.tab" with keys "tab" and
	 * "main.tab": "tab" is at 12, "main.tab" at 7, so "main.tab" wins. The suffix test uses the
	 * name as given, not lowercased.
	 */
	public SkinStyle getStyleFromId(String style) {
		if (style == null) {
			return null;
		}
		SkinStyle obtainedStyle = stylesById.get(style.toLowerCase());
		if (obtainedStyle == null) {
			// try to find the longest end-match
			int offset = style.length();
			for (String e : stylesById.keySet()) {
				if (style.endsWith(e)) {
					int eOffset = style.indexOf(e);
					if (eOffset > -1 && eOffset < offset) {
						obtainedStyle = stylesById.get(e);
						offset = eOffset;
					}
				}
			}
		}
		return obtainedStyle;
	}

	/**
	 * A name starting with "." is prefixed with ancestors' style names, nearest first, until it no
	 * longer starts with "."; ancestors without a style are skipped. Example ".button" under a
	 * parent styled "main" gives "main.button"; with no styled ancestor it becomes "shell.button".
	 * A null parent returns the name unchanged.
	 */
	private String styleIdRelativeToAbsolute(String style, Control parent) {
		if (parent == null) {
			return style;
		}
		String absoluteName = style;
		if (style != null && style.startsWith(".")) {
			Control currentParent = parent;
			while (currentParent != null && absoluteName.startsWith(".")) {
				SkinStyle parentSkinStyle = (SkinStyle) currentParent.getData(SKINSTYLE);
				if (parentSkinStyle != null && parentSkinStyle.styleName != null) {
					absoluteName = parentSkinStyle.styleName + absoluteName;
				}
				currentParent = currentParent.getParent();
			}
			if (absoluteName.startsWith(".")) {
				absoluteName = "shell" + absoluteName;
			}
		}
		return absoluteName;
	}

	/**
	 * Adjusts constructor style bits before the control exists, resolving relative names against
	 * the intended parent. With a style found, SWT.BORDER is always forced on or off; without one
	 * the bits are returned unchanged.
	 */
	public int getStyleBits(String style, Control parent, int bits) {

		style = styleIdRelativeToAbsolute(style, parent);

		SkinStyle instance = getStyleFromId(style);

		if (instance == null) {
			// no style specified
			return bits;
		}

		if (!instance.isBorder()) {
			// border removed
			bits = bits & ~SWT.BORDER;
		} else {
			// border enabled
			bits = bits | SWT.BORDER;
		}
		return bits;
	}

	public void skinThis(String style, Control control) {

		style = styleIdRelativeToAbsolute(style, control.getParent());
		SkinStyle obtainedStyle = null;
		if (style != null && style.length() > 0) {
			obtainedStyle = getStyleFromId(style);
		}
		// With no style found, an empty one named after the resolved name is used, so children can
		// still resolve relative names and the control still gets the parent's inherited values.
		if (obtainedStyle == null) {
			obtainedStyle = new SkinStyle(style);
		}
		SkinStyle mergedStyle = obtainedStyle;
		// Shells never inherit, so a dialog doesn't take the look of its owner.
		if (!(control instanceof Shell)) {
			SkinStyle parentSkinStyle = null;
			if (control.getParent() != null) {
				parentSkinStyle = (SkinStyle) control.getParent().getData(SKINSTYLE);
			}
			// The parent must already carry its style for inheritance to happen; reSkin keeps that
			// order by skinning parents first.
			if (parentSkinStyle != null) {
				mergedStyle = obtainedStyle.merge(parentSkinStyle);
			}
		}
		control.setData(SKINSTYLE, mergedStyle);
		mergedStyle.applyTo(control);
	}

	/**
	 * Reloads Label, Button and ToolItem icons by their UIUtil name, refreshes tab folder
	 * selection and body backgrounds from the "main.selectedtab" and "main" styles, reapplies the
	 * control's stored style name, then repeats for each child. Browser children are not walked.
	 */
	public void reSkin(Control control) {

		String style = null;
		SkinStyle instance = (SkinStyle) control.getData(SKINSTYLE);
		if (instance != null) {
			style = instance.getStyleName();
		}

		if (control instanceof Label) {
			Label label = (Label) control;
			Image icon = label.getImage();
			if (icon != null) {
				String name = UIUtil.getImageName(icon);
				if (name != null) {
					icon = UIUtil.getIcon(label.getDisplay(), name, true, true);
					label.setImage(icon);
				}
			}
		}
		if (control instanceof Button) {
			Button button = (Button) control;
			Image icon = button.getImage();
			if (icon != null) {
				String name = UIUtil.getImageName(icon);
				if (name != null) {
					icon = UIUtil.getIcon(button.getDisplay(), name, true, true);
					button.setImage(icon);
				}
			}
		}
		if (control instanceof ToolBar) {
			ToolBar toolBar = (ToolBar) control;
			ToolItem[] items = toolBar.getItems();
			for (int i = 0; i < items.length; i++) {
				ToolItem item = items[i];
				Image icon = item.getImage();
				if (icon != null) {
					String name = UIUtil.getImageName(icon);
					if (name != null) {
						icon = UIUtil.getIcon(toolBar.getDisplay(), name, true, true);
						item.setImage(icon);
					}
				}
			}
		}

		if (control instanceof CTabFolderBG) {
			CTabFolderBG tabFolder = (CTabFolderBG) control;
			SkinStyle skinStyleSelectedTab = Skinner.getInstance().getStyleFromId("main.selectedtab");
			if (skinStyleSelectedTab != null) {
				if (skinStyleSelectedTab.getForegroundColor() != null) {
					tabFolder.setSelectionForeground(skinStyleSelectedTab.getForegroundColor());
				}
				if (skinStyleSelectedTab.getGradientId() != null) {
					Gradient gradient = UIRepository.getInstance().getGradients()
							.get(skinStyleSelectedTab.getGradientId());
					if (gradient != null) {
						gradient.drawTo(tabFolder, true);
					}
				} else {
					// Clearing the gradient first lets the plain selection colour show instead of
					// a leftover gradient.
					tabFolder.setSelectionBackground(null, null, false);
					tabFolder.setSelectionBackground(skinStyleSelectedTab.getBackgroundColor());
				}
			}
			SkinStyle skinStyleMain = Skinner.getInstance().getStyleFromId("main");
			if (skinStyleMain != null) {
				if (skinStyleMain.getGradientId() != null) {
					Gradient gradient = UIRepository.getInstance().getGradients().get(skinStyleMain.getGradientId());
					if (gradient != null) {
						gradient.drawTo(tabFolder, false);
					}
				} else {
					tabFolder.setBackground(null, null, false);
				}
			}
		}

		// Reuses the stored name, which may be null for an unskinned control; skinThis then builds
		// an empty style merged with the parent.
		skinThis(style, control);
		// Children run after the parent so their merge reads the parent's new style.
		if (control instanceof Composite && !(control instanceof Browser)) {
			Control[] children = ((Composite) control).getChildren();
			for (int i = 0; i < children.length; i++) {
				reSkin(children[i]);
			}
		}

	}
	

	/**
	 * The merged style stored by skinThis, or null if the control was never skinned.
	 */
	public SkinStyle getStyleFromControl(Control control) {
		return (SkinStyle) control.getData(SKINSTYLE);
	}

	public void debugList() {
	}

}
