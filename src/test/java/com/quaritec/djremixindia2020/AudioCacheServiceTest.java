/*
 * Drives AudioCacheService through started intents and a loopback HTTP server, then checks its
 * broadcasts, files and cache contents. The tests cover a download into the cache directory,
 * saving and reloading a named cache file, deletion, refusal without a network, switching the
 * current cache, and a download that ends after its cache stopped being current. Each test binds
 * the service itself. tearDown stops the services, closes the server and registers null under both
 * file names the tests use.
 */
package com.quaritec.djremixindia2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String CACHE = "com.quaritec.djremixindia2020.AudioCache.";
    private static final String EXTRA = "com.quaritec.djremixindia2020.extra.";
    private static final String LOADER_LOADED = "com.quaritec.djremixindia2020.AudioCacheLoader.broadcast.LOADED";
    /**
     * The driver records broadcasts with these actions, which the tests then look up by action.
     */
    private final ServiceDriver driver = new ServiceDriver(CACHE + "broadcast.DOWNLOADED",
            CACHE + "broadcast.ALREADY_IN_CACHE", CACHE + "broadcast.DELETED", CACHE + "broadcast.SAVED",
            CACHE + "broadcast.LOADED", LOADER_LOADED);
    private final LocalServer server = new LocalServer();
    /**
     * Holds back the slow URI's response until the test counts it down.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    private final String uri = server.serve("/track.mp3", "audio/mpeg", "ID3 audio".getBytes(), null);
    /**
     * The server answers this URI only after the gate opens, or after its ten-second wait runs
     * out.
     */
    private final String slowUri = server.serve("/slow.mp3", "audio/mpeg", "ID3 slow".getBytes(), gate);

    /**
     * Declares Exception because the LocalServer field initialiser can throw IOException.
     */
    public AudioCacheServiceTest() throws Exception {
    }

    @After
    public void tearDown() {
        driver.stopAll();
        server.close();
        for (String filename : new String[] {"a.dat", "b.dat"})
            AudioCacheService.registerCacheMap(filename, null);
    }

    @SuppressWarnings("unchecked")
    private AudioCacheService bound() {
        AudioCacheService service = driver.service(AudioCacheService.class);
        // onBind returns a ServiceBinder, and the generic cast is unchecked, hence the suppression
        // above.
        return ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
    }

    private Intent action(String name, String key, String value) {
        Intent intent = new Intent(CACHE + "action." + name, null, driver.context, AudioCacheService.class);
        intent.putExtra(EXTRA + key, value);
        return intent;
    }

    private Intent awaitBroadcast(String action) throws Exception {
        // Waits for a broadcast and then removes it, so the next wait for the same action needs a
        // new one; the two SAVED waits in a row in the first test rely on this.
        driver.await(() -> driver.last(action) != null);
        Intent broadcast = driver.last(action);
        driver.broadcasts.remove(broadcast);
        return broadcast;
    }

    /**
     * A download while a cache is current must broadcast DOWNLOADED and then SAVED with that
     * cache's file name; the path from DOWNLOADED is returned.
     */
    private String download(AudioCacheService cache, String filename) throws Exception {
        cache.setCurrent(filename);
        driver.start(action("DOWNLOAD", "FROM_URI", uri));
        String path = awaitBroadcast(CACHE + "broadcast.DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        assertEquals(filename, awaitBroadcast(CACHE + "broadcast.SAVED").getStringExtra(EXTRA + "FILENAME"));
        return path;
    }

    @Test
    public void downloadCachesSavesAndLoadsBack() throws Exception {
        AudioCacheService cache = bound();
        String path = download(cache, "a.dat");
        assertTrue(path.startsWith(cache.getCacheDirPath()));
        assertEquals("ID3 audio", new String(java.nio.file.Files.readAllBytes(new File(path).toPath())));
        assertTrue(cache.isCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(uri).status);

        // A change made while a save runs is written by the next save-if-changed.
        driver.start(action("SAVE_CACHE", "FILENAME", "a.dat"));
        // Gives the started save a moment to begin before the status change.
        Thread.sleep(2);
        cache.setStatus(uri, CacheItem.Status.READY);
        awaitBroadcast(CACHE + "broadcast.SAVED");
        Intent ifChanged = action("SAVE_CACHE", "FILENAME", "a.dat");
        ifChanged.putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        driver.start(ifChanged);
        awaitBroadcast(CACHE + "broadcast.SAVED");

        // A second download of a cached URI broadcasts ALREADY_IN_CACHE with the same path instead
        // of fetching again.
        driver.start(action("DOWNLOAD", "FROM_URI", uri));
        assertEquals(path, awaitBroadcast(CACHE + "broadcast.ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));

        driver.stop(AudioCacheService.class);
        // With the service stopped and null registered for a.dat, a new bound service starts
        // without the URI, which proves the LOAD_CACHE below is what brings it back.
        AudioCacheService.registerCacheMap("a.dat", null);
        cache = bound();
        assertFalse(cache.isCached(uri));
        driver.start(action("LOAD_CACHE", "FILENAME", "a.dat"));
        awaitBroadcast(LOADER_LOADED);
        cache.setCurrent("a.dat");
        assertTrue(cache.isCached(uri));
        assertEquals(path, cache.getPath(uri));
    }

    @Test
    public void withNoNetworkNothingIsQueued() {
        AudioCacheService cache = bound();
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Removing the active network makes download return false, with no foreground notification
        // and no service started.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(cache.download(uri));
        assertNull(shadowOf(cache).getLastForegroundNotification());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        AudioCacheService cache = bound();
        String path = download(cache, "a.dat");
        driver.start(action("DELETE", "FROM_URI", uri));
        assertEquals(path, awaitBroadcast(CACHE + "broadcast.DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(uri));
    }

    @Test
    public void switchingSavesTheOldCacheAndLoadingMergesAFileAndDeletesIt() throws Exception {
        AudioCacheService cache = bound();
        // What the cache gathered before its first setCurrent is kept.
        driver.start(action("DOWNLOAD", "FROM_URI", uri));
        awaitBroadcast(CACHE + "broadcast.DOWNLOADED");
        cache.setCurrent("a.dat");
        assertTrue(cache.isCached(uri));
        // Switching to b.dat saves a.dat, as the SAVED broadcast shows, and the URI is no longer
        // visible in the new current cache.
        cache.setCurrent("b.dat");
        assertEquals("a.dat", awaitBroadcast(CACHE + "broadcast.SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertFalse(cache.isCached(uri));

        // Loading a.dat merges its entries into the current cache; the last wait passes only once
        // the file itself has been deleted.
        cache.load("a.dat");
        assertEquals("a.dat", awaitBroadcast(CACHE + "broadcast.LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(cache.isCached(uri));
        driver.await(() -> !driver.context.getFileStreamPath("a.dat").exists());
    }

    @Test
    public void aDownloadForACacheNoLongerCurrentIsWrittenToItsFile() throws Exception {
        AudioCacheService cache = bound();
        cache.setCurrent("a.dat");
        driver.start(action("DOWNLOAD", "FROM_URI", slowUri));
        // Waits until the server has counted the request, so the download is in flight while the
        // current cache changes.
        driver.await(() -> server.requests.get() == 1);
        cache.setCurrent("b.dat");
        // The gate opens only after the switch, so the download ends while b.dat is current.
        gate.countDown();

        assertNotNull(awaitBroadcast(CACHE + "broadcast.DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals("a.dat", awaitBroadcast(CACHE + "broadcast.SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertFalse(cache.isCached(slowUri));
        // Reads the saved file directly to show that the entry went to a.dat with status
        // DOWNLOADED, while the current cache lacks it.
        AudioCacheMap saved = AudioCacheMap.read(driver.context.getFileStreamPath("a.dat"), 10);
        assertTrue(saved.isCached(slowUri));
        assertEquals(CacheItem.Status.DOWNLOADED, saved.getStatus(slowUri));
    }
}
