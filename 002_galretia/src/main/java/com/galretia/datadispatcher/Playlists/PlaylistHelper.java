package com.galretia.datadispatcher.Playlists;

import com.galretia.basetype.PlayList;
import com.galretia.basetype.PlayListTrack;
import com.galretia.interfaces.IDeviceInstance;
import com.galretia.persistentmodel.medias.MediaReference;
import com.galretia.utils.FileHelper;
import com.galretia.utils.MessageStack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Vector;

/**
 * Writes the playlist files the synchronisation plug-ins copy onto a device.
 * The format comes from the transport parameter &lt;TRANSPORT&gt;.PlaylistFormat:
 * "m3u" (ISO-8859-1), "m3u8" (UTF-8), "pls" or "wpl". The playlist lists the
 * tracks already on the device (PlayListTrack.getPathOnDevice()), with paths
 * relative to the playlist folder &lt;data dir&gt;&lt;TRANSPORT&gt;.PlaylistPath.
 */
public final class PlaylistHelper {

    public static final String M3U = "m3u";
    public static final String M3U8 = "m3u8";
    public static final String PLS = "pls";
    public static final String WPL = "wpl";

    private static final String NEWLINE = "\r\n";

    private PlaylistHelper() {
    }

    /**
     * Build the name of the playlist file of a playlist.
     * 
     * @param format playlist format (file extension)
     * @param title title of the playlist
     * @return the file name, with its extension
     */
    public static String getPlaylistName(String format, String title) {
        String name = title == null ? "" : title.trim();
        StringBuffer cleaned = new StringBuffer();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            cleaned.append(FileHelper.isCharAllowedInFilename(c) && c != '/' && c != '\\' ? c : '_');
        }
        if (cleaned.length() == 0) {
            cleaned.append("playlist");
        }
        return cleaned.toString() + "." + format.trim().toLowerCase();
    }

    /**
     * Write the playlist file in a temporary folder, ready to be copied to the
     * device.
     * 
     * @param format playlist format
     * @param playlistPath folder of the playlists on the device, relative to its data folder
     * @param tempDir the temporary folder to write into
     * @param device the target device
     * @param playList the playlist
     * @return the path of the written file, or null if the format is unknown or the file can not be written
     */
    public static String generatePlaylistFile(String format, String playlistPath, String tempDir,
            IDeviceInstance device, PlayList playList) {
        if (format == null || playList == null || tempDir == null) {
            return null;
        }
        String fmt = format.trim().toLowerCase();
        if (!fmt.equals(M3U) && !fmt.equals(M3U8) && !fmt.equals(PLS) && !fmt.equals(WPL)) {
            MessageStack.getInstance().addText("PlaylistHelper: unsupported playlist format " + format);
            return null;
        }

        String playlistFolder = getDataDir(device) + FileHelper.ensureLastFSEP(playlistPath == null ? "" : playlistPath);
        char separator = fmt.equals(WPL) ? '\\' : '/';

        // the entries, relative to the playlist folder
        Vector<String> paths = new Vector<String>();
        Vector<MediaReference> medias = new Vector<MediaReference>();
        for (PlayListTrack track : playList.getTracks()) {
            if (track != null && track.getPathOnDevice() != null) {
                paths.add(getRelativePath(playlistFolder, track.getPathOnDevice(), separator));
                medias.add(track.getMediaReference());
            }
        }

        String filePath = FileHelper.ensureLastFSEP(tempDir) + getPlaylistName(fmt, playList.getName());
        Writer out = null;
        try {
            out = new OutputStreamWriter(new FileOutputStream(filePath), fmt.equals(M3U) ? "ISO-8859-1" : "UTF-8");
            if (fmt.equals(M3U) || fmt.equals(M3U8)) {
                writeM3U(out, paths, medias);
            } else if (fmt.equals(PLS)) {
                writePLS(out, paths, medias);
            } else {
                writeWPL(out, playList.getName(), paths);
            }
            out.flush();
        } catch (IOException e) {
            MessageStack.getInstance().addException(e);
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    MessageStack.getInstance().addException(e);
                }
            }
        }
        return filePath;
    }

    private static void writeM3U(Writer out, Vector<String> paths, Vector<MediaReference> medias) throws IOException {
        out.write("#EXTM3U" + NEWLINE);
        for (int i = 0; i < paths.size(); i++) {
            out.write("#EXTINF:-1," + getDisplayName(medias.get(i), paths.get(i)) + NEWLINE);
            out.write(paths.get(i) + NEWLINE);
        }
    }

    private static void writePLS(Writer out, Vector<String> paths, Vector<MediaReference> medias) throws IOException {
        out.write("[playlist]" + NEWLINE);
        for (int i = 0; i < paths.size(); i++) {
            int n = i + 1;
            out.write("File" + n + "=" + paths.get(i) + NEWLINE);
            out.write("Title" + n + "=" + getDisplayName(medias.get(i), paths.get(i)) + NEWLINE);
            out.write("Length" + n + "=-1" + NEWLINE);
        }
        out.write("NumberOfEntries=" + paths.size() + NEWLINE);
        out.write("Version=2" + NEWLINE);
    }

    private static void writeWPL(Writer out, String title, Vector<String> paths) throws IOException {
        out.write("<?wpl version=\"1.0\"?>" + NEWLINE);
        out.write("<smil>" + NEWLINE);
        out.write("  <head>" + NEWLINE);
        out.write("    <title>" + escapeXml(title) + "</title>" + NEWLINE);
        out.write("  </head>" + NEWLINE);
        out.write("  <body>" + NEWLINE);
        out.write("    <seq>" + NEWLINE);
        for (int i = 0; i < paths.size(); i++) {
            out.write("      <media src=\"" + escapeXml(paths.get(i)) + "\"/>" + NEWLINE);
        }
        out.write("    </seq>" + NEWLINE);
        out.write("  </body>" + NEWLINE);
        out.write("</smil>" + NEWLINE);
    }

    /**
     * "Artist - Title" of a track, or its file name without tags.
     */
    private static String getDisplayName(MediaReference media, String path) {
        String title = media == null ? null : media.getTitle();
        String artist = media == null ? null : media.getArtist();
        if (title == null || title.length() == 0) {
            title = path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
        }
        if (artist != null && artist.length() > 0) {
            return artist + " - " + title;
        }
        return title;
    }

    /**
     * Path of a file relative to a folder, "../" going up as needed.
     */
    private static String getRelativePath(String folder, String file, char separator) {
        String[] from = splitPath(new File(folder).getAbsolutePath());
        String[] to = splitPath(new File(file).getAbsolutePath());
        int common = 0;
        while (common < from.length && common < to.length - 1 && from[common].equals(to[common])) {
            common++;
        }
        StringBuffer result = new StringBuffer();
        for (int i = common; i < from.length; i++) {
            result.append("..").append(separator);
        }
        for (int i = common; i < to.length; i++) {
            result.append(to[i]);
            if (i < to.length - 1) {
                result.append(separator);
            }
        }
        return result.toString();
    }

    private static String[] splitPath(String path) {
        Vector<String> parts = new Vector<String>();
        for (String part : path.split("[/\\\\]")) {
            if (part.length() > 0) {
                parts.add(part);
            }
        }
        return parts.toArray(new String[parts.size()]);
    }

    /**
     * Data folder of the device, as the synchronisation plug-ins compute it.
     */
    private static String getDataDir(IDeviceInstance device) {
        if (device == null || device.getTransportParameters() == null) {
            return "";
        }
        String dir;
        if ("true".equalsIgnoreCase(device.getTransportParameters().get("1"))) {
            dir = device.getTransportParameters().get("6");
        } else {
            dir = device.getTransportParameters().get("3");
        }
        return FileHelper.ensureLastFSEP(dir == null ? "" : dir);
    }

    private static String escapeXml(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
