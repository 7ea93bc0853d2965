package com.galretia.utils;

import com.galretia.exceptions.ExceptionCantDownloadFile;
import com.galretia.exceptions.ExceptionInterrupt;
import com.galretia.interfaces.ProgressIndicator;
import com.galretia.persistentmodel.medias.CdInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Vector;

/**
 * CDDB (FreeDB protocol) client over HTTP: "cddb query" finds the category of the CD from its
 * table of contents, then "cddb read" gets its entry and fills the CdInfo.<br>
 * Requests are GET &lt;server&gt;?cmd=...&amp;hello=...&amp;proto=6; the server address is the
 * UIProperties key "cddbServer" (URL of cddb.cgi).
 */
public class CddbFreeDB {

    /** UIProperties key holding the URL of the CDDB server script (cddb.cgi) */
    public static final String SERVERKEY = "cddbServer";

    /** CDDB code: exact match found */
    public static final int FOUND_EXACT = 200;

    /** CDDB code: entry follows (read), or several exact matches follow (query) */
    public static final int ENTRY_FOLLOWS = 210;

    /** CDDB code: inexact matches follow */
    public static final int INEXACT_FOLLOW = 211;

    /** returned when the server cannot be asked */
    public static final int NO_ANSWER = -1;

    /** CDDB protocol level: 6 = UTF-8 answers */
    private static final String PROTOLEVEL = "6";

    /** client identification sent with every command */
    private static final String HELLO = "anonymous localhost galretia 1.0";

    /** the CD described */
    private final CdInfo cdInfo;

    /** category of the CD found by the query */
    private String category;

    /** disc id of the entry found by the query */
    private String discId;

    /**
     * @param cdInfo the CD to look up, filled by doCddbFreeDB
     */
    public CddbFreeDB(CdInfo cdInfo) {
        this.cdInfo = cdInfo;
        this.discId = cdInfo.getDiscId();
    }

    /**
     * Looks the CD up by its table of contents ("cddb query") and remembers its category.
     * Among several exact matches the first one is taken.
     * @param pi progress of the job, tells an interruption (may be null)
     * @return 200 when an exact match was found, else the CDDB code (211 inexact, 202 no match...),
     *         -1 when the server could not be asked
     * @throws ExceptionInterrupt the job was interrupted
     */
    public int categorySearch(ProgressIndicator pi) throws ExceptionInterrupt {
        StringBuilder cmd = new StringBuilder("cddb query ");
        cmd.append(cdInfo.getDiscId()).append(' ').append(cdInfo.getTrackCount());
        int[] offsets = cdInfo.getTrackOffsets();
        for (int i = 0; i < offsets.length; i++)
            cmd.append(' ').append(offsets[i]);
        cmd.append(' ').append(cdInfo.getDiscLength());

        Vector<String> lines = send(cmd.toString(), pi);
        int code = getCode(lines);
        if (code == FOUND_EXACT) {
            // "200 categ discid dtitle"
            String[] fields = lines.get(0).split(" ", 4);
            if (fields.length >= 3) {
                category = fields[1];
                discId = fields[2];
            }
        } else if ((code == ENTRY_FOLLOWS || code == INEXACT_FOLLOW) && lines.size() > 1) {
            // list of "categ discid dtitle" lines
            String[] fields = lines.get(1).split(" ", 3);
            if (fields.length >= 2) {
                category = fields[0];
                discId = fields[1];
                if (code == ENTRY_FOLLOWS)
                    code = FOUND_EXACT;
            }
        }
        return code;
    }

    /**
     * Reads the entry found by categorySearch ("cddb read") and fills the CdInfo: album artist and
     * name (DTITLE "artist / album"), year, genre, track names, and one artist per track for
     * compilations (TTITLEn "artist / title").
     * @param pi progress of the job, tells an interruption (may be null)
     * @return 210 when the entry was read, else the CDDB code, -1 when the server could not be asked
     * @throws ExceptionInterrupt the job was interrupted
     */
    public int doCddbFreeDB(ProgressIndicator pi) throws ExceptionInterrupt {
        if (category == null)
            return NO_ANSWER;
        Vector<String> lines = send("cddb read " + category + " " + discId, pi);
        int code = getCode(lines);
        if (code == ENTRY_FOLLOWS)
            fillCdInfo(lines);
        return code;
    }

    /**
     * @return the category found by categorySearch, null if none
     */
    public String getCategory() {
        return category;
    }

    /**
     * Fills the CdInfo from the lines of an xmcd entry.
     */
    private void fillCdInfo(Vector<String> lines) {
        int count = cdInfo.getTrackCount();
        String dtitle = "";
        String dyear = "";
        String dgenre = "";
        String[] ttitles = new String[count];
        for (int i = 0; i < count; i++)
            ttitles[i] = "";

        for (int i = 1; i < lines.size(); i++) {
            String line = lines.get(i);
            int equal = line.indexOf('=');
            if (line.startsWith("#") || equal < 0)
                continue;
            String key = line.substring(0, equal).trim();
            String value = unescape(line.substring(equal + 1));
            // long values are split over several lines with the same key
            if (key.equals("DTITLE")) {
                dtitle += value;
            } else if (key.equals("DYEAR")) {
                dyear += value;
            } else if (key.equals("DGENRE")) {
                dgenre += value;
            } else if (key.startsWith("TTITLE")) {
                try {
                    int track = Integer.parseInt(key.substring("TTITLE".length()));
                    if (track >= 0 && track < count)
                        ttitles[track] += value;
                } catch (NumberFormatException e) {
                    // not a track title
                }
            }
        }

        String artist = dtitle.trim();
        String album = dtitle.trim();
        int sep = dtitle.indexOf(" / ");
        if (sep >= 0) {
            artist = dtitle.substring(0, sep).trim();
            album = dtitle.substring(sep + 3).trim();
        }

        // compilation: track titles are "artist / title"
        boolean various = artist.toLowerCase().startsWith("various");
        for (int i = 0; i < count && !various; i++)
            various = ttitles[i].indexOf(" / ") >= 0;

        String[] names = new String[count];
        String[] artists = various ? new String[count] : new String[] { artist };
        for (int i = 0; i < count; i++) {
            int tsep = ttitles[i].indexOf(" / ");
            if (various && tsep >= 0) {
                artists[i] = ttitles[i].substring(0, tsep).trim();
                names[i] = ttitles[i].substring(tsep + 3).trim();
            } else {
                if (various)
                    artists[i] = artist;
                names[i] = ttitles[i].trim();
            }
        }

        cdInfo.setAlbumArtist(artist);
        cdInfo.setAlbumName(album);
        cdInfo.setArtistNames(artists);
        cdInfo.setTrackNames(names);
        cdInfo.setAlbumGenre(dgenre.trim().length() > 0 ? dgenre.trim() : category);
        if (dyear.trim().length() > 0)
            cdInfo.setAlbumYear(dyear.trim());
    }

    /**
     * Sends a command to the CDDB server.
     * @param command the CDDB command, e.g. "cddb read rock 8a0a7a0b"
     * @param pi progress of the job (may be null)
     * @return the lines of the answer (without the terminating "."), null if the server could not be asked
     * @throws ExceptionInterrupt the job was interrupted
     */
    private Vector<String> send(String command, ProgressIndicator pi) throws ExceptionInterrupt {
        checkInterrupted(pi);
        String server = UIProperties.getInstance().getValue(SERVERKEY);
        if (server == null || server.length() == 0) {
            MessageStack.getInstance().addText("CddbFreeDB: no CDDB server set (UIProperties " + SERVERKEY + ")");
            return null;
        }
        byte[] answer;
        try {
            String url = server + (server.indexOf('?') < 0 ? "?" : "&") + "cmd=" + encode(command) + "&hello="
                    + encode(HELLO) + "&proto=" + PROTOLEVEL;
            answer = DownloadFileFromURL.download(url, pi);
            checkInterrupted(pi);
        } catch (ExceptionCantDownloadFile e) {
            MessageStack.getInstance().addException(e);
            return null;
        }
        if (answer == null)
            return null;

        String text;
        try {
            text = new String(answer, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            text = new String(answer);
        }
        Vector<String> lines = new Vector<String>();
        String[] split = text.split("\r?\n");
        for (int i = 0; i < split.length; i++) {
            if (split[i].equals("."))
                break;
            lines.add(split[i]);
        }
        return lines;
    }

    /**
     * @return the CDDB code starting the first line, -1 if none
     */
    private static int getCode(Vector<String> lines) {
        if (lines == null || lines.isEmpty() || lines.get(0).length() < 3)
            return NO_ANSWER;
        try {
            return Integer.parseInt(lines.get(0).substring(0, 3));
        } catch (NumberFormatException e) {
            return NO_ANSWER;
        }
    }

    private static void checkInterrupted(ProgressIndicator pi) throws ExceptionInterrupt {
        if (pi != null && pi.isInterrupted()) {
            ExceptionInterrupt ex = new ExceptionInterrupt();
            ex.setMessageInfo(new MessageInfo(0, "ERR-DD-INT001", "$err.UserInterrupt"));
            throw ex;
        }
    }

    /**
     * @return the xmcd value with its escapes (\n, \t, \\) decoded
     */
    private static String unescape(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' && i + 1 < value.length()) {
                char next = value.charAt(++i);
                if (next == 'n')
                    sb.append('\n');
                else if (next == 't')
                    sb.append('\t');
                else
                    sb.append(next);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }
}
