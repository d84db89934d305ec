/*
 * A single-button modal dialog whose title, message and button label are stored by setters and
 * copied into the inflated layout by onCreate. onCreate runs only when the dialog is first
 * created, so setters called after that leave the views unchanged. Clicking the button only calls
 * the registered listener; this class never dismisses the dialog itself. Dismissal clears the
 * listener, and key-down events return false without calling the superclass.
 */
package com.gallanor.xprint.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.gallanor.xprint.R;

/**
 * 单对话框
 *
 */

public class SingleDialog extends Dialog {

    private TextView positive, title, message;

    private onPositiveOnclickListener positiveOnclickListener;
    /**
     * Null means "not set"; initData then leaves whatever text the layout already has.
     */
    private String positiveStr, titleStr, messageStr;

    public SingleDialog(@NonNull Context context) {
        super(context, R.style.MyDialog);
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Dropping the listener on dismiss means a dialog shown again has no button action
                // unless setPositiveOnclickListener is called again.
                if (positiveOnclickListener != null) {
                    positiveOnclickListener = null;
                }
            }
        });
    }

    /**
     * A null label keeps the previous one, but the listener is always replaced, even with null.
     */
    public void setPositiveOnclickListener(String s, onPositiveOnclickListener listener) {
        if (s != null) {
            positiveStr = s;
        }
        this.positiveOnclickListener = listener;
    }

    // 执行一些初始化操作：
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 设置Dialog的布局
        setContentView(R.layout.single_dialog_layout);
        // Together with onKeyDown, this keeps a touch outside the dialog from cancelling it, so
        // the button is the intended way out.
        setCanceledOnTouchOutside(false);
        initView();
        // initView must run first, because initData writes into the views it looks up.
        initData();
        initEvent();
    }

    private void initEvent() {
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (positiveOnclickListener != null) {
                    positiveOnclickListener.onPositiveClick();
                }
            }
        });

    }

    private void initData() {
        if (titleStr != null) {
            title.setText(titleStr);
        }
        if (messageStr != null) {
            message.setText(messageStr);
        }
        if (positiveStr != null) {
            positive.setText(positiveStr);
        }
    }

    private void initView() {
        positive = findViewById(R.id.dialog_positive);
        title = findViewById(R.id.dialog_title);
        message = findViewById(R.id.dialog_message);
    }

    /**
     * Only stores the text; it takes a String, so it is the overload chosen for String arguments,
     * and it reaches the screen only when onCreate runs afterwards.
     */
    public void setTitle(String titleStr) {
        this.titleStr = titleStr;
    }

    public void setMessage(String messageStr) {
        this.messageStr = messageStr;
    }

    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        // Returns false without calling the superclass, so Dialog's own key-down handling is
        // skipped for every key.
        return false;
    }

    public interface onPositiveOnclickListener {
        void onPositiveClick();
    }

    public interface onNegativeOnclickListener {
        void onNegativeClick();
    }
}
