package com.galretia.datadispatcher;

/**
 * Callback used by the native MTP library (dd-mtplib) while acquiring a media
 * licence: when the licence can not be acquired silently, the native code hands
 * over the HTML page of the licence server, which has to be shown to the user.
 */
public interface JNINonSilentAcquisition
{
    /**
     * Show the licence server page to the user.
     * 
     * @param htmlCode the HTML code sent by the licence server.
     */
    void doAcquisition(String htmlCode);
}
