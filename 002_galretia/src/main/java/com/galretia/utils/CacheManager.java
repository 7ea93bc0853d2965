package com.galretia.utils;

import com.galretia.exceptions.ExceptionCantDownloadFile;
import com.galretia.exceptions.ExceptionInterrupt;
import com.galretia.interfaces.ProgressIndicator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

/**
 * The HTTP download cache (singleton).
 * <br>Downloaded files are kept in <code>SystemProperties.getDownloadCachePath()</code>; the index
 * (URL, local file, last access, validity) is saved in the file <code>cache.idx</code> of that folder.
 * A URL downloaded again while its copy is valid (HTTP Expires header, else {@link #DEFAULT_VALIDITY})
 * is served from the cache.
 */
public final class CacheManager {

    /** Validity of a copy when the server gives no expiry date: one hour */
    public static final long DEFAULT_VALIDITY = 3600L * 1000L;

    private static final long DAYMS = 24L * 3600L * 1000L;
    private static final String INDEX_FILE = "cache.idx";
    private static final String PROTECTION_KEY = "cache";

    private static CacheManager instance = null;

    private final Hashtable<String, CacheResource> resources = new Hashtable<String, CacheResource>();

    private CacheManager() {
        loadCache();
    }

    public static synchronized CacheManager getInstance() {
        if (instance == null) {
            instance = new CacheManager();
        }
        return instance;
    }

    /**
     * @return the cache folder (ends with a separator)
     */
    public String getCachePath() {
        return SystemProperties.getInstance().getDownloadCachePath();
    }

    /**
     * @return the cache entry of the URL whose local copy exists, or null
     */
    public CacheResource getCacheResource(String url) {
        CacheResource res = resources.get(url);
        if (res != null && !new File(res.getLocalFileName()).exists()) {
            resources.remove(url);
            return null;
        }
        return res;
    }

    /**
     * @return true if the URL has a local copy still valid
     */
    public boolean isCacheValid(String url) {
        CacheResource res = getCacheResource(url);
        return res != null && res.getValidUntil() > new Date().getTime();
    }

    /**
     * Download a URL into the cache (served from the cache when valid)
     *
     * @return the local file
     */
    public String download(String url) throws ExceptionCantDownloadFile, ExceptionInterrupt {
        return download(url, null, false);
    }

    /**
     * Download a URL into the cache
     *
     * @param url the URL
     * @param progress progress of the download, may be null
     * @param force download even if the cached copy is valid
     * @return the local file
     */
    public String download(String url, ProgressIndicator progress, boolean force)
            throws ExceptionCantDownloadFile, ExceptionInterrupt {
        return download(url, null, progress, force, false);
    }

    /**
     * Download a URL into the given file
     *
     * @return the local file (dest)
     */
    public String download(String url, String dest, ProgressIndicator progress, boolean force)
            throws ExceptionCantDownloadFile, ExceptionInterrupt {
        return download(url, dest, progress, force, false);
    }

    /**
     * Download a URL into the given file, or into the cache folder when dest is null.
     *
     * @param url the URL
     * @param dest the local file, null for a file of the cache folder
     * @param progress progress of the download, may be null
     * @param force download even if the cached copy is valid
     * @param resumable continue an interrupted download
     * @return the local file
     */
    public String download(String url, String dest, ProgressIndicator progress, boolean force, boolean resumable)
            throws ExceptionCantDownloadFile, ExceptionInterrupt {
        long now = new Date().getTime();

        if (!force && isCacheValid(url)) {
            CacheResource res = getCacheResource(url);
            if (res != null) {
                res.setLastAccessDate(now);
                if (dest == null || new File(dest).getAbsolutePath().equals(new File(res.getLocalFileName()).getAbsolutePath())) {
                    return res.getLocalFileName();
                }
                try {
                    FileHelper.copy(res.getLocalFileName(), dest);
                    return dest;
                } catch (IOException e) {
                    // download it again
                    MessageStack.getInstance().addException(e);
                }
            }
        }

        String localFile = dest;
        if (localFile == null) {
            FileHelper.checkAndCreate(getCachePath());
            localFile = getCachePath() + FileHelper.md5FromString(url) + getExtension(url);
        } else {
            File parent = new File(localFile).getAbsoluteFile().getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
        }

        WebResourceDescriptor wrd = DownloadFileFromURL.downloadHTTP(url, localFile, 0, progress, true, resumable, null);

        long validUntil = now + DEFAULT_VALIDITY;
        if (wrd != null && wrd.getExpires() > 0) {
            long serverDate = wrd.getDate() > 0 ? wrd.getDate() : now;
            validUntil = now + (wrd.getExpires() - serverDate);
        }
        resources.put(url, new CacheResource(url, localFile, now, validUntil));
        return localFile;
    }

    /**
     * @return the extension of the file named by the URL (with the dot), "" if none
     */
    private static String getExtension(String url) {
        String path = url;
        int i = path.indexOf('?');
        if (i >= 0) {
            path = path.substring(0, i);
        }
        i = path.indexOf('#');
        if (i >= 0) {
            path = path.substring(0, i);
        }
        path = path.substring(path.lastIndexOf('/') + 1);
        i = path.lastIndexOf('.');
        if (i < 0 || path.length() - i > 6) {
            return "";
        }
        String ext = path.substring(i);
        for (int c = 1; c < ext.length(); c++) {
            if (!Character.isLetterOrDigit(ext.charAt(c))) {
                return "";
            }
        }
        return ext;
    }

    private boolean isInCache(String localFile) {
        return new File(localFile).getAbsolutePath().startsWith(new File(getCachePath()).getAbsolutePath());
    }

    private void deleteResource(CacheResource res) {
        resources.remove(res.getUrl());
        if (isInCache(res.getLocalFileName())) {
            FileHelper.fileDelete(res.getLocalFileName());
        }
    }

    /**
     * Remove the copies not used for CACHENBDAYS days (ApplicationProperties, default 20),
     * then the oldest ones while the cache is bigger than CACHEMAXSIZE MB (default 200)
     */
    public synchronized void clean() {
        long now = new Date().getTime();
        long limit = now - ApplicationProperties.getInstance().getIntValue(20, "CACHENBDAYS") * DAYMS;
        long maxSize = ApplicationProperties.getInstance().getIntValue(200, "CACHEMAXSIZE") * 1024L * 1024L;

        Vector<CacheResource> list = new Vector<CacheResource>(resources.values());
        Collections.sort(list, new Comparator<CacheResource>() {
            public int compare(CacheResource a, CacheResource b) {
                if (a.getLastAccessDate() < b.getLastAccessDate()) {
                    return -1;
                }
                return a.getLastAccessDate() > b.getLastAccessDate() ? 1 : 0;
            }
        });

        long size = 0;
        Iterator<CacheResource> it = list.iterator();
        while (it.hasNext()) {
            CacheResource res = it.next();
            File file = new File(res.getLocalFileName());
            if (!file.exists()) {
                resources.remove(res.getUrl());
                it.remove();
            } else if (res.getLastAccessDate() < limit) {
                deleteResource(res);
                it.remove();
            } else if (isInCache(res.getLocalFileName())) {
                size += file.length();
            }
        }

        // oldest first
        it = list.iterator();
        while (size > maxSize && it.hasNext()) {
            CacheResource res = it.next();
            if (isInCache(res.getLocalFileName())) {
                size -= new File(res.getLocalFileName()).length();
                deleteResource(res);
            }
        }
    }

    /**
     * Delete every file of the cache and its index
     */
    public synchronized void wipe() {
        resources.clear();
        FileHelper.cleanFolder(getCachePath(), false, PROTECTION_KEY);
        saveCache();
    }

    /**
     * Write the cache index
     */
    public synchronized void saveCache() {
        Properties p = new Properties();
        int n = 0;
        Enumeration<CacheResource> e = resources.elements();
        while (e.hasMoreElements()) {
            CacheResource res = e.nextElement();
            p.setProperty(n + ".url", res.getUrl());
            p.setProperty(n + ".file", res.getLocalFileName());
            p.setProperty(n + ".access", String.valueOf(res.getLastAccessDate()));
            p.setProperty(n + ".valid", String.valueOf(res.getValidUntil()));
            n++;
        }
        p.setProperty("count", String.valueOf(n));

        if (FileHelper.checkAndCreate(getCachePath()) == null) {
            return;
        }
        OutputStream out = null;
        try {
            out = new FileOutputStream(getCachePath() + INDEX_FILE);
            p.store(out, "Download cache index");
        } catch (IOException ex) {
            MessageStack.getInstance().addException(ex);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ex) {
                }
            }
        }
    }

    /**
     * Read the cache index (entries whose file is gone are dropped)
     */
    private void loadCache() {
        File file = new File(getCachePath() + INDEX_FILE);
        if (!file.exists()) {
            return;
        }
        Properties p = new Properties();
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            p.load(in);
        } catch (IOException ex) {
            MessageStack.getInstance().addException(ex);
            return;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ex) {
                }
            }
        }
        int count = parseLong(p.getProperty("count"), 0L).intValue();
        for (int i = 0; i < count; i++) {
            String url = p.getProperty(i + ".url");
            String local = p.getProperty(i + ".file");
            if (url == null || local == null || !new File(local).exists()) {
                continue;
            }
            long access = parseLong(p.getProperty(i + ".access"), 0L).longValue();
            long valid = parseLong(p.getProperty(i + ".valid"), 0L).longValue();
            resources.put(url, new CacheResource(url, local, access, valid));
        }
    }

    private static Long parseLong(String s, long defaultValue) {
        if (s != null) {
            try {
                return Long.valueOf(s.trim());
            } catch (NumberFormatException e) {
            }
        }
        return Long.valueOf(defaultValue);
    }
}
