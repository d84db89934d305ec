package com.gallanor.xprint.widget;

import android.content.Context;
import android.widget.Toast;

/**
 * The toast that XToast and the preview screens fill with their own layout: a Toast made from
 * the given context, shown with setView, setDuration and show.
 */
public class ToastCompat extends Toast {

    public ToastCompat(Context context) {
        super(context);
    }
}
