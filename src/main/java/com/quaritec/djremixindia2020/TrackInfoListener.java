package com.quaritec.djremixindia2020;

/**
 * A null argument, rather than an exception, tells that reading failed.
 */
interface TrackInfoListener {
    /**
     * @param trackInfo the track's details, or null when none could be read
     */
    void onTrackInfoLoaded(TrackInfo trackInfo);
}
