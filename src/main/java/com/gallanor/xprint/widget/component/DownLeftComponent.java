package com.gallanor.xprint.widget.component;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.blog.www.guideview.Component;
import com.gallanor.xprint.R;

/**
 * 引导高亮控件的箭头下左
 */
public class DownLeftComponent implements Component {

    private String msg;

    public DownLeftComponent(String msg) {
        this.msg = msg;
    }

    @Override
    public View getView(LayoutInflater inflater) {
        // Inflated with no parent, so the root's own layout_* attributes are ignored. The layout
        // must contain guide_text, or the lookup below returns null and setText throws.
        LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.layout_guide_btn_down_left, null);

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
        return 20;
    }

    @Override
    public int getYOffset() {
        return -10;
    }
}
