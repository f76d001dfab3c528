/*
 * Keeps a bounded record of downloaded audio per URL key in an access-ordered LinkedHashMap, so
 * the first entry is always the least recently used one. Setters create items through itemFor,
 * which evicts the eldest item once the size passes the capacity and deletes its file in the
 * background, reporting through deleteListener. Status changes go to statusListener, which is
 * called after the map's lock is released. The map is saved to and read from a JSON array in the
 * app's private storage, and merge folds another map into this one.
 */
package com.daltanor.residentevilwall;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

//  The cached audio files, keyed by the audio's URL and kept in least recently used order
public class AudioCacheMap {
    public interface DeleteListener {
        void deleted(String key, String path, boolean result);
    }

    /**
     * With capacity 0, any item created here is at once the eldest and is removed again, so this
     * map never holds an item.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Both listeners are volatile and are read into a local before each call, so another thread
     * may set or clear them while the map is in use.
     */
    public volatile CacheManager.StatusListener statusListener;
    public volatile DeleteListener deleteListener;

    private final int capacity;
    /**
     * The true flag selects access order: get and put move a key to the end, so reads such as
     * getItem, isCached and getPath count as uses; containsKey does not.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    //  Returns the item for the key, creating it if needed; a new item beyond
    //  the capacity drops the least recently used one and deletes its file
    private CacheItem itemFor(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            // Example: with capacity 2, adding A, then B, then C makes the size 3, and A is
            // evicted unless it was used after B.
            if (items.size() > capacity)
                evict(items.entrySet().iterator().next());
        }
        return item;
    }

    private void evict(Map.Entry<String, CacheItem> eldest) {
        String key = eldest.getKey();
        String path = pathOf(eldest.getValue());
        items.remove(key);
        // An item with no file name has no file on disk, so only its entry is dropped.
        if (path.length() > 0) {
            // The listener is read when the delete task reports back, not at eviction time.
            new FileDeleteTask(result -> {
                DeleteListener listener = deleteListener;
                if (listener != null)
                    listener.deleted(key, path, result);
            }).execute(path);
        }
    }

    private void notifyStatus(String key, CacheItem.Status status) {
        CacheManager.StatusListener listener = statusListener;
        if (listener != null)
            listener.statusChanged(key, status);
    }

    public void setStatus(String key, CacheItem.Status status) {
        // Only the change is locked; notifyStatus runs after the lock is released, so a slow
        // listener does not block other threads using the map.
        synchronized (this) {
            itemFor(key).status = status;
        }
        notifyStatus(key, status);
    }

    public void setStatusAt(String key, int offset, CacheItem.Status status) {
        synchronized (this) {
            CacheItem item = itemFor(key);
            // Offset and status change under one lock, so no reader sees one without the other.
            item.offset = offset;
            item.status = status;
        }
        notifyStatus(key, status);
    }

    public synchronized void setIndex(String key, int index) {
        itemFor(key).index = index;
    }

    public synchronized void setCached(String key, boolean cached) {
        itemFor(key).cached = cached;
    }

    public synchronized void setFileName(String key, String fileName) {
        itemFor(key).fileName = fileName;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // An unknown key gives a fresh empty item rather than null; it is not added to the map, so
        // changes to it are lost.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    public synchronized String getFileName(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.fileName : "";
    }

    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return item != null ? pathOf(item) : "";
    }

    private String pathOf(CacheItem item) {
        // A null or empty file name yields "", which evict and getPath treat as "no file".
        if (item.fileName == null || item.fileName.length() == 0)
            return "";
        return new File(getDirectory(), item.fileName).getAbsolutePath();
    }

    //  The folder that downloaded audio is saved to
    public String getDirectory() {
        // This is the shared external Music folder rather than app storage; the AudioCache
        // subfolder is not created here.
        File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        return new File(music, "AudioCache").getAbsolutePath();
    }

    //  Returns a file name for the key's URL that no other item uses
    public synchronized String createFileName(String key) {
        // Example: a last path segment of "my song.mp3" gives "my_song.mp3"; if another key uses
        // that name, the loop tries "my_song-1.mp3", then "my_song-2.mp3". A key with no segment
        // becomes "audio".
        String name = Uri.parse(key).getLastPathSegment();
        name = name == null || name.length() == 0 ? "audio" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        int dot = name.lastIndexOf('.');
        // A name whose only dot comes first, such as ".ogg", has dot 0, so the whole name is the
        // stem and the candidates become ".ogg-1", ".ogg-2".
        String stem = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String candidate = name;
        // The key's own item is ignored, so asking again for a key that already has a name returns
        // that same name.
        for (int n = 1; isUsedByOther(candidate, key); n++)
            candidate = stem + "-" + n + extension;
        return candidate;
    }

    private boolean isUsedByOther(String fileName, String key) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(key) && fileName.equals(entry.getValue().fileName))
                return true;
        }
        return false;
    }

    //  Adds the other map's items; for a key in both, the cached item wins
    public void merge(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        // Entries are copied under the other map's lock and applied under this one, so the two
        // locks are never held at once.
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                CacheItem mine = items.get(entry.getKey());
                // Example: if this map has the key uncached and the other has it cached, the
                // other's fields are copied; if this one is cached, or both are uncached, this
                // map's item stays.
                if (mine == null || (!mine.cached && entry.getValue().cached)) {
                    // A new key can push the size over capacity, so this may evict this map's
                    // eldest item and delete its file.
                    CacheItem item = itemFor(entry.getKey());
                    CacheItem theirs = entry.getValue();
                    item.status = theirs.status;
                    item.cached = theirs.cached;
                    item.fileName = theirs.fileName;
                    item.index = theirs.index;
                    item.offset = theirs.offset;
                }
            }
        }
    }

    //  Writes the map to the app's private file of that name
    void writeTo(Context context, String fileName) throws IOException {
        JSONArray array = new JSONArray();
        try {
            // The JSON is built under the lock and written after the lock is released, so a slow
            // write does not block the map.
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    array.put(new JSONObject()
                            .put("key", entry.getKey())
                            .put("status", item.status.name())
                            .put("cached", item.cached)
                            .put("fileName", item.fileName)
                            .put("index", item.index)
                            .put("offset", item.offset));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        try (FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    //  Reads a map from the app's private file of that name
    static AudioCacheMap readFrom(Context context, String fileName, int capacity) throws IOException {
        // A missing file raises FileNotFoundException from openFileInput, which callers tell apart
        // from other IOExceptions.
        byte[] data;
        try (FileInputStream in = context.openFileInput(fileName)) {
            data = in.readAllBytes();
        }
        // The map starts with no listeners, so evictions during the read report to nobody.
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        try {
            JSONArray array = new JSONArray(new String(data, StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                // Entries pass through itemFor in file order, so a file with more entries than the
                // capacity keeps only the last ones, and the files of the dropped ones are
                // deleted.
                CacheItem item = map.itemFor(object.getString("key"));
                item.status = CacheItem.Status.valueOf(object.getString("status"));
                item.cached = object.getBoolean("cached");
                item.fileName = object.getString("fileName");
                item.index = object.getInt("index");
                item.offset = object.getInt("offset");
            }
        } catch (JSONException | IllegalArgumentException e) {
            // Status.valueOf throws IllegalArgumentException on an unknown status name; both parse
            // errors surface as IOException.
            throw new IOException(e);
        }
        return map;
    }
}
