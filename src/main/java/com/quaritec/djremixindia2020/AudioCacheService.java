/*
 * Runs an Android service that keeps a map from audio URIs to cached files, starts downloads into
 * the cache directory and persists that map to named files. Requests come in through
 * onStartCommand actions or the bound CacheService methods, and the work is handed to other
 * services (FileDownloader, AudioCacheLoader, AudioCacheSaver, AudioCacheUpdater). Their results
 * return as local broadcasts, which the four inner receivers turn into map updates and
 * re-published AudioCache broadcasts. A static registry, shared by every instance, passes maps
 * between this service and those workers by filename. Each started download raises a counter and
 * keeps the service in the foreground; when finished, cancelled or failed downloads bring it back
 * to zero, a changed map is saved.
 */
package com.quaritec.djremixindia2020;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheService by forwarding each query and update to the current cacheMap. When that
 * map is null, each method returns an empty or false default instead; in this class that happens
 * only after onDestroy.
 */
public class AudioCacheService extends Service implements CacheService {

    /**
     * Set in onCreate; every broadcast method and receiver registration goes through it, so none
     * of them may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the file the current cacheMap belongs to; empty until setCurrent or a load picks
     * one. It is sent with each download request and compared with the AUDIO_CACHE_FILENAME extra
     * of downloader broadcasts to tell whether a result belongs to this map.
     */
    private String currentFilename = "";
    /**
     * A file to load once the running save settles: the saver receiver loads it after SAVED,
     * CANCELLED or ERROR, and loadFile clears it when it starts that same load directly.
     */
    private String pendingFilename = "";
    /**
     * Name of the save in flight; startSaving drops a second save of that name until a saver
     * broadcast for it resets this to empty. It is null until onCreate registers the saver
     * receiver.
     */
    private String savingFilename;
    /**
     * Name of the load in flight; loadFile drops a repeat request for it until the loader receiver
     * resets this to empty on LOADED, CANCELLED, FILE_NOT_FOUND or ERROR for that file.
     */
    private String loadingFilename;
    /**
     * isDirty compares the change time with the start time of the last confirmed save. Example: a
     * save starts at 1000, a status change comes at 1500, SAVED arrives at 2000; lastSaveTime
     * becomes 1000, and 1500 > 1000 keeps the map dirty.
     */
    private long lastSaveTime;
    private long savingStartTime;
    private long lastChangeTime;

    /**
     * Downloads started and not yet seen to end; showForeground raises it and each completion path
     * lowers it, clamping at zero, saving if changed and leaving the foreground at zero.
     */
    private int activeDownloads;

    /**
     * URIs of downloads in flight, created lazily and set back to null when its last entry is
     * removed, so null means none are pending.
     */
    private Set<String> pendingDownloads;
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused for the foreground notification and every
     * progress update, so values set on it carry into the next notification built from it unless
     * overwritten.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * When non-null, told of every status change after the STATUS_CHANGE broadcast has been sent.
     */
    private CacheStatusListener externalListener;

    /**
     * First constructor argument for every AudioCacheMap this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Static, so it outlives any single service instance. startSaving registers a map here before
     * the saver starts, and the loader receiver fetches loaded maps from it by filename.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * A null or empty filename is ignored. A null map removes the entry instead of storing it,
     * since ConcurrentHashMap rejects null values. The registry is created on the first
     * registration.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
        if ( filename != null && filename.length() > 0 ) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if ( cacheMaps != null ) {
                if ( cacheMap != null ) {
                    cacheMaps.put(filename, cacheMap);
                }
                else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty filename, before anything is registered, or when the name
     * has no entry.
     */
    public static AudioCacheMap findCacheMap(String filename) {
        AudioCacheMap cacheMap = null;
        if ( filename != null && filename.length() > 0 ) {
            if (cacheMaps == null) {
                return null;
            }
            cacheMap = cacheMaps.get(filename);
        }
        return cacheMap;
    }

    /**
     * Sets a flag in this service's private preferences under "notfound_" plus the filename; load
     * reads the same key and skips such files. apply writes to disk asynchronously, but the
     * in-memory value is visible at once.
     */
    private static void markNotFound(Context context, String filename) {
        if ( filename != null && filename.length() > 0 ) {
            SharedPreferences preferences = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
            if ( preferences != null ) {
                SharedPreferences.Editor editor = preferences.edit();
                if ( editor != null ) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Given to every map this service creates or adopts; turns each delete result from the map
     * into a DELETED broadcast or an ERROR broadcast carrying the path.
     */
    private AudioCacheMap.CacheDeleteListener deleteListener = new AudioCacheMap.CacheDeleteListener() {
        @Override
        public void onDelete(final String key, final String path, boolean result) {
            if ( result ) {
                broadcastDeleted(key, path);
            }
            else {
                broadcastError(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Attached to whichever map is current. Each status change marks the map dirty by stamping
     * lastChangeTime, then goes out as a STATUS_CHANGE broadcast carrying the status name and the
     * key.
     */
    private CacheStatusListener statusListener = new CacheStatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.quaritec.djremixindia2020.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.quaritec.djremixindia2020.extra.STATUS", status.name());
            intent.putExtra("com.quaritec.djremixindia2020.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);
            if ( externalListener != null ) {
                externalListener.onStatusChanged(key, status);
            }
        }
    };

    // The current AudioCacheMap.
    private AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);

    /**
     * Each call counts one more active download and posts the foreground notification under the
     * same id that progress updates use, so later updates replace it rather than adding
     * notifications.
     */
    private void showForeground(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Switching to a filename with no registered map creates a new map (holding the entries of the
     * map in use when merge is set), registers it and starts loading its file; the LOADED broadcast
     * later picks up the loaded map through findCacheMap and merges the new map into it.
     */
    private void switchCache(String filename, boolean merge) {
        AudioCacheMap audioCacheMap = findCacheMap(filename);
        if ( audioCacheMap == null ) {
            AudioCacheMap previous = cacheMap;
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
            if ( merge && previous != null ) {
                cacheMap.mergeFrom(previous);
            }
            cacheMap.cacheStatusListener = statusListener;
            registerCacheMap(filename, cacheMap);
            loadFile(filename);
        }
        else {
            // The service's listeners are reattached because onDestroy detaches them from the map
            // it held, while the static registry can still hand that map to a later instance.
            audioCacheMap.cacheDeleteListener = deleteListener;
            audioCacheMap.cacheStatusListener = statusListener;
            // The identity check stops a map from being merged into itself when the registered map
            // is already the current one.
            if ( merge && cacheMap != null && audioCacheMap != cacheMap ) {
                audioCacheMap.mergeFrom(cacheMap);
            }
            cacheMap = audioCacheMap;
        }
        // Set after the map switch; the loader receiver adopts a plain LOADED result only when its
        // filename equals this value.
        currentFilename = filename;
    }

    /**
     * Skips the save when no status change has happened since the start of the last confirmed
     * save.
     */
    private void saveCurrentIfChanged() {
        if ( isDirty() ) {
            startSaving(currentFilename, cacheMap);
        }
    }

    /**
     * Sent in place of a download when startDownload finds the cached file still on disk, so
     * listeners get a result without a network request.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.quaritec.djremixindia2020.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quaritec.djremixindia2020.extra.FROM_URI", fromUri);
        intent.putExtra("com.quaritec.djremixindia2020.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Starts AudioCacheLoader for the filename unless that same file is already loading. A
     * matching pendingFilename is cleared because its load is now under way, so the saver receiver
     * will not start it again.
     */
    final void loadFile(String filename) {
        if ( filename != null && filename.length() > 0 && !filename.equals(loadingFilename) ) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.quaritec.djremixindia2020.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            if ( filename.equals(pendingFilename) ) {
                pendingFilename = "";
            }
        }
    }

    /**
     * Both times start at zero, so a new service is clean until its first status change.
     */
    private boolean isDirty() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The channel id audio_cache matches the channel created in onCreate; on Android 8.0 and above
     * a notification on a channel that doesn't exist is not shown.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if ( notificationBuilder == null ) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache" )
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
                    ;
        }
        return notificationBuilder;
    }

    /**
     * Saves the current map under the given name, whatever file the map was loaded from.
     */
    private void saveCache(String filename) {
        startSaving(filename, cacheMap);
    }

    /**
     * The intent carries only the filename, so the map is registered under that name before the
     * saver starts. savingStartTime records the start for isDirty. startForegroundService requires
     * that, on Android 8.0 and above, the started service calls startForeground soon after.
     */
    private void startSaving(String filename, AudioCacheMap audioCacheMap) {
        if ( filename != null && filename.length() > 0 && audioCacheMap != null
             && !filename.equals(savingFilename) ) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(filename, audioCacheMap);
            intent.putExtra("com.quaritec.djremixindia2020.extra.FILENAME", filename);
            savingFilename = filename;
            savingStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * ArraySet ignores duplicates, so a URI added both by startDownload and by a DOWNLOADING
     * broadcast is held once.
     */
    private void addPendingDownload(String uri) {
        if ( pendingDownloads == null ) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    /**
     * The CacheService setters forward to the current map and do nothing once onDestroy has
     * cleared it.
     */
    @Override
    public void setStatus(String key, CacheItem.Status status) {
        if ( cacheMap != null ) {
            cacheMap.setStatus(key, status);
        }
    }

    @Override
    public void setProgress(String key, int progress) {
        if ( cacheMap != null ) {
            cacheMap.setProgress(key, progress);
        }
    }

    @Override
    public void setProgress(String key, int progress, CacheItem.Status status) {
        if ( cacheMap != null ) {
            cacheMap.setProgress(key, progress, status);
        }
    }

    @Override
    public void setCached(String key, boolean cached) {
        if ( cacheMap != null ) {
            cacheMap.setCached(key, cached);
        }
    }

    /**
     * False for a null URI or when no downloads are pending.
     */
    boolean isPendingDownload(String uri) {
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    /**
     * Empty string once the map has been cleared.
     */
    @Override
    public String getCacheDirPath() {
        String result = "";
        if ( cacheMap != null ) {
            result = cacheMap.getCacheDir();
        }
        return result;
    }

    /**
     * Queues without re-downloading a cached file and without autoplay.
     */
    public boolean download(final String uri) {
        return startDownload(uri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, is cached with its file still on disk, or a
     * download was started; false for a null or empty URI, a cleared map, or no network
     * connection. Setting always skips the cache check, so a cached file is fetched again.
     */
    public boolean startDownload(final String uri, boolean always, boolean play, PendingIntent autoplayIntent) {
        if ( isPendingDownload(uri) ) {
            return true; // Already in the download queue.
        }
        // Built before knowing whether a download starts; it is posted only when showForeground
        // runs.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        boolean queued = false;
        if ( cacheMap != null && uri != null && uri.length() > 0 ) {

            // A cached entry whose file has gone from disk falls through to a fresh download.
            // Example: isCached true but the file missing leaves queued false, so the network
            // branch runs.
            if ( !always && cacheMap.isCached(uri) ) {
                String toPath = cacheMap.getPath(uri);
                File file = new File(toPath);
                if (file.exists()) {
                    cacheMap.setStatus(uri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(uri, toPath);
                    queued = true;
                }
            }
            if (!queued) {
                // Without a connection nothing is queued, the status stays as it was, and false is
                // returned.
                if (NetworkUtils.isConnected()) {
                    cacheMap.setStatus(uri, CacheItem.Status.QUEUED);

                    // Download the file to the cache directory.
                    String cacheDir = cacheMap.getCacheDir();
                    File downloadDir = new File(cacheDir);
                    // mkdirs creates any missing parent directories and does nothing when the
                    // directory already exists.
                    downloadDir.mkdirs();

                    // The file goes to a temporary path recorded in the map, and TO_PATH is read
                    // back from the map so downloader and map agree on the path.
                    String toPath = cacheMap.getTempPath(uri);
                    cacheMap.setPath(uri, toPath);

                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.quaritec.djremixindia2020.extra.FROM_URI", uri);
                    intent.putExtra("com.quaritec.djremixindia2020.extra.TO_PATH", cacheMap.getPath(uri));
                    intent.putExtra("com.quaritec.djremixindia2020.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.quaritec.djremixindia2020.extra.AUTOPLAY", play);
                    // The current filename travels with the request and comes back in the
                    // downloader's broadcasts, letting the receiver tell whether the result
                    // belongs to the map current then.
                    intent.putExtra("com.quaritec.djremixindia2020.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    intent.putExtra("com.quaritec.djremixindia2020.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        intent.putExtra("com.quaritec.djremixindia2020.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    intent.putExtra("com.quaritec.djremixindia2020.extra.OVERWRITE", false);
                    // Responses of type text/html are listed as unacceptable for the downloader.
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.quaritec.djremixindia2020.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                    // The foreground notification is shown and the counter raised only for a download
                    // that is really started, so each one is matched by its completion.
                    showForeground(notification);
                    startService(intent);
                    addPendingDownload(uri); // Keep track of pending downloads
                    queued = true;
                }
            }
        }
        return queued;
    }

    /**
     * Returns true whenever the URI is cached, even when its path is empty or the asynchronous
     * delete later fails; the outcome comes as DELETED or ERROR. If the file is already gone the
     * entry is marked uncached and READY with no broadcast.
     */
    @Override
    public boolean delete(final String uri) {
        boolean queued = false;
        if ( cacheMap != null ) {
            if ( uri != null && uri.length() > 0 ) {
                if ( cacheMap.isCached(uri) ) {
                    final String path = cacheMap.getPath(uri);
                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        if (file.exists()) {
                            // The callback reads the cacheMap field when it runs, so the entry is
                            // updated in whichever map is current at that time.
                            FileDeleteTask.FileDeleteCallback callback = new FileDeleteTask.FileDeleteCallback() {
                                @Override
                                public void onResult(boolean result) {
                                    if (result) {
                                        cacheMap.setCached(uri, false);
                                        cacheMap.setStatus(uri, CacheItem.Status.READY);
                                        broadcastDeleted(uri, path);
                                    }
                                    else {
                                        broadcastError(uri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            };
                            FileDeleteTask deleteFileAsyncTask = new FileDeleteTask(callback);
                            deleteFileAsyncTask.execute(path);
                        } else {
                            cacheMap.setCached(uri, false);
                            cacheMap.setStatus(uri, CacheItem.Status.READY);
                        }
                    }
                    queued = true;
                }
            }
        }
        return queued;
    }

    /**
     * Only a QUEUED or DOWNLOADING item gets a CANCEL request; its status is left as is here and
     * becomes CANCELLED when the downloader's CANCELLED broadcast is received.
     */
    @Override
    public void cancelDownload(final String uri) {
        if ( cacheMap != null ) {
            if ( uri != null && uri.length() > 0 ) {
                // Cancel if downloading.
                CacheItem.Status status = cacheMap.getStatus(uri);
                if ( status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING )
                {
                    Intent intent = new Intent("com.quaritec.djremixindia2020.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.quaritec.djremixindia2020.extra.FROM_URI", uri);
                    intent.putExtra("com.quaritec.djremixindia2020.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.quaritec.djremixindia2020.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    startService(intent);
                }
            }
        }
    }

    /**
     * The broadcast methods re-publish worker results under AudioCache actions with the default
     * category, so clients listen to this service's actions rather than to each worker's own.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.quaritec.djremixindia2020.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quaritec.djremixindia2020.extra.FROM_URI", fromUri);
        intent.putExtra("com.quaritec.djremixindia2020.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.quaritec.djremixindia2020.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quaritec.djremixindia2020.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.quaritec.djremixindia2020.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quaritec.djremixindia2020.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.quaritec.djremixindia2020.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quaritec.djremixindia2020.extra.FROM_URI", fromUri);
        intent.putExtra("com.quaritec.djremixindia2020.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.quaritec.djremixindia2020.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quaritec.djremixindia2020.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastError(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction("com.quaritec.djremixindia2020.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quaritec.djremixindia2020.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.quaritec.djremixindia2020.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Error broadcast with an empty FILE and no message, used where no key or message is at hand.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.quaritec.djremixindia2020.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quaritec.djremixindia2020.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Called by the system when the service is first created.
     */
    @Override
    public void onCreate() {
        // Creates the notification channel, makes sure a map with the status listener exists, and
        // registers the four receivers for worker broadcasts.
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Android 8.0 and above requires channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create a channel for downloads
            NotificationChannel downloadsChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            // Configure the Download Channel.
            downloadsChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            downloadsChannel.setShowBadge(false);
            downloadsChannel.enableLights(false);
            downloadsChannel.enableVibration(false);
            notificationManager.createNotificationChannel(downloadsChannel);
        }
        // The field initializer has already created a map, so this only replaces a null map or the
        // shared EMPTY one.
        if ( cacheMap == null || cacheMap == AudioCacheMap.EMPTY ) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        // Only the status listener is attached here; the delete listener was passed to the
        // constructor.
        cacheMap.cacheStatusListener = statusListener;

        // Each receiver is registered at most once per instance; onDestroy unregisters it and sets
        // the field back to null.
        if ( fileDownloaderReceiver == null ) {
            IntentFilter filter = new IntentFilter("com.quaritec.djremixindia2020.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.quaritec.djremixindia2020.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.quaritec.djremixindia2020.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.quaritec.djremixindia2020.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.quaritec.djremixindia2020.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if ( fileDownloaderReceiver != null ) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }
        if ( saverReceiver == null ) {
            IntentFilter filter = new IntentFilter("com.quaritec.djremixindia2020.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.quaritec.djremixindia2020.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.quaritec.djremixindia2020.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if ( saverReceiver != null ) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Starting from empty means no save is marked in flight, so a saver broadcast for
                // an earlier instance's save doesn't match and is ignored.
                savingFilename = "";
            }
        }
        if ( loaderReceiver == null ) {
            IntentFilter filter = new IntentFilter("com.quaritec.djremixindia2020.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.quaritec.djremixindia2020.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.quaritec.djremixindia2020.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.quaritec.djremixindia2020.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if ( loaderReceiver != null ) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Likewise no load is marked in flight, so startup accepts any first load request.
                loadingFilename = "";
            }
        }
        if ( updaterReceiver == null ) {
            IntentFilter filter = new IntentFilter("com.quaritec.djremixindia2020.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.quaritec.djremixindia2020.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.quaritec.djremixindia2020.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if ( updaterReceiver != null ) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * The service is starting, due to a call to startService()
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action; START and SET_ITEM do nothing. START_NOT_STICKY means the
        // system does not restart the service after killing it, so no redelivered or null intent
        // arrives here from such a restart.
        final String action = intent.getAction();

        if ( action.equals("com.quaritec.djremixindia2020.AudioCache.action.START") ) {
        }
        else if ( action.equals("com.quaritec.djremixindia2020.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.quaritec.djremixindia2020.extra.FILENAME");
            // A missing FILENAME falls back to the current file; if both are empty the empty name
            // is later ignored by startSaving.
            if ( (filename == null || filename.length() == 0 ) && (currentFilename != null && currentFilename.length() > 0) ) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED set a clean map is not saved; without it a save always starts
            // unless that same file is already being saved.
            final boolean saveIfChanged = intent.getBooleanExtra("com.quaritec.djremixindia2020.extra.ONLY_IF_CHANGED", false);
            if ( !saveIfChanged || isDirty() ) {
                saveCache(filename);
            }
        }
        else if (action.equals("com.quaritec.djremixindia2020.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.quaritec.djremixindia2020.extra.FILENAME");
            // Same fallback as for saving; loadFile ignores an empty name and a name already
            // loading.
            if ( (filename == null || filename.length() == 0 ) && (currentFilename != null && currentFilename.length() > 0) ) {
                filename = currentFilename;
            }
            loadFile(filename);
        }
        else if (action.equals("com.quaritec.djremixindia2020.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.quaritec.djremixindia2020.AudioCache.action.DOWNLOAD")) {
            // Download the file to the cache directory.
            String uri = intent.getStringExtra("com.quaritec.djremixindia2020.extra.FROM_URI");
            // OVERWRITE here becomes the always flag, which re-downloads even a file already in
            // the cache.
            boolean always = intent.getBooleanExtra("com.quaritec.djremixindia2020.extra.OVERWRITE", false);
            boolean play = intent.getBooleanExtra("com.quaritec.djremixindia2020.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.quaritec.djremixindia2020.extra.AUTOPLAY_INTENT");
            // Queue the download.
            startDownload(uri, always, play, autoplayIntent);
        }
        else if (action.equals("com.quaritec.djremixindia2020.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.quaritec.djremixindia2020.extra.FROM_URI");
            delete(uri);
        }
        return START_NOT_STICKY;
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again after all have
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // All clients have unbound with unbindService()
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * The service is no longer used and is being destroyed
     */
    @Override
    public void onDestroy() {
        // Unregister the local broadcast receiver.
        if ( fileDownloaderReceiver != null ) {
            // Receivers go first, so no worker broadcast reaches this instance while it is being
            // torn down.
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if ( saverReceiver != null ) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if ( loaderReceiver != null ) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if ( updaterReceiver != null ) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The receivers are already gone, so the SAVED broadcast for this save neither updates
        // lastSaveTime nor is re-published by this instance.
        saveCurrentIfChanged();

        // Detach the listeners from the cache map.
        if ( cacheMap != null ) {
            // The map can remain in the static registry, so its listeners are detached to stop it
            // calling back into this destroyed service.
            cacheMap.cacheStatusListener = null;
            cacheMap.cacheDeleteListener = null;
        }
        // From here on, every CacheService method returns its empty default.
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /*
     * Implement CacheService.
     */

    /**
     * Switch to the cache of the specified filename.
     * @param filename: the cache filename.
     */
    @Override
    public void setCurrent(String filename) {
        // Throws on a null filename. With no current file, the map in use is carried into the new
        // file's map; otherwise the outgoing map is registered and saved under its own name before
        // switching without merging.
        if ( filename.length() > 0 ) {
            if ( cacheMap != null ) {
                if ( filename.equals(currentFilename) ) {
                    // No need to do anything if already current.
                    return;
                }
                if ( currentFilename == null || currentFilename.length() <= 0 ) {
                    switchCache(filename, true);
                    return;
                }
                else {
                    // Registered here as well because startSaving returns without registering when
                    // a save of this name is already running, and the map must stay findable by
                    // name once cacheMap is replaced.
                    registerCacheMap(currentFilename, cacheMap);
                    saveCache(currentFilename);
                }
            }
            // Also reached when cacheMap is null, which switches without merging.
            switchCache(filename, false);
        }
    }

    /**
     * Load the cache stored in the specified filename and merge it into the current cache.
     * @param filename: the cache filename.
     */
    public void load(String filename) {
        if ( filename.length() > 0 ) {
            // Skip files previously marked as not found.
            boolean notfound = false;
            if ( filename.length() > 0 ) {
                SharedPreferences preferences = getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
                if (preferences != null) {
                    // The flag is set by markNotFound after a completed merge or a FILE_NOT_FOUND
                    // for a merge request, and once set the file is skipped.
                    notfound = preferences.getBoolean("notfound_" + filename, false);
                }
            }
            if ( !notfound && !filename.equals(currentFilename) ) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.quaritec.djremixindia2020.extra.FILENAME", filename);
                // MERGE_AND_DELETE makes the loader receiver merge the current map into the loaded
                // one, delete the file and mark it not found, rather than switching to it.
                intent.putExtra("com.quaritec.djremixindia2020.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Get the CacheItem for the specified path.
     * @param from_uri
     * @return the CacheItem if the path is cached.
     */
    public CacheItem getItem(String from_uri) {
        // Returns CacheItem.empty() rather than null once the map has been cleared.
        CacheItem item = CacheItem.empty();
        if ( cacheMap != null ) {
            item = cacheMap.getItem(from_uri);
        }
        return item;
    }

    /**
     * Does the specified path exists in the cache?
     * @param from_uri
     * @return true if the path is cached.
     */
    public boolean contains(String from_uri) {
        // False once the map has been cleared, as with isCached below.
        boolean contains = false;
        if ( cacheMap != null ) {
            contains = cacheMap.contains(from_uri);
        }
        return contains;
    }

    @Override
    public boolean isCached(String from_uri) {
        boolean cached = false;
        if ( cacheMap != null ) {
            cached = cacheMap.isCached(from_uri);
        }
        return cached;
    }

    @Override
    public String getPath(String from_uri) {
        String path = "";
        if ( cacheMap != null ) {
            path = cacheMap.getPath(from_uri);
        }
        return path;
    }

    @Override
    public String getFileName(String from_uri) {
        String fileName = "";
        if ( cacheMap != null ) {
            fileName = cacheMap.getFileName(from_uri);
        }
        return fileName;
    }

    /**
     * Receive local broadcasts from {@link FileDownloader} and publish as broadcasts from our service.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.quaritec.djremixindia2020.extra.AUDIO_CACHE_FILENAME");
            // isCurrent is true when the download was requested while this same file was current.
            // Otherwise the result is applied here only if the current map already has the key,
            // and a DOWNLOADED result is also handed to AudioCacheUpdater to record in its own
            // file.
            final boolean isCurrent = (filename != null && filename.equals(currentFilename));

            if ( "com.quaritec.djremixindia2020.FileDownloader.broadcast.DOWNLOADING".equals(action) ) {
                String fromUri = intent.getStringExtra("com.quaritec.djremixindia2020.extra.FROM_URI");

                if ( fromUri != null && fromUri.length() > 0
                     && ( isCurrent || cacheMap.contains(fromUri) )) {
                    String toPath = intent.getStringExtra("com.quaritec.djremixindia2020.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);

                    // The URI is marked pending here too, so a download seen only through its
                    // broadcasts is still treated as this service's when it ends.
                    addPendingDownload(fromUri);

                    Intent broadcast = new Intent();
                    broadcast.setAction("com.quaritec.djremixindia2020.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.quaritec.djremixindia2020.extra.FROM_URI", fromUri);
                    broadcast.putExtra("com.quaritec.djremixindia2020.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(broadcast);
                }
            }
            // A separate if rather than part of the else-if chain; the actions differ, so at most
            // one branch runs for a broadcast.
            if ( "com.quaritec.djremixindia2020.FileDownloader.broadcast.DOWNLOADED".equals(action) ) {
                String fromUri = intent.getStringExtra("com.quaritec.djremixindia2020.extra.FROM_URI");

                if ( fromUri != null && fromUri.length() > 0 ) {
                    if ( isCurrent || cacheMap.contains(fromUri) ) {
                        String toPath = intent.getStringExtra("com.quaritec.djremixindia2020.extra.TO_PATH");
                        cacheMap.setCached(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        boolean play = intent.getBooleanExtra("com.quaritec.djremixindia2020.extra.AUTOPLAY", false);
                        if ( play ) {
                            // The autoplay PendingIntent travels through the downloader and is
                            // fired once the file is marked cached; a cancelled one is ignored.
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.quaritec.djremixindia2020.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException cdex) {
                                    // Ignore a cancelled autoplay intent.
                                }
                            }
                        }

                        // complete must be read before the URI leaves pendingDownloads, because
                        // after removal isPendingDownload returns false.
                        boolean complete = isCurrent || isPendingDownload(fromUri);
                        if ( pendingDownloads != null ) {
                            pendingDownloads.remove(fromUri);
                            if ( pendingDownloads.isEmpty() ) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);

                        // Was this download started and completed in this context?
                        if (complete) {
                            --activeDownloads;
                            // Clamping keeps more endings than starts from driving the counter
                            // negative. At zero a changed map is saved and stopForeground(true)
                            // removes the notification.
                            if ( activeDownloads <= 0 ) {
                                activeDownloads = 0;
                                // Explicitly save if we had a download.
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
                // For a download requested under another file, AudioCacheUpdater writes the result
                // into that file. All incoming extras are copied, so AUTOPLAY and the autoplay
                // intent reach the updater, and the updater receiver fires autoplay on its SAVED
                // broadcast.
                if ( !isCurrent ) {
                    // Call AudioCacheUpdater to update the final location to this file
                    final String path = intent.getStringExtra("com.quaritec.djremixindia2020.extra.TO_PATH");
                    if ( filename != null && !filename.isEmpty()
                         && fromUri != null && !fromUri.isEmpty()
                         && path != null && !path.isEmpty() )
                    {
                        Intent update = new Intent("com.quaritec.djremixindia2020.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            update.putExtras(intent.getExtras());
                        }
                        update.putExtra("com.quaritec.djremixindia2020.extra.AUDIO_CACHE_FILENAME", filename);
                        update.putExtra("com.quaritec.djremixindia2020.extra.KEY", fromUri);
                        update.putExtra("com.quaritec.djremixindia2020.extra.PATH", path);
                        ContextCompat.startForegroundService(AudioCacheService.this, update);
                    }
                }
            }
            else if ( "com.quaritec.djremixindia2020.FileDownloader.broadcast.PROGRESS".equals(action) ) {
                String fromUri = intent.getStringExtra("com.quaritec.djremixindia2020.extra.FROM_URI");
                if ( fromUri != null && fromUri.length() > 0 && ( isCurrent || cacheMap.contains(fromUri) ) ) {
                    // Both byte counts default to 0. Example: 1500 of 3000 bytes gives a
                    // determinate bar filled halfway.
                    long progress = intent.getLongExtra("com.quaritec.djremixindia2020.extra.PROGRESS_BYTES", 0);
                    long max = intent.getLongExtra("com.quaritec.djremixindia2020.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.quaritec.djremixindia2020.extra.TO_PATH");
                    // Shows the text after the last '/', or after the last '\\' when there is no
                    // '/'. Example: /cache/a/song.mp3 shows song.mp3, and a path with neither
                    // separator is shown whole.
                    String displayName = "";
                    if ( toPath != null ) {
                        displayName = toPath;
                        int index = toPath.lastIndexOf('/');
                        if ( index < 0 ) {
                            index = toPath.lastIndexOf('\\');
                        }
                        if ( index >= 0 ) {
                            displayName = toPath.substring(index + 1);
                        }
                    }
                    Notification progressNotification = getNotificationBuilder()
                            .setContentText(displayName)
                            .setProgress(
                                (int) max,
                                (int) progress,
                                false
                            )
                            .build();
                    // Same id as the foreground notification, so the progress replaces it in
                    // place.
                    notificationManager.notify(R.id.audio_download_notification, progressNotification);
                }
            }
            else if ( "com.quaritec.djremixindia2020.FileDownloader.broadcast.CANCELLED".equals(action) ) {
                String fromUri = intent.getStringExtra("com.quaritec.djremixindia2020.extra.FROM_URI");
                if ( fromUri != null && fromUri.length() > 0 ) {
                    // Same bookkeeping as DOWNLOADED, except the item is marked CANCELLED and
                    // nothing is re-published.
                    if ( isCurrent || cacheMap.contains(fromUri) ) {
                        cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);

                        boolean complete = isCurrent || isPendingDownload(fromUri);
                        if ( pendingDownloads != null ) {
                            pendingDownloads.remove(fromUri);
                            if ( pendingDownloads.isEmpty() ) {
                                pendingDownloads = null;
                            }
                        }

                        // Was this download started and completed in this context?
                        if ( complete ) {
                            --activeDownloads;
                            if ( activeDownloads <= 0 ) {
                                activeDownloads = 0;
                                // Explicitly save if we had a download.
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ( "com.quaritec.djremixindia2020.FileDownloader.broadcast.ERROR".equals(action) ) {
                String fromUri = intent.getStringExtra("com.quaritec.djremixindia2020.extra.FROM_URI");
                if ( fromUri != null && fromUri.length() > 0 ) {
                    if ( isCurrent || cacheMap.contains(fromUri) ) {
                        cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
                        String errorMessage = intent.getStringExtra("com.quaritec.djremixindia2020.extra.ERROR_MESSAGE");
                        if ( errorMessage != null && errorMessage.length() > 0 ) {
                            // A message present goes out with the key; an empty or missing one
                            // yields the generic error broadcast without the key.
                            broadcastError(fromUri, errorMessage);
                        }
                        else {
                            broadcastError();
                        }

                        boolean complete = isCurrent || isPendingDownload(fromUri);
                        if ( pendingDownloads != null ) {
                            pendingDownloads.remove(fromUri);
                            if ( pendingDownloads.isEmpty() ) {
                                pendingDownloads = null;
                            }
                        }

                        // Was this download started in this context?
                        if ( complete ) {
                            --activeDownloads;
                            if ( activeDownloads <= 0 ) {
                                activeDownloads = 0;
                                // Explicitly save if we had a download.
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that finished under a file other than the
     * current one. SAVED is re-published as DOWNLOADED whether or not the URI was pending, but
     * only a pending URI ends an active download.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ( "com.quaritec.djremixindia2020.AudioCacheUpdater.broadcast.SAVED".equals(action) ) {
                final String fromUri = intent.getStringExtra("com.quaritec.djremixindia2020.extra.KEY");
                if ( fromUri != null && fromUri.length() > 0  ) {
                    final String toPath = intent.getStringExtra("com.quaritec.djremixindia2020.extra.PATH");

                    final boolean play = intent.getBooleanExtra("com.quaritec.djremixindia2020.extra.AUTOPLAY", false);
                    if ( play ) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.quaritec.djremixindia2020.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException cdex) {
                                // Ignore a cancelled autoplay intent.
                            }
                        }
                    }

                    // A pending URI is one this instance started or saw begin, so its end lowers
                    // the active count and may leave the foreground.
                    boolean current = isPendingDownload(fromUri);
                    if ( current ) {
                        if ( pendingDownloads != null ) {
                            pendingDownloads.remove(fromUri);
                            if ( pendingDownloads.isEmpty() ) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);

                        // Was this download started and completed in this context?
                        --activeDownloads;
                        if ( activeDownloads <= 0 ) {
                            activeDownloads = 0;
                            // Explicitly save if we had a download.
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            }
            else if ( "com.quaritec.djremixindia2020.AudioCacheUpdater.broadcast.CANCELLED".equals(action) ) {
                final String fromUri = intent.getStringExtra("com.quaritec.djremixindia2020.extra.KEY");
                // The updater's CANCELLED and ERROR results are ignored unless the URI is pending,
                // and they publish nothing; they only end the active download.
                if ( fromUri != null && fromUri.length() > 0 && isPendingDownload(fromUri) ) {
                    boolean current = isPendingDownload(fromUri);
                    if ( current ) {
                        if ( pendingDownloads != null ) {
                            pendingDownloads.remove(fromUri);
                            if ( pendingDownloads.isEmpty() ) {
                                pendingDownloads = null;
                            }
                        }

                        // Was this download started and completed in this context?
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // Explicitly save if we had a download.
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ( "com.quaritec.djremixindia2020.AudioCacheUpdater.broadcast.ERROR".equals(action) ) {
                final String fromUri = intent.getStringExtra("com.quaritec.djremixindia2020.extra.KEY");
                if ( fromUri != null && fromUri.length() > 0 && isPendingDownload(fromUri) ) {
                    boolean current = isPendingDownload(fromUri);
                    if ( current ) {
                        if ( pendingDownloads != null ) {
                            pendingDownloads.remove(fromUri);
                            if ( pendingDownloads.isEmpty() ) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if ( activeDownloads <= 0 ) {
                            activeDownloads = 0;
                            // Explicitly save if we had a download.
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. Loads requested through load() carry MERGE_AND_DELETE and
     * are folded into the current map; loads from loadFile carry no flag and switch the service to
     * that file's map.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ( "com.quaritec.djremixindia2020.AudioCacheLoader.broadcast.LOADED".equals(action) ) {
                final String filename = intent.getStringExtra("com.quaritec.djremixindia2020.extra.FILENAME");
                if ( filename != null && filename.length() > 0 ) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.quaritec.djremixindia2020.extra.MERGE_AND_DELETE", false);
                    if ( mergeAndDelete ) {
                        // A merge load of the file already current is ignored.
                        if ( filename.length() > 0 && !filename.equals(currentFilename) ) {
                            // Merge.
                            AudioCacheMap cacheMap = findCacheMap(filename);
                            if ( cacheMap != null ) {
                                cacheMap.cacheDeleteListener = deleteListener;
                                cacheMap.cacheStatusListener = statusListener;
                                if (cacheMap != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null) {
                                    cacheMap.mergeFrom(AudioCacheService.this.cacheMap);
                                }
                                // The loaded map, now holding the merge, becomes current and is
                                // registered under the current filename, so later saves write it
                                // to the current file.
                                AudioCacheService.this.cacheMap = cacheMap;
                                registerCacheMap(currentFilename, AudioCacheService.this.cacheMap);

                                // Explicitly delete.
                                File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if ( file.exists() ) {
                                    FileDeleteTask.FileDeleteCallback callback = new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onResult(boolean result) {
                                        }
                                    };
                                    FileDeleteTask deleteFileAsyncTask = new FileDeleteTask(callback);
                                    deleteFileAsyncTask.execute(path);
                                }
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0) {
                                    if (cacheMaps != null) {
                                        cacheMaps.remove(filename);
                                    }
                                }
                                // Stamping the change time marks the merged map dirty, so the next
                                // save-if-changed writes it.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    }
                    else if ( filename.equals(currentFilename) ) {
                        // With merge set, switchCache takes the loaded map from the registry,
                        // calls mergeFrom on it with the map in use, reattaches the listeners and
                        // makes it current.
                        switchCache(filename, true);
                        if ( filename.equals(pendingFilename) ) {
                            pendingFilename = "";
                        }
                        // Marked changed so the merged result is written by the next
                        // save-if-changed.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            }
            else if ( "com.quaritec.djremixindia2020.AudioCacheLoader.broadcast.CANCELLED".equals(action) ) {
                final String filename = intent.getStringExtra("com.quaritec.djremixindia2020.extra.FILENAME");
                // Only the load this service is waiting for is reported; cancellations for other
                // files are ignored.
                if ( filename != null && filename.equals(loadingFilename) ) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ( "com.quaritec.djremixindia2020.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action) ) {
                final String filename = intent.getStringExtra("com.quaritec.djremixindia2020.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.quaritec.djremixindia2020.extra.MERGE_AND_DELETE", false);
                // A missing merge source is flagged so load stops requesting it; a missing plain
                // load that is still awaited sends the generic error.
                if ( mergeAndDelete ) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if ( filename != null && filename.equals(loadingFilename) ) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
            else if ( "com.quaritec.djremixindia2020.AudioCacheLoader.broadcast.ERROR".equals(action) ) {
                final String filename = intent.getStringExtra("com.quaritec.djremixindia2020.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.quaritec.djremixindia2020.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads send nothing; only the awaited plain load reports an
                // error and clears its name.
                if ( !mergeAndDelete && filename != null && filename.equals(loadingFilename) ) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Every outcome of the save in flight clears savingFilename, which allows another save of that
     * name, and then starts any pending load. Broadcasts for other filenames are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ( "com.quaritec.djremixindia2020.AudioCacheSaver.broadcast.SAVED".equals(action) ) {
                final String filename = intent.getStringExtra("com.quaritec.djremixindia2020.extra.FILENAME");
                if ( filename != null && filename.equals(savingFilename) ) {
                    // The save counts only when the saver confirms, so a cancelled or failed save
                    // leaves the cache dirty; it is dated from its start, so a change made while it
                    // ran still leaves the cache dirty.
                    lastSaveTime = savingStartTime;
                    broadcastSaved(filename);
                    savingFilename = "";
                    // Set back to empty after loadFile, which also clears it when the names match.
                    if ( pendingFilename != null && pendingFilename.length() > 0 ) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ( "com.quaritec.djremixindia2020.AudioCacheSaver.broadcast.CANCELLED".equals(action) ) {
                final String filename = intent.getStringExtra("com.quaritec.djremixindia2020.extra.FILENAME");
                if ( filename != null && filename.equals(savingFilename) ) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if ( pendingFilename != null && pendingFilename.length() > 0 ) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ( "com.quaritec.djremixindia2020.AudioCacheSaver.broadcast.ERROR".equals(action) ) {
                final String filename = intent.getStringExtra("com.quaritec.djremixindia2020.extra.FILENAME");
                if ( filename != null && filename.equals(savingFilename) ) {
                    broadcastError();
                    savingFilename = "";
                    if ( pendingFilename != null && pendingFilename.length() > 0 ) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }
}
