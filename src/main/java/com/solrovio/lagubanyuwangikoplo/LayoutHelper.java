package com.solrovio.lagubanyuwangikoplo;

import android.content.Context;

/**
 * Reads the grid settings that ColumnGridLayoutManager works from, out of the bool and dimen
 * resources.
 */
final class LayoutHelper {

    private LayoutHelper() {
    }

    static boolean isVerticalGrid(Context context) {
        return context.getResources().getBoolean(R.bool.vertical_grid);
    }

    /**
     * The width in pixels that the columns should fill together at the base span count.
     */
    static int getIntendedGridWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.intended_grid_width);
    }
}
