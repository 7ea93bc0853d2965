/*
 * Compile stand-in for the SWT Win32 Extension library (org.eclipse.swt.extension), which no
 * package registry serves. It holds only the members 003 utils/win32/Win32OSExtension calls.
 * That class is only ever used on Windows (SystemProperties creates it only there), so these
 * bodies are never run: they throw UnsupportedOperationException.
 */
package org.eclipse.swt.extension.registry;

/**
 * A key of the Windows registry.
 */
public class RegistryKey {

    public RegistryKey(RootKey root) throws RegistryException {
        throw new UnsupportedOperationException("SWT Win32 Extension library not available");
    }

    public RegistryKey getSubkey(String name) throws RegistryException {
        throw new UnsupportedOperationException("SWT Win32 Extension library not available");
    }

    public RegistryValue getValue(String name) throws RegistryException {
        throw new UnsupportedOperationException("SWT Win32 Extension library not available");
    }

    public void setValue(RegistryValue value) throws RegistryException {
        throw new UnsupportedOperationException("SWT Win32 Extension library not available");
    }
}
