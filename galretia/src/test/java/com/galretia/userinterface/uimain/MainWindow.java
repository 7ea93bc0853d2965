package com.galretia.userinterface.uimain;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import com.galretia.persistentmodel.AllRepositories;
import com.galretia.utils.ApplicationProperties;
import com.galretia.utils.Configuration;
import com.galretia.utils.SystemProperties;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * The main window of brand KAPSYS_DV (Kapmanager MOBILITY) built on the test thread as MainSWTUI builds it, with the favourite
 * device "kapten" (a USB player: transport FILESYS in a folder) the user configured earlier.
 * The vendor server is one the test starts (it knows no page).
 */
final class MainWindow {

    final HttpServer server;
    final Display display;
    final Shell shell;
    final MainEditorUI editor;

    MainWindow(File player) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            }
        });
        server.start();
        System.setProperty("VENDOR_SERVER", "http://127.0.0.1:" + server.getAddress().getPort());

        SystemProperties sp = SystemProperties.getInstance();
        sp.setLaunchPath(new File("target/dist").getAbsolutePath() + File.separator);
        System.setProperty("QUICKCFG_IDS", "KAPSYS_DV");
        Configuration.setConfig();
        File favourites = new File(sp.getUserConfigPath(), "favoritedevicesrepository.xml");
        favourites.getParentFile().mkdirs();
        OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(favourites), "utf-8");
        out.write("<FavoriteDevices>\n<Device id=\"kapten\"><Transport id=\"FILESYS\">"
            + "<Parameter id=\"1\" value=\"false\"/>"
            + "<Parameter id=\"3\" value=\"" + player.getAbsolutePath() + File.separator + "\"/>"
            + "</Transport></Device>\n</FavoriteDevices>");
        out.close();

        // as MainSWTUI.launchUI and launchMainEditor
        display = new Display();
        sp.load();
        ApplicationProperties.getInstance().load(sp.getUserConfigPath() + "application.properties");
        shell = new Shell(display);
        shell.setSize(900, 600);
        editor = new MainEditorUI(shell, AllRepositories.getInstance(), null);
        editor.mainInterface(null);
        shell.open();
    }

    interface Condition {
        boolean met();
    }

    /** Run the event loop until the condition is met or the time is over */
    boolean dispatchUntil(Condition condition, long millis) {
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

    void close() {
        while (display.readAndDispatch()) {
            // run what is pending while the widgets are there
        }
        editor.closeNow();
        display.dispose();
        server.stop(0);
    }
}
