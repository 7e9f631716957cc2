/*
 * Static screen queries read from the context's resources; the class keeps no state of its own.
 */
package com.calsavo.mohdevesp;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

public final class DisplayUtils {
    private DisplayUtils() {
    }

    /**
     * True when the configuration's screen size is large or extra large.
     */
    public static boolean isLargeScreen(Context context) {
        // The mask keeps only the size bits of screenLayout. The size constants rise from small to
        // extra large, so >= LARGE covers both large and extra large.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * The screen's width in pixels as held upright, that is its shorter side.
     */
    public static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Taking the minimum gives the same result in portrait and landscape, for example 1080 for
        // a 1080 by 1920 display either way.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
