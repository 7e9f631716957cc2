/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step also records a PlaylistStatus in shared
 * preferences, so other components can poll it through the static isLoading, isSaving and
 * getStatus helpers. A load reads a file through a PlaylistStore, checks its age, builds a
 * Playlist, registers it with AudioService and keeps it as lastPlaylist. An expand rebuilds
 * lastPlaylist from string-array resources, swaps the AudioService registration and can save the
 * result. A cancel is handled on the main thread in onStartCommand through the volatile fields
 * that the worker checks.
 */
package com.calsavo.mohdevesp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1615416331_a1f2fd0d71_PlaylistManager extends IntentService  {
    /**
     * Action names, broadcast actions, extra keys and the preferences file name shared by the
     * intents this service accepts and the broadcasts it sends.
     */
    private static final class PlaylistConfig {
        static final String ACTION_PREFIX = "com.calsavo.mohdevesp.Audioplayer_1615416331_a1f2fd0d71.PlaylistManager.";
        static final String ACTION_LOAD = "com.calsavo.mohdevesp.Audioplayer_1615416331_a1f2fd0d71.PlaylistManager.action.LOAD";
        static final String ACTION_EXPAND = "com.calsavo.mohdevesp.Audioplayer_1615416331_a1f2fd0d71.PlaylistManager.action.EXPAND";
        static final String ACTION_SAVE = "com.calsavo.mohdevesp.Audioplayer_1615416331_a1f2fd0d71.PlaylistManager.action.SAVE";
        static final String ACTION_CANCEL = "com.calsavo.mohdevesp.Audioplayer_1615416331_a1f2fd0d71.PlaylistManager.action.CANCEL";
        static final String BROADCAST_PLAYLIST_SAVED = "com.calsavo.mohdevesp.Audioplayer_1615416331_a1f2fd0d71.PlaylistManager.broadcast.PLAYLIST_SAVED";
        static final String BROADCAST_ERROR = "com.calsavo.mohdevesp.Audioplayer_1615416331_a1f2fd0d71.PlaylistManager.broadcast.ERROR";
        static final String BROADCAST_PLAYLIST_LOADED = "com.calsavo.mohdevesp.Audioplayer_1615416331_a1f2fd0d71.PlaylistManager.broadcast.PLAYLIST_LOADED";
        static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.calsavo.mohdevesp.Audioplayer_1615416331_a1f2fd0d71.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
        static final String BROADCAST_PLAYLIST_EXPANDED = "com.calsavo.mohdevesp.Audioplayer_1615416331_a1f2fd0d71.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
        static final String FILENAME_EXTRA = "com.calsavo.mohdevesp.PlaylistManager.extra.FILENAME";
        static final String MAX_AGE_EXTRA = "com.calsavo.mohdevesp.PlaylistManager.extra.MAX_AGE_MILLISECS";
        static final String STATUS_EXTRA = "com.calsavo.mohdevesp.PlaylistManager.extra.STATUS";
        static final String PLAYLIST_ID_EXTRA = "com.calsavo.mohdevesp.PlaylistManager.extra.PLAYLIST_ID";
        static final String FILES_RESOURCE_EXTRA = "com.calsavo.mohdevesp.PlaylistManager.extra.FILES_RES_ID";
        static final String TITLES_RESOURCE_EXTRA = "com.calsavo.mohdevesp.PlaylistManager.extra.TITLES_RES_ID";
        static final String DESCRIPTIONS_RESOURCE_EXTRA = "com.calsavo.mohdevesp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        static final String TRACK_TYPES_RESOURCE_EXTRA = "com.calsavo.mohdevesp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
        static final String SAVE_AFTER_EXPANDING_EXTRA = "com.calsavo.mohdevesp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
        static final String PREFS_ID = "com.calsavo.mohdevesp.Audioplayer_1615416331_a1f2fd0d71.PlaylistManager";
        static final String STATUS_KEY = "STATUS";
        /**
         * Used only when a load intent has no MAX_AGE_EXTRA; 86400000 ms is 24 × 60 × 60 × 1000,
         * one day.
         */
        static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 86400000L;
    }

    /**
     * Written by onStartCommand on the main thread and read by the worker in onHandleIntent, hence
     * volatile.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last value passed to setStatus; broadcastError and the not-loaded
     * broadcast read it for STATUS_EXTRA.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load and save so that onStartCommand and onDestroy, on the main thread, can
     * mark the current store cancelled.
     */
    private volatile Playlist.PlaylistStore store;
    /**
     * Replaced by each expand; main-thread cancellation calls cancel() on whichever expander is
     * current.
     */
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcaster;
    /**
     * Static, so it outlives a single service instance; it is the source for expand and save and
     * is replaced after each successful load or expand.
     */
    private static Playlist lastPlaylist;

    /**
     * Returns null on cancellation, store failure, staleness, a missing file or an I/O error. Each
     * case except the first two sets its own status; those two return early and leave the caller's
     * LOADING in place.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist p = null;
        store = new Playlist.PlaylistStore();
        if (store != null) {
            try {
                // Taken before the load, so the age is measured from the moment the request
                // started.
                long now = System.currentTimeMillis();
                store.load(this, fileName);
                // Stop if loading was cancelled or failed
                if (store.isCancelled() || store.state == Playlist.PlaylistStore.PlaylistStoreState.FAILED) {
                    return p;
                }
                long age = now - store.timestamp;
                // With maxAge 86400000 and a timestamp 90000000 ms old, the age exceeds maxAge and
                // the result is STALE. A timestamp in the future gives a negative age and is also
                // stale. A maxAge of 0, as createLoadIntent sends, skips the check entirely.
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    // Too old
                    setStatus(PlaylistStatus.STALE);
                } else {
                    p = new Playlist(store, this);
                    setStatus(PlaylistStatus.FRESH);
                    // Only fresh playlists are built and registered; a stale file yields null and
                    // no registration.
                    AudioService.registerPlaylist(p);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }
    /**
     * Updates both the field and the preferences, so in-process broadcasts and later getStatus
     * calls from other components agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PlaylistConfig.STATUS_KEY, status);
    }
    private void savePlaylist(Playlist playlist, String fileName) {
        // An empty or null file name is rejected before any store is created. broadcastError omits
        // a null name but includes an empty one.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            store = new Playlist.PlaylistStore(playlist);
            if (store != null) {
                try {
                    store.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PlaylistConfig.PREFS_ID, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so the status is persisted before the caller goes
                // on to broadcast.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent playlistIntent = new Intent();
        playlistIntent.setAction(PlaylistConfig.BROADCAST_PLAYLIST_SAVED);
        playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistIntent.putExtra(PlaylistConfig.FILENAME_EXTRA, fileName);
        broadcaster.sendBroadcast(playlistIntent);
    }

    private void broadcastError(String fileName, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(PlaylistConfig.BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status as the error reason, so callers must call setStatus before
        // broadcastError.
        errorIntent.putExtra(PlaylistConfig.STATUS_EXTRA, status.name());
        if (fileName != null) {
            errorIntent.putExtra(PlaylistConfig.FILENAME_EXTRA, fileName);
        }
        if (playlistId != null) {
            errorIntent.putExtra(PlaylistConfig.PLAYLIST_ID_EXTRA, playlistId);
        }
        broadcaster.sendBroadcast(errorIntent);
    }

    public static String getActionPrefix() {
        return PlaylistConfig.ACTION_PREFIX;
    }
    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }
    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading here and also as saving in isSaving.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
     * if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings;
        settings = context.getSharedPreferences(PlaylistConfig.PREFS_ID, MODE_PRIVATE);
        if (settings != null && settings.contains(PlaylistConfig.STATUS_KEY)) {
            String s = settings.getString(PlaylistConfig.STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(s);
        }
        return status;
    }

    static Intent createLoadIntent(Context packageContext, String filename) {
        Intent i = new Intent(PlaylistConfig.ACTION_LOAD, null, packageContext, Audioplayer_1615416331_a1f2fd0d71_PlaylistManager.class);
        i.putExtra(PlaylistConfig.FILENAME_EXTRA, filename);
        // A max age of 0 disables the staleness check in loadPlaylist; without this extra the
        // one-day default would apply.
        i.putExtra(PlaylistConfig.MAX_AGE_EXTRA, 0L);
        return i;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, so it must be set before any intent is
        // handled.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    public Audioplayer_1615416331_a1f2fd0d71_PlaylistManager() {
        super("Audioplayer_1615416331_a1f2fd0d71_PlaylistManager");
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (PlaylistConfig.ACTION_LOAD.equals(action)) {
                // Load
                setStatus(PlaylistStatus.LOADING);
                Playlist p = null;
                final String filename = intent.getStringExtra(PlaylistConfig.FILENAME_EXTRA);
                final long maxAge = intent.getLongExtra(PlaylistConfig.MAX_AGE_EXTRA, PlaylistConfig.DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    p = loadPlaylist(filename, maxAge);
                    // Cancellation is checked only after loadPlaylist returns, and it takes
                    // priority over a null or non-null result.
                    if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (p == null) {
                        Intent playlistIntent = new Intent();
                        playlistIntent.setAction(PlaylistConfig.BROADCAST_PLAYLIST_NOT_LOADED);
                        playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        playlistIntent.putExtra(PlaylistConfig.STATUS_EXTRA, status.name());
                        playlistIntent.putExtra(PlaylistConfig.FILENAME_EXTRA, filename);
                        broadcaster.sendBroadcast(playlistIntent);
                    } else {
                        if (p != null) {
                            Intent playlistIntent = new Intent();
                            playlistIntent.setAction(PlaylistConfig.BROADCAST_PLAYLIST_LOADED);
                            playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast, so a receiver that calls
                            // getLastPlaylist sees the new playlist.
                            lastPlaylist = p;
                            playlistIntent.putExtra(PlaylistConfig.FILENAME_EXTRA, filename);
                            playlistIntent.putExtra(PlaylistConfig.PLAYLIST_ID_EXTRA, p.id);
                            broadcaster.sendBroadcast(playlistIntent);
                        }
                    }
                }

            } else if (PlaylistConfig.ACTION_EXPAND.equals(action)) {
                // Expand
                setStatus(PlaylistStatus.EXPANDING);
                Playlist p = null;
                Playlist origP = lastPlaylist;
                if (origP != null) {
                    final String playlistId = origP.id;
                    // Each resource extra defaults to 0, which getStringArray cannot resolve, so
                    // all four arrays must be supplied.
                    final int titlesResId = intent.getIntExtra(PlaylistConfig.TITLES_RESOURCE_EXTRA, 0);
                    final int descsResId = intent.getIntExtra(PlaylistConfig.DESCRIPTIONS_RESOURCE_EXTRA, 0);
                    final int filesResId = intent.getIntExtra(PlaylistConfig.FILES_RESOURCE_EXTRA, 0);
                    final int typesResId = intent.getIntExtra(PlaylistConfig.TRACK_TYPES_RESOURCE_EXTRA, 0);
                    final String filename = intent.getStringExtra(PlaylistConfig.FILENAME_EXTRA);
                    // An empty file name disables the save. A null name passes this test, but
                    // savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(PlaylistConfig.SAVE_AFTER_EXPANDING_EXTRA, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origP.id);
                    } else if (origP != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expanded playlist is built with the original's id and name, and
                            // its metadata is copied below, so receivers can match it by
                            // PLAYLIST_ID_EXTRA.
                            expander = new Playlist.PlaylistExpander(origP.id, origP.name);
                            if (expander != null) {
                                final String[] trackFiles = res.getStringArray(filesResId);
                                final String[] trackTitles = res.getStringArray(titlesResId);
                                final String[] trackDescriptions = res.getStringArray(descsResId);
                                final String[] trackTypes = res.getStringArray(typesResId);
                                expander.author = origP.author;
                                expander.category = origP.category;
                                expander.coverArt = origP.coverArt;
                                expander.language = origP.language;
                                p = expander.addTracks(trackFiles, trackTitles, trackDescriptions, trackTypes).build();
                            }
                        }
                    }
                    // An expander cancelled mid-build wins over any result, and p is then
                    // discarded.
                    if (expander != null && expander.isCancelled()) {
                        // Cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (p != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The pre-expansion playlist is unregistered from AudioService once its
                        // replacement exists, and the replacement registered.
                        AudioService.unregisterPlaylist(origP);
                        AudioService.registerPlaylist(p);
                        if (p != null) {
                            Intent playlistIntent = new Intent();
                            playlistIntent.setAction(PlaylistConfig.BROADCAST_PLAYLIST_EXPANDED);
                            playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the original as the source for later
                            // expand and save requests.
                            lastPlaylist = p;
                            playlistIntent.putExtra(PlaylistConfig.PLAYLIST_ID_EXTRA, p.id);
                            broadcaster.sendBroadcast(playlistIntent);
                        }
                        // Saving happens after the expanded broadcast; savePlaylist then moves the
                        // status to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(p, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (PlaylistConfig.ACTION_SAVE.equals(action)) {
                // Save
                setStatus(PlaylistStatus.SAVING);
                // A null lastPlaylist or a missing file name ends in ERROR_SAVING and an error
                // broadcast.
                savePlaylist(lastPlaylist, intent.getStringExtra(PlaylistConfig.FILENAME_EXTRA));
            } else if (PlaylistConfig.ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches a load or
        // expand still running on the worker. The cancel intent is still passed to super and
        // reaches onHandleIntent, where it does nothing.
        if (intent != null) {
            String action = intent.getAction();
            if (PlaylistConfig.ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (store != null) {
                    store.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A store is left alone while saving, so a write in progress is not cut off; only a
        // pending or running store is marked cancelled.
        if (status != PlaylistStatus.SAVING && store != null) {
            if (store.state == Playlist.PlaylistStore.PlaylistStoreState.PENDING || store.state == Playlist.PlaylistStore.PlaylistStoreState.RUNNING) {
                store.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
            }
        }
        if (expander != null && (expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING || expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)) {
            expander.cancel();
        }
        super.onDestroy();
    }
}
