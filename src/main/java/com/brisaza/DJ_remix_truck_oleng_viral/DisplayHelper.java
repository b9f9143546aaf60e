/*
 * Static reads of two track-list layout resources, a flag and a pixel width, whose values can
 * differ by resource qualifier.
 */
package com.brisaza.DJ_remix_truck_oleng_viral;

import android.content.Context;

/**
 * Display settings of the track list, from resources.
 */
final class DisplayHelper {

    private DisplayHelper() {
    }

    /**
     * @return true if the column count follows the list's width
     */
    static boolean useAutoColumns(Context context) {
        return context.getResources().getBoolean(R.bool.auto_columns);
    }

    /**
     * @return the width, in pixels, that the starting column count should fill
     */
    static int getBaseWidth(Context context) {
        // getDimensionPixelSize rounds the dimension to whole pixels, and a non-zero size comes
        // out as at least one pixel.
        return context.getResources().getDimensionPixelSize(R.dimen.base_width);
    }
}
