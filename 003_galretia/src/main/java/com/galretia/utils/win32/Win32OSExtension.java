/*
 * Reads and writes Windows registry string values, and reports the processor identifier, by
 * delegating to the SWT registry and system-info library. Both registry methods take the same
 * steps: map the root name to a RootKey constant, descend one subkey per path element, stop if a
 * level comes back null, then act on the named value. Registry exceptions are never thrown to
 * callers; they are pushed onto the shared MessageStack singleton, so failures show up as a silent
 * return or a null result.
 */
package com.galretia.utils.win32;

import com.galretia.utils.IOSExtension;
import com.galretia.utils.MessageStack;

import java.util.Iterator;
import java.util.Vector;

import org.eclipse.swt.extension.registry.RegistryException;
import org.eclipse.swt.extension.registry.RegistryKey;
import org.eclipse.swt.extension.registry.RegistryValue;
import org.eclipse.swt.extension.registry.RootKey;
import org.eclipse.swt.extension.registry.ValueType;
import org.eclipse.swt.extension.system.SystemInfo;

/**
 * Class for operating system extension of the Windows platform. 
 */
public final class Win32OSExtension
    implements IOSExtension {
    /**
     * Method that returns the CPUID of the system.
     * 
     * @return The CPUID of the system.
     * 
     * @see org.eclipse.swt.extension.system.SystemInfo#getCPUID()
     */
    public String getCPUID() {
        return SystemInfo.getCPUID();
    }

    /**
     * {@inheritDoc}.<br>
     * This is the win32 specific implementation.
     * 
     * @see com.galretia.utils.IOSExtension#writeRegistry
     */
    public void writeRegistry(final String root, final Vector<String> path, 
            final String key, final String value) {

        // eRoot stays null when root matches none of the four exact, case-sensitive names, and
        // that null is passed to the RegistryKey constructor; a null root throws
        // NullPointerException at the first equals call.
        RootKey eRoot = null;
        
        if (root.equals("HKEY_USERS")) {
            eRoot = RootKey.HKEY_USERS;
        } else if (root.equals("HKEY_CURRENT_USER")) {
            eRoot = RootKey.HKEY_CURRENT_USER;
        } else if (root.equals("HKEY_CURRENT_CONFIG")) {
            eRoot = RootKey.HKEY_CURRENT_CONFIG;
        } else if (root.equals("HKEY_LOCAL_MACHINE")) {
            eRoot = RootKey.HKEY_LOCAL_MACHINE;
        }
        
        RegistryKey regKey;
        try {
            regKey = new RegistryKey(eRoot);
            // Path elements are applied in order, so ["Software", "App"] descends root, then
            // Software, then App; an empty path leaves regKey on the root itself.
            final Iterator<String> it = path.iterator();
            
            // The loop ends as soon as getSubkey yields null, and the check below then skips the
            // write.
            while (regKey != null && it.hasNext()) {
                final String subKey = it.next();
                regKey = regKey.getSubkey(subKey);
            }
            
            if (regKey == null) {
                return;
            }
            
            final RegistryValue regVal = new RegistryValue(key, value);
            regKey.setValue(regVal);
        } catch (RegistryException ex) {
            // The caller gets no signal here; the exception is only recorded on the message stack.
            MessageStack.getInstance().addException(ex);
        }
        
    }
    
    /**
     * {@inheritDoc}.<br>
     * This is the win32 specific implementation.
     * 
     * @see com.galretia.utils.IOSExtension#readRegistry
     */
    public String readRegistry(final String root, final Vector<String> path, 
            final String key) {

        // Same root mapping as writeRegistry, with the same null result for unrecognised names.
        RootKey eRoot = null;
        
        if (root.equals("HKEY_USERS")) {
            eRoot = RootKey.HKEY_USERS;
        } else if (root.equals("HKEY_CURRENT_USER")) {
            eRoot = RootKey.HKEY_CURRENT_USER;
        } else if (root.equals("HKEY_CURRENT_CONFIG")) {
            eRoot = RootKey.HKEY_CURRENT_CONFIG;
        } else if (root.equals("HKEY_LOCAL_MACHINE")) {
            eRoot = RootKey.HKEY_LOCAL_MACHINE;
        }
        
        RegistryKey regKey;
        try {
            regKey = new RegistryKey(eRoot);
            final Iterator<String> it = path.iterator();
            
            while (regKey != null && it.hasNext()) {
                final String subKey = it.next();
                regKey = regKey.getSubkey(subKey);
            }
            
            if (regKey == null) {
                return null;
            }
            
            // only string values are returned
            final RegistryValue regVal = regKey.getValue(key);
            // A missing value, a non-REG_SZ type, a broken path and a caught exception all return
            // null, so callers cannot tell these cases apart.
            if (regVal == null || regVal.getType() != ValueType.REG_SZ) {
                return null;
            }
            
            return regVal.toString();
        } catch (RegistryException ex) {
            MessageStack.getInstance().addException(ex);
        }
        
        return null;
    }
    
}
