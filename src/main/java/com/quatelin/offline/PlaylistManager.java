/*
 * Loads, expands and saves the single current playlist held in a static field. Each outcome goes
 * out as a local broadcast, and each step is recorded as a PlaylistStatus. LOAD reads the file
 * through a FileStore and keeps it only if it is fresh enough. EXPAND rebuilds the current
 * playlist from four resource string arrays, replaces it, and can chain a save. SAVE writes the
 * current playlist. loader, expander and cancelled are shared with the main thread so CANCEL and
 * onDestroy can stop work in progress. setStatus runs before each broadcast, because error
 * broadcasts carry the status.
 */
package com.quatelin.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. CANCEL is handled
 * on the main thread in onStartCommand so it can reach work that is already running. The status is
 * stored in SharedPreferences so other components can read it through the static helpers without
 * binding.
 */
public class PlaylistManager extends IntentService {
    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the latest store either way: loadPlaylist puts a loading store here and savePlaylist a
     * saving one, so CANCEL and onDestroy act on whichever ran last.
     */
    private volatile Playlist.FileStore loader;
    /**
     * Set only by EXPAND, just before the arrays are read, and never cleared.
     */
    private volatile Playlist.Expander expander;
    /**
     * Set by CANCEL on the main thread and read on the worker thread. A new service instance
     * starts at false.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so the playlist is shared across service instances and outlives onDestroy for as
     * long as the process lives.
     */
    private static Playlist currentPlaylist;

    public PlaylistManager() {
        super("PlaylistManager");
    }

    /**
     * Every action and broadcast name used here starts with this prefix; the extra keys do not.
     */
    public static String getActionPrefix() {
        return "com.quatelin.offline.Audioplayer_1580095600_d48686d3df.PlaylistManager.";
    }

    /**
     * These helpers read the stored status, so any component with a Context can use them. They see
     * the last value written, even one written by an earlier service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The stored string must be a PlaylistStatus constant name, because valueOf throws for any
     * other value. A missing key reads as UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = contextWrapper.getSharedPreferences(
                "com.quatelin.offline.Audioplayer_1580095600_d48686d3df.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Returns the static field directly. It is null until a load, an expand or setCurrentPlaylist
     * sets it.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.quatelin.offline.Audioplayer_1580095600_d48686d3df.PlaylistManager.action.CANCEL".equals(action)) {
                // Once set, this stays true for this service instance, so later queued intents
                // also see it.
                cancelled = true;
                // loader may hold a save store. FileStore.save never reads its state, so for a
                // save this only relabels work that keeps running.
                if (loader != null) {
                    loader.state = Playlist.FileStore.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which stops the worker's looper. Intents still
                // queued behind the running one are not handled.
                stopSelf();
            }
        }
        // super queues the intent for onHandleIntent, CANCEL included, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish. Only a pending or running load is marked
        // cancelled.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.state == Playlist.FileStore.State.PENDING || loader.state == Playlist.FileStore.State.RUNNING)) {
            loader.state = Playlist.FileStore.State.CANCELLED;
        }
        if (expander != null
                && (expander.state == Playlist.Expander.State.PENDING || expander.state == Playlist.Expander.State.RUNNING)) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.quatelin.offline.Audioplayer_1580095600_d48686d3df.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the file name is checked, so a bad request briefly
                // reads as loading.
                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra("com.quatelin.offline.PlaylistManager.extra.FILENAME");
                // The default of 86400000 ms is 24 hours. An explicit 0 turns the age check off,
                // as createLoadIntent does.
                final long maxAgeMillis = intent.getLongExtra("com.quatelin.offline.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                // A null name also leaves FILENAME out of the ERROR broadcast.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    final Playlist playlist = loadPlaylist(fileName, maxAgeMillis);

                    // Cancellation wins even if a playlist was loaded. The result is dropped and
                    // currentPlaylist is left unchanged.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else {
                        // An unreadable file (ERROR_LOADING) also ends up here, so it reaches
                        // receivers as PLAYLIST_NOT_LOADED rather than as ERROR.
                        if (playlist == null) {
                            // A STALE or NOT_FOUND result lands here, and the STATUS extra tells
                            // receivers which one it was.
                            final Intent playlistNotLoadedIntent = new Intent();
                            playlistNotLoadedIntent.setAction("com.quatelin.offline.Audioplayer_1580095600_d48686d3df.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            playlistNotLoadedIntent.putExtra("com.quatelin.offline.PlaylistManager.extra.STATUS", status.name());
                            playlistNotLoadedIntent.putExtra("com.quatelin.offline.PlaylistManager.extra.FILENAME", fileName);
                            broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                        } else {
                            final Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction("com.quatelin.offline.Audioplayer_1580095600_d48686d3df.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast, so a receiver that
                            // calls getCurrentPlaylist already sees the new playlist.
                            currentPlaylist = playlist;
                            playlistLoadedIntent.putExtra("com.quatelin.offline.PlaylistManager.extra.FILENAME", fileName);
                            // The id is null when the file had none.
                            playlistLoadedIntent.putExtra("com.quatelin.offline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(playlistLoadedIntent);
                        }
                    }
                }
            } else if ("com.quatelin.offline.Audioplayer_1580095600_d48686d3df.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Read once, so a setCurrentPlaylist during the expand does not change which
                // playlist is used.
                final Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String playlistId = playlist.id;

                    // All four ids must be supplied. The default 0 is not a valid resource id, so
                    // getStringArray would throw.
                    final int filesResId = intent.getIntExtra("com.quatelin.offline.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.quatelin.offline.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.quatelin.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.quatelin.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    final String fileName = intent.getStringExtra("com.quatelin.offline.PlaylistManager.extra.FILENAME");
                    // A null file name passes this check, but savePlaylist then rejects it with
                    // ERROR_SAVING. Only an empty name disables the save.
                    final boolean saveAfterExpanding = !"".equals(fileName) &&
                            intent.getBooleanExtra("com.quatelin.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    Playlist expandedPlaylist = null;
                    // cancelled is checked only once, before the expander exists; a CANCEL after
                    // this point reaches the expander instead.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        final Resources resources = getResources();

                        if (resources != null) {
                            // Assigned before the arrays are read, so a CANCEL from here on
                            // reaches this expander.
                            expander = new Playlist.Expander(playlist.id, playlist.title);
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // Only the id, title and settings carry over. The current playlist's
                            // tracks are not copied, so the expanded playlist holds just the
                            // resource tracks.
                            expander.options = playlist.options;
                            expander.flags = playlist.flags;
                            expander.mode = playlist.mode;
                            expander.extras = playlist.extras;
                            // build returns null when the four arrays differ in length, and that
                            // ends below as ERROR_EXPANDING.
                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }

                    // An expander cancelled during addTracks/build ends as CANCELLED_EXPANDING,
                    // even though build may have returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (expandedPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    // EXPANDED is stored before the hook is called and the broadcast is sent.
                    setStatus(PlaylistStatus.EXPANDED);

                    // currentPlaylist is replaced only below.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    final Intent playlistExpandedIntent = new Intent();
                    playlistExpandedIntent.setAction("com.quatelin.offline.Audioplayer_1580095600_d48686d3df.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // As with LOAD, the field is set before the broadcast goes out.
                    currentPlaylist = expandedPlaylist;
                    playlistExpandedIntent.putExtra("com.quatelin.offline.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                    broadcastManager.sendBroadcast(playlistExpandedIntent);

                    if (saveAfterExpanding) {
                        // The save runs after PLAYLIST_EXPANDED is sent. It moves the status on to
                        // SAVING, then to SAVED or ERROR_SAVING, with its own broadcast.
                        savePlaylist(expandedPlaylist, fileName);
                    }
                }
            } else if ("com.quatelin.offline.Audioplayer_1580095600_d48686d3df.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again or ERROR_SAVING; setting it here marks the
                // request as soon as it starts.
                setStatus(PlaylistStatus.SAVING);

                final String fileName = intent.getStringExtra("com.quatelin.offline.PlaylistManager.extra.FILENAME");
                // With no current playlist this ends as ERROR_SAVING.
                savePlaylist(currentPlaylist, fileName);
            } else if ("com.quatelin.offline.Audioplayer_1580095600_d48686d3df.PlaylistManager.action.CANCEL".equals(action)) {
                // NOP
            }
        }
    }

    static Intent createLoadIntent(Context context, String fileName) {
        // The intent names PlaylistManager explicitly, so it is delivered only to this service.
        final Intent intent = new Intent("com.quatelin.offline.Audioplayer_1580095600_d48686d3df.PlaylistManager.action.LOAD",
                null, context, PlaylistManager.class);
        intent.putExtra("com.quatelin.offline.PlaylistManager.extra.FILENAME", fileName);
        // Any value of 0 or less skips the age check in loadPlaylist.
        intent.putExtra("com.quatelin.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); // unlimited age

        return intent;
    }

    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        // Each load puts a new store in the field, so a CANCEL from here on reaches this load. A
        // CANCEL before this point is seen only through cancelled.
        loader = new Playlist.FileStore();

        Playlist playlist = null;
        try {
            // The time is taken before the read, so a slow load does not add to the measured
            // age.
            final long now = System.currentTimeMillis();
            loader.load(this, fileName);

            // A cancelled load returns normally in the CANCELLED state, which is tested here; a
            // failed load throws instead.
            if (!loader.isCancelled() && loader.state != Playlist.FileStore.State.FAILED) {
                final long age = now - loader.timestamp;
                // A timestamp in the future (negative age) also counts as stale. For example,
                // with the 24 h limit, a file saved 25 h ago gives age 90000000 > 86400000, so
                // the result is STALE and no playlist is returned.
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // FRESH covers both an age within the limit and an age check that is turned
                    // off.
                    playlist = new Playlist(loader, this);
                    setStatus(PlaylistStatus.FRESH);

                    // Only a fresh load reaches AudioService; stale and missing files do not.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        } catch (FileNotFoundException e) {
            // Caught before IOException, its superclass, so a missing file counts as NOT_FOUND
            // rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        // Null for STALE, NOT_FOUND and ERROR_LOADING, and for a load cancelled during the read.
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // With no playlist or an empty or null name, no file is touched.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            // Stored again because EXPAND calls this after setting EXPANDED.
            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field, so CANCEL and onDestroy now act on this save store.
            loader = new Playlist.FileStore(playlist);

            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);

                // SAVED is stored before PLAYLIST_SAVED goes out.
                broadcastPlaylistSaved(fileName);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);

                broadcastError(fileName, null);
            }
        }
    }

    /**
     * Every status change is also written through to SharedPreferences, so readStatus in other
     * components sees it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String fileName) {
        final Intent playlistSavedIntent = new Intent();
        playlistSavedIntent.setAction("com.quatelin.offline.Audioplayer_1580095600_d48686d3df.PlaylistManager.broadcast.PLAYLIST_SAVED");
        playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSavedIntent.putExtra("com.quatelin.offline.PlaylistManager.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(playlistSavedIntent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(
                "com.quatelin.offline.Audioplayer_1580095600_d48686d3df.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so the new status is stored before the following
                // broadcast goes out.
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status so receivers can tell which failure or cancellation caused the
     * error.
     */
    private void broadcastError(String fileName, String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction("com.quatelin.offline.Audioplayer_1580095600_d48686d3df.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.quatelin.offline.PlaylistManager.extra.STATUS", status.name());
        // FILENAME and PLAYLIST_ID are left out when null, so receivers must treat both as
        // optional.
        if (fileName != null) {
            errorIntent.putExtra("com.quatelin.offline.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.quatelin.offline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        // Changes no status, sends no broadcast and does not tell AudioService.
        currentPlaylist = playlist;
    }
}
