/*
 * An activity that shows one playlist of audio tracks above a bar of player controls, and drives
 * playback through a bound AudioService. The playlist is either built at once from resource arrays
 * or loaded and expanded by the Audio506170_PlaylistManager service. That service's results come
 * back as local broadcasts to PlaylistManagerReceiver, which replaces the shared `playlist` field
 * and pushes it into the audio service. AudioServiceReceiver keeps the seek bar, times, title and
 * play/pause buttons in step with playback, but only while the service is playing this activity's
 * playlist. onCreate sets up views and picks the playlist source, onStart binds the service and
 * registers the receivers, and onStop undoes both. Setting a track as ringtone, notification or
 * alarm sound runs through a permission chain: write-settings first, then storage, then
 * SetRingtoneService.
 */
package com.cyvavia.qasidah.ramadhan.offline;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvavia.qasidah.ramadhan.offline.Playlist.AdvanceReason;
import com.cyvavia.qasidah.ramadhan.offline.Playlist.ExpandMode;
import com.cyvavia.qasidah.ramadhan.offline.Playlist.PlaylistBuilder;
import com.cyvavia.qasidah.ramadhan.offline.Playlist.RepeatMode;
import com.cyvavia.qasidah.ramadhan.offline.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio506170 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * True while the track info dialog is on screen. Its OK button and cancel clear it, it is
     * saved under TRACK_INFO_DIALOG, and onPrepareDialog fills the dialog's views only while it is
     * set.
     */
    boolean showingTrackInfo;
    /**
     * -1 means not yet resolved; onCreate replaces it with the app accent color. It is passed to
     * AppInfo.getAppName when share text needs the app-name fallback.
     */
    int fallbackColor = -1;

    private static final String SPACE = " ";
    private static final String EMPTY_STRING = "";

    /**
     * Also the base of getEventName, which lower-cases it and appends "_event".
     */
    private static final String TAG = "Audio";

    /**
     * Intent extra holding a track index to start playing once both the playlist and the service
     * are ready. A missing extra reads as -1, meaning no autoplay.
     */
    private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";
    /**
     * Keys under which onSaveInstanceState stores UI state that onCreate reads back after
     * recreation: the title text, the deferred refresh animation, and whether the refresh item and
     * playlist expansion apply.
     */
    private static final String STATUS_TEXT = "StatusText";

    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Ids for the managed-dialog API (showDialog/removeDialog). SHOW_METADATA is an indeterminate
     * spinner whose preparation starts the info load. SHOW_TRACK_INFO shows the gathered text once
     * loading ends.
     */
    private static final int SHOW_TRACK_INFO = 2;
    private static final int SHOW_METADATA = 3;

    /**
     * Bundle keys for the track info dialog's text fields and its scroll offset, so an open dialog
     * can be shown again with the same content after recreation.
     */
    private static final String TRACK_INFO_DIALOG = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";

    /**
     * Stores trackInfoItem while a load is in progress. Finding it on restore makes onCreate treat
     * the dialog as needing to be shown again.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String LAST_BAD_HTML = "LastBad7Html";

    /**
     * File names handed to the playlist manager and the cache service. PLAYLIST_NAME becomes the
     * builder's name for playlists this activity creates.
     */
    private static final String PLAYLIST_FILENAME = "Audio506170_playlist.json";
    private static final String CACHE_FILENAME = "Audio506170_cache.dat";
    private static final String PLAYLIST_NAME = "Audio506170/playlist_947269_592877_506170";
    /**
     * Names the shared-preferences file that holds the persisted shuffle and repeat modes.
     * POSITION_KEY, PLAYER_STATE and TRACK_NUMBER instead go into the activity-private file from
     * getPreferences(MODE_PRIVATE).
     */
    private static final String PREFERENCES_KEY = "com.cyvavia.qasidah.ramadhan.offline.AudioActivity";
    private static final String POSITION_KEY = "listIndex";
    private static final String PLAYER_STATE = "playerState";
    private static final String TRACK_NUMBER = "currentTrack";
    /**
     * Both modes are stored as the enum constant's name() and parsed back with valueOf.
     */
    private static final String PLAYLIST_MODE_CONFIG_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_CONFIG_KEY = "REPEAT_MODE";

    /**
     * Context menu group ids. onCreateItemContextMenu passes the track position as the item id, so
     * in onContextItemSelected the group picks the action and the item id picks the track.
     */
    private static final int CONTEXT_MENU_SET_RINGTONE = 1;
    private static final int CONTEXT_MENU_SET_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_SET_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;

    // Permission request codes; they match the context menu groups
    private static final int CONFIRM_RINGTONE = 1;
    private static final int CONFIRM_NOTIFICATION = 2;
    private static final int CONFIRM_ALARM = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult picks up the pending
     * ringtone request when it sees this code.
     */
    private static final int REQUEST_PERMISSIONS_ACTIVITY_WRITE_SETTINGS = 50;

    /**
     * Background color from the toolbar swatch, also applied to the music controls container.
     */
    private int toolbarColor;
    /**
     * Tint colors for the player controls, recomputed by applyColorTheme. Shuffle and repeat
     * indicators use the primary color for an active mode and the secondary color for an inactive
     * one.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Carry the CONFIRM_* code and the track position across the asynchronous permission steps. -1
     * in either means nothing is pending, and every outcome resets both.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionTrack = -1;

    /**
     * Static, so one checker is shared by all instances; isParentReachable asks it about the
     * "material" parent.
     */
    private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();
    private boolean configChanging;

    /**
     * Obtained from the binder's serviceRef in onServiceConnected. It is null before the first
     * connection and after onDestroy, so almost every use is guarded by a null check.
     */
    private AudioService audioService;
    /**
     * Set when cacheConnection connects. When it is null, the cache actions in
     * onContextItemSelected fall back to sending intents to AudioCacheService.
     */
    private AudioCacheService audioCacheService;

    /**
     * Local broadcasts only reach receivers in this process. The three receivers are registered in
     * onStart and unregistered in onStop.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the current one instead of queueing
     * behind it.
     */
    private Toast toast = null;

    private CacheSyncTask cacheSyncTask;
    private AudioCacheApi cacheListener;

    /**
     * serviceBindPending marks a bindService call not yet answered. onStop unbinds when either
     * flag is set, so a pending bind is also released. onStart and playTrackAt check these flags
     * to avoid binding twice.
     */
    private boolean serviceBound = false;
    private boolean cacheServiceBound;
    private boolean serviceBindPending = false;

    /**
     * Switches that decide which context menu entries exist and whether share appears in the
     * options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInOptionsMenu = true;

    /**
     * Flipped on every blink tick; it decides whether the next tick shows or hides the current
     * time.
     */
    private boolean blinkVisible = false;

    /**
     * Whether the track list has entries that need expansion, as reported by
     * Playlist.isExpandable. It decides loading in onCreate, reloading in onRestart and saving in
     * onStop, and it survives recreation.
     */
    private boolean playlistExpandable;
    /**
     * When set and no autoplay index is waiting, the first track is played once both playlist and
     * service exist. onServiceConnected and refreshAdapter clear it after acting.
     */
    private boolean refreshPending;
    /**
     * Null until the options menu is built, or when the refresh item was removed.
     * refreshInProgress records a wanted expand so onCreateOptionsMenu can apply it later.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshInProgress;

    /**
     * Last text given to setTrackTitle, kept even when the view is missing. It is saved across
     * recreation, and it is compared with the no_track string to decide whether the title may be
     * replaced.
     */
    private String statusText;

    /**
     * Whether onCreateOptionsMenu keeps the refresh item; restored from the bundle or derived from
     * expandability in onCreate.
     */
    private boolean needRefreshAction;

    /**
     * The activity's playlist. Load and expand broadcasts replace it wholesale. After
     * onServiceConnected it may be the very object the service holds, so changes to it can reach
     * the service directly.
     */
    private Playlist playlist;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Views looked up lazily and cached. onStop drops trackTitleView and seekBar, and playTrackAt
     * drops trackTitleView, so the next use looks the view up again.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    /**
     * Inflated in onCreateDialog. onPrepareDialog and onSaveInstanceState search it for child
     * views.
     */
    private View trackInfoView;
    /**
     * Contents of the track info dialog, filled by showTrackInfoDialog and kept across recreation.
     * In onPrepareDialog, a null or empty field hides its heading, divider and text.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being loaded; it is non-null only between the start of a load and its
     * completion or cancel.
     */
    AudioItem trackInfoItem;
    /**
     * The running info loader (Fetcher, AssetMetadataTask or FileMetadataTask). The spinner's
     * cancel listener and onDestroy cancel it.
     */
    InfoLoadTask trackInfoTask;
    /**
     * Holds the location whose page last failed to parse; isHtmlChanged() compares against it, and
     * it is kept across recreation.
     */
    volatile String lastBadHtml;

    /**
     * The runnable toggles the current time between visible and invisible to mark a paused track.
     * stopBlinking ends it and forces the view visible, so the time is not left hidden.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // The view may not have been looked up yet, in which case the tick does nothing and
            // the visibility flag is left unchanged.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created during construction on the main thread, so runnables posted to it run there. The
     * info-loading callbacks use it to dismiss the spinner and show dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Consumed, that is reset to -1, once playTrackAt has been asked to play it, so the same
     * intent cannot start playback twice.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Copies the service position into the seek bar and time label, then posts itself again after
     * 1000 ms only while the service is playing. Ticking therefore stops by itself on pause or
     * stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormat.format(currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText("0:00");
                }
                // Rescheduling goes through seekBar.postDelayed, so the tick runs on the UI
                // thread.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds share text for an item. With a title it gives "title (artist, album, year)" using
     * only the non-empty parts. For example, title "Song", artist "Ann", album "", year "1999"
     * gives "Song (Ann, 1999)". If shouldShowUri() is true, the uri is appended after a space.
     * Without a title it uses the uri alone. Whatever is built is wrapped in the listening_to
     * format string.
     */
    private String formatTrackText(AudioItem currentAudioItem) {
        String trackName = "";
        if (currentAudioItem != null) {
            String title = currentAudioItem.title;
            if (title != null && title.length() > 0) {

                String artist = currentAudioItem.artist;
                String album = currentAudioItem.album;
                String year = currentAudioItem.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The bracket is only added when at least one of artist, album or year is present;
                // separators are added only between present parts.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                if (currentAudioItem.shouldShowUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += currentAudioItem.uri;
                }
                trackName = title;
            } else {
                String location = currentAudioItem.uri;
                if (location != null && location.length() > 0) {
                    trackName = currentAudioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackName);
    }

    /**
     * On connect the activity adopts the service's playlist when it matches its own, so both share
     * one object with one current index and state. If the service has no playlist or an empty one,
     * it receives the activity's playlist. A non-matching non-empty service playlist is left
     * untouched. Any pending autoplay or refresh is then started and the indicators are redrawn.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder's serviceRef.get() can yield null, which is why every later use checks
            // audioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();

            // A paused track from this playlist resumes blinking right after binding, so the
            // paused look matches the service.
            if (audioService != null) {
                if (isPlayingCurrentPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkController != null) {
                        blinkController.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopting the service object, instead of pushing ours, keeps the service's
                    // current index and playback state. The error count and auto-resume are reset
                    // because the activity now controls playback.
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has nothing to play, so it takes this playlist with a fresh
                    // error count and no auto-resume.
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                }

                // An explicit autoplay index wins over refreshPending and also clears it, so at
                // most one track is started per connection.
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            // Runs on every connection, even without a playlist, because the modes are read from
            // preferences.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only clears the flag. audioService keeps its last value, so later calls can still reach
        // that object until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Both services come back through a ServiceBinder holding a reference to the service
            // instance.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // Calls switchFile on the shared "audio_cache.dat" before mergeCache is given this
            // activity's CACHE_FILENAME.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeCache(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Dropping cacheListener on disconnect leaves no listener tied to the lost service.
            cacheServiceBound = false;
            cacheListener = null;
        }
    };

    /**
     * Used as the screen title in analytics events and by the calls that follow playback actions.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio506170_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * True when there is a location and it differs from the last one whose page failed to parse.
     * For example, with lastBadHtml "x" and item uri "x" it returns false, and onPrepareDialog
     * skips the fetch and shows only the plain info.
     */
    private boolean isHtmlChanged(final String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Maps a cache entry's file name to a local path through the cache service and checks that the
     * file exists. It is false when the service is unbound or the name is null or empty.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getLocalPath(path)).exists();
    }

    /**
     * Null or empty messages are ignored. The Toast is created once with empty text and then only
     * re-texted and re-shown.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, EMPTY_STRING, Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The managed-dialog API calls this once per id and caches the result until removeDialog.
     * SHOW_METADATA is removed after every load, so each request gets a fresh spinner and a fresh
     * onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case SHOW_TRACK_INFO:
                // Inflated with no parent because the AlertDialog supplies the container. Keeping
                // the reference lets onPrepareDialog fill it and lets onSaveInstanceState read its
                // scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,
                        null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so a dismissed dialog is not
                                // shown again after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                return builder.create();
            case SHOW_METADATA:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner stops the load and removes the dialog, so the next
                // request builds a new spinner and starts a new load.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            //noinspection deprecation
                            removeDialog(SHOW_METADATA);
                        }
                    }
                });
                return progressDialog;
            default:
                break;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Called on every showDialog. For SHOW_TRACK_INFO it copies the trackInfo* fields into the
     * views. For SHOW_METADATA it starts the load itself, so showing the spinner is what kicks off
     * fetching. Loads end in showTrackInfoDialog, or in removing the spinner on failure.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == SHOW_TRACK_INFO) {
            // On recreation the framework can prepare the dialog before the fields are meaningful;
            // filling only while showingTrackInfo is set avoids stale content.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // A null or empty title falls back to the track_has_no_title string instead of
                    // hiding the row, so the title line always shows something.
                    titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Each field has a heading, a divider and a text view that appear or hide
                // together. Non-empty text shows all three; null or empty sets all three to GONE.
                // Album, year, shoutcast and description below follow the same pattern.
                View headingTextView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingTextView != null) {
                        headingTextView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingTextView != null) {
                        headingTextView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingTextView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingTextView != null) {
                        albumHeadingTextView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingTextView != null) {
                        albumHeadingTextView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingTextView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingTextView != null) {
                        yearHeadingTextView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingTextView != null) {
                        yearHeadingTextView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingTextView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingTextView != null) {
                        shoutcastHeadingTextView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingTextView != null) {
                        shoutcastHeadingTextView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View headingInfoTextView = trackInfoView.findViewById(R.id.description_heading);
                View lineInfoView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingInfoTextView != null) {
                        headingInfoTextView.setVisibility(View.VISIBLE);
                    }
                    if (lineInfoView != null) {
                        lineInfoView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // The restore scroll is posted so it runs after the text has been laid
                        // out; scrolling before layout would have no content height to scroll
                        // into.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingInfoTextView != null) {
                        headingInfoTextView.setVisibility(View.GONE);
                    }
                    if (lineInfoView != null) {
                        lineInfoView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == SHOW_METADATA) {
            // Captured in a final local because the listeners and posted runnables run after
            // trackInfoItem has been cleared.
            final AudioItem metadataTrackItem = trackInfoItem;
            if (metadataTrackItem != null) {
                // Live items fetch the page at their uri and parse it with ParseHtml. Other items
                // read metadata from an asset or a file.
                if (metadataTrackItem.type.isLive()) {
                    if (isHtmlChanged(metadataTrackItem.uri)) {
                        trackInfoItem = metadataTrackItem;
                        // Outcomes: a parsed non-empty source clears lastBadHtml and shows full
                        // info. A parse giving null or the empty source records the uri as
                        // lastBadHtml and shows plain info. A failed fetch clears lastBadHtml and
                        // only removes the spinner.
                        OnInfoLoadedListener listener = new OnInfoLoadedListener() {
                            @Override
                            public void onInfoLoaded(Result result, String html) {
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (result == Result.SUCCESS) {
                                    final MediaSource mediaSource = ParseHtml.parse(metadataTrackItem.uri, html);
                                    // Compared by reference with the shared MediaSource.empty()
                                    // object.
                                    if (mediaSource != null && mediaSource != MediaSource.empty()) {
                                        lastBadHtml = null;
                                        showTrackInfoDialog(metadataTrackItem, mediaSource);
                                    } else {
                                        // Remembering the failing uri makes the next info request
                                        // for the same item skip the fetch and show plain info at
                                        // once.
                                        lastBadHtml = metadataTrackItem.uri;
                                        if (handler != null) {
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    //noinspection deprecation
                                                    removeDialog(SHOW_METADATA);
                                                    showTrackInfoDialog(metadataTrackItem,
                                                            MediaSource.empty());
                                                }
                                            });
                                        }
                                    }
                                } else {
                                    lastBadHtml = null;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                //noinspection deprecation
                                                removeDialog(SHOW_METADATA);
                                            }
                                        });
                                    }
                                }
                            }
                        };
                        // The task is stored before execution so the spinner's cancel listener and
                        // onDestroy can stop it.
                        Fetcher fetcher = new Fetcher(listener);
                        trackInfoTask = fetcher;
                        fetcher.execute(new String[]{metadataTrackItem.uri});
                    } else {
                        // This uri just failed to parse, so plain info is shown without a network
                        // request.
                        showTrackInfoDialog(metadataTrackItem, MediaSource.empty());
                    }
                } else {
                    trackInfoItem = metadataTrackItem;
                    LoadXmlMetadataListener metadataListener = new LoadXmlMetadataListener() {
                        @Override
                        public void onLoadXmlMetadata(AudioItem item, Result result) {
                            trackInfoTask = null;
                            trackInfoItem = null;
                            // On success the dialog gets the empty source, so it shows the item's
                            // own title and description. On failure only the spinner goes away.
                            if (result == Result.SUCCESS) {
                                showTrackInfoDialog(metadataTrackItem, MediaSource.empty());
                            } else {
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            //noinspection deprecation
                                            removeDialog(SHOW_METADATA);
                                        }
                                    });
                                }
                            }
                        }
                    };
                    // Assets are opened through an AssetFileDescriptor. The playlist's audioFolder
                    // prefixes the name when it is set, so folder "audio" and uri "t1.mp3" open
                    // "audio/t1.mp3".
                    if (metadataTrackItem.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(metadataListener);
                        trackInfoTask = task;
                        try {
                            String filename = metadataTrackItem.uri;
                            String folder = playlist.audioFolder;
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // If openFd throws IOException, the load is abandoned and plain info
                            // is shown instead of leaving the spinner up.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        //noinspection deprecation
                                        removeDialog(SHOW_METADATA);
                                        showTrackInfoDialog(metadataTrackItem, MediaSource.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Any non-asset item is handed to FileMetadataTask by its uri.
                        FileMetadataTask task = new FileMetadataTask(metadataListener);
                        trackInfoTask = task;
                        task.execute(new String[]{metadataTrackItem.uri});
                    }
                }
            } else {
                // Nothing to load, for example when the dialog was re-prepared with no pending
                // item, so the spinner is just removed.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            //noinspection deprecation
                            removeDialog(SHOW_METADATA);
                        }
                    });
                }
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * SHUFFLE tints with the primary color and keeps whatever drawable the button already has.
     * SEQUENTIAL sets the shuffle icon with the secondary color. The default branch does the same
     * as SEQUENTIAL and returns early.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int filterColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    filterColor = secondaryColor;
                    break;
                case SHUFFLE:
                    filterColor = primaryColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    filterColor = secondaryColor;
                    shuffleButton.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
                    return;

            }
            shuffleButton.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity's playlist and the service's playlist, persists it, and
     * optionally toasts. When both references are the same object, the shuffle already done makes
     * hasSameOrder true, so the list is not shuffled twice.
     */
    private void setShuffleMode(ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        // The service copy gets the same mode. It is reshuffled only when its order differs from
        // the local playlist, so a playlist shared with the service keeps the order just produced.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                boolean different = true;
                if (playlist != null) {
                    different = !servicePlaylist.hasSameOrder(playlist);
                }
                if (different) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        // commit() writes synchronously, so getShuffleMode, which reads preferences first, sees
        // the new mode straight away.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(PLAYLIST_MODE_CONFIG_KEY, mode.name());
                edit.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OFF shows the plain repeat icon in the secondary color. ONE_TRACK shows the repeat-one icon
     * in the primary color. ALL_TRACKS shows the plain icon in the primary color. Any other value
     * gets the OFF look and returns early.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int filterColor;
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    filterColor = secondaryColor;
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    filterColor = primaryColor;
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this,
                            R.attr.colorPrimary));
                    filterColor = primaryColor;
                    break;
                default:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    filterColor = secondaryColor;
                    repeatButton.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatButton.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service is told first, then the local playlist. Preferences are written last and stay
     * the value getRepeatMode reports.
     */
    private void setRepeatMode(RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(REPEAT_MODE_CONFIG_KEY, mode.name());
                edit.commit();
            }
        }
        if (toastText != null  && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Both buttons share okClickListener, which tells them apart by the `which` argument. Back or
     * outside-touch dismissal goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener
            okClickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okClickListener)
                .setNegativeButton(android.R.string.cancel, okClickListener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Asks the playlist manager to expand the track resources. The manager gets a descriptor
     * carrying the current modes and this activity's class name as id, the resource ids of the
     * four track arrays, and the file to save to afterwards. The refresh animation stays up until
     * PLAYLIST_EXPANDED, or an ERROR with ERROR_EXPANDING, reaches PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.cyvavia.qasidah.ramadhan.offline.Audio506170.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio506170_PlaylistManager.class);
        // The descriptor is published through the manager's static setter before startService, so
        // the service can read it when it handles the intent.
        PlaylistBuilder playlistBuilder = new PlaylistBuilder(this);
        playlistBuilder.name = PLAYLIST_NAME;
        playlistBuilder.expandMode = ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.playlistId = getClass().getName();
        Audio506170_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        expandIntent.putExtra("com.cyvavia.qasidah.ramadhan.offline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio506170_track_files);
        expandIntent.putExtra("com.cyvavia.qasidah.ramadhan.offline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio506170_track_titles);
        expandIntent.putExtra("com.cyvavia.qasidah.ramadhan.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio506170_track_descriptions);
        expandIntent.putExtra("com.cyvavia.qasidah.ramadhan.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio506170_track_types);
        expandIntent.putExtra("com.cyvavia.qasidah.ramadhan.offline.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        expandIntent.putExtra("com.cyvavia.qasidah.ramadhan.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // If the menu is not built yet, this only records refreshInProgress and
        // onCreateOptionsMenu starts the animation later.
        showRefreshAction();
    }

    /**
     * The playlist is handed over through the static setter before the SAVE intent is started, so
     * the manager saves the current object to PLAYLIST_FILENAME.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.cyvavia.qasidah.ramadhan.offline.Audio506170.PlaylistManager.action.SAVE", null,
                this, Audio506170_PlaylistManager.class);
        saveIntent.putExtra("com.cyvavia.qasidah.ramadhan.offline.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        Audio506170_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Looks the seek bar up again, then either mirrors the service or shows the idle state. When
     * the service is playing this playlist: seek bar enabled, max set to the duration, position
     * and both times filled in, title filled in if unknown, ticking started while playing, and a
     * drag listener installed. Otherwise: disabled, zeroed, no_track title, blinking stopped and
     * rows redrawn.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // Max and progress use the same units as getPosition() and
                    // getDuration(). TimeFormat turns them into text, and -1 from either is shown
                    // as 0:00.
                    seekBar.setMax(audioService.getDuration());
                    // The title is only replaced when no view is cached yet, no status is known,
                    // or the status is no_track. A message set by a broadcast, such as an error,
                    // is kept.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getPosition();
                    String text;
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        text = TimeFormat.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);
                    int totalDuration = audioService.getDuration();
                    String durationText = "0:00";
                    if (totalDuration != -1) {
                        durationText = TimeFormat.format(totalDuration);
                    }
                    setTotalTimeText(durationText);
                    // The updater is started only for a playing track; paused or preparing tracks
                    // keep a fixed position.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only drags by the user seek. The service is only told while it still plays this
                // playlist, but the time label always follows the thumb.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Idle state used when the service is unbound or busy with another playlist.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // Rows are redrawn so they drop any playback state they showed.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Looks the view up lazily. Calls made before the layout has a time_current view do nothing.
     */
    private void setCurrentTimeText(String formattedTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(formattedTime);
        }
    }

    private void setTotalTimeText(String formattedTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(formattedTime);
        }
    }

    /**
     * statusText is recorded even when the view cannot be found, so the text is still saved and
     * restored.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * True only when the service is bound, a playlist exists, and it matches the service's current
     * playlist. This gate decides whether broadcasts and transport buttons act on this screen.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Preferences are the source of truth, defaulting to OFF. valueOf throws
     * IllegalArgumentException if the stored string is not a RepeatMode name. It never returns
     * null, so the fallback chain runs only when getPrefs gives null.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = RepeatMode.valueOf(prefs.getString(REPEAT_MODE_CONFIG_KEY,
                    RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same scheme as getRepeatMode, with SEQUENTIAL as the default and the same throw on an
     * unknown stored name.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_CONFIG_KEY,
                    ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Mode 0 is MODE_PRIVATE. This named file is separate from the activity-private one used by
     * saveListState and refreshAdapter.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFERENCES_KEY, 0);
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing and the service is
     * on this playlist, so playback of another playlist still shows play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (isPlaying && isPlayingCurrentPlaylist()) {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.GONE);
            }
            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }
            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Skipped when the time view was never found. Otherwise blinking is stopped and the view
     * forced visible, since a tick may have left it invisible.
     */
    private void stopBlinking() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Brings the new playlist in line with the one the audio service is playing
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both shown callers assign the new playlist to `playlist` first, so the isEqualTo check
        // compares the service's playlist with the new one. With no service playlist, the new one
        // is installed directly.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.verify();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service busy with an unrelated playlist is left alone: the method returns
                    // before setPlaylist.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if the item at that index is the item
                    // the service is playing. Otherwise the playing item is searched in the new
                    // list by item, then by uri. For example, index 3 holding a different item
                    // after a refresh leads to the search.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(
                            servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentIndex = newPlaylist.indexOf(audioItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOf(audioItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Copying the service's playback state makes the new list show the same playing or
                // paused status the service has.
                newPlaylist.playbackState = audioService.getState();
            }
            // The service always ends up holding newPlaylist, with its error count reset.
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors service broadcasts into the controls. Every broadcast is ignored unless the service
     * is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.cyvavia.qasidah.ramadhan.offline.broadcast.STATE_CHANGED".equals(action)) {
                String value = intent.getStringExtra("com.cyvavia.qasidah.ramadhan.offline.extra.STATE");
                intent.getIntExtra("com.cyvavia.qasidah.ramadhan.offline.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the name of an AudioService.PlaybackState constant. Enum.valueOf
                // throws on an unknown name and on null.
                switch (AudioService.PlaybackState.valueOf(value)) {
                    // Preparing shows the new title and the pause button at once, and zeroes the
                    // position before any progress arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Playing calls refreshPlaybackUi, which resets the seek bar max to the new
                    // duration and restarts the progress ticks.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused switches to the pause-look blinking; updatePlayPauseButtons(false)
                    // brings back the play button.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    // Stopped zeroes the controls. The seek bar may have been dropped in onStop,
                    // hence the lookup. The title is blanked unless it already shows no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle(EMPTY_STRING);
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after any state change so the list reflects the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.cyvavia.qasidah.ramadhan.offline.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing SEEK_POSITION extra reads as 0.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.cyvavia.qasidah.ramadhan.offline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            } else if ("com.cyvavia.qasidah.ramadhan.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track. While the service is stopped, non-empty text is
                // replaced by a blank unless no_track is already shown, matching the Stopped case
                // above.
                String value = intent.getStringExtra("com.cyvavia.qasidah.ramadhan.offline.extra.NOW_PLAYING_TEXT");
                if (value == null || value.length() == 0) {
                    value = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        value = EMPTY_STRING;
                    }
                }
                setTrackTitle(value);
            } else if (!"com.cyvavia.qasidah.ramadhan.offline.broadcast.TRACK_CHANGED".equals(action)
                    && "com.cyvavia.qasidah.ramadhan.offline.broadcast.ERROR".equals(action)) {
                // Only the ERROR action reaches here; a non-null message replaces the title.
                String errorMessage = intent.getStringExtra("com.cyvavia.qasidah.ramadhan.offline.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reacts to the playlist manager. LOADED and EXPANDED both adopt the manager's playlist with
     * the persisted modes, sync it into the service and redraw. LOADED also saves it and refreshes
     * the controls. NOT_LOADED starts an expansion. An ERROR with ERROR_EXPANDING ends the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cyvavia.qasidah.ramadhan.offline.Audio506170.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean compatible = true;
                // && binds tighter than ||, so this reads: no service, or the service has a
                // playlist that does not match the old local one. Example: the service plays
                // another screen's list, so compatible is false and the later setPlaylist is
                // skipped. It is computed before `playlist` is replaced.
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().matches(playlist)) {
                    compatible = false;
                }
                RepeatMode repeatModeValue = getRepeatMode();
                ShuffleMode shuffleModeValue = getShuffleMode();
                // The manager passes its result through a static getter; a null result leaves
                // everything as it was.
                Playlist newPlaylist = Audio506170_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatModeValue;
                    playlist.shuffleMode = shuffleModeValue;
                    // syncServicePlaylist may already hand the new list to the service, and
                    // compatible decides the second, unconditional hand-over.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A freshly loaded list is saved right away through savePlaylist.
                    savePlaylist();
                    // compatible can only be true with a non-null service, since a null service
                    // sets it false above.
                    if (compatible) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist() &&
                                audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }
            } else if ("com.cyvavia.qasidah.ramadhan.offline.Audio506170.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt by expanding the track
                // resources.
                expandPlaylist();
            } else if ("com.cyvavia.qasidah.ramadhan.offline.Audio506170.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean compatible = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().matches(playlist)) {
                    compatible = false;
                }
                RepeatMode repeatModeValue = getRepeatMode();
                ShuffleMode shuffleModeValue = getShuffleMode();
                Playlist expandedPlaylist = Audio506170_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatModeValue;
                    playlist.shuffleMode = shuffleModeValue;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (compatible) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                // Hidden even when the manager returned no playlist, so the refresh animation
                // cannot stay on.
                hideRefreshAction();
            } else if (!"com.cyvavia.qasidah.ramadhan.offline.Audio506170.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.cyvavia.qasidah.ramadhan.offline.Audio506170.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must be a PlaylistStatus name; valueOf throws on anything else.
                // A missing extra is ignored.
                String statusValue = intent.getStringExtra("com.cyvavia.qasidah.ramadhan.offline.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view now if the menu exists. Otherwise it sets
     * refreshInProgress so onCreateOptionsMenu does it once the item is available.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    /**
     * Clears the deferred flag too, so a later menu rebuild does not restart the animation.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /**
     * Stores the first fully visible row, or 0 when none is, plus the playlist's playback state
     * name and current index, in the activity-private preferences. refreshAdapter reads the row
     * back to restore the scroll.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int itemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (itemPosition == -1) {
                itemPosition = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt(POSITION_KEY, itemPosition);
                    if (playlist != null) {
                        edit.putString(PLAYER_STATE, playlist.playbackState.name());
                        edit.putInt(TRACK_NUMBER, playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Negative positions, such as a click on a row that is no longer bound, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The track position is used as the item id of every entry. Track info is offered only for a
     * non-null item, and ringtone only when enabled and the device reports telephony. Invalid
     * positions get an empty menu.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_TRACK_INFO, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(CONTEXT_MENU_SET_RINGTONE, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(CONTEXT_MENU_SET_NOTIFICATION, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CONTEXT_MENU_SET_ALARM, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CONTEXT_MENU_SHARE, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Cancels any info load and drops the service reference, so callbacks that arrive later find
     * no service.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Share becomes an always-visible action with its icon, or is removed. The refresh item is
     * kept only when needRefreshAction is set, and any deferred refresh animation is applied then.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInOptionsMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Repeat items are handled only with a playlist. Shuffle items apply the mode but report
     * false, so super.onOptionsItemSelected also sees them. Any unhandled item goes to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            // Stop is a service intent with the service's own stop action, not a direct call on
            // the bound object.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            // Saves the scroll position first, so the list can return to it after expansion
            // replaces the adapter's playlist.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Share text comes from the service's now-playing text when it has a track, skipping
            // the no_track text, plus the item uri when shouldShowUri() is true. Otherwise it
            // comes from the playlist's current item, and empty text falls back to the app name.
            case R.id.share:
                String trackName = EMPTY_STRING;
                if (audioService != null && audioService.hasTrack()) {
                    String currentTitle = audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0 &&
                            !currentTitle.equals(getString(R.string.no_track))) {
                        trackName = getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem currentAudioItem = audioService.getCurrentItem();
                    if (currentAudioItem != null) {
                        if (currentAudioItem.shouldShowUri()) {
                            if (trackName.length() > 0) {
                                trackName += SPACE;
                            }
                            trackName += currentAudioItem.uri;
                        }
                    }
                } else {
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            trackName = formatTrackText(playlist.getCurrentItem());
                        }
                    }
                }
                if (trackName.length() == 0) {
                    trackName = getString(R.string.listening_to,
                            AppInfo.getAppName(this, fallbackColor));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, trackName);
                startActivity(sendIntent);
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The item id carries the track position set in onCreateItemContextMenu, and the group id
     * picks the action. Positions of -1 and unknown groups go to super, and each handled group
     * returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            Intent intent = null;
            switch (item.getGroupId()) {
                case CONTEXT_MENU_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem contextAudioItem = playlist.getItem(position);
                        if (contextAudioItem != null) {
                            contextAudioItem.type.isLive();
                            // Stashing the item and showing SHOW_METADATA is enough:
                            // onPrepareDialog starts the load for trackInfoItem.
                            trackInfoItem = contextAudioItem;
                            //noinspection deprecation
                            showDialog(SHOW_METADATA);
                        }
                    }
                    break;
                case CONTEXT_MENU_SET_RINGTONE:
                    if (ringtoneEnabled) {
                        // Ringtone, notification and alarm share one chain: without write-settings
                        // permission the user is first sent to the system screen, and the storage
                        // step follows in onActivityResult.
                        if (canWriteSettings()) {
                            requestStoragePermission(CONFIRM_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(CONFIRM_RINGTONE, position);
                        }
                    }
                    break;
                case CONTEXT_MENU_SET_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(CONFIRM_NOTIFICATION, position);
                        } else {
                            requestWriteSettingsPermission(CONFIRM_NOTIFICATION, position);
                        }
                    }
                    break;
                case CONTEXT_MENU_SET_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(CONFIRM_ALARM, position);
                        } else {
                            requestWriteSettingsPermission(CONFIRM_ALARM, position);
                        }
                    }
                    break;
                case CONTEXT_MENU_SHARE:
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String trackName = formatTrackText(audioItem);
                                if (trackName.length() == 0) {
                                    trackName = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, fallbackColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackName);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 11: {
                    // Cache the track, then play it
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                            // PendingIntent.getService treats intents that differ only in extras
                            // as the same one. A fresh request code keeps each play request from
                            // reusing an earlier request's extras.
                            int requestCode = IdGenerator.next();
                            Playlist popupPlaylist = playlist;
                            String popupTitle = audioItem.title;
                            // The play intent carries the track index, the playlist id, the
                            // manager's action prefix, an optional title, and a PendingIntent that
                            // loads PLAYLIST_FILENAME. It is wrapped in a PendingIntent so the
                            // cache service can fire it once the download allows playback.
                            intent = new Intent("com.cyvavia.qasidah.ramadhan.offline.audio.action.PLAY", null,
                                    this, AudioService.class);
                            intent.putExtra("com.cyvavia.qasidah.ramadhan.offline.extra.TRACK_INDEX", position);
                            intent.putExtra("com.cyvavia.qasidah.ramadhan.offline.extra.PLAYER_TYPE", 0);
                            if (popupPlaylist != null) {
                                intent.putExtra("com.cyvavia.qasidah.ramadhan.offline.extra.PLAYLIST_ID",
                                        popupPlaylist.id);
                            }
                            intent.putExtra("com.cyvavia.qasidah.ramadhan.offline.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio506170_PlaylistManager.getActionPrefix());
                            if (popupTitle != null && !popupTitle.isEmpty()) {
                                intent.putExtra("com.cyvavia.qasidah.ramadhan.offline.extra.TITLE", popupTitle);
                            }
                            Intent loadIntent = Audio506170_PlaylistManager.createLoadIntent(this,
                                    PLAYLIST_FILENAME);
                            intent.putExtra("com.cyvavia.qasidah.ramadhan.offline.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent playIntent = PendingIntent.getService(this,
                                    requestCode, intent, 0);
                            if (playIntent != null) {
                                // A bound cache service takes the download directly. Otherwise the
                                // same request goes out as a DOWNLOAD intent with AUTOPLAY true
                                // and the play PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri,
                                            false,
                                            true, playIntent);
                                } else {
                                    intent = new Intent("com.cyvavia.qasidah.ramadhan.offline.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.cyvavia.qasidah.ramadhan.offline.extra.FROM_URI",
                                            audioItem.uri);
                                    intent.putExtra("com.cyvavia.qasidah.ramadhan.offline.extra.AUTOPLAY", true);
                                    intent.putExtra("com.cyvavia.qasidah.ramadhan.offline.extra.AUTOPLAY_INTENT",
                                            playIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Live and non-cacheable items are skipped; the AUTOPLAY false extra marks the
                // fallback intent as download-only.
                case 12:
                    // Download only
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() &&
                                !audioItem.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(audioItem.uri);
                            } else {
                                intent = new Intent("com.cyvavia.qasidah.ramadhan.offline.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.cyvavia.qasidah.ramadhan.offline.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("com.cyvavia.qasidah.ramadhan.offline.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; there is no intent fallback for it.
                case 13:
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                // Both groups play the track at the position.
                case 14:
                case 15:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16: {
                    // Pause the current track
                    if (audioService != null && playlist != null &&
                            playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        // The pause and stop actions only act when the chosen row is the current
                        // track of the playlist the service is playing. Other rows are silently
                        // ignored.
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case 17: {
                    // Stop the current track
                    if (audioService != null && playlist != null &&
                            playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case 18: {
                    // Rewind the track to the start
                    if (audioService != null && playlist != null) {
                        // For the current track the service seeks to 0 and the saved progress is
                        // reset. For any other track only the saved progress is reset, and only
                        // with a bound cache service. Rows are redrawn only if something changed.
                        boolean refresh = false;
                        if (playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)) {
                            audioService.errorCount = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getTrackPath(position), 0);
                            }
                            refresh = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getTrackPath(position), 0);
                            refresh = true;
                        }
                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19:
                    // Delete the cached file
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(audioItem.uri);
                            } else {
                                intent = new Intent("com.cyvavia.qasidah.ramadhan.offline.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.cyvavia.qasidah.ramadhan.offline.extra.FROM_URI",
                                        audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Play pushes the playlist and plays its current index, or 0 with no playlist. Prev and next
     * go to the service while it plays this playlist, otherwise they only move the local
     * selection. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    Intent playintent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    playintent.putExtra("com.cyvavia.qasidah.ramadhan.offline.extra.TRACK_INDEX",
                            (playlist != null ? playlist.getCurrentIndex() : 0));
                    playintent.putExtra("com.cyvavia.qasidah.ramadhan.offline.extra.PLAYER_TYPE", 0);
                    startService(playintent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseintent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(pauseintent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopintent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopintent);
                }
            }
            else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent previntent = new Intent(audioService.getPrevAction(),
                            null, this, audioService
                            .getClass());
                    startService(previntent);
                } else if (playlist != null) {
                    // With the service elsewhere, only the highlighted row moves; nothing starts
                    // playing.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextintent = new Intent(audioService.getNextAction(),
                            null, this, audioService
                            .getClass());
                    startService(nextintent);
                } else if (playlist != null) {
                    playlist.advance(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so the click turns shuffle off.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(
                                R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(
                                R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its label for error toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getSetTypeLabel(int type) {
        int typeId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(typeId);
    }

    /**
     * Creates the adapter once, then only swaps its playlist, and restores the saved scroll row. A
     * pending autoplay or refresh starts playback only if the service is stopped, or paused on a
     * different playlist, so ongoing playback of this list is not restarted. The autoplay index is
     * consumed either way.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio506170));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(POSITION_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Without a playlist or a service nothing is consumed; onServiceConnected handles the
        // pending play when the service arrives.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean compatible = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !compatible)) {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (refreshPending) {
                boolean compatible = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !compatible)) {
                    playTrackAt(0);
                }
            } else {
                // Neither autoplay nor refresh is pending, so the flag is left as it is.
                return;
            }
            refreshPending = false;
        }
    }

    /**
     * Marks the position current, then plays only if the adapter yields an item there and the
     * service is bound. The service gets the playlist, a fresh error count and no auto-resume
     * before the PLAY intent. A missing connection is bound now; otherwise the controls are
     * refreshed.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem audioItem = null;
        // The item comes from the adapter rather than the playlist; a missing adapter or item
        // skips playback, though the index was already set.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(position);
        }
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                audioService.setAutoResume(false);
                Intent playintent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                playintent.putExtra("com.cyvavia.qasidah.ramadhan.offline.extra.TRACK_INDEX", position);
                startService(playintent);
                // Dropping the cached title view makes the next title update look the view up
                // again.
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBindPending = true;
                    // The bind uses the play intent; BIND_AUTO_CREATE creates the service if
                    // needed, and onServiceConnected then refreshes the UI.
                    bindService(playintent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Returning from the write-settings screen: if the permission is now granted, the remembered
     * request moves on to the storage step; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_PERMISSIONS_ACTIVITY_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 &&
                        pendingPermissionTrack != -1) {
                    requestStoragePermission(pendingPermissionRequest, pendingPermissionTrack);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Remembers the request before asking. OK opens the system write-settings screen for this
     * package with a result code, and Cancel or dismissal drops the request.
     */
    private void requestWriteSettingsPermission(final int request, final int position) {
        pendingPermissionRequest = request;
        pendingPermissionTrack = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.cyvavia.qasidah.ramadhan.offline"));
                        startActivityForResult(intent,
                                REQUEST_PERMISSIONS_ACTIVITY_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * Before API 23 there is no runtime write-settings permission, so it counts as granted.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Remembers the request, then either asks for storage permission or, if already granted,
     * starts the ringtone service at once and clears the pending values. The permission request
     * code is the CONFIRM_* value, so onRequestPermissionsResult knows which sound type was
     * wanted.
     */
    private void requestStoragePermission(final int request, final int position) {
        pendingPermissionRequest = request;
        pendingPermissionTrack = position;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") !=
                PackageManager.PERMISSION_GRANTED) {
            // When the system advises a rationale, a confirm dialog explains the request first; OK
            // sends the real request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code comes from pendingPermissionRequest, which was
                                // set from `request` at the start of this method.
                                ActivityCompat.requestPermissions(Audio506170.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, request);
            }
        } else {
            switch (request) {
                case CONFIRM_RINGTONE:
                    startRingtoneService(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONFIRM_NOTIFICATION:
                    startRingtoneService(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONFIRM_ALARM:
                    startRingtoneService(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * The request code picks the sound type and pendingPermissionTrack supplies the track. Only a
     * first grant result of PERMISSION_GRANTED proceeds. Both pending values are cleared
     * afterwards for any code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
            case CONFIRM_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case CONFIRM_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case CONFIRM_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Only PHONE_TYPE_NONE counts as no telephony; a missing TelephonyManager is treated as having
     * it.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(
                TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Clears the load state, then posts the display work: remove the spinner, build the text
     * fields, mark the dialog showing and show it. A non-empty source adds its title after two
     * line separators, plus a stream summary. Artist, album and year are always set to "" here, so
     * those rows stay hidden.
     */
    void showTrackInfoDialog(AudioItem audioItem, MediaSource source) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            final AudioItem theAudioItem = audioItem;
            final MediaSource theSource = source;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String shoutcastInfo = EMPTY_STRING;
                    //noinspection deprecation
                    removeDialog(SHOW_METADATA);
                    if (theSource != null && theSource != MediaSource.empty()) {
                        // The platform line separator joins the parts, so on a typical device
                        // "Station" plus source title "Live" becomes "Station", a blank line, then
                        // "Live".
                        String EOL = System.getProperty("line.separator");
                        trackInfoTitle = theAudioItem.title;
                        if (theSource.getTitle().length() > 0) {
                            trackInfoTitle += EOL + EOL + theSource.getTitle();
                        }
                        // online != 0 picks the online status string. The listener counts, peak,
                        // maximum and bitrate are each formatted into their own string resource,
                        // one per line.
                        shoutcastInfo =
                                getString(theSource.online != 0 ? R.string.metadata_status_online :
                                        R.string.metadata_status_offline) +
                                        EOL +
                                        getString(R.string.metadata_current_listeners,
                                                theSource.currentListeners, theSource.uniqueListeners) +
                                        EOL +
                                        getString(R.string.metadata_peak_listeners,
                                                theSource.peakListeners) +
                                        EOL +
                                        getString(R.string.metadata_max_listeners,
                                                theSource.maxListeners) +
                                        EOL +
                                        getString(R.string.metadata_bitrate,
                                                theSource.bitrate);
                    } else {
                        trackInfoTitle = theAudioItem.title;
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = EMPTY_STRING;
                    trackInfoAlbum = EMPTY_STRING;
                    trackInfoYear = EMPTY_STRING;
                    trackInfoDescription = theAudioItem.description;
                    // Each new dialog starts at the top, since only onSaveInstanceState records
                    // another offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    //noinspection deprecation
                    showDialog(SHOW_TRACK_INFO);
                    isHtmlChanged(theAudioItem.uri);
                }
            });
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.cyvavia.qasidah.ramadhan.offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.cyvavia.qasidah.ramadhan.offline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Requires mounted external storage, a playlist and a valid position. Live streams are
     * refused, and a ringtone also needs telephony. A passing item goes to SetRingtoneService with
     * the playlist's audio folder and the sound type, and every refusal is a long toast.
     */
    private void startRingtoneService(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSetTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.cyvavia.qasidah.ramadhan.offline.SetRingtoneService.AUDIO_ITEM",
                                audioItem);
                        intent.putExtra("com.cyvavia.qasidah.ramadhan.offline.SetRingtoneService.AUDIO_FOLDER",
                                playlist.audioFolder);
                        intent.putExtra("com.cyvavia.qasidah.ramadhan.offline.SetRingtoneService.RINGTONE_TYPE",
                                type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSetTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Background pass that reconciles the cache service's records with the playlist. It returns
     * whether any record changed, and onPostExecute then redraws the rows. It reads activity
     * fields from the worker thread through the reference it is given.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        Audio506170 activity;

        CacheSyncTask(Audio506170 activity) {
            this.activity = activity;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            String url;
            AudioItem audioItem;
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                AudioCacheService cacheService = activity.audioCacheService;
                // Network state is sampled once per run, so a change during the loop is not seen.
                boolean wiFiAvailable = NetworkStatus.isWifi();
                boolean networkAvailable = NetworkStatus.isConnected();
                if (activity.audioService != null) {
                    boolean thisPlaylist = activity.playlist.matches(
                            activity.audioService.getPlaylist());
                    // When the service plays another playlist the empty item is compared instead,
                    // so no row counts as the service's track.
                    AudioItem serviceItem = thisPlaylist ? activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop checks isCancelled() on every step, so onStop's cancel ends it
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            url = audioItem.uri;
                            boolean sameAudioItem = audioItem.isSameTrack(serviceItem);
                            if (cacheService.isTracked(url)) {
                                CacheItem item = cacheService.getItem(url);
                                // A saved entry whose file cannot be confirmed is marked unsaved.
                                // fileExists also requires the Wi-Fi flag, so without Wi-Fi it is
                                // false.
                                if (item.saved) {
                                    boolean fileExists = wiFiAvailable &&
                                            activity.cachedFileExists(item.fileName);
                                    if (!fileExists) {
                                        cacheService.setSaved(url, false);
                                        changed = true;
                                    }
                                } else {
                                    // An unsaved DOWNLOADED entry becomes saved if its file is
                                    // confirmed, otherwise its status resets to NONE; both count
                                    // as a change.
                                    if (item.status == CacheItem.Status.DOWNLOADED) {
                                        boolean fileExists = wiFiAvailable &&
                                                activity.cachedFileExists(item.fileName);
                                        if (fileExists) {
                                            cacheService.setSaved(url, true);
                                        } else {
                                            cacheService.setStatus(url, CacheItem.Status.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                CacheItem.Status state = item.status;
                                // QUEUED entries are queued again only with a connection, and only
                                // for cacheable non-live items. PLAYING or STREAMING entries the
                                // service is not playing are set to STOPPED.
                                if (networkAvailable &&
                                        state == CacheItem.Status.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLive()) {
                                        cacheService.queueDownload(audioItem.uri);
                                    }
                                } else if (state == CacheItem.Status.PLAYING ||
                                        state == CacheItem.Status.STREAMING) {
                                    if (!thisPlaylist || !sameAudioItem) {
                                        cacheService.setStatus(url, CacheItem.Status.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The service's own track gets STREAMING or PLAYING while playing, or
                            // PAUSED. Any other service state leaves its status as it is.
                            if (thisPlaylist && sameAudioItem) {
                                boolean handled = false;
                                CacheItem.Status state = CacheItem.Status.NONE;
                                if (activity.audioService.isPlaying()) {
                                    handled = true;
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.Status.STREAMING;
                                    } else {
                                        state = CacheItem.Status.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    handled = true;
                                    state = CacheItem.Status.PAUSED;
                                }
                                if (handled) {
                                    cacheService.setStatus(url, state);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the saved/downloaded reconciliation runs;
                    // play states are not touched.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            url = audioItem.uri;
                            if (cacheService.isTracked(url)) {
                                CacheItem item = cacheService.getItem(url);
                                if (item.saved) {
                                    boolean fileExists = wiFiAvailable &&
                                            activity.cachedFileExists(item.fileName);
                                    if (!fileExists) {
                                        cacheService.setSaved(url, false);
                                        changed = true;
                                    }
                                } else {
                                    if (item.status == CacheItem.Status.DOWNLOADED) {
                                        boolean fileExists = wiFiAvailable &&
                                                activity.cachedFileExists(item.fileName);
                                        if (fileExists) {
                                            cacheService.setSaved(url, true);
                                        } else {
                                            cacheService.setStatus(url, CacheItem.Status.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(final Boolean changed) {
            // A cancelled task never redraws, so a task that outlives onStop does not touch the
            // list.
            if (!isCancelled()) {
                if (changed) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Built from TAG, giving "audio_event".
     */
    private static String getEventName() {
        return TAG.toLowerCase() + "_event";
    }

    /**
     * Order matters: controls are inflated and wired before anything can update them, and the
     * recycler view exists before any playlist reaches refreshAdapter. If the playlist manager is
     * busy, onCreate waits for its broadcast. Otherwise an expandable playlist is loaded through
     * the manager, and a plain one is built from the resource arrays at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained before onStart registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        int description = R.string.Audio506170_activity_title;
        setToolbarTitle(description);

        boolean needToShowTrackInfo = false;
        ViewStub playerStub = (ViewStub) findViewById(R.id.music_controls);
        if (playerStub != null) {
            playerStub.setLayoutResource(R.layout.music_controls);
            // With an inflated id of -1 (View.NO_ID), the inflated layout keeps its own root id.
            playerStub.setInflatedId(-1);
            View inflatedView = playerStub.inflate();
            if (inflatedView == null) {
                playerStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }

        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }

        // The layout must contain the recycler view; its fixed size lets it skip re-measuring when
        // the row contents change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (fallbackColor == -1) {
            fallbackColor = AppInfo.getAccentColor(this);
        }

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(TRACK_INFO_DIALOG);
            // The dialog needs showing again if it was open or an info load was running, which the
            // stored trackInfoItem shows.
            needToShowTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (trackInfoItem != null) {
                needToShowTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            // Putting the saved title back on screen early keeps the last status visible until the
            // service reports again.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshInProgress =
                    savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction =
                    savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable =
                    savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared before deciding the playlist source.
        refreshPending = false;
        // While the manager is still working, the result will arrive as a broadcast. Expandability
        // is computed only on a fresh start, since the bundle already held it otherwise.
        if (Audio506170_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Audio506170_track_types, R.array.Audio506170_track_files);
            }
            if (Audio506170_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio506170_track_types, R.array.Audio506170_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A max age of 0 is passed when the info dialog must be shown again. Otherwise
                // 86400000 ms, that is 24 × 3600 × 1000, or one day.
                long ageMilliseconds = 0L;
                if (!showingTrackInfo && !needToShowTrackInfo) {
                    ageMilliseconds = 86400000L;
                }
                loadPlaylist(ageMilliseconds);
            } else {
                // A non-expandable playlist is built here and shown without waiting for the
                // manager.
                PlaylistBuilder builder = new PlaylistBuilder(this);

                builder.name = PLAYLIST_NAME;
                builder = builder.withTracks(this, R.array.Audio506170_track_files, R.array.Audio506170_track_titles, R.array.Audio506170_track_descriptions, R.array.Audio506170_track_types);
                builder.expandMode = ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.playlistId = getClass().getName();
                playlist = builder.build();
                refreshAdapter();
            }
        }

        // Routes the hardware volume keys to the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout container = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, container);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display theDisplay = wm.getDefaultDisplay();
        if (theDisplay != null) {
            lastRotation = theDisplay.getRotation();
        }

        // -1 takes the colors from the toolbar theme; onToolbarSwatchReady reapplies them later
        // with the swatch color.
        applyColorTheme(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout container = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, container);
    }

    /**
     * Asks the manager to load PLAYLIST_FILENAME with the given maximum age. The answer comes back
     * as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts an expansion.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent loadIntent = new Intent("com.cyvavia.qasidah.ramadhan.offline.Audio506170.PlaylistManager.action.LOAD",
                null, this, Audio506170_PlaylistManager.class);
        loadIntent.putExtra("com.cyvavia.qasidah.ramadhan.offline.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        loadIntent.putExtra("com.cyvavia.qasidah.ramadhan.offline.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);
        startService(loadIntent);
    }

    /**
     * Marks a configuration change in progress; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Checks the submenu entry that matches the persisted mode. Any repeat mode other than
     * ONE_TRACK or ALL_TRACKS checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                ShuffleMode shuffleMode = getShuffleMode();
                int checkedId = shuffleMode == ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The in-progress item is stored only when a load is running, which is what onCreate uses
        // to detect a load to resume.
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
        }
        savedInstanceState.putString(LAST_BAD_HTML, lastBadHtml);
        savedInstanceState.putBoolean(TRACK_INFO_DIALOG, showingTrackInfo);
        // The scroll offset is read only while the dialog is open; otherwise no offset is written
        // and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshInProgress);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * On return to the foreground an expandable playlist re-reads the manager status. EXPANDED
     * starts another expansion and SAVED reloads with a one-day max age; other statuses do
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio506170_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * A background of -1 means no swatch color, so the controls keep their background. The text
     * color is always passed on, and -1 there falls back to the theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int swatchTextColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(swatchTextColor);
    }

    /**
     * The primary color is the given color, or the toolbar theme's primary when -1 is given. The
     * secondary color is derived from the theme and the primary, or equals the primary when there
     * is no toolbar theme. Play, pause, prev, next and the time and title texts use the primary
     * color; the shuffle and repeat indicators use the secondary.
     */
    private void applyColorTheme(int colorToApply) {
        if (colorToApply == -1) {
            int theme = ThemeUtils.getToolbarTheme(this, R.attr.toolbar_theme);
            if (theme != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, theme));
            }
        } else {
            primaryColor = colorToApply;
        }

        secondaryColor = primaryColor;
        int theme = ThemeUtils.getToolbarTheme(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, theme), primaryColor);
        }

        ImageView ivControl = (ImageView) findViewById(R.id.play);
        if (ivControl != null) {
            ivControl.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ivControl = (ImageView) findViewById(R.id.pause);
        if (ivControl != null) {
            ivControl.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tvControl = (TextView) findViewById(R.id.track_title);
        if (tvControl != null) {
            tvControl.setTextColor(primaryColor);
        }
        tvControl = (TextView) findViewById(R.id.time_current);
        if (tvControl != null) {
            tvControl.setTextColor(primaryColor);
        }
        ivControl = (ImageView) findViewById(R.id.prev);
        if (ivControl != null) {
            ivControl.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ivControl = (ImageView) findViewById(R.id.next);
        if (ivControl != null) {
            ivControl.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ivControl = (ImageView) findViewById(R.id.indicator_shuffle);
        if (ivControl != null) {
            ivControl.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ivControl = (ImageView) findViewById(R.id.indicator_repeat);
        if (ivControl != null) {
            ivControl.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        tvControl = (TextView) findViewById(R.id.time_total);
        if (tvControl != null) {
            tvControl.setTextColor(primaryColor);
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Binds the service with the START action only if neither bound nor binding. Each receiver is
     * registered only when its field is null, which onStop ensures. refreshPlaybackUi shows the
     * idle state until onServiceConnected refreshes it with real values.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;
            Intent intent = new Intent("com.cyvavia.qasidah.ramadhan.offline.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.cyvavia.qasidah.ramadhan.offline.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.cyvavia.qasidah.ramadhan.offline.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.cyvavia.qasidah.ramadhan.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.cyvavia.qasidah.ramadhan.offline.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.cyvavia.qasidah.ramadhan.offline.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.cyvavia.qasidah.ramadhan.offline.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.cyvavia.qasidah.ramadhan.offline.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.cyvavia.qasidah.ramadhan.offline.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.cyvavia.qasidah.ramadhan.offline.Audio506170.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.cyvavia.qasidah.ramadhan.offline.Audio506170.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.cyvavia.qasidah.ramadhan.offline.Audio506170.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.cyvavia.qasidah.ramadhan.offline.Audio506170.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.cyvavia.qasidah.ramadhan.offline.Audio506170.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        refreshPlaybackUi();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The list position and playback state are saved on every pause, so they survive the activity
     * being killed.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        configChanging = false;
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. Then it
     * cancels the cache sync, unbinds, unregisters all three receivers, drops the cached views,
     * and collapses the refresh action.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio506170_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A bind still pending is also unbound, and both flags are cleared so onStart binds
        // afresh.
        if (serviceBound || serviceBindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindPending = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // These views are looked up again after the next start, rather than reused from before the
        // stop.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }
}
