package com.galretia.datadispatcher.brand.kapsys;

import com.galretia.datadispatcher.brand.kapsys.kapmanagerng.KapsysNGUtils;
import com.galretia.interfaces.IDeviceInstance;
import com.galretia.utils.FileHelper;
import com.galretia.utils.LocaleMessageManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Vector;

/**
 * Helpers reading the identity and the data versions of a Kapsys (Kapten)
 * device from its disk. Files read, below the data folder of the device:
 * <ul>
 * <li>system/kn.txt: the Kapsys number (KN) of the device, 19 characters;</li>
 * <li>system/bdaddr.txt: the Bluetooth address (serial) of the device;</li>
 * <li>system/settings/settings.xml: the settings, firmware version (KapSettings);</li>
 * <li>system/ephemeris/, system/radar/: downloaded data, version = date of the newest file;</li>
 * <li>system/updates/: firmware copied by the upgrader (*.kmj), its licence key (*.kmk)
 * and the error reports the device writes when an upgrade fails (*.err).</li>
 * </ul>
 * The first line of a text file holds its value.
 */
public final class KapsysUtils {

    public static final String SYSTEMPATH = "system/";

    public static final String KNFILE = SYSTEMPATH + "kn.txt";

    public static final String BDADDRFILE = SYSTEMPATH + "bdaddr.txt";

    public static final String EPHEMERISPATH = SYSTEMPATH + "ephemeris/";

    public static final String RADARPATH = SYSTEMPATH + "radar/";

    public static final String UPDATESPATH = SYSTEMPATH + "updates/";

    private static final String KMJEXTENSION = ".kmj";

    private static final String KMKEXTENSION = ".kmk";

    private static final String ERROREXTENSION = ".err";

    private static final String VERSIONDATEFORMAT = "yyyy-MM-dd";

    private KapsysUtils() {
    }

    /**
     * Data folder of the device, from its transport parameters (the collection
     * folder "6" when parameter "1" is true, the data folder "3" otherwise).
     * 
     * @param instance the device
     * @return the folder ending with a separator, or null
     */
    public static String getDataDir(final IDeviceInstance instance) {
        if (instance == null || instance.getTransportParameters() == null
                || instance.getTransportParameters().get("1") == null) {
            return null;
        }
        return KapsysNGUtils.getDataDir(instance);
    }

    /**
     * @param dataDir data folder (or drive root) of the device
     * @return the Kapsys number of the device, or null if it can not be read
     */
    public static String getKN(final String dataDir) {
        return readFirstLine(dataDir, KNFILE);
    }

    /**
     * @param dataDir data folder of the device
     * @return the Bluetooth address (serial number) of the device, or null
     */
    public static String getBDADDR(final String dataDir) {
        return readFirstLine(dataDir, BDADDRFILE);
    }

    /**
     * @param instance the device
     * @return the firmware version written in the settings of the device, or null
     */
    public static String readFirmwareVersion(final IDeviceInstance instance) {
        if (instance == null) {
            return null;
        }
        return KapSettings.getFirmwareVersion(instance);
    }

    /**
     * @param dataDir data folder of the device
     * @return the version (date) of the ephemeris data on the device, or null
     */
    public static String getEphemerideVersion(final String dataDir) {
        return getFolderVersion(dataDir, EPHEMERISPATH);
    }

    /**
     * @param dataDir data folder of the device
     * @return the version (date) of the radar data on the device, or null
     */
    public static String getRadarVersion(final String dataDir) {
        return getFolderVersion(dataDir, RADARPATH);
    }

    /**
     * @return the language part of a query string for the Kapsys web sites, e.g. "lang=fr"
     */
    public static String getLanguageParameter() {
        return "lang=" + LocaleMessageManager.getInstance().getSupportedLangCode();
    }

    /**
     * @param dataDir data folder of the device
     * @return path of the firmware file waiting on the device, or null
     */
    public static String getKMJPath(final String dataDir) {
        String[] files = listUpdateFiles(dataDir, KMJEXTENSION);
        return files.length > 0 ? files[0] : null;
    }

    /**
     * @param dataDir data folder of the device
     * @return path of the firmware licence key waiting on the device, or null
     */
    public static String getKMKPath(final String dataDir) {
        String[] files = listUpdateFiles(dataDir, KMKEXTENSION);
        return files.length > 0 ? files[0] : null;
    }

    /**
     * @param instance the device
     * @return the error reports the device wrote after a failed firmware upgrade
     *         (empty when there is none), or null when the device can not be read
     */
    public static String[] getFirmwareUpgradeErrorFilePath(final IDeviceInstance instance) {
        String dataDir = getDataDir(instance);
        if (dataDir == null || !FileHelper.folderExist(dataDir)) {
            return null;
        }
        return listUpdateFiles(dataDir, ERROREXTENSION);
    }

    /**
     * Read the first line of a text file of the device.
     */
    private static String readFirstLine(final String dataDir, final String relativePath) {
        if (dataDir == null || dataDir.length() == 0) {
            return null;
        }
        String path = FileHelper.ensureLastFSEP(dataDir) + relativePath;
        if (!FileHelper.fileExist(path)) {
            return null;
        }
        String content = FileHelper.readTextFile(path);
        if (content == null) {
            return null;
        }
        String[] lines = content.trim().split("[\\n\\r]");
        if (lines.length == 0 || lines[0].trim().length() == 0) {
            return null;
        }
        return lines[0].trim();
    }

    /**
     * Date of the newest file of a data folder of the device.
     */
    private static String getFolderVersion(final String dataDir, final String relativePath) {
        if (dataDir == null || dataDir.length() == 0) {
            return null;
        }
        File[] files = new File(FileHelper.ensureLastFSEP(dataDir) + relativePath).listFiles();
        if (files == null) {
            return null;
        }
        long newest = 0;
        for (int i = 0; i < files.length; i++) {
            if (files[i].isFile() && files[i].lastModified() > newest) {
                newest = files[i].lastModified();
            }
        }
        if (newest == 0) {
            return null;
        }
        return new SimpleDateFormat(VERSIONDATEFORMAT).format(new Date(newest));
    }

    /**
     * Files of system/updates having the given extension, sorted by name.
     */
    private static String[] listUpdateFiles(final String dataDir, final String extension) {
        Vector<String> result = new Vector<String>();
        if (dataDir != null && dataDir.length() > 0) {
            File[] files = new File(FileHelper.ensureLastFSEP(dataDir) + UPDATESPATH).listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    if (files[i].isFile() && files[i].getName().toLowerCase().endsWith(extension)) {
                        result.add(files[i].getAbsolutePath());
                    }
                }
            }
        }
        Collections.sort(result);
        return result.toArray(new String[result.size()]);
    }
}
