package com.jallefen;

/**
 * Keeps the playlist the player works from, as the PlaylistManagers hand it on.
 */
public class AudioService {
    static Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
