/*
 * Builds a caption view with a down-right arrow for the guide overlay library, and returns fixed
 * placement constants. The negative x offset moves the caption toward smaller x, away from the
 * position the library computes for it.
 */
package com.gallanor.xprint.widget.component;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.blog.www.guideview.Component;
import com.gallanor.xprint.R;

/**
 * 引导高亮控件的箭头下右
 */
public class MutiComponent implements Component {

    /**
     * Caption text. It is applied afresh each time getView inflates a new view.
     */
    private String msg;

    public MutiComponent(String msg) {
        this.msg = msg;
    }

    @Override
    public View getView(LayoutInflater inflater) {
        // Inflated without a parent, so root layout_* attributes are ignored. The layout must
        // include guide_text.
        LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.layout_guide_btn_down_right, null);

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
        return 48;
    }

    @Override
    public int getXOffset() {
        return -30;
    }

    @Override
    public int getYOffset() {
        return -10;
    }
}
