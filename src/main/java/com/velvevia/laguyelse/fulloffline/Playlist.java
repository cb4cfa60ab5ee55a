package com.velvevia.laguyelse.fulloffline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: its id, title, description, image, creator and location, and its tracks. A playlist
 * file holds it as one JSON object.
 */
public class Playlist {

    public final String id;
    public final String title;
    public final String description;
    public final String image;
    public final String creator;
    public final String location;
    public final List<AudioItem> tracks;

    private Playlist(final String id, final String title, final String description, final String image,
                     final String creator, final String location, final List<AudioItem> tracks) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.image = image;
        this.creator = creator;
        this.location = location;
        this.tracks = Collections.unmodifiableList(tracks);
    }

    /**
     * The state of a load, save or expansion. A manager sets it to CANCELLED from the main thread
     * while the worker thread reads it, so the field holding it is volatile.
     */
    abstract static class Task {
        volatile PlaylistLoader.State state = PlaylistLoader.State.PENDING;

        boolean isPending() {
            return state == PlaylistLoader.State.PENDING;
        }

        boolean isRunning() {
            return state == PlaylistLoader.State.RUNNING;
        }

        boolean isCancelled() {
            return state == PlaylistLoader.State.CANCELLED;
        }

        /**
         * Starts a pending task; a task cancelled before it started stays cancelled.
         */
        void begin() {
            if (state == PlaylistLoader.State.PENDING) {
                state = PlaylistLoader.State.RUNNING;
            }
        }

        /**
         * Ends a running task as FINISHED unless it was cancelled or failed meanwhile.
         */
        void finish() {
            if (state == PlaylistLoader.State.RUNNING) {
                state = PlaylistLoader.State.FINISHED;
            }
        }
    }

    /**
     * Loads a playlist from a file in the app's private files, or saves one there.
     */
    static class PlaylistLoader extends Task {

        enum State {
            PENDING,
            RUNNING,
            FINISHED,
            FAILED,
            CANCELLED
        }

        /**
         * The modification time of the file last loaded.
         */
        long lastModified;

        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(final Playlist playlist) {
            this.playlist = playlist;
        }

        boolean hasFailed() {
            return state == State.FAILED;
        }

        /**
         * A missing file throws FileNotFoundException; content that is not a playlist ends FAILED.
         * A cancel is honoured between tracks.
         */
        void load(final Context context, final String name) throws IOException {
            begin();
            final File file = context.getFileStreamPath(name);
            final ByteArrayOutputStream text = new ByteArrayOutputStream();
            try (InputStream in = new FileInputStream(file)) {
                final byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    text.write(buffer, 0, n);
                }
            } catch (FileNotFoundException e) {
                state = State.FAILED;
                throw e;
            }
            lastModified = file.lastModified();
            try {
                final JSONObject json = new JSONObject(text.toString("UTF-8"));
                final JSONArray array = json.getJSONArray("tracks");
                final List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < array.length() && !isCancelled(); i++) {
                    final JSONObject track = array.getJSONObject(i);
                    items.add(new AudioItem(string(track, "url"), string(track, "title"),
                            string(track, "description"), string(track, "type")));
                }
                playlist = new Playlist(string(json, "id"), string(json, "title"), string(json, "description"),
                        string(json, "image"), string(json, "creator"), string(json, "location"), items);
                finish();
            } catch (JSONException e) {
                state = State.FAILED;
            }
        }

        /**
         * The playlist that load read.
         */
        Playlist createPlaylist(final Context context) {
            return playlist;
        }

        /**
         * Writes the playlist so that load reads it back whole.
         */
        void save(final Context context, final String name) throws IOException {
            begin();
            try {
                final JSONArray array = new JSONArray();
                for (final AudioItem track : playlist.tracks) {
                    array.put(new JSONObject().put("url", track.url).put("title", track.title)
                            .put("description", track.description).put("type", track.type));
                }
                final JSONObject json = new JSONObject().put("id", playlist.id).put("title", playlist.title)
                        .put("description", playlist.description).put("image", playlist.image)
                        .put("creator", playlist.creator).put("location", playlist.location).put("tracks", array);
                try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes("UTF-8"));
                }
                finish();
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            }
        }

        /**
         * A field that was null when saved is null again.
         */
        private static String string(final JSONObject json, final String key) {
            return json.isNull(key) ? null : json.optString(key);
        }
    }

    /**
     * Builds a playlist from the entries of the four track arrays.
     */
    static class PlaylistExpander extends Task {

        private final String id;
        private final String title;
        String description;
        String image;
        String creator;
        String location;
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();

        PlaylistExpander(final String id, final String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Adds one track for each entry of files, stopping at a cancel; a shorter array gives null
         * for its missing entries.
         */
        PlaylistExpander expand(final String[] files, final String[] titles, final String[] descriptions,
                                final String[] trackTypes) {
            begin();
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), entry(trackTypes, i)));
            }
            finish();
            return this;
        }

        private static String entry(final String[] array, final int i) {
            return i < array.length ? array[i] : null;
        }

        Playlist toPlaylist() {
            return new Playlist(id, title, description, image, creator, location, new ArrayList<AudioItem>(tracks));
        }

        void cancel() {
            state = PlaylistLoader.State.CANCELLED;
        }
    }
}
