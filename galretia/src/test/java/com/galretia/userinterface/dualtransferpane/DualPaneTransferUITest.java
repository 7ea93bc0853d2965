package com.galretia.userinterface.dualtransferpane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.DDButton;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.galretia.persistentmodel.AllRepositories;
import com.galretia.persistentmodel.DeviceInstance;
import com.galretia.persistentmodel.medialibs.audio.AudioLibDirectory;
import com.galretia.persistentmodel.medias.MediaReference;
import com.galretia.userinterface.inputplugins.medialibs.MediaLib;
import com.galretia.userinterface.inputplugins.medialibs.MediaLibScanTask;
import com.galretia.userinterface.medialibs.audio.AudioLibUI;
import com.galretia.userinterface.devicepane2.DeviceUI2;
import com.galretia.userinterface.uimain.MainEditorUI;
import com.galretia.utils.ApplicationProperties;
import com.galretia.utils.Configuration;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.SystemProperties;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * The dual-pane transfer tab, built by MainEditorUI from a uirepository XML tab whose two sub-tabs are the audio
 * library and the player (a folder, a favourite FILESYS device): a song of the library sent to the player with
 * the centre button lands in the player's folder.
 */
public class DualPaneTransferUITest {

    private static final long WAIT = 30000L;

    private static HttpServer server;
    private static File player;
    private static File song;
    private static Display display;
    private static Shell shell;
    private static MainEditorUI mainUI;
    private static DualPaneTransferUI dualUI;

    private interface Condition {
        boolean holds();
    }

    @BeforeClass
    public static void startProgram() throws Exception {
        // the vendor's servers answer nothing here
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            }
        });
        server.start();
        System.setProperty("VENDOR_SERVER", "http://127.0.0.1:" + server.getAddress().getPort());

        // the program folder, with a main window holding one dual-pane tab: the audio library and the player
        File home = new File(System.getProperty("user.home"));
        File dist = new File(home, "dist");
        copy(new File("target/dist"), dist);
        File uiRepo = new File(dist, "resources/config/uirepository_kapmanager.xml");
        String xml = new String(Files.readAllBytes(uiRepo.toPath()), "UTF-8");
        xml = xml.replaceAll("(?s)<maintab id=.*</maintab>", Matcher.quoteReplacement("<maintab id=\"TRANSFER\" title=\"$ui.DeviceTabTitle\" "
            + "class=\"com.galretia.userinterface.dualtransferpane.DualPaneTransferUI\">"
            + "<subtab id=\"AUDIO\" title=\"$ui.AudioTab\" class=\"com.galretia.userinterface.medialibs.audio.AudioLibUI\"/>"
            + "<subtab id=\"DEVICE\" title=\"$ui.DeviceTabTitle\" class=\"com.galretia.userinterface.devicepane2.DeviceUI2\"/>"
            + "</maintab>"));
        Files.write(uiRepo.toPath(), xml.getBytes("UTF-8"));

        SystemProperties.getInstance().setLaunchPath(dist.getAbsolutePath() + File.separator);
        System.setProperty("QUICKCFG_IDS", "KAPSYS");
        Configuration.setConfig();
        SystemProperties.getInstance().load();
        ApplicationProperties.getInstance().load(SystemProperties.getInstance().getUserConfigPath() + "application.properties");

        // the audio library: a folder of the user, scanned
        File music = new File(home, "Music");
        song = new File(music, "song.mp3");
        ffmpeg("-f", "lavfi", "-i", "sine=frequency=440:duration=1", "-metadata", "title=Sine Song",
            "-metadata", "artist=Tone Maker", song.getPath());
        AudioLibDirectory library = AudioLibDirectory.getInstance();
        library.updateFolders(Collections.singleton(music.getPath()));
        new MediaLibScanTask(library).run();

        // the player: a favourite USB mass storage device whose folder is a folder of the test
        player = new File(home, "player");
        player.mkdirs();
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
        shell.setSize(1000, 700);
        mainUI = new MainEditorUI(shell, allRepo, null);
        mainUI.mainInterface(null);
        shell.open();
        dualUI = (DualPaneTransferUI) mainUI.getEditorFromId("TRANSFER");
        assertNotNull(dualUI);
        dispatch(500);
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

    private static void ffmpeg(String... args) throws Exception {
        List<String> cmd = new ArrayList<String>();
        Collections.addAll(cmd, "ffmpeg", "-loglevel", "error", "-y");
        Collections.addAll(cmd, args);
        new File(args[args.length - 1]).getParentFile().mkdirs();
        assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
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

    /** a click on a button of the program (mouse down and up inside it) */
    private static void click(DDButton button) {
        Rectangle area = button.getClientArea();
        Event down = new Event();
        down.button = 1;
        down.x = area.width / 2;
        down.y = area.height / 2;
        button.notifyListeners(SWT.MouseDown, down);
        Event up = new Event();
        up.button = 1;
        up.x = down.x;
        up.y = down.y;
        button.notifyListeners(SWT.MouseUp, up);
    }

    @Test
    public void aSongOfTheLibraryIsSentToThePlayer() {
        assertTrue(dualUI.getEditors()[0] instanceof AudioLibUI);
        assertTrue(dualUI.getEditors()[1] instanceof DeviceUI2);
        final MediaLib library = ((AudioLibUI) dualUI.getEditors()[0]).getMediaLib();
        assertTrue(waitFor(new Condition() {
            public boolean holds() {
                return library.getMedias().size() == 1;
            }
        }, WAIT));

        // the user selects the song in the library pane...
        library.getMediaList().forceFocus();
        Vector<MediaReference> selection = new Vector<MediaReference>(library.getMedias());
        library.setSelection(selection);
        library.getMediaList().notifyListeners(SWT.Selection, new Event());
        dispatch(200);

        // ... and presses the centre button "transfer to the device"
        DDButton toDevice = null;
        for (DDButton button : find(dualUI.getPaneContent(), DDButton.class)) {
            if (LocaleMessageManager.getInstance().getMessage("$ui.TransferToDevice").equals(button.getToolTipText())) {
                toDevice = button;
            }
        }
        assertNotNull(toDevice);
        assertTrue(toDevice.isEnabled());
        click(toDevice);

        final File copied = new File(player, "MUSIC" + File.separator + song.getName());
        assertTrue(waitFor(new Condition() {
            public boolean holds() {
                return copied.isFile() && copied.length() == song.length();
            }
        }, WAIT));

        // and the player pane shows it
        final DeviceUI2 playerPane = (DeviceUI2) dualUI.getEditors()[1];
        assertTrue(waitFor(new Condition() {
            public boolean holds() {
                for (Tree tree : find(playerPane.getPaneContent(), Tree.class)) {
                    if (tree.isVisible() && tree.getItemCount() == 1) {
                        TreeItem root = tree.getItem(0);
                        root.getText();
                        for (TreeItem folder : root.getItems()) {
                            if ("MUSIC".equals(folder.getText())) {
                                for (TreeItem file : folder.getItems()) {
                                    if (song.getName().equals(file.getText())) {
                                        return true;
                                    }
                                }
                            }
                        }
                    }
                }
                return false;
            }
        }, WAIT));
    }
}
