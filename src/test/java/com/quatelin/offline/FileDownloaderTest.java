/*
 * Drives AudioCacheService against Host's local HTTP server and checks downloads, notifications,
 * broadcasts and status callbacks. Requests enter through onStartCommand or download, and these
 * queue service starts. Host.runNextStartedService then runs each start on a fresh service
 * instance and delivers its local broadcasts, so each test steps the queue by hand. Host.reset
 * runs both before and after each test, so static state and receivers from one test don't leak
 * into the next.
 */
package com.quatelin.offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private AudioCacheService service;
    private List<Intent> broadcasts;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        server = Host.startServer();
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        // The returned list fills with the local broadcasts in delivery order, as Host delivers
        // them.
        broadcasts = Host.record("com.quatelin.offline.AudioCache.broadcast.DOWNLOADING",
                "com.quatelin.offline.AudioCache.broadcast.DOWNLOADED",
                "com.quatelin.offline.AudioCache.broadcast.ALREADY_IN_CACHE",
                "com.quatelin.offline.AudioCache.broadcast.ERROR");
    }

    @After
    public void tearDown() {
        server.stop(0);
        Host.reset();
    }

    /**
     * Reads the download notification posted under R.id.audio_download_notification; the tests
     * expect null once it has been removed.
     */
    private Notification notification() {
        NotificationManager manager = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(R.id.audio_download_notification);
    }

    @Test
    public void twoDownloadsArriveInTheCacheWithProgressAndAutoplay() throws Exception {
        final List<String> statuses = new ArrayList<>();
        service.setStatusListener((url, newStatus) -> statuses.add(newStatus.name()));
        String one = Host.url(server, "/one.mp3");
        String two = Host.url(server, "/two.mp3");
        // The autoplay PendingIntent is a broadcast with action "play", so when it fires it shows
        // up among the shadow application's broadcast intents.
        PendingIntent autoplay = PendingIntent.getBroadcast(Host.app(), 0, new Intent("play"),
                PendingIntent.FLAG_IMMUTABLE);

        service.onStartCommand(new Intent("com.quatelin.offline.AudioCache.action.DOWNLOAD")
                .putExtra("com.quatelin.offline.extra.FROM_URI", one)
                .putExtra("com.quatelin.offline.extra.AUTOPLAY", true)
                .putExtra("com.quatelin.offline.extra.AUTOPLAY_INTENT", autoplay), 0, 1);
        // Both requests are queued before either one runs, which is why both QUEUED statuses come
        // first.
        assertTrue(service.download(two));
        Host.runNextStartedService();

        Notification progress = notification();
        // After the first run the notification still names one.mp3, and its progress equals the
        // full body length (36000 bytes for "/one.mp3").
        assertEquals("one.mp3", progress.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(Host.audio("/one.mp3").length, progress.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals("play", shadowOf(Host.app()).getBroadcastIntents().get(0).getAction());
        Host.runNextStartedService();

        // After the second and last queued download, the notification is gone.
        assertNull(notification());
        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED", "DOWNLOADING", "DOWNLOADED"), Host.actions(broadcasts));
        assertEquals(Arrays.asList("QUEUED", "QUEUED", "DOWNLOADING", "DOWNLOADED", "DOWNLOADING", "DOWNLOADED"), statuses);
        for (String url : Arrays.asList(one, two)) {
            assertTrue(service.isItemCached(url));
            // The substring from the last slash, such as "/one.mp3", is the path the server built
            // the body from, so the cached file must match it byte for byte.
            assertArrayEquals(Host.audio(url.substring(url.lastIndexOf('/'))),
                    Files.readAllBytes(new File(service.getItemPath(url)).toPath()));
        }
    }

    @Test
    public void aCachedUrlWithItsFileIsNotFetchedAgain() throws Exception {
        String url = Host.url(server, "/one.mp3");
        service.download(url);
        Host.runNextStartedService();

        // A cached URL whose file exists still returns true, but no service is started; the
        // ALREADY_IN_CACHE broadcast arrives only once the looper idles.
        assertTrue(service.download(url));
        Host.idle();

        assertNull(shadowOf(Host.app()).getNextStartedService());
        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE"), Host.actions(broadcasts));
        assertNull(notification());
    }

    @Test
    public void anHtmlPageOrAMissingFileEndsInErrorWithNoFileLeft() throws Exception {
        // "/page.mp3" answers 200 with text/html and "/missing.mp3" answers 404. Both must leave
        // status ERROR, no file, and an ERROR broadcast whose FILE extra contains the path.
        for (String path : Arrays.asList("/page.mp3", "/missing.mp3")) {
            String url = Host.url(server, path);
            service.download(url);
            Host.runNextStartedService();

            assertEquals(CacheItem.Status.ERROR, service.getItem(url).status);
            assertFalse(new File(service.getItemPath(url)).exists());
            Intent error = broadcasts.get(broadcasts.size() - 1);
            assertEquals("com.quatelin.offline.AudioCache.broadcast.ERROR", error.getAction());
            assertTrue(error.getStringExtra("com.quatelin.offline.extra.FILE").contains(path));
        }
    }

    @Test
    public void anEmptyUrlIsNotDownloaded() {
        // An empty URL returns false and queues nothing.
        assertFalse(service.download(""));
        assertNull(shadowOf(Host.app()).getNextStartedService());
    }
}
