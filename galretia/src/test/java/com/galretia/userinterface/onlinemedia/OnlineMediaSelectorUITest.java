package com.galretia.userinterface.onlinemedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.ExpandBar;
import org.eclipse.swt.widgets.ExpandItem;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.galretia.testutil.OnlineWindow;
import com.galretia.userinterface.podcastselector.PodcastSelectorUI;
import com.galretia.userinterface.walleteditor.WalletEditorUI;
import com.galretia.utils.LocaleMessageManager;

/**
 * An online media tab holding a web page, the wallet and the podcast directory as sub-tabs (a main window
 * description may group them so; the shipped ones show them as tabs of their own).
 */
public class OnlineMediaSelectorUITest {

    private OnlineWindow window;

    @Before
    public void openWindow() throws Exception {
        window = new OnlineWindow(new String[0],
                "<maintab id=\"ONLINE\" title=\"$ui.PodcastsTab\" class=\"com.galretia.userinterface.onlinemedia.OnlineMediaSelectorUI\">"
                + "<subtab id=\"HELP\" title=\"$ui.SupportTab\" class=\"com.galretia.userinterface.webbrowser.WebBrowserUI\">"
                + "<param name=\"startURL\" value=\"http://www.vendor.example/help/\"/></subtab>"
                + "<subtab id=\"WALLET\" title=\"$ui.WalletTab\" class=\"com.galretia.userinterface.walleteditor.WalletEditorUI\"/>"
                + "<subtab id=\"PODCASTS\" title=\"$ui.PodcastsTab\" class=\"com.galretia.userinterface.podcastselector.PodcastSelectorUI\"/>"
                + "</maintab>");
    }

    @After
    public void closeWindow() {
        window.close();
    }

    @Test
    public void theSideItemsOfTheSubTabsCarryTheirTitlesAndSwitchToThem() {
        assertTrue(window.editor.getWalletEditor() instanceof WalletEditorUI);
        ExpandBar side = OnlineWindow.find(window.shell, ExpandBar.class).get(0);
        List<String> titles = new ArrayList<String>();
        for (ExpandItem item : side.getItems()) {
            titles.add(item.getText());
        }
        // the web page has no side item
        LocaleMessageManager messages = LocaleMessageManager.getInstance();
        assertEquals(Arrays.asList(messages.getMessage("$ui.WalletTab"), messages.getMessage("$ui.PodcastsTab")), titles);

        Event expand = new Event();
        expand.item = side.getItem(1);
        side.notifyListeners(SWT.Expand, expand);
        assertTrue(window.editor.getCurrentEditor() instanceof PodcastSelectorUI);

        window.editor.switchTab("WALLET", null);
        assertSame(window.editor.getWalletEditor(), window.editor.getCurrentEditor());
    }
}
