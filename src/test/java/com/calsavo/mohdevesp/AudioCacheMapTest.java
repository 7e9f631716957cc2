/*
 * Checks AudioCacheMap on its own, with no service: status reporting, least-recently-used eviction
 * with file deletion, the cached rule, merging, path generation and a write and read round trip
 * through byte streams. The eviction and status listeners both append to one events list, so each
 * test can assert the exact order of what the map reported.
 */
package com.calsavo.mohdevesp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.calsavo.mohdevesp.CacheItem.CacheState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The rules of AudioCacheMap. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    /**
     * Shared by both listeners of a map from newMap, so eviction and state events interleave in
     * the order they happened.
     */
    final List<String> events = new ArrayList<String>();

    AudioCacheMap newMap(int maxItems) {
        // The eviction listener is given the item's uri, its path and whether deleting the file
        // worked.
        AudioCacheMap map = new AudioCacheMap(maxItems, (uri, path, ok) -> events.add("deleted " + uri + " " + ok));
        // statusListener is a field set directly, not a constructor argument.
        map.statusListener = (uri, state) -> events.add(uri + " " + state);
        return map;
    }

    @Test
    public void stateChangeIsReportedOncePerChange() {
        AudioCacheMap map = newMap(10);
        map.setState("a", CacheState.QUEUED);
        map.setState("a", CacheState.QUEUED);
        map.setSizeAndState("a", 5, CacheState.DOWNLOADED);
        map.setKeep("a", true);
        assertEquals(List.of("a QUEUED", "a DOWNLOADED"), events);
    }

    @Test
    public void evictionDropsLeastRecentlyUsedUnkeptItemWithItsFile() throws Exception {
        // With room for two: adding new makes three items, so old, the least recently used unkept
        // item, is dropped and its real temporary file deleted, reported as "deleted old true".
        AudioCacheMap map = newMap(2);
        File file = File.createTempFile("old", ".mp3");
        map.setPath("old", file.getPath());
        map.setKeep("kept", true);
        map.setPath("new", "");
        assertFalse(map.contains("old"));
        assertFalse(file.exists());
        assertEquals(List.of("deleted old true"), events);
        // Now kept, new and another: new is the only unkept item, so it goes while kept stays.
        map.setKeep("another", true);
        assertTrue(map.contains("kept"));
        assertFalse(map.contains("new"));
        // All three are kept, so nothing can be evicted and the map holds more than maxItems.
        map.setKeep("third", true);
        assertTrue(map.contains("kept") && map.contains("another") && map.contains("third"));
    }

    @Test
    public void onlyAKeptItemWithAPathIsCached() {
        AudioCacheMap map = newMap(10);
        map.setPath("a", "/music/a.mp3");
        assertFalse(map.isCached("a"));
        map.setKeep("a", true);
        assertTrue(map.isCached("a"));
        assertEquals("a", map.getKey("/music/a.mp3"));
        // Unknown keys give "" for the path and an empty item rather than null.
        assertEquals("", map.getPath("b"));
        assertEquals("", map.getItem("b").uri);
    }

    @Test
    public void mergeFromReplacesItemsUnderTheSameKey() {
        AudioCacheMap map = newMap(10);
        map.setPath("a", "/old.mp3");
        map.setPath("b", "/b.mp3");
        AudioCacheMap other = newMap(10);
        other.setPath("a", "/new.mp3");
        other.setKeep("a", true);
        map.mergeFrom(other);
        assertTrue(map.isCached("a"));
        assertEquals("/new.mp3", map.getPath("a"));
        assertEquals("/b.mp3", map.getPath("b"));
    }

    @Test
    public void generatePathDoesNotReuseAFile() throws Exception {
        AudioCacheMap map = newMap(10);
        // The query string is dropped and the last path segment becomes the file name inside the
        // map's directory.
        String first = map.generatePath("http://host/music/song.mp3?x=1");
        assertEquals(new File(map.getDirectory(), "song.mp3").getPath(), first);
        new File(map.getDirectory()).mkdirs();
        assertTrue(new File(first).createNewFile());
        // Once song.mp3 exists on disk, the same name yields a different path instead of
        // overwriting it.
        assertNotEquals(first, map.generatePath("http://host/music/song.mp3"));
    }

    @Test
    public void writtenMapReadsBack() throws Exception {
        AudioCacheMap map = newMap(10);
        map.setPath("a", "/a.mp3");
        map.setSizeAndState("a", 7, CacheState.DOWNLOADED);
        map.setKeep("a", true);
        map.setState("b", CacheState.ERROR);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        map.writeTo(out);
        // Reading into a fresh map checks that path, size, keep and state all survive writeTo; b,
        // which has only a state, survives too.
        AudioCacheMap read = new AudioCacheMap(10, null);
        read.readFrom(new ByteArrayInputStream(out.toByteArray()));
        CacheItem a = read.getItem("a");
        assertEquals("/a.mp3", a.path);
        assertEquals(7, a.size);
        assertTrue(a.keep);
        assertEquals(CacheState.DOWNLOADED, a.state);
        assertEquals(CacheState.ERROR, read.getItem("b").state);
    }
}
