/*
 * Compile stand-in for the SWT Win32 Extension library (org.eclipse.swt.extension), which no
 * package registry serves. It holds only the members 003 utils/win32/Win32OSExtension calls.
 * That class is only ever used on Windows (SystemProperties creates it only there), so these
 * bodies are never run: they throw UnsupportedOperationException.
 */
package org.eclipse.swt.extension.registry;

/**
 * Root keys of the Windows registry.
 */
public enum RootKey {
    HKEY_CLASSES_ROOT,
    HKEY_CURRENT_USER,
    HKEY_LOCAL_MACHINE,
    HKEY_USERS,
    HKEY_CURRENT_CONFIG
}
