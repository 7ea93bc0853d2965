package com.galretia.userinterface.podcastselector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.DDCLabel;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.galretia.persistentmodel.PodcastDirectory;
import com.galretia.testutil.OnlineWindow;
import com.galretia.testutil.Widgets;
import com.galretia.userinterface.models.FlowProperties;
import com.galretia.utils.LocaleMessageManager;

/**
 * The podcast directory tab of the Kapsys main window, with the shipped catalogue whose feeds the test's
 * server serves.
 */
public class PodcastSelectorUITest {

    private static final long WAIT = 20000L;

    private static OnlineWindow window;
    private static PodcastSelectorUI podcastsUI;
    private static PodcastSelector selector;

    @BeforeClass
    public static void openWindow() throws Exception {
        window = new OnlineWindow("WALLET", "PODCASTS");
        window.serve("/podcasts/news/feed.xml", "application/rss+xml",
                OnlineWindow.feed("Morning Briefing", "Monday news", "/news/1.mp3", "Tuesday news", "/news/2.mp3"));
        window.serve("/podcasts/tech/feed.xml", "application/rss+xml",
                OnlineWindow.feed("Gadget Hour", "Players", "/tech/1.mp3"));
        window.serve("/page.html", "text/html", "<html><body>Not a feed</body></html>");
        window.serve("/opml/one.xml", "application/rss+xml", OnlineWindow.feed("One Served", "First", "/one/1.mp3"));
        window.serve("/opml/two.xml", "application/rss+xml", OnlineWindow.feed("Two Served", "Second", "/two/1.mp3"));
        window.editor.switchTab("PODCASTS", null);
        podcastsUI = (PodcastSelectorUI) window.editor.getEditorFromId("PODCASTS");
        selector = podcastsUI.getPodcastSelector();
    }

    @AfterClass
    public static void closeWindow() {
        if (window != null) {
            window.close();
        }
    }

    /** The titles of the rows of the podcast list (asking a row shows it, which loads its feed) */
    private static Set<String> rows() {
        Table list = selector.getPodcastList();
        Set<String> titles = new HashSet<String>();
        for (int i = 0; i < list.getItemCount(); i++) {
            titles.add(list.getItem(i).getText(0));
        }
        return titles;
    }

    private static boolean rowsAre(final String... titles) {
        return window.dispatchUntil(new OnlineWindow.Condition() {
            public boolean met() {
                return rows().equals(new HashSet<String>(Arrays.asList(titles)));
            }
        }, WAIT);
    }

    private static int row(String title) {
        Table list = selector.getPodcastList();
        for (int i = 0; i < list.getItemCount(); i++) {
            if (list.getItem(i).getText(0).equals(title)) {
                return i;
            }
        }
        return -1;
    }

    /** The context menu of the list as it shows */
    private static MenuItem[] contextMenu() {
        Menu menu = selector.getPodcastList().getMenu();
        menu.notifyListeners(SWT.Show, new Event());
        return menu.getItems();
    }

    private static ToolItem toolItem(String tipKey) {
        String tip = LocaleMessageManager.getInstance().getMessage(tipKey);
        for (ToolBar bar : OnlineWindow.find(window.shell, ToolBar.class)) {
            for (ToolItem item : bar.getItems()) {
                if (tip.equals(item.getToolTipText()) && bar.isVisible()) {
                    return item;
                }
            }
        }
        throw new AssertionError("no tool " + tipKey);
    }

    @Test
    public void theDirectoryListsChannelTitlesDetailsShowEpisodesAndAPodcastGoesToTheWallet() {
        selector.selectCategories(new String[] { "News" });
        // the category change clears the search text, whose refill of the list (dropping the selection) comes 1 s later
        window.dispatch(1500);
        assertTrue(rows().toString(), rowsAre("Morning Briefing", "Gadget Hour"));

        Table list = selector.getPodcastList();
        list.setSelection(row("Morning Briefing"));
        list.notifyListeners(SWT.Selection, new Event());
        MenuItem[] menu = contextMenu();
        MenuItem details = menu[2];
        assertTrue(details.isEnabled());
        final List<String> episodes = new ArrayList<String>();
        window.whenDialogOpens(new OnlineWindow.DialogAction() {
            public boolean handle(Shell dialog) {
                List<Table> tables = OnlineWindow.find(dialog, Table.class);
                if (tables.isEmpty()) {
                    return false;
                }
                for (int i = 0; i < tables.get(0).getItemCount(); i++) {
                    episodes.add(tables.get(0).getItem(i).getText(0));
                }
                dialog.close();
                return true;
            }
        });
        details.notifyListeners(SWT.Selection, new Event());
        assertEquals(Arrays.asList("Tuesday news", "Monday news"), episodes);

        MenuItem addToWallet = contextMenu()[0];
        assertTrue(addToWallet.isEnabled());
        addToWallet.notifyListeners(SWT.Selection, new Event());
        Iterator<FlowProperties> flows = window.editor.getWalletEditor().getWalletModel().getFlowIterator();
        FlowProperties flow = flows.next();
        assertEquals("1", flow.getFlowRef().getId());
        assertEquals(window.base + "/podcasts/news/feed.xml", flow.getFlowRef().getParameter());
        assertEquals("Morning Briefing", flow.getName());
        assertTrue(!flows.hasNext());
    }

    @Test
    public void afterARestartAFeedStillInTheCacheShowsLoadedWithoutARequestAndCanGoToTheWallet() {
        selector.selectCategories(new String[] { "News" });
        window.dispatch(1500);
        assertTrue(rows().toString(), rowsAre("Morning Briefing", "Gadget Hour"));

        // the next start reads the directory the program saved, the feeds' cache being still valid
        PodcastDirectory.getInstance().save();
        PodcastDirectory.getInstance().reload();
        int asked = window.asked.size();
        selector.selectCategories(new String[0]);
        selector.selectCategories(new String[] { "News" });
        window.dispatch(1500);
        assertTrue(rows().toString(), rowsAre("Morning Briefing", "Gadget Hour"));
        assertEquals(asked, window.asked.size());

        Table list = selector.getPodcastList();
        list.setSelection(row("Morning Briefing"));
        list.notifyListeners(SWT.Selection, new Event());
        MenuItem[] menu = contextMenu();
        assertTrue(menu[0].isEnabled());
        assertTrue(menu[2].isEnabled());
    }

    @Test
    public void anAddressThatIsNotAFeedShowsTheErrorAndAddsNothing() {
        final String url = window.base + "/page.html";
        window.whenDialogOpens(new OnlineWindow.DialogAction() {
            public boolean handle(Shell dialog) {
                List<Text> fields = OnlineWindow.find(dialog, Text.class);
                if (fields.isEmpty()) {
                    return false;
                }
                fields.get(0).setText(url);
                Button ok = Widgets.button(dialog, LocaleMessageManager.getInstance().getMessage("$ui.OK"));
                assertTrue(ok.isEnabled());
                Widgets.click(ok);
                return true;
            }
        });
        List<String> messages = new ArrayList<String>();
        Widgets.answerMessageBox(window.display, 0, messages);
        selector.selectCategories(new String[] { "News" });
        assertTrue(rowsAre("Morning Briefing", "Gadget Hour"));
        toolItem("$ui.AddPodcast").notifyListeners(SWT.Selection, new Event());

        assertEquals(1, messages.size());
        assertTrue(messages.get(0), messages.get(0).contains(url));
        assertNull(PodcastDirectory.getInstance().getPodcastByURL(url));
        assertTrue(rowsAre("Morning Briefing", "Gadget Hour"));
    }

    @Test
    public void anOPMLFileImportsItsFeeds() throws Exception {
        File opml = new File(System.getProperty("user.home"), "feeds.opml");
        OutputStream out = new FileOutputStream(opml);
        out.write(("<?xml version=\"1.0\"?><opml version=\"1.1\"><head><title>Imported</title></head><body>"
                + "<outline text=\"One\" type=\"rss\" xmlUrl=\"" + window.base + "/opml/one.xml\"/>"
                + "<outline text=\"Two\" type=\"rss\" xmlUrl=\"" + window.base + "/opml/two.xml\"/>"
                + "</body></opml>").getBytes("UTF-8"));
        out.close();

        String label = LocaleMessageManager.getInstance().getMessage("$ui.ImportOPMLButton");
        DDCLabel importLink = null;
        for (DDCLabel link : OnlineWindow.find(window.shell, DDCLabel.class)) {
            if (link.getText().startsWith(label)) {
                importLink = link;
            }
        }
        window.answerFileDialog(opml);
        importLink.notifyListeners(SWT.MouseUp, new Event());

        assertTrue(selector.getCategories().toString(), selector.getCategories().contains("Imported"));
        selector.selectCategories(new String[] { "Imported" });
        assertTrue(rows().toString(), rowsAre("One Served", "Two Served"));
    }
}
