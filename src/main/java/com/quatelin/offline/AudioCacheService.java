/*
 * Keeps an in-memory map of audio items keyed by URL for one named cache file, starts their
 * downloads, and has separate services load and save that map. Requests come through
 * onStartCommand or the public methods. downloadItem raises a foreground notification, marks the
 * item QUEUED, starts FileDownloader and records the URL in pendingUrls. The nested receivers turn
 * downloader, loader, saver and updater broadcasts into status changes and local broadcasts of
 * their own. activeDownloads counts outstanding foreground requests; when it falls to zero, any
 * unsaved changes are saved and the notification is removed. The static caches map,
 * currentFileName, the in-flight file-name markers and the update and save timestamps are the
 * state that all these paths share.
 */
package com.quatelin.offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Size argument for every AudioCacheMap this service creates: the field initializer, onCreate
     * and setCurrentFile all pass it.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Static, so maps outlive any one service instance, and it is created lazily by the first
     * putCache call. It maps a cache file name to its in-memory map, and getCache returns null
     * until putCache has registered that name.
     */
    private static Map<String, AudioCacheMap> caches;

    private StatusListener statusListener;

    /**
     * Null or empty names are ignored. A null map removes the entry, so putCache(name, null) is
     * how an entry is dropped. The backing map is created even when the first call is a removal.
     */
    public static void putCache(String fileName, AudioCacheMap audioCache) {
        if (fileName != null && fileName.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (audioCache != null) {
                caches.put(fileName, audioCache);
            }
            else {
                caches.remove(fileName);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any putCache call, and for names never
     * registered.
     */
    public static AudioCacheMap getCache(String fileName) {
        return fileName != null && fileName.length() > 0 && caches != null ? caches.get(fileName) : null;
    }

    /**
     * Writes a true flag under "notfound_" plus the file name into the private preferences file
     * "AudioCacheService". For example, "a.map" gives the key "notfound_a.map". apply() writes
     * asynchronously, so the flag may not be on disk when this returns.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences sharedPrefs = context.getSharedPreferences("AudioCacheService",
                    Context.MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
                if (sharedPrefsEditor != null) {
                    sharedPrefsEditor.putBoolean("notfound_" + fileName, true);
                    sharedPrefsEditor.apply();
                }
            }
        }
    }

    /**
     * Handles FileDownloader results. A result counts for this service either when it was started
     * for the current file (thisCache) or when the current map already has an entry for its URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.quatelin.offline.extra.AUDIO_CACHE_FILENAME");
            // downloadItem puts currentFileName into this extra, so a download started before a
            // switch of file no longer matches here. Both names are "" before any file is set, so
            // such downloads do match while no file is current.
            boolean thisCache = (fileName != null && fileName.equals(currentFileName));
            if ("com.quatelin.offline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.quatelin.offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (thisCache || cache.hasEntry(fromUri)) {
                        String toPath = intent.getStringExtra(
                                "com.quatelin.offline.extra.TO_PATH");
                        // Status changes go through cacheStatusListener, which bumps
                        // lastUpdateTime, so the map now counts as unsaved.
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        // The URI is normally already pending from downloadItem. Because
                        // pendingUrls is a set, adding it again changes nothing, and it ensures
                        // the completion below is counted down.
                        addPendingUrl(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }
            if ("com.quatelin.offline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(
                        "com.quatelin.offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (thisCache || cache.hasEntry(fromUri)) {
                        String toPath = intent.getStringExtra(
                                "com.quatelin.offline.extra.TO_PATH");
                        // persisted is set before the DOWNLOADED status, so listeners notified of
                        // that status already see the entry as persisted.
                        cache.setPersisted(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        // The autoplay PendingIntent travels with the download request. A
                        // CanceledException is swallowed so that a dead target does not skip the
                        // bookkeeping below.
                        if (intent.getBooleanExtra("com.quatelin.offline.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent =
                                    intent.getParcelableExtra("com.quatelin.offline.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // This is computed before the removal below, because isPending would be
                        // false afterwards and the count would never drop.
                        boolean hadPending = (thisCache || isPending(fromUri));
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (hadPending) {
                            // The count is clamped at zero so extra completions, such as thisCache
                            // results for URIs this instance never counted, cannot push it
                            // negative. Example: two downloads give a count of 2; the first
                            // DOWNLOADED leaves 1 and the notification stays; the second reaches
                            // 0, saves any changes and removes the notification.
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                    if (!thisCache) {
                        // The download belongs to another cache file: let the updater record it there
                        String toPath = intent.getStringExtra(
                                "com.quatelin.offline.extra.TO_PATH");
                        // Forwarding needs the file name, URI and target path all to be non-empty.
                        // It runs whenever the file name differs from the current one, even when
                        // the block above has already updated the current map for the same URI.
                        if (fileName != null && fileName.length() > 0 && fromUri != null && fromUri.length() > 0 && toPath != null && toPath.length() > 0) {
                            // All original extras are copied and then KEY and PATH are added. The
                            // updater reports back through AudioCacheUpdaterReceiver, and
                            // ContextCompat picks startForegroundService or startService depending
                            // on the API level.
                            Intent updaterIntent = new Intent("com.quatelin.offline.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.quatelin.offline.extra.AUDIO_CACHE_FILENAME", fileName);
                            updaterIntent.putExtra("com.quatelin.offline.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.quatelin.offline.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            else if ("com.quatelin.offline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(
                        "com.quatelin.offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (thisCache || cache.hasEntry(fromUri)) {
                        long progressBytes = intent.getLongExtra("com.quatelin.offline.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.quatelin.offline.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra(
                                "com.quatelin.offline.extra.TO_PATH");
                        // The notification text is the last path segment after '/', or after '\\'
                        // if there is no '/'. For example, "/x/audio/abc.mp3" gives "abc.mp3", a
                        // bare "abc.mp3" stays as it is, and a null path gives "".
                        String fileTitle = "";
                        if (toPath != null) {
                            fileTitle = toPath;
                            int slashPos = fileTitle.lastIndexOf('/');
                            if (slashPos < 0) {
                                slashPos = fileTitle.lastIndexOf('\\');
                            }
                            if (slashPos >= 0) {
                                fileTitle = fileTitle.substring(slashPos + 1);
                            }
                        }
                        // The shared builder is reused, so each update only changes the text and
                        // the determinate bar. A total of 4000000 with progress 1000000 shows a
                        // quarter of the bar. Posting under the startForeground id replaces the
                        // foreground notification instead of adding a second one.
                        Notification notification = getNotificationBuilder()
                                .setContentText(fileTitle)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification,
                                notification);
                    }
                }
            }
            else if ("com.quatelin.offline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(
                        "com.quatelin.offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (thisCache || cache.hasEntry(fromUri)) {
                        // This follows the same countdown as DOWNLOADED but sends no broadcast of
                        // its own; the status change still produces STATUS_CHANGE through the
                        // listener.
                        cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                        if (thisCache || isPending(fromUri)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(fromUri);
                                if ( pendingUrls.isEmpty() ) {
                                    pendingUrls = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.quatelin.offline.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(
                        "com.quatelin.offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (thisCache || cache.hasEntry(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.Status.ERROR);
                        String errorMessage = intent.getStringExtra(
                                "com.quatelin.offline.extra.ERROR_MESSAGE");
                        // The downloader's message is sent under the FILE extra here, whereas
                        // broadcastErrorMessage puts its text under ERROR_MESSAGE and the URI
                        // under FILE.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.quatelin.offline.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.quatelin.offline.extra.FILE", errorMessage);
                            broadcastManager.sendBroadcast(errorIntent);
                        }
                        else {
                            broadcastError();
                        }
                        if (thisCache || isPending(fromUri)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(fromUri);
                                if ( pendingUrls.isEmpty() ) {
                                    pendingUrls = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Non-null while registered. onCreate checks it so the receiver is registered once, and
     * onDestroy clears it after unregistering.
     */
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Only results for savingFileName, the save that startSaving last started, are acted on. Every
     * outcome clears savingFileName so a new save of that name can start, and then runs any load
     * deferred in pendingLoadName.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.quatelin.offline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra(
                        "com.quatelin.offline.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Only a confirmed save moves lastSaveTime forward, to the time that save
                    // started, and hasUnsavedChanges depends on it. Changes made while it ran, a
                    // cancelled save or an error leave the changes counted as unsaved.
                    lastSaveTime = savingStartTime;
                    broadcastSaved(fileName);
                    // startSaving refuses a name equal to savingFileName, so clearing it here is
                    // what allows the same file to be saved again.
                    savingFileName = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        loadCache(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
            else if ("com.quatelin.offline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(
                        "com.quatelin.offline.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        loadCache(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
            else if ("com.quatelin.offline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(
                        "com.quatelin.offline.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        loadCache(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
        }
    }

    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Handles AudioCacheLoader results. Plain loads are accepted only for the current file. Loads
     * flagged MERGE_AND_DELETE fold the current entries into the loaded map and then discard the
     * source file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.quatelin.offline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra(
                        "com.quatelin.offline.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    if (intent.getBooleanExtra("com.quatelin.offline.extra.MERGE_AND_DELETE", false)) {
                        // Merge the current cache into the loaded one, then delete the loaded file
                        boolean merged = false;
                        // Merging a file into itself is skipped. Nothing happens either when
                        // getCache finds no map under that name, and then no LOADED broadcast is
                        // sent.
                        if (!fileName.equals(currentFileName)) {
                            AudioCacheMap otherCache = AudioCacheService.getCache(fileName);
                            if (otherCache != null) {
                                // The listeners are rebound so that status changes and delete
                                // results from this map reach this service.
                                otherCache.deleteListener = deleteListener;
                                otherCache.statusListener = cacheStatusListener;
                                if (otherCache != cache && cache != null) {
                                    otherCache.mergeFrom(cache);
                                }
                                cache = otherCache;
                                // The merged map is re-keyed under the current name, so
                                // getCache(currentFileName) and later saves use it. The source
                                // name is then removed from caches below.
                                putCache(currentFileName, cache);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The deletion runs asynchronously and its result
                                // is not checked.
                                File cacheFile = getFileStreamPath(fileName);
                                String mapFilePath = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleted(boolean success) {
                                            // Result is ignored
                                        }
                                    })
                                            .execute(mapFilePath);
                                }
                                markNotFound(AudioCacheService.this, fileName);
                                if (caches != null) {
                                    caches.remove(fileName);
                                }
                                merged = true;
                            }
                        }
                        if (merged) {
                            // Bumping lastUpdateTime makes hasUnsavedChanges true, so the next
                            // saveCurrent writes the merged map under the current name.
                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    }
                    else {
                        if (fileName.equals(currentFileName)) {
                            // setCurrentFile looks the name up again. If the loader registered a
                            // new map, the interim entries held in cache are merged into it. If
                            // the entry is still the map setCurrentFile created, both are the same
                            // object and no merge happens.
                            setCurrentFile(fileName, true);
                            if (fileName.equals(pendingLoadName)) {
                                pendingLoadName = "";
                            }
                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            // Clearing the marker lets loadCache start another load of this name.
                            loadingFileName = "";
                        }
                    }
                }
            }
            else if ("com.quatelin.offline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(
                        "com.quatelin.offline.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }
            else if (intent.getBooleanExtra("com.quatelin.offline.extra.MERGE_AND_DELETE", false)) {
                if ("com.quatelin.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                    String fileName = intent.getStringExtra(
                            "com.quatelin.offline.extra.FILENAME");
                    markNotFound(AudioCacheService.this, fileName);
                }
            }
            else if ("com.quatelin.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra(
                        "com.quatelin.offline.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    // The current map stays as setCurrentFile left it, which is an empty map when
                    // the name was unknown.
                    broadcastError();
                    loadingFileName = "";
                }
            }
            else if ("com.quatelin.offline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(
                        "com.quatelin.offline.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Handles results of AudioCacheUpdater, which records downloads that belonged to another cache
     * file. Only URIs still pending here are counted down.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.quatelin.offline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.quatelin.offline.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.quatelin.offline.extra.PATH");
                    // Autoplay is fired here as well, from the extras forwarded to the updater.
                    if (intent.getBooleanExtra("com.quatelin.offline.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent =
                                intent.getParcelableExtra("com.quatelin.offline.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    if (isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if ( pendingUrls.isEmpty() ) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                    else {
                        // The DOWNLOADED broadcast is sent even when this instance did not count
                        // the URI, so listeners still learn that the file arrived.
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            }
            else if ("com.quatelin.offline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.quatelin.offline.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    // Cancellation and error only settle the count; no broadcast is sent for them.
                    if (isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if ( pendingUrls.isEmpty() ) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.quatelin.offline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.quatelin.offline.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if ( pendingUrls.isEmpty() ) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    private AudioCacheUpdaterReceiver updaterReceiver;

    private NotificationManager notificationManager;

    private NotificationCompat.Builder notificationBuilder;

    /**
     * Number of outstanding foreground requests, as described at startForegroundNotification.
     * Every decrement clamps it at zero, and reaching zero triggers saveCurrent and
     * stopForeground.
     */
    private int activeDownloads;

    /**
     * The set is created lazily and reset to null once emptied, so null means nothing is pending;
     * isPending accepts null.
     */
    private void addPendingUrl(String url) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(url);
    }

    /**
     * Set in onCreate and used for every broadcast received or sent, so this traffic stays within
     * the app's process.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Only the file name travels in the saver intent, so the map is first registered in caches
     * under that name. A save of a different name may start while another is running; results for
     * the earlier name then no longer match savingFileName and are dropped.
     */
    private void startSaving(String fileName, AudioCacheMap audioCache) {
        if (fileName != null && fileName.length() > 0 && audioCache != null && !fileName.equals(savingFileName)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            putCache(fileName, audioCache);
            saverIntent.putExtra("com.quatelin.offline.extra.FILENAME", fileName);
            savingFileName = fileName;
            // On SAVED this time becomes lastSaveTime. For example, if the last update was at 100,
            // the save starts at 150 and another update comes at 160, the map still counts as
            // unsaved after the save.
            savingStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * Every call adds one to activeDownloads. Each DOWNLOADED, CANCELLED or ERROR for a pending
     * URI takes one off, as does stopForegroundNotification for a request that starts no download.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * downloadItem calls this when a request ends without a download, such as a hit already in the
     * cache or a failed start. It saves any changes before dropping the foreground state.
     */
    private void stopForegroundNotification() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveCurrent();
            stopForeground(true);
        }
    }

    /**
     * Passed to every map this service owns. A successful delete becomes a DELETED broadcast; a
     * failure becomes an error carrying a localized message with the path.
     */
    private AudioCacheMap.DeleteListener deleteListener =
            new AudioCacheMap.DeleteListener() {
                @Override
                public void onDeleteResult(String fromUri, String path, boolean deleted) {
                    if (deleted) {
                        broadcastDeleted(fromUri, path);
                    }
                    else {
                        broadcastErrorMessage(fromUri,
                                getString(R.string.unable_to_delete_file, path));
                    }
                }
            };

    /**
     * Created at construction, before onCreate attaches cacheStatusListener. onCreate replaces it
     * only if it is null or the EMPTY map.
     */
    AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(),
            deleteListener);

    /**
     * Stays "" until LOAD_CACHE or setCurrentFile sets a name. While it is "", saveCurrent does
     * nothing, because startSaving needs a non-empty name.
     */
    String currentFileName = "";

    /**
     * "" when no save is running. It is also reset in onCreate and onDestroy.
     */
    private String savingFileName;

    /**
     * "" when no load is running. loadCache sets it and the loader receiver clears it on each
     * outcome except a MERGE_AND_DELETE error.
     */
    private String loadingFileName;

    /**
     * A non-empty name here is loaded by the saver receiver once the running save finishes.
     * loadCache clears it when it starts that same name.
     */
    private String pendingLoadName = "";

    private Set<String> pendingUrls;

    /**
     * Built once and reused, so progress updates only change text and progress. Its channel id
     * matches the channel created in onCreate on Android O and later, and setOnlyAlertOnce keeps
     * repeated updates silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Moved by status changes, loads and merges. hasUnsavedChanges compares it with lastSaveTime;
     * both start at 0, so nothing counts as unsaved before the first change.
     */
    private long lastUpdateTime;
    /**
     * Moved only by a confirmed SAVED, to savingStartTime.
     */
    private long lastSaveTime;
    private long savingStartTime;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder that wraps this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);
        // Android O and later need a channel before the notification can be shown. This one is low
        // importance, with no lights, vibration or badge, and is hidden on the lock screen.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW );
            channel.setLockscreenVisibility( Notification.VISIBILITY_SECRET );
            channel.setShowBadge( false );
            channel.enableLights( false );
            channel.enableVibration( false );
            notificationManager.createNotificationChannel( channel );
        }
        // The map is replaced if it is missing or the shared EMPTY map. The listener is then
        // attached so that every status change bumps lastUpdateTime and is broadcast.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getDefaultCacheSize(),
                    deleteListener);
        }
        cache.statusListener = cacheStatusListener;
        // Each receiver is registered only if its field is null, so a second onCreate on the same
        // instance does not register it twice.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.quatelin.offline.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.quatelin.offline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.quatelin.offline.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.quatelin.offline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.quatelin.offline.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.quatelin.offline.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.quatelin.offline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.quatelin.offline.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filter);
            // Registering the saver receiver starts with no save marked as running.
            savingFileName = "";
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.quatelin.offline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.quatelin.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.quatelin.offline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.quatelin.offline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFileName = "";
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.quatelin.offline.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.quatelin.offline.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.quatelin.offline.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered first so that no result arrives while the service is
        // being torn down.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // savingFileName is cleared before saveCurrent below, so an in-flight save of the
            // current file does not block this final save.
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The save starts while cache is still set; startSaving registers the map in the static
        // caches map, which keeps it available to the saver after cache is nulled.
        saveCurrent();
        if (cache != null) {
            // The map may live on in caches, so its listeners are detached to keep it from calling
            // into this destroyed service.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // START and SET_ITEM do nothing here beyond starting the service, which creates it and
        // registers the receivers if needed.
        if (action.equals("com.quatelin.offline.AudioCache.action.START")) {
        }
        else if (action.equals("com.quatelin.offline.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.quatelin.offline.extra.FILENAME");
            // An empty FILENAME falls back to the current file. With ONLY_IF_CHANGED set, the save
            // runs only when hasUnsavedChanges is true, and an empty name is still ignored by
            // startSaving.
            if ((fileName == null || fileName.length() == 0) &&
                    (currentFileName != null && currentFileName.length() > 0)) {
                fileName = currentFileName;
            }
            if (!intent.getBooleanExtra("com.quatelin.offline.extra.ONLY_IF_CHANGED", false) ||
                    hasUnsavedChanges()) {
                saveCache(fileName);
            }
        }
        else if (action.equals("com.quatelin.offline.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.quatelin.offline.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) &&
                    (currentFileName != null && currentFileName.length() > 0)) {
                fileName = currentFileName;
            }
            if (fileName != null && fileName.length() > 0) {
                // Loading always merges the in-memory entries into the map for that file.
                setCurrentFile(fileName, true);
            }
        }
        else if (action.equals("com.quatelin.offline.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.quatelin.offline.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.quatelin.offline.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.quatelin.offline.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.quatelin.offline.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent =
                    intent.getParcelableExtra("com.quatelin.offline.extra.AUTOPLAY_INTENT");
            // The extras are passed straight through; downloadItem handles a null or empty URI.
            downloadItem(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.quatelin.offline.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.quatelin.offline.extra.FROM_URI");
            deleteItem(fromUri);
        }
        // If the process is killed, the system does not recreate the service until it is started
        // again.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind for later binds.
        return true;
    }

    void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.quatelin.offline.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quatelin.offline.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.quatelin.offline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quatelin.offline.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.quatelin.offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // An empty FILE extra marks a generic error that has no message.
        intent.putExtra("com.quatelin.offline.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * In this file the first argument is always a URI, sent under FILE, with the text under
     * ERROR_MESSAGE.
     */
    void broadcastErrorMessage(String fileName, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.quatelin.offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quatelin.offline.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.quatelin.offline.extra.FILE", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Every status change bumps lastUpdateTime, which marks the map unsaved for the next
     * saveCurrent. It also broadcasts STATUS_CHANGE and forwards the change to the listener set
     * through setStatusListener, if any.
     */
    private StatusListener cacheStatusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String url, CacheItem.Status newStatus) {
            lastUpdateTime = System.currentTimeMillis();
            broadcastStatusChange(url, newStatus);
            if (statusListener != null) {
                statusListener.onStatusChanged(url, newStatus);
            }
        }
    };

    public void setStatusListener(StatusListener statusListener) {
        this.statusListener = statusListener;
    }

    /**
     * Plain download: no overwrite, no autoplay, no autoplay intent.
     */
    public boolean download(String url) {
        return downloadItem(url, false, false, null);
    }

    /**
     * A URL that is already pending returns true without counting again. Otherwise the count goes
     * up first, and each exit either keeps it for a started download, which the completion
     * receivers count down, or undoes it through stopForegroundNotification. Returns false for a
     * null map, an empty URL or when offline.
     */
    public boolean downloadItem(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(url)) {
            return true;
        }
        startForegroundNotification(
                getNotificationBuilder()
                        .setContentText("")
                        .build());
        if (cache != null && url != null && url.length() > 0) {
            // A cached entry whose file is gone falls through to a new download. overwrite only
            // decides whether this check is skipped.
            if (!overwrite && cache.isCached(url)) {
                String cachePath = cache.getPath(url);
                if (new File(cachePath).exists()) {
                    cache.setStatus(url, CacheItem.Status.READY);
                    broadcastAlreadyInCache(url, cachePath);
                    stopForegroundNotification();
                    return true;
                }
            }
            // When NetworkChecker.isOnline() reports false, the request ends at the
            // stopForegroundNotification below and returns false.
            if (NetworkChecker.isOnline()) {
                cache.setStatus(url, CacheItem.Status.QUEUED);
                File cacheDir = new File(cache.getDirectory());
                // This makes sure the directory exists before the downloader writes; the result is
                // not checked.
                cacheDir.mkdirs();
                // The new path is stored in the map first, so TO_PATH is read back from the map.
                String path = cache.createFilePath(url);
                cache.setPath(url, path);
                Intent downloaderIntent = new Intent(this, FileDownloader.class);
                downloaderIntent.putExtra("com.quatelin.offline.extra.FROM_URI", url);
                downloaderIntent.putExtra("com.quatelin.offline.extra.TO_PATH", cache.getPath(url));
                downloaderIntent.putExtra("com.quatelin.offline.extra.ACCEPT_HEADER", "audio/*");
                downloaderIntent.putExtra("com.quatelin.offline.extra.AUTOPLAY", autoplay);
                // Lets the receivers tell, through thisCache, whether the result belongs to the
                // file that is current when it arrives.
                downloaderIntent.putExtra("com.quatelin.offline.extra.AUDIO_CACHE_FILENAME", currentFileName);
                downloaderIntent.putExtra(
                        "com.quatelin.offline.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloaderIntent.putExtra(
                            "com.quatelin.offline.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The downloader is always sent false here, whatever overwrite was.
                downloaderIntent.putExtra("com.quatelin.offline.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                // Lists text/html as an unacceptable MIME type for the downloader.
                unacceptableMimeTypes.add("text/html");
                downloaderIntent.putStringArrayListExtra(
                        "com.quatelin.offline.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableMimeTypes);
                startService(downloaderIntent);
                // The URL is added after the downloader starts; the later DOWNLOADING broadcast
                // adds it again without effect.
                addPendingUrl(url);
                return true;
            }
        }
        stopForegroundNotification();
        return false;
    }

    /**
     * Returns true for any cached URL, even when the path is empty or the deletion is still
     * running. The callback updates the map that was current at call time, captured as audioCache,
     * even if the current file changes meanwhile.
     */
    public boolean deleteItem(final String url) {
        if (cache != null && url != null && url.length() > 0) {
            if (cache.isCached(url)) {
                final AudioCacheMap audioCache = cache;
                final String path = cache.getPath(url);
                if (path != null && path.length() > 0) {
                    if (new File(path).exists()) {
                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onDeleted(boolean success) {
                                if (success) {
                                    audioCache.setPersisted(url, false);
                                    audioCache.setStatus(url, CacheItem.Status.READY);
                                    broadcastDeleted(url, path);
                                }
                                else {
                                    broadcastErrorMessage(url,
                                            getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(path);
                    }
                    else {
                        // The file is already gone, so the entry is reset at once, without a
                        // DELETED broadcast.
                        cache.setPersisted(url, false);
                        cache.setStatus(url, CacheItem.Status.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * These getters return empty defaults once onDestroy has set cache to null.
     */
    public String getCacheDirectory() {
        String cacheDir = "";
        if (cache != null) {
            cacheDir = cache.getDirectory();
        }
        return cacheDir;
    }

    public CacheItem getItem(String url) {
        CacheItem item;
        if (cache != null) {
            item = cache.getItem(url);
        }
        else {
            // CacheItem.empty() stands in when there is no map.
            item = CacheItem.empty();
        }
        return item;
    }

    public boolean hasItem(String url) {
        boolean hasItem = false;
        if (cache != null) {
            hasItem = cache.hasEntry(url);
        }
        return hasItem;
    }

    public boolean isItemCached(String url) {
        boolean isCached = false;
        if (cache != null) {
            isCached = cache.isCached(url);
        }
        return isCached;
    }

    public String getItemPath(String url) {
        String path = "";
        if (cache != null) {
            path = cache.getPath(url);
        }
        return path;
    }

    public String getItemName(String url) {
        String name = "";
        if (cache != null) {
            name = cache.getName(url);
        }
        return name;
    }

    /**
     * These setters do nothing without a map. Status changes through them reach
     * cacheStatusListener like any other.
     */
    public void setItemStatus(String url, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(url, status);
        }
    }

    public void setItemSize(String url, int cacheSize) {
        if (cache != null) {
            cache.setSize(url, cacheSize);
        }
    }

    public void setItemSizeAndStatus(String url, int cacheSize, CacheItem.Status status) {
        if (cache != null) {
            cache.setSizeAndStatus(url, cacheSize, status);
        }
    }

    public void setItemPersisted(String url, boolean persisted) {
        if (cache != null) {
            cache.setPersisted(url, persisted);
        }
    }

    /**
     * For a name not yet in caches, an empty map is registered under it and a load is started; the
     * loader receiver later swaps in the loaded map. For a known name, that map takes over the
     * listeners and, if mergeCache is set, takes in the entries of the map being left.
     * currentFileName changes last in both cases.
     */
    void setCurrentFile(String newCurrentFile, boolean mergeCache) {
        AudioCacheMap newCurrentCache = AudioCacheService.getCache(newCurrentFile);
        if (newCurrentCache == null) {
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            cache.statusListener = cacheStatusListener;
            putCache(newCurrentFile, cache);
            loadCache(newCurrentFile);
        }
        else {
            newCurrentCache.deleteListener = deleteListener;
            newCurrentCache.statusListener = cacheStatusListener;
            if (mergeCache && cache != null && newCurrentCache != cache) {
                newCurrentCache.mergeFrom(cache);
            }
            cache = newCurrentCache;
        }
        currentFileName = newCurrentFile;
    }

    /**
     * Example: an update at 200 and the last confirmed save started at 150 give true; a save
     * started at 250 gives false.
     */
    private boolean hasUnsavedChanges() {
        return lastUpdateTime > lastSaveTime;
    }

    /**
     * Called when activeDownloads reaches zero and from onDestroy; it does nothing when there are
     * no unsaved changes.
     */
    private void saveCurrent() {
        if (hasUnsavedChanges()) {
            startSaving(currentFileName, cache);
        }
    }

    void saveCache(String fileName) {
        startSaving(fileName, cache);
    }

    /**
     * A load of the name already running is ignored. loadingFileName is set before the loader
     * starts so that its results for this name are accepted.
     */
    void loadCache(String fileName) {
        if (fileName != null && fileName.length() > 0
                && !fileName.equals(loadingFileName)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.quatelin.offline.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(loaderIntent);
            if (fileName.equals(pendingLoadName)) {
                pendingLoadName = "";
            }
        }
    }

    /**
     * False for a null URL and whenever nothing is pending.
     */
    boolean isPending(String url) {
        return pendingUrls != null && url != null && pendingUrls.contains(url);
    }

    void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.quatelin.offline.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quatelin.offline.extra.FROM_URI", fromUri);
        intent.putExtra("com.quatelin.offline.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.quatelin.offline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quatelin.offline.extra.FROM_URI", fromUri);
        intent.putExtra("com.quatelin.offline.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.quatelin.offline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quatelin.offline.extra.FROM_URI", fromUri);
        intent.putExtra("com.quatelin.offline.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.quatelin.offline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quatelin.offline.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastStatusChange(String url, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.quatelin.offline.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status goes out as its enum name, with the URL under FILE.
        intent.putExtra("com.quatelin.offline.extra.STATUS", status.name());
        intent.putExtra("com.quatelin.offline.extra.FILE", url);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastAlreadyInCache(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.quatelin.offline.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quatelin.offline.extra.FROM_URI", fromUri);
        intent.putExtra("com.quatelin.offline.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }
}
