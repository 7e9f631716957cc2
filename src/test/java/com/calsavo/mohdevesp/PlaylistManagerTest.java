/*
 * Exercises the playlist manager by handing intents straight to onHandleIntent, then checks its
 * broadcasts, the status it stores in shared preferences, the files it writes and its static last
 * playlist. setUp builds a one-track playlist with PlaylistExpander and installs it with
 * setLastPlaylist, so SAVE and EXPAND have something to work on. handle runs each intent on the
 * test thread and then idles the main looper, so the local broadcasts it sent are in received
 * before the asserts.
 */
package com.calsavo.mohdevesp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/** The jobs of the playlist manager, through its intents and broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest extends ServiceTestSupport {
    /**
     * Action, broadcast and preference names share this prefix; the extras use a shorter one of
     * their own.
     */
    static final String PREFIX = "com.calsavo.mohdevesp.Audioplayer_1615416331_a1f2fd0d71.PlaylistManager.";
    static final String EXTRA = "com.calsavo.mohdevesp.PlaylistManager.extra.";

    Audioplayer_1615416331_a1f2fd0d71_PlaylistManager manager;

    @Before
    public void setUp() {
        listen(PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.ERROR", PREFIX + "broadcast.PLAYLIST_LOADED",
                PREFIX + "broadcast.PLAYLIST_NOT_LOADED", PREFIX + "broadcast.PLAYLIST_EXPANDED");
        // Built and created only; intents are fed to onHandleIntent directly rather than through
        // the service's worker thread.
        manager = Robolectric.buildIntentService(Audioplayer_1615416331_a1f2fd0d71_PlaylistManager.class).create().get();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("p1", "Morning");
        expander.author = "Ann";
        Audioplayer_1615416331_a1f2fd0d71_PlaylistManager.setLastPlaylist(
                expander.addTracks(new String[]{"a.mp3"}, new String[]{"A"}, new String[]{"first"}, new String[]{"audio"}).build());
    }

    void handle(Intent intent) {
        // Runs synchronously, so any files and the stored status are final when this returns.
        manager.onHandleIntent(intent);
        idle();
    }

    Intent action(String action) {
        return new Intent(PREFIX + "action." + action);
    }

    String status(String broadcast) {
        return last(PREFIX + "broadcast." + broadcast).getStringExtra(EXTRA + "STATUS");
    }

    PlaylistStatus storedStatus() {
        return Audioplayer_1615416331_a1f2fd0d71_PlaylistManager.getStatus(app);
    }

    @Test
    public void expandAddsTracksAndSaves() {
        // Framework string arrays serve as ready-made resource ids; files and descriptions come
        // from one array, titles and track types from another.
        handle(action("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", android.R.array.emailAddressTypes)
                .putExtra(EXTRA + "TITLES_RES_ID", android.R.array.postalAddressTypes)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", android.R.array.emailAddressTypes)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", android.R.array.postalAddressTypes)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true).putExtra(EXTRA + "FILENAME", "expanded.json"));
        assertEquals("p1", last(PREFIX + "broadcast.PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist expanded = Audioplayer_1615416331_a1f2fd0d71_PlaylistManager.getLastPlaylist();
        String[] files = app.getResources().getStringArray(android.R.array.emailAddressTypes);
        // The expanded playlist is expected to hold as many tracks as the files array has entries.
        assertEquals(files.length, expanded.tracks.size());
        assertEquals(files[1], expanded.tracks.get(1).file);
        assertEquals(app.getResources().getStringArray(android.R.array.postalAddressTypes)[1], expanded.tracks.get(1).title);
        assertEquals("Ann", expanded.author);
        // The expanded playlist must also be registered, as the same object, in AudioService's
        // static playlists map under its id, which is read by reflection.
        assertSame(expanded, ((Map<?, ?>) ReflectionHelpers.getStaticField(AudioService.class, "playlists")).get("p1"));
        assertEquals("expanded.json", last(PREFIX + "broadcast.PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(app.getFileStreamPath("expanded.json").exists());
    }

    @Test
    public void saveWritesTheLastPlaylist() {
        handle(action("SAVE").putExtra(EXTRA + "FILENAME", "saved.json"));
        assertTrue(app.getFileStreamPath("saved.json").exists());
        assertEquals(PlaylistStatus.SAVED, storedStatus());
        assertEquals("saved.json", last(PREFIX + "broadcast.PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));

        // SAVE without a FILENAME fails: it broadcasts ERROR with status ERROR_SAVING and stores
        // the same status.
        handle(action("SAVE"));
        assertEquals("ERROR_SAVING", status("ERROR"));
        assertEquals(PlaylistStatus.ERROR_SAVING, storedStatus());
    }

    @Test
    public void loadReadsASavedFileWhileFresh() throws Exception {
        handle(action("SAVE").putExtra(EXTRA + "FILENAME", "list.json"));
        // Clears the in-memory playlist so the load can only be satisfied from the file.
        Audioplayer_1615416331_a1f2fd0d71_PlaylistManager.setLastPlaylist(null);
        handle(Audioplayer_1615416331_a1f2fd0d71_PlaylistManager.createLoadIntent(app, "list.json"));
        assertEquals("p1", last(PREFIX + "broadcast.PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, storedStatus());
        Playlist loaded = Audioplayer_1615416331_a1f2fd0d71_PlaylistManager.getLastPlaylist();
        assertEquals("Morning", loaded.name);
        assertEquals("first", loaded.tracks.get(0).description);

        // Sleeping 5 ms makes the file older than the 1 ms MAX_AGE_MILLISECS below, so that load
        // reports STALE.
        Thread.sleep(5);
        handle(action("LOAD").putExtra(EXTRA + "FILENAME", "list.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertEquals("STALE", status("PLAYLIST_NOT_LOADED"));
        // A name with no file gives NOT_FOUND on PLAYLIST_NOT_LOADED, while an empty name is an
        // ERROR with ERROR_LOADING.
        handle(action("LOAD").putExtra(EXTRA + "FILENAME", "none.json"));
        assertEquals("NOT_FOUND", status("PLAYLIST_NOT_LOADED"));
        handle(action("LOAD").putExtra(EXTRA + "FILENAME", ""));
        assertEquals("ERROR_LOADING", status("ERROR"));
    }

    @Test
    public void cancelStopsTheNextLoad() {
        handle(action("SAVE").putExtra(EXTRA + "FILENAME", "list.json"));
        // CANCEL goes through onStartCommand, the path a client's startService takes, and the next
        // load handled still ends CANCELLED_LOADING.
        manager.onStartCommand(action("CANCEL"), 0, 1);
        handle(Audioplayer_1615416331_a1f2fd0d71_PlaylistManager.createLoadIntent(app, "list.json"));
        assertEquals("CANCELLED_LOADING", status("ERROR"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, storedStatus());
    }

    @Test
    public void statusHelpersFollowTheStoredStatus() {
        // With nothing stored yet the status reads as UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, storedStatus());
        // Each row pairs a stored status with the expected isLoading, isSaving and isExpanding:
        // EXPANDING counts as all three, SAVING only as saving, LOADING only as loading.
        String[][] cases = {{"EXPANDING", "true true true"}, {"SAVING", "false true false"}, {"LOADING", "true false false"}};
        for (String[] each : cases) {
            // The preferences file is the prefix without its trailing dot, and the status is a
            // string under the key STATUS.
            app.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), 0).edit().putString("STATUS", each[0]).commit();
            assertEquals(each[1], Audioplayer_1615416331_a1f2fd0d71_PlaylistManager.isLoading(app) + " "
                    + Audioplayer_1615416331_a1f2fd0d71_PlaylistManager.isSaving(app) + " "
                    + Audioplayer_1615416331_a1f2fd0d71_PlaylistManager.isExpanding(app));
        }
    }
}
