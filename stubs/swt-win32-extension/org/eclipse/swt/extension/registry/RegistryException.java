/*
 * Compile stand-in for the SWT Win32 Extension library (org.eclipse.swt.extension), which no
 * package registry serves. It holds only the members 003 utils/win32/Win32OSExtension calls.
 * That class is only ever used on Windows (SystemProperties creates it only there), so these
 * bodies are never run: they throw UnsupportedOperationException.
 */
package org.eclipse.swt.extension.registry;

/**
 * Error while accessing the Windows registry.
 */
public class RegistryException extends Exception {

    private static final long serialVersionUID = 1L;

    public RegistryException(String message) {
        super(message);
    }
}
