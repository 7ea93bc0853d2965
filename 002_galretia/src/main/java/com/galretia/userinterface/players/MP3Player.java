package com.galretia.userinterface.players;

import com.galretia.persistentmodel.medias.MediaReference;
import com.galretia.userinterface.dialogs.MessageInfoDialog;
import com.galretia.userinterface.uimain.MainEditorUI;
import com.galretia.utils.MessageInfo;
import com.galretia.utils.MessageStack;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Vector;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.JavaLayerException;
import javazoom.jl.decoder.SampleBuffer;

import org.eclipse.swt.widgets.Shell;

/**
 * The internal player: decodes MP3 (files or http streams) with JLayer and plays the sound
 * through Java Sound, in its own thread.
 */
public final class MP3Player implements IMediaPlayer {

    /** Favorite player device the medias are rendered for (favoriteplayerdevices.xml, MP3 audio) */
    public static final String DEVICEID = "dd_player";

    private static final int BUFFERSIZE = 64 * 1024;

    private MainEditorUI mainUI;
    private volatile int status = STOPPED;
    private Vector<MediaPlayerListener> listeners = new Vector<MediaPlayerListener>();

    /** Thread playing the current media (null when stopped) */
    private volatile PlayThread current = null;

    public MP3Player() {
        super();
    }

    public void setMainUI(MainEditorUI mainUI) {
        this.mainUI = mainUI;
    }

    public String getDeviceId() {
        return DEVICEID;
    }

    public int getStatus() {
        return status;
    }

    public void addEventListener(MediaPlayerListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public void play(MediaReference media) {
        if (media == null || media.getPath() == null) {
            return;
        }
        if (current != null) {
            stop();
        }
        synchronized (this) {
            PlayThread thread = new PlayThread(media.getPath());
            current = thread;
            status = PLAYING;
            thread.start();
        }
    }

    public synchronized void pause() {
        PlayThread thread = current;
        if (thread != null && status == PLAYING) {
            status = PAUSED;
            thread.pauseLine();
        }
    }

    public void stop() {
        boolean fire;
        synchronized (this) {
            PlayThread thread = current;
            current = null;
            if (thread != null) {
                thread.cancel();
            }
            fire = (status != STOPPED);
            status = STOPPED;
        }
        if (fire) {
            fireStopped();
        }
    }

    private void fireStopped() {
        new MediaPlayerEvent(this, MediaPlayerEvent.STOPPED).fire(listeners);
    }

    /**
     * End of the thread of a media: only the thread still current changes the state.
     */
    private void threadEnded(PlayThread thread) {
        boolean fire = false;
        synchronized (this) {
            if (current == thread) {
                current = null;
                status = STOPPED;
                fire = true;
            }
        }
        if (fire) {
            fireStopped();
        }
    }

    /**
     * Report an error the way the program does: in the log and in a message box.
     */
    private void reportError(final MessageInfo info) {
        MessageStack.getInstance().addMessage(info);
        if (mainUI == null) {
            return;
        }
        final Shell shell = mainUI.getShell();
        if (shell == null || shell.isDisposed()) {
            return;
        }
        shell.getDisplay().asyncExec(new Runnable() {
            public void run() {
                if (!shell.isDisposed()) {
                    new MessageInfoDialog(shell, info).showDialog();
                }
            }
        });
    }

    /**
     * Decoding and output of one media
     */
    private final class PlayThread extends Thread {

        private final String path;
        private volatile boolean cancelled = false;
        private SourceDataLine line = null;

        PlayThread(String path) {
            super("MP3Player");
            setDaemon(true);
            this.path = path;
        }

        void cancel() {
            cancelled = true;
            synchronized (this) {
                if (line != null) {
                    line.stop();
                    line.flush();
                }
                notifyAll();
            }
        }

        synchronized void pauseLine() {
            if (line != null) {
                line.stop();
            }
        }

        private InputStream open() throws IOException {
            String p = path.toLowerCase();
            if (p.startsWith("http://") || p.startsWith("https://")) {
                return new BufferedInputStream(new URL(path).openStream(), BUFFERSIZE);
            }
            return new BufferedInputStream(new FileInputStream(path), BUFFERSIZE);
        }

        /**
         * Wait while the player is paused
         *
         * @return false if the media was cancelled meanwhile
         */
        private boolean waitIfPaused() throws InterruptedException {
            synchronized (this) {
                while (!cancelled && status == PAUSED && current == this) {
                    wait(200);
                }
                if (!cancelled && line != null && !line.isRunning()) {
                    line.start();
                }
            }
            return !cancelled && current == this;
        }

        public void run() {
            InputStream in = null;
            Bitstream bitstream = null;
            try {
                in = open();
                bitstream = new Bitstream(in);
                Decoder decoder = new Decoder();
                byte[] bytes = new byte[0];
                Header header = bitstream.readFrame();
                while (header != null && waitIfPaused()) {
                    SampleBuffer output = (SampleBuffer) decoder.decodeFrame(header, bitstream);
                    synchronized (this) {
                        if (cancelled) {
                            break;
                        }
                        if (line == null) {
                            line = openLine(output.getSampleFrequency(), output.getChannelCount());
                            if (line == null) {
                                break;
                            }
                        }
                    }
                    short[] samples = output.getBuffer();
                    int length = output.getBufferLength();
                    if (bytes.length < length * 2) {
                        bytes = new byte[length * 2];
                    }
                    for (int i = 0; i < length; i++) {
                        // 16 bits signed little endian
                        bytes[2 * i] = (byte) (samples[i] & 0xff);
                        bytes[2 * i + 1] = (byte) ((samples[i] >> 8) & 0xff);
                    }
                    line.write(bytes, 0, length * 2);
                    bitstream.closeFrame();
                    header = bitstream.readFrame();
                }
                if (!cancelled && line != null) {
                    line.drain();
                }
            } catch (IOException e) {
                reportError(newError("ERR-DD-PLY002", "$err.CantPlayMedia", e));
            } catch (JavaLayerException e) {
                reportError(newError("ERR-DD-PLY002", "$err.CantPlayMedia", e));
            } catch (InterruptedException e) {
                // stopped
            } finally {
                synchronized (this) {
                    if (line != null) {
                        line.close();
                        line = null;
                    }
                }
                if (bitstream != null) {
                    try {
                        bitstream.close();
                    } catch (JavaLayerException e) {
                        MessageStack.getInstance().addException(e);
                    }
                } else if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        MessageStack.getInstance().addException(e);
                    }
                }
                threadEnded(this);
            }
        }

        /**
         * @return the output line, or null when the machine has no sound output (reported)
         */
        private SourceDataLine openLine(int frequency, int channels) {
            AudioFormat format = new AudioFormat(frequency, 16, channels, true, false);
            try {
                SourceDataLine l = AudioSystem.getSourceDataLine(format);
                l.open(format);
                l.start();
                return l;
            } catch (LineUnavailableException e) {
                reportError(newError("ERR-DD-PLY001", "$err.NoSoundDevice", e));
            } catch (IllegalArgumentException e) {
                // no mixer gives such a line: no sound device
                reportError(newError("ERR-DD-PLY001", "$err.NoSoundDevice", e));
            } catch (SecurityException e) {
                reportError(newError("ERR-DD-PLY001", "$err.NoSoundDevice", e));
            }
            return null;
        }

        private MessageInfo newError(String code, String cause, Exception e) {
            MessageInfo info = new MessageInfo(2, code, cause, path);
            if (e.getMessage() != null) {
                info.addDetail(e.getMessage());
            }
            MessageStack.getInstance().addException(e);
            return info;
        }
    }
}
