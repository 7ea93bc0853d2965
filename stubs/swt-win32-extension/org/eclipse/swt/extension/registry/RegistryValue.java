/*
 * Compile stand-in for the SWT Win32 Extension library (org.eclipse.swt.extension), which no
 * package registry serves. It holds only the members 003 utils/win32/Win32OSExtension calls.
 * That class is only ever used on Windows (SystemProperties creates it only there), so these
 * bodies are never run: they throw UnsupportedOperationException.
 */
package org.eclipse.swt.extension.registry;

/**
 * A named value of a registry key.
 */
public class RegistryValue {

    public RegistryValue(String name, String value) {
        throw new UnsupportedOperationException("SWT Win32 Extension library not available");
    }

    public ValueType getType() {
        throw new UnsupportedOperationException("SWT Win32 Extension library not available");
    }
}
