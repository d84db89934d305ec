package com.drasarex.sdk.adapter;

import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

/**
 * Sizes the cards so that each is narrower than the list by two PEEK_DP strips, where the
 * neighbouring cards show, and pads the first and last card so they can sit in the centre.
 */
public class CardAdapterHelper {
    static final int PEEK_DP = 40;
    static final int MARGIN_DP = 8;

    /**
     * Before the list is laid out (width 0) the card keeps its own width.
     */
    public void onCreateViewHolder(ViewGroup parent, View itemView) {
        if (parent.getWidth() == 0) return;
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) itemView.getLayoutParams();
        lp.width = parent.getWidth() - 2 * dp(parent, PEEK_DP + MARGIN_DP);
        itemView.setLayoutParams(lp);
    }

    public void onBindViewHolder(View itemView, int position, int itemCount) {
        int edge = dp(itemView, PEEK_DP + MARGIN_DP);
        int margin = dp(itemView, MARGIN_DP);
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) itemView.getLayoutParams();
        lp.leftMargin = position == 0 ? edge : margin;
        lp.rightMargin = position == itemCount - 1 ? edge : margin;
        itemView.setLayoutParams(lp);
    }

    static int dp(View view, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                view.getResources().getDisplayMetrics());
    }
}
