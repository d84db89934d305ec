/*
 * A LinearSnapHelper stops each scroll with a card centred. Every scroll event then rescales all
 * visible children from their distance to the list's centre. A runnable posted at attach time
 * jumps to currentItemPos and applies the first scaling. setCurrentItemPos therefore takes effect
 * only if it is called before that runnable runs.
 */
package com.drasarex.sdk.adapter;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Makes the card list a carousel: a scroll settles with one card in the centre, and cards shrink
 * to SCALE as they move one card width away from it.
 */
public class CardScaleHelper {
    static final float SCALE = 0.9f;
    private int currentItemPos = 0;

    public CardScaleHelper() {
    }

    public void setCurrentItemPos(int pos) {
        currentItemPos = pos;
    }

    public void attachToRecyclerView(final RecyclerView recyclerView) {
        new LinearSnapHelper().attachToRecyclerView(recyclerView);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                scaleChildren(rv);
            }
        });
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
                // Skipped when the position is out of range, for example with an empty adapter;
                // the children are still scaled.
                if (lm instanceof LinearLayoutManager && currentItemPos < recyclerView.getAdapter().getItemCount()) {
                    ((LinearLayoutManager) lm).scrollToPositionWithOffset(currentItemPos, 0);
                }
                scaleChildren(recyclerView);
            }
        });
    }

    static void scaleChildren(RecyclerView rv) {
        float center = rv.getWidth() / 2f;
        for (int i = 0; i < rv.getChildCount(); i++) {
            View child = rv.getChildAt(i);
            // At least 1 so that an unmeasured child (width 0) does not divide by zero.
            float width = Math.max(1, child.getWidth());
            // Distance from the centre in card widths, capped at 1. For example, a 300 px card
            // whose centre is 150 px off gives 0.5, and scale = 1 - 0.1 * 0.5 = 0.95. A centred
            // card stays at 1, and one a full width away or more stays at 0.9.
            float offset = Math.min(1f, Math.abs(child.getLeft() + width / 2f - center) / width);
            float scale = 1f - (1f - SCALE) * offset;
            child.setScaleX(scale);
            child.setScaleY(scale);
        }
    }
}
