/*
 * Keeps one CacheItem per key and changes it through setters that create the entry on first use
 * and then report the entry's status to statusListener. Readers hand out copies (getItem), so
 * callers do not hold the live entry. read and write store the whole map in a private file as one
 * JSON object with status, saved, fileName and progress per key. getLocalPath and createLocalPath
 * place untracked files under the audio folder of the app's cache directory.
 */
package com.cyvavia.qasidah.ramadhan.offline;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The audio cache's entries by key (a track's uri), kept in a cache file of the app's private
 * files. It is used from several threads.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleteResult(String key, String path, boolean deleted);
    }

    /** Stands for "no map"; it is never used as a live map. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Read once into a local in changed, so clearing it from another thread between the check and
     * the call cannot lead to a call on null.
     */
    public volatile StatusListener statusListener;
    public volatile DeleteListener deleteListener;
    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /** Takes in the other map's entries; on a conflict the other map's entry wins. */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        synchronized (other) {
            // The other map is copied under its own lock, which is released before this map's lock
            // is taken, so two maps merging into each other cannot deadlock.
            copy = new HashMap<String, CacheItem>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
                items.put(entry.getKey(), new CacheItem(entry.getValue()));
            }
        }
    }

    /**
     * An unseen key gets a new empty CacheItem stored for it, so every setter also starts tracking
     * the key and isTracked turns true.
     */
    private synchronized CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Only the status is reported, even when the setter changed the progress, saved flag or path.
     */
    private void changed(String key, CacheItem item) {
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, item.status);
        }
    }

    public void setProgress(String key, int progress) {
        CacheItem item = entry(key);
        item.progress = progress;
        changed(key, item);
    }

    public void setCached(String key, boolean cached) {
        CacheItem item = entry(key);
        item.saved = cached;
        changed(key, item);
    }

    public void setStatus(String key, CacheItem.Status status) {
        CacheItem item = entry(key);
        item.status = status;
        changed(key, item);
    }

    public void setLocalPath(String key, String path) {
        CacheItem item = entry(key);
        item.fileName = path;
        changed(key, item);
    }

    public synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    public synchronized boolean isTracked(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.saved;
    }

    /** A copy of the entry, or an empty one for an untracked key. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? new CacheItem(item) : CacheItem.empty();
    }

    /**
     * The path of a tracked key's file; any other name is taken as a path, relative to the cache
     * directory unless absolute. "" for nothing.
     */
    public synchronized String getLocalPath(String key) {
        CacheItem item = items.get(key);
        if (item != null) {
            return item.fileName;
        }
        if (key == null || key.length() == 0) {
            return "";
        }
        // For example, with a cache directory /c, the untracked key a.mp3 gives /c/audio/a.mp3,
        // while /m/a.mp3 is returned unchanged.
        return key.startsWith("/") ? key : getDirectory() + "/" + key;
    }

    /** A new path in the cache directory for a uri, ending with the uri's last segment. */
    public String createLocalPath(String key) {
        // Keeps the text after the last slash and turns every character other than letters,
        // digits, dot, underscore and hyphen into an underscore; a key ending in /My Song.mp3
        // gives My_Song.mp3.
        String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // The hex hash of the whole key goes in front, so equal names from different keys differ
        // when their hashes do; a hash of 255 gives ff_My_Song.mp3, and a negative hash prints as
        // eight hex digits.
        return getDirectory() + "/" + Integer.toHexString(key.hashCode()) + "_" + name;
    }

    public String getDirectory() {
        // Depends on AudioApplication having stored its context; this only builds the path and
        // does not create the folder.
        return new File(AudioApplication.getContext().getCacheDir(), "audio").getPath();
    }

    /** Reads a cache file of the app's private files; a missing file throws FileNotFoundException. */
    static AudioCacheMap read(Context context, String fileName) throws IOException {
        try {
            JSONObject json = new JSONObject(PrivateFiles.read(context, fileName));
            AudioCacheMap map = new AudioCacheMap(null);
            // Each top-level key is a cache key whose object must hold all four fields; one
            // missing or mistyped field fails the whole read as an IOException.
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject value = json.getJSONObject(key);
                CacheItem item = new CacheItem();
                // An unknown status name makes valueOf throw IllegalArgumentException, which the
                // catch below also turns into an IOException.
                item.status = CacheItem.Status.valueOf(value.getString("status"));
                item.saved = value.getBoolean("saved");
                item.fileName = value.getString("fileName");
                item.progress = value.getInt("progress");
                map.items.put(key, item);
            }
            return map;
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Invalid cache file " + fileName, e);
        }
    }

    /** Writes the entries to a cache file of the app's private files, replacing it whole. */
    synchronized void write(Context context, String fileName) throws IOException {
        // Runs under the map's lock, so entries cannot change while they are turned into JSON.
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                json.put(entry.getKey(), new JSONObject().put("status", item.status.name()).put("saved", item.saved)
                        .put("fileName", item.fileName).put("progress", item.progress));
            }
        } catch (JSONException e) {
            throw new IOException("Unable to write the cache file " + fileName, e);
        }
        PrivateFiles.replace(context, fileName, json.toString());
    }
}
