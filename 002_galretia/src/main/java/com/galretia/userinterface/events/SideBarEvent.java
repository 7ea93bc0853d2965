package com.galretia.userinterface.events;

import com.galretia.userinterface.uimain.MainPane;
import com.galretia.userinterface.util.SideTab;
import com.galretia.userinterface.util.SideTabItem;

import java.util.EventObject;
import java.util.Vector;

/**
 * Event sent by a side tab. The source is the pane owning the side tab.
 * Types: 2 side tab hidden, 3 side tab shown, 5 item expanded, 6 item collapsed,
 * 7 item got the focus, 8 item lost the focus.
 */
public class SideBarEvent extends EventObject {

	private static final long serialVersionUID = -2203985630153315867L;

	/** The side tab was hidden */
	public static final int SIDETABHIDDEN = 2;
	/** The side tab was shown */
	public static final int SIDETABSHOWN = 3;
	/** An item was expanded */
	public static final int ITEMEXPANDED = 5;
	/** An item was collapsed */
	public static final int ITEMCOLLAPSED = 6;
	/** An item got the focus */
	public static final int ITEMFOCUSGAINED = 7;
	/** An item lost the focus */
	public static final int ITEMFOCUSLOST = 8;

	private int type;
	private SideTabItem item = null;

	public SideBarEvent(Object source, int type) {
		super(source);
		this.type = type;
	}

	public SideBarEvent(MainPane source, SideTabItem item, int type) {
		super(source);
		this.item = item;
		this.type = type;
	}

	public int getType() {
		return type;
	}

	/**
	 * @return the item concerned, or null for side tab events
	 */
	public SideTabItem getItem() {
		return item;
	}

	/**
	 * @return the position of the item in its side tab, or -1
	 */
	public int getIndex() {
		if (item == null || item.getSideTab() == null || item.getControl() == null) {
			return -1;
		}
		SideTab sideTab = item.getSideTab();
		return sideTab.indexOf(item.getControl());
	}

	/**
	 * Fire the event on each element of the listener list.
	 */
	public void fire(Vector<SideBarListener> listeners) {
		Vector<SideBarListener> copy = new Vector<SideBarListener>(listeners);
		for (int i = 0; i < copy.size(); i++) {
			SideBarListener listener = copy.elementAt(i);
			switch (type) {
			case SIDETABHIDDEN:
				listener.sideTabHidden(this);
				break;
			case SIDETABSHOWN:
				listener.sideTabShown(this);
				break;
			case ITEMEXPANDED:
			case ITEMFOCUSGAINED:
				listener.itemReceiveFocus(this);
				break;
			case ITEMCOLLAPSED:
			case ITEMFOCUSLOST:
				listener.itemLooseFocus(this);
				break;
			default:
				break;
			}
		}
	}
}
