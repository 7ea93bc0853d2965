package com.galretia.userinterface.players;

import java.util.EventListener;

/**
 * Listener of a media player.
 */
public interface MediaPlayerListener extends EventListener {

    /**
     * The player stopped (end of the media, stop asked or error).
     *
     * @param event the event
     */
    void playerStopped(MediaPlayerEvent event);
}
