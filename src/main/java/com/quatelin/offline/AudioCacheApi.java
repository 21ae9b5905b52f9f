/*
 * Lists the calls a bound client makes on AudioCacheService, each keyed by an item's URL string.
 * The per-item queries and setters take the same arguments as the AudioCacheMap methods they are
 * named after.
 */
package com.quatelin.offline;

import android.app.PendingIntent;

/**
 * What a client bound to AudioCacheService can call, through ServiceBinder.
 */
public interface AudioCacheApi {

    void setStatusListener(StatusListener statusListener);

    boolean download(String url);

    boolean downloadItem(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean deleteItem(String url);

    String getCacheDirectory();

    CacheItem getItem(String url);

    boolean hasItem(String url);

    boolean isItemCached(String url);

    String getItemPath(String url);

    String getItemName(String url);

    void setItemStatus(String url, CacheItem.Status status);

    void setItemSize(String url, int cacheSize);

    void setItemSizeAndStatus(String url, int cacheSize, CacheItem.Status status);

    void setItemPersisted(String url, boolean persisted);
}
