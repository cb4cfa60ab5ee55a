/*
 * Keeps the one playlist the audio side currently has. Loading and expanding both just replace it,
 * so the latest call wins.
 */
package com.velvevia.laguyelse.fulloffline;

/**
 * The audio service's side of the playlist: the managers tell it which playlist it now has, and
 * it keeps that one. Static, like the managers' shared playlists, so it outlives each manager.
 */
final class AudioService {

    /**
     * volatile, so a playlist set on a worker thread is seen by readers on other threads.
     */
    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(final Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(final Playlist expanded) {
        playlist = expanded;
    }
}
