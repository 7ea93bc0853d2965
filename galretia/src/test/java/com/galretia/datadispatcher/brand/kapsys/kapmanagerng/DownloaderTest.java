package com.galretia.datadispatcher.brand.kapsys.kapmanagerng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.galretia.persistentmodel.AllRepositories;
import com.galretia.persistentmodel.DeviceInstance;
import com.galretia.testutil.OnlineWindow;
import com.galretia.userinterface.models.AbstractProgressTask;
import com.galretia.utils.Configuration;
import com.galretia.utils.FileHelper;
import com.galretia.utils.SystemProperties;
import com.sun.net.httpserver.HttpServer;

/**
 * Map and speed camera data update of a Kapten NG (as FirmwareUpgraderkaptenng.specificStuff runs it): the list of
 * the update server is compared with the versions of the device settings, the newer data is downloaded and unpacked
 * into the folders the settings name.
 */
public class DownloaderTest {

    private static final String DATA = "/kapsys/update/kapmanager/data/";

    private final Map<String, byte[]> files = new HashMap<String, byte[]>();
    private HttpServer server;
    private File kapten;

    @Before
    public void startServerAndProgram() throws Exception {
        server = OnlineWindow.vendorServer(OnlineWindow.files(files));

        kapten = new File(System.getProperty("user.home"), "kaptenng");
        write(new File(kapten, "system/settings.xml"), ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<settings>"
            + "<pair name=\"pid\" value=\"KPT0042\"/>"
            + "<fwprop><pair name=\"version\" value=\"2.1.0\"/></fwprop>"
            + "<mapsprop><pair name=\"version\" value=\"Europe 1.2.0\"/><pair name=\"mapsUpadtePath\" value=\"/maps/\"/></mapsprop>"
            + "<speedcamprop><pair name=\"version\" value=\"2026-01\"/>"
            + "<pair name=\"speedCamUpdatePath\" value=\"/radars/\"/></speedcamprop>"
            + "</settings>\n").getBytes("UTF-8"));
        write(new File(kapten, "maps/europe.map"), "old map".getBytes("UTF-8"));
        new File(kapten, "radars").mkdirs();
        SystemProperties.getInstance().setLaunchPath(new File("target/dist").getAbsolutePath() + File.separator);
        System.setProperty("QUICKCFG_IDS", "KAPSYS");
        Configuration.setConfig();
        SystemProperties.getInstance().load();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static void write(File file, byte[] content) throws IOException {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(content);
        out.close();
    }

    private static byte[] zip(String name, String content) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        zip.putNextEntry(new ZipEntry(name));
        zip.write(content.getBytes("UTF-8"));
        zip.closeEntry();
        zip.close();
        return bytes.toByteArray();
    }

    @Test
    public void newerMapAndOtherSpeedCamerasAreDownloadedAndUnpackedOntoTheDevice() throws Exception {
        // remote file, md5 ("infile": the version decides), message id, version, firmware needed
        files.put(DATA + "version.txt", ("maps_europe.zip 0 Maps 130 2.0.0\n"
            + "radars_fr.zip infile Radars 2026-06 2.0.0\n"
            + "maps_asia.zip 0 Maps 140 3.0.0\n"
            + "maps_africa.zip 0 Maps 110 2.0.0\n").getBytes("UTF-8"));
        files.put(DATA + "maps_europe.zip", zip("europe.map", "new map"));
        files.put(DATA + "radars_fr.zip", zip("fr.rdr", "cameras"));
        files.put(DATA + "maps_asia.zip", zip("asia.map", "needs a newer firmware"));
        files.put(DATA + "maps_africa.zip", zip("africa.map", "older than the device map"));

        DeviceInstance device = new DeviceInstance(AllRepositories.getInstance());
        device.setId("kapten");
        device.setTransportId("KAPSYS");
        device.getTransportParameters().put("1", "false");
        device.getTransportParameters().put("3", kapten.getAbsolutePath());
        final Downloader downloader = new Downloader(KapsysNGUtils.getDataDir(device), null);
        assertTrue(downloader.needsDownload());
        assertEquals(2, downloader.getFileList().size());

        AbstractProgressTask task = new AbstractProgressTask() {
            protected void execute() {
                downloader.downloadFiles(this);
            }
        };
        task.run();
        assertNull(task.getLastException());
        assertEquals("new map", FileHelper.readTextFile(new File(kapten, "maps/europe.map").getPath()).trim());
        assertEquals("cameras", FileHelper.readTextFile(new File(kapten, "radars/fr.rdr").getPath()).trim());
        assertFalse(new File(kapten, "maps/asia.map").exists());
        assertFalse(new File(kapten, "maps/africa.map").exists());
    }
}
