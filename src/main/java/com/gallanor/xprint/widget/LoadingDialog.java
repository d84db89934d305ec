/*
 * Shows a modal dialog with a spinning icon and an optional message. setMessage only stores the
 * text, and onCreate builds the views and copies it into the TextView, so the message must be set
 * before the dialog is first shown.
 */
package com.gallanor.xprint.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gallanor.xprint.R;

public class LoadingDialog extends Dialog{

    private String messageStr;
    private ImageView icon;
    private TextView message;

    public LoadingDialog(@NonNull Context context) {
        super(context, R.style.MyDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_load_dialog);
        // Together with setCancelable below, this stops both outside taps and the back key from
        // closing the dialog, so callers must dismiss it.
        setCanceledOnTouchOutside(false);
        initView();
        initData();
        setCancelable(false);
    }

    private void initData() {
        // Null means no message was set, which leaves the layout's own text in place.
        if (messageStr != null) {
            message.setText(messageStr);
        }
    }

    private void initView() {
        icon =  (ImageView)findViewById(R.id.dialog_icon);
        message = (TextView)findViewById(R.id.dialog_message);
        LinearLayout linearLayout = (LinearLayout)findViewById(R.id.dialog_load_layout);
        // The width is fixed at 480 pixels and the height follows the content.
        linearLayout.setLayoutParams(new RelativeLayout.LayoutParams(480,RelativeLayout.LayoutParams.WRAP_CONTENT));
        linearLayout.setBackgroundResource(R.drawable.bg_toast);
        // Pivoting at half the icon's own size spins it in place, with one turn every 2000 ms,
        // repeated forever.
        RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF , 0.5f);
        LinearInterpolator lin = new LinearInterpolator();
        rotate.setInterpolator(lin);
        rotate.setDuration(2000);//设置动画持续周期
        rotate.setRepeatCount(Animation.INFINITE);//设置重复次数
        rotate.setFillAfter(true);//动画执行完后是否停留在执行完的状态
        rotate.setStartOffset(10);//执行前的等待时间
        icon.setAnimation(rotate);
    }

    public void setMessage(String messageStr){
        this.messageStr = messageStr;
    }
}
