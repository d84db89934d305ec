package com.drasarex.sdk.listener;

import com.drasarex.sdk.data.Item;

/**
 * Called with the item of the widget that was touched, in place of the widget's own handling.
 */
public interface OnModelClickListener {
    void onModelClick(Item item);
}
