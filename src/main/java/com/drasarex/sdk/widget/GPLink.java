/*
 * A text widget whose paint adds an underline and whose touch handler opens the item's content as
 * a URI.
 */
package com.drasarex.sdk.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;

import com.drasarex.sdk.data.Item;

/**
 * The link (the item's content) shown as underlined text; touching it opens the link.
 */
public class GPLink extends GPText {

    public GPLink(Item item, Context context) {
        super(item, context);
    }

    @Override
    protected Paint paint() {
        Paint paint = super.paint();
        paint.setUnderlineText(true);
        return paint;
    }

    @Override
    public void onModelClicked(int id) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(arItem.getContent()));
        // FLAG_ACTIVITY_NEW_TASK lets startActivity work when context is not an Activity, such as
        // an application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
