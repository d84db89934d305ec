/*
 * A focusable popup that inflates a given layout, dims the host Activity window to 30% opacity
 * while showing, and restores full opacity on dismiss before passing the event on. The constructor
 * registers the popup as its own dismiss listener, and the overridden setOnDismissListener only
 * stores the caller's listener, so the restore always runs first.
 */
package com.gallanor.printer.widget;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

public class BottomPopupWindow extends PopupWindow implements PopupWindow.OnDismissListener {
    private Activity mContext;
    private OnDismissListener customedOnDismissListener;
    private int resLayout;

    public BottomPopupWindow(Activity mContext, int resLayout) {
        super(mContext);
        setFocusable(true);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.mContext = mContext;
        this.resLayout = resLayout;
        // Must go to super: the override below would only store this as the caller's listener and
        // never hook the dismiss event.
        super.setOnDismissListener(this);
    }

    @Override
    public void onDismiss() {
        // restore the background when the popup goes away
        setBackgroundAlpha(1f);
        if (customedOnDismissListener != null) {
            customedOnDismissListener.onDismiss();
        }
    }

    private void show() {
        View view = LayoutInflater.from(mContext).inflate(resLayout, null);
        setContentView(view);
        // The decor view is the anchor whose window token showAtLocation needs; CENTER with zero
        // offsets centres the popup in that window.
        view = mContext.getWindow().peekDecorView();
        // dim the background while the popup is shown
        setBackgroundAlpha(0.3f);
        showAtLocation(view, Gravity.CENTER, 0, 0);
    }

    private void setBackgroundAlpha(float alpha) {
        if (mContext instanceof Activity) {
            WindowManager.LayoutParams lp = mContext.getWindow().getAttributes();
            // Alpha applies to the whole window: 1 is opaque, 0.3 dims it.
            lp.alpha = alpha;
            mContext.getWindow().setAttributes(lp);
        }
    }

    @Override
    public void setOnDismissListener(OnDismissListener onDismissListener) {
        customedOnDismissListener = onDismissListener;
    }
}
