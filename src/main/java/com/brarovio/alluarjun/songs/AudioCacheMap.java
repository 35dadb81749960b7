/*
 * Keeps the audio cache as an access-ordered LinkedHashMap from source URI to CacheItem, bounded
 * by the size given to the constructor. An insert past that bound drops the least recently read or
 * written entry and deletes its file on a background task, reporting the result to the delete
 * listener. Each setter creates a missing item through obtain, so any set can both refresh an
 * entry and evict another. Item access is synchronized on the map, while listeners are called
 * outside the lock. writeTo and readFrom store the items as a JSON array of uri, path, status,
 * kept and size objects.
 */
package com.brarovio.alluarjun.songs;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache: CacheItems keyed by the URI they are downloaded from. It holds at most its
 * size in items; past that the least recently used one goes and its file is deleted.
 */
public class AudioCacheMap {
    /**
     * With a bound of 0, any item put into this map is evicted by the same put, since size() is
     * then 1; it has no delete listener to report to.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Called from FileDeleteTask.onPostExecute, so on the main thread, with the evicted URI, its
     * path and whether File.delete returned true.
     */
    interface DeleteListener {
        void onFileDeleted(String fromUri, String itemPath, boolean ok);
    }

    /**
     * Both listeners are volatile so another thread can replace them; every caller copies one into
     * a local before its null check, so it cannot turn null between the check and the call.
     */
    volatile DeleteListener deleteListener;
    volatile CacheApi.StatusListener statusListener;
    private final LinkedHashMap<String, CacheItem> items;

    AudioCacheMap(final int size, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // The third argument, true, orders iteration by access, so get and put move an entry to
        // the end and the eldest is the one least recently touched; 16 and 0.75 are the usual
        // defaults.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // size() is the map's own count, while size is the bound captured from the
                // constructor; with a bound of 2, the third distinct URI makes size() 3 and the
                // eldest goes.
                if (size() <= size) {
                    return false;
                }
                // Runs inside the put that overflowed, so under the caller's lock; deleteFile only
                // starts a task, and the entry leaves the map whether or not its file is later
                // removed.
                deleteFile(eldest.getKey(), eldest.getValue().path);
                return true;
            }
        };
    }

    private void deleteFile(final String fromUri, final String itemPath) {
        // An empty path means no file was assigned, so nothing is deleted and the listener hears
        // nothing.
        if (itemPath.length() > 0 && new File(itemPath).exists()) {
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onDeleteResult(boolean ok) {
                    // Read once, because the field may be changed between the null check and the
                    // call.
                    DeleteListener listener = deleteListener;
                    if (listener != null) {
                        listener.onFileDeleted(fromUri, itemPath, ok);
                    }
                }
            }).execute(itemPath);
        }
    }

    /**
     * Callers hold the lock; both the get and a new put count as access, and a new put can evict
     * the eldest item.
     */
    private CacheItem obtain(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    /** The folder of this app under the shared music directory. */
    final String getPath() {
        File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        return new File(music, "com.brarovio.alluarjun.songs").getAbsolutePath();
    }

    /** A path in the cache folder that no other item has, ending in the URI's file name. */
    final String newFilePath(String fromUri) {
        // The random UUID keeps names apart even when two URIs end in the same file name; for a
        // URL ending in /song.mp3 the name ends in _song.mp3.
        String name = UUID.randomUUID() + "_" + URLUtil.guessFileName(fromUri, null, null);
        return new File(getPath(), name).getAbsolutePath();
    }

    /**
     * containsKey does not count as an access, so checking an item does not save it from eviction.
     */
    final synchronized boolean hasItem(String fromUri) {
        return items.containsKey(fromUri);
    }

    final synchronized CacheItem getItem(String fromUri) {
        // A missing URI gives a fresh CacheItem that is not stored, so changes made to it are
        // lost.
        CacheItem item = items.get(fromUri);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Downloaded means kept and with a non-empty path; the status is not checked.
     */
    final synchronized boolean isDownloaded(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null && item.kept && item.path.length() > 0;
    }

    final synchronized String getItemPath(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item.path : "";
    }

    final String getItemName(String fromUri) {
        return AudioCacheService.getFileName(getItemPath(fromUri));
    }

    final synchronized void setItemPath(String fromUri, String path) {
        // Null is stored as "" so that length() checks here and in deleteFile need no null test.
        obtain(fromUri).path = path != null ? path : "";
    }

    final synchronized void setKept(String fromUri, boolean kept) {
        obtain(fromUri).kept = kept;
    }

    final synchronized void setSize(String fromUri, int size) {
        obtain(fromUri).size = size;
    }

    /** Creates a missing item; the status listener hears of each change. */
    final void setStatus(String fromUri, CacheItem.Status status) {
        // Measured before obtain, so a new item counts as changed even when the status equals the
        // default READY; setting QUEUED twice notifies only once.
        boolean changed;
        synchronized (this) {
            CacheItem item = items.get(fromUri);
            changed = item == null || item.status != status;
            obtain(fromUri).status = status;
        }
        CacheApi.StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(fromUri, status);
        }
    }

    final void setStatusAt(String fromUri, int size, CacheItem.Status status) {
        setSize(fromUri, size);
        setStatus(fromUri, status);
    }

    /**
     * A copy taken under the lock, so callers iterate without holding it while other threads keep
     * changing the map.
     */
    private synchronized List<Map.Entry<String, CacheItem>> entries() {
        return new ArrayList<>(items.entrySet());
    }

    /** Puts the other map's items into this one, replacing those under the same URIs. */
    final void mergeFrom(AudioCacheMap other) {
        // The other map's snapshot is taken under its own lock before this lock is taken, so the
        // two locks are never held together.
        List<Map.Entry<String, CacheItem>> entries = other.entries();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                // The CacheItem objects are shared with the other map, not copied, and each put
                // may evict this map's eldest item.
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /** Writes the items, least recently used first, to the file in the app's files folder. */
    final void writeTo(Context context, String fileName) throws IOException {
        JSONArray array = new JSONArray();
        try {
            for (Map.Entry<String, CacheItem> entry : entries()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject().put("uri", entry.getKey()).put("path", item.path)
                        .put("status", item.status.name()).put("kept", item.kept).put("size", item.size));
            }
        } catch (JSONException e) {
            // Wrapped so callers deal with a single exception type for any save failure.
            throw new IOException(e);
        }
        // MODE_PRIVATE replaces any file of that name rather than appending to it.
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(array.toString().getBytes("UTF-8"));
        }
    }

    /** Reads a map that writeTo wrote; FileNotFoundException where there is no such file. */
    static AudioCacheMap readFrom(Context context, String fileName) throws IOException {
        File file = context.getFileStreamPath(fileName);
        // A missing file has length 0, and the FileInputStream below then throws
        // FileNotFoundException, which callers tell apart from other IOExceptions.
        byte[] data = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(data);
        }
        // The bound comes from AudioCacheService rather than from the file, and there is no delete
        // listener, so evictions during reading go unreported.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try {
            JSONArray array = new JSONArray(new String(data, "UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.path = object.getString("path");
                // valueOf throws IllegalArgumentException for an unknown name, which is caught
                // below along with JSON errors.
                item.status = CacheItem.Status.valueOf(object.getString("status"));
                item.kept = object.getBoolean("kept");
                item.size = object.getInt("size");
                // Putting entries in file order rebuilds the stored access order, least recent
                // first.
                map.items.put(object.getString("uri"), item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }
}
