package com.galretia.userinterface.uimain;

import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.widgets.Control;

/**
 * A main pane that accepts files dropped on it (and can be a drag source).
 */
public interface Dropable {

    DragSource createDragSource(Control control, int style);

    DropTarget createDropTarget(Control control, int style);

    /**
     * Files were dropped on the main window.
     *
     * @param event the drop event (its data is the list of files)
     * @param addToPlaylist first option of the drop
     * @param addAsAlbum second option of the drop
     */
    void dropFiles(DropTargetEvent event, boolean addToPlaylist, boolean addAsAlbum);
}
