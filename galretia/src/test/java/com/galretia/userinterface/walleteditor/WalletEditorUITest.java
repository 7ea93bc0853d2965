package com.galretia.userinterface.walleteditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.galretia.engine.FlowInstance;
import com.galretia.persistentmodel.AllRepositories;
import com.galretia.persistentmodel.FlowReference;
import com.galretia.testutil.OnlineWindow;
import com.galretia.testutil.Widgets;
import com.galretia.userinterface.models.FlowProperties;
import com.galretia.userinterface.models.WalletModel;
import com.galretia.userinterface.uimain.MainEditorUI;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.SystemProperties;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * The "My podcasts" wallet tab of the Kapsys main window: podcast flows refreshed from a feed on a local HTTP
 * server and synchronised to a player that is a folder, undo/redo, wallet files and planned synchronisations.
 */
public class WalletEditorUITest {

    private static final long WAIT = 20000L;

    private static OnlineWindow window;
    private static Vector<String> stats = new Vector<String>();
    private static String baseUrl;
    private static File playerFolder;
    private static Display display;
    private static AllRepositories allRepo;
    private static MainEditorUI mainUI;
    private static WalletEditorUI wallet;
    /** the flows the wallet tab showed once the main window was built */
    private static Vector<String> flowsAtStart;

    @BeforeClass
    public static void startProgram() throws Exception {
        // the program folder, with a main window holding only the wallet tab (the shipped one opens web tabs);
        // the vendor's addresses (podcast statistics) go to the test's server
        window = new OnlineWindow("KAPSYS", "uirepository_kapmanager.xml", new String[] { "WALLET" }, "", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                byte[] body;
                if (path.startsWith("/stats/")) {
                    stats.add(exchange.getRequestURI().getQuery());
                    body = new byte[0];
                } else if (path.startsWith("/feed/")) {
                    body = feed(path.substring(6, path.length() - 4)).getBytes("UTF-8");
                    exchange.getResponseHeaders().set("Content-Type", "application/rss+xml");
                } else {
                    body = mp3();
                    exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                }
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        baseUrl = window.base + "/";
        display = window.display;
        allRepo = AllRepositories.getInstance();

        // the player: a favourite USB mass storage device whose folder is a folder of the test
        File home = new File(System.getProperty("user.home"));
        playerFolder = new File(home, "player");
        OnlineWindow.favouritePlayer(playerFolder, null);

        // a wallet file given on the command line (MainAppThread → MainSWTUI.launchMainEditor)
        WalletModel start = new WalletModel();
        FlowReference podcast = new FlowReference(allRepo.getFlowRepository().getFlowById("1"));
        podcast.setName("Podcast at start");
        podcast.setParameter(baseUrl + "feed/start.xml");
        start.addNewFlow(podcast);
        String startFile = new File(home, "start.iwt").getPath();
        assertTrue(start.saveToPath(startFile));

        window.open(900, 600, startFile);
        mainUI = window.editor;
        wallet = mainUI.getWalletEditor();
        assertNotNull(wallet);
        flowsAtStart = new Vector<String>();
        for (int i = 0; i < tree().getItem(0).getItemCount(); i++) {
            flowsAtStart.add(tree().getItem(0).getItem(i).getText(0));
        }
        assertEquals("kapten", mainUI.getCurrentDevice());
        window.dispatch(300);
    }

    @AfterClass
    public static void stopProgram() {
        if (window != null) {
            window.close();
        }
    }

    private static String feed(String name) {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel>");
        sb.append("<title>Feed ").append(name).append("</title><link>").append(baseUrl).append("</link>");
        sb.append("<description>Test feed</description>");
        for (int i = 1; i <= 2; i++) {
            sb.append("<item><title>").append(name).append(" episode ").append(i).append("</title>");
            sb.append("<guid>").append(name).append('-').append(i).append("</guid>");
            sb.append("<pubDate>0").append(i).append(" Mar 2010 10:00:00 GMT</pubDate>");
            sb.append("<enclosure url=\"").append(baseUrl).append("media/").append(name).append('-').append(i)
                .append(".mp3\" length=\"").append(mp3().length).append("\" type=\"audio/mpeg\"/></item>");
        }
        return sb.append("</channel></rss>").toString();
    }

    /** a few silent MPEG-1 layer III frames (128 kbit/s, 44.1 kHz) */
    private static byte[] mp3() {
        byte[] data = new byte[417 * 20];
        for (int i = 0; i < data.length; i += 417) {
            data[i] = (byte) 0xFF;
            data[i + 1] = (byte) 0xFB;
            data[i + 2] = (byte) 0x90;
            data[i + 3] = (byte) 0x44;
        }
        return data;
    }

    /** Click a button of the wallet tool bar (found by its tool tip) */
    private static void clickTool(String key) {
        String tip = LocaleMessageManager.getInstance().getMessage(key);
        for (ToolItem item : wallet.getToolbarUI().getToolBar().getItems()) {
            if (tip.equals(item.getToolTipText())) {
                assertTrue(key + " enabled", item.getEnabled());
                item.notifyListeners(SWT.Selection, new Event());
                return;
            }
        }
        throw new AssertionError("no tool " + key);
    }

    /**
     * Answer the next file dialog as a user does: Ctrl+L, the path typed, Enter; or Escape when null
     * (the GTK file chooser is native: keys are posted to it).
     */
    private static void answerFileDialog(final String path) {
        display.timerExec(1500, new Runnable() {
            public void run() {
                if (path == null) {
                    key(SWT.ESC, (char) 27);
                    return;
                }
                Event ctrl = new Event();
                ctrl.type = SWT.KeyDown;
                ctrl.keyCode = SWT.CTRL;
                display.post(ctrl);
                key(0, 'l');
                ctrl.type = SWT.KeyUp;
                display.post(ctrl);
                display.timerExec(500, new Runnable() {
                    public void run() {
                        for (char c : path.toCharArray()) {
                            key(0, c);
                        }
                        display.timerExec(500, new Runnable() {
                            public void run() {
                                key(SWT.CR, '\r');
                            }
                        });
                    }
                });
            }
        });
    }

    private static void key(int keyCode, char character) {
        Event e = new Event();
        e.type = SWT.KeyDown;
        e.keyCode = keyCode;
        e.character = character;
        display.post(e);
        e.type = SWT.KeyUp;
        display.post(e);
    }

    private static Tree tree() {
        return (Tree) ((Composite) wallet.getPaneContent()).getChildren()[0];
    }

    /** the side list of the wallet's flows */
    private static Table sideList() {
        return OnlineWindow.find(wallet.getSideTab().getControl(0), Table.class).get(0);
    }

    /** Select rows of the wallet tree as a click does */
    private static void select(TreeItem item) {
        tree().setSelection(item);
        Event e = new Event();
        e.item = item;
        tree().notifyListeners(SWT.Selection, e);
    }

    private static TreeItem flowRow(int index) {
        return tree().getItem(0).getItem(index);
    }

    /** New wallet with a podcast flow for the feed of the given name, as the podcast directory adds one */
    private static FlowProperties newWalletWithPodcast(String name) {
        wallet.getWalletModel().setChanged(false);
        wallet.newWallet();
        assertEquals(0, wallet.getWalletModel().getFlowCount());
        FlowReference podcast = new FlowReference(allRepo.getFlowRepository().getFlowById("1"));
        podcast.setName("Podcast " + name);
        podcast.setParameter(baseUrl + "feed/" + name + ".xml");
        wallet.addNewFlow(podcast);
        assertEquals(1, wallet.getWalletModel().getFlowCount());
        return wallet.getWalletModel().getFlow(wallet.getWalletModel().getFlowId(0));
    }

    private static void refresh() {
        select(flowRow(0));
        clickTool("$ui.Refresh");
        assertTrue("history shown", window.dispatchUntil(new OnlineWindow.Condition() {
            public boolean met() {
                return flowRow(0).getItemCount() == 2;
            }
        }, WAIT));
    }

    /** Wait until the episode file is on the player (its music folder) */
    private static boolean onPlayer(String fileName) {
        final File file = new File(playerFolder, "MUSIC" + File.separator + fileName);
        return window.dispatchUntil(new OnlineWindow.Condition() {
            public boolean met() {
                return file.length() == mp3().length;
            }
        }, WAIT);
    }

    @Test
    public void aPodcastIsRefreshedAndTheSelectedEpisodeSyncedToThePlayer() {
        newWalletWithPodcast("alpha");
        refresh();
        TreeItem flow = flowRow(0);
        assertEquals("alpha episode 2", flow.getItem(0).getText(0));
        assertEquals("alpha episode 1", flow.getItem(1).getText(0));

        // the older episode is picked and sent to the player
        select(flow.getItem(1));
        clickTool("$ui.TransferToDevice");
        assertTrue("episode 1 on the player", onPlayer("alpha-1.mp3"));
        window.dispatch(500);
        assertFalse(new File(playerFolder, "MUSIC/alpha-2.mp3").exists());
        // the column "On the device" (its tool tip) tells it
        assertEquals(LocaleMessageManager.getInstance().getMessage("$ui.OnDevice"), flowRow(0).getItem(1).getData("TIP_TEXT3"));
        assertNull(flowRow(0).getItem(0).getData("TIP_TEXT3"));
    }

    @Test
    public void undoAndRedoOfADeleteRestoreAndRemoveTheFlow() {
        FlowProperties flow = newWalletWithPodcast("beta");
        select(flowRow(0));
        clickTool("$ui.Delete");
        assertEquals(0, wallet.getWalletModel().getFlowCount());

        mainUI.undo();
        assertEquals(1, wallet.getWalletModel().getFlowCount());
        assertEquals(flow, wallet.getWalletModel().getFlow(wallet.getWalletModel().getFlowId(0)));
        assertEquals("Podcast beta", flowRow(0).getText(0));

        mainUI.redo();
        assertEquals(0, wallet.getWalletModel().getFlowCount());
        assertEquals(0, tree().getItem(0).getItemCount());
    }

    @Test
    public void saveAsThenOpenGivesTheSameFlows() {
        newWalletWithPodcast("gamma");
        // a flow without feed (slip S9: the side list of flows took its channel for granted), added by its id
        wallet.addNewFlow("9");
        // the name typed, the dialog adds the extension of its wallet filter
        File file = new File(System.getProperty("user.home"), "mine.iwt");
        answerFileDialog(file.getPath().replace(".iwt", ""));
        assertTrue(wallet.saveAs());
        assertTrue(file.exists());

        wallet.newWallet();
        assertEquals(0, wallet.getWalletModel().getFlowCount());
        assertEquals(0, sideList().getItemCount());
        answerFileDialog(file.getPath());
        wallet.openAnotherWallet();

        assertEquals(2, wallet.getWalletModel().getFlowCount());
        assertEquals(2, tree().getItem(0).getItemCount());
        assertEquals(2, sideList().getItemCount());
        String[][] expected = { { "1", "Podcast gamma", baseUrl + "feed/gamma.xml" }, { "9", "Media file", null } };
        for (int i = 0; i < expected.length; i++) {
            FlowProperties flow = wallet.getWalletModel().getFlow(wallet.getWalletModel().getFlowId(i));
            assertEquals(expected[i][0], flow.getRefId());
            assertEquals(expected[i][1], flow.getName());
            assertEquals(expected[i][2], flow.getInput(FlowInstance.MAININPUT));
            assertEquals(expected[i][1], flowRow(i).getText(0));
        }
    }

    /** slip S7: a cancelled Save As keeps the wallet's file; a failed Open keeps the wallet shown and its model together */
    @Test
    public void cancelledSaveAsKeepsTheFileAndAFailedOpenKeepsTheWallet() throws Exception {
        newWalletWithPodcast("delta");
        File file = new File(System.getProperty("user.home"), "delta.iwt");
        answerFileDialog(file.getPath().replace(".iwt", ""));
        assertTrue(wallet.saveAs());
        answerFileDialog(null);
        assertFalse(wallet.saveAs());

        FlowReference news = new FlowReference(allRepo.getFlowRepository().getFlowById("7"));
        news.setParameter(baseUrl + "feed/news.xml");
        wallet.addNewFlow(news);
        // the wallet's file is still known: saved without a dialog (one that opens is cancelled)
        final boolean[] saving = { true };
        display.timerExec(4000, new Runnable() {
            public void run() {
                if (saving[0]) {
                    key(SWT.ESC, (char) 27);
                }
            }
        });
        boolean done = wallet.saveCurrent();
        saving[0] = false;
        assertTrue(done);
        WalletModel saved = new WalletModel();
        assertTrue(saved.loadWallet(file.getPath()));
        assertEquals(2, saved.getFlowCount());

        File notAWallet = new File(System.getProperty("user.home"), "broken.iwt");
        Files.write(notAWallet.toPath(), "not a wallet".getBytes("UTF-8"));
        answerFileDialog(notAWallet.getPath());
        wallet.openAnotherWallet();
        assertEquals(2, wallet.getWalletModel().getFlowCount());
        assertEquals(2, tree().getItem(0).getItemCount());
        assertEquals("Podcast delta", flowRow(0).getText(0));
    }

    @Test
    public void aDueScheduleStartsAPlannedSync() {
        newWalletWithPodcast("epsilon");
        refresh();
        assertTrue(wallet.getWalletModel().getFlow(wallet.getWalletModel().getFlowId(0)).getHistoryItems().get(0).isSelected());

        // Wallet > Schedule: every day at a minute starting 10 to 70 seconds from now
        final Calendar at = Calendar.getInstance();
        at.add(Calendar.SECOND, 70);
        display.timerExec(500, new Runnable() {
            public void run() {
                Shell dialog = Widgets.dialog(display, LocaleMessageManager.getInstance().getMessage("$ui.Properties"));
                Vector<Spinner> spinners = new Vector<Spinner>();
                spinners(dialog, spinners);
                spinners.get(0).setSelection(at.get(Calendar.HOUR_OF_DAY));
                spinners.get(1).setSelection(at.get(Calendar.MINUTE));
                Widgets.click(Widgets.button(dialog, LocaleMessageManager.getInstance().getMessage("$ui.AddButton")));
                Widgets.click(Widgets.button(dialog, LocaleMessageManager.getInstance().getMessage("$ui.OK")));
            }
        });
        wallet.scheduleWallet();
        assertEquals(1, wallet.getWalletModel().getWallet().getScheduleList().size());

        assertFalse(new File(playerFolder, "MUSIC/epsilon-2.mp3").exists());
        final File episode = new File(playerFolder, "MUSIC/epsilon-2.mp3");
        assertTrue("planned sync done", window.dispatchUntil(new OnlineWindow.Condition() {
            public boolean met() {
                return episode.length() == mp3().length && wallet.getWalletModel().getWallet().getLastSyncDate() > 0;
            }
        }, 90000L));
    }

    private static void spinners(Composite root, Vector<Spinner> found) {
        for (Control c : root.getChildren()) {
            if (c instanceof Spinner && c.isVisible()) {
                found.add((Spinner) c);
            } else if (c instanceof Composite) {
                spinners((Composite) c, found);
            }
        }
    }

    /** slip S1: the wallet tab of the main window is built, with the wallet file given at start */
    @Test
    public void theWalletGivenAtStartIsShown() {
        assertEquals("[Podcast at start]", flowsAtStart.toString());
    }

    /** podcast statistics go to the vendor's statistics address, only when the user allows them */
    @Test
    public void addedAndRemovedPodcastsAreReportedOnlyWhenTheUserAllowsStatistics() {
        newWalletWithPodcast("zeta");
        select(flowRow(0));
        clickTool("$ui.Delete");
        assertTrue(window.dispatchUntil(new OnlineWindow.Condition() {
            public boolean met() {
                return reported("added", "zeta") && reported("removed", "zeta");
            }
        }, WAIT));

        SystemProperties.getInstance().setAllowStats(false);
        try {
            newWalletWithPodcast("eta");
            window.dispatch(1000);
            assertFalse(reported("added", "eta"));
        } finally {
            SystemProperties.getInstance().setAllowStats(true);
        }
    }

    private static boolean reported(String event, String feed) {
        String start = "event=" + event + "&url=" + baseUrl + "feed/" + feed + ".xml&product=kapmanager&lang=";
        for (String request : new Vector<String>(stats)) {
            if (request.startsWith(start)) {
                return true;
            }
        }
        return false;
    }
}
