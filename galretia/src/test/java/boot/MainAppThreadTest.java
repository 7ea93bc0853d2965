package boot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.galretia.testutil.OnlineWindow;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.SystemProperties;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * The program's start as the boot loader makes it: init on this thread, run() on its own thread
 * (SWT's display is created there), the main window of a brand, then File &gt; Exit.
 */
public class MainAppThreadTest {

    private HttpServer server;
    private final List<String> asked = new Vector<String>();

    @Before
    public void vendorServerKnowsNothing() throws IOException {
        server = OnlineWindow.vendorServer(new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                asked.add(exchange.getRequestURI().getPath());
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            }
        });
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** @return the display the thread created (waits for it) */
    static Display displayOf(Thread thread) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        Display display = null;
        while (display == null && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            display = Display.findDisplay(thread);
        }
        return display;
    }

    /** @return the visible main window (the shell with a menu bar), waiting for it */
    static Shell mainWindow(final Display display) throws InterruptedException {
        final Shell[] found = new Shell[1];
        long end = System.currentTimeMillis() + 60000;
        while (found[0] == null && System.currentTimeMillis() < end && !display.isDisposed()) {
            Thread.sleep(200);
            display.syncExec(new Runnable() {
                public void run() {
                    Shell[] shells = display.getShells();
                    for (int i = 0; i < shells.length; i++) {
                        if (shells[i].isVisible() && shells[i].getMenuBar() != null) {
                            found[0] = shells[i];
                        }
                    }
                }
            });
        }
        return found[0];
    }

    private static void tabTitles(Control control, List<String> titles) {
        if (control instanceof TabFolder) {
            TabFolder folder = (TabFolder) control;
            for (int i = 0; i < folder.getItemCount(); i++) {
                titles.add(folder.getItem(i).getToolTipText());
            }
        } else if (control instanceof CTabFolder) {
            CTabFolder folder = (CTabFolder) control;
            for (int i = 0; i < folder.getItemCount(); i++) {
                titles.add(folder.getItem(i).getToolTipText());
            }
        } else if (control instanceof Composite) {
            Control[] children = ((Composite) control).getChildren();
            for (int i = 0; i < children.length; i++) {
                tabTitles(children[i], titles);
            }
        }
    }

    private static MenuItem menuItem(Menu menu, String text) {
        MenuItem[] items = menu.getItems();
        for (int i = 0; i < items.length; i++) {
            if (text.equals(items[i].getText())) {
                return items[i];
            }
        }
        return null;
    }

    @Test
    public void aBrandOpensItsMainWindowAndFileExitEndsTheProgram() throws Exception {
        System.setProperty("QUICKCFG_IDS", "KAPSYS");
        String dist = new File("target/dist").getAbsolutePath() + File.separator;
        final MainAppThread app = new MainAppThread();
        app.init(new String[0], dist, System.getProperty("user.home") + File.separator + "tempupdate" + File.separator);

        // the EULA accepted at an earlier start
        File settings = new File(SystemProperties.getInstance().getUserConfigPath(), "application.properties");
        settings.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(settings);
        out.write("LICENSEACCEPTED=true\n".getBytes("ISO-8859-1"));
        out.close();

        Thread thread = new Thread(app);
        thread.start();
        assertTrue(app.isRunning());
        final Display display = displayOf(thread);
        assertNotNull(display);
        final Shell shell = mainWindow(display);
        assertNotNull("no main window", shell);

        // the first tab shows its page, from the vendor server
        long end = System.currentTimeMillis() + 20000;
        while (!asked.contains("/kapsys/mykapsys/") && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertTrue(asked.toString(), asked.contains("/kapsys/mykapsys/"));

        final List<String> titles = new ArrayList<String>();
        final String[] exit = new String[1];
        display.syncExec(new Runnable() {
            public void run() {
                tabTitles(shell, titles);
                shell.setSize(700, 500);
                LocaleMessageManager messages = LocaleMessageManager.getInstance();
                Menu file = shell.getMenuBar().getItem(0).getMenu();
                MenuItem item = menuItem(file, messages.getMessage("$ui.Exit"));
                exit[0] = item == null ? null : item.getText();
                if (item != null) {
                    item.notifyListeners(SWT.Selection, null);
                }
            }
        });
        // the tabs of uirepository_kapmanager.xml, titles in English
        assertEquals(Arrays.asList("My Kapsys", "Wallet", "Podcasts", "RSS", "Music", "Videos", "Device",
            "EasyStore", "Support"), titles);
        assertNotNull("no File > Exit", exit[0]);
        // the update check at start
        assertTrue(asked.toString(), asked.contains("/kapsys/update/kapmanager/version.txt"));

        thread.join(30000);
        assertFalse(thread.isAlive());
        assertFalse(app.isRunning());
        assertTrue(display.isDisposed());

        Properties saved = new Properties();
        InputStream in = new FileInputStream(settings);
        saved.load(in);
        in.close();
        assertEquals("700", saved.getProperty("APPWIDTH"));
        assertEquals("500", saved.getProperty("APPHEIGHT"));
        assertEquals("true", saved.getProperty("LICENSEACCEPTED"));
    }
}
