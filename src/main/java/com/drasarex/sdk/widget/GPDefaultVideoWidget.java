package com.drasarex.sdk.widget;

import android.content.Context;

import com.drasarex.sdk.data.Item;

/**
 * The default video of a target (resource type 3), shown over the target at its size; whether it
 * loops is set on the item by WidgetFactory.
 */
public class GPDefaultVideoWidget extends GPVideo {

    public GPDefaultVideoWidget(Item item, Context context) {
        super(item, context);
    }
}
