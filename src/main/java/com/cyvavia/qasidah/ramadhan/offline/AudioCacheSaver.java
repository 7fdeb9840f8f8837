/*
 * Worker that saves a cache map already published in AudioCacheService under the request's file
 * name to the private file of that name.
 */
package com.cyvavia.qasidah.ramadhan.offline;

import android.content.Intent;
import android.util.Log;

import java.io.IOException;

/**
 * Writes the cache map published under FILENAME to the private file of that name, and answers
 * SAVED or ERROR.
 */
public class AudioCacheSaver extends CacheFileWorker {
    private static final String BROADCAST = "com.cyvavia.qasidah.ramadhan.offline.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver", true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        try {
            // A missing map is raised as an IOException so it ends on the same ERROR reply as a
            // failed write.
            if (map == null) {
                throw new IOException("No cache map named " + fileName);
            }
            map.write(this, fileName);
            reply(BROADCAST + "SAVED", intent);
        } catch (IOException e) {
            Log.w("AudioCacheSaver", "Unable to save " + fileName, e);
            reply(BROADCAST + "ERROR", intent);
        }
    }
}
