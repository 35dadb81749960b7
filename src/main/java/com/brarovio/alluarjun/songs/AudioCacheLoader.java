package com.brarovio.alluarjun.songs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by extra.FILENAME from the app's files folder, on a worker thread,
 * registers the map it read under that name, and broadcasts LOADED, FILE_NOT_FOUND, ERROR or
 * CANCELLED with the file name and the request's MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Set by onDestroy and checked once per request before reading, so a request still queued when
     * the service goes reports CANCELLED and loads nothing.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.brarovio.alluarjun.songs.extra.FILENAME");
        String result;
        if (cancelled) {
            result = "CANCELLED";
        } else {
            try {
                // The map is registered only after readFrom returns, so a failed read registers
                // nothing under the name.
                AudioCacheService.registerCache(fileName, AudioCacheMap.readFrom(this, fileName));
                result = "LOADED";
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.brarovio.alluarjun.songs.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.brarovio.alluarjun.songs.extra.FILENAME", fileName);
        // The request's flag goes back as it came, false when it was absent.
        broadcast.putExtra("com.brarovio.alluarjun.songs.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.brarovio.alluarjun.songs.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
