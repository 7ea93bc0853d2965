package boot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.galretia.testutil.FreshProgram;
import com.galretia.testutil.OnlineWindow;
import com.galretia.testutil.Widgets;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Each brand started as the boot loader starts the program (init on this thread, run() on a thread of its own),
 * a fresh copy of the program per brand, through its start dialogs as a new user answers them, each tab of its
 * main window chosen in turn, then File &gt; Exit.
 */
public class EveryBrandTest {

    private HttpServer server;
    private Thread thread;
    private final ExecutorService uiThread = Executors.newSingleThreadExecutor(new ThreadFactory() {
        public Thread newThread(Runnable r) {
            thread = new Thread(r, "program");
            return thread;
        }
    });
    private final List<String> asked = new Vector<String>();
    private final ByteArrayOutputStream console = new ByteArrayOutputStream();
    private PrintStream out;
    private PrintStream err;

    @Before
    public void vendorServerAndConsole() throws IOException {
        server = OnlineWindow.vendorServer(new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                asked.add(path);
                boolean feed = path.matches("/(podcasts|rss)/.*\\.xml");
                if (!path.endsWith("/") && !feed) {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                // web tabs' pages, podcast and RSS feeds
                byte[] page = (feed ? OnlineWindow.feed(path)
                        : "<html><head><title>" + path + "</title></head><body>" + path + "</body></html>").getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", (feed ? "application/rss+xml" : "text/html") + "; charset=UTF-8");
                exchange.sendResponseHeaders(200, page.length);
                exchange.getResponseBody().write(page);
                exchange.close();
            }
        });

        // what the program logs (MessageStack) and prints (stack traces), kept to find exceptions
        out = System.out;
        err = System.err;
        System.setOut(new PrintStream(new Tee(out), true));
        System.setErr(new PrintStream(new Tee(err), true));
    }

    @After
    public void restore() {
        System.setOut(out);
        System.setErr(err);
        uiThread.shutdownNow();
        server.stop(0);
        System.clearProperty("VENDOR_SERVER");
        System.clearProperty("QUICKCFG_IDS");
    }

    /** Copies to the console and to the kept text */
    private final class Tee extends OutputStream {
        private final OutputStream to;

        Tee(OutputStream to) {
            this.to = to;
        }

        public void write(int b) throws IOException {
            to.write(b);
            synchronized (console) {
                console.write(b);
            }
        }

        public void write(byte[] b, int off, int len) throws IOException {
            to.write(b, off, len);
            synchronized (console) {
                console.write(b, off, len);
            }
        }
    }

    private String console() {
        synchronized (console) {
            return new String(console.toByteArray());
        }
    }

    @Test(timeout = 240000)
    public void eachBrandStartsShowsEachTabAndExitsSavingItsSettings() throws Exception {
        // MPMAN: a new user accepts the EULA, then registers later (5 day trial)
        run("MPMAN", "mpmanager", true, "$ui.RegisterUser", "$ui.reg_later_days", "5");
        // MPMAN Plus: EULA accepted at an earlier start, the purchase later (30 day trial)
        run("MPMAN_PLUS", "mpmanagerplus", false, "$ui.RegisterUser", "$ui.buy_later_days", "30");
        // the Kapsys brands need no registration
        run("KAPSYS", "kapmanager", false, null, null, null);
        run("KAPSYS_DV", "kapmanagerdv", false, null, null, null);
    }

    private void run(String brand, String product, boolean eula, String registerTitle, String laterKey, String days)
            throws Exception {
        System.setProperty("QUICKCFG_IDS", brand);
        FreshProgram program = new FreshProgram();
        Object app = program.create("boot.MainAppThread");
        FreshProgram.invoke(app, "init", new String[0], FreshProgram.distFolder(),
                System.getProperty("user.home") + File.separator + "tempupdate" + File.separator);
        Object sp = program.call("com.galretia.utils.SystemProperties", "getInstance");
        File settings = new File((String) FreshProgram.invoke(sp, "getUserConfigPath"), "application.properties");
        if (!eula) {
            settings.getParentFile().mkdirs();
            OutputStream o = new FileOutputStream(settings);
            o.write("LICENSEACCEPTED=true\n".getBytes("ISO-8859-1"));
            o.close();
        }
        Object messages = program.call("com.galretia.utils.LocaleMessageManager", "getInstance");

        // GTK (and WebKit in it) belongs to the thread it first ran on: as in a process of its own, the program's
        // thread is the same for every brand
        final Runnable main = (Runnable) app;
        final ClassLoader classes = program.loader();
        Future<?> running = uiThread.submit(new Runnable() {
            public void run() {
                Thread.currentThread().setContextClassLoader(classes);
                main.run();
            }
        });
        final Display display = MainAppThreadTest.displayOf(thread);
        assertNotNull(brand, display);
        final List<String> boxes = new Vector<String>();
        Thread.sleep(1000); // the display is found while it is still being made
        display.syncExec(new Runnable() {
            public void run() {
                Widgets.closeMessageBoxes(display, boxes);
            }
        });
        if (eula) {
            press(display, message(messages, "$ui.LicenseDialog"), message(messages, "$ui.AgreeLicense"));
        }
        if (registerTitle != null) {
            press(display, message(messages, registerTitle),
                    (String) FreshProgram.invoke(messages, "getMessage", laterKey, new String[] { days }));
        }
        final Shell shell = MainAppThreadTest.mainWindow(display);
        assertNotNull(brand + ": no main window", shell);

        // the tabs of the brand's main window description, in order
        String xml = new String(Files.readAllBytes(new File(FreshProgram.distFolder(),
                "resources/config/uirepository_" + product + ".xml").toPath()), "UTF-8");
        List<String> titles = new ArrayList<String>();
        Matcher tab = Pattern.compile("<maintab id=\"[^\"]*\" title=\"([^\"]*)\"").matcher(xml);
        while (tab.find()) {
            titles.add(message(messages, tab.group(1)));
        }
        final List<String> shown = new ArrayList<String>();
        final Composite[] folder = new Composite[1];
        display.syncExec(new Runnable() {
            public void run() {
                folder[0] = tabFolder(shell);
                for (int i = 0; folder[0] != null && i < count(folder[0]); i++) {
                    shown.add(tip(folder[0], i));
                }
            }
        });
        assertEquals(brand, titles, shown);

        // each tab in turn as the user clicks it, the first last
        for (int n = 1; n <= titles.size(); n++) {
            final int i = n % titles.size();
            int mark = console().length();
            final Control[] pane = new Control[1];
            display.syncExec(new Runnable() {
                public void run() {
                    pane[0] = select(folder[0], i);
                }
            });
            Thread.sleep(700);
            final boolean[] visible = new boolean[1];
            display.syncExec(new Runnable() {
                public void run() {
                    visible[0] = pane[0] != null && pane[0].isVisible();
                }
            });
            String during = console().substring(mark);
            if (during.contains("\tat ")) {
                fail(brand + ", tab " + titles.get(i) + " " + boxes + ":\n" + during);
            }
            assertTrue(brand + ", tab " + titles.get(i) + " not shown", visible[0]);
        }

        // web tabs showed their start pages from the vendor server
        Matcher start = Pattern.compile("\"startURL\" value=\"http://[^/\"]*(/[^\"]*)\"").matcher(xml);
        while (start.find()) {
            assertTrue(brand + " " + asked, asked.contains(start.group(1)));
        }

        final boolean[] exit = new boolean[1];
        display.syncExec(new Runnable() {
            public void run() {
                shell.setSize(700, 500);
                MenuItem[] items = shell.getMenuBar().getItem(0).getMenu().getItems();
                for (int i = 0; i < items.length; i++) {
                    if (items[i].getText().equals(exitText)) {
                        exit[0] = true;
                        items[i].notifyListeners(SWT.Selection, new Event());
                    }
                }
            }

            private final String exitText = message(messages, "$ui.Exit");
        });
        assertTrue(brand + ": no File > Exit", exit[0]);
        System.out.println(brand + " message boxes: " + boxes);
        running.get(30, TimeUnit.SECONDS);
        assertFalse(brand, (Boolean) FreshProgram.invoke(app, "isRunning"));
        assertTrue(brand, display.isDisposed());

        Properties saved = new Properties();
        InputStream in = new FileInputStream(settings);
        saved.load(in);
        in.close();
        assertEquals(brand, "700", saved.getProperty("APPWIDTH"));
        assertEquals(brand, "500", saved.getProperty("APPHEIGHT"));
        assertEquals(brand, "true", saved.getProperty("LICENSEACCEPTED"));
    }

    private static String message(Object messages, String key) {
        try {
            return (String) FreshProgram.invoke(messages, "getMessage", key);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Waits for the dialog with this title, then presses its button */
    private static void press(final Display display, final String title, final String text) throws InterruptedException {
        final Button[] pressed = new Button[1];
        long end = System.currentTimeMillis() + 60000;
        while (pressed[0] == null && System.currentTimeMillis() < end) {
            Thread.sleep(200);
            display.syncExec(new Runnable() {
                public void run() {
                    Shell[] shells = display.getShells();
                    for (int i = 0; i < shells.length && pressed[0] == null; i++) {
                        if (shells[i].isVisible() && title.equals(shells[i].getText())) {
                            pressed[0] = Widgets.button(shells[i], text);
                            assertNotNull(title + ": no button " + text, pressed[0]);
                            Widgets.click(pressed[0]);
                        }
                    }
                }
            });
        }
        assertNotNull("no dialog " + title, pressed[0]);
    }

    /** The folder of the main tabs (DDTabFolder's classic or alternative folder) */
    private static Composite tabFolder(Control control) {
        if (control instanceof TabFolder || control instanceof CTabFolder) {
            return (Composite) control;
        }
        if (control instanceof Composite) {
            Control[] children = ((Composite) control).getChildren();
            for (int i = 0; i < children.length; i++) {
                Composite found = tabFolder(children[i]);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static int count(Composite folder) {
        return folder instanceof TabFolder ? ((TabFolder) folder).getItemCount() : ((CTabFolder) folder).getItemCount();
    }

    private static String tip(Composite folder, int i) {
        return folder instanceof TabFolder ? ((TabFolder) folder).getItem(i).getToolTipText()
                : ((CTabFolder) folder).getItem(i).getToolTipText();
    }

    /** Selects the tab as a click does; @return its pane */
    private static Control select(Composite folder, int i) {
        Event click = new Event();
        Control pane;
        if (folder instanceof TabFolder) {
            ((TabFolder) folder).setSelection(i);
            click.item = ((TabFolder) folder).getItem(i);
            pane = ((TabFolder) folder).getItem(i).getControl();
        } else {
            ((CTabFolder) folder).setSelection(i);
            click.item = ((CTabFolder) folder).getItem(i);
            pane = ((CTabFolder) folder).getItem(i).getControl();
        }
        folder.notifyListeners(SWT.Selection, click);
        return pane;
    }
}
