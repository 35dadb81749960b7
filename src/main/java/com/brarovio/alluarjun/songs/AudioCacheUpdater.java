package com.brarovio.alluarjun.songs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records, on a worker thread, a download that belongs to a cache file other than the current one:
 * action.SET_DOWNLOADED marks extra.KEY kept and DOWNLOADED at extra.PATH in the cache named by
 * extra.AUDIO_CACHE_FILENAME (the registered map, else the one in its file) and saves that file.
 * It broadcasts SAVED, ERROR or CANCELLED with all of the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    /**
     * Must differ from AudioCacheSaver's 1.
     */
    private static final int NOTIFICATION_ID = 2;
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any action other than SET_DOWNLOADED also ends in ERROR.
        String result = "ERROR";
        if (cancelled) {
            result = "CANCELLED";
        } else if ("com.brarovio.alluarjun.songs.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            String fileName = intent.getStringExtra("com.brarovio.alluarjun.songs.extra.AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra("com.brarovio.alluarjun.songs.extra.KEY");
            try {
                // The registered map is preferred so it and the file agree; a map read from the
                // file is not registered.
                AudioCacheMap cacheMap = AudioCacheService.getCache(fileName);
                if (cacheMap == null) {
                    // A missing file throws FileNotFoundException, an IOException, so it gives
                    // ERROR.
                    cacheMap = AudioCacheMap.readFrom(this, fileName);
                }
                cacheMap.setKept(key, true);
                cacheMap.setItemPath(key, intent.getStringExtra("com.brarovio.alluarjun.songs.extra.PATH"));
                // Status last, so a listener hearing DOWNLOADED finds kept and path already set.
                cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
                cacheMap.writeTo(this, fileName);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.brarovio.alluarjun.songs.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent.getExtras() != null) {
            // Every extra goes back so the receiver can match the reply to its request.
            broadcast.putExtras(intent.getExtras());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
