/*
 * Reads two values from resources, so resource qualifiers can make them differ by screen
 * configuration.
 */
package com.quatelin.offline;

import android.content.Context;

/**
 * The grid settings that ColumnGridLayoutManager reads, from the app's resources.
 */
public class DisplayUtils {

    public static boolean shouldAdaptColumns(Context context) {
        return context.getResources().getBoolean(R.bool.adapt_grid_columns);
    }

    /**
     * The width in pixels that the grid's columns are fitted to.
     */
    public static int getTargetGridWidth(Context context) {
        // getDimensionPixelSize converts the dimension for the display density and rounds it to a
        // whole pixel.
        return context.getResources().getDimensionPixelSize(R.dimen.target_grid_width);
    }
}
