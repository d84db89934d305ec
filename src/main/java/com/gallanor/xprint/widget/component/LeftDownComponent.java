/*
 * Builds a caption view with a left-down arrow for the guide overlay library. The anchor,
 * fit-position and offset getters return constants, so the caption's placement relative to the
 * highlighted control never varies between instances.
 */
package com.gallanor.xprint.widget.component;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.blog.www.guideview.Component;
import com.gallanor.xprint.R;

/**
 * 引导高亮控件的箭头左下
 */
public class LeftDownComponent implements Component {

    /**
     * Stored unchanged. A null or empty value simply gives a blank caption each time getView
     * inflates a new view.
     */
    private String msg;

    public LeftDownComponent(String msg) {
        this.msg = msg;
    }

    @Override
    public View getView(LayoutInflater inflater) {
        // No parent is passed, so the root's layout_* attributes are dropped. The guide_text view
        // must exist in this layout.
        LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.layout_guide_btn_left_down, null);

        TextView title = (TextView) ll.findViewById(R.id.guide_text);
        title.setText(msg);

        return ll;
    }

    @Override
    public int getAnchor() {
        return 2;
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
        return -10;
    }
}
