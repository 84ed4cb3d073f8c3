package com.quaritec.djremixindia2020;

/**
 * What the audio cache offers its bound clients.
 */
interface CacheService {
    /**
     * Keys and uris here are the source URIs that AudioCacheMap is keyed by.
     */
    void setStatus(String key, CacheItem.Status status);

    void setProgress(String key, int progress);

    void setProgress(String key, int progress, CacheItem.Status status);

    void setCached(String key, boolean cached);

    /** The audio cache folder's path; named apart from Context.getCacheDir(), a File. */
    String getCacheDirPath();

    boolean delete(String uri);

    void cancelDownload(String uri);

    void setCurrent(String filename);

    boolean isCached(String uri);

    String getPath(String uri);

    String getFileName(String uri);
}
