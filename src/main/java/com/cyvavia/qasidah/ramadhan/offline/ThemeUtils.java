/*
 * Static helpers that resolve theme attributes to style resources and colours, returning 0 when
 * the theme leaves an attribute unset. Toolbars and text use them, with getSecondaryColor falling
 * back to a faded primary colour.
 */
package com.cyvavia.qasidah.ramadhan.offline;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from the current theme. Every lookup gives 0 when the theme leaves the
 * attribute unset.
 */
public final class ThemeUtils {
    /**
     * Private constructor, since the class holds only static methods.
     */
    private ThemeUtils() {
    }

    /** The style resource that a theme attribute such as R.attr.toolbar_theme names, or 0. */
    public static int getToolbarTheme(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows attribute references, so resourceId names the final style rather
        // than another attribute.
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId;
    }

    /** A context themed with the given style. */
    public static Context resolveTheme(Context context, int styleRes) {
        return new ContextThemeWrapper(context, styleRes);
    }

    /**
     * The theme's primary text colour, or 0 when the theme does not set it.
     */
    public static int getPrimaryColor(Context context) {
        return getAttrColor(context, android.R.attr.textColorPrimary);
    }

    /** The secondary text colour, or the primary one at half its alpha when the theme has none. */
    public static int getSecondaryColor(Context context, int primaryColor) {
        int color = getAttrColor(context, android.R.attr.textColorSecondary);
        if (color == 0) {
            // Keeps the RGB bits and halves the alpha byte: opaque 0xFF202020 becomes 0x7F202020,
            // since 255 / 2 is 127. The unsigned shift stops the top byte from sign-extending.
            color = (primaryColor & 0x00ffffff) | (((primaryColor >>> 24) / 2) << 24);
        }
        return color;
    }

    /** The colour an attribute resolves to, either directly or through a colour state list. */
    public static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        // A colour given through a resource, such as a selector, has a resourceId and gives its
        // default colour. Otherwise data holds the literal colour, and a literal transparent
        // colour is indistinguishable from an unset one.
        if (value.resourceId != 0) {
            ColorStateList list = ContextCompat.getColorStateList(context, value.resourceId);
            return list != null ? list.getDefaultColor() : 0;
        }
        return value.data;
    }
}
