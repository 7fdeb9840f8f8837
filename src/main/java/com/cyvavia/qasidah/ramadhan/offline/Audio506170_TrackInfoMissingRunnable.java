/*
 * Runnable for Audio506170 that uses the activity as the toast's context and changes no track-info
 * field.
 */
package com.cyvavia.qasidah.ramadhan.offline;

import android.widget.Toast;

/**
 * Runnable that removes the loading dialog and reports that the track info
 * could not be retrieved.
 */
final class Audio506170_TrackInfoMissingRunnable implements Runnable {
    /**Enclosing Audio instance.*/
    final Audio506170 audio;

    /**
     * Runnable main constructor.
     * @param audio A valid Audio506170 instance.
     */
    Audio506170_TrackInfoMissingRunnable(Audio506170 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // The loading dialog is removed, and a long toast is shown instead of the track info
        // dialog.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
