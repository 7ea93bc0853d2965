package com.galretia.userinterface.models.mainprogress;

import com.galretia.userinterface.uimain.MainEditorUI;

import org.eclipse.swt.widgets.Composite;

/**
 * A view of the job queue (MainProgress) in the queue window.
 */
public interface IMainProgressUI {

    /**
     * Build the view.
     * @param mainEditor the main window
     * @param parent where to build it
     */
    public void init(MainEditorUI mainEditor, Composite parent);

    /** Start following the queue. */
    public void registerListeners();

    /** Stop following the queue. */
    public void unregisterListeners();
}
