/*
 * Stores the application context in a static field during onCreate, which runs before any activity
 * or service of the process is created, so getContext returns it from then on.
 */
package com.cyvavia.qasidah.ramadhan.offline;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for the helpers that are called without one: the network
 * status, the cache directory and the playlist expander.
 */
public class AudioApplication extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    static Context getContext() {
        return context;
    }
}
