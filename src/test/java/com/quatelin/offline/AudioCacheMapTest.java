/*
 * Tests AudioCacheMap on its own, with no service. It covers when the status listener fires, how a
 * persisted entry differs from one with a status only, how mergeFrom combines two maps, and
 * eviction of the least recently used entry once the map grows past its size. During eviction, a
 * persisted entry's file is deleted and reported through the callback passed to the constructor.
 */
package com.quatelin.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    /**
     * Marked as both Before and After, so the shared state is reset on both sides of every test.
     */
    @Before
    @After
    public void reset() {
        Host.reset();
    }

    @Test
    public void onlyAPersistedEntryIsCachedAndOnlyAChangeIsHeard() {
        final List<String> heard = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(8, null);
        map.statusListener = (url, newStatus) -> heard.add(url + " " + newStatus);

        // Setting the same status twice is heard once. Setting "b" to READY is not heard at all,
        // since READY is also what a URL without an entry reports (see "missing" below).
        map.setStatus("a", CacheItem.Status.DOWNLOADED);
        map.setStatus("a", CacheItem.Status.DOWNLOADED);
        map.setStatus("b", CacheItem.Status.READY);
        map.setPersisted("c", true);

        // "a" is DOWNLOADED but not persisted, so it is not cached; "c" has only the persisted
        // flag and is cached. Cached follows the persisted flag, not the status.
        assertFalse(map.isCached("a"));
        assertTrue(map.isCached("c"));
        assertFalse(map.isCached("missing"));
        assertFalse(map.hasEntry("missing"));
        assertEquals(CacheItem.Status.READY, map.getItem("missing").status);
        assertEquals(Collections.singletonList("a DOWNLOADED"), heard);
    }

    @Test
    public void mergeFromReplacesEntriesOfTheSameUrlAndKeepsTheRest() {
        AudioCacheMap map = new AudioCacheMap(8, null);
        map.setStatus("a", CacheItem.Status.QUEUED);
        map.setStatus("b", CacheItem.Status.QUEUED);
        AudioCacheMap other = new AudioCacheMap(8, null);
        other.setSizeAndStatus("b", 5, CacheItem.Status.DOWNLOADED);
        other.setStatus("c", CacheItem.Status.ERROR);

        // "b" from the other map replaces this map's "b" wholesale (QUEUED becomes DOWNLOADED with
        // size 5). "a" is kept and "c" is added.
        map.mergeFrom(other);

        assertEquals(CacheItem.Status.QUEUED, map.getItem("a").status);
        assertEquals(CacheItem.Status.DOWNLOADED, map.getItem("b").status);
        assertEquals(5, map.getItem("b").size);
        assertEquals(CacheItem.Status.ERROR, map.getItem("c").status);
    }

    @Test
    public void pastItsSizeTheLeastRecentlyUsedEntryGoesAndAPersistedOneLosesItsFile() throws IOException {
        final List<String> reports = new ArrayList<>();
        // Capacity 2; the callback records each eviction as "url path deleted".
        AudioCacheMap map = new AudioCacheMap(2,
                (fromUri, path, deleted) -> reports.add(fromUri + " " + path + " " + deleted));
        File file = File.createTempFile("track", ".mp3");
        map.setPath("a", file.getPath());
        map.setPersisted("a", true);
        map.setStatus("b", CacheItem.Status.QUEUED);
        // Reading "a" makes it more recently used than "b", so "b" is now the eldest entry.
        map.getItem("a");

        // A third entry exceeds capacity 2, and "b" goes. It was never persisted, so nothing is
        // reported.
        map.setStatus("c", CacheItem.Status.QUEUED);
        // Idle before asserting, since the deletion and its report are checked only after queued
        // work has run.
        Host.idle();
        assertFalse(map.hasEntry("b"));
        assertTrue(reports.isEmpty());

        // Now "a" is the eldest. It is persisted, so its file is deleted and reported with deleted
        // = true.
        map.setStatus("d", CacheItem.Status.QUEUED);
        Host.idle();
        assertFalse(map.hasEntry("a"));
        assertFalse(file.exists());
        assertEquals(Arrays.asList("a " + file.getPath() + " true"), reports);
    }
}
