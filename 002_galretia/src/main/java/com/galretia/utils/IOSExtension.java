package com.galretia.utils;

import java.util.Vector;

/**
 * Operating system specific services (Windows: com.galretia.utils.win32.Win32OSExtension).
 */
public interface IOSExtension {

    /**
     * @return the CPUID of the system
     */
    public String getCPUID();

    /**
     * Write a string value in the registry.
     * @param root root key name ("HKEY_CURRENT_USER"...)
     * @param path sub keys from the root
     * @param key value name
     * @param value value
     */
    public void writeRegistry(String root, Vector<String> path, String key, String value);

    /**
     * Read a string value of the registry.
     * @return the value, null if absent or not a string
     */
    public String readRegistry(String root, Vector<String> path, String key);
}
