/*
 * Loads one cache map from the app's private files on the IntentService worker thread and tells
 * local receivers how it went. The result action depends on which exception readFrom throws. The
 * FILENAME and MERGE_AND_DELETE extras are copied back so a receiver can pair the reply with its
 * request.
 */
package com.quatelin.offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads FILENAME from the app's files folder into a new AudioCacheMap and registers it with
 * AudioCacheService.putCache before it broadcasts LOADED; FILE_NOT_FOUND where there is no file,
 * ERROR where it can't be read. Every broadcast carries the MERGE_AND_DELETE flag it was started
 * with.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.quatelin.offline.extra.FILENAME");
        String action;
        try {
            // putCache is reached only when readFrom returned a whole map, so a failed read
            // registers nothing here.
            AudioCacheService.putCache(fileName, AudioCacheMap.readFrom(getFileStreamPath(fileName)));
            action = "com.quatelin.offline.AudioCacheLoader.broadcast.LOADED";
        }
        catch (FileNotFoundException e) {
            action = "com.quatelin.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        }
        catch (IOException e) {
            action = "com.quatelin.offline.AudioCacheLoader.broadcast.ERROR";
        }
        Intent resultIntent = new Intent(action);
        // Every category on an intent must appear in the receiver's IntentFilter, so receivers
        // need CATEGORY_DEFAULT in theirs.
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.quatelin.offline.extra.FILENAME", fileName);
        resultIntent.putExtra("com.quatelin.offline.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.quatelin.offline.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
