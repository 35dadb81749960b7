package com.brarovio.alluarjun.songs;

/**
 * One entry of the audio cache: the file it is kept in, its download status, whether it is kept
 * on disk, and its size in bytes.
 */
public class CacheItem {
    public enum Status { QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR }

    String path = "";
    /**
     * A new item: READY, empty path, not kept, size 0.
     */
    Status status = Status.READY;
    boolean kept;
    int size;

    /**
     * A new instance each call, never a shared one.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
