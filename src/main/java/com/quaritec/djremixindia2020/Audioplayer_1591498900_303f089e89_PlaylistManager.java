/*
 * Runs playlist work on the service's worker thread, one queued intent at a time: loading a
 * playlist file, saving the current playlist, and expanding the current playlist with tracks taken
 * from string-array resources. Progress is kept in a status field that setStatus also writes to
 * private shared preferences, so the static helpers such as readStatus can report it without a
 * service instance. Results go out as local broadcasts carrying a filename, playlist id or status
 * name. The loaded or expanded playlist is held in a static field that callers reach through
 * getCurrentPlaylist. A CANCEL intent is acted on in onStartCommand by flagging the running loader
 * or builder, because in onHandleIntent it would only run after the current job.
 */
package com.quaritec.djremixindia2020;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1591498900_303f089e89_PlaylistManager extends IntentService {
    // Intent extras use a shorter prefix than the actions and broadcasts
    private static final String KEY_PREFIX = "com.quaritec.djremixindia2020.PlaylistManager.";
    /**
     * Name of the preferences file; the only key written to it is "STATUS", by saveStatus.
     */
    private static final String PREFS_NAME = "com.quaritec.djremixindia2020.Audioplayer_1591498900_303f089e89.PlaylistManager";
    private LocalBroadcastManager broadcastManager;
    /**
     * Static so the playlist outlives this service instance, which the IntentService base stops
     * once its queue is empty. LOAD and EXPAND set it, and SAVE and EXPAND read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile, like expander, cancelled and status, because the worker thread writes these fields
     * while onStartCommand and onDestroy read them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by a CANCEL intent and never cleared, so it stays true for the rest of this instance's
     * life.
     */
    private volatile boolean cancelled;
    /**
     * Prefix for the action and broadcast strings; receivers must match on this prefix plus names
     * such as "broadcast.PLAYLIST_LOADED", while extras use KEY_PREFIX.
     */
    public static String getActionPrefix() {
        return "com.quaritec.djremixindia2020.Audioplayer_1591498900_303f089e89.PlaylistManager.";
    }
    /**
     * In-memory copy of the status; other components see only the copy in preferences.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    public Audioplayer_1591498900_303f089e89_PlaylistManager() {
        super("Audioplayer_1591498900_303f089e89_PlaylistManager");

    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which needs a value above 0,
     * so a file of any age is read. Without the extra, onHandleIntent would fall back to one day.
     */
    static Intent createLoadIntent(Context aContext, String aFilename) {
        Intent loadIntent = new Intent(getActionPrefix() + "action.LOAD", null, aContext, Audioplayer_1591498900_303f089e89_PlaylistManager.class);
        loadIntent.putExtra(KEY_PREFIX + "extra.FILENAME", aFilename);
        loadIntent.putExtra(KEY_PREFIX + "extra.MAX_AGE_MILLISECS", 0L);
        return loadIntent;
    }

    /**
     * Returns UNKNOWN if no status was ever saved. A stored string that is not a constant name
     * makes valueOf throw IllegalArgumentException.
     */
    static LoadStatus readStatus(ContextWrapper aContextWrapper) {
        LoadStatus status = LoadStatus.UNKNOWN;
        SharedPreferences prefs = aContextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains("STATUS")) {
            status =  LoadStatus.valueOf(prefs.getString("STATUS", LoadStatus.UNKNOWN.name()));
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return Audioplayer_1591498900_303f089e89_PlaylistManager.currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist aPlaylist) {
        Audioplayer_1591498900_303f089e89_PlaylistManager.currentPlaylist = aPlaylist;
    }

    static boolean isLoadingOrExpanding(ContextWrapper aContextWrapper) {
        LoadStatus status = readStatus(aContextWrapper);
        return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
    }

    /**
     * EXPANDING counts here as well as in isLoadingOrExpanding, since an expand can end with a
     * save.
     */
    static boolean isSavingOrExpanding(ContextWrapper aContextWrapper) {
        LoadStatus status = readStatus(aContextWrapper);
        return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper aContextWrapper) {
        LoadStatus status = readStatus(aContextWrapper);
        return status == LoadStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent aIntent, int aFlags, int aStartId) {
        if(aIntent != null && (getActionPrefix() + "action.CANCEL").equals(aIntent.getAction())) {
            cancelled = true;

            if(loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if(expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(aIntent, aFlags, aStartId);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; loads and builds are cancelled.
        if(this.status != LoadStatus.SAVING) {
            if(loader != null) {
                if(loader.isLoading() || loader.isSaving()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if(expander != null) {
            if(expander.isBuilding() || expander.isAddingTracks()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent aIntent) {
        if(aIntent != null) {
            String action = aIntent.getAction();

            if((getActionPrefix() + "action.LOAD").equals(action)) {
                // Status is set before reading, so isLoadingOrExpanding reports LOADING while the
                // file is read.
                setStatus(LoadStatus.LOADING);
                String filename = aIntent.getStringExtra(KEY_PREFIX + "extra.FILENAME");
                // defaults to one day
                long maxAgeMillis = aIntent.getLongExtra(KEY_PREFIX + "extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                // A null filename is reported too, but broadcastError then leaves out the filename
                // extra.
                if(filename == null || "".equals(filename)) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist result = loadPlaylist(filename, maxAgeMillis);

                    // A cancel from any of the three sources wins, and even a non-null result is
                    // not broadcast as loaded.
                    if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {

                        if(result != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast is sent, so a receiver calling
                            // getCurrentPlaylist sees the new playlist.
                            Audioplayer_1591498900_303f089e89_PlaylistManager.currentPlaylist = result;

                            broadcastIntent.putExtra(KEY_PREFIX + "extra.FILENAME", filename);
                            broadcastIntent.putExtra(KEY_PREFIX + "extra.PLAYLIST_ID", result.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            // The status sent is whatever loadPlaylist left: STALE, NOT_FOUND,
                            // ERROR_LOADING, or still LOADING when the loader failed without
                            // throwing.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(KEY_PREFIX + "extra.STATUS", status.name());
                            broadcastIntent.putExtra(KEY_PREFIX + "extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(LoadStatus.SAVING);
                String aFileName = aIntent.getStringExtra(KEY_PREFIX + "extra.FILENAME");
                // Saves the static playlist; savePlaylist reports ERROR_SAVING if none is loaded.
                savePlaylist(Audioplayer_1591498900_303f089e89_PlaylistManager.currentPlaylist, aFileName);
            } else if((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(LoadStatus.EXPANDING);
                Playlist playlist = Audioplayer_1591498900_303f089e89_PlaylistManager.currentPlaylist;

                if(playlist != null) {
                    Resources resources = null;
                    String[] files;
                    String[] titles;
                    String[] descriptions;
                    String[] trackTypes;
                    String playlistId = playlist.id;
                    Playlist result = null;
                    // The four ids default to 0 and are passed straight to getStringArray, so
                    // callers must supply all of them.
                    int filesResId = aIntent.getIntExtra(KEY_PREFIX + "extra.FILES_RES_ID", 0);
                    int titlesResId = aIntent.getIntExtra(KEY_PREFIX + "extra.TITLES_RES_ID", 0);
                    int descriptionsResId = aIntent.getIntExtra(KEY_PREFIX + "extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = aIntent.getIntExtra(KEY_PREFIX + "extra.TRACK_TYPES_RES_ID", 0);
                    String filename = aIntent.getStringExtra(KEY_PREFIX + "extra.FILENAME");
                    // An empty filename turns saving off; a null filename passes this check, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && aIntent.getBooleanExtra(KEY_PREFIX + "extra.SAVE_AFTER_EXPANDING", false);

                    // Only a CANCEL received before this point stops the expand here; later
                    // cancels act through expander.cancel.
                    if(cancelled) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else {
                        resources = getResources();

                        if(resources != null) {
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);

                            if(expander != null) {
                                files = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(descriptionsResId);
                                trackTypes = resources.getStringArray(trackTypesResId);

                                // Metadata is copied from the old playlist and the id and title go
                                // to the constructor, so only the tracks differ. The four arrays
                                // are read as parallel lists in addTracks.
                                expander.description = playlist.description;
                                expander.genre = playlist.genre;
                                expander.author = playlist.author;
                                expander.artwork = playlist.artwork;
                                result = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked before result, so a build cancelled after returning a playlist is
                    // still reported as cancelled.
                    if(expander != null && expander.isCancelled()) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if(result != null) {
                        setStatus(LoadStatus.EXPANDED);
                        // The audio service is told with the expanded playlist, which is stored in
                        // the field next.
                        AudioService.onPlaylistExpanded(result);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audioplayer_1591498900_303f089e89_PlaylistManager.currentPlaylist = result;
                        broadcastIntent.putExtra(KEY_PREFIX + "extra.PLAYLIST_ID", result.id);
                        broadcastManager.sendBroadcast(broadcastIntent);

                        // Saving runs after the broadcast, and its status (SAVING, then SAVED or
                        // ERROR_SAVING) overwrites EXPANDED.
                        if(saveAfterExpanding) {
                            savePlaylist(result, filename);
                        }
                    } else {
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist the ERROR broadcast has neither a filename nor an
                    // id.
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if((getActionPrefix() + "action.CANCEL").equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Callers set the status before broadcasting, because broadcastError sends the name held in
     * this field.
     */
    private void setStatus(LoadStatus aStatus) {
        this.status = aStatus;
        saveStatus("STATUS", aStatus);
    }

    private void saveStatus(String aKey, LoadStatus aStatus) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null ) {
                editor.putString(aKey, aStatus.name());
                // commit writes synchronously, so the stored status is in place before any
                // broadcast that follows.
                editor.commit();
            }
        }
    }

    /**
     * Returns null unless the file opened, was recent enough and was read. For example, with the
     * one-day default of 86,400,000 ms and a file timestamp 90,000,000 ms before the start,
     * fileAge is 90,000,000, which is above the limit, so the status becomes STALE and null is
     * returned. A timestamp in the future gives a negative age and is stale too.
     */
    private Playlist loadPlaylist(String aFilename, long aMaxAgeMillis) {
        Playlist result = null;

        // Stored in the field at once, so a CANCEL arriving during open or read can mark it.
        loader = new Playlist.PlaylistLoader();
        if(loader != null) {
            try {
                // Taken before open, so time spent opening the file does not add to the file's
                // age.
                long startTimeMillis = System.currentTimeMillis();
                loader.open(this, aFilename);
                if(loader.isCancelled() || loader.hasFailed()) {
                        // do nothing
                } else {
                    long fileAge = startTimeMillis - loader.timestamp;

                    // a file older than the allowed age counts as stale
                    if(aMaxAgeMillis > 0 && (fileAge < 0 || fileAge > aMaxAgeMillis)) {
                        setStatus(LoadStatus.STALE);
                    } else {
                        result = loader.readPlaylist(this);
                        setStatus(LoadStatus.FRESH);
                        // A load cancelled meanwhile is not handed to the audio service.
                        if(!cancelled && !loader.isCancelled())
                            AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch(FileNotFoundException fnfe) {
                // Caught before IOException, of which it is a subclass, so a missing file gets its
                // own status.
                setStatus(LoadStatus.NOT_FOUND);
            } catch(IOException ioe) {
                ioe.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Wraps the playlist in a new loader that replaces the field, so a later CANCEL marks this
     * save. onDestroy leaves it alone while the status is SAVING.
     */
    private void savePlaylist(Playlist aPlaylist, String aFilename) {
        if(aPlaylist == null || aFilename == null || "".equals(aFilename)) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(aFilename, null);
        } else {
            setStatus(LoadStatus.SAVING);

            loader = new Playlist.PlaylistLoader(aPlaylist);

            if(loader == null) {
                // do nothing
            } else {
                try {
                    loader.save(this, aFilename);

                    setStatus(LoadStatus.SAVED);
                    // Only reached when save returns without an IOException.
                    broadcastPlaylistSaved(aFilename);
                } catch(IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(LoadStatus.ERROR_SAVING);
                    broadcastError(aFilename, null);
                }
            }
        }
    }

    /**
     * Filename and playlist id are added only when non-null; the status extra is always present.
     */
    private void broadcastError(String aFilename, String aPlaylistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(KEY_PREFIX + "extra.STATUS", status.name());

        if(aFilename != null) {
            broadcastIntent.putExtra(KEY_PREFIX + "extra.FILENAME", aFilename);
        }
        if(aPlaylistId != null) {
            broadcastIntent.putExtra(KEY_PREFIX + "extra.PLAYLIST_ID", aPlaylistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent only after a save that returned normally, with the status already SAVED.
     */
    private void broadcastPlaylistSaved(String aFilename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(KEY_PREFIX + "extra.FILENAME", aFilename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
