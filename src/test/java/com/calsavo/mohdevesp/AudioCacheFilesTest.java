/*
 * Drives AudioCacheService through its start commands, its binder and the broadcasts it listens
 * for, and checks which helper services it starts and what they write to the cache files. Commands
 * go to onStartCommand, and the AudioCacheSaver, AudioCacheLoader and updater services that the
 * commands start wait in Robolectric's queue until runNextService or runStartedServices runs them.
 * Files are written with AudioCacheSaver.write and read back with AudioCacheLoader.read, so each
 * test can lay out the disk and then inspect it. Replies come back as local broadcasts and are
 * collected in received.
 */
package com.calsavo.mohdevesp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.calsavo.mohdevesp.CacheItem.CacheState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** The cache-file jobs of AudioCacheService, through the saver, loader and updater it starts. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheFilesTest extends ServiceTestSupport {
    static final String BROADCAST = "com.calsavo.mohdevesp.AudioCache.broadcast.";
    static final String EXTRA = "com.calsavo.mohdevesp.extra.";
    static final String URI = "http://127.0.0.1/a.mp3";

    AudioCacheService service;

    @Before
    public void setUp() {
        // All the service's reply broadcasts plus the loader's FILE_NOT_FOUND are recorded, so
        // last() can find any of them.
        listen(BROADCAST + "STATUS_CHANGE", BROADCAST + "SAVED", BROADCAST + "LOADED", BROADCAST + "ERROR",
                BROADCAST + "DOWNLOADED", "com.calsavo.mohdevesp.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        service = createCacheService();
    }

    void command(String action, String fileName) {
        // Builds the action from the AudioCache action prefix; a null fileName still puts the
        // extra in, and the LOAD_CACHE test expects this to mean the current file.
        service.onStartCommand(new Intent("com.calsavo.mohdevesp.AudioCache.action." + action)
                .putExtra(EXTRA + "FILENAME", fileName), 0, 1);
    }

    /** Writes a cache file with one downloaded item, as an earlier save would have. */
    void writeCacheFile(String fileName, String uri) throws Exception {
        // A null eviction listener is enough here because a ten-item map holding one item never
        // evicts.
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setPath(uri, "/music/" + fileName + ".mp3");
        // Keep is set as well as the path, because an item is only cached when it has both.
        map.setKeep(uri, true);
        AudioCacheSaver.write(app, fileName, map);
    }

    @Test
    public void boundClientChangesAndReadsItems() {
        // The binder the service hands out must give back this same instance, so the calls below
        // act on the service under test.
        AudioCacheService bound = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
        assertSame(service, bound);
        StringBuilder told = new StringBuilder();
        bound.setStatusListener((uri, state) -> told.append(state).append(' '));
        bound.setItemState(URI, CacheState.QUEUED);
        bound.setItemSizeAndState(URI, 42, CacheState.DOWNLOADED);
        bound.setItemSize(URI, 43);
        bound.setItemKeep(URI, true);
        assertTrue(bound.hasItem(URI));
        // Keep is true but no path was ever set, so the item exists without being cached, and
        // getCachedFilePath below gives "" rather than null.
        assertFalse(bound.isItemCached(URI));
        assertEquals(43, bound.getItem(URI).size);
        assertEquals(URI, bound.getItemKey(URI));
        assertEquals("", bound.getCachedFilePath(URI));
        assertTrue(bound.getCacheDirectory().length() > 0);
        // Status broadcasts go out through LocalBroadcastManager and are only delivered once the
        // main looper runs.
        idle();
        Intent change = last(BROADCAST + "STATUS_CHANGE");
        assertEquals("DOWNLOADED", change.getStringExtra(EXTRA + "STATUS"));
        assertEquals(URI, change.getStringExtra(EXTRA + "FILE"));
        // Four setters ran but only two broadcasts arrived: setItemSize and setItemKeep leave the
        // state as it was, and the listener likewise saw QUEUED and then DOWNLOADED once each.
        assertEquals(2, received.size());
        assertEquals("QUEUED DOWNLOADED ", told.toString());
    }

    @Test
    public void saveCacheWritesItemsOnceUntilChanged() throws Exception {
        service.setItemState(URI, CacheState.QUEUED);
        command("SAVE_CACHE", "saved.cache");
        // Runs the AudioCacheSaver that SAVE_CACHE started; the file only exists after this.
        runStartedServices();
        assertEquals("saved.cache", last(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(AudioCacheLoader.read(app, "saved.cache").contains(URI));

        // ONLY_IF_CHANGED with nothing changed since the save above must start no saver, which the
        // null from the started-service queue confirms.
        service.onStartCommand(new Intent("com.calsavo.mohdevesp.AudioCache.action.SAVE_CACHE")
                .putExtra(EXTRA + "FILENAME", "saved.cache").putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 2);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void loadOfAFileBeingSavedWaitsForTheSave() throws Exception {
        command("SAVE_CACHE", "busy.cache");
        command("LOAD_CACHE", "busy.cache");
        // The load asked for while the save of the same file is pending is held back, so only the
        // saver is queued at first.
        assertEquals(1, shadowOf(app).getAllStartedServices().size());
        assertEquals(AudioCacheSaver.class.getName(), runNextService().getComponent().getClassName());
        // The loader is started only once the saver has run, so the load reads what was just
        // written.
        assertEquals(AudioCacheLoader.class.getName(), runNextService().getComponent().getClassName());
    }

    @Test
    public void loadCacheAdoptsTheChosenFile() throws Exception {
        writeCacheFile("chosen.cache", URI);
        service.setCurrentFile("chosen.cache", false);
        // A null file name makes LOAD_CACHE load the file given to setCurrentFile.
        command("LOAD_CACHE", null);
        runStartedServices();
        assertEquals("chosen.cache", last(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isItemCached(URI));
        assertEquals("/music/chosen.cache.mp3", service.getCachedFilePath(URI));

        service.setCurrentFile("missing.cache", false);
        // Switching to a file that was never written ends in an ERROR broadcast once the started
        // services run, with no explicit LOAD_CACHE.
        runStartedServices();
        assertNotNull(last(BROADCAST + "ERROR"));

        writeCacheFile("other.cache", URI);
        command("LOAD_CACHE", "other.cache");
        runStartedServices();
        assertEquals("other.cache", last(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals("/music/other.cache.mp3", service.getCachedFilePath(URI));
        // Loading the file that is already loaded still starts a loader; repeats are not skipped.
        command("LOAD_CACHE", "other.cache");
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void mergeAndDeleteTakesInAnotherFile() throws Exception {
        service.setCurrentFile("current.cache", false);
        // Runs whatever switching the current file started, so the merge below meets an idle
        // service.
        runStartedServices();
        service.setItemKeep(URI, true);
        writeCacheFile("other.cache", "http://127.0.0.1/b.mp3");
        // MERGE_AND_DELETE folds the other file's items into the live cache and then removes that
        // file.
        Intent merge = new Intent(app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "other.cache")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true);
        app.startService(merge);
        runStartedServices();
        assertEquals("other.cache", last(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        // The item kept before the merge is still there alongside the merged one: merging adds and
        // does not replace the whole map.
        assertTrue(service.hasItem(URI));
        assertTrue(service.isItemCached("http://127.0.0.1/b.mp3"));
        final File otherFile = app.getFileStreamPath("other.cache");
        // The file is deleted off the main thread, so this polls until it is gone.
        await(() -> !otherFile.exists());
        // The merge leaves a notfound_ flag for the deleted file in the service's preferences.
        assertTrue(app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_other.cache", false));

        app.startService(new Intent(app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "other.cache"));
        runStartedServices();
        // A later plain load of the deleted file is answered with the loader's FILE_NOT_FOUND
        // broadcast.
        assertNotNull(last("com.calsavo.mohdevesp.AudioCacheLoader.broadcast.FILE_NOT_FOUND"));
    }

    @Test
    public void downloadForAnotherFileIsWrittenByTheUpdater() throws Exception {
        service.setCurrentFile("now.cache", false);
        runStartedServices();
        writeCacheFile("before.cache", "http://127.0.0.1/b.mp3");
        // Fakes a finished download whose AUDIO_CACHE_FILENAME names a file other than the current
        // one.
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent("com.calsavo.mohdevesp.FileDownloader.broadcast.DOWNLOADED")
                        .putExtra(EXTRA + "FROM_URI", URI).putExtra(EXTRA + "TO_PATH", "/music/a.mp3")
                        .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "before.cache"));
        idle();
        // idle hands the broadcast to the service; runStartedServices then runs the updater it
        // starts for that file.
        runStartedServices();
        assertEquals("/music/a.mp3", last(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        AudioCacheMap written = AudioCacheLoader.read(app, "before.cache");
        assertTrue(written.isCached(URI));
        assertEquals(CacheState.DOWNLOADED, written.getItem(URI).state);
        // The download went only into before.cache; the live map for now.cache never sees the
        // item.
        assertFalse(service.hasItem(URI));
    }

    @Test
    public void destroyWithUnsavedChangesSavesTheCurrentFile() throws Exception {
        service.setCurrentFile("unsaved.cache", false);
        runStartedServices();
        service.setItemState(URI, CacheState.QUEUED);
        // Destroying through the controller runs onDestroy, which must start a saver because the
        // QUEUED change was never saved.
        cacheService.destroy();
        // The saver is still only queued after onDestroy, so it is run here before the file is
        // read.
        Intent save = runNextService();
        assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());
        assertTrue(AudioCacheLoader.read(app, "unsaved.cache").contains(URI));
    }
}
