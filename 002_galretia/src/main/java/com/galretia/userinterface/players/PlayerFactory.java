package com.galretia.userinterface.players;

import com.galretia.persistentmodel.medias.MediaReference;
import com.galretia.userinterface.uimain.MainEditorUI;
import com.galretia.userinterface.uimain.MainPane;
import com.galretia.utils.ApplicationProperties;
import com.galretia.utils.MessageInfo;
import com.galretia.utils.MessageStack;
import com.galretia.utils.SystemProperties;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import org.eclipse.swt.program.Program;

/**
 * Creates the media player chosen in the options:
 * the user's other player (USEOTHERMEDIAPLAYER + OTHERMEDIAPLAYER), the external player of the system
 * (USEEXTERNALMEDIAPLAYER), the Player tab when the brand has one, else the internal MP3 player.
 */
public final class PlayerFactory {

    private PlayerFactory() {
        // static factory
    }

    /**
     * @return a new player as set in the options
     */
    public static IMediaPlayer newPlayer() {
        ApplicationProperties props = ApplicationProperties.getInstance();
        SystemProperties sp = SystemProperties.getInstance();

        if (sp.hasFeatureOtherMediaPlayer() && props.getBooleanValue(false, "USEOTHERMEDIAPLAYER")) {
            String exe = props.getValue(null, "OTHERMEDIAPLAYER");
            if ((exe != null) && (exe.trim().length() > 0)) {
                return new ExternalPlayer(exe.trim());
            }
        }
        if (sp.hasFeaturePlayerPopup()
                && props.getBooleanValue(!sp.hasFeaturePlayerTab(), "USEEXTERNALMEDIAPLAYER")) {
            return new ExternalPlayer(null);
        }
        if (sp.hasFeaturePlayerTab()) {
            return new TabPlayer();
        }
        return new MP3Player();
    }

    /**
     * A player program outside: the given executable, or the program the system opens the file with.
     */
    private static final class ExternalPlayer implements IMediaPlayer {

        private final String executable;
        private volatile Process process = null;
        private volatile int status = STOPPED;
        private Vector<MediaPlayerListener> listeners = new Vector<MediaPlayerListener>();

        ExternalPlayer(String executable) {
            this.executable = executable;
        }

        public void setMainUI(MainEditorUI mainUI) {
            // nothing shown in the main window
        }

        public String getDeviceId() {
            return MP3Player.DEVICEID;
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
            stop();
            if (executable == null) {
                if (!Program.launch(media.getPath())) {
                    MessageStack.getInstance().addMessage(new MessageInfo(2, "ERR-DD-PLY002", "$err.CantPlayMedia", media.getPath()));
                }
                return;
            }
            try {
                ProcessBuilder pb = new ProcessBuilder(executable, media.getPath());
                pb.redirectErrorStream(true);
                final Process p = pb.start();
                process = p;
                status = PLAYING;
                Thread waiter = new Thread("ExternalPlayer") {
                    public void run() {
                        try {
                            p.getOutputStream().close();
                            InputStream out = p.getInputStream();
                            byte[] buf = new byte[1024];
                            while (out.read(buf) >= 0) {
                                // the output of the program is not used
                            }
                        } catch (IOException e) {
                            // the program closed its output
                        }
                        try {
                            p.waitFor();
                        } catch (InterruptedException e) {
                            // ends with the program
                        }
                        try {
                            p.getInputStream().close();
                            p.getErrorStream().close();
                        } catch (IOException e) {
                            // already closed
                        }
                        if (process == p) {
                            process = null;
                            status = STOPPED;
                            new MediaPlayerEvent(ExternalPlayer.this, MediaPlayerEvent.STOPPED).fire(listeners);
                        }
                    }
                };
                waiter.setDaemon(true);
                waiter.start();
            } catch (IOException e) {
                MessageStack.getInstance().addException(e);
                MessageStack.getInstance().addMessage(new MessageInfo(2, "ERR-DD-PLY003", "$err.CantStartPlayer", executable));
            }
        }

        public void pause() {
            // an outside program cannot be paused from here
        }

        public void stop() {
            Process p = process;
            process = null;
            if (p != null) {
                p.destroy();
            }
            if (status != STOPPED) {
                status = STOPPED;
                new MediaPlayerEvent(this, MediaPlayerEvent.STOPPED).fire(listeners);
            }
        }
    }

    /**
     * Plays in the Player tab of the main window (its play queue).
     */
    private static final class TabPlayer implements IMediaPlayer {

        private MainEditorUI mainUI;
        private Vector<MediaPlayerListener> listeners = new Vector<MediaPlayerListener>();

        public void setMainUI(MainEditorUI mainUI) {
            this.mainUI = mainUI;
        }

        public String getDeviceId() {
            return MP3Player.DEVICEID;
        }

        private TabBrowserPlayerUI getTab() {
            if (mainUI == null) {
                return null;
            }
            MainPane pane = mainUI.getEditorFromId(MainEditorUI.TABPLAYER);
            if (pane instanceof TabBrowserPlayerUI) {
                return (TabBrowserPlayerUI) pane;
            }
            return null;
        }

        public int getStatus() {
            TabBrowserPlayerUI tab = getTab();
            return tab == null ? STOPPED : tab.getStatus();
        }

        public void addEventListener(MediaPlayerListener listener) {
            if (listener != null) {
                listeners.add(listener);
            }
        }

        public void play(MediaReference media) {
            if (media == null || mainUI == null) {
                return;
            }
            mainUI.switchTab(MainEditorUI.TABPLAYER, null);
            TabBrowserPlayerUI tab = getTab();
            if (tab != null) {
                tab.addToPlay(media);
            }
        }

        public void pause() {
            TabBrowserPlayerUI tab = getTab();
            if (tab != null) {
                tab.playerPause();
            }
        }

        public void stop() {
            TabBrowserPlayerUI tab = getTab();
            if (tab != null && tab.getStatus() != STOPPED) {
                tab.playerStop();
                new MediaPlayerEvent(this, MediaPlayerEvent.STOPPED).fire(listeners);
            }
        }
    }
}
