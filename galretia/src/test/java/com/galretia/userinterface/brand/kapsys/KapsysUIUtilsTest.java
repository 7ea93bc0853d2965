package com.galretia.userinterface.brand.kapsys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.eclipse.swt.widgets.Composite;
import org.junit.Test;

import com.galretia.testutil.OnlineWindow;
import com.galretia.testutil.Widgets;
import com.galretia.userinterface.brand.kapsys.kapmanagerng.DeviceSummary;
import com.galretia.userinterface.devicepane.DeviceUI;
import com.galretia.utils.FileHelper;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.SystemProperties;

/**
 * Save and restore of a Kapten NG through the summary of its device tab (brand KAPSYSNG): a folder holding the
 * device files, the favourite device "kaptenng" on transport KAPSYS.
 */
public class KapsysUIUtilsTest {

    private File kapten;
    private OnlineWindow window;

    private void startKapmanagerNGWithAKaptenFolder() throws Exception {
        kapten = new File(System.getProperty("user.home"), "kaptenng");
        OnlineWindow.write(new File(kapten, "system/settings.xml"), "<settings><pair name=\"pid\" value=\"KPT0042\"/></settings>\n");
        OnlineWindow.write(new File(kapten, "MUSIC/one.mp3"), "not really one.mp3");
        // the user's documents folder, where the backups go
        new File(System.getProperty("user.home"), "Documents").mkdirs();
        window = new OnlineWindow("KAPSYSNG", "uirepository_kapmanagerng.xml", new String[] { "DEVICE" }, "", null);
        OnlineWindow.write(new File(SystemProperties.getInstance().getUserConfigPath(), "favoritedevicesrepository.xml"),
            "<FavoriteDevices><Device id=\"kaptenng\"><Transport id=\"KAPSYS\"><Parameter id=\"1\" value=\"false\"/>"
            + "<Parameter id=\"3\" value=\"" + kapten.getAbsolutePath() + File.separator + "\"/></Transport></Device>"
            + "</FavoriteDevices>");
        window.open(900, 600, null);
    }

    private static TreeSet<String> entries(File zip) throws IOException {
        TreeSet<String> names = new TreeSet<String>();
        ZipFile file = new ZipFile(zip);
        for (Enumeration<? extends ZipEntry> e = file.entries(); e.hasMoreElements();) {
            names.add(e.nextElement().getName());
        }
        file.close();
        return names;
    }

    /** The progress dialogs close themselves when the work ends: a dialog left open fails the test. */
    @Test(timeout = 60000)
    public void saveZipsTheDeviceAndRestorePutsItBack() throws Exception {
        startKapmanagerNGWithAKaptenFolder();
        try {
            saveAndRestore();
        } finally {
            window.close();
        }
    }

    private void saveAndRestore() throws Exception {
        DeviceUI tab = (DeviceUI) window.editor.getEditorFromId("DEVICE");
        assertTrue(tab.getSummary() instanceof DeviceSummary);
        Composite summary = tab.getSummary().getGroupSummary();
        LocaleMessageManager messages = LocaleMessageManager.getInstance();
        File archive = new File(System.getProperty("user.home"), "Documents/Kapmanager NG/archive-KPT0042.zip");

        Widgets.click(Widgets.button(summary, messages.getMessage("$ui.SaveBut")));
        assertTrue(archive.isFile());
        assertFalse(new File(archive.getPath() + ".tmp").exists());
        assertEquals("[MUSIC/, MUSIC/one.mp3, system/, system/settings.xml]", entries(archive).toString());

        // the device changes: a file is lost, another one appears
        assertTrue(new File(kapten, "MUSIC/one.mp3").delete());
        OnlineWindow.write(new File(kapten, "MUSIC/stray.mp3"), "stray");
        Widgets.click(Widgets.button(summary, messages.getMessage("$ui.RestoreBut")));
        assertEquals("not really one.mp3", FileHelper.readTextFile(new File(kapten, "MUSIC/one.mp3").getPath()).trim());
        assertTrue(new File(kapten, "system/settings.xml").isFile());
        assertFalse(new File(kapten, "MUSIC/stray.mp3").exists());
        assertTrue(archive.isFile());
    }
}
