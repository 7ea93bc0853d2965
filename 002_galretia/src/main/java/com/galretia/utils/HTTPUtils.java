package com.galretia.utils;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Helpers for the URLs and the HTTP answers.
 */
public final class HTTPUtils {

    private static final String CHARSET = "UTF-8";

    private HTTPUtils() {
    }

    /**
     * @param url a string
     * @return true if the string is an absolute http, https or ftp URL with a host
     */
    public static boolean isValidURL(String url) {
        if (url == null || url.length() == 0)
            return false;
        try {
            URL u = new URL(url);
            String protocol = u.getProtocol();
            if (!protocol.equalsIgnoreCase("http") && !protocol.equalsIgnoreCase("https")
                    && !protocol.equalsIgnoreCase("ftp"))
                return false;
            return u.getHost() != null && u.getHost().length() > 0;
        } catch (MalformedURLException e) {
            return false;
        }
    }

    /**
     * @param status HTTP status code
     * @return true for a success status (2xx)
     */
    public static boolean isHTTPStatusOK(int status) {
        return status >= 200 && status < 300;
    }

    /**
     * Encode a value of a query string (application/x-www-form-urlencoded, UTF-8).
     * @return the encoded value, "" for null
     */
    public static String urlEncode(String value) {
        if (value == null)
            return "";
        try {
            return URLEncoder.encode(value, CHARSET);
        } catch (UnsupportedEncodingException e) {
            MessageStack.getInstance().addException(e);
            return value;
        }
    }

    /**
     * Encode a segment of a URL path (product name, device id...): every character but
     * the unreserved ones is percent-encoded, spaces as %20.
     * @return the encoded segment, "" for null
     */
    public static String encodeSpecific(String segment) {
        String encoded = urlEncode(segment);
        StringBuffer sb = new StringBuffer(encoded.length());
        for (int i = 0; i < encoded.length(); i++) {
            char c = encoded.charAt(i);
            if (c == '+')
                sb.append("%20");
            else if (c == '*')
                sb.append("%2A");
            else
                sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Replace the spaces of a URL by %20.
     */
    public static String encodeURLSpaces(String url) {
        if (url == null)
            return null;
        return url.replace(" ", "%20");
    }
}
