package com.galretia.userinterface.uimain;

/**
 * State of a pane that can synchronize its selection.
 */
public interface ISyncActiveAction {

    boolean isSyncEnabled();
}
