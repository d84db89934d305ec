/*
 * Shows a styled toast through ToastCompat. The caller picks a style constant, and makeText
 * inflates the matching layout, fixes its wrapper width, sets the message, then applies the
 * duration and shows the toast. The three-argument overload uses the DEFAULT style. Each call
 * builds its own ToastCompat, so no state carries over between calls.
 */
package com.gallanor.xprint.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gallanor.xprint.R;

public class XToast {
    /**
     * Style codes chosen by the type argument of makeText. Only DEFAULT, SUCCESS and WARNING have
     * a case in the switch below.
     */
    public static final int DEFAULT = 0;
    public static final int SUCCESS = 1;
    public static final int WARNING = 2;
    public static final int CONFUSING = 6;

    /**
     * Duration codes that are passed unchanged to ToastCompat.setDuration.
     */
    public static final int LENGTH_SHORT = 0;
    public static final int LENGTH_LONG = 1;

    public static void makeText(Context context, String msg, int duration){
        makeText(context, msg, duration, DEFAULT);
    }

    public static void makeText(Context context, String msg, int duration, int type) {
        ToastCompat toast = new ToastCompat(context);
        // A type with no case here, such as CONFUSING, skips the switch entirely, so show runs
        // without a view set by this method.
        switch (type) {
            case DEFAULT: {
                View basicToast = LayoutInflater.from(context).inflate(R.layout.toast_default_layout, null, false);
                LinearLayout wrapper = basicToast.findViewById(R.id.toast_default_layout);
                // The wrapper gets a fixed width of 480 pixels and a height that fits the message
                // text. The SUCCESS and WARNING cases apply the same sizing.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(480, RelativeLayout.LayoutParams.WRAP_CONTENT);
                wrapper.setLayoutParams(params);
                // All three styles share the bg_toast background and differ only in the layout
                // they inflate.
                basicToast.setBackgroundResource(R.drawable.bg_toast);
                TextView toast_message = basicToast.findViewById(R.id.toast_message);
                toast_message.setText(msg);
                toast.setView(basicToast);
            }
            break;
            case SUCCESS: {
                View basicToast = LayoutInflater.from(context).inflate(R.layout.toast_success_layout, null, false);
                LinearLayout wrapper = basicToast.findViewById(R.id.toast_success_layout);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(480, RelativeLayout.LayoutParams.WRAP_CONTENT);
                wrapper.setLayoutParams(params);
                basicToast.setBackgroundResource(R.drawable.bg_toast);
                TextView toast_message = basicToast.findViewById(R.id.toast_message);
                toast_message.setText(msg);
                toast.setView(basicToast);
            }
            break;
            case WARNING: {
                View basicToast = LayoutInflater.from(context).inflate(R.layout.toast_waring_layout, null, false);
                LinearLayout wrapper = basicToast.findViewById(R.id.toast_waring_layout);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(480, RelativeLayout.LayoutParams.WRAP_CONTENT);
                wrapper.setLayoutParams(params);
                basicToast.setBackgroundResource(R.drawable.bg_toast);
                TextView toast_message = basicToast.findViewById(R.id.toast_message);
                toast_message.setText(msg);
                toast.setView(basicToast);
            }
            break;
        }

        // Duration and show run after the switch, so they apply to every style, including a type
        // that set no view.
        toast.setDuration(duration);
        toast.show();
    }
}
