package com.galretia.datadispatcher.FirmwareUpgrader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.galretia.basetype.DeviceFormat;
import com.galretia.exceptions.ExceptionCantDownloadFirmware;
import com.galretia.exceptions.ExceptionCantUpgradeFirmware;
import com.galretia.exceptions.ExceptionMD5CheckFailed;
import com.galretia.exceptions.GalreTiaException;
import com.galretia.persistentmodel.AllRepositories;
import com.galretia.persistentmodel.DeviceInstance;
import com.galretia.testutil.OnlineWindow;
import com.galretia.userinterface.models.AbstractProgressTask;
import com.galretia.utils.Configuration;
import com.galretia.utils.DownloadFileFromURL;
import com.galretia.utils.FileHelper;
import com.galretia.utils.SystemProperties;
import com.sun.net.httpserver.HttpServer;

/**
 * Firmware upgrade of a Kapten (a by-copy upgrader) as CheckFirmwareTask runs it: the upgrader named by the
 * device model, version.txt from the firmware server, then download, MD5 check, unzip and copy to the device.
 */
public class FirmwareUpgradeByCopyTest {

    private static final String PATH = "/kapsys/firmware/kapten/010203/";

    private static boolean started;
    private static File kapten;

    private final Map<String, byte[]> files = new HashMap<String, byte[]>();
    private HttpServer server;

    @Before
    public void startServerAndProgram() throws Exception {
        // the program's vendor server address is rewritten to the test server
        server = OnlineWindow.vendorServer(OnlineWindow.files(files));
        if (started) {
            return;
        }
        started = true;
        kapten = new File(System.getProperty("user.home"), "kapten");
        write(new File(kapten, "system/kn.txt"), "1234567890123456789".getBytes("UTF-8"));
        write(new File(kapten, "system/settings/settings.xml"), ("<?xml version=\"1.0\" encoding=\"iso-8859-1\"?>\n"
            + "<settings><configKapnav><technical><fwVer>01.02.03</fwVer></technical></configKapnav></settings>\n")
            .getBytes("iso-8859-1"));
        SystemProperties.getInstance().setLaunchPath(new File("target/dist").getAbsolutePath() + File.separator);
        System.setProperty("QUICKCFG_IDS", "KAPSYS");
        Configuration.setConfig();
        SystemProperties.getInstance().load();
        OnlineWindow.favouriteDevice("FILESYS", kapten);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static void write(File file, byte[] data) throws Exception {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
    }

    /** The firmware zip (folders listed, as zip tools write them): <source>_<target>/ holds what goes onto the device. */
    private static byte[] firmwareZip(String folder) throws Exception {
        return firmwareZip(folder, new String[] {"/", "/system/", "/system/updates/"});
    }

    private static byte[] firmwareZip(String folder, String[] dirs) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        for (String dir : dirs) {
            zip.putNextEntry(new ZipEntry(folder + dir));
            zip.closeEntry();
        }
        zip.putNextEntry(new ZipEntry(folder + "/system/updates/" + folder + ".kmj"));
        zip.write("new firmware".getBytes("UTF-8"));
        zip.closeEntry();
        zip.close();
        return bytes.toByteArray();
    }

    private static String md5(byte[] data) throws Exception {
        StringBuffer hex = new StringBuffer();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    /** CheckFirmwareTask's steps, on a progress task as in the program; returns the task's last error. */
    private GalreTiaException checkAndUpgrade(final boolean[] offered) throws Exception {
        final DeviceInstance device = AllRepositories.getInstance().getFavoriteDeviceRepository().getFavoriteDevice("kapten");
        assertTrue(device.isReadyToSynchronize());
        DeviceFormat format = AllRepositories.getInstance().getDeviceRepository().getDeviceById(device.getId());
        final IFirmwareUpgrader upgrader = (IFirmwareUpgrader) Class.forName(
            "com.galretia.datadispatcher.FirmwareUpgrader.FirmwareUpgrader"
            + format.getTransportParameters().get(device.getTransportId() + ".FirmwareUpgrader")).newInstance();
        upgrader.setDevice(device);
        final String versionUrl = upgrader.getRemoteFolder() + "version.txt";
        AbstractProgressTask task = new AbstractProgressTask() {
            protected void execute() {
                try {
                    String versions = new String(DownloadFileFromURL.download(versionUrl));
                    offered[0] = upgrader.checkFactoryReset() && upgrader.getErrorFilePath() == null
                        && upgrader.firmwareNeedsUpgrade(versions, true) && upgrader.specificStuff(null);
                    if (!offered[0]) {
                        return;
                    }
                    FirmwareUpgraderTools.downloadFirmware(upgrader, this, new String[1]);
                    upgrader.upgradeFirmware(this, upgrader.getLocalFolder());
                } catch (GalreTiaException e) {
                    addException(e);
                }
            }
        };
        task.start();
        task.join(30000);
        assertFalse(task.isAlive());
        return task.getLastException();
    }

    @Test
    public void theNewFirmwareIsDownloadedCheckedAndCopiedOntoTheDevice() throws Exception {
        byte[] zip = firmwareZip("010203_010204");
        files.put(PATH + "version.txt", ("010102 0123 plain\n010204 " + md5(zip) + " plain critical " + zip.length + "\n")
            .getBytes("UTF-8"));
        files.put(PATH + "010203_010204.zip", zip);
        boolean[] offered = new boolean[1];
        assertNull(checkAndUpgrade(offered));
        assertTrue(offered[0]);
        assertEquals("new firmware", FileHelper.readTextFile(
            new File(kapten, "system/updates/010203_010204.kmj").getPath()).trim());
    }

    @Test
    public void aVersionLineWithoutItsFormatDoesNotStopTheCheck() throws Exception {
        byte[] zip = firmwareZip("010203_010206");
        files.put(PATH + "version.txt", ("010205 0123\n010206 " + md5(zip) + " plain critical " + zip.length + "\n")
            .getBytes("UTF-8"));
        files.put(PATH + "010203_010206.zip", zip);
        boolean[] offered = new boolean[1];
        assertNull(checkAndUpgrade(offered));
        assertTrue(offered[0]);
        assertTrue(new File(kapten, "system/updates/010203_010206.kmj").exists());
    }

    @Test
    public void aZipThatListsNoFoldersIsUnpackedToo() throws Exception {
        byte[] zip = firmwareZip("010203_010207", new String[0]);
        files.put(PATH + "version.txt", ("010207 " + md5(zip) + " plain critical " + zip.length + "\n").getBytes("UTF-8"));
        files.put(PATH + "010203_010207.zip", zip);
        boolean[] offered = new boolean[1];
        assertNull(checkAndUpgrade(offered));
        assertEquals("new firmware", FileHelper.readTextFile(
            new File(kapten, "system/updates/010203_010207.kmj").getPath()).trim());
    }

    @Test
    public void aFileThatCannotBeCopiedFailsTheUpgrade() throws Exception {
        // the device holds a folder, not empty, where the firmware puts a file
        write(new File(kapten, "system/updates/010203_010208.kmj/notes.txt"), "mine".getBytes("UTF-8"));
        byte[] zip = firmwareZip("010203_010208");
        files.put(PATH + "version.txt", ("010208 " + md5(zip) + " plain critical " + zip.length + "\n").getBytes("UTF-8"));
        files.put(PATH + "010203_010208.zip", zip);
        boolean[] offered = new boolean[1];
        GalreTiaException error = checkAndUpgrade(offered);
        assertTrue(offered[0]);
        assertTrue(String.valueOf(error), error instanceof ExceptionCantUpgradeFirmware);
    }

    @Test
    public void aZipWhoseMd5DiffersIsRefusedAndNothingIsCopied() throws Exception {
        byte[] zip = firmwareZip("010203_010205");
        files.put(PATH + "version.txt", ("010205 " + md5("something else".getBytes("UTF-8"))
            + " plain critical " + zip.length + "\n").getBytes("UTF-8"));
        files.put(PATH + "010203_010205.zip", zip);
        boolean[] offered = new boolean[1];
        GalreTiaException error = checkAndUpgrade(offered);
        assertTrue(offered[0]);
        assertTrue(String.valueOf(error), error instanceof ExceptionCantDownloadFirmware);
        assertTrue(String.valueOf(error.getCause()), error.getCause() instanceof ExceptionMD5CheckFailed);
        assertFalse(new File(kapten, "system/updates/010203_010205.kmj").exists());
    }
}
