/*
 * Holds one track's file, title, description and type ("file" or "stream"), all fixed at
 * construction.
 */
package com.quaritec.djremixindia2020;

/**
 * One track of a playlist.
 */
class AudioItem {
    final String file;
    final String title;
    final String description;
    /** "file" or "stream". */
    final String trackType;

    AudioItem(String file, String title, String description, String trackType) {
        this.file = file;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}
