/*
 * A background IntentService that loads a playlist from a file, expands the current playlist from
 * string-array resources, and saves it back to a file. LOAD, EXPAND and SAVE intents run one at a
 * time on the service's worker thread. CANCEL is caught in onStartCommand on the main thread and
 * flags the running loader or expander. Each step's status goes into both a volatile field and
 * SharedPreferences, so the static isLoading/isSaving/isExpanding checks can read it from any
 * Context. The current playlist sits in a static field shared across service instances, and
 * results are announced by local broadcasts that carry status, filename and playlist id extras.
 */
package com.cyvavia.qasidah.ramadhan.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio506152_PlaylistManager extends IntentService {
    /**
     * This preferences file holds only the status key, which setStatus writes and getStatus reads.
     */
    private static final String PREFS_NAME =
            "com.cyvavia.qasidah.ramadhan.offline.Audio506152.PlaylistManager";
    private static final String SETTINGS_KEY_STATUS = "STATUS";

    /**
     * Actions and broadcast actions share the prefix that getActionPrefix returns.
     */
    private static final String ACTION_LOAD =
            "com.cyvavia.qasidah.ramadhan.offline.Audio506152.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.cyvavia.qasidah.ramadhan.offline.Audio506152.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.cyvavia.qasidah.ramadhan.offline.Audio506152.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.cyvavia.qasidah.ramadhan.offline.Audio506152.PlaylistManager.action.CANCEL";

    private static final String ACTION_BROADCAST_PLAYLIST_LOADED =
            "com.cyvavia.qasidah.ramadhan.offline.Audio506152.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED =
            "com.cyvavia.qasidah.ramadhan.offline.Audio506152.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED =
            "com.cyvavia.qasidah.ramadhan.offline.Audio506152.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED =
            "com.cyvavia.qasidah.ramadhan.offline.Audio506152.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_ERROR =
            "com.cyvavia.qasidah.ramadhan.offline.Audio506152.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a different prefix from the actions, so getActionPrefix does not cover them.
     */
    private static final String EXTRA_FILENAME =
            "com.cyvavia.qasidah.ramadhan.offline.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.cyvavia.qasidah.ramadhan.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
            "com.cyvavia.qasidah.ramadhan.offline.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.cyvavia.qasidah.ramadhan.offline.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
            "com.cyvavia.qasidah.ramadhan.offline.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.cyvavia.qasidah.ramadhan.offline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.cyvavia.qasidah.ramadhan.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.cyvavia.qasidah.ramadhan.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.cyvavia.qasidah.ramadhan.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Set in onCreate; every broadcast in this class goes through it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread; broadcastError and the NOT_LOADED broadcast read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Holds the file object of the latest load or save, so that a cancel or onDestroy can mark it
     * cancelled.
     */
    private volatile Playlist.PlaylistFile loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by CANCEL and never cleared in this instance, so a LOAD or EXPAND that later passes
     * its checks in the same instance reports cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives the service instance; within this class only
     * storePlaylistAndBroadcast writes it, through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * EXPANDING counts as both loading and saving, because an expansion may be followed by a save.
     * The status comes from preferences, so it can be a value left from an earlier run.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    public Audio506152_PlaylistManager() {
        super("Audio506152_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename;
        // A null intent is ignored, with no status change and no broadcast.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // With the extra missing, the default is one day (86,400,000 ms); createLoadIntent
            // always passes 0, which turns off the staleness check in loadPlaylist.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);
            if (filename != null && !"".equals(filename)) {
                Playlist playlist = loadPlaylist(filename, maxAge);

                // Cancellation is checked before the result, so a cancel during loading wins even
                // when a playlist was read. The expander is checked too because the field can
                // remain from an earlier EXPAND.
                if ((cancelled) || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    // load has been cancelled
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist != null) {
                    storePlaylistAndBroadcastLoaded(playlist, filename);
                }
                else {
                    // NOT_LOADED carries the status loadPlaylist left, such as STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else {
                // Reached for a null or empty filename.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        }
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlist = null;

            // This local hides the static field. Expansion needs a playlist already stored by an
            // earlier LOAD or EXPAND.
            Playlist currentPlaylist = getCurrentPlaylist();
            if (currentPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = currentPlaylist.id;

            // Missing resource ids default to 0 and go unchanged to getStringArray below.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this test; savePlaylist then rejects it, which ends in
            // ERROR_SAVING and an error broadcast.
            boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra
                    (EXTRA_SAVE_AFTER_EXPANDING, false));

            if (cancelled) {
                // expansion has been cancelled
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylist.id);
                return;
            }
            else {
                Resources r;
                if (currentPlaylist != null && (r = getResources()) != null) {
                    expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist
                            .name);

                    if (expander != null) {
                        String[] playlistFiles = r.getStringArray(filesResId);
                        String[] playlistTitles = r.getStringArray(titlesResId);
                        String[] playlistDescrs = r.getStringArray(descriptionsResId);
                        String[] playlistTrackTypes = r.getStringArray(trackTypesResId);

                        // Copy over artist/genre fields
                        expander.artist = currentPlaylist.artist;
                        expander.genre = currentPlaylist.genre;

                        // Copy over ordering information
                        expander.ordering = currentPlaylist.ordering;
                        expander.orderingMode = currentPlaylist.orderingMode;

                        // Expand playlist from the resource arrays
                        playlist = expander
                                .expand(playlistFiles, playlistTitles,
                                        playlistDescrs, playlistTrackTypes).build();
                    }
                }
            }

            // Checked after expand because a CANCEL on the main thread can cancel the expander
            // while expand runs.
            if (expander!=null && expander.isCancelled()) {
                // expansion has been cancelled
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            }
            else if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService gets the playlist that was expanded, before
                // storePlaylistAndBroadcastExpanded replaces it in the static field.
                AudioService.onPlaylistExpanded(currentPlaylist);
                storePlaylistAndBroadcastExpanded(playlist);

                // When saving follows, the status moves from EXPANDED through SAVING to SAVED or
                // ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            // SAVE writes whatever the static field holds; a null playlist or a null or empty
            // filename ends in ERROR_SAVING.
            Playlist playlist = getCurrentPlaylist();
            filename = intent.getStringExtra(EXTRA_FILENAME);

            savePlaylist(playlist, filename);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Handled here so that the cancel takes effect while onHandleIntent is busy. The intent
        // still goes to super and is queued, but onHandleIntent has no CANCEL branch, so it does
        // nothing there.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (loader != null) {
                // Setting state directly is what loader.isCancelled() later reports in
                // loadPlaylist and onHandleIntent.
                loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left alone, so a save in progress is not marked
        // cancelled on destroy.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader
                .isSaving())) {
            loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isExpanding())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        // A new file object per load replaces the field, so a cancel targets this load.
        loader = new Playlist.PlaylistFile();

        if (loader != null) {

            try {
                // The time is taken before opening, so the age is measured from the start of the
                // load.
                long now = System.currentTimeMillis();

                loader.open(this, filename);

                if (loader.isCancelled() || loader.hasError()) {
                    // stop here if loading was cancelled or failed
                    if (loader.hasError()) setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }

                long age = now - loader.timestamp;

                // maxAge of 0 or less accepts any age. A timestamp in the future (negative age)
                // also counts as stale. Example: with maxAge 86,400,000 and a file written 25
                // hours ago, the age is 90,000,000, so the status is STALE and null is returned.
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                }
                else {
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // AudioService is told here, before the caller stores the playlist and
                    // broadcasts.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException is an IOException, so this catch must come first to give
                // the separate NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * The field is written first, then persisted with commit(), which writes synchronously, so a
     * getStatus that follows sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences
                (PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SETTINGS_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(SETTINGS_KEY_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored string is not the name of a
            // PlaylistStatus constant.
            return PlaylistStatus.valueOf(prefs.getString(SETTINGS_KEY_STATUS, defaultStatus.name()));
        }
        else {
            return defaultStatus;
        }
    }

    private void storePlaylistAndBroadcastLoaded(Playlist playlist, String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        storePlaylistAndBroadcast(playlist, broadcastIntent);
    }

    private void storePlaylistAndBroadcastExpanded(Playlist playlist) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        storePlaylistAndBroadcast(playlist, broadcastIntent);
    }

    /**
     * A null playlist stores nothing and sends no broadcast.
     */
    private void storePlaylistAndBroadcast(Playlist playlist, Intent broadcastIntent) {
        if (playlist != null) {
            setCurrentPlaylist(playlist);
            if (broadcastIntent != null) {
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        }
    }

    /**
     * A null playlist, a null or empty filename, or an IOException from save all fall through to
     * ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistFile(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);

                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Only get here on error
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The status extra is read from the field, so callers set the status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    public static String getActionPrefix() {
        return "com.cyvavia.qasidah.ramadhan.offline.Audio506152.PlaylistManager.";
    }

    /**
     * These accessors are unsynchronized; the worker thread writes the field while other
     * components may read it.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio506152_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 means a file of any age is accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

}
