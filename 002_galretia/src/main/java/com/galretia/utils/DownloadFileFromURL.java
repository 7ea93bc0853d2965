/*
 * Downloads HTTP resources to local files or byte arrays, posts forms and multipart uploads, and
 * reads response headers into WebResourceDescriptor objects. File downloads go through
 * downloadHTTP. It first copies any partial bytes cached for the URL into a fresh temp file, then
 * asks the server for the rest with a Range header. While reading, it appends each chunk both to
 * the temp file and to the cache, and on success renames the temp file over the destination.
 * Failures are recorded on the shared MessageStack and raised through throwCantDownloadFile or
 * throwInterruptDownloadFile. Header maps use lower-cased names, which the header constants and
 * fillWebResourceDescriptor depend on.
 */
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
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpState;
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
 * This class is in charge of the downloads of the repository files and
 * resources
 */
public final class DownloadFileFromURL
{
    /**
     * Chunk size for every read loop that copies from a stream or the cache file into an output
     * stream.
     */
    private static final int BUFFERSIZE = 16384;

    /**
     * Chunk size passed to InputStream.skip when the body of a rejected response is drained and
     * thrown away.
     */
    private static final int SKIPBUFFERSIZE = 512;

    /**
     * Scale factor that turns the fraction of bytes received into a whole percentage for the
     * progress indicator.
     */
    private static final int PERCENT = 100;

    /**
     * Header names are lower case because getHTTPResponseHead lower-cases every header name before
     * putting it in the map, so lookups must use lower case too.
     */
    public static final String HTTPDATEHEADER = "date";

    public static final String HTTPEXPIRESHEADER = "expires";

    public static final String HTTPLMDHEADER = "last-modified";

    private static final int HTTP_BUFFERSIZE = 16384;

    /**
     * Only static members exist, so the class is never instantiated.
     */
    private DownloadFileFromURL()
    {
    }

    /**
     * Download a file over http.
     * 
     * @param sURL : String
     * @param sLocalFileName : String
     * @param forceDownload : boolean, resume from a partial download kept in cache
     * @exception ExceptionCantDownloadFile:
     * @exception ExceptionInterrupt:
     */
    public static void download(String sURL, String sLocalFileName, boolean forceDownload) throws ExceptionCantDownloadFile, ExceptionInterrupt
    {
        // Passes manageException as true, so the local-length shortcut in downloadHTTP is skipped
        // and the file is always fetched. The caller's forceDownload flag becomes the resumable
        // argument.
        downloadHTTP(sURL, sLocalFileName, 0, null, true, forceDownload, null);
    }

    /**
     * Download a file over http just if the destination file is
     * different of the source file.
     * 
     * @param sURL : String
     * @param sLocalFileName : String
     * @param expectedLength : long
     * @param handler : ProgressIndicator
     * @param forceDownload : boolean, resume from a partial download kept in cache
     * @exception ExceptionCantDownloadFile
     * @exception ExceptionInterrupt
     */
    public static void download(String sURL, String sLocalFileName, long expectedLength, ProgressIndicator handler, boolean forceDownload)
            throws ExceptionCantDownloadFile, ExceptionInterrupt
    {
        // With manageException false, downloadHTTP returns early without a GET when the local file
        // already exists and its size equals expectedLength, which must be above 0. For example, a
        // 2048-byte file with expectedLength 2048 only triggers a HEAD request for the descriptor.
        downloadHTTP(sURL, sLocalFileName, expectedLength, handler, false, forceDownload, null);
    }

    /**
     * Provide an http handler to download a resource.
     * 
     * @param sURL
     * @param sLocalFileName
     * @param expectedLength
     * @param handler
     * @param manageException : download even if the local file already has the expected length
     * @param resumable : resume from a partial download kept in cache
     * @param cookies
     * @return
     * @throws ExceptionCantDownloadFile
     * @throws ExceptionInterrupt
     */
    public static WebResourceDescriptor downloadHTTP(String sURL, String sLocalFileName, long expectedLength, ProgressIndicator handler,
            boolean manageException, boolean resumable, Cookie[] cookies) throws ExceptionCantDownloadFile, ExceptionInterrupt
    {
        // expectedFrom starts as the caller's guess and is replaced later by cached bytes plus the
        // server's content-length when that header is positive. It is the denominator for progress
        // percentages.
        long expectedFrom = expectedLength;
        if (FileHelper.fileExist(sLocalFileName) && !manageException)
        {
            long nLocalLength = FileHelper.getFileSize(sLocalFileName);
            // A zero-length local file never counts as complete, even when expectedLength is also
            // 0.
            if (nLocalLength > 0 && nLocalLength == expectedFrom)
            {
                // Local file is already complete
                return getWebResourceDescriptor(sURL);
            }
        }

        RandomAccessFile rafSource = null;
        if (resumable)
        {
            // Opening in "rw" mode creates an empty cache file when none exists, so rafSource is
            // non-null for any resumable call unless opening fails.
            rafSource = getUncompleteDownloadFile(sURL);
        }
        BufferedOutputStream bos = null;
        InputStream httpStream = null;
        WebResourceDescriptor resp = null;
        boolean cancelDownload = false;
        GetMethod httpMethod = new GetMethod(sURL);
        httpMethod.setFollowRedirects(true);
        // Authentication is enabled only when SystemProperties reports both proxy authentication
        // on and a non-zero proxy mode.
        httpMethod.setDoAuthentication(SystemProperties.getInstance().getProxyAuthEnabled() && SystemProperties.getInstance().getProxyMode() != 0);
        // The temp file sits next to the destination with a nanoTime suffix, so concurrent
        // downloads of the same name get distinct files. The final rename then stays inside one
        // directory, and an existing destination is left untouched until the download succeeds.
        String tmpFilePath = sLocalFileName + ".temp" + System.nanoTime();// to store file into file's parental directory
        boolean tempFileError = false;
        try
        {
            bos = new BufferedOutputStream(new FileOutputStream(tmpFilePath));
            long totalSize = 0;// byte from the previous file

            if (rafSource != null && rafSource.length() > 0)
            {
                // Copies the whole cached partial download into the temp file first. This leaves
                // the RandomAccessFile pointer at its end, which readInputStream uses as its
                // starting count and write position.
                totalSize = readInputFile(rafSource, bos);
            }

            HttpClient client = SystemProperties.getInstance().getHttpClient();
            if (cookies != null && cookies.length > 0)
            {
                // Cookies are added to the client's own HttpState, not to this request alone.
                HttpState initialState = client.getState();
                initialState.addCookies(cookies);
            }
            if (totalSize > 0)
            {
                // Asks the server to resume after the cached bytes. For example, 1000 cached bytes
                // produce "bytes=1000-".
                httpMethod.setRequestHeader("Range", "bytes=" + totalSize + "-");
            }

            int status = client.executeMethod(httpMethod);

            resp = new WebResourceDescriptor(sURL);

            long streamSize = 0;

            if (HTTPUtils.isHTTPStatusOK(status))
            {
                httpStream = httpMethod.getResponseBodyAsStream();
                Map<String, String> headerMap = getHTTPResponseHead(httpMethod.getResponseHeaders());

                fillWebResourceDescriptor(resp, headerMap);

                long length = resp.getFileLength();
                if (length > 0)
                {
                    // On a resumed request the content-length covers only the remaining bytes. For
                    // example, 1000 cached plus a content-length of 500 gives expectedFrom 1500.
                    expectedFrom = totalSize + length;
                }

                // readInputStream counts from the cache file pointer (totalSize when a cache was
                // copied), so subtracting totalSize leaves only the bytes received in this
                // response. For example, 1000 cached and 500 read gives 1500 - 1000 = 500.
                streamSize = readInputStream(httpStream, bos, rafSource, handler, expectedFrom, sURL) - totalSize;
            }
            else
            {
                // clear response
                httpStream = httpMethod.getResponseBodyAsStream();
                if (httpStream != null)
                {
                    // Drains the unwanted body in 512-byte skips until skip reports 0 bytes, so
                    // the connection is emptied before it is released.
                    long bytesSkipped = httpStream.skip(SKIPBUFFERSIZE);
                    while (bytesSkipped > 0)
                    {
                        bytesSkipped = httpStream.skip(SKIPBUFFERSIZE);
                    }
                }
                if (status == HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE)
                {
                    // A 416 answer means no further bytes are sent. The call still succeeds, and
                    // the destination receives only the cached bytes: with 1000 cached, the file
                    // and the descriptor length are both 1000.
                    streamSize = 0;
                }
                else
                {
                    // The server's reason phrase goes into the localized message when present;
                    // otherwise the generic can't-load message is used. Either way the temp file
                    // is marked for deletion.
                    String reasonPhrase = httpMethod.getStatusLine().getReasonPhrase();
                    if (reasonPhrase != null && reasonPhrase.length() > 0)
                    {
                        tempFileError = true;
                        throwCantDownloadFile(sURL, null, LocaleMessageManager.getInstance().getMessage("$err.CantLoadURLReasonLine",
                                new String[] { sURL, reasonPhrase }));
                    }
                    else
                    {
                        tempFileError = true;
                        throwCantDownloadFile(sURL, null);
                    }
                }
            }

            // Overrides the header-derived length with the bytes actually written, cached part
            // included.
            resp.setFileLength(totalSize + streamSize);
            return resp;
        }
        catch (MalformedURLException muex)
        {
            tempFileError = true;
            throwCantDownloadFile(sURL, muex);
        }
        catch (FileNotFoundException fnfex)
        {
            tempFileError = true;
            throwCantDownloadFile(sURL, fnfex);
        }
        catch (IOException ioex)
        {
            tempFileError = true;
            throwCantDownloadFile(sURL, ioex);
        }
        catch (ExceptionInterrupt eirex)
        {
            // Aborts the transfer so the connection is not read further. cancelDownload is set
            // only for resumable calls, so that the finally block keeps the partial cache for a
            // later resume.
            httpMethod.abort();
            tempFileError = true;
            cancelDownload = resumable;
            throw eirex;
        }
        finally
        {
            // Runs on success, failure and interruption: release the connection, close all
            // streams, then finalize or delete the temp file.
            httpMethod.releaseConnection();
            // Close all streams
            closeStream(httpStream, bos, rafSource);
            // The cache file is removed after success and after ordinary failures. Only an
            // interrupted resumable download keeps it, with the bytes appended during this call.
            if (rafSource != null && !cancelDownload)
            {
                // Delete uncomplete temp file
                FileHelper.fileDelete(CacheManager.getInstance().getCachePath() + "uncomplete" + File.separatorChar + FileHelper.md5FromString(sURL));
            }
            // On success the temp file replaces the destination: any existing destination is
            // deleted first, then the temp file is renamed to the destination name.
            if (!tempFileError)
            {
                // rename temp file
                File finalFile = new File(sLocalFileName);
                File tempFile = new File(tmpFilePath);
                if (tempFile != null && tempFile.exists())
                {
                    if (finalFile != null && finalFile.exists())
                    {
                        finalFile.delete();
                    }
                    tempFile.renameTo(finalFile);
                }
            }
            else
            {
                FileHelper.fileDelete(tmpFilePath);
            }
        }
        // Each catch block ends in a call that throws, so control arrives here only if those calls
        // return.
        return null;
    }

    /**
     * Read all the stream in the source file before download the file.
     * 
     * @param rafSource
     * @param bos
     * @return
     * @throws IOException
     */
    private static long readInputFile(RandomAccessFile rafSource, OutputStream bos) throws IOException
    {
        // Reads from the current file pointer until end of file. A freshly opened file starts at
        // 0, so the whole cache is copied.
        byte[] byte_array = new byte[BUFFERSIZE];
        int k = 0;
        long totalSize = 0;

        while ((k = rafSource.read(byte_array)) != -1)
        {
            bos.write(byte_array, 0, k);
            totalSize += k;
        }
        // The count equals the number of cached bytes and becomes the Range offset in
        // downloadHTTP.
        return totalSize;
    }

    /**
     * Read all the stream of the httpStream. Write to the bos and
     * rafSource if it exists.
     * 
     * @param httpStream
     * @param bos
     * @param rafSource
     * @param handler
     * @param expectedFrom
     * @param sURL
     * @return
     * @throws IOException
     * @throws ExceptionInterrupt
     */
    private static long readInputStream(InputStream httpStream, OutputStream bos, RandomAccessFile rafSource, ProgressIndicator handler,
            long expectedFrom, String sURL) throws IOException, ExceptionInterrupt
    {
        byte[] byte_array = new byte[BUFFERSIZE];
        int k = 0;
        long streamSize = 0;
        if (rafSource != null)
        {
            // Starting from the file pointer makes the count, and every percentage, include the
            // bytes already restored from the cache.
            streamSize = rafSource.getFilePointer();
        }

        while ((k = httpStream.read(byte_array)) != -1)
        {
            bos.write(byte_array, 0, k);
            if (rafSource != null)
            {
                // New bytes are appended to the cache as they arrive, so an interrupted download
                // can later resume from the larger cached prefix.
                rafSource.write(byte_array, 0, k);
            }
            streamSize += k;
            if (handler != null)
            {
                if (expectedFrom > 0)
                {
                    // For example, 4096 bytes of an expected 16384 gives (long)(100 * 0.25) = 25.
                    // Values below 1% truncate to 0.
                    long percent = (long) (PERCENT * ((double) streamSize / expectedFrom));
                    if (percent == 0)
                    {
                        // The third progress argument is 1 when a percentage is passed and 2 when
                        // a raw byte count is passed. A 0% value falls back to the byte count, so
                        // early chunks still show movement.
                        handler.progress(256, streamSize, 2);
                    }
                    else
                    {
                        handler.progress(256, percent, 1);
                    }
                }
                else
                {
                    handler.progress(256, streamSize, 2);
                }
                // Interruption is polled after every chunk, and only when a handler exists. The
                // resulting ExceptionInterrupt propagates to downloadHTTP's interrupt handler.
                if (handler.isInterrupted())
                {
                    throwInterruptDownloadFile(sURL);
                }
            }
        }
        return streamSize;
    }

    /**
     * Register an interruption message and throw an ExceptionInterrupt.
     * 
     * @param sURL
     * @throws ExceptionInterrupt
     */
    public static void throwInterruptDownloadFile(String sURL) throws ExceptionInterrupt
    {
        // The message is pushed onto the shared MessageStack before throwing, so the record
        // remains even if a caller swallows the exception.
        String sMessage = LocaleMessageManager.getInstance().getMessage("$err.DownloadInterrupt", new String[] { sURL });
        MessageInfo info = new MessageInfo(2, "ERR-DD-INT001", "$err.UserInterrupt", sMessage);
        MessageStack.getInstance().addMessage(info);
        ExceptionInterrupt ex = new ExceptionInterrupt();
        ex.setMessageInfo(info);
        ex.fillInStackTrace();
        throw ex;
    }

    public static void throwCantDownloadFile(String sURL, Exception origException) throws ExceptionCantDownloadFile
    {
        // Supplies the generic localized can't-load message that names the URL, then delegates to
        // the three-argument form.
        throwCantDownloadFile(sURL, origException, LocaleMessageManager.getInstance().getMessage("$err.CantLoadURL", new String[] { sURL }));
    }

    public static void throwCantDownloadFile(String sURL, Exception origException, String sMessage) throws ExceptionCantDownloadFile
    {
        // Every download failure uses the same code and key; only sMessage differs between
        // callers.
        MessageInfo info = new MessageInfo(2, "ERR-DD-URL002", "$err.URLLoadingError", sMessage);
        MessageStack.getInstance().addMessage(info);
        ExceptionCantDownloadFile ex = new ExceptionCantDownloadFile();
        ex.setMessageInfo(info);
        if (origException != null)
        {
            // When a cause exists, its text plus the URL is logged and the cause is chained, so
            // callers can still reach the underlying exception.
            MessageStack.getInstance().addText(origException.getMessage() + " : " + sURL);
            ex.initCause(origException);
        }
        ex.fillInStackTrace();
        throw ex;
    }

    /**
     * Any of the arguments may be null. Close errors are logged rather than thrown, so calling
     * this from a finally block does not replace an exception already in flight.
     */
    private static void closeStream(InputStream httpStream, OutputStream bos, RandomAccessFile rafSource)
    {
        try
        {
            if (httpStream != null)
            {
                httpStream.close();
            }
            if (bos != null)
            {
                bos.close();
            }
            if (rafSource != null)
            {
                rafSource.close();
            }
        }
        catch (IOException e1)
        {
            MessageStack.getInstance().addText("DownloadFileFromURL:325 Error while closing stream");
        }
    }

    /**
     * Download a file over http.
     * 
     * @param sURL : String
     * @return byte[]
     * @exception ExceptionCantDownloadFile:
     */
    public static byte[] download(String sURL) throws ExceptionCantDownloadFile
    {
        try
        {
            // With no progress bar, the interruption check in the two-argument form never runs;
            // the catch only maps a declared ExceptionInterrupt to a null result.
            return download(sURL, null);
        }
        catch (ExceptionInterrupt ex)
        {
            return null;
        }
    }

    /**
     * Download a file over http.
     * 
     * @param sURL : String
     * @param progressBar
     * @return byte[]
     * @exception ExceptionCantDownloadFile:
     * @exception ExceptionInterrupt:
     */
    public static byte[] download(String sURL, ProgressIndicator progressBar) throws ExceptionCantDownloadFile, ExceptionInterrupt
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] byte_array = new byte[BUFFERSIZE];
        int k = 0;
        InputStream httpStream = null;

        try
        {

            // regarder si on peut faire un resume de telechargement comme pour
            // les GetMethode
            URL url = new URL(HTTPUtils.encodeURLSpaces(sURL));
            // Uses a plain java.net URLConnection on the space-encoded URL instead of the shared
            // HttpClient, and never sends a Range header, so it always fetches from the start.
            URLConnection u2 = url.openConnection();
            httpStream = u2.getInputStream();
            long streamSize = 0;
            // getContentLength returns -1 when the length is unknown, which switches progress to
            // raw byte counts below.
            int contentLength = u2.getContentLength();

            // The loop stops on end of stream (-1) and also on a read that returns 0 bytes.
            while ((k = httpStream.read(byte_array)) > 0)
            {
                streamSize += k;
                bos.write(byte_array, 0, k);
                if (progressBar != null)
                {
                    if (contentLength > 0)
                    {
                        // For example, 8192 of 32768 bytes reports 25 with mode 1.
                        progressBar.progress(256, (long) (100.0 * ((double) streamSize / contentLength)), 1);
                    }
                    else
                    {
                        progressBar.progress(256, streamSize, 2);
                    }
                    if (progressBar.isInterrupted())
                    {
                        throwInterruptDownloadFile(sURL);
                    }
                }
            }
        }
        catch (MalformedURLException muex)
        {
            // MalformedURLException is a subclass of IOException, so its catch has to come first
            // to be reached.
            throwCantDownloadFile(sURL, muex);
        }
        // catch IOException
        catch (IOException ioex)
        {
            throwCantDownloadFile(sURL, ioex);
        }

        finally
        {
            closeStream(httpStream, null, null);
        }
        // On success returns every byte read. After a failure the throw above leaves before this
        // line runs.
        return bos.toByteArray();
    }

    /**
     * Open the cached partial download file of the given url.
     */
    private static RandomAccessFile getUncompleteDownloadFile(String sURL)
    {
        // The cache path is the cache root plus "uncomplete" and the MD5 of the URL, so each URL
        // maps to one stable file. downloadHTTP and removeUncompleteDownloadFile rebuild the same
        // path.
        String uncompleteDirPath = CacheManager.getInstance().getCachePath() + "uncomplete";
        FileHelper.checkAndCreate(uncompleteDirPath);
        String uncompleteFilePath = uncompleteDirPath + File.separatorChar + FileHelper.md5FromString(sURL);
        RandomAccessFile raf = null;
        try
        {
            raf = new RandomAccessFile(uncompleteFilePath, "rw");
        }
        catch (FileNotFoundException fnfex)
        {
            MessageStack.getInstance().addException(fnfex);
            // A null result makes downloadHTTP continue as a non-resumable download instead of
            // failing.
            return null;
        }

        return raf;
    }

    /**
     * @param sURL
     */
    public static void removeUncompleteDownloadFile(String sURL)
    {
        String uncompleteDirPath = CacheManager.getInstance().getCachePath() + "uncomplete";
        // The directory is created if absent even though this method only deletes.
        FileHelper.checkAndCreate(uncompleteDirPath);
        String uncompleteFilePath = uncompleteDirPath + File.separatorChar + FileHelper.md5FromString(sURL);
        File fd = new File(uncompleteFilePath);
        // deleteOnExit defers removal until the JVM exits; the file remains usable until then.
        fd.deleteOnExit();
    }

    /**
     * Obtain a date from a http head.
     * 
     * @param headers a map of headers from an http connection.
     * @param sHeaderName the name of the header.
     * @return A date parsed from a http head.
     */
    public static Date getResponseDateHeader(Map<String, String> headers, String sHeaderName)
    {
        // Keys must be lower case to match maps built by getHTTPResponseHead.
        String sWhen = headers.get(sHeaderName);
        Date result = null;
        if (sWhen == null)
        {
            return null;
        }
        try
        {
            // DateUtil.parseDate accepts the standard HTTP date formats. Any unparseable value is
            // logged and yields null, the same as a missing header.
            result = DateUtil.parseDate(sWhen);
        }
        catch (DateParseException e)
        {
            MessageStack.getInstance().addText(e.getMessage() + " : " + sWhen);
            result = null;
        }
        return result;
    }

    private static void fillWebResourceDescriptor(WebResourceDescriptor resp, Map<String, String> headerMap)
    {
        Date whenDate = null;
        Date dateExpires = null;
        long nFileLength = 0;
        String sContentType = null;
        long nResponseDate = -1;
        long nExpires = -1;

        // A missing or unparseable Date header falls back to the local current time, so the
        // descriptor's date is always set.
        whenDate = getResponseDateHeader(headerMap, HTTPDATEHEADER);
        if (whenDate != null)
        {
            nResponseDate = whenDate.getTime();
        }
        else
        {
            // on considere l'heure actuelle comme heure de date
            nResponseDate = new Date().getTime();
        }

        dateExpires = getResponseDateHeader(headerMap, HTTPEXPIRESHEADER);
        // Expires stays -1 when the header is missing or unparseable.
        if (dateExpires != null)
        {
            nExpires = dateExpires.getTime();
        }
        int nErrorNumber = 0;
        try
        {
            // A missing header makes get return null, and Integer.parseInt(null) throws
            // NumberFormatException, so both missing and non-numeric values give 0. Values above
            // Integer.MAX_VALUE also give 0.
            nFileLength = Integer.parseInt(headerMap.get("content-length"));
        }
        catch (NumberFormatException nfe)
        {
            nFileLength = 0;
        }
        sContentType = headerMap.get("content-type");
        String sContentDisposition = headerMap.get("content-disposition");
        resp.setDate(nResponseDate);
        resp.setExpires(nExpires);
        resp.setFileLength(nFileLength);
        resp.setContentType(sContentType);
        resp.setContentDisposition(sContentDisposition);
    }

    /**
     * Obtain a resource descriptor from the http response head.
     * 
     * @param url : the resource to check
     * @return A descriptor filled from the http response header, or null.
     */

    public static WebResourceDescriptor getWebResourceDescriptor(String url)
    {
        // Issues a separate HEAD request, so the descriptor reflects the server's current headers,
        // not a previous GET.
        Map<String, String> httpResponseHead = getHTTPResponseHead(url);
        if (httpResponseHead != null)
        {
            // Returns null when the HEAD request fails, throws, or answers with a non-OK status.
            WebResourceDescriptor result = new WebResourceDescriptor(url);
            fillWebResourceDescriptor(result, httpResponseHead);
            return result;
        }
        return null;
    }

    /**
     * Obtain the header status from the response http.
     * 
     * @param url : the resource to check
     * @return A http response header.
     */
    public static Map<String, String> getHTTPResponseHead(String url)
    {
        HttpClient client = SystemProperties.getInstance().getHttpClient();
        // Redirects are followed, so the headers come from the final target.
        HeadMethod httpMethod = new HeadMethod(url);
        httpMethod.setFollowRedirects(true);
        try
        {
            client.executeMethod(httpMethod);
            Header[] headers = httpMethod.getResponseHeaders();
            if (headers == null)
            {
                return null;
            }
            // A non-OK status falls through to null, just like an exception, so callers cannot
            // tell the two apart.
            if (HTTPUtils.isHTTPStatusOK(httpMethod.getStatusCode()))
            {
                return getHTTPResponseHead(headers);
            }
        }
        catch (HttpException e)
        {
            MessageStack.getInstance().addException(e);
        }
        catch (IOException e)
        {
            MessageStack.getInstance().addException(e);
        }
        finally
        {
            // The connection is released on every path, including the early returns inside try.
            httpMethod.releaseConnection();
        }

        return null;
    }

    private static Map<String, String> getHTTPResponseHead(Header[] headers)
    {

        Map<String, String> result = null;
        if (headers == null)
        {
            return null;
        }
        result = new HashMap<String, String>();
        for (int i = 0; i < headers.length; i++)
        {
            // Names are lower-cased so lookups ignore case. When a name repeats, the last value
            // overwrites earlier ones.
            result.put(headers[i].getName().toLowerCase(), headers[i].getValue());
        }
        return result;
    }

    /**
     * Post a list of name / value and map it to a byte array.
     * 
     * @param sUrl
     * @param parameters
     * @param sContentType
     * @param progressBar
     * @return
     * @throws ExceptionCantDownloadFile
     * @throws ExceptionInterrupt
     */
    public static byte[] postForm(String sUrl, HashMap<String, String> parameters, String sContentType, ProgressIndicator progressBar)
            throws ExceptionCantDownloadFile, ExceptionInterrupt
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] byte_array = new byte[BUFFERSIZE];
        int k = 0;
        InputStream httpStream = null;
        PostMethod httpMethod = new PostMethod(sUrl);
        // The array is sized to the map, and the pairs follow HashMap iteration order, which is
        // unspecified.
        NameValuePair[] data = new NameValuePair[parameters.size()];
        int i = 0;
        for (String key : parameters.keySet())
        {
            data[i++] = new NameValuePair(key, parameters.get(key));
        }
        if (sContentType != null)
        {
            httpMethod.setRequestHeader("Content-Type", sContentType);
        }
        // Applies the COMPATIBILITY cookie policy to this request only.
        httpMethod.getParams().setCookiePolicy(CookiePolicy.COMPATIBILITY);
        httpMethod.setRequestBody(data);
        try
        {
            int status = SystemProperties.getInstance().getHttpClient().executeMethod(httpMethod);
            long streamSize = 0;
            if (HTTPUtils.isHTTPStatusOK(status))
            {
                // Interruption is checked once, after the server has answered and before the body
                // is read; reading the body itself is not interruptible.
                if (progressBar != null && progressBar.isInterrupted())
                {
                    throwInterruptDownloadFile(sUrl);
                }
                httpStream = httpMethod.getResponseBodyAsStream();

                // Unlike the download loops, this one continues on a 0-byte read and stops only at
                // -1.
                while ((k = httpStream.read(byte_array)) >= 0)
                {
                    streamSize += k;
                    bos.write(byte_array, 0, k);
                }
            }
            else if (status == HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE)
            {
                // A 416 status yields an empty array instead of an exception.
                streamSize = 0;
            }
            else
            {
                String reasonPhrase = httpMethod.getStatusLine().getReasonPhrase();
                if (reasonPhrase != null && reasonPhrase.length() > 0)
                {
                    // Other non-OK statuses throw with the reason phrase when the server sent one.
                    throwCantDownloadFile(sUrl, null,
                            LocaleMessageManager.getInstance().getMessage("$err.CantLoadURLReasonLine", new String[] { sUrl, reasonPhrase }));
                }
                else
                {
                    throwCantDownloadFile(sUrl, null);
                }
            }
        }
        catch (MalformedURLException muex)
        {
            throwCantDownloadFile(sUrl, muex);
        }
        // catch IOException
        catch (IOException ioex)
        {
            throwCantDownloadFile(sUrl, ioex);
        }
        finally
        {
            try
            {
                if (httpStream != null)
                {
                    httpStream.close();
                }
            }
            catch (IOException e)
            {
                MessageStack.getInstance().addText("postForm: Error while closing stream");
            }
            // Releasing the connection after closing the stream returns it to the client whether
            // the post succeeded or not.
            httpMethod.releaseConnection();
        }
        return bos.toByteArray();
    }

    /**
     * Post a list of parameters and fileToUpload.
     * 
     * @param sUrl
     * @param parameters
     * @param sContentType
     * @param fileName
     * @param fileToUpload
     * @param progressBar
     * @return
     * @throws ExceptionCantDownloadFile
     * @throws ExceptionInterrupt
     */
    public static byte[] uploadFile(String sUrl, HashMap<String, String> parameters, String sContentType, String fileName, File fileToUpload,
            ProgressIndicator progressBar) throws ExceptionCantDownloadFile, ExceptionInterrupt
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] byte_array = new byte[BUFFERSIZE];
        int k = 0;
        InputStream httpStream = null;
        PostMethod httpMethod = new PostMethod(sUrl);
        // One extra slot is reserved after the parameters for the file part, which fills the last
        // index.
        Part[] data = new Part[parameters.size() + 1];
        int i = 0;
        for (String key : parameters.keySet())
        {
            data[i++] = new StringPart(key, parameters.get(key));
        }
        if (sContentType != null)
        {
            httpMethod.setRequestHeader("Content-Type", sContentType);
        }
        httpMethod.getParams().setCookiePolicy(CookiePolicy.COMPATIBILITY);
        try
        {
            // The FilePart is created inside try, so an unreadable file surfaces as
            // FileNotFoundException, is caught as an IOException, and becomes
            // ExceptionCantDownloadFile.
            data[parameters.size()] = new FilePart(fileName, fileToUpload);
            // The multipart entity is built from this method's params, so the COMPATIBILITY cookie
            // policy set above is already in place.
            httpMethod.setRequestEntity(new MultipartRequestEntity(data, httpMethod.getParams()));
            int status = SystemProperties.getInstance().getHttpClient().executeMethod(httpMethod);
            long streamSize = 0;
            if (HTTPUtils.isHTTPStatusOK(status))
            {
                // As in postForm, interruption is polled only once, after the upload has
                // completed.
                if (progressBar != null && progressBar.isInterrupted())
                {
                    throwInterruptDownloadFile(sUrl);
                }
                httpStream = httpMethod.getResponseBodyAsStream();

                while ((k = httpStream.read(byte_array)) >= 0)
                {
                    streamSize += k;
                    bos.write(byte_array, 0, k);
                }
            }
            else if (status == HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE)
            {
                // A 416 status yields an empty array, matching postForm.
                streamSize = 0;
            }
            else
            {
                String reasonPhrase = httpMethod.getStatusLine().getReasonPhrase();
                if (reasonPhrase != null && reasonPhrase.length() > 0)
                {
                    throwCantDownloadFile(sUrl, null,
                            LocaleMessageManager.getInstance().getMessage("$err.CantLoadURLReasonLine", new String[] { sUrl, reasonPhrase }));
                }
                else
                {
                    throwCantDownloadFile(sUrl, null);
                }
            }
        }
        catch (MalformedURLException muex)
        {
            throwCantDownloadFile(sUrl, muex);
        }
        // catch IOException
        catch (IOException ioex)
        {
            throwCantDownloadFile(sUrl, ioex);
        }
        finally
        {
            try
            {
                if (httpStream != null)
                {
                    httpStream.close();
                }
            }
            catch (IOException e)
            {
                MessageStack.getInstance().addText("uploadFile: Error while closing stream");
            }
            // The connection is released on every path, after the response stream is closed.
            httpMethod.releaseConnection();
        }
        return bos.toByteArray();
    }
}
