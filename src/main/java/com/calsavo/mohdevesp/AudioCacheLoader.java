/*
 * The loader runs on the IntentService worker thread, so reading a cache file never blocks whoever
 * started it. Its static read is also called directly by AudioCacheUpdater when no map is
 * registered. Each result goes to AudioCacheService in two steps. The map is handed over through
 * the static registerCache. The outcome follows as a local broadcast that carries the file name
 * back, so receivers can match it to their request.
 */
package com.calsavo.mohdevesp;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file named by the FILENAME extra into a new map, registers it with
 * AudioCacheService and broadcasts LOADED; FILE_NOT_FOUND when there is no such file or the name
 * is marked not found, ERROR when the file can't be read. MERGE_AND_DELETE is passed back as got.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Reads the app's cache file of that name into a new map.
     */
    static AudioCacheMap read(Context context, String cacheFileName) throws IOException {
        // The map gets the service's default size and no delete listener. If the file holds more
        // unkept items than that size, readFrom evicts the oldest and deletes their files without
        // any callback.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try (InputStream in = context.openFileInput(cacheFileName)) {
            map.readFrom(in);
        }
        return map;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String cacheFileName = intent.getStringExtra("com.calsavo.mohdevesp.extra.FILENAME");
        // This is read only to be echoed in the broadcast; the loader itself never merges or
        // deletes anything.
        boolean mergeAndDelete = intent.getBooleanExtra("com.calsavo.mohdevesp.extra.MERGE_AND_DELETE", false);
        String action;
        try {
            // A name flagged in the service's preferences is handled exactly like a missing file,
            // without touching storage.
            if (getSharedPreferences("AudioCacheService", MODE_PRIVATE).getBoolean("notfound_" + cacheFileName, false)) {
                throw new FileNotFoundException(cacheFileName);
            }
            AudioCacheService.registerCache(cacheFileName, read(this, cacheFileName));
            action = "com.calsavo.mohdevesp.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            action = "com.calsavo.mohdevesp.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            action = "com.calsavo.mohdevesp.AudioCacheLoader.broadcast.ERROR";
        }
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.calsavo.mohdevesp.extra.FILENAME", cacheFileName);
        broadcastIntent.putExtra("com.calsavo.mohdevesp.extra.MERGE_AND_DELETE", mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
