/*
 * Keeps one active AudioCacheMap and a static registry of maps keyed by cache file name. It drives
 * the FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater services, and four
 * inner receivers, registered in onCreate, handle their local broadcasts. A download marks the
 * item queued, starts the downloader, records the URI as pending and holds a foreground
 * notification. Downloader results update item status, and when the last counted download ends the
 * map is saved if it changed since the last save began. Saves and loads are keyed by file name,
 * one in flight per name, and status changes of the active map are sent out again as local
 * broadcasts.
 */
package com.brarovio.alluarjun.songs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that holds the current audio cache map, starts downloads, saves and loads of the cache,
 * and broadcasts cache events locally.
 */
public class AudioCacheService extends Service implements CacheApi {
    /**
     * URIs whose download has started and has not yet finished. The field stays null rather than
     * holding an empty set when nothing is pending, because removePendingDownload drops an emptied
     * set.
     */
    private Set<String> pendingDownloads;
    /**
     * Active map that every item query and update goes to. selectCache and mergeAndDelete replace
     * it, and onDestroy sets it to null, which the accessors further down guard against.
     */
    AudioCacheMap cache;
    /**
     * Start time of the last save whose SAVED result arrived. hasChangedSinceSave compares it with
     * lastChangeTime.
     */
    private long lastSavedTime;
    /**
     * Set when a save is started and copied into lastSavedTime only when SAVED arrives for that
     * save.
     */
    private long saveStartTime;
    private long lastChangeTime;
    /**
     * Number of foreground holds taken by showForegroundNotification and not yet released by
     * onDownloadFinished. It is clamped so it never goes below zero.
     */
    private int activeDownloads;
    /**
     * Cache file name of the active map. It is empty until selectCache runs, and while it is empty
     * startSaving ignores saves of the active map.
     */
    String currentCacheName = "";
    /**
     * File name of the save in flight. Saver results for any other name are ignored, and another
     * save of the same name is skipped until a SAVED, CANCELLED or ERROR result for it clears this
     * field.
     */
    private String pendingSaveName;

    /**
     * Built once and reused, so progress updates rewrite one notification instead of posting new
     * ones.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Each receiver field is non-null exactly while its receiver is registered with the local
     * broadcast manager. onCreate registers it and onDestroy unregisters it.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * When set, it gets every status change of the attached map after the local STATUS_CHANGE
     * broadcast has gone out.
     */
    private CacheApi.StatusListener statusListener;

    /**
     * Static, so it is shared by every instance in the process and outlives the service. The
     * ConcurrentHashMap is created on the first registerCache call with a non-empty name.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Name of a load to start once the current save ends. The saver receiver starts it, and
     * loadCache clears it when that name is loaded.
     */
    private String pendingLoadName = "";
    /**
     * File name of the load in flight. A repeated loadCache for the same name is ignored until a
     * CANCELLED, FILE_NOT_FOUND or ERROR result for it, or a LOADED result for the current cache,
     * clears this field.
     */
    private String loadingFileName;

    /**
     * Assigned in onCreate. Every broadcast method and receiver registration depends on it, so
     * none of them may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;


    /**
     * Field initializers run before this body, so fileDeleteListener is already set here. The
     * status listener is attached later, in onCreate.
     */
    public AudioCacheService() {
        cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), fileDeleteListener);
    }

    /**
     * Size argument passed to each AudioCacheMap this service creates.
     */
    static final int getDefaultCacheSize() { return 1024; }

    /**
     * Records a wall-clock change time. The final save only writes the map when this time is later
     * than lastSavedTime.
     */
    private void markChanged() {
        lastChangeTime = System.currentTimeMillis();
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers in this app's process see it. The FILE
     * extra may hold an empty string.
     */
    final void broadcastError(String concernedFile) {
        Intent intent = new Intent();
        intent.setAction("com.brarovio.alluarjun.songs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brarovio.alluarjun.songs.extra.FILE", concernedFile);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        broadcastError("");
    }

    /**
     * Sent by download when the item is already downloaded and its file exists, so no download is
     * started.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.brarovio.alluarjun.songs.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brarovio.alluarjun.songs.extra.FROM_URI", fromUri);
        intent.putExtra("com.brarovio.alluarjun.songs.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for finished downloads of the active map and again when AudioCacheUpdater reports a
     * SAVED result.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.brarovio.alluarjun.songs.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brarovio.alluarjun.songs.extra.FROM_URI", fromUri);
        intent.putExtra("com.brarovio.alluarjun.songs.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.brarovio.alluarjun.songs.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brarovio.alluarjun.songs.extra.FROM_URI", fromUri);
        intent.putExtra("com.brarovio.alluarjun.songs.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for cancelled saves and cancelled loads, so FILENAME holds a cache file name, not an
     * item URI.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.brarovio.alluarjun.songs.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brarovio.alluarjun.songs.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a load into the current cache and after a successful merge-and-delete load.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.brarovio.alluarjun.songs.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brarovio.alluarjun.songs.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Counts one more active download and keeps the service in the foreground with the given notification.
     */
    private void showForegroundNotification(Notification notification) {
        // The count goes up before startForeground, so every call must be matched by exactly one
        // onDownloadFinished, or the notification is never taken down.
        activeDownloads++;
        // Progress updates post under the same id, so they replace the content of this foreground
        // notification.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * The builder uses the "audio_cache" channel that onCreate creates on Android O and later.
     * Ongoing with alert-once means repeated progress updates neither alert again nor let the user
     * swipe the notification away.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {

            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")

                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * An ArraySet keeps one entry per URI, so a URI added by both download and the DOWNLOADING
     * broadcast is cleared by a single removal.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Null-safe for both the set and the URI, so callers can pass an unchecked extra.
     */
    final boolean isPending(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Dropping the emptied set restores the null state that isPending and addPendingDownload
     * expect.
     */
    private void removePendingDownload(String fromUri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * With two downloads running the count is 2. The first to finish leaves 1 and does nothing
     * else. The second reaches 0, which starts a save if the map changed and removes the
     * foreground notification, since stopForeground(true) also removes it.
     */
    private void onDownloadFinished() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            startFinalSave();
            stopForeground(true);
        }
    }

    /** A completed save counts from its start, so a change made while it ran is saved again. */
    private void markSaved() {
        // Example: a save starts at t=100 and a status change follows at t=150. SAVED arrives at
        // t=200 and sets lastSavedTime to 100, and since 150 > 100 the next final save still
        // writes the map.
        lastSavedTime = saveStartTime;
    }

    /**
     * Compares wall-clock times. A change made in the same millisecond as the start of the last
     * save counts as unchanged.
     */
    private boolean hasChangedSinceSave() { return lastChangeTime > lastSavedTime; }

    /**
     * Saves the active map under currentCacheName only when it changed. With an empty name,
     * startSaving does nothing.
     */
    private void startFinalSave() {
        if (hasChangedSinceSave()) {
            startSaving(currentCacheName, cache);
        }
    }

    /**
     * Asks AudioCacheUpdater to record a finished download in a cache file that is not the active
     * one. All three of cacheName, fromUri and itemPath must be non-empty, or nothing is sent.
     */
    private void sendSetDownloaded(String cacheName, String fromUri, String itemPath, Intent loadIntent) {
        if (cacheName != null && !cacheName.isEmpty() && fromUri != null && !fromUri.isEmpty() && itemPath != null && !itemPath.isEmpty()) {
            Intent intent = new Intent("com.brarovio.alluarjun.songs.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

            if (loadIntent != null) {
                // The downloader's extras, such as AUTOPLAY and AUTOPLAY_INTENT, are copied first.
                // The three puts below then overwrite any keys with the same names.
                intent.putExtras(loadIntent.getExtras());
            }

            intent.putExtra("com.brarovio.alluarjun.songs.extra.AUDIO_CACHE_FILENAME", cacheName);
            intent.putExtra("com.brarovio.alluarjun.songs.extra.KEY", fromUri);
            intent.putExtra("com.brarovio.alluarjun.songs.extra.PATH", itemPath);
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * The saver intent carries only the file name, so the map is first published in the static
     * registry under that name, where getCache can find it.
     */
    private void startSaving(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0 && cacheMap != null) {
            // A save already running for this name makes the call a no-op. A different name starts
            // a new save and replaces pendingSaveName, so later results for the earlier name are
            // ignored.
            if (!fileName.equals(pendingSaveName)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);

                registerCache(fileName, cacheMap);
                intent.putExtra("com.brarovio.alluarjun.songs.extra.FILENAME", fileName);
                pendingSaveName = fileName;
                // Taken before the saver starts, so changes made while the save runs count as
                // newer than it.
                saveStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    static String getFileName(String path) {
        if (path == null) {
            return "";
        }
        // Looks for a forward slash first and falls back to a backslash
        int slashPos = path.lastIndexOf('/');
        // Examples: "a/b/song.mp3" gives "song.mp3" and "C:\\m\\x.mp3" gives "x.mp3". A path that
        // holds '/' splits only there, a path without either separator is returned whole, and a
        // trailing separator gives an empty string.
        if (slashPos < 0) {
            slashPos = path.lastIndexOf('\\');
        }
        if (slashPos >= 0) {
            return path.substring(slashPos+1);
        }
        return path;
    }

    final void saveCache(String fileName) {
        startSaving(fileName, cache);
    }

    /**
     * A null map removes the name from the registry, and an empty name is ignored altogether.
     */
    public static void registerCache(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (cacheMap != null) {
                caches.put(fileName, cacheMap);
            } else {
                caches.remove(fileName);
            }
        }
    }

    /**
     * Returns null when the name is empty, when the registry has not been created, or when the
     * name is not registered.
     */
    public static AudioCacheMap getCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && caches != null) {
            return caches.get(fileName);
        }
        return null;
    }

    /**
     * Writes the boolean "notfound_" plus the name into the private preferences file
     * "AudioCacheService". apply() commits the change in memory at once and writes it to disk in
     * the background.
     */
    private static void markNotFound(Context context, String name) {
        if (name != null && name.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    String key = "notfound_"+name;
                    editor.putBoolean(key, true);
                    editor.apply();
                }
            }
        }
    }


    /**
     * The loader is started with plain startService, unlike the saver and updater, which are
     * started as foreground services. If this name was queued as the pending load, starting it
     * clears the queue.
     */
    final void loadCache(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (!fileName.equals(loadingFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.brarovio.alluarjun.songs.extra.FILENAME", fileName);
                loadingFileName = fileName;
                startService(intent);
                if (fileName.equals(pendingLoadName)) {
                    pendingLoadName = "";
                }
            }
        }
    }

    /**
     * Takes over a cache file that the loader read with the merge flag set. The loaded map gets
     * this service's listeners, mergeFrom is called on it with the previous active map, and it
     * becomes the active map under currentCacheName. Its file is then deleted in the background,
     * marked not found, and its old registry name removed. Returns true only when the map was
     * found in the registry.
     */
    private boolean mergeAndDelete(String fileName) {
        boolean result = false;
        // The current cache name is refused, so this path never deletes the file of the active
        // cache.
        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentCacheName)) {
            AudioCacheMap source = getCache(fileName);
            if (source != null) {
                source.deleteListener = fileDeleteListener;
                source.statusListener = cacheStatusListener;
                if (source != cache && cache != null) {
                    source.mergeFrom(cache);
                }
                cache = source;
                // Registering under currentCacheName makes a later save of the active cache write
                // this merged map.
                registerCache(currentCacheName, cache);

                // getFileStreamPath resolves the name inside the app's private files directory.
                File file = getFileStreamPath(fileName);
                String path = file.getAbsolutePath();

                if (file.exists()) {
                    // The delete outcome is not checked. The name is marked not found and
                    // unregistered right away, while the delete is still running.
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onDeleteResult(boolean ok) {
                            // The result is ignored
                        }
                    });
                    deleteTask.execute(path);
                }
                markNotFound(this, fileName);
                if (fileName != null && fileName.length() > 0 && caches != null) {
                    caches.remove(fileName);
                }
                result = true;
            }
        }
        return result;
    }

    /**
     * Attached to every map this service makes active. It turns a deletion outcome reported by the
     * map into a DELETED broadcast or an ERROR broadcast that carries a readable message.
     */
    private final AudioCacheMap.DeleteListener fileDeleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onFileDeleted(String fileName, String itemPath, boolean ok) {
            if (ok) {
                broadcastDeleted(fileName, itemPath);
            } else {
                broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, itemPath));
            }
        }
    };

    /**
     * FROM_URI carries the first argument as given. From deleteItem that is the item URI, and from
     * fileDeleteListener it is the fileName value the map reports.
     */
    final void broadcastDeleted(String fileName, String itemPath) {
        Intent intent = new Intent();
        intent.setAction("com.brarovio.alluarjun.songs.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brarovio.alluarjun.songs.extra.FROM_URI", fileName);
        intent.putExtra("com.brarovio.alluarjun.songs.extra.TO_PATH", itemPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fileName, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.brarovio.alluarjun.songs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brarovio.alluarjun.songs.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.brarovio.alluarjun.songs.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Every status change of an attached map updates the change time, so the next final save
     * writes the map. newStatus must not be null, because its name() goes into the broadcast.
     */
    private final CacheApi.StatusListener cacheStatusListener = new CacheApi.StatusListener() {
        @Override
        public final void onStatusChanged(String fromUri, CacheItem.Status newStatus) {
            markChanged();
            // Send a broadcast so that interested observers can query the status of any
            //   entry of interest
            Intent intent = new Intent();
            intent.setAction("com.brarovio.alluarjun.songs.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.brarovio.alluarjun.songs.extra.STATUS", newStatus.name());
            intent.putExtra("com.brarovio.alluarjun.songs.extra.FILE", fromUri);

            localBroadcastManager.sendBroadcast(intent);

            if (statusListener != null) {
                statusListener.onStatusChanged(fromUri, newStatus);
            }
        }
    };

    /**
     * An {@link BroadcastReceiver} for AudioCacheSaver results; once a save ends it
     * starts any pending cache load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        /**
         * Reacts only to results for pendingSaveName, so results of a save that a later save of
         * another name replaced are dropped.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.brarovio.alluarjun.songs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.brarovio.alluarjun.songs.extra.FILENAME");
                if (fileName != null && fileName.equals(pendingSaveName)) {
                    // Sets lastSavedTime to this save's start time, not to the arrival time of the
                    // result.
                    markSaved();
                    Intent saved = new Intent();
                    saved.setAction("com.brarovio.alluarjun.songs.AudioCache.broadcast.SAVED");
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra("com.brarovio.alluarjun.songs.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(saved);

                    // Cleared before the pending load starts, so a save requested during that load
                    // is not blocked.
                    pendingSaveName = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        loadCache(pendingLoadName);
                        // loadCache already clears pendingLoadName when it starts that name. This
                        // assignment also clears it in the case where loadCache skipped because
                        // the name was already loading.
                        pendingLoadName = "";
                    }
                }
            } else if ("com.brarovio.alluarjun.songs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.brarovio.alluarjun.songs.extra.FILENAME");
                if (fileName != null && fileName.equals(pendingSaveName)) {
                    broadcastCancelled(fileName);
                    pendingSaveName = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        loadCache(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            } else if ("com.brarovio.alluarjun.songs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.brarovio.alluarjun.songs.extra.FILENAME");
                if (fileName != null && fileName.equals(pendingSaveName)) {
                    broadcastError();
                    pendingSaveName = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        loadCache(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
        }
    }

    /**
     * An {@link BroadcastReceiver} for intercepting AudioCacheUpdater Results .
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * Handles AudioCacheUpdater results, which come from downloads recorded into a cache file
         * other than the active one.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.brarovio.alluarjun.songs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.brarovio.alluarjun.songs.extra.KEY");

                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.brarovio.alluarjun.songs.extra.PATH");

                    boolean autoPlay = intent.getBooleanExtra("com.brarovio.alluarjun.songs.extra.AUTOPLAY", false);

                    if (autoPlay) {
                        PendingIntent playIntent = intent.getParcelableExtra("com.brarovio.alluarjun.songs.extra.AUTOPLAY_INTENT");
                        if (playIntent != null) {
                            // A cancelled PendingIntent is skipped, and the download still counts
                            // as finished.
                            try {
                                playIntent.send();
                            }catch (PendingIntent.CanceledException cex) {
                                // Ignore
                            }
                        }
                    }

                    // Only a URI still pending releases a foreground hold, so the count is not
                    // decremented twice for one download. Both branches send DOWNLOADED.
                    if (isPending(fromUri)) {
                        removePendingDownload(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        onDownloadFinished();
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.brarovio.alluarjun.songs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.brarovio.alluarjun.songs.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        removePendingDownload(fromUri);
                        onDownloadFinished();
                    }
                }
            } else if ("com.brarovio.alluarjun.songs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.brarovio.alluarjun.songs.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        removePendingDownload(fromUri);
                        onDownloadFinished();
                    }
                }
            }
        }
    }

    /**
     * An {@link BroadcastReceiver} for intercepting CacheLoader Results .
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        /**
         * Handles AudioCacheLoader results for normal loads and for merge-and-delete loads, which
         * the MERGE_AND_DELETE extra tells apart.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.brarovio.alluarjun.songs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.brarovio.alluarjun.songs.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.brarovio.alluarjun.songs.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // A merge that finds no registered map sends nothing. loadingFileName is
                        // not cleared on this path.
                        if (mergeAndDelete(fileName)) {
                            markChanged();
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentCacheName)) {
                        // If the name is not registered, selectCache creates an empty map. Its
                        // loadCache call is then skipped, because loadingFileName still holds this
                        // name until it is cleared below.
                        selectCache(fileName, true);
                        if (fileName.equals(pendingLoadName)) {
                            pendingLoadName = "";
                        }
                        // A load counts as a change, so the next final save writes the loaded map
                        // back.
                        markChanged();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                }
            } else if ("com.brarovio.alluarjun.songs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.brarovio.alluarjun.songs.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.brarovio.alluarjun.songs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.brarovio.alluarjun.songs.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.brarovio.alluarjun.songs.extra.MERGE_AND_DELETE", false);
                // On the merge path a missing file only sets the not-found flag. No error is sent
                // and loadingFileName is left as it is.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.brarovio.alluarjun.songs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.brarovio.alluarjun.songs.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.brarovio.alluarjun.songs.extra.MERGE_AND_DELETE", false);
                // Errors from merge-and-delete loads are ignored entirely.
                if (!mergeAndDelete) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * An {@link BroadcastReceiver} for intercepting FileDownloader Results .
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        /**
         * Handles FileDownloader results. The checks are separate ifs, but an intent carries one
         * action, so at most one block runs.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String cacheName = intent.getStringExtra("com.brarovio.alluarjun.songs.extra.AUDIO_CACHE_FILENAME");
            // download() tags each request with the currentCacheName of that moment. After a
            // selectCache switch, results of earlier downloads are therefore no longer
            // active-cache results.
            boolean isActiveCache = cacheName != null && cacheName.equals(currentCacheName);

            if ("com.brarovio.alluarjun.songs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.brarovio.alluarjun.songs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Results are applied when they belong to the active cache, or when the active
                    // map also holds the URI.
                    if (isActiveCache || cache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.brarovio.alluarjun.songs.extra.TO_PATH");
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        // The URI is usually already pending from download(). The set keeps one
                        // entry, so adding it again changes nothing.
                        addPendingDownload(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }

            if ("com.brarovio.alluarjun.songs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                boolean acted = false;
                final String fromUri = intent.getStringExtra("com.brarovio.alluarjun.songs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isActiveCache || cache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.brarovio.alluarjun.songs.extra.TO_PATH");

                        // The item is marked kept before its status changes, so listeners notified
                        // of DOWNLOADED already see the kept flag.
                        cache.setKept(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        boolean autoPlay = intent.getBooleanExtra("com.brarovio.alluarjun.songs.extra.AUTOPLAY", false);

                        if (autoPlay) {
                            PendingIntent playIntent = intent.getParcelableExtra("com.brarovio.alluarjun.songs.extra.AUTOPLAY_INTENT");
                            if (playIntent != null) {
                                try {
                                    playIntent.send();
                                }catch (PendingIntent.CanceledException cex) {
                                    // Ignore
                                }
                            }
                        }

                        // acted is computed before removePendingDownload, because the removal
                        // would make isPending false.
                        if (isActiveCache || isPending(fromUri)) {
                            acted = true;
                        }
                        removePendingDownload(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        if (acted) {
                            onDownloadFinished();
                        }
                    }
                    // A download tagged with another cache file is also recorded in that file
                    // through AudioCacheUpdater, even when the active map held the URI and was
                    // updated above.
                    if (!isActiveCache) {
                        String toPath = intent.getStringExtra("com.brarovio.alluarjun.songs.extra.TO_PATH");
                        sendSetDownloaded(cacheName, fromUri, toPath, intent);
                    }
                }
            }

            if ("com.brarovio.alluarjun.songs.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.brarovio.alluarjun.songs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isActiveCache || cache.hasItem(fromUri)) {

                        // Missing extras default to 0. setProgress takes ints, so both byte counts
                        // are narrowed by cast.
                        long progress = intent.getLongExtra("com.brarovio.alluarjun.songs.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.brarovio.alluarjun.songs.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.brarovio.alluarjun.songs.extra.TO_PATH");
                        String toHint = toPath != null ? getFileName(toPath) : "";

                        Notification notification = getNotificationBuilder()
                                .setContentText(toHint)
                                .setProgress((int) total, (int) progress, false).build();
                        // Posted under the foreground notification's id, so it updates that
                        // notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if ("com.brarovio.alluarjun.songs.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.brarovio.alluarjun.songs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isActiveCache || cache.hasItem(fromUri)) {

                        cache.setStatus(fromUri, CacheItem.Status.CANCELLED);

                        // acted is taken before the removal, for the same reason as in the
                        // DOWNLOADED case.
                        boolean acted = isActiveCache || isPending(fromUri);
                        removePendingDownload(fromUri);
                        if (acted) {
                            onDownloadFinished();
                        }
                    }
                }
            }

            if ("com.brarovio.alluarjun.songs.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.brarovio.alluarjun.songs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isActiveCache || cache.hasItem(fromUri)) {

                        cache.setStatus(fromUri, CacheItem.Status.ERROR);

                        String errorMessage = intent.getStringExtra("com.brarovio.alluarjun.songs.extra.ERROR_MESSAGE");
                        // broadcastError(String) puts its argument in the FILE extra, so a
                        // non-empty message travels there.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastError(errorMessage);
                        } else {
                            broadcastError();
                        }
                        boolean acted = isActiveCache || isPending(fromUri);
                        removePendingDownload(fromUri);
                        if (acted) {
                            onDownloadFinished();
                        }
                    }

                }
            }
        }
    }


    /**
     * Dispatches on the intent action, so the intent and its action must be non-null. START and
     * SET_ITEM do nothing beyond starting the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.brarovio.alluarjun.songs.AudioCache.action.START")) {

        } else if (action.equals("com.brarovio.alluarjun.songs.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.brarovio.alluarjun.songs.extra.FILENAME");
            // With no name given, the current cache name is used. If both are empty, saveCache
            // ignores the request.
            if (fileName == null || fileName.length() == 0) {
                if (currentCacheName != null && currentCacheName.length() > 0) {
                    fileName = currentCacheName;
                }
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.brarovio.alluarjun.songs.extra.ONLY_IF_CHANGED", false);
            // ONLY_IF_CHANGED skips the save when nothing changed since the last completed save
            // began.
            if (!onlyIfChanged || hasChangedSinceSave()) {
                saveCache(fileName);
            }
        } else if (action.equals("com.brarovio.alluarjun.songs.AudioCache.action.LOAD_CACHE") ) {
            String fileName = intent.getStringExtra("com.brarovio.alluarjun.songs.extra.FILENAME");
            // Same fallback as for saving. An empty result makes loadCache do nothing.
            if (fileName == null || fileName.length() == 0) {
                if (currentCacheName != null && currentCacheName.length() > 0) {
                    fileName = currentCacheName;
                }
            }
            loadCache(fileName);
        } else if (action.equals("com.brarovio.alluarjun.songs.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.brarovio.alluarjun.songs.AudioCache.action.DOWNLOAD")) {
            String path = intent.getStringExtra("com.brarovio.alluarjun.songs.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.brarovio.alluarjun.songs.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.brarovio.alluarjun.songs.extra.AUTOPLAY", false);
            PendingIntent playIntent = intent.getParcelableExtra("com.brarovio.alluarjun.songs.extra.AUTOPLAY_INTENT");
            download(path, overwrite, autoPlay, playIntent);

        } else if (action.equals("com.brarovio.alluarjun.songs.AudioCache.action.DELETE")) {
            String path = intent.getStringExtra("com.brarovio.alluarjun.songs.extra.FROM_URI");
            deleteItem(path);
        }

        // START_NOT_STICKY: if the process is killed, the system does not restart the service
        // unless new start intents are waiting.
        return Service.START_NOT_STICKY;
    }

    /**
     * Returns true when the URI is already pending, when the download was started, or when the
     * file is already present. It returns false for an empty URI or when no network is available.
     * Only the pending case skips the foreground notification; where no download starts, it is
     * taken down again at once.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent playIntent) {
        boolean result = false;
        // An already pending URI returns true with no new download and no extra foreground hold.
        if (isPending(fromUri)) {
            result = true;
        } else {
            Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();
            // The hold is taken before any check. The block at the end gives it back when no
            // download ends up pending.
            showForegroundNotification(notification);

            if (cache != null && fromUri != null && fromUri.length() > 0) {
                // A download starts when overwrite is requested, when the item is not yet
                // downloaded, or when its recorded file no longer exists.
                if (overwrite || !cache.isDownloaded(fromUri) || !(new File(cache.getItemPath(fromUri)).exists())) {

                    // With no network the result stays false and the item status is left
                    // unchanged.
                    if (NetworkUtil.isAvailable()) {

                        // Setting QUEUED notifies the status listener, which marks the map
                        // changed.
                        cache.setStatus(fromUri, CacheItem.Status.QUEUED);
                        File cacheDir = new File(cache.getPath());
                        cacheDir.mkdirs();

                        // A new file path is assigned for every download, including overwrites.
                        String itemPath = cache.newFilePath(fromUri);
                        cache.setItemPath(fromUri, itemPath);

                        final Intent download = new Intent(this, FileDownloader.class);
                        download.putExtra("com.brarovio.alluarjun.songs.extra.FROM_URI", fromUri);
                        download.putExtra("com.brarovio.alluarjun.songs.extra.TO_PATH", cache.getItemPath(fromUri));
                        download.putExtra("com.brarovio.alluarjun.songs.extra.ACCEPT_HEADER", "audio/*");
                        download.putExtra("com.brarovio.alluarjun.songs.extra.AUTOPLAY", autoPlay);
                        // Lets the receiver tell whether a result still belongs to the active
                        // cache.
                        download.putExtra("com.brarovio.alluarjun.songs.extra.AUDIO_CACHE_FILENAME", currentCacheName);
                        download.putExtra("com.brarovio.alluarjun.songs.extra.TIMESTAMP", System.currentTimeMillis());
                        if (playIntent != null) {
                            download.putExtra("com.brarovio.alluarjun.songs.extra.AUTOPLAY_INTENT", playIntent);
                        }

                        // The caller's overwrite flag only decides whether to download. The
                        // downloader always receives false.
                        download.putExtra("com.brarovio.alluarjun.songs.extra.OVERWRITE", false);
                        ArrayList<String> unacceptableMimes = new ArrayList<>();
                        unacceptableMimes.add("text/html");
                        // Responses of type text/html are listed as unacceptable to the
                        // downloader.
                        download.putStringArrayListExtra("com.brarovio.alluarjun.songs.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimes);

                        startService(download);
                        // Marked pending after the downloader is started. A pending URI makes the
                        // final check below keep the foreground hold.
                        addPendingDownload(fromUri);
                        result = true;
                    }
                } else {
                    // If item is already downloaded notify Listeners and return true;
                    String itemPath = cache.getItemPath(fromUri);
                    // The existing file is reused, and the status is reset to READY.
                    cache.setStatus(fromUri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fromUri, itemPath);
                    result = true;
                }
            }
            // Where no download started (already in cache, no network, empty URI), the count
            // taken above is balanced at once, so the service leaves the foreground.
            if (!isPending(fromUri)) {
                // With the count at 1, this returns it to 0, which may start a final save and
                // takes down the notification.
                onDownloadFinished();
            }
        }
        return result;
    }

    /**
     * Starts a download without overwrite and without autoplay.
     */
    public final boolean downloadItem(String fromUri) {
        return download(fromUri, false, false, null);
    }
    /**
     * Returns true only when the network is reported available and the item is downloaded, even if
     * its path is empty. The file is deleted in the background, and the callback then clears the
     * kept flag and resets the status, or sends an error. When the file is already gone, the item
     * is reset at once and nothing is broadcast.
     */
    public final boolean deleteItem(final String fromUri) {
        boolean result = false;
        if (cache != null && fromUri != null && fromUri.length() > 0) {

            if (NetworkUtil.isAvailable()) {
                if (cache.isDownloaded(fromUri)) {
                    final String itemPath = cache.getItemPath(fromUri);
                    if (itemPath != null && itemPath.length() > 0) {
                        if ((new File(itemPath).exists())) {
                            FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public final void onDeleteResult(boolean ok) {
                                    if (ok) {
                                        cache.setKept(fromUri, false);
                                        cache.setStatus(fromUri, CacheItem.Status.READY);
                                        broadcastDeleted(fromUri, itemPath);
                                    } else {
                                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, itemPath));
                                    }
                                }
                            });
                            deleteTask.execute(itemPath);
                        } else {
                            cache.setKept(fromUri, false);
                            cache.setStatus(fromUri, CacheItem.Status.READY);
                        }
                    }
                    result = true;
                }

            }
        }
        return result;
    }

    /**
     * Returns CacheItem.empty() rather than null when no map is active, as after onDestroy.
     */
    public final CacheItem getItem(String key) {
        if (cache != null) {
            return cache.getItem(key);
        } else {
            return CacheItem.empty();
        }
    }

    public final boolean hasItem(String key) {
        if (cache != null) {
            return cache.hasItem(key);
        } else {
            return false;
        }
    }

    /**
     * Returns an empty string when no map is active.
     */
    @Override
    public final String getCachePath() {
        if (cache != null) {
            return cache.getPath();
        } else { return ""; }
    }

    /**
     * Makes the named cache active. An unregistered name gets a new empty map, which is registered
     * and loaded. A registered map gets this service's listeners and, when autoLoad is true, a
     * mergeFrom call with the previous active map. currentCacheName is updated in both cases, and
     * the previous map keeps its listeners until onDestroy.
     */
    final void selectCache(String fileName, boolean autoLoad) {
        AudioCacheMap source = getCache(fileName);

        if (source == null) {
            cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), fileDeleteListener);
            cache.statusListener = cacheStatusListener;
            registerCache(fileName, cache);
            loadCache(fileName);
        } else {

            source.deleteListener = fileDeleteListener;
            source.statusListener = cacheStatusListener;
            if (autoLoad) {
                if (cache != null && source != cache) {
                    source.mergeFrom(cache);
                }
            }
            cache = source;
        }
        currentCacheName = fileName;
    }

    /**
     * This accessor and those below forward to the active map. They return false or an empty
     * string, or do nothing, when no map is active.
     */
    @Override
    public final boolean isDownloaded(String fromUri) {
        if (cache != null) {
            return cache.isDownloaded(fromUri);
        }
        return false;
    }

    @Override
    public final String getItemPath(String fromUri) {
        if (cache != null) {
            return cache.getItemPath(fromUri);
        }
        return "";
    }

    @Override
    public final String getItemName(String fromUri) {
        if (cache != null) {
            return cache.getItemName(fromUri);
        }
        return "";
    }

    @Override
    public final void setItemStatus(String fromUri, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(fromUri, status);
        }
    }

    /**
     * Forwards to setStatusAt on the active map and does nothing when none is active.
     */
    public final void setItemStatusAt(String fromUri, int size, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatusAt(fromUri, size, status);
        }
    }

    public final void setItemSize(String fromUri, int size) {
        if (cache != null) {
            cache.setSize(fromUri, size);
        }
    }

    @Override
    public final void setItemKept(String fromUri, boolean kept) {
        if (cache != null) {
            cache.setKept(fromUri, kept);
        }
    }

    /**
     * The broadcast manager is set up first, because the receivers and listeners use it. The
     * notification channel is created on Android O and later before any notification is posted.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            // Low importance, hidden on the lock screen, with no badge, lights or vibration, so
            // progress updates stay quiet.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // A fresh map replaces a null map or the shared EMPTY map before the status listener is
        // attached.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), fileDeleteListener);
        }

        cache.statusListener = cacheStatusListener;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brarovio.alluarjun.songs.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.brarovio.alluarjun.songs.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.brarovio.alluarjun.songs.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.brarovio.alluarjun.songs.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.brarovio.alluarjun.songs.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brarovio.alluarjun.songs.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.brarovio.alluarjun.songs.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.brarovio.alluarjun.songs.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, filter);
            // Reset to an empty string so the result checks compare against a name rather than
            // null.
            pendingSaveName = "";
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brarovio.alluarjun.songs.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.brarovio.alluarjun.songs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.brarovio.alluarjun.songs.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.brarovio.alluarjun.songs.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFileName = "";
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brarovio.alluarjun.songs.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.brarovio.alluarjun.songs.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.brarovio.alluarjun.songs.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Receivers are unregistered before the final save, so results of that save are not handled
     * here.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // pendingSaveName is cleared here, so the final save below is not skipped even if a
            // save of the same name was still running.
            pendingSaveName = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Saves the active map if it changed, before its listeners are detached.
        startFinalSave();

        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        // Maps that were current before a selectCache switch are detached too.
        if (caches != null) {
            for (AudioCacheMap map : caches.values()) {
                // Only listeners belonging to this instance are cleared. Because the registry is
                // static, maps that another instance attached keep their listeners.
                if (map.statusListener == cacheStatusListener) {
                    map.statusListener = null;
                }
                if (map.deleteListener == fileDeleteListener) {
                    map.deleteListener = null;
                }
            }
        }
        // Bound clients that still call the accessors afterwards get default values through their
        // null checks.
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returns true so that onRebind is called when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }
}
