package com.galretia.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * Read-only settings of the product (servers, device data paths, plugins) (singleton).
 * <br>Read from <code>getConfigPath() + "ui.properties"</code>; the values of
 * <code>ui_&lt;productid lower-case&gt;.properties</code> in the same folder replace them.
 * <br>Every value starting with the vendor server address {@link #VENDOR_HOST} gets it replaced by the
 * base URL given by the system property {@link #SERVER_PROPERTY} when set
 * (e.g. <code>-DVENDOR_SERVER=http://127.0.0.1:8000</code>), to point the program at another server.
 */
public final class UIProperties {

    /** Vendor server address used in the settings files */
    public static final String VENDOR_HOST = "http://www.vendor.example";

    /** System property holding the base URL replacing {@link #VENDOR_HOST} */
    public static final String SERVER_PROPERTY = "VENDOR_SERVER";

    private static UIProperties instance = null;

    private final Properties properties = new Properties();

    private UIProperties() {
        String configPath = SystemProperties.getInstance().getConfigPath();
        load(properties, configPath + "ui.properties");
        String productID = SystemProperties.getInstance().getProductID();
        if (productID != null && productID.length() > 0) {
            load(properties, configPath + "ui_" + productID.toLowerCase() + ".properties");
        }
    }

    public static synchronized UIProperties getInstance() {
        if (instance == null) {
            instance = new UIProperties();
        }
        return instance;
    }

    /**
     * Add the values of a properties file (a missing file adds nothing)
     */
    static void load(Properties properties, String fileName) {
        File file = new File(fileName);
        if (!file.exists()) {
            return;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            properties.load(in);
        } catch (IOException e) {
            MessageStack.getInstance().addException(e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Write the values to a properties file, making its folder
     */
    static void store(Properties properties, String fileName, String comment) {
        File parent = new File(fileName).getAbsoluteFile().getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        OutputStream out = null;
        try {
            out = new FileOutputStream(fileName);
            properties.store(out, comment);
        } catch (IOException e) {
            MessageStack.getInstance().addException(e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * @return the value with the vendor server address replaced by the one of the system property VENDOR_SERVER
     */
    public static String replaceServer(String value) {
        String server = System.getProperty(SERVER_PROPERTY);
        if (value == null || server == null || server.length() == 0 || !value.startsWith(VENDOR_HOST)) {
            return value;
        }
        if (server.endsWith("/")) {
            server = server.substring(0, server.length() - 1);
        }
        return server + value.substring(VENDOR_HOST.length());
    }

    /**
     * @return the value of the key, null if not set
     */
    public String getValue(String key) {
        return replaceServer(properties.getProperty(key));
    }

    /**
     * @return the keys starting with the prefix
     */
    public Set<String> getPrefixedKeys(String prefix) {
        Set<String> keys = new TreeSet<String>();
        Iterator<String> it = properties.stringPropertyNames().iterator();
        while (it.hasNext()) {
            String key = it.next();
            if (key.startsWith(prefix)) {
                keys.add(key);
            }
        }
        return keys;
    }
}
