/*
 * Holds a playlist's tracks and settings, and gives two ways to produce one. PlaylistLoader reads
 * or writes the playlist as a JSON file and steps through its states with moveTo. It never leaves
 * CANCELLING or CANCELLED once another thread sets either, so a cancel stops read()'s track loop
 * and keeps the result from being stored. PlaylistExpander collects tracks from parallel arrays
 * until cancel() is called, and build() copies them with the metadata into a plain Playlist.
 */
package com.jallefen;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, title, tracks and the metadata the PlaylistManagers copy when expanding.
 * PlaylistLoader reads and writes it as JSON in the app's private files; PlaylistExpander builds
 * it from the track arrays.
 */
public class Playlist {
    final String id;
    final String title;
    /**
     * Filled by read() or expand(); the list object itself is never replaced, only added to.
     */
    final List<AudioItem> tracks = new ArrayList<>();

    boolean loop;
    boolean shuffle;
    boolean autoPlay;
    int startIndex;

    String baseTitle;
    String langCode;
    String radioId;
    String imageId;

    String description;
    String artwork;
    String author;
    String category;

    Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Copies every setting except id, title and tracks, which the constructor and build() supply.
     */
    private void copyMetadata(Playlist from) {
        loop = from.loop;
        shuffle = from.shuffle;
        autoPlay = from.autoPlay;
        startIndex = from.startIndex;
        baseTitle = from.baseTitle;
        langCode = from.langCode;
        radioId = from.radioId;
        imageId = from.imageId;
        description = from.description;
        artwork = from.artwork;
        author = from.author;
        category = from.category;
    }

    /**
     * Reads a playlist from, or writes one to, a file in the app's private files. The state is
     * volatile because the services set CANCELLING or CANCELLED from the main thread while the
     * worker thread reads; read() and write() never overwrite either.
     */
    static class PlaylistLoader {
        enum LoaderState { PENDING, READING, WRITING, DONE, FAILED, CANCELLING, CANCELLED }

        /**
         * Starts PENDING; moveTo and fail write it only while it is not CANCELLING or CANCELLED.
         */
        volatile LoaderState state = LoaderState.PENDING;

        /** When the file was written, in milliseconds since the epoch. */
        long timestamp;

        /**
         * Given by the write constructor, or set by read() only when read() ends DONE; null
         * otherwise.
         */
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Moves to the next state unless a cancel came first, which then ends CANCELLED. */
        private synchronized boolean moveTo(LoaderState next) {
            // The check and the write happen under the object's lock, so moveTo and fail cannot
            // interleave; a CANCELLING seen here is turned into CANCELLED.
            if (state == LoaderState.CANCELLING || state == LoaderState.CANCELLED) {
                state = LoaderState.CANCELLED;
                return false;
            }
            state = next;
            return true;
        }

        void read(Context context, String filename) throws IOException {
            Playlist result = null;
            if (!moveTo(LoaderState.READING)) {
                return;
            }
            // The file is opened by name in the app's private files; a missing file throws an
            // IOException, which leaves the state FAILED.
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // id and tracks are required: getString or getJSONArray throws when they are
                // absent, which becomes an IOException. title and the other strings fall back to
                // null, the flags to false and startIndex to 0.
                result = new Playlist(json.getString("id"), json.optString("title", null));
                result.loop = json.optBoolean("loop");
                result.shuffle = json.optBoolean("shuffle");
                result.autoPlay = json.optBoolean("autoPlay");
                result.startIndex = json.optInt("startIndex");
                result.baseTitle = json.optString("baseTitle", null);
                result.langCode = json.optString("langCode", null);
                result.radioId = json.optString("radioId", null);
                result.imageId = json.optString("imageId", null);
                result.description = json.optString("description", null);
                result.artwork = json.optString("artwork", null);
                result.author = json.optString("author", null);
                result.category = json.optString("category", null);
                JSONArray tracks = json.getJSONArray("tracks");
                // A cancel stops the loop between tracks; the partly filled result is then dropped
                // because moveTo(DONE) fails.
                for (int i = 0; i < tracks.length() && !isCancelRequested() && !isCancelled(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    result.tracks.add(new AudioItem(track.optString("file", null),
                            track.optString("title", null), track.optString("description", null),
                            track.optString("type", null)));
                }
                // timestamp is required as well, and it is still read after a cancel.
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                // fail() leaves CANCELLING or CANCELLED untouched, so a cancel outranks the
                // failure.
                fail();
                throw new IOException("Malformed playlist file " + filename, e);
            } catch (IOException e) {
                fail();
                throw e;
            }
            // The read playlist replaces the field only if no cancel came in while reading.
            if (moveTo(LoaderState.DONE)) {
                playlist = result;
            }
        }

        void write(Context context, String filename) throws IOException {
            if (!moveTo(LoaderState.WRITING)) {
                return;
            }
            // The time is taken before writing but stored in timestamp only once the write has
            // succeeded.
            long now = System.currentTimeMillis();
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                // JSONObject.put with a null value removes the key, so null fields are left out of
                // the file and read() restores them as null through optString's fallback.
                JSONObject json = new JSONObject()
                        .put("id", playlist.id)
                        .put("title", playlist.title)
                        .put("timestamp", now)
                        .put("loop", playlist.loop)
                        .put("shuffle", playlist.shuffle)
                        .put("autoPlay", playlist.autoPlay)
                        .put("startIndex", playlist.startIndex)
                        .put("baseTitle", playlist.baseTitle)
                        .put("langCode", playlist.langCode)
                        .put("radioId", playlist.radioId)
                        .put("imageId", playlist.imageId)
                        .put("description", playlist.description)
                        .put("artwork", playlist.artwork)
                        .put("author", playlist.author)
                        .put("category", playlist.category);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    tracks.put(new JSONObject()
                            .put("file", item.file)
                            .put("title", item.title)
                            .put("description", item.description)
                            .put("type", item.type));
                }
                json.put("tracks", tracks);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                fail();
                throw new IOException("Unable to write playlist file " + filename, e);
            } catch (IOException e) {
                fail();
                throw e;
            }
            timestamp = now;
            // A cancel during the write leaves the file written, but the state ends CANCELLED
            // instead of DONE.
            moveTo(LoaderState.DONE);
        }

        private synchronized void fail() {
            if (state != LoaderState.CANCELLING && state != LoaderState.CANCELLED) {
                state = LoaderState.FAILED;
            }
        }

        /** The playlist that read() found, or null when it failed or was cancelled. */
        Playlist createPlaylist(Context context) {
            // Returns the held instance itself, so changes made by the caller show in a later
            // write().
            return playlist;
        }

        boolean isPending() {
            return state == LoaderState.PENDING;
        }

        boolean isRunning() {
            return isReading() || isWriting();
        }

        boolean isReading() {
            return state == LoaderState.READING;
        }

        boolean isWriting() {
            return state == LoaderState.WRITING;
        }

        boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        boolean isCancelRequested() {
            return state == LoaderState.CANCELLING;
        }
    }

    /**
     * Builds a playlist from parallel arrays of files, titles, descriptions and track types. A
     * cancel from another thread stops expand() between tracks.
     */
    static class PlaylistExpander extends Playlist {
        /**
         * Goes PENDING, EXPANDING, BUILDING, DONE as expand() and then build() run; expand() alone
         * leaves it EXPANDING.
         */
        private enum Stage { PENDING, EXPANDING, BUILDING, DONE }

        private volatile Stage stage = Stage.PENDING;

        /**
         * Set from another thread by cancel() and polled by expand() before each track.
         */
        private volatile boolean cancelled;

        PlaylistExpander(String id, String title) {
            super(id, title);
        }

        /**
         * Index i is read from all four arrays, so titles, descriptions and trackTypes must each
         * be at least as long as files. Three files and two titles, for example, end in an
         * ArrayIndexOutOfBoundsException at i = 2.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            stage = Stage.EXPANDING;
            for (int i = 0; i < files.length && !cancelled; i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            // Returns itself so build() can be chained after expand().
            return this;
        }

        Playlist build() {
            stage = Stage.BUILDING;
            // The new Playlist gets its own list holding the same AudioItem objects, so later
            // additions to the expander do not reach it.
            Playlist playlist = new Playlist(id, title);
            playlist.copyMetadata(this);
            playlist.tracks.addAll(tracks);
            stage = Stage.DONE;
            return playlist;
        }

        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }

        boolean isPending() {
            return stage == Stage.PENDING;
        }

        boolean isExpanding() {
            return stage == Stage.EXPANDING;
        }

        boolean isBuilding() {
            return stage == Stage.BUILDING;
        }

        /**
         * True from expand() until build() returns, including after expand() has finished.
         */
        boolean isRunning() {
            return isExpanding() || isBuilding();
        }
    }
}
