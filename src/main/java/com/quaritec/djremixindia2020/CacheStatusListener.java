/*
 * AudioCacheMap.setStatus calls this callback whenever an entry's status actually changes.
 */
package com.quaritec.djremixindia2020;

interface CacheStatusListener {
    void onStatusChanged(String key, CacheItem.Status status);
}
