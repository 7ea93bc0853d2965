package com.galretia.dlna;

import com.galretia.utils.MessageStack;

/**
 * Access to the DLNA media server sharing the media libraries.
 * <br>The server is an outside program that this installation does not provide: it is reported
 * as not configured and never running.
 */
public final class DLNAUtils {

    private DLNAUtils() {
    }

    /**
     * @return false: no DLNA server is configured
     */
    public static boolean isConfigured() {
        return false;
    }

    /**
     * @return false: no DLNA server runs
     */
    public static boolean isRunning() {
        return false;
    }

    public static void startServer() {
        MessageStack.getInstance().addText("DLNAUtils: no DLNA server is configured, not started");
    }

    public static void stopServer() {
        // no server runs
    }

    /**
     * Tells the server the media libraries changed; nothing to tell without a server.
     */
    public static void flush() {
        // no server runs
    }
}
