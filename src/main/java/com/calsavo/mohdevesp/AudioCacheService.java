/*
 * Runs as an Android service that keeps a map of audio items, starts helper services to download
 * files, load and save the map and update other saved maps, and turns their local broadcasts back
 * into item states and its own AudioCache broadcasts. Requests arrive either as intents through
 * onStartCommand or as direct calls from a bound client, and most end in download, deleteItem,
 * loadCache or saveCache. Every item state change passes through statusListener, which stamps
 * lastModifiedTime, while a successful save stamps lastSavedTime; comparing the two decides
 * whether saveIfModified starts a save. A static registry of maps by file name hands a map to the
 * loader, saver and updater without passing the map itself. activeDownloadCount keeps the
 * foreground notification up until every counted download has reported back.
 */
package com.calsavo.mohdevesp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.calsavo.mohdevesp.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Manages the audio download cache; clients may bind to it through a ServiceBinder.
 */
public class AudioCacheService extends Service implements AudioCacheController{

    /**
     * Set in onCreate; every receiver here is registered on it and every broadcast here is sent
     * through it, so the messages stay inside this app's process.
     */
    LocalBroadcastManager localBroadcaster;

    /**
     * Used to repost the progress notification under the same id that startForeground uses.
     */
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and then reused; download and the progress handler both
     * change its content text in place.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Raised once per download call that passes the pending check and lowered by
     * onDownloadFinished. Example: two new downloads take it from 0 to 2, the first finish brings
     * it to 1, and only the second brings it to 0, which ends the foreground state and may start a
     * save.
     */
    private int activeDownloadCount;

    /**
     * Static, so entries outlive a service instance within the process; created lazily by
     * registerCache, read by getCache, keyed by cache file name.
     */
    static private Map<String,AudioCacheMap> cacheMaps;
    // used to prevent double loading:
    private String pendingLoadFileName;

    // used to prevent double saving:
    private String pendingSaveFileName;

    /**
     * Name of the file whose map is in cache, empty until setCurrentFile runs. Downloads are
     * tagged with it, and downloader broadcasts carrying the same name are treated as this map's
     * own.
     */
    String currentFileName = "";

    /**
     * A load asked for while that same file was being saved; the saver receiver starts it once the
     * save ends in any way, and loadCache clears it when it starts the load.
     */
    private String queuedFileName = "";
    // modification and save times, used to detect unsaved changes
    private long lastModifiedTime;
    private long lastSavedTime;

    /**
     * URIs whose download this service started or saw begin; null rather than empty when nothing
     * is pending, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;


    /**
     * Each bind hands out a new binder wrapping this instance, so a client can call the public
     * methods directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
       return new ServiceBinder<AudioCacheService>(this);
    }
  
    /**
     * Returning true asks the system to call onRebind, rather than onBind, when clients bind again
     * after all have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }
    /**
     * Sets up the notification channel, makes sure a live map with this service's listener is in
     * cache, and registers the four receivers; the null checks keep a receiver from being
     * registered twice on the same instance.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification Channel is a feature of Android O
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            String id = "audio_cache";
            // The user-visible name of the channel.
            String name = getString(R.string.audio_manager_notification_channel);
            // Low importance with no lights, vibration, badge or lock-screen display keeps the
            // progress notification quiet; the id must match the one getNotificationBuilder uses.
            NotificationChannel channel = new NotificationChannel(id, name,
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);

        }

        // The field initializer has already built a map, so this only replaces a map that is null
        // or is AudioCacheMap.EMPTY.
        if (cache == null  || cache == AudioCacheMap.EMPTY)  {
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }

        // The map is built in a field initializer that runs before statusListener is assigned, so
        // the listener can only be attached here.
        cache.statusListener = statusListener;

        if (downloaderReceiver == null) {
            // Each filter lists the actions one helper service broadcasts; DEFAULT is added
            // because a filter must list every category an incoming intent carries.
            IntentFilter filter = new IntentFilter("com.calsavo.mohdevesp.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.calsavo.mohdevesp.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.calsavo.mohdevesp.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.calsavo.mohdevesp.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.calsavo.mohdevesp.FileDownloader.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                localBroadcaster.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.calsavo.mohdevesp.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.calsavo.mohdevesp.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.calsavo.mohdevesp.AudioCacheSaver.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                localBroadcaster.registerReceiver(saverReceiver, filter);
                // Starts with no save pending, so a SAVED broadcast arriving now matches nothing
                // until startSaving sets a name.
                pendingSaveFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.calsavo.mohdevesp.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.calsavo.mohdevesp.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.calsavo.mohdevesp.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.calsavo.mohdevesp.AudioCacheLoader.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                localBroadcaster.registerReceiver(loaderReceiver, filter);
                pendingLoadFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.calsavo.mohdevesp.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.calsavo.mohdevesp.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.calsavo.mohdevesp.AudioCacheUpdater.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {
                localBroadcaster.registerReceiver(updaterReceiver, filter);
            }
        }

    }

    /**
     * The receivers are removed first, so a saver started by saveIfModified below has no receiver
     * left here to report to, and pendingSaveFileName keeps that save's name.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            pendingLoadFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfModified();
        if (cache != null) {
            // Detaching the listeners stops a map that stays in the registry from calling back
            // into a destroyed service; setCurrentFile and mergeAndDelete restore them when the
            // map is picked up again.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        // When a save was started just above, startSaving registered the map under its name, so
        // the saver can still reach it after this field is cleared.
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }


    /**
     * Dispatches on the intent action; START and SET_ITEM only keep the service started.
     * START_NOT_STICKY means the system does not recreate the service with a null intent after
     * killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        if (action.equals("com.calsavo.mohdevesp.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.calsavo.mohdevesp.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty FILENAME falls back to currentFileName; if both are empty,
            // startSaving receives the empty or null name and ignores it.
            String fileName = intent.getStringExtra("com.calsavo.mohdevesp.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                //get the last cache used for this service:
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            // With ONLY_IF_CHANGED true, the save is skipped unless some state change came after
            // the last successful save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.calsavo.mohdevesp.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || isModified()) {
                saveCache(fileName);
            }
        } else if (action.equals("com.calsavo.mohdevesp.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.calsavo.mohdevesp.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                //get the last cache used for this service:
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            // Same fallback as for saving; loadCache ignores an empty name.
            loadCache(fileName);
        } else  if (action.equals("com.calsavo.mohdevesp.AudioCache.action.SET_ITEM") ){
            // nothing to do
        }
        else if (action.equals("com.calsavo.mohdevesp.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.calsavo.mohdevesp.extra.FROM_URI");
            boolean forced = intent.getBooleanExtra("com.calsavo.mohdevesp.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.calsavo.mohdevesp.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.calsavo.mohdevesp.extra.AUTOPLAY_INTENT");
            // Missing extras arrive as null or false; for a null URI download raises and then
            // lowers activeDownloadCount and returns false.
            download(fromUri, forced, autoplay, autoplayIntent);
        }
        else if (action.equals("com.calsavo.mohdevesp.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.calsavo.mohdevesp.extra.FROM_URI");
            // The result is not reported back; deleteItem does nothing without connectivity or
            // when the item is not cached.
            deleteItem(fromUri);
        }
        return START_NOT_STICKY;
    }

    /**
     * Each call counts one more active download and posts the same notification id as the
     * foreground notification, so repeated calls update one notification instead of adding more.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloadCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Asks AudioCacheUpdater to mark fromUri as downloaded to toPath inside the saved map named
     * cacheFileName; all three must be non-empty. The incoming extras are copied first and the
     * three explicit extras are then written over any same-named ones.
     */
    private void startUpdater(String cacheFileName, String fromUri, String toPath, Intent intent) {
        if (cacheFileName == null || cacheFileName.isEmpty() ||
                fromUri == null || fromUri.isEmpty() || toPath == null || toPath.isEmpty() ) {
            return;
        }
        Intent updaterIntent = new Intent("com.calsavo.mohdevesp.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
        if (intent != null) {
            updaterIntent.putExtras(intent.getExtras());
        }
        updaterIntent.putExtra("com.calsavo.mohdevesp.extra.AUDIO_CACHE_FILENAME", cacheFileName);
        updaterIntent.putExtra("com.calsavo.mohdevesp.extra.KEY", fromUri);
        updaterIntent.putExtra("com.calsavo.mohdevesp.extra.PATH", toPath);
        // Started as a foreground service, which on Android O and later obliges the updater to
        // call startForeground soon after it starts.
        ContextCompat.startForegroundService(this, updaterIntent);
    }

    /**
     * Stores cache under the name, or removes the entry when cache is null; a null or empty name
     * does nothing. ConcurrentHashMap lets other threads read entries while this one writes.
     */
    public static void registerCache(String cacheFileName, AudioCacheMap cache) {
        if (cacheFileName == null || cacheFileName.length() <= 0)  return;

        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
        }
        if (cacheMaps != null) {
            if (cache != null) {
                //overwrite if exists:
                cacheMaps.put(cacheFileName, cache);
            } else {
                //remove if exists:
                cacheMaps.remove(cacheFileName);
            }
        }
    }

    /**
     * Records a true flag in this app's private preferences under the prefixed name, e.g. "page1"
     * is stored as "notfound_page1"; apply writes it asynchronously. mergeAndDelete and the
     * loader's FILE_NOT_FOUND handler call it.
     */
    private static void markNotFound(Context context, String cacheFileName) {

        if (cacheFileName == null || cacheFileName.length() <= 0)  return;

        // overwrite if exists:
        SharedPreferences settings = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // make sure the key starts with "notfound_" so it is different from
                // valid cache page names:
                final String notFoundCachePrefix = "notfound_";
                editor.putBoolean(notFoundCachePrefix + cacheFileName, true);
                editor.apply();
            }
        }
    }

    private void startSaving(String cacheFileName, AudioCacheMap cache) {
        // just start a new cache saver but don't wait for a result...
        if (cacheFileName == null || cacheFileName.length() <= 0 || cache == null) return;
        // prevent double saving for the same file:
        if (cacheFileName.equals(pendingSaveFileName)) return;
        // Only the file name travels in the intent; the map itself reaches the saver through the
        // registry entry made just below.
        Intent i = new Intent(this, AudioCacheSaver.class);
        // first, register the cache since we'll be saving in background
        // and there's a chance that a different cache will be inserted to the current cache map:
        AudioCacheService.registerCache(cacheFileName, cache);
        i.putExtra("com.calsavo.mohdevesp.extra.FILENAME", cacheFileName);
        // Set before the saver starts, so a second call for the same name returns early and the
        // saver receiver accepts only results for this name; a later call for another name
        // replaces it, after which results for the first name are ignored.
        pendingSaveFileName = cacheFileName;
        ContextCompat.startForegroundService(this, i);
    }

    /**
     * Returns null for an empty name, before any map has been registered, or when the name is
     * unknown.
     */
    public static AudioCacheMap getCache(String cacheFileName) {
        if (cacheFileName != null && cacheFileName.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(cacheFileName);
        }

        return null;
    }

    /**
     * Handles a map loaded with MERGE_AND_DELETE: the loaded map takes in the current map through
     * mergeFrom, becomes the current map under currentFileName, and its own file and registry
     * entry are dropped. Returns false, changing nothing, when the name is empty, equals the
     * current file or has no registered map.
     */
    private boolean mergeAndDelete(String cacheFileName) {
        if (cacheFileName == null || cacheFileName.length() <= 0 ) return false;
        // never merge the current file into itself
        if (cacheFileName.equals(currentFileName)) return false;

        AudioCacheMap deletedMap = getCache(cacheFileName);

        if (deletedMap == null) return false;

        // first assign the loaded map to the current map
        if (deletedMap != null) {
            // restore the listeners just in case it was deleted by a former call:
            deletedMap.deleteListener = deleteListener;
            deletedMap.statusListener = statusListener;
            // merge:
            if (deletedMap != cache && cache != null) {
                deletedMap.mergeFrom(cache);
            }
            cache = deletedMap;
            // register the merged map under the current file name:
            registerCache(currentFileName, cache);
        }

        //then delete the file (just for clean up)
        File file = getFileStreamPath(cacheFileName);
        // getFileStreamPath resolves the name inside the app's private files directory; the delete
        // runs as an async task and its result is ignored.
        String cacheFilePath = file.getAbsolutePath();

        if (file.exists()) {
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onResult(boolean deleted) {
                    // nothing to do here.
                }
            }).execute(cacheFilePath);
        }

        //finally, mark the file as "not-found" so it will not be attempted to be loaded again
        markNotFound(this, cacheFileName);

        // unregister for "clean-up":
        if (cacheFileName != null && cacheFileName.length() > 0 && cacheMaps != null) {
            // The merged map is already registered under currentFileName above, so dropping the
            // old name leaves a single entry for it.
            cacheMaps.remove(cacheFileName);
        }
        return true;
    }
    /**
     * Starts a save of the current map to currentFileName only when a change came after the last
     * successful save; startSaving ignores an empty name.
     */
    private void saveIfModified() {
        if (isModified()) {
            startSaving(currentFileName, cache);
        }
    }

    /**
     * Saves unconditionally under the given name, which need not be currentFileName; the map is
     * registered under that name as well.
     */
    final void saveCache(String cacheFileName) {
        startSaving(cacheFileName, cache);
    }

    /**
     * Tells listeners that download found the file already on disk and started no download.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.calsavo.mohdevesp.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.calsavo.mohdevesp.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.calsavo.mohdevesp.extra.TO_PATH", toPath);
        // broadcast the message locally
        localBroadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Both times come from System.currentTimeMillis, so a status change and a save in the same
     * millisecond count as saved.
     */
    private boolean isModified() {
        return (lastModifiedTime > lastSavedTime);
    }

    // receives the broadcasts made by FileDownloader
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }

        /**
         * recentItem is true when the broadcast's cache file name is the current one; other
         * broadcasts are handled only for URIs the current map holds, except that a DOWNLOADED
         * result is also passed to startUpdater for its own saved map.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String cacheFileName =
                    intent.getStringExtra("com.calsavo.mohdevesp.extra.AUDIO_CACHE_FILENAME");

            boolean recentItem = false;
            if (cacheFileName != null) {
                recentItem = (cacheFileName.equals(currentFileName));
            }

            if ("com.calsavo.mohdevesp.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.calsavo.mohdevesp.extra.FROM_URI");

                // Without a URI, or for a URI neither tagged with this map nor known to it, the
                // broadcast is ignored.
                if (fromUri == null || fromUri.length() <= 0
                        || !(recentItem || cache.contains(fromUri))) {
                    return;
                }
                String toPath = intent.getStringExtra("com.calsavo.mohdevesp.extra.TO_PATH");
                cache.setState(fromUri, CacheState.DOWNLOADING);
                // Adding here also tracks a download started elsewhere for a URI this map holds;
                // the set ignores a URI download already added.
                addPendingDownload(fromUri);
                broadcastDownloading(fromUri, toPath);
            } else  if ("com.calsavo.mohdevesp.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.calsavo.mohdevesp.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                   if (recentItem || cache.contains(fromUri)) {
                       String toPath = intent.getStringExtra("com.calsavo.mohdevesp.extra.TO_PATH");
                       // configure the cache item
                       cache.setKeep(fromUri, true);
                       cache.setState(fromUri, CacheState.DOWNLOADED);// this should call the corresponding notification

                       // The autoplay PendingIntent is sent before the pending bookkeeping; a
                       // cancelled one is ignored.
                       boolean autoplay = intent.getBooleanExtra("com.calsavo.mohdevesp.extra.AUTOPLAY", false);
                       if (autoplay) {
                           PendingIntent autoplayIntent = intent.getParcelableExtra("com.calsavo.mohdevesp.extra.AUTOPLAY_INTENT");
                           if (autoplayIntent != null) {
                               try {
                                   autoplayIntent.send();
                               } catch (PendingIntent.CanceledException e) {
                                   // ignored
                               }
                           }
                       }
                       // Read before removePendingDownload, which would make isPendingDownload
                       // false; a recent item counts even if it never entered the set.
                       boolean pending = recentItem || isPendingDownload(fromUri);

                       removePendingDownload(fromUri);
                       broadcastDownloaded(fromUri, toPath);
                       if (pending) {
                           onDownloadFinished();
                       }
                   }
                    // save as an older request from another service too!
                    if (!recentItem) {
                        // start an updater to mark the item in its own cache file
                        String toPath = intent.getStringExtra("com.calsavo.mohdevesp.extra.TO_PATH");
                        // Runs for any non-current file name, even when the current map does not
                        // hold the URI; a null or empty name makes startUpdater return without
                        // starting anything.
                        startUpdater(cacheFileName, fromUri, toPath, intent);
                   }
                }
            } else  if ("com.calsavo.mohdevesp.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.calsavo.mohdevesp.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && ( recentItem || cache.contains(fromUri))) {
                    // The counts are cast to int for setProgress, and the text shows only the base
                    // name of the target, e.g. "/data/x/song.mp3" shows "song.mp3".
                    long bytes = intent.getLongExtra("com.calsavo.mohdevesp.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.calsavo.mohdevesp.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.calsavo.mohdevesp.extra.TO_PATH");
                    String message = "";
                    if (toPath != null) {
                        message = getBaseName(toPath);
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(message)
                            .setProgress((int)total, (int)bytes, false).build();
                    // Posted under the foreground notification's id, so it replaces the
                    // notification shown by download rather than adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);

                }
            } else if ("com.calsavo.mohdevesp.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.calsavo.mohdevesp.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 || !(recentItem || cache.contains(fromUri))) {
                    return;
                }
                // Every matching URI gets the CANCELLED state, but only downloads this service
                // counted lower activeDownloadCount.
                cache.setState(fromUri, CacheState.CANCELLED);
                if (recentItem || isPendingDownload(fromUri)) {
                    removePendingDownload(fromUri);
                    onDownloadFinished();
                }
            } else if ("com.calsavo.mohdevesp.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.calsavo.mohdevesp.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 || !(recentItem || cache.contains(fromUri))) {
                    return;
                }
                // first set the state to error:
                cache.setState(fromUri, CacheState.ERROR);
                // A message from the downloader goes out in the FILE extra of an ERROR broadcast;
                // without one, broadcastError sends an empty FILE.
                String errorMessage = intent.getStringExtra("com.calsavo.mohdevesp.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.calsavo.mohdevesp.AudioCache.broadcast.ERROR");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.calsavo.mohdevesp.extra.FILE", errorMessage);
                    localBroadcaster.sendBroadcast(broadcastIntent);
                } else {
                    broadcastError();
                }
                if (recentItem || isPendingDownload(fromUri)) {
                    removePendingDownload(fromUri);
                    onDownloadFinished();
                }
            }
        }
    }
    /**
     * Creates the builder on first use, on the channel made in onCreate; setOnlyAlertOnce and
     * setOngoing keep progress updates silent and stop the user from dismissing them. The one
     * builder is shared, so content text set for one download stays until another caller changes
     * it.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),"audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
            ;
        }
        return notificationBuilder;
    }

    // this broadcast is made by audio cache saver
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
        }

        /**
         * Results for any name other than pendingSaveFileName are dropped. Each outcome clears
         * pendingSaveFileName before starting a queued load, because loadCache would otherwise
         * still see the queued name as being saved and queue it again.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.calsavo.mohdevesp.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.calsavo.mohdevesp.extra.FILENAME");
                // if cacheFileName doesn't match the last request, ignore it:
                if (cacheFileName != null && cacheFileName.equals(pendingSaveFileName) ) {
                    // something is saved. well-done!
                    lastSavedTime = System.currentTimeMillis();

                    // broadcast a saved message:
                    broadcastSaved(cacheFileName);

                    pendingSaveFileName = "";
                    // check the queue:
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }  else if ("com.calsavo.mohdevesp.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.calsavo.mohdevesp.extra.FILENAME");
                // if cacheFileName doesn't match the last request, ignore it:
                if (cacheFileName != null && cacheFileName.equals(pendingSaveFileName) ) {
                    // lastSavedTime is left unchanged here and on error, so isModified stays true
                    // and a later saveIfModified tries again.
                    broadcastCancelled(cacheFileName);
                    pendingSaveFileName = "";
                    // check the queue:
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }

                }
            } else if ("com.calsavo.mohdevesp.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.calsavo.mohdevesp.extra.FILENAME");
                if (cacheFileName != null && cacheFileName.equals(pendingSaveFileName) ) {
                    broadcastError();
                    pendingSaveFileName = "";
                    // check the queue:
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }

                }
            }
        }
    }

    // this broadcast is made by AudioCacheUpdater
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
        }

        /**
         * Follows an updater started by the downloader receiver for a map other than the current
         * one. Only SAVED reports the download to listeners; in every outcome a URI still counted
         * as pending is removed and lowers activeDownloadCount.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.calsavo.mohdevesp.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.calsavo.mohdevesp.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0) return;

                String path = intent.getStringExtra("com.calsavo.mohdevesp.extra.PATH");
                boolean autoplay = intent.getBooleanExtra("com.calsavo.mohdevesp.extra.AUTOPLAY", false);
                if (autoplay) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.calsavo.mohdevesp.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // ignored
                        }
                    }
                }
                // DOWNLOADED is broadcast in both branches; only a pending URI also lowers the
                // count.
                if (isPendingDownload(fromUri)) {
                    removePendingDownload(fromUri);
                    broadcastDownloaded(fromUri, path);
                    onDownloadFinished();
                } else {
                    broadcastDownloaded(fromUri, path);
                }
            } else if ("com.calsavo.mohdevesp.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.calsavo.mohdevesp.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isPendingDownload(fromUri)) {
                    removePendingDownload(fromUri);
                    onDownloadFinished();
                }
            } else if ("com.calsavo.mohdevesp.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.calsavo.mohdevesp.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isPendingDownload(fromUri)) {
                    removePendingDownload(fromUri);
                    onDownloadFinished();
                }
            }
        }
    }
    // this broadcast is made by audio cache loader
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
        }

        /**
         * A LOADED result with MERGE_AND_DELETE folds the loaded map into the current one without
         * checking pendingLoadFileName; a plain result must match it, because loadCache tracks
         * only the last requested name.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.calsavo.mohdevesp.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.calsavo.mohdevesp.extra.FILENAME");
                if (cacheFileName != null  && cacheFileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.calsavo.mohdevesp.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // Marks the merged map as changed so the next saveIfModified writes it.
                        if (mergeAndDelete(cacheFileName)) {
                            // something is loaded. well-done!
                            lastModifiedTime = System.currentTimeMillis();
                            // broadcast a loaded message:
                            broadcastLoaded(cacheFileName);
                        }
                    } else {
                        // make sure this is the requested file name!
                        // because if a new file-name is selected, the cache map is changed.
                        if (!cacheFileName.equals(pendingLoadFileName)) return;

                        // pendingLoadFileName still holds this name during the call, so if no map
                        // is registered for it, the loadCache inside setCurrentFile returns at
                        // once instead of starting another load; the name is cleared only
                        // afterwards.
                        setCurrentFile(cacheFileName, true);
                        if (cacheFileName.equals(queuedFileName)) {
                            queuedFileName = "";
                        }
                        // something is loaded. well-done!
                        lastModifiedTime = System.currentTimeMillis();
                        // broadcast a loaded message:
                        broadcastLoaded(cacheFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else  if ("com.calsavo.mohdevesp.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.calsavo.mohdevesp.extra.FILENAME");
                if (cacheFileName != null  && cacheFileName.equals(pendingLoadFileName) ) {
                    broadcastCancelled(cacheFileName);
                    pendingLoadFileName = "";
                }
            }  else if ("com.calsavo.mohdevesp.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // For a merge request a missing file is only recorded; for the pending plain load
                // it becomes a general ERROR broadcast.
                String cacheFileName = intent.getStringExtra("com.calsavo.mohdevesp.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.calsavo.mohdevesp.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    AudioCacheService.markNotFound(AudioCacheService.this, cacheFileName);
                } else if (cacheFileName != null  && cacheFileName.equals(pendingLoadFileName) ) {
                    broadcastError();
                    pendingLoadFileName = "";
                }
            } else if ("com.calsavo.mohdevesp.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Errors for merge requests are dropped without any broadcast.
                String cacheFileName = intent.getStringExtra("com.calsavo.mohdevesp.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.calsavo.mohdevesp.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete) {
                    if (cacheFileName != null  && cacheFileName.equals(pendingLoadFileName) ) {
                        broadcastError();
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }
    //************************************
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Each receiver field is non-null exactly while its receiver is registered on
     * localBroadcaster.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    //**************************************
    static int defaultCacheSize() {
        // Every map this class creates gets this size.
        return 1024;
    }

    /**
     * Kept until replaced or set to null; onDestroy leaves it in place.
     */
    private AudioCacheController.StatusListener externalListener;

    /**
     * A bound client's listener, told of each state change after it is broadcast; null removes it.
     */
    public final void setStatusListener(AudioCacheController.StatusListener listener) {
        externalListener = listener;
    }
    /**
     * Declared before the cache field on purpose: instance fields initialize in text order, so the
     * map built there receives this listener rather than null.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {

        @Override
        public void onDelete(String fromUri, String filePath, boolean ok) {
            // Reports deletes carried out by the map itself; deleteItem reports its own deletes
            // through a separate callback.
            if (ok) {
                broadcastDeleted(fromUri, filePath);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };
    /**
     * Replaced by setCurrentFile and mergeAndDelete and set to null in onDestroy; the public
     * methods check it for null.
     */
    AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
    //**************************************
    private AudioCacheController.StatusListener statusListener = new AudioCacheController.StatusListener(){

        // Every state change of an item in the attached map marks the map modified, then
        // STATUS_CHANGE is broadcast before the bound client is told.
        @Override
        public void onStatusChanged(String fromUri, CacheItem.CacheState newState) {
            lastModifiedTime = System.currentTimeMillis();
            broadcastStatusChange(fromUri, newState);
            // also notify the external listener (if any)
            if (externalListener != null) {
                externalListener.onStatusChanged(fromUri, newState);
            }
        }
    };
   /**
    * Switches cache to the registered map for the name, merging the current map into it when merge
    * is true and the two differ; with no registered map, merge is ignored, a new empty map is
    * registered and the loader is asked to fill it. Example: switching from "a" to an unregistered
    * "b" leaves the items in the "a" map and makes the empty "b" map current.
    */
   final void setCurrentFile(String cacheFileName, boolean merge) {
        // first load or create a cache file:
        AudioCacheMap newCache = getCache(cacheFileName);

        if (newCache == null) {
            // create a new cache instance
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
            cache.statusListener = statusListener;
            // register it right now, so it can be reused if changed:
            registerCache(cacheFileName, cache);
            loadCache(cacheFileName);
        } else {
            // restore the listeners just in case it was deleted by a former call:
            newCache.deleteListener = deleteListener;
            newCache.statusListener = statusListener;
            if (merge && cache != null && newCache != cache) {
                // merge the current map with the old map before replacing it:
                newCache.mergeFrom(cache);
            }
            cache = newCache;
        }

        // Set last. The LOADED handler drops any file name other than the one whose load was
        // requested last.
        currentFileName = cacheFileName;
    }

    /**
     * A plain download: not forced, no autoplay, no autoplay intent.
     */
    public final boolean enqueueDownload(String fromUri) {
        return download(fromUri, false, false, null);
    }
    /**
     * Returns true when the URI is already pending, already on disk or handed to FileDownloader,
     * and false when the map or URI is missing or there is no connectivity. Only the handed-off
     * case leaves activeDownloadCount raised until the downloader or updater reports back.
     */
    public final boolean download(String fromUri, boolean forced, boolean autoplay, PendingIntent autoplayIntent) {
        // a download of this item is already running
        if (isPendingDownload(fromUri)) {
            return true;
        }
        // The count is raised before the cache and connectivity checks, so the early returns below
        // lower it again.
        showForegroundNotification(getNotificationBuilder().setContentText("").build());
            if (cache != null && fromUri != null && fromUri.length() > 0) {
                // forced only skips this shortcut; the downloader is sent OVERWRITE false either
                // way.
                if (!forced && cache.isCached(fromUri)) {
                    String toPath = cache.getPath(fromUri);
                    // only if the file exists in the disk
                    if (new File(toPath).exists()) {
                        cache.setState(fromUri, CacheState.READY);
                        broadcastAlreadyInCache(fromUri, toPath);
                        onDownloadFinished();
                        return true;
                    }
                }

                if (ConnectivityChecker.isConnected()) {

                    cache.setState(fromUri, CacheState.QUEUED);

                    // mkdirs also creates missing parent directories; its result is not checked.
                    File cacheDir = new File(cache.getDirectory());
                    cacheDir.mkdirs();
                    // The path is stored in the map before the downloader starts, and the intent
                    // reads it back from the map.
                    String toPath = cache.generatePath(fromUri);
                    cache.setPath(fromUri, toPath);
                    Intent intent = new Intent(this, FileDownloader.class);
                    // don't wait for the result. it can take a long time.
                    intent.putExtra("com.calsavo.mohdevesp.extra.FROM_URI", fromUri);
                    intent.putExtra("com.calsavo.mohdevesp.extra.TO_PATH", cache.getPath(fromUri));
                    intent.putExtra("com.calsavo.mohdevesp.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.calsavo.mohdevesp.extra.AUTOPLAY", autoplay);
                    // The current file name travels with the download so the receiver can tell
                    // later whether a broadcast belongs to the map that is current by then.
                    intent.putExtra("com.calsavo.mohdevesp.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    intent.putExtra("com.calsavo.mohdevesp.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        intent.putExtra("com.calsavo.mohdevesp.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    intent.putExtra("com.calsavo.mohdevesp.extra.OVERWRITE", false);
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.calsavo.mohdevesp.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                    startService(intent);
                    // The DOWNLOADING broadcast adds the same URI again, which the set ignores.
                    addPendingDownload(fromUri);
                    return true;
                }
            }
            // failed to fetch
            onDownloadFinished();
            return false;
    }


    final void broadcastLoaded(String cacheFileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.calsavo.mohdevesp.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.calsavo.mohdevesp.extra.FILENAME", cacheFileName);
        // broadcast the message locally
        localBroadcaster.sendBroadcast(broadcastIntent);
    }
    private void broadcastSaved(String cacheFileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.calsavo.mohdevesp.AudioCache.broadcast.SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.calsavo.mohdevesp.extra.FILENAME", cacheFileName);
        // broadcast the message locally
        localBroadcaster.sendBroadcast(broadcastIntent);
    }
    final void broadcastCancelled(String cacheFileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.calsavo.mohdevesp.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.calsavo.mohdevesp.extra.FILENAME", cacheFileName);
        // broadcast the message locally
        localBroadcaster.sendBroadcast(broadcastIntent);
    }
    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.calsavo.mohdevesp.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.calsavo.mohdevesp.extra.FILE", "");
        // broadcast the message locally
        localBroadcaster.sendBroadcast(broadcastIntent);
    }
    /**
     * ERROR broadcasts come in two shapes: here the text is in ERROR_MESSAGE and the URI in FILE,
     * while broadcastError sends only an empty FILE.
     */
    final void broadcastErrorMessage(String fromUri, String errorMessage) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.calsavo.mohdevesp.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.calsavo.mohdevesp.extra.ERROR_MESSAGE", errorMessage);
        broadcastIntent.putExtra("com.calsavo.mohdevesp.extra.FILE", fromUri);
        // broadcast the message locally
        localBroadcaster.sendBroadcast(broadcastIntent);
    }
    private void broadcastDownloading(String fromUri, String filePath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.calsavo.mohdevesp.AudioCache.broadcast.DOWNLOADING");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.calsavo.mohdevesp.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.calsavo.mohdevesp.extra.TO_PATH", filePath);
        // broadcast the message locally
        localBroadcaster.sendBroadcast(broadcastIntent);
    }
    final void broadcastDownloaded(String fromUri, String filePath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.calsavo.mohdevesp.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.calsavo.mohdevesp.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.calsavo.mohdevesp.extra.TO_PATH", filePath);
        // broadcast the message locally
        localBroadcaster.sendBroadcast(broadcastIntent);
    }
    final void broadcastDeleted(String fromUri, String filePath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.calsavo.mohdevesp.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.calsavo.mohdevesp.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.calsavo.mohdevesp.extra.TO_PATH", filePath);
        // broadcast the message locally
        localBroadcaster.sendBroadcast(broadcastIntent);
    }
    private void broadcastStatusChange(String fromUri, CacheItem.CacheState newState) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.calsavo.mohdevesp.AudioCache.broadcast.STATUS_CHANGE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The state goes out as its enum name, which CacheState.valueOf turns back into the state.
        broadcastIntent.putExtra("com.calsavo.mohdevesp.extra.STATUS", newState.name());
        broadcastIntent.putExtra("com.calsavo.mohdevesp.extra.FILE", fromUri);
        // broadcast the message locally
        localBroadcaster.sendBroadcast(broadcastIntent);
    }


    /**
     * A name equal to the pending load is dropped as a duplicate, and a name being saved waits in
     * queuedFileName. Only one load is tracked: starting one for another name replaces
     * pendingLoadFileName, so a plain LOADED result for the earlier name is later ignored.
     */
    final void loadCache(String cacheFileName) {
        if (cacheFileName == null || cacheFileName.length() <=0) return;

        if (cacheFileName.equals(pendingLoadFileName)) return;
        // A load of the file being saved waits in the queue until the save ends.
        if (cacheFileName.equals(pendingSaveFileName)) {
            queuedFileName = cacheFileName;
            return;
        }

            final Intent loaderIntent = new Intent(this, AudioCacheLoader.class);

            // don't wait for the result. it can take a long time.
            loaderIntent.putExtra("com.calsavo.mohdevesp.extra.FILENAME", cacheFileName);
            pendingLoadFileName = cacheFileName;
            startService(loaderIntent);
            if (cacheFileName.equals(queuedFileName)) {
                queuedFileName = "";
            }
    }
    /**
     * The item setters forward to the current map and do nothing when it is null, as after
     * onDestroy.
     */
    public final void setItemKeep(String fromUri, boolean keep) {
        if (cache != null) {
            cache.setKeep(fromUri, keep);
        }
    }

    public final void setItemState(String fromUri, CacheState state) {
        if (cache != null) {
            cache.setState(fromUri, state);
        }
    }

    public final void setItemSizeAndState(String fromUri, int fileSize, CacheState state) {
        if (cache != null) {
            cache.setSizeAndState(fromUri, fileSize, state);
        }
    }

    public final void setItemSize(String fromUri, int fileSize) {
        if (cache != null) {
            cache.setSize(fromUri, fileSize);
        }
    }


    /**
     * With no map, these getters return empty values, CacheItem.empty() or false rather than null.
     */
    public final String getCacheDirectory() {
        if (cache != null) {
            return cache.getDirectory();
        }
        return "";
    }
    public final String getItemKey(String playerSource) {
        if (cache != null) {
            return cache.getKey(playerSource);
        }
        return "";
    }

    public final CacheItem getItem(String playerSource) {
        if (cache != null) {
            return cache.getItem(playerSource);
        }
        return CacheItem.empty();
    }


    public final boolean hasItem(String fromUri) {
        if (cache != null) {
            return cache.contains(fromUri);
        }
        return false;
    }
    public final boolean isItemCached(String fromUri) {
        if (cache != null) {
            return cache.isCached(fromUri);
        }
        return false;
    }
    public final String getCachedFilePath(String playerSource) {
        if (cache != null) {
            return cache.getPath(playerSource);
        }
        return "";
    }
    /**
     * Deletes the cached file of a URI and resets its item to READY without keep; needs
     * connectivity and a cached item, else returns false. Once those checks pass it returns true,
     * before the file is gone and even when the stored path is empty.
     */
    public final boolean deleteItem(String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0
                && ConnectivityChecker.isConnected() && cache.isCached(fromUri)) {
            final String path = cache.getPath(fromUri);
            if (path != null && path.length() > 0) {
                File cacheFile = new File(path);
                // remove the file
                if (cacheFile.exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onResult(boolean deleted) {
                            if (deleted) {
                                // Runs when the delete task completes and acts on whatever map is
                                // current at that moment, if any.
                                if (cache != null) {
                                    cache.setKeep(fromUri, false);
                                    cache.setState(fromUri, CacheState.READY);
                                }
                                broadcastDeleted(fromUri, path);
                            } else {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);

                } else  // the file to be deleted doesn't exist:
                {
                    // With no file on disk, the item is reset at once and no DELETED broadcast is
                    // sent.
                    cache.setKeep(fromUri, false);
                    cache.setState(fromUri, CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }


    /**
     * Returns the part after the last '/', or after the last '\' only when there is no '/'; e.g.
     * "a/b/c.mp3" gives "c.mp3", "C:\x\y.mp3" gives "y.mp3", and a name with neither comes back
     * unchanged.
     */
    private String getBaseName(String input) {
        if (input == null) return "";
        int index = input.lastIndexOf('/');
        if (index < 0){
            // also add for windows
            index = input.lastIndexOf('\\');
        }
        if (index >= 0) {
            input = input.substring(index + 1);
        }
        return input;
    }
    /**
     * Drops the set once it is empty, keeping the rule that null means nothing is pending.
     */
    private void removePendingDownload(String fromUri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    final boolean isPendingDownload(String fromUri) {

        return (pendingDownloads != null  && fromUri != null && pendingDownloads.contains(fromUri));

    }

    /**
     * ArraySet ignores a second add of the same URI.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(fromUri);
    }


    /**
     * Clamping at zero absorbs finishes that were never counted, so the next download starts
     * counting from zero; once no counted download is left, a modified map is saved and the
     * foreground notification is removed.
     */
    private void onDownloadFinished() {
        activeDownloadCount--;
        if (activeDownloadCount <= 0) {
            activeDownloadCount = 0;
            // called when all (new) downloads are finished:
            saveIfModified();
            stopForeground(true);
        }
    }


}
