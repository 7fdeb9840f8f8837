/*
 * Owns at most one MediaPlayer at a time and plays the tracks of the current Playlist through it.
 * Commands arrive in onStartCommand, while bound screens use the public methods through
 * ServiceBinder. Every state, track, text or error change goes out as a local broadcast. playTrack
 * builds a fresh player per track and prepares it asynchronously, onPrepared starts it, and
 * onCompletion and onError ask the playlist for the next index. A play request for a playlist that
 * is not loaded fires its PendingIntent and waits, and onPlaylistLoaded, called from worker
 * threads, moves to the main thread before serving that request.
 */
package com.cyvavia.qasidah.ramadhan.offline;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;

/**
 * Plays the tracks of a playlist. The screens bind to it and send it the actions below; it reports
 * back with local broadcasts. End of track moves on as the playlist's repeat and shuffle modes say.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private static final String TAG = "AudioService";

    public enum PlaybackState {Preparing, Playing, Paused, Stopped}

    private static final String PREFIX = "com.cyvavia.qasidah.ramadhan.offline.";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /**
     * Set in onCreate and cleared in onDestroy so the static playlist hooks can reach the running
     * service; volatile because those hooks run on worker threads.
     */
    private static volatile AudioService instance;

    /** Consecutive tracks that failed to play; every hand-over from a screen resets it. */
    public int errorCount;

    /**
     * Bound to the main looper, so work posted by the static hooks runs on the same thread as
     * onStartCommand and the other service callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile Playlist playlist;
    private volatile PlaybackState state = PlaybackState.Stopped;
    private volatile AudioItem currentItem;
    private volatile String nowPlayingText;
    /**
     * Used only while there is no playlist; getRepeatMode prefers the playlist's own mode whenever
     * one is set.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private MediaPlayer player;
    /**
     * One-shot: the next setPlaylist while not playing starts that playlist's current track and
     * clears the flag.
     */
    private boolean autoResume;
    /**
     * Id of the playlist a PLAY request is waiting for; onPlaylistLoaded clears it once served.
     */
    private String pendingPlaylistId;
    /**
     * Track index of that waiting request, -1 when the request asked for the current track.
     */
    private int pendingTrack;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        instance = null;
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated like an unknown action and does nothing; START_NOT_STICKY keeps
        // the system from restarting the service just to deliver nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                // previous and advance return the index to play; an index for which the playlist
                // gives no item makes playTrack stop playback.
                playTrack(playlist.previous());
            }
        } else if (ACTION_NEXT.equals(action) && playlist != null) {
            playTrack(playlist.advance(Playlist.AdvanceReason.MANUAL));
        }
        return START_NOT_STICKY;
    }

    /**
     * Plays TRACK_INDEX, or the current track (resumed when paused on it) for -1. A request for
     * another playlist loads that playlist first, through the PendingIntent it carries.
     */
    private void play(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // Loading happens only when the request names a playlist other than the current one and
        // carries a way to load it; otherwise the current playlist serves the request.
        if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlaylistId = playlistId;
            pendingTrack = index;
            // The requested title is broadcast at once, before the playlist is loaded.
            setNowPlayingText(intent.getStringExtra(EXTRA_TITLE));
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                sendError(getString(R.string.unable_to_load_playlist));
            }
            // Playback starts later, in onPlaylistLoaded, when a playlist with this id comes back.
            return;
        }
        if (playlist == null) {
            return;
        }
        if (index == -1) {
            // For example, with a valid current index 3, -1 becomes 3; with no valid current index
            // it becomes 0.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        // Resumes only when paused on the same index and that index still holds the same uri and
        // type; anything else builds a new player.
        if (state == PlaybackState.Paused && index == playlist.getCurrentIndex()
                && AudioItem.areSame(playlist.getItem(index), currentItem)) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            // A shuffled list is played from the chosen track on, in a new order.
            playlist.setCurrentIndex(index);
            if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            playTrack(index);
        }
    }

    private void playTrack(int index) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            stop();
            return;
        }
        // The current index is set before the track-changed broadcast, so screens reading the
        // playlist then see the new track.
        playlist.setCurrentIndex(index);
        // The old player is released before the new one is built, so at most one MediaPlayer
        // exists at a time.
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.audioFolder;
                // Asset uris are relative to the playlist's audio folder: folder audio and uri
                // a.mp3 open audio/a.mp3, while a null or empty folder opens a.mp3.
                AssetFileDescriptor fd = getAssets().openFd(folder != null && folder.length() > 0
                        ? folder + "/" + item.uri : item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // MediaPlayer lets the caller close the descriptor as soon as setDataSource
                // returns.
                fd.close();
            } else {
                player.setDataSource(item.uri);
            }
            // State, title and track change are broadcast before prepareAsync, so screens show
            // Preparing and the new title while the track loads.
            setState(PlaybackState.Preparing);
            setNowPlayingText(item.title);
            broadcast(new Intent(BROADCAST_TRACK_CHANGED));
            // Returns at once; onPrepared or onError follows later.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Unable to play " + item.uri, e);
            // A setup failure takes the same path as a player error, so it is counted and skipped
            // like a track that fails later.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void pause() {
        // Pause is ignored in every state but Playing, including Preparing.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        // With currentItem cleared, a later PLAY cannot resume and always builds a new player.
        currentItem = null;
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A track that prepares ends the run of consecutive failures.
        errorCount = 0;
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // advance picks the next index by repeat and shuffle mode; -1 means the playlist is done
        // and playback stops.
        int next = playlist != null ? playlist.advance(Playlist.AdvanceReason.END_OF_TRACK) : -1;
        if (next == -1) {
            stop();
        } else {
            playTrack(next);
        }
    }

    /** A track that cannot be played is reported and skipped, until every track has failed once. */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        errorCount++;
        AudioItem failed = currentItem;
        String message = getString(R.string.unable_to_play, failed != null ? failed.title : "");
        // For example, in a five-track playlist the first four failures in a row are each reported
        // and skipped, and the fifth stops playback.
        if (playlist != null && errorCount < playlist.size()) {
            sendError(message);
            // Moving on reuses the end-of-track logic, so repeat and shuffle choose the next
            // track, and -1 from advance stops playback.
            onCompletion(mp);
        } else {
            stop();
            // Sent after the stop, which blanks the screens' title, so the message stays shown.
            sendError(message);
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion for it.
        return true;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Mirrored into the playlist so code that holds the playlist sees the state without
            // asking the service.
            playlist.playbackState = newState;
        }
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(PREFIX + "extra.STATE", newState.name())
                .putExtra(PREFIX + "extra.PLAYER_TYPE", PlayerType.STREAM.ordinal()));
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", text));
    }

    private void sendError(String message) {
        broadcast(new Intent(BROADCAST_ERROR).putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
    }

    private void broadcast(Intent intent) {
        // LocalBroadcastManager matches only filters that list every category of the intent, so
        // only receivers whose filter declares the default category get these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public PlaybackState getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Takes the playlist as it is; with auto-resume set, its current track starts playing. */
    public void setPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
        // Skipped while playing, so handing over a playlist during playback does not restart it;
        // the flag is cleared before playTrack so it acts once.
        if (autoResume && newPlaylist != null && state != PlaybackState.Playing) {
            autoResume = false;
            // A current index that isValidIndex rejects, such as one left by a waiting request,
            // starts the playlist at track 0.
            playTrack(newPlaylist.isValidIndex(newPlaylist.getCurrentIndex()) ? newPlaylist.getCurrentIndex() : 0);
        }
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean hasTrack() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /** Position in ms, -1 when no track is loaded. */
    public int getPosition() {
        // hasTrack holds only in Playing and Paused, where the player exists and is prepared;
        // during Preparing this returns -1.
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /** Duration in ms, -1 when no track is loaded. */
    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (hasTrack()) {
            player.seekTo(position);
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(PREFIX + "extra.SEEK_POSITION", position));
        }
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True while a remote track plays from the network. */
    public boolean isStreaming() {
        AudioItem item = currentItem;
        // Only a playing http or https item counts; a paused or preparing stream does not.
        return isPlaying() && item != null && item.shouldShowUri();
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /**
     * Called by the playlist managers' worker threads when a playlist was read from its file. A
     * play request that waited for this playlist starts it.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        final AudioService service = instance;
        if (service == null || loaded == null) {
            return;
        }
        // Posted to the main thread so pendingPlaylistId, pendingTrack and autoResume are only
        // changed there, as in play.
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                // A playlist other than the awaited one is ignored; clearing the pending id means
                // a second load of the same playlist does not restart playback.
                if (loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                    service.pendingPlaylistId = null;
                    loaded.setCurrentIndex(service.pendingTrack);
                    service.autoResume = true;
                    service.setPlaylist(loaded);
                }
            }
        });
    }

    /**
     * Called by the playlist managers' worker threads with a playlist that was just expanded. A
     * stopped service lets go of that outdated instance, so the screen hands it the new one.
     */
    public static void onPlaylistExpanded(final Playlist expanded) {
        final AudioService service = instance;
        if (service == null || expanded == null) {
            return;
        }
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                // An identity check: only the very instance the service holds is dropped, and only
                // while stopped, so a playing or paused playlist stays.
                if (service.playlist == expanded && service.isStopped()) {
                    service.playlist = null;
                }
            }
        });
    }
}
