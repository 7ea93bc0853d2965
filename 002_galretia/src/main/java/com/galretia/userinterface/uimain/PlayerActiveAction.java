package com.galretia.userinterface.uimain;

/**
 * State of the player buttons (Play / Pause / Stop).
 * <p>
 * Play is allowed when the selection can be played or the player is paused,
 * Pause when the player plays, Stop when it plays or is paused.
 */
public final class PlayerActiveAction {

    private boolean playEnabled = false;
    private boolean playing = false;
    private boolean paused = false;

    public PlayerActiveAction() {
        // nothing playing
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public void setPlayEnabled(boolean playEnabled) {
        this.playEnabled = playEnabled;
    }

    public boolean isPlayEnabled() {
        return playEnabled || (playing && paused);
    }

    public boolean isPauseEnabled() {
        return playing && !paused;
    }

    public boolean isStopEnabled() {
        return playing;
    }
}
