/*
 * Reads the cache file named in the request on the IntentService worker thread, registers the
 * resulting map with AudioCacheService and reports the outcome as a local broadcast. The
 * broadcast's action is BROADCAST plus LOADED, FILE_NOT_FOUND, CANCELLED or ERROR. The filename
 * and merge flag from the request are echoed back so a receiver can tell which load finished.
 * onDestroy sets the cancelled flag, so a map that is read after teardown is dropped rather than
 * registered.
 */
package com.quaritec.djremixindia2020;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads a cache file from the app's files and registers its map with AudioCacheService.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST = "com.quaritec.djremixindia2020.AudioCacheLoader.broadcast.";
    private static final String EXTRA_FILENAME = "com.quaritec.djremixindia2020.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.quaritec.djremixindia2020.extra.MERGE_AND_DELETE";
    /**
     * Written by onDestroy on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // ERROR stays the result when the filename is missing or empty (file stays null) or when
        // reading throws an IOException.
        String result = "ERROR";
        File file = filename != null && filename.length() > 0 ? getFileStreamPath(filename) : null;
        if (file != null && !file.exists()) {
            result = "FILE_NOT_FOUND";
        } else if (file != null) {
            try {
                // Entries beyond defaultCacheSize are evicted while reading, which deletes their
                // files.
                AudioCacheMap cacheMap = AudioCacheMap.read(file, AudioCacheService.defaultCacheSize());
                if (cancelled) {
                    result = "CANCELLED";
                } else {
                    AudioCacheService.registerCacheMap(filename, cacheMap);
                    result = "LOADED";
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
