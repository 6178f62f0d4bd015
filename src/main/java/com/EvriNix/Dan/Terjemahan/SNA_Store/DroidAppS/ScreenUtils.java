/*
 * Static helpers that read display facts from a Context's resources: a boolean resource that turns
 * adaptive grid columns on, and the display width in pixels. The class keeps no state.
 */
package com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS;

import android.content.Context;

public final class ScreenUtils {

    private ScreenUtils() {
    }

    /** Whether grids adapt their column count to the width they get (a bool setting). */
    public static boolean useAdaptiveColumns(Context context) {
        return context.getResources().getBoolean(R.bool.use_adaptive_columns);
    }

    /** The display's width in pixels. */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
