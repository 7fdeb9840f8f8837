package com.cyvavia.qasidah.ramadhan.offline;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: this build shows no ads. It loads nothing and leaves the ad frame
 * empty and hidden.
 */
public final class AdManager {
    private AdManager() {
    }

    /** Would load an ad into the frame; here the frame stays empty. */
    public static void loadAd(Activity activity, LinearLayout adFrame) {
        if (adFrame != null) {
            adFrame.removeAllViews();
            adFrame.setVisibility(android.view.View.GONE);
        }
    }

    /** Would refresh the ads shown; there are none. */
    public static void refresh() {
    }
}
