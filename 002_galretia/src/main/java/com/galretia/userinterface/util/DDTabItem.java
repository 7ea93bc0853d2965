package com.galretia.userinterface.util;

import com.galretia.userinterface.uimain.MainTab;
import com.galretia.userinterface.uimain.UIRepository;
import com.galretia.utils.LocaleMessageManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

/**
 * A main tab of the window in a DDTabFolder: a TabItem (classic tab style 0)
 * or a CTabItem (skinned tab styles), holding the pane composite.
 * The title comes from the MainTab (message id or text) decorated by the skin;
 * with tab style 3 the tab shows its icon (selected / hover variants).
 */
public final class DDTabItem {

	private static final int ICONTABSTYLE = 3;

	private DDTabFolder folder;
	private int style;
	private int index;
	private MainTab tab;
	private Composite control;

	private TabItem tabItemClassic = null;
	private CTabItem tabItemAlternative = null;

	/** Copy of the icon shown (DDTabFolder disposes it when leaving the icon style) */
	private Image image = null;
	private String imageName = null;
	private boolean hover = false;
	private Listener hoverListener = null;

	/**
	 * @param folder the tab folder
	 * @param style SWT style of the item
	 * @param index position of the tab in the folder
	 * @param tab description of the tab
	 * @param control composite of the pane
	 */
	public DDTabItem(DDTabFolder folder, int style, int index, MainTab tab, Composite control) {
		this.folder = folder;
		this.style = style;
		this.index = index;
		this.tab = tab;
		this.control = control;
		createItem();
	}

	private void createItem() {
		if (folder.getTabStyle() > 0) {
			CTabFolder cFolder = folder.getTabFolderAlternative();
			int pos = Math.min(index, cFolder.getItemCount());
			tabItemAlternative = new CTabItem(cFolder, style, pos);
			tabItemClassic = null;
			if (control != null && !control.isDisposed()) {
				tabItemAlternative.setControl(control);
			}
			installHoverListener(cFolder);
		} else {
			TabFolder tFolder = folder.getTabFolderClassic();
			int pos = Math.min(index, tFolder.getItemCount());
			tabItemClassic = new TabItem(tFolder, style, pos);
			tabItemAlternative = null;
			if (control != null && !control.isDisposed()) {
				tabItemClassic.setControl(control);
			}
		}
		updateTabTitleAndIcon(false);
	}

	/**
	 * Show the hover icon while the mouse is over the tab (icon tab style).
	 */
	private void installHoverListener(final CTabFolder cFolder) {
		hoverListener = new Listener() {
			public void handleEvent(Event event) {
				if (tabItemAlternative == null || tabItemAlternative.isDisposed()) {
					cFolder.removeListener(SWT.MouseMove, this);
					cFolder.removeListener(SWT.MouseExit, this);
					return;
				}
				boolean over = (event.type == SWT.MouseMove)
						&& tabItemAlternative.getBounds().contains(event.x, event.y);
				if (over != hover) {
					hover = over;
					updateTabTitleAndIcon(over);
				}
			}
		};
		cFolder.addListener(SWT.MouseMove, hoverListener);
		cFolder.addListener(SWT.MouseExit, hoverListener);
	}

	/**
	 * @return the description of the tab
	 */
	public MainTab getTab() {
		return tab;
	}

	/**
	 * @return the position of the tab in the folder
	 */
	public int getIndex() {
		return index;
	}

	private boolean isSelected() {
		if (tabItemAlternative != null && !tabItemAlternative.isDisposed()) {
			return tabItemAlternative.getParent().getSelection() == tabItemAlternative;
		}
		if (tabItemClassic != null && !tabItemClassic.isDisposed()) {
			TabItem[] selection = tabItemClassic.getParent().getSelection();
			for (int i = 0; i < selection.length; i++) {
				if (selection[i] == tabItemClassic) {
					return true;
				}
			}
		}
		return false;
	}

	private static String localize(String text) {
		if (text == null) {
			return "";
		}
		if (text.startsWith("$")) {
			return LocaleMessageManager.getInstance().getMessage(text);
		}
		return text;
	}

	/**
	 * Update the title (language, decoration) and the icon (selected/hover state) of the tab.
	 * 
	 * @param isHover true if the mouse is over the tab
	 */
	public void updateTabTitleAndIcon(boolean isHover) {
		String title = localize(tab.getTitle());
		String text = "";
		if (tab.isTitleVisible()) {
			String decor = UIRepository.getInstance().getSkin().getTabDecor();
			text = (decor != null) ? decor.replace("%1", title) : title;
		}

		if (tabItemClassic != null && !tabItemClassic.isDisposed()) {
			tabItemClassic.setText(text);
			tabItemClassic.setToolTipText(title);
		}
		if (tabItemAlternative != null && !tabItemAlternative.isDisposed()) {
			tabItemAlternative.setText(text);
			tabItemAlternative.setToolTipText(title);
			if (folder.getTabStyle() == ICONTABSTYLE) {
				String name = tab.getIcon();
				if (isSelected() && tab.getIconSel() != null && tab.getIconSel().length() > 0) {
					name = tab.getIconSel();
				} else if (isHover && tab.getIconHover() != null && tab.getIconHover().length() > 0) {
					name = tab.getIconHover();
				}
				setIconName(name);
			} else if (image != null) {
				Image old = image;
				setImage(null);
				if (!old.isDisposed()) {
					old.dispose();
				}
			}
		}
	}

	private void setIconName(String name) {
		if (name == null || name.length() == 0) {
			return;
		}
		if (name.equals(imageName) && image != null && !image.isDisposed()) {
			return;
		}
		Image icon = UIUtil.getIcon(tabItemAlternative.getDisplay(), name);
		Image copy = new Image(tabItemAlternative.getDisplay(), icon, SWT.IMAGE_COPY);
		Image old = image;
		setImage(copy);
		imageName = name;
		if (old != null && !old.isDisposed()) {
			old.dispose();
		}
	}

	/**
	 * Create again the native item after the tab folder was created again (tab style change).
	 */
	public void changeTabStyle() {
		if (tabItemClassic != null && !tabItemClassic.isDisposed()) {
			tabItemClassic.dispose();
		}
		if (tabItemAlternative != null && !tabItemAlternative.isDisposed()) {
			tabItemAlternative.dispose();
		}
		if (image != null && !image.isDisposed()) {
			image.dispose();
		}
		image = null;
		imageName = null;
		hover = false;
		if (control != null && !control.isDisposed() && control.getParent() != folder.getComposite()
				&& control.isReparentable()) {
			control.setParent(folder.getComposite());
		}
		createItem();
	}

	/**
	 * @return the icon shown by the tab (owned by the tab), or null
	 */
	public Image getImage() {
		return image;
	}

	/**
	 * Set the icon of the tab (the tab owns it).
	 * 
	 * @param image icon or null
	 */
	public void setImage(Image image) {
		this.image = image;
		if (image == null) {
			imageName = null;
		}
		if (tabItemAlternative != null && !tabItemAlternative.isDisposed()) {
			tabItemAlternative.setImage(image);
		}
		if (tabItemClassic != null && !tabItemClassic.isDisposed()) {
			tabItemClassic.setImage(image);
		}
	}
}
