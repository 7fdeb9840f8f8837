/*
 * Reads the chosen player type from the package's "_preferences" file, the name Android uses for
 * default shared preferences.
 */
package com.cyvavia.qasidah.ramadhan.offline;

import android.content.Context;

/**
 * The player preferences kept in the app's default preference file.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name());
        // A stored name that matches no constant makes valueOf throw IllegalArgumentException; an
        // unset value gives STREAM.
        return PlayerType.valueOf(name);
    }
}
