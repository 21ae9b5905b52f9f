/*
 * Exercises PlaylistManager's SAVE, LOAD, EXPAND and CANCEL actions by calling onHandleIntent on
 * one service instance. Each test then checks the broadcasts sent, the current playlist,
 * AudioService.playlist and the status stored in shared preferences. Because the same instance
 * handles every intent, a CANCEL sent through onStartCommand stays in effect for the intents
 * handled after it. setUp clears the current playlist and AudioService.playlist; both are static
 * and would otherwise carry over between tests.
 */
package com.quatelin.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Action and broadcast names are this prefix plus "action." or "broadcast." and the name, as
     * intent and setUp build them.
     */
    private static final String PREFIX = "com.quatelin.offline.Audioplayer_1580095600_d48686d3df.PlaylistManager.";
    /**
     * Intent extras, both those sent and those read back, are named with this prefix.
     */
    private static final String EXTRA = "com.quatelin.offline.PlaylistManager.extra.";
    private PlaylistManager manager;
    private List<Intent> broadcasts;

    @Before
    public void setUp() {
        Host.reset();
        PlaylistManager.setCurrentPlaylist(null);
        AudioService.playlist = null;
        manager = Robolectric.buildService(PlaylistManager.class).create().get();
        broadcasts = Host.record(PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.PLAYLIST_LOADED",
                PREFIX + "broadcast.PLAYLIST_NOT_LOADED", PREFIX + "broadcast.PLAYLIST_EXPANDED",
                PREFIX + "broadcast.ERROR");
    }

    @After
    public void tearDown() {
        Host.reset();
    }

    /**
     * Builds one fully populated playlist with a single track, so a save and load round trip can
     * compare every field.
     */
    private static Playlist playlist() {
        Playlist.Expander expander = new Playlist.Expander("p1", "Morning mix");
        expander.options = "shuffle";
        expander.flags = 3;
        expander.mode = 2;
        expander.extras = "{\"volume\":5}";
        return expander.addTracks(new String[] {"a.mp3"}, new String[] {"A"}, new String[] {"First"},
                new String[] {"audio/mpeg"}).build();
    }

    private static Intent intent(String action, String fileName) {
        // A null fileName still puts the extra, holding null.
        return new Intent(PREFIX + "action." + action).putExtra(EXTRA + "FILENAME", fileName);
    }

    private void handle(Intent intent) {
        Host.handle(manager, intent);
    }

    /**
     * The last broadcast's action and STATUS extra.
     */
    private String last() {
        Intent intent = broadcasts.get(broadcasts.size() - 1);
        // A broadcast without a STATUS extra gives "null", as in "PLAYLIST_SAVED null".
        return Host.actions(Arrays.asList(intent)).get(0) + " " + intent.getStringExtra(EXTRA + "STATUS");
    }

    private PlaylistStatus status() {
        return PlaylistManager.readStatus(Host.app());
    }

    @Test
    public void saveWritesTheCurrentPlaylistWhenThereIsOneAndAName() {
        // Saving fails with ERROR_SAVING when there is no current playlist, and again with an
        // empty name; only the third broadcast, index 2, is the save that succeeds.
        handle(intent("SAVE", "p.json"));
        assertEquals("ERROR ERROR_SAVING", last());
        PlaylistManager.setCurrentPlaylist(playlist());
        handle(intent("SAVE", ""));
        assertEquals("ERROR ERROR_SAVING", last());

        handle(intent("SAVE", "p.json"));

        assertEquals("PLAYLIST_SAVED null", last());
        assertEquals("p.json", broadcasts.get(2).getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, status());
        assertTrue(Host.app().getFileStreamPath("p.json").exists());
    }

    @Test
    public void loadOfASavedFileMakesItTheCurrentPlaylist() {
        PlaylistManager.setCurrentPlaylist(playlist());
        handle(intent("SAVE", "p.json"));
        // Clearing the current playlist shows that what follows comes from the file and not from
        // memory.
        PlaylistManager.setCurrentPlaylist(null);

        handle(PlaylistManager.createLoadIntent(Host.app(), "p.json"));

        assertEquals("PLAYLIST_LOADED null", last());
        // Index 0 is the save's broadcast, so index 1 is the load's, and it carries the loaded
        // playlist's id.
        assertEquals("p1", broadcasts.get(1).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = PlaylistManager.getCurrentPlaylist();
        assertEquals(Arrays.asList("p1", "Morning mix", "shuffle", 3, 2, "{\"volume\":5}"),
                Arrays.asList(loaded.id, loaded.title, loaded.options, loaded.flags, loaded.mode, loaded.extras));
        Playlist.Track track = loaded.tracks.get(0);
        assertEquals(Arrays.asList("a.mp3", "A", "First", "audio/mpeg"),
                Arrays.asList(track.file, track.title, track.description, track.type));
        assertEquals(PlaylistStatus.FRESH, status());
        // Loading hands the same Playlist object to AudioService.
        assertSame(loaded, AudioService.playlist);
    }

    @Test
    public void loadOfAStaleMissingBrokenOrUnnamedFileLoadsNothing() throws Exception {
        PlaylistManager.setCurrentPlaylist(playlist());
        handle(intent("SAVE", "p.json"));
        // Sleeping 20 ms makes the file older than the 10 ms MAX_AGE_MILLISECS given next, so the
        // load reports STALE.
        Thread.sleep(20);
        handle(intent("LOAD", "p.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        assertEquals("PLAYLIST_NOT_LOADED STALE", last());
        handle(intent("LOAD", "missing.json"));
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", last());
        FileOutputStream out = new FileOutputStream(Host.app().getFileStreamPath("broken.json"));
        out.write("not a playlist".getBytes());
        out.close();
        handle(intent("LOAD", "broken.json"));
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", last());
        // A missing name gives an ERROR broadcast, while a file that can't be used gives
        // PLAYLIST_NOT_LOADED; none of the failing cases sets AudioService.playlist.
        handle(intent("LOAD", ""));
        assertEquals("ERROR ERROR_LOADING", last());
        assertNull(AudioService.playlist);
    }

    @Test
    public void expandGivesTheCurrentPlaylistTheArraysTracksAndSavesIt() {
        // With no current playlist and a null file name, expanding fails with ERROR_EXPANDING,
        // which is the first broadcast asserted below.
        handle(intent("EXPAND", null));
        assertEquals("ERROR ERROR_EXPANDING", last());
        PlaylistManager.setCurrentPlaylist(playlist());

        handle(intent("EXPAND", "e.json")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));

        // With SAVE_AFTER_EXPANDING, the expand broadcasts PLAYLIST_EXPANDED and then saves under
        // the given name, e.json.
        assertEquals(Arrays.asList("ERROR", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), Host.actions(broadcasts));
        Playlist expanded = PlaylistManager.getCurrentPlaylist();
        // The id, title and options carry over from the current playlist, while the tracks now
        // number two.
        assertEquals(Arrays.asList("p1", "Morning mix", "shuffle"), Arrays.asList(expanded.id, expanded.title, expanded.options));
        assertEquals(2, expanded.tracks.size());
        assertEquals("Evening", expanded.tracks.get(1).title);
        assertSame(expanded, AudioService.playlist);
        assertTrue(Host.app().getFileStreamPath("e.json").exists());
    }

    @Test
    public void cancelStopsTheLoadAndTheExpandQueuedBehindIt() {
        PlaylistManager.setCurrentPlaylist(playlist());
        // CANCEL goes through onStartCommand rather than onHandleIntent, so it takes effect on
        // this instance before any work is handled, and it holds for both intents handled after
        // it.
        manager.onStartCommand(intent("CANCEL", null), 0, 1);

        handle(intent("LOAD", "p.json"));
        assertEquals("ERROR CANCELLED_LOADING", last());
        handle(intent("EXPAND", null));
        assertEquals("ERROR CANCELLED_EXPANDING", last());
        // There are only two broadcasts, the cancelled load and the cancelled expand.
        assertEquals(2, broadcasts.size());
        // The stored status is the one from the last cancelled action.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
    }

    @Test
    public void theStatusHelpersReadTheStoredStatus() {
        // With nothing stored, the status reads UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, status());
        for (PlaylistStatus stored : Arrays.asList(PlaylistStatus.LOADING, PlaylistStatus.EXPANDING, PlaylistStatus.SAVING)) {
            // Writes the status, as the enum name under the key STATUS, straight into the
            // preference file that readStatus reads.
            Host.app().getSharedPreferences("com.quatelin.offline.Audioplayer_1580095600_d48686d3df.PlaylistManager",
                    Context.MODE_PRIVATE).edit().putString("STATUS", stored.name()).commit();
            assertEquals(stored, status());
            // LOADING and EXPANDING count as loading or expanding, only EXPANDING counts as
            // expanding, and EXPANDING and SAVING count as saving or expanding.
            assertEquals(stored != PlaylistStatus.SAVING, PlaylistManager.isLoadingOrExpanding(Host.app()));
            assertEquals(stored == PlaylistStatus.EXPANDING, PlaylistManager.isExpanding(Host.app()));
            assertEquals(stored != PlaylistStatus.LOADING, PlaylistManager.isSavingOrExpanding(Host.app()));
        }
        // The loop leaves SAVING stored, so isExpanding is false.
        assertFalse(PlaylistManager.isExpanding(Host.app()));
    }
}
