/*
 * The items sit in an access-ordered LinkedHashMap, so get, put and every setter move an item to
 * the newest end, and each new key can push out the eldest. Getters never return null: an unknown
 * key reads as a fresh empty CacheItem that is not stored, while setters create the item on first
 * use. Status changes pass through changeStatus, which calls statusListener only when the value
 * actually differs. writeTo and readFrom convert the map to and from UTF-8 JSON, and mergeFrom
 * copies items in from another map.
 */
package com.jallefen;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Cache items by key, least recently used first. Past maxSize the eldest item leaves, its cached
 * file is deleted and deleteListener hears of it. The helpers' worker threads use maps too, so the
 * methods are synchronized. A cache file is the map written by writeTo: a JSON array of items,
 * eldest first.
 */
public class AudioCacheMap {
    /**
     * With maxSize 0, any put makes the size 1 and is removed at once, so this shared map stays
     * empty. A flagged item put into it would still have its file deleted.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    interface DeleteListener {
        void onDelete(String key, String path, boolean success);
    }

    /**
     * Set from outside the constructor; changeStatus reads it on each change, and null means no
     * one is told.
     */
    AudioCacheApi.StatusListener statusListener;

    DeleteListener deleteListener;

    private final LinkedHashMap<String, CacheItem> items;

    AudioCacheMap(final int maxSize, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // accessOrder true means each get or put of an existing key moves it to the end, so
        // iteration and eviction run from least to most recently used. 16 and 0.75 are the usual
        // initial capacity and load factor.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // put calls this only after adding a new key, and at most one entry goes per call.
                // With maxSize 3, the fourth new key makes size 4, and the eldest is removed.
                if (size() <= maxSize) {
                    return false;
                }
                CacheItem item = eldest.getValue();
                // Only an item flagged as cached with a non-empty path has a file to delete. The
                // entry is removed whether or not the delete worked, and the delete's result goes
                // to the listener.
                if (item.flag && item.path.length() > 0) {
                    boolean success = new File(item.path).delete();
                    DeleteListener listener = AudioCacheMap.this.deleteListener;
                    if (listener != null) {
                        listener.onDelete(eldest.getKey(), item.path, success);
                    }
                }
                return true;
            }
        };
    }

    synchronized CacheItem get(String key) {
        CacheItem item = items.get(key);
        // The empty item is not stored, so changing its fields does not change the map.
        return item != null ? item : CacheItem.empty();
    }

    synchronized boolean isAvailable(String key) {
        // containsKey is not an access, so unlike get this check leaves the eviction order alone.
        return items.containsKey(key);
    }

    synchronized boolean isCached(String key) {
        // False for an unknown key, since the empty item's flag is false.
        return get(key).flag;
    }

    synchronized CacheItem.Status getStatus(String key) {
        return get(key).status;
    }

    synchronized String getItemPath(String key) {
        return get(key).path;
    }

    synchronized String getItemFileName(String key) {
        // For an unknown key or an empty path this is new File("").getName(), which is an empty
        // string.
        return new File(get(key).path).getName();
    }

    synchronized void setSize(String key, int size) {
        // Like every setter, this goes through item(), so setting a field on an unknown key adds
        // the item and can evict the eldest.
        item(key).size = size;
    }

    synchronized void setStatus(String key, CacheItem.Status status) {
        changeStatus(key, item(key), status);
    }

    synchronized void setSizeAndStatus(String key, int size, CacheItem.Status status) {
        CacheItem item = item(key);
        item.size = size;
        changeStatus(key, item, status);
    }

    synchronized void setFlag(String key, boolean flag) {
        item(key).flag = flag;
    }

    synchronized void setPath(String key, String path) {
        item(key).path = path;
    }

    /**
     * Not synchronized because it reads no map state. It only builds the path, needs the context
     * AudioplayerApplication sets in onCreate, and does not create the directory.
     */
    String getCacheDirectory() {
        return new File(AudioplayerApplication.getContext().getCacheDir(), "audio").getAbsolutePath();
    }

    /**
     * A new path in the cache directory on each call, with the extension of the key's last path
     * segment.
     */
    String generatePath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        // getLastPathSegment gives null for a key without path segments, and then, as for a name
        // without a dot, there is no extension. A last segment of song.mp3 gives a dot at 4 and a
        // random UUID name ending in .mp3.
        int dot = name != null ? name.lastIndexOf('.') : -1;
        String extension = dot >= 0 ? name.substring(dot) : "";
        return new File(getCacheDirectory(), UUID.randomUUID() + extension).getAbsolutePath();
    }

    /**
     * Puts copies of the other map's items into this one, eldest first, so they replace items of
     * the same key here.
     */
    void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> others;
        // The other map is copied under its own lock, which is released before this map's lock is
        // taken. The two locks are never held together, so merges in opposite directions cannot
        // block each other in a cycle.
        synchronized (other) {
            others = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
                CacheItem from = entry.getValue();
                // New CacheItem objects keep later changes in either map from reaching the other.
                // Each put moves an existing key to the newest end, and a new key can evict this
                // map's eldest, deleting its file.
                CacheItem item = new CacheItem();
                item.path = from.path;
                item.size = from.size;
                item.status = from.status;
                item.flag = from.flag;
                items.put(entry.getKey(), item);
            }
        }
    }

    /**
     * Iterates eldest first, so readFrom puts the items back in the same order and the reloaded
     * map keeps its eviction order. JSONException is wrapped so that callers handle a single
     * exception type.
     */
    synchronized void writeTo(OutputStream out) throws IOException {
        JSONArray array = new JSONArray();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject()
                        .put("key", entry.getKey())
                        .put("path", item.path)
                        .put("size", item.size)
                        .put("status", item.status.name())
                        .put("flag", item.flag));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // The whole array is built in memory and written in one call; the stream is left open for
        // the caller to close.
        out.write(array.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Adds the items written by writeTo. A stream that holds no such list is an IOException.
     */
    synchronized void readFrom(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Reads to the end of the stream first, since JSONArray parses the complete text.
        for (int count; (count = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, count);
        }
        try {
            JSONArray array = new JSONArray(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.path = object.getString("path");
                item.size = object.getInt("size");
                // valueOf throws IllegalArgumentException for an unknown status name, caught below
                // with the JSON errors. Items put before a failure stay in the map.
                item.status = CacheItem.Status.valueOf(object.getString("status"));
                item.flag = object.getBoolean("flag");
                items.put(object.getString("key"), item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }

    /**
     * Callers hold the lock, since only synchronized methods call this. A new key is an insertion,
     * so it can evict the eldest.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void changeStatus(String key, CacheItem item, CacheItem.Status status) {
        // Comparing first means setting the same status twice notifies only once. The listener
        // runs on the caller's thread while this map's lock is held.
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    }
}
