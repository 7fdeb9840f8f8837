/*
 * Holds, under a wrapper that cannot be instantiated, the styleable attribute array that
 * AspectRatioImageView reads by index.
 */
package com.cyvavia.qasidah.ramadhan.offline;

/**
 * Styleable attribute arrays that views read by index.
 */
public final class AppResources {
    private AppResources() {
    }

    public static final class AppStyleables {
        private AppStyleables() {
        }

        /** 0 match flags, 1 height ratio, 2 ratio view id, 3 width ratio, in ascending id order. */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
