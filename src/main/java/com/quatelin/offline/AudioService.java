/*
 * Holds, in one static field, the latest playlist that PlaylistManager loaded or expanded; both
 * hooks make the same assignment.
 */
package com.quatelin.offline;

/**
 * Stand-in for the player's service, which is not part of this code: only the two hooks that the
 * playlist manager calls. Each keeps the given playlist as the one that the player plays; nothing
 * is played.
 */
public class AudioService {

    /**
     * Volatile, because PlaylistManager's worker thread writes it.
     */
    static volatile Playlist playlist;

    public static void onPlaylistLoaded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    public static void onPlaylistExpanded(Playlist playlist) {
        AudioService.playlist = playlist;
    }
}
