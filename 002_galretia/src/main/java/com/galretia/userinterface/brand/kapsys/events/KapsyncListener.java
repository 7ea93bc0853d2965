package com.galretia.userinterface.brand.kapsys.events;

import java.util.EventListener;

/**
 * Listener of the Kapsys synchronisation, driven either by the Kapsync program
 * (KapsyncBridge, codes E01..E14 shown in its window title) or by the
 * in-process client KapServer (login, register, synchronisation steps).
 */
public interface KapsyncListener extends EventListener {

    /** E01: no internet connection. */
    void noConnectionE01(KapsyncEvent oEvt);

    /** E02: the Kapsys server does not answer. */
    void noServerE02(KapsyncEvent oEvt);

    /** E03: no Kapsys device found. */
    void noKapsysE03(KapsyncEvent oEvt);

    /** E04: an error the support has to look at. */
    void supportContactE04(KapsyncEvent oEvt);

    /** E05: register status 0, new user. */
    void registerStatus0E05(KapsyncEvent oEvt);

    /** E06: register status 2, user rejected. */
    void registerStatus2E06(KapsyncEvent oEvt);

    /** E07: register status 3, bad password. */
    void registerStatus3E07(KapsyncEvent oEvt);

    /** E11: synchronisation done. */
    void synchroOKE11(KapsyncEvent oEvt);

    /** E12: synchronisation in progress, data = Object[]{Integer value, Integer max, String step}. */
    void syncInProgressE12(KapsyncEvent oEvt);

    /** E13: synchronisation cancelled. */
    void syncCancelledE13(KapsyncEvent oEvt);

    /** E14: synchronisation failed. */
    void syncErrorE14(KapsyncEvent oEvt);

    /** Login refused: wrong password. */
    void loginBadPassword(KapsyncEvent oEvt);

    /** Login failed for another reason. */
    void loginError(KapsyncEvent oEvt);

    /** Login: the device is not registered yet. */
    void loginNewUser(KapsyncEvent oEvt);

    /** Login accepted. */
    void loginOK(KapsyncEvent oEvt);

    /** Login: the user is rejected by the server. */
    void loginRejected(KapsyncEvent oEvt);

    /** Login: the server asks to retry later. */
    void loginRetry(KapsyncEvent oEvt);

    /** Register step done; detail holds the register status the server returned. */
    void registerFinished(KapsyncEvent oEvt, boolean bWithAddress);

    /** Synchronisation started. */
    void syncStarted(KapsyncEvent oEvt);

    /** Synchronisation finished (b = without error). */
    void syncFinished(KapsyncEvent oEvt, boolean b);

    /** Upload of the device tree finished (bWithTreeInfo = the server took it). */
    void treeUploadFinished(KapsyncEvent oEvt, boolean bWithTreeInfo);

    /** The server answered with an error. */
    void serverError(KapsyncEvent oEvt);

    /** The synchronisation has been stopped by the user. */
    void interrupted(KapsyncEvent oEvt);
}
