package com.quaritec.djremixindia2020;

/**
 * Keeps the playlist that the playlist managers hand over as the one the player works from.
 */
final class AudioService {
    /**
     * volatile so a playlist set on a service thread is seen by readers on other threads; the last
     * call wins.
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
