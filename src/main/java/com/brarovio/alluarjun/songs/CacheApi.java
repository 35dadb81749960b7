package com.brarovio.alluarjun.songs;

/**
 * What a bound client can ask of the audio cache: where it keeps its files and the state of each
 * item, keyed by the URI it was downloaded from.
 */
public interface CacheApi {
    String getCachePath();

    boolean isDownloaded(String fromUri);

    String getItemPath(String fromUri);

    String getItemName(String fromUri);

    void setItemStatus(String fromUri, CacheItem.Status status);

    void setItemKept(String fromUri, boolean kept);

    /**
     * AudioCacheMap calls this only when the status changes or the item is new, and outside its
     * lock.
     */
    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.Status newStatus);
    }
}
