/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread, each
 * chosen by the intent action and its extras. Every step records a LoadStatus both in the status
 * field and in private SharedPreferences, so other components can poll progress through
 * readStatus, isLoading, isExpanding and isSaving without binding to the service. Results leave as
 * local broadcasts carrying the filename, playlist id or status name, and successful loads and
 * expansions are also passed to AudioService. The static currentPlaylist is what expand and save
 * work on, and loads and expansions replace it. A cancel intent is caught in onStartCommand so it
 * can flag and stop work still running on the worker thread.
 */
package com.quaritec.djremixindia2020;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1594471925_dba27e05ac_PlaylistManager extends IntentService {
    /**
     * Broadcast actions are built from the package prefix; receivers must register for these exact
     * strings with the LocalBroadcastManager.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = getPackagePrefix() +
            "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPackagePrefix() +
            "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getPackagePrefix() +
            "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = getPackagePrefix() +
            "broadcast.PLAYLIST_SAVED";
    /**
     * Sent for failures and cancellations alike, with EXTRA_STATUS holding the status name that
     * tells them apart.
     */
    private static final String BROADCAST_ERROR = getPackagePrefix() +
            "broadcast.ERROR";
    /**
     * Extra keys read by onHandleIntent and also written into outgoing broadcasts;
     * EXTRA_MAX_AGE_MILLISECS holds a long, and the four *_RES_ID keys hold string-array resource
     * ids used by expand.
     */
    public static final String EXTRA_FILENAME =
            "com.quaritec.djremixindia2020.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.quaritec.djremixindia2020.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.quaritec.djremixindia2020.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID =
            "com.quaritec.djremixindia2020.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID =
            "com.quaritec.djremixindia2020.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.quaritec.djremixindia2020.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.quaritec.djremixindia2020.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.quaritec.djremixindia2020.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Playlist that expand and save operate on; being static, it outlives a single service
     * instance and other code reads it through getCurrentPlaylist.
     */
    @Nullable
    private static Playlist currentPlaylist = null;

    /**
     * SharedPreferences key under which the status enum name is stored.
     */
    private static final String STATUS_PREF = "STATUS";
    public static final String EXTRA_STATUS = "com.quaritec.djremixindia2020.PlaylistManager.extra.STATUS";

    /**
     * Action strings dispatched in onHandleIntent; ACTION_CANCEL is also intercepted earlier in
     * onStartCommand.
     */
    private static final String ACTION_LOAD = getPackagePrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getPackagePrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getPackagePrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getPackagePrefix() + "action.CANCEL";
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * once set on this instance, later load and expand jobs report cancellation.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status passed to setStatus; broadcasts report its name.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    // Reference to the store used for saving and loading playlists
    @Nullable
    private volatile Playlist.PlaylistLoader playlistStore;
    //Reference to the store used for expanding playlists
    @Nullable
    private volatile Playlist.PlaylistBuilder playlistBuilder;

    /**
     * IntentService needs a name for its worker thread, passed on to super.
     */
    public Audioplayer_1594471925_dba27e05ac_PlaylistManager() {
        super("Audioplayer_1594471925_dba27e05ac_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept the stored playlist however old it is, because any
     * value <= 0 skips the age test.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1594471925_dba27e05ac_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * A static method, so the static final constants above can be built from it during class
     * initialization.
     */
    public static String getPackagePrefix() {
        return "com.quaritec.djremixindia2020.Audioplayer_1594471925_dba27e05ac.PlaylistManager.";
    }

    /**
     * Reads the status of the playlist store.
     *
     * @return The status of the playlist store
     */
    static LoadStatus readStatus(ContextWrapper contextWrapper) {
        // UNKNOWN is returned when nothing has been stored yet, for example before any job has
        // run.
        LoadStatus status = LoadStatus.UNKNOWN;

        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
                "com.quaritec.djremixindia2020.Audioplayer_1594471925_dba27e05ac.PlaylistManager",
                Context.MODE_PRIVATE);
        if ((sharedPreferences != null) && (sharedPreferences.contains(STATUS_PREF))) {
            // The stored value is the enum name written by saveStatus, so valueOf maps it back to
            // the same constant.
            status = LoadStatus.valueOf(
                    sharedPreferences.getString(STATUS_PREF, status.name()));
        }

        return status;
    }

    /**
     * Opens the stored file, checks its age and reads the playlist, returning null when it is
     * missing, stale, unreadable, failed or cancelled; the status set here tells those cases
     * apart, except a failed or cancelled open, which leaves the status the caller set.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistLoader();

        if (playlistStore != null) {
            try {
                // The clock is read before opening, so time spent reading the file does not count
                // toward the playlist's age.
                long now = System.currentTimeMillis();
                playlistStore.open(this, filename);
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    // Get the playlist age
                    long age = now - playlistStore.timestamp;

                    // Example: timestamp 400 and now 1000 give age 600; with maxAgeMillis 500 the
                    // playlist is STALE, with 600 or 0 it is loaded. A negative age, meaning a
                    // timestamp after now, is accepted only when the age test is off.
                    if (maxAgeMillis <= 0
                            || ((age >= 0) && (age <= maxAgeMillis)))
                        // Load the playlist
                    {
                        // AudioService is told here, before onHandleIntent checks cancellation
                        // again and broadcasts the result.
                        playlist = playlistStore.readPlaylist(this);
                        setStatus(LoadStatus.FRESH);

                        // A load cancelled meanwhile is not handed to the audio service.
                        if (!cancelled && !playlistStore.isCancelled())
                            AudioService.onPlaylistLoaded(playlist);
                    } else
                        // The playlist is too old or invalid (age < 0)
                    {
                        setStatus(LoadStatus.STALE);
                    }
                }
            } catch (FileNotFoundException ex) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to be reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Installs the playlist that later ACTION_EXPAND and ACTION_SAVE jobs will use.
     */
    static void setCurrentPlaylist(@Nullable Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename is rejected up front and reported the same way
     * as a failed write: ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(@Nullable Playlist playlist, String filename) {
        boolean saveError = ((playlist == null) || (filename == null) || ("".equals(filename)));

        if (!saveError) {
            setStatus(LoadStatus.SAVING);

            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore != null) {
                try {
                    playlistStore.save(this, filename);
                    setStatus(LoadStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    saveError = true;
                }
            }
        }

        if (saveError) {
            setStatus(LoadStatus.ERROR_SAVING);
            // No playlist id is attached; only the filename, which may be null, identifies the
            // failed save.
            broadcastError(filename, null);
        }
    }

    /**
     * Makes the playlist current and broadcasts the playlist loaded event.
     *
     * @param playlist Reference to the playlist
     * @param filename The file associated with the playlist
     */
    private void broadcastPlaylistLoad(Playlist playlist, String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Set before sending, so a receiver that calls getCurrentPlaylist sees the playlist named
        // by EXTRA_PLAYLIST_ID.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoad(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Receivers learn why nothing was loaded, such as NOT_FOUND or STALE, from this status
        // name.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());
        // A null filename or id is left out of the intent rather than sent as a null extra.
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Keeps the field and the persisted value in step, so readStatus callers and broadcasts report
     * the same state.
     */
    private void setStatus(LoadStatus newStatus) {
        // Update the current status and save it
        status = newStatus;
        saveStatus(STATUS_PREF, newStatus);
    }

    /**
     * Saves the status of the playlist store.
     *
     * @param key    The preference key
     * @param status The status
     */
    private void saveStatus(String key, LoadStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.quaritec.djremixindia2020.Audioplayer_1594471925_dba27e05ac.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before the broadcast
                // that follows it in the job.
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == LoadStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        LoadStatus status = readStatus(contextWrapper);
        // EXPANDING counts as loading here, and isSaving counts it as saving as well.
        return ((status == LoadStatus.LOADING) || (status == LoadStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        LoadStatus status = readStatus(contextWrapper);
        return ((status == LoadStatus.SAVING) || (status == LoadStatus.EXPANDING));
    }

    /**
     * Called when the service is created.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Get a reference to the local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If the playlist store is not saving, stop any load in progress
        if (status != LoadStatus.SAVING) {
            // The service status decides whether cancelling is allowed, while the loader's own
            // state decides whether there is anything to cancel; an idle or finished loader is
            // left as it is.
            if ((playlistStore != null) && (playlistStore.isLoading() || playlistStore.isSaving()))
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // Stop any expansion in progress
        if ((playlistBuilder != null) && (playlistBuilder.isAddingTracks() || playlistBuilder.isBuilding()))
            playlistBuilder.cancel();

        super.onDestroy();
    }


    /**
     * onStartCommand runs on the main thread while jobs run on the worker thread, so a cancel
     * takes effect here instead of waiting its turn in the queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                // Stop any current operation
                if (playlistStore != null)
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistBuilder != null)
                    playlistBuilder.cancel();

                // Stopping the service leads to onDestroy, which cancels the loader and builder
                // again if they are still active.
                stopSelf();
            }
        }
        // Handing the cancel intent to IntentService still queues it; onHandleIntent then does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Called in an IntentService when it is started.
     *
     * @param intent The intent that caused the service to start
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Load a playlist
                setStatus(LoadStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without this extra, a playlist older than one day is treated as stale.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);

                boolean isError = ((filename == null) || ("".equals(filename)));
                if (!isError) {
                    // Load the playlist
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Check that we still need to process the playlist
                    if (cancelled || ((playlistStore != null) && playlistStore.isCancelled()) ||
                            (playlistBuilder != null) && playlistBuilder.isCancelled()) {
                        // Cancellation is checked after the load has finished, so a playlist read
                        // meanwhile is dropped and reported as CANCELLED_LOADING instead of
                        // loaded.
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    // A null playlist stands for a stale, missing, unreadable or failed load; the
                    // status that loadPlaylist set travels in the not-loaded broadcast.
                    if (playlist != null) {
                        // Notify that the playlist was loaded
                        broadcastPlaylistLoad(playlist, filename);
                    } else
                        // The playlist could not be loaded
                        broadcastPlaylistNotLoad(filename);

                    return;
                }

                // We got an illegal filename
                setStatus(LoadStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(LoadStatus.EXPANDING);

                // Use the current playlist
                Playlist currentPlaylist = Audioplayer_1594471925_dba27e05ac_PlaylistManager.currentPlaylist;
                if (currentPlaylist != null) {
                    Playlist expandedPlaylist = null;

                    // Kept for the cancellation and error broadcasts that follow the build.
                    String currentPlaylistId = currentPlaylist.id;

                    // All four extras are required: each defaults to 0, which getStringArray does
                    // not resolve to a resource.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after the build needs the save flag and a non-empty filename; a null
                    // filename passes this test and is then rejected inside savePlaylist as
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename)) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    boolean isError = false;

                    // A cancel that arrived before the build skips the build entirely.
                    if (cancelled) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistBuilder = new Playlist.PlaylistBuilder(
                                    currentPlaylist.id, currentPlaylist.title);

                            if (playlistBuilder != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // The builder starts from the current playlist's id and title plus
                                // these four fields, and the resource arrays are then added as
                                // tracks.
                                playlistBuilder.description = currentPlaylist.description;
                                playlistBuilder.author = currentPlaylist.author;
                                playlistBuilder.artwork = currentPlaylist.artwork;
                                playlistBuilder.genre = currentPlaylist.genre;

                                expandedPlaylist = playlistBuilder
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        } else
                            isError = true;
                    } else
                        isError = true;

                    // A builder cancelled by onStartCommand or onDestroy while it ran overrides
                    // whatever it produced.
                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);

                        return;
                    }

                    // The optional save runs only after EXPANDED has been broadcast, so a save
                    // failure moves the status to ERROR_SAVING without undoing the expansion.
                    if (!isError && (expandedPlaylist != null)) {
                        setStatus(LoadStatus.EXPANDED);

                        // AudioService is told about the expanded playlist;
                        // broadcastPlaylistExpand then makes it current.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        // Notify that the playlist was expanded
                        broadcastPlaylistExpand(expandedPlaylist);

                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                    return;
                }

                // There is no playlist to expand
                setStatus(LoadStatus.ERROR_EXPANDING);
                // Neither a filename nor a playlist id is known here, so the error broadcast
                // carries only the status.
                broadcastError(null, null);
                return;
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist reports ERROR_SAVING if there is no current playlist or the
                // filename is null or empty.
                setStatus(LoadStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Broadcasts the playlist expand event.
     *
     * @param playlist Reference to the playlist
     */
    private void broadcastPlaylistExpand(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // As in broadcastPlaylistLoad, the playlist becomes current before receivers hear of it,
        // so later ACTION_SAVE jobs save the expanded version.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

        broadcastManager.sendBroadcast(intent);
    }
}
