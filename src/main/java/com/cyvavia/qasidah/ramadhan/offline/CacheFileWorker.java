/*
 * Gives the cache services a shared start-up and reply path. onStartCommand may promote the
 * service to the foreground, then hands the intent to IntentService, which queues it for
 * onHandleIntent on one worker thread. Subclasses answer each request through reply.
 */
package com.cyvavia.qasidah.ramadhan.offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Base of the services that read and write the audio cache files one request at a time. Each
 * reply is a local broadcast that carries the request's extras back.
 */
abstract class CacheFileWorker extends IntentService {
    static final String EXTRA_FILENAME = "com.cyvavia.qasidah.ramadhan.offline.extra.FILENAME";

    private final boolean foreground;

    CacheFileWorker(String name, boolean foreground) {
        super(name);
        this.foreground = foreground;
    }

    /** A service started with startForegroundService shows its notification at once. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (foreground) {
            // Runs before super.onStartCommand, so the notification is up before the request is
            // queued for the worker thread.
            startForeground(R.id.audio_cache_notification,
                    new NotificationCompat.Builder(this, "audio_cache")
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setContentTitle(getString(R.string.audio_manager_notification_channel))
                            .build());
        }
        return super.onStartCommand(intent, flags, startId);
    }

    void reply(String action, Intent request) {
        Intent intent = new Intent(action).addCategory(Intent.CATEGORY_DEFAULT);
        // Copies the request's extras, such as EXTRA_FILENAME, so a receiver can tell which
        // request the reply answers; a request without extras gives a reply with only the action
        // and category.
        if (request.getExtras() != null) {
            intent.putExtras(request.getExtras());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
