/*
 * Playlist holds a playlist's metadata strings and its tracks, and is built either from JSON that
 * a PlaylistCache has loaded or by PlaylistExpander.toPlaylist. PlaylistCache reads and writes one
 * file holding a timestamp and the playlist, moving its workerStatus from PENDING to RUNNING and
 * then to FINISHED or FAILED, unless it is CANCELLED first. PlaylistExpander turns parallel arrays
 * into tracks, stopping once cancelled, and copies them into a new Playlist under the id and title
 * it was given.
 */
package com.brarovio.alluarjun.songs;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist of the app's player: its description and its tracks.
 */
public class Playlist {
    String id = "";
    String title = "";
    String description = "";
    String album = "";
    String artist = "";
    String artwork = "";
    /**
     * The list reference is final but its contents are not; toPlaylist fills it after
     * construction.
     */
    final List<Track> tracks = new ArrayList<>();

    /**
     * Immutable, so Playlist and PlaylistExpander can share Track objects safely.
     */
    static final class Track {
        final String file;
        final String title;
        final String description;
        final String trackType;

        Track(String file, String title, String description, String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    /**
     * Used only by PlaylistExpander.toPlaylist, which fills in every field.
     */
    private Playlist() {
    }

    /** The playlist that the cache has loaded. */
    Playlist(PlaylistCache cache, Context context) {
        // The cache's load must have succeeded first, since json stays null until then; optString
        // gives "" for any missing key.
        JSONObject json = cache.json;
        id = json.optString("id");
        title = json.optString("title");
        description = json.optString("description");
        album = json.optString("album");
        artist = json.optString("artist");
        artwork = json.optString("artwork");
        JSONArray array = json.optJSONArray("tracks");
        // A missing or non-array "tracks" value gives a playlist without tracks.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject track = array.optJSONObject(i);
            tracks.add(new Track(track.optString("file"), track.optString("title"),
                    track.optString("description"), track.optString("trackType")));
        }
    }

    /**
     * Reads and writes a playlist file in the app's files folder, with the time it was saved.
     */
    public static final class PlaylistCache {
        enum WorkerStatus { PENDING, RUNNING, FINISHED, CANCELLED, FAILED }

        /**
         * Volatile so a status written on one thread is seen by another, for example isCancelled
         * read by a caller while a worker runs.
         */
        volatile WorkerStatus workerStatus = WorkerStatus.PENDING;
        /**
         * Set by load from the file, or by save to the moment of saving.
         */
        long timestampMillis;
        private JSONObject json;
        private Playlist playlist;

        /** A cache to load. */
        PlaylistCache() {
        }

        /** A cache to save the playlist. */
        PlaylistCache(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return workerStatus == WorkerStatus.CANCELLED;
        }

        /** Returns without reading when cancelled; FileNotFoundException where there is no file. */
        void load(Context context, String name) throws IOException {
            // start returns false only when the cache is CANCELLED, and then nothing is read or
            // changed.
            if (!start()) {
                return;
            }
            try {
                File file = context.getFileStreamPath(name);
                // A missing file has length 0 and the FileInputStream then throws
                // FileNotFoundException, which reaches the caller unwrapped.
                byte[] data = new byte[(int) file.length()];
                try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                    in.readFully(data);
                }
                JSONObject stored = new JSONObject(new String(data, "UTF-8"));
                // getLong and getJSONObject throw when the key is absent, so a file without
                // "timestamp" or "playlist" fails as a whole.
                timestampMillis = stored.getLong("timestamp");
                json = stored.getJSONObject("playlist");
            } catch (IOException | JSONException e) {
                workerStatus = WorkerStatus.FAILED;
                // IOExceptions, FileNotFoundException among them, are rethrown as they are, so
                // callers can tell a missing file from bad JSON.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            // finish only moves RUNNING to FINISHED, so a status of CANCELLED or FAILED set
            // meanwhile stays.
            finish();
        }

        void save(Context context, String name) throws IOException {
            if (!start()) {
                return;
            }
            try {
                JSONArray array = new JSONArray();
                // Needs the constructor that takes a playlist; the load-only constructor leaves
                // playlist null.
                for (Track track : playlist.tracks) {
                    array.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("trackType", track.trackType));
                }
                JSONObject content = new JSONObject().put("id", playlist.id).put("title", playlist.title)
                        .put("description", playlist.description).put("album", playlist.album)
                        .put("artist", playlist.artist).put("artwork", playlist.artwork).put("tracks", array);
                // The timestamp is set before the write, so it has changed even when the write
                // then fails.
                timestampMillis = System.currentTimeMillis();
                // The stored form is an object with "timestamp" and "playlist", the same keys load
                // reads back.
                String stored = new JSONObject().put("timestamp", timestampMillis).put("playlist", content).toString();
                try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
                    out.write(stored.getBytes("UTF-8"));
                }
            } catch (IOException | JSONException e) {
                workerStatus = WorkerStatus.FAILED;
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            finish();
        }

        /**
         * A cache that is already FINISHED or FAILED is not reset, yet start still returns true,
         * so a later load or save runs again.
         */
        private synchronized boolean start() {
            if (workerStatus == WorkerStatus.PENDING) {
                workerStatus = WorkerStatus.RUNNING;
            }
            return !isCancelled();
        }

        private synchronized void finish() {
            if (workerStatus == WorkerStatus.RUNNING) {
                workerStatus = WorkerStatus.FINISHED;
            }
        }
    }

    /**
     * Makes a playlist with one track for each entry of the given arrays, under the id and title
     * of the playlist it expands.
     */
    public static final class PlaylistExpander {
        enum WorkerStatus { PENDING, RUNNING, FINISHED, CANCELLED }

        volatile WorkerStatus workerStatus = WorkerStatus.PENDING;
        String description = "";
        String album = "";
        String artist = "";
        String artwork = "";
        /**
         * id and title are fixed at construction; the other metadata fields can be set before
         * toPlaylist.
         */
        private final String id;
        private final String title;
        private final List<Track> tracks = new ArrayList<>();

        PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Synchronized with the state steps in expand, so a cancel is never overwritten by the
         * switch to RUNNING or FINISHED.
         */
        synchronized void cancel() {
            workerStatus = WorkerStatus.CANCELLED;
        }

        boolean isCancelled() {
            return workerStatus == WorkerStatus.CANCELLED;
        }

        /** Stops when cancelled; an entry missing from the other arrays reads as "". */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            synchronized (this) {
                if (workerStatus == WorkerStatus.PENDING) {
                    workerStatus = WorkerStatus.RUNNING;
                }
            }
            // The files array sets the track count, and cancellation is checked before each track;
            // with 3 files and 1 title, tracks 2 and 3 get "" as their titles.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new Track(files[i], entry(titles, i), entry(descriptions, i), entry(trackTypes, i)));
            }
            synchronized (this) {
                if (workerStatus == WorkerStatus.RUNNING) {
                    workerStatus = WorkerStatus.FINISHED;
                }
            }
            // Returns itself so a call can be chained into toPlaylist; a second expand appends to
            // the tracks already built.
            return this;
        }

        private static String entry(String[] array, int index) {
            return index < array.length ? array[index] : "";
        }

        /**
         * The new Playlist gets its own list, but it holds the same Track objects as this
         * expander.
         */
        Playlist toPlaylist() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.description = description;
            playlist.album = album;
            playlist.artist = artist;
            playlist.artwork = artwork;
            playlist.tracks.addAll(tracks);
            return playlist;
        }
    }
}
