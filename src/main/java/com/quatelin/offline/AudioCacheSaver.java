/*
 * Saves one registered cache map to the app's private files. It runs as an IntentService job, one
 * intent at a time on the worker thread, as a foreground service. The notification is posted
 * before the map is looked up and removed after the result is broadcast.
 */
package com.quatelin.offline;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCache) to that file in the app's
 * files folder, then broadcasts SAVED, or ERROR, with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * A service started through startForegroundService must call startForeground first. The
     * channel "audio_cache" is the one that AudioCacheService creates.
     */
    static void startInForeground(Service service) {
        // AudioCacheUpdater calls this too, so both services use the same notification id and
        // channel.
        service.startForeground(R.id.audio_cache_file_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_notify_sync)
                        .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startInForeground(this);
        String fileName = intent.getStringExtra("com.quatelin.offline.extra.FILENAME");
        AudioCacheMap audioCache = AudioCacheService.getCache(fileName);
        String action = "com.quatelin.offline.AudioCacheSaver.broadcast.ERROR";
        // With no registered map nothing is written, and the broadcast stays ERROR.
        if (audioCache != null) {
            try {
                audioCache.writeTo(getFileStreamPath(fileName));
                action = "com.quatelin.offline.AudioCacheSaver.broadcast.SAVED";
            }
            catch (IOException e) {
            }
        }
        Intent resultIntent = new Intent(action);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.quatelin.offline.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
        // Passing true also removes the notification posted in startInForeground.
        stopForeground(true);
    }
}
