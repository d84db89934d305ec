package com.drasarex.sdk.listener;

/**
 * Called with the id of the widget that was touched.
 */
public interface OnModelClickedListener {
    void onModelClicked(int id);
}
