package com.galretia.utils;

import com.galretia.security.UserInfo;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;

/**
 * System wide settings of the program (singleton).
 * <br>Holds the product identity and the features set by the brand Configurator,
 * the folders used by the program, the user settings that must persist
 * (registration, proxy, passwords...) and the shared services (HTTP client, job queues).
 * <br>The user settings are kept in the plain file <code>getUserConfigPath() + "system.properties"</code>.
 */
public final class SystemProperties {

    /** Delete protection keys: the folder names of the temporary, history and update folders */
    public static final String TEMPPATH = "temp";
    public static final String HISTORYPATH = "history";
    public static final String TEMPUPDATEPATH = "tempupdate";

    private static final String SYSTEM_USER_HOME = "user.home";
    private static final String STORE_FILE = "system.properties";

    private static SystemProperties instance = null;

    // identity
    private String productName = "Galretia";
    private String manufacturer = "";
    private String manufacturerName = "";
    private String productID = "";
    private boolean forceDeviceManufacturer = false;
    private boolean mediaCatcherOnly = false;
    private boolean podCatcherOnly = false;
    private boolean registerRequired = true;
    private int codeLength = 4;
    private String defaultFormatFileSys = "FAT32";
    private final HashSet<String> forbiddenCodecs = new HashSet<String>();
    private final HashMap<String, String> customProperties = new HashMap<String, String>();

    // paths
    private String launchPath = null;
    private String homePath = null;
    private String userHomePath = null;
    private String userDocumentsPath = null;
    private String historyPath = null;
    private String tempUpdatePath = null;

    // features set by the Configurators
    private boolean featureAddDefaultUserMediaFolders = false;
    private boolean featureAllowPodcastStat = false;
    private boolean featureAllowUploadMediaLib = true;
    private boolean featureBackgroundMediaLibScan = false;
    private boolean featureCdRip = false;
    private boolean featureFavPaneTab = true;
    private boolean featureFilterTree = false;
    private boolean featureFilterTreeFolder = false;
    private boolean featureFirmwareUpgrader = false;
    private boolean featureFirmwareUpgraderWebPopup = false;
    private boolean featureImageTab = true;
    private boolean featureJobQueue = true;
    private boolean featureKeepSourceHistory = true;
    private boolean featureMediaDetails = false;
    private boolean featureMediaTab = true;
    private boolean featureMultiDisk = false;
    private boolean featureOtherMediaPlayer = false;
    private boolean featurePlayList = false;
    private boolean featurePlayerTab = false;
    private boolean featurePodcastCustomTags = false;
    private boolean featurePodcastsDisplayAdvanced = false;
    private boolean featurePodcastsTab = true;
    private boolean featurePopupOnAutoUpdate = false;
    private boolean featureRSSTab = true;
    private boolean featureRadioTab = true;
    private boolean featureSearchSwitchable = false;
    private boolean featureSyncTarget = false;
    private boolean featureSystemTrayNotification = false;
    private boolean featureThumbnails = false;
    private boolean featureWalletTab = true;

    // user settings (persistent)
    private boolean autoUpdate = true;
    private boolean allowStats = true;
    private boolean useGlobalPassword = false;
    private String globalPassword = null;
    private boolean useParentalControl = false;
    private String parentalPassword = null;
    private int proxyMode = 0;
    private String proxyHost = "";
    private int proxyPort = 8080;
    private String proxyUser = "";
    private String proxyPassword = "";
    private String proxyPAC = "";
    private boolean proxyAuth = false;
    private Date firstRunDate = null;
    private UserInfo secUserInfo = null;

    // services
    private HttpClient httpClient = null;
    private IOSExtension osExtension = null;
    private boolean osExtensionChecked = false;
    private Syncher syncherCopy = null;
    private Syncher syncherPlay = null;
    private Syncher syncherSync = null;

    private SystemProperties() {
    }

    public static synchronized SystemProperties getInstance() {
        if (instance == null) {
            instance = new SystemProperties();
        }
        return instance;
    }

    /* OS ------------------------------------------------------------- */

    public static boolean isMac() {
        return System.getProperty("os.name", "").toLowerCase().startsWith("mac");
    }

    public static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
    }

    /**
     * @return the absolute folder holding the program jar, ending with a separator
     */
    public static String getApplicationDir() {
        String location;
        try {
            location = URLDecoder.decode(SystemProperties.class.getProtectionDomain().getCodeSource().getLocation().getFile(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            location = SystemProperties.class.getProtectionDomain().getCodeSource().getLocation().getFile();
        }
        File parent = new File(location).getAbsoluteFile().getParentFile();
        if (parent == null) {
            return null;
        }
        return addSeparator(parent.getAbsolutePath());
    }

    /**
     * @return the user home folder (without separator at the end) or null
     */
    public static String getUserApplicationDataDir() {
        String userDir = System.getProperty(SYSTEM_USER_HOME);
        if (userDir != null && !userDir.equals("") && new File(userDir).exists()) {
            return userDir;
        }
        return null;
    }

    private static String addSeparator(String path) {
        if (path == null) {
            return null;
        }
        if (!path.endsWith("/") && !path.endsWith("\\")) {
            path = path + File.separatorChar;
        }
        return path;
    }

    /* identity ------------------------------------------------------- */

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public String getManufacturerName() {
        return manufacturerName;
    }

    public void setManufacturerName(String manufacturerName) {
        this.manufacturerName = manufacturerName;
    }

    public String getProductID() {
        return productID;
    }

    public void setProductID(String productID) {
        this.productID = productID;
    }

    public boolean isForceDeviceManufacturer() {
        return forceDeviceManufacturer;
    }

    public void setForceDeviceManufacturer(boolean forceDeviceManufacturer) {
        this.forceDeviceManufacturer = forceDeviceManufacturer;
    }

    public boolean isMediaCatcherOnly() {
        return mediaCatcherOnly;
    }

    public void setMediaCatcherOnly(boolean mediaCatcherOnly) {
        this.mediaCatcherOnly = mediaCatcherOnly;
    }

    public boolean isPodCatcherOnly() {
        return podCatcherOnly;
    }

    public boolean isRegisterRequired() {
        return registerRequired;
    }

    public void setRegisterRequired(boolean registerRequired) {
        this.registerRequired = registerRequired;
    }

    public int getCodeLength() {
        return codeLength;
    }

    public void setCodeLength(int codeLength) {
        this.codeLength = codeLength;
    }

    public String getDefaultFormatFileSys() {
        return defaultFormatFileSys;
    }

    public void setDefaultFormatFileSys(String defaultFormatFileSys) {
        this.defaultFormatFileSys = defaultFormatFileSys;
    }

    public void setCodecForbidden(String codec) {
        forbiddenCodecs.add(codec.toUpperCase());
    }

    public boolean isCodecForbidden(String codec) {
        return codec != null && forbiddenCodecs.contains(codec.toUpperCase());
    }

    public String getCustomProperty(String key) {
        return customProperties.get(key);
    }

    public void setCustomProperty(String key, String value) {
        customProperties.put(key, value);
    }

    /* paths ---------------------------------------------------------- */

    /**
     * @return the program folder (set by the boot thread; else the folder of the program jar)
     */
    public String getLaunchPath() {
        if (launchPath == null) {
            return getApplicationDir();
        }
        return launchPath;
    }

    public void setLaunchPath(String launchPath) {
        this.launchPath = addSeparator(launchPath);
    }

    public void setHomePath(String homePath) {
        this.homePath = addSeparator(homePath);
    }

    private String getHomePath() {
        if (homePath == null) {
            return getLaunchPath() + "resources" + File.separatorChar;
        }
        return homePath;
    }

    public void setUserHomePath(String userHomePath) {
        this.userHomePath = addSeparator(userHomePath);
    }

    /**
     * @return the per user folder of the program (where the log, the settings and the caches are)
     */
    public String getUserHomePath() {
        return userHomePath;
    }

    public String getUserDocumentsPath() {
        return userDocumentsPath;
    }

    public void setUserDocumentsPath(String userDocumentsPath) {
        this.userDocumentsPath = addSeparator(userDocumentsPath);
    }

    /** @return the read-only settings of the program */
    public String getConfigPath() {
        return getHomePath() + "config" + File.separatorChar;
    }

    /** @return the license texts folder */
    public String getLicensePath() {
        return getHomePath() + "license" + File.separatorChar;
    }

    /** @return the documentation folder */
    public String getDocumentationPath() {
        return getHomePath() + "doc" + File.separatorChar;
    }

    private String getUserPath(String folder) {
        String base = userHomePath == null ? getHomePath() : userHomePath;
        return base + folder + File.separatorChar;
    }

    /** @return the per user (writable) settings folder */
    public String getUserConfigPath() {
        return getUserPath("config");
    }

    public String getTempPath() {
        return getUserPath(TEMPPATH);
    }

    public String getHistoryPath() {
        if (historyPath == null) {
            return getUserPath(HISTORYPATH);
        }
        return historyPath;
    }

    public void setHistoryPath(String historyPath) {
        this.historyPath = addSeparator(historyPath);
    }

    public String getDownloadCachePath() {
        return getUserPath("cache");
    }

    public String getPodcachePath() {
        return getUserPath("podcache");
    }

    /**
     * @return the folder where the updated files are downloaded (applied by the boot loader at the next start),
     * or null when the program folder cannot be written (the update must then go through an installer)
     */
    public String getTempUpdatePath() {
        if (tempUpdatePath == null || !new File(getLaunchPath()).canWrite()) {
            return null;
        }
        return tempUpdatePath;
    }

    public void setTempUpdatePath(String tempUpdatePath) {
        this.tempUpdatePath = addSeparator(tempUpdatePath);
    }

    /* features ------------------------------------------------------- */

    public boolean hasFeatureAddDefaultUserMediaFolders() {
        return featureAddDefaultUserMediaFolders;
    }

    public void setFeatureAddDefaultUserMediaFolders(boolean b) {
        featureAddDefaultUserMediaFolders = b;
    }

    public boolean hasFeatureAllowPodcastStat() {
        return featureAllowPodcastStat;
    }

    public void setFeatureAllowPodcastStat(boolean b) {
        featureAllowPodcastStat = b;
    }

    public boolean hasFeatureAllowUploadMediaLib() {
        return featureAllowUploadMediaLib;
    }

    public void setFeatureAllowUploadMediaLib(boolean b) {
        featureAllowUploadMediaLib = b;
    }

    public boolean hasFeatureBackgroundMediaLibScan() {
        return featureBackgroundMediaLibScan;
    }

    public void setFeatureBackgroundMediaLibScan(boolean b) {
        featureBackgroundMediaLibScan = b;
    }

    public boolean hasFeatureCdRip() {
        return featureCdRip;
    }

    public void setFeatureCdRip(boolean b) {
        featureCdRip = b;
    }

    public boolean hasFeatureFavPaneTab() {
        return featureFavPaneTab;
    }

    public void setFeatureFavPaneTab(boolean b) {
        featureFavPaneTab = b;
    }

    public boolean hasFeatureFilterTree() {
        return featureFilterTree;
    }

    public void setFeatureFilterTree(boolean b) {
        featureFilterTree = b;
    }

    public boolean hasFeatureFilterTreeFolder() {
        return featureFilterTreeFolder;
    }

    public void setFeatureFilterTreeFolder(boolean b) {
        featureFilterTreeFolder = b;
    }

    public boolean hasFeatureFirmwareUpgrader() {
        return featureFirmwareUpgrader;
    }

    public void setFeatureFirmwareUpgrader(boolean b) {
        featureFirmwareUpgrader = b;
    }

    public boolean hasFeatureFirmwareUpgraderWebPopup() {
        return featureFirmwareUpgraderWebPopup;
    }

    public void setfeatureFirmwareUpgraderWebPopup(boolean b) {
        featureFirmwareUpgraderWebPopup = b;
    }

    public boolean hasFeatureImageTab() {
        return featureImageTab;
    }

    public void setFeatureImageTab(boolean b) {
        featureImageTab = b;
    }

    public boolean hasFeatureJobQueue() {
        return featureJobQueue;
    }

    public void setFeatureJobQueue(boolean b) {
        featureJobQueue = b;
    }

    public boolean hasFeatureKeepSourceHistory() {
        return featureKeepSourceHistory;
    }

    public void setFeatureKeepSourceHistory(boolean b) {
        featureKeepSourceHistory = b;
    }

    public boolean hasFeatureMediaDetails() {
        return featureMediaDetails;
    }

    public void setFeatureMediaDetails(boolean b) {
        featureMediaDetails = b;
    }

    public boolean hasFeatureMediaTab() {
        return featureMediaTab;
    }

    public void setFeatureMediaTab(boolean b) {
        featureMediaTab = b;
    }

    public boolean hasFeatureMultiDisk() {
        return featureMultiDisk;
    }

    public void setFeatureMultiDisk(boolean b) {
        featureMultiDisk = b;
    }

    public boolean hasFeatureOtherMediaPlayer() {
        return featureOtherMediaPlayer;
    }

    public void setFeatureOtherMediaPlayer(boolean b) {
        featureOtherMediaPlayer = b;
    }

    public boolean hasFeaturePlayList() {
        return featurePlayList;
    }

    public void setFeaturePlayList(boolean b) {
        featurePlayList = b;
    }

    public boolean hasFeaturePlayerTab() {
        return featurePlayerTab;
    }

    public void setFeaturePlayerTab(boolean b) {
        featurePlayerTab = b;
    }

    public boolean hasFeaturePodcastCustomTags() {
        return featurePodcastCustomTags;
    }

    public void setFeaturePodcastCustomTags(boolean b) {
        featurePodcastCustomTags = b;
    }

    public boolean hasFeaturePodcastsDisplayAdvanced() {
        return featurePodcastsDisplayAdvanced;
    }

    public void setFeaturePodcastsDisplayAdvanced(boolean b) {
        featurePodcastsDisplayAdvanced = b;
    }

    public boolean hasFeaturePodcastsTab() {
        return featurePodcastsTab;
    }

    public void setFeaturePodcastsTab(boolean b) {
        featurePodcastsTab = b;
    }

    public boolean hasFeaturePopupOnAutoUpdate() {
        return featurePopupOnAutoUpdate;
    }

    public void setFeaturePopupOnAutoUpdate(boolean b) {
        featurePopupOnAutoUpdate = b;
    }

    public boolean hasFeatureRSSTab() {
        return featureRSSTab;
    }

    public void setFeatureRSSTab(boolean b) {
        featureRSSTab = b;
    }

    public boolean hasFeatureRadioTab() {
        return featureRadioTab;
    }

    public void setFeatureRadioTab(boolean b) {
        featureRadioTab = b;
    }

    public boolean hasFeatureSearchSwitchable() {
        return featureSearchSwitchable;
    }

    public void setFeatureSearchSwitchable(boolean b) {
        featureSearchSwitchable = b;
    }

    public boolean hasFeatureSyncTarget() {
        return featureSyncTarget;
    }

    public void setFeatureSyncTarget(boolean b) {
        featureSyncTarget = b;
    }

    public boolean hasFeatureSystemTrayNotification() {
        return featureSystemTrayNotification;
    }

    public void setFeatureSystemTrayNotification(boolean b) {
        featureSystemTrayNotification = b;
    }

    public boolean hasFeatureThumbnails() {
        return featureThumbnails;
    }

    public void setFeatureThumbnails(boolean b) {
        featureThumbnails = b;
    }

    public boolean hasFeatureWalletTab() {
        return featureWalletTab;
    }

    public void setFeatureWalletTab(boolean b) {
        featureWalletTab = b;
    }

    /* features no Configurator changes ------------------------------- */

    /** The license agreement must be accepted at the first start */
    public boolean hasFeatureAcceptLicenseToContinue() {
        return true;
    }

    public boolean hasFeatureAllowDeviceConfig() {
        return true;
    }

    public boolean hasFeatureAutoMaxPanelOnDeviceEvent() {
        return false;
    }

    public boolean hasFeatureAutoPodDirOnEmptyWallet() {
        return true;
    }

    /** The audio recorder of the Tools menu (Java Sound) */
    public boolean hasFeatureCaptureAudio() {
        return true;
    }

    public boolean hasFeatureDLNA() {
        return false;
    }

    public boolean hasFeatureDeviceManager() {
        return true;
    }

    public boolean hasFeatureDeviceTab() {
        return true;
    }

    /** Native copy (Windows library only) */
    public boolean hasFeatureFastUSBTransfer() {
        return isWindows();
    }

    public boolean hasFeatureFilterTreeTags() {
        return true;
    }

    public boolean hasFeatureForceTransferPopup() {
        return false;
    }

    public boolean hasFeaturePlayerPopup() {
        return false;
    }

    public boolean hasFeaturePromptForOverwrite() {
        return true;
    }

    public boolean hasFeaturePromptWhenError() {
        return true;
    }

    /** No "send to" plugin is configured (UIProperties sendTo* keys) */
    public boolean hasFeatureSendTo() {
        return false;
    }

    public boolean hasFeatureShowHideMedia() {
        return true;
    }

    public boolean hasFeatureSideTabSwitchable() {
        return true;
    }

    public boolean hasFeatureSyncTo() {
        return true;
    }

    public boolean hasFeatureWebTab() {
        return true;
    }

    /* user settings -------------------------------------------------- */

    public boolean isAutoUpdate() {
        return autoUpdate;
    }

    public void setAutoUpdate(boolean autoUpdate) {
        this.autoUpdate = autoUpdate;
    }

    public boolean isAllowStats() {
        return allowStats;
    }

    public void setAllowStats(boolean allowStats) {
        this.allowStats = allowStats;
    }

    public boolean isUseGlobalPassword() {
        return useGlobalPassword;
    }

    public void setUseGlobalPassword(boolean useGlobalPassword) {
        this.useGlobalPassword = useGlobalPassword;
    }

    public String getGlobalPassword() {
        return globalPassword;
    }

    public void setGlobalPassword(String globalPassword) {
        this.globalPassword = globalPassword;
    }

    public boolean isUseParentalControl() {
        return useParentalControl;
    }

    public void setUseParentalControl(boolean useParentalControl) {
        this.useParentalControl = useParentalControl;
    }

    public String getParentalPassword() {
        return parentalPassword;
    }

    public void setParentalPassword(String parentalPassword) {
        this.parentalPassword = parentalPassword;
    }

    /** @return 0 = none, 1 = manual, 2 = Internet Explorer, 3 = PAC */
    public int getProxyMode() {
        return proxyMode;
    }

    public void setProxyMode(int proxyMode) {
        this.proxyMode = proxyMode;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    public void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
    }

    public String getProxyUser() {
        return proxyUser;
    }

    public void setProxyUser(String proxyUser) {
        this.proxyUser = proxyUser;
    }

    public String getProxyPassword() {
        return proxyPassword;
    }

    public void setProxyPassword(String proxyPassword) {
        this.proxyPassword = proxyPassword;
    }

    public String getProxyPAC() {
        return proxyPAC;
    }

    public void setProxyPAC(String proxyPAC) {
        this.proxyPAC = proxyPAC;
    }

    public boolean getProxyAuthEnabled() {
        return proxyAuth;
    }

    public void setProxyAuth(boolean proxyAuth) {
        this.proxyAuth = proxyAuth;
    }

    /**
     * @return the date of the first start of the program (the trial period counts from it)
     */
    public Date getFirstRunDate() {
        return firstRunDate;
    }

    public UserInfo getSecUserInfo() {
        return secUserInfo;
    }

    public void setSecUserInfo(UserInfo secUserInfo) {
        this.secUserInfo = secUserInfo;
    }

    /* services ------------------------------------------------------- */

    /**
     * @return the HTTP client shared by every download (proxy applied)
     */
    public synchronized HttpClient getHttpClient() {
        if (httpClient == null) {
            httpClient = new HttpClient(new MultiThreadedHttpConnectionManager());
            initProxy();
        }
        return httpClient;
    }

    /**
     * Apply the proxy settings to the shared HTTP client
     */
    public synchronized void initProxy() {
        if (httpClient == null) {
            return;
        }
        String host = null;
        int port = -1;
        if (proxyMode == 1) {
            host = proxyHost;
            port = proxyPort;
        } else if (proxyMode == 2) {
            // "host:port" of the system (Internet Explorer) settings
            String proxy = JNIUtils.getProxy("http://www.vendor.example/", null);
            if (proxy != null && proxy.length() > 0) {
                proxy = proxy.split("[; ]")[0];
                int i = proxy.lastIndexOf(':');
                if (i > 0) {
                    host = proxy.substring(0, i);
                    try {
                        port = Integer.parseInt(proxy.substring(i + 1));
                    } catch (NumberFormatException e) {
                        port = 80;
                    }
                } else {
                    host = proxy;
                    port = 80;
                }
            }
        } else if (proxyMode == 3) {
            MessageStack.getInstance().addText("Proxy auto-config script not evaluated: " + proxyPAC);
        }

        if (host != null && host.length() > 0) {
            httpClient.getHostConfiguration().setProxy(host, port);
            if (proxyAuth) {
                httpClient.getState().setProxyCredentials(AuthScope.ANY,
                        new UsernamePasswordCredentials(proxyUser, proxyPassword));
            } else {
                httpClient.getState().clearProxyCredentials();
            }
        } else {
            httpClient.getHostConfiguration().setProxyHost(null);
            httpClient.getState().clearProxyCredentials();
        }
    }

    /**
     * @return the Windows extension (registry, CPU id), null on the other systems
     */
    public synchronized IOSExtension getOsExtension() {
        if (!osExtensionChecked) {
            osExtensionChecked = true;
            if (isWindows()) {
                try {
                    osExtension = (IOSExtension) Class.forName("com.galretia.utils.win32.Win32OSExtension").newInstance();
                } catch (Throwable e) {
                    MessageStack.getInstance().addException(e);
                    osExtension = null;
                }
            }
        }
        return osExtension;
    }

    /** @return the job queue of the copies to the devices */
    public synchronized Syncher getSyncherCopy() {
        if (syncherCopy == null) {
            syncherCopy = new Syncher("SyncherCopy");
        }
        return syncherCopy;
    }

    /** @return the job queue of the documents rendered for playing */
    public synchronized Syncher getSyncherPlay() {
        if (syncherPlay == null) {
            syncherPlay = new Syncher("SyncherPlay");
        }
        return syncherPlay;
    }

    /** @return the job queue of the documents refreshed/synchronized */
    public synchronized Syncher getSyncherSync() {
        if (syncherSync == null) {
            syncherSync = new Syncher("SyncherSync");
        }
        return syncherSync;
    }

    /* persistence ---------------------------------------------------- */

    private String getStoreFile() {
        return getUserConfigPath() + STORE_FILE;
    }

    /**
     * Create the user folders and read the persistent user settings.
     * The values set by the Configurator are kept. The first run date is set the first time.
     */
    public synchronized void load() {
        FileHelper.checkAndCreate(getUserConfigPath());
        FileHelper.checkAndCreate(getTempPath());
        FileHelper.checkAndCreate(getDownloadCachePath());
        FileHelper.checkAndCreate(getPodcachePath());

        Properties p = new Properties();
        UIProperties.load(p, getStoreFile());

        String s = p.getProperty("registration");
        if (s != null) {
            com.galretia.userinterface.register.RegisterManager.getInstance().setUserInfo(s);
        }
        s = p.getProperty("secPassword");
        if (s != null) {
            secUserInfo = new UserInfo("", s);
        }
        useGlobalPassword = Boolean.valueOf(p.getProperty("useGlobalPassword", String.valueOf(useGlobalPassword))).booleanValue();
        globalPassword = p.getProperty("globalPassword", globalPassword);
        useParentalControl = Boolean.valueOf(p.getProperty("useParentalControl", String.valueOf(useParentalControl))).booleanValue();
        parentalPassword = p.getProperty("parentalPassword", parentalPassword);
        proxyMode = parseInt(p.getProperty("proxyMode"), proxyMode);
        proxyHost = p.getProperty("proxyHost", proxyHost);
        proxyPort = parseInt(p.getProperty("proxyPort"), proxyPort);
        proxyUser = p.getProperty("proxyUser", proxyUser);
        proxyPassword = p.getProperty("proxyPassword", proxyPassword);
        proxyPAC = p.getProperty("proxyPAC", proxyPAC);
        proxyAuth = Boolean.valueOf(p.getProperty("proxyAuth", String.valueOf(proxyAuth))).booleanValue();
        autoUpdate = Boolean.valueOf(p.getProperty("autoUpdate", String.valueOf(autoUpdate))).booleanValue();
        allowStats = Boolean.valueOf(p.getProperty("allowStats", String.valueOf(allowStats))).booleanValue();
        s = p.getProperty("historyPath");
        if (s != null && s.length() > 0) {
            historyPath = s;
        }
        FileHelper.checkAndCreate(getHistoryPath());

        s = p.getProperty("firstRunDate");
        if (s != null) {
            try {
                firstRunDate = new Date(Long.parseLong(s));
            } catch (NumberFormatException e) {
                firstRunDate = null;
            }
        }
        if (firstRunDate == null) {
            firstRunDate = new Date();
            save();
        }
        if (httpClient != null) {
            initProxy();
        }
    }

    private static int parseInt(String s, int defaultValue) {
        if (s == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private static void put(Properties p, String key, String value) {
        if (value != null) {
            p.setProperty(key, value);
        }
    }

    /**
     * Write the persistent user settings
     */
    public synchronized void save() {
        Properties p = new Properties();
        put(p, "registration", com.galretia.userinterface.register.RegisterManager.getInstance().getUserInfo());
        if (secUserInfo != null && secUserInfo.getPassword() != null) {
            put(p, "secPassword", secUserInfo.getPassword());
        }
        put(p, "useGlobalPassword", String.valueOf(useGlobalPassword));
        put(p, "globalPassword", globalPassword);
        put(p, "useParentalControl", String.valueOf(useParentalControl));
        put(p, "parentalPassword", parentalPassword);
        put(p, "proxyMode", String.valueOf(proxyMode));
        put(p, "proxyHost", proxyHost);
        put(p, "proxyPort", String.valueOf(proxyPort));
        put(p, "proxyUser", proxyUser);
        put(p, "proxyPassword", proxyPassword);
        put(p, "proxyPAC", proxyPAC);
        put(p, "proxyAuth", String.valueOf(proxyAuth));
        put(p, "autoUpdate", String.valueOf(autoUpdate));
        put(p, "allowStats", String.valueOf(allowStats));
        put(p, "historyPath", historyPath);
        if (firstRunDate != null) {
            put(p, "firstRunDate", String.valueOf(firstRunDate.getTime()));
        }

        FileHelper.checkAndCreate(getUserConfigPath());
        UIProperties.store(p, getStoreFile(), getProductName() + " user settings");
        // the passwords it holds: readable by the user only
        File store = new File(getStoreFile());
        store.setReadable(false, false);
        store.setReadable(true, true);
    }
}
