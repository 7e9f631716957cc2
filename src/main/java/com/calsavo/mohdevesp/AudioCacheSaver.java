/*
 * The saver turns a registered in-memory map into the app's private file on the IntentService
 * worker thread. AudioCacheUpdater reuses both its static write and its workNotification. Each
 * request runs as a foreground service from before the map lookup until after the broadcast. The
 * outcome is always reported by local broadcast with the file name, so the requester can match it.
 */
package com.calsavo.mohdevesp;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under the FILENAME extra to the app's file of that name, then
 * broadcasts SAVED, or ERROR when no map is registered or the write fails.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * This differs from AudioCacheUpdater's id 2, so the two services never post under the same
     * notification id.
     */
    static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification shown while a cache file is written, on AudioCacheService's channel.
     */
    static Notification workNotification(Context context) {
        // The notification is ongoing, so it can't be swiped away while the work runs; it carries
        // an icon only, with no title or text.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOngoing(true)
                .build();
    }

    /**
     * Writes the map to the app's file of that name, replacing it.
     */
    static void write(Context context, String cacheFileName, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE truncates any existing file of that name before writeTo runs.
        try (OutputStream out = context.openFileOutput(cacheFileName, MODE_PRIVATE)) {
            map.writeTo(out);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        // The foreground starts before anything else and stops only after the broadcast, so it
        // covers the whole write.
        startForeground(NOTIFICATION_ID, workNotification(this));
        String cacheFileName = intent.getStringExtra("com.calsavo.mohdevesp.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(cacheFileName);
        // The action starts as ERROR, so the case with no registered map needs no branch of its
        // own.
        String action = "com.calsavo.mohdevesp.AudioCacheSaver.broadcast.ERROR";
        if (map != null) {
            try {
                write(this, cacheFileName, map);
                action = "com.calsavo.mohdevesp.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.calsavo.mohdevesp.extra.FILENAME", cacheFileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
        // true also removes the notification.
        stopForeground(true);
    }
}
