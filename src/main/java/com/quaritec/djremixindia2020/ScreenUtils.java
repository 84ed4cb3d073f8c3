/*
 * Reads two screen facts from resources: a boolean that says whether column counts are computed,
 * and the display width in pixels.
 */
package com.quaritec.djremixindia2020;

import android.content.Context;

/**
 * Screen measures for ColumnGridLayoutManager.
 */
final class ScreenUtils {
    private ScreenUtils() {
    }

    static boolean useDynamicColumns(Context context) {
        return context.getResources().getBoolean(R.bool.use_dynamic_columns);
    }

    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
