package com.galretia.basetype;

import java.util.Vector;

/**
 * An ordered list of tracks sent to a device (or a play list file written on it).
 */
public final class PlayList {

    private String name;
    private Vector<PlayListTrack> tracks = new Vector<PlayListTrack>();

    public PlayList(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void addTrack(PlayListTrack track) {
        tracks.add(track);
    }

    public Vector<PlayListTrack> getTracks() {
        return tracks;
    }

    public int size() {
        return tracks.size();
    }
}
