package com.daltanor.residentevilwall;

/*
 * Stand-in for the app's audio player service, which is not part of this code: it keeps the
 * playlist that the player is to use, as the playlist manager hands it on. It plays nothing.
 */
public final class AudioService {
    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        // Each call replaces the playlist, so the last call wins.
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
