package com.galretia.utils;

import com.galretia.exceptions.ExceptionCantDownloadFile;
import com.galretia.exceptions.ExceptionInterrupt;
import com.galretia.interfaces.ProgressIndicator;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.HeadMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.httpclient.util.DateParseException;
import org.apache.commons.httpclient.util.DateUtil;

/**
 * Utility for downloading files from internet.
 */
public final class DownloadFileFromURL {
    /**
     * Size of one read; the progress indicator is called once per chunk.
     */
    private static final int BUFFERSIZE = 16384;
    private static final int SKIPBUFFERSIZE = 512;
    private static final int PERCENT = 100;

    /** HTTP header : date */
    public static final String HTTPDATEHEADER = "date";

    /** HTTP header : expires */
    public static final String HTTPEXPIRESHEADER = "expires";

    /** HTTP header : Last Modified Date */
    public static final String HTTPLMDHEADER = "last-modified";

    private static final int HTTP_BUFFERSIZE = 16384;

    /**
     * Selector for postOrGet. Any value other than HTTP_POST produces a GET.
     */
    private static final int HTTP_POST = 0;

    private static final int HTTP_GET = 1;
    
    
    /**
     * Static-only utility, never instantiated.
     */
    private DownloadFileFromURL() {
        
    }

    /*--------------------------------------------------------------------------------------------------*/
    /*                                                                                                  */
    /* HTTP Download methods                                                                            */
    /*                                                                                                  */
    /*--------------------------------------------------------------------------------------------------*/

    /**
     * Download file from an HTTP server (always downloaded, even if the destination exists)
     * 
     * @param urlString
     *            URL of file
     * @param destFile
     *            path for destination file
     * @param resumable
     *            start or restart a download
     */
    public static void download(String urlString, String destFile, boolean resumable)
            throws ExceptionCantDownloadFile, ExceptionInterrupt {
        // Forced download with no expected size and no progress reporting.
        downloadHTTP(urlString, destFile, 0, null, true, resumable, (Cookie[]) null);
    }

    /**
     * Download file from an HTTP server
     * 
     * @param urlString
     *            URL of file
     * @param destFile
     *            path for destination file
     * @param fileSize
     *            expected file size
     * @param streamer
     *            interface to general status of dialog
     * @param resumable
     *            start or restart a download
     */
    public static void download(String urlString, String destFile, long fileSize, ProgressIndicator streamer,
            boolean resumable) throws ExceptionCantDownloadFile, ExceptionInterrupt {

        // Not forced: an existing destination with exactly fileSize bytes is kept.
        downloadHTTP(urlString, destFile, fileSize, streamer, false, resumable, (Cookie[]) null);

    }

    /**
     * Download file from http server using one identifier
     * 
     * @param urlString
     *            URL of file
     * @param destFile
     *            path for destination file
     * @param fileSize
     *            file size
     * @param streamer
     *            interface to general status of dialog
     * @param forceDownload
     *            force download if file exist
     * @param resumable
     *            start or restart a download
     * @param cookies
     *            cookies for http call
     * @return Http descriptor
     */
    public static WebResourceDescriptor downloadHTTP(String urlString, String destFile, long fileSize,
            ProgressIndicator streamer, boolean forceDownload, boolean resumable, Cookie[] cookies)
            throws ExceptionCantDownloadFile, ExceptionInterrupt {

        long fileLength = fileSize;
        // Skips the transfer only when not forced and the existing file has the expected non-zero
        // size. A fileSize of 0 therefore never skips.
        if (FileHelper.fileExist(destFile) && !forceDownload) {
            long existFileSize = FileHelper.getFileSize(destFile);
            if (existFileSize > 0 && existFileSize == fileLength) {
                // Returns the result of a HEAD request without downloading; this is null if that
                // request fails.
                return getWebResourceDescriptor(urlString);
            }
        }

        RandomAccessFile uncompleteFileIn = null;
        WebResourceDescriptor wrd = null;

        // The cache file is opened only for resumable downloads. When it is null, nothing is
        // copied, nothing is resumed and nothing is deleted.
        if (resumable) {
            uncompleteFileIn = getUncompleteDownloadFile(urlString);
        }
        BufferedOutputStream uncompleteFileOut = null;
        InputStream in = null;
        long bytesRead = 0;

        GetMethod httpGet = new GetMethod(urlString);
        httpGet.setFollowRedirects(true);
        // Authentication is requested only when proxy authentication is enabled and the proxy mode
        // is non-zero.
        httpGet.setDoAuthentication(SystemProperties.getInstance().getProxyAuthEnabled()
                && SystemProperties.getInstance().getProxyMode() != 0);

        boolean needToDelUncompleteFile = true;
        boolean exceptionRaised = false;

        // attention , ne pas renommer un fichier qui va servir à un lecteur
        // Lors d'une MAJ par exemple, on prend un nom temporaire
        // pour le download et on renomme ensuite

        String tmpDestFile = destFile + ".temp" + System.nanoTime();

        try {

            // The temp file first gets the cached bytes (step below), so after the rename it holds
            // the whole resource, not just the bytes fetched this time.
            uncompleteFileOut = new BufferedOutputStream(new FileOutputStream(tmpDestFile));

            if (uncompleteFileIn != null) {
                if (uncompleteFileIn.length() > 0) {
                    bytesRead = readInputFile(uncompleteFileIn, uncompleteFileOut);
                }
            }

            HttpClient client = SystemProperties.getInstance().getHttpClient();

            // ajout des cookies
            if (cookies != null && cookies.length > 0) {
                // The cookies go into the client's state, not onto this single request.
                client.getState().addCookies(cookies);
            }

            if (bytesRead > 0) {
                // Asks only for the bytes after the cached part; for example, "bytes=4000-" after
                // 4000 cached bytes.
                httpGet.setRequestHeader("Range", "bytes=" + bytesRead + "-");
            }

            int httpStatus = client.executeMethod(httpGet);
            long downloadSize = 0;

            wrd = new WebResourceDescriptor(urlString);

            in = httpGet.getResponseBodyAsStream();

            // le serveur renvoie le contenu complet : on repart de zéro
            if (bytesRead > 0 && httpStatus == HttpStatus.SC_OK) {
                // The server ignored the Range header and sent the whole body, so the copied cache
                // bytes must go. Reopening the FileOutputStream truncates the temp file, and
                // setLength(0) also moves the cache file's pointer back to 0, so readInputStream
                // writes the new body into both from the start.
                uncompleteFileOut.close();
                uncompleteFileOut = new BufferedOutputStream(new FileOutputStream(tmpDestFile));
                uncompleteFileIn.setLength(0);
                bytesRead = 0;
            }

            if (HTTPUtils.isHTTPStatusOK(httpStatus)) {
                fillWebResourceDescriptor(wrd, getHTTPResponseHead(httpGet.getResponseHeaders()));
                long httpFileSize = wrd.getFileLength();
                // on prend la valeur de la page si présente
                if (httpFileSize > 0) {
                    // With a partial (206) reply, Content-Length counts only the remaining bytes,
                    // so the cached part is added back. For example, 4000 cached bytes plus
                    // Content-Length 6000 gives 10000 expected bytes for progress.
                    fileLength = bytesRead + httpFileSize;
                }
                downloadSize = readInputStream(in, uncompleteFileOut, uncompleteFileIn, streamer, fileLength, urlString) - bytesRead;
            } else {
                // The error body is read and discarded before the connection is released.
                if (in != null) {
                    long bytesSkipped = in.skip(SKIPBUFFERSIZE);
                    while (bytesSkipped > 0) {
                        bytesSkipped = in.skip(SKIPBUFFERSIZE);
                    }
                }
                // A 416 means nothing is left beyond the cached bytes. It is not an error: the
                // temp file already holds the cached copy, and the finally block renames it over
                // the destination.
                if (httpStatus == HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE) {
                    downloadSize = 0;
                    exceptionRaised = false;
                } else {
                    String detailsMessage = httpGet.getStatusLine().getReasonPhrase();
                    exceptionRaised = true;

                    if (detailsMessage != null && detailsMessage.length() > 0) {
                        throwCantDownloadFile(urlString, null, LocaleMessageManager.getInstance().getMessage(
                                "$err.CantLoadURLReasonLine", new String[] { urlString, detailsMessage }), getStatusCode(httpGet));
                    } else {
                        throwCantDownloadFile(urlString, null, getStatusCode(httpGet));
                    }
                }
            }

            // This overwrites the Content-Length value from fillWebResourceDescriptor with the
            // bytes actually in the file: cached plus received.
            wrd.setFileLength(bytesRead + downloadSize);

        } catch (MalformedURLException me) {
            exceptionRaised = true;
            throwCantDownloadFile(urlString, me, getStatusCode(httpGet));
        } catch (FileNotFoundException fnfe) {
            exceptionRaised = true;
            throwCantDownloadFile(urlString, fnfe, getStatusCode(httpGet));
        } catch (IOException ioe) {
            exceptionRaised = true;
            throwCantDownloadFile(urlString, ioe, getStatusCode(httpGet));
        } catch (ExceptionInterrupt ei) {
            exceptionRaised = true;
            // An interrupted resumable download keeps its cache file so a later call can resume
            // from it. Every other ending deletes the cache file in the finally block.
            needToDelUncompleteFile = !resumable;
            if (httpGet != null) {
                // Aborting drops the connection so the rest of the body is not read.
                httpGet.abort();
            }
            throw ei;
        } finally {
            if (httpGet != null) {
                httpGet.releaseConnection();
            }
            closeStream(in, uncompleteFileOut, uncompleteFileIn);
            if (uncompleteFileIn != null && needToDelUncompleteFile) {
                FileHelper.fileDelete(CacheManager.getInstance().getCachePath() + "uncomplete" + File.separatorChar
                        + FileHelper.md5FromString(urlString));
            }
            // The destination is replaced only after a download ends without a flagged exception.
            // On failure the temp file is deleted and any earlier destination file stays
            // untouched.
            if (!exceptionRaised) {
                // On remplace l'ancien download log par le nouveau (si downoad OK)
                File fileToRemove = new File(destFile);
                File fileToRename = new File(tmpDestFile);
                if (fileToRename != null && fileToRename.exists()) {
                    // The old file is deleted first because File.renameTo does not replace an
                    // existing target on every platform.
                    if (fileToRemove != null && fileToRemove.exists()) {
                        fileToRemove.delete();
                    }
                    fileToRename.renameTo(fileToRemove);
                }
            } else {
                FileHelper.fileDelete(tmpDestFile);
            }
        }

        return wrd;

    }

    /**
     * Get status code from an httpMethod
     * 
     * @param method
     *            instance of httpMethod
     * @return httpStatus value or (byDefault) 0 if it can't be read
     */
    private static int getStatusCode(HttpMethod method) {
        // Called from catch blocks where the request may have failed before any status line
        // arrived; then 0 is returned.
        try {
            return method.getStatusCode();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Read From Input File
     * 
     * @param inputFile
     *            input file
     * @param outputFile
     *            output file
     * @return total size read
     * @throws IOException
     *             read/write exception
     */
    private static long readInputFile(RandomAccessFile inputFile, OutputStream outputFile) throws IOException {
        byte data[] = new byte[BUFFERSIZE];
        int count;
        long totalRead = 0;

        // Copies the cache file from its current position, which is 0 just after opening, and
        // leaves the pointer at its end. New bytes are then appended after the cached ones, and
        // the returned total becomes the Range start.
        while ((count = inputFile.read(data)) != -1) {
            outputFile.write(data, 0, count);
            totalRead += count;
        }
        return totalRead;
    }

    /**
     * Read From input stream
     * 
     * @param in
     *            input stream
     * @param out
     *            outputstream
     * @param uncompleteFile
     *            incomplete file helper
     * @param streamer
     *            progress indicator
     * @param bytesexpected
     *            bytes expected
     * @param urlString
     *            url of doc
     * @return total size read
     * @throws IOException
     *             read/write exception
     * @throws ExceptionInterrupt
     *             exception interrupt
     */
    private static long readInputStream(InputStream in, OutputStream out, RandomAccessFile uncompleteFile,
            ProgressIndicator streamer, long bytesexpected, String urlString) throws IOException, ExceptionInterrupt {
        byte data[] = new byte[BUFFERSIZE];
        int count;
        long totalRead = 0;
        // The count starts at the cache file's pointer, so progress and the returned total include
        // bytes cached earlier. The caller subtracts bytesRead: 4000 cached plus 6000 received
        // returns 10000, giving a downloadSize of 6000.
        if (uncompleteFile != null) {
            totalRead = uncompleteFile.getFilePointer();
        }
        
        while ((count = in.read(data)) != -1) {
            out.write(data, 0, count);
            if (uncompleteFile != null) {
                // Each chunk also goes to the cache file. An interrupted download therefore leaves
                // everything received so far on disk for the next Range request.
                uncompleteFile.write(data, 0, count);
            }
            totalRead += count;
            if (streamer != null) {
                long currentPos = 0;
                if (bytesexpected > 0) {
                    // Integer percentage, for example 2500 of 10000 bytes gives 25. Below 1% it
                    // rounds to 0, so the raw byte total is sent with 2 instead of the percentage
                    // with 1.
                    currentPos = (long) ((double) totalRead / (double) bytesexpected * PERCENT);
                    if (currentPos == 0) {
                        streamer.progress(256, totalRead, 2);
                    } else {
                        streamer.progress(256, currentPos, 1);
                    }
                } else {
                    // On ne connait pas le nombre d'octets attendus
                    // on balance tout en témoin
                    streamer.progress(256, totalRead, 2);
                }
                // Interruption is checked only between chunks, and only when an indicator is
                // given.
                if (streamer.isInterrupted()) {
                    throwInterruptDownloadFile(urlString);
                }
            }
        }
        return totalRead;
    }

    /**
     * Am error exception is catched and sent to error system
     * 
     * @param urlString
     *            download url probably in error
     * @throws ExceptionInterrupt
     *             interrupt exception called by user
     */
    public static void throwInterruptDownloadFile(String urlString) throws ExceptionInterrupt {
        // Never returns normally. The message is pushed on the MessageStack before the exception
        // is thrown.
        String detailedMessage = LocaleMessageManager.getInstance().getMessage("$err.DownloadInterrupt",
                new String[] { urlString });
        MessageInfo errMessage = new MessageInfo(2, "ERR-DD-INT001", "$err.UserInterrupt",
                detailedMessage);
        MessageStack.getInstance().addMessage(errMessage);
        ExceptionInterrupt except = new ExceptionInterrupt();
        except.setMessageInfo(errMessage);
        except.fillInStackTrace();
        throw except;
    }

    /**
     * Am error exception is catched and sent to error system
     * 
     * @param urlString
     *            download url probably in error
     * @param ex
     *            original exception
     * @param httpStatus
     *            http status
     * @throws ExceptionCantDownloadFile
     *             can't download exception
     */
    public static void throwCantDownloadFile(String urlString, Exception ex, int httpStatus)
            throws ExceptionCantDownloadFile {
        // Never returns normally; callers rely on that instead of returning after the call.
        String detailedMessage = LocaleMessageManager.getInstance().getMessage("$err.CantLoadURL",
                new String[] { urlString });
        throwCantDownloadFile(urlString, ex, detailedMessage, httpStatus);
    }

    /**
     * An error exception is catched and sent to error system
     * 
     * @param urlString
     *            download url probably in error
     * @throws ExceptionCantDownloadFile
     *             can't download exception
     */
    public static void throwCantDownloadFile(String urlString, Exception ex, String detailedMessage, int httpStatus)
            throws ExceptionCantDownloadFile {
        MessageInfo errMessage = new MessageInfo(2, "ERR-DD-URL002", "$err.URLLoadingError",
                detailedMessage);
        MessageStack.getInstance().addMessage(errMessage);
        ExceptionCantDownloadFile except = new ExceptionCantDownloadFile();
        except.httpStatus = httpStatus;
        except.setMessageInfo(errMessage);
        // The cause is attached, and its text logged, only when an original exception exists.
        if (ex != null) {
            MessageStack.getInstance().addText(ex.getMessage() + " : " + urlString);
            except.initCause(ex);
        }
        except.fillInStackTrace();
        throw except;
    }

    /**
     * Close Stream
     * 
     * @param in
     *            input stream
     * @param out
     *            outputstream
     * @param uncompleteFile
     *            incomplete file helper
     */
    private static void closeStream(InputStream in, OutputStream out, RandomAccessFile uncompleteFile) {
        try {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
            if (uncompleteFile != null) {
                uncompleteFile.close();
            }
        } catch (IOException ioe) {
            MessageStack.getInstance().addText("DownloadFileFromURL:325 Error while closing stream");
        }
    }

    /**
     * Download a file through an HTTP connexion and creates a byte array and return it.
     * 
     * @param urlString
     *            url of file
     * @return byte array
     * @throws ExceptionCantDownloadFile
     *             can't download exception
     */
    public static byte[] download(String urlString) throws ExceptionCantDownloadFile {
        try {
            // With a null indicator, postOrGet never raises an interruption; the catch only
            // satisfies the checked exception.
            return download(urlString, null);
        } catch (ExceptionInterrupt ei) {
            // Interruption de l'utilisatieur (sans gravité)
            // on considère que c'est un echec, et on snobe l'erreur.
            return null;
        }
    }

    /**
     * Downloads a file through an HTTP connexion and creates a byte array and return it.
     * 
     * @param urlString
     *            url of file
     * @param streamer
     *            streamer (implemented by user) to show how many bytes downloaded
     * @return byte array
     * @throws ExceptionCantDownloadFile
     *             can't download exception
     */
    public static byte[] download(String urlString, ProgressIndicator streamer)
            throws ExceptionCantDownloadFile, ExceptionInterrupt {
        return get(urlString, null, null, streamer);
    }

    /**
     * Get UncompleteDownloadFile
     * 
     * @param urlString
     *            url of file
     * @return RandomAccessFile
     */
    private static RandomAccessFile getUncompleteDownloadFile(String urlString) {

        // The same URL always maps to the same file (its MD5 under "uncomplete"), which is what
        // lets a later call resume. The name is built by plain concatenation, so it matches the
        // paths deleted in downloadHTTP and removeUncompleteDownloadFile only while all three
        // build it the same way.
        String cachePath = CacheManager.getInstance().getCachePath();

        String uncompleteDir = cachePath + "uncomplete";

        FileHelper.checkAndCreate(uncompleteDir);

        String sourceFilename = FileHelper.md5FromString(urlString);

        String destFileName = uncompleteDir + File.separatorChar + sourceFilename;

        RandomAccessFile inputFile = null;
        try {
            // Mode "rw" creates the file if absent. On failure this returns null and the download
            // runs without resume.
            inputFile = new RandomAccessFile(destFileName, "rw");
        } catch (FileNotFoundException e) {
            inputFile = null;
            MessageStack.getInstance().addException(e);
        }
        return inputFile;
    }

    /**
     * Removes a not complete dowloaded file from cache
     * 
     * @param urlString
     *            url of file
     */
    public static void removeUncompleteDownloadFile(String urlString) {
        String cachePath = CacheManager.getInstance().getCachePath();

        String uncompleteDir = cachePath + "uncomplete";

        FileHelper.checkAndCreate(uncompleteDir);

        String sourceFilename = FileHelper.md5FromString(urlString);

        String destFileName = uncompleteDir + File.separatorChar + sourceFilename;

        File uncompleteFile = new File(destFileName);

        // Deletion is deferred to JVM exit, so the file stays on disk for the rest of the session.
        uncompleteFile.deleteOnExit();
    }

    /**
     * Get a Date field in response header.
     * 
     * @param headerMap
     *            header
     * @param dateHeaderName
     *            name of tag
     * @return Date Date or null
     */
    public static Date getResponseDateHeader(Map<String, String> headerMap, String dateHeaderName) {

        // The key must be lower case, because the header map is built with lowercased names. A
        // missing or unparsable header gives null.
        String dateString = headerMap.get(dateHeaderName);
        
        if (dateString == null) {
            return null;
        }

        try {
            // date est du type...
            // Tue, 11 Dec 2007 21:08:33 GMT

            return DateUtil.parseDate(dateString);

        } catch (DateParseException e) {
            MessageStack.getInstance().addText(e.getMessage() + " : " + dateString);
            return null;
        }
    }

    /**
     * remplit le descripteur d'informations de téléchargement Web
     * 
     * @param webResourceDescriptor
     *            ojet à remplir
     * @param head
     *            head
     */
    private static void fillWebResourceDescriptor(WebResourceDescriptor webResourceDescriptor, Map<String, String> head) {

        long date = 0;
        // -1 means no usable Expires header.
        long expires = -1;
        String httpEtag = null;
        Date httpLmd = null;

        int entryCount = 0;

        Date mainResponseDate = getResponseDateHeader(head, HTTPDATEHEADER);

        if (mainResponseDate != null) {
            date = mainResponseDate.getTime();
        } else {
            // Without a Date header, the local clock is used.
            date = (new Date()).getTime();
        }

        Date expiresResponseDate = getResponseDateHeader(head, HTTPEXPIRESHEADER);
        if (expiresResponseDate != null) {
            expires = expiresResponseDate.getTime();
        }

        // Récupération de la taille du fichier dans le header, si possible

        int contentLength = 0;
        try {
            // Integer.parseInt throws NumberFormatException on null as well, so a missing,
            // malformed or over-int-range Content-Length becomes 0, meaning "unknown".
            contentLength = Integer.parseInt(head.get("content-length"));
        } catch (NumberFormatException e) {
            contentLength = 0;
        }

        String contentType = head.get("content-type");
        String contentDisposition = head.get("content-disposition");

        webResourceDescriptor.setDate(date);
        webResourceDescriptor.setExpires(expires);
        webResourceDescriptor.setFileLength(contentLength);
        webResourceDescriptor.setContentType(contentType);
        webResourceDescriptor.setContentDisposition(contentDisposition);

    }

    /**
     * Return WebResourceDescriptor
     * 
     * @param urlStr
     *            url
     * @return WebResourceDescriptor
     */
    public static WebResourceDescriptor getWebResourceDescriptor(String urlStr) {
        Map<String, String> hashMap = getHTTPResponseHead(urlStr);
        if (hashMap != null) {
            WebResourceDescriptor res = new WebResourceDescriptor(urlStr);
            fillWebResourceDescriptor(res, hashMap);
            return res;
        } else {
            return null;
        }
    }

    /**
     * Get HTTP Head using HTTP methpd HEAD
     * 
     * @param urlStr
     *            url
     * @return Headers arg[]
     */
    public static Map<String, String> getHTTPResponseHead(String urlStr) {
        Header[] headers = null;

        HttpClient client = SystemProperties.getInstance().getHttpClient();

        HeadMethod httpHead = new HeadMethod(urlStr);

        httpHead.setFollowRedirects(true);

        httpHead.setDoAuthentication(SystemProperties.getInstance().getProxyAuthEnabled()
                && SystemProperties.getInstance().getProxyMode() != 0);

        try {
            // Gives null on transport errors, on a missing header array and on non-OK statuses, so
            // callers cannot tell these cases apart.
            client.executeMethod(httpHead);
            headers = httpHead.getResponseHeaders();
            if (headers == null) {
                return null;
            } else {
                if (HTTPUtils.isHTTPStatusOK(getStatusCode(httpHead))) {
                    return getHTTPResponseHead(headers);
                } else {
                    return null;
                }
            }

        } catch (HttpException e) {
            MessageStack.getInstance().addException(e);
            return null;
        } catch (IOException e) {
            MessageStack.getInstance().addException(e);
            return null;
        } finally {
            httpHead.releaseConnection();
        }

    }

    /**
     * Get HTTP Head using HTTP methpd HEAD
     * 
     * @param head
     *            Headers array of apache header (String[2+n])
     * @return Maps<String, String>
     */
    private static Map<String, String> getHTTPResponseHead(Header[] head) {
        if (head == null) {
            return null;
        }
        Map<String, String> map = new HashMap<String, String>();
        for (int i = 0; i < head.length; i++) {
            // Names are lowercased for lookup. Repeated headers keep only the last value.
            map.put(head[i].getName().toLowerCase(), head[i].getValue());
        }
        return map;
    }

    /*--------------------------------------------------------------------------------------------------*/
    /* HTTP POST and GET methods                                                                        */
    /*--------------------------------------------------------------------------------------------------*/

    /**
     * Posts the form data to a server, given a URL
     * 
     * @param urlString
     *            URL of request
     * @param params
     *            HasMap containing all request parameters (pairs for key=value) in post body
     * @param contentType
     *            content type header value (may be null)
     * @param streamer
     *            streamer (implemented by user) to show how many bytes downloaded
     * @return byte array
     * @throws ExceptionCantDownloadFile
     *             can't download exception
     */
    public static byte[] post(String urlString, HashMap<String, String> params, String contentType,
            ProgressIndicator streamer) throws ExceptionCantDownloadFile, ExceptionInterrupt {
        HashMap<String, String> headers = null;

        if (contentType != null) {
            headers = new HashMap<String, String>();
            headers.put("Content-Type", contentType);
        }

        return postOrGet(HTTP_POST, urlString, params, headers, streamer);
    }

    /**
     * Posts the form data to a server, given a URL
     * 
     * @param urlString
     *            URL of request
     * @param params
     *            HashMap containing all request parameters (pairs for key=value) in post body
     * @param headers
     *            HashMap containing all headers (pairs for key=value) in post request headers
     * @param streamer
     *            streamer (implemented by user) to show how many bytes downloaded
     * @return byte array
     * @throws ExceptionCantDownloadFile
     *             can't download exception
     */
    public static byte[] post(String urlString, HashMap<String, String> params, HashMap<String, String> headers,
            ProgressIndicator streamer) throws ExceptionCantDownloadFile, ExceptionInterrupt {
        return postOrGet(HTTP_POST, urlString, params, headers, streamer);
    }

    /**
     * Sends the form data to a server with a GET request, given a URL
     * 
     * @param urlString
     *            URL of request
     * @param params
     *            HasMap containing all request paramters(pairs for key=value) in url
     * @param contentType
     *            content type header value (may be null)
     * @param streamer
     *            streamer (implemented by user) to show how many bytes downloaded
     * @return byte array
     * @throws ExceptionCantDownloadFile
     *             can't download exception
     */
    public static byte[] getForm(String urlString, HashMap<String, String> params, String contentType,
            ProgressIndicator streamer) throws ExceptionCantDownloadFile, ExceptionInterrupt {
        HashMap<String, String> headers = null;

        if (contentType != null) {
            headers = new HashMap<String, String>();
            headers.put("Content-Type", contentType);
        }

        return postOrGet(HTTP_GET, urlString, params, headers, streamer);
    }

    /**
     * Sends a GET request to a server, given a URL
     * 
     * @param urlString
     *            URL of request
     * @param params
     *            HashMap containing all request parameters(pairs for key=value) in url
     * @param headers
     *            HashMap containing all headers (pairs for key=value) in request headers
     * @param streamer
     *            streamer (implemented by user) to show how many bytes downloaded
     * @return byte array
     * @throws ExceptionCantDownloadFile
     *             can't download exception
     */
    public static byte[] get(String urlString, HashMap<String, String> params, HashMap<String, String> headers,
            ProgressIndicator streamer) throws ExceptionCantDownloadFile, ExceptionInterrupt {
        return postOrGet(HTTP_GET, urlString, params, headers, streamer);

    }

    /**
     * Sends the form data to a server with a POST or GET request, given a URL
     * 
     * @param urlString
     *            URL of request
     * @param params
     *            HashMap containing all request parameters(pairs for key=value) in post body
     * @param headers
     *            HashMap containing all headers (pairs for key=value) in request headers
     * @param streamer
     *            streamer (implemented by user) to show how many bytes downloaded
     * @return byte array
     * @throws ExceptionCantDownloadFile
     *             can't download exception
     */
    private static byte[] postOrGet(int methodType, String urlString, HashMap<String, String> params,
            HashMap<String, String> headers, ProgressIndicator streamer) throws ExceptionCantDownloadFile,
            ExceptionInterrupt {
        ByteArrayOutputStream outb = new ByteArrayOutputStream();
        byte data[] = new byte[HTTP_BUFFERSIZE];
        InputStream in = null;
        int count;

        HttpMethod method = null;
        if (methodType == HTTP_POST) {
            method = new PostMethod(urlString);
        } else {
            method = new GetMethod(urlString);
            ((GetMethod) method).setFollowRedirects(true);
        }

        method.setDoAuthentication(SystemProperties.getInstance().getProxyAuthEnabled()
                && SystemProperties.getInstance().getProxyMode() != 0);

        int i = 0;
        NameValuePair[] postData = null;
        if (params != null) {
            postData = new NameValuePair[params.size()];
            Set<String> set = params.keySet();
            for (String key : set) {
                postData[i++] = new NameValuePair(key, params.get(key));
            }
        }
        if (headers != null) {
            Set<String> set = headers.keySet();
            for (String key : set) {
                method.setRequestHeader(key, headers.get(key));
            }

        }

        // cookie policy
        method.getParams().setCookiePolicy(CookiePolicy.BROWSER_COMPATIBILITY);

        // The body is attached only for POST.
        if (postData != null && method instanceof PostMethod) {
            ((PostMethod) method).setRequestBody(postData);
        }

        HttpMethodStopper stopper = null;

        HttpClient client = SystemProperties.getInstance().getHttpClient();

        try {
            if (streamer != null) {
                // executeMethod blocks, so a separate thread polls the indicator and aborts the
                // method from outside.
                stopper = new HttpMethodStopper(method, streamer);
                stopper.start();
            }
            int httpStatus = client.executeMethod(method);
            if (HTTPUtils.isHTTPStatusOK(httpStatus)) {

                // Checked again after the reply, since the stopper may have seen the interruption
                // only after execution ended.
                if (streamer != null && streamer.isInterrupted()) {
                    throwInterruptDownloadFile(urlString);
                }
                Header h = method.getResponseHeader("Content-encoding");
                // The body is decoded only when the Content-encoding header mentions gzip;
                // otherwise the raw bytes are returned.
                if (h != null && h.getValue().indexOf("gzip") > -1) {
                    in = new GZIPInputStream(method.getResponseBodyAsStream());
                } else {
                    in = method.getResponseBodyAsStream();
                }
                count = in.read(data);
                while (count >= 0) {
                    outb.write(data, 0, count);
                    count = in.read(data);
                }
            } else {
                // A 416 returns an empty array without error.
                if (httpStatus == HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE) {

                } else {
                    String detailsMessage = method.getStatusLine().getReasonPhrase();
                    if (detailsMessage != null && detailsMessage.length() > 0) {
                        throwCantDownloadFile(urlString, null, LocaleMessageManager.getInstance().getMessage(
                                "$err.CantLoadURLReasonLine", new String[] { urlString, detailsMessage }),
                                getStatusCode(method));
                    } else {
                        throwCantDownloadFile(urlString, null, getStatusCode(method));
                    }
                }
            }
        } catch (MalformedURLException me) {
            throwCantDownloadFile(urlString, me, getStatusCode(method));
        } catch (IOException ioe) {
            // An IOException after the indicator was interrupted usually comes from the stopper's
            // abort, so it is reported as an interruption, not a failure.
            if (streamer != null && streamer.isInterrupted()) {
                throwInterruptDownloadFile(urlString);
            } else {
                throwCantDownloadFile(urlString, ioe, getStatusCode(method));
            }
        } finally {
            if (stopper != null) {
                // Interrupting wakes the stopper from its sleep, which ends its thread.
                stopper.interrupt();
            }
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException ioe) {
                MessageStack.getInstance().addText("postForm: Error while closing stream");
            }
            if (method != null) {
                method.releaseConnection();
            }
        }
        return outb.toByteArray();
    }

    /**
     * Uploads a file to a server, given its URL
     * 
     * @param urlString
     *            URL of request
     * @param params
     *            HasHash containing all request parameters (pairs for key=value) in post body
     * @param contentType
     *            content type header value (may be null)
     * @param fieldName
     *            fieldname related to file
     * @param remoteFileName
     *            remote filename for server (if null, the local name you be used)
     * @param file
     *            local file
     * @param streamer
     *            progress indicator used to abort the request
     * @return byte[]
     * @throws ExceptionCantDownloadFile
     *             can't download exception
     */
    public static byte[] uploadFile(String urlString, HashMap<String, String> params, String contentType,
            String fieldName, String remoteFileName, File file, ProgressIndicator streamer)
            throws ExceptionCantDownloadFile, ExceptionInterrupt {
        ByteArrayOutputStream outb = new ByteArrayOutputStream();
        byte data[] = new byte[HTTP_BUFFERSIZE];
        InputStream in = null;
        int count;

        PostMethod method = new PostMethod(urlString);
        method.setDoAuthentication(SystemProperties.getInstance().getProxyAuthEnabled()
                && SystemProperties.getInstance().getProxyMode() != 0);

        // params to Parts
        Part[] parts = new Part[params.size() + 1];
        // The last slot of parts is reserved for the file. params must not be null.
        int i = 0;
        Set<String> set = params.keySet();
        for (String key : set) {
            parts[i++] = new StringPart(key, params.get(key));
        }

        if (contentType != null) {
            method.setRequestHeader("Content-Type", contentType);
        }

        // cookie policy
        method.getParams().setCookiePolicy(CookiePolicy.BROWSER_COMPATIBILITY);

        HttpMethodStopper stopper = null;

        try {
            if (remoteFileName == null) {
                // A missing local file throws FileNotFoundException here, which is reported as
                // ExceptionCantDownloadFile through the IOException catch.
                parts[params.size()] = new FilePart(fieldName, file);
            } else {
                parts[params.size()] = new FilePart(fieldName, file, remoteFileName, null);
            }
            method.setRequestEntity(new MultipartRequestEntity(parts, method.getParams()));

            HttpClient client = SystemProperties.getInstance().getHttpClient();
            if (streamer != null) {
                stopper = new HttpMethodStopper(method, streamer);
                stopper.start();
            }
            int httpStatus = client.executeMethod(method);
            if (HTTPUtils.isHTTPStatusOK(httpStatus)) {
                if (streamer != null && streamer.isInterrupted()) {
                    throwInterruptDownloadFile(urlString);
                }
                in = method.getResponseBodyAsStream();
                count = in.read(data);
                while (count >= 0) {
                    outb.write(data, 0, count);
                    count = in.read(data);
                }
            } else {
                if (httpStatus == HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE) {

                } else {
                    String detailsMessage = method.getStatusLine().getReasonPhrase();
                    if (detailsMessage != null && detailsMessage.length() > 0) {
                        throwCantDownloadFile(urlString, null, LocaleMessageManager.getInstance().getMessage(
                                "$err.CantLoadURLReasonLine", new String[] { urlString, detailsMessage }),
                                getStatusCode(method));
                    } else {
                        throwCantDownloadFile(urlString, null, getStatusCode(method));
                    }
                }
            }
        } catch (MalformedURLException me) {
            throwCantDownloadFile(urlString, me, getStatusCode(method));
        } catch (IOException ioe) {
            if (streamer != null && streamer.isInterrupted()) {
                throwInterruptDownloadFile(urlString);
            } else {
                throwCantDownloadFile(urlString, ioe, getStatusCode(method));
            }
        } finally {
            if (stopper != null) {
                stopper.interrupt();
            }
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException ioe) {
                MessageStack.getInstance().addText("uploadFile: Error while closing stream");
            }
            if (method != null) {
                method.releaseConnection();
            }
        }
        return outb.toByteArray();
    }

    /*--------------------------------------------------------------------------------------------------*/
    /* Classes for streaming                                                                            */
    /*--------------------------------------------------------------------------------------------------*/

    /**
     * Class allowing to stop an apache HttpMethod call in another thread.
     * <p>
     * <b>Must be used only for internal use.</b>
     * 
     */
    static class HttpMethodStopper extends Thread {

        /**
         * Polling period: an interruption is noticed at most about 200 ms late.
         */
        private static final long WAITTIME = 200;

        /** HttpMethod */
        private HttpMethod method;

        /** progress */
        private ProgressIndicator progress;

        private boolean running = true;

        private boolean interrupted = false;

        public HttpMethodStopper(HttpMethod method, ProgressIndicator progress) {
            this.method = method;
            this.progress = progress;
        }

        @Override
        public void run() {
            
            while (running && !interrupted) {
                if (progress.isInterrupted()) {
                    // Aborting makes the blocked executeMethod or read fail with an IOException in
                    // the calling thread.
                    this.method.abort();
                    this.interrupted = true;
                    return;
                }
                try {
                    sleep(WAITTIME);
                } catch (InterruptedException e) {
                    // An interrupt from the caller's finally block ends the thread.
                    return;
                }

            }
        }

    }
}
