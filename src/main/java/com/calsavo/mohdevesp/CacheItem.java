/*
 * CacheItem is a mutable record with public fields that AudioCacheMap changes under its own lock.
 * Its defaults describe an item that has not been downloaded.
 */
package com.calsavo.mohdevesp;

/**
 * One entry of the audio cache, keyed by the uri it is downloaded from.
 */
public class CacheItem {
    public enum CacheState {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    /**
     * These default to empty strings rather than null, so the path.length() checks elsewhere need
     * no null test.
     */
    public String uri = "";
    public String path = "";
    public int size;
    public boolean keep;
    public CacheState state = CacheState.READY;

    /**
     * An item with no uri and no file, returned where there is no such item.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
