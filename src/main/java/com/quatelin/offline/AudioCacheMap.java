/*
 * Keeps per-URL download state in an LruCache and converts it to and from a JSON file. Every
 * lookup and setter goes through items, so reads also refresh an entry's recency. Setters create
 * the entry on demand through obtain, which may evict the oldest entry. Status changes reach
 * statusListener synchronously, while evicted persisted files are deleted by FileDeleteTask and
 * reported to deleteListener later. writeTo and readFrom keep the recency order by writing the
 * least recently used entry first and putting entries back in file order.
 */
package com.quatelin.offline;

import android.net.Uri;
import android.os.Environment;
import android.util.LruCache;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Map;

/**
 * The URL to CacheItem map of one cache file. It holds at most cacheSize entries: past that the
 * least recently used entry is dropped, and a persisted one has its file deleted, with the result
 * reported to deleteListener on the main thread.
 */
public class AudioCacheMap {

    /**
     * Receives the evicted entry's URL and path, and whether File.delete removed the file.
     */
    public interface DeleteListener {
        void onDeleteResult(String fromUri, String path, boolean deleted);
    }

    /**
     * Capacity 1 and no delete listener, so putting a second URL into it evicts the first.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(1, null);

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * Called synchronously from setStatus on the caller's thread, and only when the status
     * actually changes.
     */
    public StatusListener statusListener;

    public DeleteListener deleteListener;

    /**
     * sizeOf is not overridden, so every entry counts as 1 and cacheSize is a number of entries,
     * not bytes.
     */
    private final LruCache<String, CacheItem> items;

    public AudioCacheMap(int cacheSize, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // LruCache rejects a maxSize of 0 or less with IllegalArgumentException, so cacheSize must
        // be at least 1.
        items = new LruCache<String, CacheItem>(cacheSize) {
            @Override
            protected void entryRemoved(boolean evicted, final String url, CacheItem oldItem, CacheItem newItem) {
                // entryRemoved also runs, with evicted false, when put replaces an entry or remove
                // drops one. Only a true eviction deletes a file, so replacing an item keeps its
                // file. For example, with cacheSize 2 holding a (least recent) and b, obtaining c
                // evicts a, and if a is persisted with a non-empty path its file is deleted.
                if (evicted && oldItem.persisted && oldItem.path.length() > 0) {
                    final String path = oldItem.path;
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleted(boolean success) {
                            // The listener field is read when the delete finishes, so a listener
                            // set after the eviction still receives the result.
                            if (AudioCacheMap.this.deleteListener != null) {
                                AudioCacheMap.this.deleteListener.onDeleteResult(url, path, success);
                            }
                        }
                    }).execute(path);
                }
            }
        };
    }

    /**
     * LruCache.get throws NullPointerException for a null key, so find answers null for a null URL
     * instead. A hit also marks the entry most recently used.
     */
    private CacheItem find(String url) {
        return url != null ? items.get(url) : null;
    }

    /**
     * The entry for the URL, created when it is missing.
     */
    private CacheItem obtain(String url) {
        // There is no null check here, so every setter needs a non-null URL. Putting a new entry
        // can evict the least recently used one.
        CacheItem item = items.get(url);
        if (item == null) {
            item = CacheItem.empty();
            items.put(url, item);
        }
        return item;
    }

    public boolean hasEntry(String url) {
        return find(url) != null;
    }

    public boolean isCached(String url) {
        CacheItem item = find(url);
        return item != null && item.persisted;
    }

    /**
     * A miss returns a new detached item, so writing to it changes nothing in the map.
     */
    public CacheItem getItem(String url) {
        CacheItem item = find(url);
        return item != null ? item : CacheItem.empty();
    }

    public String getPath(String url) {
        return getItem(url).path;
    }

    public String getName(String url) {
        return getItem(url).name;
    }

    public void setStatus(String url, CacheItem.Status status) {
        CacheItem item = obtain(url);
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(url, status);
            }
        }
    }

    public void setPath(String url, String path) {
        CacheItem item = obtain(url);
        item.path = path;
        // For example, the path "/data/audio/track.mp3" gives the name "track.mp3".
        item.name = new File(path).getName();
    }

    public void setPersisted(String url, boolean persisted) {
        obtain(url).persisted = persisted;
    }

    public void setSize(String url, int size) {
        obtain(url).size = size;
    }

    public void setSizeAndStatus(String url, int size, CacheItem.Status status) {
        // Size is set first so that a statusListener called by setStatus already sees the new
        // size.
        setSize(url, size);
        setStatus(url, status);
    }

    /**
     * Puts the other map's entries into this one, replacing entries for the same URL.
     */
    public void mergeFrom(AudioCacheMap other) {
        // snapshot lists the other map from least to most recently used, so the merged entries
        // keep their relative order and become the most recent here. The same CacheItem objects
        // end up in both maps. Each put can evict this map's oldest entries and delete their
        // files.
        for (Map.Entry<String, CacheItem> entry : other.items.snapshot().entrySet()) {
            items.put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * The folder that downloads go to, "audio" on external storage: "/sdcard/audio".
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "audio").getAbsolutePath();
    }

    /**
     * A file in getDirectory named after the URL's last path segment, for example
     * "/sdcard/audio/track.mp3" for "http://host/music/track.mp3".
     */
    public String createFilePath(String url) {
        String fileName = Uri.parse(url).getLastPathSegment();
        if (fileName == null || fileName.length() == 0) {
            fileName = Integer.toHexString(url.hashCode());
        }
        return new File(getDirectory(), fileName).getAbsolutePath();
    }

    /**
     * Writes the entries as a JSON array, least recently used first. AudioCacheSaver and
     * AudioCacheUpdater write with this, and readFrom reads it back.
     */
    public void writeTo(File file) throws IOException {
        JSONArray array = new JSONArray();
        try {
            for (Map.Entry<String, CacheItem> entry : items.snapshot().entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject()
                        .put("url", entry.getKey())
                        .put("status", item.status.name())
                        .put("path", item.path)
                        .put("name", item.name)
                        .put("size", item.size)
                        .put("persisted", item.persisted));
            }
        }
        catch (JSONException e) {
            throw new IOException(e);
        }
        OutputStream out = new FileOutputStream(file);
        try {
            // The whole JSON text is built in memory and written in one call. FileOutputStream has
            // already truncated any earlier file.
            out.write(array.toString().getBytes(UTF_8));
        }
        finally {
            out.close();
        }
    }

    /**
     * Throws FileNotFoundException where there is no file, and IOException where it can't be
     * read as a map.
     */
    public static AudioCacheMap readFrom(File file) throws IOException {
        // length() is 0 for a missing file, so the FileNotFoundException comes from opening the
        // stream below.
        byte[] data = new byte[(int) file.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            in.readFully(data);
        }
        finally {
            in.close();
        }
        // The capacity is the service default. A file with more entries than that keeps only the
        // last ones put, which writeTo wrote as the most recent. These evictions still start
        // deletes of persisted files, with no listener to report to.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try {
            JSONArray array = new JSONArray(new String(data, UTF_8));
            for (int i = 0; i < array.length(); ++i) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = CacheItem.empty();
                // valueOf throws IllegalArgumentException for a name that is not a Status
                // constant, and the catch below turns it into IOException.
                item.status = CacheItem.Status.valueOf(object.getString("status"));
                item.path = object.getString("path");
                item.name = object.getString("name");
                item.size = object.getInt("size");
                item.persisted = object.getBoolean("persisted");
                map.items.put(object.getString("url"), item);
            }
        }
        catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }
}
