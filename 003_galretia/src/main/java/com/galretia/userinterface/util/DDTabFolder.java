/*
 * Keeps one tab widget at a time: a classic TabFolder when tabStyle is 0 or less, a skinned
 * CTabFolderBG when it is above 0. Selection, listeners and lookups are routed to whichever widget
 * exists. The items list lines up with the widget's tabs by position, so an index from either
 * widget maps straight into it. createTabFolder builds the widget and, when it replaces one, moves
 * the tab panes into the new folder before it disposes the old one.
 */
package com.galretia.userinterface.util;

import com.galretia.userinterface.uimain.UIRepository;

import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolderBG;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Widget;

/**
 * Wraps either a classic SWT TabFolder or a skinnable CTabFolderBG,
 * depending on the tab style.
 */
public final class DDTabFolder
{
	private TabFolder tabFolderClassic;
	private CTabFolderBG tabFolderAlternative;
	private int tabStyle = 0;
	/**
	 * Lines up by position with the widget's tabs: entry i is the tab at index i, which getTabItem
	 * and both selection listeners rely on.
	 */
	private Vector<DDTabItem> items = new Vector<DDTabItem>();
	private Composite parent;
	private int style;
	/**
	 * Holds the listeners given to addSelectionListener, so changeTabStyle can attach them again
	 * to a new folder; addListener alone does not record them.
	 */
	private Vector<SelectionListener> listeners = new Vector<SelectionListener>();	
	/**
	 * Position of the tab the internal listeners last saw selected; it starts at 0, so the first
	 * tab counts as selected until an event says otherwise.
	 */
	private int selectionIndex = 0;	
	/**
	 * Constructs a new instance of this class given its parent and a style
	 * value describing its behavior and appearance.
	 */
	public DDTabFolder(Composite parent, int style, int tabStyle)
	{
		this.parent = parent;
		this.tabStyle = tabStyle;
		this.style = style;
		createTabFolder();
	}

	private void createTabFolder()
	{
		// the panes of the tabs are children of the folder: keep them for the new folder
		Vector<Control> panes = new Vector<Control>();
		// Panes are gathered before the fields are cleared, because child controls would be
		// disposed along with the old folder.
		if (tabFolderClassic!=null)
			for (TabItem item : tabFolderClassic.getItems())
				if (item.getControl()!=null) panes.add(item.getControl());
		if (tabFolderAlternative!=null)
			for (CTabItem item : tabFolderAlternative.getItems())
				if (item.getControl()!=null) panes.add(item.getControl());
		// Null on the first call from the constructor, so in that case nothing is reparented or
		// disposed.
		Composite oldFolder = (tabFolderClassic!=null) ? tabFolderClassic : tabFolderAlternative;
		tabFolderClassic = null;
		tabFolderAlternative = null;
		if (tabStyle>0)
		{
			// Style 4 gets a flat folder and, further down, a tab height of 0; every other skinned
			// style gets a border.
			int flags = (tabStyle==4 ? SWT.FLAT : SWT.BORDER);
			tabFolderAlternative = new CTabFolderBG(parent, style|flags);
			tabFolderAlternative.addSelectionListener(new SelectionAdapter()
			{
				@Override
				public void widgetSelected(SelectionEvent event)
				{
					// i is negative when the event's item is not a tab of this folder, and the
					// event is then ignored.
					int i = tabFolderAlternative.indexOf((CTabItem) event.item);
					if (i<0) return;
					if (selectionIndex!=i)
					{
						// unselect the previous tab
						items.get(selectionIndex).updateTabTitleAndIcon(false);
						// select the new tab
						items.get(i).updateTabTitleAndIcon(false);
						selectionIndex = i;
					}
				}
			});
			if (tabStyle==2)
				tabFolderAlternative.setSimple(false);
			if (tabStyle==4)
			{
				tabFolderAlternative.setSimple(true);
				tabFolderAlternative.setTabHeight(0);
			}
			// Inside this block, style names the skin style rather than the field. The
			// selected-tab colours and gradient come from "main.selectedtab" and the body gradient
			// from "main"; each one is skipped when it is absent.
			Skinner.SkinStyle style = Skinner.getInstance().getStyleFromId("main.selectedtab");
			if (style!=null)
			{
				if (style.getForegroundColor()!=null)
					tabFolderAlternative.setSelectionForeground(style.getForegroundColor());
				if (style.getBackgroundColor()!=null)
					tabFolderAlternative.setSelectionBackground(style.getBackgroundColor());
				String gradientId = style.getGradientId();
				if (gradientId!=null)
				{
					Gradient gradient = UIRepository.getInstance().getGradients().get(gradientId);
					if (gradient!=null)
						gradient.drawTo(tabFolderAlternative, true);
				}
			}
			style = Skinner.getInstance().getStyleFromId("main");
			if (style!=null)
			{
				String gradientId = style.getGradientId();
				if (gradientId!=null)
				{
					Gradient gradient = UIRepository.getInstance().getGradients().get(gradientId);
					if (gradient!=null)
						gradient.drawTo(tabFolderAlternative, false);
				}
			}
		}
		else
		{
			tabFolderClassic = new TabFolder(parent, style);
			Skinner.getInstance().skinThis(null, tabFolderClassic);
			tabFolderClassic.addSelectionListener(new SelectionAdapter()
			{
				@Override
				public void widgetSelected(SelectionEvent event)
				{
					int i = tabFolderClassic.indexOf((TabItem) event.item);
					if (i<0) return;
					if (selectionIndex!=i)
					{
						// unselect the previous tab
						items.get(selectionIndex).updateTabTitleAndIcon(false);
						// select the new tab
						items.get(i).updateTabTitleAndIcon(false);
						selectionIndex = i;
					}
				}
			});
		}
		// getComposite reads tabStyle, so tabStyle must already hold the new value before this
		// method runs, as it does in changeTabStyle.
		if (oldFolder!=null)
		{
			for (Control pane : panes)
				pane.setParent(getComposite());
			oldFolder.dispose();
		}
	}

	public TabFolder getTabFolderClassic()
	{
		return tabFolderClassic;
	}

	public CTabFolderBG getTabFolderAlternative()
	{
		return tabFolderAlternative;
	}

	public DDTabItem getItem(int i)
	{
		return items.get(i);
	}
	
	public Control getControl()
	{
		if (tabStyle>0)
		{
			return tabFolderAlternative;
		}
		else
		{
			return tabFolderClassic;
		}
	}

	public Composite getComposite()
	{
		if (tabStyle>0)
		{
			return tabFolderAlternative;
		}
		else
		{
			return tabFolderClassic;
		}
	}
	
	/**
	 * Attaches the listener straight to the current widget without recording it, so it is lost if
	 * the folder is rebuilt.
	 */
	public void addListener(SelectionListener listener)
	{
		if (tabStyle>0)
			tabFolderAlternative.addSelectionListener(listener);
		else
			tabFolderClassic.addSelectionListener(listener);		
	}
	
	public void addSelectionListener(SelectionListener listener)
	{
		listeners.add(listener);
		addListener(listener);
	}

	public int indexOf(DDTabItem _tabItem)
	{
		return items.indexOf(_tabItem);
	}
	
	public void setSelection(int i)
	{
		if (tabStyle>0)
			tabFolderAlternative.setSelection(i);
		else
			tabFolderClassic.setSelection(i);
	}

	public int getSelectionIndex()
	{
		if (tabStyle>0)
			return tabFolderAlternative.getSelectionIndex();
		else
			return tabFolderClassic.getSelectionIndex();
	}

	/**
	 * Returns null when the widget is not a tab of the current folder.
	 */
	public DDTabItem getTabItem(Widget widget)
	{
		int i = -1;
		if (tabStyle>0 && widget instanceof CTabItem)
		{
			CTabItem tabItemSkin = (CTabItem) widget;
			i = tabFolderAlternative.indexOf(tabItemSkin);			
		}
		else if (widget instanceof TabItem)
		{
			TabItem tabItemClassic = (TabItem) widget;
			i = tabFolderClassic.indexOf(tabItemClassic);			
		}
		if (i>-1)
			return items.get(i);
		return null;
	}

	public void changeTabStyle(int _tabStyle)
	{
		// For example, going from 0 to 2 rebuilds the folder, while going from 2 to 4 only
		// restyles it in the else branch.
		if (tabStyle == _tabStyle) return;	
		// If the tabs had icons
		if (tabStyle == 3)
		{
			for(DDTabItem item : items) {
				item.getImage().dispose();
				item.setImage(null);
			}
		}	
		// Check if we need to recreate TabFolder (SWT to SKIN or SKIN to SWT)
		if (tabStyle==0 || _tabStyle==0)
		{
			// Recreate the tabfolder
			int selectionIndex = getSelectionIndex();
			// Set before createTabFolder, which picks the widget type from tabStyle.
			tabStyle = _tabStyle;
			createTabFolder();
			// Put back listeners
			for(SelectionListener listener : listeners) {
				addListener(listener);
			}
			// Put back items
			for(DDTabItem item : items) {
				item.changeTabStyle();
			}
			// Put back the previous selection position
			setSelection(selectionIndex);
		}
		else // SKIN to SKIN
		{
			if (_tabStyle == 2)
				tabFolderAlternative.setSimple(false);
			else
			if (_tabStyle == 3 || _tabStyle == 1 || _tabStyle == 4)
				tabFolderAlternative.setSimple(true);
			// SWT.DEFAULT brings back the computed tab height after style 4 had set it to 0.
			tabFolderAlternative.setTabHeight(_tabStyle == 4 ? 0 : SWT.DEFAULT);

			for(DDTabItem item : items) {
				item.updateTabTitleAndIcon(false);
			}
		}
		tabStyle = _tabStyle;
	}

	/**
	 * Adds a tab item in the DDTabItem container 
	 * @param _tabItem  Tab to be inserted
	 */
	public void addTab(DDTabItem _tabItem)
	{
		// Inserts the item at its own index, so that index must be between 0 and the current size;
		// otherwise Vector.add throws.
		items.add(_tabItem.getIndex(), _tabItem);
	}

	public int getTabStyle()
	{
		return tabStyle;
	}
}
