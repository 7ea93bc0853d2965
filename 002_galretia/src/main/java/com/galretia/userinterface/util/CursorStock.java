package com.galretia.userinterface.util;

import java.util.Hashtable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Shared system cursors, and a nestable busy cursor on shells.
 */
public final class CursorStock {

	private static final String WAITCOUNT = "CursorStock.WAITCOUNT";
	private static final String SAVEDCURSOR = "CursorStock.SAVEDCURSOR";

	private static Hashtable<Integer, Cursor> cursors = new Hashtable<Integer, Cursor>();

	private CursorStock() {
	}

	/**
	 * Get a system cursor (shared, must not be disposed).
	 * 
	 * @param display display
	 * @param cursorId SWT.CURSOR_xxx
	 * @return the cursor
	 */
	public static Cursor getCursor(Display display, int cursorId) {
		synchronized (cursors) {
			Cursor cursor = cursors.get(Integer.valueOf(cursorId));
			if (cursor == null || cursor.isDisposed()) {
				cursor = display.getSystemCursor(cursorId);
				cursors.put(Integer.valueOf(cursorId), cursor);
			}
			return cursor;
		}
	}

	/**
	 * Show the busy cursor on the shell; calls may be nested, each must be matched by stopWaitCursor.
	 * 
	 * @param shell the shell
	 */
	public static void startWaitCursor(Shell shell) {
		if (shell == null || shell.isDisposed()) {
			return;
		}
		Integer count = (Integer) shell.getData(WAITCOUNT);
		if (count == null || count.intValue() <= 0) {
			shell.setData(SAVEDCURSOR, shell.getCursor());
			shell.setCursor(getCursor(shell.getDisplay(), SWT.CURSOR_WAIT));
			count = Integer.valueOf(0);
		}
		shell.setData(WAITCOUNT, Integer.valueOf(count.intValue() + 1));
	}

	/**
	 * Remove the busy cursor once every startWaitCursor has been matched.
	 * 
	 * @param shell the shell
	 */
	public static void stopWaitCursor(Shell shell) {
		if (shell == null || shell.isDisposed()) {
			return;
		}
		Integer count = (Integer) shell.getData(WAITCOUNT);
		int value = (count == null) ? 0 : count.intValue() - 1;
		if (value <= 0) {
			Cursor saved = (Cursor) shell.getData(SAVEDCURSOR);
			if (saved != null && saved.isDisposed()) {
				saved = null;
			}
			shell.setCursor(saved);
			shell.setData(SAVEDCURSOR, null);
			shell.setData(WAITCOUNT, null);
		} else {
			shell.setData(WAITCOUNT, Integer.valueOf(value));
		}
	}
}
