/*
 * Shows the tracks of the current playlist and a details dialog for a tapped track. onCreate
 * registers a local receiver for the playlist manager's three broadcasts, then asks the manager to
 * load PLAYLIST_FILENAME. On NOT_LOADED the receiver builds a playlist from resources through
 * expandPlaylist; on the other two broadcasts it lists the current playlist. A tap shows progress
 * dialog 3 and resolves the track on a background thread, where handleResult reads the metadata. A
 * result runnable then runs on the UI thread, fills the track fields, refreshes the shared
 * trackInfoView and shows dialog 2.
 */
package com.quaritec.djremixindia2020;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

/**
 * The player screen: lists the playlist's tracks and shows a tapped track's details.
 */
public class Audioplayer_1594471925_dba27e05ac extends Activity {
    /**
     * The same file is loaded on start and passed as the target when expanding, so the expanded
     * playlist ends up where the next start looks for it.
     */
    static final String PLAYLIST_FILENAME = "playlist.dat";

    /**
     * Set by TrackResultListener.onError for codes -1 and -3; the resolver reports -1 for a track
     * without a file.
     */
    String lastErrorMessage;
    String trackTitle = "";
    String trackArtist = "";
    String trackAlbum = "";
    String trackGenre = "";
    String trackComment = "";
    String trackDescription = "";
    /**
     * Becomes true once the fields hold a track's details for dialog 2, and resetTrackInfo clears
     * it.
     */
    boolean trackInfoAvailable;

    private View loadingView;
    private DetachingRecyclerView trackList;
    /**
     * Inflated lazily by refreshTrackViews and reused afterwards; dialog 2 embeds this one view.
     */
    private View trackInfoView;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the three actions in the filter arrive here, so anything other than NOT_LOADED
            // means LOADED or EXPANDED, and the current playlist is shown.
            if (Audioplayer_1594471925_dba27e05ac_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction()))
                expandPlaylist();
            else
                showTracks(Audioplayer_1594471925_dba27e05ac_PlaylistManager.getCurrentPlaylist());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        loadingView = findViewById(R.id.loading);
        // Stays visible until showTracks or a details result hides it.
        loadingView.setVisibility(View.VISIBLE);
        trackList = findViewById(R.id.track_list);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, 1));

        IntentFilter filter = new IntentFilter(Audioplayer_1594471925_dba27e05ac_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1594471925_dba27e05ac_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(Audioplayer_1594471925_dba27e05ac_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load starts so the service's result broadcast has
        // somewhere to go.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audioplayer_1594471925_dba27e05ac_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    /**
     * Makes the playlist of the resources current and has the manager add its tracks and save it.
     */
    private void expandPlaylist() {
        // A new playlist built from the playlist_id and playlist_title strings becomes current
        // first; the request then carries only the four string-array resource ids, the file name
        // and the save flag.
        Audioplayer_1594471925_dba27e05ac_PlaylistManager.setCurrentPlaylist(
                new Playlist(getString(R.string.playlist_id), getString(R.string.playlist_title)));
        Intent expand = new Intent(Audioplayer_1594471925_dba27e05ac_PlaylistManager.getPackagePrefix() + "action.EXPAND",
                null, this, Audioplayer_1594471925_dba27e05ac_PlaylistManager.class);
        expand.putExtra(Audioplayer_1594471925_dba27e05ac_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files);
        expand.putExtra(Audioplayer_1594471925_dba27e05ac_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles);
        expand.putExtra(Audioplayer_1594471925_dba27e05ac_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions);
        expand.putExtra(Audioplayer_1594471925_dba27e05ac_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
        expand.putExtra(Audioplayer_1594471925_dba27e05ac_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
        expand.putExtra(Audioplayer_1594471925_dba27e05ac_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(expand);
    }

    private void showTracks(Playlist playlist) {
        // A new adapter replaces any earlier list each time a playlist broadcast arrives.
        trackList.setAdapter(new TrackAdapter(playlist.tracks));
        hideLoadingState(this);
    }

    private void showTrackInfo(AudioItem item) {
        // Progress dialog 3 stays up until a result runnable calls removeDialog(3).
        showDialog(3);
        // resolve starts its own thread, so the listener's callbacks arrive off the UI thread.
        AudioResolver.resolve(this, item, new TrackResultListener(this, item));
    }

    /**
     * Runs on the resolver's thread; the dialogs are shown on the UI thread.
     */
    static void handleResult(final Audioplayer_1594471925_dba27e05ac activity, AudioItem item, AudioResult result) {
        // Three outcomes: a null result (a track with no file) gives a toast, a stream is shown
        // without metadata, and anything else has its metadata read here.
        if (result == null) {
            activity.runOnUiThread(new TrackInfoUnavailable(activity));
        } else if (result.isStream()) {
            activity.runOnUiThread(new BlankTrackDetails(activity, item));
        } else {
            final TrackInfo trackInfo;
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // Reading metadata runs on the resolver's thread, keeping file or network access
                // off the UI thread; an empty header map is passed.
                retriever.setDataSource(result.source, new HashMap<String, String>());
                String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
                // Example: artist "X" with album and genre null gives TrackInfo("X", "", ""); if
                // all three are null, trackInfo is null and the details show blanks.
                trackInfo = artist == null && album == null && genre == null ? null : new TrackInfo(
                        artist != null ? artist : "", album != null ? album : "", genre != null ? genre : "");
            } catch (RuntimeException e) {
                activity.runOnUiThread(new TrackInfoUnavailable(activity));
                return;
            } finally {
                try {
                    // release() is declared to throw IOException, which is ignored because the
                    // result is already decided.
                    retriever.release();
                } catch (IOException ignored) {
                }
            }
            final TrackInfoListener listener = new TrackDetailsListener(activity, item);
            // trackInfo is final so the lambda can capture it; the listener runs on the UI thread.
            activity.runOnUiThread(() -> listener.onTrackInfoLoaded(trackInfo));
        }
    }

    /**
     * Clears every field so no value from an earlier track survives into the next dialog.
     */
    static void resetTrackInfo(Audioplayer_1594471925_dba27e05ac activity) {
        activity.trackInfoAvailable = false;
        activity.trackTitle = "";
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackGenre = "";
        activity.trackComment = "";
        activity.trackDescription = "";
    }

    static void refreshTrackViews(Audioplayer_1594471925_dba27e05ac activity) {
        // Inflated once with no parent; later calls only update its TextViews.
        if (activity.trackInfoView == null)
            activity.trackInfoView = activity.getLayoutInflater().inflate(R.layout.track_info, null);
        View view = activity.trackInfoView;
        ((TextView) view.findViewById(R.id.track_title)).setText(activity.trackTitle);
        ((TextView) view.findViewById(R.id.track_artist)).setText(activity.trackArtist);
        ((TextView) view.findViewById(R.id.track_album)).setText(activity.trackAlbum);
        ((TextView) view.findViewById(R.id.track_genre)).setText(activity.trackGenre);
        ((TextView) view.findViewById(R.id.track_comment)).setText(activity.trackComment);
        ((TextView) view.findViewById(R.id.track_description)).setText(activity.trackDescription);
    }

    static void hideLoadingState(Audioplayer_1594471925_dba27e05ac activity) {
        activity.loadingView.setVisibility(View.GONE);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once and cached until removeDialog; dialog 2 is never
        // removed, so it shows the new values only because trackInfoView's TextViews are refreshed
        // before each showDialog(2).
        if (id == 2) {
            refreshTrackViews(this);
            return new AlertDialog.Builder(this).setTitle(R.string.track_info).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, null).create();
        } else if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.loading_track_info));
            return progress;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.audioplayer, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_rate) {
            // Both menu items hand the activity to a helper object's runIntent and report the item
            // as handled.
            new Googleplay_1591499018_3672c77f87().runIntent(this);
            return true;
        } else if (item.getItemId() == R.id.menu_more_apps) {
            new Googleplay_1591499070_722bc60878().runIntent(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Binds each track's title into android.R.layout.simple_list_item_1, whose root is a TextView;
     * the cast in onBindViewHolder relies on that.
     */
    private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final List<AudioItem> tracks;

        TrackAdapter(List<AudioItem> tracks) {
            this.tracks = tracks;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The empty braces subclass ViewHolder, which is abstract.
            return new RecyclerView.ViewHolder(getLayoutInflater().inflate(android.R.layout.simple_list_item_1, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final AudioItem item = tracks.get(position);
            ((TextView) holder.itemView).setText(item.title);
            // The click listener is set again on every bind because holders are recycled for other
            // positions.
            holder.itemView.setOnClickListener(view -> showTrackInfo(item));
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }

    /**
     * This static nested class and the ones after it keep the activity in an explicit field
     * instead of an implicit outer reference.
     */
    static final class TrackResultListener implements AudioResolver.ResultListener {
        final Audioplayer_1594471925_dba27e05ac activity;
        final AudioItem item;

        TrackResultListener(Audioplayer_1594471925_dba27e05ac activity, AudioItem audioItem) {
            this.activity = activity;
            this.item = audioItem;
        }

        @Override
        public final void onResult(AudioResult aResult) {
            // Runs on the resolver's thread; handleResult switches to the UI thread itself.
            Audioplayer_1594471925_dba27e05ac.handleResult(this.activity, this.item, aResult);
        }

        @Override
        public final void onError(String aErrorString, int aErrorCode) {
            // Only codes -1 and -3 are recorded; any other code is ignored.
            if(aErrorCode == -3 || aErrorCode == -1) {
                this.activity.lastErrorMessage = aErrorString;
            }
        }
    }

    static final class TrackDetailsListener implements TrackInfoListener {
        final Audioplayer_1594471925_dba27e05ac activity;
        final AudioItem item;

        TrackDetailsListener(Audioplayer_1594471925_dba27e05ac activity, AudioItem audioItem) {
            this.activity = activity;
            this.item = audioItem;
        }

        @Override
        public final void onTrackInfoLoaded(final TrackInfo aTrackInfo) {
            // The progress dialog is removed before the fields are refilled and dialog 2 is shown.
            this.activity.removeDialog(3);
            Audioplayer_1594471925_dba27e05ac.resetTrackInfo(this.activity);
            this.activity.trackTitle = this.item.title;

            // A null TrackInfo means no artist, album or genre was found.
            if(aTrackInfo != null) {
                this.activity.trackArtist = aTrackInfo.artist;
                this.activity.trackAlbum = aTrackInfo.album;
                this.activity.trackGenre = aTrackInfo.genre;
            } else {
                this.activity.trackArtist = "";
                this.activity.trackAlbum = "";
                this.activity.trackGenre = "";
            }

            // The comment field is always left empty.
            this.activity.trackComment = "";
            this.activity.trackDescription = this.item.description;
            Audioplayer_1594471925_dba27e05ac.refreshTrackViews(this.activity);
            this.activity.trackInfoAvailable = true;
            Audioplayer_1594471925_dba27e05ac.hideLoadingState(this.activity);
            this.activity.showDialog(2);
        }
    }

    static final class BlankTrackDetails implements Runnable {
        final Audioplayer_1594471925_dba27e05ac activity;
        final AudioItem item;

        BlankTrackDetails(Audioplayer_1594471925_dba27e05ac activity, AudioItem audioItem) {
            this.activity = activity;
            this.item = audioItem;
        }

        @Override
        public final void run() {
            // Same sequence as TrackDetailsListener, with all metadata blank because streams are
            // not read.
            this.activity.removeDialog(3);
            Audioplayer_1594471925_dba27e05ac.resetTrackInfo(this.activity);
            Audioplayer_1594471925_dba27e05ac.hideLoadingState(this.activity);
            this.activity.trackTitle = this.item.title;
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackGenre = "";
            this.activity.trackComment = "";
            this.activity.trackDescription = this.item.description;
            Audioplayer_1594471925_dba27e05ac.refreshTrackViews(this.activity);
            this.activity.trackInfoAvailable = true;
            this.activity.showDialog(2);
        }
    }

    static final class TrackInfoUnavailable implements Runnable {
        final Audioplayer_1594471925_dba27e05ac activity;

        TrackInfoUnavailable(Audioplayer_1594471925_dba27e05ac activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            this.activity.removeDialog(3);
            // Shows a toast only; dialog 2 is not shown and the track fields are left as they
            // were.
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
