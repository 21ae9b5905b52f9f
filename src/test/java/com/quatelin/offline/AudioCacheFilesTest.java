/*
 * Tests how AudioCacheService saves, loads and merges cache files by name. Each test sends an
 * action intent to the service, then steps the helper services it starts one at a time with
 * Host.runNextStartedService. Because each step runs one queued service, the order of those calls
 * fixes the order in which work finishes. Results are checked through the recorded AudioCache
 * broadcasts, the JSON files in the app's file directory and the service's current items. A local
 * HTTP server supplies the downloads.
 */
package com.quatelin.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheFilesTest {
    /**
     * One service instance per test; its current cache is what loads replace and what downloads
     * and saves act on.
     */
    private AudioCacheService service;
    /**
     * Filled with the AudioCache broadcasts sent during the test; Host.actions turns them into
     * their last word, such as "SAVED", for comparison.
     */
    private List<Intent> broadcasts;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // Reset runs before the server and service are created, so each test starts from the same
        // shared state, and again in tearDown.
        Host.reset();
        server = Host.startServer();
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        broadcasts = Host.record("com.quatelin.offline.AudioCache.broadcast.SAVED",
                "com.quatelin.offline.AudioCache.broadcast.LOADED",
                "com.quatelin.offline.AudioCache.broadcast.DOWNLOADED",
                "com.quatelin.offline.AudioCache.broadcast.ERROR");
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
        Host.reset();
    }

    /**
     * Calls onStartCommand directly rather than going through startService; the work it triggers
     * runs only when the test steps it with Host.runNextStartedService.
     */
    private void start(String action, String fileName) {
        service.onStartCommand(new Intent("com.quatelin.offline.AudioCache.action." + action)
                .putExtra("com.quatelin.offline.extra.FILENAME", fileName), 0, 1);
    }

    private static File file(String fileName) {
        // Resolves the name inside the app's private files directory, the same place the service
        // reads and writes cache files by name.
        return Host.app().getFileStreamPath(fileName);
    }

    /**
     * A saved cache file that no map is registered for.
     */
    private static void writeCacheFile(String fileName, String url) throws Exception {
        // Builds a standalone map of size 8 with no listener and writes it straight to disk, so a
        // load can only learn of it by reading the file.
        AudioCacheMap map = new AudioCacheMap(8, null);
        map.setPath(url, "/sdcard/audio/saved.mp3");
        map.setSizeAndStatus(url, 7, CacheItem.Status.DOWNLOADED);
        map.writeTo(file(fileName));
    }

    @Test
    public void saveCacheWritesTheEntriesAndOnlyIfChangedSkipsAnUnchangedCache() throws Exception {
        // Gives the current cache one entry of size 12, so the saved file has something to check.
        service.setItemSizeAndStatus("http://host/a.mp3", 12, CacheItem.Status.DOWNLOADED);

        start("SAVE_CACHE", "a.json");
        Thread.sleep(5);
        // A change while that save runs still counts as unsaved once it is confirmed.
        service.setItemStatus("http://host/b.mp3", CacheItem.Status.QUEUED);
        Host.runNextStartedService();

        assertEquals(Collections.singletonList("SAVED"), Host.actions(broadcasts));
        assertEquals(12, AudioCacheMap.readFrom(file("a.json")).getItem("http://host/a.mp3").size);
        // With ONLY_IF_CHANGED, the save goes ahead only when there are unsaved changes. The first
        // request starts a saver for "a.json" because b changed after the earlier save began. Once
        // that saver has run, the second request starts nothing.
        Intent onlyIfChanged = new Intent("com.quatelin.offline.AudioCache.action.SAVE_CACHE")
                .putExtra("com.quatelin.offline.extra.FILENAME", "a.json")
                .putExtra("com.quatelin.offline.extra.ONLY_IF_CHANGED", true);
        service.onStartCommand(onlyIfChanged, 0, 2);
        assertEquals("a.json", Host.runNextStartedService().getStringExtra("com.quatelin.offline.extra.FILENAME"));
        service.onStartCommand(onlyIfChanged, 0, 3);
        assertNull(shadowOf(Host.app()).getNextStartedService());
    }

    @Test
    public void saveOfAnUnregisteredNameEndsInError() throws Exception {
        // The standalone saver broadcasts under its own action prefix, so it needs its own
        // recorder; the AudioCache list would not see this error.
        List<Intent> saverBroadcasts = Host.record("com.quatelin.offline.AudioCacheSaver.broadcast.ERROR");

        // Starts the saver directly with a name that no map was registered under: it ends in one
        // ERROR and creates no file.
        Host.app().startService(new Intent(Host.app(), AudioCacheSaver.class)
                .putExtra("com.quatelin.offline.extra.FILENAME", "unregistered.json"));
        Host.runNextStartedService();

        assertEquals(1, saverBroadcasts.size());
        assertFalse(file("unregistered.json").exists());
    }

    @Test
    public void loadCacheMakesASavedFileTheCurrentCache() throws Exception {
        // The file holds one DOWNLOADED entry of size 7 whose path is "/sdcard/audio/saved.mp3".
        writeCacheFile("b.json", "http://host/b.mp3");

        start("LOAD_CACHE", "b.json");
        Host.runNextStartedService();

        assertEquals(Collections.singletonList("LOADED"), Host.actions(broadcasts));
        CacheItem item = service.getItem("http://host/b.mp3");
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        // The item's name comes out as the last path segment, "saved.mp3".
        assertEquals("saved.mp3", item.name);
        assertEquals(7, item.size);
    }

    @Test
    public void loadCacheOfAMissingOrUnreadableFileEndsInError() throws Exception {
        // Plain text rather than a map, so reading it fails; "missing.json" is never created. Both
        // loads must end in ERROR and neither may produce LOADED.
        FileOutputStream out = new FileOutputStream(file("broken.json"));
        out.write("not a cache".getBytes());
        out.close();

        start("LOAD_CACHE", "missing.json");
        Host.runNextStartedService();
        start("LOAD_CACHE", "broken.json");
        Host.runNextStartedService();

        assertEquals(Arrays.asList("ERROR", "ERROR"), Host.actions(broadcasts));
    }

    @Test
    public void afterLoadCacheTheLastDownloadSavesTheCurrentFile() throws Exception {
        writeCacheFile("c.json", "http://host/c.mp3");
        start("LOAD_CACHE", "c.json");
        Host.runNextStartedService();
        String url = Host.url(server, "/new.mp3");

        // The download of a URL not yet in the loaded cache runs as two steps: the first runs the
        // download and the second the save. The broadcasts then arrive as LOADED, DOWNLOADED,
        // SAVED. The saved c.json keeps its old entry and adds the new one.
        service.download(url);
        Host.runNextStartedService();
        Host.runNextStartedService();

        assertEquals(Arrays.asList("LOADED", "DOWNLOADED", "SAVED"), Host.actions(broadcasts));
        AudioCacheMap saved = AudioCacheMap.readFrom(file("c.json"));
        assertTrue(saved.isCached(url));
        assertTrue(saved.hasEntry("http://host/c.mp3"));
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThereByTheUpdater() throws Exception {
        // "x.json" does not exist, so this load ends in ERROR. The download started next is still
        // written to x.json, so a failed load still makes its name the target of later downloads.
        start("LOAD_CACHE", "x.json");
        Host.runNextStartedService();
        String url = Host.url(server, "/x.mp3");
        service.download(url);
        // Switching to "y.json" before the download ends makes the finished download belong to a
        // file that is no longer current.
        start("LOAD_CACHE", "y.json");

        // Steps: the downloader, then the y.json load (the second ERROR), then the updater.
        // DOWNLOADED is broadcast only after the updater runs, which is why it follows both
        // errors.
        Intent downloader = Host.runNextStartedService();
        Host.runNextStartedService();
        Intent updater = Host.runNextStartedService();

        assertEquals(FileDownloader.class.getName(), downloader.getComponent().getClassName());
        assertEquals(AudioCacheUpdater.class.getName(), updater.getComponent().getClassName());
        assertEquals(Arrays.asList("ERROR", "ERROR", "DOWNLOADED"), Host.actions(broadcasts));
        assertTrue(AudioCacheMap.readFrom(file("x.json")).isCached(url));
        // The URL lands in x.json but not in the service's current cache, which now belongs to
        // y.json.
        assertFalse(service.hasItem(url));
    }

    @Test
    public void mergeAndDeleteFoldsTheCurrentEntriesIntoAnotherFile() throws Exception {
        writeCacheFile("m.json", "http://host/m.mp3");
        service.setItemStatus("http://host/current.mp3", CacheItem.Status.DOWNLOADED);

        // With MERGE_AND_DELETE, the loader adds the file's entries to the current ones instead of
        // replacing them. It then deletes the file and removes its name from the registry read by
        // AudioCacheService.getCache.
        Host.app().startService(new Intent(Host.app(), AudioCacheLoader.class)
                .putExtra("com.quatelin.offline.extra.FILENAME", "m.json")
                .putExtra("com.quatelin.offline.extra.MERGE_AND_DELETE", true));
        Host.runNextStartedService();

        assertEquals(Collections.singletonList("LOADED"), Host.actions(broadcasts));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem("http://host/m.mp3").status);
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem("http://host/current.mp3").status);
        assertFalse(file("m.json").exists());
        assertNull(AudioCacheService.getCache("m.json"));
    }
}
