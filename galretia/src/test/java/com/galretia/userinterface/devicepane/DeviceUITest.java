package com.galretia.userinterface.devicepane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.internal.gtk.OS;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.galretia.persistentmodel.AllRepositories;
import com.galretia.persistentmodel.DeviceInstance;
import com.galretia.userinterface.uimain.MainEditorUI;
import com.galretia.utils.ApplicationProperties;
import com.galretia.utils.Configuration;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.SystemProperties;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * The Device tab of the Kapsys main window, built by MainEditorUI from the brand's uirepository XML, with a
 * player that is a folder (a favourite FILESYS device): its files listed, deleted, renamed, a new folder, and
 * the device summary and the firmware check against a firmware server of the test.
 */
public class DeviceUITest {

    private static final long WAIT = 20000L;

    private static final Map<String, String> SERVED = new HashMap<String, String>();
    private static final List<String> ASKED = new Vector<String>();

    private static HttpServer server;
    private static File player;
    private static Display display;
    private static Shell shell;
    private static MainEditorUI mainUI;
    private static DeviceUI deviceUI;

    private interface Condition {
        boolean holds();
    }

    @BeforeClass
    public static void startProgram() throws Exception {
        // the vendor's servers: here only the firmware server knows the Kapten, and offers a newer firmware
        SERVED.put("/kapsys/firmware/kapten/010203/version.txt", "010102 0123 plain\n010204 4567 plain\n");
        SERVED.put("/kapsys/firmware/error.php", "OK");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                ASKED.add(exchange.getRequestURI().getRawPath() + "?" + exchange.getRequestURI().getRawQuery());
                String body = SERVED.get(exchange.getRequestURI().getPath());
                byte[] data = body == null ? new byte[0] : body.getBytes("UTF-8");
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : data.length);
                OutputStream out = exchange.getResponseBody();
                out.write(data);
                out.close();
            }
        });
        server.start();
        System.setProperty("VENDOR_SERVER", "http://127.0.0.1:" + server.getAddress().getPort());

        File home = new File(System.getProperty("user.home"));
        // the program folder, with a main window holding only the Device tab (the shipped one opens web tabs)
        File dist = new File(home, "dist");
        copy(new File("target/dist"), dist);
        File uiRepo = new File(dist, "resources/config/uirepository_kapmanager.xml");
        String xml = new String(Files.readAllBytes(uiRepo.toPath()), "UTF-8");
        xml = xml.replaceAll("(?s)<maintab id=\"(?!DEVICE\")[^\"]*\"[^>]*?(/>|>.*?</maintab>)", "");
        Files.write(uiRepo.toPath(), xml.getBytes("UTF-8"));

        SystemProperties.getInstance().setLaunchPath(dist.getAbsolutePath() + File.separator);
        System.setProperty("QUICKCFG_IDS", "KAPSYS");
        Configuration.setConfig();
        SystemProperties.getInstance().load();
        ApplicationProperties.getInstance().load(SystemProperties.getInstance().getUserConfigPath() + "application.properties");

        // the player: a favourite USB mass storage device whose folder is a folder of the test
        player = new File(home, "player");
        write(new File(player, "MUSIC/song.mp3"), "music");
        write(new File(player, "readme.txt"), "read me");
        write(new File(player, "notes.txt"), "notes");
        write(new File(player, "old.txt"), "old");
        write(new File(player, "system/kn.txt"), "1234567890123456789");
        write(new File(player, "system/settings/settings.xml"), "<?xml version=\"1.0\" encoding=\"iso-8859-1\"?>\n"
            + "<settings><configKapnav><technical><fwVer>01.02.03</fwVer></technical></configKapnav></settings>\n");
        AllRepositories allRepo = AllRepositories.getInstance();
        DeviceInstance device = new DeviceInstance(allRepo);
        device.setId("kapten");
        device.getTransportParameters().put("1", "false");
        device.getTransportParameters().put("3", player.getAbsolutePath() + File.separator);
        allRepo.getFavoriteDeviceRepository().add(device);
        allRepo.getFavoriteDeviceRepository().save();
        ApplicationProperties.getInstance().setValue(MainEditorUI.LASTDEVICE, "kapten");

        display = new Display();
        shell = new Shell(display);
        shell.setSize(900, 600);
        mainUI = new MainEditorUI(shell, allRepo, null);
        mainUI.mainInterface(null);
        shell.open();
        deviceUI = (DeviceUI) mainUI.getEditorFromId(MainEditorUI.TABDEVICE);
        assertNotNull(deviceUI);
        mainUI.switchTab(MainEditorUI.TABDEVICE, null);
        dispatch(300);
    }

    @AfterClass
    public static void stopProgram() {
        if (mainUI != null) {
            mainUI.closeNow();
        }
        if (display != null) {
            dispatch(300);
            display.dispose();
        }
        if (server != null) {
            server.stop(0);
        }
    }

    private static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    private static void copy(File from, File to) throws IOException {
        if (from.isDirectory()) {
            to.mkdirs();
            for (File f : from.listFiles()) {
                copy(f, new File(to, f.getName()));
            }
        } else {
            Files.copy(from.toPath(), to.toPath());
        }
    }

    private static void dispatch(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (!display.readAndDispatch()) {
                sleep();
            }
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static boolean waitFor(Condition condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (condition.holds()) {
                return true;
            }
            if (!display.readAndDispatch()) {
                sleep();
            }
        }
        return condition.holds();
    }

    private static <T extends Control> List<T> find(Composite parent, Class<T> type) {
        List<T> found = new ArrayList<T>();
        for (Control child : parent.getChildren()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Composite) {
                found.addAll(find((Composite) child, type));
            }
        }
        return found;
    }

    private static Tree explorerTree() {
        for (Tree tree : find(deviceUI.getPaneContent(), Tree.class)) {
            if (tree.isVisible()) {
                return tree;
            }
        }
        throw new AssertionError("no device explorer tree shown");
    }

    private static TreeItem child(TreeItem parent, String name) {
        for (TreeItem item : parent.getItems()) {
            if (name.equals(item.getText())) {
                return item;
            }
        }
        return null;
    }

    private static List<String> names(TreeItem parent) {
        List<String> names = new ArrayList<String>();
        for (TreeItem item : parent.getItems()) {
            names.add(item.getText());
        }
        return names;
    }

    private static TreeItem root() {
        Tree tree = explorerTree();
        assertEquals(1, tree.getItemCount());
        TreeItem root = tree.getItem(0);
        root.getText();
        root.setExpanded(true);
        return root;
    }

    private static void select(TreeItem item) {
        item.getParent().setSelection(item);
        item.getParent().notifyListeners(SWT.Selection, new Event());
    }

    /** Answers the next message box of the program (a native dialog) with the given button, as the user would. */
    private static void answerMessageBox(final int button) {
        display.timerExec(200, new Runnable() {
            public void run() {
                try {
                    Method modal = Display.class.getDeclaredMethod("getModalDialog");
                    modal.setAccessible(true);
                    Object dialog = modal.invoke(display);
                    if (dialog instanceof MessageBox) {
                        Field handle = MessageBox.class.getDeclaredField("handle");
                        handle.setAccessible(true);
                        OS.g_signal_emit_by_name(handle.getLong(dialog), "response\0".getBytes("US-ASCII"), button);
                        return;
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                display.timerExec(200, this);
            }
        });
    }

    /** Types a name into the next dialog of the program holding a text field and presses its first button (OK). */
    private static void typeIntoDialog(final String text) {
        display.timerExec(200, new Runnable() {
            public void run() {
                for (Shell dialog : display.getShells()) {
                    if (dialog != shell && dialog.isVisible() && !find(dialog, Text.class).isEmpty()) {
                        find(dialog, Text.class).get(0).setText(text);
                        find(dialog, Button.class).get(0).notifyListeners(SWT.Selection, new Event());
                        return;
                    }
                }
                display.timerExec(200, this);
            }
        });
    }

    @Test
    public void theDeviceTabListsThePlayersFiles() {
        TreeItem root = root();
        // the folder of the program's own files on the player (FILESYS.HiddenPath) is not shown
        assertTrue(names(root).toString(), names(root).containsAll(Arrays.asList("MUSIC", "readme.txt")));
        assertFalse(names(root).toString(), names(root).contains("system"));
        TreeItem music = child(root, "MUSIC");
        music.setExpanded(true);
        assertTrue(names(music).toString(), names(music).contains("song.mp3"));
    }

    @Test
    public void filesAreDeletedAndRenamedOnThePlayerAndANewFolderIsMade() {
        // rename: F2 opens an editor on the item, Enter applies the name typed
        select(child(root(), "notes.txt"));
        deviceUI.renameCurrent();
        Text editor = find(explorerTree(), Text.class).get(0);
        editor.setText("memo.txt");
        Event enter = new Event();
        enter.keyCode = SWT.CR;
        editor.notifyListeners(SWT.KeyDown, enter);
        assertTrue(new File(player, "memo.txt").isFile());
        assertFalse(new File(player, "notes.txt").exists());

        // delete, confirmed
        select(child(root(), "old.txt"));
        answerMessageBox(SWT.OK);
        deviceUI.deleteCurrent();
        assertTrue(waitFor(new Condition() {
            public boolean holds() {
                return !new File(player, "old.txt").exists();
            }
        }, WAIT));
        assertTrue(new File(player, "memo.txt").isFile());

        // new folder, from the context menu
        select(child(root(), "MUSIC"));
        Menu menu = explorerTree().getMenu();
        menu.notifyListeners(SWT.Show, new Event());
        MenuItem newFolder = menu.getItem(menu.getItemCount() - 1);
        assertTrue(newFolder.isEnabled());
        typeIntoDialog("Podcasts");
        newFolder.notifyListeners(SWT.Selection, new Event());
        assertTrue(new File(player, "MUSIC/Podcasts").isDirectory());
    }

    @Test
    public void theDeviceSummaryShowsTheDevicesNameAndFormat() {
        List<String> texts = new ArrayList<String>();
        for (Label label : find(deviceUI.getSummary().getGroupSummary(), Label.class)) {
            texts.add(label.getText());
        }
        assertTrue(texts.toString(), texts.contains("Kapsys"));
        assertTrue(texts.toString(), texts.contains("Kapten"));
    }

    private static Shell dialogTitled(String title) {
        for (Shell dialog : display.getShells()) {
            if (dialog != shell && !dialog.isDisposed() && dialog.isVisible() && title.equals(dialog.getText())) {
                return dialog;
            }
        }
        return null;
    }

    private static Button button(Composite parent, String text) {
        for (Button button : find(parent, Button.class)) {
            if (text.equals(button.getText())) {
                return button;
            }
        }
        throw new AssertionError("no button " + text);
    }

    @Test
    public void theFirmwareCheckOffersTheNewerVersionAndItsDetailsOpen() {
        final DeviceSummary summary = deviceUI.getSummary();
        final Button upgrade = summary.getFirmwareUpgradeButton();
        // checked when the player was found: a newer (not critical) firmware enables the upgrade button
        assertTrue(waitFor(new Condition() {
            public boolean holds() {
                return upgrade.isEnabled();
            }
        }, WAIT));

        // the upgrade asks first, naming the firmware of the player and the one offered
        final String[] asked = new String[1];
        display.timerExec(200, new Runnable() {
            public void run() {
                Shell confirm = dialogTitled(LocaleMessageManager.getInstance().getMessage("$ui.FirmwareUpgrade"));
                if (confirm == null) {
                    display.timerExec(200, this);
                    return;
                }
                StringBuilder texts = new StringBuilder();
                for (Label label : find(confirm, Label.class)) {
                    texts.append(label.getText()).append('\n');
                }
                asked[0] = texts.toString();
                answerMessageBox(SWT.OK);
                button(confirm, LocaleMessageManager.getInstance().getMessage("$ui.Cancel"))
                    .notifyListeners(SWT.Selection, new Event());
            }
        });
        upgrade.notifyListeners(SWT.Selection, new Event());
        assertTrue(waitFor(new Condition() {
            public boolean holds() {
                return asked[0] != null;
            }
        }, WAIT));
        assertTrue(asked[0], asked[0].contains("01.02.03") && asked[0].contains("01.02.04"));

        // the details of the firmware of the player
        final boolean[] shown = new boolean[1];
        display.timerExec(200, new Runnable() {
            public void run() {
                Shell details = dialogTitled(LocaleMessageManager.getInstance().getMessage("$ui.FirmwareDetailsBut"));
                if (details == null) {
                    display.timerExec(200, this);
                    return;
                }
                shown[0] = true;
                details.close();
            }
        });
        Button detailsButton = button(summary.getGroupSummary(),
            LocaleMessageManager.getInstance().getMessage("$ui.FirmwareDetailsBut"));
        assertTrue(detailsButton.isEnabled());
        detailsButton.notifyListeners(SWT.Selection, new Event());
        assertTrue(shown[0]);
    }

    @Test
    public void aFailedUpgradeReportedByThePlayerIsSentToTheVendorAndCleared() throws Exception {
        // the player kept the firmware it could not install and wrote why
        final File failed = new File(player, "system/updates/010203_010204.err");
        write(failed, "flash failed");
        write(new File(player, "system/updates/010203_010204.kmj"), "firmware");

        // plugged again: before checking for firmware, the program offers to send the report
        final String send = LocaleMessageManager.getInstance().getMessage("$ui.FirmwareUpgradeErrorSend");
        final boolean[] offered = new boolean[1];
        display.timerExec(200, new Runnable() {
            public void run() {
                for (Shell dialog : display.getShells()) {
                    if (dialog != shell && !dialog.isDisposed() && dialog.isVisible()) {
                        for (Button button : find(dialog, Button.class)) {
                            if (send.equals(button.getText())) {
                                offered[0] = true;
                                button.notifyListeners(SWT.Selection, new Event());
                                return;
                            }
                        }
                    }
                }
                display.timerExec(200, this);
            }
        });
        mainUI.getCheckDeviceTask().notifyPlugDevice(
            AllRepositories.getInstance().getFavoriteDeviceRepository().getFavoriteDevice("kapten"));
        assertTrue(waitFor(new Condition() {
            public boolean holds() {
                return !failed.exists();
            }
        }, WAIT));
        assertTrue(offered[0]);
        assertFalse(new File(player, "system/updates/010203_010204.kmj").exists());
        String report = null;
        for (String request : ASKED) {
            if (request.startsWith("/kapsys/firmware/error.php?")) {
                report = request;
            }
        }
        assertNotNull(ASKED.toString(), report);
        assertTrue(report, report.contains("kn=1234567890123456789") && report.contains("currentfwversion=01.02.03")
            && report.contains("filename=010203_010204") && report.contains("errorcontent=flash+failed"));
    }

    @Test
    public void theConfigurationSetsThePlayerToBeFoundByItsFolderAndIsSaved() throws Exception {
        final String ok = LocaleMessageManager.getInstance().getMessage("$ui.OK");
        final String title = LocaleMessageManager.getInstance().getMessage("$ui.ConfigurationDevice");
        final boolean[] refused = new boolean[1];
        display.timerExec(200, new Runnable() {
            public void run() {
                Shell dialog = dialogTitled(title);
                if (dialog == null) {
                    display.timerExec(200, this);
                    return;
                }
                Text folder = find(dialog, Text.class).get(0);
                assertEquals(player.getAbsolutePath() + File.separator, folder.getText());
                // a folder that does not exist is refused
                folder.setText(new File(player, "missing").getPath());
                button(dialog, ok).notifyListeners(SWT.Selection, new Event());
                refused[0] = !dialog.isDisposed();
                folder.setText(player.getPath());
                for (Button check : find(dialog, Button.class)) {
                    if ((check.getStyle() & SWT.CHECK) != 0) {
                        check.setSelection(true);
                    }
                }
                button(dialog, ok).notifyListeners(SWT.Selection, new Event());
            }
        });
        button(deviceUI.getSummary().getGroupSummary(), title).notifyListeners(SWT.Selection, new Event());
        assertTrue(refused[0]);

        // found by its folder from now on: the folder holds the device's signature, the favourites say so
        assertTrue(new File(player, "kapten.conf").isFile());
        DeviceInstance device = AllRepositories.getInstance().getFavoriteDeviceRepository().getFavoriteDevice("kapten");
        assertEquals("true", device.getTransportParameters().get("1"));
        assertTrue(device.isReadyToSynchronize());
        String saved = new String(Files.readAllBytes(new File(SystemProperties.getInstance().getUserConfigPath(),
            "favoritedevicesrepository.xml").toPath()), "UTF-8");
        assertTrue(saved, saved.contains("<Parameter id=\"1\" value=\"true\""));
    }
}
