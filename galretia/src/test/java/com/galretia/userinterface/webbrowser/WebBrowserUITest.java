package com.galretia.userinterface.webbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.eclipse.swt.browser.Browser;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.galretia.testutil.OnlineWindow;

/** The "My Kapsys" web tab of the Kapsys main window, its page on the test's server standing in for the vendor's. */
public class WebBrowserUITest {

    private OnlineWindow window;

    @Before
    public void openWindow() throws Exception {
        window = new OnlineWindow("MYKAPSYS", "WALLET");
    }

    @After
    public void closeWindow() {
        window.close();
    }

    @Test
    public void theWebTabOpensItsStartPage() {
        window.serve("/kapsys/mykapsys/", "text/html",
                "<html><head><title>My Kapsys</title></head><body><p>Welcome to your player</p></body></html>");
        // the first tab, shown at start
        WebBrowserUI web = (WebBrowserUI) window.editor.getEditorFromId("MYKAPSYS");
        assertEquals(web, window.editor.getCurrentEditor());
        final Browser browser = web.getBrowser();
        assertTrue(window.dispatchUntil(new OnlineWindow.Condition() {
            public boolean met() {
                return browser.getText().contains("Welcome to your player");
            }
        }, 30000L));
        assertTrue(browser.getUrl(), browser.getUrl().startsWith(window.base + "/kapsys/mykapsys/"));
    }
}
