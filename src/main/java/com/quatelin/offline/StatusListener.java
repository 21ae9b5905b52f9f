/*
 * Callback given a cache item's URL and its new status whenever that status changes.
 */
package com.quatelin.offline;

public interface StatusListener {
    void onStatusChanged(String url, CacheItem.Status newStatus);
}
