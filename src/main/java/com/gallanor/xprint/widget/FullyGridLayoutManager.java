package com.gallanor.xprint.widget;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;

/**
 * A grid that takes the full height of all its rows, for a RecyclerView with a wrap_content height
 * stacked in a scrolling column. GridLayoutManager measures every row itself under wrap_content
 * (auto-measure), so this adds no code.
 */
public class FullyGridLayoutManager extends GridLayoutManager {

    public FullyGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }
}
