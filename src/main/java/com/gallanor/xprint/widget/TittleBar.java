/*
 * A RelativeLayout with no behaviour of its own; its back button and title come from layout XML,
 * and screens find them by id.
 */
package com.gallanor.xprint.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * 标题栏容器：返回按钮和标题由布局放在里面，界面用 findViewById 取。
 */
public class TittleBar extends RelativeLayout {

    public TittleBar(Context context) {
        super(context);
    }

    public TittleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
