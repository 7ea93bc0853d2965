package com.galretia.userinterface.uimain;

import org.eclipse.swt.widgets.Menu;

/**
 * Part of the main menu bar brought by a main pane (its own menus, added between View and Tools).
 */
public interface IMainMenuPart {

    /**
     * Add the menus of this part to the menu bar.
     *
     * @param bar the menu bar
     */
    void populateMenuPart(Menu bar);

    /**
     * Enable / disable the items of this part after a selection change.
     *
     * @param action state of the pane that has the selection
     */
    void selectionChange(AbstractActiveAction action);
}
