package com.galretia.userinterface.util;

import org.eclipse.swt.SWT;

/**
 * Keyboard accelerators and common sizes of the user interface.
 * Accelerator values follow UIUtil.isAccelerator: upper-case key code plus modifier bits.
 */
public final class UIConstant {

	/** Copy */
	public static final int ACCEL_COPY = SWT.MOD1 + 'C';
	/** Paste */
	public static final int ACCEL_PASTE = SWT.MOD1 + 'V';
	/** Delete */
	public static final int ACCEL_DEL = SWT.DEL;
	/** Select all */
	public static final int ACCEL_SELECTALL = SWT.MOD1 + 'A';
	/** Search */
	public static final int ACCEL_SEARCH = SWT.MOD1 + 'F';
	/** Refresh */
	public static final int ACCEL_REFRESH = SWT.F5;
	/** Help */
	public static final int ACCEL_HELP = SWT.F1;
	/** New wallet */
	public static final int ACCEL_NEW = SWT.MOD1 + 'N';
	/** Open wallet */
	public static final int ACCEL_OPEN = SWT.MOD1 + 'O';
	/** Save wallet */
	public static final int ACCEL_SAVE = SWT.MOD1 + 'S';
	/** Undo */
	public static final int ACCEL_UNDO = SWT.MOD1 + 'Z';
	/** Redo */
	public static final int ACCEL_REDO = SWT.MOD1 + 'Y';
	/** Device manager */
	public static final int ACCEL_DEVMAN = SWT.MOD1 + 'D';
	/** Password manager */
	public static final int ACCEL_PASMAN = SWT.MOD1 + 'P';

	/** Switch to the tab 1..9 */
	public static final int[] ACCELS_NUMBER = {
		SWT.MOD1 + '1', SWT.MOD1 + '2', SWT.MOD1 + '3', SWT.MOD1 + '4', SWT.MOD1 + '5',
		SWT.MOD1 + '6', SWT.MOD1 + '7', SWT.MOD1 + '8', SWT.MOD1 + '9' };

	/** Height (points) of the small fonts (notes, links) */
	public static final int SMALLFONTHEIGHT = 7;

	private UIConstant() {
	}
}
