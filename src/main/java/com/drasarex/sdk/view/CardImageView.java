package com.drasarex.sdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The cover image of an AR card in the gallery list (ar_item_card).
 */
public class CardImageView extends ImageView {

    public CardImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
