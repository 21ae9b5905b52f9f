/*
 * Holds a playlist in memory and converts it to and from JSON. FileStore.save writes toJson plus a
 * "timestamp" key. FileStore.load parses the text into its json field, which Playlist's FileStore
 * constructor then reads field by field. Expander starts from a playlist holding only its id and
 * title, appends tracks from parallel arrays, and copies its settings in at build(). Both helpers
 * carry a volatile State that another thread can set to CANCELLED.
 */
package com.quatelin.offline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id and title, the plain settings that its file holds, and its tracks. A
 * FileStore saves and loads it; an Expander builds one from track arrays.
 */
public class Playlist {

    /**
     * Fixed once built. Any field may be null, whether read from a file or given to Expander.
     */
    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    public String id;
    public String title;
    public String options;
    public int flags;
    public int mode;
    public String extras;
    /**
     * The list reference is final but its contents change: the load constructor fills it and
     * Expander appends to it.
     */
    public final List<Track> tracks = new ArrayList<>();

    /**
     * Only Expander uses this, so a playlist built from tracks has no settings until build copies
     * them in.
     */
    private Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Builds the playlist that the store loaded. Every field comes from the file, so the context
     * is not read.
     */
    public Playlist(FileStore fileStore, Context context) {
        // json is set only by a load that finished without being cancelled, so this constructor
        // must follow such a load.
        JSONObject json = fileStore.json;
        // optString with a null fallback maps a missing key to null. flags and mode fall back to
        // 0.
        id = json.optString("id", null);
        title = json.optString("title", null);
        options = json.optString("options", null);
        flags = json.optInt("flags");
        mode = json.optInt("mode");
        extras = json.optString("extras", null);
        JSONArray trackArray = json.optJSONArray("tracks");
        // A missing or non-array "tracks" value gives an empty track list.
        for (int i = 0; trackArray != null && i < trackArray.length(); i++) {
            JSONObject track = trackArray.optJSONObject(i);
            tracks.add(new Track(track.optString("file", null), track.optString("title", null),
                    track.optString("description", null), track.optString("type", null)));
        }
    }

    /**
     * A null field is left out of the file and reads back as null.
     */
    private JSONObject toJson() throws JSONException {
        JSONArray trackArray = new JSONArray();
        for (Track track : tracks) {
            trackArray.put(new JSONObject()
                    .put("file", track.file)
                    .put("title", track.title)
                    .put("description", track.description)
                    .put("type", track.type));
        }
        return new JSONObject()
                .put("id", id)
                .put("title", title)
                .put("options", options)
                .put("flags", flags)
                .put("mode", mode)
                .put("extras", extras)
                .put("tracks", trackArray);
    }

    /**
     * A playlist's file in the app's files folder, in JSON, with the time of the save that wrote
     * it. FileStore() loads one; FileStore(Playlist) saves that playlist.
     */
    public static class FileStore {
        public enum State {
            PENDING,
            RUNNING,
            DONE,
            CANCELLED,
            FAILED
        }

        /**
         * Volatile, so a CANCELLED set on the main thread stops a load on the worker thread.
         */
        public volatile State state = State.PENDING;
        /**
         * Milliseconds since the epoch, set at save time and read back by load from the file's
         * "timestamp" key.
         */
        public long timestamp;
        /**
         * Null for a store made by FileStore(), which can only load.
         */
        private final Playlist playlist;
        private JSONObject json;

        public FileStore() {
            this(null);
        }

        public FileStore(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Throws FileNotFoundException for a missing file and IOException for one that can't be
         * read. A cancelled load returns with nothing loaded.
         */
        public void load(Context context, String fileName) throws IOException {
            // A store cancelled before the call keeps its CANCELLED state and throws nothing.
            if (isCancelled()) {
                return;
            }
            state = State.RUNNING;
            try {
                StringBuilder text = new StringBuilder();
                // openFileInput throws FileNotFoundException for a missing file. The IOException
                // catch below rethrows it unchanged, so the caller can still tell it apart.
                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        context.openFileInput(fileName), "UTF-8"));
                try {
                    // Cancellation is checked between lines, so a cancel stops the read at the
                    // next line. readLine drops line breaks, and the '\n' added back does not
                    // change how the JSON parses.
                    for (String line = reader.readLine(); line != null && !isCancelled(); line = reader.readLine()) {
                        text.append(line).append('\n');
                    }
                } finally {
                    reader.close();
                }
                // A cancel during the read leaves json unset and the state CANCELLED.
                if (!isCancelled()) {
                    json = new JSONObject(text.toString());
                    // A file without a numeric "timestamp" throws JSONException, and the load
                    // fails.
                    timestamp = json.getLong("timestamp");
                    state = State.DONE;
                }
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }

        /**
         * save never checks for cancellation. Once started it runs to the end, and RUNNING
         * overwrites even a CANCELLED state.
         */
        public void save(Context context, String fileName) throws IOException {
            state = State.RUNNING;
            try {
                // The timestamp is taken before writing and stored in the file next to the toJson
                // keys.
                timestamp = System.currentTimeMillis();
                byte[] data = playlist.toJson().put("timestamp", timestamp).toString().getBytes("UTF-8");
                // MODE_PRIVATE replaces any earlier file of that name.
                OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
                state = State.DONE;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }
    }

    /**
     * Builds a playlist of the given id and title from track arrays. The settings are copied into
     * the playlist by build().
     */
    public static class Expander {
        public enum State {
            PENDING,
            RUNNING,
            DONE,
            CANCELLED,
            FAILED
        }

        /**
         * Volatile so that addTracks and build see a cancel made on another thread.
         */
        public volatile State state = State.PENDING;
        public String options;
        public int flags;
        public int mode;
        public String extras;
        private final Playlist playlist;

        public Expander(String id, String title) {
            playlist = new Playlist(id, title);
        }

        /**
         * Four arrays of one length, a track for each index. Arrays of other lengths fail.
         */
        public Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // A cancelled expander ignores the call. Calls can be chained, and each appends after
            // the tracks added before it.
            if (!isCancelled()) {
                state = State.RUNNING;
                // For example, 3 files with 2 titles sets FAILED and adds none of that call's
                // tracks.
                if (files.length == titles.length && files.length == descriptions.length
                        && files.length == trackTypes.length) {
                    for (int i = 0; i < files.length; i++) {
                        playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
                    }
                } else {
                    state = State.FAILED;
                }
            }
            return this;
        }

        /**
         * Null where the expander was cancelled or its tracks failed.
         */
        public Playlist build() {
            if (isCancelled() || state == State.FAILED) {
                return null;
            }
            playlist.options = options;
            playlist.flags = flags;
            playlist.mode = mode;
            playlist.extras = extras;
            state = State.DONE;
            return playlist;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }
}
