/*
 * Models a playlist and two ways to produce one. PlaylistBuilder turns parallel string arrays into
 * tracks, padding short arrays with empty strings. PlaylistFile saves a playlist as JSON in an
 * app-private file and reads it back. Both keep their progress in a volatile state field and step
 * it through a synchronized enter that refuses every change once the state is CANCELLED. Both
 * check for cancellation between steps, so another thread can stop a long load, write or build.
 */
package com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** A playlist: its id, title and tracks in order, and the sources its tracks were expanded from. */
public class Playlist {

    public final String id;
    public final String title;
    /**
     * The list reference is final but its contents are not; builders and loaders fill it after
     * construction.
     */
    public final List<AudioItem> tracks = new ArrayList<>();
    /**
     * These four are null unless set. A built playlist copies them from its builder; a loaded one
     * takes them from the file, where an absent key gives null.
     */
    public String filesSource;
    public String titlesSource;
    public String descriptionsSource;
    public String trackTypesSource;

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * A playlist kept in an app-private file, as JSON. saveMode tells what it is doing; setting it
     * to CANCELLED from another thread stops a running load or write.
     */
    public static class PlaylistFile {

        public enum SaveMode {
            IDLE, LOADING, LOADED, SAVING, SAVED, CANCELLED, FAILED
        }

        /**
         * Volatile, so a cancel written from another thread is seen by the checks in the loops of
         * load and write.
         */
        public volatile SaveMode saveMode = SaveMode.IDLE;
        /** When the loaded file was written. */
        public long lastModified;
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isLoading() {
            return saveMode == SaveMode.LOADING;
        }

        public boolean isSaving() {
            return saveMode == SaveMode.SAVING;
        }

        public boolean isCancelled() {
            return saveMode == SaveMode.CANCELLED;
        }

        public boolean isFailed() {
            return saveMode == SaveMode.FAILED;
        }

        /** Sets mode unless the file was cancelled meanwhile; tells whether it was set. */
        private synchronized boolean enter(SaveMode mode) {
            if (saveMode == SaveMode.CANCELLED) {
                return false;
            }
            saveMode = mode;
            return true;
        }

        /**
         * Reads the named file from the app's private files directory. If the file was cancelled
         * before the call, it returns quietly with nothing loaded. A missing file throws
         * FileNotFoundException, which callers can catch apart from other IOExceptions.
         */
        public void load(Context context, String name) throws IOException {
            if (!enter(SaveMode.LOADING)) {
                return;
            }
            File file = context.getFileStreamPath(name);
            if (!file.exists()) {
                throw new FileNotFoundException(file.getPath());
            }
            lastModified = file.lastModified();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            try (InputStream in = new FileInputStream(file)) {
                byte[] buffer = new byte[8192];
                // Cancellation is checked once per 8 KB chunk, so a large file stops after at most
                // one more read.
                for (int read; (read = in.read(buffer)) != -1 && !isCancelled(); ) {
                    data.write(buffer, 0, read);
                }
                // A cancelled read is never parsed, and the playlist held before stays in place.
                if (isCancelled()) {
                    return;
                }
                JSONObject json = new JSONObject(new String(data.toByteArray(), StandardCharsets.UTF_8));
                // The id and each track's path are required and throw JSONException when absent;
                // title, description and type fall back to empty strings.
                Playlist loaded = new Playlist(json.getString("id"), json.optString("title"));
                loaded.filesSource = json.optString("filesSource", null);
                loaded.titlesSource = json.optString("titlesSource", null);
                loaded.descriptionsSource = json.optString("descriptionsSource", null);
                loaded.trackTypesSource = json.optString("trackTypesSource", null);
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length() && !isCancelled(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    loaded.tracks.add(new AudioItem(track.optString("title"), track.getString("path"),
                            track.optString("description"), track.optString("type")));
                }
                playlist = loaded;
                enter(SaveMode.LOADED);
            } catch (JSONException | IOException e) {
                enter(SaveMode.FAILED);
                // JSON errors are wrapped, so callers handle one checked type while the cause
                // keeps the original error.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        /** The playlist that load read. */
        public Playlist read(Context context) {
            return playlist;
        }

        /**
         * Needs a playlist, from the constructor or from a load, and writes it to the same private
         * file location that load reads.
         */
        public void write(Context context, String name) throws IOException {
            if (!enter(SaveMode.SAVING)) {
                return;
            }
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    tracks.put(new JSONObject().put("title", item.title).put("path", item.path)
                            .put("description", item.description).put("type", item.type));
                }
                // put with a null value drops the key, so null fields are simply absent from the
                // file. On load, the sources come back as null, and the titles, descriptions and
                // types as empty strings.
                JSONObject json = new JSONObject().put("id", playlist.id).put("title", playlist.title)
                        .put("filesSource", playlist.filesSource).put("titlesSource", playlist.titlesSource)
                        .put("descriptionsSource", playlist.descriptionsSource)
                        .put("trackTypesSource", playlist.trackTypesSource).put("tracks", tracks);
                // Checked after the JSON is built but before the file is opened. Opening a
                // FileOutputStream truncates the file, so a late cancel there would leave it
                // empty.
                if (isCancelled()) {
                    return;
                }
                try (OutputStream out = new FileOutputStream(context.getFileStreamPath(name))) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                enter(SaveMode.SAVED);
            } catch (JSONException | IOException e) {
                enter(SaveMode.FAILED);
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }
    }

    /**
     * Builds a playlist from arrays of files, titles, descriptions and track types. cancel(), from
     * any thread, stops a running build, which then gives null.
     */
    public static class PlaylistBuilder {

        private enum State {
            NEW, RUNNING, COMPLETING, DONE, CANCELLED
        }

        public String filesSource;
        public String titlesSource;
        public String descriptionsSource;
        public String trackTypesSource;
        /**
         * The one playlist this builder fills and build returns; calling build twice gives the
         * same instance.
         */
        private final Playlist playlist;
        /**
         * Once cancel sets CANCELLED, the state never leaves it, since enter refuses every change
         * after that.
         */
        private volatile State state = State.NEW;

        public PlaylistBuilder(String id, String title) {
            playlist = new Playlist(id, title);
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCompleting() {
            return state == State.COMPLETING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public synchronized void cancel() {
            state = State.CANCELLED;
        }

        private synchronized boolean enter(State next) {
            if (state == State.CANCELLED) {
                return false;
            }
            state = next;
            return true;
        }

        private static String at(String[] values, int i) {
            // Missing or short arrays give empty strings: with three files and two titles, the
            // third track's title is empty.
            return values != null && i < values.length ? values[i] : "";
        }

        /**
         * files sets the track count and must not be null; extra entries in the other arrays are
         * ignored. Tracks are appended, so the method can be called more than once. A cancel stops
         * it between tracks, keeping those already added.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (enter(State.RUNNING)) {
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    playlist.tracks.add(new AudioItem(at(titles, i), files[i], at(descriptions, i), at(trackTypes, i)));
                }
            }
            return this;
        }

        /**
         * Copies the public source fields into the playlist, so set them before calling. Returns
         * null if a cancel comes before or during the build; the second enter catches a cancel
         * that lands between the two steps.
         */
        public Playlist build() {
            if (!enter(State.COMPLETING)) {
                return null;
            }
            playlist.filesSource = filesSource;
            playlist.titlesSource = titlesSource;
            playlist.descriptionsSource = descriptionsSource;
            playlist.trackTypesSource = trackTypesSource;
            return enter(State.DONE) ? playlist : null;
        }
    }
}
