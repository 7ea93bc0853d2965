package com.galretia.utils;

import java.io.UnsupportedEncodingException;

/**
 * Base64 encoding of strings (RFC 2045 alphabet, no line break).<br>
 * Used for the file names given to the ffmpeg tool and for the tokens of the Kapsys servers.
 */
public final class Base64 {

    /** charset used when none is given */
    private static final String DEFAULT_CHARSET = "UTF-8";

    private Base64() {
    }

    /**
     * Encode a string, its characters being taken as UTF-8 bytes.
     * @param value the string to encode
     * @return the Base64 encoded string, null if value is null
     */
    public static String encodeString(String value) {
        return encodeString(value, null);
    }

    /**
     * Encode a string.
     * @param value the string to encode
     * @param charset charset of the bytes encoded, UTF-8 when null
     * @return the Base64 encoded string, null if value is null
     */
    public static String encodeString(String value, String charset) {
        if (value == null)
            return null;
        byte[] bytes;
        try {
            bytes = value.getBytes(charset != null ? charset : DEFAULT_CHARSET);
        } catch (UnsupportedEncodingException e) {
            MessageStack.getInstance().addException(e);
            bytes = value.getBytes();
        }
        return java.util.Base64.getEncoder().encodeToString(bytes);
    }
}
