/*
 * Holds a playlist's details and tracks, with two helpers that produce one. PlaylistLoader writes
 * a playlist to an app-private file and reads it back in two steps: open copies the whole file
 * into memory and reads its leading timestamp, then readPlaylist decodes the rest. So readPlaylist
 * must follow a successful open on the same loader. PlaylistBuilder collects details and tracks
 * from parallel arrays and makes the playlist in build. Both helpers keep volatile state that
 * another thread may read, or set to cancel, and both check for a cancel between tracks.
 */
package com.quaritec.djremixindia2020;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks.
 */
class Playlist {
    final String id;
    final String title;
    String description;
    String genre;
    String author;
    String artwork;
    final List<AudioItem> tracks = new ArrayList<>();

    Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Saves a playlist to, and loads one from, a file in the app's private files: a save timestamp
     * first, then the playlist.
     */
    static class PlaylistLoader {
        enum LoaderState { IDLE, LOADING, SAVING, DONE, CANCELLED, FAILED }

        /** Set from other threads to CANCELLED, which the loader heeds between tracks. */
        volatile LoaderState state = LoaderState.IDLE;
        /**
         * Set by open from the file's first eight bytes: the System.currentTimeMillis value that
         * save wrote.
         */
        long timestamp;
        /**
         * Null for a loader made with no argument; such a loader can open and read, but save needs
         * a loader made with a playlist.
         */
        private final Playlist playlist;
        /**
         * The in-memory copy of the file that open fills and readPlaylist consumes; it is null
         * until open has run.
         */
        private DataInputStream in;

        PlaylistLoader() {
            this(null);
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        boolean isSaving() {
            return state == LoaderState.SAVING;
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /**
         * Opens the file and reads its header.
         *
         * @throws java.io.FileNotFoundException when there is no file
         */
        void open(Context context, String filename) throws IOException {
            // Set before the copy starts, so isLoading is true for the whole copy and a cancel
            // from another thread can be seen in the loop.
            state = LoaderState.LOADING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream file = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                int count;
                // A cancel stops the copy early and leaves only part of the file in the buffer; a
                // short buffer then fails in readLong with an EOFException, and fail keeps the
                // state CANCELLED.
                while ((count = file.read(buffer)) != -1 && !isCancelled())
                    bytes.write(buffer, 0, count);
                in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
                // A file shorter than eight bytes throws EOFException here, which the catch below
                // turns into FAILED before rethrowing.
                timestamp = in.readLong();
            } catch (IOException e) {
                fail();
                throw e;
            }
        }

        /**
         * Reads the playlist after the header; null when cancelled.
         */
        Playlist readPlaylist(Context context) throws IOException {
            try {
                // Java evaluates arguments left to right, so the first readText is the id and the
                // second the title. The reads must keep save's order: id, title, description,
                // genre, author, artwork, an int count, then file, title, description and
                // trackType for each track.
                Playlist result = new Playlist(readText(), readText());
                result.description = readText();
                result.genre = readText();
                result.author = readText();
                result.artwork = readText();
                // A count of zero or less yields a playlist with no tracks.
                for (int count = in.readInt(); count > 0; count--) {
                    // A cancel returns null and leaves the state CANCELLED, not DONE.
                    if (isCancelled())
                        return null;
                    result.tracks.add(new AudioItem(readText(), readText(), readText(), readText()));
                }
                state = LoaderState.DONE;
                return result;
            } catch (IOException e) {
                fail();
                throw e;
            }
        }

        /**
         * Writes the playlist this loader was made with, timestamp first.
         */
        void save(Context context, String filename) throws IOException {
            state = LoaderState.SAVING;
            // MODE_PRIVATE replaces any file already under that name.
            try (OutputStream file = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                DataOutputStream out = new DataOutputStream(file);
                // The timestamp goes first so that open can read it without decoding the rest.
                out.writeLong(System.currentTimeMillis());
                writeText(out, playlist.id);
                writeText(out, playlist.title);
                writeText(out, playlist.description);
                writeText(out, playlist.genre);
                writeText(out, playlist.author);
                writeText(out, playlist.artwork);
                out.writeInt(playlist.tracks.size());
                for (AudioItem track : playlist.tracks) {
                    writeText(out, track.file);
                    writeText(out, track.title);
                    writeText(out, track.description);
                    writeText(out, track.trackType);
                }
                out.flush();
                state = LoaderState.DONE;
            } catch (IOException e) {
                // A failure part-way leaves a truncated file behind, and the state becomes FAILED
                // unless a cancel came first.
                fail();
                throw e;
            }
        }

        /**
         * Keeps CANCELLED in place, so an IO error caused by a cancel reads as cancelled rather
         * than failed.
         */
        private void fail() {
            if (!isCancelled())
                state = LoaderState.FAILED;
        }

        /**
         * Reads one field as written by writeText: a presence flag, then the text only when the
         * flag is true.
         */
        private String readText() throws IOException {
            return in.readBoolean() ? in.readUTF() : null;
        }

        /**
         * Encodes null as a single false byte. Other text is a true byte and then writeUTF's
         * two-byte length and modified UTF-8, so "ab" takes 1 + 2 + 2 = 5 bytes. An empty string
         * stays distinct from null, and text over 65535 encoded bytes throws
         * UTFDataFormatException.
         */
        private static void writeText(DataOutputStream out, String text) throws IOException {
            out.writeBoolean(text != null);
            if (text != null)
                out.writeUTF(text);
        }
    }

    /**
     * Builds a playlist from its details and tracks given index by index.
     */
    static class PlaylistBuilder {
        final String id;
        final String title;
        String description;
        String genre;
        String author;
        String artwork;
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * These three flags are volatile because cancel and the is-methods may be called from
         * another thread than the one building.
         */
        private volatile boolean cancelled;
        private volatile boolean addingTracks;
        private volatile boolean building;

        PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Adds a track for each index of the four arrays.
         */
        PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // A cancel during the loop stops it and keeps the tracks added so far. The other three
            // arrays must be at least as long as files, since the loop bound comes only from
            // files.
            addingTracks = true;
            for (int i = 0; i < files.length && !cancelled; i++)
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            addingTracks = false;
            return this;
        }

        /**
         * @return the playlist, or null when cancelled
         */
        Playlist build() {
            building = true;
            Playlist playlist = null;
            // A cancelled builder yields null. addAll copies the track references into the
            // playlist's own list, so tracks added to the builder later do not reach a playlist
            // already built.
            if (!cancelled) {
                playlist = new Playlist(id, title);
                playlist.description = description;
                playlist.genre = genre;
                playlist.author = author;
                playlist.artwork = artwork;
                playlist.tracks.addAll(tracks);
            }
            building = false;
            return playlist;
        }

        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }

        boolean isAddingTracks() {
            return addingTracks;
        }

        boolean isBuilding() {
            return building;
        }
    }
}
