package com.galretia.userinterface.cdrip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.galretia.persistentmodel.AllRepositories;
import com.galretia.persistentmodel.DeviceInstance;
import com.galretia.testutil.OnlineWindow;
import com.galretia.userinterface.uimain.MainEditorUI;
import com.galretia.utils.ApplicationProperties;
import com.galretia.utils.Configuration;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.SystemProperties;
import com.galretia.utils.UIProperties;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Ripping an audio CD from the CD rip dialog: the CD is a folder of WAV tracks as GVFS mounts it
 * (~/.gvfs/cdda:host=sr0), its names come from a CDDB server, the device is a folder.
 */
public class CdRipDialogTest {

    private static final long TIMEOUT = 60000;

    private final File home = new File(System.getProperty("user.home"));
    private final Vector<String> cddbCommands = new Vector<String>();
    private HttpServer server;
    private Display display;
    private Shell shell;

    @Before
    public void startProgram() throws Exception {
        server = OnlineWindow.vendorServer(new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String query = exchange.getRequestURI().getRawQuery();
                String answer = null;
                if (exchange.getRequestURI().getPath().endsWith("cddb.cgi") && query != null) {
                    String cmd = URLDecoder.decode(query.replaceAll("^.*cmd=([^&]*).*$", "$1"), "UTF-8");
                    cddbCommands.add(cmd);
                    answer = cddbAnswer(cmd);
                }
                byte[] body = (answer == null ? "" : answer).getBytes("UTF-8");
                exchange.sendResponseHeaders(answer == null ? 404 : 200, answer == null ? -1 : body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });

        assertTrue(new File(home, "Documents").mkdirs());
        SystemProperties.getInstance().setLaunchPath(new File("target/dist").getAbsolutePath() + File.separator);
        System.setProperty("QUICKCFG_IDS", "KAPSYS");
        Configuration.setConfig();
        SystemProperties.getInstance().load();
        ApplicationProperties.getInstance().load(SystemProperties.getInstance().getUserConfigPath() + "application.properties");
        display = new Display();
        shell = new Shell(display);
    }

    @After
    public void stopProgram() {
        if (display != null) {
            display.dispose();
        }
        server.stop(0);
        System.clearProperty(UIProperties.SERVER_PROPERTY);
    }

    /** freedb answers for the CD of two tracks of 2 and 3 seconds (disc id 06000502) */
    private static String cddbAnswer(String cmd) {
        if (cmd.equals("cddb query 06000502 2 150 300 7")) {
            return "200 rock 06000502 Test Artist / Test Album\r\n";
        }
        if (cmd.equals("cddb read rock 06000502")) {
            return "210 rock 06000502 CD database entry follows\r\n# xmcd\r\nDISCID=06000502\r\n"
                    + "DTITLE=Test Artist / Test Album\r\nDYEAR=2009\r\nDGENRE=Rock\r\n"
                    + "TTITLE0=First Song\r\nTTITLE1=Second Song\r\nEXTD=\r\n.\r\n";
        }
        return "202 No match found\r\n";
    }

    private static void makeTrack(File file, int seconds) throws Exception {
        Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i",
                "sine=frequency=440:duration=" + seconds, "-ar", "44100", "-ac", "2", file.getPath())
                .redirectErrorStream(true).start();
        assertEquals(0, p.waitFor());
    }

    private static Button findButton(Composite parent, String text, int style) {
        Control[] children = parent.getChildren();
        for (int i = 0; i < children.length; i++) {
            if (children[i] instanceof Button && (children[i].getStyle() & style) != 0
                    && text.equals(((Button) children[i]).getText())) {
                return (Button) children[i];
            }
            if (children[i] instanceof Composite) {
                Button found = findButton((Composite) children[i], text, style);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static MenuItem findMenuItem(Menu menu, String text) {
        MenuItem[] items = menu.getItems();
        for (int i = 0; i < items.length; i++) {
            if (text.equals(items[i].getText())) {
                return items[i];
            }
            MenuItem found = items[i].getMenu() == null ? null : findMenuItem(items[i].getMenu(), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static Vector<File> findFiles(File folder, String extension) {
        Vector<File> found = new Vector<File>();
        File[] files = folder.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].isDirectory()) {
                found.addAll(findFiles(files[i], extension));
            } else if (files[i].getName().endsWith(extension)) {
                found.add(files[i]);
            }
        }
        return found;
    }

    @Test
    public void theRipConvertsTheTracksIntoTheRipFolderAndCopiesThemToTheDevice() throws Exception {
        File cd = new File(home, ".gvfs/cdda:host=sr0");
        assertTrue(cd.mkdirs());
        makeTrack(new File(cd, "Track 1.wav"), 2);
        makeTrack(new File(cd, "Track 2.wav"), 3);
        final File deviceFolder = new File(home, "player");

        AllRepositories repositories = AllRepositories.getInstance();
        DeviceInstance device = new DeviceInstance(repositories);
        device.setId("kapten");
        device.getTransportParameters().put("1", "false");
        device.getTransportParameters().put("3", deviceFolder.getAbsolutePath() + File.separator);
        repositories.getFavoriteDeviceRepository().add(device);
        repositories.getFavoriteDeviceRepository().save();
        ApplicationProperties.getInstance().setValue(MainEditorUI.LASTDEVICE, "kapten");
        MainEditorUI topUI = new MainEditorUI(shell, repositories, null);
        topUI.mainInterface(null);
        shell.open();
        long shown = System.currentTimeMillis() + 2000;
        while (System.currentTimeMillis() < shown) {
            if (!display.readAndDispatch()) {
                Thread.sleep(20);
            }
        }
        // the player is plugged once the main window is there
        assertTrue(deviceFolder.mkdirs());

        final LocaleMessageManager messages = LocaleMessageManager.getInstance();
        final MenuItem cdRipItem = findMenuItem(shell.getMenuBar(), messages.getMessage("$ui.CdRip"));
        final long end = System.currentTimeMillis() + TIMEOUT;
        final boolean[] closed = { false };
        final boolean[] ended = { false };
        display.timerExec(200, new Runnable() {
            int step = 0;

            public void run() {
                Shell ripShell = null;
                Shell[] shells = display.getShells();
                for (int i = 0; i < shells.length; i++) {
                    if (shells[i].getText().equals(messages.getMessage("$ui.CdRipTitle"))) {
                        ripShell = shells[i];
                    }
                }
                Button extract = ripShell == null ? null : findButton(ripShell, messages.getMessage("$ui.CdRipExtraction"), SWT.PUSH);
                Button refresh = ripShell == null ? null : findButton(ripShell, messages.getMessage("$ui.Refresh"), SWT.PUSH);
                if (step == 0 && extract != null && extract.isEnabled()) {
                    Button sync = findButton(ripShell, messages.getMessage("$ui.CdRipSyncToDevice"), SWT.CHECK);
                    sync.setSelection(true);
                    sync.notifyListeners(SWT.Selection, null);
                    extract.notifyListeners(SWT.Selection, null);
                    step = 1;
                } else if (step == 1 && refresh.isEnabled() || System.currentTimeMillis() > end) {
                    // the dialog ends the rip (Refresh usable again) once the last track is on the device
                    ended[0] = step == 1 && refresh.isEnabled();
                    if (ripShell != null) {
                        ripShell.close();
                    }
                    return;
                }
                display.timerExec(200, this);
            }
        });
        display.asyncExec(new Runnable() {
            public void run() {
                // Tools > CD ripping: the dialog stays open until closed
                cdRipItem.notifyListeners(SWT.Selection, new Event());
                closed[0] = true;
            }
        });
        while (!closed[0] && System.currentTimeMillis() < end + 5000) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }

        assertTrue("the rip did not end", ended[0]);
        assertEquals("[cddb query 06000502 2 150 300 7, cddb read rock 06000502]", cddbCommands.toString());
        File ripFolder = new File(SystemProperties.getInstance().getUserDocumentsPath() + "cdrip", "Test_Album");
        assertTrue(new File(ripFolder, "01 - First_Song.mp3").isFile());
        Tag tag = AudioFileIO.read(new File(ripFolder, "02 - Second_Song.mp3")).getTag();
        assertEquals("Second Song", tag.getFirst(FieldKey.TITLE));
        assertEquals("Test Artist", tag.getFirst(FieldKey.ARTIST));
        assertEquals("Test Album", tag.getFirst(FieldKey.ALBUM));
        assertEquals("2", tag.getFirst(FieldKey.TRACK));
        assertEquals(2, findFiles(deviceFolder, ".mp3").size());
        assertEquals(0, findFiles(ripFolder, ".wav").size());
    }
}
