package com.brarovio.alluarjun.songs;

import android.content.Context;

final class DisplayUtils {
    private DisplayUtils() {
    }

    /** A screen whose smallest width is 600dp or more. */
    static boolean isWideScreen(Context context) {
        // smallestScreenWidthDp does not change with rotation, so the answer is the same in both
        // orientations.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /** The screen width in pixels. */
    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
