/*
 * AudioService is a static, process-wide registry of playlists keyed by id; the concurrent map
 * lets any thread register or unregister.
 */
package com.calsavo.mohdevesp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The player's registry of playlists by id, kept current by the playlist manager.
 */
public class AudioService {
    private static final Map<String, Playlist> playlists = new ConcurrentHashMap<String, Playlist>();

    public static void registerPlaylist(Playlist playlist) {
        // A playlist whose id is already present replaces the previous one. A null id throws,
        // because ConcurrentHashMap refuses null keys.
        playlists.put(playlist.id, playlist);
    }

    /**
     * Removes the playlist only while it is the one registered under its id.
     */
    public static void unregisterPlaylist(Playlist playlist) {
        playlists.remove(playlist.id, playlist);
    }
}
