/*
 * Worker that answers a load request for a named cache file. On success the map is read and
 * published through AudioCacheService.putCache before the reply goes out.
 */
package com.cyvavia.qasidah.ramadhan.offline;

import android.content.Intent;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the private cache file FILENAME, publishes its map under that name, and answers LOADED,
 * FILE_NOT_FOUND or ERROR; MERGE_AND_DELETE is carried back.
 */
public class AudioCacheLoader extends CacheFileWorker {
    private static final String BROADCAST = "com.cyvavia.qasidah.ramadhan.offline.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader", false);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        try {
            // Published before the LOADED reply, so a receiver can fetch the map by name as soon
            // as it hears the reply.
            AudioCacheService.putCache(fileName, AudioCacheMap.read(this, fileName));
            reply(BROADCAST + "LOADED", intent);
        } catch (FileNotFoundException e) {
            reply(BROADCAST + "FILE_NOT_FOUND", intent);
        } catch (IOException e) {
            Log.w("AudioCacheLoader", "Unable to load " + fileName, e);
            reply(BROADCAST + "ERROR", intent);
        }
    }
}
