package com.galretia.utils;

import java.util.Properties;

/**
 * The user preferences of the program (window geometry, options, last opened document...)
 * kept in a java.util.Properties file, and the run state of the program (singleton).
 */
public final class ApplicationProperties {

    private static ApplicationProperties instance = null;

    private final Properties properties = new Properties();
    private String fileName = null;

    private volatile boolean running = true;
    private volatile boolean stopping = false;
    private volatile boolean needUpdate = false;

    private ApplicationProperties() {
    }

    public static synchronized ApplicationProperties getInstance() {
        if (instance == null) {
            instance = new ApplicationProperties();
        }
        return instance;
    }

    /**
     * Read the preferences from the given file (a missing file gives no preference)
     *
     * @param file path of the properties file, also used by save()
     */
    public synchronized void load(String file) {
        fileName = file;
        properties.clear();
        if (file == null) {
            return;
        }
        UIProperties.load(properties, file);
    }

    /**
     * Write the preferences to the file given to load()
     */
    public synchronized void save() {
        if (fileName == null) {
            return;
        }
        UIProperties.store(properties, fileName, "Application properties");
    }

    /**
     * @return the value of the key, null if not set
     */
    public synchronized String getValue(String key) {
        return properties.getProperty(key);
    }

    /**
     * @return the value of the key, defaultValue if not set
     */
    public synchronized String getValue(String defaultValue, String key) {
        return properties.getProperty(key, defaultValue);
    }

    /**
     * @return the integer value of the key, defaultValue if not set or not a number
     */
    public synchronized int getIntValue(int defaultValue, String key) {
        String value = properties.getProperty(key);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * @return the boolean value of the key, defaultValue if not set
     */
    public synchronized boolean getBooleanValue(boolean defaultValue, String key) {
        String value = properties.getProperty(key);
        if (value == null) {
            return defaultValue;
        }
        return Boolean.valueOf(value.trim()).booleanValue();
    }

    /**
     * Set the value of the key (null removes it)
     */
    public synchronized void setValue(String key, String value) {
        if (value == null) {
            properties.remove(key);
        } else {
            properties.setProperty(key, value);
        }
    }

    public synchronized boolean hasValue(String key) {
        return properties.containsKey(key);
    }

    /* run state ------------------------------------------------------ */

    /**
     * @return true while the program runs (true from the start)
     */
    public boolean isRunning() {
        return running;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    /**
     * Ask the program to quit at the next close of the main window (instead of hiding it)
     */
    public void stop() {
        stopping = true;
    }

    /**
     * @return true when the program was asked to quit
     */
    public boolean isStopping() {
        return stopping;
    }

    /**
     * Cancel a quit request (the close was refused)
     */
    public void resetStop() {
        stopping = false;
    }

    /**
     * @return true when the boot loader must apply an update and restart the program in place
     */
    public boolean needUpdate() {
        return needUpdate;
    }
}
