/*
 * Access order in the LinkedHashMap moves an entry to the newest end on every get or put. Because
 * of that, writeTo saves entries least recently used first, and readFrom restores the same order.
 * Public reads and writes lock on the map itself. Every setter creates a missing entry, so setting
 * any field of an unknown URL adds that URL.
 */
package com.pribevia.radioapp;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps a CacheItem per URL, least recently used first. Past its capacity the least recently used
 * entry is dropped and its file deleted, which evictionListener hears of; every status change
 * reaches statusListener. The downloaded files live in one folder on external storage, and a map
 * is stored in a cache file as a JSON array of its entries.
 */
public class AudioCacheMap {

    public interface EvictionListener {
        void onFileDeleted(String fileName, String filePath, boolean success);
    }

    /**
     * With capacity 0, any entry put into this map is dropped again at once.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public CacheOwner.StatusListener statusListener;
    public EvictionListener evictionListener;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, EvictionListener evictionListener) {
        this.evictionListener = evictionListener;
        // 16 and 0.75 are the usual initial size and load factor; true switches to access order,
        // which is what the eviction relies on.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // This is called after each put. For example, with capacity 2, entries A and B and
                // a new C, A is evicted, or B if A was read since B was used.
                if (size() <= capacity) return false;
                evict(eldest.getKey(), eldest.getValue());
                // Returning true lets LinkedHashMap remove the entry after its file has been
                // scheduled for deletion.
                return true;
            }
        };
    }

    // Deletes the file of a dropped entry off the main thread, if it has one on disk.
    private void evict(final String key, CacheItem item) {
        if (item.filename == null || item.filename.length() <= 0) return;
        final String path = new File(getDirectory(), item.filename).getPath();
        // An entry whose file never reached the disk is dropped without telling evictionListener.
        if (!new File(path).exists()) return;
        new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
            @Override
            public final void onDeleted(boolean success) {
                // The listener is read when the delete finishes, so a listener set after the
                // eviction still hears of it.
                EvictionListener listener = evictionListener;
                if (listener != null) listener.onFileDeleted(key, path, success);
            }
        }).execute(path);
    }

    // The entry of key, added when there is none.
    private CacheItem item(String key) {
        // The get here counts as a use and moves the entry to the newest end.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean hasItem(String key) {
        // containsKey does not count as a use, unlike getItem.
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        return items.get(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.keepOnDisk;
    }

    public synchronized void setCached(String key, boolean cached) {
        item(key).keepOnDisk = cached;
    }

    public synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    public void setStatus(String key, CacheItem.Status status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = item(key);
            // Only a real change is reported, so setting the same status again sends no second
            // event.
            changed = item.status != status;
            item.status = status;
        }
        CacheOwner.StatusListener listener = statusListener;
        // The listener is called outside the lock, so a slow listener does not keep other threads
        // out of the map.
        if (changed && listener != null) listener.onStatusChanged(key, status);
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public void setProgressStatus(String key, int progress, CacheItem.Status status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    /**
     * The full path of the entry's file, or "" when it has no file name.
     */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        if (item == null || item.filename == null || item.filename.length() <= 0) return "";
        return new File(getDirectory(), item.filename).getPath();
    }

    public synchronized String getFileName(String key) {
        CacheItem item = items.get(key);
        // An entry whose name was never set returns its null filename here, while getPath gives ""
        // for it.
        return item != null ? item.filename : "";
    }

    public synchronized void setFileName(String key, String fileName) {
        item(key).filename = fileName;
    }

    /**
     * The URL's hash in hex, then the last segment of its path made safe for a file name, e.g.
     * "http://host/a b.mp3?x=1" gives "<hash>_a_b.mp3".
     */
    public String createFileName(String url) {
        String name = url;
        int end = name.indexOf('?');
        // The query and fragment are cut off before the last segment is taken, so they never reach
        // the name.
        if (end >= 0) name = name.substring(0, end);
        end = name.indexOf('#');
        if (end >= 0) name = name.substring(0, end);
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // The hash of the whole URL, query included, keeps names apart for URLs that share a last
        // segment. A negative hashCode prints as eight hex digits.
        return Integer.toHexString(url.hashCode()) + "_" + name;
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.pribevia.radioapp/files/audio_cache").getPath();
    }

    /**
     * Takes a copy of each entry of other, replacing this map's entry for the same URL.
     */
    public void merge(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            // The other map's entries are copied under its lock first, so the two locks are never
            // held at the same time.
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                // Each put makes the merged entry the newest one and may evict this map's eldest
                // entry.
                items.put(entry.getKey(), new CacheItem(entry.getValue()));
            }
        }
    }

    /**
     * Writes the entries, least recently used first, to file.
     */
    synchronized void writeTo(File file) throws IOException {
        JSONArray array = new JSONArray();
        try {
            // Iterating does not change the access order, so the file holds the current order.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                JSONObject object = new JSONObject();
                object.put("key", entry.getKey());
                object.put("filename", item.filename);
                object.put("status", item.status.name());
                object.put("keepOnDisk", item.keepOnDisk);
                object.put("progress", item.progress);
                array.put(object);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        OutputStream out = new FileOutputStream(file);
        try {
            // The whole array is written as one UTF-8 string; FileOutputStream replaces the file
            // instead of appending to it.
            out.write(array.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /**
     * Reads a map written by writeTo into a new map of the given capacity.
     */
    static AudioCacheMap readFrom(File file, int capacity) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) bytes.write(buffer, 0, count);
        } finally {
            in.close();
        }
        // This map has no eviction listener, so files of entries dropped while reading are deleted
        // without anyone being told.
        AudioCacheMap cache = new AudioCacheMap(capacity, null);
        try {
            JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.filename = object.getString("filename");
                // An unknown status name makes valueOf throw IllegalArgumentException, which is
                // caught below as a bad file.
                item.status = CacheItem.Status.valueOf(object.getString("status"));
                item.keepOnDisk = object.getBoolean("keepOnDisk");
                item.progress = object.getInt("progress");
                // Entries are put in file order, so the last one written, the most recently used,
                // ends up newest again.
                cache.items.put(object.getString("key"), item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return cache;
    }
}
