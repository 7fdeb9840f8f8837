/*
 * Static helpers that read the app's label and theme accent colour from a context; the class
 * cannot be instantiated.
 */
package com.cyvavia.qasidah.ramadhan.offline;

import android.content.Context;

/**
 * The app's name and accent colour, as the screens show them.
 */
public final class AppInfo {
    private AppInfo() {
    }

    /** The theme's accent colour, or 0 when the theme sets none. */
    public static int getAccentColor(Context context) {
        return ThemeUtils.getAttrColor(context, R.attr.colorAccent);
    }

    /** The app's label, used where there is no track to name. */
    public static String getAppName(Context context, int accentColor) {
        // The label is read from the application's manifest entry through the package manager.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
