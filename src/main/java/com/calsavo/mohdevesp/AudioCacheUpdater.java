/*
 * The updater applies one finished download to a named cache file, working on the IntentService
 * worker thread under a foreground notification. It prefers the map already registered with
 * AudioCacheService, so in-memory clients and its status listener see the change. Otherwise it
 * reads the file with AudioCacheLoader.read, changes it, and writes it back with
 * AudioCacheSaver.write without registering it. The same broadcast intent is built up as it goes,
 * and only its action changes on failure.
 */
package com.calsavo.mohdevesp;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.calsavo.mohdevesp.CacheItem.CacheState;

import java.io.IOException;

/**
 * Writes a download that finished after the current cache file changed into its own cache file:
 * the map registered under AUDIO_CACHE_FILENAME, or else read from that file, gets item KEY at
 * PATH, kept and DOWNLOADED, and is written back. Then SAVED is broadcast with KEY, PATH and the
 * autoplay extras, or ERROR with KEY.
 */
public class AudioCacheUpdater extends IntentService {
    /**
     * This differs from AudioCacheSaver's 1, so each service posts under its own notification id.
     */
    static final int NOTIFICATION_ID = 2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        startForeground(NOTIFICATION_ID, AudioCacheSaver.workNotification(this));
        String cacheFileName = intent.getStringExtra("com.calsavo.mohdevesp.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.calsavo.mohdevesp.extra.KEY");
        String path = intent.getStringExtra("com.calsavo.mohdevesp.extra.PATH");
        Intent broadcastIntent = new Intent("com.calsavo.mohdevesp.AudioCacheUpdater.broadcast.SAVED");
        try {
            // A registered map is changed in place, so its status listener is told of DOWNLOADED.
            AudioCacheMap map = AudioCacheService.getCache(cacheFileName);
            if (map == null) {
                // A missing file throws FileNotFoundException, which is an IOException, so it ends
                // in ERROR.
                map = AudioCacheLoader.read(this, cacheFileName);
            }
            // Path and keep are set before the state, so a listener woken by DOWNLOADED finds the
            // item already cached. keep also protects the item from later eviction.
            map.setPath(key, path);
            map.setKeep(key, true);
            map.setState(key, CacheState.DOWNLOADED);
            AudioCacheSaver.write(this, cacheFileName, map);
            // Only the success broadcast carries PATH and the autoplay extras; KEY is added below
            // for both outcomes.
            broadcastIntent.putExtra("com.calsavo.mohdevesp.extra.PATH", path);
            broadcastIntent.putExtra("com.calsavo.mohdevesp.extra.AUTOPLAY",
                    intent.getBooleanExtra("com.calsavo.mohdevesp.extra.AUTOPLAY", false));
            broadcastIntent.putExtra("com.calsavo.mohdevesp.extra.AUTOPLAY_INTENT",
                    intent.<PendingIntent>getParcelableExtra("com.calsavo.mohdevesp.extra.AUTOPLAY_INTENT"));
        } catch (IOException e) {
            e.printStackTrace();
            // setAction replaces SAVED. The intent has no extras yet at this point, because they
            // are added only after a successful write.
            broadcastIntent.setAction("com.calsavo.mohdevesp.AudioCacheUpdater.broadcast.ERROR");
        }
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.calsavo.mohdevesp.extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
        stopForeground(true);
    }
}
