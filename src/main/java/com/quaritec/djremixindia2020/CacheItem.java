package com.quaritec.djremixindia2020;

/**
 * One entry of the audio cache: where a source URI's audio is kept and how far it has got.
 */
class CacheItem {
    enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    final String key;
    String path = "";
    boolean cached;
    /**
     * A new entry starts READY and not cached, with an empty path and progress 0.
     */
    Status status = Status.READY;
    int progress;

    CacheItem(String key) {
        this.key = key;
    }

    static CacheItem empty() {
        return new CacheItem("");
    }
}
