/*
 * Tracks cache entries keyed by source URI in an access-ordered LinkedHashMap capped at
 * maxEntries. Once the cap is exceeded, the least recently used entry is evicted and its file
 * deleted. Every mutator goes through item(), which creates missing entries, so setters never fail
 * on an unknown key but may evict another one. Reads of a missing key return a blank CacheItem
 * rather than null, except getStatus. write and read keep entries in iteration order, so a saved
 * map reloads with the same recency order.
 */
package com.quaritec.djremixindia2020;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's entries by source URI, least recently used first; past its size the eldest
 * entry is dropped and its file deleted.
 */
class AudioCacheMap {
    interface CacheDeleteListener {
        void onDelete(String key, String path, boolean result);
    }

    /**
     * Its cap is 0, so every entry that item() adds is evicted at once: size 1 exceeds 0, and a
     * new entry's path is "" so no file is touched.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    CacheStatusListener cacheStatusListener;
    CacheDeleteListener cacheDeleteListener;
    private final int maxEntries;
    /**
     * The true argument orders by access: get, including through item() and getItem, moves a key
     * to the end; containsKey does not.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            if (size() <= maxEntries)
                return false;
            String path = eldest.getValue().path;
            // Entries with no path, or whose file is already gone, are dropped without calling the
            // delete listener.
            if (path.length() > 0 && new File(path).exists()) {
                boolean result = new File(path).delete();
                if (cacheDeleteListener != null)
                    cacheDeleteListener.onDelete(eldest.getKey(), path, result);
            }
            return true;
        }
    };
    private int tempCount;

    AudioCacheMap(int maxEntries, CacheDeleteListener cacheDeleteListener) {
        this.maxEntries = maxEntries;
        this.cacheDeleteListener = cacheDeleteListener;
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    synchronized void setStatus(String key, CacheItem.Status status) {
        CacheItem item = item(key);
        // The listener fires only on an actual change of status.
        if (item.status != status) {
            item.status = status;
            if (cacheStatusListener != null)
                cacheStatusListener.onStatusChanged(key, status);
        }
    }

    synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    synchronized void setProgress(String key, int progress, CacheItem.Status status) {
        // Progress is stored before the status, so a status listener already sees the new
        // progress.
        setProgress(key, progress);
        setStatus(key, status);
    }

    synchronized void setCached(String key, boolean cached) {
        item(key).cached = cached;
    }

    synchronized void setPath(String key, String path) {
        item(key).path = path;
    }

    synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // An unknown key yields a fresh blank item (path "", not cached, READY) that is not
        // stored.
        return item != null ? item : CacheItem.empty();
    }

    boolean isCached(String key) {
        return getItem(key).cached;
    }

    String getPath(String key) {
        return getItem(key).path;
    }

    synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = items.get(key);
        // Unlike getItem, a missing key yields null here.
        return item != null ? item.status : null;
    }

    String getFileName(String key) {
        // For an unknown key the path is "", which gives the name "".
        return new File(getPath(key)).getName();
    }

    /** The audio cache folder, in the app's folder of the shared storage. */
    String getCacheDir() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.quaritec.djremixindia2020/cache/audio").getAbsolutePath();
    }

    /** A path in the cache folder that no file has yet, for a download of the key. */
    synchronized String getTempPath(String key) {
        File file;
        do {
            // Example: a key whose hashCode is 255 gives names like ff-<current millis>-1.tmp; the
            // counter and the exists check keep the names distinct.
            file = new File(getCacheDir(), Integer.toHexString(key.hashCode()) + "-"
                    + System.currentTimeMillis() + "-" + (++tempCount) + ".tmp");
        } while (file.exists());
        return file.getAbsolutePath();
    }

    /** Adds the entries of the other map that this one lacks. */
    void mergeFrom(AudioCacheMap other) {
        synchronized (other) {
            for (CacheItem theirs : other.items.values()) {
                synchronized (this) {
                    // Entries already present keep their own values and only missing keys are
                    // copied; adding one may evict this map's eldest entry.
                    if (!items.containsKey(theirs.key)) {
                        CacheItem item = item(theirs.key);
                        item.path = theirs.path;
                        item.cached = theirs.cached;
                        item.status = theirs.status;
                        item.progress = theirs.progress;
                    }
                }
            }
        }
    }

    synchronized void write(File file) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            // The count comes first so read knows how many records follow; each record is key,
            // path, cached flag, status name, progress.
            out.writeInt(items.size());
            for (CacheItem item : items.values()) {
                out.writeUTF(item.key);
                out.writeUTF(item.path);
                out.writeBoolean(item.cached);
                out.writeUTF(item.status.name());
                out.writeInt(item.progress);
            }
        }
    }

    static AudioCacheMap read(File file, int maxEntries) throws IOException {
        AudioCacheMap map = new AudioCacheMap(maxEntries, null);
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            // A zero or negative count reads nothing. With maxEntries 2 and entries A, B, C in the
            // file, adding C evicts A and deletes A's file if it exists. A repeated key overwrites
            // the earlier entry's fields.
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = map.item(in.readUTF());
                item.path = in.readUTF();
                item.cached = in.readBoolean();
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.progress = in.readInt();
            }
        } catch (IllegalArgumentException e) {
            throw new IOException(file + ": not an audio cache", e);
        }
        return map;
    }
}
