package com.cyvavia.qasidah.ramadhan.offline;

import android.Manifest;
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

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons and its own item-click and
 * context-menu listener for the track rows; refreshTrackList passes this same instance to
 * PlaylistAdapter for both roles.
 */
public class Audio506152 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * The same string resource is set as the toolbar title in onCreate, so the analytics title and
     * the visible title always agree.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio506152_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * -1 marks the accent color as not yet resolved; onCreate fills it from AppInfo, and the share
     * paths pass it to AppInfo.getAppName when building the fallback "listening to" message.
     */
    int accentColor = -1;

    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;

    /**
     * The activity's own playlist; it may be swapped for a loaded or expanded instance from the
     * playlist manager, or for the service's instance when the two match in onServiceConnected. It
     * stays null until one of those paths sets it, which is why most handlers test it first.
     */
    private Playlist playlist;

    /**
     * A background of -1 means no swatch color arrived, so the previous toolbar color and the
     * controls background are left alone; the tint is still applied, and applyThemeColor treats a
     * -1 tint as a request to read the color from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int tintColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(tintColor);
    }

    /**
     * Menu item whose action view is expanded to show refresh progress; it is null until the
     * options menu is created and again when the refresh entry is removed.
     */
    private MenuItem refreshItem;
    /**
     * Set when a spinner was requested before the refresh item existed, so onCreateOptionsMenu can
     * start it once the item is available; it is also saved across restarts.
     */
    private boolean refreshSpinning;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh entry; it is turned on for expandable
     * playlists and restored from saved state.
     */
    private boolean needRefreshAction;

    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be reached, passing the fixed key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean enabled = true;

    public Audio506152() {
    }

    /**
     * The list of parent activity class names comes from a string-array resource rather than code,
     * so changing navigation parents means editing that array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Inflates the layout that must contain the recycler, the music-controls stub, the seek bar,
     * the time labels and the ad frame looked up by id in onCreate and the control helpers.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives local broadcasts from the playback service. Each one is dropped unless the service
     * currently holds a playlist matching this activity's playlist, so playback started from
     * another playlist never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            // The state extra must hold the exact name of an AudioService.PlaybackState constant,
            // since it is converted with valueOf.
            if ("com.cyvavia.qasidah.ramadhan.offline.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.cyvavia.qasidah.ramadhan.offline.extra.STATE");
                intent.getIntExtra("com.cyvavia.qasidah.ramadhan.offline.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the pause button and resets position to 0:00, because the
                    // new track has not started yet; the title is taken from the service's
                    // now-playing text.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // On stop the title is blanked only when it is not already the no-track
                    // placeholder, so the placeholder set by refreshControls survives a stop.
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // refreshControls re-reads duration and position from the service and starts
                    // the one-second progress poll, which is why it runs before the buttons are
                    // switched.
                    case Playing:
                        refreshControls();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    // Paused leaves the position where it is and makes the current-time label
                    // blink through blinkController until the next state change calls
                    // stopBlinking.
                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so each row's playing or paused marker
                // matches the new state.
                RecyclerView.Adapter a = trackList.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            } else if ("com.cyvavia.qasidah.ramadhan.offline.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.cyvavia.qasidah.ramadhan.offline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            } else if ("com.cyvavia.qasidah.ramadhan.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.cyvavia.qasidah.ramadhan.offline.extra.NOW_PLAYING_TEXT");
                // An empty or missing text falls back to the no-track placeholder; when the
                // service is already stopped and the title shows something other than that
                // placeholder, the new text is replaced by "" to match the Stopped case.
                if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                        if ((statusText) != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.cyvavia.qasidah.ramadhan.offline.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.cyvavia.qasidah.ramadhan.offline.broadcast.ERROR".equals(action)) {
                // A null error message leaves the current title unchanged; otherwise the message
                // takes the title slot and is also stored in statusText by setTrackTitle.
                String errorMessage = intent.getStringExtra("com.cyvavia.qasidah.ramadhan.offline.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the two ringtone-service actions and unregistered in onStop,
     * alongside the other receivers.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.cyvavia.qasidah.ramadhan.offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.cyvavia.qasidah.ramadhan.offline.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives replies from the playlist manager service for load, expand and save requests. The
     * playlist itself is not carried in the intent; it is read from the manager's static
     * current-playlist slot when the reply arrives.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.cyvavia.qasidah.ramadhan.offline.Audio506152.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, because matches must compare the
                // service's playlist against the old local one; it is true when the service has no
                // playlist or holds this one.
                boolean replacingAudioPlaylist = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist))));
                // Modes are read from preferences first and stamped onto the loaded playlist, so
                // the user's last choices override whatever modes were stored in the playlist
                // file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio506152_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // mergeLoadedPlaylist carries the service's current track index and playback
                    // state into the new instance before the list, icons and saved file are
                    // updated from it.
                    mergeLoadedPlaylist(playlist);
                    refreshTrackList();
                    updateModeIcons();
                    savePlaylist();
                    // Only a service that was idle or already playing this playlist gets the new
                    // instance, and its error count restarts from zero.
                    if (replacingAudioPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    refreshControls();
                    if (audioService != null) {
                        // After a reload while paused, blinking is restarted, because
                        // refreshControls calls stopBlinking.
                        if (isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                            startBlinking();
                        }
                    }
                }
            } else if ("com.cyvavia.qasidah.ramadhan.offline.Audio506152.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager could not load a usable saved playlist, the activity falls back
                // to a full expansion from the resource arrays.
                expandPlaylist();
            } else if ("com.cyvavia.qasidah.ramadhan.offline.Audio506152.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as the loaded case, except the playlist is not saved here;
                // expandPlaylist already asked the manager to save after expanding.
                boolean replacingAudioPlaylist = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist))));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio506152_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeLoadedPlaylist(playlist);
                    refreshTrackList();
                    updateModeIcons();
                    if (replacingAudioPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                // The refresh spinner started by expandPlaylist is stopped whether or not a
                // playlist came back.
                stopRefreshSpin();
            } else if ("com.cyvavia.qasidah.ramadhan.offline.Audio506152.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.cyvavia.qasidah.ramadhan.offline.Audio506152.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local name shadows the statusText field, so reading the error status never
                // changes the shown title. The extra must be the exact name of a PlaylistStatus
                // constant.
                String statusText = intent.getStringExtra("com.cyvavia.qasidah.ramadhan.offline.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            // Only an expansion failure needs UI work: the spinner started by
                            // expandPlaylist would otherwise keep spinning.
                            stopRefreshSpin();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF, and the stored string must be a RepeatMode
     * constant name. The fallback to the playlist's or service's mode runs only when getPrefs
     * yields null, because getString with a default never returns null here.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            repeatMode = Playlist.RepeatMode.OFF;
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
        }

        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode under the key PLAYLIST_MODE with SEQUENTIAL as the default; the
     * fallback to the playlist's or service's mode runs only when getPrefs yields null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
        }
        return shuffleMode;
    }

    /**
     * A named, private preferences file holding the two mode keys. savePosition and
     * refreshTrackList use getPreferences instead, which is a separate file keyed by this
     * activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.cyvavia.qasidah.ramadhan.offline.AudioActivity", 0);
    }

    private int toolbarColor;

    /**
     * These flags decide which entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them; all start enabled.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the toolbar share entry instead of pinning it as an
     * always-visible action.
     */
    private boolean shareActionEnabled = true;

    /**
     * True while the track-info dialog is meant to be visible; it is saved with the instance state
     * and cleared by the dialog's OK and cancel listeners.
     */
    boolean showingTrackInfo;
    /**
     * The trackInfo fields hold the text shown in the track-info dialog; they are filled by
     * showTrackInfo or the metadata callbacks and saved and restored so the dialog can be refilled
     * after a restart.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the dialog's scroll view, captured on save only while the dialog
     * is showing and reapplied by a posted scroll in onPrepareDialog.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * URI of the last live stream whose metadata fetch gave no source; isNewBadHtml compares
     * against it so the same stream is not fetched again, and it is kept across restarts under its
     * own saved-state key.
     */
    volatile String lastBadHtml;

    /**
     * The metadata task currently running for the info dialog, and the item it is for. The item is
     * saved with the instance state, and both are cleared when the load finishes, is cancelled or
     * the activity is destroyed.
     */
    InfoLoadTask pendingInfoTask;
    AudioItem pendingInfoItem;

    /**
     * Mirror of the text last put in the title view by setTrackTitle; it is saved and restored,
     * and compared against the no-track placeholder to decide when the title may be overwritten.
     */
    private String statusText;

    /**
     * Toggled on each blink tick to alternate the current-time label between visible and
     * invisible.
     */
    private boolean statusBlinking = false;
    private final Handler handler = new Handler();
    /**
     * Polls the service for the position once per second while it plays. It reposts itself on the
     * seek bar only when the service is still playing, so the loop ends on pause or stop, and it
     * stops once onStop clears seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {

            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has no position; the label then shows
                    // 0:00, and the seek bar clamps the -1 progress to its minimum.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * True only when both the service and the local playlist exist and Playlist.matches reports
     * that the service holds this playlist; most UI updates are gated on it.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result = false;
        if ((audioService != null) && (playlist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (playlist.matches(servicePlaylist)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * If the refresh item exists, its action view is expanded now and the pending flag cleared;
     * otherwise the request is remembered in refreshSpinning and carried out in
     * onCreateOptionsMenu.
     */
    private void startRefreshSpin() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * The flag is cleared even without a menu item, so a menu created later does not start a
     * spinner for work that has already finished.
     */
    private void stopRefreshSpin() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    /**
     * Display rotation captured at creation; -1 means it could not be read.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none; it is consumed
     * (reset to -1) by refreshTrackList or onServiceConnected once used.
     */
    private int autoPlayTrack = -1;
    /**
     * Whether the track resources describe a playlist that must be expanded by the playlist
     * manager; it decides between loading JSON and building the playlist directly, and whether
     * onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track starts as soon as both the playlist and the service are ready;
     * onCreate clears it.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The broadcast manager must exist before onStart, which registers all three receivers
        // with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio506152_activity_title);

        // The controls stub is inflated here; an inflated id of -1 (View.NO_ID) keeps the root id
        // from the music_controls layout, which lets onToolbarSwatchReady find the controls by the
        // same id.
        ViewStub extension = (ViewStub) findViewById(R.id.music_controls);
        if (extension != null) {
            extension.setLayoutResource(R.layout.music_controls);
            extension.setInflatedId(-1);
            View inflated = extension.inflate();
            if (inflated == null) {
                extension.setVisibility(View.GONE);
            }
        }

        // Button fields may already be set, so they are looked up only when null; the same lazy
        // lookup appears in updatePlayButtons.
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
        ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The recycler is used without a null check, so the layout must contain it; a fixed size
        // lets it skip relayout when rows change.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        // Only resolved once; a later onCreate on the same instance keeps the first value.
        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }

        // true when a track info dialog was showing or being loaded before the restart
        boolean restoringTrackInfo;
        // A pending metadata item counts as restoring track info even when the dialog flag was
        // false, because the load was still in progress before the restart.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The title is shown right away from saved state, before the service connects and
            // refreshControls may replace it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restores a refresh spinner that was requested but never shown, so the new options
            // menu starts it.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 is the default when the launcher did not ask for a specific track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // If the manager is not already expanding, the playlist is obtained now; if it is, its
        // PLAYLIST_EXPANDED broadcast will deliver the playlist and no new request is made.
        if (!Audio506152_PlaylistManager.isExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio506152_track_types, R.array.Audio506152_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A max age of 0 is used when restoring the info dialog, otherwise 24 * 60 * 60 *
                // 1000 = 86,400,000 ms, one day; it is passed to the manager with the load
                // request.
                long maxAge = ((showingTrackInfo || restoringTrackInfo) ? 0 : 24 * 60 * 60 * 1000L);
                loadPlaylist(maxAge);
            } else {
                // A non-expandable playlist is built straight from the four resource arrays; name,
                // expand mode and playlist id are the same values expandPlaylist uses, so both
                // paths produce playlists with the same identity fields.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio506152/playlist_947269_592877_506152";
                builder = builder.withTracks(this, R.array.Audio506152_track_files,
                        R.array.Audio506152_track_titles, R.array.Audio506152_track_descriptions, R.array.Audio506152_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.playlistId = getClass().getName();
                playlist = builder.build();
                refreshTrackList();
            }
        } else {
            // While an expansion is running, a fresh start recomputes expandability, whereas a
            // restart keeps the restored values; a save in progress starts the spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio506152_track_types, R.array.Audio506152_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio506152_PlaylistManager.isSaving(this)) {
                startRefreshSpin();
            }
        }

        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adFrame = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adFrame);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Passing -1 makes applyThemeColor take the primary color from the toolbar theme and tint
        // the controls with it.
        applyThemeColor(-1);
    }

    /**
     * Returns the lowercased type name with a suffix, giving "audio_event".
     */
    static private String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Dialog 2 is the track-info view and dialog 3 is the indeterminate progress shown while
     * metadata loads; both are managed dialogs opened with showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                DialogInterface.OnClickListener infoDone = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clearing the flag on OK and on cancel stops onSaveInstanceState from
                        // recording the dialog as open.
                        showingTrackInfo = false;
                    }
                };

                DialogInterface.OnCancelListener infoCancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                return builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, infoDone)
                        .setOnCancelListener(infoCancel)
                        .create();
            }

            case 3: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);

                // Cancelling the progress dialog aborts the running metadata task and forgets its
                // item, so the load is not saved and resumed after a restart; removeDialog makes
                // the next showDialog(3) build a fresh dialog.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingInfoTask != null) {
                            pendingInfoTask.cancel(true);
                            pendingInfoTask = null;
                            pendingInfoItem = null;
                            removeDialog(3);
                        }
                    }
                };

                progress.setOnCancelListener(cancelListener);

                return progress;
            }
        }

        return super.onCreateDialog(id);
    }

    /**
     * Runs every time a managed dialog is shown, so the info dialog is refilled from the fields
     * each time and dialog 3 starts its metadata load here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title falls back to the track_has_no_title string instead
                    // of leaving the title blank.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                showTrackInfoField(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                showTrackInfoField(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
                showTrackInfoField(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
                showTrackInfoField(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
                showTrackInfoField(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0
                        && trackInfoView.findViewById(R.id.description_text) != null) {
                    // The scroll is posted because the scroll view has not been laid out yet when
                    // the dialog is prepared, and scrollTo before layout would have no effect.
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
            }
        } else if (id == 3) {
            // Showing dialog 3 is what starts a metadata load for pendingInfoItem; with no item,
            // the dialog is removed again on the next main-thread turn.
            final AudioItem infoItem = pendingInfoItem;
            if (infoItem != null) {
                if (infoItem.type.isLive()) {
                    // Live streams are fetched only if their URI differs from lastBadHtml; a
                    // stream that already returned nothing goes straight to showing basic info
                    // with an empty source.
                    if (isNewBadHtml(infoItem.uri)) {
                        pendingInfoItem = infoItem;
                        Fetcher.Listener callback = new Fetcher.Listener() {
                            @Override
                            public void onFetched(MediaSource mediaSource) {
                                // An empty or null source marks this URI as bad, so the next
                                // request for it skips the network fetch.
                                if ((mediaSource == null) || (mediaSource == MediaSource.empty())) {
                                    lastBadHtml = infoItem.uri;
                                }
                                showTrackInfoOnUi(infoItem, mediaSource);
                            }
                        };
                        Fetcher task = new Fetcher(callback);
                        pendingInfoTask = task;
                        task.execute(new String[]{infoItem.uri});
                        return;
                    }
                    showTrackInfoOnUi(infoItem, MediaSource.empty());
                    return;
                }
                pendingInfoItem = infoItem;
                // The callback may come from a background thread, so all dialog and field changes
                // are posted to the main handler; the pending fields are cleared first so a save
                // during the post does not restart the load.
                InfoLoadTask.Listener callback = new InfoLoadTask.Listener() {
                    @Override
                    public void onLoaded(final AudioItem metadata) {
                        pendingInfoTask = null;
                        pendingInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    showTrackInfo(infoItem, MediaSource.empty());
                                    if (metadata != null) {
                                        // Metadata replaces the item's title only when it has a
                                        // non-empty one, whereas artist, album and year are always
                                        // taken from it, even when null.
                                        if (metadata.title != null && metadata.title.length() > 0) {
                                            trackInfoTitle = metadata.title;
                                        }
                                        trackInfoArtist = metadata.artist;
                                        trackInfoAlbum = metadata.album;
                                        trackInfoYear = metadata.year;
                                    }
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };
                if (infoItem.isAsset()) {
                    AssetMetadataTask task = new AssetMetadataTask(callback);
                    pendingInfoTask = task;
                    try {
                        String localUri = infoItem.uri;
                        // The asset path gets the playlist's audio folder as a prefix when it is
                        // non-empty: folder "audio" with URI "t.mp3" opens "audio/t.mp3", and an
                        // empty folder opens "t.mp3".
                        String folderName = playlist.audioFolder;
                        String assetPath = (folderName != null) && (!"".equals(folderName))
                                ? folderName + "/" + localUri : localUri;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingInfoTask = null;
                        pendingInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    showTrackInfo(infoItem, MediaSource.empty());
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                // Items that are neither live nor assets are read by URI as files.
                FileMetadataTask task = new FileMetadataTask(callback);
                pendingInfoTask = task;
                task.execute(new String[]{infoItem.uri});
                return;
            }
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Hides or shows a heading, its divider line and its value together, so an empty or null value
     * leaves no orphan label; trackInfoView must already be inflated by onCreateDialog.
     */
    private void showTrackInfoField(int headingId, int lineId, int textId, String value) {
        View heading = trackInfoView.findViewById(headingId);
        View line = trackInfoView.findViewById(lineId);
        TextView text = (TextView) trackInfoView.findViewById(textId);
        if (value != null && value.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (text != null) {
                text.setText(value);
                text.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (text != null) {
                text.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Re-found in refreshControls and resetProgress, and cleared in onStop so the progress loop
     * stops.
     */
    private SeekBar seekBar;

    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Cancelled and cleared in onStop if it is set.
     */
    private Audio506152.CacheSyncTask loadTask;
    private LocalBroadcastManager broadcastManager;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled, the share entry is forced into the toolbar as an always-visible
        // icon.
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh entry exists only for expandable playlists; a spinner requested earlier is
        // started now that the item can be found.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpin();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs before each showing of the menu, so the checked shuffle and repeat radio entries always
     * follow the current modes from preferences.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                boolean sequential = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL);
                item = subMenu.findItem(sequential ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                // Any mode other than ONE_TRACK or ALL_TRACKS checks the "off" entry.
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes, such as RecyclerView.NO_POSITION, are ignored rather than passed to
        // playTrack.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Each entry's group id names the action and its item id carries the track index;
        // onContextItemSelected decodes both. Indexes outside the playlist produce an empty menu.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone option appears only on devices reporting telephony, matching the check
            // setTrackAs makes again.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;

        // The item id is the track index; -1 means the entry was not one of the track entries and
        // goes to the base class.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        Intent intent = null;
        switch (groupId) {
            // Groups 1 to 3 change a system sound, which needs the write-settings permission
            // first; without it the user is sent to the system screen and the request resumes in
            // onActivityResult.
            case 1:  // ringtone
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestSetAs(1, index);
                    } else {
                        requestWriteSettings(1, index);
                    }
                }
                break;

            case 2:  // notification
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestSetAs(2, index);
                    } else {
                        requestWriteSettings(2, index);
                    }
                }
                break;

            case 3:  // alarm
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestSetAs(3, index);
                    } else {
                        requestWriteSettings(3, index);
                    }
                }
                break;

            case 4:  // share
                if (shareMenuEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // describeTrack always wraps its text in the listening_to string; the
                            // app-name message is the fallback for an empty result.
                            String message = describeTrack(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case 6: // Track info
                if (playlist != null) {
                    AudioItem infoItem = playlist.getItem(index);
                    if (infoItem != null) {
                        // The track-info flow only records the item; showDialog(3) then reaches
                        // onPrepareDialog, which starts the actual load.
                        infoItem.type.isLive();

                        pendingInfoItem = infoItem;

                        showDialog(3);
                    }
                }
                break;

            // Pauses only when the chosen row is the service's current track of this playlist;
            // auto-resume is turned off so the pause sticks.
            case 16:
                if (audioService != null) {
                    if (playlist != null) {
                        boolean isPlayingTrack = (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
                        if (isPlayingTrack) {
                            audioService.errorCount = 0;
                            audioService.setAutoResume(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;

            // Stops under the same condition as the pause entry: this playlist must be in the
            // service and the row must be its current track.
            case 17:
                if (audioService != null) {
                    if (playlist != null) {
                        boolean isPlayingTrack = (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
                        if (isPlayingTrack) {
                            audioService.errorCount = 0;
                            audioService.setAutoResume(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;

            // For the current track it seeks to the start; for any row it resets the cached
            // progress to 0 when the cache service is bound, and the list is redrawn when anything
            // changed.
            case 18:
                if ((audioService != null) && (playlist != null)) {
                    boolean isPlayingTrack = (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
                    boolean needUpdate = false;
                    if (isPlayingTrack) {
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getTrackPath(index), 0);
                        }
                        needUpdate = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getTrackPath(index), 0);
                            needUpdate = true;
                        }
                    }
                    if (needUpdate) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Download-then-play: a PLAY intent for this track is wrapped in a PendingIntent and
            // handed to the cache service, which can fire it after the download. It also carries a
            // PendingIntent that reloads the playlist JSON through the manager.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioItem.isCacheable() && !audioItem.type.isLive()) {
                            // Each PendingIntent gets a fresh request code from IdGenerator, so
                            // requests for different tracks stay distinct instead of reusing an
                            // existing PendingIntent for an equal intent.
                            int queueId = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String cacheTitle = audioItem.title;
                            Intent playIntent = new Intent("com.cyvavia.qasidah.ramadhan.offline.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.cyvavia.qasidah.ramadhan.offline.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.cyvavia.qasidah.ramadhan.offline.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.cyvavia.qasidah.ramadhan.offline.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.cyvavia.qasidah.ramadhan.offline.extra.PLAYLIST_MANAGER_PREFIX", Audio506152_PlaylistManager.getActionPrefix());
                            if ((cacheTitle != null) && (!cacheTitle.isEmpty())) {
                                playIntent.putExtra("com.cyvavia.qasidah.ramadhan.offline.extra.TITLE", cacheTitle);
                            }
                            Intent loadIntent = Audio506152_PlaylistManager.createLoadIntent(this, "Audio506152_playlist.json");
                            PendingIntent loadRequest = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                            playIntent.putExtra("com.cyvavia.qasidah.ramadhan.offline.extra.PLAYLIST_LOAD_INTENT", loadRequest);
                            PendingIntent playRequest = PendingIntent.getService(this, queueId, playIntent, 0);
                            if (playRequest != null) {
                                // Uses the bound cache service directly when available; otherwise
                                // the same request is sent as a started-service intent.
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, playRequest);
                                } else {
                                    Intent cacheIntent = new Intent("com.cyvavia.qasidah.ramadhan.offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.cyvavia.qasidah.ramadhan.offline.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.cyvavia.qasidah.ramadhan.offline.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.cyvavia.qasidah.ramadhan.offline.extra.AUTOPLAY_INTENT", playRequest);
                                    startService(cacheIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;

            // Queues a download without playing; live or non-cacheable items are skipped, just as
            // in the download-and-play entry.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioItem.isCacheable() && !audioItem.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.queueDownload(audioItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.cyvavia.qasidah.ramadhan.offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.cyvavia.qasidah.ramadhan.offline.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.cyvavia.qasidah.ramadhan.offline.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                }
                break;

            // Cancelling a download is only possible through the bound cache service; there is no
            // started-service fallback here.
            case 13:
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Deletes the cached copy, through the bound service when present, otherwise with a
            // DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCache(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.cyvavia.qasidah.ramadhan.offline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.cyvavia.qasidah.ramadhan.offline.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            default:
                result = super.onContextItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int id = item.getItemId();

        switch (id) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                // The list scroll position is saved before expanding, because the expanded
                // playlist replaces the adapter's data and refreshTrackList scrolls back to the
                // saved row.
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.repeat_mode_all:
                // Repeat choices need a playlist; without one the result is false and the base
                // class gets the item.
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }
                break;

            case R.id.share: {
                // The share text prefers the service's now-playing title, skipping the
                // placeholder, followed by the current item's URI when that item allows it;
                // otherwise it describes the playlist's current item, and finally falls back to
                // the app name.
                String message = "";
                if ((audioService != null) && (audioService.hasTrack())) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.shouldShowUri()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    message = describeTrack(playlist.getCurrentItem());
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                break;
            }

            // result stays false after applying the shuffle mode, so the base class's
            // onOptionsItemSelected also receives these items.
            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;

            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            default:
                result = false;
                break;
        }

        // Unhandled or deferred items are passed to the base class, whose answer becomes the
        // result.
        if (!result) {
            if (!super.onOptionsItemSelected(item)) {
                result = false;
            } else {
                result = true;
            }
        }

        return result;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Reloads the ad into the content frame when the base class signals that a delayed load may
     * run.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * A metadata task still running is cancelled so its callback does not show dialogs on a
     * destroyed activity; the service reference is dropped, the connection itself having been
     * unbound in onStop.
     */
    @Override
    protected void onDestroy() {
        if (pendingInfoTask != null) {
            pendingInfoTask.cancel(true);
            pendingInfoTask = null;
        }
        pendingInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the pending item lets the next instance know a load was in progress; onCreate
        // treats it as restoring track info.
        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is read only while the dialog is showing; otherwise the last
        // stored offset is what gets saved.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * True between bindService and onServiceConnected, so onStart does not bind twice and onStop
     * unbinds a binding that has not connected yet.
     */
    private boolean serviceStarting = false;

    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is re-read each time the screen becomes visible.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding with auto-create starts the service if needed; its START action and player type
        // ride on the binding intent.
        if ((!serviceBound) && (!serviceStarting)) {
            serviceStarting = true;
            Intent intent = new Intent("com.cyvavia.qasidah.ramadhan.offline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.cyvavia.qasidah.ramadhan.offline.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop unregisters and
        // nulls it, so a receiver is never registered twice.
        if (serviceReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("com.cyvavia.qasidah.ramadhan.offline.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.cyvavia.qasidah.ramadhan.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.cyvavia.qasidah.ramadhan.offline.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.cyvavia.qasidah.ramadhan.offline.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.cyvavia.qasidah.ramadhan.offline.broadcast.ERROR");
            serviceFilter.addCategory("android.intent.category.DEFAULT");
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                broadcastManager.registerReceiver(serviceReceiver, serviceFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.cyvavia.qasidah.ramadhan.offline.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.cyvavia.qasidah.ramadhan.offline.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.cyvavia.qasidah.ramadhan.offline.Audio506152.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.cyvavia.qasidah.ramadhan.offline.Audio506152.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.cyvavia.qasidah.ramadhan.offline.Audio506152.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.cyvavia.qasidah.ramadhan.offline.Audio506152.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.cyvavia.qasidah.ramadhan.offline.Audio506152.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Brings the controls in line with the service's state now, in case broadcasts were missed
        // while the screen was stopped.
        refreshControls();
    }

    /**
     * From API 23 (M) writing system settings needs a runtime grant, which
     * Settings.System.canWrite reports; earlier versions grant it at install time.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the first fully visible row and the playback index so the list reopens at the same
        // place.
        savePosition();

        retainingInstance = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is written out before the activity goes to the background,
        // unless the manager is already saving or expanding it.
        if (playlistExpandable) {
            if (!Audio506152_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        // Unbinding is also needed while a bind is only pending, since bindService was already
        // called; both flags are reset so onStart binds again.
        if (serviceBound || serviceStarting) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (serviceReceiver != null) {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing these views forces setTrackTitle, refreshControls and resetProgress to look
        // them up again, and a null seek bar ends the progress polling loop.
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpin();
    }

    /**
     * Marks that the instance is being carried over for a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return, an expandable playlist is refreshed according to the manager's last status:
        // re-expanded after an expansion, or reloaded with a one-day (86,400,000 ms) max age after
        // a save.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio506152_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 24 * 60 * 60 * 1000L;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request code 50 is the write-settings screen opened by requestWriteSettings; if the
        // grant was given, the remembered request resumes with the storage-permission step,
        // otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((requestedSetAs != -1) && (pendingTrackIndex != -1)) {
                    requestSetAs(requestedSetAs, pendingTrackIndex);
                }
            } else {
                requestedSetAs = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the set type passed by requestSetAs: 1 ringtone, 2 notification, 3
        // alarm. Alarm maps to sound type 4, matching requestSetAs and getSoundTypeName.
        int setType = -1;
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setType = 1;
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setType = 2;
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setType = 4;
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Only a granted request sets the sound; the remembered request is cleared in every case,
        // including denial.
        if (setType != -1) {
            setTrackAs(pendingTrackIndex, setType);
        }

        requestedSetAs = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The pending set-as request survives the asynchronous permission dialogs in these two fields,
     * with -1 meaning none; every dialog outcome clears them.
     */
    private int requestedSetAs = -1;
    private int pendingTrackIndex = -1;

    /**
     * Needs write access to external storage before setting a sound. If the permission is missing,
     * the user may first see a rationale dialog, and the request continues in
     * onRequestPermissionsResult with setType as the request code.
     */
    private void requestSetAs(int setType, int trackIndex) {
        requestedSetAs = setType;
        pendingTrackIndex = trackIndex;

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permission) !=
                PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {

                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio506152.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        requestedSetAs);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                requestedSetAs = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        requestedSetAs = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(message, listener, onCancelListener);

            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        setType);
            }

            return;
        }

        // With permission already held, the sound is set at once; types 1 and 2 pass through, and
        // 3 becomes sound type 4 (alarm).
        switch (setType) {
            case 1:
                setTrackAs(trackIndex, 1);
                break;
            case 2:
                setTrackAs(trackIndex, 2);
                break;
            case 3:
                setTrackAs(trackIndex, 4);
                break;
            default:
                break;
        }

        requestedSetAs = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Explains why the write-settings grant is needed and, on OK, opens the system screen for this
     * package with request code 50, which onActivityResult checks.
     */
    private void requestWriteSettings(int setType, int trackIndex) {
        requestedSetAs = setType;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.cyvavia.qasidah.ramadhan.offline"));
                        startActivityForResult(intent, 50);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        requestedSetAs = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                requestedSetAs = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(message, listener, onCancelListener);
    }

    /**
     * One click listener serves both buttons and tells them apart by the button id; dismissing by
     * cancel goes to the separate cancel listener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    /**
     * Refuses to set a sound when external storage is not mounted, when there is no valid playlist
     * item, for live streams, and for a ringtone on devices without telephony. Otherwise it hands
     * the item, the audio folder and the sound type to SetRingtoneService, which reports back
     * through the ringtone broadcasts.
     */
    private void setTrackAs(int trackIndex, int soundType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.cyvavia.qasidah.ramadhan.offline.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.cyvavia.qasidah.ramadhan.offline.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                    intent.putExtra("com.cyvavia.qasidah.ramadhan.offline.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Pushes the mode to the service and the local playlist, updates the icon and commits it to
     * preferences synchronously, so getRepeatMode sees it immediately; a toast appears only when a
     * message is given, which the options menu does not pass.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Shuffling reorders the local playlist. The service's playlist gets the new mode but is
     * shuffled only when its order differs from the local one, so when both have the same order,
     * as with the shared instance adopted in onServiceConnected, it is not shuffled a second time.
     */
    private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            boolean isSame = (playlist != null) && (servicePlaylist.hasSameOrder(playlist));
            if (!isSame) {
                if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The shuffle mode is stored under PLAYLIST_MODE, the key getShuffleMode reads.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private ImageButton playButton, pauseButton;

    /**
     * The pause button is shown only when playing is claimed and the service holds this playlist;
     * in every other case the play button shows, so another playlist's playback never shows a
     * pause button here.
     */
    private void updatePlayButtons(boolean forcePlay) {
        boolean isPlaying = false;
        if (forcePlay && isPlayingThisPlaylist()) {
            isPlaying = true;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds "title (artist, album, year)" from the non-empty parts: title T with artist A and
     * year Y gives "T (A, Y)", album B alone gives "T (B)", and no details gives "T". The URI is
     * appended after a space when the item allows it, an untitled item falls back to its URI, and
     * the result is wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem audioItem) {
        String description = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                description = audioItem.shouldShowUri()
                        ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                String uri = audioItem.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    description = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Fills the dialog fields from the playlist item. With a stream source, the stream title is
     * added after a blank line and the listener lines are built: status, current and unique
     * listeners, peak, max and bitrate. Artist, album and year are cleared here; the file and
     * asset callbacks fill them in afterwards.
     */
    void showTrackInfo(AudioItem audioItem, MediaSource mediaSource) {
        if ((mediaSource == null) || (mediaSource == MediaSource.empty())) {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        } else {
            String eol = System.getProperty("line.separator");
            if (mediaSource.getTitle().length() > 0) {
                trackInfoTitle = audioItem.title + eol + eol + mediaSource.getTitle();
            } else {
                trackInfoTitle = audioItem.title;
            }
            int status;
            if (mediaSource.online != 0) {
                status = R.string.metadata_status_online;
            } else {
                status = R.string.metadata_status_offline;
            }
            trackInfoShoutcast = getString(status) + eol
                    + getString(R.string.metadata_current_listeners, mediaSource.currentListeners, mediaSource.uniqueListeners) + eol
                    + getString(R.string.metadata_peak_listeners, mediaSource.peakListeners) + eol
                    + getString(R.string.metadata_max_listeners, mediaSource.maxListeners) + eol
                    + getString(R.string.metadata_bitrate, mediaSource.bitrate);
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Pending state is cleared immediately, but dialog work is posted to the main handler, because
     * the fetch callback can arrive off the main thread.
     */
    private void showTrackInfoOnUi(final AudioItem audioItem, final MediaSource mediaSource) {
        pendingInfoTask = null;
        pendingInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                             @Override
                             public void run() {
                                 removeDialog(3);
                                 showTrackInfo(audioItem, mediaSource);
                                 trackInfoScrollY = 0;
                                 showingTrackInfo = true;
                                 showDialog(2);

                                 isNewBadHtml(audioItem.uri);
                             }
                         }
            );
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony; only a phone type of NONE reports
     * false.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    private Toast toast = null;

    /**
     * A single Toast is reused, so quick successive messages replace its text rather than queuing
     * separate toasts; empty messages are ignored.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A -1 background asks the toolbar theme for the primary color; if the theme id is 0,
     * primaryColor keeps its previous value. The inactive color starts as the primary and is
     * replaced by the theme's secondary color when a theme exists; the indicators use it while the
     * transport buttons and time labels use the primary color.
     */
    private void applyThemeColor(int backgroundColor) {
        if (backgroundColor == -1) {
            int theme = ThemeUtils.getToolbarTheme(this, R.attr.toolbar_theme);
            if (theme != 0) {
                backgroundColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, theme));
                primaryColor = backgroundColor;
            }
        } else {
            primaryColor = backgroundColor;
        }
        inactiveColor = primaryColor;

        int theme = ThemeUtils.getToolbarTheme(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, theme), primaryColor);
        }

        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(primaryColor);
        }

        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(primaryColor);
        }

        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(primaryColor);
        }
    }

    /**
     * Starting colors used until applyThemeColor resolves the theme colors.
     */
    private int primaryColor = -536870913;
    private int inactiveColor = -536870913;

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands this playlist to the service and asks for the playlist's current index,
            // or 0 when there is no playlist; nothing happens before the service is bound.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.cyvavia.qasidah.ramadhan.offline.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    playIntent.putExtra("com.cyvavia.qasidah.ramadhan.offline.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist, previous and next go to the service;
                // otherwise only the local current index moves and the list redraws, without
                // starting playback.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter a = trackList.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter a = trackList.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast
                // for the new state.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The repeat indicator cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, toasting each
                // new mode.
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        applyRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        applyRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        applyRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    private TextView trackTitleView;
    private TextView timeCurrentView, timeTotalView;

    /**
     * statusText is updated even when the view is missing, so the saved state and the placeholder
     * checks see the latest title.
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
     * Maps sound type 1, 2 or 4 to its display name; any other value throws
     * IllegalArgumentException, so callers must pass the mapped type rather than the menu group
     * number 3.
     */
    private String getSoundTypeName(int setType) {
        int resId;
        switch (setType) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + setType);
        }

        return getString(resId);
    }

    private void setCurrentTime(String value) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(value);
        }
    }

    private void setTotalTime(String value) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(value);
        }
    }

    /**
     * Looks up the seek bar if needed and zeroes both the bar and the current-time label.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void refreshControls() {

        // The seek bar is looked up on every call, because onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Without a service, or with the service on another playlist, the controls are reset
            // to an idle state with the no-track title and the rows are redrawn.
            if ((audioService == null) || (!isPlayingThisPlaylist())) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter a = trackList.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {

                    seekBar.setMax(audioService.getDuration());

                    // The service's now-playing text replaces the title only when there is no
                    // title view yet or the title is null or the placeholder, so an error message
                    // or a restored title is kept.
                    if ((trackTitleView) == null || (statusText == null || statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    // A position of -1 from the service is shown as 0 rather than passed to the
                    // bar; the duration label treats -1 the same way.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormat.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Starts the once-per-second progress poll, which keeps rescheduling itself
                    // while the service plays.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service plays this playlist;
                        // programmatic progress updates from the poll and broadcasts are ignored
                        // here.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Blinking is handled by blinkController, whose runnable toggles the current-time label.
     */
    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * Stops only once the time view has been found, and forces the label visible so blinking never
     * leaves it hidden.
     */
    private void stopBlinking() {
        if (blinkController != null) {
            if (timeCurrentView != null) {
                blinkController.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Both icons are refreshed from the stored modes rather than from the playlist.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private boolean serviceBound = false;
    private AudioService audioService;
    /**
     * Filled in when the binding connects; the binder is a ServiceBinder whose serviceRef yields
     * the service instance.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Controls are refreshed first, then blinking resumes if the service is paused on this
            // playlist.
            refreshControls();
            if ((audioService != null) && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An idle service with no or an empty playlist receives this one; a service
                // already holding a matching playlist is kept, and its instance replaces the local
                // one and feeds the adapter, so both share one current index.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                } else {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter a = (PlaylistAdapter) trackList.getAdapter();
                        if (a != null) {
                            a.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // An explicit track from the launching intent takes priority over the pending
                // play-first-track request, and either request is used once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else {
                    if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }

            }

            updateModeIcons();
        }

        // Only the bound flag is cleared; audioService keeps its last reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * The playlist index is updated even when nothing will play; the track itself is taken from
     * the adapter, so with no adapter or no item at that index no command is sent.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter a = (PlaylistAdapter) trackList.getAdapter();
        AudioItem item = (a != null ? (AudioItem) a.getItem(index) : null);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                audioService.setAutoResume(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.cyvavia.qasidah.ramadhan.offline.extra.TRACK_INDEX", index);
                startService(playIntent);

                // Clearing the cached title view makes the next setTrackTitle look it up again.
                trackTitleView = null;
                // If the service is not bound yet, the play intent doubles as the binding intent
                // and onServiceConnected refreshes the controls; otherwise they are refreshed now.
                if (!serviceBound) {
                    serviceStarting = true;
                    bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
                } else {
                    refreshControls();
                }
            }
        }
    }

    /**
     * Each tick alternates the current-time label between visible and invisible, doing nothing
     * until the label has been found.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(statusBlinking ? View.VISIBLE : View.INVISIBLE);
                statusBlinking = !statusBlinking;
            }
        }
    });

    private AudioCacheApi serviceHolder;
    private boolean cacheBound;
    private AudioCacheService cacheService;

    /**
     * When the cache service connects, it switches to the shared cache file and merges in this
     * activity's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeCache("Audio506152_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;

            serviceHolder = null;
        }
    };

    /**
     * True for any non-null URL other than the last one that returned no stream source.
     */
    private boolean isNewBadHtml(String url) {
        return ((url != null) && (!url.equals(lastBadHtml)));
    }

    /**
     * True only with a bound cache service, a non-empty file name, and a local file that exists at
     * the path the service reports.
     */
    private boolean isCachedFilePresent(String fileName) {
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(cacheService.getLocalPath(fileName)).exists();
    }

    /**
     * Asks the manager to load the saved playlist JSON, passing the max age in milliseconds; the
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.cyvavia.qasidah.ramadhan.offline.Audio506152.PlaylistManager.action.LOAD",
                null, this, Audio506152_PlaylistManager.class);
        intent.putExtra("com.cyvavia.qasidah.ramadhan.offline.PlaylistManager.extra.FILENAME",
                "Audio506152_playlist.json");
        intent.putExtra("com.cyvavia.qasidah.ramadhan.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Places a playlist holding only name, modes and id in the manager's static slot, then passes
     * the resource ids of the track arrays so the manager can expand and save it; the reply is
     * PLAYLIST_EXPANDED or ERROR, each of which stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.cyvavia.qasidah.ramadhan.offline.Audio506152.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio506152_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio506152/playlist_947269_592877_506152";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        Audio506152_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.cyvavia.qasidah.ramadhan.offline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio506152_track_files);
        intent.putExtra("com.cyvavia.qasidah.ramadhan.offline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio506152_track_titles);
        intent.putExtra("com.cyvavia.qasidah.ramadhan.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio506152_track_descriptions);
        intent.putExtra("com.cyvavia.qasidah.ramadhan.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio506152_track_types);
        intent.putExtra("com.cyvavia.qasidah.ramadhan.offline.PlaylistManager.extra.FILENAME",
                "Audio506152_playlist.json");
        intent.putExtra("com.cyvavia.qasidah.ramadhan.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpin();
    }

    /**
     * The playlist is passed through the manager's static slot, which must be set before
     * startService so the manager finds it.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.cyvavia.qasidah.ramadhan.offline.Audio506152.PlaylistManager.action.SAVE",
                null, this, Audio506152_PlaylistManager.class);
        intent.putExtra("com.cyvavia.qasidah.ramadhan.offline.PlaylistManager.extra.FILENAME",
                "Audio506152_playlist.json");
        Audio506152_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void refreshTrackList() {
        if (trackList == null) {
            return;
        }
        // The adapter is created once with this activity as its listeners; later calls only swap
        // its playlist.
        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio506152));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            // Scrolls to the row saved by savePosition, defaulting to the top.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                // && binds tighter than ||, so this plays when the service is stopped, or when it
                // is paused on a different playlist; a paused service on this playlist is left
                // paused.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                // The requested track is consumed whether or not it played, so it is not replayed
                // on later refreshes.
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private void savePosition() {
        if (layoutManager != null) {
            // The first fully visible row is stored; NO_POSITION (-1), for example with an empty
            // list, is saved as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // The playback state name and current index are stored in the same
                        // per-activity preferences as the list position.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Carries playback position into a freshly loaded playlist before the service gets it. If the
     * service's playlist is not equal to the local one and does not match the loaded one, the
     * method returns and the service keeps its playlist; with no service playlist, the loaded one
     * is simply handed over.
     */
    private void mergeLoadedPlaylist(Playlist loadedPlaylist) {
        if ((audioService != null) && (loadedPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.verify();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(loadedPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted unless it is -1 or no longer points at
                    // the item actually playing; then the playing item is searched in the loaded
                    // playlist, first as an item and then by URI.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the loaded playlist's current
                    // index unchanged.
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                loadedPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * The shuffle indicator uses the primary color for SHUFFLE and the inactive color otherwise.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SHUFFLE:
                    color = primaryColor;
                    break;
                case SEQUENTIAL:
                    color = inactiveColor;
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                default:
                    color = inactiveColor;
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon; ALL_TRACKS and OFF use the plain repeat icon. ONE_TRACK
     * and ALL_TRACKS end with the primary color filter, and OFF with the inactive one.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (repeatMode) {
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Replaced in onStart by the player type stored in the podcast preferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Background pass that reconciles the cache service's records for every playlist track with
     * the files on disk and with the service's playback state. It reads everything through the
     * activity field, which must be set before execute, and returns whether any row needs
     * redrawing.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio506152 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] arguments) {
            boolean needUpdate = false;
            // Needs both a playlist and a bound cache service; otherwise it reports that nothing
            // changed.
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                boolean wifi = NetworkStatus.isWifi();
                boolean online = NetworkStatus.isConnected();

                if (activity.audioService != null) {
                    boolean isServicePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // Current-track checks only count when the service plays this playlist;
                    // otherwise an empty item is used.
                    AudioItem currentTrack = isServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    // Cancellation is checked before each track so onStop's cancel ends the loop
                    // early.
                    for (int i = 0; (i < size) && (!isCancelled()); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String path = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameTrack(currentTrack);
                            if (activity.cacheService.isTracked(path)) {
                                CacheItem cacheItem = activity.cacheService.getItem(path);
                                if (cacheItem.saved) {
                                    // A file counts as cached only when wifi is true and the file
                                    // exists, so with wifi false a saved item is marked unsaved.
                                    boolean isFileCached = wifi && activity.isCachedFilePresent(cacheItem.fileName);
                                    if (!isFileCached) {
                                        activity.cacheService.setSaved(path, false);
                                        needUpdate = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    boolean isFileCached = wifi && activity.isCachedFilePresent(cacheItem.fileName);
                                    if (isFileCached) {
                                        activity.cacheService.setSaved(path, true);
                                    } else {
                                        activity.cacheService.setStatus(path, CacheItem.Status.NONE);
                                    }
                                    needUpdate = true;
                                }
                                CacheItem.Status status = cacheItem.status;
                                // Queued items are queued again when online, provided they are
                                // cacheable and not live streams.
                                if ((online) && (status == CacheItem.Status.QUEUED)) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLive()) {
                                        activity.cacheService.queueDownload(audioItem.uri);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING) || (status == CacheItem.Status.STREAMING)) {
                                    if (!isServicePlaylist || (!isCurrentItem)) {
                                        activity.cacheService.setStatus(path, CacheItem.Status.STOPPED);
                                        needUpdate = true;
                                    }
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused, and otherwise unchanged.
                            if (isServicePlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(path, CacheItem.Status.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(path, CacheItem.Status.PLAYING);
                                    }
                                    needUpdate = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(path, CacheItem.Status.PAUSED);
                                    needUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the file checks run; no playing or paused
                    // marks are changed.
                    int size = activity.playlist.size();
                    for (int i = 0; (i < size) && (!isCancelled()); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String path = audioItem.uri;
                            if (activity.cacheService.isTracked(path)) {
                                CacheItem cacheItem = activity.cacheService.getItem(path);
                                if (cacheItem.saved) {
                                    boolean isFileCached = wifi && activity.isCachedFilePresent(cacheItem.fileName);
                                    if (!isFileCached) {
                                        activity.cacheService.setSaved(path, false);
                                        needUpdate = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    boolean isFileCached = wifi && activity.isCachedFilePresent(cacheItem.fileName);
                                    if (isFileCached) {
                                        activity.cacheService.setSaved(path, true);
                                    } else {
                                        activity.cacheService.setStatus(path, CacheItem.Status.NONE);
                                    }
                                    needUpdate = true;
                                }
                            }
                        }
                    }
                }
            }
            // The result is boxed because the task's result type is untyped Object.
            return new Boolean(needUpdate);
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean needUpdate = (Boolean) result;
            // Rows are redrawn only when something changed and the task was not cancelled.
            if ((!isCancelled()) && (needUpdate)) {
                if (activity.trackList != null) {
                    RecyclerView.Adapter a = activity.trackList.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
