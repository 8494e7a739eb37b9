/*
 * Holds a playlist's fields and its ordered track list, plus two helpers that produce one.
 * PlaylistFile reads or writes the playlist as a single JSON object in an app-private file, and
 * PlaylistExpander assembles it from parallel arrays. Both helpers keep their progress in a
 * volatile CancelState that another thread may set to CANCELLED. Each checks that state before
 * starting, and the loader checks it again after parsing, so a cancelled load keeps the previous
 * playlist and timestamp. A file written by save carries the id, name, four optional fields, the
 * tracks and a timestamp, and load reads all of these back.
 */
package com.torbevan.pashaei.habibullahapp;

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
 * A playlist: its id, name and details, and its tracks in order. PlaylistFile loads and saves one
 * as JSON in the app's private files; PlaylistExpander builds one from the track arrays.
 */
public class Playlist {
    public final String id;
    public final String name;
    /**
     * Any of these four may be null. On save, org.json's put with a null value removes the key, so
     * the field is left out; on load, optString with a null fallback turns the absent key back
     * into null.
     */
    public String description;
    public String url;
    public String author;
    public String imageUrl;
    /**
     * Order is kept through save and load, because tracks are written to and read from a JSON
     * array by index.
     */
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Loads or saves one playlist file. The file holds the time of saving, which load reads back
     * into timestamp. A CANCELLED state, set from another thread, stops a load before it is taken.
     */
    public static class PlaylistFile {
        /**
         * PlaylistExpander also uses this enum for its own state.
         */
        public enum CancelState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so that a CANCELLED written by another thread is seen by the checks in begin
         * and load.
         */
        public volatile CancelState state = CancelState.PENDING;
        /**
         * On save, the milliseconds from System.currentTimeMillis; on load, the value read from
         * the file. It stays 0 until one of them succeeds.
         */
        public long timestamp;
        /**
         * Null for a file made with the no-argument constructor until a load succeeds; save
         * dereferences it, so it must be set first.
         */
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when the file is absent, IOException when it is unreadable.
         */
        public void load(Context context, String filename) throws IOException {
            // When the file was cancelled beforehand, this returns without reading and without
            // throwing, and state stays CANCELLED.
            if (!begin())
                return;
            // A missing file raises FileNotFoundException, an IOException, so the second catch
            // marks the file FAILED and rethrows it.
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                // Every byte is collected before decoding, so a multi-byte UTF-8 character split
                // across two reads is still decoded whole.
                while ((n = in.read(buffer)) > 0)
                    bytes.write(buffer, 0, n);
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                // getString throws JSONException when id or name is absent, which becomes an
                // IOException below.
                Playlist loaded = new Playlist(json.getString("id"), json.getString("name"));
                loaded.description = json.optString("description", null);
                loaded.url = json.optString("url", null);
                loaded.author = json.optString("author", null);
                loaded.imageUrl = json.optString("imageUrl", null);
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    // optString with no fallback gives "" for an absent key, so a track saved with
                    // a null title comes back with an empty title, not null.
                    loaded.tracks.add(new AudioItem(track.optString("title"), track.optString("description"),
                            track.optString("location"), track.optString("type")));
                }
                // A cancel that arrives during parsing discards the result: the fields below are
                // not touched and state stays CANCELLED.
                if (isCancelled())
                    return;
                // The timestamp key is required; without it getLong throws and the load fails even
                // though the tracks parsed.
                timestamp = json.getLong("timestamp");
                playlist = loaded;
                state = CancelState.DONE;
            } catch (JSONException e) {
                state = CancelState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = CancelState.FAILED;
                throw e;
            }
        }

        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            if (!begin())
                return;
            try {
                JSONObject json = new JSONObject();
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                // Null values here remove the key rather than storing JSON null, which matches how
                // load reads them back.
                json.put("description", playlist.description);
                json.put("url", playlist.url);
                json.put("author", playlist.author);
                json.put("imageUrl", playlist.imageUrl);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    JSONObject track = new JSONObject();
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("location", item.location);
                    track.put("type", item.type);
                    tracks.put(track);
                }
                json.put("tracks", tracks);
                // The timestamp is set before the write, so a write that then fails still leaves
                // the new value here.
                timestamp = System.currentTimeMillis();
                json.put("timestamp", timestamp);
                // MODE_PRIVATE replaces any existing file of that name, in the app's own files
                // directory.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                state = CancelState.DONE;
            } catch (JSONException e) {
                state = CancelState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = CancelState.FAILED;
                throw e;
            }
        }

        /**
         * Moves a pending file to RUNNING; false when it was cancelled first.
         */
        private synchronized boolean begin() {
            // Both load and save go through this, so a CANCELLED set before either call stops it
            // before any I/O.
            if (isCancelled())
                return false;
            state = CancelState.RUNNING;
            return true;
        }

        public boolean isPending() {
            return state == CancelState.PENDING;
        }

        public boolean isRunning() {
            return state == CancelState.RUNNING;
        }

        public boolean isCancelled() {
            return state == CancelState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == CancelState.FAILED;
        }
    }

    /**
     * Builds a playlist of the given id and name from the parallel arrays of track files, titles,
     * descriptions and types. cancel() stops an expansion in progress; build() then returns null.
     */
    public static class PlaylistExpander {
        public String description;
        public String url;
        public String author;
        public String imageUrl;
        private final String id;
        private final String name;
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * Volatile so that cancel() from another thread ends the loop in expand on its next check.
         */
        private volatile PlaylistFile.CancelState state = PlaylistFile.CancelState.PENDING;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Each array must hold at least files.length entries, or indexing throws. Track i takes
         * its title, description and type from index i of the other arrays and its location from
         * files[i].
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (isCancelled())
                return this;
            state = PlaylistFile.CancelState.RUNNING;
            // Cancellation is checked before each track. For example, a cancel after 3 of 10
            // tracks leaves 3 in the list with state CANCELLED.
            for (int i = 0; (i < files.length) && !isCancelled(); i++)
                tracks.add(new AudioItem(titles[i], descriptions[i], files[i], trackTypes[i]));
            if (!isCancelled())
                state = PlaylistFile.CancelState.DONE;
            return this;
        }

        /**
         * DONE is not required: build on a pending expander gives a playlist with no tracks. Once
         * cancelled, it returns null even if expansion had finished.
         */
        public Playlist build() {
            if (isCancelled())
                return null;
            Playlist playlist = new Playlist(id, name);
            playlist.description = description;
            playlist.url = url;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            // The AudioItem references are shared with the expander's list, not duplicated.
            playlist.tracks.addAll(tracks);
            return playlist;
        }

        public void cancel() {
            state = PlaylistFile.CancelState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistFile.CancelState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistFile.CancelState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistFile.CancelState.RUNNING;
        }
    }
}
