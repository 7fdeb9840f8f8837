/*
 * Keeps one in-memory AudioCacheMap of download state per URI for the current cache file and runs
 * the work around it through helper services: AudioCacheLoader reads cache files, AudioCacheSaver
 * writes them, FileDownloader fetches audio and AudioCacheUpdater records a finished download into
 * a cache file that is not current. Each helper reports back through local broadcasts, which four
 * inner receivers registered in onCreate turn into map updates and AudioCache.* broadcasts for the
 * front end. Maps are handed to the saver and read back from the loader by file name through the
 * static caches table. The savingFile, loadingFile and pendingDownloads fields tie each result to
 * its request. The activeDownloads count keeps the service in the foreground until its last
 * download ends.
 */
package com.cyvavia.qasidah.ramadhan.offline;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Works both as a started service, driven by the action strings handled in onStartCommand, and as
 * a bound one whose binder hands clients this instance and its AudioCacheApi methods.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    // When we lose the current file, store the cache map here.
    private static Map<String, AudioCacheMap> caches;

    /**
     * Built once and reused, so each PROGRESS update changes the text and bar of the same ongoing
     * notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Set in onCreate and used to post progress under the same id that startForeground shows.
     */
    private NotificationManager notificationManager;

    /**
     * Downloads started by download whose result has not yet arrived. Each DOWNLOADED, CANCELLED
     * or ERROR result that counts takes one off, and at zero or below it is reset to zero, changes
     * are saved and the foreground notification is removed.
     */
    private int activeDownloads;

    /**
     * An empty value means no current file: switchFile then adopts the new name without saving
     * anything first.
     */
    private String currentFile = "";
    private String queuedFile = ""; // When we can't load a new file because we're saving
    /**
     * Holds the name passed to loadFile until a LOADED, CANCELLED, FILE_NOT_FOUND or ERROR result
     * for that name clears it to "". Results for any other name are ignored.
     */
    private String loadingFile; // If we're loading a file now
    /**
     * Holds the name given to saveCache until a SAVED, CANCELLED or ERROR result for it clears the
     * value. While it is set, a second save of the same name is dropped.
     */
    private String savingFile; // If we're saving a file now
    /**
     * Set by every status change, by loads and by merges. hasChanged compares it with lastSaveTime
     * to decide whether a save is due.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private long saveStartTime; // When the save in flight was asked for
    /**
     * URIs whose downloader result is still awaited. It is created lazily and set back to null
     * once it is empty, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;

    /**
     * Passed to every map this service creates or adopts. It turns each delete result reported by
     * the map into a DELETED broadcast, or into an ERROR broadcast carrying the
     * unable_to_delete_file message with the path.
     */
    private AudioCacheMap.DeleteListener cacheDeleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult(String key, String path, boolean deleted) {
            if (deleted) broadcastDeleted(key, path);
            else broadcastFailure(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Replaced in onCreate when it is the shared EMPTY map, and swapped by setCurrentFile and by
     * merges. A null value after onDestroy makes the public getters fall back to empty results.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(cacheDeleteListener);

    /**
     * A null map removes the entry, so putCache("a.cache", null) forgets "a.cache". A null or
     * empty name is ignored. A second put under the same name replaces the earlier map.
     */
    public static void putCache(String audioCacheFileName, AudioCacheMap cacheMap) {
        if (audioCacheFileName == null || audioCacheFileName.length() <= 0) return;
        if (caches == null) caches = new ConcurrentHashMap<>();
        if (caches == null) return;
        if (cacheMap != null) caches.put(audioCacheFileName, cacheMap);
        else caches.remove(audioCacheFileName);
    }

    /**
     * Returns null for a null or empty name, before the table exists, or when nothing is stored
     * under the name. setCurrentFile reads that null as the cue to load the file.
     */
    public static com.cyvavia.qasidah.ramadhan.offline.AudioCacheMap getCache(String audioCacheFileName) {
        if (audioCacheFileName == null || audioCacheFileName.length() <= 0 || caches == null) return null;
        return caches.get(audioCacheFileName);
    }

    /**
     * Saves the live map under currentFile only when hasChanged is true. With no current file the
     * call ends inside saveCache, which ignores an empty name.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            long now = System.currentTimeMillis();
            saveCache(currentFile, cacheMap);
        }
    }

    /**
     * When non-null, this listener receives each status change after the STATUS_CHANGE broadcast
     * has gone out.
     */
    private StatusListener listener;

    /**
     * Attached to every map that becomes current. Stamping lastChangeTime on each change is what
     * makes hasChanged, and so saveIfChanged, schedule a save later.
     */
    private StatusListener cacheStatusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            Intent i = new Intent();
            i.setAction("com.cyvavia.qasidah.ramadhan.offline.AudioCache.broadcast.STATUS_CHANGE");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("com.cyvavia.qasidah.ramadhan.offline.extra.STATUS", status.name());
            i.putExtra("com.cyvavia.qasidah.ramadhan.offline.extra.FILE", key);
            broadcastManager.sendBroadcast(i);
            // Called after the broadcast, so the front end and this listener see the same change
            // in the same order.
            if (listener != null) listener.onStatusChanged(key, status);
        }
    };

    /**
     * Records in the private "AudioCacheService" preferences that a cache file is gone. For
     * "old.cache" it writes true under "notfound_old.cache", and mergeCache reads that key to skip
     * loading the file again. apply writes in the background without blocking the caller.
     */
    private static void markNotFound(Context context, String audioCacheFileName) {
        if (audioCacheFileName == null || audioCacheFileName.length() <= 0) return;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;
        editor.putBoolean("notfound_" + audioCacheFileName, true);
        editor.apply();
    }

    /**
     * Saves the live map under the given name, which may differ from currentFile. SAVE_CACHE with
     * an explicit FILENAME uses that name.
     */
    private void saveFile(String fileName) {
        saveCache(fileName, cacheMap);
    }

    /**
     * The map is put into the static table before the saver starts, because the intent carries
     * only FILENAME and the saver reaches the map by that name. saveStartTime is taken at request
     * time, so the SAVED handler can set lastSaveTime to a moment before any change made while the
     * save runs.
     */
    private void saveCache(String fileName, AudioCacheMap cacheMap) {
        if (fileName == null || fileName.length() <= 0 || cacheMap == null) return;
        // A second request for the same file while a save runs is dropped rather than queued.
        // Changes made meanwhile still leave hasChanged true, because a later SAVED moves
        // lastSaveTime only to this save's start.
        if (fileName.equals(this.savingFile)) return; // Already saving this file
        Intent i = new Intent(this, AudioCacheSaver.class);
        putCache(fileName, cacheMap);
        i.putExtra("com.cyvavia.qasidah.ramadhan.offline.extra.FILENAME", fileName);
        this.savingFile = fileName;
        saveStartTime = System.currentTimeMillis();
        // Started as a foreground service. On Android 8 and later the saver must then call
        // startForeground itself soon after it starts.
        ContextCompat.startForegroundService(this, i);
    }

    /**
     * A repeat request for the file already loading is dropped. The result comes back as an
     * AudioCacheLoader broadcast handled by AudioCacheLoaderReceiver, which matches it against
     * loadingFile. A queued request for the same name is cleared, because this load covers it.
     */
    final void loadFile(String fileName) {
        if (fileName == null || fileName.length() <= 0) return;
        if (fileName.equals(this.loadingFile)) return; // Already loading this file
        Intent i = new Intent(this, AudioCacheLoader.class);
        i.putExtra("com.cyvavia.qasidah.ramadhan.offline.extra.FILENAME", fileName);
        this.loadingFile = fileName;
        startService(i);
        if (fileName.equals(this.queuedFile)) this.queuedFile = "";
    }

    /**
     * Uses the "audio_cache" channel created in onCreate. Ongoing and only-alert-once keep a
     * single quiet notification while downloads run.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    // Receivers registered with the local broadcast manager
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    LocalBroadcastManager broadcastManager;

    /**
     * broadcastManager must be set first, because the status listener and every receiver below
     * send or register through it. Receivers are registered here, so results from helpers started
     * later always have a handler.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. Below that, the builder's channel id is
        // ignored.
        if (Build.VERSION.SDK_INT >= 26) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    importance);
            // A low-importance channel with no badge, lights, vibration or lockscreen display,
            // because the notification only keeps the service in the foreground during downloads.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The shared EMPTY map is swapped for a fresh one before listeners are attached, so they
        // never end up on the shared instance.
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY)
            this.cacheMap = new AudioCacheMap(cacheDeleteListener);
        this.cacheMap.statusListener = cacheStatusListener;

        // For broadcasts that carry CATEGORY_DEFAULT, intent matching needs the filter to list
        // that category. That is why each filter here adds it.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cyvavia.qasidah.ramadhan.offline.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.cyvavia.qasidah.ramadhan.offline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.cyvavia.qasidah.ramadhan.offline.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.cyvavia.qasidah.ramadhan.offline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.cyvavia.qasidah.ramadhan.offline.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filterSaver = new IntentFilter("com.cyvavia.qasidah.ramadhan.offline.AudioCacheSaver.broadcast.SAVED");
            filterSaver.addAction("com.cyvavia.qasidah.ramadhan.offline.AudioCacheSaver.broadcast.CANCELLED");
            filterSaver.addAction("com.cyvavia.qasidah.ramadhan.offline.AudioCacheSaver.broadcast.ERROR");
            filterSaver.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filterSaver);
                // No save is in flight for a freshly created service, so later SAVED, CANCELLED or
                // ERROR results that name no file are ignored.
                this.savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cyvavia.qasidah.ramadhan.offline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.cyvavia.qasidah.ramadhan.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.cyvavia.qasidah.ramadhan.offline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.cyvavia.qasidah.ramadhan.offline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Starts with no load in flight, so loader results are ignored until loadFile sets
                // a name.
                this.loadingFile = "";
            }
        }

        // Results of AudioCacheUpdater, which records downloads into cache files that are not
        // current, so the pending count can still be settled for them.
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cyvavia.qasidah.ramadhan.offline.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.cyvavia.qasidah.ramadhan.offline.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.cyvavia.qasidah.ramadhan.offline.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Receivers are removed first, so no late result touches the map once it is released below.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            this.savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            this.loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // saveCache puts the map into the static table before starting the saver. The saver can
        // therefore still read it after this.cacheMap is set to null a few lines down.
        saveIfChanged();
        // Listeners are detached because the map may live on in the static table after this
        // instance is gone.
        if (this.cacheMap != null) {
            this.cacheMap.statusListener = null;
            this.cacheMap.deleteListener = null;
        }
        this.cacheMap = null;
        super.onDestroy();
    }

    /**
     * Each action is dispatched on its string. An unknown action does nothing. START_NOT_STICKY
     * keeps the system from restarting the service with a null intent after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.cyvavia.qasidah.ramadhan.offline.AudioCache.action.START")) {
            // Just start the service, no-op.
        } else if (action.equals("com.cyvavia.qasidah.ramadhan.offline.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.cyvavia.qasidah.ramadhan.offline.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current file. For example, SAVE_CACHE
            // without the extra while currentFile is "a.cache" saves "a.cache". With neither value
            // set, saveFile ends in saveCache and nothing happens.
            if ((fileName == null || fileName.length() == 0)
                    && this.currentFile != null && this.currentFile.length() > 0)
                fileName = this.currentFile;
            // With ONLY_IF_CHANGED, the save runs only when a change was stamped after the last
            // confirmed save.
            if (intent.getBooleanExtra("com.cyvavia.qasidah.ramadhan.offline.extra.ONLY_IF_CHANGED", false)) {
                if (hasChanged())
                    saveFile(fileName);
            } else
                saveFile(fileName);
        } else if (action.equals("com.cyvavia.qasidah.ramadhan.offline.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.cyvavia.qasidah.ramadhan.offline.extra.FILENAME");
            // The same fallback as for SAVE_CACHE. An empty result ends in loadFile's guard.
            if ((fileName == null || fileName.length() == 0)
                    && this.currentFile != null && this.currentFile.length() > 0)
                fileName = this.currentFile;
            loadFile(fileName);
        } else if (action.equals("com.cyvavia.qasidah.ramadhan.offline.AudioCache.action.SET_ITEM")) {
            // Nothing to do.
        } else if (action.equals("com.cyvavia.qasidah.ramadhan.offline.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.cyvavia.qasidah.ramadhan.offline.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.cyvavia.qasidah.ramadhan.offline.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.cyvavia.qasidah.ramadhan.offline.extra.AUTOPLAY", false);
            // The pending intent is passed on to the downloader and is sent when the download
            // finishes with AUTOPLAY set.
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.cyvavia.qasidah.ramadhan.offline.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.cyvavia.qasidah.ramadhan.offline.AudioCache.action.DELETE")) {
            // DELETE names the entry by its source URI in FROM_URI. The result is reported through
            // DELETED or ERROR broadcasts, and the boolean return is dropped here.
            String fileName = intent.getStringExtra("com.cyvavia.qasidah.ramadhan.offline.extra.FROM_URI");
            deleteCache(fileName);
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this same instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again after all had
        // unbound.
        return true;
    }

    /**
     * With no map cached under fileName, a fresh empty map (with switchFiles, the map being left)
     * becomes current at once and the file is loaded in the background; the LOADED broadcast calls
     * back here with switchFiles true to take in the loaded map.
     */
    private void setCurrentFile(String fileName, boolean switchFiles) {
        // Audio cache map will be keyed to the audio cache filename
        AudioCacheMap cacheMap = getCache(fileName);
        if (cacheMap == null) {
            // With switchFiles the map being left becomes the new file's map, so its entries are
            // merged into the file's own when they load.
            if (!switchFiles || this.cacheMap == null)
                this.cacheMap = new AudioCacheMap(cacheDeleteListener);
            // A map taken from outside or freshly made needs the status listener, or its changes
            // would not mark the cache as changed.
            this.cacheMap.statusListener = cacheStatusListener;
            // Stored before loading, so the LOADED handler's getCache finds a map even if the
            // loader does not store one.
            putCache(fileName, this.cacheMap);
            loadFile(fileName);
        } else {
            // A map stored earlier, for example one held for a save, may have had its listeners
            // cleared in onDestroy, so they are set again.
            cacheMap.deleteListener = cacheDeleteListener;
            cacheMap.statusListener = cacheStatusListener;
            // Merging into the stored map keeps entries recorded in the live map while the file
            // loaded. A map merged into itself is skipped.
            if (switchFiles && this.cacheMap != null && cacheMap != this.cacheMap)
                cacheMap.merge(this.cacheMap);
            this.cacheMap = cacheMap;
        }
        // Set in both branches, so later LOADED results for this name pass the currentFile check
        // in AudioCacheLoaderReceiver.
        this.currentFile = fileName;
    }

    // Loads another cache file to be merged into the current one and then deleted,
    // unless it is already known to be missing.
    public final void mergeCache(String fileName) {
        // An empty name does nothing. A null name fails at length().
        if (fileName.length() > 0) {
            boolean notFound = false;
            if (fileName.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null)
                    notFound = prefs.getBoolean("notfound_" + fileName, false);
            }
            // The current file is never merged into itself. Its results come back flagged
            // MERGE_AND_DELETE, and the loader receiver merges, deletes the file and marks it not
            // found.
            if (!notFound && !fileName.equals(currentFile)) {
                Intent i = new Intent(this, AudioCacheLoader.class);
                i.putExtra("com.cyvavia.qasidah.ramadhan.offline.extra.FILENAME", fileName);
                i.putExtra("com.cyvavia.qasidah.ramadhan.offline.extra.MERGE_AND_DELETE", true);
                startService(i);
            }
        }
    }

    // Saves the current cache file before switching to another one.
    public final void switchFile(String fileName) {
        // Example: with currentFile "a" and a live map, switchFile("b") stores and saves "a", then
        // makes "b" current with a fresh or stored map. switchFile("a") does nothing. With an
        // empty currentFile, "b" takes over the live map, whose entries are merged in later.
        if (fileName.length() > 0) {
            if (this.cacheMap != null) {
                if (fileName.equals(currentFile)) return;
                if (currentFile == null || currentFile.length() <= 0) {
                    setCurrentFile(fileName, true);
                    return;
                }
                // Stored under the old name first, so the saver writes the map being left and not
                // the one that replaces it.
                putCache(currentFile, this.cacheMap);
                saveFile(currentFile);
            }
            // Reached when there is no live map or after the old file's save has started. Passing
            // false keeps the old file's entries out of the new file.
            setCurrentFile(fileName, false);
        }
    }

    /**
     * Strictly greater, so a change stamped at 1000 after a save requested at 900 reads as
     * changed, while a change at 900 with lastSaveTime 900 does not.
     */
    private boolean hasChanged() { return lastChangeTime > lastSaveTime; }

    private void addPending(String fromUri) {
        // A set, so adding a URI that is already pending leaves one entry.
        if (this.pendingDownloads == null) this.pendingDownloads = new ArraySet<>();
        this.pendingDownloads.add(fromUri);
    }

    /**
     * Null URIs and the absent set both read as not pending.
     */
    final boolean isPending(String fromUri) {
        return this.pendingDownloads != null
                && fromUri != null
                && this.pendingDownloads.contains(fromUri);
    }

    /**
     * Each setter changes the live map, which reports status changes through the status listener.
     * Calls made while the map is null are dropped.
     */
    public void setProgress(String key, int progress) {
        if (this.cacheMap != null) this.cacheMap.setProgress(key, progress);
    }

    public void setSaved(String key, boolean saved) {
        if (this.cacheMap != null) this.cacheMap.setCached(key, saved);
    }

    public void setStatus(String key, CacheItem.Status status) {
        if (this.cacheMap != null) this.cacheMap.setStatus(key, status);
    }

    /**
     * Queues a plain download: no overwrite, no autoplay and no autoplay intent.
     */
    public boolean queueDownload(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, already cached with its file present, or
     * handed to the downloader. It returns false with no map, with an empty URI, or while offline.
     */
    public boolean download(String fromUri, boolean overwrite, boolean autoplay,
                            PendingIntent autoPlayIntent) {
        // A repeat request never starts a second downloader, so activeDownloads counts each
        // pending URI once.
        if (isPending(fromUri)) return true;

        boolean downloaded = false;

        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // A cached entry whose file has vanished falls through and is downloaded again. With
            // overwrite, the cached copy is skipped and the download always runs.
            if (!overwrite && cacheMap.isCached(fromUri)) {
                String toPath = cacheMap.getLocalPath(fromUri);
                File file = new File(toPath);
                if (file.exists()) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                    downloaded = true; // It's already there.
                    // Tell the front end that it's already there.
                    Intent sendIntent = new Intent();
                    sendIntent.setAction("com.cyvavia.qasidah.ramadhan.offline.AudioCache.broadcast.ALREADY_IN_CACHE");
                    sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    sendIntent.putExtra("com.cyvavia.qasidah.ramadhan.offline.extra.FROM_URI", fromUri);
                    sendIntent.putExtra("com.cyvavia.qasidah.ramadhan.offline.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(sendIntent);
                    return downloaded;
                }
            }

            // Offline requests return false and leave the entry's status as it was.
            if (NetworkStatus.isConnected()) {
                cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);

                // Make sure it has a directory at least
                new File(cacheMap.getDirectory()).mkdirs();

                // The new local path is stored on the entry before the downloader starts, so the
                // TO_PATH extra below reads it back from the map.
                String toPath = cacheMap.createLocalPath(fromUri);
                cacheMap.setLocalPath(fromUri, toPath);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.cyvavia.qasidah.ramadhan.offline.extra.FROM_URI", fromUri);
                intent.putExtra("com.cyvavia.qasidah.ramadhan.offline.extra.TO_PATH", cacheMap.getLocalPath(fromUri));
                intent.putExtra("com.cyvavia.qasidah.ramadhan.offline.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.cyvavia.qasidah.ramadhan.offline.extra.AUTOPLAY", autoplay);
                // The cache file name travels with the download, so FileDownloaderReceiver can
                // tell whether the result belongs to the current file or must go to
                // AudioCacheUpdater.
                intent.putExtra("com.cyvavia.qasidah.ramadhan.offline.extra.AUDIO_CACHE_FILENAME", this.currentFile);
                intent.putExtra("com.cyvavia.qasidah.ramadhan.offline.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayIntent != null)
                    intent.putExtra("com.cyvavia.qasidah.ramadhan.offline.extra.AUTOPLAY_INTENT", autoPlayIntent);
                intent.putExtra("com.cyvavia.qasidah.ramadhan.offline.extra.OVERWRITE", false);
                // An HTML response is listed as unacceptable, since it is not audio.
                ArrayList<String> unacceptables = new ArrayList<>();
                unacceptables.add("text/html");
                intent.putStringArrayListExtra("com.cyvavia.qasidah.ramadhan.offline.extra.UNACCEPTABLE_MIME_TYPES", unacceptables);
                // Put up ongoing service notification to keep us from early death
                final Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // The counter goes up only for a request that starts the downloader; its
                // DOWNLOADED, CANCELLED or ERROR result decrements it, and foreground ends when it
                // reaches zero.
                this.activeDownloads++;
                // Foreground starts before the downloader, so the service holds foreground status
                // for the whole download. Repeat calls update the same notification id.
                startForeground(R.id.audio_download_notification, notification);
                startService(intent);

                // Marked pending last, so the result broadcast finds the URI in isPending and
                // settles the count.
                addPending(fromUri);

                downloaded = true;
            }
        }

        return downloaded;
    }

    /**
     * Only QUEUED or DOWNLOADING entries are cancelled. The downloader's CANCELLED broadcast then
     * sets the status and settles the count in FileDownloaderReceiver.
     */
    public final void cancelDownload(String fromUri) {
        if (this.cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.Status status = this.cacheMap.getStatus(fromUri);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent("com.cyvavia.qasidah.ramadhan.offline.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.cyvavia.qasidah.ramadhan.offline.extra.FROM_URI", fromUri);
                intent.putExtra("com.cyvavia.qasidah.ramadhan.offline.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.cyvavia.qasidah.ramadhan.offline.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    /**
     * Returns false with no map, an empty key, no network or an untracked entry. It returns true
     * when there is no local path or once deletion is scheduled. The outcome of a background
     * delete arrives later as a DELETED or ERROR broadcast.
     */
    public boolean deleteCache(String fromURI) {
        if (this.cacheMap == null || fromURI == null || fromURI.length() <= 0 || !NetworkStatus.isConnected())
            return false;

        if (!cacheMap.isCached(fromURI)) return false;

        final String localPath = cacheMap.getLocalPath(fromURI);
        if (localPath == null || localPath.length() <= 0) return true;

        File f = new File(localPath);
        // The delete runs off the main thread. On success the entry is marked not cached and
        // READY, so it can be downloaded again.
        if (f.exists()) {
            // Delete on a background thread
            FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onResult(boolean deleted) {
                    if (deleted) {
                        cacheMap.setCached(fromURI, false);
                        cacheMap.setStatus(fromURI, CacheItem.Status.READY);
                        broadcastDeleted(fromURI, localPath);
                    } else
                        broadcastFailure(fromURI, getString(R.string.unable_to_delete_file, localPath));
                }
            });
            deleteTask.execute(localPath);
        } else {
            cacheMap.setCached(fromURI, false);
            cacheMap.setStatus(fromURI, CacheItem.Status.READY);
        }

        return true;
    }

    /**
     * With no map, each getter returns an empty item, false or "" instead of failing.
     */
    public CacheItem getItem(String key) {
        return this.cacheMap != null ? this.cacheMap.getItem(key) : CacheItem.empty();
    }

    public boolean isTracked(String key) {
        return this.cacheMap != null ? this.cacheMap.isTracked(key) : false;
    }

    public boolean isCached(String key) {
        return this.cacheMap != null ? this.cacheMap.isCached(key) : false;
    }

    public String getLocalPath(String key) {
        return this.cacheMap != null ? this.cacheMap.getLocalPath(key) : "";
    }

    /**
     * Tells the front end that a save or load of the named cache file was cancelled.
     */
    final void broadcastCancelled(String fileName) {
        Intent i = new Intent();
        i.setAction("com.cyvavia.qasidah.ramadhan.offline.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.cyvavia.qasidah.ramadhan.offline.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * A generic error that names no entry: FILE is "" and there is no ERROR_MESSAGE extra.
     */
    final void broadcastError() {
        Intent i = new Intent();
        i.setAction("com.cyvavia.qasidah.ramadhan.offline.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.cyvavia.qasidah.ramadhan.offline.extra.FILE", "");
        broadcastManager.sendBroadcast(i);
    }

    final void broadcastLoaded(String fileName) {
        Intent i = new Intent();
        i.setAction("com.cyvavia.qasidah.ramadhan.offline.AudioCache.broadcast.LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.cyvavia.qasidah.ramadhan.offline.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Sent after a background delete succeeds, with the source URI and the removed path.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent i = new Intent();
        i.setAction("com.cyvavia.qasidah.ramadhan.offline.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.cyvavia.qasidah.ramadhan.offline.extra.FROM_URI", fromUri);
        i.putExtra("com.cyvavia.qasidah.ramadhan.offline.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Carries an error message and the entry's key, unlike the generic broadcastError.
     */
    final void broadcastFailure(String fromUri, String error) {
        Intent i = new Intent();
        i.setAction("com.cyvavia.qasidah.ramadhan.offline.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.cyvavia.qasidah.ramadhan.offline.extra.ERROR_MESSAGE", error);
        i.putExtra("com.cyvavia.qasidah.ramadhan.offline.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Sent for downloads finished in the current map and for those recorded by AudioCacheUpdater.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent i = new Intent();
        i.setAction("com.cyvavia.qasidah.ramadhan.offline.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.cyvavia.qasidah.ramadhan.offline.extra.FROM_URI", fromUri);
        i.putExtra("com.cyvavia.qasidah.ramadhan.offline.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Results of AudioCacheSaver. Each one is accepted only for the file named in savingFile, so a
     * result from an older or duplicate save leaves the state alone.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.cyvavia.qasidah.ramadhan.offline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.cyvavia.qasidah.ramadhan.offline.extra.FILENAME");
                if (fileName == null || !fileName.equals(savingFile))
                    return; // This is not our file

                // Only a confirmed SAVED moves lastSaveTime, to when that save was asked for, so a
                // change made while it ran is saved again; a cancelled or failed save leaves
                // hasChanged true so the next check saves again.
                lastSaveTime = saveStartTime;

                Intent sendIntent = new Intent();
                sendIntent.setAction("com.cyvavia.qasidah.ramadhan.offline.AudioCache.broadcast.SAVED");
                sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                sendIntent.putExtra("com.cyvavia.qasidah.ramadhan.offline.extra.FILENAME", fileName);
                broadcastManager.sendBroadcast(sendIntent);

                // Now that we're done saving, if we have a file queued up, load that.
                savingFile = "";
                if (queuedFile != null && queuedFile.length() > 0) {
                    loadFile(queuedFile);
                    queuedFile = "";
                }
            } else if ("com.cyvavia.qasidah.ramadhan.offline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // A cancelled save leaves lastSaveTime alone, so the next check saves again.
                String fileName = intent.getStringExtra("com.cyvavia.qasidah.ramadhan.offline.extra.FILENAME");
                if (fileName == null || !fileName.equals(savingFile))
                    return; // This is not our file

                broadcastCancelled(fileName);

                savingFile = "";
                if (queuedFile != null && queuedFile.length() > 0) {
                    loadFile(queuedFile);
                    queuedFile = "";
                }
            } else if ("com.cyvavia.qasidah.ramadhan.offline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.cyvavia.qasidah.ramadhan.offline.extra.FILENAME");
                if (fileName == null || !fileName.equals(savingFile))
                    return; // This is not our file

                // Reported with the generic broadcastError, which does not name the file.
                broadcastError();

                savingFile = "";
                if (queuedFile != null && queuedFile.length() > 0) {
                    loadFile(queuedFile);
                    queuedFile = "";
                }
            }
        }
    }

    /**
     * Results of AudioCacheUpdater for downloads recorded into a cache file that is not current.
     * Only results for pending URIs settle the download count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.cyvavia.qasidah.ramadhan.offline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.cyvavia.qasidah.ramadhan.offline.extra.KEY");
                if (key == null || key.length() <= 0) return;

                String path = intent.getStringExtra("com.cyvavia.qasidah.ramadhan.offline.extra.PATH");
                boolean autoplay = intent.getBooleanExtra("com.cyvavia.qasidah.ramadhan.offline.extra.AUTOPLAY", false);

                // The autoplay extras arrive with the result, so playback can start once the entry
                // is recorded.
                if (autoplay) {
                    PendingIntent autoPlayIntent = intent.getParcelableExtra("com.cyvavia.qasidah.ramadhan.offline.extra.AUTOPLAY_INTENT");
                    if (autoPlayIntent != null) {
                        try {
                            autoPlayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // Well, what can be done?
                        }
                    }
                }

                // Pending downloads are settled, and only when the count reaches zero is the cache
                // saved and the foreground removed.
                if (isPending(key)) {
                    pendingDownloads.remove(key);
                    if (pendingDownloads != null && pendingDownloads.isEmpty()) pendingDownloads = null;

                    broadcastDownloaded(key, path);

                    activeDownloads--;

                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else
                    // Not a download we were waiting on
                    broadcastDownloaded(key, path);
            } else if ("com.cyvavia.qasidah.ramadhan.offline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.cyvavia.qasidah.ramadhan.offline.extra.KEY");
                if (key == null || key.length() <= 0) return;
                // Results for URIs not awaited are dropped and produce no broadcast.
                if (!isPending(key)) return; // This wasn't something we were waiting for

                if (pendingDownloads != null) {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty()) pendingDownloads = null;
                }

                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveIfChanged(); // Does nothing if no changes
                    stopForeground(true);
                }
            } else if ("com.cyvavia.qasidah.ramadhan.offline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.cyvavia.qasidah.ramadhan.offline.extra.KEY");
                if (key == null || key.length() <= 0) return;
                if (!isPending(key)) return; // This wasn't something we were waiting for

                if (pendingDownloads != null) {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty()) pendingDownloads = null;
                }

                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveIfChanged(); // Does nothing if no changes
                    stopForeground(true);
                }
            }
        }
    }

    /**
     * Results of AudioCacheLoader, both plain loads started by loadFile and merge loads started by
     * mergeCache, told apart by the MERGE_AND_DELETE extra.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.cyvavia.qasidah.ramadhan.offline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.cyvavia.qasidah.ramadhan.offline.extra.FILENAME");
                if (fileName == null || fileName.length() <= 0) return;

                // Merge load: the loaded map takes the live entries and becomes current under the
                // current file name, then the loaded file is deleted and marked not found.
                if (intent.getBooleanExtra("com.cyvavia.qasidah.ramadhan.offline.extra.MERGE_AND_DELETE", false)) {
                    // Merge the loaded cache with the current one, then delete the loaded file.
                    if (fileName.length() > 0 && !fileName.equals(currentFile)) {
                        // The loaded map is read from the static table by name. When it is absent,
                        // nothing is merged or broadcast.
                        AudioCacheMap otherCache = getCache(fileName);
                        if (otherCache != null) {
                            // Set before the merge, so status changes from the merged map reach
                            // this service.
                            otherCache.deleteListener = cacheDeleteListener;
                            otherCache.statusListener = cacheStatusListener;
                            if (otherCache != cacheMap && cacheMap != null)
                                otherCache.merge(cacheMap);
                            cacheMap = otherCache;

                            // Stored under the current name, so the next save writes the merged
                            // map to the current file rather than to the one being removed.
                            putCache(currentFile, cacheMap);

                            final File file = getFileStreamPath(fileName);
                            final String path = file.getAbsolutePath();
                            if (file.exists()) {
                                FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public void onResult(boolean deleted) {
                                    }
                                }); // Don't need to know when it's done
                                deleteTask.execute(path);
                            }
                            // Marked not found, so a later mergeCache for this name skips loading
                            // a file that is being deleted.
                            markNotFound(AudioCacheService.this, fileName);

                            // The loaded map is now stored under the current name, so its entry
                            // under the old name is removed.
                            if (fileName != null && fileName.length() > 0 && caches != null)
                                caches.remove(fileName);

                            // Stamped, so the merged result counts as unsaved and is written by
                            // the next saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(fileName);
                        }
                    }
                } else {
                    // A plain load is taken in only if its file is still current. A load for a
                    // file switched away from is dropped, and loadingFile keeps that name.
                    if (fileName.equals(currentFile)) {
                        // With switchFiles true, getCache returns the loaded map, and the live
                        // map's entries are merged into it before it becomes current.
                        setCurrentFile(fileName, true);

                        if (fileName.equals(queuedFile)) queuedFile = "";

                        // Marks the merged map as changed, so it saves on exit.
                        lastChangeTime = System.currentTimeMillis(); // So that it saves on exit

                        broadcastLoaded(fileName);

                        // Cleared only after LOADED is sent, so a loadFile for the same name made
                        // in between is still treated as a repeat.
                        loadingFile = "";
                    }
                }
            } else if ("com.cyvavia.qasidah.ramadhan.offline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.cyvavia.qasidah.ramadhan.offline.extra.FILENAME");
                if (fileName == null || !fileName.equals(loadingFile)) return;
                broadcastCancelled(fileName);
                loadingFile = "";
            } else if ("com.cyvavia.qasidah.ramadhan.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.cyvavia.qasidah.ramadhan.offline.extra.FILENAME");
                // A merge source that no longer exists is marked, so mergeCache skips it from then
                // on. No error is broadcast for it.
                if (intent.getBooleanExtra("com.cyvavia.qasidah.ramadhan.offline.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                    return;
                }

                if (fileName == null || !fileName.equals(loadingFile)) return;
                broadcastError();
                loadingFile = "";
            } else if ("com.cyvavia.qasidah.ramadhan.offline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.cyvavia.qasidah.ramadhan.offline.extra.FILENAME");
                // Merge load errors are dropped quietly. Unlike FILE_NOT_FOUND, the file is not
                // marked, so a later merge tries it again.
                if (intent.getBooleanExtra("com.cyvavia.qasidah.ramadhan.offline.extra.MERGE_AND_DELETE", false))
                    return;

                if (fileName == null || !fileName.equals(loadingFile)) return;
                broadcastError();
                loadingFile = "";
            }
        }
    }

    /**
     * Results of FileDownloader. The local currentFile flag shadows the field and says whether the
     * download was made for the current cache file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String audioCacheFilename = intent.getStringExtra("com.cyvavia.qasidah.ramadhan.offline.extra.AUDIO_CACHE_FILENAME");
            // False when the extra is missing. Results for other files are then accepted only for
            // URIs the live map already tracks.
            boolean currentFile = audioCacheFilename != null && audioCacheFilename.equals(AudioCacheService.this.currentFile);

            if ("com.cyvavia.qasidah.ramadhan.offline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.cyvavia.qasidah.ramadhan.offline.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) return;
                // Only modify entries of the current file or entries we are already tracking.
                if (!currentFile && !cacheMap.isTracked(fromUri))
                    return;

                String toPath = intent.getStringExtra("com.cyvavia.qasidah.ramadhan.offline.extra.TO_PATH");

                cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);

                // Marked pending here as well, so the finished result settles the count even when
                // this service did not start the download itself.
                addPending(fromUri);

                // Resend the broadcast so that the app front end can act on it.
                Intent sendIntent = new Intent();
                sendIntent.setAction("com.cyvavia.qasidah.ramadhan.offline.AudioCache.broadcast.DOWNLOADING");
                sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                sendIntent.putExtra("com.cyvavia.qasidah.ramadhan.offline.extra.FROM_URI", fromUri);
                sendIntent.putExtra("com.cyvavia.qasidah.ramadhan.offline.extra.TO_PATH", toPath);
                broadcastManager.sendBroadcast(sendIntent);
            }

            if ("com.cyvavia.qasidah.ramadhan.offline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.cyvavia.qasidah.ramadhan.offline.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) return;

                // The entry is marked cached and DOWNLOADED in the live map. When the download
                // belongs to another file but the URI is tracked here, both this map and the
                // updater record it.
                if (currentFile || cacheMap.isTracked(fromUri)) {
                    String toPath = intent.getStringExtra("com.cyvavia.qasidah.ramadhan.offline.extra.TO_PATH");

                    cacheMap.setCached(fromUri, true);
                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                    if (intent.getBooleanExtra("com.cyvavia.qasidah.ramadhan.offline.extra.AUTOPLAY", false)) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.cyvavia.qasidah.ramadhan.offline.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Well, what can be done?
                            }
                        }
                    }

                    // Example: a current-file download not in the pending set still takes one off,
                    // while a tracked download of another file takes one off only if it is
                    // pending.
                    int activeDownloadsInc = 0;

                    if (currentFile || isPending(fromUri))
                        activeDownloadsInc = 1;

                    // Removed from the pending set before the DOWNLOADED broadcast, so a listener
                    // that calls download again starts a new download.
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }

                    broadcastDownloaded(fromUri, toPath);

                    if (activeDownloadsInc != 0) {
                        activeDownloads--;
                        // A count at zero or below is clamped to zero. Only then are changes saved
                        // and the foreground notification removed.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged(); // Does nothing if no changes
                            stopForeground(true);
                        }
                    }
                }

                if (!currentFile) {
                    // The download belongs to another cache file: let the updater record it there.
                    String toPath = intent.getStringExtra("com.cyvavia.qasidah.ramadhan.offline.extra.TO_PATH");
                    if (audioCacheFilename != null && audioCacheFilename.length() > 0
                            && fromUri != null && fromUri.length() > 0
                            && toPath != null && toPath.length() > 0) {
                        // Started as a foreground service. On Android 8 and later the updater must
                        // call startForeground itself soon after it starts.
                        Intent updateIntent = new Intent("com.cyvavia.qasidah.ramadhan.offline.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            // Every downloader extra, including AUTOPLAY and AUTOPLAY_INTENT, is
                            // passed on to the updater with the intent.
                            updateIntent.putExtras(intent.getExtras());
                        }
                        updateIntent.putExtra("com.cyvavia.qasidah.ramadhan.offline.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                        updateIntent.putExtra("com.cyvavia.qasidah.ramadhan.offline.extra.KEY", fromUri);
                        updateIntent.putExtra("com.cyvavia.qasidah.ramadhan.offline.extra.PATH", toPath);
                        ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                    }
                }
                // DOWNLOADED ends here, so none of the checks below run for it.
                return;
            }

            if ("com.cyvavia.qasidah.ramadhan.offline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.cyvavia.qasidah.ramadhan.offline.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) return;
                if (!currentFile && !cacheMap.isTracked(fromUri)) return;

                // Missing byte counts read as 0.
                long progress = intent.getLongExtra("com.cyvavia.qasidah.ramadhan.offline.extra.PROGRESS_BYTES", 0);
                long total = intent.getLongExtra("com.cyvavia.qasidah.ramadhan.offline.extra.TOTAL_BYTES", 0);

                // Show the progress in the notification, with the file name
                String toPath = intent.getStringExtra("com.cyvavia.qasidah.ramadhan.offline.extra.TO_PATH");
                // Example: "/data/cache/a.mp3" shows as "a.mp3", and "C:\x\a.mp3" as "a.mp3"
                // through the backslash fallback. A path with neither separator is shown whole.
                String file = "";
                if (toPath != null) {
                    file = toPath;
                    int index = toPath.lastIndexOf('/');
                    if (index < 0) index = toPath.lastIndexOf('\\');
                    if (index >= 0) file = toPath.substring(index + 1);
                }

                // The byte counts are cast to int for setProgress. The bar stays determinate.
                final Notification notification = getNotificationBuilder()
                        .setContentText(file)
                        .setProgress((int) total, (int) progress, false)
                        .build();
                // Posted under the startForeground id, so it updates the foreground notification
                // in place.
                notificationManager.notify(R.id.audio_download_notification, notification);
            }

            if ("com.cyvavia.qasidah.ramadhan.offline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.cyvavia.qasidah.ramadhan.offline.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) return;
                if (!currentFile && !cacheMap.isTracked(fromUri)) return;

                // The status is set even when the count is not touched below.
                cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);

                // Decrease active downloads, but only if it was in pending downloads

                if (!currentFile && !isPending(fromUri)) return;

                // Reached only for the current file or for a pending URI, so each counted download
                // takes off one at most through this path.
                if (pendingDownloads != null) {
                    pendingDownloads.remove(fromUri);
                    if (pendingDownloads.isEmpty()) pendingDownloads = null;
                }

                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveIfChanged(); // Does nothing if no changes
                    stopForeground(true);
                }
            }

            if ("com.cyvavia.qasidah.ramadhan.offline.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.cyvavia.qasidah.ramadhan.offline.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) return;
                if (!currentFile && !cacheMap.isTracked(fromUri)) return;

                // The status is set before the error broadcast, so a listener sees ERROR on the
                // entry.
                cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);

                // An error message from the downloader is passed on with the URI in the FILE extra;
                // without one the generic broadcastError is sent.
                String fileName = intent.getStringExtra("com.cyvavia.qasidah.ramadhan.offline.extra.ERROR_MESSAGE");
                if (fileName != null && fileName.length() > 0) {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction("com.cyvavia.qasidah.ramadhan.offline.AudioCache.broadcast.ERROR");
                    sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    sendIntent.putExtra("com.cyvavia.qasidah.ramadhan.offline.extra.ERROR_MESSAGE", fileName);
                    sendIntent.putExtra("com.cyvavia.qasidah.ramadhan.offline.extra.FILE", fromUri);
                    broadcastManager.sendBroadcast(sendIntent);
                } else
                    broadcastError(); // Send generic message

                // Decrease active downloads, but only if it was in pending downloads

                if (!currentFile && !isPending(fromUri)) return;

                // The same settling as for CANCELLED: the URI leaves the pending set, and at zero
                // changes are saved and foreground ends.
                if (pendingDownloads != null) {
                    pendingDownloads.remove(fromUri);
                    if (pendingDownloads.isEmpty()) pendingDownloads = null;
                }

                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveIfChanged(); // Does nothing if no changes
                    stopForeground(true);
                }
            }
        }
    }
}
