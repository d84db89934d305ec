package com.gallanor.xprint.widget.filter;

import android.graphics.Bitmap;

/**
 * One entry of the filter strip: the filter's name and its preview thumbnail.
 */
public class FilterImageItem {
    private String title;
    private Bitmap bitmap;

    public FilterImageItem(String title, Bitmap bitmap) {
        this.title = title;
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public String getTitle() {
        return title;
    }
}
