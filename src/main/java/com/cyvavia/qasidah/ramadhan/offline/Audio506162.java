/*
 * Plays a playlist of audio tracks through a bound playback service and mirrors the service's
 * state in a control bar with a seek bar, time labels, play and pause buttons, and shuffle and
 * repeat indicators. The playlist is either built at once from resource arrays in onCreate, or,
 * when those arrays make it expandable, it is loaded or expanded by Audio506162_PlaylistManager,
 * whose broadcasts hand over the result. That result is then pushed into the service. Service
 * broadcasts change the UI only while the activity's playlist matches the one the service holds.
 * Shuffle and repeat modes persist in a shared preferences file, and scroll position and playback
 * state persist in the activity's own preferences. onStart binds the service and registers the
 * receivers, and onStop unbinds and unregisters them, so service-driven updates arrive only while
 * the activity is started.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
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

public class Audio506162 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean debugEnabled = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Created when the activity is constructed, so it posts to the main thread; showTrackInfo and
     * the metadata error paths use it to move work off background callbacks.
     */
    private final Handler handler = new Handler();
    protected RecyclerView recyclerView;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; other code
     * compares it with the no_track string to tell whether a real title is showing, and it
     * survives recreation through the saved state.
     */
    private String statusText;
    private TextView trackTitleView;
    private SeekBar seekBar;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioService audioService;
    /**
     * serviceBound is true only between onServiceConnected and onServiceDisconnected or onStop;
     * serviceBindRequested is set as soon as bindService is called, and together they stop onStart
     * from binding twice and tell onStop whether unbindService is needed.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Set only while the cache service connection is up; CacheSyncTask, isCachedFileReady and the
     * cache menu actions check it for null and fall back to starting AudioCacheService with an
     * intent when it is absent.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheApi cacheServiceHandle;
    private boolean cacheConnected;
    private CacheSyncTask cacheTask;
    /**
     * Both colors start at the same value, and applyToolbarColors replaces them from the theme or
     * the toolbar swatch; the indicators are tinted with inactiveColor and the controls and time
     * labels with activeColor.
     */
    private int inactiveColor = -536870913;
    private int activeColor = -536870913;
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog, read from its ScrollView in onSaveInstanceState
     * and applied again after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; non-null from the context menu choice until
     * showTrackInfo, a cancel or an error clears it, and it is saved in the instance state so that
     * onCreate can tell a fetch was pending.
     */
    AudioItem gettingTrackInfoItem;
    InfoLoadTask trackInfoTask;
    /**
     * Compared by isNewHtml with a live item's uri; when they are equal, onPrepareDialog skips the
     * network fetch and shows the dialog without stream details.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog (id 2) should show its content; both dialog buttons clear
     * it and onPrepareDialog fills the views only when it is set.
     */
    boolean showingTrackInfo;
    private boolean playlistExpandable;
    /**
     * Records that the refresh animation was asked for before the refresh menu item existed;
     * onCreateOptionsMenu starts the animation once the item is found.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;
    /**
     * Set when the playlist is expandable; it decides whether onCreateOptionsMenu keeps the
     * refresh action or removes it.
     */
    private boolean needRefreshAction;
    private boolean startPlaybackPending;
    private boolean configChanging;
    /**
     * Ringtone request in progress: 1 ringtone, 2 notification sound, 3 alarm sound, and -1 for
     * none; it is kept with pendingTrackIndex across the permission dialogs, the settings screen
     * and the permission callback, and every way out resets both to -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Read from PodcastPreferences in onStart; the intents in this activity still send a literal 0
     * as their player type extra.
     */
    private PlayerType playerType = PlayerType.STREAM;
    int themeIndex = -1;
    private Toast toast = null;
    /**
     * Next visibility the blink runnable applies; it flips after each tick, so the time label
     * alternates between visible and invisible.
     */
    private boolean blinkVisible = false;
    // Toggles the current time label while playback is paused.
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                // Flipping after the update makes the next run do the opposite, giving one on-off
                // cycle every two ticks.
                blinkVisible = !blinkVisible;
            }
        }
    });
    private int toolbarSwatch;
    private int displayRotation = -1;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent; whichever of
     * onServiceConnected and refreshPlaylistAdapter runs first with both playlist and service
     * ready plays it, then resets it.
     */
    private int autoPlayTrack = -1;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries the service behind serviceRef, and the null checks below allow
            // get() to return null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Refreshes before the playlists are reconciled, so at this point the UI reflects
            // whether the service's existing playlist already matches this activity's.
            refreshPlaybackUi();
            if (audioService != null && isCurrentPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            // Three outcomes: if the service holds a non-empty playlist matching ours, the
            // activity adopts the service's instance so both share its index and state; if the
            // service has none or an empty one, it receives ours; if it holds a different
            // non-empty list, neither side changes.
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    if (playlist.matches(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        audioService.errorCount = 0;
                        // The error count and auto-resume are reset whenever the service is given
                        // or keeps this playlist, so earlier failures or a pending resume do not
                        // carry over.
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                }
                // An explicit track from the launching intent wins over a pending start at track
                // 0; both flags are cleared so playback starts once per launch.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }
            // Indicators are drawn from the stored modes after binding because the service may
            // report different modes than the defaults drawn before it connected.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // serviceBindRequested stays true here, so onStart does not bind again while the
            // system may still reconnect this connection; onStop clears both flags.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            // Set before the file calls below so that other code sees the cache as connected as
            // soon as the service object is stored.
            cacheConnected = true;
            // switchFile runs before mergeCache so this activity's own cache file is merged into
            // the file just selected.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeCache("Audio506162_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Dropping the flag and handle on disconnect makes later code take the intent-based
            // fallback paths.
            cacheConnected = false;
            cacheServiceHandle = null;
        }
    };

    /**
     * Builds share text such as "Song (Artist, Album, 1999)": with title "Song", artist empty,
     * album "Live" and year "2001" the text is "Song (Live, 2001)", with only year "1999" it is
     * "Song (1999)", and with no title the item's uri is used alone. The item's uri is appended
     * after a space when shouldShowUri allows it, and the result is always passed through the
     * listening_to format string, so a null item still yields that string with an empty argument.
     */
    private String buildTrackLabel(AudioItem item) {
        String result = "";
        if (item != null) {
            String songTitle = item.title;
            if (songTitle != null && songTitle.length() > 0) {
                String songArtist = item.artist;
                String songAlbum = item.album;
                String songYear = item.year;
                boolean hasArtist = songArtist != null && songArtist.length() > 0;
                boolean hasAlbum = songAlbum != null && songAlbum.length() > 0;
                boolean hasYear = songYear != null && songYear.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    songTitle += " (";
                    if (hasArtist) {
                        songTitle += songArtist;
                        if (hasAlbum) {
                            songTitle += ", " + songAlbum;
                        }
                        if (hasYear) {
                            songTitle += ", " + songYear;
                        }
                    } else {
                        if (!hasAlbum) {
                            if (hasYear) {
                                songTitle += songYear;
                            }
                        } else {
                            songTitle += songAlbum;
                            if (hasYear) {
                                songTitle += ", " + songYear;
                            }
                        }
                    }
                    songTitle += ")";
                }
                if (item.shouldShowUri()) {
                    if (songTitle.length() > 0) {
                        songTitle += " ";
                    }
                    songTitle += item.uri;
                }
                result = songTitle;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    result = item.uri;
                }
            }
        }
        // Formatting is applied even when result is empty, so callers never receive an empty
        // string from here and must compare with the formatted form.
        result = getString(R.string.listening_to, result);
        return result;
    }

    /**
     * Always yields "audio_event"; the lower-casing runs on a constant.
     */
    private static String getEventName() {
        String activityName = "Audio";
        return activityName.toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its user-facing label for toasts; any other value throws
     * IllegalArgumentException, so only the three ringtone types may be passed.
     */
    private String getTypeLabel(int ringtoneType) {
        int labelId;
        switch (ringtoneType) {
            case android.media.RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            case android.media.RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            case android.media.RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(labelId);
    }

    /**
     * Before API 23 the write-settings permission is granted at install time, so the check is only
     * made on Marshmallow and later.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            canWrite = android.provider.Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Stores the request code and track first so that the dialog, the permission callback or
     * onActivityResult can finish the job later. When storage write is already granted it applies
     * the sound at once and clears the pending values; otherwise it shows a rationale dialog when
     * the platform asks for one, or requests the permission directly with the request code 1, 2 or
     * 3 so onRequestPermissionsResult can map it back to a ringtone type.
     */
    private void requestStoragePermissionAndSet(int permissionRequest, int trackIndex) {
        pendingPermissionRequest = permissionRequest;
        pendingTrackIndex = trackIndex;
        int permissionStatus = ContextCompat.checkSelfPermission(
                this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionStatus == PackageManager.PERMISSION_GRANTED) {
            switch (permissionRequest) {
                case 1:
                    setRingtoneForType(trackIndex, android.media.RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneForType(
                            trackIndex, android.media.RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneForType(
                            trackIndex, android.media.RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared only after setRingtoneForType has run, since that call reads the track index
            // passed in rather than the fields.
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        } else {
            if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(
                    this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener positiveButtonOnClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                android.support.v4.app.ActivityCompat.requestPermissions(Audio506162.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;
                            // Declining or any other button abandons the request; the rationale is
                            // not shown again for this attempt.
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(message, positiveButtonOnClickListener, onCancelListener);
            } else {
                String[] permissions = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
                android.support.v4.app.ActivityCompat.requestPermissions(this, permissions, permissionRequest);
            }
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the button argument; closing the
     * dialog with back goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonOnClickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonOnClickListener)
                .setNegativeButton(android.R.string.cancel, buttonOnClickListener)
                .setOnCancelListener(cancelListener);
        AlertDialog dlg = builder.create();
        dlg.show();
    }

    /**
     * A missing TelephonyManager counts as having a phone; only a device reporting PHONE_TYPE_NONE
     * returns false, which hides the ringtone option and rejects the ringtone type.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Asks the user to open the system write-settings screen for this package; the screen is
     * started with request code 50, and onActivityResult re-checks canWriteSettings before moving
     * on to the storage permission step.
     */
    private void requestWriteSettingsAndSet(int permissionRequest, int trackIndex) {
        pendingPermissionRequest = permissionRequest;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener positiveButtonOnClickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent launchIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI makes the settings screen open on this app's own entry
                        // instead of the full list.
                        Uri uri = Uri.parse("package:com.cyvavia.qasidah.ramadhan.offline");
                        launchIntent.setData(uri);
                        startActivityForResult(launchIntent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(message, positiveButtonOnClickListener, onCancelListener);
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, that the track is not a live stream and that a ringtone is not being set on a
     * device without phone service, with a toast for each failure. The work itself is handed to
     * SetRingtoneService with the item, the playlist's audio folder and the ringtone type as
     * extras.
     */
    private void setRingtoneForType(int trackIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds are still allowed on devices without
                        // telephony; only TYPE_RINGTONE is refused there.
                        if (!hasPhoneService() && ringtoneType == android.media.RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.cyvavia.qasidah.ramadhan.offline.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.cyvavia.qasidah.ramadhan.offline.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                            intent.putExtra("com.cyvavia.qasidah.ramadhan.offline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The blink may have left the label invisible, so it is forced visible after the timer stops.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Polls the service every second while it is playing: it moves the seek bar and the current
     * time, and it reschedules itself only while isPlaying is true, so the loop ends on its own
     * after a pause or stop. A position of -1 means the service has none, and the label then reads
     * 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    String timeString;
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        timeString = TimeFormat.format(pos);
                    } else {
                        seekBar.setProgress(pos);
                        timeString = "0:00";
                    }
                    setCurrentTime(timeString);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Looks the view up lazily and caches it; onStop does not clear this cache, unlike the title
     * view and seek bar.
     */
    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private void setTotalTime(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * statusText is recorded even when the view cannot be found, so the saved state and later
     * comparisons still see the latest title.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Playing state counts only when this activity's playlist is the service's active one; exactly
     * one of play and pause is visible, the other is GONE.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && isCurrentPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Re-finds the seek bar on every call because onStop drops the cached reference. When no
     * service is bound or it plays another playlist, every control is reset to a stopped state
     * with the no_track title. Otherwise the seek bar is enabled, sized to the track duration and
     * moved to the current position, and the progress loop is started when playing.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isCurrentPlaylistActive()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when no real title is
                    // showing, so text set by a NOW_PLAYING_TEXT_CHANGED broadcast is not
                    // overwritten.
                    if (trackTitleView == null || (statusText == null || statusText.equals(getString(R.string.no_track)))) {
                        String nowPlayingText = audioService.getNowPlayingText();
                        setTrackTitle(nowPlayingText);
                    }
                    int pos = audioService.getPosition();
                    String timeString;
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        timeString = TimeFormat.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setCurrentTime(timeString);
                    int duration = audioService.getDuration();
                    // A duration of -1 means unknown and shows as 0:00, the same value used when
                    // no track is loaded.
                    String totalTimeString = duration != -1 ? TimeFormat.format(duration) : "0:00";
                    setTotalTime(totalTimeString);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A fresh listener is set on each refresh; user drags seek the service only while
                // our playlist is active, but the time label follows the drag in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * OFF and unknown values show the plain repeat icon in inactiveColor, ONE_TRACK the repeat-one
     * icon in activeColor, and ALL_TRACKS the plain icon in activeColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Saves the list scroll position and playback state on every pause, and clears the flag set by
     * onRetainCustomNonConfigurationInstance.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        configChanging = false;
    }

    /**
     * Stores the first fully visible row under listIndex, plus the playlist's playback state name
     * and current index, in this activity's private preferences; refreshPlaylistAdapter reads
     * listIndex back to restore the scroll.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, as with an empty list or a row taller than the
            // screen, so the top row is stored instead.
            if (firstCompletelyVisibleItemPosition == -1) {
                firstCompletelyVisibleItemPosition = 0;
            }
            int listIndex = firstCompletelyVisibleItemPosition;
            android.content.SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                android.content.SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        String playerState = playlist.playbackState.name();
                        editor.putString("playerState", playerState);
                        int currentTrack = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrack);
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // can be stopped.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Reuses one Toast so a quick series of mode changes replaces the visible message instead of
     * queuing several; null or empty messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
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
     * Applies the mode to the activity's playlist and to the service's playlist, draws the
     * indicator, stores the mode name under PLAYLIST_MODE, and shows the message if one is given.
     * The menu path passes null and so stays silent, while the indicator button passes a toast
     * text.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist mainPlaylist = null;
        if (audioService != null) {
            mainPlaylist = audioService.getPlaylist();
        }
        if (mainPlaylist != null) {
            mainPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // When hasSameOrder reports the service list already in our order, as when both
                // refer to the object just shuffled, it is not shuffled a second time; without our
                // playlist it is always shuffled.
                boolean sameList = playlist != null ? mainPlaylist.hasSameOrder(playlist) : false;
                if (!sameList) {
                    mainPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        android.content.SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            android.content.SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL resets the shuffle icon and tints it inactive; SHUFFLE keeps the current drawable
     * and only tints it active; the default branch resets and tints inactive and returns early, so
     * the shared tint call is skipped.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int filterColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    filterColor = inactiveColor;
                    break;
                case SHUFFLE:
                    filterColor = activeColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service receives the mode through its setter and the playlist through its field; the
     * mode name is stored under REPEAT_MODE and read back by getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        android.content.SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            android.content.SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * A toolbarTextColor of -1 means none was supplied, so activeColor comes from the primary
     * color of the toolbar_theme attribute, and stays unchanged when that attribute resolves to 0.
     * inactiveColor starts equal to activeColor and becomes the theme's secondary color when a
     * toolbar theme exists. The controls, title and time labels then get activeColor, and the
     * shuffle and repeat indicators get inactiveColor.
     */
    private void applyToolbarColors(int toolbarTextColor) {
        int titleColor;
        if (toolbarTextColor == -1) {
            titleColor = ThemeUtils.getToolbarTheme(this, R.attr.toolbar_theme);
            if (titleColor != 0) {
                titleColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, titleColor));
                toolbarTextColor = titleColor;
                activeColor = toolbarTextColor;
            }
        } else {
            activeColor = toolbarTextColor;
        }
        inactiveColor = activeColor;
        titleColor = ThemeUtils.getToolbarTheme(this, R.attr.toolbar_theme);
        if (titleColor != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, titleColor), activeColor);
        }

        ImageView controlView = (ImageView) findViewById(R.id.play);
        if (controlView != null) {
            controlView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        controlView = (ImageView) findViewById(R.id.pause);
        if (controlView != null) {
            controlView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(activeColor);
        }
        controlView = (ImageView) findViewById(R.id.prev);
        if (controlView != null) {
            controlView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        controlView = (ImageView) findViewById(R.id.next);
        if (controlView != null) {
            controlView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        controlView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (controlView != null) {
            controlView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        controlView = (ImageView) findViewById(R.id.indicator_repeat);
        if (controlView != null) {
            controlView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        timeView = (TextView) findViewById(R.id.time_total);
        if (timeView != null) {
            timeView.setTextColor(activeColor);
        }
    }

    /**
     * Moves the playlist's current index, pushes the playlist to the service and sends the play
     * action with the track index through startService, so playback keeps going after the activity
     * unbinds. The item is looked up through the adapter, so without an adapter, or a service,
     * only the index moves.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                audioService.setAutoResume(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.cyvavia.qasidah.ramadhan.offline.extra.TRACK_INDEX", trackIndex);
                startService(playIntent);
                // Clearing the cached title view makes the next setTrackTitle look it up again.
                trackTitleView = null;
                // When not bound, the play intent doubles as the bind intent and
                // onServiceConnected refreshes the UI; when bound, the UI is refreshed at once.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Binds with the START action and player type 0 unless a bind is already in place or pending,
     * and registers the playback, ringtone and playlist manager receivers with
     * LocalBroadcastManager, so only in-process broadcasts arrive. Each receiver is created only
     * when its field is null, matching onStop, which unregisters and nulls them. The closing
     * refresh shows the stopped state until the service connects.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent startIntent = new Intent("com.cyvavia.qasidah.ramadhan.offline.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.cyvavia.qasidah.ramadhan.offline.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cyvavia.qasidah.ramadhan.offline.broadcast.STATE_CHANGED");
            filter.addAction("com.cyvavia.qasidah.ramadhan.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.cyvavia.qasidah.ramadhan.offline.broadcast.POSITION_CHANGED");
            filter.addAction("com.cyvavia.qasidah.ramadhan.offline.broadcast.TRACK_CHANGED");
            filter.addAction("com.cyvavia.qasidah.ramadhan.offline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cyvavia.qasidah.ramadhan.offline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.cyvavia.qasidah.ramadhan.offline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cyvavia.qasidah.ramadhan.offline.Audio506162.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.cyvavia.qasidah.ramadhan.offline.Audio506162.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.cyvavia.qasidah.ramadhan.offline.Audio506162.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.cyvavia.qasidah.ramadhan.offline.Audio506162.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.cyvavia.qasidah.ramadhan.offline.Audio506162.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * The gate for nearly all service-driven UI: false without a bound service or a playlist,
     * otherwise whatever Playlist.matches reports for the service's list.
     */
    private boolean isCurrentPlaylistActive() {
        if (audioService != null && playlist != null) {
            return playlist.matches(audioService.getPlaylist());
        }
        return false;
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
     * Expanding the refresh action view shows its progress; if the menu is not created yet the
     * request is remembered and onCreateOptionsMenu replays it.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Adds entries only for a valid track, using the group id for the action (6 info, 1 ringtone,
     * 2 notification, 3 alarm, 4 share) and the item id for the track position, which
     * onContextItemSelected decodes. The info entry needs a non-null item, and the ringtone entry
     * also needs phone service.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                int trackInfoId = R.string.audio_context_menu_track_info;
                menu.add(6, position, 0, trackInfoId);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService()) {
                int ringtoneId = R.string.audio_context_menu_ringtone;
                menu.add(1, position, 0, ringtoneId);
            }
            if (notificationEnabled) {
                int notificationSoundId = R.string.audio_context_menu_notification_sound;
                menu.add(2, position, 0, notificationSoundId);
            }
            if (alarmEnabled) {
                int alarmSoundId = R.string.audio_context_menu_alarm_sound;
                menu.add(3, position, 0, alarmSoundId);
            }
            if (shareEnabled) {
                int shareId = R.string.audio_context_menu_share;
                menu.add(4, position, 0, shareId);
            }
        }
    }

    /**
     * Hands the manager a template playlist through the static setLastPlaylist, then asks it to
     * expand the tracks listed in the four resource arrays and save the result to the JSON file.
     * The outcome comes back as a PLAYLIST_EXPANDED or ERROR broadcast, whose handler stops the
     * animation started here.
     */
    private void expandPlaylist() {
        Intent scanIntent = new Intent("com.cyvavia.qasidah.ramadhan.offline.Audio506162.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio506162_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio506162/playlist_947269_592877_506162";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        // The template is stored before startService so the manager can read it when it handles
        // the EXPAND action.
        Audio506162_PlaylistManager.setLastPlaylist(builder.build());
        scanIntent.putExtra("com.cyvavia.qasidah.ramadhan.offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio506162_track_files);
        scanIntent.putExtra("com.cyvavia.qasidah.ramadhan.offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio506162_track_titles);
        scanIntent.putExtra("com.cyvavia.qasidah.ramadhan.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio506162_track_descriptions);
        scanIntent.putExtra("com.cyvavia.qasidah.ramadhan.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio506162_track_types);
        scanIntent.putExtra("com.cyvavia.qasidah.ramadhan.offline.PlaylistManager.extra.FILENAME", "Audio506162_playlist.json");
        scanIntent.putExtra("com.cyvavia.qasidah.ramadhan.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(scanIntent);
        startRefreshAnimation();
    }

    /**
     * The deferred flag is cleared as well, so a menu created later does not restart the spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Creates the adapter on the first call and later only swaps its playlist, then scrolls to the
     * position saved by savePlaylistState. A pending auto-play runs only when the service is
     * stopped, or paused on a different playlist, so a paused session of this same playlist is
     * left alone; for example with autoPlayTrack 3 and the service paused on a matching list,
     * nothing plays and the flag is still reset to -1.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio506162));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            android.content.SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (playlist != null && audioService != null) {
                boolean bootRestore = false;
                if (autoPlayTrack >= 0) {
                    bootRestore = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !bootRestore)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    bootRestore = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !bootRestore)) {
                        playTrack(0);
                    }
                    startPlaybackPending = false;
                }
            }
        }
    }

    /**
     * Shared preferences file that holds the shuffle and repeat modes; the activity's scroll and
     * playback state go to getPreferences instead.
     */
    private android.content.SharedPreferences getPrefs() {
        return getSharedPreferences("com.cyvavia.qasidah.ramadhan.offline.AudioActivity", 0);
    }

    /**
     * Reads REPEAT_MODE with OFF as the default; valueOf throws on a stored name that is not a
     * RepeatMode. The playlist, service and OFF fallbacks run only when no preferences object is
     * returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL; the playlist,
     * service and SEQUENTIAL fallbacks run only without preferences.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode;
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Asks the manager to load the JSON playlist file, passing maxAgeMillis as the age limit; the
     * answer is a PLAYLIST_LOADED broadcast, or PLAYLIST_NOT_LOADED, on which the receiver expands
     * the playlist instead.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.cyvavia.qasidah.ramadhan.offline.Audio506162.PlaylistManager.action.LOAD", null, this, Audio506162_PlaylistManager.class);
        loadIntent.putExtra("com.cyvavia.qasidah.ramadhan.offline.PlaylistManager.extra.FILENAME", "Audio506162_playlist.json");
        loadIntent.putExtra("com.cyvavia.qasidah.ramadhan.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * The playlist travels to the manager through the static setLastPlaylist rather than the
     * intent, so that call must come before startService.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.cyvavia.qasidah.ramadhan.offline.Audio506162.PlaylistManager.action.SAVE", null, this, Audio506162_PlaylistManager.class);
        saveIntent.putExtra("com.cyvavia.qasidah.ramadhan.offline.PlaylistManager.extra.FILENAME", "Audio506162_playlist.json");
        Audio506162_PlaylistManager.setLastPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; a null uri counts as not new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Fills the dialog fields from the item and optional stream details. With a real source the
     * title becomes item title, a blank line and the source title (for example "Morning" and
     * "Live" give "Morning", an empty line, then "Live"), and trackInfoShoutcast gets five lines:
     * online status, current and unique listeners, peak, maximum and bitrate. Artist, album and
     * year are always cleared, so onPrepareDialog hides those sections.
     */
    static void fillTrackInfo(Audio506162 audio, AudioItem item, MediaSource source) {
        String shoutcastText;
        if (source != null && source != MediaSource.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            audio.trackInfoTitle = source.getTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + source.getTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(audio.getString(source.online != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(audio.getString(R.string.metadata_current_listeners,
                            Integer.valueOf(source.currentListeners), Integer.valueOf(source.uniqueListeners))).append(lineSeparator)
                    .append(audio.getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(source.peakListeners))).append(lineSeparator)
                    .append(audio.getString(R.string.metadata_max_listeners,
                            Integer.valueOf(source.maxListeners))).append(lineSeparator)
                    .append(audio.getString(R.string.metadata_bitrate,
                            Integer.valueOf(source.bitrate))).toString();
        } else {
            audio.trackInfoTitle = item.title;
            shoutcastText = "";
        }
        audio.trackInfoShoutcast = shoutcastText;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoDescription = item.description;
    }

    static void postTrackInfo(Audio506162 audio, AudioItem item, MediaSource source) {
        audio.showTrackInfo(item, source);
    }

    /**
     * Clears the task and item first, so the progress dialog's cancel listener does nothing
     * afterwards. The rest is posted to the main thread, which lets background callbacks call it:
     * it removes the progress dialog, fills the fields, resets the scroll to the top and shows
     * dialog 2.
     */
    void showTrackInfo(final AudioItem item, final MediaSource source) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(Audio506162.this, item, source);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    // Aligns the service's playlist with a freshly loaded one, keeping the current track.
    static void syncServicePlaylist(Audio506162 audio, Playlist playlist) {
        if (audio.audioService != null && playlist != null) {
            Playlist servicePlaylist = audio.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.verify();
                // When the service already holds this activity's old playlist, its index is kept
                // as is; otherwise the loaded list must match the service's, or the method returns
                // without handing it to the service.
                if (!servicePlaylist.isEqualTo(audio.playlist)) {
                    if (!servicePlaylist.matches(playlist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // If the service's index does not point at the item it is playing, the item is
                    // searched for in the new playlist first as an object and then by uri; without
                    // a current item the index becomes -1.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audio.audioService.getCurrentItem())) {
                        AudioItem current = audio.audioService.getCurrentItem();
                        if (current != null) {
                            index = playlist.indexOf(current);
                            if (index == -1) {
                                index = playlist.indexOf(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found in the new playlist leaves that playlist's own current
                    // index unchanged.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                playlist.playbackState = audio.audioService.getState();
            }
            // Apart from the early return above, the service always receives the new playlist and
            // its error count is reset.
            audio.audioService.setPlaylist(playlist);
            audio.audioService.errorCount = 0;
        }
    }

    /**
     * Static helper for the receivers: finds the seek bar if onStop cleared it, then sets it and
     * the time label to zero.
     */
    static void resetPosition(Audio506162 audio) {
        if (audio.seekBar == null) {
            audio.seekBar = (SeekBar) audio.findViewById(R.id.seekbar);
        }
        if (audio.seekBar != null) {
            audio.seekBar.setProgress(0);
        }
        audio.setCurrentTime("0:00");
    }

    static void startBlinking(Audio506162 audio) {
        if (audio.blinkTimer != null) {
            audio.blinkTimer.start();
        }
    }

    /**
     * Redraws both indicators from the stored modes after a new playlist arrives.
     */
    static void updateModeIndicators(Audio506162 audio) {
        audio.updateShuffleIndicator(audio.getShuffleMode());
        audio.updateRepeatIndicator(audio.getRepeatMode());
    }

    /**
     * True only with a connected cache service, a non-empty file name and an existing file at the
     * service's local path for it.
     */
    static boolean isCachedFileReady(Audio506162 audio, String fileName) {
        return audio.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audio.audioCacheService.getLocalPath(fileName)).exists();
    }

    /**
     * Inflates the options menu; share is pinned to the toolbar with its icon unless disabled. The
     * refresh action is kept only when needRefreshAction is set, and its item is kept so that
     * startRefreshAnimation can expand it; a deferred animation request is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (!needRefreshAction) {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        } else {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        // Ends with the base activity's three-argument overload rather than the platform method.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Ticks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens; the variable named shuffleSubMenu is reused for the repeat submenu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        SubMenu shuffleSubMenu;
        MenuItem menuItem;
        if (item != null) {
            shuffleSubMenu = item.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the shuffle-on entry.
                int optionID = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = shuffleSubMenu.findItem(optionID);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            shuffleSubMenu = item.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id;
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                menuItem = shuffleSubMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * handled decides whether the item is also passed to the base class: the shuffle entries apply
     * the mode and still go to super, and the repeat entries go to super only when there is no
     * playlist to change.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int actionId = item.getItemId();
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        switch (actionId) {
            case R.id.refresh:
                // The scroll position is saved before expanding so the list returns to the same
                // row when the new playlist arrives.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.share:
                // Share text comes from the service's now-playing text and the current item's uri
                // when the service has a track, from the playlist's current item through
                // buildTrackLabel otherwise, and from the app name in the listening_to format when
                // both yield nothing.
                String trackText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String songText = audioService.getNowPlayingText();
                    // The no_track text is not shared, so a stopped player falls back to the app
                    // name.
                    if (songText != null && songText.length() > 0 && !songText.equals(getString(R.string.no_track))) {
                        trackText = getString(R.string.listening_to, songText);
                    }
                    AudioItem currentlyPlaying = audioService.getCurrentItem();
                    if (currentlyPlaying != null && currentlyPlaying.shouldShowUri()) {
                        if (trackText.length() > 0) {
                            trackText += " ";
                        }
                        trackText += currentlyPlaying.uri;
                    }
                } else if (playlist != null) {
                    int playingIndex = playlist.getCurrentIndex();
                    if (playingIndex != -1) {
                        AudioItem currentlyPlaying = playlist.getCurrentItem();
                        trackText = buildTrackLabel(currentlyPlaying);
                    }
                }
                if (trackText.length() == 0) {
                    int titleId = R.string.listening_to;
                    String title = AppInfo.getAppName(Audio506162.this, themeIndex);
                    trackText = getString(titleId, title);
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, trackText);
                startActivity(intent);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            default:
                handled = false;
                break;
        }
        boolean result = true;
        if (!handled) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio506162_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static checker with the "material" argument.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsAndSet; with the
     * permission now granted and a request pending, it continues to the storage permission step,
     * and otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionAndSet(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A swatch of -1 leaves the control bar's background unchanged, but the control colors are
     * always reapplied with the given text color.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int toolbarTextColor) {
        int topId = R.id.music_controls;

        if (toolbarSwatch != -1) {
            this.toolbarSwatch = toolbarSwatch;

            LinearLayout topControls = (LinearLayout) findViewById(topId);
            if (topControls != null) {
                topControls.setBackgroundColor(this.toolbarSwatch);
            }
        }

        applyToolbarColors(toolbarTextColor);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // flag again.
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Order matters here: the control stub is inflated before the buttons are looked up, and the
     * RecyclerView and its layout manager are set up before any playlist is built, because
     * refreshPlaylistAdapter uses both. Track info state is then restored, the auto-play track is
     * read from the intent, and the playlist is loaded, built from resources or awaited from a
     * manager already busy with it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio506162_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its layout rather than replacing it
            // with an inflated id.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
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
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // themeIndex is -1 only on a fresh instance, so the accent color is read once per
        // instance.
        if (themeIndex == -1) {
            themeIndex = AppInfo.getAccentColor(this);
        }

        boolean defaultShowingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch pending at save time counts as showing track info, which shortens the
            // playlist load's age limit to 0 below.
            if (gettingTrackInfoItem != null) {
                defaultShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = getIntent();
        if (startIntent != null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        startPlaybackPending = false;

        // When the manager is not already loading, an expandable playlist is requested from its
        // saved file, while a fixed one is built from the resource arrays and shown at once. If
        // the manager is already busy, the broadcast it sends later supplies the playlist, and
        // only the refresh flags and animation are set up here.
        if (!Audio506162_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio506162_track_types, R.array.Audio506162_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours; 0 is passed when the track info dialog is or was about
                // to show.
                long maxAge = showingTrackInfo || defaultShowingTrackInfo ? 0L : 86400000L;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio506162/playlist_947269_592877_506162";
                Playlist.PlaylistBuilder resourceBuilder = builder.withTracks(this, R.array.Audio506162_track_files,
                        R.array.Audio506162_track_titles,
                        R.array.Audio506162_track_descriptions,
                        R.array.Audio506162_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.playlistId = getClass().getName();
                this.playlist = resourceBuilder.build();
                this.refreshPlaylistAdapter();
            }
        } else {
            // On recreation the expandable flags come from the saved state, so they are recomputed
            // only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio506162_track_types, R.array.Audio506162_track_files);
                needRefreshAction = playlistExpandable;
            }
            boolean isExpanding = Audio506162_PlaylistManager.isExpanding(this);
            if (isExpanding) {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        this.applyToolbarColors(-1);
    }

    /**
     * Dialog 2 is the track info view, which is kept in trackInfoView for onPrepareDialog and
     * onSaveInstanceState; both of its exits clear showingTrackInfo. Dialog 3 is an indeterminate
     * progress dialog whose cancel stops the fetch and removes the dialog, so the next
     * showDialog(3) builds it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int button) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            // true interrupts the task's thread if it is running.
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Runs on every showDialog. For 2 it fills the title, with a fallback text, and shows each of
     * artist, album, year, stream details and description with its heading and line only when the
     * text is non-empty. For 3 it starts the fetch for gettingTrackInfoItem, whose callback later
     * calls showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is restored only when a description is shown, since that is
                        // the text expected to overflow.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position once the layout has been applied.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            AudioItem item = gettingTrackInfoItem;
            if (item != null) {
                // Live items are fetched over the network with the uri as argument unless that uri
                // equals lastBadHtml, in which case the dialog opens at once without stream
                // details.
                if (item.type.isLive()) {
                    if (isNewHtml(item.uri)) {
                        gettingTrackInfoItem = item;
                        Audio506162_ShoutcastInfoCallback shoutcastCallback = new Audio506162_ShoutcastInfoCallback(this, item);
                        Fetcher fetcher = new Fetcher(shoutcastCallback);
                        trackInfoTask = fetcher;
                        fetcher.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, MediaSource.empty());
                    return;
                }
                gettingTrackInfoItem = item;
                Audio506162_MetadataInfoCallback metadataCallback = new Audio506162_MetadataInfoCallback(this, item);
                // Asset tracks are read through an AssetFileDescriptor; the path gets the
                // playlist's audio folder as prefix, so folder "audio" and uri "a.mp3" open
                // "audio/a.mp3", and an empty or null folder opens "a.mp3".
                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(metadataCallback);
                    trackInfoTask = assetTask;
                    try {
                        String fileName = item.uri;
                        String folder = playlist.audioFolder;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Audio506162_TrackInfoErrorRunnable(this, item));
                        }
                        return;
                    }
                }
                // Tracks that are neither live nor assets have their metadata read from the uri
                // itself.
                FileMetadataTask fileTask = new FileMetadataTask(metadataCallback);
                trackInfoTask = fileTask;
                fileTask.execute(new String[]{item.uri});
                return;
            }
            // Reached when no item is pending, for example after the fetch was cancelled; a
            // runnable is posted to report the missing item.
            if (handler != null) {
                handler.post(new Audio506162_TrackInfoMissingRunnable(this));
            }
        }
    }

    /**
     * Cancels any metadata fetch still running and drops the item and service references before
     * the base teardown.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Writes the keys that onCreate reads back. The dialog scroll is captured only while the info
     * dialog is showing, and onCreate uses 0 when the key is absent.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Request codes 1 to 3 come from requestStoragePermissionAndSet; only the first result is
     * checked because one permission is asked for. The pending values are cleared whatever the
     * outcome or code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
            case 2:
            case 3:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    switch (requestCode) {
                        case 1:
                            setRingtoneForType(pendingTrackIndex, android.media.RingtoneManager.TYPE_RINGTONE);
                            break;
                        case 2:
                            setRingtoneForType(pendingTrackIndex, android.media.RingtoneManager.TYPE_NOTIFICATION);
                            break;
                        case 3:
                            setRingtoneForType(pendingTrackIndex, android.media.RingtoneManager.TYPE_ALARM);
                            break;
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Play sends the playlist and its current index (0 without a playlist). Pause and stop go
     * straight to the service. Previous and next go to the service when our playlist is active,
     * and otherwise only move the local index and redraw the list. The shuffle button toggles the
     * mode, and the repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a
     * toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.cyvavia.qasidah.ramadhan.offline.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.cyvavia.qasidah.ramadhan.offline.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isCurrentPlaylistActive()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistActive()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        String repeatString = getString(
                                R.string.repeating_current_song);
                        setRepeatMode(repeatMode, repeatString);
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        repeatString = getString(R.string.repeating_all_songs);
                        setRepeatMode(repeatMode, repeatString);
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        repeatString = getString(R.string.repeat_is_off);
                        setRepeatMode(repeatMode, repeatString);
                        break;
                }
            }
        }
    }

    /**
     * The item id is the track position and the group id selects the action, as set in
     * onCreateItemContextMenu. Groups 1 to 3 go through write-settings and then storage permission
     * before setting a sound, 4 shares, 6 opens track info, and 11 to 19 handle downloads and
     * playback. A labelled break out of menuGroups ends at the final return true, while a plain
     * break inside the inner switch runs the event calls before returning true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                boolean changed = false;
                menuGroups:
                switch (groupId) {
                    case 1:
                        if (ringtoneEnabled) {
                            // Write-settings is secured first because the storage step follows it,
                            // either directly or through onActivityResult.
                            if (canWriteSettings()) {
                                requestStoragePermissionAndSet(1, itemId);
                                return true;
                            }
                            requestWriteSettingsAndSet(1, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermissionAndSet(2, itemId);
                                return true;
                            }
                            requestWriteSettingsAndSet(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermissionAndSet(3, itemId);
                                return true;
                            }
                            requestWriteSettingsAndSet(3, itemId);
                            return true;
                        }
                        break;
                    case 4:
                        if (shareEnabled) {
                            if (playlist != null) {
                                AudioItem selected = playlist.getItem(itemId);
                                if (selected != null) {
                                    String label = buildTrackLabel(selected);
                                    String shareText = label.length() == 0
                                            ? getString(R.string.listening_to, AppInfo.getAppName(this, themeIndex)) : label;
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    default:
                        switch (groupId) {
                            case 11:
                                if (playlist != null) {
                                    AudioItem selected = playlist.getItem(itemId);
                                    // Group 11 downloads a cacheable, non-live track and plays it
                                    // when done: the play intent carries the index, playlist id,
                                    // manager prefix, title and a PendingIntent that reloads the
                                    // playlist, so the service can rebuild the list if it has
                                    // none.
                                    if (selected != null && selected.isCacheable() && !selected.type.isLive()) {
                                        // Each PendingIntent gets its own request code from
                                        // IdGenerator, since PendingIntents with the same code and
                                        // an equal intent would be reused instead of created.
                                        int requestCode = IdGenerator.next();
                                        Playlist currentPlaylist = playlist;
                                        String title = selected.title;
                                        Intent playIntent = new Intent("com.cyvavia.qasidah.ramadhan.offline.audio.action.PLAY",
                                                null, this, AudioService.class);
                                        playIntent.putExtra("com.cyvavia.qasidah.ramadhan.offline.extra.TRACK_INDEX", itemId);
                                        playIntent.putExtra("com.cyvavia.qasidah.ramadhan.offline.extra.PLAYER_TYPE", 0);
                                        if (currentPlaylist != null) {
                                            playIntent.putExtra("com.cyvavia.qasidah.ramadhan.offline.extra.PLAYLIST_ID",
                                                    currentPlaylist.id);
                                        }
                                        playIntent.putExtra("com.cyvavia.qasidah.ramadhan.offline.extra.PLAYLIST_MANAGER_PREFIX",
                                                Audio506162_PlaylistManager.getPackagePrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.cyvavia.qasidah.ramadhan.offline.extra.TITLE", title);
                                        }
                                        Intent loadIntent = Audio506162_PlaylistManager.createLoadIntent(this,
                                                "Audio506162_playlist.json");
                                        playIntent.putExtra("com.cyvavia.qasidah.ramadhan.offline.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        if (service != null) {
                                            // A connected cache service takes the download
                                            // directly; otherwise AudioCacheService is started
                                            // with the DOWNLOAD action and the play PendingIntent
                                            // as its auto-play target.
                                            if (audioCacheService != null) {
                                                audioCacheService.download(selected.uri, false, true, service);
                                                break;
                                            }
                                            Intent downloadIntent = new Intent("com.cyvavia.qasidah.ramadhan.offline.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.cyvavia.qasidah.ramadhan.offline.extra.FROM_URI",
                                                    selected.uri);
                                            downloadIntent.putExtra("com.cyvavia.qasidah.ramadhan.offline.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.cyvavia.qasidah.ramadhan.offline.extra.AUTOPLAY_INTENT",
                                                    service);
                                            startService(downloadIntent);
                                            break;
                                        }
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                                Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break menuGroups;
                            case 12:
                                if (playlist != null) {
                                    AudioItem selected = playlist.getItem(itemId);
                                    // Group 12 queues a download without auto-play, through the
                                    // bound cache service if connected or a DOWNLOAD intent
                                    // otherwise.
                                    if (selected != null && selected.isCacheable() && !selected.type.isLive()) {
                                        if (audioCacheService != null) {
                                            audioCacheService.queueDownload(selected.uri);
                                            return true;
                                        }
                                        Intent downloadIntent = new Intent("com.cyvavia.qasidah.ramadhan.offline.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.cyvavia.qasidah.ramadhan.offline.extra.FROM_URI",
                                                selected.uri);
                                        downloadIntent.putExtra("com.cyvavia.qasidah.ramadhan.offline.extra.AUTOPLAY", false);
                                        startService(downloadIntent);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            case 13:
                                if (playlist != null && audioCacheService != null) {
                                    AudioItem selected = playlist.getItem(itemId);
                                    if (selected != null) {
                                        audioCacheService.cancelDownload(selected.uri);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            case 14:
                            case 15:
                                playTrack(itemId);
                                break;
                            case 16:
                                // Pause (16) and stop (17) act only when the chosen track is the
                                // current one in the playlist the service is playing.
                                if (audioService != null && playlist != null
                                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                    audioService.errorCount = 0;
                                    audioService.setAutoResume(false);
                                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                                    return true;
                                }
                                break menuGroups;
                            case 17:
                                if (audioService != null && playlist != null
                                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                    audioService.errorCount = 0;
                                    audioService.setAutoResume(false);
                                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                                    return true;
                                }
                                break menuGroups;
                            case 18:
                                // Group 18 restarts a track from zero: for the track playing now
                                // it also seeks the service, and otherwise it only resets the
                                // stored progress in the cache service; the list is redrawn when
                                // anything changed.
                                if (audioService != null && playlist != null) {
                                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                        audioService.errorCount = 0;
                                        audioService.setAutoResume(false);
                                        audioService.seekTo(0);
                                        if (audioCacheService != null) {
                                            audioCacheService.setProgress(playlist.getTrackPath(itemId), 0);
                                        }
                                        changed = true;
                                    } else if (audioCacheService != null) {
                                        audioCacheService.setProgress(playlist.getTrackPath(itemId), 0);
                                        changed = true;
                                    }
                                    if (changed) {
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break menuGroups;
                            case 19:
                                if (playlist != null) {
                                    AudioItem selected = playlist.getItem(itemId);
                                    if (selected != null) {
                                        // Group 19 deletes the cached copy through the bound
                                        // service, or through a DELETE intent when not connected.
                                        if (audioCacheService != null) {
                                            audioCacheService.deleteCache(selected.uri);
                                            return true;
                                        }
                                        Intent deleteIntent = new Intent("com.cyvavia.qasidah.ramadhan.offline.AudioCache.action.DELETE",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.cyvavia.qasidah.ramadhan.offline.extra.FROM_URI",
                                                selected.uri);
                                        startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            default:
                                return super.onContextItemSelected(item);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                }
            } else if (playlist != null) {
                // Stores the track and shows the progress dialog; onPrepareDialog then starts the
                // metadata fetch for it.
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null) {
                    selected.type.isLive();
                    gettingTrackInfoItem = selected;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Saves an expandable playlist unless the manager is busy, cancels the cache sync task,
     * unbinds the playback service when bound or when a bind is still pending, unregisters all
     * receivers and drops the cached title and seek bar views. Playback started with startService
     * continues after this.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio506162_PlaylistManager.isBusy(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Re-fetches an expandable playlist on return: it is expanded again when the manager's status
     * is EXPANDED, reloaded with a 24 hour age limit when it is SAVED, and left as is for any
     * other status.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio506162_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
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
     * Receives the playlist manager's results. LOADED and EXPANDED adopt the manager's last
     * playlist, override its modes with the stored ones, sync it into the service and redraw.
     * NOT_LOADED starts an expansion, and an ERROR with status ERROR_EXPANDING stops the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            if ("com.cyvavia.qasidah.ramadhan.offline.Audio506162.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Decided before the playlist is replaced: the service is updated only when one is
                // bound and it holds no playlist or one matching the old list, so a service
                // playing another list is left alone.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio506162_PlaylistManager.getLastPlaylist();
                if (loaded != null) {
                    // The stored shuffle and repeat modes win over whatever the loaded file held.
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio506162.this, playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators(Audio506162.this);
                    // A freshly loaded playlist is written back at once, whereas the manager was
                    // asked in expandPlaylist to save after expanding.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    refreshPlaybackUi();
                    // A paused session of this playlist blinks its time label again after the
                    // reload.
                    if (audioService != null && isCurrentPlaylistActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking(Audio506162.this);
                    }
                }
                return;
            }
            if ("com.cyvavia.qasidah.ramadhan.offline.Audio506162.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.cyvavia.qasidah.ramadhan.offline.Audio506162.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Audio506162_PlaylistManager.getLastPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio506162.this, playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators(Audio506162.this);
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            // Only ERROR broadcasts get past this test; PLAYLIST_SAVED and any other action do
            // nothing.
            if (!"com.cyvavia.qasidah.ramadhan.offline.Audio506162.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.cyvavia.qasidah.ramadhan.offline.Audio506162.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String status = intent.getStringExtra("com.cyvavia.qasidah.ramadhan.offline.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws if the status name is not a PlaylistStatus value.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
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
     * Applies playback broadcasts only while this activity's playlist is the service's active one.
     * State changes set the buttons, blinking and position, and every state change ends by
     * redrawing the list. Position, now-playing text and error broadcasts update the seek bar and
     * labels.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistActive()) {
                return;
            }
            if ("com.cyvavia.qasidah.ramadhan.offline.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.cyvavia.qasidah.ramadhan.offline.extra.STATE");
                intent.getIntExtra("com.cyvavia.qasidah.ramadhan.offline.extra.PLAYER_TYPE", 0);
                // valueOf throws when the state extra is missing or unknown.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetPosition(Audio506162.this);
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked on stop unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // The full refresh also sets the duration and restarts the one-second
                        // progress loop.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking(Audio506162.this);
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.cyvavia.qasidah.ramadhan.offline.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.cyvavia.qasidah.ramadhan.offline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
                return;
            }
            if ("com.cyvavia.qasidah.ramadhan.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.cyvavia.qasidah.ramadhan.offline.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track string; non-empty text is blanked while the
                // service is stopped and a real title is showing, so stale text does not come back
                // after a stop.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            // Of the last two actions only ERROR does anything; its message replaces the title
            // when present.
            if (!"com.cyvavia.qasidah.ramadhan.offline.broadcast.TRACK_CHANGED".equals(action)
                    && "com.cyvavia.qasidah.ramadhan.offline.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.cyvavia.qasidah.ramadhan.offline.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Reconciles the cache state of each track with the files on disk and the current playback.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Activity whose playlist, services and list the task reads and updates; it is used from
         * the background thread as well as from onPostExecute.
         */
        Audio506162 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // A saved flag is kept only when isWifi is true and the file exists; isConnected
                // controls whether queued downloads are resubmitted.
                boolean storageReady = NetworkStatus.isWifi();
                boolean downloadAllowed = NetworkStatus.isConnected();
                if (activity.audioService != null) {
                    boolean active = activity.playlist.matches(activity.audioService.getPlaylist());
                    // With another playlist active, an empty item stands in as current, so no
                    // track of this playlist is treated as the one playing.
                    AudioItem current = active ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameTrack(current);
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A downloaded flag is dropped when Wi-Fi is unavailable or the
                                // file is gone. A DOWNLOADED status without the flag is either
                                // promoted or reset to NONE, depending on the file.
                                if (cacheItem.saved) {
                                    if (!(storageReady && isCachedFileReady(activity, cacheItem.fileName))) {
                                        activity.audioCacheService.setSaved(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (storageReady && isCachedFileReady(activity, cacheItem.fileName)) {
                                        activity.audioCacheService.setSaved(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.Status status = cacheItem.status;
                                // Queued tracks are resubmitted only when downloads are allowed
                                // and the track is cacheable and not live.
                                if (downloadAllowed && status == CacheItem.Status.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLive()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                        && (!active || !isCurrent)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's status follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused, and unchanged in any other
                            // state, where continue skips marking a change.
                            if (active && isCurrent) {
                                AudioCacheService service;
                                CacheItem.Status newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newStatus = CacheItem.Status.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newStatus = CacheItem.Status.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newStatus = CacheItem.Status.PAUSED;
                                }
                                service.setStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service only the saved flags and DOWNLOADED statuses are
                    // reconciled with the files; playback statuses are left untouched.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.saved) {
                                    if (storageReady && isCachedFileReady(activity, cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setSaved(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && isCachedFileReady(activity, cacheItem.fileName)) {
                                        activity.audioCacheService.setSaved(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // Returns true when any cache entry was changed, which tells onPostExecute to redraw
            // the list.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is redrawn on the main thread only when the task was not cancelled and
            // reported a change.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
