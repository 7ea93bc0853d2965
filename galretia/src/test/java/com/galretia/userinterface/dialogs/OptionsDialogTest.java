package com.galretia.userinterface.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.galretia.testutil.FreshProgram;
import com.galretia.testutil.Widgets;
import com.galretia.utils.ApplicationProperties;
import com.galretia.utils.Configuration;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.SystemProperties;

/** View > Options (Kapsys brand: no registration): the proxy settings of the Connection tab. */
public class OptionsDialogTest {

    private Display display;
    private Shell shell;

    @Before
    public void start() {
        System.setProperty("QUICKCFG_IDS", "KAPSYS");
        SystemProperties sp = SystemProperties.getInstance();
        sp.setLaunchPath(FreshProgram.distFolder());
        Configuration.setConfig();
        display = new Display();
        sp.load();
        ApplicationProperties.getInstance().load(sp.getUserConfigPath() + "application.properties");
        shell = new Shell(display);
    }

    @After
    public void dispose() {
        display.dispose();
    }

    private static String msg(String key) {
        return LocaleMessageManager.getInstance().getMessage(key);
    }

    @Test
    public void manualProxySettingsAreSavedAndSurviveAReload() throws Exception {
        display.timerExec(1000, new Runnable() {
            public void run() {
                Shell d = Widgets.dialog(display, msg("$ui.OptionsDialog"));
                Widgets.click(Widgets.button(d, msg("$ui.ProxyManualOption")));
                ((Text) Widgets.field(d, msg("$ui.ProxyHost"))).setText("proxy.example.org");
                ((Text) Widgets.field(d, msg("$ui.ProxyPort"))).setText("3128");
                Widgets.click(Widgets.button(d, msg("$ui.EnableProxyAuthentification")));
                ((Text) Widgets.field(d, msg("$ui.username"))).setText("ann");
                ((Text) Widgets.field(d, msg("$ui.Password"))).setText("s3cret");
                Widgets.click(Widgets.button(d, msg("$ui.OK")));
            }
        });
        OptionsDialog options = new OptionsDialog(shell);
        options.setCentered(true);
        assertEquals(SWT.OK, options.open());

        SystemProperties sp = SystemProperties.getInstance();
        sp.setProxyMode(0);
        sp.setProxyHost("");
        sp.setProxyPort(8080);
        sp.setProxyAuth(false);
        sp.setProxyUser("");
        sp.setProxyPassword("");
        sp.load();
        assertEquals(1, sp.getProxyMode());
        assertEquals("proxy.example.org", sp.getProxyHost());
        assertEquals(3128, sp.getProxyPort());
        assertTrue(sp.getProxyAuthEnabled());
        assertEquals("ann", sp.getProxyUser());
        assertEquals("s3cret", sp.getProxyPassword());
        assertFalse(sp.getProxyPAC().length() > 0);
        // the settings file holding the password: readable by the user only
        assertEquals("rw-------", PosixFilePermissions.toString(
            Files.getPosixFilePermissions(new File(sp.getUserConfigPath(), "system.properties").toPath())));
    }
}
