/*
 * Holds a playlist's details and an unmodifiable list of tracks. PlaylistStore moves a playlist to
 * and from a JSON file in the app's private storage: load reads the file and keeps its JSON, the
 * Playlist(store, context) constructor then turns that JSON into a playlist, and save writes a
 * playlist with the time of saving. PlaylistExpander builds a playlist from parallel arrays of
 * track details and can be cancelled partway. Both helpers expose a volatile state that moves from
 * PENDING through RUNNING to an end state.
 */
package com.daltanor.residentevilwall;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

//  A playlist of audio tracks
public class Playlist {
    public static class Track {
        public final String fileUrl;
        public final String title;
        public final String description;
        public final String trackType;

        Track(String fileUrl, String title, String description, String trackType) {
            this.fileUrl = fileUrl;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    public String id;
    public String name;
    public String description;
    public String imageUrl;
    public String author;
    public String category;
    public final List<Track> tracks;

    private Playlist(String id, String name, List<Track> tracks) {
        this.id = id;
        this.name = name;
        // The list is wrapped, not copied; build hands in a fresh copy, so later addTracks calls
        // do not reach it.
        this.tracks = Collections.unmodifiableList(tracks);
    }

    //  Builds the playlist that the store has loaded
    public Playlist(PlaylistStore store, Context context) throws IOException {
        // This constructor needs a store whose load succeeded, since the store's json is null
        // before that; the context is not used.
        try {
            JSONObject json = store.json;
            id = json.getString("id");
            name = json.getString("name");
            // A missing optional field comes back as null, and save leaves null fields out of the
            // file because put with a null value removes the key, so they round-trip as null.
            description = json.optString("description", null);
            imageUrl = json.optString("imageUrl", null);
            author = json.optString("author", null);
            category = json.optString("category", null);
            List<Track> list = new ArrayList<>();
            JSONArray array = json.getJSONArray("tracks");
            for (int i = 0; i < array.length(); i++) {
                JSONObject track = array.getJSONObject(i);
                // All four track fields are required; if any one is missing, the whole build fails
                // with an IOException.
                list.add(new Track(track.getString("fileUrl"), track.getString("title"),
                        track.getString("description"), track.getString("trackType")));
            }
            tracks = Collections.unmodifiableList(list);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    //  Loads a playlist from, and saves it to, the app's private file of a given name
    public static class PlaylistStore {
        public enum StoreState {
            PENDING, RUNNING, FINISHED, CANCELLED, FAILED
        }

        public volatile StoreState state = StoreState.PENDING;
        //  The time the playlist was saved, in milliseconds
        public long timestamp;
        private final Playlist playlist;
        private JSONObject json;

        public PlaylistStore() {
            playlist = null;
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }

        //  Reads the file; the playlist is then built with new Playlist(store, context)
        public void load(Context context, String fileName) throws IOException {
            // The state is volatile, so another thread can follow the load while it runs.
            state = StoreState.RUNNING;
            try {
                byte[] data;
                try (FileInputStream in = context.openFileInput(fileName)) {
                    data = in.readAllBytes();
                }
                json = new JSONObject(new String(data, StandardCharsets.UTF_8));
                // A file without a numeric timestamp fails the load.
                timestamp = json.getLong("timestamp");
            } catch (IOException | JSONException e) {
                state = StoreState.FAILED;
                // JSONException is wrapped so callers handle only IOException; either way the
                // state is FAILED.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            // Moves to FINISHED only from RUNNING, so a state set meanwhile by another thread,
            // such as CANCELLED, is kept.
            if (state == StoreState.RUNNING)
                state = StoreState.FINISHED;
        }

        //  Writes the playlist with the time of saving
        public void save(Context context, String fileName) throws IOException {
            // Needs a store made with a playlist; the store from the no-argument constructor is
            // for loading.
            state = StoreState.RUNNING;
            // The timestamp is taken before writing and stays on the store even if the write
            // fails.
            timestamp = System.currentTimeMillis();
            try {
                JSONArray array = new JSONArray();
                for (Track track : playlist.tracks) {
                    array.put(new JSONObject()
                            .put("fileUrl", track.fileUrl)
                            .put("title", track.title)
                            .put("description", track.description)
                            .put("trackType", track.trackType));
                }
                JSONObject json = new JSONObject()
                        .put("timestamp", timestamp)
                        .put("id", playlist.id)
                        .put("name", playlist.name)
                        .put("description", playlist.description)
                        .put("imageUrl", playlist.imageUrl)
                        .put("author", playlist.author)
                        .put("category", playlist.category)
                        .put("tracks", array);
                try (FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
            } catch (IOException | JSONException e) {
                state = StoreState.FAILED;
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            // Unlike load, save ends in FINISHED whatever the state was changed to while it ran.
            state = StoreState.FINISHED;
        }
    }

    //  Builds a playlist from parallel arrays of track details
    public static class PlaylistExpander {
        public enum ExpanderState {
            PENDING, RUNNING, FINISHED, CANCELLED
        }

        public volatile ExpanderState state = ExpanderState.PENDING;
        public String description;
        public String imageUrl;
        public String author;
        public String category;
        private final String id;
        private final String name;
        private final List<Track> tracks = new ArrayList<>();

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        public PlaylistExpander addTracks(String[] fileUrls, String[] titles, String[] descriptions,
                                          String[] trackTypes) {
            // Only the first call moves PENDING to RUNNING; later calls append to the same list.
            if (state == ExpanderState.PENDING)
                state = ExpanderState.RUNNING;
            // fileUrls sets the count, so the other arrays must be at least as long. Cancel is
            // checked before each track, so a cancel from another thread stops the loop and keeps
            // the tracks added so far.
            for (int i = 0; i < fileUrls.length && !isCancelled(); i++)
                tracks.add(new Track(fileUrls[i], titles[i], descriptions[i], trackTypes[i]));
            return this;
        }

        public Playlist build() {
            // The tracks are copied, so the built playlist does not change if more tracks are
            // added afterwards.
            Playlist playlist = new Playlist(id, name, new ArrayList<>(tracks));
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.author = author;
            playlist.category = category;
            // A cancelled expander still builds a playlist from the tracks it has, but keeps the
            // CANCELLED state so callers can tell.
            if (state != ExpanderState.CANCELLED)
                state = ExpanderState.FINISHED;
            return playlist;
        }
    }
}
