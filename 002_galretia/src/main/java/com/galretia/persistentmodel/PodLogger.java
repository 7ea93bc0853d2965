package com.galretia.persistentmodel;

import com.galretia.exceptions.ExceptionCantDownloadFile;
import com.galretia.utils.DownloadFileFromURL;
import com.galretia.utils.HTTPUtils;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.MessageStack;
import com.galretia.utils.SystemProperties;
import com.galretia.utils.UIProperties;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Podcast statistics: tells the vendor's statistics server which podcasts are added to, removed
 * from and synchronized by the wallet, only when the user allows statistics.<br>
 * Request: GET &lt;UIProperties "podcastStatsServer"&gt;?event=added|removed|synched&amp;url=&lt;feed&gt;&amp;product=&lt;id&gt;&amp;lang=&lt;ll&gt;,
 * sent in the background; failures are only logged.
 */
public final class PodLogger {

    /** UIProperties key holding the URL of the statistics server script */
    public static final String SERVERKEY = "podcastStatsServer";

    PodLogger() {
    }

    /**
     * @param url address of the podcast added to the wallet
     */
    public void podcastAdded(String url) {
        send("added", url);
    }

    /**
     * @param url address of the podcast removed from the wallet
     */
    public void podcastRemoved(String url) {
        send("removed", url);
    }

    /**
     * @param url address of the podcast synchronized
     */
    public void podcastSynched(String url) {
        send("synched", url);
    }

    /**
     * Sends one event in a background thread.
     */
    private void send(String event, String url) {
        if (!HTTPUtils.isValidURL(url) || !SystemProperties.getInstance().isAllowStats())
            return;
        String server = UIProperties.getInstance().getValue(SERVERKEY);
        if (server == null || server.length() == 0)
            return;
        final String request = server + (server.indexOf('?') < 0 ? "?" : "&") + "event=" + event + "&url="
                + encode(url) + "&product=" + encode(SystemProperties.getInstance().getProductID()) + "&lang="
                + encode(LocaleMessageManager.getInstance().getLangCode());
        Thread sender = new Thread(new Runnable() {
            public void run() {
                try {
                    DownloadFileFromURL.download(request);
                } catch (ExceptionCantDownloadFile e) {
                    MessageStack.getInstance().addException(e);
                }
            }
        }, "PodLogger");
        sender.setDaemon(true);
        sender.start();
    }

    private static String encode(String value) {
        if (value == null)
            return "";
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }
}
