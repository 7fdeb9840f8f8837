/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus twice: in
 * a volatile field and in shared preferences under "STATUS". Other components can therefore poll
 * it through the static readStatus helpers. The loaded or expanded playlist sits in a static field
 * that the expand and save actions read, so a load or setCurrentPlaylist call must come first.
 * Cancellation arrives through onStartCommand on the main thread, which marks the in-flight file
 * or expander cancelled for the worker to notice.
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

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists in the background.
 */
public class Audio506170_PlaylistManager extends IntentService {

    /**
     * The same string also names the status preferences file. getActionPrefix appends a trailing
     * dot so that receivers can match every action and broadcast by prefix.
     */
    private static final String ACTION_PREFIX = "com.cyvavia.qasidah.ramadhan.offline.Audio506170.PlaylistManager";

    public static String getActionPrefix() {
        return ACTION_PREFIX + ".";
    }

    /**
     * Extras use this prefix, not ACTION_PREFIX, so an extra key never starts with
     * getActionPrefix().
     */
    protected static final String KEY_PREFIX = "com.cyvavia.qasidah.ramadhan.offline.PlaylistManager";
    protected static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
    protected static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
    protected static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
    protected static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
    protected static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";
    protected static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    protected static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    protected static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";
    protected static final String BROADCAST_ERROR = ACTION_PREFIX + ".broadcast.ERROR";
    protected static final String EXTRA_FILENAME = KEY_PREFIX + ".extra.FILENAME";
    protected static final String EXTRA_MAX_AGE_MILLISECS = KEY_PREFIX + ".extra.MAX_AGE_MILLISECS";
    protected static final String EXTRA_FILES_RES_ID = KEY_PREFIX + ".extra.FILES_RES_ID";
    protected static final String EXTRA_TRACK_TYPES_RES_ID = KEY_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    protected static final String EXTRA_DESCRIPTIONS_RES_ID = KEY_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    protected static final String EXTRA_TITLES_RES_ID = KEY_PREFIX + ".extra.TITLES_RES_ID";
    protected static final String EXTRA_SAVE_AFTER_EXPANDING = KEY_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    protected static final String EXTRA_PLAYLIST_ID = KEY_PREFIX + ".extra.PLAYLIST_ID";
    protected static final String EXTRA_STATUS = KEY_PREFIX + ".extra.STATUS";
    /**
     * The status is kept in this preferences file under the single key "STATUS", written by
     * setStatus and read by readStatus.
     */
    private static final String PLAYLIST_MANAGER_PREFS = ACTION_PREFIX;
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, which still fits in an int before it is
     * widened to long. It is the default age limit when a load intent carries no
     * EXTRA_MAX_AGE_MILLISECS.
     */
    private static final long MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
    /**
     * Static so the playlist outlives a service instance between requests while the process lives.
     * Every expand and save reads it.
     */
    private static Playlist currentPlaylist;
    /**
     * These fields are volatile because onStartCommand and onDestroy read them on the main thread
     * while onHandleIntent writes them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent in onStartCommand, and checked by the LOAD and EXPAND branches
     * of onHandleIntent.
     */
    private volatile boolean cancelRequested;
    private LocalBroadcastManager broadcastManager;

    public Audio506170_PlaylistManager() {
        // The string passed to super names the worker thread that runs onHandleIntent.
        super("Audio506170_PlaylistManager");
    }

    /**
     * Creates a intent for loading a playlist.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        // The explicit component plus ACTION_LOAD routes this intent to the LOAD branch of
        // onHandleIntent.
        final Intent intent = new Intent(Audio506170_PlaylistManager.ACTION_LOAD, null, context, Audio506170_PlaylistManager.class);

        intent.putExtra(Audio506170_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio506170_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L /* do not check file age */);
        return intent;
    }

    /**
     * Synchronously loads a playlist from a given filename. If the file is not found, or it is not
     * valid, or it is too old, it returns null. Call {@link #readStatus(ContextWrapper)} for more
     * details.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist result = null;

        // Stored in the field rather than a local so that onStartCommand and onDestroy can mark
        // the read cancelled while it runs.
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // The time is captured before open, so time spent reading does not count toward
                // the file's age.
                final long now = System.currentTimeMillis();

                playlistFile.open(this, filename);
                // A cancelled read without an error leaves the status at LOADING and returns null.
                // onHandleIntent then sees the cancellation and sets CANCELLED_LOADING.
                if (playlistFile.isCancelled() || playlistFile.hasError()) {
                    // The request was cancelled or the file could not be read
                    if (playlistFile.hasError()) setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    // With the one-day default, a file stamped 25 hours ago gives 90,000,000 >
                    // 86,400,000 and is STALE. A timestamp in the future gives a negative age,
                    // which is also STALE. A limit of 0 skips the check.
                    final long ageMillisecs = now - playlistFile.timestamp;

                    // Check the file age if requested
                    if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        // The file is too old
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The file was read successfully
                        result = playlistFile.readPlaylist(this);
                        // FRESH is set only after readPlaylist returns; if it throws, the
                        // IOException handler sets ERROR_LOADING instead. AudioService learns of
                        // the playlist before onHandleIntent broadcasts PLAYLIST_LOADED.
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (final FileNotFoundException e) {
                // Ignore, the "NOT_FOUND" status will be sent to broadcast receivers
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                // FileNotFoundException is a subclass of IOException, so the earlier handler must
                // stay first for NOT_FOUND to be told apart from other read failures.
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Reads the status of the playlist manager task
     *
     * @param context the caller's context
     * @return running status of the current task
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        // Reads the persisted value, not the instance field, so any component holding a
        // ContextWrapper can check progress. Mode 0 is MODE_PRIVATE. valueOf throws
        // IllegalArgumentException if the stored text is not a PlaylistStatus name.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(Audio506170_PlaylistManager.PLAYLIST_MANAGER_PREFS, 0);

        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;

    }

    /**
     * The expand and save actions use whatever playlist was set here last, including one set from
     * outside the service.
     */
    static void setCurrentPlaylist(final Playlist list) {
        currentPlaylist = list;
    }

    /*
     * Saves the playlist to the given file, called by onHandleIntent
     */

    private void savePlaylist(final Playlist playlist, final String filename) {

        // A null or empty filename or a null playlist skips the write and reports ERROR_SAVING
        // through an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);
            // Kept in the field so a CANCEL in onStartCommand can reach it. onDestroy leaves it
            // alone while the status is SAVING.
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile != null) {
                try {
                    // Save the file
                    playlistFile.save(this, filename);
                    // SAVED is recorded before the broadcast, so receivers that call readStatus
                    // see the finished state.
                    setStatus(PlaylistStatus.SAVED);

                    // Broadcast the "PLAYLIST_SAVED" event
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(Audio506170_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(Audio506170_PlaylistManager.EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);

                } catch (final IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field first so that broadcastError, which reads the field, reports the new
     * value.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;

        final SharedPreferences prefs = getSharedPreferences(Audio506170_PlaylistManager.PLAYLIST_MANAGER_PREFS, 0);

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit writes synchronously, so readStatus in another component sees the new
                // value as soon as this returns.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts the "ERROR" event
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audio506170_PlaylistManager.BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is taken from the field, so callers always call setStatus before
        // broadcastError to report the right failure.
        broadcastIntent.putExtra(Audio506170_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(Audio506170_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(Audio506170_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return (currentPlaylist);
    }

    /**
     * All three helpers read only the persisted status, so their answers follow the last setStatus
     * call made in any instance.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /*
     * ---- OVERRIDDEN METHODS ---
     */

    @Override
    public void onCreate() {
        super.onCreate();

        // IntentService runs onCreate before any intent is delivered, so broadcastManager is set
        // before any handler sends a broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save is left to finish so the file is written completely. A load in progress is marked
        // cancelled so the worker can drop its result.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving())) {
            // Cancel any in-progress file operation unless it's a save
            playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        // The expander is cancelled only while it is pending or running.
        if (expander != null && (expander.isPending() || expander.isExpanding())) {
            // Cancel any in-progress expansion
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            // LOAD action
            if (Audio506170_PlaylistManager.ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(Audio506170_PlaylistManager.EXTRA_FILENAME);
                // Missing extras fall back to the one-day limit; createLoadIntent sends 0, which
                // disables the age check.
                final long maxAgeMillisecs = intent.getLongExtra(Audio506170_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, Audio506170_PlaylistManager.MAX_AGE_MILLISECS);

                // A null or empty filename fails with ERROR_LOADING before any file access.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                // Any of three signals counts as cancellation: the flag, a cancelled file, or a
                // cancelled expander. Any one of them sends CANCELLED_LOADING even if a playlist
                // was read.
                if (!cancelRequested && (playlistFile == null || !playlistFile.isCancelled()) && (expander == null || !expander.isCancelled()))
                {
                    if (newPlaylist != null) {
                        // Send the "PLAYLIST_LOADED" event
                        if (newPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Audio506170_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast, so receivers
                            // calling getCurrentPlaylist get the new one.
                            setCurrentPlaylist(newPlaylist);
                            broadcastIntent.putExtra(Audio506170_PlaylistManager.EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(Audio506170_PlaylistManager.EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Send the "PLAYLIST_NOT_LOADED" event
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Audio506170_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status name lets receivers tell NOT_FOUND, STALE and ERROR_LOADING
                        // apart.
                        broadcastIntent.putExtra(Audio506170_PlaylistManager.EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(Audio506170_PlaylistManager.EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {

                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            }

            // EXPAND action
            else if (Audio506170_PlaylistManager.ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the static current playlist. If none is set, the branch fails
                // with ERROR_EXPANDING and no playlist id.
                final Playlist playlistToExpand = getCurrentPlaylist();
                if (playlistToExpand != null) {
                    final String playlistId = playlistToExpand.id;
                    // All four extras must name string-array resources. getStringArray throws
                    // Resources.NotFoundException for an id that does not exist, such as the
                    // default 0.
                    final int filesResId = intent.getIntExtra(Audio506170_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    final int typesResId = intent.getIntExtra(Audio506170_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(Audio506170_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(Audio506170_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final String filename = intent.getStringExtra(Audio506170_PlaylistManager.EXTRA_FILENAME);
                    // Only an empty string blocks saving here. A null filename with the flag set
                    // reaches savePlaylist, which reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(Audio506170_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else if (playlistToExpand != null) {
                        final Resources resources = getResources();

                        if (resources != null) {
                            // Stored in the field so a CANCEL arriving during expansion can reach
                            // this expander.
                            expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                            if (expander != null) {
                                final String[] allFilenames = resources.getStringArray(filesResId);
                                final String[] allTrackTypes = resources.getStringArray(typesResId);
                                final String[] allTitles = resources.getStringArray(titlesResId);
                                final String[] allDescriptions = resources.getStringArray(descriptionsResId);

                                // Copy the playlist options to the builder
                                expander.maxSeek = playlistToExpand.maxSeek;
                                // Copying these options makes the expanded playlist keep the seek,
                                // next/previous, pause and end-of-playlist behaviour of the
                                // source.
                                expander.hasNextPrev = playlistToExpand.hasNextPrev;
                                expander.hasPause = playlistToExpand.hasPause;
                                expander.endOfPlaylistAction = playlistToExpand.endOfPlaylistAction;
                                // expand takes filenames, titles, descriptions and then types, an
                                // order that differs from how the arrays are read above.
                                expandedPlaylist = expander.expand(
                                        // Expand all track types
                                        allFilenames, allTitles, allDescriptions, allTrackTypes
                                ).build();
                            }
                        }
                    }

                    // Cancellation is checked only after expand returns, so a cancelled run
                    // reports CANCELLED_EXPANDING even if a playlist was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
						/*
						 * Process the expanded playlist
						 */


                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is passed the playlist that was expanded from, while the
                        // broadcast below carries the id of the expanded result.
                        AudioService.onPlaylistExpanded(playlistToExpand);


                        // Send the "PLAYLIST_EXPANDED" broadcast event
                        if (expandedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Audio506170_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The expanded playlist replaces the shared one before the broadcast,
                            // so later SAVE requests write the expanded form.
                            setCurrentPlaylist(expandedPlaylist);
                            broadcastIntent.putExtra(Audio506170_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            // The save runs on the same worker thread after the EXPANDED
                            // broadcast, and its SAVING and SAVED statuses overwrite EXPANDED.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }

            // SAVE action
            else if (Audio506170_PlaylistManager.ACTION_SAVE.equals(action)) {

                // Writes the current shared playlist to the filename extra. savePlaylist rejects a
                // null playlist or an empty name.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(Audio506170_PlaylistManager.EXTRA_FILENAME));
            } else if (Audio506170_PlaylistManager.ACTION_CANCEL.equals(action)) {
                /*
                 * CANCEL action. Not really implemented here. See
				 * onStartCommand(), where cancellation is completed.
				 */
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // onStartCommand runs on the main thread when each intent arrives, before the intent is
        // queued. This lets CANCEL act at once instead of waiting behind queued work.
        if (intent != null) {
            final String action = intent.getAction();

            // Marks the running read or expansion cancelled, then stops the service. stopSelf with
            // no id does not wait for intents still queued.
            if (Audio506170_PlaylistManager.ACTION_CANCEL.equals(action)) {
                cancelRequested = true;

                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // The super call queues the intent for onHandleIntent, including CANCEL, which does
        // nothing there.
        return super.onStartCommand(intent, flags, startId);
    }

}
