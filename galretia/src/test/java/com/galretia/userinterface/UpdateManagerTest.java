package com.galretia.userinterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import boot.MainAppThread;

import com.galretia.testutil.OnlineWindow;
import com.galretia.testutil.Widgets;
import com.galretia.utils.ApplicationProperties;
import com.galretia.utils.FileHelper;
import com.galretia.utils.SystemProperties;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Software update: the update server (started here) has a newer version.txt, UpdateManager downloads
 * the newer files of update.xml into the update folder, and the boot loader's next start copies them
 * over the program folder.
 */
public class UpdateManagerTest {

    private HttpServer server;
    private final Map<String, String> served = new HashMap<String, String>();
    private Display display;
    private File program;

    @Before
    public void start() throws Exception {
        server = OnlineWindow.vendorServer(new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String body = served.get(exchange.getRequestURI().getPath());
                if (body == null) {
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    byte[] bytes = body.getBytes("UTF-8");
                    exchange.sendResponseHeaders(200, bytes.length);
                    exchange.getResponseBody().write(bytes);
                }
                exchange.close();
            }
        });

        // the installed program: its files and the boot loader's jar
        program = new File(System.getProperty("user.home"), "program");
        OnlineWindow.copy(new File("target/dist"), program);
        JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(program, "bootloader.jar")));
        String[] classes = { "BootLoader", "BootInterface", "JarClassLoader", "MainVariable" };
        for (int i = 0; i < classes.length; i++) {
            jar.putNextEntry(new ZipEntry("bootloader/" + classes[i] + ".class"));
            InputStream in = MainAppThread.class.getResourceAsStream("/bootloader/" + classes[i] + ".class");
            copy(in, jar);
            in.close();
        }
        jar.close();
        display = new Display();
    }

    @After
    public void stop() {
        display.dispose();
        server.stop(0);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
    }

    @Test
    public void aNewerVersionIsDownloadedAndTheNextStartCopiesItOverTheProgram() throws Exception {
        // the boot loader's folders, as it gives them to the program
        ClassLoader boot = new URLClassLoader(new URL[] { new File(program, "bootloader.jar").toURI().toURL() }, null);
        Class<?> variables = boot.loadClass("bootloader.MainVariable");
        String appDir = (String) variables.getMethod("getApplicationDir").invoke(null);
        String updateDir = (String) variables.getMethod("getUpdateDir").invoke(null);
        assertEquals(program.getAbsolutePath() + File.separator, appDir);

        System.setProperty("QUICKCFG_IDS", "KAPSYS");
        new MainAppThread().init(new String[0], appDir, updateDir);
        SystemProperties.getInstance().load();
        // Options: update without asking
        SystemProperties.getInstance().setAutoUpdate(true);

        String product = "/kapsys/update/kapmanager/";
        served.put(product + "version.txt", "0001b0002");
        served.put(product + "update.xml", "<update>"
            + "<file name=\"galretia.jar\" version=\"0001b0002\"/>"
            + "<file name=\"resources/license/eula_en.txt\" version=\"0001b0001\"/>"
            + "<file name=\"resources/config/ui.properties\" version=\"0001b0000\"/>"
            + "</update>");
        served.put(product + "last/galretia.jar", "new program");
        served.put(product + "last/resources/license/eula_en.txt", "new licence");
        served.put(product + "last/resources/config/ui.properties", "not newer");

        UpdateManager manager = new UpdateManager();
        assertEquals("0001b0002", manager.checkForUpdate());
        Widgets.closeMessageBoxes(display, new ArrayList<String>());
        assertTrue(manager.askUI(new Shell(display)));
        assertFalse(ApplicationProperties.getInstance().isRunning());

        assertEquals(updateDir, SystemProperties.getInstance().getTempUpdatePath());
        assertEquals("new program", FileHelper.readTextFile(updateDir + "galretia.jar").trim());
        assertEquals("new licence", FileHelper.readTextFile(updateDir + "resources/license/eula_en.txt").trim());
        assertFalse(new File(updateDir, "resources/config/ui.properties").exists());

        // the next start
        Object loader = boot.loadClass("bootloader.BootLoader").newInstance();
        loader.getClass().getMethod("start", String.class, String[].class).invoke(loader, appDir + "galretia.jar", new String[0]);
        assertEquals("new program", FileHelper.readTextFile(appDir + "galretia.jar").trim());
        assertEquals("new licence", FileHelper.readTextFile(appDir + "resources/license/eula_en.txt").trim());
        assertTrue(FileHelper.readTextFile(appDir + "resources/config/ui.properties").contains("updateServer"));
    }
}
