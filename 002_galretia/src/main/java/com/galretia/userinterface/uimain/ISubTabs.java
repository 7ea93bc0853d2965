package com.galretia.userinterface.uimain;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A main pane that holds other main panes as sub tabs (declared by the subtab elements of its main tab).
 */
public interface ISubTabs {

    /**
     * @param subTabs the sub tabs declared for this pane in the UI repository
     */
    void setSubTabs(Vector<MainTab> subTabs);

    /**
     * @return the menu parts of the sub tab panes
     */
    Vector<IMainMenuPart> getMenuParts();

    /**
     * @return the sub tab pane currently shown, or null
     */
    MainPane getCurrentEditor();

    /**
     * @param id a tab id
     * @return the sub tab pane with this id, or null
     */
    MainPane getEditorFromId(String id);

    /**
     * Show the sub tab with this id.
     *
     * @param id the tab id
     * @param parameters parameters for the pane, may be null
     * @return true if the sub tab was found
     */
    boolean switchTab(String id, Hashtable<String, String> parameters);
}
