package com.galretia.persistentmodel.medialibs;

import com.galretia.persistentmodel.medias.MediaReference;

import java.util.Collection;
import java.util.Set;

/**
 * Playlists of a media library: named lists of its medias, saved with the library.
 */
public interface IPlaylistDirectory {

    /**
     * @return the playlist names
     */
    Set<String> getPlaylists();

    /**
     * @param name name of the new playlist
     */
    void addPlaylist(String name);

    /**
     * @param name name of the playlist to remove
     */
    void removePlaylist(String name);

    /**
     * @param oldName current name of the playlist
     * @param newName new name of the playlist
     */
    void renamePlaylist(String oldName, String newName);

    /**
     * @param playlistName name of the playlist
     * @return the medias of the playlist
     */
    Collection<MediaReference> getMediasByPlaylist(String playlistName);

    /**
     * @param playlistName name of the playlist
     * @param media the media to add
     */
    void addMediaToPlaylist(String playlistName, MediaReference media);

    /**
     * @param playlistName name of the playlist
     * @param media the media to remove
     */
    void removeMediaFromPlaylist(String playlistName, MediaReference media);

    /**
     * @param playlistName name of the playlist
     * @param media the media to look for
     * @return true if the media is in the playlist
     */
    boolean isMediaInPlaylist(String playlistName, MediaReference media);

    /**
     * Saves the playlists (with the library)
     */
    void save();
}
