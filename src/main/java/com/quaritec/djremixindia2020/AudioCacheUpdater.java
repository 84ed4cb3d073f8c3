/*
 * Handles the SET_DOWNLOADED action by marking a key as cached and DOWNLOADED, with its file path,
 * in the cache map for a given filename, then writing that map back to the file. The map is the
 * one AudioCacheService has registered under the filename if there is one. Otherwise it is read
 * from the file, or else a new empty map is used, so the update works whether or not that cache is
 * loaded. Results go out as a local broadcast ending in SAVED, CANCELLED or ERROR.
 */
package com.quaritec.djremixindia2020;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in the cache file it was started for, when that cache is no longer
 * the current one; runs as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String BROADCAST = "com.quaritec.djremixindia2020.AudioCacheUpdater.broadcast.";
    private static final String EXTRA = "com.quaritec.djremixindia2020.extra.";
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        String result = "ERROR";
        // Any other action, or a missing filename, key or path, skips the work and leaves ERROR.
        if ("com.quaritec.djremixindia2020.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())
                && filename != null && filename.length() > 0 && key != null && path != null) {
            try {
                File file = getFileStreamPath(filename);
                AudioCacheMap cacheMap = AudioCacheService.findCacheMap(filename);
                if (cacheMap == null) {
                    // A registered map is changed in place, so its other users see the update as
                    // well as the file.
                    cacheMap = file.exists() ? AudioCacheMap.read(file, AudioCacheService.defaultCacheSize())
                            : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
                if (cancelled) {
                    result = "CANCELLED";
                } else {
                    // Each setter creates the entry if it is missing, which can evict the least
                    // recently used entry once the cap is reached.
                    cacheMap.setPath(key, path);
                    cacheMap.setCached(key, true);
                    cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
                    cacheMap.write(file);
                    result = "SAVED";
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Only a successful save echoes all the request's extras; the key is always added, even
        // when it is null.
        if ("SAVED".equals(result))
            broadcast.putExtras(intent.getExtras());
        broadcast.putExtra(EXTRA + "KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
