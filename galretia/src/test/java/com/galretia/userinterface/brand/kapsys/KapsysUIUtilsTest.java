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

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.Before;
import org.junit.Test;

import com.galretia.persistentmodel.AllRepositories;
import com.galretia.persistentmodel.DeviceInstance;
import com.galretia.testutil.OnlineWindow;
import com.galretia.utils.Configuration;
import com.galretia.utils.FileHelper;
import com.galretia.utils.SystemProperties;

/** Save and restore of a Kapten: a folder holding the device files, favourite device on transport KAPSYS. */
public class KapsysUIUtilsTest {

    private File kapten;

    @Before
    public void startKapsysWithAKaptenFolder() throws Exception {
        kapten = new File(System.getProperty("user.home"), "kapten");
        OnlineWindow.write(new File(kapten, "system/kn.txt"), "1234567890123456789\n");
        OnlineWindow.write(new File(kapten, "system/settings.xml"), "<settings><pair name=\"pid\" value=\"KPT0042\"/></settings>\n");
        OnlineWindow.write(new File(kapten, "MUSIC/one.mp3"), "not really one.mp3");
        SystemProperties.getInstance().setLaunchPath(new File("target/dist").getAbsolutePath() + File.separator);
        System.setProperty("QUICKCFG_IDS", "KAPSYS");
        Configuration.setConfig();
        SystemProperties.getInstance().load();
        OnlineWindow.favouriteDevice("KAPSYS", kapten);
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
    public void aBackupZipsTheDeviceAndRestorePutsItBack() throws Exception {
        Display display = new Display();
        try {
            backupAndRestore(new Shell(display));
        } finally {
            display.dispose();
        }
    }

    private void backupAndRestore(Shell shell) throws Exception {
        DeviceInstance device = AllRepositories.getInstance().getFavoriteDeviceRepository().getFavoriteDevice("kapten");
        File archive = new File(System.getProperty("user.home"), "archive-KPT0042.zip");

        KapsysUIUtils.backupDevice(shell, device, archive.getPath());
        assertTrue(archive.isFile());
        assertFalse(new File(archive.getPath() + ".tmp").exists());
        assertEquals("[MUSIC/, MUSIC/one.mp3, system/, system/kn.txt, system/settings.xml]", entries(archive).toString());

        // the device changes: a file is lost, another one appears
        assertTrue(new File(kapten, "MUSIC/one.mp3").delete());
        OnlineWindow.write(new File(kapten, "MUSIC/stray.mp3"), "stray");
        KapsysUIUtils.restoreDevice(shell, device, archive.getPath());
        assertEquals("not really one.mp3", FileHelper.readTextFile(new File(kapten, "MUSIC/one.mp3").getPath()).trim());
        assertEquals("1234567890123456789", FileHelper.readTextFile(new File(kapten, "system/kn.txt").getPath()).trim());
        assertFalse(new File(kapten, "MUSIC/stray.mp3").exists());
        assertTrue(archive.isFile());
    }
}
