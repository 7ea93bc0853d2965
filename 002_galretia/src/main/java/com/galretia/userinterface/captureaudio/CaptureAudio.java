package com.galretia.userinterface.captureaudio;

import com.galretia.basetype.ItemIdentifier;
import com.galretia.basetype.Stream;
import com.galretia.events.ProgressAdapter;
import com.galretia.events.ProgressEvent;
import com.galretia.events.ProgressListener;
import com.galretia.events.StateListener;
import com.galretia.exceptions.ExceptionCantWriteMediaFile;
import com.galretia.exceptions.GalreTiaException;
import com.galretia.interfaces.ProgressIndicator;
import com.galretia.persistentmodel.DeviceInstance;
import com.galretia.persistentmodel.medias.CdInfo;
import com.galretia.persistentmodel.medias.MediaReference;
import com.galretia.userinterface.cdrip.CdRipConvertTask;
import com.galretia.userinterface.cdrip.CdRipConverter;
import com.galretia.userinterface.models.AbstractProgressTask;
import com.galretia.utils.FileHelper;
import com.galretia.utils.MessageInfo;
import com.galretia.utils.MessageStack;
import com.galretia.utils.SystemProperties;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Vector;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;

/**
 * Records an audio input (Java Sound) into WAV files, one file or one file per track (a new track
 * starts after a silence). The recordings are kept in the user's documents
 * (&lt;Documents&gt;capture/&lt;artist&gt;/&lt;album&gt;/); when they go to the device, each track is
 * first converted into the device's audio format with the ffmpeg tool (phase 65536, item flow history 0).
 * <p>
 * Progress of a track being recorded: phase 16777216, item ("capture", file name, track 1..n),
 * value = recorded seconds (type 2); 100% (type 1) when the track is finished.
 */
public final class CaptureAudio {

    /** Progress phase of the recording */
    public static final int PHASECAPTURE = 16777216;

    private static final float SAMPLERATE = 44100f;
    private static final int SAMPLEBITS = 16;
    private static final int CHANNELS = 2;
    private static final int FRAMESIZE = 4;
    private static final int BYTESPERSECOND = (int) SAMPLERATE * FRAMESIZE;
    private static final int WAVHEADERSIZE = 44;

    /** Peak level (16 bits) under which a buffer is silent */
    private static final int SILENCELEVEL = 1000;
    /** Silence (seconds) that ends a track */
    private static final int SILENCESECONDS = 2;
    /** Shortest track (seconds) */
    private static final int MINTRACKSECONDS = 5;
    private static final int SECONDS = 60;

    private final DeviceInstance device;
    private final String mixerName;
    private final String fileName;
    private final boolean splitTracks;
    private final boolean syncToDevice;
    private final CdInfo cdInfo;

    private final Vector<StateListener> listeners = new Vector<StateListener>();
    private final Vector<String> durations = new Vector<String>();
    /** Recorded WAV files, in track order */
    private final Vector<String> trackFiles = new Vector<String>();

    private String folderPath;
    private RecordTask recordTask = null;
    private CdRipConverter converter = null;
    private volatile boolean stopRequested = false;
    private volatile boolean endCapture = false;

    /**
     * @param device the device of the main window (its audio format for the transfer), may be null
     * @param mixerName name of the Java Sound mixer to record from ("" or unknown: the default input)
     * @param fileName base name of the recorded files
     * @param splitTracks true to start a new file after each silence
     * @param syncToDevice true to convert the tracks for the device (the dialog then transfers them)
     * @param cdInfo artist, album, genre and album art of the recording
     */
    public CaptureAudio(DeviceInstance device, String mixerName, String fileName, boolean splitTracks,
            boolean syncToDevice, CdInfo cdInfo) {
        this.device = device;
        this.mixerName = mixerName;
        this.fileName = fileName;
        this.splitTracks = splitTracks;
        this.syncToDevice = syncToDevice && (device != null);
        this.cdInfo = cdInfo;

        // Same folder as the capture dialog
        String docs = SystemProperties.getInstance().getUserDocumentsPath();
        if (docs == null) {
            docs = SystemProperties.getUserApplicationDataDir();
        }
        folderPath = FileHelper.ensureLastFSEP(docs) + "capture";
        if (cdInfo.getAlbumArtist() != null && cdInfo.getAlbumArtist().trim().length() > 0) {
            folderPath += File.separatorChar + FileHelper.cleanupFileName(cdInfo.getAlbumArtist(), 30);
        }
        if (cdInfo.getAlbumName() != null && cdInfo.getAlbumName().trim().length() > 0) {
            folderPath += File.separatorChar + FileHelper.cleanupFileName(cdInfo.getAlbumName(), 30);
        }
        folderPath += File.separatorChar;
    }

    public void addTrackProgressEventListener(ProgressListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    /**
     * @return the length ("m:ss") of each finished track
     */
    public Vector<String> getDuration() {
        return durations;
    }

    /**
     * @return true when the recording is over (stopped or failed)
     */
    public boolean isEndCapture() {
        return endCapture;
    }

    /**
     * Start recording
     */
    public void start() {
        if (recordTask != null) {
            return;
        }
        stopRequested = false;
        endCapture = false;
        recordTask = new RecordTask();
        recordTask.start();
    }

    /**
     * Stop recording; the last track is closed, then converted if the tracks go to the device.
     */
    public void stop() {
        stopRequested = true;
        endCapture = true;
        RecordTask task = recordTask;
        if (task != null) {
            task.stopLine();
        }
    }

    private void fireProgress(ItemIdentifier iid, ProgressIndicator ctx, long value, int type) {
        ProgressEvent event = new ProgressEvent(this, iid, ctx);
        event.setProgressPhase(PHASECAPTURE);
        event.setProgressValue(value);
        event.setProgressType(type);
        event.fire(listeners);
    }

    private static String formatDuration(long seconds) {
        long sec = seconds % SECONDS;
        return (seconds / SECONDS) + ":" + (sec < 10 ? "0" : "") + sec;
    }

    /**
     * Convert the recorded tracks for the device; the results are given to the listeners.
     */
    private void convertTracks() {
        converter = new CdRipConverter(device);
        for (int i = 0; i < trackFiles.size(); i++) {
            final String wav = trackFiles.get(i);
            Stream stream = new Stream(wav);
            MediaReference mr = stream.getMediaReference();
            if (mr != null) {
                String title = FileHelper.getFileNameFromPath(wav);
                mr.setTitle(title.substring(0, title.lastIndexOf('.')));
                mr.setArtist(cdInfo.getAlbumArtist());
                mr.setAlbum(cdInfo.getAlbumName());
                mr.setGenre(cdInfo.getAlbumGenre());
                mr.setTrackNum(i + 1);
                if (cdInfo.getAlbumArtPath() != null && cdInfo.getAlbumArtPath().length() > 0) {
                    mr.setImage(cdInfo.getAlbumArtPath());
                }
            }
            ItemIdentifier iid = new ItemIdentifier("capture", FileHelper.getFileNameFromPath(wav), 0);
            CdRipConvertTask task = new CdRipConvertTask(iid, stream);
            task.addEventListener(new ProgressAdapter() {
                public void progress(ProgressEvent event) {
                    event.fire(listeners);
                }

                public void progressDone(ProgressEvent event, boolean error) {
                    if (error) {
                        // keep the recording with the other ones
                        moveToFolder(wav);
                    }
                }
            });
            task.progressItem(iid, CdRipConvertTask.PHASETRANSFORM, 0L, 1);
            converter.transform(task);
        }
    }

    /**
     * Move a recorded file into the capture folder of the documents
     */
    private void moveToFolder(String path) {
        if (FileHelper.checkAndCreate(folderPath) == null) {
            return;
        }
        File dest = new File(folderPath + FileHelper.getFileNameFromPath(path));
        if (!dest.getAbsolutePath().equals(new File(path).getAbsolutePath())) {
            try {
                FileHelper.move(new File(path), dest);
            } catch (IOException e) {
                MessageStack.getInstance().addException(e);
            }
        }
    }

    /**
     * Recording thread
     */
    private final class RecordTask extends AbstractProgressTask {

        private TargetDataLine line = null;
        private RandomAccessFile out = null;
        private String outPath = null;
        private long trackBytes = 0;
        private int trackIndex = 0;

        RecordTask() {
            super();
            setName("CaptureAudio");
            setDaemon(true);
        }

        synchronized void stopLine() {
            if (line != null) {
                line.stop();
                line.close();
            }
        }

        private ItemIdentifier trackItem() {
            return new ItemIdentifier("capture", fileName, trackIndex);
        }

        /**
         * @return the input line (the named mixer, else the default input)
         */
        private TargetDataLine openLine(AudioFormat format) throws LineUnavailableException {
            DataLine.Info info = new DataLine.Info(TargetDataLine.class, format);
            if (mixerName != null && mixerName.length() > 0) {
                Mixer.Info[] mixers = AudioSystem.getMixerInfo();
                for (int i = 0; i < mixers.length; i++) {
                    if (mixers[i].getName().equals(mixerName)) {
                        Mixer mixer = AudioSystem.getMixer(mixers[i]);
                        if (mixer.isLineSupported(info)) {
                            return (TargetDataLine) mixer.getLine(info);
                        }
                    }
                }
            }
            return (TargetDataLine) AudioSystem.getLine(info);
        }

        protected void execute() {
            AudioFormat format = new AudioFormat(SAMPLERATE, SAMPLEBITS, CHANNELS, true, false);
            try {
                synchronized (this) {
                    if (stopRequested) {
                        return;
                    }
                    line = openLine(format);
                    line.open(format);
                    line.start();
                }
            } catch (LineUnavailableException e) {
                noInput(e);
                return;
            } catch (IllegalArgumentException e) {
                noInput(e);
                return;
            } catch (SecurityException e) {
                noInput(e);
                return;
            }

            byte[] buffer = new byte[BYTESPERSECOND / 10];
            long silentBytes = 0;
            long lastSecond = 0;
            try {
                openTrack();
                while (!stopRequested && !isInterrupted()) {
                    int n = line.read(buffer, 0, buffer.length);
                    if (n <= 0) {
                        if (!line.isOpen()) {
                            break;
                        }
                        continue;
                    }
                    boolean silent = splitTracks && isSilent(buffer, n);
                    if (out == null) {
                        // between two tracks: wait for the sound
                        if (silent) {
                            continue;
                        }
                        openTrack();
                        silentBytes = 0;
                        lastSecond = 0;
                    }
                    out.write(buffer, 0, n);
                    trackBytes += n;
                    silentBytes = silent ? silentBytes + n : 0;

                    long second = trackBytes / BYTESPERSECOND;
                    if (second != lastSecond) {
                        lastSecond = second;
                        fireProgress(trackItem(), this, second, 2);
                    }
                    if (splitTracks && silentBytes >= SILENCESECONDS * BYTESPERSECOND
                            && trackBytes - silentBytes >= MINTRACKSECONDS * BYTESPERSECOND) {
                        closeTrack();
                    }
                }
                if (out != null) {
                    closeTrack();
                }
            } catch (IOException e) {
                ExceptionCantWriteMediaFile ex = new ExceptionCantWriteMediaFile();
                setError(ex, "ERR-DD-CAP002", "$err.CaptureWriteError", outPath, e);
                closeQuietly();
                fireProgress(trackItem(), this, 100L, 12);
            } finally {
                stopLine();
                endCapture = true;
            }
            if (stopRequested && syncToDevice && trackFiles.size() > 0) {
                convertTracks();
            }
        }

        /**
         * No input line: report the error on the first track
         */
        private void noInput(Exception e) {
            GalreTiaException ex = new GalreTiaException();
            setError(ex, "ERR-DD-CAP001", "$err.NoCaptureDevice", mixerName, e);
            endCapture = true;
            trackIndex = 1;
            fireProgress(trackItem(), this, 100L, 12);
        }

        private void setError(GalreTiaException ex, String code, String cause, String detail, Exception e) {
            MessageInfo info = new MessageInfo(2, code, cause, detail);
            if (e.getMessage() != null) {
                info.addDetail(e.getMessage());
            }
            MessageStack.getInstance().addMessage(info);
            MessageStack.getInstance().addException(e);
            ex.setMessageInfo(info);
            ex.initCause(e);
            addException(ex);
        }

        private boolean isSilent(byte[] buffer, int n) {
            for (int i = 0; i + 1 < n; i += 2) {
                int sample = (buffer[i] & 0xff) | (buffer[i + 1] << 8);
                if (sample > SILENCELEVEL || sample < -SILENCELEVEL) {
                    return false;
                }
            }
            return true;
        }

        private void openTrack() throws IOException {
            trackIndex++;
            String dir = syncToDevice ? SystemProperties.getInstance().getTempPath() : folderPath;
            if (FileHelper.checkAndCreate(dir) == null) {
                throw new IOException("Cannot create " + dir);
            }
            String name = fileName;
            if (splitTracks) {
                name += " - " + (trackIndex < 10 ? "0" : "") + trackIndex;
            }
            outPath = dir + name + ".wav";
            out = new RandomAccessFile(outPath, "rw");
            out.setLength(0);
            out.write(new byte[WAVHEADERSIZE]);
            trackBytes = 0;
            fireProgress(trackItem(), this, 0L, 2);
        }

        private void closeTrack() throws IOException {
            writeHeader();
            out.close();
            out = null;
            trackFiles.add(outPath);
            durations.add(formatDuration(trackBytes / BYTESPERSECOND));
            fireProgress(trackItem(), this, 100L, 1);
        }

        private void closeQuietly() {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    MessageStack.getInstance().addException(e);
                }
                out = null;
            }
        }

        /**
         * RIFF / WAVE header of 16 bits PCM
         */
        private void writeHeader() throws IOException {
            out.seek(0);
            out.writeBytes("RIFF");
            out.writeInt(Integer.reverseBytes((int) (trackBytes + WAVHEADERSIZE - 8)));
            out.writeBytes("WAVE");
            out.writeBytes("fmt ");
            out.writeInt(Integer.reverseBytes(16));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) CHANNELS));
            out.writeInt(Integer.reverseBytes((int) SAMPLERATE));
            out.writeInt(Integer.reverseBytes(BYTESPERSECOND));
            out.writeShort(Short.reverseBytes((short) FRAMESIZE));
            out.writeShort(Short.reverseBytes((short) SAMPLEBITS));
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes((int) trackBytes));
        }
    }
}
