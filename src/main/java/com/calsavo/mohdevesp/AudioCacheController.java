/*
 * The client-facing side of the audio cache: one callback that AudioCacheMap calls whenever an
 * item's state changes.
 */
package com.calsavo.mohdevesp;

/**
 * The audio download cache as its clients see it.
 */
public interface AudioCacheController {
    /**
     * Told of each change of an item's state.
     */
    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.CacheState newState);
    }
}
