package com.galretia.userinterface.util;

import com.galretia.exceptions.ExceptionCantOpenBrowser;
import com.galretia.userinterface.models.StatusInfo;
import com.galretia.userinterface.sendto.ISendToPlugin;
import com.galretia.userinterface.uimain.UIRepository;
import com.galretia.utils.ApplicationProperties;
import com.galretia.utils.FileHelper;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.MessageInfo;
import com.galretia.utils.MessageStack;
import com.galretia.utils.OutputType;
import com.galretia.utils.SystemProperties;
import com.galretia.utils.UIProperties;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.TreeItem;

/**
 * UI helpers: icon cache, labels with embedded controls, combos, accelerators, colors and menus.
 */
public final class UIUtil {

	/**
	 * Column count of the grid used by createCompositeLabel.
	 */
	private static final int	MAXPARAMINLABEL	= 10;
	private static final int	UNKNOWNICONSIZE	= 32;
	private static final int	FONTSIZE		= 24;
	private static final int	TEXTX			= 5;
	private static final int	SHIFT8			= 8;
	private static final int	SHIFT16			= 16;
	private static final int	HEX				= 16;
	private static final int	MASKCOLOR		= 0xFF;
	private static final String	OSNAME			= System.getProperty("os.name");

	/**
	 * Forward and inverse icon caches. The per-skin maps are keyed by skin id, and the inverse
	 * maps let getImageName and isManagedIcon recognise a cached image.
	 */
	private static Hashtable<String, Hashtable<String, Image>>	skinIconMap		= new Hashtable<String, Hashtable<String, Image>>();
	private static Hashtable<String, Image>						iconMap			= new Hashtable<String, Image>();
	private static Hashtable<String, Hashtable<Image, String>>	skinIconInvMap	= new Hashtable<String, Hashtable<Image, String>>();
	private static Hashtable<Image, String>						iconInvMap		= new Hashtable<Image, String>();

	private static final int	SHELLICON16		= 0;
	private static final int	SHELLICON20		= 1;
	private static final int	SHELLICON22		= 2;
	private static final int	SHELLICON24		= 3;
	private static final int	SHELLICON28		= 4;
	private static final int	SHELLICON32		= 5;
	private static final int	SHELLICON48		= 6;
	private static final int	SHELLICON128	= 7;
	private static final int	SHELLICON256	= 8;
	private static final int	MAXSHELLICON	= 9;

	private static final int	HEXBASE			= 16;
	private static final int	ONEWORD			= 8 * 2;
	private static final int	ONEBYTE			= 8;
	private static final int	RMASK			= 0xFF0000;
	private static final int	GMASK			= 0xFF00;
	private static final int	BMASK			= 0xFF;

	public static final String	FLOWSTATUSICON_OK			= "16-status-ok.png";
	public static final String	FLOWSTATUSICON_ERROR		= "16-status-error.png";
	public static final String	FLOWSTATUSICON_WARNING		= "16-status-warning.png";
	public static final String	FLOWSTATUSICON_UNKNOWN		= "16-status-unknown.png";
	public static final String	FLOWSTATUSICON_WAITING		= "16-status-waiting.png";
	public static final String	FLOWSTATUSICON_SYNC			= "16-sync.png";
	public static final String	FLOWSTATUSICON_OUTPUT		= "16-status-transform.png";
	public static final String	FLOWSTATUSICON_TRANSFORM	= "16-status-transform.png";
	public static final String	FLOWSTATUSICON_DATASOURCE	= "16-status-refresh.png";
	public static final String	FLOWSTATUSICON_ONDEVICE		= "16-status-sync.png";

	private static final String	LATCHSTAMP	= "LATCHSTAMP";
	/**
	 * Default latchedExec delay in milliseconds.
	 */
	private static final int	LATCHDELAY	= 1000;

	/**
	 * 
	 * A private constructor to ensure that class is not instantiated.
	 * 
	 */
	private UIUtil() {
	}

	/**
	 * 
	 * Returns the icon directory
	 * 
	 * @return The icon directory
	 * 
	 */
	@Deprecated
	public static String getIconDir() {
		String result = ApplicationProperties.getInstance().getValue("ICONDIR");

		// An unset or empty ICONDIR falls back to the launch path. Icon names are appended
		// directly, so a configured value needs its trailing separator.
		if (result == null || result.length() <= 0) {
			result = SystemProperties.getInstance().getLaunchPath() + "resources/icon/";
		}
		return result;
	}

	/**
	 * Return the image, or a placeholder image if not found
	 * 
	 * @param display Display
	 * @param iconName Name of icon
	 * @return icon loaded (32x32 for default image)
	 */
	public static Image getIcon(final Display display, final String iconName) {
		return getIcon(display, iconName, true, false);
	}

	/**
	 * Return the image, or a placeholder image if not found
	 * 
	 * @param display Display
	 * @param iconName Name of icon
	 * @param searchDirs If true, search new directories for icon, else search only root directory
	 * @return icon loaded (32x32 for default image)
	 */
	public static Image getIcon(final Display display, final String iconName, final boolean searchDirs) {
		return getIcon(display, iconName, searchDirs, false);
	}

	/**
	 * Get the image name of an managed image, otherwise null
	 * 
	 * @param image
	 * @return
	 */
	public static String getImageName(final Image image) {
		String result = null;

		result = iconInvMap.get(image);
		if (result != null) {
			return result;
		}
		// Falls back to every skin's map, not only the current skin's, unlike isManagedIcon.
		Enumeration enumeration = skinIconInvMap.keys();
		while (enumeration.hasMoreElements()) {
			String skinId = (String) enumeration.nextElement();
			result = skinIconInvMap.get(skinId).get(image);
			if (result != null) {
				return result;
			}
		}
		return null;
	}

	/**
	 * Check if the icon exist in an icon directory
	 * 
	 * @param iconName
	 * @return true = icon exists
	 */
	public static boolean iconExist(final String iconName) {

		String i = getIconFullName(iconName);
		if (i == null) {
			return false;
		}
		File f = new File(i);

		return f.exists();

	}

	/**
	 * Load icon properly with default icon if not found
	 * 
	 * @param display Display
	 * @param iconName Name of icon
	 * @param searchDirs If true, search new directories for icon, else search only root directory
	 * @param checkSkinFiles If true, force search in skin directory
	 * @return icon loaded (32x32 for default image)
	 */
	public static Image getIcon(final Display display, final String iconName, final boolean searchDirs, final boolean checkSkinFiles) {

		Image image = null;
		boolean useCache = false;
		String skinId = UIRepository.getInstance().getSkin().getId();
		Image result = null;

		// The current skin's cache is checked before the shared one, and a hit there returns
		// without touching the disk.
		Hashtable<String, Image> skinMap = skinIconMap.get(skinId);
		if (skinMap != null) {
			result = skinMap.get(iconName);
			if (result != null) {
				return result;
			}
		}
		result = iconMap.get(iconName);
		// When forced, a shared cache hit is discarded if the manufacturer skin file or the skin
		// folder exists, so the icon is reloaded from disk.
		if (checkSkinFiles) {
			String rootIconDir = getIconDir();
			String checkIconName = rootIconDir + SystemProperties.getInstance().getManufacturer().toLowerCase() + File.separatorChar + "skin" + skinId + File.separatorChar + iconName;
			if (new File(checkIconName).exists()) {
				result = null;
			} else {
				checkIconName = rootIconDir + "skin" + skinId;
				if (new File(checkIconName).exists()) {
					result = null;
				}
			}
		}

		if (result == null) {
			image = null;
			String currentIconName = iconName;
			// Tries manufacturer/skinN/name, then skinN/name, then manufacturer/name, then the
			// root. If none exists the root path is still tried, and the load falls into the
			// placeholder. Without searchDirs the name is handed to Image as given.
			if (searchDirs) {
				String rootIconDir = getIconDir();
				String manufacturerName = SystemProperties.getInstance().getManufacturer();
				currentIconName = rootIconDir + manufacturerName + File.separatorChar + "skin" + skinId + File.separatorChar + iconName;
				if (!new File(currentIconName).exists()) {
					currentIconName = rootIconDir + "skin" + skinId + File.separatorChar + iconName;
					if (!new File(currentIconName).exists()) {
						currentIconName = rootIconDir + manufacturerName + File.separatorChar + iconName;
						if (!new File(currentIconName).exists()) {
							currentIconName = rootIconDir + iconName;
						}
					}
				} else {
					// Only an icon found under the manufacturer skin folder goes into the per-skin
					// cache. Every other path, skinN/name included, is cached under its bare name
					// and shared by all skins.
					useCache = true;
				}
			}

			try {
				image = new Image(display, currentIconName);
			} catch (Exception e) {
				// A missing or unreadable file yields a 32x32 image with "?" drawn in 24-point
				// Arial at x=5. The GC and font are disposed at once, since only the image is
				// kept. The placeholder is cached like a real icon, so the file is not retried.
				MessageStack.getInstance().addText(e.getMessage());
				// create new image
				image = new Image(display, UNKNOWNICONSIZE, UNKNOWNICONSIZE);
				GC gc = new GC(image);
				Font tempFont = new Font(display, "Arial", FONTSIZE, SWT.NORMAL);
				gc.setFont(tempFont);
				gc.drawText("?", TEXTX, 0);
				gc.dispose();
				tempFont.dispose();
			}
			if (useCache) {
				Hashtable<Image, String> skinInvMap = skinIconInvMap.get(skinId);
				if (skinInvMap == null) {
					skinInvMap = new Hashtable<Image, String>();
					skinIconInvMap.put(skinId, skinInvMap);
				}
				skinInvMap.put(image, iconName);

				if (skinMap == null) {
					skinMap = new Hashtable<String, Image>();
					skinIconMap.put(skinId, skinMap);
				}
				skinMap.put(iconName, image);
			} else {
				// Cached images are shared, so callers must not dispose them; getCloneIcon gives
				// an image the caller owns.
				iconInvMap.put(image, iconName);
				iconMap.put(iconName, image);
			}
			result = image;
		}
		return result;
	}

	/**
	 * Return a copy of the icon (or of the placeholder image), the caller disposes it
	 * 
	 * @param display Display
	 * @param iconName Name of icon
	 * @return new image
	 */
	public static Image getCloneIcon(final Display display, final String iconName) {
		// The copy is owned by the caller and must be disposed by it; the cached original stays
		// shared.
		return new Image(display, getIcon(display, iconName), SWT.IMAGE_COPY);
	}

	/**
	 * Check if the image is managed or not
	 * 
	 * @param image
	 * @return true = managed, false = not managed
	 */
	public static boolean isManagedIcon(final Image image) {
		if (iconInvMap.containsKey(image)) {
			return true;
		}
		// Only the current skin's map is checked, so an image cached under another skin counts as
		// unmanaged.
		Hashtable<Image, String> hashtable = skinIconInvMap.get(UIRepository.getInstance().getSkin().getId());
		if (hashtable != null) {
			if (hashtable.containsKey(image)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Dispose the cached non-skin images before quitting
	 * 
	 */
	public static synchronized void disposeImages() {
		// Only the shared cache is disposed; per-skin images are left alone and map entries are
		// kept, so call this only when quitting.
		Iterator<Image> iterator = iconMap.values().iterator();
		while (iterator.hasNext()) {
			Image image = iterator.next();
			image.dispose();
		}
	}

	/**
	 * Return the image, or a placeholder image if not found
	 * 
	 * @param control
	 * @param imageName
	 * @return
	 */
	@Deprecated
	public static Image blendIcon(final Control control, final String imageName) {
		return getIcon(control.getDisplay(), imageName, true);
	}

	/**
	 * Return the image, or a placeholder image if not found
	 * 
	 * @param control
	 * @param imageName
	 * @param searchDirs If true, search new directories for icon, else search only root directory
	 * @return
	 */
	@Deprecated
	public static Image blendIcon(final Control control, final String imageName, final boolean searchDirs) {
		return getIcon(control.getDisplay(), imageName, searchDirs);
	}

	/**
	 * Set shell logo
	 * 
	 * @param shell
	 */
	public static void setShellIcon(final Shell shell) {
		// Nine sizes let the platform pick the closest; any missing size becomes the 32x32
		// placeholder.
		Image[] image = new Image[MAXSHELLICON];
		image[SHELLICON16] = getIcon(shell.getDisplay(), "shell_logo_16.png");
		image[SHELLICON20] = getIcon(shell.getDisplay(), "shell_logo_20.png");
		image[SHELLICON22] = getIcon(shell.getDisplay(), "shell_logo_22.png");
		image[SHELLICON24] = getIcon(shell.getDisplay(), "shell_logo_24.png");
		image[SHELLICON28] = getIcon(shell.getDisplay(), "shell_logo_28.png");
		image[SHELLICON32] = getIcon(shell.getDisplay(), "shell_logo_32.png");
		image[SHELLICON48] = getIcon(shell.getDisplay(), "shell_logo_48.png");
		image[SHELLICON128] = getIcon(shell.getDisplay(), "shell_logo_128.png");
		image[SHELLICON256] = getIcon(shell.getDisplay(), "shell_logo_256.png");
		shell.setImages(image);
	}

	/**
	 * isSupportedControl
	 * 
	 * @param c
	 * @return
	 */
	private static boolean isSupportedControl(final char c) {
		// The markers %s, %t and %c create a Spinner, a Text and a Combo.
		if (c == 's' || c == 't' || c == 'c') {
			return true;
		}
		return false;
	}

	/**
	 * addNewControl
	 * 
	 * @param composite
	 * @param number
	 * @param control
	 * @param hashtable
	 */
	private static void addNewControl(final Composite composite, final int number, final char control, final HashMap<Integer, Control> hashtable) {

		switch (control) {
			case 's':
				Spinner spinner = new Spinner(composite, SWT.BORDER | SWT.WRAP);
				Skinner.getInstance().skinThis(null, spinner);
				hashtable.put(number, spinner);
				break;
			case 't':
				Text text = new Text(composite, SWT.BORDER);
				Skinner.getInstance().skinThis(null, text);
				hashtable.put(number, text);
				break;
			case 'c':
				Combo combo = new Combo(composite, SWT.DROP_DOWN | SWT.READ_ONLY);
				Skinner.getInstance().skinThis(null, combo);
				hashtable.put(number, combo);
				break;
		}
	}

	/**
	 * 
	 * Create a label containing fixed text and variable controls
	 * 
	 * @param composite the parent composite
	 * @param label the text, where %sN, %tN and %cN insert a spinner, a text or a combo numbered N
	 * @param hashtable a container to retrieve created controls
	 * @return the created composite containing fixed and variable texts
	 */
	public static Composite createCompositeLabel(final Composite composite, final String label, final HashMap<Integer, Control> hashtable) {
		int startPos = 0;
		int endPos = 0;
		int newWidth = 1;
		int numberWidth = 1;
		char isA = ' ';
		Composite comp = new Composite(composite, SWT.NONE);
		Skinner.getInstance().skinThis(null, comp);
		comp.setLayout(new GridLayout(MAXPARAMINLABEL, false));
		// Each text piece and each control takes its own cell in the MAXPARAMINLABEL-column grid,
		// so a label with more than ten pieces wraps onto a new row.
		while (endPos != -1) {
			endPos = label.indexOf('%', startPos);
			newWidth = 1;
			numberWidth = 1;
			if (endPos != -1) {
				isA = endPos + newWidth < label.length() ? label.charAt(endPos + newWidth) : ' ';
				if (isSupportedControl(isA)) {
					while (endPos + newWidth + numberWidth < label.length() && Character.isDigit(label.charAt(endPos + newWidth + numberWidth))) {
						newWidth++;
					}
				}
				if (newWidth > 1) {
					// Example with "Wait %s1 seconds": the '%' is at 5 and the digit loop stops at
					// the space, so newWidth is 2. The number is substring(7, 8) = "1" and the
					// text before it becomes the label "Wait ". A digit run too long for an int
					// makes parseInt throw NumberFormatException.
					int number = Integer.parseInt(label.substring(endPos + 1 + numberWidth, endPos + numberWidth + newWidth));
					if (endPos > startPos) {
						Label l = new Label(comp, SWT.NONE);
						Skinner.getInstance().skinThis(null, l);
						l.setText(label.substring(startPos, endPos));
					}
					// A repeated number replaces the earlier map entry, although both controls
					// stay in the composite.
					addNewControl(comp, number, isA, hashtable);
				} else {
					if (endPos >= startPos) {
						Label l = new Label(comp, SWT.NONE);
						Skinner.getInstance().skinThis(null, l);
						l.setText(label.substring(startPos, endPos + 1));
					}
					numberWidth = 0;
				}
				// After a control, this skips the '%', the letter and the digits. For "Wait %s1
				// seconds" that is 5 + 1 + 2 = 8, so the remaining " seconds" becomes the trailing
				// label.
				startPos = endPos + numberWidth + newWidth;
			}
		}
		if (startPos < label.length()) {
			Label l = new Label(comp, SWT.NONE);
			Skinner.getInstance().skinThis(null, l);
			l.setText(label.substring(startPos, label.length()));
		}
		return comp;
	}

	/**
	 * 
	 * Create a combo containing the items specified and its data indicating the right value
	 * 
	 * This combo is expected to be surrounded by a label, textLabel is the label that should be set in
	 * a Label.
	 * 
	 * If textLabel is not null it will be set as label.
	 * 
	 * @param composite The Composite the composite on which the combo is expected to be added
	 * @param values The values that will be available
	 * @param labels The labels that will be displayed to the user
	 * @param value The value that will be selected first
	 * @param textLabel The key specification for the text label to be used
	 * @param sort If true, the combo is editable and a value not in the list is set as text
	 * @return The new combo
	 */
	public static Combo createCombo(final Composite composite, final String[] values, final String[] labels, final String value, final String textLabel, final boolean sort) {

		// Create label if text provided
		if (textLabel != null) {
			Label label = new Label(composite, SWT.NONE);
			Skinner.getInstance().skinThis(".label", label);
			label.setText(LocaleMessageManager.getInstance().getMessage(textLabel));
		}

		// Create styles
		int style = SWT.DROP_DOWN;
		if (!sort) {
			style |= SWT.READ_ONLY;
		}
		Combo combo = new Combo(composite, style);
		Skinner.getInstance().skinThis(".combo", combo);

		// Set hilighted title
		int cmpt;
		// The first exact match wins. A null value, or one not in values, matches nothing; entries
		// of values must be non-null.
		for (cmpt = 0; cmpt < values.length && values[cmpt].equals(value) == false; cmpt++) {
		}

		if (cmpt >= values.length) {
			// value not found: no selection
			cmpt = -1;
		}

		// Set items and data and value
		combo.setItems(labels);
		// The data holds the values array, so the selection index maps back to a value; values and
		// labels must be parallel.
		combo.setData(values);
		// select(-1) is out of range and ignored by SWT, leaving no selection.
		combo.select(cmpt);

		// Set text if value not found but insertable
		if (cmpt == -1 && value != null && sort) {
			combo.setText(value);
		}

		return combo;
	}

	/**
	 * 
	 * @param label
	 * @return
	 */
	public static String stripAccel(final String label) {
		String labeltmp = label;

		// Test label
		if (label.startsWith("$")) {
			labeltmp = LocaleMessageManager.getInstance().getMessage(label);
		}
		// Cuts at the first tab, dropping the accelerator caption; a tab at index 0 is kept.
		int index = labeltmp.indexOf("\t");
		if (index > 0) {
			return labeltmp.substring(0, index);
		}
		return labeltmp;

	}

	/**
	 * 
	 * @param label
	 * @return
	 */
	public static String stripMnemonic(final String label) {
		String labeltmp = label;

		// Test label
		if (label.startsWith("$")) {
			labeltmp = LocaleMessageManager.getInstance().getMessage(label);
		}
		// Removes every '&', so an "&&" pair is dropped too.
		return labeltmp.replace("&", "");
	}

	/**
	 * Set the text and accelerator in label
	 * 
	 * @param menuItem
	 * @param label
	 * @param accMask
	 */
	public static void setMenuItemTextAccel(final MenuItem menuItem, final String label, final int accMask) {
		String labeltmp = label;

		// Test label
		if (label.startsWith("$")) {
			labeltmp = LocaleMessageManager.getInstance().getMessage(label);
		}
		// Drops whatever follows the last tab, the old accelerator caption, before the new one is
		// appended. index > 0 leaves a tab at position 0 untouched.
		int index = labeltmp.lastIndexOf("\t");
		if (index > 0) {
			labeltmp = labeltmp.substring(0, index);
		}
		// With SWT.NULL (0) no accelerator is set and the label keeps no caption.
		if (accMask != SWT.NULL) {
			menuItem.setAccelerator(accMask);
			labeltmp = labeltmp + "\t" + getAcceleratorName(accMask);
		}
		menuItem.setText(labeltmp);
	}

	/**
	 * Allow to find if event corresponding to accelerator
	 * 
	 * @param keyEvent
	 * @param keyCode
	 * @return
	 */
	public static boolean isAccelerator(final Event keyEvent, final int keyCode) {
		// Sums the upper-cased key and the Shift, Ctrl, Command and Alt bits, which matches an
		// accelerator built as SWT.CTRL + 'S'. The masks are distinct bits, so the sum equals
		// their OR. Upper-casing lets a typed 's' match 'S'. Any other modifier bit is ignored.
		return Character.toUpperCase(keyEvent.keyCode) + (keyEvent.stateMask & SWT.SHIFT) + (keyEvent.stateMask & SWT.CTRL) + (keyEvent.stateMask & SWT.COMMAND) + (keyEvent.stateMask & SWT.ALT) == keyCode;
	}

	/**
	 * Allow to find if event corresponding to accelerator
	 * 
	 * @param keyEvent
	 * @param keyCode
	 * @return
	 */
	public static boolean isAccelerator(final KeyEvent keyEvent, final int keyCode) {
		// Same test as above, for a KeyEvent.
		return Character.toUpperCase(keyEvent.keyCode) + (keyEvent.stateMask & SWT.SHIFT) + (keyEvent.stateMask & SWT.CTRL) + (keyEvent.stateMask & SWT.COMMAND) + (keyEvent.stateMask & SWT.ALT) == keyCode;
	}

	/**
	 * Allow to get the accelerator value
	 * 
	 * @param keyCode
	 * @return
	 */
	private static String getAcceleratorName(final int keyCode) {
		// Builds "Alt-Ctrl-Cmd-Shift-Key" in that fixed order, so SWT.CTRL | SWT.SHIFT | 'S' gives
		// "Ctrl-Shift-S". Delete and Backspace both show as "Del", and any other key is shown as
		// its char.
		String result = "";
		int intkeyCode = keyCode;
		if ((keyCode & SWT.ALT) == SWT.ALT) {
			result += (result.length() == 0 ? "" : "-") + "Alt";
			intkeyCode &= ~SWT.ALT;
		}
		if ((keyCode & SWT.CTRL) == SWT.CTRL) {
			result += (result.length() == 0 ? "" : "-") + "Ctrl";
			intkeyCode &= ~SWT.CTRL;
		}

		if ((keyCode & SWT.COMMAND) == SWT.COMMAND) {
			result += (result.length() == 0 ? "" : "-") + "Cmd";
			intkeyCode &= ~SWT.COMMAND;
		}
		if ((keyCode & SWT.SHIFT) == SWT.SHIFT) {
			result += (result.length() == 0 ? "" : "-") + "Shift";
			intkeyCode &= ~SWT.SHIFT;
		}
		String keyCaption = "";
		switch (intkeyCode) {
			case SWT.DEL:
			case SWT.BS:
				keyCaption = "Del";
				break;
			case SWT.ESC:
				keyCaption = "Esc";
				break;
			case SWT.F1:
				keyCaption = "F1";
				break;
			case SWT.F2:
				keyCaption = "F2";
				break;
			case SWT.F3:
				keyCaption = "F3";
				break;
			case SWT.F4:
				keyCaption = "F4";
				break;
			case SWT.F5:
				keyCaption = "F5";
				break;
			case SWT.F6:
				keyCaption = "F6";
				break;
			case SWT.F7:
				keyCaption = "F7";
				break;
			case SWT.F8:
				keyCaption = "F8";
				break;
			case SWT.F9:
				keyCaption = "F9";
				break;
			case SWT.F10:
				keyCaption = "F10";
				break;
			case SWT.F11:
				keyCaption = "F11";
				break;
			case SWT.F12:
				keyCaption = "F12";
				break;

			default:
				keyCaption = keyCaption + (char) intkeyCode;
				break;
		}
		result += (result.length() == 0 ? "" : "-") + keyCaption;
		return result;
	}

	/**
	 * Create a color from an RGB hex string, the caller must dispose it
	 * 
	 * @param device
	 * @param htmlColor
	 * @return
	 */
	public static Color getColor(final Device device, final String htmlColor) {
		// Must be RGB HEXA color type without leading #, ex FFFFFF
		int colorInt = Integer.parseInt(htmlColor, HEX);
		// The new Color is owned by the caller.
		return new Color(device, colorInt >> SHIFT16 & MASKCOLOR, colorInt >> SHIFT8 & MASKCOLOR, colorInt & MASKCOLOR);
	}

	private static final HashMap<String, Integer>	CSS_SYSTEM_COLORS_TOKENS	= new HashMap<String, Integer>();

	static {
		/*
		 * store mapping of css system colors or color names with swt system color
		 * */
		CSS_SYSTEM_COLORS_TOKENS.put("BUTTONFACE", SWT.COLOR_WIDGET_BACKGROUND);
		CSS_SYSTEM_COLORS_TOKENS.put("BUTTONHIGHLIGHT", SWT.COLOR_WIDGET_HIGHLIGHT_SHADOW);
		CSS_SYSTEM_COLORS_TOKENS.put("BUTTONSHADOW", SWT.COLOR_WIDGET_NORMAL_SHADOW);
		CSS_SYSTEM_COLORS_TOKENS.put("BUTTONTEXT", SWT.COLOR_WIDGET_FOREGROUND);
		CSS_SYSTEM_COLORS_TOKENS.put("CAPTIONTEXT", SWT.COLOR_WIDGET_FOREGROUND);
		CSS_SYSTEM_COLORS_TOKENS.put("HIGHLIGHT", SWT.COLOR_LIST_SELECTION);
		CSS_SYSTEM_COLORS_TOKENS.put("HIGHLIGHTTEXT", SWT.COLOR_LIST_SELECTION_TEXT);
		CSS_SYSTEM_COLORS_TOKENS.put("INFOBACKGROUND", SWT.COLOR_INFO_BACKGROUND);
		CSS_SYSTEM_COLORS_TOKENS.put("INFOTEXT", SWT.COLOR_INFO_FOREGROUND);
		CSS_SYSTEM_COLORS_TOKENS.put("THREEDDARKSHADOW", SWT.COLOR_WIDGET_DARK_SHADOW);
		CSS_SYSTEM_COLORS_TOKENS.put("THREEDFACE", SWT.COLOR_WIDGET_FOREGROUND);
		CSS_SYSTEM_COLORS_TOKENS.put("THREEDHIGHLIGHT", SWT.COLOR_WIDGET_HIGHLIGHT_SHADOW);
		CSS_SYSTEM_COLORS_TOKENS.put("THREEDLIGHTSHADOW", SWT.COLOR_WIDGET_LIGHT_SHADOW);
		CSS_SYSTEM_COLORS_TOKENS.put("THREEDSHADOW", SWT.COLOR_WIDGET_NORMAL_SHADOW);
		CSS_SYSTEM_COLORS_TOKENS.put("LISTBACKGROUND", SWT.COLOR_LIST_BACKGROUND);
		CSS_SYSTEM_COLORS_TOKENS.put("LISTFOREGROUND", SWT.COLOR_LIST_FOREGROUND);
		CSS_SYSTEM_COLORS_TOKENS.put("WINDOW", SWT.COLOR_WIDGET_BACKGROUND);
		CSS_SYSTEM_COLORS_TOKENS.put("BLACK", SWT.COLOR_BLACK);
		CSS_SYSTEM_COLORS_TOKENS.put("BLUE", SWT.COLOR_BLUE);
		CSS_SYSTEM_COLORS_TOKENS.put("CYAN", SWT.COLOR_CYAN);
		CSS_SYSTEM_COLORS_TOKENS.put("DARKBLUE", SWT.COLOR_DARK_BLUE);
		CSS_SYSTEM_COLORS_TOKENS.put("DARKCYAN", SWT.COLOR_DARK_CYAN);
		CSS_SYSTEM_COLORS_TOKENS.put("DARKGRAY", SWT.COLOR_DARK_GRAY);
		CSS_SYSTEM_COLORS_TOKENS.put("DARKGREEN", SWT.COLOR_DARK_GREEN);
		CSS_SYSTEM_COLORS_TOKENS.put("DARKMAGENTA", SWT.COLOR_DARK_MAGENTA);
		CSS_SYSTEM_COLORS_TOKENS.put("DARKRED", SWT.COLOR_DARK_RED);
		CSS_SYSTEM_COLORS_TOKENS.put("GRAY", SWT.COLOR_GRAY);
		CSS_SYSTEM_COLORS_TOKENS.put("GREEN", SWT.COLOR_GREEN);
		CSS_SYSTEM_COLORS_TOKENS.put("MAGENTA", SWT.COLOR_MAGENTA);
		CSS_SYSTEM_COLORS_TOKENS.put("RED", SWT.COLOR_RED);
		CSS_SYSTEM_COLORS_TOKENS.put("WHITE", SWT.COLOR_WHITE);
		CSS_SYSTEM_COLORS_TOKENS.put("YELLOW", SWT.COLOR_YELLOW);
	}

	/**
	 * Get a color from either RGB HEXA code (ex #FFFFFF),
	 * or predefined color names like those defined in css
	 * in that case, we do not create a new Color but give
	 * the system color
	 * 
	 * @param device
	 * @param htmlColor
	 * @return
	 */
	public static Color getHTMLColor(final Device device, final String htmlColor) {

		// Only the exact "#RRGGBB" form is parsed, so "#1E90FF" gives 30, 144, 255, and a bad
		// digit returns null. Any other string, "#FFF" included, is looked up as a
		// case-insensitive name.
		if (htmlColor.length() == "#FFFFFF".length() && htmlColor.charAt(0) == '#') {
			try {
				int colorInt = Integer.parseInt(htmlColor.substring(1), HEX);
				return new Color(device, (colorInt & RMASK) >> ONEWORD, (colorInt & GMASK) >> ONEBYTE, colorInt & BMASK);
			} catch (NumberFormatException e) {
				return null;
			}
		} else {
			Integer i = CSS_SYSTEM_COLORS_TOKENS.get(htmlColor.toUpperCase());
			if (i != null) {
				// A system color belongs to the Display and must not be disposed, unlike a parsed
				// one; isSystemColor tells the two apart.
				return device.getSystemColor(i);
			} else {
				// unknown color name
				return null;
			}
		}
	}

	/**
	 * @param colorName
	 * @return true if the given colorName corresponds to a system color
	 */
	public static boolean isSystemColor(final String colorName) {
		return CSS_SYSTEM_COLORS_TOKENS.containsKey(colorName.toUpperCase());
	}

	public static void updateStatusColumn(final TreeItem item, final int column, final StatusInfo status, final String text) {
		Image img = null;
		String tooltip = null;
		// Status 1 is warning, 2 error, 4 waiting and 5 running. Every other status goes to
		// default, where on-device takes precedence over OK (0).
		switch (status.getStatus()) {
			case 1: // warning
				img = UIUtil.blendIcon(item.getParent(), UIUtil.FLOWSTATUSICON_WARNING);
				tooltip = LocaleMessageManager.getInstance().getMessage("$ui.Warning");
				if (status.getMessageInfo() != null) {
					// getCause and getDetails must be non-null. The cause is localised, and the
					// details are appended as they are.
					if (!status.getMessageInfo().getCause().equals("")) {
						tooltip += " (" + LocaleMessageManager.getInstance().getMessage(status.getMessageInfo().getCause()) + ")";
					}
					if (!status.getMessageInfo().getDetails().equals("")) {
						tooltip += "\n" + status.getMessageInfo().getDetails();
					}
				}
				break;
			case 2: // error
				img = UIUtil.blendIcon(item.getParent(), UIUtil.FLOWSTATUSICON_ERROR);
				tooltip = LocaleMessageManager.getInstance().getMessage("$ui.Error");
				if (status.getMessageInfo() != null) {
					if (!status.getMessageInfo().getCause().equals("")) {
						tooltip += " (" + LocaleMessageManager.getInstance().getMessage(status.getMessageInfo().getCause()) + ")";
					}
					if (!status.getMessageInfo().getDetails().equals("")) {
						tooltip += "\n" + status.getMessageInfo().getDetails();
					}
				}
				break;
			case 4: // waiting
				img = UIUtil.blendIcon(item.getParent(), UIUtil.FLOWSTATUSICON_WAITING);
				tooltip = LocaleMessageManager.getInstance().getMessage("$ui.Waiting");
				break;
			case 5: { // running, depends on the phase
				// An unknown phase shows the unknown icon and leaves the tooltip null.
				switch (status.getPhase()) {
					case 4096:
						img = UIUtil.blendIcon(item.getParent(), UIUtil.FLOWSTATUSICON_TRANSFORM);
						tooltip = LocaleMessageManager.getInstance().getMessage("$ui.Transforming");
						break;
					case 65536:
						img = UIUtil.blendIcon(item.getParent(), UIUtil.FLOWSTATUSICON_OUTPUT);
						tooltip = LocaleMessageManager.getInstance().getMessage("$ui.Transforming");
						break;
					case 256:
						img = UIUtil.blendIcon(item.getParent(), UIUtil.FLOWSTATUSICON_DATASOURCE);
						tooltip = LocaleMessageManager.getInstance().getMessage("$ui.Downloading");
						break;
					case 1048576:
						img = UIUtil.blendIcon(item.getParent(), UIUtil.FLOWSTATUSICON_SYNC);
						tooltip = LocaleMessageManager.getInstance().getMessage("$ui.Copying");
						break;
					case 16:
						img = UIUtil.blendIcon(item.getParent(), UIUtil.FLOWSTATUSICON_WAITING);
						tooltip = LocaleMessageManager.getInstance().getMessage("$ui.Waiting");
						break;
					default:
						img = UIUtil.blendIcon(item.getParent(), UIUtil.FLOWSTATUSICON_UNKNOWN);
						break;
				}
				break;
			}
			default:
				if (status.isOnDevice()) {
					img = UIUtil.blendIcon(item.getParent(), UIUtil.FLOWSTATUSICON_ONDEVICE);
					tooltip = LocaleMessageManager.getInstance().getMessage("$ui.OnDevice");
				} else {
					if (status.getStatus() == 0) {
						img = UIUtil.blendIcon(item.getParent(), UIUtil.FLOWSTATUSICON_OK);
						tooltip = LocaleMessageManager.getInstance().getMessage("$ui.OK");
					} else {
						img = UIUtil.blendIcon(item.getParent(), UIUtil.FLOWSTATUSICON_UNKNOWN);
						tooltip = "";
					}
				}
				break;
		}

		// The item is touched only when the image or text changed. text must be non-null.
		if (img != item.getImage(column)) {
			item.setImage(column, img);
		}
		if (item.getText(column).compareTo(text) != 0) {
			item.setText(column, text);
		}
		// The tooltip is stored under a per-column key, e.g. "TIP_TEXT2" for column 2.
		item.setData("TIP_TEXT" + column, tooltip); //$NON-NLS-1$
	}

	/**
	 * Latched run
	 * 
	 * @param control
	 * @param ms
	 * @param r
	 */
	public static void latchedExec(final Control control, final int ms, final Runnable r) {
		if (control.isDisposed()) {
			return;
		}

		// setData and timerExec must be called on the UI thread, and the runnable also runs there.
		final long nanos = System.nanoTime();
		control.setData(LATCHSTAMP, nanos);

		control.getDisplay().timerExec(ms, new Runnable() {

			private final long	stamp	= nanos;

			@Override
			public void run() {
				if (!control.isDisposed()) {
					// Only the most recent call's stamp survives, so a burst of calls runs r once,
					// ms after the last call. The key is shared per control, so two different
					// runnables latched on the same control cancel each other.
					if (((Long) control.getData(LATCHSTAMP)).longValue() == stamp) {
						r.run();
					}
				}
			}
		});
	}

	public static void latchedExec(final Control control, final Runnable r) {
		latchedExec(control, LATCHDELAY, r);
	}

	/**
	 * Find if the Character is a prohibited file character for windows
	 * 
	 * @param character
	 * @return
	 */
	public static boolean isWindowsProhibitedCharacter(final char character) {
		return character == '\\' || character == '/' || character == ':' || character == '*' || character == '?' || character == '<' || character == '>' || character == '|';
	}

	/**
	 * 
	 * Open the default browser
	 * 
	 * @param url the url that should be viewed
	 * @param browser prefered browser to used for internal opening internet page, if null, external
	 *            external browser will be used
	 */
	public static void openBrowser(final String url, final Browser browser) throws ExceptionCantOpenBrowser {
		// With a Browser widget the page opens inside it; otherwise the system browser is used.
		if (browser != null) {
			browser.setUrl(url);
		} else {
			openBrowser(url);
		}

	}

	/**
	 * 
	 * Open the default browser
	 * 
	 * @param url the url that should be viewed
	 */
	public static void openBrowser(final String url) throws ExceptionCantOpenBrowser {
		String osName = System.getProperty("os.name"); //$NON-NLS-1$

		try {
			if (osName.startsWith("Mac OS")) { //$NON-NLS-1$
				Class fileMgr = Class.forName("com.apple.eio.FileManager");//$NON-NLS-1$
				// Reflection avoids a compile-time dependency on this class; where the class is
				// absent the lookup throws and lands in the catch.
				Method openURL = fileMgr.getDeclaredMethod("openURL", new Class[] { String.class });//$NON-NLS-1$
				openURL.invoke(null, new Object[] { url });
			} else if (osName.startsWith("Windows")) { //$NON-NLS-1$
				Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + url); //$NON-NLS-1$
			} else { // assume Unix or Linux!!!
				String[] browsers = { "firefox", "opera", "konqueror", "epiphany", "mozilla", "netscape" }; //$NON-NLS-1$ $NON-NLS-2$
				String browser = null;
				// Takes the first browser, in list order, for which `which` exits with 0.
				for (int count = 0; count < browsers.length && browser == null; count++) {
					if (Runtime.getRuntime().exec(new String[] { "which", browsers[count] }).waitFor() == 0) {//$NON-NLS-1$
						browser = browsers[count];
					}
				}
				if (browser == null) {
					throw new Exception("Could not find web browser");//$NON-NLS-1$
				} else {
					Runtime.getRuntime().exec(new String[] { browser, url });
				}
			}
		} catch (Exception e) {
			// Every failure is logged on the MessageStack with level 2 and rethrown as
			// ExceptionCantOpenBrowser. The cause attached is the caught exception's own cause,
			// which may be null.
			String messageKey = LocaleMessageManager.getInstance().getMessage("$err.CantOpenBrowser", new String[] { url });
			MessageInfo messageInfo = new MessageInfo(2, "ERR-DD-BRW001", "$err.CantOpenBrowser", messageKey); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			MessageStack.getInstance().addMessage(messageInfo);
			ExceptionCantOpenBrowser exception = new ExceptionCantOpenBrowser();
			exception.setMessageInfo(messageInfo);
			exception.initCause(e.getCause());
			throw exception;
		}
	}

	public static void setHotImage(final Control control, final ToolItem item, final String imageName) {
		// Skipped when os.name is exactly "Mac OS X", and set only for a file that exists, so a
		// placeholder is never used as a hot image.
		if (!OSNAME.equals("Mac OS X")) {
			if (iconExist(imageName)) {
				item.setHotImage(blendIcon(control, imageName));
			}
		}
	}

	/**
	 * Find full image for icons
	 * 
	 * @param fileName
	 * @return
	 */
	public static String getIconFullName(final String fileName) {
		String rootIconDir = getIconDir();

		// Null when the root icon folder itself is missing.
		if (!FileHelper.folderExist(rootIconDir)) {
			return null;
		}

		// A manufacturer specific icon
		String fullImagePath = rootIconDir + SystemProperties.getInstance().getManufacturer().toLowerCase() + File.separatorChar + "skin" + UIRepository.getInstance().getSkin().getId() + File.separatorChar + fileName;
		if (FileHelper.fileExist(fullImagePath)) {
			return fullImagePath;
		} else {

			fullImagePath = rootIconDir + SystemProperties.getInstance().getManufacturer().toLowerCase() + File.separatorChar + fileName;
			if (FileHelper.fileExist(fullImagePath)) {
				return fullImagePath;
			} else {

				// If not found, a specific icon in the skin Id
				fullImagePath = rootIconDir + "skin" + UIRepository.getInstance().getSkin().getId() + File.separatorChar + fileName;
				if (FileHelper.fileExist(fullImagePath)) {
					return fullImagePath;
				} else {
					// If not found, the generic icon
					fullImagePath = rootIconDir + fileName;
					if (FileHelper.fileExist(fullImagePath)) {
						return fullImagePath;
					} else {
						return null;
					}
				}
			}
		}
	}

	/**
	 * Create the sendTo menu and link it to the listener
	 * 
	 * @param shell Shell the parent item for plugins
	 * @param outputs Vector<OutputType>
	 * @param selectionListener SelectionListener
	 * @return
	 */
	public static Menu createSendToMenu(final Shell shell, final Vector<OutputType> outputs, final SelectionListener selectionListener) {
		// Each property whose key starts with "sendTo" names a plugin class, created through its
		// no-arg constructor. Load failures are logged and skipped, but a class that is not an
		// ISendToPlugin throws ClassCastException out of this method.
		Set<String> keySet = UIProperties.getInstance().getPrefixedKeys("sendTo");
		Vector<ISendToPlugin> sendToPluginList = new Vector<ISendToPlugin>();

		Iterator<String> iterator = keySet.iterator();
		while (iterator.hasNext()) {
			String key = iterator.next();
			String className = UIProperties.getInstance().getValue(key);
			if (className == null) {
				continue;
			}
			try {
				ISendToPlugin newPlugin = (ISendToPlugin) Class.forName(className).newInstance();
				if (newPlugin != null) {
					newPlugin.initShell(shell);
					sendToPluginList.add(newPlugin);
				}
			} catch (ClassNotFoundException e) {
				MessageStack.getInstance().addException(e);

			} catch (InstantiationException e) {
				MessageStack.getInstance().addException(e);
			} catch (IllegalAccessException e) {
				MessageStack.getInstance().addException(e);
			}
		}

		boolean plugAdded = false;
		Menu menuSendToPlugin = new Menu(shell, SWT.DROP_DOWN);

		for (ISendToPlugin iSendToPlugin : sendToPluginList) {
			boolean enable = false;
			// if there is an output, check if it can be used for plugin
			if (outputs != null) {
				Iterator<OutputType> iterator2 = iSendToPlugin.getPossibleInputs().iterator();
				while (iterator2.hasNext() && !enable) {
					enable = outputs.contains(iterator2.next());
				}
			}
			MenuItem mntmSendToPlugin = new MenuItem(menuSendToPlugin, SWT.CHECK);
			mntmSendToPlugin.setText(iSendToPlugin.getServiceName());
			if (iSendToPlugin.getServiceIcon() != null) {
				mntmSendToPlugin.setImage(UIUtil.getIcon(menuSendToPlugin.getDisplay(), iSendToPlugin.getServiceIcon()));
			}
			// The plugin is kept as item data so the listener can read it back.
			mntmSendToPlugin.setData(iSendToPlugin);
			mntmSendToPlugin.addSelectionListener(selectionListener);
			mntmSendToPlugin.setEnabled(enable);
			plugAdded = true;
		}

		// With no plugin, a single disabled item keeps the menu from being empty.
		if (!plugAdded) {
			MenuItem mntmSendToPlugin = new MenuItem(menuSendToPlugin, SWT.CHECK);
			mntmSendToPlugin.setText(LocaleMessageManager.getInstance().getMessage("$ui.NoSendToPlugin"));
			mntmSendToPlugin.setEnabled(false);
		}

		return menuSendToPlugin;
	}
}
