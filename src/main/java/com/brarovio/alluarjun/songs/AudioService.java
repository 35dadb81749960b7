package com.brarovio.alluarjun.songs;

/**
 * Where the app's player takes its playlist from: the playlist manager hands it each playlist it
 * loads or expands.
 */
public final class AudioService {
    /**
     * Volatile, so any thread reading it sees the last playlist set.
     */
    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
