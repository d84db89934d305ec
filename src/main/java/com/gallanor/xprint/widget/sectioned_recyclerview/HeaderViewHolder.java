/*
 * Holds a section-header row for a RecyclerView, looking up its title TextView once when
 * constructed so that render can set text repeatedly.
 */
package com.gallanor.xprint.widget.sectioned_recyclerview;

import android.support.annotation.IdRes;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

public class HeaderViewHolder extends RecyclerView.ViewHolder{
    protected TextView titleText = null;

    public HeaderViewHolder(View itemView, @IdRes int titleTextId) {
        super(itemView);
        // If titleTextId is absent from itemView, this stays null and render throws.
        titleText = (TextView) itemView.findViewById(titleTextId);
    }

    public void render(String title) {
        titleText.setText(title);
    }
}
