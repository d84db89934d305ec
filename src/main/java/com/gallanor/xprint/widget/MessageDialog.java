/*
 * A two-button dialog whose title, message and button labels are stored by setters and copied into
 * the views of message_dialog_layout in onCreate; a null value leaves the layout's own text. Each
 * button calls its listener if one is set and does not dismiss the dialog itself, so the listener
 * has to. Because onCreate runs on first show, text set after that is stored but not shown, while
 * listeners are read at click time. Outside taps do not close it.
 */
package com.gallanor.xprint.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.gallanor.xprint.R;

/**
 * 双按钮对话框：SingleDialog 加一个取消按钮
 *
 */

public class MessageDialog extends Dialog {

    /**
     * Null until initView runs in onCreate.
     */
    private TextView positive, negative, title, message;

    private onPositiveOnclickListener positiveOnclickListener;
    private onNegativeOnclickListener negativeOnclickListener;
    /**
     * Null means the layout's default text is kept.
     */
    private String positiveStr, negativeStr, titleStr, messageStr;

    public MessageDialog(@NonNull Context context) {
        // R.style.MyDialog sets the dialog's theme.
        super(context, R.style.MyDialog);
    }

    /**
     * A null label keeps the layout's default.
     */
    public void setPositiveOnclickListener(String s, onPositiveOnclickListener listener) {
        if (s != null) {
            positiveStr = s;
        }
        this.positiveOnclickListener = listener;
    }

    public void setNegativeOnclickListener(String s, onNegativeOnclickListener listener) {
        // Same rule as the positive button: a null label keeps the stored or default text.
        if (s != null) {
            negativeStr = s;
        }
        this.negativeOnclickListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 设置Dialog的布局
        setContentView(R.layout.message_dialog_layout);
        // Outside taps do not close the dialog; only the two buttons act.
        setCanceledOnTouchOutside(false);
        // Views are found first because initData and initEvent both use them.
        initView();
        initData();
        initEvent();
    }

    private void initEvent() {
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field is read at click time, so a listener set after the dialog is shown is
                // still used.
                if (positiveOnclickListener != null) {
                    positiveOnclickListener.onPositiveClick();
                }
            }
        });
        negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (negativeOnclickListener != null) {
                    negativeOnclickListener.onNegativeClick();
                }
            }
        });
    }

    private void initData() {
        // Each text is set only if its setter gave a non-null value before onCreate.
        if (titleStr != null) {
            title.setText(titleStr);
        }
        if (messageStr != null) {
            message.setText(messageStr);
        }
        if (positiveStr != null) {
            positive.setText(positiveStr);
        }
        if (negativeStr != null) {
            negative.setText(negativeStr);
        }
    }

    private void initView() {
        // Each id must name a TextView in message_dialog_layout.
        positive = findViewById(R.id.dialog_positive);
        negative = findViewById(R.id.dialog_negative);
        title = findViewById(R.id.dialog_title);
        message = findViewById(R.id.dialog_message);
    }

    /**
     * Stores the text until onCreate, like SingleDialog.setTitle.
     */
    public void setTitle(String titleStr) {
        // A String argument resolves to this overload rather than Dialog.setTitle(CharSequence),
        // so it only stores the text.
        this.titleStr = titleStr;
    }

    public void setMessage(String messageStr) {
        // Shown only if called before the dialog is first shown.
        this.messageStr = messageStr;
    }

    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        // Back does not cancel the dialog: the user has to pick one of the buttons.
        return false;
    }

    /**
     * Called with no arguments when the positive button is clicked.
     */
    public interface onPositiveOnclickListener {
        void onPositiveClick();
    }

    public interface onNegativeOnclickListener {
        void onNegativeClick();
    }
}
