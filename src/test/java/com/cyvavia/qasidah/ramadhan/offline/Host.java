/*
 * Test harness that plays the system's part around the app's services. It keeps one instance per
 * service class and takes each intent started through the Application from Robolectric's queue. An
 * IntentService's work then runs on the calling thread, and everything else goes through
 * onStartCommand. run drains that queue together with the main looper, while runUntil repeats run
 * while work goes on elsewhere. The constructor resets static app state, fixes every track's
 * duration and answers bindService for AudioService with the instance tests read as audio.
 */
package com.cyvavia.qasidah.ramadhan.offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Does the host's part that Robolectric leaves out: it runs the app's services, delivers the
 * intents started for them and binds the audio service, and gives the media player the duration
 * of each track as a device's decoder would.
 */
final class Host {
    /**
     * Duration every media source reports. PlayerTest's "0:01" total and its endTrack depend on
     * it.
     */
    static final int TRACK_MILLIS = 1000;

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name, so every lookup for a class returns the same instance.
     */
    final Map<String, Service> services = new HashMap<String, Service>();
    final AudioService audio;
    /** The start id of the last intent delivered; it grows for the whole test, as on a device. */
    int startId;

    Host() {
        // Each test is a new process: the app's static state starts empty.
        clearStatic(LocalBroadcastManager.class, "mInstance");
        // Drops AudioCacheService's static caches, so cache maps from earlier tests are not seen.
        clearStatic(AudioCacheService.class, "caches");
        // Every source, whatever its path, lasts TRACK_MILLIS and prepares with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        audio = service(AudioService.class.getName());
        // Binding to AudioService yields this same instance's binder, so screens and tests share
        // one player.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audio.onBind(null));
    }

    private static void clearStatic(Class<?> type, String field) {
        try {
            Field f = type.getDeclaredField(field);
            f.setAccessible(true);
            // Sets a static field to null; a missing field fails setup with IllegalStateException.
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(String className) {
        Service service = services.get(className);
        if (service == null) {
            try {
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(className)).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(className, service);
        }
        return (T) service;
    }

    /** Delivers every intent started for a service, and runs the main looper, until all is quiet. */
    void run() {
        while (true) {
            // Idling the looper first lets posted work start further services before the queue is
            // read.
            ShadowLooper.idleMainLooper();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            Service service = service(intent.getComponent().getClassName());
            String action = intent.getAction();
            // IntentServices have their work run synchronously here. An intent whose action ends
            // in .CANCEL goes to onStartCommand instead, so the service receives it there rather
            // than as queued work.
            if (service instanceof IntentService && (action == null || !action.endsWith(".CANCEL"))) {
                handle(service, intent);
            } else {
                // startId is raised before the call, so the first intent delivered gets id 1.
                service.onStartCommand(intent, 0, ++startId);
            }
        }
    }

    /**
     * Gives a screen its own tracks the way the app would: Audio506170 finds them in its saved
     * playlist file, the others take the playlist the audio service already plays.
     */
    void usePlaylist(Class<? extends Activity> screen, AudioItem... items) throws java.io.IOException {
        // The playlist id is the screen's class name. Audio506170 reads its tracks from the saved
        // file, so the screen must be built after this call.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.playlistId = screen.getName();
        builder.items.addAll(java.util.Arrays.asList(items));
        Playlist playlist = builder.build();
        if (screen == Audio506170.class) {
            new Playlist.PlaylistFile(playlist).save(app, "Audio506170_playlist.json");
        } else {
            audio.setPlaylist(playlist);
        }
    }

    /** The item of a row's context menu with the given title, as a long press would create it. */
    static MenuItem contextItem(Activity activity, int row, int titleRes) {
        // getChildAt counts only attached rows, so row must be one the list has laid out.
        RecyclerView list = activity.findViewById(R.id.recycler);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list.getChildAt(row).createContextMenu(menu);
        String title = activity.getString(titleRes);
        for (int i = 0; i < menu.size(); i++) {
            // Matches by title text and returns null when no item has that title.
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /** Runs the services until the condition holds, for background work; fails after ten seconds. */
    void runUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // The timeout uses wall-clock time because background work runs on real threads; the loop
        // polls every 20 ms.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            run();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** Runs an IntentService's work for one intent, as its worker thread would. */
    static void handle(Service service, Intent intent) {
        try {
            // getDeclaredMethod looks only at the service's own class, so onHandleIntent must be
            // declared there, not inherited.
            Method method = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
            method.setAccessible(true);
            method.invoke(service, intent);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
