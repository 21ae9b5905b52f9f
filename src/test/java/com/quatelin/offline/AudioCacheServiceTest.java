/*
 * Tests AudioCacheService through its bound API and its start commands. It covers item setters and
 * getters, the status listener and the STATUS_CHANGE broadcast, deletion of cached files, and
 * eviction once the cache passes its default size. The cacheFile helper makes a real, empty file
 * for a URL and marks the item persisted and DOWNLOADED, so deletes and evictions have a file to
 * remove. Host.idle runs the queued work before each check.
 */
package com.quatelin.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private AudioCacheService service;

    @Before
    public void setUp() {
        Host.reset();
        service = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() {
        Host.reset();
    }

    @SuppressWarnings("unchecked")
    private AudioCacheApi bind() {
        return ((ServiceBinder<AudioCacheApi>) service.onBind(new Intent(Host.app(), AudioCacheService.class)))
                .getService();
    }

    /**
     * A cached URL whose file exists.
     */
    private File cacheFile(String url) throws IOException {
        // The parent directories are made first, because the path from createFilePath may point
        // into directories that do not exist yet. The path is set before the item is marked
        // persisted and DOWNLOADED, so the item counts as cached with a file behind it.
        File file = new File(service.cache.createFilePath(url));
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        service.cache.setPath(url, file.getPath());
        service.setItemPersisted(url, true);
        service.setItemStatus(url, CacheItem.Status.DOWNLOADED);
        return file;
    }

    @Test
    public void boundClientSetsAndReadsItemsAndHearsEachStatusChange() {
        List<Intent> broadcasts = Host.record("com.quatelin.offline.AudioCache.broadcast.STATUS_CHANGE");
        final List<String> heard = new ArrayList<>();
        AudioCacheApi api = bind();
        // Only status changes reach the listener. The size and persisted-flag calls below add
        // nothing to what is heard, so exactly two entries are expected.
        api.setStatusListener(new StatusListener() {
            @Override
            public void onStatusChanged(String url, CacheItem.Status newStatus) {
                heard.add(url + " " + newStatus);
            }
        });

        api.setItemSizeAndStatus("http://host/a.mp3", 300, CacheItem.Status.DOWNLOADED);
        api.setItemPersisted("http://host/a.mp3", true);
        api.setItemStatus("http://host/b.mp3", CacheItem.Status.QUEUED);
        api.setItemSize("http://host/b.mp3", 20);
        Host.idle();

        assertEquals(300, api.getItem("http://host/a.mp3").size);
        assertEquals(CacheItem.Status.QUEUED, api.getItem("http://host/b.mp3").status);
        assertTrue(api.hasItem("http://host/b.mp3"));
        assertFalse(api.hasItem("http://host/c.mp3"));
        assertTrue(api.isItemCached("http://host/a.mp3"));
        assertFalse(api.isItemCached("http://host/b.mp3"));
        // Item "a" has a status and size but no path, so its path reads as empty; an unknown URL's
        // name is empty too.
        assertEquals("", api.getItemPath("http://host/a.mp3"));
        assertEquals("", api.getItemName("http://host/c.mp3"));
        assertEquals(Arrays.asList("http://host/a.mp3 DOWNLOADED", "http://host/b.mp3 QUEUED"), heard);
        // Each of the two status changes also goes out as a STATUS_CHANGE broadcast, with the URL
        // in FILE and the status name in STATUS.
        assertEquals(2, broadcasts.size());
        assertEquals("QUEUED", broadcasts.get(1).getStringExtra("com.quatelin.offline.extra.STATUS"));
        assertEquals("http://host/b.mp3", broadcasts.get(1).getStringExtra("com.quatelin.offline.extra.FILE"));
    }

    @Test
    public void deleteRemovesTheFileAndResetsTheItem() throws IOException {
        List<Intent> deleted = Host.record("com.quatelin.offline.AudioCache.broadcast.DELETED");
        File file = cacheFile("http://host/a.mp3");
        // The item's name comes out as "a.mp3", the last segment of the file path.
        assertEquals("a.mp3", service.getItemName("http://host/a.mp3"));

        // DELETE removes the file, then broadcasts DELETED with the URL in FROM_URI and the file's
        // path in TO_PATH. The item stays known but goes back to READY and stops being cached.
        service.onStartCommand(new Intent("com.quatelin.offline.AudioCache.action.DELETE")
                .putExtra("com.quatelin.offline.extra.FROM_URI", "http://host/a.mp3"), 0, 1);
        Host.idle();

        assertFalse(file.exists());
        assertEquals(1, deleted.size());
        assertEquals("http://host/a.mp3", deleted.get(0).getStringExtra("com.quatelin.offline.extra.FROM_URI"));
        assertEquals(file.getPath(), deleted.get(0).getStringExtra("com.quatelin.offline.extra.TO_PATH"));
        assertFalse(service.isItemCached("http://host/a.mp3"));
        assertEquals(CacheItem.Status.READY, service.getItem("http://host/a.mp3").status);

        // A delete that ends after the service is destroyed still reports.
        File other = cacheFile("http://host/b.mp3");
        // The delete is only queued when onDestroy runs; after idling, the file is still gone and
        // a second DELETED arrives.
        service.deleteItem("http://host/b.mp3");
        service.onDestroy();
        Host.idle();
        assertFalse(other.exists());
        assertEquals(2, deleted.size());
    }

    @Test
    public void deleteOfAnUnknownOrEmptyUrlChangesNothing() throws IOException {
        File file = cacheFile("http://host/a.mp3");

        // deleteItem returns false for a URL with no entry and for an empty one. It does not
        // create an entry, and the existing cached file is left alone.
        assertFalse(service.deleteItem("http://host/other.mp3"));
        assertFalse(service.deleteItem(""));
        assertFalse(service.hasItem("http://host/other.mp3"));
        Host.idle();
        assertTrue(file.exists());
        assertTrue(service.isItemCached("http://host/a.mp3"));
    }

    @Test
    public void theLeastRecentlyUsedItemIsDroppedPastTheSizeAndItsFileDeleted() throws IOException {
        List<Intent> deleted = Host.record("com.quatelin.offline.AudioCache.broadcast.DELETED");
        File file = cacheFile("http://host/first.mp3");

        // Adding getDefaultCacheSize new items on top of "first" puts the cache one over its size,
        // and "first" is the least recently used, so it is the only one dropped. Its file is
        // deleted and reported once, while "0.mp3" stays.
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++) {
            service.setItemStatus("http://host/" + i + ".mp3", CacheItem.Status.QUEUED);
        }
        Host.idle();

        assertFalse(service.hasItem("http://host/first.mp3"));
        assertTrue(service.hasItem("http://host/0.mp3"));
        assertFalse(file.exists());
        assertEquals(1, deleted.size());
        assertEquals(file.getPath(), deleted.get(0).getStringExtra("com.quatelin.offline.extra.TO_PATH"));
    }
}
