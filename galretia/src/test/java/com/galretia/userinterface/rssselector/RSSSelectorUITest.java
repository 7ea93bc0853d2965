package com.galretia.userinterface.rssselector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Iterator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.galretia.testutil.OnlineWindow;
import com.galretia.userinterface.models.FlowProperties;

/** The RSS news tab of the Kapsys main window, with the shipped catalogue whose feeds the test's server serves. */
public class RSSSelectorUITest {

    private OnlineWindow window;

    @Before
    public void openWindow() throws Exception {
        window = new OnlineWindow("WALLET", "RSS");
    }

    @After
    public void closeWindow() {
        window.close();
    }

    @Test
    public void theNewsTabListsAFeedByItsChannelTitleAndAddsItToTheWallet() {
        window.serve("/rss/headlines.xml", "application/rss+xml",
                OnlineWindow.feed("Top Stories Served", "Rain today", "/rss/1.html"));
        window.editor.switchTab("RSS", null);
        RSSSelector selector = ((RSSSelectorUI) window.editor.getEditorFromId("RSS")).getRSSSelector();
        selector.selectCategories(new String[] { "News" });
        final Table list = selector.getRssList();
        assertEquals(1, list.getItemCount());
        assertTrue(list.getItem(0).getText(0), window.dispatchUntil(new OnlineWindow.Condition() {
            public boolean met() {
                return list.getItem(0).getText(0).equals("Top Stories Served");
            }
        }, 20000L));

        list.setSelection(0);
        list.notifyListeners(SWT.Selection, new Event());
        Menu menu = list.getMenu();
        menu.notifyListeners(SWT.Show, new Event());
        MenuItem addToWallet = menu.getItems()[0];
        assertTrue(addToWallet.isEnabled());
        addToWallet.notifyListeners(SWT.Selection, new Event());

        Iterator<FlowProperties> flows = window.editor.getWalletEditor().getWalletModel().getFlowIterator();
        FlowProperties flow = flows.next();
        assertEquals("7", flow.getFlowRef().getId());
        assertEquals(window.base + "/rss/headlines.xml", flow.getFlowRef().getParameter());
        assertEquals("Top Stories Served", flow.getName());
        assertFalse(flows.hasNext());
    }
}
