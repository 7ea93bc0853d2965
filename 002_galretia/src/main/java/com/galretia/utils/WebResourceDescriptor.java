package com.galretia.utils;

/**
 * What the HTTP server told about a downloaded resource (response headers).
 */
public class WebResourceDescriptor {

    private final String url;
    private long date = 0;
    private long expires = -1;
    private long fileLength = 0;
    private String contentType = null;
    private String contentDisposition = null;

    /**
     * @param url the URL of the resource
     */
    public WebResourceDescriptor(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    /** @return the date of the response (server clock, ms), 0 if unknown */
    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    /** @return the expiry date of the resource (server clock, ms), -1 if none */
    public long getExpires() {
        return expires;
    }

    public void setExpires(long expires) {
        this.expires = expires;
    }

    public long getFileLength() {
        return fileLength;
    }

    public void setFileLength(long fileLength) {
        this.fileLength = fileLength;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getContentDisposition() {
        return contentDisposition;
    }

    public void setContentDisposition(String contentDisposition) {
        this.contentDisposition = contentDisposition;
    }
}
