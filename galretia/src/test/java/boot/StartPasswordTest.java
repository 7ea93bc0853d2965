package boot;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.HashMap;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

import com.galretia.testutil.OnlineWindow;
import com.galretia.testutil.Widgets;
import com.galretia.utils.ApplicationProperties;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.SystemProperties;
import com.sun.net.httpserver.HttpServer;

/**
 * Options &gt; "Protect the program with a password" on: the next start asks the password after the
 * registration check and opens the main window only for the right one.
 */
public class StartPasswordTest {

    @Test
    public void theStartAsksTheProgramPasswordAndRefusesAWrongOne() throws Exception {
        HttpServer server = OnlineWindow.vendorServer(OnlineWindow.files(new HashMap<String, byte[]>()));
        System.setProperty("QUICKCFG_IDS", "KAPSYS");
        String dist = new File("target/dist").getAbsolutePath() + File.separator;
        MainAppThread app = new MainAppThread();
        app.init(new String[0], dist, System.getProperty("user.home") + File.separator + "tempupdate" + File.separator);

        // the EULA accepted and the password set at an earlier start
        String config = SystemProperties.getInstance().getUserConfigPath();
        OnlineWindow.write(new File(config, "application.properties"), "LICENSEACCEPTED=true\n");
        OnlineWindow.write(new File(config, "system.properties"), "useGlobalPassword=true\nglobalPassword=s3cret\n");

        Thread thread = new Thread(app);
        thread.start();
        final Display display = MainAppThreadTest.displayOf(thread);
        final String title = LocaleMessageManager.getInstance().getMessage("$ui.Password");
        final Shell[] dialog = new Shell[1];
        final boolean[] refused = new boolean[1];
        final Shell[] opened = new Shell[1];
        long end = System.currentTimeMillis() + 60000;
        while (dialog[0] == null && System.currentTimeMillis() < end) {
            Thread.sleep(200);
            display.syncExec(new Runnable() {
                public void run() {
                    try {
                        dialog[0] = Widgets.dialog(display, title);
                    } catch (AssertionError notYet) {
                        return;
                    }
                    for (Shell shell : display.getShells()) {
                        if (shell.isVisible() && shell.getMenuBar() != null) {
                            opened[0] = shell;
                        }
                    }
                    Text password = (Text) Widgets.field(dialog[0], title);
                    String ok = LocaleMessageManager.getInstance().getMessage("$ui.OK");
                    password.setText("wrong");
                    Widgets.click(Widgets.button(dialog[0], ok));
                    refused[0] = !dialog[0].isDisposed();
                    password.setText("s3cret");
                    Widgets.click(Widgets.button(dialog[0], ok));
                }
            });
        }
        assertNotNull("no password asked", dialog[0]);
        assertNull("main window open before the password", opened[0]);
        assertTrue("wrong password refused", refused[0]);
        assertNotNull("no main window", MainAppThreadTest.mainWindow(display));

        ApplicationProperties.getInstance().setRunning(false);
        display.wake();
        thread.join(30000);
        assertFalse(thread.isAlive());
        server.stop(0);
    }
}
