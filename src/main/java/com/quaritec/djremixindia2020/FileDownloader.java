/*
 * An IntentService that downloads one URI per queued intent into a file or directory and reports
 * what happens through local broadcasts. onHandleIntent runs on the worker thread: it reads the
 * extras, records sourceUri and timestamp, and calls downloadFile. downloadFile holds a Wi-Fi lock
 * and hands the transfer to DownloadHelper.download with a DownloadListener that broadcasts
 * progress. Cancel requests are handled in onStartCommand on the main thread, which sets the
 * volatile cancelled flags on the service and on the current listener so the running transfer can
 * see them. Broadcasts carry the starting intent's extras plus the source URI so receivers can
 * match them to their request.
 */
package com.quaritec.djremixindia2020;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Action and extra keys; the broadcast actions go through LocalBroadcastManager, so they reach
     * receivers only within this app's process.
     */
    private static final String ACTION_CANCEL = "com.quaritec.djremixindia2020.FileDownloader.action.CANCEL";
    private static final String ACTION_BROADCAST_DOWNLOADING = "com.quaritec.djremixindia2020.FileDownloader.broadcast.DOWNLOADING";
    private static final String ACTION_BROADCAST_DOWNLOADED = "com.quaritec.djremixindia2020.FileDownloader.broadcast.DOWNLOADED";
    private static final String ACTION_BROADCAST_CANCELLED = "com.quaritec.djremixindia2020.FileDownloader.broadcast.CANCELLED";
    private static final String ACTION_BROADCAST_ERROR = "com.quaritec.djremixindia2020.FileDownloader.broadcast.ERROR";
    private static final String ACTION_BROADCAST_PROGRESS = "com.quaritec.djremixindia2020.FileDownloader.broadcast.PROGRESS";
    private static final String EXTRA_FROM_URI = "com.quaritec.djremixindia2020.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.quaritec.djremixindia2020.extra.TO_PATH";
    private static final String EXTRA_TIMESTAMP = "com.quaritec.djremixindia2020.extra.TIMESTAMP";
    private static final String EXTRA_ACCEPT_HEADER = "com.quaritec.djremixindia2020.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.quaritec.djremixindia2020.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE = "com.quaritec.djremixindia2020.extra.OVERWRITE";
    private static final String EXTRA_ERROR_MESSAGE = "com.quaritec.djremixindia2020.extra.ERROR_MESSAGE";
    private static final String EXTRA_PROGRESS_BYTES = "com.quaritec.djremixindia2020.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.quaritec.djremixindia2020.extra.TOTAL_BYTES";

    /**
     * Set in onCreate, which runs before any intent is handled or any broadcast is sent.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Replaced for each download; onStartCommand and onDestroy read it from the main thread to
     * flag the running transfer as cancelled.
     */
    DownloadListener listener;
    /**
     * Written on the main thread and read on the worker thread, so it is volatile; onHandleIntent
     * resets it for each intent.
     */
    private volatile boolean cancelled;
    /**
     * The URI and timestamp of the intent being handled, which onStartCommand compares against
     * incoming cancel requests.
     */
    private volatile String sourceUri;
    private volatile long timestamp;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file when the transfer completes, or when the file already exists and
     * overwrite is false. Returns null if either text is null or an IOException is caught, the
     * latter after an error broadcast. It throws IllegalArgumentException if no filename can be
     * guessed for a directory target.
     */
    private File downloadFile(String fromUriText, String toPathText, String acceptText, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        File downloadedFile = null;
        File toFile;
        String filename;

        if (fromUriText != null && toPathText != null) {
            toFile = new File(toPathText);

            if (toFile.isDirectory()) {
                filename = URLUtil.guessFileName(fromUriText, null, null);
                if (filename == null)
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                toFile = new File(toFile, filename);
            }

            // An existing file is left untouched unless overwrite is set, and it still counts as
            // downloaded.
            if (overwrite || !toFile.exists()) {
                WifiManager wifi = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                // A full-mode lock keeps the Wi-Fi radio active for the length of the transfer.
                WifiManager.WifiLock wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

                try {
                    if (wifiLock != null) {
                        // Without reference counting, the single release in the finally block
                        // frees the lock however it was acquired.
                        wifiLock.setReferenceCounted(false);
                        try {
                            wifiLock.acquire();
                        } catch(UnsupportedOperationException e) {
                            e.printStackTrace();
                        }
                    }

                    filename = toFile.getAbsolutePath();

                    // Notify start of downloading.
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_BROADCAST_DOWNLOADING);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    if(originalIntent != null)
                        broadcast.putExtras(originalIntent.getExtras());
                    broadcast.putExtra(EXTRA_FROM_URI, fromUriText);
                    broadcast.putExtra(EXTRA_TO_PATH, filename);
                    broadcastManager.sendBroadcast(broadcast);

                    // Assigned to the field before the transfer starts so that a cancel arriving
                    // in onStartCommand can reach this listener.
                    listener = new DownloadListener(fromUriText, new Intent(originalIntent));
                    DownloadHelper.download(fromUriText, toFile, acceptText, unacceptableMimeTypes, listener);
                    // Reached only if download returned without throwing an IOException.
                    downloadedFile = toFile;
                } catch(IOException e) {
                    e.printStackTrace();
                    broadcastError(fromUriText, e.getMessage(), originalIntent);
                } finally {
                    // Runs on success and on failure; the isHeld check covers the case where
                    // acquire threw.
                    if (wifiLock != null && wifiLock.isHeld())
                        wifiLock.release();
                }
            } else {
                downloadedFile = toFile;
            }
        }

        return downloadedFile;
    }

    private void broadcastCancelled(String fromUriText, Intent originalIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_BROADCAST_CANCELLED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if(originalIntent != null && originalIntent.getExtras() != null)
            broadcast.putExtras(originalIntent.getExtras());
        broadcast.putExtra(EXTRA_FROM_URI, fromUriText);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Like broadcastCancelled, this copies the original extras only when there are any, then adds
     * the URI and the message.
     */
    private void broadcastError(String fromUriText, String message, Intent originalIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if(originalIntent != null && originalIntent.getExtras() != null)
            broadcast.putExtras(originalIntent.getExtras());
        broadcast.putExtra(EXTRA_FROM_URI, fromUriText);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and any in-flight listener, so the transfer stops at its next
        // progress callback.
        cancelled = true;
        if(listener != null)
            listener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel applies to the transfer that was running, not to the intents queued after it.
        cancelled = false;
        sourceUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
        String toPathText = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptText = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true when the caller leaves it out.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if(sourceUri != null && toPathText != null) {
            File localFile = downloadFile(sourceUri, toPathText, acceptText, unacceptableMimeTypes, overwrite, intent);

            // Checked before localFile, so a transfer cancelled mid-way reports CANCELLED rather
            // than DOWNLOADED.
            if(cancelled) {
                broadcastCancelled(sourceUri, intent);
            } else if(localFile != null) {
                // The download was successful.

                // Notify.
                Intent broadcast = new Intent();
                broadcast.setAction(ACTION_BROADCAST_DOWNLOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null)
                    broadcast.putExtras(intent.getExtras());
                broadcast.putExtra(EXTRA_FROM_URI, sourceUri);
                broadcast.putExtra(EXTRA_TO_PATH, localFile.getAbsolutePath());
                broadcastManager.sendBroadcast(broadcast);
            }
        } else if (!ACTION_CANCEL.equals(intent.getAction())) {
            broadcastError(sourceUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while the
        // worker is still busy with a download.
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String cancelFrom = intent.getStringExtra(EXTRA_FROM_URI);
                long ts = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

                // A zero timestamp on either side bypasses the timestamp check.
                boolean timestampOK = ts == 0 || timestamp == 0 || ts >= timestamp;

                // A null URI cancels whatever is running; otherwise the URI must be non-empty,
                // equal the current source, and pass the timestamp test. For example, a cancel
                // stamped 100 is ignored for a download stamped 150.
                if(cancelFrom == null || (cancelFrom.length() > 0 && cancelFrom.equals(sourceUri) && timestampOK)) {
                    cancelled = true;
                    if (listener != null)
                        listener.cancelled = true;
                    broadcastCancelled(sourceUri, intent);
                }
            }
        }

        // Cancel intents are still passed on to the superclass, so they are queued and reach
        // onHandleIntent, which ignores them. The service stops itself once that queue, downloads
        // included, is done.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Bridges DownloadHelper callbacks to progress broadcasts and carries the cancel flag back to
     * the transfer.
     */
    final class DownloadListener implements DownloadHelper.ProgressListener {
        private Intent originalIntent;
        private String fromUri;
        private long totalBytes;
        volatile boolean cancelled;

        DownloadListener(String uri, Intent intent) {
            fromUri = uri;
            originalIntent = intent;
        }

        @Override
        public final int getBufferSize() {
            // Five percent of the total with a 2 MiB floor: 100 MiB gives 5 MiB, while 10 MiB, or
            // an unknown total of 0, gives 2 MiB.
            return Math.max((int)(totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean broadcastProgress(final long downloadedBytes) {
            if(!cancelled) {
                Intent broadcast = new Intent();
                broadcast.setAction(ACTION_BROADCAST_PROGRESS);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if(originalIntent != null)
                    broadcast.putExtras(originalIntent.getExtras());
                broadcast.putExtra(EXTRA_FROM_URI, fromUri);
                broadcast.putExtra(EXTRA_PROGRESS_BYTES, downloadedBytes);
                broadcast.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                FileDownloader.this.broadcastManager.sendBroadcast(broadcast);
            }

            // Once cancelled, progress broadcasts stop, and the true result signals the caller to
            // stop.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long size) {
            totalBytes = size;
        }
    }
}
