/*
 * Reads the screen's size class and pixel width from a Context's resources.
 */
package com.jallefen;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen facts for ColumnGridLayoutManager.
 */
final class ScreenUtils {
    /**
     * Masking keeps only the size bits; large and xlarge both count, since xlarge has the higher
     * value.
     */
    static boolean isLargeScreen(Context context) {
        int size = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** The display's width in pixels. */
    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
