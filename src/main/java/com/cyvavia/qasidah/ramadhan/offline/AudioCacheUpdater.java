/*
 * Worker that records one finished download. It takes the map published in AudioCacheService for
 * the file when there is one, otherwise reads it from disk, or starts empty when the file does not
 * exist yet. It then sets the key's path, cached flag and DOWNLOADED status and writes the whole
 * map back.
 */
package com.cyvavia.qasidah.ramadhan.offline;

import android.content.Intent;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a download as cached in a cache file that is not the service's current one (action
 * SET_DOWNLOADED with AUDIO_CACHE_FILENAME, KEY and PATH), saves that file, and answers SAVED or
 * ERROR with the request's extras.
 */
public class AudioCacheUpdater extends CacheFileWorker {
    private static final String PREFIX = "com.cyvavia.qasidah.ramadhan.offline.";
    private static final String BROADCAST = PREFIX + "AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater", true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped without a reply.
        if (!(PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED").equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(PREFIX + "extra.KEY");
        try {
            AudioCacheMap map = AudioCacheService.getCache(fileName);
            if (map == null) {
                try {
                    map = AudioCacheMap.read(this, fileName);
                } catch (FileNotFoundException e) {
                    // A first download for this file starts a new map, which the write below
                    // creates on disk.
                    map = new AudioCacheMap(null);
                }
            }
            map.setLocalPath(key, intent.getStringExtra(PREFIX + "extra.PATH"));
            map.setCached(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            // Any read failure other than a missing file, such as a malformed file, or any write
            // failure ends on the ERROR reply.
            map.write(this, fileName);
            reply(BROADCAST + "SAVED", intent);
        } catch (IOException e) {
            Log.w("AudioCacheUpdater", "Unable to update " + fileName, e);
            reply(BROADCAST + "ERROR", intent);
        }
    }
}
