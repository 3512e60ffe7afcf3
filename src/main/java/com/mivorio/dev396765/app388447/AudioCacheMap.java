/*
 * Holds per-track cache entries in insertion order, bounded by capacity. An evicted entry's file
 * is deleted and reported to the entry listener. The setters create missing entries through
 * obtain, so each setter both adds and updates. Status changes are pushed to statusListener
 * outside the lock. File paths resolve against the static directory, and write and read turn the
 * whole map into one UTF-8 JSON object keyed by uri.
 */
package com.mivorio.dev396765.app388447;

import android.webkit.URLUtil;

import com.mivorio.dev396765.app388447.CacheItem.CacheState;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache index: track uri -> CacheItem, oldest entry first. Screens read it from their
 * background tasks while the service changes it, so every access is synchronized. AudioCacheSaver
 * and AudioCacheLoader keep it in one JSON file per index (write and read below).
 */
public class AudioCacheMap {

    public interface EntryListener {
        void onEntryDeleted(String from, String to, boolean deleted);
    }

    /**
     * With capacity 0, any entry put into this shared instance is evicted at once, because size 1
     * already exceeds 0, so it holds nothing.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    // Where downloaded tracks go; AudioCacheService sets it in onCreate.
    static String directory = "";

    /**
     * Told only when setStatus really changes a state, and only after the lock is released; null
     * means no one is told.
     */
    public TrackInfoTask.StatusListener statusListener;
    public EntryListener entryListener;

    /**
     * Checked after each insertion: putting a new key into a full map evicts the eldest entry
     * during that put.
     */
    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int capacity, EntryListener entryListener) {
        this.capacity = capacity;
        this.entryListener = entryListener;
        // Insertion order, not access order: reading or updating an entry does not shield it from
        // eviction. Example: with capacity 2, putting a, b and then c evicts a and deletes its
        // file.
        items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Past the capacity the oldest entry goes, and its file with it.
                if (size() > AudioCacheMap.this.capacity) {
                    removeFile(eldest.getKey(), eldest.getValue());
                    return true;
                }
                return false;
            }
        };
    }

    /**
     * Runs inside put, so it holds this map's lock whenever it is reached from a synchronized
     * method or from mergeFrom, and the listener must not wait on another thread that needs this
     * map. The listener hears only when a file existed; deleted is false when the delete failed.
     */
    private void removeFile(String key, CacheItem item) {
        File file = new File(getFilePath(item.fileName));
        if (item.fileName.length() > 0 && file.exists()) {
            boolean deleted = file.delete();
            if (entryListener != null) {
                entryListener.onEntryDeleted(key, file.getPath(), deleted);
            }
        }
    }

    /**
     * Callers hold the lock or own the map alone, as read does, since inserting can trigger
     * eviction.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * The other map's entries win, since they hold what happened since this map was stored.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> entries;
        synchronized (other) {
            entries = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(entries);
        }
    }

    /**
     * True once the key has an entry, whatever its state.
     */
    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * True when the key's entry names a file, whether or not the file is there yet.
     */
    public synchronized boolean hasEntry(String key) {
        CacheItem item = items.get(key);
        return item != null && item.fileName.length() > 0;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheState getStatus(String key) {
        return getItem(key).state;
    }

    public synchronized void setFlag(String key, boolean flag) {
        obtain(key).pinned = flag;
    }

    public synchronized void setPriority(String key, int priority) {
        obtain(key).priority = priority;
    }

    /**
     * Notifying after the lock is left lets the listener call back into the map. For an unknown
     * key this creates the entry.
     */
    public void setStatus(String key, CacheState status) {
        CacheState old;
        synchronized (this) {
            CacheItem item = obtain(key);
            old = item.state;
            item.state = status;
        }
        if (old != status && statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    /**
     * Sets the status only when the key stands at minPos or later in the index.
     */
    public void setStatusAt(String key, int minPos, CacheState status) {
        int pos = 0;
        synchronized (this) {
            for (Iterator<String> it = items.keySet().iterator(); it.hasNext()
                    && !it.next().equals(key); ) {
                ++pos;
            }
        }
        if (pos >= minPos) {
            setStatus(key, status);
        }
    }

    public String getDirectory() {
        return directory;
    }

    /**
     * A key of the index gives its entry's file. Anything else is taken as a file name, as the
     * screens pass CacheItem.fileName, and a relative one is resolved in the directory.
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        String name = item != null ? item.fileName : key;
        if (name == null || name.length() == 0) {
            return "";
        }
        return new File(name).isAbsolute() ? name : new File(directory, name).getPath();
    }

    public synchronized void setFilePath(String key, String path) {
        obtain(key).fileName = path;
    }

    /**
     * The downloader writes the track straight under its final name and reports DOWNLOADED only
     * once the whole body is in, so the two paths are one.
     */
    public String getTempPath(String key) {
        return getFinalPath(key);
    }

    /**
     * Depends only on the key and directory, not on any entry, so it can be computed before the
     * entry exists. Example: a uri ending in /song.mp3 gives the directory, then the hex hash of
     * the whole uri, "_" and song.mp3.
     */
    public String getFinalPath(String key) {
        // The hash keeps tracks of the same name from different servers apart.
        return new File(directory, Integer.toHexString(key.hashCode()) + "_"
                + URLUtil.guessFileName(key, null, null)).getPath();
    }

    /**
     * Builds the JSON under the lock but writes the file outside it, so slow storage does not hold
     * up other threads using the map.
     */
    public void write(File file) throws IOException {
        JSONObject json = new JSONObject();
        try {
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    json.put(entry.getKey(), new JSONObject()
                            .put("fileName", item.fileName)
                            .put("state", item.state.name())
                            .put("pinned", item.pinned)
                            .put("priority", item.priority));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(json.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /**
     * The new map gets the service's default capacity and no entry listener, so a file with more
     * entries than that evicts the oldest while loading and deletes their files without telling
     * anyone. A malformed field, a missing key or an unknown state name all become IOException.
     */
    public static AudioCacheMap read(File file) throws IOException {
        byte[] data = new byte[(int) file.length()];
        InputStream in = new FileInputStream(file);
        try {
            int done = 0, count;
            while (done < data.length && (count = in.read(data, done, data.length - done)) > 0) {
                done += count;
            }
        } finally {
            in.close();
        }

        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try {
            JSONObject json = new JSONObject(new String(data, "UTF-8"));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject entry = json.getJSONObject(key);
                CacheItem item = map.obtain(key);
                item.fileName = entry.getString("fileName");
                item.state = CacheState.valueOf(entry.getString("state"));
                item.pinned = entry.getBoolean("pinned");
                item.priority = entry.getInt("priority");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }
}
