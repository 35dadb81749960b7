/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step's status is written both to a field
 * and to SharedPreferences, so other components can query it through the static readStatus
 * helpers. onHandleIntent dispatches on the action suffix: LOAD reads a cache file through load(),
 * EXPAND builds a new playlist from four string-array resources plus the current playlist's
 * metadata, and SAVE writes the current playlist through save(). A loaded or expanded playlist is
 * passed to AudioService and kept in a static field that every instance shares. A CANCEL intent is
 * caught in onStartCommand on the main thread, which marks the workers cancelled and stops the
 * service; the handler checks those flags after each long step.
 */
package com.brarovio.alluarjun.songs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
Run in background thread. Loads, saves, expands playlists.
 */
public class Audioplayer_1593062371_cf158d89a3_PlaylistManager extends IntentService {
    /**
     * Last value passed to setStatus, kept in memory as well as persisted. onDestroy reads it to
     * avoid cancelling a save in progress, and broadcastError copies its name into the extras.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives any one service instance while the process lives. It is set after a
     * successful load or expand, and SAVE and EXPAND read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the worker thread by load and save, and read on the main thread by onStartCommand
     * and onDestroy to cancel it, hence volatile.
     */
    private volatile Playlist.PlaylistCache cache;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL in onStartCommand and never reset in this instance. LOAD checks it
     * after loading and EXPAND checks it before expanding; SAVE ignores it.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate, which runs before any onHandleIntent call, so the broadcast helpers
     * can rely on it.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * The string passed to super names the worker thread.
     */
    public Audioplayer_1593062371_cf158d89a3_PlaylistManager() {
        super("Audioplayer_1593062371_cf158d89a3_PlaylistManager");
    }

    /**
     * Sets a max age of 0, which load() treats as no age limit. An intent without this extra gets
     * a one-day default (86400000 ms) in onHandleIntent instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD",
                null, context, Audioplayer_1593062371_cf158d89a3_PlaylistManager.class);
        intent.putExtra("com.brarovio.alluarjun.songs.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.brarovio.alluarjun.songs.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null on cancellation, failure, staleness or I/O error, setting a status for each
     * case except cancellation. For cancellation, onHandleIntent checks cache.isCancelled() and
     * sets CANCELLED_LOADING itself.
     */
    private Playlist load(String filename, long maxAgeMillis) {
        cache = new Playlist.PlaylistCache();

        Playlist playlist = null;
        long currentTimeMillis;

        try {
            // The time is captured before the read, so the age is measured from when the request
            // started, not from when reading finished.
            currentTimeMillis = System.currentTimeMillis();

            cache.load(this, filename);
            if (cache.isCancelled() || cache.workerStatus == Playlist.PlaylistCache.WorkerStatus.FAILED) {
                // The load operation was cancelled or did not complete.
                if (!cache.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }

            // Check whether the playlist is too old according to maxAgeMillis
            long agePlaylistMillis = currentTimeMillis - cache.timestampMillis;
            // With maxAgeMillis 86400000 and a timestamp 90000000 ms old, the age exceeds the
            // limit and the result is STALE. A negative age, from a timestamp later than now, is
            // stale too. A maxAgeMillis of 0 or less skips the check entirely.
            if (maxAgeMillis > 0 && (agePlaylistMillis < 0 || agePlaylistMillis > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            // FRESH is stored before AudioService receives the playlist and before onHandleIntent
            // sends PLAYLIST_LOADED.
            playlist = new Playlist(cache, this);
            setStatus(PlaylistStatus.FRESH);

            // Hand the new Playlist to AudioService
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException fnfe) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // get NOT_FOUND. The playlist stays null, and onHandleIntent reports it with
            // PLAYLIST_NOT_LOADED.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
     * broadcast. Success returns early after SAVED and PLAYLIST_SAVED, while an IOException falls
     * through to the same error path.
     */
    private void save(Playlist aPlaylist, String aFilename) {
        if (aPlaylist != null && aFilename != null && !"".equals(aFilename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replacing the field lets onStartCommand reach this save worker. onDestroy leaves it
            // alone while the status is SAVING.
            cache = new Playlist.PlaylistCache(aPlaylist);

            try {
                cache.save(this, aFilename);

                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(aFilename);

                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(aFilename, null);
    }

    /**
     * Reads the persisted status through any context, so callers outside the service can see what
     * the worker is doing. It returns UNKNOWN when no status was ever stored. A stored string that
     * is not a PlaylistStatus name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sp = contextWrapper.getSharedPreferences(
                "com.brarovio.alluarjun.songs.Audioplayer_1593062371_cf158d89a3.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains("STATUS")) {
                status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * Every caller runs on the worker thread, so the blocking write below does not stall the UI.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus("STATUS", this.status);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(
                "com.brarovio.alluarjun.songs.Audioplayer_1593062371_cf158d89a3.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spEditor = sp.edit();
            if (spEditor != null) {
                spEditor.putString(key, status.name());
                // commit() writes synchronously, so a readStatus call made after it returns sees
                // the new value.
                spEditor.commit();
            }
        }
    }

    /**
     * Used to build every action and broadcast name, so senders and receivers must build their
     * strings with the same prefix.
     */
    public static String getActionPrefix() {
        return "com.brarovio.alluarjun.songs.Audioplayer_1593062371_cf158d89a3.PlaylistManager.";
    }

    /**
     * Includes the current status so receivers can tell the failure kinds apart. The filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String aFilename, String aPlaylistId) {
        // Put broadcast in the task queue
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Add extras to the broadcast Intent being caught by the UI
        intent.putExtra("com.brarovio.alluarjun.songs.PlaylistManager.extra.STATUS", this.status.name());
        if (aFilename != null) {
            intent.putExtra("com.brarovio.alluarjun.songs.PlaylistManager.extra.FILENAME",
                    aFilename);
        }
        if (aPlaylistId != null) {
            intent.putExtra("com.brarovio.alluarjun.songs.PlaylistManager.extra.PLAYLIST_ID",
                    aPlaylistId);
        }

        // LocalBroadcastManager delivers only to receivers registered in this app's process.
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String aFilename) {
        // Put broadcast in the task queue
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Add extras to the broadcast Intent being caught by the UI
        intent.putExtra("com.brarovio.alluarjun.songs.PlaylistManager.extra.FILENAME", aFilename);

        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Not synchronized; it is written on the worker thread and may be read from other threads.
     */
    static void setCurrentPlaylist(Playlist aPlaylist) {
        currentPlaylist = aPlaylist;
    }

    /**
     * Checks whether the stored status says a playlist is being expanded.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the persisted status rather than the field, so the answer is the last value written,
     * even when no service instance is running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);

        return playlistStatus == PlaylistStatus.LOADING ||
                playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);

        return playlistStatus == PlaylistStatus.SAVING ||
                playlistStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Only PENDING or RUNNING workers are marked, so finished workers keep their final status.
        // The cache is left alone during a save, so a save in progress is not cancelled, but the
        // expander is cancelled regardless.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.cache != null) {
                if (this.cache.workerStatus == Playlist.PlaylistCache.WorkerStatus.PENDING ||
                        this.cache.workerStatus == Playlist.PlaylistCache.WorkerStatus.RUNNING) {
                    // Cancels by writing the field directly, the same way onStartCommand does.
                    this.cache.workerStatus = Playlist.PlaylistCache.WorkerStatus.CANCELLED;
                }
            }
        }
        if (this.expander != null) {
            if (this.expander.workerStatus == Playlist.PlaylistExpander.WorkerStatus.PENDING ||
                    this.expander.workerStatus == Playlist.PlaylistExpander.WorkerStatus.RUNNING) {
                this.expander.cancel();
            }
        }
        // Note: not waiting for workers to die.

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // LOADING is persisted before validation, so isLoadingOrExpanding reports it at
                // once.
                setStatus(PlaylistStatus.LOADING);

                // Get extras from the Intent.
                final String filename = intent.getStringExtra(
                        "com.brarovio.alluarjun.songs.PlaylistManager.extra.FILENAME");
                // The one-day default applies only when the extra is absent.
                long maxAgeMillis = intent.getLongExtra(
                        "com.brarovio.alluarjun.songs.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                // broadcastError drops the filename extra when it is null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    // give up
                    return;
                }

                // Load the Playlist.
                final Playlist playlist = load(filename, maxAgeMillis);

                // These checks run whether or not load produced a playlist, so a cancellation
                // discards even a loaded one. AudioService has already received that playlist
                // inside load(), however.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    // give up
                    return;
                } else if (cache != null && cache.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    // give up
                    return;
                } else if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    // give up
                    return;
                } else if (playlist == null) {
                    // Not cancelled but null, so load already stored NOT_FOUND, STALE or
                    // ERROR_LOADING, and that status goes out as an extra.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Add extras to the broadcast Intent back to the activity
                    broadcastIntent.putExtra("com.brarovio.alluarjun.songs.PlaylistManager.extra.STATUS",
                            this.status.name());
                    broadcastIntent.putExtra("com.brarovio.alluarjun.songs.PlaylistManager.extra.FILENAME",
                            filename);

                    broadcaster.sendBroadcast(broadcastIntent);

                    // give up
                    return;
                }

                // setStatus() already happened in load() on playlist != null.
                // Playlist is ready to play.

                // Put broadcast in the task queue
                Intent broadcastIntent = new Intent();
                // The current playlist is replaced below, before the broadcast is sent, so
                // receivers calling getCurrentPlaylist see the new one.
                broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // Make the loaded Playlist the current playlist
                setCurrentPlaylist(playlist);

                // Add extras to the broadcast Intent back to the activity
                broadcastIntent.putExtra("com.brarovio.alluarjun.songs.PlaylistManager.extra.FILENAME",
                        filename);
                broadcastIntent.putExtra("com.brarovio.alluarjun.songs.PlaylistManager.extra.PLAYLIST_ID",
                        playlist.id);

                broadcaster.sendBroadcast(broadcastIntent);

                // Finished broadcasting, give up
                return;
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                // Expanding needs a current playlist from an earlier LOAD or EXPAND.
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist playlist = getCurrentPlaylist();
                if (playlist == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    // give up
                    return;
                }
                final String playlistId = playlist.id;

                Playlist expandedPlaylist = null;

                // Get extras from the Intent.
                final int filesResId = intent.getIntExtra(
                        "com.brarovio.alluarjun.songs.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra(
                        "com.brarovio.alluarjun.songs.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra(
                        "com.brarovio.alluarjun.songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra(
                        "com.brarovio.alluarjun.songs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra(
                        "com.brarovio.alluarjun.songs.PlaylistManager.extra.FILENAME");
                // An empty filename disables saving. A null filename passes this test, and save()
                // then rejects it with ERROR_SAVING.
                final boolean saveAfterExpanding =
                        !"".equals(filename) && intent.getBooleanExtra(
                                "com.brarovio.alluarjun.songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                if (cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    // give up
                    return;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Assigned to the field before expanding, so onStartCommand and onDestroy
                        // can cancel it while expand runs.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        // Expand the Playlist.
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        expander.description = playlist.description;
                        expander.album = playlist.album;
                        expander.artist = playlist.artist;
                        expander.artwork = playlist.artwork;
                        expandedPlaylist = expander.expand(files, titles, descriptions,
                                trackTypes).toPlaylist();
                    }
                }

                // A cancellation during expand discards the result even if one was produced.
                if (expander != null && expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    // give up
                    return;
                } else if (expandedPlaylist != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);

                    // AudioService receives the expanded playlist, which also becomes
                    // currentPlaylist.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    // Put broadcast in the task queue
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Make the expanded Playlist the current playlist.
                    setCurrentPlaylist(expandedPlaylist);

                    // Add extras to the broadcast Intent.
                    broadcastIntent.putExtra("com.brarovio.alluarjun.songs.PlaylistManager.extra.PLAYLIST_ID",
                            expandedPlaylist.id);

                    broadcaster.sendBroadcast(broadcastIntent);

                    // Save the expanded Playlist if required.
                    if (saveAfterExpanding) {
                        // Runs in the same handler call, so the stored status moves from EXPANDED
                        // to SAVING and then to SAVED or ERROR_SAVING.
                        save(expandedPlaylist, filename);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    // give up
                    return;
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Get extras from the Intent.
                final String filename = intent.getStringExtra(
                        "com.brarovio.alluarjun.songs.PlaylistManager.extra.FILENAME");

                // A null current playlist makes save() report ERROR_SAVING.
                save(getCurrentPlaylist(), filename);
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
            }
        }
    }

    /**
     * Runs on the main thread before the intent joins the worker queue. Without this, a CANCEL
     * would wait behind the long-running request it is meant to stop.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                this.cancelled = true;
                if (this.cache != null) {
                    this.cache.workerStatus = Playlist.PlaylistCache.WorkerStatus.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }

                // The CANCEL intent is still handed to super below, and the CANCEL branch in
                // onHandleIntent does nothing with it.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
