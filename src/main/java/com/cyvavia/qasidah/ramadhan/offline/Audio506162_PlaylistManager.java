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

/**
 * An {@link IntentService} dedicated to load/save playlists asynchronously. It
 * uses the {@link Playlist} class as it's model.
 * <p>
 * This service operates it's tasks on a single queue. When the last queued task is
 * complete, the service allows itself to be destroyed by the system.</p>
 * <h4>Intent actions</h4>
 * <ul>
 * <li>{@link #ACTION_LOAD} - Loads a playlist from the file named by the
 * {@link #EXTRA_FILENAME} extra. The optional long extra
 * {@link #EXTRA_MAX_STALE_MILLS} sets the maximum accepted age of the file.
 * On completion the service fires one of the following events:
 *   <ul>
 *     <li>{@link #BROADCAST_PLAYLIST_LOADED}</li>
 *     <li>{@link #BROADCAST_PLAYLIST_NOT_LOADED}</li>
 *     <li>{@link #BROADCAST_ERROR}</li>
 *   </ul>
 * </li>
 * <li>{@link #ACTION_EXPAND} - Expands the last playlist loaded, using the
 * string array resources given by the int extras.</li>
 * <li>{@link #ACTION_SAVE} - Saves the last playlist to local storage.</li>
 * <li>{@link #ACTION_CANCEL} - Cancels any pending tasks and operations in the
 * service and stops it.</li>
 * </ul>
 */
public class Audio506162_PlaylistManager extends IntentService {

    /**
     * Returns the constant string which is prepended to the actions and broadcasts
     * of the service, so that there are no conflicts with other applications.
     * @return The prefix string, ending with a dot.
     */
    public static String getPackagePrefix() {
        // The prefix is prepended to actions and broadcasts only. The extra keys below are full
        // literal strings that do not use it, so senders and receivers must use the constants
        // rather than build keys from the prefix.
        return "com.cyvavia.qasidah.ramadhan.offline.Audio506162.PlaylistManager.";
    }

    /**
     * Intent action that signals the service to load a playlist from a local file.
     */
    static final String ACTION_LOAD = getPackagePrefix() + "action.LOAD";

    /**
     * Intent action that signals the service to expand the last successfully
     * loaded playlist.
     */
    static final String ACTION_EXPAND = getPackagePrefix() + "action.EXPAND";

    /**
     * Intent action that signals the service to save the last successfully
     * loaded playlist to local storage.
     */
    static final String ACTION_SAVE = getPackagePrefix() + "action.SAVE";

    /**
     * Intent action that signals the service to cancel all pending operations
     * and stop itself.
     */
    public static final String ACTION_CANCEL = getPackagePrefix() + "action.CANCEL";

    /**
     * Intent key whose extra value references the name of the file
     * that will be loaded, expanded, or saved by the service.
     */
    static final String EXTRA_FILENAME = "com.cyvavia.qasidah.ramadhan.offline.PlaylistManager.extra.FILENAME";

    /**
     * Broadcast intent that notifies a successful "load intent" action.
     */
    static final String BROADCAST_PLAYLIST_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_LOADED";

    /**
     * Intent key whose extra value references the id of the last playlist loaded.
     */
    static final String EXTRA_PLAYLIST_ID = "com.cyvavia.qasidah.ramadhan.offline.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Broadcast intent that notifies a successful "expand intent" action.
     */
    static final String BROADCAST_PLAYLIST_EXPANDED = getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Broadcast intent that notifies a successful "save intent" action.
     */
    static final String BROADCAST_PLAYLIST_SAVED = getPackagePrefix() + "broadcast.PLAYLIST_SAVED";

    /**
     * Broadcast intent that notifies a failed "load intent" action.
     */
    static final String BROADCAST_PLAYLIST_NOT_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Broadcast intent that notifies a failed service operation.
     */
    public static final String BROADCAST_ERROR = getPackagePrefix() + "broadcast.ERROR";

    /**
     * Intent key whose extra reference the status of a playlist manager operation.
     */
    static final String EXTRA_STATUS = "com.cyvavia.qasidah.ramadhan.offline.PlaylistManager.extra.STATUS";

    /**
     * Intent key whose extra value references the string array resource id
     * of the files.
     */
    static final String EXTRA_FILES_RES_ID = "com.cyvavia.qasidah.ramadhan.offline.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Intent key whose extra value is a boolean indicating if we want to save
     * the playlist right after expanding it.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.cyvavia.qasidah.ramadhan.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Intent key whose extra value references the string array resource id
     * of the titles.
     */
    static final String EXTRA_TITLES_RES_ID = "com.cyvavia.qasidah.ramadhan.offline.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * Intent key whose extra value references the string array resource id
     * of the descriptions.
     */
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.cyvavia.qasidah.ramadhan.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * Intent key whose extra value references the string array resource id
     * of the track types.
     */
    static final String EXTRA_TRACKTYPES_RES_ID = "com.cyvavia.qasidah.ramadhan.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Intent key whose extra value is a long integer with the maximum age in
     * milliseconds the service will accept for the playlist file.
     */
    public static final String EXTRA_MAX_STALE_MILLS = "com.cyvavia.qasidah.ramadhan.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Creates the service with the name of its worker thread.
     */
    public Audio506162_PlaylistManager() {
        // IntentService runs every queued intent on this one worker thread, so load, expand and
        // save never overlap within an instance.
        super("Audio506162_PlaylistManager");
    }

    // Working variables
    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because onStartCommand writes them on the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Once a cancel sets this, it is never cleared, so every later load or expand handled by this
     * instance reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * This is static, so the last playlist outlives the service instance and is shared with the
     * static getter and setter.
     */
    private static Playlist lastPlaylist;

    /**
     * Creates an intent that can queue a new loading task on the {@link Audio506162_PlaylistManager} service.
     * The intent sets a maximum age of <code>0</code>, so the file age is not checked.
     *
     * @param context          A valid {@link android.content.Context} object. Can't be null.
     * @param playlistFilename The file name to load the playlist from.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent =
                new Intent(ACTION_LOAD, null, context, Audio506162_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        // Zero disables the age check. Without this extra, the load handler falls back to a 24
        // hour limit.
        intent.putExtra(EXTRA_MAX_STALE_MILLS, 0L);
        return intent;
    }

    /**
     * Internal method that attempts to load (and parse) a playlist file.
     * <p>
     * This method changes the playlist service status according to the results of
     * the operation performed. File reading exceptions are handled by this method.</p>
     *
     * @param playlistFilename Name of the playlist file to load.
     * @param maxStaleMillis   Maximum accepted age of the file in milliseconds.
     *                         <code>0</code> or less disables the check.
     * @return The loaded playlist, or <code>null</code> if the loader reports busy or done,
     * the file is stale ({@link PlaylistStatus#STALE}), not found
     * ({@link PlaylistStatus#NOT_FOUND}) or could not be read
     * ({@link PlaylistStatus#ERROR_LOADING}). A loaded playlist sets the
     * {@link PlaylistStatus#FRESH} status.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxStaleMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistFile();
        if(loader == null) return playlist;
        try {
            // The time is taken before the read, so the age is measured from when the load
            // started.
            long now = System.currentTimeMillis();
            loader.open(this, playlistFilename);
            // A failed read sets ERROR_LOADING; a cancel returns null without a status. The caller
            // then checks the loader again and reports cancellation if it was cancelled.
            if(loader.hasError()) setStatus(PlaylistStatus.ERROR_LOADING);
            if(loader.isCancelled() || loader.hasError()) return playlist;
            long lag = now - loader.timestamp;
            // A negative lag means the recorded read time is in the future, which also counts as
            // stale. Example: with a limit of 86400000 and a last read 25 hours ago, lag is
            // 90000000, so the status is STALE.
            if(maxStaleMillis > 0 && (lag < 0 || lag > maxStaleMillis)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }

            playlist = loader.readPlaylist(this);
            // FRESH is persisted before AudioService is told about the new playlist.
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        }
        catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Retrieves and returns the current status of the playlist loader.
     *
     * @param context A valid {@link android.content.Context} object. Can't be null.
     * @return A value from {@link PlaylistStatus}.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The preferences file name must match the one used in setStatus, or every query reads
        // UNKNOWN.
        SharedPreferences preferences = context.getSharedPreferences(
                "com.cyvavia.qasidah.ramadhan.offline.Audio506162.PlaylistManager", Context.MODE_PRIVATE);

        if(preferences != null && preferences.contains("STATUS")) {
          // valueOf throws IllegalArgumentException for a string that is not a constant name. The
          // stored value comes from setStatus via name(), so renaming a constant breaks reading
          // older stored values.
          status = PlaylistStatus.valueOf(
                  preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Static method that sets the {@link Playlist} object
     * {@link Audio506162_PlaylistManager#lastPlaylist} to
     * the specified value.
     *
     * @param playlist A {@link Playlist} object or null.
     */
    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    /**
     * Saves the given playlist to persistent storage.
     *
     * @param playlist A {@link Playlist} object.
     * @param filename The name of the file to save to. Null or empty fails the operation.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A missing playlist or a null or empty file name fails without touching any file. The
        // error broadcast then leaves out a null file name.
        if(playlist == null ||
                filename == null || filename.equals("")) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            // SAVING also keeps onDestroy from cancelling the loader while the file is written.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistFile(playlist);
            if(loader == null) return;
            try {
                loader.save(this, filename);
                // SAVED and its broadcast follow only when save returns without an IOException.
                setStatus(PlaylistStatus.SAVED);
                Intent intentBroadcast = new Intent();
                intentBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                intentBroadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intentBroadcast);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Sets the current status of the playlist manager service and persists it.
     *
     * @param status A {@link PlaylistStatus} object.
     */
    private void setStatus(PlaylistStatus status) {
        // The field feeds the status extras of broadcasts from this instance. The preference copy
        // lets the static queries read the status from other components.
        this.status = status;
        String prefName = "com.cyvavia.qasidah.ramadhan.offline.Audio506162.PlaylistManager";
        SharedPreferences preferences = getSharedPreferences(prefName, Context.MODE_PRIVATE);
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("STATUS", status.name());
                // commit() writes synchronously, so the new status is stored before the next
                // broadcast is sent.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error signal, using a new {@link Intent} object that
     * contains the corresponding broadcast action and the current status.
     *
     * @param filename   Name of the file involved in the failed operation, or null.
     * @param playlistId Id of the playlist involved in the failed operation, or null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intentBroadcast = new Intent();
        intentBroadcast.setAction(BROADCAST_ERROR);
        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // This carries whatever status was set last, so callers set the failure status before
        // calling here.
        intentBroadcast.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
          intentBroadcast.putExtra(EXTRA_FILENAME, filename);
        if(playlistId != null)
          intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intentBroadcast);
    }

    /**
     * Retrieves the current playlist held in memory.
     *
     * @return A {@link Playlist} instance. Can be null if no playlist
     * was loaded previously.
     */
    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    /**
     * Checks if the playlist service is busy expanding.
     *
     * @param context A valid {@link android.content.Context} object. Can't be null.
     * @return true if the service is expanding, false otherwise.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Checks if the playlist service is busy loading.
     *
     * @param context A valid {@link android.content.Context} object. Can't be null.
     * @return true if the service is loading or expanding, false otherwise.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Checks if the playlist service is busy saving or expanding.
     *
     * @param context A valid {@link android.content.Context} object. Can't be null.
     * @return True if the service is saving or expanding, False otherwise. Note that
     * this method returns false while the service is loading a playlist.
     */
    static boolean isBusy(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Used to broadcast the results of the tasks
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish. Only a load is marked cancelled on destroy.
        if(status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status is.
        if(expander != null && (expander.isPending() || expander.isExpanding())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if(ACTION_LOAD.equals(action)) {
                // LOADING is persisted first, so isLoading reports true to other components during
                // the read.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 86400000 ms is 24 × 60 × 60 × 1000. It applies only when the extra is absent,
                // and createLoadIntent always sets the extra to 0.
                long maxStaleMillis = intent.getLongExtra(EXTRA_MAX_STALE_MILLS,
                        86400000L); // default timeout is 24H (1 day)

                Playlist playlist;
                // A null or empty name fails at once with ERROR_LOADING, and no read is attempted.
                if(filename != null && !filename.equals("")) {
                    playlist = loadPlaylist(filename, maxStaleMillis);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // This is checked after the load returns. A cancel, or a loader or expander that
                // was cancelled, discards even a loaded playlist and leaves lastPlaylist
                // unchanged.
                if(cancelled || (loader != null && loader.isCancelled())
                             || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if(playlist != null) {
                    Intent intentBroadcast = new Intent();
                    intentBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // lastPlaylist is replaced only on a successful load, so a failed load keeps
                    // the previous one for expand and save.
                    lastPlaylist = playlist;
                    intentBroadcast.putExtra(EXTRA_FILENAME, filename);
                    intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(intentBroadcast);
                }
                else {
                    Intent intentBroadcast = new Intent();
                    intentBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers which failure occurred: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    intentBroadcast.putExtra(EXTRA_STATUS, status.name());
                    intentBroadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intentBroadcast);
                }
            }
            else if(ACTION_EXPAND.equals(action)) {
                // Expansion works on lastPlaylist, so a successful load must come first. Without
                // one, it fails with ERROR_EXPANDING and no ids.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = lastPlaylist;
                String playlistId = null;
                if(playlist != null) {
                    playlistId = playlist.id;
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Get intent extras and prepare the collections that will be used to expand the playlist
                int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                // Each resource id defaults to 0 when its extra is absent and must name a string
                // array resource before getStringArray is called.
                int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesId = intent.getIntExtra(
                        EXTRA_TRACKTYPES_RES_ID, 0);
                String initialPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty file name turns saving off. A null name with the flag set still tries
                // to save and ends in ERROR_SAVING.
                boolean saveAfter = !"".equals(initialPlaylistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                String[] files, titles, descriptions;
                String[] trackTypes;
                Playlist japaneseIdiom = null;
                // An earlier cancel reports CANCELLED_EXPANDING here, and the expander is then not
                // built.
                if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                if(!cancelled && playlist != null) {
                    Resources resources = getResources();
                    if(resources != null) {
                        // The expander is kept in the field so a cancel from onStartCommand or
                        // onDestroy can reach it during expansion.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if(expander != null) {
                            files = resources.getStringArray(filesId);
                            titles = resources.getStringArray(titlesId);
                            descriptions = resources.getStringArray(descriptionsId);
                            trackTypes = resources.getStringArray(trackTypesId);
                            // The expander takes the loaded playlist's mesh data before expanding
                            // from the resource arrays.
                            expander.audioMeshData = playlist.audioMeshData;
                            expander.photoMeshData = playlist.photoMeshData;
                            expander.videoMeshData = playlist.videoMeshData;
                            expander.galleryMeshData = playlist.galleryMeshData;
                            japaneseIdiom = expander
                                    .expand(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }
                // An expander that was cancelled while expanding publishes no result.
                if((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if(japaneseIdiom != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is notified with the playlist that was expanded from, before
                    // lastPlaylist is replaced by the result.
                    AudioService.onPlaylistExpanded(playlist);
                    if(japaneseIdiom != null) {
                        Intent intentBroadcast = new Intent();
                        intentBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Later expand and save intents now work on the expanded playlist.
                        lastPlaylist = japaneseIdiom;
                        intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, japaneseIdiom.id);
                        broadcastManager.sendBroadcast(intentBroadcast);
                    }
                    // The save runs on the same worker thread after the expanded broadcast, so
                    // receivers get PLAYLIST_EXPANDED before PLAYLIST_SAVED or the save error.
                    if(saveAfter) {
                        savePlaylist(japaneseIdiom, initialPlaylistFilename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }

            else if (ACTION_SAVE.equals(action)) {
                // This saves lastPlaylist, which is null if nothing was loaded, and that makes
                // savePlaylist fail with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = lastPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if(ACTION_CANCEL.equals(action)) { }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // takes effect at once instead of waiting behind running tasks.
            if(ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if(loader != null) {// Cancel any loading task
                    loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if(expander != null) { // Cancel expanding task
                    expander.cancel();
                }
                // The loader is marked cancelled here even during a save. onDestroy then repeats
                // the expander cancel.
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, and onHandleIntent does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
