package com.brarovio.alluarjun.songs;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under extra.FILENAME to that file in the app's files folder,
 * on a worker thread, and broadcasts SAVED, ERROR or CANCELLED with the file name.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Must differ from AudioCacheUpdater's 2, since each service shows its own notification.
     */
    private static final int NOTIFICATION_ID = 1;
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The saver and the updater are started as foreground services; their notification goes on
     * AudioCacheService's "audio_cache" channel, under an id of their own.
     */
    static Notification buildNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setShowWhen(false)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Called first thing, as a service started as a foreground one must call startForeground
        // soon after it starts.
        startForeground(NOTIFICATION_ID, buildNotification(this));
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.brarovio.alluarjun.songs.extra.FILENAME");
        // Null for a name no map is registered under; that request ends in ERROR.
        AudioCacheMap cacheMap = AudioCacheService.getCache(fileName);
        // The default covers both an unregistered name and a failed write.
        String result = "ERROR";
        if (cancelled) {
            result = "CANCELLED";
        } else if (cacheMap != null) {
            try {
                cacheMap.writeTo(this, fileName);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.brarovio.alluarjun.songs.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.brarovio.alluarjun.songs.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
