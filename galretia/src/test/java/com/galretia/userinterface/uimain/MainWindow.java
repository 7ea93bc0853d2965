package com.galretia.userinterface.uimain;

import java.io.File;
import java.io.IOException;

import com.galretia.testutil.OnlineWindow;

/**
 * The main window of brand KAPSYS_DV (Kapmanager MOBILITY) built on the test thread as MainSWTUI builds it, with the favourite
 * device "kapten" (a USB player: transport FILESYS in a folder) the user configured earlier.
 * The vendor server is one the test starts (it knows no page).
 */
final class MainWindow {

    private MainWindow() {
    }

    static OnlineWindow open(File player) throws IOException {
        OnlineWindow window = new OnlineWindow("KAPSYS_DV", null, null, null, null);
        OnlineWindow.favouriteDevice("FILESYS", player);
        window.open(900, 600, null);
        return window;
    }
}
