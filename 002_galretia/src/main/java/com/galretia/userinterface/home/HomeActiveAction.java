package com.galretia.userinterface.home;

import com.galretia.userinterface.uimain.AbstractActiveAction;
import com.galretia.userinterface.uimain.MainPane;

/**
 * A specialization of an ActiveAction. This one is used for the Home ui.
 *
 */
public class HomeActiveAction extends AbstractActiveAction
{

    /**
     * Action whose source tab is a home pane. HomeToolBarUI recognises home selections by this
     * type.
     */
    public HomeActiveAction(MainPane source)
    {
        super(source);
    }
}
