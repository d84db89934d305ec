/*
 * Contract for a view that follows a ViewPager: it is itself a page-change listener, is attached
 * with setViewPager (optionally at a starting page), and can forward changes to another listener.
 */
package com.gallanor.xprint.widget;

import android.support.v4.view.ViewPager;

public interface PageIndicator extends ViewPager.OnPageChangeListener {

    void setCurrentItem(int item);
    void notifyDataSetChanged();

    void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);
    void setViewPager(ViewPager view);
    void setViewPager(ViewPager view, int initialPosition);
}
