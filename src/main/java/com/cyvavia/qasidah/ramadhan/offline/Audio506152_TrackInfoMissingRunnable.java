/*
 * Runnable for Audio506152 that removes dialog 3 and shows the unable_to_get_track_info message as
 * a long toast; no track-info field changes.
 */
package com.cyvavia.qasidah.ramadhan.offline;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports with a long toast that track info could not be fetched.
 */
final class Audio506152_TrackInfoMissingRunnable implements Runnable {
    final Audio506152 activity;

    Audio506152_TrackInfoMissingRunnable(Audio506152 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
