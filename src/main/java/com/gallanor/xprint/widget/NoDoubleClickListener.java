/*
 * Drops clicks that arrive within two seconds of the last accepted one and passes the rest to
 * onNoDoubleClick. Because it extends OnClicks, a click with a non-empty type is logged before
 * this filter runs, so dropped clicks are logged too.
 */
package com.gallanor.xprint.widget;

import android.content.Context;
import android.util.Log;
import android.view.View;

/**
 * 防止视图被重复点击
 */
public abstract class NoDoubleClickListener extends OnClicks {

    public static final int MIN_CLICK_DELAY_TIME = 2000;
    /**
     * Starting at 0 lets the first click through.
     */
    private long lastClickTime = 0;

    public NoDoubleClickListener(Context context, String type) {
        super(context, type);
    }

    @Override
    public void signClick(View v) {
        long currentTime = System.currentTimeMillis();
        // The test is strict and per instance: after a click accepted at 10000 ms, one at 12000 is
        // dropped and one at 12001 passes. Views that share this listener are throttled together.
        if (currentTime - lastClickTime > MIN_CLICK_DELAY_TIME) {
            Log.e("this is last", "jinlaile" + currentTime + "---" + lastClickTime);
            lastClickTime = currentTime;
            onNoDoubleClick(v);
        }
    }

    protected abstract void onNoDoubleClick(View v);
}
