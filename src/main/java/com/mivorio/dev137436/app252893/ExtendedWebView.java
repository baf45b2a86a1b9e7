/*
 * Adds a horizontal scroll check to the nested-scroll web view by comparing the current horizontal
 * offset with the scrollable range for the requested direction.
 */
package com.mivorio.dev137436.app252893;

import android.content.Context;
import android.util.AttributeSet;

public class ExtendedWebView extends NestedScrollWebView {
    public ExtendedWebView(Context context) {
        super(context);
    }

    public ExtendedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Whether the content can still scroll horizontally in the given direction (negative means left)
    public final boolean canScrollContentHorizontally(int direction) {
        boolean ret = false;

        final int offset = computeHorizontalScrollOffset();
        int range = computeHorizontalScrollRange() - computeHorizontalScrollExtent();
        // A zero range means the content fits the view, so both directions report false.
        if (range != 0) {
            if (direction < 0)
                ret = offset > 0;
            else {
                // The last pixel counts as the right end. Range 500 minus extent 300 gives 200,
                // lowered to 199, so offset 198 reports true and 199 reports false.
                range--;
                ret = offset < range;
            }
        }
        return ret;
    }
}
