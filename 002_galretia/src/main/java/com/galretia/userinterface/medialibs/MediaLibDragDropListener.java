package com.galretia.userinterface.medialibs;

import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.DropTargetListener;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.widgets.Control;

/**
 * Drag and drop listener shared by all the drag sources and drop targets of a media
 * library pane. As a drag source listener it remembers the control a drag started
 * from, so that a drop can tell a drag inside the program from files coming from
 * outside. As a drop target listener it accepts files only, with an operation
 * allowed by the target, and hands the drop to the media library pane.
 */
public final class MediaLibDragDropListener implements DropTargetListener, DragSourceListener {

	/** The media library pane */
	private MediaLibUI mediaLibUI;

	/** Control the current drag started from, null when the drag comes from outside */
	private Control dragSourceControl = null;

	/**
	 * @param mediaLibUI the media library pane receiving the drops
	 */
	public MediaLibDragDropListener(MediaLibUI mediaLibUI) {
		this.mediaLibUI = mediaLibUI;
	}

	/**
	 * @return the control the current drag started from in this pane, null if the
	 *         dragged files come from outside
	 */
	public Control getDragSourceControl() {
		return dragSourceControl;
	}

	/**
	 * Forget the current drag (it was refused by its source).
	 */
	public void cancelCurrentDrag() {
		dragSourceControl = null;
	}

	// ------------------------------------------------------------------
	// Drag source

	/**
	 * {@inheritDoc}
	 */
	public void dragStart(DragSourceEvent event) {
		dragSourceControl = ((DragSource) event.widget).getControl();
	}

	/**
	 * The data is set by the listener of each source.
	 */
	public void dragSetData(DragSourceEvent event) {
	}

	/**
	 * {@inheritDoc}
	 */
	public void dragFinished(DragSourceEvent event) {
		dragSourceControl = null;
	}

	// ------------------------------------------------------------------
	// Drop target

	/**
	 * {@inheritDoc}
	 */
	public void dragEnter(DropTargetEvent event) {
		chooseOperation(event);
	}

	/**
	 * {@inheritDoc}
	 */
	public void dragLeave(DropTargetEvent event) {
	}

	/**
	 * {@inheritDoc}
	 */
	public void dragOperationChanged(DropTargetEvent event) {
		chooseOperation(event);
	}

	/**
	 * {@inheritDoc}
	 */
	public void dragOver(DropTargetEvent event) {
		chooseOperation(event);
	}

	/**
	 * {@inheritDoc}
	 */
	public void drop(DropTargetEvent event) {
		if (FileTransfer.getInstance().isSupportedType(event.currentDataType)) {
			// Files coming from outside are added to the library after confirmation
			mediaLibUI.dropFiles(event, dragSourceControl == null, false);
		}
		dragSourceControl = null;
	}

	/**
	 * {@inheritDoc}
	 */
	public void dropAccept(DropTargetEvent event) {
	}

	/**
	 * Accept files only, with an operation both offered by the source and allowed by
	 * the target. Link is preferred: on a playlist it adds the files to the playlist
	 * under the cursor; then move (add to the library), then copy.
	 * 
	 * @param event the drag event
	 */
	private void chooseOperation(DropTargetEvent event) {
		if (!FileTransfer.getInstance().isSupportedType(event.currentDataType)) {
			event.detail = DND.DROP_NONE;
			return;
		}
		int allowed = event.operations & ((DropTarget) event.widget).getStyle();
		if ((allowed & DND.DROP_LINK) != 0) {
			event.detail = DND.DROP_LINK;
		}
		else if ((allowed & DND.DROP_MOVE) != 0) {
			event.detail = DND.DROP_MOVE;
		}
		else if ((allowed & DND.DROP_COPY) != 0) {
			event.detail = DND.DROP_COPY;
		}
		else {
			event.detail = DND.DROP_NONE;
		}
	}
}
