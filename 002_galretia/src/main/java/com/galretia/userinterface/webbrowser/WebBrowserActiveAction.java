package com.galretia.userinterface.webbrowser;

import com.galretia.userinterface.uimain.AbstractActiveAction;
import com.galretia.userinterface.uimain.MainPane;

/**
 * Web browser action manager: only the refresh command of the browser is enabled.
 */
public final class WebBrowserActiveAction extends AbstractActiveAction {

    /**
     * Constructor.
     * @param aMainPane The web browser pane
     */
    public WebBrowserActiveAction(MainPane aMainPane) {
        super(aMainPane);
    }

}
