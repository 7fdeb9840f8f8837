/*
 * Drives a repeating main-thread callback: start queues the repeater half a second out, the
 * repeater runs the task and posts itself again, and stop removes it, so the task fires every
 * INTERVAL until stop.
 */
package com.cyvavia.qasidah.ramadhan.offline;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every half second on the main thread between start and stop; the screens use it to
 * blink the current time while paused.
 */
public class BlinkController {
    private static final long INTERVAL = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable repeater = new Runnable() {
        @Override
        public void run() {
            task.run();
            handler.postDelayed(this, INTERVAL);
        }
    };

    public BlinkController(Runnable task) {
        this.task = task;
    }

    public void start() {
        // Clears any pending repeater first, so calling start twice never runs two chains at once,
        // and the first run is always a full INTERVAL away.
        handler.removeCallbacks(repeater);
        handler.postDelayed(repeater, INTERVAL);
    }

    public void stop() {
        handler.removeCallbacks(repeater);
    }
}
