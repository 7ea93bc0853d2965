package com.galretia.userinterface.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.eclipse.swt.internal.Converter;
import org.eclipse.swt.internal.gtk.GTK;
import org.eclipse.swt.internal.gtk.OS;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.galretia.persistentmodel.AllRepositories;
import com.galretia.testutil.FreshProgram;
import com.galretia.testutil.OnlineWindow;
import com.galretia.testutil.Widgets;
import com.galretia.utils.Configuration;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.SystemProperties;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * MPMAN start-up registration (5 day trial) against a local server answering as the refusing vendor stand-in,
 * driven as MainSWTUI.showRegister drives it.
 */
public class RegisterWorkflowTest {

    private static final long DAY = 24L * 60 * 60 * 1000;

    private static HttpServer server;
    private static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    private Display display;
    private Shell shell;

    @BeforeClass
    public static void startServerAndBrand() throws Exception {
        // the user's way to point the program at another server: -DVENDOR_SERVER=...
        server = OnlineWindow.vendorServer(new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String uri = exchange.getRequestURI().toString();
                requests.add(uri);
                String body = null;
                if (exchange.getRequestURI().getPath().endsWith("/register.php")) {
                    body = uri.contains("cmd=activate") ? "GALRETIA,-3,refused\n" : "GALRETIA,-2,refused\n";
                } else if (exchange.getRequestURI().getPath().endsWith("/check.php")) {
                    body = "";
                }
                byte[] bytes = body == null ? new byte[0] : body.getBytes("UTF-8");
                exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            }
        });
        System.setProperty("QUICKCFG_IDS", "MPMAN");
        SystemProperties.getInstance().setLaunchPath(FreshProgram.distFolder());
        Configuration.setConfig();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Before
    public void createDisplay() {
        display = new Display();
        shell = new Shell(display);
        requests.clear();
    }

    @After
    public void disposeDisplay() {
        display.dispose();
    }

    /** The saved settings of an earlier install, then the start's SystemProperties.load() */
    private static void oldInstall(int firstRunDaysBack, String registration) throws IOException {
        Properties p = new Properties();
        // a second more: the days left are counted the same when the check runs in the same millisecond
        p.setProperty("firstRunDate", String.valueOf(System.currentTimeMillis() - firstRunDaysBack * DAY - 1000));
        if (registration != null) {
            p.setProperty("registration", registration);
        }
        File file = new File(SystemProperties.getInstance().getUserConfigPath(), "system.properties");
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        p.store(out, null);
        out.close();
        RegisterManager.getInstance().setUserInfo(null); // as in a new JVM
        SystemProperties.getInstance().load();
    }

    private static Properties savedSettings() throws IOException {
        Properties p = new Properties();
        InputStream in = new FileInputStream(new File(SystemProperties.getInstance().getUserConfigPath(), "system.properties"));
        p.load(in);
        in.close();
        return p;
    }

    /** Runs the start-up workflow as MainSWTUI.showRegister does; true when it took the expiry path (alert + exit). */
    private boolean startRegistration() {
        final boolean[] expired = new boolean[1];
        RegisterWorkflow rgw = RegisterManager.getInstance().newRegisterWorkflow();
        rgw.setExecOnExpiration(new Runnable() {
            public void run() {
                // MainSWTUI: alertRegisterExpired(shell) then System.exit(0)
                expired[0] = true;
            }
        });
        rgw.execute(shell, AllRepositories.getInstance(), false);
        return expired[0];
    }

    private static String msg(String key, String... params) {
        return LocaleMessageManager.getInstance().getMessage(key, params);
    }

    private Shell dialog(String title) {
        return Widgets.dialog(display, title);
    }

    /**
     * Presses the button and closes the (native GTK) message box it opens, as Escape would:
     * the box has no SWT widget to drive.
     */
    private void pressAndDismissMessage(Button b) {
        final int[] closed = new int[1];
        display.timerExec(500, new Runnable() {
            public void run() {
                for (long l = GTK.gtk_window_list_toplevels(); l != 0; l = OS.g_list_next(l)) {
                    long w = OS.g_list_data(l);
                    if ("GtkMessageDialog".equals(Converter.cCharPtrToJavaString(OS.G_OBJECT_TYPE_NAME(w), false))) {
                        OS.g_signal_emit_by_name(w, Converter.javaStringToCString("close"));
                        closed[0]++;
                    }
                }
                if (closed[0] == 0) {
                    display.timerExec(200, this);
                }
            }
        });
        Widgets.click(b);
        assertEquals("one message box", 1, closed[0]);
    }

    @Test
    public void refusedRegistrationAfterTheTrialTakesTheExpiryPathWithinItGoesOn() throws Exception {
        oldInstall(6, null);
        display.timerExec(1000, new Runnable() {
            public void run() {
                Shell d = dialog(msg("$ui.RegisterUser"));
                ((Combo) Widgets.field(d, msg("$ui.reg_title"))).select(0);
                ((Text) Widgets.field(d, msg("$ui.reg_firstname"))).setText("Ann");
                ((Text) Widgets.field(d, msg("$ui.reg_lastname"))).setText("Lee");
                ((Text) Widgets.field(d, msg("$ui.reg_email"))).setText("ann.lee@example.org");
                pressAndDismissMessage(Widgets.button(d, msg("$ui.reg_button")));
                // refused: the dialog stays; the user chooses "later (0 days left)"
                Button later = Widgets.button(d, msg("$ui.reg_later_days", "0"));
                assertNotNull(later);
                Widgets.click(later);
            }
        });
        assertTrue("expired trial, unregistered: the start must exit", startRegistration());
        assertTrue(requests.toString(), requests.toString().contains("register.php?lang="));
        assertTrue(requests.toString(), requests.toString().contains("email=ann.lee%40example.org"));
        assertFalse(RegisterManager.getInstance().isUserRegistered());
        assertNull(savedSettings().getProperty("registration"));

        // within the trial the user may register later and the start goes on
        oldInstall(1, null);
        display.timerExec(1000, new Runnable() {
            public void run() {
                Widgets.click(Widgets.button(dialog(msg("$ui.RegisterUser")), msg("$ui.reg_later_days", "4")));
            }
        });
        assertFalse(startRegistration());
    }

    @Test
    public void refusedActivationCodeLeavesTheUserUnregistered() throws Exception {
        // registered with the vendor earlier, never activated
        oldInstall(1, "id=4242&title=0&firstname=Ann&lastname=Lee&email=ann.lee%40example.org");
        display.timerExec(1000, new Runnable() {
            public void run() {
                Shell d = dialog(msg("$ui.reg_enterActivationCode"));
                ((Text) Widgets.field(d, msg("$ui.reg_enterActivationCode"))).setText("AB12");
                pressAndDismissMessage(Widgets.button(d, msg("$ui.OK")));
                // refused: the dialog stays
                Widgets.click(Widgets.button(d, msg("$ui.Cancel")));
            }
        });
        assertFalse(startRegistration());
        assertTrue(requests.toString(), requests.toString().contains("id=4242&activation=AB12&cmd=activate"));
        assertTrue(RegisterManager.getInstance().isUserRegistered());
        assertFalse(RegisterManager.getInstance().isUserRegisteredActive());
        assertFalse(savedSettings().getProperty("registration", "").contains("activation="));
    }
}
