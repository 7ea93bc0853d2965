package com.galretia.userinterface.brand.kapsys.kapmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.galretia.security.UserInfo;
import com.galretia.testutil.OnlineWindow;
import com.galretia.testutil.Widgets;
import com.galretia.userinterface.devicepane.DeviceUI;
import com.galretia.userinterface.uimain.MainEditorUI;
import com.galretia.userinterface.webbrowser.WebBrowserUI;
import com.galretia.utils.FileHelper;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.SystemProperties;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * The Kapmanager main window (brand KAPSYS, uirepository_kapmanager.xml) with a plugged Kapten: a
 * folder holding the device files, added as the Device manager adds it (a Kapsys device). The vendor server is
 * one the test starts; it records the addresses asked.
 */
public class UIPluginTest {

    private static File kapten;
    private static OnlineWindow window;
    private static final Vector<String> asked = new Vector<String>();
    private static Display display;
    private static Shell shell;
    private static MainEditorUI editor;
    /** Base64(md5(KN + password)) of the device and password of the test, without its '=' */
    private static final String ID = "YTE4MmU4MGI2Nzg1MGQ3OTQ1OTRjZGJhNWQ3MzkyZGM";

    @BeforeClass
    public static void openTheMainWindowWithAKaptenPlugged() throws Exception {
        window = new OnlineWindow("KAPSYS", null, null, null, new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String uri = exchange.getRequestURI().toString();
                asked.add(uri);
                // the Kapsys server knows the device and its user; no other page
                String answer = null;
                if (uri.startsWith("/kapsys/kapserver/action/isregistered.php?kn=1234567890123456789")) {
                    answer = "1";
                } else if (uri.startsWith("/kapsys/kapserver/action/synclogin.php?kn=1234567890123456789&id=" + ID)
                    || uri.startsWith("/kapsys/kapserver/action/synctree.php")) {
                    answer = "OK";
                }
                if (answer == null) {
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    exchange.sendResponseHeaders(200, answer.length());
                    exchange.getResponseBody().write(answer.getBytes("UTF-8"));
                }
                exchange.close();
            }
        });

        kapten = new File(System.getProperty("user.home"), "kapten");
        OnlineWindow.write(new File(kapten, "system/kn.txt"), "1234567890123456789\n");
        OnlineWindow.write(new File(kapten, "system/settings/settings.xml"), "<?xml version=\"1.0\" encoding=\"iso-8859-1\"?>\n"
            + "<settings><configKapnav><functional><navigation><defaultMode>2</defaultMode></navigation>"
            + "<beeps>1</beeps><lengthUnits>0</lengthUnits></functional>"
            + "<technical><hwVer>3</hwVer><fwVer>01.02.03</fwVer></technical></configKapnav>"
            + "<configKapSync><user><registerstatus value=\"1\"/></user></configKapSync></settings>\n");

        SystemProperties sp = SystemProperties.getInstance();
        // the user added the Kapten through Tools > Device manager and gave its folder
        OnlineWindow.favouriteAdded(kapten, null);
        // the user gave the password of the Kapsys account earlier and ticked "remember"
        sp.setSecUserInfo(new UserInfo("", "secret"));
        window.open(1000, 700, null);
        display = window.display;
        shell = window.shell;
        editor = window.editor;
        window.dispatch(500);
    }

    @AfterClass
    public static void close() {
        if (window != null) {
            window.close();
        }
    }

    private static DeviceUI deviceTab() {
        editor.switchTab("DEVICE", null);
        window.dispatch(300);
        return (DeviceUI) editor.getEditorFromId("DEVICE");
    }

    @Test
    public void theDeviceTabShowsTheKapsysButtonsOfThePlugin() {
        DeviceUI tab = deviceTab();
        assertEquals(1, tab.getPlugins().size());
        assertTrue(tab.getPlugins().get(0) instanceof UIPlugin);
        LocaleMessageManager messages = LocaleMessageManager.getInstance();
        Composite summary = tab.getSummary().getGroupSummary();
        Button configure = Widgets.button(summary, messages.getMessage("$ui.Configure"));
        Button synchronize = Widgets.button(summary, messages.getMessage("$mfkapsys.SynchronizeButton"));
        assertNotNull("no Configure button", configure);
        assertNotNull("no Synchronize button", synchronize);
        assertTrue(configure.isVisible() && configure.isEnabled());
        assertTrue(synchronize.isEnabled());

        // the side menu of the brand lists the main tabs; a click opens one
        Label wallet = null;
        for (Label label : OnlineWindow.find(tab.getSideTab(), Label.class)) {
            if (messages.getMessage("$ui.WalletTab").equals(label.getToolTipText())) {
                wallet = label;
            }
        }
        assertNotNull("no side menu", wallet);
        wallet.notifyListeners(SWT.MouseDown, new Event());
        window.dispatch(300);
        assertEquals(editor.getEditorFromId("WALLET"), editor.getCurrentEditor());
    }

    @Test
    public void configureEditsTheKaptenSettingsOfTheDevice() throws Exception {
        DeviceUI tab = deviceTab();
        Button configure = Widgets.button(tab.getSummary().getGroupSummary(),
            LocaleMessageManager.getInstance().getMessage("$ui.Configure"));
        final boolean[] edited = new boolean[1];
        // the dialog is modal: the user changes the units and unticks the beeps, then OK
        display.timerExec(500, new Runnable() {
            public void run() {
                Shell[] shells = display.getShells();
                for (int i = 0; i < shells.length; i++) {
                    if (shells[i] != shell && shells[i].isVisible()) {
                        Combo units = null;
                        for (Combo combo : OnlineWindow.find(shells[i], Combo.class)) {
                            if (combo.getItemCount() == 2) {
                                units = combo;
                            }
                        }
                        units.select(1);
                        Widgets.button(shells[i], "Beeps").setSelection(false);
                        Button ok = Widgets.button(shells[i], LocaleMessageManager.getInstance().getMessage("$ui.OK"));
                        ok.notifyListeners(SWT.Selection, null);
                        edited[0] = true;
                    }
                }
            }
        });
        configure.notifyListeners(SWT.Selection, null);
        assertTrue("the settings dialog did not open", edited[0]);

        String xml = FileHelper.readTextFile(new File(kapten, "system/settings/settings.xml").getPath());
        assertTrue(xml, xml.contains("<lengthUnits>1</lengthUnits>"));
        assertTrue(xml, xml.contains("<beeps>0</beeps>"));
        assertTrue(xml, xml.contains("<defaultMode>2</defaultMode>"));
    }

    private static boolean wasAsked(final String start, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            for (int i = 0; i < asked.size(); i++) {
                if (asked.get(i).startsWith(start)) {
                    return true;
                }
            }
            window.dispatch(100);
        }
        return false;
    }

    @Test
    public void theKapsysWebPagesAreAskedWithTheLanguageAndMyKapsysLogsTheDeviceIn() {
        String lang = "lang=" + LocaleMessageManager.getInstance().getSupportedLangCode();
        // MyKapsys, the first tab, has been opened at start with the device plugged and the password known;
        // opened again for the first time (as on a device plug): the device is logged in
        WebBrowserUI myKapsys = (WebBrowserUI) editor.getEditorFromId("MYKAPSYS");
        window.dispatch(3000);
        asked.clear();
        myKapsys.setFirstUse(true);
        myKapsys.getBrowser().setUrl(myKapsys.getStartURL());
        assertTrue(asked.toString(), wasAsked("/kapsys/kapserver/action/login.php?id=" + ID + "&" + lang, 15000));
        // then the page itself, with the id of the device
        myKapsys.getBrowser().setUrl(myKapsys.getStartURL());
        assertTrue(asked.toString(), wasAsked("/kapsys/mykapsys/?id=" + ID + "&" + lang, 15000));
        editor.switchTab("SUPPORT", null);
        assertTrue(asked.toString(), wasAsked("/kapsys/support/?" + lang, 15000));
        assertFalse(asked.toString(), asked.contains("/kapsys/mykapsys/") || asked.contains("/kapsys/support/"));
    }
}
