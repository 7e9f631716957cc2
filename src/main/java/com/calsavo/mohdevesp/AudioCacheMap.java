/*
 * AudioCacheMap wraps an access-ordered LinkedHashMap in an LRU store of CacheItems. Every public
 * mutator goes through obtain. obtain creates missing items and triggers eviction, which may
 * delete files on disk and call the delete listener. State changes are reported to the status
 * listener while the map's lock is still held. writeTo and readFrom round-trip the items as a JSON
 * array in least-recently-used order, so a saved and reloaded map keeps its eviction order.
 */
package com.calsavo.mohdevesp;

import android.net.Uri;
import android.os.Environment;

import com.calsavo.mohdevesp.CacheItem.CacheState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * The items of one cache file, keyed by uri, in least recently used order. Holds at most maxItems
 * items that are not kept; the least recently used one is dropped, with its file, to make room.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDelete(String fromUri, String filePath, boolean ok);
    }

    /**
     * This shared map has a limit of zero. Because evict skips the item just added, it holds at
     * most one unkept item: the most recently added one.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * These fields are volatile so that a listener set from another thread is seen. Each use reads
     * the field once into a local before calling it.
     */
    public volatile AudioCacheController.StatusListener statusListener;
    public volatile DeleteListener deleteListener;

    private final int maxItems;
    /**
     * The third argument true selects access order. Every get or put moves an entry to the end, so
     * iteration starts at the least recently used item, and evict depends on this. containsKey
     * does not count as a use.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

    public AudioCacheMap(int maxItems, DeleteListener deleteListener) {
        this.maxItems = maxItems;
        this.deleteListener = deleteListener;
    }

    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    /**
     * The item whose uri or file path this is, else an empty item.
     */
    public synchronized CacheItem getItem(String uriOrPath) {
        // get counts as a use and moves the item to the end; the path scan below does not.
        CacheItem item = items.get(uriOrPath);
        if (item != null) return item;
        for (CacheItem each : items.values()) {
            // Items with an empty path are skipped, so an empty argument never matches them by
            // path.
            if (each.path.length() > 0 && each.path.equals(uriOrPath)) return each;
        }
        // A new object is returned each time, so callers can change it without affecting the map.
        return CacheItem.empty();
    }

    public synchronized String getKey(String playerSource) {
        // When nothing matches by uri or path, this returns the uri of an empty item.
        return getItem(playerSource).uri;
    }

    public synchronized void setState(String uri, CacheState state) {
        // obtain creates the item if it is missing, and that may evict another item together with
        // its file.
        CacheItem item = obtain(uri);
        if (item.state != state) {
            item.state = state;
            // The listener is read once, so a concurrent reset to null between the check and the
            // call cannot cause a failure. The call happens while this map's lock is held.
            AudioCacheController.StatusListener listener = statusListener;
            if (listener != null) {
                listener.onStatusChanged(uri, state);
            }
        }
    }

    public synchronized void setKeep(String uri, boolean keep) {
        obtain(uri).keep = keep;
    }

    public synchronized void setPath(String uri, String path) {
        obtain(uri).path = path;
    }

    public synchronized void setSize(String uri, int size) {
        obtain(uri).size = size;
    }

    public synchronized void setSizeAndState(String uri, int size, CacheState state) {
        // The size is set before the state, so a listener told of the new state already sees the
        // new size.
        setSize(uri, size);
        setState(uri, state);
    }

    /**
     * A finished download is kept and has a file path.
     */
    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        // A path alone is not enough, because an unkept item can be evicted and its file deleted.
        return item != null && item.keep && item.path.length() > 0;
    }

    public synchronized String getPath(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.path : "";
    }

    public String getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
    }

    /**
     * A path in the download folder named from the uri's last segment that no file uses yet:
     * "a.mp3", else "a-1.mp3", "a-2.mp3" and so on.
     */
    public String generatePath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        if (name == null || name.length() == 0) name = "audio";
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(getDirectory(), name);
        for (int i = 1; file.exists(); i++) {
            file = new File(getDirectory(), base + "-" + i + extension);
        }
        return file.getAbsolutePath();
    }

    /**
     * Puts a copy of each of other's items into this map, replacing an item under the same key.
     */
    public void mergeFrom(AudioCacheMap other) {
        // other's snapshot is taken under other's lock, and each copy is made under this map's
        // lock. The two locks are never held together, so merges running in opposite directions
        // cannot deadlock. Items are applied in other's least-recently-used order, so other's most
        // recent item also ends up most recent here.
        for (CacheItem item : other.snapshot()) {
            synchronized (this) {
                // obtain may evict this map's own unkept items to stay within maxItems.
                copy(item, obtain(item.uri));
            }
        }
    }

    public synchronized void writeTo(OutputStream out) throws IOException {
        JSONArray array = new JSONArray();
        try {
            // Iterating values does not change access order. Items are written least recently used
            // first, which is the order readFrom restores.
            for (CacheItem item : items.values()) {
                array.put(new JSONObject().put("uri", item.uri).put("path", item.path).put("size", item.size)
                        .put("keep", item.keep).put("state", item.state.name()));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        out.write(array.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Adds the items of a cache file written by writeTo, in the order they were written.
     */
    public synchronized void readFrom(InputStream in) throws IOException {
        // The whole stream is buffered in memory first, because JSONArray needs the complete text.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        try {
            JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                // An item with the same uri is overwritten field by field. Each new uri may evict
                // older unkept items and delete their files.
                CacheItem item = obtain(object.getString("uri"));
                item.path = object.getString("path");
                item.size = object.getInt("size");
                item.keep = object.getBoolean("keep");
                item.state = CacheState.valueOf(object.getString("state"));
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }

    /**
     * Copies the values under this map's lock, so mergeFrom can iterate without holding it.
     */
    private synchronized CacheItem[] snapshot() {
        return items.values().toArray(new CacheItem[0]);
    }

    /**
     * uri is not copied, because the target was obtained under the same uri.
     */
    private static void copy(CacheItem from, CacheItem to) {
        to.path = from.path;
        to.size = from.size;
        to.keep = from.keep;
        to.state = from.state;
    }

    /**
     * The item under the uri, which counts as a use of it; a missing one is added, and then the
     * least recently used unkept item is dropped while there are more than maxItems.
     */
    private CacheItem obtain(String uri) {
        // get is used rather than containsKey, so an existing item is marked as used.
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            item.uri = uri;
            items.put(uri, item);
            // Eviction runs only when an item is added. Setting keep to false later drops nothing
            // until the next addition.
            evict(item);
        }
        return item;
    }

    private void evict(CacheItem added) {
        Iterator<CacheItem> iterator = items.values().iterator();
        // The walk starts from the least recently used item and skips kept items and the new one.
        // If every other item is kept, the map stays above maxItems. Example: maxItems is 2 and
        // the items are A (kept), B, C in that order; adding D removes only B.
        while (items.size() > maxItems && iterator.hasNext()) {
            CacheItem eldest = iterator.next();
            if (eldest.keep || eldest == added) continue;
            iterator.remove();
            // The item leaves the map even when its file can't be deleted, and the listener then
            // gets ok false. Items with no path or no file on disk are dropped without a callback.
            File file = new File(eldest.path);
            if (eldest.path.length() > 0 && file.exists()) {
                boolean ok = file.delete();
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDelete(eldest.uri, eldest.path, ok);
                }
            }
        }
    }
}
