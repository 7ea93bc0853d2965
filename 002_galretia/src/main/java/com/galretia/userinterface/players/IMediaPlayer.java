package com.galretia.userinterface.players;

import com.galretia.persistentmodel.medias.MediaReference;
import com.galretia.userinterface.uimain.MainEditorUI;

/**
 * A media player used by the main window (see PlayerFactory).
 * <p>
 * The medias to play are first rendered by the engine for the player device (getDeviceId()),
 * then given to play().
 */
public interface IMediaPlayer {

    /** Status: playing */
    int PLAYING = 0;
    /** Status: stopped */
    int STOPPED = 1;
    /** Status: paused */
    int PAUSED = 2;

    void setMainUI(MainEditorUI mainUI);

    /**
     * Play a media (the current one is stopped).
     *
     * @param media the media
     */
    void play(MediaReference media);

    void pause();

    void stop();

    /**
     * @return 0 playing, 1 stopped, 2 paused
     */
    int getStatus();

    /**
     * @return id of the favorite player device the medias are rendered for
     */
    String getDeviceId();

    void addEventListener(MediaPlayerListener listener);
}
