/*
 * Runs the same four tests against two playlist manager services, each described by a Manager of
 * method references so one test body drives both. Every test sends intents through a
 * ServiceDriver, which delivers them to one service instance per class and records the local
 * broadcasts whose actions the constructor lists. Results are read back from those broadcasts,
 * from the manager's current playlist and from its stored load status. The current playlist is set
 * through static method references, so it persists between tests; the @Before step clears it so
 * each test starts without one.
 */
package com.quaritec.djremixindia2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys use this one fixed prefix for both managers, while action and broadcast names use
     * each manager's own prefix.
     */
    private static final String EXTRA = "com.quaritec.djremixindia2020.PlaylistManager.extra.";

    /** One playlist manager's entry points. */
    static final class Manager {
        final Class<? extends Service> type;
        final String prefix;
        final BiFunction<Context, String, Intent> loadIntent;
        final Consumer<Playlist> setCurrent;
        final Supplier<Playlist> current;
        final Function<ContextWrapper, LoadStatus> status;
        /**
         * Order matters: queriesFollowTheStoredStage reads index 0 as the loading query, 1 as the
         * saving query and 2 as the expanding query.
         */
        final List<Predicate<ContextWrapper>> loadingSavingExpanding;

        Manager(Class<? extends Service> type, String prefix, BiFunction<Context, String, Intent> loadIntent,
                Consumer<Playlist> setCurrent, Supplier<Playlist> current, Function<ContextWrapper, LoadStatus> status,
                List<Predicate<ContextWrapper>> loadingSavingExpanding) {
            this.type = type;
            this.prefix = prefix;
            this.loadIntent = loadIntent;
            this.setCurrent = setCurrent;
            this.current = current;
            this.status = status;
            this.loadingSavingExpanding = loadingSavingExpanding;
        }

        /**
         * The parameters name pattern "{0}" prints this, so each test run is labelled with the
         * manager class's simple name.
         */
        @Override
        public String toString() {
            return type.getSimpleName();
        }
    }

    /**
     * Each row wraps one Manager; its prefix must end in a one-character separator, because
     * queriesFollowTheStoredStage strips the last character to get the preferences name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        return Arrays.asList(new Object[][] {
                {new Manager(Audioplayer_1594471925_dba27e05ac_PlaylistManager.class,
                        Audioplayer_1594471925_dba27e05ac_PlaylistManager.getPackagePrefix(),
                        Audioplayer_1594471925_dba27e05ac_PlaylistManager::createLoadIntent,
                        Audioplayer_1594471925_dba27e05ac_PlaylistManager::setCurrentPlaylist,
                        Audioplayer_1594471925_dba27e05ac_PlaylistManager::getCurrentPlaylist,
                        Audioplayer_1594471925_dba27e05ac_PlaylistManager::readStatus,
                        Arrays.asList(Audioplayer_1594471925_dba27e05ac_PlaylistManager::isLoading,
                                Audioplayer_1594471925_dba27e05ac_PlaylistManager::isSaving,
                                Audioplayer_1594471925_dba27e05ac_PlaylistManager::isExpanding))},
                {new Manager(Audioplayer_1591498900_303f089e89_PlaylistManager.class,
                        Audioplayer_1591498900_303f089e89_PlaylistManager.getActionPrefix(),
                        Audioplayer_1591498900_303f089e89_PlaylistManager::createLoadIntent,
                        Audioplayer_1591498900_303f089e89_PlaylistManager::setCurrentPlaylist,
                        Audioplayer_1591498900_303f089e89_PlaylistManager::getCurrentPlaylist,
                        Audioplayer_1591498900_303f089e89_PlaylistManager::readStatus,
                        Arrays.asList(Audioplayer_1591498900_303f089e89_PlaylistManager::isLoadingOrExpanding,
                                Audioplayer_1591498900_303f089e89_PlaylistManager::isSavingOrExpanding,
                                Audioplayer_1591498900_303f089e89_PlaylistManager::isExpanding))}});
    }

    private final Manager manager;
    private final ServiceDriver driver;
    private final ContextWrapper context;

    public PlaylistManagerTest(Manager manager) {
        this.manager = manager;
        // All five broadcast actions must be in the driver's filter, or the receiver never records
        // them and awaitBroadcast fails when its time runs out.
        String broadcast = manager.prefix + "broadcast.";
        driver = new ServiceDriver(broadcast + "PLAYLIST_LOADED", broadcast + "PLAYLIST_NOT_LOADED",
                broadcast + "PLAYLIST_EXPANDED", broadcast + "PLAYLIST_SAVED", broadcast + "ERROR");
        // The status and query methods take a ContextWrapper, and the Robolectric application
        // context is one.
        context = (ContextWrapper) driver.context;
    }

    @Before
    public void noCurrentPlaylist() {
        manager.setCurrent.accept(null);
    }

    /**
     * The intent names manager.type explicitly, because ServiceDriver.start resolves the service
     * class from the intent's component.
     */
    private Intent action(String name, String filename) {
        Intent intent = new Intent(manager.prefix + "action." + name, null, context, manager.type);
        intent.putExtra(EXTRA + "FILENAME", filename);
        return intent;
    }

    /**
     * The broadcast list is not cleared between steps, so an earlier broadcast of the same name
     * satisfies this at once; tests clear driver.broadcasts before waiting for a repeat.
     */
    private Intent awaitBroadcast(String name) throws Exception {
        driver.await(() -> driver.last(manager.prefix + "broadcast." + name) != null);
        return driver.last(manager.prefix + "broadcast." + name);
    }

    /**
     * With SAVE_AFTER_EXPANDING set, one EXPAND intent both expands the "mix" playlist from the
     * four array resources and writes it to filename, so waiting for PLAYLIST_SAVED covers both
     * steps.
     */
    private void expandAndSave(String filename) throws Exception {
        manager.setCurrent.accept(new Playlist("mix", "The Mix"));
        Intent expand = action("EXPAND", filename);
        expand.putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files);
        expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles);
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        driver.start(expand);
        awaitBroadcast("PLAYLIST_SAVED");
    }

    /**
     * The size is checked first so the loop can index the playlist's tracks without going out of
     * bounds; titles and types are compared position by position.
     */
    private void assertTracksOf(Playlist playlist) {
        assertEquals("mix", playlist.id);
        String[] titles = context.getResources().getStringArray(R.array.playlist_titles);
        String[] types = context.getResources().getStringArray(R.array.playlist_track_types);
        assertEquals(titles.length, playlist.tracks.size());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], playlist.tracks.get(i).title);
            assertEquals(types[i], playlist.tracks.get(i).trackType);
        }
    }

    @Test
    public void expandSavesAFileThatLoadsBackWithTheSameTracks() throws Exception {
        expandAndSave("playlist.dat");
        // PLAYLIST_EXPANDED was already recorded during expandAndSave, so this returns without
        // waiting.
        assertEquals("mix", awaitBroadcast("PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertTracksOf(manager.current.get());
        assertSame(manager.current.get(), AudioService.playlist);
        assertEquals(LoadStatus.SAVED, manager.status.apply(context));

        // Clearing the current playlist ensures the tracks checked next can only come from the
        // file just loaded.
        manager.setCurrent.accept(null);
        driver.start(manager.loadIntent.apply(context, "playlist.dat"));
        assertEquals("playlist.dat", awaitBroadcast("PLAYLIST_LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTracksOf(manager.current.get());
        // After a completed load the status reads FRESH and every loading, saving and expanding
        // query is false.
        assertEquals(LoadStatus.FRESH, manager.status.apply(context));
        for (Predicate<ContextWrapper> query : manager.loadingSavingExpanding)
            assertFalse(query.test(context));
    }

    @Test
    public void missingAndStaleFilesAreNotLoaded() throws Exception {
        driver.start(manager.loadIntent.apply(context, "missing.dat"));
        assertEquals("NOT_FOUND", awaitBroadcast("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        expandAndSave("old.dat");
        // The file is at least 20 ms old when loaded with a 10 ms maximum age (20 > 10), so the
        // manager must report STALE.
        Thread.sleep(20);
        // Without this, the NOT_FOUND broadcast from the first step would satisfy the next await
        // and its STATUS would be read instead.
        driver.broadcasts.clear();
        Intent load = manager.loadIntent.apply(context, "old.dat");
        load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L);
        driver.start(load);
        assertEquals("STALE", awaitBroadcast("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        assertNull(driver.last(manager.prefix + "broadcast.PLAYLIST_LOADED"));
    }

    @Test
    public void saveNeedsACurrentPlaylistAndAFilename() throws Exception {
        // The @Before step left no current playlist, so saving fails even with a valid filename.
        driver.start(action("SAVE", "playlist.dat"));
        assertEquals("ERROR_SAVING", awaitBroadcast("ERROR").getStringExtra(EXTRA + "STATUS"));

        // Clearing ensures the next await sees the second error, not the first one.
        driver.broadcasts.clear();
        manager.setCurrent.accept(new Playlist("mix", "The Mix"));
        // Now a playlist exists but the filename is empty; saving still fails and no
        // PLAYLIST_SAVED broadcast is sent.
        driver.start(action("SAVE", ""));
        assertEquals("ERROR_SAVING", awaitBroadcast("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertNull(driver.last(manager.prefix + "broadcast.PLAYLIST_SAVED"));
    }

    @Test
    public void queriesFollowTheStoredStage() {
        // For example, a prefix ending in "X." yields the preferences name ending in "X".
        String prefs = manager.prefix.substring(0, manager.prefix.length() - 1);
        List<Predicate<ContextWrapper>> queries = manager.loadingSavingExpanding;
        // The stage is written straight to preferences with commit(), which writes synchronously,
        // so the queries read it at once without any service running.
        context.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().putString("STATUS", "EXPANDING").commit();
        assertEquals(LoadStatus.EXPANDING, manager.status.apply(context));
        for (Predicate<ContextWrapper> query : queries)
            assertTrue(query.test(context));

        context.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().putString("STATUS", "SAVING").commit();
        // Under SAVING only the saving query holds; for the second manager, the two queries that
        // also accept EXPANDING are now false.
        assertFalse(queries.get(0).test(context));
        assertTrue(queries.get(1).test(context));
        assertFalse(queries.get(2).test(context));
    }
}
