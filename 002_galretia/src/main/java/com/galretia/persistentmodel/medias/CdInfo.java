package com.galretia.persistentmodel.medias;

import com.galretia.utils.FileHelper;
import com.galretia.utils.JNIUtils;
import com.galretia.utils.MessageStack;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Description of an audio CD (or of an audio capture): table of contents, CDDB disc id,
 * album, artists, track names, genre, year and album art.
 */
public class CdInfo {

    /** frames (sectors) per second on an audio CD */
    private static final int FRAMES = 75;

    /** the 2 seconds lead-in every CDDB offset counts */
    private static final int LEADIN = 150;

    /** bytes per second of CD audio (44100 Hz, 16 bits, stereo) */
    private static final int CDBYTESPERSECOND = 176400;

    /** drive the CD is read from (null for a capture) */
    private String drivePath;

    /** start of each track then the lead-out, in frames, lead-in included (CDDB offsets) */
    private int[] offsets = new int[0];

    /** CDDB disc id, 8 hexadecimal digits */
    private String discId;

    private String albumName;
    private String albumArtist;
    private String albumGenre;
    private String albumYear;
    private String albumArtPath;
    private String[] artistNames = new String[0];
    private String[] trackNames = new String[0];

    /**
     * Reads the table of contents of the CD in a drive.
     * @param drivePath the CD drive
     */
    public CdInfo(String drivePath) {
        this.drivePath = drivePath;
        int[] toc = JNIUtils.akripGetTableOfContent(drivePath);
        long id = JNIUtils.akripGetCDDBId(drivePath);
        if (toc != null && toc.length > 1) {
            // native table: track start sectors then the lead-out sector
            offsets = new int[toc.length];
            for (int i = 0; i < toc.length; i++)
                offsets[i] = toc[i] + LEADIN;
        } else if (drivePath != null && new File(drivePath).isDirectory()) {
            // audio CD mounted as a folder of track files (Mac OS X, GVFS on Linux)
            readTocFromTrackFiles(drivePath);
        } else {
            id = readTocWithCdDiscid(drivePath);
        }
        discId = (id != 0) ? toHex(id) : toHex(computeDiscId());
    }

    /**
     * Describes an audio capture (no table of contents).
     * @param artist the artist
     * @param album the album
     * @param genre the genre
     * @param albumArtPath the album art picture (may be null)
     */
    public CdInfo(String artist, String album, String genre, String albumArtPath) {
        this.albumArtist = artist;
        this.albumName = album;
        this.albumGenre = genre;
        this.albumArtPath = albumArtPath;
        this.artistNames = new String[] { artist };
    }

    /**
     * Reads the table of contents with the "cd-discid" program (systems without the native library).
     * Its output is: disc id, track count, track offsets, disc length in seconds.
     * @param drive the CD drive
     * @return the disc id, 0 if the table could not be read
     */
    private long readTocWithCdDiscid(String drive) {
        if (drive == null)
            return 0;
        try {
            Process process = new ProcessBuilder("cd-discid", drive).redirectErrorStream(true).start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "US-ASCII"));
            String line = reader.readLine();
            reader.close();
            if (process.waitFor() != 0 || line == null)
                return 0;
            String[] fields = line.trim().split("\\s+");
            int count = Integer.parseInt(fields[1]);
            if (fields.length < count + 3)
                return 0;
            int[] read = new int[count + 1];
            for (int i = 0; i < count; i++)
                read[i] = Integer.parseInt(fields[i + 2]);
            read[count] = Integer.parseInt(fields[count + 2]) * FRAMES;
            offsets = read;
            return Long.parseLong(fields[0], 16);
        } catch (IOException e) {
            // no native library and no cd-discid: the table of contents stays empty
            MessageStack.getInstance().addText("CdInfo: cannot read the CD table of contents: " + e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (RuntimeException e) {
            // unexpected output
            MessageStack.getInstance().addException(e);
        }
        return 0;
    }

    /**
     * Builds the table of contents from the lengths of the track files of a mounted audio CD.
     * @param folder the mounted CD
     */
    private void readTocFromTrackFiles(String folder) {
        File[] tracks = getTrackFiles(folder);
        if (tracks == null || tracks.length == 0)
            return;
        int[] read = new int[tracks.length + 1];
        read[0] = LEADIN;
        for (int i = 0; i < tracks.length; i++) {
            long frames;
            try {
                AudioFileFormat format = AudioSystem.getAudioFileFormat(tracks[i]);
                frames = Math.round(format.getFrameLength() * (double) FRAMES / format.getFormat().getFrameRate());
            } catch (UnsupportedAudioFileException e) {
                frames = tracks[i].length() * FRAMES / CDBYTESPERSECOND;
            } catch (IOException e) {
                frames = tracks[i].length() * FRAMES / CDBYTESPERSECOND;
            }
            read[i + 1] = read[i] + (int) frames;
        }
        offsets = read;
    }

    /**
     * @param folder a mounted audio CD ("1 Audio Track.aiff"..., "Track 1.wav"...)
     * @return its audio track files in track order, null when the folder cannot be read
     */
    public static File[] getTrackFiles(String folder) {
        File[] all = (folder == null) ? null : new File(folder).listFiles();
        if (all == null)
            return null;
        Vector<File> tracks = new Vector<File>();
        for (int i = 0; i < all.length; i++) {
            if (all[i].isFile() && FileHelper.isAudio(all[i].getName()))
                tracks.add(all[i]);
        }
        File[] result = tracks.toArray(new File[tracks.size()]);
        Arrays.sort(result, new Comparator<File>() {
            public int compare(File f1, File f2) {
                int n1 = trackNumber(f1.getName());
                int n2 = trackNumber(f2.getName());
                if (n1 != n2)
                    return n1 < n2 ? -1 : 1;
                return f1.getName().compareTo(f2.getName());
            }
        });
        return result;
    }

    /**
     * @return the first number in a track file name ("1 Audio Track.aiff", "Track 01.wav"), or a big value
     */
    private static int trackNumber(String name) {
        int value = -1;
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (Character.isDigit(c))
                value = (value < 0 ? 0 : value * 10) + (c - '0');
            else if (value >= 0)
                break;
        }
        return value < 0 ? Integer.MAX_VALUE : value;
    }

    /**
     * @return the CDDB disc id computed from the table of contents
     */
    private long computeDiscId() {
        int count = getTrackCount();
        if (count == 0)
            return 0;
        long digits = 0;
        for (int i = 0; i < count; i++) {
            int seconds = offsets[i] / FRAMES;
            while (seconds > 0) {
                digits += seconds % 10;
                seconds /= 10;
            }
        }
        long length = offsets[count] / FRAMES - offsets[0] / FRAMES;
        return ((digits % 255) << 24) | (length << 8) | count;
    }

    private static String toHex(long id) {
        String hex = Long.toHexString(id);
        while (hex.length() < 8)
            hex = "0" + hex;
        return hex;
    }

    private static String formatTime(int seconds) {
        int min = seconds / 60;
        int sec = seconds % 60;
        return min + ":" + (sec < 10 ? "0" : "") + sec;
    }

    /**
     * @return the drive the CD is read from (null for a capture)
     */
    public String getDrivePath() {
        return drivePath;
    }

    /**
     * @return the CDDB disc id (8 hexadecimal digits)
     */
    public String getDiscId() {
        return discId;
    }

    /**
     * @return the CDDB offsets: start frame of each track, lead-in included
     */
    public int[] getTrackOffsets() {
        int[] starts = new int[getTrackCount()];
        System.arraycopy(offsets, 0, starts, 0, starts.length);
        return starts;
    }

    /**
     * @return the disc length in seconds as CDDB counts it (lead-out position)
     */
    public int getDiscLength() {
        return (offsets.length > 0) ? offsets[offsets.length - 1] / FRAMES : 0;
    }

    /**
     * @return the number of tracks
     */
    public int getTrackCount() {
        return (offsets.length > 1) ? offsets.length - 1 : 0;
    }

    /**
     * @return the length of each track in seconds
     */
    public int[] getITrackLengths() {
        int[] lengths = new int[getTrackCount()];
        for (int i = 0; i < lengths.length; i++)
            lengths[i] = (offsets[i + 1] - offsets[i]) / FRAMES;
        return lengths;
    }

    /**
     * @return the length of each track as "m:ss"
     */
    public String[] getTrackLengths() {
        int[] lengths = getITrackLengths();
        String[] texts = new String[lengths.length];
        for (int i = 0; i < lengths.length; i++)
            texts[i] = formatTime(lengths[i]);
        return texts;
    }

    /**
     * @return the playing time of all tracks in seconds
     */
    public int getItotalTime() {
        int count = getTrackCount();
        return (count > 0) ? (offsets[count] - offsets[0]) / FRAMES : 0;
    }

    /**
     * @return the playing time of all tracks as "m:ss"
     */
    public String getTotalTime() {
        return formatTime(getItotalTime());
    }

    /**
     * @return true if the tracks have different artists (compilation)
     */
    public boolean isVarious() {
        if (artistNames == null || artistNames.length < 2)
            return false;
        for (int i = 0; i < artistNames.length; i++) {
            String name = artistNames[i];
            if (name != null && name.length() > 0 && !name.equals(albumArtist))
                return true;
        }
        return false;
    }

    public String getAlbumName() {
        return albumName;
    }

    public void setAlbumName(String albumName) {
        this.albumName = albumName;
    }

    public String getAlbumArtist() {
        return albumArtist;
    }

    public void setAlbumArtist(String albumArtist) {
        this.albumArtist = albumArtist;
    }

    public String getAlbumGenre() {
        return albumGenre;
    }

    public void setAlbumGenre(String albumGenre) {
        this.albumGenre = albumGenre;
    }

    /**
     * @return the release year, null when unknown
     */
    public String getAlbumYear() {
        return albumYear;
    }

    public void setAlbumYear(String albumYear) {
        this.albumYear = albumYear;
    }

    public String getAlbumArtPath() {
        return albumArtPath;
    }

    public void setAlbumArtPath(String albumArtPath) {
        this.albumArtPath = albumArtPath;
    }

    /**
     * @return one artist for the whole album, or one artist per track
     */
    public String[] getArtistNames() {
        return artistNames;
    }

    public void setArtistNames(String[] artistNames) {
        this.artistNames = (artistNames == null) ? new String[0] : artistNames;
    }

    /**
     * @return the track names (empty until known)
     */
    public String[] getTrackNames() {
        return trackNames;
    }

    public void setTrackNames(String[] trackNames) {
        this.trackNames = (trackNames == null) ? new String[0] : trackNames;
    }
}
