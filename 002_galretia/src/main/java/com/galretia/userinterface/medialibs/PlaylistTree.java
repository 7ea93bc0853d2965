package com.galretia.userinterface.medialibs;

import com.galretia.persistentmodel.medialibs.IPlaylistDirectory;
import com.galretia.userinterface.uimain.Dropable;
import com.galretia.userinterface.util.SideTab;
import com.galretia.userinterface.util.SideTabItem;
import com.galretia.userinterface.util.Skinner;
import com.galretia.userinterface.util.UIUtil;
import com.galretia.utils.LocaleMessageManager;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * Side tab item listing the playlists of a media library. Selecting a playlist shows
 * its medias in the library list; medias dropped on a playlist are added to it.
 * Playlists are kept by the library directory (virtual folders).
 */
public final class PlaylistTree extends SideTabItem {

	/** Icon of a playlist */
	private static final String ICONPLAYLIST = "16-playlist.png"; //$NON-NLS-1$
	/** Key of the playlist name stored in an item */
	private static final String DATAKEYNAME = "playlist"; //$NON-NLS-1$

	/** The list of playlists */
	private Table list;
	/** In-place editor used to rename a playlist */
	private TableEditor treeEditor;
	/** Drop target of the list (drops add medias to a playlist) */
	private DropTarget dropTarget;
	/** Context menu of the list */
	private Menu contextMenu;

	/**
	 * @param mediaLibUI the media library pane
	 * @param sideTab the side tab holding this item
	 */
	public PlaylistTree(MediaLibUI mediaLibUI, SideTab sideTab) {
		super(mediaLibUI, sideTab);
	}

	/**
	 * @return the media library pane
	 */
	private MediaLibUI getMediaLibUI() {
		return (MediaLibUI) getMainPaneUI();
	}

	/**
	 * @return the playlists of the library
	 */
	private IPlaylistDirectory getPlaylistDir() {
		return getMediaLibUI().getMediaLib().getPlaylistDir();
	}

	/**
	 * {@inheritDoc}
	 */
	public void createUI() {
		if (!(getControl() instanceof Composite)) {
			return;
		}
		Composite parent = getControl();
		parent.setLayout(new FormLayout());

		list = new Table(parent, SWT.SINGLE | SWT.V_SCROLL | SWT.FULL_SELECTION);
		Skinner.getInstance().skinThis(".list", list); //$NON-NLS-1$
		FormData data = new FormData();
		data.top = new FormAttachment(0);
		data.bottom = new FormAttachment(100);
		data.left = new FormAttachment(0);
		data.right = new FormAttachment(100);
		list.setLayoutData(data);
		list.setHeaderVisible(false);
		TableColumn column = new TableColumn(list, SWT.NONE);
		column.setMoveable(false);
		column.setResizable(false);

		treeEditor = new TableEditor(list);
		treeEditor.horizontalAlignment = SWT.LEFT;
		treeEditor.grabHorizontal = true;

		list.addControlListener(new ControlAdapter() {
			public void controlResized(ControlEvent e) {
				list.removeControlListener(this);
				sizeColumn();
				list.addControlListener(this);
			}
		});

		// Contextual menu: new, rename, delete
		contextMenu = new Menu(list.getShell(), SWT.POP_UP);
		contextMenu.addMenuListener(new MenuAdapter() {
			public void menuShown(MenuEvent e) {
				clearContextMenu();
				updateContextMenu();
			}
		});
		list.getShell().addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				contextMenu.setVisible(false);
			}
		});
		list.setMenu(contextMenu);

		// Medias dropped on a playlist are added to it
		if (getMainPaneUI() instanceof Dropable) {
			dropTarget = ((Dropable) getMainPaneUI()).createDropTarget(list, DND.DROP_LINK | DND.DROP_MOVE);
		}

		attachFocusListeners(list);
	}

	/**
	 * Fill the list with the playlists of the library.
	 */
	public void initPlaylistTree() {
		if (list == null || list.isDisposed()) {
			return;
		}
		list.removeAll();
		Vector<String> names = new Vector<String>(getPlaylistDir().getPlaylists());
		Collections.sort(names, new Comparator<String>() {
			public int compare(String s1, String s2) {
				return s1.compareToIgnoreCase(s2);
			}
		});
		for (String name : names) {
			TableItem item = new TableItem(list, SWT.NONE);
			item.setData(DATAKEYNAME, name);
			item.setImage(UIUtil.getIcon(list.getDisplay(), ICONPLAYLIST));
			setItemText(item);
		}
		sizeColumn();
	}

	/**
	 * Show the name and the number of medias of a playlist.
	 * 
	 * @param item the item of the playlist
	 */
	private void setItemText(TableItem item) {
		String name = (String) item.getData(DATAKEYNAME);
		int count = 0;
		Collection medias = getPlaylistDir().getMediasByPlaylist(name);
		if (medias != null) {
			count = medias.size();
		}
		item.setText(name + " (" + count + ")"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @param name a playlist name
	 * @return the item of the playlist, null if not listed
	 */
	private TableItem findItem(String name) {
		TableItem[] items = list.getItems();
		for (int i = 0; i < items.length; i++) {
			if (name.equals(items[i].getData(DATAKEYNAME))) {
				return items[i];
			}
		}
		return null;
	}

	/**
	 * Fill the column with the list width.
	 */
	private void sizeColumn() {
		TableColumn column = list.getColumn(0);
		column.pack();
		int width = list.getClientArea().width;
		if (column.getWidth() < width) {
			column.setWidth(width);
		}
	}

	/**
	 * Refresh the label (medias count) of a playlist.
	 * 
	 * @param name the playlist name
	 */
	public void updatePlaylistName(String name) {
		if (list == null || list.isDisposed() || name == null) {
			return;
		}
		TableItem item = findItem(name);
		if (item != null) {
			setItemText(item);
		}
		else {
			update();
		}
	}

	/**
	 * Select a playlist and show its medias.
	 * 
	 * @param name the playlist name
	 */
	public void selectPlaylist(String name) {
		TableItem item = findItem(name);
		if (item != null) {
			list.setSelection(item);
			getMediaLibUI().getMediaLib().fillMediaList();
		}
	}

	/**
	 * @return the name of the selected playlist, null if none
	 */
	public String getCurrentPlayList() {
		if (list == null || list.isDisposed() || list.getSelectionCount() != 1) {
			return null;
		}
		return (String) list.getSelection()[0].getData(DATAKEYNAME);
	}

	/**
	 * @param x horizontal display coordinate
	 * @param y vertical display coordinate
	 * @return the name of the playlist at this point, null if none
	 */
	public String getPlaylistName(int x, int y) {
		Point point = list.toControl(x, y);
		TableItem item = list.getItem(point);
		if (item == null) {
			return null;
		}
		return (String) item.getData(DATAKEYNAME);
	}

	/**
	 * Create a new playlist with a name not used yet, and select it.
	 */
	public void addNewPlaylist() {
		String base = LocaleMessageManager.getInstance().getMessage("$ui.NewPlaylistName"); //$NON-NLS-1$
		String name = base;
		int index = 2;
		while (getPlaylistDir().getPlaylists().contains(name)) {
			name = base + " " + index++; //$NON-NLS-1$
		}
		getPlaylistDir().addPlaylist(name);
		getPlaylistDir().save();
		initPlaylistTree();
		selectPlaylist(name);
	}

	/**
	 * Delete the selected playlists (the medias stay in the library).
	 */
	public void deleteSelectedPlaylists() {
		TableItem[] items = list.getSelection();
		if (items.length == 0) {
			return;
		}
		for (int i = 0; i < items.length; i++) {
			getPlaylistDir().removePlaylist((String) items[i].getData(DATAKEYNAME));
		}
		getPlaylistDir().save();
		initPlaylistTree();
		getMediaLibUI().getMediaLib().fillMediaList();
		getMediaLibUI().selectionChange();
	}

	/**
	 * Rename the selected playlist in place.
	 */
	public void rename() {
		if (list.getSelectionCount() != 1) {
			return;
		}
		final TableItem item = list.getSelection()[0];
		final String oldName = (String) item.getData(DATAKEYNAME);

		final Text text = new Text(list, SWT.SINGLE | SWT.BORDER);
		text.setText(oldName);
		text.selectAll();
		treeEditor.setEditor(text, item, 0);
		text.setFocus();

		// Enter validates, Escape cancels
		text.addTraverseListener(new TraverseListener() {
			public void keyTraversed(TraverseEvent e) {
				if (e.detail == SWT.TRAVERSE_RETURN) {
					e.doit = false;
					text.notifyListeners(SWT.FocusOut, new Event());
					list.setFocus();
				}
				else if (e.detail == SWT.TRAVERSE_ESCAPE) {
					e.doit = false;
					text.setText(oldName);
					text.notifyListeners(SWT.FocusOut, new Event());
					list.setFocus();
				}
			}
		});
		// Leaving the editor applies the new name
		text.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				String newName = text.getText().trim();
				text.dispose();
				treeEditor.setEditor(null);
				if (newName.length() > 0 && !newName.equals(oldName)
						&& !getPlaylistDir().getPlaylists().contains(newName)) {
					getPlaylistDir().renamePlaylist(oldName, newName);
					getPlaylistDir().save();
					initPlaylistTree();
					selectPlaylist(newName);
				}
			}
		});
	}

	/**
	 * Remove the items of the context menu.
	 */
	private void clearContextMenu() {
		if (contextMenu != null && !contextMenu.isDisposed()) {
			MenuItem[] items = contextMenu.getItems();
			for (int i = 0; i < items.length; i++) {
				items[i].dispose();
			}
		}
	}

	/**
	 * Fill the context menu.
	 */
	private void updateContextMenu() {
		MenuItem newItem = new MenuItem(contextMenu, SWT.PUSH);
		newItem.setText(UIUtil.stripAccel("$ui.New")); //$NON-NLS-1$
		newItem.setEnabled(isEnabled());
		newItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				addNewPlaylist();
				rename();
			}
		});

		if (list.getSelectionCount() > 0) {
			new MenuItem(contextMenu, SWT.SEPARATOR);

			MenuItem renameItem = new MenuItem(contextMenu, SWT.PUSH);
			renameItem.setText(UIUtil.stripAccel("$ui.RenameButton")); //$NON-NLS-1$
			renameItem.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					rename();
				}
			});

			MenuItem deleteItem = new MenuItem(contextMenu, SWT.PUSH);
			deleteItem.setText(UIUtil.stripAccel("$ui.Delete")); //$NON-NLS-1$
			deleteItem.setImage(UIUtil.getIcon(contextMenu.getDisplay(), "16-delete.png")); //$NON-NLS-1$
			deleteItem.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					deleteSelectedPlaylists();
				}
			});
		}
	}

	/**
	 * Deselect all playlists.
	 */
	public void deselectAll() {
		if (list != null && !list.isDisposed()) {
			list.deselectAll();
		}
	}

	/**
	 * @return the list of playlists
	 */
	public Table getList() {
		return list;
	}

	/**
	 * @return the in-place editor of the list
	 */
	public TableEditor getTreeEditor() {
		return treeEditor;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getTitle() {
		return LocaleMessageManager.getInstance().getMessage("$ui.Playlists"); //$NON-NLS-1$
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean hasFocus() {
		if (list != null && !list.isDisposed()) {
			return list.isFocusControl();
		}
		return false;
	}

	/**
	 * Refill the list, keeping the selected playlist.
	 */
	public void update() {
		if (list == null || list.isDisposed()) {
			return;
		}
		String current = getCurrentPlayList();
		initPlaylistTree();
		if (current != null) {
			TableItem item = findItem(current);
			if (item != null) {
				list.setSelection(item);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void changeLanguage() {
		update();
	}

	/**
	 * {@inheritDoc}
	 */
	public DropTarget getDropTarget() {
		return dropTarget;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isEnabled() {
		if (list != null && !list.isDisposed()) {
			return list.isEnabled();
		}
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setEnabled(boolean enable) {
		if (list != null && !list.isDisposed()) {
			list.setEnabled(enable);
		}
	}
}
