/*
 * A mutable record with public fields, which AudioCacheMap edits in place and stores as JSON. A
 * new item is READY and not persisted, with size 0 and an empty path and name.
 */
package com.quatelin.offline;

/**
 * The state of one cached URL in an AudioCacheMap. A persisted item has its file at path.
 */
public class CacheItem {

    public enum Status {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    public Status status = Status.READY;

    public String path = "";

    /**
     * The last segment of path, for example "track.mp3".
     */
    public String name = "";

    public int size;

    public boolean persisted;

    /**
     * A new item for a URL that has no entry.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
