/*
 * Builds the explanatory caption for a guide overlay step. It inflates the title layout, fills in
 * the text, and picks a step illustration from titleNum. Fixed anchor, fit-position and offset
 * values tell the library where to place the caption relative to the highlighted control.
 */
package com.gallanor.xprint.widget.component;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.blog.www.guideview.Component;
import com.gallanor.xprint.R;

/**
 * 引导高亮控件的说明
 */
public class TitleComponent implements Component {

    private String msg;

    /**
     * Selects the step image. Only 1, 2 and 3 map to a picture.
     */
    private  int titleNum;

    public TitleComponent(String msg,int titleNum) {
        this.msg = msg;
        this.titleNum = titleNum;
    }

    @Override
    public View getView(LayoutInflater inflater) {
        LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.layout_guide_title, null);
        TextView title = (TextView) ll.findViewById(R.id.guide_text);
        title.setText(msg);

        // The layout must contain guide_image as an ImageView, or setImageResource below throws on
        // null.
        ImageView guideImage = (ImageView) ll.findViewById(R.id.guide_image);
        // For example, titleNum 2 shows the second step image. 0, 4 or a negative value hits
        // default, and the image keeps whatever the layout itself declares.
        switch (titleNum){
            case 1:
                guideImage.setImageResource(R.mipmap.xp_ar_photo_help_step_01);
                break;

            case 2:
                guideImage.setImageResource(R.mipmap.xp_ar_photo_help_step_02);
                break;

            case 3:
                guideImage.setImageResource(R.mipmap.xp_ar_photo_help_step_03);
                break;

            default:break;
        }

        return ll;
    }

    @Override
    public int getAnchor() {
        return 4;
    }

    @Override
    public int getFitPosition() {
        return 32;
    }

    @Override
    public int getXOffset() {
        return 0;
    }

    @Override
    public int getYOffset() {
        return 10;
    }
}
