/*
 * Runs the Audioplayer_1594471925_dba27e05ac activity under Robolectric and checks its track list,
 * the track details dialog, error toasts and a store link. The manager's current playlist is reset
 * before each test, so each start must load or expand it anew. The first test shows that a first
 * start expands and saves the playlist, and a second start loads the saved one. Track details come
 * from ShadowMediaMetadataRetriever entries keyed by each track's URL.
 */
package com.quaritec.djremixindia2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * Broadcast actions are built from the manager's own package prefix.
     */
    private static final String PREFIX = Audioplayer_1594471925_dba27e05ac_PlaylistManager.getPackagePrefix() + "broadcast.";
    private final ServiceDriver driver = new ServiceDriver(PREFIX + "PLAYLIST_LOADED", PREFIX + "PLAYLIST_EXPANDED",
            PREFIX + "PLAYLIST_SAVED");
    private ActivityController<Audioplayer_1594471925_dba27e05ac> controller;

    @Before
    public void noPlaylistYet() {
        // With no current playlist, the activity has to load or expand one on start.
        Audioplayer_1594471925_dba27e05ac_PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void tearDown() {
        // Relies on each test having set controller before it ends.
        controller.destroy();
        driver.stopAll();
    }

    /** Starts the player and waits until its screen lists the tracks. */
    static List<String> start(ServiceDriver driver, ActivityController<Audioplayer_1594471925_dba27e05ac> controller)
            throws Exception {
        controller.setup();
        RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.track_list);
        driver.await(() -> list.getChildCount() > 0);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            titles.add(((TextView) list.getChildAt(i)).getText().toString());
        return titles;
    }

    private Audioplayer_1594471925_dba27e05ac started() throws Exception {
        controller = Robolectric.buildActivity(Audioplayer_1594471925_dba27e05ac.class);
        start(driver, controller);
        return controller.get();
    }

    private void tap(Audioplayer_1594471925_dba27e05ac player, int track) throws Exception {
        RecyclerView list = (RecyclerView) player.findViewById(R.id.track_list);
        list.getChildAt(track).performClick();
        // Ends once the activity has track info or a toast has appeared, whichever comes first.
        driver.await(() -> player.trackInfoAvailable || ShadowToast.getLatestToast() != null);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void theScreenListsTheExpandedPlaylistThenTheSavedOne() throws Exception {
        controller = Robolectric.buildActivity(Audioplayer_1594471925_dba27e05ac.class);
        // A first start gives three titles from the expanded playlist, then saves it.
        assertEquals(java.util.Arrays.asList("Track One", "Track Two", "Live Mix"), start(driver, controller));
        assertNotNull(driver.last(PREFIX + "PLAYLIST_EXPANDED"));
        driver.await(() -> driver.last(PREFIX + "PLAYLIST_SAVED") != null);
        controller.destroy();

        // Reset and cleared so the second start has to read the saved file, shown by
        // PLAYLIST_LOADED.
        Audioplayer_1594471925_dba27e05ac_PlaylistManager.setCurrentPlaylist(null);
        driver.broadcasts.clear();
        controller = Robolectric.buildActivity(Audioplayer_1594471925_dba27e05ac.class);
        assertEquals(3, start(driver, controller).size());
        assertNotNull(driver.last(PREFIX + "PLAYLIST_LOADED"));
    }

    @Test
    public void aTrackWithDetailsShowsThemAndAStreamShowsBlanks() throws Exception {
        String source = "http://localhost/audio/track1.mp3";
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Bhangra");
        Audioplayer_1594471925_dba27e05ac player = started();
        tap(player, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Track One", text(dialog, R.id.track_title));
        assertEquals("The Artist", text(dialog, R.id.track_artist));
        assertEquals("The Album", text(dialog, R.id.track_album));
        assertEquals("Bhangra", text(dialog, R.id.track_genre));
        assertEquals("The first placeholder track.", text(dialog, R.id.track_description));

        // Cleared so the next tap waits on a fresh result; the stream then shows an empty artist.
        player.trackInfoAvailable = false;
        tap(player, 2);
        assertTrue(dialog.isShowing());
        assertEquals("Live Mix", text(dialog, R.id.track_title));
        assertEquals("", text(dialog, R.id.track_artist));
        assertEquals("A placeholder stream.", text(dialog, R.id.track_description));
    }

    @Test
    public void aTrackThatCannotBeResolvedOrOpenedShowsAToast() throws Exception {
        // The retriever throws for the second track, so tapping it shows the unable-to-get-info
        // toast.
        ShadowMediaMetadataRetriever.addException(
                org.robolectric.shadows.util.DataSource.toDataSource("http://localhost/audio/track2.mp3"),
                new IllegalArgumentException("unreadable"));
        Audioplayer_1594471925_dba27e05ac player = started();
        String unable = player.getString(R.string.unable_to_get_track_info);
        tap(player, 1);
        assertEquals(unable, ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        // The first track is swapped for one with an empty file, then its row is rebound by
        // running the main looper.
        Audioplayer_1594471925_dba27e05ac_PlaylistManager.getCurrentPlaylist().tracks
                .set(0, new AudioItem("", "Silence", "", "file"));
        ((RecyclerView) player.findViewById(R.id.track_list)).getAdapter().notifyItemChanged(0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        tap(player, 0);
        assertEquals(unable, ShadowToast.getTextOfLatestToast());
        // The error message is no_audio_file formatted with the track's title.
        assertEquals(player.getString(R.string.no_audio_file, "Silence"), player.lastErrorMessage);
    }

    @Test
    public void aMenuItemOpensItsStoreLink() throws Exception {
        Audioplayer_1594471925_dba27e05ac player = started();
        shadowOf(player).clickMenuItem(R.id.menu_more_apps);
        // The menu item must start an activity whose data is the developer page under the market
        // scheme.
        assertEquals("market://developer?id=Quaritec", shadowOf(player).getNextStartedActivity().getDataString());
    }
}
