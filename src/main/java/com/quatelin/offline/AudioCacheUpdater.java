/*
 * Handles only SET_DOWNLOADED intents, one at a time on the worker thread and in the foreground
 * through AudioCacheSaver.startInForeground. It edits the registered map in memory when there is
 * one, so the service's copy stays current. Otherwise it edits a copy read from the file. Either
 * way the whole map is written back to the file.
 */
package com.quatelin.offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a download in a cache file other than the current one: KEY is set downloaded and
 * persisted at PATH in the map of AUDIO_CACHE_FILENAME (the registered one, else the file), and
 * the file is written. SAVED, or ERROR, carries the extras it was started with.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is ignored, with no notification and no broadcast.
        if ("com.quatelin.offline.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            AudioCacheSaver.startInForeground(this);
            String fileName = intent.getStringExtra("com.quatelin.offline.extra.AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra("com.quatelin.offline.extra.KEY");
            String action = "com.quatelin.offline.AudioCacheUpdater.broadcast.ERROR";
            try {
                File file = getFileStreamPath(fileName);
                AudioCacheMap audioCache = AudioCacheService.getCache(fileName);
                if (audioCache == null) {
                    // A missing file raises FileNotFoundException, an IOException, so the result
                    // is ERROR. A map read here is never registered and is dropped after the
                    // write.
                    audioCache = AudioCacheMap.readFrom(file);
                }
                audioCache.setPath(key, intent.getStringExtra("com.quatelin.offline.extra.PATH"));
                audioCache.setPersisted(key, true);
                // Status is set last, so a statusListener on the registered map already sees the
                // new path and persisted flag.
                audioCache.setStatus(key, CacheItem.Status.DOWNLOADED);
                audioCache.writeTo(file);
                action = "com.quatelin.offline.AudioCacheUpdater.broadcast.SAVED";
            }
            catch (IOException e) {
            }
            Intent resultIntent = new Intent(action);
            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Copying every extra returns KEY, PATH and AUDIO_CACHE_FILENAME to the receiver
            // unchanged.
            resultIntent.putExtras(intent);
            LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
            stopForeground(true);
        }
    }
}
