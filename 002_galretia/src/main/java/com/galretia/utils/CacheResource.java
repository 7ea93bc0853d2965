package com.galretia.utils;

/**
 * One entry of the download cache: a URL and its local copy.
 */
public class CacheResource {

    private final String url;
    private final String localFileName;
    private long lastAccessDate;
    private long validUntil;

    /**
     * @param url the downloaded URL
     * @param localFileName the local copy
     * @param lastAccessDate last download or use of the local copy (ms)
     * @param validUntil date until which the local copy can be used without downloading again (ms)
     */
    public CacheResource(String url, String localFileName, long lastAccessDate, long validUntil) {
        this.url = url;
        this.localFileName = localFileName;
        this.lastAccessDate = lastAccessDate;
        this.validUntil = validUntil;
    }

    public String getUrl() {
        return url;
    }

    public String getLocalFileName() {
        return localFileName;
    }

    public long getLastAccessDate() {
        return lastAccessDate;
    }

    void setLastAccessDate(long lastAccessDate) {
        this.lastAccessDate = lastAccessDate;
    }

    public long getValidUntil() {
        return validUntil;
    }
}
