package com.galretia.userinterface.util;

import com.galretia.userinterface.events.SideBarEvent;
import com.galretia.userinterface.events.SideBarListener;

import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.DragDetectEvent;
import org.eclipse.swt.events.DragDetectListener;
import org.eclipse.swt.events.ExpandAdapter;
import org.eclipse.swt.events.ExpandEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.ExpandBar;
import org.eclipse.swt.widgets.ExpandItem;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * Composite with an optional top area above an ExpandBar. The heights of the expanded items are
 * computed by resize so that together they fill the available height.
 */
public final class SideTab extends Composite
{
	/**
	 * Data key for the item's height as an Integer. It is set when the item is added or when the
	 * item is dragged to a new size.
	 */
	private static final String FIXEDHEIGHT = "FIXEDHEIGHT";
	/**
	 * Data key marking items that were given a fixed height when added. These items cannot be
	 * dragged and never receive the leftover space.
	 */
	private static final String NORESIZE = "NORESIZE";
	private ExpandBar expandBar;
	private Composite topComposite;
	private boolean topCompositeVisible = false;
	private ExpandItem itemSelected = null;
	private int startY  = -1;
	private int sizeY = -1;
	private boolean dragging = false;
	private boolean multiExpand = false;
	private Vector<SideBarListener> eventSideBarListeners = new Vector<SideBarListener>();	
	private int lastHeight;
	private Vector<SideTabItem> tabItems = new Vector<SideTabItem>();
	private SideTabItem topTabItem; 
	
	public SideTab(Composite parent, int style, String skinID)
	{
		super(parent, style);
		Skinner.getInstance().skinThis(skinID, this);
		// The expand mode is chosen once, here, and decides which set of listeners is installed.
		if ((style & SWT.MULTI)==SWT.MULTI) multiExpand = true;
		setLayout(new FormLayout());
		addControlListener(new ControlAdapter()
		{
			public void controlResized(ControlEvent e)
			{
				SideTab.this.controlResized(e);
			}
		});
		// create a invisible composite on top
		int style0 = Skinner.getInstance().getStyleBits(".topitem", this, SWT.BORDER);
		topComposite = new Composite(SideTab.this, style0);
		Skinner.getInstance().skinThis(".topitem", topComposite);
		topComposite.pack(true);
		FormData dataHeader = new FormData();
		dataHeader.top = new FormAttachment(0,0);
		dataHeader.left = new FormAttachment(0,0);
		dataHeader.right = new FormAttachment(100,0);
		topComposite.setLayoutData(dataHeader);	
		// create expandBar
		expandBar = new ExpandBar(SideTab.this, SWT.NO_BACKGROUND );
		Skinner.getInstance().skinThis(null, expandBar);
		expandBar.setSpacing(0);
		FormData data1 = new FormData();
		data1.left = new FormAttachment(0,0);
		data1.right = new FormAttachment(100,0);
		data1.bottom = new FormAttachment(100,0);
		expandBar.setLayoutData(data1);
		// Stays hidden until the first item that is not a top item is added.
		expandBar.setVisible(false);
		// The top area ends where the bar begins. setTopItemVisible sets the bar's top attachment.
		dataHeader.bottom = new FormAttachment(expandBar,0);
		setTopItemVisible(false);
		if (multiExpand)
			addMultiListeners();
		else
			addMonoListeners();
	}

	public void setTopItemVisible(boolean _visible)
	{
		topComposite.setVisible(_visible);
		topCompositeVisible = _visible;
		if (_visible)
			((FormData)expandBar.getLayoutData()).top = new FormAttachment(topComposite,0); 
		else	
			((FormData)expandBar.getLayoutData()).top = new FormAttachment(0,0); 
		this.layout(false);
	}

	private void addMonoListeners()
	{
		expandBar.addExpandListener(new ExpandAdapter()
		{
			@Override
			public void itemCollapsed(ExpandEvent e)
			{
				final ExpandItem theItem = (ExpandItem)e.item;
				// In single mode a click never closes the open item: the collapse is refused and
				// the item is re-expanded after the event. Only expanding another item closes it.
				e.doit = false;
				expandBar.getDisplay().asyncExec(new Runnable()
				{
					public void run()
					{
						theItem.setExpanded(true);					
						theItem.getControl().setFocus();
					}
				});
			}

			@Override
			public void itemExpanded(ExpandEvent e)
			{
				// change item in single-selection mode
				ExpandItem[] items = expandBar.getItems();
				for (int i=0;i<items.length;i++)
				{
					if (items[i]!=e.item)
					{	
						items[i].setExpanded(false);
						// Fires a collapse event for every other item, including items that were
						// already collapsed.
						fireCollapseEvent(items[i]);
					}
				}
				final ExpandItem theItem = (ExpandItem)e.item;
				theItem.getControl().setFocus();
				expandBar.getDisplay().asyncExec(new Runnable()
				{
					public void run()
					{
						theItem.setExpanded(true);
						fireExpandEvent(theItem);
						theItem.getControl().setFocus();
					}
				});
				// Passing the event makes resize count e.item as the opposite of what getExpanded
				// reports during the event.
				resize(e);
			}
		});
	}

	private void addMultiListeners()
	{
		// collapse/expand item listeners
		expandBar.addExpandListener(new ExpandAdapter()
		{
			@Override
			public void itemCollapsed(ExpandEvent e)
			{
				final ExpandItem theItem = (ExpandItem)e.item;
				// A collapse is allowed only outside a drag and while at least one other expanded
				// item without NORESIZE remains. Otherwise it is undone, so one resizable item
				// always stays open.
				if (!dragging)
				{
					int itemAlive = 0;
					for(int i=0;i<expandBar.getItemCount();i++)
					{
						ExpandItem item = expandBar.getItem(i);
						if (item!=theItem && item.getExpanded() && item.getData(NORESIZE) == null)
						{
							itemAlive++;
						}
					}
					if (itemAlive>=1)
					{
						resize(e);
						fireCollapseEvent(theItem);
						return;
					}
				}
				e.doit = false;
				expandBar.getDisplay().asyncExec(new Runnable()
				{
					public void run() { theItem.setExpanded(true); }
				});
			}

			@Override
			public void itemExpanded(ExpandEvent e)
			{
				resize(e);
				fireExpandEvent((ExpandItem)e.item);
			}
		});

		final MouseMoveListener mouseDragListener =new MouseMoveListener()
		{
			public void mouseMove(MouseEvent e)
			{
				if (itemSelected!=null)
				{
					int size0 = ((Composite)itemSelected.getControl()).getClientArea().height; // real control sizeY
					if (itemSelected.getData(FIXEDHEIGHT)!=null)
						size0 = (Integer)(itemSelected.getData(FIXEDHEIGHT));
					// New height is the height at the start of the drag plus the upward movement.
					// Example: height 200, press at y 300, pointer at y 250 gives 250. Negative
					// values are clamped to 0. Storing the result as FIXEDHEIGHT makes resize
					// treat the item as fixed from then on.
					int saisie = sizeY + startY - e.y;
					if (saisie<0) saisie = 0;
					itemSelected.setData(FIXEDHEIGHT, saisie);
					resize(null);
				}
			}
		};

		// drag detect
		expandBar.addDragDetectListener(new DragDetectListener()
		{
			public void dragDetected(DragDetectEvent e)
			{
				// With a single item there is no neighbour to trade height with.
				if (expandBar.getItemCount()==1) return;
				ExpandItem startItem = null;
				int posY0 = 0;
				int posY1 = 0;
				int count = 0;
				// Walks the items downward, adding header, spacing and expanded height to find the
				// item under the press. The first item never starts a drag. count becomes non-zero
				// only if an expanded resizable item lies above the pressed one.
				for(int i=0; i<expandBar.getItems().length && startItem==null; i++)
				{
					ExpandItem item = expandBar.getItem(i);
					// compute posY0 = y max position in the headers band
					// compute posY1 = y max position including header,spacing and top client area
					posY1 = posY0 + item.getHeaderHeight()+expandBar.getSpacing();
					if (item.getExpanded())
					{
						posY1 += item.getHeight();
						if (i>0 && e.y>=posY0 && e.y<posY1)
						{
							startItem = item;
							itemSelected = expandBar.getItem(i);
							sizeY = itemSelected.getHeight();
						}
						else if (item.getData(NORESIZE)==null)
							count |= 1;
					}
					startY = e.y;
					posY0 = posY1;
				}
				if (startItem==null) 
				{
					itemSelected = null;
					startY = sizeY = -1;
					return;
				}			
				if(startItem.getData(NORESIZE)!=null) return; 
				if (count!=0)
				{
					// The move listener is attached only for the duration of a drag and is removed
					// again on mouse up.
					dragging = true;
					expandBar.addMouseMoveListener(mouseDragListener);
				}
			}
		});

		// mouse move release listener
		expandBar.addMouseListener(new MouseAdapter()
		{            			
			@Override
			public void mouseUp(MouseEvent e)
			{
				if (dragging)
				{
					expandBar.removeMouseMoveListener(mouseDragListener);
					dragging = false;
				}
			}
		});
	}

	private void fireExpandEvent(ExpandItem expandItem)
	{
		// tabItems and the bar's items share indexes, since the top item is in neither list.
		int i = expandBar.indexOf(expandItem);
		if (i>-1)
		{
			SideTabItem item = tabItems.get(i);
			fireSideBarEvent(new SideBarEvent(item.getMainPaneUI(), item, 5));
		}
	}

	private void fireCollapseEvent(ExpandItem expandItem)
	{
		int i = expandBar.indexOf(expandItem);
		if (i>-1)
		{
			SideTabItem item = tabItems.get(i);
			fireSideBarEvent(new SideBarEvent(item.getMainPaneUI(), item, 6));
		}
	}

	/**
	 * Adds a new item to the sidebar.
	 */
	public void addItem(final SideTabItem _tabItem, String title, Image image, int fixedHeight)
	{
		// The top item gets no ExpandItem. It is kept only so that changeLanguage and updateAll
		// reach it.
		if (_tabItem.isTopItem())
		{
			topTabItem = _tabItem;
			topComposite.pack();
			return;
		}
		expandBar.setVisible(true);
		tabItems.add(_tabItem);
		final Control control = _tabItem.getControl();
		// Appended at the end, matching tabItems.add above.
		final ExpandItem item = new ExpandItem(expandBar, 0, expandBar.getItemCount());
		item.setText(title);
		item.setControl(control);
		// GTK draws the lists of a control shown by expanding its item only once it is sized again: size it
		// again once it is drawn
		control.addListener(SWT.Show, new Listener()
		{
			public void handleEvent(Event e)
			{
				control.addListener(SWT.Paint, new Listener()
				{
					public void handleEvent(Event e)
					{
						// The listener removes itself, so the size nudge runs once for each time
						// the control is shown.
						control.removeListener(SWT.Paint, this);
						getDisplay().asyncExec(new Runnable()
						{
							public void run()
							{
								// The nudge runs later, by which time the control may already have
								// been disposed.
								if (control.isDisposed()) return;
								Rectangle r = control.getBounds();
								control.setSize(r.width, r.height + 1);
								control.setSize(r.width, r.height);
							}
						});
					}
				});
			}
		});
		// A value of 0 or less means the item shares the free space instead of having a fixed
		// height.
		if (fixedHeight > 0)
		{
			item.setData(FIXEDHEIGHT, Integer.valueOf(fixedHeight));
			item.setData(NORESIZE, Boolean.valueOf(true));
		}
		if (image!=null) item.setImage(image);
		// In multi mode every new item opens. In single mode only the first item opens.
		if (multiExpand)
		{
			if (itemSelected == null) itemSelected = item;
			item.setExpanded(true);
		}
		else
		{
			if (itemSelected == null)
			{
				itemSelected = item;
				item.setExpanded(true);
			}
			else
				item.setExpanded(false);
		}
		resize(null);
	}

	/*
	 * Returns the control of the item at the given index,
	 * or null if index is out of range.
	 */
	public Control getControl(int index)
	{
		if (index<0 || index>=expandBar.getItemCount()) return null;
		return expandBar.getItem(index).getControl();
	}

	/*
	 * Removes the element at the specified item position.
	 */
	public void removeControl(int index)
	{
		if (index<0 || index>=expandBar.getItemCount()) return;
		expandBar.getItem(index).dispose();
		tabItems.remove(index);
		resize(null);
	}

	/*
	 * Returns the expand state of the given item by index,
	 * or false if index is out of range.
	 */
	public boolean isExpanded(int index)
	{
		if (index<0 || index>=expandBar.getItemCount()) return false;
		return expandBar.getItem(index).getExpanded();
	}

	/*
	 * Returns the number of items.
	 */
	public int getItemCount()
	{
		return expandBar.getItemCount();
	}
	
	/*
	 * Sets the expand state of the given item by index.
	 * If not mutli-expand, other items are collapsed.
	 */
	public void setExpanded(int index, boolean value)
	{
		if (index<0 || index>=expandBar.getItemCount()) return;
		for (int i=0; i<expandBar.getItemCount(); i++)
		{
			if (i==index)
				expandBar.getItem(i).setExpanded(value);
			else
			{
				// Collapsing an item in single mode leaves the other items as they are. No events
				// are fired from here.
				if (value && !multiExpand)
					expandBar.getItem(i).setExpanded(false);
			}
		}
		resize(null);
	}

	/*
	 * Sets the title of the given item by index (text displayed
	 * just above the control).
	 */
	public void setItemTitle(int index, String title)
	{
		if (index<0 || index>=expandBar.getItemCount()) return;
		expandBar.getItem(index).setText(title);
	}

	/*
	 * Sets the image of the given item by index.
	 */
	public void setItemImage(int index, Image image)
	{
		if (index<0 || index>=expandBar.getItemCount()) return;
		expandBar.getItem(index).setImage(image);
	}

	public Composite getParentForControls(boolean topArea)
	{
		if (topArea)
			return topComposite;
		else
			return expandBar;
	}

	/*
	 * Computes the remaining available height to draw the items.
	 */
	private int getExpandBarHeight()
	{
		int sizeY = getClientArea().height;
		if (topCompositeVisible)
		{
			Rectangle r = topComposite.getBounds();
			sizeY -= r.height;
		}
		return sizeY;
	}

	/*
	  * Called when the height of this widget has changed.
	  */
	private void controlResized(ControlEvent e)
	{
		int sizeY = getExpandBarHeight();
		// Skips the layout when the available height has not changed.
		if (lastHeight==sizeY) return;
		lastHeight = sizeY;
		resize(null);
	}

	/*
	 * Gives fixed-height items their height, then evenly distributes
	 * the remaining space over the other expanded items.
	 * Remaining space is computed from the difference between
	 * the height of this composite and the sum of the header height.
	 */
	private void resize(ExpandEvent e)
	{
		// Example: 400 px available, three items with 24 px headers and no spacing or border leave
		// 328 px. An expanded fixed item of 100 px leaves 228 px, shared as 114 px each by two
		// flexible items. An odd pixel goes to the last of them.
		int sizeY = getExpandBarHeight();

		// Remove headers height from real size
		if (expandBar.getItemCount() > 0)
		{
			sizeY -= expandBar.getBorderWidth();
			// Every header is assumed to be as tall as the first item's header.
			sizeY -= expandBar.getItemCount()*(expandBar.getItem(0).getHeaderHeight()+expandBar.getSpacing());
		}
		
		// count the expanded items, and those without a fixed height
		
		int countExpanded = 0; // total
		int countNoFixed = 0; // not fixed size
		int i;
		
		for(i=0; i<expandBar.getItemCount();i++)
		{
			boolean expanded = expandBar.getItem(i).getExpanded();
			if (e!=null && e.item==expandBar.getItem(i))
				expanded = !expanded;
			if (expanded)
			{
				if (expandBar.getItem(i).getData(FIXEDHEIGHT)==null) 
					countNoFixed++;
				countExpanded++;
			}
		}

		// For each fixed size item beginning from top
		for(i=0; i<expandBar.getItemCount();i++)
		{
			ExpandItem item = expandBar.getItem(i);
			if (item.getData(FIXEDHEIGHT)!=null)
			{
				boolean expanded = item.getExpanded();
				if (e!= null && e.item==item)
					expanded = !expanded;
				if (expanded)
				{
					// A fixed height is cut to the space that is left, so fixed items lower down
					// may receive 0.
					int itemH = Math.min(sizeY,((Integer)(item.getData(FIXEDHEIGHT))).intValue()); // get min(size0,allowedSize)
					if (sizeY-itemH<0)
						itemH = sizeY;  // SOLUTION pour accepter les tailles fixes > SideBar Size
					sizeY -= itemH;
					item.setHeight(itemH);
				}
			}
		}
		
		// When no flexible item is open, the leftover goes to the last open fixed item without
		// NORESIZE, that is, one that was sized by dragging. If there is none, the space stays
		// empty.
		if (countNoFixed == 0 && sizeY >0 ) // bas de l'accordeon, redistribution de ts le reste sur le dernier el fixe Visible !
		{
			ExpandItem lastFixedItem = null;
			for(i=0; i<expandBar.getItemCount();i++)
			{
				ExpandItem item = expandBar.getItem(i);
				if (item.getData(FIXEDHEIGHT)!=null)
				{
					if (item.getData(NORESIZE)!=null)
						continue;
					boolean expanded = item.getExpanded();
					if (e!= null && e.item==item)
						expanded = !expanded;
					if (expanded)
						lastFixedItem = item;
				}
			}
			if (lastFixedItem!=null)
			{
				int h = lastFixedItem.getHeight()+sizeY;
				int y=0;
				lastFixedItem.setHeight(h);
			}
		}
		else if (countNoFixed > 0) // share the remaining size among items without a fixed height
		{
			int avg = sizeY/countNoFixed; // space average
			int i0 = 0;
			for(i=0; i<expandBar.getItemCount();i++)
			{
				ExpandItem item = expandBar.getItem(i);
				if (item.getData(FIXEDHEIGHT)==null)
				{
					boolean expanded = item.getExpanded();
					if (e!= null && e.item==item)
						expanded = !expanded;
					if (expanded)
					{
						i0++;
						int h = avg;
						sizeY -= h;
						// The remainder of the integer division goes to the last flexible item.
						if (i0==countNoFixed && sizeY > 0)
						{
							h += sizeY; // donne restant à dernier element
							sizeY = 0;
						}
						item.setHeight(h);
					}
				}
			}
		}
	}

	/*
	 * Returns the index of the given control,
	 * or -1 if it is not found.
	 */
	public int indexOf(Control control)
	{
		for (int i=0; i<expandBar.getItemCount(); i++)
		{
			if (expandBar.getItem(i).getControl()==control)
				return i;
		}
		return -1;
	}
	/**
	 * Adds a SideBarListener 
	 */
	public void addSideBarListener(SideBarListener _sideBarListener)
	{
		if (_sideBarListener != null)
			eventSideBarListeners.add(_sideBarListener);
	}

	/**
	 * Fire a SideBarEvent to interested listeners 
	 */
	public void fireSideBarEvent(SideBarEvent _event)
	{
		_event.fire(eventSideBarListeners);
	}

	public void changeLanguage()
	{
		if (topTabItem!=null) topTabItem.changeLanguage();
		int index = 0;
		for (SideTabItem item : tabItems) {
			// The index follows the bar's order because the top item is not in tabItems.
			setItemTitle(index, item.getTitle());
			item.changeLanguage();
			index ++;
		}
	}

	public void updateAll()
	{
		if (topTabItem!=null) topTabItem.update();
		for (SideTabItem item : tabItems) {
			item.update();
		}
	}
}
