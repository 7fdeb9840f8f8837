/*
 * Models a playlist: its tracks, its settings and its play position. A builder collects these, and
 * an expander fills a builder from arrays while replacing .m3u entries by the tracks they list. A
 * JSON file type saves and restores the whole playlist. Navigation works on track indexes. In
 * SEQUENTIAL mode a track's position in play order is its index. In SHUFFLE mode the position is
 * looked up in the order list that shuffle() makes. A PlaylistFile must be opened before
 * readPlaylist. readPlaylist sets the current index only after build, so the constructor's shuffle
 * never sees it.
 */
package com.cyvavia.qasidah.ramadhan.offline;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current index, a play order and the repeat and shuffle modes.
 * One instance is shared by a screen and the audio service while both are on it.
 */
public class Playlist {
    private static final String TAG = "Playlist";

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum ExpandMode {AUTOMATIC}

    /** MANUAL moves through the list and wraps; END_OF_TRACK follows the repeat mode. */
    public enum AdvanceReason {MANUAL, END_OF_TRACK}

    public final String id;
    public final String name;
    /** The assets folder of the tracks, the same as name. */
    public final String audioFolder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    public String artist;
    public String genre;
    public String ordering;
    public String orderingMode;
    public String audioMeshData;
    public String photoMeshData;
    public String videoMeshData;
    public String galleryMeshData;
    public int maxSeek;
    public boolean hasNextPrev;
    public boolean hasPause;
    public int endOfPlaylistAction;

    /**
     * Copied from the builder in the constructor, so later builder changes do not reach the
     * playlist; PlaylistFile.save reads this list directly.
     */
    private final List<AudioItem> items;
    /**
     * A permutation of 0..size-1. shuffle() replaces it as a whole list. It is read only by
     * positionOf and indexAt in SHUFFLE mode, and by hasSameOrder.
     */
    private List<Integer> order;
    /**
     * -1 means no current track. It is volatile so that the screen and the audio service, which
     * share this instance, see each other's writes. setCurrentIndex does no range check, so
     * readers go through getItem, which gives null for a bad index.
     */
    private volatile int currentIndex = -1;

    Playlist(PlaylistBuilder builder) {
        id = builder.playlistId;
        name = builder.name;
        audioFolder = builder.name;
        items = new ArrayList<AudioItem>(builder.items);
        repeatMode = builder.repeatMode;
        shuffleMode = builder.shuffleMode;
        artist = builder.artist;
        genre = builder.genre;
        ordering = builder.ordering;
        orderingMode = builder.orderingMode;
        audioMeshData = builder.audioMeshData;
        photoMeshData = builder.photoMeshData;
        videoMeshData = builder.videoMeshData;
        galleryMeshData = builder.galleryMeshData;
        maxSeek = builder.maxSeek;
        hasNextPrev = builder.hasNextPrev;
        hasPause = builder.hasPause;
        endOfPlaylistAction = builder.endOfPlaylistAction;
        // currentIndex is still -1 here, so the order is a plain random permutation with no track
        // pinned first.
        shuffle();
    }

    public int size() {
        return items.size();
    }

    /** The item at the index, or null when the index is out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // The first item for which isSameEntry holds wins, so with duplicates the earliest
            // index is returned.
            if (items.get(i).isSameEntry(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri matches nothing and gives -1; with duplicate uris the first one wins.
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The uri of the track at the index, the key of its cache entry; null when out of range. */
    public String getTrackPath(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** True when the other playlist has the same id, so a reloaded copy still counts. */
    public boolean matches(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Identity only: unlike matches, a reloaded copy with the same id is not equal.
     */
    public boolean isEqualTo(Object other) {
        return this == other;
    }

    public boolean hasSameOrder(Playlist other) {
        // Compares the play orders element by element; playlists of different sizes never match.
        return other != null && order.equals(other.order);
    }

    /** Makes a new random play order; the current track, if any, comes first. */
    public void shuffle() {
        List<Integer> newOrder = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            newOrder.add(i);
        }
        // Taken alone, this gives each index an equal chance at every position. The current track
        // is then moved to the front.
        Collections.shuffle(newOrder);
        if (isValidIndex(currentIndex)) {
            // Integer.valueOf makes remove take out the value currentIndex, not the element at
            // that position. Example: order [2,0,1] with current 1 becomes [2,0] and then [1,2,0].
            newOrder.remove(Integer.valueOf(currentIndex));
            newOrder.add(0, currentIndex);
        }
        order = newOrder;
    }

    /**
     * Moves the current index to the next track in play order and returns it. At the end of the
     * list a manual move wraps; a track that ended repeats, wraps or stops (-1) as the repeat mode
     * says.
     */
    public int advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return -1;
        }
        // ONE_TRACK repeats only a track that ended; a manual move still goes on to the next
        // track.
        if (reason == AdvanceReason.END_OF_TRACK && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        // With no current track, positionOf(-1) is -1 in both modes (indexOf finds nothing), so
        // the first track in play order is chosen.
        int position = positionOf(currentIndex) + 1;
        // Example with 3 tracks in SEQUENTIAL mode and current index 2: position 3 is past the
        // end. A manual move, or repeat ALL_TRACKS, goes to 0. A track that ended with repeat OFF
        // returns -1 and leaves currentIndex at 2.
        if (position >= items.size()) {
            if (reason == AdvanceReason.END_OF_TRACK && repeatMode == RepeatMode.OFF) {
                return -1;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return currentIndex;
    }

    /** Moves the current index to the previous track in play order, wrapping at the start. */
    public int previous() {
        if (items.isEmpty()) {
            return -1;
        }
        // From the first position, or from -1 where the position becomes -2, this wraps to the
        // last position. Example: 4 tracks with current 0 gives position -1, which becomes 3.
        int position = positionOf(currentIndex) - 1;
        currentIndex = indexAt(position < 0 ? items.size() - 1 : position);
        return currentIndex;
    }

    private int positionOf(int index) {
        // Example in SHUFFLE mode: with order [2,0,1], index 0 is at position 1, so the next track
        // is indexAt(2), which is 1.
        return shuffleMode == ShuffleMode.SHUFFLE ? order.indexOf(index) : index;
    }

    private int indexAt(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order.get(position) : position;
    }

    /** True when any entry of the arrays is an .m3u list that has to be expanded. */
    public static boolean isExpandable(Context context, int trackTypesRes, int trackFilesRes) {
        String[] types = context.getResources().getStringArray(trackTypesRes);
        String[] files = context.getResources().getStringArray(trackFilesRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TrackType.parse(types[i]) == TrackType.playlist) {
                return true;
            }
        }
        return false;
    }

    /** Logs that a screen is about to merge a playlist with the service's. */
    public static void verify() {
        // Writes a debug log line only; it does not compare or change any playlist.
        Log.d(TAG, "merging a loaded playlist with the service's");
    }

    /**
     * Collects the tracks and options of a playlist.
     */
    public static class PlaylistBuilder {
        public String name;
        public String playlistId;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public String artist;
        public String genre;
        public String ordering;
        public String orderingMode;
        public String audioMeshData;
        public String photoMeshData;
        public String videoMeshData;
        public String galleryMeshData;
        public int maxSeek;
        public boolean hasNextPrev = true;
        public boolean hasPause = true;
        public int endOfPlaylistAction;
        /**
         * Package-private so that the expander and PlaylistFile can append to it directly; the
         * Playlist constructor copies it.
         */
        final List<AudioItem> items = new ArrayList<AudioItem>();

        /**
         * Leaves the id and the name null.
         */
        public PlaylistBuilder(Context context) {
        }

        /**
         * Package-private: only the expander and PlaylistFile.readPlaylist start a builder with an
         * id and a name.
         */
        PlaylistBuilder(String playlistId, String name) {
            this.playlistId = playlistId;
            this.name = name;
        }

        /** Adds the tracks of four string arrays matched by index. */
        public PlaylistBuilder withTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesRes);
            String[] titles = resources.getStringArray(titlesRes);
            String[] descriptions = resources.getStringArray(descriptionsRes);
            String[] types = resources.getStringArray(typesRes);
            // The titles, descriptions and types arrays must be at least as long as files.
            // Otherwise indexing throws partway through, with the earlier tracks already added.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], TrackType.parse(types[i])));
            }
            return this;
        }

        public Playlist build() {
            return new Playlist(this);
        }
    }

    /**
     * Builds a playlist in a playlist manager's worker thread, replacing each .m3u entry by the
     * tracks it lists. It can be cancelled from another thread.
     */
    public static class PlaylistExpander extends PlaylistBuilder {
        /**
         * PENDING until expand starts and EXPANDING while it runs, then DONE. cancel() sets
         * CANCELLED at any point.
         */
        private enum State {PENDING, EXPANDING, DONE, CANCELLED}

        /**
         * Volatile so that a cancel() from another thread is seen by the loops in expand and
         * addListedTracks.
         */
        private volatile State state = State.PENDING;

        public PlaylistExpander(String playlistId, String name) {
            super(playlistId, name);
        }

        /** Adds the entries of four arrays matched by index, expanding .m3u lists. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // expand runs at most once per expander; a second call, or one after cancel, adds
            // nothing.
            if (state != State.PENDING) {
                return this;
            }
            state = State.EXPANDING;
            // Cancellation is checked before each entry, so a cancel stops between entries and
            // keeps the tracks added so far.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                TrackType type = TrackType.parse(types[i]);
                if (type != TrackType.playlist) {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    continue;
                }
                try {
                    addListedTracks(files[i], descriptions[i]);
                } catch (IOException e) {
                    Log.w(TAG, "Unable to read the playlist " + files[i], e);
                }
            }
            // CANCELLED is not overwritten by DONE, so isCancelled stays true for a run that was
            // stopped partway.
            if (!isCancelled()) {
                state = State.DONE;
            }
            return this;
        }

        /** Reads an .m3u list: #EXTINF lines give the titles of the entries that follow them. */
        private void addListedTracks(String file, String description) throws IOException {
            // The list is decoded as UTF-8, so titles in non-Latin scripts come through whole.
            BufferedReader reader = new BufferedReader(new InputStreamReader(open(file), "UTF-8"));
            try {
                String title = null;
                String line;
                // Cancellation is also checked between lines, so a long list can be abandoned
                // partway.
                while ((line = reader.readLine()) != null && !isCancelled()) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        // Example: "#EXTINF:215,Qasidah Burdah" gives the title "Qasidah Burdah".
                        // "#EXTINF:215" has no comma, so the next entry falls back to its own path
                        // as its title.
                        int comma = line.indexOf(',');
                        title = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // The type comes from the entry's prefix alone. Entries are recorded as
                        // they stand and are not opened here.
                        TrackType type = line.startsWith("http://") || line.startsWith("https://") ? TrackType.url
                                : line.startsWith("/") ? TrackType.file : TrackType.asset;
                        items.add(new AudioItem(line, title != null ? title : line, description, type));
                        title = null;
                    }
                }
            } finally {
                reader.close();
            }
        }

        private InputStream open(String file) throws IOException {
            if (file.startsWith("http://") || file.startsWith("https://")) {
                return new URL(file).openStream();
            }
            if (file.startsWith("/")) {
                return new FileInputStream(file);
            }
            // A relative list path opens from the assets folder named after the playlist, so name
            // "burdah" and "list.m3u" open "burdah/list.m3u". Without a name the path is opened
            // from the assets root.
            String path = name != null && name.length() > 0 ? name + "/" + file : file;
            return AudioApplication.getContext().getAssets().open(path);
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isExpanding() {
            return state == State.EXPANDING;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's private files. The file's modification time
     * is the playlist's age.
     */
    public static class PlaylistFile {
        public enum FileState {IDLE, READING, WRITING, DONE, ERROR, CANCELLED}

        /**
         * Volatile so that a cancel from another thread is seen by open and save, which check it
         * between their steps.
         */
        public volatile FileState state = FileState.IDLE;
        /** When the file was last written, in ms since the epoch; set by open. */
        public long timestamp;
        private final Playlist playlist;
        /**
         * Set only by a successful open, which readPlaylist depends on.
         */
        private JSONObject json;

        public PlaylistFile() {
            this(null);
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; a missing file throws FileNotFoundException. */
        public void open(Context context, String filename) throws IOException {
            state = FileState.READING;
            String text = PrivateFiles.read(context, filename);
            // A cancel during the read drops the text, so json and timestamp keep their earlier
            // values and the state stays CANCELLED.
            if (state == FileState.CANCELLED) {
                return;
            }
            try {
                json = new JSONObject(text);
            } catch (JSONException e) {
                state = FileState.ERROR;
                throw new IOException("Invalid playlist file " + filename, e);
            }
            // The modification time is read after parsing, so a file that fails to parse never
            // sets a timestamp.
            timestamp = context.getFileStreamPath(filename).lastModified();
            state = FileState.DONE;
        }

        public Playlist readPlaylist(Context context) throws IOException {
            try {
                // A key missing from the file comes back as null through optString, so fields that
                // were saved as null round-trip.
                PlaylistBuilder builder = new PlaylistBuilder(json.optString("id", null), json.optString("name", null));
                // These keys are required. A missing key throws JSONException, and an unknown enum
                // name makes valueOf throw IllegalArgumentException; both become IOException
                // below.
                builder.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                builder.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                builder.artist = json.optString("artist", null);
                builder.genre = json.optString("genre", null);
                builder.ordering = json.optString("ordering", null);
                builder.orderingMode = json.optString("orderingMode", null);
                builder.audioMeshData = json.optString("audioMeshData", null);
                builder.photoMeshData = json.optString("photoMeshData", null);
                builder.videoMeshData = json.optString("videoMeshData", null);
                builder.galleryMeshData = json.optString("galleryMeshData", null);
                builder.maxSeek = json.getInt("maxSeek");
                builder.hasNextPrev = json.getBoolean("hasNextPrev");
                builder.hasPause = json.getBoolean("hasPause");
                builder.endOfPlaylistAction = json.getInt("endOfPlaylistAction");
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject t = tracks.getJSONObject(i);
                    builder.items.add(new AudioItem(t.optString("uri", null), t.optString("title", null),
                            t.optString("description", null), TrackType.valueOf(t.getString("type")),
                            t.optString("artist", null), t.optString("album", null), t.optString("year", null)));
                }
                Playlist result = builder.build();
                // Set after build, so the play order made in the constructor does not start with
                // this track.
                result.setCurrentIndex(json.getInt("currentIndex"));
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("Invalid playlist data", e);
            }
        }

        /** Writes the playlist given to the constructor; a cancel before the write leaves the file as it was. */
        public void save(Context context, String filename) throws IOException {
            // Marks the save as running, so isSaving is true from here until DONE or ERROR.
            state = FileState.WRITING;
            String data;
            try {
                JSONObject out = new JSONObject();
                // JSONObject.put with a null value removes the key, so null fields are left out of
                // the file and read back as null.
                out.put("id", playlist.id).put("name", playlist.name)
                        .put("repeatMode", playlist.repeatMode.name()).put("shuffleMode", playlist.shuffleMode.name())
                        .put("artist", playlist.artist).put("genre", playlist.genre)
                        .put("ordering", playlist.ordering).put("orderingMode", playlist.orderingMode)
                        .put("audioMeshData", playlist.audioMeshData).put("photoMeshData", playlist.photoMeshData)
                        .put("videoMeshData", playlist.videoMeshData).put("galleryMeshData", playlist.galleryMeshData)
                        .put("maxSeek", playlist.maxSeek).put("hasNextPrev", playlist.hasNextPrev)
                        .put("hasPause", playlist.hasPause).put("endOfPlaylistAction", playlist.endOfPlaylistAction)
                        .put("currentIndex", playlist.getCurrentIndex());
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                data = out.put("tracks", tracks).toString();
            } catch (JSONException e) {
                state = FileState.ERROR;
                throw new IOException("Unable to write the playlist", e);
            }
            // This is the last point where a cancel is honoured. Once replace starts, the save
            // ends in DONE or ERROR.
            if (state == FileState.CANCELLED) {
                return;
            }
            try {
                // replace writes a temporary file and renames it, so a failure here leaves the
                // previous file readable.
                PrivateFiles.replace(context, filename, data);
            } catch (IOException e) {
                state = FileState.ERROR;
                throw e;
            }
            state = FileState.DONE;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        public boolean hasError() {
            return state == FileState.ERROR;
        }

        public boolean isLoading() {
            return state == FileState.READING;
        }

        public boolean isSaving() {
            return state == FileState.WRITING;
        }
    }
}
