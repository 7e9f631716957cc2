/*
 * Playlist holds a playlist's metadata and its immutable tracks. PlaylistStore round-trips it
 * through a JSON file stamped with a time. The JSONObject that load keeps is what the
 * Playlist(PlaylistStore, Context) constructor reads, so load must reach FINISHED before that
 * constructor is called. PlaylistExpander fills a playlist step by step and can be cancelled from
 * another thread through its volatile state. Neither helper uses any locking beyond that volatile
 * field.
 */
package com.calsavo.mohdevesp;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. PlaylistStore loads and saves it as the app's file, PlaylistExpander
 * builds it from track lists.
 */
public class Playlist {
    public String id;
    public String name;
    public String author;
    public String category;
    public String coverArt;
    public String language;
    /**
     * The reference is final but the list is mutable; PlaylistExpander adds to it before build.
     */
    public final List<Track> tracks = new ArrayList<Track>();

    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        public Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    /**
     * This constructor is private, so outside code gets a Playlist only through a store or an
     * expander.
     */
    private Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Makes the playlist that the store has loaded.
     */
    public Playlist(PlaylistStore store, Context context) {
        // store.json is null unless a load parsed the file, so this constructor needs a completed
        // load.
        JSONObject json = store.json;
        // optString yields an empty string for a missing field, so absent metadata never becomes
        // null here.
        id = json.optString("id");
        name = json.optString("name");
        author = json.optString("author");
        category = json.optString("category");
        coverArt = json.optString("coverArt");
        language = json.optString("language");
        JSONArray array = json.optJSONArray("tracks");
        // A missing tracks array leaves the track list empty.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject track = array.optJSONObject(i);
            tracks.add(new Track(track.optString("file"), track.optString("title"),
                    track.optString("description"), track.optString("type")));
        }
    }

    /**
     * Loads a playlist from the app's file, or saves one to it, as JSON.
     */
    public static class PlaylistStore {
        public enum PlaylistStoreState {
            PENDING, RUNNING, CANCELLED, FAILED, FINISHED
        }

        /**
         * This is volatile so another thread can set CANCELLED and have load's read loop see it
         * between lines.
         */
        public volatile PlaylistStoreState state = PlaylistStoreState.PENDING;
        /**
         * When the playlist was saved, in wall-clock milliseconds.
         */
        public long timestamp;
        private Playlist playlist;
        /**
         * Set only by load; save never sets it.
         */
        private JSONObject json;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == PlaylistStoreState.CANCELLED;
        }

        /**
         * Reads the file, stopping once the store is marked CANCELLED; FAILED when it holds no
         * playlist. Throws FileNotFoundException when there is no such file.
         */
        public void load(Context context, String fileName) throws IOException {
            state = PlaylistStoreState.RUNNING;
            StringBuilder text = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(fileName), StandardCharsets.UTF_8))) {
                // Cancellation is checked before each line, so a cancelled load reads at most one
                // more line.
                for (String line; !isCancelled() && (line = reader.readLine()) != null; ) {
                    text.append(line).append('\n');
                }
            }
            // A cancelled load leaves json and timestamp unchanged and keeps the state CANCELLED.
            if (isCancelled()) return;
            try {
                // json is assigned before the checks, so it stays set even when the state ends as
                // FAILED.
                json = new JSONObject(text.toString());
                timestamp = json.getLong("timestamp");
                // The result is unused; the call is there only to throw when id is absent.
                json.getString("id");
                state = PlaylistStoreState.FINISHED;
            } catch (JSONException e) {
                state = PlaylistStoreState.FAILED;
            }
        }

        /**
         * Writes the playlist, stamped with the time now, replacing the file.
         */
        public void save(Context context, String fileName) throws IOException {
            state = PlaylistStoreState.RUNNING;
            // The timestamp is taken before the write, so it records when the save began.
            timestamp = System.currentTimeMillis();
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                JSONArray array = new JSONArray();
                for (Track track : playlist.tracks) {
                    array.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("type", track.type));
                }
                // These field names match those that load and the constructor read. org.json's put
                // drops a key whose value is null, so a null field loads back as an empty string.
                out.write(new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
                        .put("name", playlist.name).put("author", playlist.author)
                        .put("category", playlist.category).put("coverArt", playlist.coverArt)
                        .put("language", playlist.language).put("tracks", array)
                        .toString().getBytes(StandardCharsets.UTF_8));
                state = PlaylistStoreState.FINISHED;
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                // Any exception leaves the state RUNNING, and this turns it into FAILED; after a
                // successful write it is already FINISHED.
                if (state == PlaylistStoreState.RUNNING) state = PlaylistStoreState.FAILED;
            }
        }
    }

    /**
     * Builds a playlist with the given id and name from lists of track files, titles,
     * descriptions and types.
     */
    public static class PlaylistExpander {
        public enum ExpanderState {
            PENDING, RUNNING, CANCELLED, FINISHED
        }

        public volatile ExpanderState state = ExpanderState.PENDING;
        public String author;
        public String category;
        public String coverArt;
        public String language;
        private final Playlist playlist;

        public PlaylistExpander(String id, String name) {
            playlist = new Playlist(id, name);
        }

        /**
         * Adds a track for each file, with the title, description and type at the same index
         * ("" where a list is shorter); stops once cancelled.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Only PENDING moves to RUNNING, so a cancelled expander stays cancelled and later
            // calls keep it RUNNING.
            if (state == ExpanderState.PENDING) state = ExpanderState.RUNNING;
            // Cancellation is checked before each track, so tracks added before the cancel remain.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                // With three files and one title, the second and third tracks get empty titles.
                playlist.tracks.add(new Track(files[i], at(titles, i), at(descriptions, i), at(types, i)));
            }
            return this;
        }

        public Playlist build() {
            // The public fields are copied only here, so they must be set before build. Every call
            // returns the same Playlist object.
            playlist.author = author;
            playlist.category = category;
            playlist.coverArt = coverArt;
            playlist.language = language;
            // A cancelled expander still returns its partial playlist; callers tell the two apart
            // with isCancelled.
            if (!isCancelled()) state = ExpanderState.FINISHED;
            return playlist;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        private static String at(String[] values, int index) {
            // index is never negative here, so only the upper bound is checked.
            return index < values.length ? values[index] : "";
        }
    }
}
