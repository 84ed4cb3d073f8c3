/*
 * Writes the cache map that AudioCacheService has registered under the requested filename into
 * that file in app storage, working on the IntentService worker thread. The outcome, SAVED,
 * CANCELLED or ERROR, goes out as a local broadcast carrying the filename. The service goes
 * foreground in onCreate with the notification built here, which AudioCacheUpdater reuses under
 * the same notification id. ERROR results when no map is registered or the write fails.
 */
package com.quaritec.djremixindia2020;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under a filename to that file, as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST = "com.quaritec.djremixindia2020.AudioCacheSaver.broadcast.";
    private static final String EXTRA_FILENAME = "com.quaritec.djremixindia2020.extra.FILENAME";
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification that the cache's foreground services show on the "audio_cache" channel. */
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Called once per service instance, before any intent is handled, so queued saves run in
        // the foreground.
        startForeground(R.id.audio_cache_notification, notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cacheMap = AudioCacheService.findCacheMap(filename);
        String result = "ERROR";
        // The flag is checked before writing, so no write starts after onDestroy; a write already
        // under way is not interrupted.
        if (cancelled) {
            result = "CANCELLED";
        } else if (cacheMap != null) {
            try {
                cacheMap.write(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
