/*
 * Builds a caption view with an up-left arrow for the guide overlay library. Fixed anchor and
 * fit-position values, plus a 10/10 offset, place it next to the highlighted control.
 */
package com.gallanor.xprint.widget.component;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.blog.www.guideview.Component;
import com.gallanor.xprint.R;

/**
 * 引导高亮控件的箭头上左
 */
public class UpLeftComponent implements Component {

    private String msg;

    public UpLeftComponent(String msg) {
        this.msg = msg;
    }

    @Override
    public View getView(LayoutInflater inflater) {
        // No parent is given, so root layout_* attributes are ignored. guide_text must be present,
        // or setText below fails.
        LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.layout_guide_btn_up_left, null);

        TextView title = (TextView) ll.findViewById(R.id.guide_text);
        title.setText(msg);

        return ll;
    }

    @Override
    public int getAnchor() {
        return 4;
    }

    @Override
    public int getFitPosition() {
        return 16;
    }

    @Override
    public int getXOffset() {
        return 10;
    }

    @Override
    public int getYOffset() {
        return 10;
    }
}
