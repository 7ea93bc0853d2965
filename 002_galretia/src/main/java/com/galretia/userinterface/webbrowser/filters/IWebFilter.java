package com.galretia.userinterface.webbrowser.filters;

import com.galretia.userinterface.webbrowser.WebBrowserUI;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;

/**
 * Filter plugged into a web browser tab (class named by the "filter&lt;N&gt;" parameter of the tab,
 * its parameter by "paramfilter&lt;N&gt;").
 * <p>
 * It is told about every navigation of the browser, and may stop it or add its own tool buttons.
 */
public interface IWebFilter {

    /**
     * Called when the tab is shown for the first time (or must be considered so again,
     * e.g. after a device change), so that the filter logs in again.
     *
     * @param first true for a first use
     */
    void setFirstUse(boolean first);

    /**
     * @param url an URL
     * @return true if this filter handles this URL
     */
    boolean isMatchURL(String url);

    /**
     * Called before the browser goes to an URL.
     *
     * @param parent the shell of the browser
     * @param url the URL the browser is going to
     * @return false to cancel the navigation
     */
    boolean executeBefore(Shell parent, String url);

    /**
     * Called once the browser has loaded an URL.
     *
     * @param parent the shell of the browser
     * @param url the URL loaded
     * @return false to stop the other filters
     */
    boolean executeAfter(Shell parent, String url);

    /**
     * Called when the title of the page changes.
     *
     * @param parent the shell of the browser
     * @param title the new title
     * @return true if the filter used the title
     */
    boolean titleChanged(Shell parent, String title);

    /**
     * @param browser the browser tab this filter belongs to
     */
    void setBrowserUI(WebBrowserUI browser);

    /**
     * @param param the parameter of this filter in the tab description
     */
    void setParam(String param);

    /**
     * Add the own tool buttons of this filter to the browser toolbar.
     *
     * @param toolBar the browser toolbar
     * @return true if items were added
     */
    boolean createToolbarItems(ToolBar toolBar);
}
