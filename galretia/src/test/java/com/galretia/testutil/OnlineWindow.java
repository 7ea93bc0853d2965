package com.galretia.testutil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.swt.internal.C;
import org.eclipse.swt.internal.gtk.GTK;
import org.eclipse.swt.internal.gtk.OS;
import org.eclipse.swt.internal.gtk3.GTK3;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ExpandBar;
import org.eclipse.swt.widgets.ExpandItem;
import org.eclipse.swt.widgets.Shell;

import com.galretia.persistentmodel.AllRepositories;
import com.galretia.persistentmodel.DeviceInstance;
import com.galretia.userinterface.uimain.MainEditorUI;
import com.galretia.utils.ApplicationProperties;
import com.galretia.utils.Configuration;
import com.galretia.utils.SystemProperties;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * The Kapsys (or another brand's) main window as MainSWTUI builds it, from a copy of the program folder whose
 * main window description keeps only the tabs given, with the vendor's server (-DVENDOR_SERVER) an HTTP server
 * on 127.0.0.1 serving the pages put in {@link #pages}; and the pieces the tests of the program share (the
 * vendor's server, the user's favourite device, files written, the event loop run for a time).
 */
public final class OnlineWindow {

    /** path → { content type, body } */
    public final Map<String, String[]> pages = new ConcurrentHashMap<String, String[]>();
    /** addresses asked (path and query), in order */
    public final List<String> asked = new Vector<String>();
    public final HttpServer server;
    public final String base;
    public final Display display;
    public final Shell shell;
    public MainEditorUI editor;

    public interface Condition {
        boolean met();
    }

    public OnlineWindow(String... tabIds) throws IOException {
        this(tabIds, "");
    }

    /** The window with the tabs given, then the tabs of the XML text given (maintab elements) */
    public OnlineWindow(String[] tabIds, String moreTabs) throws IOException {
        this("KAPSYS", "uirepository_kapmanager.xml", tabIds, moreTabs, null);
        open(900, 600, null);
    }

    /**
     * The program of the brand given, started from a copy of the program folder whose main window description
     * (the uirepository file named) keeps only the tabs given, then the tabs of the XML text given; the vendor's
     * server answers through the handler given, or from {@link #pages} when it is null. The display and the
     * shell are made: the test sets up what the user had, then calls {@link #open}. With no uirepository file
     * named, the program folder is the one the build made.
     */
    public OnlineWindow(String brand, String uiRepository, String[] tabIds, String moreTabs, HttpHandler handler)
            throws IOException {
        server = vendorServer(handler != null ? handler : new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                asked.add(exchange.getRequestURI().toString());
                String[] page = pages.get(path);
                if (page == null) {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                byte[] body = page[1].getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", page[0]);
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        base = System.getProperty("VENDOR_SERVER");

        // the program folder, with a main window holding only the tabs given (the one the build made, as it
        // is, when no uirepository file is named)
        File dist = new File("target/dist");
        if (uiRepository != null) {
            dist = new File(System.getProperty("user.home"), "dist");
            copy(new File("target/dist"), dist);
            File uiRepo = new File(dist, "resources/config/" + uiRepository);
            String xml = new String(Files.readAllBytes(uiRepo.toPath()), "UTF-8");
            String kept = "-";
            for (String id : tabIds) {
                kept += "|" + id;
            }
            xml = xml.replaceAll("(?s)<maintab id=\"(?!(?:" + kept + ")\")[^\"]*\"[^>]*?(/>|>.*?</maintab>)", "");
            xml = xml.replace("</uirepository>", moreTabs + "</uirepository>");
            Files.write(uiRepo.toPath(), xml.getBytes("UTF-8"));
        }

        SystemProperties sp = SystemProperties.getInstance();
        sp.setLaunchPath(dist.getAbsolutePath() + File.separator);
        System.setProperty("QUICKCFG_IDS", brand);
        Configuration.setConfig();

        // as MainSWTUI.launchUI
        display = new Display();
        sp.load();
        ApplicationProperties.getInstance().load(sp.getUserConfigPath() + "application.properties");
        shell = new Shell(display);
    }

    /** Builds the main window of this size as MainSWTUI.launchMainEditor does, with the wallet file given at start (or null) */
    public void open(int width, int height, String walletFile) {
        shell.setSize(width, height);
        editor = new MainEditorUI(shell, AllRepositories.getInstance(), walletFile);
        editor.mainInterface(null);
        shell.open();
    }

    /**
     * The player the user configured earlier and used last: a favourite USB mass storage device (transport
     * FILESYS) whose folder is the one given; parameter 1 (found by its folder) is set when not null.
     */
    public static void favouritePlayer(File folder, String foundByFolder) {
        favouriteAdded(folder, foundByFolder).setTransportId("FILESYS");
        AllRepositories.getInstance().getFavoriteDeviceRepository().save();
    }

    /**
     * The Kapten the user added through Tools > Device manager (on the transport its model names) and used last,
     * its folder the one given; parameter 1 (found by its folder) is set when not null.
     */
    public static DeviceInstance favouriteAdded(File folder, String foundByFolder) {
        folder.mkdirs();
        AllRepositories allRepo = AllRepositories.getInstance();
        DeviceInstance device = new DeviceInstance(allRepo);
        device.setId("kapten");
        if (foundByFolder != null) {
            device.getTransportParameters().put("1", foundByFolder);
        }
        device.getTransportParameters().put("3", folder.getAbsolutePath() + File.separator);
        allRepo.getFavoriteDeviceRepository().add(device);
        allRepo.getFavoriteDeviceRepository().save();
        ApplicationProperties.getInstance().setValue(MainEditorUI.LASTDEVICE, "kapten");
        return device;
    }

    /**
     * An HTTP server on 127.0.0.1 (a free port) answering through the handler given, made the vendor's server
     * (-DVENDOR_SERVER).
     */
    public static HttpServer vendorServer(HttpHandler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        server.start();
        System.setProperty("VENDOR_SERVER", "http://127.0.0.1:" + server.getAddress().getPort());
        return server;
    }

    /** A handler serving the files given (path → content), 404 for any other path */
    public static HttpHandler files(final Map<String, byte[]> files) {
        return new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = files.get(exchange.getRequestURI().getPath());
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                OutputStream out = exchange.getResponseBody();
                if (body != null) {
                    out.write(body);
                }
                out.close();
            }
        };
    }

    /**
     * The favourite device "kapten" the user configured earlier, as the program saved it: on the transport given,
     * in the folder given, not found by its folder.
     */
    public static void favouriteDevice(String transport, File folder) throws IOException {
        write(new File(SystemProperties.getInstance().getUserConfigPath(), "favoritedevicesrepository.xml"),
            "<FavoriteDevices><Device id=\"kapten\"><Transport id=\"" + transport + "\">"
            + "<Parameter id=\"1\" value=\"false\"/>"
            + "<Parameter id=\"3\" value=\"" + folder.getAbsolutePath() + File.separator + "\"/>"
            + "</Transport></Device></FavoriteDevices>");
    }

    /** Writes a text file (ISO-8859-1, as the devices' files), making its folder */
    public static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("iso-8859-1"));
        out.close();
    }

    /** Serve a page */
    public void serve(String path, String contentType, String body) {
        pages.put(path, new String[] { contentType, body });
    }

    /** An RSS 2.0 feed: the channel title, then title and enclosure path of each item */
    public static String feed(String title, String... items) {
        StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel><title>")
            .append(title).append("</title><link>http://127.0.0.1/</link><description>About ").append(title)
            .append("</description><language>en</language>");
        for (int i = 0; i + 1 < items.length; i += 2) {
            rss.append("<item><title>").append(items[i]).append("</title><pubDate>Mon, 0").append(i / 2 + 1)
                .append(" Jun 2009 10:00:00 GMT</pubDate><enclosure url=\"http://127.0.0.1").append(items[i + 1])
                .append("\" length=\"10\" type=\"audio/mpeg\"/></item>");
        }
        return rss.append("</channel></rss>").toString();
    }

    /** Run the event loop until the condition is met or the time is over */
    public boolean dispatchUntil(Condition condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.met() && System.currentTimeMillis() < end) {
            if (!display.readAndDispatch()) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return false;
                }
            }
        }
        return condition.met();
    }

    /** Run the event loop for this time */
    public void dispatch(long millis) {
        dispatchUntil(new Condition() {
            public boolean met() {
                return false;
            }
        }, millis);
    }

    /** Run the next dialog shell of the program (an SWT shell other than the window) through the given action */
    public void whenDialogOpens(final DialogAction action) {
        display.timerExec(200, new Runnable() {
            public void run() {
                for (Shell dialog : display.getShells()) {
                    if (dialog != shell && dialog.isVisible() && action.handle(dialog)) {
                        return;
                    }
                }
                display.timerExec(200, this);
            }
        });
    }

    public interface DialogAction {
        /** @return true when the dialog was the one awaited */
        boolean handle(Shell dialog);
    }

    /**
     * Answers the next file dialog of the program (GTK's own file chooser) with the given file, as the user
     * would pick it.
     */
    public void answerFileDialog(final File file) {
        display.timerExec(300, new Runnable() {
            private long chooser;

            public void run() {
                try {
                    if (chooser == 0) {
                        long list = GTK.gtk_window_list_toplevels();
                        for (int i = 0; i < OS.g_list_length(list) && chooser == 0; i++) {
                            long window = OS.g_list_nth_data(list, i);
                            long name = OS.G_OBJECT_TYPE_NAME(window);
                            byte[] bytes = new byte[C.strlen(name)];
                            C.memmove(bytes, name, bytes.length);
                            if ("GtkFileChooserDialog".equals(new String(bytes, "US-ASCII"))
                                    && GTK.gtk_widget_get_visible(window)) {
                                chooser = window;
                                GTK3.gtk_file_chooser_set_uri(chooser,
                                        (file.toURI().toASCIIString().replace("file:/", "file:///") + "\0").getBytes("US-ASCII"));
                            }
                        }
                    } else if (GTK3.gtk_file_chooser_get_filename(chooser) != 0) {
                        // the file is selected: Open
                        OS.g_signal_emit_by_name(chooser, "response\0".getBytes("US-ASCII"), -3L);
                        return;
                    }
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
                display.timerExec(200, this);
            }
        });
    }

    /** The controls of a given class under a control */
    public static <T> List<T> find(Control control, Class<T> type) {
        List<T> found = new ArrayList<T>();
        collect(control, type, found);
        return found;
    }

    private static <T> void collect(Control control, Class<T> type, List<T> found) {
        if (type.isInstance(control)) {
            found.add(type.cast(control));
        }
        if (control instanceof ExpandBar) {
            // the side tab items: their controls are not children of the bar on GTK
            for (ExpandItem item : ((ExpandBar) control).getItems()) {
                if (item.getControl() != null) {
                    collect(item.getControl(), type, found);
                }
            }
        } else if (control instanceof Composite) {
            for (Control child : ((Composite) control).getChildren()) {
                collect(child, type, found);
            }
        }
    }

    public void close() {
        while (display.readAndDispatch()) {
            // run what is pending while the widgets are there
        }
        try {
            if (editor != null) {
                editor.closeNow();
            }
        } finally {
            display.dispose();
            server.stop(0);
            System.clearProperty("VENDOR_SERVER");
        }
    }

    /** Copies a file or a folder with all it holds */
    public static void copy(File from, File to) throws IOException {
        if (from.isDirectory()) {
            to.mkdirs();
            for (String name : from.list()) {
                copy(new File(from, name), new File(to, name));
            }
        } else {
            InputStream in = new FileInputStream(from);
            OutputStream out = new FileOutputStream(to);
            byte[] buffer = new byte[65536];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            out.close();
            to.setExecutable(from.canExecute());
        }
    }
}
