package com.quaritec.djremixindia2020;

/**
 * The details read from a track's audio.
 */
class TrackInfo {
    /**
     * All fields are final, so a TrackInfo never changes once made.
     */
    final String artist;
    final String album;
    final String genre;

    TrackInfo(String artist, String album, String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}
